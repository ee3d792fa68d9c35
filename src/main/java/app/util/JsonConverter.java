/*
 * Converts between plain Java collections and org.json objects in both directions. convertToJson
 * turns maps into JSONObject and iterables into JSONArray for sending. toMap and toList turn
 * parsed JSON back into HashMaps and ArrayLists, and for each nested value convertFromJson picks
 * the conversion.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {
    /**
     * Keys become strings through toString, and map values are converted recursively. Items of an
     * Iterable go into the array unchanged, so a Map inside a List is not turned into a JSONObject
     * here. Any other value is returned as it is.
     */
    public static Object convertToJson(Object o) throws JSONException {

        if (o instanceof Map<?, ?>) {
            JSONObject json = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) o;

            for (Object key : map.keySet()) {
                json.put(key.toString(), convertToJson(map.get(key)));
            }

            return json;
        } else if (o instanceof Iterable<?>) {
            JSONArray array = new JSONArray();
            Iterable<?> iterable = (Iterable<?>) o;
            for (Object item : iterable) {
                array.put(item);
            }
            return array;
        } else {
            return o;
        }
    }

    /**
     * JSONObject.NULL becomes Java null, so a JSON null appears as a null map value or list item.
     */
    private static Object convertFromJson(Object o) throws JSONException {
        if (o == JSONObject.NULL) {
            return null;
        } else if (o instanceof JSONObject) {
            return toMap((JSONObject) o);
        } else if (o instanceof JSONArray) {
            return toList((JSONArray) o);
        } else return o;
    }

    static public List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            list.add(convertFromJson(value));
        }
        return list;
    }

    /**
     * Keys go into a HashMap, so the JSON key order is not kept.
     */
    static public Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);

            map.put(key, convertFromJson(value));
        }
        return map;
    }
}
