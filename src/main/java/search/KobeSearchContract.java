package search;

import app.calendar.view2.EventItem;
import com.quatefen.open.kobe.KobeSearchCondition;
import com.quatefen.open.kobe.KobeSearchConditionItem;

/**
 * What the event search screen asks of its presenter.
 */
public interface KobeSearchContract {

	/** Builds the default condition and hands it to the view; starts no search. */
	void onSearchRequested();

	/** Takes a restored condition and shows it. */
	void onConditionChanged(KobeSearchCondition condition);

	/** Selects one tab item of the given type and searches again. */
	void onItemSelected(int type, KobeSearchConditionItem item);

	/** Deselects every item of the given type and searches again. */
	void onItemRemoved(int type);

	/** Sets the keyword of the given type and searches again when it changed. */
	void onKeywordChanged(int type, String keyword);

	/** Switches the "hide finished events" filter and searches again when it changed. */
	void onFilterToggled(boolean filterEnabled);

	/** Starts a search with the given condition. */
	void startSearch(KobeSearchCondition condition);

	/** Cancels a running search. */
	void cancelSearch();

	void onStop();

	/** The close button. */
	void onOpenSettings();

	void onResultSelected(int position, EventItem item);

	/** The timetable button. */
	void onTagClicked();
}
