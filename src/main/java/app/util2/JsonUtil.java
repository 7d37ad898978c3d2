/*
 * Null-tolerant helpers over org.json: a string lookup that maps a JSON null or a missing key to
 * null, and object and array parsers that return null for null or malformed text instead of
 * throwing.
 */
package app.util2;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
    public static String optString(JSONObject json, String key) {
        // isNull is checked first because optString on its own may turn JSONObject.NULL into the
        // text "null".
        if (json.isNull(key)) {
            return null;
        } else {
            return json.optString(key, null);
        }
    }

    public static JSONObject parseObject(String jsonString) {
        JSONObject result;

        try {
            if (jsonString == null) {
                result = null;
            } else {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public static JSONArray parseArray(String jsonString) {
        JSONArray result;

        try {
            if (jsonString == null) {
                result = null;
            } else {
                result = new JSONArray(jsonString);
            }
        } catch (Exception e) {
            result = null;
        }

        return result;
    }
}
