package search;

/**
 * Keeps the search screen's "hide finished events" choice while the app runs, so the next search
 * screen opens with it.
 */
public final class EventActionManager {

	private static final EventActionManager instance = new EventActionManager();

	private volatile boolean matchAll;

	private EventActionManager() {
	}

	public static EventActionManager getInstance() {
		return instance;
	}

	public boolean isMatchAll() {
		return matchAll;
	}

	public void setMatchAll(boolean matchAll) {
		this.matchAll = matchAll;
	}
}
