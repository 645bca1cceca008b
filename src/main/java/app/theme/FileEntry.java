/*
 * Pairs a file resolved under a temporary directory from a FontStyle's path with a ColorMode, and
 * reports whether that file exists on disk.
 */
package app.theme;

import java.io.File;

import app.settings.ColorMode;
import style.FontStyle;

public class FileEntry {
	private final File file;
	private final ColorMode style;

	public FileEntry(File tempDir, FontStyle fontStyle, ColorMode style) {
		this.file = new File(tempDir, fontStyle.path);
		this.style = style;
	}
	
	public File getFile() {
		return this.file;
	}

	public ColorMode getStyle() {
		return this.style;
	}

	public boolean exists() {
		return this.file.exists();
	}
}
