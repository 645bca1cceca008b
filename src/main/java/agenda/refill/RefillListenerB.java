package agenda.refill;

/**
 * A refill whose layout the host can step on (the toolbar's refresh of the timeview): each call
 * moves to the refill's next show mode.
 */
public interface RefillListenerB {
    void refresh(Object... params);
}
