package app.theme;

/**
 * フォントソース。
 *
 */
public interface FontProvider extends CalendarSource {
}
