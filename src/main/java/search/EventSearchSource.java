package search;

import android.util.Pair;

import java.util.List;

import app.event.recur.EventData;

/**
 * Where the event search reads its events from.
 */
public interface EventSearchSource {

	/**
	 * Events matching every given criterion; null or empty criteria are not applied. A null range
	 * means no date limit; excludePast leaves out finished events; calSyncIds limits the
	 * calendars.
	 */
	List<EventData> search(Pair<Long, Long> range, String subjectTag, String personTag, String keyword,
						   boolean excludePast, String[] calSyncIds);
}
