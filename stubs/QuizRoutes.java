package stubs;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in paths of the quiz server (/quiz/app/*.do): the student's quizzes, their questions, answer
 * submission and answer statistics. Errors are in result_msg_cd; the submitted answers are kept per student.
 */
final class QuizRoutes implements StandInServer.Routes {
    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        if (!path.startsWith("/quiz/app/")) return null;
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.failMsg("error.api.tokeninvalid");
        return switch (path) {
            case "/quiz/app/selectQuiz.do" -> selectQuiz(s, session.student(), p);
            case "/quiz/app/selectQuestion.do", "/quiz/app/submitAnswer.do", "/quiz/app/quizStat.do" -> {
                JSONObject quiz = null;
                for (JSONObject q : quizzes(session.student()))
                    if (String.valueOf(q.getInt("quiz_no")).equals(p.get("quiz_no"))) quiz = q;
                if (quiz == null) yield StandInServer.failMsg("error.api.data_not_found");
                yield switch (path) {
                    case "/quiz/app/selectQuestion.do" -> selectQuestion(s, session.student(), quiz);
                    case "/quiz/app/submitAnswer.do" -> submitAnswer(s, session.student(), quiz, p.getOrDefault("answers", ""));
                    default -> quizStat(quiz);
                };
            }
            default -> null;
        };
    }

    // POST token, quiz_query, quiz_status (0 all, 1 open, 2 expired) → value: the quizzes of the student's lectures.
    private static JSONObject selectQuiz(StandInServer s, StandInServer.Student student, Map<String, String> p) throws JSONException {
        String status = p.getOrDefault("quiz_status", "0");
        if (!status.matches("[012]")) return StandInServer.failMsg("error.api.param_check");
        String query = p.getOrDefault("quiz_query", "").trim().toLowerCase();
        JSONArray list = new JSONArray();
        for (JSONObject q : quizzes(student)) {
            boolean expired = expired(s, q);
            if (status.equals("1") && expired || status.equals("2") && !expired) continue;
            if (!q.getString("quiz_title").toLowerCase().contains(query)) continue;
            int collect = 0;
            JSONArray answers = q.getJSONObject("answers").optJSONArray(student.id());
            if (expired && answers != null && q.getString("grade_yn").equals("Y"))
                collect = set(answers).equals(correct(q)) ? 1 : 2;
            list.put(new JSONObject().put("quiz_no", q.getInt("quiz_no")).put("quiz_title", q.getString("quiz_title"))
                    .put("grade_yn", q.getString("grade_yn")).put("expired_date", q.getString("expired_date"))
                    .put("collect_status", collect));
        }
        return list.length() == 0 ? new JSONObject().put("result", 2) : StandInServer.ok(list);
    }

    // POST token, quiz_no, locale → value: the questions with the student's answer; the key only once expired.
    private static JSONObject selectQuestion(StandInServer s, StandInServer.Student student, JSONObject quiz) throws JSONException {
        boolean expired = expired(s, quiz);
        JSONArray mine = quiz.getJSONObject("answers").optJSONArray(student.id());
        TreeSet<Integer> chosen = mine == null ? new TreeSet<>() : set(mine);
        JSONArray questions = quiz.getJSONArray("questions");
        JSONArray list = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            list.put(new JSONObject().put("question_no", q.getInt("question_no")).put("question_msg", q.getString("question_msg"))
                    .put("stud_answer_yn", chosen.contains(q.getInt("question_no")) ? "Y" : "N")
                    .put("answer_yn", expired ? q.getString("answer_yn") : "N"));
        }
        return StandInServer.ok(list);
    }

    // POST token, quiz_no, answers (JSON array of question_no), locale → result 1 once checked and stored (graded in selectQuiz).
    private static JSONObject submitAnswer(StandInServer s, StandInServer.Student student, JSONObject quiz, String answers) throws JSONException {
        if (expired(s, quiz)) return StandInServer.failMsg("error.api.quiz_expired");
        TreeSet<Integer> chosen;
        JSONArray given;
        try {
            given = new JSONArray(answers);
            chosen = set(given);
        } catch (JSONException e) {
            return StandInServer.failMsg("error.api.quiz_wrong_submission");
        }
        TreeSet<Integer> valid = new TreeSet<>();
        JSONArray questions = quiz.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) valid.add(questions.getJSONObject(i).getInt("question_no"));
        if (chosen.size() != given.length() || !valid.containsAll(chosen)) return StandInServer.failMsg("error.api.quiz_wrong_submission");
        if (chosen.size() != quiz.getInt("answer_cnt")) return StandInServer.failMsg("error.api.quiz_submission_cnt_wrong");
        quiz.getJSONObject("answers").put(student.id(), new JSONArray(chosen));
        return StandInServer.ok("");
    }

    // POST token, quiz_no, locale → value: per choice, how many students chose it and whether it is correct.
    private static JSONObject quizStat(JSONObject quiz) throws JSONException {
        JSONObject answers = quiz.getJSONObject("answers");
        JSONArray questions = quiz.getJSONArray("questions");
        JSONArray list = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            int count = 0;
            for (var it = answers.keys(); it.hasNext(); )
                if (set(answers.getJSONArray(it.next())).contains(q.getInt("question_no"))) count++;
            list.put(new JSONObject().put("problem_no", q.getInt("question_no")).put("answer_cnt", count)
                    .put("answer_yn", q.getString("answer_yn")));
        }
        return StandInServer.ok(list);
    }

    /** The quizzes of the lectures the student attends. */
    private static List<JSONObject> quizzes(StandInServer.Student student) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = student.univ.row.optJSONArray("quizzes");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject q = all.getJSONObject(i);
            for (JSONObject l : student.univ.lectures.values())
                if (l.getInt("lecture_no") == q.getInt("lecture_no") && l.getJSONArray("students").toString().contains("\"" + student.id() + "\"")) {
                    out.add(q);
                    break;
                }
        }
        return out;
    }

    private static boolean expired(StandInServer s, JSONObject quiz) throws JSONException {
        return quiz.getString("expired_date").compareTo(LocalDateTime.now(s.clock).format(StandInServer.STAMP)) <= 0;
    }

    private static TreeSet<Integer> correct(JSONObject quiz) throws JSONException {
        TreeSet<Integer> out = new TreeSet<>();
        JSONArray questions = quiz.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++)
            if (questions.getJSONObject(i).getString("answer_yn").equals("Y")) out.add(questions.getJSONObject(i).getInt("question_no"));
        return out;
    }

    private static TreeSet<Integer> set(JSONArray numbers) throws JSONException {
        TreeSet<Integer> out = new TreeSet<>();
        for (int i = 0; i < numbers.length(); i++) out.add(numbers.getInt(i));
        return out;
    }
}
