package app.astro;

import android.content.Context;
import app.util.BuildConfigReader;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapts a4.d_2 to BaseLoader. Only release creates the bus, so load and update do nothing until
 * release has run once.
 */
public class EventDispatcher extends BaseLoader {
    private a4.d_2 bus;

    private String name = null;

    /**
     * Throws if called twice, so callers check for null first. Debug builds attach a handler that
     * logs dispatch failures. A null name falls back to "default" there.
     */
    private synchronized void initBus() {
        if (bus != null) {
            throw new IllegalArgumentException("target was alrady initialized.");
        }
        if (BuildConfigReader.debug) {
            if (name == null) {
                bus = new a4.d_2(new LoggingExceptionHandler("default"));
            } else {
                bus = new a4.d_2(new LoggingExceptionHandler(name));
            }
        } else {
            if (name == null) {
                bus = new a4.d_2();
            } else {
                bus = new a4.d_2(name);
            }
        }
    }

    public static class DefaultLoaderFactory implements LoaderFactory {
        @Override
        public BaseLoader create(Context context) {
            return new EventDispatcher();
        }
    }

    @Override
    public void load(Object target) {
        if (bus == null) {
            return;
        }
        bus.d(target);
    }


    @Override
    public void release(Object target) {
        if (bus == null) {
            initBus();
        }
        bus.e(target);
    }

    @Override
    public void update(Object target) {
        if (bus == null) {
            return;
        }
        bus.f(target);
    }

    private static final class LoggingExceptionHandler implements a4.i_2 {

        private final Logger logger;

        public LoggingExceptionHandler(final String name) {
            // There is one logger per dispatcher name, nested under the bus class name.
            this.logger = Logger.getLogger(a4.d_2.class.getName() + "."
                    + com.google.common.base.Preconditions.checkNotNull(name));
        }

        @Override
        public void a(Throwable exception, a4.h_2 context) {
            this.logger.log(Level.SEVERE,
                    "Could not dispatch event: " + context.c() + " to "
                            + context.d(), exception);
        }
    }
}
