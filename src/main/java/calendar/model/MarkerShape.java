/*
 * Shapes of the vertex markers on the temperature graph, keyed by lowercase labels that are looked
 * up without regard to case.
 */
package calendar.model;

/**
 * 気温グラフの頂点マーク部の形状.
 */
public enum MarkerShape {
  /** なし. */
  NONE("none"),
  /** ○. */
  CIRCLE("circle"),
  /** 角取四角. */
  ROUND_BOX("roundbox"),
  /** 四角. */
  BOX("box"),
  /** △. */
  TRIANGLE("triangle"),
  /** ▽. */
  DOWN_TRIANGLE("downtriangle");

  private final String label;

  private MarkerShape(String label) {
    this.label  = label;
  }

  public static MarkerShape valueOfSelf(String label) {
    for (MarkerShape type: MarkerShape.values()) {
      if (type.label.equalsIgnoreCase(label)) {
        return type;
      }
    }
    // A label with no match, or null, falls back to NONE, so lookup never returns null and the
    // default is no marker.
    return MarkerShape.NONE;
  }

  public String value() {
    return label;
  }

}
