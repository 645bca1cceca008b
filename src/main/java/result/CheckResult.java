/*
 * Immutable AutoValue result of a check, holding a code, message, ErrorInfo detail, status and
 * hint. Instances are made only through builder(). The generated build() fails if any of the five
 * properties is left unset.
 */
package result;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class CheckResult {
    /**
     * Outcome states a check can report.
     */
    public enum Status2 {
        OK,
        BAD_CONFIG,
    }

    public abstract String code();

    public abstract String message();

    public abstract ErrorInfo  detail();

    public abstract CheckResult.Status2 status();

    /**
     * Corrective measures.
     *
     * @return corrective measures
     */
    public abstract String  hint();

    public static Builder builder(){
        return new AutoValue_CheckResult.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder code(String code);

        public abstract Builder message(String message);

        public abstract Builder detail(ErrorInfo detail);

        public abstract Builder status(CheckResult.Status2 status);

        public abstract Builder hint(String hint);

        public abstract CheckResult build();
    }
}
