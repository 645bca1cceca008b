/*
 * Supplies the file that theme loading and applying read from.
 */
package app.theme;

import java.io.File;

public interface FileProvider {

    public File getFile();
}
