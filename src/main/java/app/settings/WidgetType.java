/*
 * Names the kinds of widget, each tied to a string id; valueOfSelf returns the constant whose id
 * equals the string ignoring case, so "Radio" gives RADIO, or null when none does; value returns
 * the id.
 */
package app.settings;

public enum WidgetType {
    BUTTON("button"),
    CHECK("check"),
    RADIO("radio"),
    TOOLBAR("toolbar"),
    SECTION("section");

    private final String id;

    WidgetType(String str) {
        this.id = str;
    }

    public static WidgetType valueOfSelf(String str) {
        WidgetType[] values = values();
        for (int i = 0; i < values.length; i++) {
            WidgetType widgetType = values[i];
            if (widgetType.id.equalsIgnoreCase(str)) {
                return widgetType;
            }
        }
        return null;
    }

    public String value() {
        return this.id;
    }
}
