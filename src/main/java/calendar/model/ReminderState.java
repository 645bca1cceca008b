/*
 * Reminder lifecycle states keyed by lowercase labels: none, scheduled, fired and dismissed.
 */
package calendar.model;

public enum ReminderState {
  /** 設定なし. */
  NONE("none"),
  /** 設定済み. */
  SCHEDULED("scheduled"),
  /** 発火済み. */
  FIRED("fired"),
  /** リマインドダイアログを閉じた. */
  DISMISSED("dismissed");

  private final String label;

  private ReminderState(String label) {
    this.label = label;
  }

  public static ReminderState valueOfSelf(String label) {
    for (ReminderState type: ReminderState.values()) {
      // Matching here is case-sensitive, unlike most label enums, so "Fired" finds no match and
      // null is returned.
      if (type.label.equals(label)) {
        return type;
      }
    }
    return null;
  }

  public String value() {
    return label;
  }

}
