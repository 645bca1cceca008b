/*
 * Immutable AutoValue error detail holding a status code, a message and a timeout in milliseconds.
 * builder() presets the timeout to 0, so callers need set only the status and message.
 */
package result;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ErrorInfo {
    public enum Code {
        OK,
        BAD_CONFIG,
        AUTH_ERROR
    }


    public abstract Code status();

    public abstract String message();

    public abstract long timeoutMillis();

    public static Builder builder(){
     // Presetting 0 keeps build() from failing when no timeout is given.
     return new AutoValue_ErrorInfo.Builder().timeoutMillis(0L);
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder status(Code status);

        public abstract Builder message(String message);

        public abstract Builder timeoutMillis(long timeoutMills);

        public abstract ErrorInfo build();
    }
}
