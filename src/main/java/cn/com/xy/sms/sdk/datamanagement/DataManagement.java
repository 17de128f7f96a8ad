/*
 * Answers the SDK's queries on rules, public info and special keys by rereading and parsing the
 * whole data file on every call. No state is kept between calls, so a changed file is seen at
 * once. Rules are filtered by type or by publish id through one shared scan that groups the
 * matching rows by rule_type. The two parse hooks only write to the Android log.
 */
package cn.com.xy.sms.sdk.datamanagement;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's data module. What the server sends is kept in the data file, one JSON document whose
 * path is the system property xy.sms.data: "rules" (one row a rule with the service that it
 * publishes), "public_info" and "special_keys". The query methods throw when the property is unset
 * or the file can't be read.
 */
public class DataManagement {

    private static final String TAG = "DataManagement";

    /**
     * A missing file surfaces as IOException from Files.readAllBytes and malformed text as
     * JSONException; both reach every public query.
     */
    private static JSONObject loadData() throws IOException, JSONException {
        String path = System.getProperty("xy.sms.data");
        if (path == null) {
            throw new IOException("xy.sms.data is not set");
        }
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** The rows whose field holds one of the values, under their rule_type. */
    private static Map<String, List<JSONObject>> queryRulesWhere(String field, List<?> values)
            throws IOException, JSONException {
        Map<String, List<JSONObject>> map = new HashMap<String, List<JSONObject>>();
        JSONArray rules = loadData().optJSONArray("rules");
        // A file without a "rules" array gives an empty map rather than throwing.
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // optString gives "" for a missing field, so such a row matches only when values
            // itself contains "".
            if (values.contains(rule.optString(field))) {
                String ruleType = rule.optString("rule_type");
                List<JSONObject> list = map.get(ruleType);
                if (list == null) {
                    list = new ArrayList<JSONObject>();
                    map.put(ruleType, list);
                }
                list.add(rule);
            }
        }
        return map;
    }

    /**
     * Example: types ["7"] returns {"7": [every row with rule_type "7"]}; a type with no rows gets
     * no key, so get on it returns null.
     */
    public static Map<String, List<JSONObject>> queryRulesByTypes(List<String> types) throws IOException, JSONException {
        return queryRulesWhere("rule_type", types);
    }

    public static Map<String, List<JSONObject>> queryRulesByIds(List<String> publishIds) throws IOException, JSONException {
        return queryRulesWhere("publish_id", publishIds);
    }

    /** True when value is not blank and is one of the ";"-separated items of list. */
    private static boolean listed(String list, String value) {
        // The separator goes to split as a regex, and a trailing ";" adds no empty item. Example:
        // listed("95588;95599", "95599") is true.
        return value != null && value.length() > 0 && Arrays.asList(list.split(";")).contains(value);
    }

    /**
     * {"data": [entries]} with the public info entries that list the phone number or one of the
     * ";"-separated corps, in the given area or in none; null when none match.
     */
    public static JSONObject queryPublicInfo(String phone, String corp, String area) throws IOException, JSONException {
        JSONArray data = new JSONArray();
        JSONArray infos = loadData().optJSONArray("public_info");
        for (int i = 0; infos != null && i < infos.length(); i++) {
            JSONObject info = infos.getJSONObject(i);
            String infoArea = info.optString("area");
            // The phone is looked up in the entry's num list, but the entry's corp in the caller's
            // corp list, so corp "Bank;Other" matches an entry whose corp is "Bank".
            boolean matches = listed(info.optString("num"), phone)
                    || listed(corp, info.optString("corp"));
            // An entry with an empty area matches every area, including a null one.
            if (matches && (infoArea.length() == 0 || infoArea.equals(area))) {
                data.put(info);
            }
        }
        // Example: phone "95588" with an entry whose num is "95588;95599" and whose area is ""
        // yields {"data":[that entry]}.
        return data.length() == 0 ? null : new JSONObject().put("data", data);
    }

    /** Each rule's rule_id, as decimal text, to its sort; rules without sort are left out. */
    public static Map<String, Integer> queryRuleSortMap() throws IOException, JSONException {
        Map<String, Integer> map = new HashMap<String, Integer>();
        JSONArray rules = loadData().optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // Rows with sort but no rule_id land under "0", a later row with the same rule_id
            // overwrites the earlier one, and a non-numeric sort throws JSONException.
            if (rule.has("sort")) {
                map.put(String.valueOf(rule.optLong("rule_id")), rule.getInt("sort"));
            }
        }
        return map;
    }

    /** The special values kept under key; null when there are none. */
    public static Map<String, String> querySpecialKey(String key) throws IOException, JSONException {
        JSONObject specialKeys = loadData().optJSONObject("special_keys");
        // A missing special_keys object and a missing key both give null, not an empty map.
        JSONObject values = specialKeys == null ? null : specialKeys.optJSONObject(key);
        if (values == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> names = values.keys();
        while (names.hasNext()) {
            String name = names.next();
            map.put(name, values.optString(name));
        }
        return map;
    }

    /** True when the data file can be read and holds at least one rule. */
    public static Boolean isRuleDataReady() throws IOException, JSONException {
        JSONArray rules = loadData().optJSONArray("rules");
        // Returns false for an empty or missing rules array, but still throws when the file can't
        // be read.
        return rules != null && rules.length() > 0;
    }

    public static void beforeParseMessage(String phone, String content, Map<String, String> extend) {
        Log.i(TAG, "beforeParseMessage phone:" + phone + " content:" + content + " extend:" + extend);
    }

    public static void afterParseMessage(String phone, String content, Map<String, Object> process,
            Map<String, Object> result, Map<String, String> extend) {
        // Only extend's sign is logged, not the content; a null extend throws here.
        Log.i(TAG, "afterParseMessage phone:" + phone + " sign:" + extend.get("sign") + " result:" + result);
    }
}
