package search;

import java.util.List;

import app.calendar.view2.EventItem;
import com.quatefen.open.kobe.KobeSearchCondition;

/**
 * What the search presenter asks of the event search screen.
 */
public interface KobeSearchView {

	/** Shows a condition that was built or restored. */
	void restoreCondition(KobeSearchCondition condition);

	/** Shows a condition after the user changed it. */
	void applyCondition(KobeSearchCondition condition);

	/** Replaces the result list. */
	void showSearchResults(List<EventItem> results);

	/** Opens the given URI. */
	void showMessage(String message);

	void openEventDetail(int position, EventItem eventItem);

	/** Hides the keyboard if open, else closes the screen. */
	void onBackPressed();
}
