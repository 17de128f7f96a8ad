/*
 * Scans the SMS text for the keywords of every keyword rule in the data file and reports the
 * publish ids of the rules that hit.
 */
package com.xy.seekpublish;

import cn.com.xy.sms.sdk.Iservice.ParseSimpleBubblePublicUtil;
import cn.com.xy.sms.sdk.datamanagement.DataManagement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the keyword rules, which are matched on the text of the SMS.
 */
public class SeekPublish {

    /**
     * Under the keyword rule type, the publish ids of the keyword rules whose rule_data holds a
     * ";"-separated keyword that occurs in the SMS; null when none does.
     */
    public static Map<String, List<String>> seekDatas(String area, String corp, String phone, String sms,
            String msgid, String msgtime, JSONObject pubInfo, Map<String, Object> smsResult,
            Map<String, String> extend) throws IOException, JSONException {
        String ruleType = String.valueOf(ParseSimpleBubblePublicUtil.TYPE_KEYWORD_ACTION);
        // Only the keyword rule type is queried, so the result holds at most that one key; get
        // returns null when the file has no such rules.
        List<JSONObject> rules = DataManagement.queryRulesByTypes(Arrays.asList(ruleType)).get(ruleType);
        List<String> publishIds = new ArrayList<String>();
        for (int i = 0; rules != null && sms != null && i < rules.size(); i++) {
            for (String keyword : rules.get(i).optString("rule_data").split(";")) {
                // Empty items, as from "a;;b", are skipped because every string contains "". The
                // break stops at the first hit, so each rule adds its publish id once, though two
                // rules sharing an id add it twice. Example: "overdue;bill due" hits "Your bill
                // due today".
                if (keyword.length() > 0 && sms.contains(keyword)) {
                    publishIds.add(rules.get(i).optString("publish_id"));
                    break;
                }
            }
        }
        if (publishIds.isEmpty()) {
            return null;
        }
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        map.put(ruleType, publishIds);
        return map;
    }
}
