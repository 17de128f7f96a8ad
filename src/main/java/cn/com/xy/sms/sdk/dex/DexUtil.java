/*
 * Pulls SMS signs from bracketed text: every sign in fullwidth 【】 brackets, or the first one in
 * ASCII square brackets.
 */
package cn.com.xy.sms.sdk.dex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the sign ("corp") of an SMS in its text.
 */
public class DexUtil {

    /**
     * The group excludes both bracket kinds, so only innermost pairs match and an empty pair "【】"
     * is skipped.
     */
    private static final Pattern CORP_ARR = Pattern.compile("【([^【】]+)】");
    private static final Pattern CORP = Pattern.compile("\\[([^\\[\\]]+)\\]");

    /** Every sign written in 【】, in order; an empty array when there is none. */
    public static String[] getCorpArr(String content) {
        List<String> corps = new ArrayList<String>();
        if (content != null) {
            Matcher m = CORP_ARR.matcher(content);
            while (m.find()) {
                corps.add(m.group(1));
            }
        }
        return corps.toArray(new String[0]);
    }

    /** The first sign written in "[...]", else "". */
    public static String getCorp(String content) {
        // Example: "[Bank] Your bill is due" gives "Bank"; a null or bracket-free content gives ""
        // rather than null.
        if (content != null) {
            Matcher m = CORP.matcher(content);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
    }
}
