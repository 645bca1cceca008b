/*
 * Static helpers for string checks and joining, null-tolerant reads of JSON tree fields, and
 * conversion between JSON text, trees and objects through a JsonConverter. The convert and merge
 * methods never throw for null arguments or parse and write failures; they return null and log the
 * exception only when BuildConfigReader.debug is set. The short forms such as fromJson, parseTree,
 * toJsonString and mergeJsonStrings build a new JsonConverter on each call and delegate to the
 * matching convert or merge method.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import json.JsonConverter;

public class StringUtils {

    private static final String TAG = "t";

    /**
     * Anchored pattern that accepts only one or more ASCII letters, digits or the characters - . =
     * + _; an empty string never matches.
     */
    private static final Pattern SAFE_CHARS_PATTERN = Pattern
            .compile("^[a-zA-Z0-9\\-.=+_]+$");

    /**
     * Accepts letters, digits and the listed ASCII punctuation only; space and non-ASCII
     * characters make the whole string fail.
     */
    private static final Pattern SYMBOL_CHARS_PATTERN = Pattern
            .compile("^[a-zA-Z0-9\\-\\^@\\[;:\\],./\\\\!\"#\\$%&'\\(\\)=~\\|`{+*}<>?_]+$");

    /**
     * 時間表示フォーマット(時:分)
     */
    @Deprecated
    private final static DateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat(
            "HH:mm");

    /**
     * 文字列バッファ
     */
    @Deprecated
    private static StringBuilder timeBuffer = new StringBuilder("00:00");
    @Deprecated
    private static char paddingChar = '0';
    @Deprecated
    private static StringBuilder hourBuffer = new StringBuilder("00");

    /**
     * 日付表示フォーマット
     */
    @Deprecated
    final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * 日時表示フォーマット
     */
    @Deprecated
    final static DateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm");

    /**
     * 配列文字列を区切り文字でくっつける
     */
    public static String join(String data[], String delim) {
        // The delimiter goes only between elements: {"a","b","c"} with "," gives "a,b,c", and an
        // empty array gives "".
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i != 0) {
                buf.append(delim);
            }
            buf.append(data[i]);
        }
        return buf.toString();
    }

    /**
     * 文字列長さが指定の長さ以内である場合と、文字列がnullか空文字の場合にTrueを返す
     *
     * @param string 文字列
     * @param length 指定の長さ
     */
    public static boolean isEmptyOrWithinLength(String string, int length) {
        // For a limit of 3, null, "" and "abc" give true, while "abcd" gives false.
        return !isNotEmpty(string) || string.length() <= length;
    }

    public static Integer getInteger(JsonNode jsonObject, String key) {
        JsonNode node = jsonObject == null ? null : jsonObject.get(key);
        // Returns null when the object is null, the key is absent, the value is JSON null or it
        // cannot convert to int. For example, {"n":5} gives 5.
        if (node == null || node.isNull() || !node.canConvertToInt()) {
            return null;
        }
        return node.asInt();
    }

    public static Long getLong(JsonNode jsonObject, String key) {
        JsonNode node = jsonObject == null ? null : jsonObject.get(key);
        if (node == null || node.isNull() || !node.canConvertToLong()) {
            return null;
        }
        return node.asLong();
    }

    public static String getString(JsonNode jsonObject, String key) {
        JsonNode node = jsonObject == null ? null : jsonObject.get(key);
        // JSON null becomes Java null rather than the text "null"; a numeric value such as 5 is
        // returned as "5".
        if (node == null || node.isNull()) {
            return null;
        }
        return node.asText();
    }

    public static <T> T convertFromJson(JsonConverter jsonConverter, String json, Class<T> classOfT) {
        // A null converter, text or target class returns null without attempting a parse.
        if (jsonConverter == null || json == null || classOfT == null) {
            return null;
        }
        try {
            return jsonConverter.readValue(json, classOfT);
        } catch (JsonParseException e) {
            // Every failure branch falls through to the shared null return, so callers cannot tell
            // bad input from a null argument.
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on object from string.", e);
            }
        } catch (JsonMappingException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on object from string.", e);
            }
        } catch (IOException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on object from string.", e);
            }
        }
        return null;
    }

    public static <T> T convertFromJsonType(JsonConverter jsonConverter, String json, TypeReference<T> typeToken) {
        // Same rules as convertFromJson, but the TypeReference keeps generic targets such as a
        // list of models intact.
        if (jsonConverter == null || json == null || typeToken == null) {
            return null;
        }
        try {
            return jsonConverter.readValue(json, typeToken);
        } catch (JsonParseException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on object from string.", e);
            }
        } catch (JsonMappingException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on object from string.", e);
            }
        } catch (IOException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on object from string.", e);
            }
        }
        return null;
    }

    public static String mergeJson(JsonConverter jsonConverter, String... jsons) {
        // An absent converter or an empty argument list yields null.
        if (jsonConverter == null || jsons == null || jsons.length <= 0) {
            return null;
        }
        try {
            Map<String, Object> mergeMap = new HashMap<>();
            for (String json : jsons) {
                // Null and empty strings are skipped, so they neither fail the merge nor clear
                // earlier keys.
                if (TextUtils.isEmpty(json)) {
                    continue;
                }
                // Each string is read into the same map, so a key from a later string replaces the
                // same key from an earlier one. For example, {"a":1} then {"a":2,"b":3} gives
                // {"a":2,"b":3}.
                mergeMap = (Map<String, Object>) jsonConverter.readerForUpdating(mergeMap).readValue(json);
            }
            // A merge that gathers no keys, such as only empty strings or "{}", returns null
            // instead of "{}".
            if (!mergeMap.isEmpty()) {
                return jsonConverter.writeValueAsString(mergeMap);
            }
        } catch (JsonParseException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to merge json string.", e);
            }
        } catch (JsonMappingException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to merge json string.", e);
            }
        } catch (JsonProcessingException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to merge json string.", e);
            }
        } catch (IOException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to merge json string.", e);
            }
        }
        return null;
    }

    public static JsonNode convertToTree(JsonConverter jsonConverter, String json) {
        // Null inputs and unparseable text both give null rather than an empty tree.
        if (jsonConverter == null || json == null) {
            return null;
        }
        try {
            return jsonConverter.readTree(json);
        } catch (JsonProcessingException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on tree node from string.", e);
            }
        } catch (IOException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on tree node from string.", e);
            }
        }
        return null;
    }

    /**
     * 改行を空白に、#と&を全角文字に変換
     */
    public static String encodeSpecialChars(String s) {
        // replaceAll treats each entry as a regex, and these three have no special regex meaning,
        // so they match literally. For example, "a#b\nc" becomes "a＃b c".
        String[] before = {"\n", "#", "&"};
        String[] after = {" ", "＃", "＆"};

        for (int i = 0; i < before.length; i++) {
            s = s.replaceAll(before[i], after[i]);
        }

        return s;
    }

    public static String convertToJsonString(JsonConverter jsonConverter, Object model) {
        // Returns null for a null converter or model, and also when serialization fails.
        if (jsonConverter == null || model == null) {
            return null;
        }
        try {
            return jsonConverter.writeValueAsString(model);
        } catch (JsonProcessingException e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to convert on string from object.", e);
            }
        }
        return null;
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        // A fresh converter per call keeps no configuration or state between calls.
        return convertFromJson(new JsonConverter(), json, cls);
    }

    public static <T> T fromJsonType(String json, TypeReference<T> typeToken) {
        return convertFromJsonType(new JsonConverter(), json, typeToken);
    }

    /**
     * 文字列がNullでも空文字でもないか
     */
    public static boolean isNotEmpty(String str) {
        // Whitespace counts as content, so " " is not empty.
        return (null != str && str.length() > 0);
    }

    /**
     * 文字列がNullか空文字であるか
     */
    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    /**
     * 全てがnullかどうかチェック
     */
    public static boolean allNull(Object... objs) {
        // With no arguments the loop does not run, so the result is true.
        for (Object obj : objs) {
            if (obj != null) {
                return false;
            }
        }
        return true;
    }

    public static String mergeJsonStrings(String... jsons) {
        return mergeJson(new JsonConverter(), jsons);
    }

    public static Integer parseIntOrNull(String s) {
        try {
            // Integer.parseInt throws NumberFormatException for null, malformed text such as
            // "12a", and values out of range such as "3000000000", so all of these give null.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static JsonNode parseTree(String json) {
        return convertToTree(new JsonConverter(), json);
    }

    public static String toJsonString(Object model) {
        return convertToJsonString(new JsonConverter(), model);
    }
}
