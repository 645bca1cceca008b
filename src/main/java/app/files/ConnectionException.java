/*
 * Marks connection failures as an IOException subtype that callers can catch separately.
 */
package app.files;

import java.io.IOException;

public class ConnectionException extends IOException {
}
