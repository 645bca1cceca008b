/*
 * Local background and cover files that CalendarTheme falls back on.
 */
package app.theme;

import java.io.File;

public interface ImageFileSource {

    File getBackgroundFile();

    File getCoverFile();

}
