/*
 * Jackson-bound holder of a single legacy string; unknown JSON properties are ignored on read and
 * a null field is left out on write.
 */
package db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonIgnore;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LegacySettings {

	/**
	 * Holds the JSON property name of the field below.
	 */
	@JsonIgnore
	public static final String PROP_LEGACY = "legacy";

	public String legacy;
}
