/*
 * Offers a menu of actions whose buttons appear only when the host activity or target fragment
 * implements the matching listener interface. Each action is relayed to the target fragment first
 * and to the activity second, after which the menu dismisses itself. Timezone and rating choices
 * open a child dialog that targets this fragment, and its result comes back through the timezone
 * and rating callbacks before being relayed. The current timezone id and rating arrive in the
 * arguments and are saved to instance state, so a child dialog opens on the current value.
 */
package app.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.astro.DialogHelper;
import app.base.BaseFragment;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;

public class AddEventItemFragment extends BaseFragment implements View.OnClickListener, TimezoneSelectFragment.OnTimezoneSelectListener, RatingEditDialog.OnRatingEditListener {
	/**
	 * Each of these listener interfaces makes its button visible in onCreateView when the activity
	 * or target fragment implements it, and it receives that button's action.
	 */
	public static interface TitleListener {
		public void onTitleRequested();
	}
	public static interface TimezoneListener {
		public void onTimezoneSelected(String timezoneId);
		public void onTimezoneCleared();
	}
	public static interface RatingListener {
		public void onRatingSelected(Integer rating);
	}
	public static interface BreakListener {
		public void onBreakSelected();
	}

	/**
	 * A timezone id is stored only when non-empty and a rating only when non-null, so a missing
	 * key means "no value" and onCreateView turns it back into null.
	 */
	public static AddEventItemFragment newInstance(Fragment f, String timezoneId, Integer rating) {
		Bundle args = new Bundle();
		args.putInt("title", R.string.add_event_item);
		// An empty string is treated like null and leaves no key, so it is restored as null.
		if(!TextUtils.isEmpty(timezoneId)) {
			args.putString("timezone_id", timezoneId);
		}
		if(rating != null) {
			args.putInt("rating", rating);
		}

		AddEventItemFragment fragment = new AddEventItemFragment();
		fragment.setTargetFragment(f, 0);
		fragment.setArguments(args);
		return fragment;
	}
	public static AddEventItemFragment newInstanceWithTimezone(Fragment f, String timezoneId) {
		return newInstance(f, timezoneId, null);
	}
	public static AddEventItemFragment newInstanceWithRating(Fragment f, Integer rating) {
		return newInstance(f, null, rating);
	}

	private JButton cancelButton;
	private JButton titleButton;
	private JButton weblinkButton;
	private JButton ruleButton;
	private JButton ratingButton;
	private JButton timezoneButton;

	/**
	 * A null value means unset; the value is passed to the child dialog as its starting value.
	 */
	private String timezoneId;
	private Integer rating;

	/**
	 * The target fragment takes precedence over the activity; after relaying, this menu closes as
	 * well, so one selection ends both the child dialog and the menu.
	 */
	@Override
	public void onTimezoneSelected2(String timezoneId) {
		FragmentActivity activity = this.getActivity();
		Fragment targetFragment = getTargetFragment();
		if(targetFragment instanceof TimezoneListener) {
			((TimezoneListener)targetFragment).onTimezoneSelected(timezoneId);
		} else if(activity instanceof TimezoneListener) {
			((TimezoneListener)activity).onTimezoneSelected(timezoneId);
		} else {
			// Throwing here also skips the dismissal below.
			throw new IllegalStateException("OnEventItemTimezoneListener is not implemented in fragment or activity.");
		}
		onDismiss(getDialog());
	}

	@Override
	public void onTimezoneCleared2() {
		FragmentActivity activity = this.getActivity();
		Fragment targetFragment = getTargetFragment();
		if(targetFragment instanceof TimezoneListener) {
			((TimezoneListener)targetFragment).onTimezoneCleared();
		} else if(activity instanceof TimezoneListener) {
			((TimezoneListener)activity).onTimezoneCleared();
		} else {
			throw new IllegalStateException("OnEventItemTimezoneListener is not implemented in fragment or activity.");
		}
		onDismiss(getDialog());
	}

	/**
	 * Uses the same keys as newInstance, so onCreateView reads a saved bundle and an argument
	 * bundle the same way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(!TextUtils.isEmpty(timezoneId)) {
			outState.putString("timezone_id", timezoneId);
		}
		if(rating != null) {
			outState.putInt("rating", rating);
		}
	}

	@Override
	public void onRatingChanged(Integer rating) {
		FragmentActivity activity = this.getActivity();
		Fragment targetFragment = getTargetFragment();
		if(targetFragment instanceof RatingListener) {
			((RatingListener)targetFragment).onRatingSelected(rating);
		} else if(activity instanceof RatingListener) {
			((RatingListener)activity).onRatingSelected(rating);
		} else {
			throw new IllegalStateException("OnEventItemRatingListener is not implemented in fragment or activity.");
		}
		onDismiss(getDialog());
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no id and falls through to default.
		switch((v == null) ? -1 : v.getId()) {
			case R.id.cancel: {
				onDismiss(getDialog());
				break;
			}
			case R.id.title: {
				FragmentActivity activity = this.getActivity();
				Fragment targetFragment = getTargetFragment();
				if(targetFragment instanceof TitleListener) {
					((TitleListener)targetFragment).onTitleRequested();
				} else if(activity instanceof TitleListener) {
					((TitleListener)activity).onTitleRequested();
				} else {
					throw new IllegalStateException("OnEventItemTitleListener is not implemented in fragment or activity.");
				}
				onDismiss(getDialog());
				break;
			}
			// Opens a child dialog targeting this fragment; the menu stays open.
			case R.id.weblink: {
				CalendarLinkEditFragment dialog = CalendarLinkEditFragment.newInstance(this);
				DialogHelper.showDialog(this.getActivity(), dialog);
				break;
			}
			case R.id.rule: {
				FragmentActivity activity = this.getActivity();
				Fragment targetFragment = getTargetFragment();
				if(targetFragment instanceof BreakListener) {
					((BreakListener)targetFragment).onBreakSelected();
				} else if(activity instanceof BreakListener) {
					((BreakListener)activity).onBreakSelected();
				} else {
					throw new IllegalStateException("OnEventItemBreakListener is not implemented in fragment or activity.");
				}
				onDismiss(getDialog());
				break;
			}
			// The menu stays open until the rating comes back through onRatingChanged.
			case R.id.rating: {
				RatingEditDialog dialog = RatingEditDialog.newInstance(this, rating);
				DialogHelper.showDialog(this.getActivity(), dialog);
				break;
			}
			case R.id.timezone: {
				TimezoneSelectFragment dialog = TimezoneSelectFragment.newInstance(this, timezoneId);
				DialogHelper.showDialog(this.getActivity(), dialog);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		final View fragmentView = inflater.inflate(R.layout.fragment_add_event_item_list, parent, false);
		final Bundle args = this.getArguments();

		// ボタン
		cancelButton = (JButton)fragmentView.findViewById(R.id.cancel);
		titleButton = (JButton)fragmentView.findViewById(R.id.title);
		weblinkButton = (JButton)fragmentView.findViewById(R.id.weblink);
		ruleButton = (JButton)fragmentView.findViewById(R.id.rule);
		ratingButton = (JButton)fragmentView.findViewById(R.id.rating);
		timezoneButton = (JButton)fragmentView.findViewById(R.id.timezone);

		cancelButton.setOnClickListener(this);
		titleButton.setOnClickListener(this);
		weblinkButton.setOnClickListener(this);
		ruleButton.setOnClickListener(this);
		ratingButton.setOnClickListener(this);
		timezoneButton.setOnClickListener(this);

		// 引数復元
		if(savedInstanceState != null) {
			// Saved state wins over arguments. The containsKey check matters because Bundle.getInt
			// returns 0 for an absent key, so without it "no rating" would be restored as rating
			// 0.
			timezoneId = !savedInstanceState.containsKey("timezone_id") ? null : savedInstanceState.getString("timezone_id");
			rating = !savedInstanceState.containsKey("rating") ? null : savedInstanceState.getInt("rating");
		} else if(args != null) {
			timezoneId = !args.containsKey("timezone_id") ? null : args.getString("timezone_id");
			rating = !args.containsKey("rating") ? null : args.getInt("rating");
		}

		// Every gated button starts hidden, and the loop below reveals only the ones a listener
		// supports.
		titleButton.setVisibility(View.GONE);

		// インタフェース実装に応じてボタンを表示する
		weblinkButton.setVisibility(View.GONE);
		ruleButton.setVisibility(View.GONE);
		ratingButton.setVisibility(View.GONE);
		timezoneButton.setVisibility(View.GONE);
		// A button is shown if either object implements its interface, which matches the fallback
		// order in the click handlers; a null activity or target fails instanceof and is skipped.
		for(Object obj : new Object[]{getActivity(), getTargetFragment()}) {
			if(obj instanceof TitleListener) {
				titleButton.setVisibility(View.VISIBLE);
			}
			if(obj instanceof BreakListener) {
				ruleButton.setVisibility(View.VISIBLE);
			}
			if(obj instanceof RatingListener) {
				ratingButton.setVisibility(View.VISIBLE);
			}
			if(obj instanceof TimezoneListener) {
				timezoneButton.setVisibility(View.VISIBLE);
			}
		}

		return fragmentView;
	}

}
