/*
 * Jackson-mapped theme settings: a legacy theme string plus a nested Appearance that holds title
 * and bar strings. Unknown JSON fields are ignored on read, and null fields are left out on write.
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
public class ThemeConfig {

  /** 配色情報. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Appearance {
    public String title;
    public String bar;
  }

  @JsonIgnore public static final String PROP_LEGACY = "legacy";

  /** プロパティ: 旧テーマ情報. */
  public String legacy;

  /** プロパティ: 配色情報. */
  public Appearance appearance;

}
