/*
 * Temperature graph styles keyed by string labels, looked up without regard to case.
 */
package calendar.model;

/**
 * 気温グラフ種別.
 */
public enum GraphType {
  /** 線グラフ. */
  LINE("line"),

  /** バーグラフ. */
  BAR("bar"),

  /** 塗り潰しつきバーグラフ. */
  FILLED_BAR("filledbar");

  private final String label;

  private GraphType(String label) {
    this.label  = label;
  }

  public static GraphType valueOfSelf(String label) {
    for (GraphType type: GraphType.values()) {
      if (type.label.equalsIgnoreCase(label)) {
        return type;
      }
    }
    // A label with no match, or null, returns null, unlike MarkerShape, which falls back to NONE.
    return null;
  }

  public String value() {
    return label;
  }

}
