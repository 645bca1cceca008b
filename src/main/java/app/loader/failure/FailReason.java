package app.loader.failure;

/**
 * Why loading an image failed; handed to LoadingListener.onLoadingFailed.
 */
public class FailReason {
    private final Throwable cause;

    public FailReason(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
