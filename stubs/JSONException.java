// The stand-in's own minimal JSON (JDK only): org.json's checked JSONException.
package stubs;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
