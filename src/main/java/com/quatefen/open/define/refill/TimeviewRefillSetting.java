/*
 * Holds the time view refill's display mode value, display state and page-select mode, and stores
 * them as JSON under the key "timeview". importSaveValue and toSaveValue convert between the three
 * fields and a JSON string, exportTo copies them onto another instance, and clone builds a fresh
 * instance through exportTo. The Parcel form writes the three nullable integers in field order,
 * and the private constructor reads them back in the same order.
 */
package com.quatefen.open.define.refill;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import app.util.ParcelUtils;
import app.util.StringUtils;

/**
 * タイムビューリフィル設定定義。
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeviewRefillSetting implements IRefillSetting, Cloneable {
	/** 表示モード */
    public Integer showModeValue;
	/** 表示状態 */
    public Integer showModeStatus;
	/** ページセレクトモード表示 */
    public Integer pageSelectMode;

	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
    public TimeviewRefillSetting clone() {
		TimeviewRefillSetting dst = new TimeviewRefillSetting();
		this.exportTo(dst);
		return dst;
	}

	@Override
    @JsonIgnore
	public String getSettingKey() {
		return "timeview";
	}

	@Override
    @JsonIgnore
	public void importSaveValue(String saveValue) {
		// A null result from fromJson clears all three fields, so importing never leaves values
		// from an earlier state mixed with new ones.
		TimeviewRefillSetting src = StringUtils.fromJson(saveValue, TimeviewRefillSetting.class);
        this.showModeValue = src == null ? null : src.showModeValue;
        this.showModeStatus = src == null ? null : src.showModeStatus;
        this.pageSelectMode = src == null ? null : src.pageSelectMode;
	}

	@Override
    @JsonIgnore
	public String toSaveValue() {
		return StringUtils.toJsonString(this);
	}

	/**
	 * Overwrites every field of dst, setting them to null where this object's fields are null.
	 */
	public void exportTo(TimeviewRefillSetting dst) {
        dst.showModeValue = this.showModeValue;
        dst.showModeStatus = this.showModeStatus;
        dst.pageSelectMode = this.pageSelectMode;
	}

    public TimeviewRefillSetting() {
    }

    @Override
    @JsonIgnore
    public int describeContents() {
        return 0;
    }

    @Override
    @JsonIgnore
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeIntegerObject(dest, this.showModeValue);
        ParcelUtils.writeIntegerObject(dest, this.showModeStatus);
        ParcelUtils.writeIntegerObject(dest, this.pageSelectMode);
    }

    @JsonIgnore
    private TimeviewRefillSetting(Parcel source) {
        this.showModeValue = ParcelUtils.readIntegerObject(source);
        this.showModeStatus = ParcelUtils.readIntegerObject(source);
        this.pageSelectMode = ParcelUtils.readIntegerObject(source);
    }

    @JsonIgnore
    public static final Parcelable.Creator<TimeviewRefillSetting> CREATOR = new Parcelable.Creator<TimeviewRefillSetting>() {
        @Override
        @JsonIgnore
        public TimeviewRefillSetting createFromParcel(Parcel source) {
            return new TimeviewRefillSetting(source);
        }

        @Override
        @JsonIgnore
        public TimeviewRefillSetting[] newArray(int size) {
            return new TimeviewRefillSetting[size];
        }
    };
}
