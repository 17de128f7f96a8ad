/*
 * Unit tests for three static helpers of ParseSimpleBubblePublicUtil: how executeActionService
 * filters and rewrites ad actions, what SHA256Meth returns on good, empty and unknown input, and
 * what main prints with no arguments.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseSimpleBubblePublicUtilTest {

    @Test
    public void executeActionServiceKeepsEncodedActionsWithDistinctButtonNames() throws Exception {
        // The array mixes two actions whose button names differ only by a space with a plain
        // string that is not an action object.
        JSONArray actions = new JSONArray()
                .put(new JSONObject("{\"btn_name\":\"Call us\",\"action_type_key\":\"call\",\"phone\":\"95588\"}"))
                .put("not an object")
                .put(new JSONObject("{\"btn_name\":\"Callus\",\"action_type_key\":\"url\",\"code_type\":\"x\"}"));

        Map<String, Object> result = ParseSimpleBubblePublicUtil.executeActionService("95588", actions,
                new HashMap<String, Object>(), "", new HashMap<String, String>(), "Your bill is due");

        // ADACTION is expected empty, and NEW_ADACTION is expected to keep a single action: the
        // later "Callus" name with the first entry's call type, tagged adflag "pub", with a fixed
        // action_data string.
        assertEquals("[]", result.get("ADACTION"));
        JSONArray kept = new JSONArray((String) result.get("NEW_ADACTION"));
        assertEquals(1, kept.length());
        JSONObject action = kept.getJSONObject(0);
        assertEquals("Callus", action.getString("btn_name"));
        assertEquals("call", action.getString("action"));
        assertEquals("pub", action.getString("adflag"));
        assertEquals("7B2274797065223A2263616C6C222C2270686F6E65223A223935353838227D",
                action.getString("action_data"));

        // Content that is only spaces is expected to produce no NEW_ADACTION key at all.
        Map<String, Object> blank = ParseSimpleBubblePublicUtil.executeActionService("95588", actions,
                new HashMap<String, Object>(), "", new HashMap<String, String>(), "  ");
        assertFalse(blank.containsKey("NEW_ADACTION"));
    }

    @Test
    public void sha256MethGivesLowerCaseHexOrNull() {
        // Expected: the lowercase hex digest of "abc", and null rather than an exception for empty
        // input and for an unknown algorithm name.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                ParseSimpleBubblePublicUtil.SHA256Meth("abc", "SHA-256"));
        assertNull(ParseSimpleBubblePublicUtil.SHA256Meth("", "SHA-256"));
        assertNull(ParseSimpleBubblePublicUtil.SHA256Meth("abc", "NO-SUCH-DIGEST"));
    }

    @Test
    public void mainPrintsTheAppKeyWhenNoChannelIsGiven() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("xy.sms.appkey", "demo-key");
        // System.out and the property are restored in finally, so a failed assertion can't leak
        // them into other tests.
        try {
            System.setOut(new PrintStream(printed, true));
            ParseSimpleBubblePublicUtil.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("xy.sms.appkey");
        }
        assertEquals("demo-key", printed.toString().trim());
    }
}
