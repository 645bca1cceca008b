/*
 * Receives the install referrer broadcast, URL-decodes the referrer extra, stores the decoded
 * string in preferences and reports its source parameter to analytics. InstallReferrer splits the
 * decoded query into key/value pairs and picks out the source value.
 */
package com.quatefen.open.init;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import app.analytics.AnalyticsReporter;
import app.util.PrefUtils;

/**
 * インストール経路(install referrer)を受け取り保存する。
 */
public class ReferrerReceiver extends BroadcastReceiver {

    /**
     * extraに含まれるinstall referrer情報のパラメータのDTO
     */
    public static class InstallReferrer {
        /** デコード済みのinstall referrer文字列 */
        public String referrer;
        /** install referrerのquery文字列からsourceのみを取得したもの */
        public String source;

        /**
         * デコード済みのinstall referrer文字列を元にparseを行う
         * @param referrer デコード済みのinstall referrer
         */
        public InstallReferrer(String referrer) {
            this.referrer = referrer;
            Map<String, String> referrerParams = new HashMap<String, String>();
            try {
                if (!TextUtils.isEmpty(referrer)) {
                    String[] referrers = referrer.split("&");
                    for (String param : referrers) {
                        // Splits on every '=' and keeps only the first two parts. For example,
                        // "a=b=c" stores b for a, a bare "a" is skipped, and a repeated key keeps
                        // its last value.
                        String[] pair = param.split("=");
                        if (pair.length > 1) {
                            referrerParams.put(pair[0], pair[1]);
                        }
                    }
                    parseSource(referrerParams);
                }
            } catch (Exception ex) {
                // A parse failure only prints the stack trace, leaving source null while referrer
                // is already set.
                ex.printStackTrace();
            }
        }

        /**
         * mapに指定されたキーのValueを取得する
         * @param referrerParams install referrer情報
         * @param key 取得したいキー名
         * @return 指定されたキーのValue
         */
        public String getParam(Map<String, String> referrerParams, String key) {
            // Gives null for an absent key, which is how source stays null when the referrer has
            // no source parameter.
            return referrerParams.containsKey(key) ? referrerParams.get(key) : null;
        }

        /**
         * パラメータからsourceを取得する。
         * @param referrerParams install referrer情報
         */
        public void parseSource(Map<String, String> referrerParams) {
            source = getParam(referrerParams, "source");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String referrer = intent.getStringExtra("referrer");
        // Broadcasts without a referrer extra are ignored.
        if (referrer == null) {
            return;
        }
        String decodedReferrer = null;
        InstallReferrer inst = null;
        try {
            // Decodes %xx escapes and turns '+' into a space. A malformed escape throws
            // IllegalArgumentException, which leaves inst null, so nothing is stored or reported.
            decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
            inst = new InstallReferrer(decodedReferrer);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (inst != null) {
            // An empty decoded referrer is neither saved nor reported.
            if (!TextUtils.isEmpty(inst.referrer)) {
                PrefUtils.putStringPref(context, "com.quatefen.open.install_referrer", inst.referrer);
                // source may be null here.
                AnalyticsReporter.sendEventFiltered("install_referrer", "source", inst.source, false);
            }
        }
    }
}
