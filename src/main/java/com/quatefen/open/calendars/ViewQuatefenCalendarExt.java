/*
 * Holds a calendar's extended attributes as two optional parts: a Style, which may carry a nested
 * Theme, and an Appearance. The class moves this data between three forms. loadFromJson and toJson
 * map it field by field to and from the ThemeSettings model that StringUtils serializes. The
 * Parcel constructors and writeToParcel carry the same data across Android parcels, which is how
 * the preview fragment receives and saves it. buildContent joins every field into one string used
 * for the comparison in AbstractViewValue, toLogString renders a readable form, and clone produces
 * copies whose nested objects and lists are new while strings are shared.
 */
package com.quatefen.open.calendars;

import android.os.Parcel;
import android.text.TextUtils;

import com.quatefen.sdk_ui.model.AbstractViewValue;

import app.util.ParcelUtils;
import app.util.StringUtils;

import db.ThemeSettings;

import java.util.ArrayList;

/**
 * カレンダーの拡張属性をカプセル化します。
 */
public class ViewQuatefenCalendarExt extends AbstractViewValue implements Cloneable {
    // 拡張属性
    public Style style;
    /**
     * Either part may be null, and every method here except the parcel code checks for null before
     * dereferencing it.
     */
    public Appearance appearance;

    /**
     * 比較すべき全プロパティの一覧からコンテンツを構築します。
     *
     * @return コンテンツソース
     */
    @Override
    protected StringBuilder buildContent() {
        StringBuilder sb = new StringBuilder();
        // A null part adds nothing, so an object with both parts null yields an empty builder.
        if(this.style != null) {
            sb.append(this.style.buildContent());
        }
        if(this.appearance != null) {
            sb.append(this.appearance.buildContent());
        }
        return sb;
    }

    @Override
    protected String toLogString() {
        String log = "";
        if(this.style != null) {
            // Each part is prefixed with ", ". With both parts null the result is the empty
            // string, and with only a style it is ", style=icon=…".
            log += ", style="+this.style.toLogString();
        }
        if(this.appearance != null) {
            log += ", appearance="+this.appearance.toLogString();
        }
        return log;
    }

    @Override
    public ViewQuatefenCalendarExt clone() {
        ViewQuatefenCalendarExt clone = new ViewQuatefenCalendarExt();
        // Nested parts are cloned rather than shared, so editing the copy's style or appearance
        // leaves this object unchanged.
        clone.style = this.style==null ? null : this.style.clone();
        clone.appearance = this.appearance==null ? null : this.appearance.clone();
        return clone;
    }

    /**
     * JSON文字列からのロード。
     * @param json JSON文字列
     */
    public void loadFromJson(String json) {
        // Both parts are cleared first, so an empty string or JSON that yields no model leaves
        // this object empty instead of keeping its earlier values.
        this.style = null;
        this.appearance = null;

        // JSON がなければなにもしない
        if(TextUtils.isEmpty(json)) return;

        // モデルに変換
        ThemeSettings setting = StringUtils.fromJson(json, ThemeSettings.class);
        // When the conversion yields null, both parts stay null.
        if(setting == null) return;

        // Styleのマップ
        if(setting.style != null) {
            this.style = new Style();
            this.style.icon = setting.style.icon;
            this.style.coverImage = setting.style.coverImage;
            this.style.monthHeaderPosition = setting.style.monthHeaderPosition;
            this.style.backgroundImage = setting.style.backgroundImage;
            this.style.backgroundAlpha = setting.style.backgroundAlpha;
            // Without a colorSet block in the JSON, colorSetType and colorSetId stay null in the
            // new Style.
            if(setting.style.colorSet != null) {
                this.style.colorSetType = setting.style.colorSet.type;
                this.style.colorSetId = setting.style.colorSet.id;
            }
            if(setting.style.theme != null) {
                this.style.theme = new Style.Theme();
                this.style.theme.url = setting.style.theme.url;
                if(setting.style.theme.iconUrls != null) {
                    // The icon URLs are copied into a new list, so later edits here do not reach
                    // the parsed model.
                    this.style.theme.iconUrls = new ArrayList<String>(setting.style.theme.iconUrls);
                }
            }
            if(setting.style.font != null) {
                this.style.fontType = setting.style.font.type;
                this.style.fontId = setting.style.font.id;
            }
            // refill is copied even when the color set, theme or font blocks are absent.
            this.style.refill = setting.style.refill;
        }

        // Appearance のマップ
        if(setting.appearance != null) {
            // An Appearance is created only when the JSON has one, so a style-only JSON leaves
            // appearance null.
            this.appearance = new Appearance();
            this.appearance.diary = setting.appearance.diary;
            this.appearance.photo = setting.appearance.photo;
            this.appearance.icon = setting.appearance.icon;
        }
    }

    /**
     * JSON文字列への変換。
     * @return JSON文字列
     */
    public String toJson() {
        // json stays null unless at least one part exists, so an object with neither part
        // serializes to null rather than to an empty JSON object.
        String json = null;
        ThemeSettings setting = null;

        // ThemeSettings を編成
        if(this.style != null) {
            // The null guards let the appearance branch below reuse the ThemeSettings created
            // here.
            if(setting == null) setting = new ThemeSettings();
            if(setting.style == null) setting.style = new ThemeSettings.Style();
            setting.style.icon = this.style.icon;
            setting.style.coverImage = this.style.coverImage;
            setting.style.monthHeaderPosition = this.style.monthHeaderPosition;
            setting.style.backgroundImage = this.style.backgroundImage;
            setting.style.backgroundAlpha = this.style.backgroundAlpha;

            // A color set is written only when both type and id are non-empty. For example,
            // colorSetType null with colorSetId "blue" writes no colorSet, and loading that JSON
            // back gives null for both fields.
            if(!TextUtils.isEmpty(this.style.colorSetType) && !TextUtils.isEmpty(this.style.colorSetId)) {
                setting.style.colorSet = new ThemeSettings.Style.ColorSet2();
                setting.style.colorSet.type = this.style.colorSetType;
                setting.style.colorSet.id = this.style.colorSetId;
            }
            if(this.style.theme != null) {
                setting.style.theme = new ThemeSettings.Style.Theme();
                setting.style.theme.url = this.style.theme.url;
                // The list is assigned rather than copied; setting is local and is only passed to
                // toJsonString below.
                setting.style.theme.iconUrls = this.style.theme.iconUrls;
            }
            // The font follows the same rule as the color set: fontType and fontId must both be
            // non-empty, or neither is written.
            if(!TextUtils.isEmpty(this.style.fontType) && !TextUtils.isEmpty(this.style.fontId)) {
                setting.style.font = new ThemeSettings.Style.Font();
                setting.style.font.type = this.style.fontType;
                setting.style.font.id = this.style.fontId;
            }
            setting.style.refill = this.style.refill;
        }
        if(this.appearance != null) {
            // setting is still null here when style is null, as in an appearance-only object.
            if(setting == null) setting = new ThemeSettings();
            if(setting.appearance == null) setting.appearance = new ThemeSettings.Appearance();
            setting.appearance.diary = this.appearance.diary;
            setting.appearance.photo = this.appearance.photo;
            setting.appearance.icon = this.appearance.icon;
        }

        // JSON文字列を編成
        if(setting != null) {
            json = StringUtils.toJsonString(setting);
        }
        return json;
    }

    /**
     * スタイル定義
     */
    public static class Style extends AbstractViewValue implements Cloneable {
        public String icon;
        public String coverImage;
        public String monthHeaderPosition;
        public String backgroundImage;
        /**
         * An Integer rather than int, so "not set" (null) stays distinct from 0; the parcel code
         * uses the Integer-object helpers to keep that distinction.
         */
        public Integer backgroundAlpha;
        public String colorSetType;
        public String colorSetId;
        public Theme theme;
        public String fontType;
        public String fontId;
        public String refill;

        /**
         * 比較すべき全プロパティの一覧からコンテンツを構築します。
         *
         * @return コンテンツソース
         */
        @Override
        protected StringBuilder buildContent() {
            StringBuilder sb = new StringBuilder();
            // Fields are appended in declaration order with null mapped to empty text, so a null
            // field and an empty string contribute the same content.
            sb.append(nullToEmpty(this.icon));
            sb.append(nullToEmpty(this.coverImage));
            sb.append(nullToEmpty(this.monthHeaderPosition));
            sb.append(nullToEmpty(this.backgroundImage));
            sb.append(toIntegerString(this.backgroundAlpha));
            sb.append(nullToEmpty(this.colorSetType));
            sb.append(nullToEmpty(this.colorSetId));
            // The theme contributes only when present, placing its URL and icon URLs between
            // colorSetId and fontType.
            if(this.theme != null) {
                sb.append(this.theme.buildContent());
            }
            sb.append(nullToEmpty(this.fontType));
            sb.append(nullToEmpty(this.fontId));
            sb.append(nullToEmpty(this.refill));
            return sb;
        }

        @Override
        protected String toLogString() {
            // The short keys are used only in this log text, and null fields print as "null".
            String log = "icon="+this.icon;
            log += ", cover="+this.coverImage;
            log += ", mhp="+this.monthHeaderPosition;
            log += ", bgi="+this.backgroundImage;
            log += ", bga="+this.backgroundAlpha;
            log += ", cst="+this.colorSetType;
            log += ", csi="+this.colorSetId;
            if(this.theme != null) {
                log += ", theme={"+this.theme.toLogString()+"}";
            }
            log += ", ft="+this.fontType;
            log += ", fi="+this.fontId;
            log += ", refill="+this.refill;
            return log;
        }

        @Override
        public Style clone() {
            // Strings and the Integer are immutable, so copying references is enough; only the
            // theme needs its own clone.
            Style clone = new Style();
            clone.icon = this.icon;
            clone.coverImage = this.coverImage;
            clone.monthHeaderPosition = this.monthHeaderPosition;
            clone.backgroundImage = this.backgroundImage;
            clone.backgroundAlpha = this.backgroundAlpha;
            clone.colorSetType = this.colorSetType;
            clone.colorSetId = this.colorSetId;
            clone.theme = this.theme==null ? null : this.theme.clone();
            clone.fontType = this.fontType;
            clone.fontId = this.fontId;
            clone.refill = this.refill;
            return clone;
        }

        /**
         * Android's Parcelable mechanism uses this static CREATOR field to rebuild a Style from a
         * parcel and to size arrays of them.
         */
        public static final Creator<Style> CREATOR = new Creator<Style>() {
            @Override
            public Style createFromParcel(Parcel in) {
                return new Style(in);
            }

            @Override
            public Style[] newArray(int size) {
                return new Style[size];
            }
        };
        public Style() {}
        /**
         * Reads must follow exactly the order of writeToParcel: eleven values, with the theme
         * eighth. Adding a field means inserting its read and its write at the same position in
         * both methods.
         */
        private Style(Parcel in) {
            this.icon = ParcelUtils.readString(in);
            this.coverImage = ParcelUtils.readString(in);
            this.monthHeaderPosition = ParcelUtils.readString(in);
            this.backgroundImage = ParcelUtils.readString(in);
            this.backgroundAlpha = ParcelUtils.readIntegerObject(in);
            this.colorSetType = ParcelUtils.readString(in);
            this.colorSetId = ParcelUtils.readString(in);
            // Theme's class loader is passed so the nested Theme can be resolved while
            // unparceling.
            this.theme = (Theme)ParcelUtils.readParcelable(in, Theme.class.getClassLoader());
            this.fontType = ParcelUtils.readString(in);
            this.fontId = ParcelUtils.readString(in);
            this.refill = ParcelUtils.readString(in);
        }
        @Override
        public int describeContents() {
            // 0 declares no special contents, such as file descriptors, in the parcel.
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is the contract with the Parcel constructor: icon, coverImage,
            // monthHeaderPosition, backgroundImage, backgroundAlpha, colorSetType, colorSetId,
            // theme, fontType, fontId, refill.
            ParcelUtils.writeString(dest, this.icon);
            ParcelUtils.writeString(dest, this.coverImage);
            ParcelUtils.writeString(dest, this.monthHeaderPosition);
            ParcelUtils.writeString(dest, this.backgroundImage);
            ParcelUtils.writeIntegerObject(dest, this.backgroundAlpha);
            ParcelUtils.writeString(dest, this.colorSetType);
            ParcelUtils.writeString(dest, this.colorSetId);
            ParcelUtils.writeParcelableDefault(dest, this.theme);
            ParcelUtils.writeString(dest, this.fontType);
            ParcelUtils.writeString(dest, this.fontId);
            ParcelUtils.writeString(dest, this.refill);
        }

        /**
         * テーマ定義
         */
        public static class Theme extends AbstractViewValue implements Cloneable {
            public String url;
            public ArrayList<String> iconUrls;

            /**
             * 比較すべき全プロパティの一覧からコンテンツを構築します。
             *
             * @return コンテンツソース
             */
            @Override
            protected StringBuilder buildContent() {
                // The URL comes first, then each icon URL in list order. A null list adds nothing,
                // and null entries add empty text.
                StringBuilder sb = new StringBuilder();
                sb.append(nullToEmpty(this.url));
                if(this.iconUrls != null) {
                    for(String icon : this.iconUrls) {
                        sb.append(nullToEmpty(icon));
                    }
                }
                return sb;
            }

            @Override
            protected String toLogString() {
                String log = "url="+this.url;
                if(this.iconUrls != null) {
                    // c counts the entries so a comma goes only between them; for example,
                    // ["a","b"] gives ", iconUrls=[a,b]". A null list omits the iconUrls part
                    // entirely.
                    int c = 0;
                    String icons = "";
                    for(String icon : this.iconUrls) {
                        icons += (c==0 ? "" : ",") + icon;
                        c++;
                    }
                    log += ", iconUrls=["+icons+"]";
                }
                return log;
            }

            @Override
            public Theme clone() {
                Theme clone = new Theme();
                clone.url = this.url;
                // The new list holds the same strings, so adding to or removing from the copy's
                // list leaves the original's list untouched.
                clone.iconUrls = this.iconUrls==null ? null : new ArrayList<>(this.iconUrls);
                return clone;
            }

            public static final Creator<Theme> CREATOR = new Creator<Theme>() {
                @Override
                public Theme createFromParcel(Parcel in) {
                    return new Theme(in);
                }

                @Override
                public Theme[] newArray(int size) {
                    return new Theme[size];
                }
            };
            public Theme() {}
            /**
             * The URL is read before the list, mirroring writeToParcel.
             */
            private Theme(Parcel in) {
                this.url = ParcelUtils.readString(in);
                this.iconUrls = ParcelUtils.readStringList(in);
            }
            @Override
            public int describeContents() {
                return 0;
            }
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                ParcelUtils.writeString(dest, this.url);
                ParcelUtils.writeStringList(dest, this.iconUrls);
            }
        }
    }

    /**
     * アピアランス定義
     */
    public static class Appearance extends AbstractViewValue implements Cloneable {
        public String diary;
        public String photo;
        public String icon;

        /**
         * 比較すべき全プロパティの一覧からコンテンツを構築します。
         *
         * @return コンテンツソース
         */
        @Override
        protected StringBuilder buildContent() {
            StringBuilder sb = new StringBuilder();
            // Contributes diary, photo and icon in that order, with nulls as empty text.
            sb.append(nullToEmpty(this.diary));
            sb.append(nullToEmpty(this.photo));
            sb.append(nullToEmpty(this.icon));
            return sb;
        }

        @Override
        protected String toLogString() {
            String log = "diary="+this.diary;
            log += ", photo="+this.photo;
            log += ", icon="+this.icon;
            return log;
        }

        @Override
        public Appearance clone() {
            // All fields are strings, so copying references gives an independent copy.
            Appearance clone = new Appearance();
            clone.diary = this.diary;
            clone.photo = this.photo;
            clone.icon = this.icon;
            return clone;
        }

        /**
         * The framework uses this CREATOR to rebuild an Appearance, including when the outer class
         * reads it from its parcel.
         */
        public static final Creator<Appearance> CREATOR = new Creator<Appearance>() {
            @Override
            public Appearance createFromParcel(Parcel in) {
                return new Appearance(in);
            }

            @Override
            public Appearance[] newArray(int size) {
                return new Appearance[size];
            }
        };
        public Appearance() {}
        /**
         * The three strings are read in the order writeToParcel writes them: diary, photo, icon.
         */
        private Appearance(Parcel in) {
            this.diary = ParcelUtils.readString(in);
            this.photo = ParcelUtils.readString(in);
            this.icon = ParcelUtils.readString(in);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeString(dest, this.diary);
            ParcelUtils.writeString(dest, this.photo);
            ParcelUtils.writeString(dest, this.icon);
        }
    }

    /**
     * This CREATOR rebuilds the whole extension, for example when the preview fragment calls
     * getParcelable on its arguments or saved state.
     */
    public static final Creator<ViewQuatefenCalendarExt> CREATOR = new Creator<ViewQuatefenCalendarExt>() {
        @Override
        public ViewQuatefenCalendarExt createFromParcel(Parcel in) {
            return new ViewQuatefenCalendarExt(in);
        }

        @Override
        public ViewQuatefenCalendarExt[] newArray(int size) {
            return new ViewQuatefenCalendarExt[size];
        }
    };
    public ViewQuatefenCalendarExt() {}
    /**
     * The given parts are stored as they are, without cloning, so later changes to them are
     * visible through this object.
     */
    public ViewQuatefenCalendarExt(Style style, Appearance appearance) {
        this.style = style;
        this.appearance = appearance;
    }
    private ViewQuatefenCalendarExt(Parcel in) {
        // Style is read before Appearance, matching writeToParcel; each is rebuilt through its own
        // CREATOR using its class loader.
        this.style = (Style)ParcelUtils.readParcelable(in, Style.class.getClassLoader());
        this.appearance = (Appearance)ParcelUtils.readParcelable(in, Appearance.class.getClassLoader());
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes style then appearance; swapping these lines without also swapping the reads would
        // misread the parcel.
        ParcelUtils.writeParcelableDefault(dest, this.style);
        ParcelUtils.writeParcelableDefault(dest, this.appearance);
    }
}
