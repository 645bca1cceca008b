/*
 * Describes an event marker by name, shape and two optional colour forms: a code string with an
 * enabled flag, or red, green and blue integers. It supports ordering, equality, cloning and
 * Parcel transfer. Marks with non-empty names are ordered by name alone; only when both names are
 * empty do shape, colour code and RGB decide, in that order. equals follows that compareTo. The
 * nested ColorCode and ColorArgb classes order their own fields the same way and are cloned and
 * parcelled as parts of the mark.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import calendar.model.MarkerShape;

import app.util.ParcelUtils;

import java.util.Objects;

/**
 * イベントマーク情報のモデルクラス。
 *
 *
 */
public class EventMark implements Parcelable, Cloneable, Comparable<EventMark> {
    /**
     * マーカ名。
     */
    public String name;

    /**
     * 形状。
     */
    public MarkerShape kind;

    /**
     * 色。
     */
    public ColorCode colorCode;

    /**
     * 色。
     */
    public ColorArgb colorArgb;

    @Override
    public int compareTo(EventMark another) {
        // A null argument sorts after this mark, because -1 is returned.
        if (another == null) {
            return -1;
        }
        if (this == another) {
            return 0;
        }
        // With both names set, shape and colours are ignored. Two marks named "dot" with different
        // shapes compare 0, and equals returns true.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(another.name)) {
            return name.compareTo(another.name);
        }
        // Empty names sort after named ones. This branch handles an unnamed this; the final -1
        // covers a named this against an unnamed argument.
        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(another.name)) {
                // For two unnamed marks, each field is checked in turn. A set value sorts before
                // null, and when both are set, that field's own compareTo decides without looking
                // further.
                if (kind != null && another.kind != null) {
                    return kind.compareTo(another.kind);
                }
                if (kind != null) {
                    return -1;
                } else if (another.kind != null) {
                    return 1;
                }
                if (colorCode != null && another.colorCode != null) {
                    return colorCode.compareTo(another.colorCode);
                }
                if (colorCode != null) {
                    return -1;
                } else if (another.colorCode != null) {
                    return 1;
                }
                if (colorArgb != null && another.colorArgb != null) {
                    return colorArgb.compareTo(another.colorArgb);
                }
                if (colorArgb != null) {
                    return -1;
                } else if (another.colorArgb != null) {
                    return 1;
                }

                // Unnamed marks with no shape and no colours are equal.
                return 0;

            } else {
                return 1;
            }
        }

        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The identity check answers true before any field comparison.
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof EventMark)) {
            return false;
        }

        // Since equality rests on compareTo, named marks are equal whenever their names match,
        // regardless of colour or shape.
        return compareTo((EventMark) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Only the fields that compareTo can tell apart take part, so equal marks hash alike.
        return TextUtils.isEmpty(name) ? Objects.hashCode(kind) : name.hashCode();
    }

    @Override
    public EventMark clone() {
        // name and kind are copied by reference, while both colour objects are cloned, so the copy
        // can change its colours without affecting this mark.
        EventMark obj = new EventMark();
        obj.name = name;
        obj.kind = kind;
        obj.colorCode = colorCode != null ? colorCode.clone() : null;
        obj.colorArgb = colorArgb != null ? colorArgb.clone() : null;
        return obj;
    }

    public EventMark() {
    }

    private EventMark(Parcel dest) {
        // Fields must be read in writeToParcel's order: name, kind string, colour code, RGB.
        name = ParcelUtils.readString(dest);
        // kind travels as the string from kind.value() and is rebuilt with
        // MarkerShape.valueOfSelf.
        kind = MarkerShape.valueOfSelf(ParcelUtils.readString(dest));
        colorCode = (ColorCode) ParcelUtils.readParcelable(dest, ColorCode.class.getClassLoader());
        colorArgb = (ColorArgb) ParcelUtils.readParcelable(dest, ColorArgb.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, name);
        // A null kind is written as a null string, so the read side always finds a string slot in
        // this position.
        ParcelUtils.writeString(dest, kind == null ? null : kind.value());
        ParcelUtils.writeParcelableDefault(dest, colorCode);
        ParcelUtils.writeParcelableDefault(dest, colorArgb);
    }

    public static final Creator<EventMark> CREATOR = new Creator<EventMark>() {
        @Override
        public EventMark createFromParcel(Parcel in) {
            return new EventMark(in);
        }

        @Override
        public EventMark[] newArray(int size) {
            return new EventMark[size];
        }
    };

    /**
     * Colour given as a code string plus a nullable enabled flag. Ordering is by code when both
     * codes are non-empty, with empty codes last; the flag matters only when both codes are empty.
     */
    public static class ColorCode implements Parcelable, Cloneable, Comparable<ColorCode> {
        /**
         * 色コード。
         */
        public String code;

        /**
         * カラーコードを利用するかを示すフラグ
         */
        public Boolean enabled;

        @Override
        public int compareTo(ColorCode another) {
            if (another == null) {
                return -1;
            }
            if (this == another) {
                return 0;
            }
            if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(another.code)) {
                return code.compareTo(another.code);
            }
            if (TextUtils.isEmpty(code)) {
                if (TextUtils.isEmpty(another.code)) {
                    // For two empty codes, an enabled true sorts before false. With this true and
                    // another false, the result is 0 - 1 = -1.
                    if (enabled != null && another.enabled != null) {
                        return (another.enabled ? 1 : 0) - (enabled ? 1 : 0);
                    }
                    // When only this flag is set, a missing other flag counts as false. This true
                    // gives -1; this false gives 0, so FALSE and null tie.
                    if (enabled != null) {
                        return 0 - (enabled ? 1 : 0);
                    }
                    // Mirror case: a null flag on this side counts as false, so another true gives
                    // 1 and another false gives 0.
                    if (another.enabled != null) {
                        return (another.enabled ? 1 : 0) - 0;
                    }

                    return 0;

                } else {
                    // An empty code sorts after a non-empty one.
                    return 1;
                }
            }

            return -1;
        }

        @Override
        public int hashCode() {
            // Objects.hash accepts null fields, so a code with no values still hashes without
            // error.
            return Objects.hash(code, enabled);
        }

        @Override
        public ColorCode clone() {
            ColorCode obj = new ColorCode();
            obj.code = code;
            obj.enabled = enabled;
            return obj;
        }

        public ColorCode() {
        }

        public ColorCode(String code, Boolean enabled) {
            this.code = code;
            this.enabled = enabled;
        }

        private ColorCode(Parcel dest) {
            code = ParcelUtils.readString(dest);
            // The read order matches writeToParcel: code, then enabled.
            enabled = ParcelUtils.readBooleanObject(dest);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeString(dest, code);
            ParcelUtils.writeBooleanObject(dest, enabled);
        }

        public static final Creator<ColorCode> CREATOR = new Creator<ColorCode>() {
            @Override
            public ColorCode createFromParcel(Parcel in) {
                return new ColorCode(in);
            }

            @Override
            public ColorCode[] newArray(int size) {
                return new ColorCode[size];
            }
        };
    }

    /**
     * RGB colour with each channel nullable. compareTo walks red, then green, then blue; the first
     * channel set on either side decides the result.
     */
    public static class ColorArgb implements Parcelable, Cloneable, Comparable<ColorArgb> {
        /**
         * Red値。
         */
        public Integer red;

        /**
         * Green値。
         */
        public Integer green;

        /**
         * Blue値。
         */
        public Integer blue;

        @Override
        public int compareTo(ColorArgb another) {
            if (another == null) {
                return -1;
            }
            if (this == another) {
                return 0;
            }
            // Only the first channel present on both sides is compared. Red 10 against red 20
            // gives a negative result whatever green and blue hold.
            if (red != null && another.red != null) {
                return red.compareTo(another.red);
            }
            // A set channel sorts before a null one; later channels are then not consulted.
            if (red != null) {
                return -1;
            } else if (another.red != null) {
                return 1;
            }
            if (green != null && another.green != null) {
                return green.compareTo(another.green);
            }
            if (green != null) {
                return -1;
            } else if (another.green != null) {
                return 1;
            }
            if (blue != null && another.blue != null) {
                return blue.compareTo(another.blue);
            }
            if (blue != null) {
                return -1;
            } else if (another.blue != null) {
                return 1;
            }

            return 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(red, green, blue);
        }

        @Override
        public ColorArgb clone() {
            ColorArgb obj = new ColorArgb();
            obj.red = red;
            obj.green = green;
            obj.blue = blue;
            return obj;
        }

        public ColorArgb() {
        }

        public ColorArgb(Integer red, Integer green, Integer blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        /**
         * 設定されている色値がすべてnullかを判定する。
         * @return 設定されている色値がすべてnullの場合はtrue
         */
        public boolean isEmpty() {
            // A channel holding 0 counts as set, so only three nulls make the colour empty.
            return blue == null && green == null && red == null;
        }

        private ColorArgb(Parcel dest) {
            // The read order matches writeToParcel: red, green, blue.
            red = ParcelUtils.readIntegerObject(dest);
            green = ParcelUtils.readIntegerObject(dest);
            blue = ParcelUtils.readIntegerObject(dest);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils.writeIntegerObject(dest, red);
            ParcelUtils.writeIntegerObject(dest, green);
            ParcelUtils.writeIntegerObject(dest, blue);
        }

        public static final Creator<ColorArgb> CREATOR = new Creator<ColorArgb>() {
            @Override
            public ColorArgb createFromParcel(Parcel in) {
                return new ColorArgb(in);
            }

            @Override
            public ColorArgb[] newArray(int size) {
                return new ColorArgb[size];
            }
        };
    }
}
