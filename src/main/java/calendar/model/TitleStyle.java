/*
 * Title display options for the calendar; both drop the title area, and they differ only in
 * whether the icon is shown.
 */
package calendar.model;

/**
 * カレンダーのタイトル表示形式.
 */
public enum TitleStyle {
  /** タイトル領域を使用しない. */
  NOTITLE("notitle"),

  /** タイトル領域を使用しない(アイコンを表示しない). */
  NOTITLE_NOICON("notitlenoicon");

  private final String label;

  private TitleStyle(String label) {
    this.label  = label;
  }

  public static TitleStyle valueOfSelf(String label) {
    for (TitleStyle type: TitleStyle.values()) {
      if (type.label.equalsIgnoreCase(label)) {
        return type;
      }
    }
    // A label with no match, or null, returns null.
    return null;
  }

  /**
   * 定義された文字列を返す.
   *
   * @return 文字列。
   */
  public String value() {
    return label;
  }

}
