/*
 * Jackson binding for a response holding a device ID in response.deviceId; unknown properties on
 * the outer object are ignored when reading, and null fields are omitted when writing.
 */
package com.quatefen.sdk_common.http.data.market;

import java.io.Serializable;

import api.ApiResponse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * デバイスIDを取得するAPIのレスポンスデータ構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiUuid extends ApiResponse implements Serializable {

	public Value response;

	/** レスポンス */
	public static class Value {
		public String  deviceId;                          /* デバイスＩＤ                                           */
	}
}
