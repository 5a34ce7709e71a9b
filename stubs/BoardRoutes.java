package stubs;

import org.json.JSONException;

import java.util.Map;

/** Stand-in paths of the notices and the QnA board. */
final class BoardRoutes implements StandInServer.Routes {
    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            default -> null;
        };
    }
}
