/*
 * Turns the actions attached to a parsed SMS into the button data the caller shows.
 * executeActionService takes a JSON array of actions and splits each field into visible keys and a
 * hex-encoded action_data payload, keeping one action per btn_name. callAction runs the rule
 * pipeline: it lazily fills the static actionRuleMap through loadRulesData, then resolves the
 * sender corp and public info, and gathers publish ids from seekDatas and queryRulesByTypes. It
 * then fetches rules by those ids, filters them by channel, version and time, and orders them by
 * rule sort value and servicePriority. Lookups go through ReflectionUtils.invoke, and most
 * wrappers turn a thrown failure into null.
 */
package cn.com.xy.sms.sdk.Iservice;

import android.util.Log;

import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.util.KeyManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ParseSimpleBubblePublicUtil {

    /**
     * Return codes of loadRulesData.
     */
    private static final int FAIL = -1;
    private static final int OK = 1;
    public static final int TYPE_KEYWORD_ACTION = 2;
    /**
     * Charset used by encode to turn text into bytes.
     */
    private static final String CHARSETNAME = "UTF-8";
    /**
     * Hex digit alphabet that encode indexes by nibble value 0–15, giving upper-case output.
     */
    private static final String hexString = "0123456789ABCDEF";

    private static List<String> ruleTypeList = new ArrayList<String>();
    /**
     * Keys in actionObjSet are copied only to the visible action object and never into the encoded
     * payload; keys in ignoreObjSet are dropped from both.
     */
    private static Set<String> actionObjSet;
    private static Set<String> ignoreObjSet;
    static{
    	
    	// These type codes are sent as the load request and must match the string comparisons in
    	// queryRulesByTypes, loadRulesData and filterActionByRules.
    	ruleTypeList.add("1");
    	ruleTypeList.add("7");
    	ruleTypeList.add("8");
    	ruleTypeList.add("9");
    	ruleTypeList.add("10");
    	ruleTypeList.add("11");
    	
        actionObjSet = new HashSet<String>();
        ignoreObjSet = new HashSet<String>();
        actionObjSet.add("btn_name");
        actionObjSet.add("btn_short_name");
        actionObjSet.add("ftName");
        actionObjSet.add("twName");
        actionObjSet.add("krName");
        actionObjSet.add("egName");
        actionObjSet.add("priority");
        actionObjSet.add("groupKey");
        actionObjSet.add("groupValue");
        actionObjSet.add("icon");
        actionObjSet.add("index");
        actionObjSet.add("sTime");
        actionObjSet.add("eTime");
        actionObjSet.add("packageName");
        actionObjSet.add("hwParseTime");
        ignoreObjSet.add("trafficRegex");
        ignoreObjSet.add("isGroup");
        ignoreObjSet.add("code_type");
    }
    
    static Class<?> keyManager;
    /**
     * Maps rule type code to (rule key to publish ids), built by loadRulesData. It stays null
     * until a load returns data, and it is swapped in by one assignment, so readers see either the
     * whole old map or the whole new one.
     */
    private static Map<String, Map<String, List<String>>> actionRuleMap;

    /**
     * Returns the same smsResult map it was given, adding ADACTION and NEW_ADACTION as JSON text
     * only when at least one action survives. Nothing is added for a null or empty actionArray, or
     * when content is blank, because getParseFieldKey then returns null for every element.
     */
    public static Map<String, Object> executeActionService(String phoneNumber, JSONArray actionArray,
            Map<String, Object> smsResult, String rKey, Map<String, String> map, String content) {
        if (actionArray != null) {
            int len = actionArray.length();
            if (len > 0) {
                JSONArray actionArr = new JSONArray();
                JSONArray actionArrNew = new JSONArray();
                for (int i = 0; i < len; i++) {
                    JSONObject objSrc = null;
                    try {
                        // A non-object element makes getJSONObject throw; objSrc stays null and
                        // the element is skipped.
                        objSrc = actionArray.getJSONObject(i);
                    } catch (JSONException e) {
                    }
                    if (objSrc != null) {
                        objSrc = getParseFieldKey(objSrc, smsResult, rKey, map, content);
                        if (objSrc != null) {
                            // Order matters: the first action carrying a given btn_name is kept
                            // and later ones with the same name are dropped.
                            checkButtonName(actionArrNew, objSrc);
                        }
                    }
                }
                if (actionArr.length() > 0 || actionArrNew.length() > 0) {
                    try {
                        for (int i = 0; i < actionArrNew.length(); i++) {
                            // Marks every kept action with adflag "pub"; this edits the objects
                            // already stored in actionArrNew.
                            actionArrNew.getJSONObject(i).put("adflag", "pub");
                        }
                    } catch (Throwable e) {
                    }
                    smsResult.put("ADACTION", actionArr.toString());
                    smsResult.put("NEW_ADACTION", actionArrNew.toString());
                }
            }
        }
        return smsResult;
    }

    /**
     * Appends objSrc unless an entry with an equal btn_name is already present, using a linear
     * scan per call. optString yields "" for a missing btn_name, so two actions without a name
     * count as duplicates and only the first is kept. A JSON failure during the scan skips the
     * append.
     */
    public static void checkButtonName(JSONArray actionArrNew, JSONObject objSrc) {
        try {
            if (actionArrNew != null && actionArrNew.length() > 0) {
                boolean checkBtnName = false;
                for (int f = 0; f < actionArrNew.length(); f++) {
                    String actionName = actionArrNew.getJSONObject(f).optString("btn_name");
                    if (objSrc.optString("btn_name").equals(actionName)) {
                        checkBtnName = true;
                    }
                }
                if (!checkBtnName) {
                    actionArrNew.put(objSrc);
                }
            } else {
                actionArrNew.put(objSrc);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The result depends only on obj and on whether content is blank: blank content gives null,
     * otherwise a new object filled by assemble.
     */
    private static JSONObject getParseFieldKey(JSONObject obj, Map<String, Object> smsResult, String keyPrefix,
            Map<String, String> smsExtends, String content) {
        JSONObject actionObj = new JSONObject();
        JSONObject enObj = new JSONObject();
        if (isNull(trim(content))) {
            actionObj = null;
        } else {
            assemble(obj, actionObj, enObj);
        }
        return actionObj;
    }

    private static String trim(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * Treats null, whitespace-only text, "null" in any case and "NULL;NULL;NULL;" in any case as
     * empty; " Null " is empty after trimming.
     */
    private static boolean isNull(String str) {
        if (str == null) {
            return true;
        }
        str = str.trim();
        return (str.length() == 0 || "null".equalsIgnoreCase(str)
                || "NULL;NULL;NULL;".equalsIgnoreCase(str));
    }

    /**
     * Each field value is turned into text with toString, so a nested object or array becomes its
     * JSON text. A field whose handling throws is skipped alone. The payload object is hex-encoded
     * last, after every field has been routed.
     */
    private static void assemble(JSONObject obj, JSONObject actionObj, JSONObject enObj) {
        Iterator<String> fieldKeys = obj.keys();
        while (fieldKeys.hasNext()) {
            String fieldKey = fieldKeys.next();
            try {
                putValueToActionObj(enObj, actionObj, fieldKey, obj.get(fieldKey).toString());
            } catch (Throwable e) {
            }
        }
        putValue(actionObj, "action_data", encode(enObj.toString()));
    }

    /**
     * Empty-looking values (see isNull) are stored as "", so a literal "null" string never reaches
     * the output.
     */
    private static void putValue(JSONObject obj, String key, String value) {
        try {
            obj.put(key, isNull(value) ? "" : value);
        } catch (JSONException e) {
        }
    }

    /**
     * Produces two upper-case hex digits per UTF-8 byte; for example "A{" has bytes 0x41 0x7B and
     * gives "417B". A null str throws, and null is returned only if UTF-8 is unsupported.
     */
    public static String encode(String str) {
        String s = null;
        try {
            byte[] bytes = str.getBytes(CHARSETNAME);
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                // The mask comes before the shift because Java bytes are signed. Byte 0xE4 is -28;
                // masking gives 0xE0, shifting gives 14, which maps to 'E'.
                sb.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
                sb.append(hexString.charAt((bytes[i] & 0x0f) >> 0));
            }
            s = sb.toString();
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }

    /**
     * Routes one field, checking in this order: remind goes to both objects; action_type_key
     * becomes "action" in the visible object and "type" in the payload; names in actionObjSet go
     * to the visible object only; names in ignoreObjSet are dropped; everything else goes to the
     * payload.
     */
    private static JSONObject putValueToActionObj(JSONObject enObj, JSONObject actionObj, String key, String value) {

        if ("btn_name".equals(key)) {
            // Spaces are removed from button names before routing, so "Pay Now" is stored as
            // "PayNow".
            value = value.replaceAll(" ", "");
        }
        if ("remind".equals(key)) {
            putValue(actionObj, key, value);
            putValue(enObj, key, value);
        } else if ("action_type_key".equals(key)) {
            putValue(actionObj, "action", value);
            putValue(enObj, "type", value);
        } else if (actionObjSet.contains(key)) {
            putValue(actionObj, key, value);
        } else if (ignoreObjSet.contains(key)) {
            return actionObj;
        } else {
            putValue(enObj, key, value);
        }
        return actionObj;
    }

    /**
     * map must be non-null and resultMap must hold SER_SIGN as a String and SER_PUB_INFO as a
     * JSONObject when present. Any exception from the steps below makes the whole call return
     * null. The steps run in order because each one feeds the next.
     */
    public static Map<String, Object> callAction(Map<String, Object> resultMap, String content, String titleNum,
            String phoneNumber, Map<String, String> map, List<JSONObject> innerAction) {
        Map<String, Object> finalAction;
        try {
            // The rule index is loaded only on first use. If a load leaves it null or empty, every
            // later call tries again.
            if (actionRuleMap == null || actionRuleMap.isEmpty()) {
                initActionService();
            }
            String area = map.get("areaCode");
            String msgid = map.get("msgId");
            String msgtime = map.get("msgTime");
            String corp = (String) resultMap.get("SER_SIGN");
            JSONObject json = (JSONObject) resultMap.get("SER_PUB_INFO");
            
            // The before hook runs ahead of the corp lookup and sees the caller's own extend map.
            beforeParseMessage(phoneNumber, content, map);
            
            if(isNull(corp)) {
            	// With no signature from the parser, the corp is taken from the message text,
            	// joined with ";" when there are several.
            	corp = getCorp(content);
            }
            if (json == null || json.length() == 0) {
                // Public info is looked up only when the parser supplied none.
                json = queryPublicInfo(map.get("areaCode"), corp, phoneNumber);
            }
            Map<String, List<String>> seekDatas = seekDatas(area, corp, phoneNumber, content, msgid, msgtime,
                    resultMap, json, map);
            Map<String, List<String>> publishIdDatas = queryRulesByTypes(resultMap, json);
            Map<String, List<JSONObject>> actionData = queryRulesByIds(seekDatas, publishIdDatas);
            JSONArray pendingServices = new JSONArray();
            // pendingServices is filled as a side effect with rules whose start time has not yet
            // come.
            Map<String, List<JSONObject>> filterAction = filterActionByRules(actionData, resultMap, map, area, msgid, msgtime, pendingServices, json);
            Map<String, Integer> ruleSortMap = queryRuleSortMap();
            finalAction = sortActionByRuleAndService(filterAction, ruleSortMap, resultMap, innerAction);
            if (pendingServices.length() > 0) {
                if (finalAction == null) {
                    // Pending rules are reported even when no active action is left; the result
                    // then holds only data_pending.
                    finalAction = new HashMap<String, Object>();
                }
                finalAction.put("data_pending", pendingServices);
            }
            // The corp used is written back into the caller's map before the after hook runs, so
            // the hook can read it as "sign".
            map.put("sign", corp);
			afterParseMessage(phoneNumber, content, resultMap, finalAction, map);
        } catch (Exception e) {
            finalAction = null;
        }
        return finalAction;
    }
    
    /**
     * The status code from loadRulesData is not passed on; callers check actionRuleMap or
     * isRuleDataReady instead.
     */
    public static void initActionService(){
        loadRulesData();
    }
    
    /**
     * Passes an empty method name and no arguments for each class; whatever this yields or throws
     * is ignored.
     */
    public static void loadClass() {
    	// 确保运行环境中有DataManagement和SeekPublish的classes
    	try {
			ReflectionUtils.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement", "", null,null);
			ReflectionUtils.invoke("SeekPublish", "com.xy.seekpublish.SeekPublish", "", null,null);
		} catch (Throwable e) {
		}
    }
    
    /**
     * Hook failures are swallowed so that parsing carries on.
     */
    private static void beforeParseMessage(String phoneNumber, String content, Map<String, String> extendMap) {
		try {
    		ReflectionUtils.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement", "beforeParseMessage",
    				new Class<?>[] {String.class, String.class, Map.class}, new Object[] {phoneNumber, content, extendMap});
    	} catch (Throwable e) {
    	}
	}
    
    /**
     * processMap is the parser result and resultMap is the final action map, which may be null.
     */
    private static void afterParseMessage(String phoneNumber, String content, Map<String, Object> processMap, Map<String, Object> resultMap, Map<String, String> extendMap) {
    	try {
    		ReflectionUtils.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement", "afterParseMessage",
    				new Class<?>[] {String.class, String.class, Map.class, Map.class, Map.class}, new Object[] {phoneNumber, content, processMap, resultMap, extendMap});
    	} catch (Throwable e) {
    	}
    }

    /**
     * Groups actions into buckets keyed by the ruleSortMap value of their ruleId, visits the
     * buckets in MapKeyComparator order, and orders each bucket by servicePriority, highest first.
     * Output: data0 is the flat JSONArray and data1 is the prefix key. Returns null when there is
     * nothing to show or on any exception.
     */
    private static Map<String, Object> sortActionByRuleAndService(Map<String, List<JSONObject>> filterAction, Map<String, Integer> ruleSortMap, Map<String, Object> resultMap, List<JSONObject> innerAction) {
        Map<String, Object> finalAction;
        try {
            finalAction = new HashMap<String, Object>();
            JSONArray arrayList = new JSONArray();
            String prekey = "";
            // PREKEY is cleared for title_num values starting with "00". If PREKEY is set while
            // title_num is missing or is not a String, the cast or startsWith throws and the
            // method returns null.
            if(resultMap!=null && resultMap.get("PREKEY") != null){
                prekey = resultMap.get("PREKEY").toString();
                if(((String)resultMap.get("title_num")).startsWith("00") ){
                    prekey = "";
                }
            }
            if (filterAction == null || filterAction.size() == 0||ruleSortMap==null||ruleSortMap.size()==0) {
                
                // Without filtered rule actions or a sort map, only the caller's innerAction list
                // is used, unsorted; null is returned if it is also empty.
                if (innerAction == null || innerAction.size()<=0) {
                    finalAction = null;
                    
                }else{
                    for (JSONObject json : innerAction) {
                        arrayList.put(json);
                    }
                    finalAction.put("data0", arrayList);
                    finalAction.put("data1", prekey);
                }
            } else {
                Map<Integer, List<JSONObject>> newFilterAction = new HashMap<Integer, List<JSONObject>>();
                Iterator<Map.Entry<String, List<JSONObject>>> it = filterAction.entrySet().iterator();
                if (innerAction != null && innerAction.size() !=0 ) {
                    // innerAction is stored as the bucket-8 list itself, so rule actions whose
                    // sort value is 8 are added to that same list object below.
                    newFilterAction.put(8, innerAction);
                }
                while (it.hasNext()) {
                    Map.Entry<String, List<JSONObject>> entry = it.next();
                    List<JSONObject> actionList = entry.getValue();
                    for (JSONObject action : actionList) {
                        // ruleId was stored as a long by filterActionByRules, so optString gives
                        // its decimal text, such as "42"; ruleSortMap keys must match that text.
                        // Unknown ids fall into bucket 0.
                        String ruleId = action.optString("ruleId");
                        int intValue = 0;
                        if (ruleSortMap.containsKey(ruleId)) {
                            intValue = ruleSortMap.get(ruleId);
                        }
                        List<JSONObject> newActionList = newFilterAction.get(intValue);
                        if(newActionList==null){
                            newActionList = new ArrayList<JSONObject>();
                        }
                        newActionList.add(action);
                        newFilterAction.put(intValue, newActionList);
                    }
                }
                
                Map<Integer, List<JSONObject>> sortMap = new TreeMap<Integer, List<JSONObject>>(
                        new MapKeyComparator());
                sortMap.putAll(newFilterAction);
                Iterator<Map.Entry<Integer, List<JSONObject>>> sortIt = sortMap.entrySet().iterator();
                while (sortIt.hasNext()) {
                    List<JSONObject> jsonArray = sortIt.next().getValue();
                    // Bubble sort, descending. The strict comparison keeps equal priorities in
                    // their original order: [3,5,5] becomes [5,3,5], then [5,5,3]. Inner actions
                    // without servicePriority count as 0.
                    for (int i = 0; i < jsonArray.size() - 1; i++) {
                        for (int j = 0; j < jsonArray.size() - 1 - i; j++) {
                            int priority1 = jsonArray.get(j).optInt("servicePriority");
                            int priority2 = jsonArray.get(j + 1).optInt("servicePriority");
                            if (priority1 < priority2) {
                                // 互换位置
                                JSONObject temp = jsonArray.get(j);
                                jsonArray.set(j, jsonArray.get(j + 1));
                                jsonArray.set(j + 1, temp);
                            }
                        }
                    }

                    for (int i = 0; i < jsonArray.size(); i++) {
                        arrayList.put(jsonArray.get(i));
                    }
                }
                finalAction.put("data0", arrayList);
                finalAction.put("data1", prekey);
            }
        } catch (Exception e) {
            finalAction = null;
        }

        return finalAction;
    }

  
    /**
     * Returns rule type code mapped to the active, accepted actions of that type; types with none
     * left are left out. Each row's "action" text is parsed, placeholders are filled, the row is
     * filtered, and rule metadata is added. Any exception, such as a row without "action", throws
     * away the whole result as null, although rows already put in pendingServices stay there.
     */
    private static Map<String, List<JSONObject>> filterActionByRules(Map<String, List<JSONObject>> actionData,
            Map<String, Object> resultMap, Map<String, String> extendMap, String area, String msgid, String msgtime, JSONArray pendingServices, JSONObject pubjson) {
        Map<String, List<JSONObject>> newActionData;
        try {
            if (actionData == null || actionData.size() == 0) {
                newActionData = null;
            } else {
                newActionData = new HashMap<String, List<JSONObject>>();
                Iterator<Map.Entry<String, List<JSONObject>>> it = actionData.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, List<JSONObject>> entry = it.next();
                    List<JSONObject> actionObjList = entry.getValue();
                    List<JSONObject> newActionList = new ArrayList<JSONObject>();
                    String channel = getChannel(extendMap);
                    // The channel and versions are the same for every row; only the row's own
                    // fields vary.
                    long sdkVersion = ParseBubbleUtil.sdkVersion;
                    long uiVersion = ParseBubbleUtil.uiVersion;
                    for (JSONObject actionObj : actionObjList) {
                        String actionChannel = actionObj.optString("channel");
                        long actionSdkVersion = actionObj.optLong("sdk_version", 0l);
                        long actionUIVersion = actionObj.optLong("channel_ui_version", 0l);
                        long serviceEngineVersion = actionObj.optLong("service_engine_version", 0l);
                        long serviceId = actionObj.optLong("service_id");
                        long ruleId = actionObj.optLong("rule_id");
                        long servicePriority = actionObj.optLong("service_priority");
                        long startTime = actionObj.optLong("start_time", 0l);
                        // A missing end_time defaults to Long.MAX_VALUE, so such rules never
                        // expire; a missing start_time is 0, so they are already active.
                        long endTime = actionObj.optLong("end_time", Long.MAX_VALUE);
                        JSONObject action = new JSONObject(actionObj.getString("action"));
                        // ig_special_keys is a ";"-separated list of placeholder names, written as
                        // #name# inside the action text.
                        if(!isNull(action.optString("ig_special_keys"))){
                        	List<String> specialKeys = Arrays.asList(action.getString("ig_special_keys").split(";"));
                        	String relationKey = null;
                        	// The lookup key depends on rule type: type 9 uses title_num, type 10
                        	// uses trade_code and type 11 uses pubid. For 10 and 11 the data array
                        	// must hold exactly one entry. Other types get no substitution.
                        	if(entry.getKey().equals("9")){
                        		relationKey = (String) resultMap.get("title_num");
                        	}
                        	if(entry.getKey().equals("10")){
                        		JSONArray arrayList = pubjson.getJSONArray("data");
                        		if (arrayList != null && arrayList.length()==1) {
                        			JSONObject json = arrayList.getJSONObject(0);
                        			relationKey = (String) json.get("trade_code");
                        		}
                        	}
                        	if("11".equals(entry.getKey())){
                        		JSONArray arrayList = pubjson.getJSONArray("data");
                        		if (arrayList != null && arrayList.length()==1) {
                        			JSONObject json = arrayList.getJSONObject(0);
                                	relationKey = json.optString("pubid");
                        		}
                        	}
                        	if(!isNull(relationKey)){
                        		Map<String, String> specialValue = querySpecialKeys(relationKey);
                        		Log.e("ParseSimpleBubbleUtil", "specialValue:"+specialValue);
                        		if(specialValue!=null){
                        			for (String key : specialKeys) {
                        				String speValue = specialValue.get(key);
                        				if(!isNull(speValue)){
                        					String quoted = JSONObject.quote(speValue);
                        					// The replacement is made on the serialised JSON text,
                        					// so the value is JSON-quoted and its outer quotes
                        					// removed to keep the text valid. For example, He said
                        					// "hi" is inserted as He said \"hi\". Placeholders
                        					// inside keys are replaced too.
                        					action = new JSONObject(action.toString().replace("#"+key+"#", quoted.substring(1, quoted.length() - 1)));
                        				}
                        			}
                        		}
                        	}
                        }
                        // 判断渠道是否一致
                        if (!isNull(actionChannel) && !Arrays.asList(actionChannel.split(";")).contains(channel)) {
                            // An empty row channel accepts every channel. Otherwise the current
                            // channel must equal one of the ";"-separated entries: "a;b" accepts
                            // "b" but not "ab". A null channel never matches.
                            continue;
                        }
                        // 根据版本号筛选
                        if (!ParseBubbleUtil.checkVersion(sdkVersion, actionSdkVersion, 0l)
                                || !ParseBubbleUtil.checkVersion(uiVersion, actionUIVersion, 0l)
                                || !ParseBubbleUtil.checkVersion(201712270000l, serviceEngineVersion, 0l)) {
                            // The row is dropped unless ParseBubbleUtil.checkVersion accepts all
                            // three pairs: SDK version, UI version, and the fixed engine constant
                            // against service_engine_version.
                            continue;
                        }
                        // 根据规则时效过滤
                        if (endTime < System.currentTimeMillis()) {
                            // Expired rules are dropped outright and are not reported as pending.
                            continue;
                        }
                        // These fields are copied into the action because
                        // sortActionByRuleAndService reads ruleId and servicePriority from it.
                        action.put("sTime", startTime);
                        action.put("eTime", endTime);
                        action.put("serviceId", serviceId);
                        action.put("ruleId", ruleId);
                        action.put("servicePriority", servicePriority);
                        if (startTime > System.currentTimeMillis()) {
                        	// 未生效的规则
                            pendingServices.put(action);
                        } else {
                        	// 已经生效的规则
                            newActionList.add(action);
                        }
                    }
                    if (newActionList != null && newActionList.size() > 0) {
                        // 根据规则类型分组
                        newActionData.put(entry.getKey(), newActionList);
                    }
                }
            }
        } catch (Exception e) {
            newActionData = null;
        }
        return newActionData;
    }
    
    /**
     * Prints the channel resolved for empty sub and default channels, which falls through to the
     * app key lookup.
     */
    public static void main(String[] args) {
		Map<String, String> extendMap = new HashMap<String, String>();
		extendMap.put("sub_channel", "");
		extendMap.put("def_channel", "");
		System.out.println(getChannel(extendMap));
		
	}

    /**
     * Resolution order is sub_channel, then def_channel, then KeyManager.getAppKey called by
     * reflection. A reflection failure is printed and the blank value found earlier is returned.
     * extendMap must be non-null.
     */
    private static String getChannel(Map<String, String> extendMap) {
        // 获取渠道
        String channel = extendMap.get("sub_channel");
        if(isNull(channel)) {
        	// 获取默认渠道
        	channel = extendMap.get("def_channel");
        	if(isNull(channel)) {
        		// 获取渠道号
        		try {
					Method m = KeyManager.class.getDeclaredMethod("getAppKey");
					m.setAccessible(true);
					try {
						channel = (String) m.invoke(KeyManager.class);
					} catch (IllegalAccessException | InvocationTargetException e) {
						e.printStackTrace();
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
        	}
        }
        return channel;
    }

    /**
     * Returns null when the call fails.
     */
    private static Map<String, Integer> queryServiceSortMap() {
		Map<String,Integer> map = null;
		try {
			map =(Map<String, Integer>) ReflectionUtils.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement",
					"queryServiceSortMap", null, null);
		} catch (Throwable e) {
		}
        return map;
    }

    /**
     * Maps ruleId text to its sort bucket. A null result sends sortActionByRuleAndService to its
     * innerAction-only branch.
     */
    private static Map<String, Integer> queryRuleSortMap() {
		Map<String,Integer> map = null;
		try {
			map =(Map<String, Integer>) ReflectionUtils.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement",
					"queryRuleSortMap", null, null);
		} catch (Throwable e) {
		}
        return map;
    }

    /**
     * Collects every publish id from both sources into one list; duplicates are kept and order
     * follows HashMap iteration. The list is sent even when empty. The result is keyed by rule
     * type code, which filterActionByRules relies on.
     */
    private static Map<String, List<JSONObject>> queryRulesByIds(Map<String, List<String>> seekDatas,
            Map<String, List<String>> publishIdDatas) {
        List<String> publishIdList = new ArrayList<String>();
        if (seekDatas != null && seekDatas.size() > 0) {
            Iterator<Map.Entry<String, List<String>>> it = seekDatas.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<String>> entry = it.next();
                publishIdList.addAll(entry.getValue());
            }
        }
        if (publishIdDatas != null && publishIdDatas.size() > 0) {
            Iterator<Map.Entry<String, List<String>>> it = publishIdDatas.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<String>> entry = it.next();
                publishIdList.addAll(entry.getValue());
            }
        }
		Map<String,List<JSONObject>> map = null;
		try {
			map = (Map<String, List<JSONObject>>) ReflectionUtils.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement",
					"queryRulesByIds", new Class[] { List.class }, new Object[] { publishIdList });
		} catch (Throwable e) {
		}
        return map;
    }

    /**
     * The call passes phoneNumber, corp, area, which is not the parameter order; a blank area is
     * sent as "".
     */
    private static JSONObject queryPublicInfo(String area, String corp, String phoneNumber) {
		JSONObject object = null;
		try {
			if(isNull(area)) {
				area = "";
			}
			object = (JSONObject) ReflectionUtils.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement",
					"queryPublicInfo", new Class[] { String.class, String.class, String.class },
					new Object[] { phoneNumber, corp, area });
		} catch (Throwable e) {
		}
        return object;

    }

    /**
     * strType names the MessageDigest algorithm, for example "SHA-256". Returns lower-case hex, or
     * null for null or empty text or an unknown algorithm. The bytes come from the platform
     * default charset, unlike encode, which uses UTF-8.
     */
    public static String SHA256Meth(String strText, String strType) {
        String strResult = null;
        // 是否是有效字符串
        if (strText != null && strText.length() > 0) {
            try {
                // 创建摘要对象 并傳入算法类型
                MessageDigest messageDigest = MessageDigest.getInstance(strType);
                // 传入要计算摘要的字符串
                messageDigest.update(strText.getBytes());
                // 得到 byte 类型结果
                byte byteBuffer[] = messageDigest.digest();

                // 將 byte 转换为 string
                StringBuffer strHexString = new StringBuffer();
                // 遍歷 byte buffer
                for (int i = 0; i < byteBuffer.length; i++) {
                    String hex = Integer.toHexString(0xff & byteBuffer[i]);
                    // toHexString drops leading zeros, so 0x0a would give "a"; padding keeps two
                    // digits per byte, giving "0a".
                    if (hex.length() == 1) {
                        strHexString.append('0');
                    }
                    strHexString.append(hex);
                }
                // 得到返回結果
                strResult = strHexString.toString();
            } catch (Exception e) {

            }
        }
        return strResult;
    }

	/**
	 * Returns a map whose lists of publish ids queryRulesByIds merges. The call sends pubInfo
	 * before smsResult, which is not the parameter order. Returns null when the call fails.
	 */
	private static Map<String,List<String>> seekDatas(String area, String corp, String phoneNumber, String sms, String msgid, String msgtime,
			Map<String, Object> smsResult, JSONObject pubInfo, Map<String, String> extend) {
		Map<String,List<String>> map = null;
		try {
			map = (Map<String, List<String>>) ReflectionUtils
					.invoke("SeekPublish", "com.xy.seekpublish.SeekPublish", "seekDatas",
							new Class[] { String.class, String.class, String.class, String.class, String.class,
									String.class, JSONObject.class, Map.class, Map.class },
							new Object[] { area, corp, phoneNumber, sms, msgid, msgtime, pubInfo, smsResult, extend });
		} catch (Throwable e) {
		}
        return map;
    }

    /**
     * Matches the current message against the loaded rule index type by type, returning type code
     * mapped to publish ids. Within one type a later match replaces an earlier one, because each
     * match uses map.put. An exception skips only the type being handled.
     */
    private static Map<String, List<String>> queryRulesByTypes(Map<String, Object> resultMap, JSONObject pubInfo) {
        Map<String, List<String>> map;
        if (actionRuleMap == null || actionRuleMap.size() == 0) {
            map = null;
        } else {
            map = new HashMap<String, List<String>>();
            for (String ruleType : actionRuleMap.keySet()) {
                try {
                    Map<String, List<String>> ruleDataList = actionRuleMap.get(ruleType);
                    if (ruleType.equals("1")
							|| ruleType.equals("11")) {
						// 根据pubid判断
						if (pubInfo != null) {
							JSONArray arrayList = pubInfo.getJSONArray("data");
							for (int i = 0; i < arrayList.length(); i++) {
								JSONObject json = arrayList.getJSONObject(i);
								// Map.get compares with equals, so a pubid held as a number in the
								// JSON will not match the String keys built by loadRulesData.
								List<String> pubIdList = ruleDataList.get(json.get("pubid"));
								if (pubIdList != null) {
									map.put(ruleType, pubIdList);
								}
							}
						}
						continue;
					} 
                    if (ruleType.equals("7")) {
                        if (resultMap != null && resultMap.get("title_num") != null) {
                            String titleNum = (String) resultMap.get("title_num");
                            // 根据title_num判断
                            List<String> publishIds = ruleDataList.get(titleNum);
                            // 根据title_num前五位判断
                            if (publishIds == null) {
                                // Falls back to the first five characters: "12345678" is retried
                                // as "12345". A title_num shorter than five characters throws, and
                                // type 7 is skipped.
                                publishIds = ruleDataList.get(titleNum.substring(0, 5));
                            }
                            if (publishIds != null) {
                                map.put(ruleType, publishIds);
                            }
                        }
                        continue;
                    }
                    if (ruleType.equals("8")) {
                        // 行业字段:trade_code
                        if (pubInfo != null) {
                            JSONArray arrayList = pubInfo.getJSONArray("data");
                            for (int i = 0; i < arrayList.length(); i++) {
                                JSONObject json = arrayList.getJSONObject(i);
                                // 根据trade_code判断
                                List<String> publishIds = ruleDataList.get(json.get("trade_code"));
                                if (publishIds == null || publishIds.size() == 0) {
                                    // 根据trade_code前3位判断
                                    publishIds = ruleDataList.get(((String) json.get("trade_code")).substring(0, 3));
                                }
                                if (publishIds != null) {
                                    map.put(ruleType, publishIds);
                                }
                            }
                        }
                        continue;
                    }
                    if (ruleType.equals("9")) {
                        // 根据场景的包含与排除列表判断
                        if (resultMap != null && resultMap.get("title_num") != null) {
                            String titleNum = (String) resultMap.get("title_num");
                            // Each type-9 key is JSON text holding inscenes and exscenes, lists
                            // split on ";" or the full-width "；". getString throws when either
                            // field is missing, and type 9 is then skipped. An exact title_num in
                            // inscenes always matches. A five-character prefix in inscenes matches
                            // unless the full title_num is in exscenes: with inscenes "12345" and
                            // exscenes "12345999", "12345001" matches but "12345999" does not.
                            for (String key : ruleDataList.keySet()) {
                                List<String> publishIds = ruleDataList.get(key);
                                JSONObject ruleDataJson = new JSONObject(key);
                                List<String> inscenesList = null;
                                List<String> exscenesList = null;
                                if (ruleDataJson.getString("inscenes") != null) {
                                    inscenesList = Arrays.asList(
                                            ruleDataJson.getString("inscenes").replaceAll("；", ";").split(";"));
                                }
                                if (ruleDataJson.getString("exscenes") != null) {
                                    exscenesList = Arrays.asList(
                                            ruleDataJson.getString("exscenes").replaceAll("；", ";").split(";"));
                                }
                                if (inscenesList.contains(titleNum)) {
                                    map.put(ruleType, publishIds);
                                } else if (inscenesList.contains(titleNum.substring(0, 5))
                                        && !exscenesList.contains(titleNum)) {
                                    map.put(ruleType, publishIds);
                                }
                            }
                        }
                        continue;
                    }
                    // Same include/exclude scheme as type 9, using intrade and extrade against
                    // trade_code and its three-character prefix, for every public info entry.
                    if (ruleType.equals("10")) {
                        if (pubInfo != null) {
                            JSONArray arrayList = pubInfo.getJSONArray("data");
                            for (int i = 0; i < arrayList.length(); i++) {
                                JSONObject json = arrayList.getJSONObject(i);
                                String tradeCode = (String) json.get("trade_code");
                                for (String key : ruleDataList.keySet()) {
                                    List<String> publishIds = ruleDataList.get(key);
                                    JSONObject ruleDataJson = new JSONObject(key);
                                    List<String> intradeList = null;
                                    List<String> extradeList = null;
                                    if (ruleDataJson.getString("intrade") != null) {
                                        intradeList = Arrays.asList(
                                                ruleDataJson.getString("intrade").replaceAll("；", ";").split(";"));
                                    }
                                    if (ruleDataJson.getString("extrade") != null) {
                                        extradeList = Arrays.asList(
                                                ruleDataJson.getString("extrade").replaceAll("；", ";").split(";"));
                                    }
                                    if (intradeList.contains(tradeCode)) {
                                        map.put(ruleType, publishIds);
                                    } else if (intradeList.contains(tradeCode.substring(0, 3))
                                            && !extradeList.contains(tradeCode)) {
                                        map.put(ruleType, publishIds);
                                    }
                                }
                            }
                        }
                        continue;
                    }
                } catch (Exception e) {
                }
            }
        }
        return map;
    }

    /**
     * Builds actionRuleMap from the rule rows of each code in ruleTypeList. For types 1, 7, 8 and
     * 11, rule_data is split on ";" and each token maps to the row's publish_id: rows P1 "a;b" and
     * P2 "b" give {a:[P1], b:[P1,P2]}. For types 9 and 10, the whole rule_data text, which is
     * JSON, is the key. A null store result returns OK and leaves the old map in place. Any
     * throwable returns FAIL and also keeps the old map.
     */
    public static int loadRulesData() {
        Map<String, List<JSONObject>> returnRule;
        try {
			returnRule = (Map<String, List<JSONObject>>) ReflectionUtils.invoke("DataManagement",
					"cn.com.xy.sms.sdk.datamanagement.DataManagement", "queryRulesByTypes", new Class[] { List.class },
					new Object[] { ruleTypeList });
            if (returnRule == null) {
                return OK;
            }
            Map<String, Map<String, List<String>>> actionRuleMapEmp = new HashMap<String, Map<String, List<String>>>();
            for (String ruleType : ruleTypeList) {
                Map<String, List<String>> dataPublishId = new HashMap<String, List<String>>();
                List<JSONObject> list = returnRule.get(ruleType);
                if (list != null) {
                    for (JSONObject obj : list) {

                        String publishId = obj.optString("publish_id");
                        // optString gives "" for a missing rule_data, so such rows are filed under
                        // the empty key.
                        String ruleData = obj.optString("rule_data");
                        // 根据规则生成对应关系，这些类型的rule_data以";"分隔
                        if (ruleType.equals("1")
                                || ruleType.equals("7")
                                || ruleType.equals("8")
								|| ruleType.equals("11")) {
                            List<String> ruleDataList = Arrays.asList(ruleData.split(";"));
                            for (String rule : ruleDataList) {
                                List<String> publishIdList = dataPublishId.get(rule);
                                if (publishIdList == null) {
                                    publishIdList = new ArrayList<String>();
                                }
                                publishIdList.add(publishId);
                                dataPublishId.put(rule, publishIdList);
                            }

                        } else {
                            List<String> publishIdList = dataPublishId.get(ruleData);
                            if (publishIdList == null) {
                                publishIdList = new ArrayList<String>();
                            }
                            publishIdList.add(publishId);
                            dataPublishId.put(ruleData, publishIdList);

                        }
                    }
                    // Types missing from the store result get no entry at all, not an empty map.
                    actionRuleMapEmp.put(ruleType, dataPublishId);
                }
            }
            actionRuleMap = actionRuleMapEmp;
            return OK;
        } catch (Throwable e) {
        }
        return FAIL;
    }
    
    public static boolean isRuleDataReady() {
		Boolean isRuleDataReady = null;
		try {
			isRuleDataReady = (Boolean) ReflectionUtils
					.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement", "isRuleDataReady", null, null);
		} catch (Throwable e) {
		}
		// A failed call or a null answer both count as not ready.
		return isRuleDataReady == null ?false:isRuleDataReady;
	}


    /**
     * Joins the corp names found in the text with ";", for example ["A","B"] gives "A;B". With no
     * array it uses the single result from DexUtil.getCorp. A throwable leaves whatever had been
     * built so far, "" at the start.
     */
    private static String getCorp(String content) {
		String corp = "";
		try {
			String[] corpArr =  DexUtil.getCorpArr(content);
			if(corpArr!=null && corpArr.length>0){
				for (int i = 0; i < corpArr.length; i++) {
					if(!corp.equals("")){
						corp += ";";
					}
					corp += corpArr[i];	
				}
			}else {
				corp = DexUtil.getCorp(content);
			}
		} catch (Throwable e) {
		}
		return corp;
	}
    
	/**
	 * Exceptions are not caught here and reach filterActionByRules, which then returns null.
	 */
	public static Map<String,String> querySpecialKeys(String key){
		// The result maps each placeholder name from ig_special_keys to its replacement text,
		// which is how filterActionByRules reads it.
		return (Map<String, String>) ReflectionUtils.invoke("DataManagement", "cn.com.xy.sms.sdk.datamanagement.DataManagement",
				"querySpecialKey", new Class[]{String.class}, new Object[]{key});
    }
}
