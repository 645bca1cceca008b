/*
 * Marks where an event comes from, using path-like labels such as "quatefen/holiday" that are
 * matched without regard to case. DISPLAYABLE selects five sources and leaves out UNKNOWN and
 * RUNNING. A static block copies their labels into DISPLAYABLE_TYPE_STR.
 */
package calendar.model;

/**
 * イベントソース.
 */
public enum  EventSource {
  /** 不明. */
  UNKNOWN("@@@unknown@@@"),

  /** ローカルイベント. */
  EVENTS("events"),

  /** Jorteイベント. */
  QUATEFEN_EVENTS("quatefen/events"),

  /** 祝日など. */
  QUATEFEN_HOLIDAY("quatefen/holiday"),

  /** ナショナルホリデー. */
  NATIONAL_HOLIDAY("quatefen/nationalholiday"),

  /** 天気. */
  QUATEFEN_WEATHER("quatefen/weather"),

  /** ランニング. */
  RUNNING("run/events");


  /** 表示対象とするコンテンツ種別. */
  public final static EventSource[]
                DISPLAYABLE = {
                EVENTS,
                QUATEFEN_EVENTS,
                QUATEFEN_HOLIDAY,
                NATIONAL_HOLIDAY,
                QUATEFEN_WEATHER
  };

  /** 表示対象とするコンテンツ種別(文字列表記). */
  public final static String[] DISPLAYABLE_TYPE_STR = new String[DISPLAYABLE.length];

  private final String label;

  private EventSource(String label) {
    this.label  = label;
  }

  /**
   * A label with no match, or null, resolves to EVENTS and not UNKNOWN, so UNKNOWN comes back only
   * for its own label.
   */
  public static EventSource valueOfSelf(String label) {
    for (EventSource type: EventSource.values()) {
      if (type.label.equalsIgnoreCase(label)) {
        return type;
      }
    }
    // unknown
    return EventSource.EVENTS;
  }

  @Override
  public String toString() {
    return label;
  }

  public String value() {
    return label;
  }

  static {
    // Static initializers run in textual order, so DISPLAYABLE is already filled here; the labels
    // keep its order, e.g. index 0 is "events".
    for (int i = 0; i < DISPLAYABLE.length; i++)
    DISPLAYABLE_TYPE_STR[i] = DISPLAYABLE[i].value();
  }
}
