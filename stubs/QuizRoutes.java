package stubs;

import org.json.JSONException;

import java.util.Map;

/** Stand-in paths of the the quiz server (/quiz/app/*.do). */
final class QuizRoutes implements StandInServer.Routes {
    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            default -> null;
        };
    }
}
