/*
 * Holds the monthly refill's one option, the data list position, and stores it as JSON under the
 * key "monthly". importSaveValue and toSaveValue convert between the field and a JSON string,
 * clone copies through copyTo, and the Parcel form carries the single nullable integer.
 */
package com.quatefen.open.define.refill;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.util.ParcelUtils;
import app.util.StringUtils;

/**
 * 月表示リフィル設定定義。
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MonthlyRefillSetting implements IRefillSetting, Cloneable {
	/** データリスト設定位置 */
	@JsonProperty("dataListPosition")
    public Integer dataListPosition;

	@Override
    @JsonIgnore
	protected MonthlyRefillSetting clone() {
		MonthlyRefillSetting dst = new MonthlyRefillSetting();
		// Builds a new instance and copies the field through copyTo rather than calling
		// super.clone.
		this.copyTo(dst);
		return dst;
	}

	@Override
	@JsonIgnore
	public String getSettingKey() {
		return "monthly";
	}

	@Override
	@JsonIgnore
	public void importSaveValue(String saveValue) {
		MonthlyRefillSetting src = StringUtils.fromJson(saveValue, MonthlyRefillSetting.class);
        // When fromJson returns null, the position is reset to null rather than kept.
        this.dataListPosition = (src == null ? null : src.dataListPosition);
	}

	@Override
    @JsonIgnore
	public String toSaveValue() {
		// The class's NON_NULL rule tells Jackson to leave out null fields, so an unset position
		// is not written.
		return StringUtils.toJsonString(this);
	}

    public MonthlyRefillSetting() {
    }

    @Override
    @JsonIgnore
    public int describeContents() {
        return 0;
    }

    @Override
    @JsonIgnore
    public void writeToParcel(Parcel dest, int flags) {
        // Written with the nullable-integer helper; the Parcel constructor reads it with the
        // matching readIntegerNullable.
        ParcelUtils.writeIntegerNullable(dest, this.dataListPosition);
    }

    @JsonIgnore
    private MonthlyRefillSetting(Parcel source) {
        this.dataListPosition = ParcelUtils.readIntegerNullable(source);
    }
    @JsonIgnore
    private void copyTo(MonthlyRefillSetting dst) {
        dst.dataListPosition = this.dataListPosition;
    }

    @JsonIgnore
    public static final Parcelable.Creator<MonthlyRefillSetting> CREATOR = new Parcelable.Creator<MonthlyRefillSetting>() {
        @Override
        @JsonIgnore
        public MonthlyRefillSetting createFromParcel(Parcel source) {
            return new MonthlyRefillSetting(source);
        }

        @Override
        @JsonIgnore
        public MonthlyRefillSetting[] newArray(int size) {
            return new MonthlyRefillSetting[size];
        }
    };
}
