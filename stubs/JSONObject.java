// The stand-in's own minimal JSON (JDK only): the part of org.json's JSONObject the stubs use, and the JSON text reader and writer.
package stubs;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject {
    public static final Object NULL = new Object() {
        @Override public boolean equals(Object o) { return o == this || o == null; }
        @Override public int hashCode() { return 0; }
        @Override public String toString() { return "null"; }
    };

    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {}

    public JSONObject(String json) throws JSONException { map.putAll(parse(json, JSONObject.class).map); }

    /**
     * A null name, or a NaN or infinite number, is stored here, whereas org.json's put throws for
     * either.
     */
    public JSONObject put(String name, Object value) {
        if (value == null) map.remove(name);
        else map.put(name, value);
        return this;
    }

    public Object opt(String name) { return map.get(name); }

    public Object get(String name) throws JSONException {
        Object v = map.get(name);
        if (v == null) throw new JSONException("No value for " + name);
        return v;
    }

    public String getString(String name) throws JSONException { return String.valueOf(get(name)); }

    public int getInt(String name) throws JSONException { return toInt(get(name), name); }

    public JSONObject getJSONObject(String name) throws JSONException { return as(get(name), JSONObject.class, name); }

    public JSONArray getJSONArray(String name) throws JSONException { return as(get(name), JSONArray.class, name); }

    public String optString(String name) { return optString(name, ""); }

    public String optString(String name, String fallback) {
        Object v = map.get(name);
        return v == null ? fallback : String.valueOf(v);
    }

    public JSONObject optJSONObject(String name) { return map.get(name) instanceof JSONObject o ? o : null; }

    public JSONArray optJSONArray(String name) { return map.get(name) instanceof JSONArray a ? a : null; }

    public Iterator<String> keys() { return map.keySet().iterator(); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, this);
        return out.toString();
    }

    static int toInt(Object v, Object at) throws JSONException {
        if (v instanceof Number n) return n.intValue();
        try {
            if (v instanceof String s) return (int) Double.parseDouble(s);
        } catch (NumberFormatException ignored) {
        }
        throw new JSONException("Value " + v + " at " + at + " is not an int");
    }

    static <T> T as(Object v, Class<T> type, Object at) throws JSONException {
        if (type.isInstance(v)) return type.cast(v);
        throw new JSONException("Value at " + at + " is not a " + type.getSimpleName());
    }

    static void write(StringBuilder out, Object v) {
        if (v instanceof JSONObject o) {
            String sep = "";
            for (Map.Entry<String, Object> e : o.map.entrySet()) {
                write(out.append(sep.isEmpty() ? "{" : sep), e.getKey());
                write(out.append(':'), e.getValue());
                sep = ",";
            }
            out.append(sep.isEmpty() ? "{}" : "}");
        } else if (v instanceof JSONArray a) {
            out.append('[');
            for (int i = 0; i < a.list.size(); i++) write(i == 0 ? out : out.append(','), a.list.get(i));
            out.append(']');
        } else if (v instanceof Number n) {
            out.append(n.doubleValue() == n.longValue() ? Long.toString(n.longValue()) : n.toString());
        } else if (v == NULL || v instanceof Boolean) {
            out.append(v);
        } else {
            // A slash is written as is, where Android's org.json writes it as \/.
            out.append('"');
            for (char c : String.valueOf(v).toCharArray()) {
                int k = "\"\\\n\r\t".indexOf(c);
                if (k >= 0) out.append('\\').append("\"\\nrt".charAt(k));
                else out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            out.append('"');
        }
    }

    static <T> T parse(String text, Class<T> type) throws JSONException {
        Reader r = new Reader(text);
        Object v = r.value();
        // Text after the first value throws here; Android's org.json reads the first value and
        // ignores whatever follows.
        if (r.peek() != 0) throw r.error("Trailing text");
        return as(v, type, "top level");
    }

    private static final class Reader {
        private final String s;
        private int i;

        Reader(String s) { this.s = s; }

        JSONException error(String what) {
            return new JSONException(what + " at character " + i + " of " + s);
        }

        char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        boolean skip(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        void expect(char c) throws JSONException {
            if (!skip(c)) throw error("Expected " + c);
        }

        boolean more(char close) throws JSONException {
            if (skip(',')) return true;
            expect(close);
            return false;
        }

        Object value() throws JSONException {
            if (skip('{')) {
                JSONObject o = new JSONObject();
                if (!skip('}')) do {
                    // Names must be double-quoted and followed by a colon; Android's org.json also
                    // takes single-quoted or bare names, = or => for the colon, and ; between
                    // pairs.
                    expect('"');
                    String key = string();
                    expect(':');
                    o.put(key, value());
                } while (more('}'));
                return o;
            }
            if (skip('[')) {
                JSONArray a = new JSONArray();
                if (!skip(']')) do a.put(value()); while (more(']'));
                return a;
            }
            if (skip('"')) return string();
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "+-.".indexOf(s.charAt(i)) >= 0)) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return NULL;
            // Any other bare word throws; Android's org.json returns it as a string and reads 0x
            // hex and leading-zero octal integers.
            if (!word.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw error("Unexpected '" + word + "'");
            if (!word.matches("-?[0-9]{1,18}")) return Double.valueOf(word);
            long l = Long.parseLong(word);
            if (l == (int) l) return (int) l;
            return l;
        }

        String string() throws JSONException {
            StringBuilder out = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = i < s.length() ? s.charAt(i++) : 0;
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) out.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else throw error("Bad escape");
            }
            throw error("Unterminated string");
        }
    }
}
