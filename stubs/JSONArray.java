// The stand-in's own minimal JSON (JDK only): the part of org.json's JSONArray the stubs use.
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray {
    final List<Object> list = new ArrayList<>();

    public JSONArray() {}

    public JSONArray(Collection<?> values) { list.addAll(values); }

    /**
     * Like the JSONObject text constructor, this throws on trailing text, comments or single
     * quotes, all of which Android's org.json accepts.
     */
    public JSONArray(String json) throws JSONException { list.addAll(JSONObject.parse(json, JSONArray.class).list); }

    public int length() { return list.size(); }

    public JSONArray put(Object value) {
        list.add(value);
        return this;
    }

    public Object remove(int index) { return index < 0 || index >= list.size() ? null : list.remove(index); }

    public Object get(int index) throws JSONException {
        Object v = index < 0 || index >= list.size() ? null : list.get(index);
        if (v == null) throw new JSONException("No value at index " + index);
        return v;
    }

    public String getString(int index) throws JSONException { return String.valueOf(get(index)); }

    public int getInt(int index) throws JSONException { return JSONObject.toInt(get(index), index); }

    public JSONObject getJSONObject(int index) throws JSONException { return JSONObject.as(get(index), JSONObject.class, index); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        JSONObject.write(out, this);
        return out.toString();
    }
}
