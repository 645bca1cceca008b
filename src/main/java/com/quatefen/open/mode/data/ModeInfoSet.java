/*
 * Holds the full set of modes, parsed from JSON through a shared converter, and decides which of
 * them to show. getEnabledModes keeps a mode only when it passes three checks in turn: the
 * installed app version meets its android requirement, the current time is inside its period, and
 * it is either auto-enabled or listed in the supplied mission IDs. Version strings become
 * comparable longs through parseVersionNumber, and the installed version is computed once per
 * instance and cached.
 */
package com.quatefen.open.mode.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import app.util.ParcelUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import json.JsonConverter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModeInfoSet implements Parcelable {
    @JsonProperty
    private static JsonConverter json = new JsonConverter();
    @JsonProperty
    private Long cachedVersionCode;

    public Long lastModified;
    public List<ModeInfo> list;

    @JsonProperty
    public static ModeInfoSet fromJson(String json) {
        try {
            return ModeInfoSet.json.readValue(json, ModeInfoSet.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * バージョン文字列を比較用の数値に変換する
     *
     * @param versionValue バージョン文字列
     * @return 未指定の場合はLong.MIN_VALUE
     */
    @JsonProperty
    public static long parseVersionNumber(String versionValue) {
        if (TextUtils.isEmpty(versionValue)) {
            return Long.MIN_VALUE;
        }

        long sum;
        // The stack holds a single running total: it is seeded with 0, and each dot pops it,
        // shifts it by 1000, adds the finished component and pushes the result back.
        Stack<Long> tempSum = new Stack<>();
        tempSum.push(0L);
        sum = 0L;
        for (int t : versionValue.toCharArray()) {
            switch (t) {
            case '.':
                sum = tempSum.pop() * 1000L + sum;
                tempSum.push(sum);
                sum = 0L;
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                sum *= 10;
                sum += t - '0';
                break;
            // The letters A to F and a to f count as digit values 10 to 15, but they still
            // accumulate in base ten, so "1A" gives 20. Any other character is skipped.
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                sum *= 10;
                sum += 10 + t - 'A';
                break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                sum *= 10;
                sum += 10 + t - 'a';
                break;
            default:
                break;
            }
        }
        // Folds in the last component, which has no dot after it.
        sum = tempSum.pop() * 1000L + sum;
        tempSum.push(sum);

        return tempSum.pop();
    }

    @JsonProperty
    public static String getAppVersionName(Context context) {
        String versionName;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }

        return versionName;
    }

    @JsonProperty
    private boolean isRequiredVersionMet(Context context, ModeInfo mode) {
        if (mode.required != null) {
            if (!TextUtils.isEmpty(mode.required.android)) {
                if (cachedVersionCode == null) {
                    try {
                        cachedVersionCode = ModeInfoSet.parseVersionNumber(ModeInfoSet.getAppVersionName(context));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (cachedVersionCode == null) {
                    return false;
                }
                try {
                    Long requiredCode = ModeInfoSet.parseVersionNumber(mode.required.android);
                    if (requiredCode != null && requiredCode <= cachedVersionCode) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Android要件が記載されていなければfalse
            return false;
        }
        return false;
    }

    @JsonProperty
    private boolean isInPeriod(ModeInfo mode) {
        // Having no period means always in range. Both bounds are inclusive, and a bound that is
        // missing or cannot be parsed leaves that side open.
        if (mode.period == null) {
            return true;
        }

        long now = new Date().getTime();
        Long begin = mode.period.getBeginTime();
        if (begin != null && begin > now) {
            return false;
        }
        Long end = mode.period.getEndTime();
        if (end == null || end >= now) {
            return true;
        }
        return false;
    }

    @JsonProperty
    public List<ModeInfo> getEnabledModes(Context context, Set<String> missionEnabled) {
        List<ModeInfo> result = new ArrayList<>();
        if (this.list != null) {
            for (ModeInfo mode : this.list) {
                if (!isRequiredVersionMet(context, mode)) {
                    // versionが不足している場合は非表示
                    continue;
                }
                if (!isInPeriod(mode)) {
                    // 表示期間外の場合は非表示
                    continue;
                }
                // A null missionEnabled turns the mission check off; otherwise the mode's id must
                // be in the set unless autoEnabled is true.
                if (missionEnabled != null && !mode.autoEnabled && !missionEnabled.contains(mode.id)) {
                    // ミッションとして公開対象外はスキップ
                    continue;
                }
                result.add(mode);
            }
        }
        return result;
    }

    public ModeInfoSet() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes lastModified and then list, the order the Parcel constructor reads them;
        // cachedVersionCode is not written.
        ParcelUtils.writeLongObject(dest, this.lastModified);
        ParcelUtils.writeParcelableList(dest, this.list, 0);
    }

    protected ModeInfoSet(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        this.lastModified = ParcelUtils.readLongObject(in);
        this.list = ParcelUtils.readParcelableList(in, loader);
    }

    public static final Parcelable.Creator<ModeInfoSet> CREATOR = new Parcelable.Creator<ModeInfoSet>() {
        @Override
        public ModeInfoSet createFromParcel(Parcel source) {
            return new ModeInfoSet(source);
        }

        @Override
        public ModeInfoSet[] newArray(int size) {
            return new ModeInfoSet[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
