/*
 * Splits a mailto URL into address, subject and body using a caller-supplied regular expression
 * whose capture groups 1, 2 and 3 hold those parts. Each part loses its prefix, is URL-decoded
 * through UrlTextDecoder and is stored in a map that always has all three keys, with empty strings
 * as defaults.
 */
package jp.co.brisarex.android.libs;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * mailtoのフォーマットを解析するクラス.
 *
 */
public class MailtoParser {

    /**
     * Mailtoの解析結果を格納するMap.
     *  key=address(メールアドレス)
     *  key=subject(件名)
     *  key=body(本文)
     * @param aUrl mailto:から記述されたString
     */
    public static HashMap parseMailto(String aUrl, String aPattern) {

        HashMap resultMap = new HashMap();
        resultMap.put("address", "");
        resultMap.put("subject", "");
        resultMap.put("body", "");

        Pattern pattern = Pattern.compile(aPattern);
        Matcher matcher = pattern.matcher(aUrl);
        String group[] = new String[matcher.groupCount()];
        String field = "";

        // Only the first match is used; with no match all three values stay empty. Groups beyond
        // the third fall through the switch.
        if (matcher.find()) {
            for (int i = 0; i < matcher.groupCount(); i++) {
                // A group that took no part in the match leaves its key at the empty default.
                if (matcher.group(i + 1) != null) {
                    group[i] = matcher.group(i + 1);
                } else {
                    group[i] = "null";
                    continue;
                }
                switch (i) {
                    case 0:
                        field = group[i].replaceFirst("mailto:", "").replaceFirst("\\?.*", "");
                        try {
                            // If decoding throws, field keeps its undecoded value and that is
                            // stored.
                            field = UrlTextDecoder.decodeUrlText(field);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        resultMap.put("address", field);
                        break;
                    case 1:
                        // The greedy ".*" removes everything up to the last "subject=", then the
                        // value is cut at the first "&": "subject=Hi&body=x" gives "Hi".
                        field = group[i].replaceFirst(".*subject=", "").replaceFirst("\\&.*", "");
                        try {
                            field = UrlTextDecoder.decodeUrlText(field);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        resultMap.put("subject", field);
                        break;
                    case 2:
                        // Everything after the last "body=" is kept, including any later "&"
                        // parameters.
                        field = group[i].replaceFirst(".*body=", "");
                        try {
                            field = UrlTextDecoder.decodeUrlText(field);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        resultMap.put("body", field);
                        break;
                }
            }
        }

        Log.v("MailUtils: analizeUrlMailto", "address = " + resultMap.get("address"));
        Log.v("MailUtils: analizeUrlMailto", "subject = " + resultMap.get("subject"));
        Log.v("MailUtils: analizeUrlMailto", "body = " + resultMap.get("body"));

        return resultMap;
    }

}
