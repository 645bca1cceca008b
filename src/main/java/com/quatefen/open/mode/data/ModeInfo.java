/*
 * Describes one mode as parsed from JSON, ignoring unknown properties, along with its publication
 * window (Period), minimum app versions (Required) and the filters it exposes (ModeFilter). Every
 * class here implements Parcelable in the same way: writeToParcel writes the fields one by one,
 * and a protected Parcel constructor reads them back in the same order, so the two must always
 * change together. The string-backed enums turn wire values into constants. ModeFilter objects can
 * be built from a ModeInfo, from a pipe-delimited string, by copying, or from a Parcel.
 */
package com.quatefen.open.mode.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.util.ParcelUtils;

import api.model.EventCounter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import androidx.annotation.Keep;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModeInfo implements Parcelable {
    /**
     * Maps the mode's type string to a constant; each constant keeps its wire string in value.
     */
    public enum ModeType {
        MODE("mode"),
        MODE_ADD("mode_add"),
        UNKNOWN("unknown"),
        ;

        public final String value;
        ModeType(String value) {
            this.value = value;
        }

        /**
         * Scans the constants in declaration order; any string that matches none of them, null
         * included, gives UNKNOWN, so this never returns null.
         */
        public static ModeType valueOfSelf(String value) {
            for (ModeType mode : values()) {
                if (mode.value.equals(value)) {
                    return mode;
                }
            }
            return UNKNOWN;
        }

        public boolean checkValue(String value) {
            // True only on an exact, case-sensitive match; a null argument gives false.
            return this.value != null && this.value.equals(value);
        }
    }

    /**
     * タブ要素種別
     */
    public enum ModeFilterType {
        HOME("home"),
        BOOKMARK("bookmark"),
        SCHEDULE("schedule"),
        TASK("task"),
        DIARY("diary"),
        RECOMMEND("recommend"),

        MODE("mode"),
        MODE_ADD("mode_add"),
        END_SPACE("end_space"),

        FILTER("filter"),
        BIRTHDAY("birthday"),
        ANNIVERSARY("anniversary"),

        UNKNOWN("unknown"),
        ;

        public final String value;

        ModeFilterType(String value) {
            this.value = value;
        }

        /**
         * Like ModeType.valueOfSelf, an unmatched or null string falls back to UNKNOWN rather than
         * null.
         */
        public static ModeFilterType valueOfSelf(String value) {
            for (ModeFilterType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public boolean checkValue(String value) {
            return this.value != null && this.value.equals(value);
        }

        /**
         * Compares against the filter's raw filterType string, so a filter whose filterType is
         * null matches no constant.
         */
        public boolean checkValue(ModeFilter filter) {
            if (filter == null) {
                return false;
            } else {
                return checkValue(filter.filterType);
            }
        }
    }

    /**
     * Unlike the two enums above, valueOfSelf here returns null when nothing matches, and
     * getDisableFunctions uses that to drop names it does not know.
     */
    public enum Function {
        DIARY("diary"),
        TASK("task"),
        PHOTO("photo"),
        ;
        public final String value;

        Function(String value) {
            this.value = value;
        }

        public static Function valueOfSelf(String value) {
            for (Function function : values()) {
                if (function.value.equals(value)) {
                    return function;
                }
            }
            return null;
        }

        public boolean checkValue(String value) {
            // Case-sensitive; getDisableFunctions lower-cases names before lookup, so stored
            // values must stay lower case.
            return this.value.equals(value);
        }
    }

    /**
     * Publication window given as local date-time strings; timezone says how begin and end are
     * read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Period implements Parcelable {
        @JsonProperty("begin")
        public String begin;
        @JsonProperty("end")
        public String end;
        @JsonProperty("timezone")
        public String timezone;

        /**
         * The pattern has no zone or milliseconds; parse(String) reads from the start of the text
         * and may leave trailing text unread.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        @JsonProperty
        private Long parseTime(String time) {
            if (TextUtils.isEmpty(time)) {
                return null;
            }
            try {
                // An empty timezone means UTC; an ID that TimeZone does not recognise falls back
                // to GMT.
                if (TextUtils.isEmpty(timezone)) {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
                }
                return dateFormat.parse(time).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /** 公開開始時間を取得する。設定されていない場合はnullが返却される */
        @JsonProperty
        public Long getBeginTime() {
            // Epoch milliseconds, or null when begin is missing or cannot be parsed.
            return parseTime(begin);
        }

        /** 公開終了時間を取得する。設定されていない場合はnullが返却される */
        @JsonProperty
        public Long getEndTime() {
            return parseTime(end);
        }


        @JsonProperty
        @Override
        public int describeContents() {
            return 0;
        }

        @JsonProperty
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order begin, end, timezone must match the Parcel constructor below.
            ParcelUtils.writeString(dest, begin);
            ParcelUtils.writeString(dest, end);
            ParcelUtils.writeString(dest, timezone);
        }

        public Period() {
        }

        protected Period(Parcel in) {
            this.begin = ParcelUtils.readString(in);
            this.end = ParcelUtils.readString(in);
            this.timezone = ParcelUtils.readString(in);
        }

        @JsonProperty
        public static final Parcelable.Creator<Period> CREATOR = new Parcelable.Creator<Period>() {
            @Override
            public Period createFromParcel(Parcel source) {
                return new Period(source);
            }

            @Override
            public Period[] newArray(int size) {
                return new Period[size];
            }
        };
    }

    /**
     * Minimum app version per platform; ModeInfoSet compares the android value with the installed
     * version name.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Required implements Parcelable {
        @JsonProperty("android")
        public String android;
        @JsonProperty("ios")
        public String ios;

        @JsonProperty
        @Override
        public int describeContents() {
            return 0;
        }

        @JsonProperty
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order android, ios must match the Parcel constructor.
            ParcelUtils.writeString(dest, android);
            ParcelUtils.writeString(dest, ios);
        }

        public Required() {
        }

        protected Required(Parcel in) {
            this.android = ParcelUtils.readString(in);
            this.ios = ParcelUtils.readString(in);
        }

        @JsonProperty
        public static final Parcelable.Creator<Required> CREATOR = new Parcelable.Creator<Required>() {
            @Override
            public Required createFromParcel(Parcel source) {
                return new Required(source);
            }

            @Override
            public Required[] newArray(int size) {
                return new Required[size];
            }
        };
    }

    /**
     * One selectable filter within a mode; equality is by value, so lists of filters can be
     * searched with equals.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ModeFilter implements Parcelable, Cloneable {
        public String title;
        public String panelTitle;
        public String icon;
        public String calendarId;
        public String keyword;
        public String tag;
        public String filterType;
        public Boolean hidePastEvents;
        public Boolean createButton;
        public Integer homeLimit;
        /**
         * A back-reference to the owning mode, set by the ModeInfo constructor and shared as-is by
         * clone; equals and hashCode ignore it.
         */
        @JsonProperty
        public ModeInfo modeInfo;

        @Keep
        public ModeFilter(ModeInfo modeInfo) {
            this.title = modeInfo.name;
            // An empty panelTitle on the mode falls back to the title, so panelTitle is set
            // whenever name is set.
            if (TextUtils.isEmpty(modeInfo.panelTitle)) {
                this.panelTitle = this.title;
            } else {
                this.panelTitle = modeInfo.panelTitle;
            }
            this.calendarId = modeInfo.calendarId;
            // Filters built from a mode are always of type MODE.
            this.filterType = ModeFilterType.MODE.value;
            this.modeInfo = modeInfo;
        }

        @JsonProperty
        public boolean isBirthdayOrAnniversary() {
            // True when filterType is exactly "birthday" or "anniversary"; a null filterType gives
            // false.
            return ModeInfo.ModeFilterType.BIRTHDAY.checkValue(filterType)
                    || ModeInfo.ModeFilterType.ANNIVERSARY.checkValue(filterType)
                    ;
        }

        @JsonProperty
        public boolean isBirthdayOrAnniversaryFilter() {
            // Same test and result as isBirthdayOrAnniversary.
            return ModeInfo.ModeFilterType.BIRTHDAY.checkValue(filterType)
                    || ModeInfo.ModeFilterType.ANNIVERSARY.checkValue(filterType)
                    ;
        }

        @JsonProperty
        public boolean isNotHome() {
            // A null or unknown filterType counts as not home.
            return !ModeFilterType.HOME.checkValue(filterType);
        }

        @JsonProperty
        public EventCounter createDefaultState() {
            // Returns a fresh counter on each call, with downSinceAgo set to 0.
            EventCounter state = new EventCounter();
            state.downSinceAgo = 0L;
            return state;
        }

        @JsonProperty
        public String getRecurrenceRule() {
            // A fixed iCalendar recurrence rule: the event repeats yearly and weeks start on
            // Sunday.
            return "FREQ=YEARLY;WKST=SU";
        }

        /**
         * 「|」区切りの文字列（title|panelTitle|calendarId|keyword|tag）から生成する。
         */
        @Keep
        public ModeFilter(String value) {
            if (!TextUtils.isEmpty(value)) {
                // The pipe is escaped because split takes a regex. Trailing empty parts are
                // dropped, so "A||" yields one element.
                String[] opts = value.split("\\|");
                if (opts.length > 0) {
                    this.title = opts[0];
                }
                if (opts.length > 1) {
                    this.panelTitle = opts[1];
                }
                if (opts.length > 2) {
                    this.calendarId = opts[2];
                }
                if (opts.length > 3) {
                    this.keyword = opts[3];
                }
                if (opts.length > 4) {
                    this.tag = opts[4];
                }
                // With no calendar, keyword or tag to match on, the title becomes the search
                // keyword.
                if (TextUtils.isEmpty(this.calendarId) && TextUtils.isEmpty(this.keyword) && TextUtils.isEmpty(this.tag)) {
                    this.keyword = this.title;
                }
                if (TextUtils.isEmpty(this.panelTitle)) {
                    this.panelTitle = this.title;
                }
            }
        }

        public ModeFilter() {
        }

        @Keep
        public ModeFilter(String value, ModeFilterType type) {
            // Parses the string first and then overrides filterType; a null type leaves filterType
            // null.
            this(value);
            if (type != null) {
                this.filterType = type.value;
            }
        }

        /**
         * Shallow copy used by clone: it copies every field, and modeInfo points to the same
         * object.
         */
        private ModeFilter(ModeFilter source) {
            this.title = source.title;
            this.panelTitle = source.panelTitle;
            this.icon = source.icon;
            this.calendarId = source.calendarId;
            this.keyword = source.keyword;
            this.tag = source.tag;
            this.filterType = source.filterType;
            this.hidePastEvents = source.hidePastEvents;
            this.createButton = source.createButton;
            this.homeLimit = source.homeLimit;
            this.modeInfo = source.modeInfo;
        }

        @Override
        public ModeFilter clone() {
            return new ModeFilter(this);
        }

        @JsonProperty
        @Override
        public int describeContents() {
            return 0;
        }

        @JsonProperty
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order title, panelTitle, icon, calendarId, keyword, tag, filterType,
            // hidePastEvents, homeLimit must match the Parcel constructor field for field.
            ParcelUtils.writeString(dest, this.title);
            ParcelUtils.writeString(dest, this.panelTitle);
            ParcelUtils.writeString(dest, this.icon);
            ParcelUtils.writeString(dest, this.calendarId);
            ParcelUtils.writeString(dest, this.keyword);
            ParcelUtils.writeString(dest, this.tag);
            ParcelUtils.writeString(dest, this.filterType);
            ParcelUtils.writeBooleanObject(dest, this.hidePastEvents);
            ParcelUtils.writeIntegerNullable(dest, this.homeLimit);
        }

        protected ModeFilter(Parcel in) {
            // The loader is obtained here, but nothing in this constructor reads it.
            ClassLoader loader = getClass().getClassLoader();
            this.title = ParcelUtils.readString(in);
            this.panelTitle = ParcelUtils.readString(in);
            this.icon = ParcelUtils.readString(in);
            this.calendarId = ParcelUtils.readString(in);
            this.keyword = ParcelUtils.readString(in);
            this.tag = ParcelUtils.readString(in);
            this.filterType = ParcelUtils.readString(in);
            this.hidePastEvents = ParcelUtils.readBooleanObject(in);
            this.homeLimit = ParcelUtils.readIntegerNullable(in);
        }

        @JsonProperty
        public static final Parcelable.Creator<ModeFilter> CREATOR = new Parcelable.Creator<ModeFilter>() {
            @Override
            public ModeFilter createFromParcel(Parcel source) {
                return new ModeFilter(source);
            }

            @Override
            public ModeFilter[] newArray(int size) {
                return new ModeFilter[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ModeFilter)) return false;

            ModeFilter that = (ModeFilter) o;

            if (title != null ? !title.equals(that.title) : that.title != null)
                return false;
            if (panelTitle != null ? !panelTitle.equals(that.panelTitle) : that.panelTitle != null)
                return false;
            if (icon != null ? !icon.equals(that.icon) : that.icon != null) return false;
            if (calendarId != null ? !calendarId.equals(that.calendarId) : that.calendarId != null)
                return false;
            if (keyword != null ? !keyword.equals(that.keyword) : that.keyword != null)
                return false;
            if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
            if (filterType != null ? !filterType.equals(that.filterType) : that.filterType != null)
                return false;
            if (hidePastEvents != null ? !hidePastEvents.equals(that.hidePastEvents) : that.hidePastEvents != null)
                return false;
            if (createButton != null ? !createButton.equals(that.createButton) : that.createButton != null)
                return false;
            return homeLimit != null ? homeLimit.equals(that.homeLimit) : that.homeLimit == null;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the same fields equals uses, with null counted as
            // 0, which keeps it consistent with equals.
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (panelTitle != null ? panelTitle.hashCode() : 0);
            result = 31 * result + (icon != null ? icon.hashCode() : 0);
            result = 31 * result + (calendarId != null ? calendarId.hashCode() : 0);
            result = 31 * result + (keyword != null ? keyword.hashCode() : 0);
            result = 31 * result + (tag != null ? tag.hashCode() : 0);
            result = 31 * result + (filterType != null ? filterType.hashCode() : 0);
            result = 31 * result + (hidePastEvents != null ? hidePastEvents.hashCode() : 0);
            result = 31 * result + (createButton != null ? createButton.hashCode() : 0);
            result = 31 * result + (homeLimit != null ? homeLimit.hashCode() : 0);
            return result;
        }
    }

    public String id;
    public String name;
    public String panelTitle;
    public String icon;
    public String headerTitle;
    public String calendarId;
    public Boolean calendarCheck;
    public Boolean needAuth;
    public Required required;
    public Period period;
    public Boolean hidePastEvents;
    public Long lastModified;
    /**
     * A primitive, so it defaults to false when absent; getEnabledModes uses it to skip the
     * mission check.
     */
    public boolean autoEnabled;
    /**
     * Raw function names as received; getDisableFunctions normalises them into Function constants.
     */
    public List<String> disableFunctions;
    public List<ModeFilter> filters;

    @JsonProperty
    @Override
    public int describeContents() {
        return 0;
    }

    @JsonProperty
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the protected Parcel constructor below; disableFunctions is
        // handed over as a new ArrayList, or null when unset.
        ParcelUtils.writeString(dest, this.id);
        ParcelUtils.writeString(dest, this.name);
        ParcelUtils.writeString(dest, this.panelTitle);
        ParcelUtils.writeString(dest, this.icon);
        ParcelUtils.writeString(dest, this.headerTitle);
        ParcelUtils.writeString(dest, this.calendarId);
        ParcelUtils.writeBooleanObject(dest, this.calendarCheck);
        ParcelUtils.writeBooleanObject(dest, this.needAuth);
        ParcelUtils.writeParcelableDefault(dest, this.required);
        ParcelUtils.writeParcelableDefault(dest, this.period);
        ParcelUtils.writeBooleanObject(dest, this.hidePastEvents);
        ParcelUtils.writeLongObject(dest, this.lastModified);
        ParcelUtils.writeStringList(dest, this.disableFunctions != null ? new ArrayList<String>(this.disableFunctions) : null);
        ParcelUtils.writeParcelableList(dest, this.filters, 0);
        ParcelUtils.writeBooleanObject(dest, this.autoEnabled);
    }

    public ModeInfo() {
    }

    /**
     * Reads fields in the same sequence writeToParcel writes them; nested Required, Period and
     * filter lists are read with this class's loader.
     */
    protected ModeInfo(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        this.id = ParcelUtils.readString(in);
        this.name = ParcelUtils.readString(in);
        this.panelTitle = ParcelUtils.readString(in);
        this.icon = ParcelUtils.readString(in);
        this.headerTitle = ParcelUtils.readString(in);
        this.calendarId = ParcelUtils.readString(in);
        this.calendarCheck = ParcelUtils.readBoolean(in, false);
        this.needAuth = ParcelUtils.readBoolean(in, false);
        this.required = (Required) ParcelUtils.readParcelable(in, loader);
        this.period = (Period) ParcelUtils.readParcelable(in, loader);
        this.hidePastEvents = ParcelUtils.readBooleanObject(in);
        this.lastModified = ParcelUtils.readLongObject(in);
        this.disableFunctions = ParcelUtils.readStringList(in);
        this.filters = ParcelUtils.readParcelableList(in, loader);
        this.autoEnabled = ParcelUtils.readBoolean(in, false);
    }

    @JsonProperty
    public static final Parcelable.Creator<ModeInfo> CREATOR = new Parcelable.Creator<ModeInfo>() {
        @Override
        public ModeInfo createFromParcel(Parcel source) {
            return new ModeInfo(source);
        }

        @Override
        public ModeInfo[] newArray(int size) {
            return new ModeInfo[size];
        }
    };

    @JsonProperty
    public boolean isFunctionDisabled(Function funciton) {
        // Rebuilds the parsed list on every call, so the cost grows with the number of entries in
        // disableFunctions.
        return getDisableFunctions().contains(funciton);
    }

    @JsonProperty
    public List<Function> getDisableFunctions() {
        // Returns a new list and never null. Each entry is lower-cased and trimmed before lookup,
        // so " Photo " maps to PHOTO, and names that match nothing are dropped.
        List<Function> disableFunctions = new ArrayList<>();
        if (this.disableFunctions == null) {
            return disableFunctions;
        }
        for (String function : this.disableFunctions) {
            Function func = Function.valueOfSelf(function.toLowerCase().trim());
            if (func != null) {
                disableFunctions.add(func);
            }
        }
        return disableFunctions;
    }

    @JsonProperty
    public boolean hasFilter(ModeFilter filter) {
        // A null list or a null argument gives false; otherwise it does a linear search by equals,
        // so a clone of a contained filter also counts as present.
        if (this.filters == null || filter == null) {
            return false;
        }
        for (ModeFilter f : this.filters) {
            if (f.equals(filter)) {
                return true;
            }
        }
        return false;
    }
}
