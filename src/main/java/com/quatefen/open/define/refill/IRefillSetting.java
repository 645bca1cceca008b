/*
 * Contract for a refill setting that can be passed through a Parcel and stored as a save string
 * under its own key; the accessors are excluded from Jackson serialization.
 */
package com.quatefen.open.define.refill;

import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * リフィル設定定義。
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface IRefillSetting extends Parcelable {

	@JsonIgnore
    String getSettingKey();

	@JsonIgnore
    void importSaveValue(String saveValue);

	@JsonIgnore
    String toSaveValue();
}
