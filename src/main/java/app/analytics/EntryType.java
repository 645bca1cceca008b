/*
 * Gives each entry kind (schedule, task, diary) a fixed text label returned by value().
 */
package app.analytics;

public enum EntryType {
    SCHEDULE("Schedule"),
    TASK("Task"),
    DIARY("Diary");

    private final String label;

    EntryType(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
