/*
 * Stateless singleton factory that creates a HeartBeatController from the container's Context;
 * HeartBeatController.component() registers it.
 */
package heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Component factory for {@link HeartBeatInfo}
 */
final class HeartBeatComponentFactory implements ComponentFactory {

    private static final HeartBeatComponentFactory INSTANCE = new HeartBeatComponentFactory();

    private HeartBeatComponentFactory() {}

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        // The container must provide Context, which component() declares as a required dependency.
        return new HeartBeatController(container.get(Context.class));
    }
}
