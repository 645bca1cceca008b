/*
 * An IOException that wraps a lower-level cause for market access errors.
 */
package app.files;

import java.io.IOException;

/**
 * マーケットアクセス用IO例外
 */
public class MarketIOException extends IOException {
    public MarketIOException(final Throwable cause) {
        super(cause);
    }
}
