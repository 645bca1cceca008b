/*
 * Morning and afternoon markers with integer codes, AM as 0 and PM as 1.
 */
package calendar.model;

/**
 * 午前/午後.
 */
public enum Meridiem {
    /** 午前. */
    AM (0),
    /** 午後. */
    PM (1);

  private final Integer label;

  private Meridiem(Integer label) {
    this.label = label;
  }

  public static Meridiem valueOfSelf(Integer label) {
    for (Meridiem meridiem: Meridiem.values()) {
      if (meridiem.label.equals(label)) {
        return meridiem;
      }
    }
    // Any other code, or null, returns null.
    return null;
  }

  public Integer value() {
    return label;
  }

}
