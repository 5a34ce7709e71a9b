package stubs;

import org.json.JSONException;

import java.util.Map;

/** Stand-in paths of the home screen and attendance check: getInfo.do, attendCheck.do. */
final class AttendRoutes implements StandInServer.Routes {
    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            default -> null;
        };
    }
}
