package bus;

/**
 * A change of the sync state (start or finish of a sync run), posted to SyncListener.
 */
public class SyncEvent {

    public enum Type {
        START_SYNC,
        FINISH_SYNC
    }

    /** Receives sync state changes. */
    public interface SyncListener {
        void onSyncEvent(SyncEvent event);
    }

    private final Type type;

    public SyncEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
