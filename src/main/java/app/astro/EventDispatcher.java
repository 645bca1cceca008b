/*
 * Routes objects through a Guava EventBus that is created lazily. load registers a target's
 * subscriber methods, update posts the target as an event to the matching subscribers, and release
 * unregisters it. In debug builds, exceptions thrown by subscribers are logged at SEVERE; other
 * builds use Guava's default handling. The factory returns a fresh dispatcher, whose bus does not
 * exist until its first load.
 */
package app.astro;

import android.content.Context;
import app.util.BuildConfigReader;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapts Guava's EventBus to BaseLoader. The first load creates the bus; update and release do nothing
 * before it.
 */
public class EventDispatcher extends BaseLoader {
    /**
     * Stays null until the first load; release and update test this field and return early while
     * it is null.
     */
    private com.google.common.eventbus.EventBus bus;

    /**
     * When set, it becomes the bus identifier and the logger suffix; null selects Guava's default
     * constructor, or the suffix "default" in debug builds.
     */
    private String name = null;

    /**
     * Throws if a bus already exists, so registrations can never be lost by replacing the bus;
     * load calls this only after seeing null under the same lock.
     */
    private synchronized void initBus() {
        if (bus != null) {
            throw new IllegalArgumentException("target was alrady initialized.");
        }
        if (BuildConfigReader.debug) {
            if (name == null) {
                bus = new com.google.common.eventbus.EventBus(new LoggingExceptionHandler("default"));
            } else {
                bus = new com.google.common.eventbus.EventBus(new LoggingExceptionHandler(name));
            }
        } else {
            if (name == null) {
                bus = new com.google.common.eventbus.EventBus();
            } else {
                bus = new com.google.common.eventbus.EventBus(name);
            }
        }
    }

    public static class DefaultLoaderFactory implements LoaderFactory {
        @Override
        public BaseLoader create(Context context) {
            // The context is not used; each call yields a separate dispatcher with its own bus.
            return new EventDispatcher();
        }
    }

    @Override
    public void load(Object target) {
        // The test and the creation happen under the instance lock, so concurrent first loads
        // create only one bus.
        synchronized (this) {
            if (bus == null) {
                initBus();
            }
        }
        bus.register(target);
    }


    @Override
    public void release(Object target) {
        if (bus == null) {
            return;
        }
        bus.unregister(target);
    }

    @Override
    public void update(Object target) {
        if (bus == null) {
            return;
        }
        bus.post(target);
    }

    private static final class LoggingExceptionHandler implements com.google.common.eventbus.SubscriberExceptionHandler {

        private final Logger logger;

        public LoggingExceptionHandler(final String name) {
            // The logger name is the EventBus class name, then ".", then the bus name;
            // checkNotNull throws on null, but initBus always passes a non-null string.
            this.logger = Logger.getLogger(com.google.common.eventbus.EventBus.class.getName() + "."
                    + com.google.common.base.Preconditions.checkNotNull(name));
        }

        @Override
        public void handleException(Throwable exception, com.google.common.eventbus.SubscriberExceptionContext context) {
            // Records the subscriber object, the method that threw, and the exception itself.
            this.logger.log(Level.SEVERE,
                    "Could not dispatch event: " + context.getSubscriber() + " to "
                            + context.getSubscriberMethod(), exception);
        }
    }
}
