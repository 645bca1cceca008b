package stats;

import java.util.concurrent.atomic.LongAdder;

/**
 * Counters kept by the platform search screens.
 */
public final class SearchStats {

	/**
	 * Counts the list screens that were opened without an event in their extras.
	 */
	public static final LongAdder missingData = new LongAdder();

	private SearchStats() {
	}
}
