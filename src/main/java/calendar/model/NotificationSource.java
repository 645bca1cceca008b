/*
 * Single-constant source type for notifications, matched against its label without regard to case.
 */
package calendar.model;

/**
 * 通知ソース. */
public enum  NotificationSource {
  /** 通知. */
  NOTIFICATION("notification");

  private final String label;

  private NotificationSource(String label) {
    this.label  = label;
  }

  public static NotificationSource valueOfSelf(String label) {
    for (NotificationSource type: NotificationSource.values()) {
      if (type.label.equalsIgnoreCase(label)) {
        return type;
      }
    }
    // Anything but "notification", in any letter case, returns null.
    return null;
  }

  public String value() {
    return label;
  }
}
