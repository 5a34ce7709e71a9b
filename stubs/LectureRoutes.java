package stubs;

import org.json.JSONException;

import java.util.Map;

/** Stand-in paths of the attendance detail and objections: the detail rows, objectionDetail.do, objection.do, objectionCancel.do, fileDownload.do. */
final class LectureRoutes implements StandInServer.Routes {
    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            default -> null;
        };
    }
}
