package calendar.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The extension JSON of an event in a holiday calendar. Its legacy value must equal the one of its
 * calendar's LegacySettings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HolidayEventSettings {

  /** プロパティ: 旧祝日種別. */
  public String legacy;

}
