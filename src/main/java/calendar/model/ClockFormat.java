/*
 * Maps the three clock display formats to integer codes 0 to 2, and looks a code back up to its
 * constant.
 */
package calendar.model;

public enum ClockFormat {
  /** 24時間表示. */
  HOUR_24(0),

  /** 12時間AM/PM. */
  HOUR_12(1),

  /** 36時間. */
  HOUR_36(2);

  private final Integer label;

  private ClockFormat(Integer label) {
    this.label  = label;
  }

  public static ClockFormat valueOfSelf(Integer label) {
    for (ClockFormat type: ClockFormat.values()) {
      if (type.label.equals(label)) {
        return type;
      }
    }
    // A code with no match, or null, returns null, so callers must check the result.
    return null;
  }

  public Integer value() {
    return label;
  }

}
