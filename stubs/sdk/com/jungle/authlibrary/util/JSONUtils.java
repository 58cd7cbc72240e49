// Stand-in for the Nanning library's JSON helper: value of a key, typed like the default.
package com.jungle.authlibrary.util;

import org.json.JSONObject;

public class JSONUtils {

    /** 缺少键或解析失败时返回 def；def 为 Integer 时返回 Integer，为 String 时返回字符串（嵌套对象取其 JSON 文本） */
    public static Object get(String json, String key, Object def) {
        try {
            JSONObject o = new JSONObject(json);
            if (!o.has(key) || o.isNull(key)) {
                return def;
            }
            Object v = o.get(key);
            if (def instanceof Integer) {
                return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
            }
            return def instanceof String ? v.toString() : v;
        } catch (Exception e) {
            return def;
        }
    }
}
