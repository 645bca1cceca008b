package agreement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Base of the storage classes whose directories carry a sequence number kept in a ".seqno" file.
 */
public class SeqnoReader {

    /**
     * Reads the sequence number written as text on the first line of the file. A missing, empty
     * or unreadable file gives 0.
     */
    protected static long readSeqno(File file) {
        if (file == null || !file.isFile()) {
            return 0L;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line = reader.readLine();
            return line == null ? 0L : Long.parseLong(line.trim());
        } catch (IOException | NumberFormatException e) {
            return 0L;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
