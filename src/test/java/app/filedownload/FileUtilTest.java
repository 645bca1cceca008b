package app.filedownload;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Unpacking a downloaded archive into its folder, as the theme and content installs do. */
public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A file of the folder that stays locked by another writer is not reported as unpacked. */
    @Test
    public void unzipToFailsWhenAnEntryStaysLocked() throws IOException {
        File zip = folder.newFile("theme.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("colors.json"));
            out.write("{\"title\":\"new\"}".getBytes("UTF-8"));
            out.closeEntry();
        }
        File dir = folder.newFolder("theme");
        File target = new File(dir, "colors.json");
        try (RandomAccessFile held = new RandomAccessFile(target, "rw"); FileLock lock = held.getChannel().lock()) {
            assertThrows(IOException.class, () -> FileUtil.unzipTo(zip, dir, 300L, 100L));
        }
    }
}
