/*
 * Runs ParseSimpleBubblePublicUtil.callAction on a real data file. Before each test the
 * xy.sms.data property points at a new file in a temporary folder, and load writes rules, one
 * public info entry and one special key to it and reloads them. The tests then read button names
 * from data0, the shown actions, and from data_pending, those not yet started, to check matching
 * per rule type, filtering, ordering and reloading.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** callAction and the rule loading, on a data file written to a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class CallActionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dataFile;

    @Before
    public void pointAtDataFile() throws Exception {
        dataFile = folder.newFile("data.json");
        System.setProperty("xy.sms.data", dataFile.getPath());
    }

    private static JSONObject rule(long ruleId, String ruleType, String publishId, String ruleData, int sort,
            int priority, String btnName) throws Exception {
        // The action is stored as JSON text, not as a nested object, and service_id repeats
        // ruleId; the end_time is far above the 1000 that the expired rule uses, so these rules
        // count as unexpired.
        return new JSONObject().put("rule_id", ruleId).put("rule_type", ruleType).put("publish_id", publishId)
                .put("rule_data", ruleData).put("sort", sort).put("service_id", ruleId)
                .put("service_priority", priority).put("end_time", 4102444800000L)
                .put("action", new JSONObject().put("btn_name", btnName).put("action_type_key", "url").toString());
    }

    private void load(JSONObject... rules) throws Exception {
        // The entry's pubid 1001, trade code 10201 and number 95588 recur in the rule data below;
        // the special value holds a backslash and quotes to show they survive JSON escaping into
        // button text.
        JSONObject data = new JSONObject().put("rules", new JSONArray(Arrays.asList(rules)))
                .put("public_info", new JSONArray().put(new JSONObject("{\"pubid\":\"1001\",\"trade_code\":\"10201\","
                        + "\"name\":\"Bank\",\"corp\":\"Bank\",\"num\":\"95588;95599\",\"area\":\"\"}")))
                .put("special_keys", new JSONObject().put("1001", new JSONObject().put("amount", "$12.50 \\ \"net\"")));
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // loadRulesData is expected to return 1 after any successful read, even when the file
        // holds no rules.
        assertEquals(1, ParseSimpleBubblePublicUtil.loadRulesData());
    }

    private static Map<String, Object> callAction(String titleNum, String phone, String content,
            Map<String, String> extend, List<JSONObject> innerAction) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("title_num", titleNum);
        resultMap.put("PREKEY", "bank");
        return ParseSimpleBubblePublicUtil.callAction(resultMap, content, titleNum, phone, extend, innerAction);
    }

    private static List<String> buttons(Object actions) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < ((JSONArray) actions).length(); i++) {
            names.add(((JSONArray) actions).getJSONObject(i).getString("btn_name"));
        }
        return names;
    }

    @Test
    public void callActionReturnsTheActionsOfMatchingRules() throws Exception {
        load(rule(101, "7", "P7", "95588;10690", 1, 5, "Pay bill"));
        ParseSimpleBubblePublicUtil.loadClass();
        // loadClass alone is expected to write nothing under the DataManagement tag, so the log
        // lines read below come from callAction.
        assertTrue(ShadowLog.getLogsForTag("DataManagement").isEmpty());
        Map<String, String> extend = new HashMap<String, String>();

        Map<String, Object> result = callAction("95588", "95588", "[Bank] Your bill is due", extend, null);

        assertEquals(Arrays.asList("Pay bill"), buttons(result.get("data0")));
        JSONObject action = ((JSONArray) result.get("data0")).getJSONObject(0);
        assertEquals(101, action.getLong("ruleId"));
        assertEquals(5, action.getLong("servicePriority"));
        assertEquals("bank", result.get("data1"));
        // The sign comes from the ASCII-bracketed "[Bank]" in the content and is expected both in
        // extend and in the second DataManagement log line, the one afterParseMessage writes with
        // "sign:".
        assertEquals("Bank", extend.get("sign"));
        assertTrue(ShadowLog.getLogsForTag("DataManagement").get(1).msg.contains("sign:Bank"));
    }

    @Test
    public void eachRuleTypeFindsItsActionsThroughTheSignInTheContent() throws Exception {
        JSONObject special = rule(108, "11", "P11", "1001", 1, 1, "Pay #amount#");
        // ig_special_keys names the special key whose value, taken from the 1001 entry, is
        // expected to replace #amount# in the button name.
        special.put("action", new JSONObject(special.getString("action")).put("ig_special_keys", "amount").toString());
        // Rule 104 should be dropped because its exscenes names the full number 10690123, rule 106
        // because its extrade names 10201, and rule 110 because "lottery" is absent from the
        // content.
        load(rule(101, "7", "P7", "10690", 1, 1, "Seven"),
                rule(102, "1", "P1", "1001;2002", 1, 1, "One"),
                rule(103, "8", "P8", "102", 1, 1, "Eight"),
                rule(104, "9", "P9x", "{\"inscenes\":\"10690\",\"exscenes\":\"10690123\"}", 1, 1, "Excluded scene"),
                rule(105, "9", "P9", "{\"inscenes\":\"10690123\",\"exscenes\":\"\"}", 1, 1, "Nine"),
                rule(106, "10", "P10x", "{\"intrade\":\"102\",\"extrade\":\"10201\"}", 1, 1, "Excluded trade"),
                rule(107, "10", "P10", "{\"intrade\":\"10201\",\"extrade\":\"\"}", 1, 1, "Ten"),
                special,
                rule(109, "2", "P2", "overdue;bill due", 1, 1, "Two"),
                rule(110, "2", "P2x", "lottery", 1, 1, "Other keyword"));

        // Number 10690123 is expected to match type 7 on the prefix 10690 and type 9 on inscenes,
        // the sign 【Bank】 types 1 and 8 through the public info entry, and "bill due" the type 2
        // keyword.
        Map<String, Object> result = callAction("10690123", "10086", "【Bank】Your bill due today is $12.50",
                new HashMap<String, String>(), null);

        assertEquals(new HashSet<String>(Arrays.asList("Seven", "One", "Eight", "Nine", "Ten", "Pay $12.50 \\ \"net\"", "Two")),
                new HashSet<String>(buttons(result.get("data0"))));
    }

    @Test
    public void actionsAreFilteredByChannelVersionAndTime() throws Exception {
        JSONObject otherChannel = rule(201, "7", "PA", "10690", 1, 1, "Other channel").put("channel", "other");
        // "a;ours" is a ";" list and matches the sub_channel "ours" put into extend below; "other"
        // does not.
        JSONObject ourChannel = rule(202, "7", "PB", "10690", 1, 1, "Our channel").put("channel", "a;ours");
        // This sdk_version is above ParseBubbleUtil.sdkVersion 201712270000, so the rule is
        // expected to be left out.
        JSONObject newerSdk = rule(203, "7", "PC", "10690", 1, 1, "Newer SDK").put("sdk_version", 209901010000L);
        JSONObject expired = rule(204, "7", "PD", "10690", 1, 1, "Expired").put("end_time", 1000L);
        // A start_time still ahead, with end_time beyond it, is expected to put the rule in
        // data_pending instead of data0.
        JSONObject later = rule(205, "7", "PE", "10690", 1, 1, "Later").put("start_time", 4102444000000L);
        load(otherChannel, ourChannel, newerSdk, expired, later);
        Map<String, String> extend = new HashMap<String, String>();
        extend.put("sub_channel", "ours");

        Map<String, Object> result = callAction("10690", "10690", "Your bill is due", extend, null);

        assertEquals(Arrays.asList("Our channel"), buttons(result.get("data0")));
        assertEquals(Arrays.asList("Later"), buttons(result.get("data_pending")));
    }

    @Test
    public void actionsAreOrderedBySortThenPriorityWithInnerActionsInSlotEight() throws Exception {
        load(rule(301, "7", "PA", "00106", 9, 9, "Sort nine"),
                rule(302, "7", "PB", "00106", 1, 1, "Low priority"),
                rule(303, "7", "PC", "00106", 1, 7, "High priority"));
        List<JSONObject> inner = new ArrayList<JSONObject>();
        inner.add(new JSONObject().put("btn_name", "Inner"));

        Map<String, Object> result = callAction("00106123", "00106123", "Your bill is due",
                new HashMap<String, String>(), inner);

        // Expected order: sort 1 first, within it higher service_priority first (7 before 1), then
        // the inner action in slot 8, then sort 9.
        assertEquals(Arrays.asList("High priority", "Low priority", "Inner", "Sort nine"), buttons(result.get("data0")));
        // 00106123 is not listed in the public info entry, and data1 is expected empty here,
        // unlike the first test, where 95588 is listed.
        assertEquals("", result.get("data1"));
    }

    @Test
    public void rulesLoadFromTheDataFileAndCallActionLoadsThemWhileNoneAre() throws Exception {
        // load() writes no rules, so isRuleDataReady is false even though loadRulesData returned
        // 1.
        load();
        assertFalse(ParseSimpleBubblePublicUtil.isRuleDataReady());
        // The file is rewritten with one rule but not reloaded; callAction is expected to load it
        // itself, since no rules are ready.
        Files.write(dataFile.toPath(), new JSONObject().put("rules", new JSONArray()
                .put(rule(101, "7", "P7", "10690", 1, 1, "Seven"))).toString().getBytes(StandardCharsets.UTF_8));

        Map<String, Object> result = callAction("10690", "10690", "Your bill is due",
                new HashMap<String, String>(), null);

        assertEquals(Arrays.asList("Seven"), buttons(result.get("data0")));
        assertTrue(ParseSimpleBubblePublicUtil.isRuleDataReady());
        // Pointing at a missing file makes loadRulesData return -1 and readiness false, because
        // DataManagement throws when the file can't be read.
        System.setProperty("xy.sms.data", new File(folder.getRoot(), "missing.json").getPath());
        assertEquals(-1, ParseSimpleBubblePublicUtil.loadRulesData());
        assertFalse(ParseSimpleBubblePublicUtil.isRuleDataReady());
    }

    @Test
    public void querySpecialKeysReturnsTheEntryForTheKey() throws Exception {
        load();
        assertEquals("$12.50 \\ \"net\"", ParseSimpleBubblePublicUtil.querySpecialKeys("1001").get("amount"));
    }
}
