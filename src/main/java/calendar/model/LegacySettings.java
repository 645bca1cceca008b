/*
 * Jackson-mapped holder for a single legacy theme string; unknown JSON fields are skipped on read
 * and a null legacy is left out on write.
 */
package calendar.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * テーマ情報。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LegacySettings {

  @JsonIgnore public static final String PROP_LEGACY = "legacy";

  /** プロパティ: 旧テーマ情報. */
  public String legacy;

}
