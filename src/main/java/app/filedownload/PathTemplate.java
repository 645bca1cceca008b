package app.filedownload;

/**
 * Builds the path pattern of an API endpoint from a base path and the endpoint's own segments.
 * Segments may hold placeholders such as "&lt;calendarId&gt;"; they are kept as they are.
 */
public final class PathTemplate {
    private PathTemplate() {
    }

    /**
     * Joins the segments onto the base path with "/". The result always starts with "/", so that
     * splitting it at "/" gives an empty first part and the URL keeps its leading slash; empty
     * segments and a trailing "/" on the base are skipped. For example ("/calendar", "v1",
     * "calendars") gives "/calendar/v1/calendars".
     */
    public static String join(String basePath, String... segments) {
        StringBuilder path = new StringBuilder();
        if (basePath != null) {
            for (String part : basePath.split("/")) {
                if (!part.isEmpty()) {
                    path.append('/').append(part);
                }
            }
        }
        for (String segment : segments) {
            if (segment != null && !segment.isEmpty()) {
                path.append('/').append(segment);
            }
        }
        return path.length() == 0 ? "/" : path.toString();
    }
}
