/*
 * Event kinds keyed by lowercase string labels and looked up without regard to case;
 * EDITABLE_KINDS holds the three editable kinds and leaves out TOPIC and EVENT.
 */
package calendar.model;

/**
 * イベント種別
 */
public enum EventKind {

  /** 予定など. */
  SCHEDULE("schedule"),
  /** To do. */
  TASK("task"),
  /** 日記. */
  DIARY("diary"),
  /** トピック、誕生日など. */
  TOPIC("topic"),
  /** 編集不可. */
  EVENT("event");


  /** 編集可能なイベント. */
  public static final EventKind[] EDITABLE_KINDS = new EventKind[] {
        EventKind.SCHEDULE, EventKind.TASK, EventKind.DIARY } ;

  private final String label;

  private EventKind(String label) {
    this.label  = label;
  }

  public static EventKind valueOfSelf(String label) {
    for (EventKind type: EventKind.values()) {
      if (type.label.equalsIgnoreCase(label)) {
        return type;
      }
    }
    // A label with no match, or null, becomes the read-only EVENT, so this lookup never returns
    // null.
    return EventKind.EVENT;
  }

  @Override
  public String toString() {
    return label;
  }

  public String value() {
    return label;
  }
}
