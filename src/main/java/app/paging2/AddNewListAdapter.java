/*
 * Extends the calendar-set list adapter with one extra row kind: ADD_NEW action items, drawn as a
 * faded "+" row. getItemViewType maps such items to the last type index, which exists because
 * getViewTypeCount raises the parent's count by one. The list's recycler therefore keeps these
 * rows apart from the parent's layouts. getView builds the row itself only for ADD_NEW actions and
 * hands every other item to the parent. A click on the row asks the parent fragment to show
 * calendar creation.
 */
package app.paging2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import agreement.ContentViewBinder;
import app.action.ActionRequest;
import app.astro.CalendarColors;
import app.icon.SelectorIconDrawable;
import app.list.item.ActionItem;
import app.list.item.CalendarListItem;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import com.quatefen.agenda.R;

import java.lang.ref.WeakReference;

/**
 * 新規作成（＋）項目を表示できるカレンダー一覧用アダプタ
 */
public class AddNewListAdapter extends CalendarSetListAdapter {

	public AddNewListAdapter(Context context) {
		super(context);
	}

	@Override
	protected boolean hasExtraSection() {
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		CalendarListItem item = getItem(position);
		if (item instanceof ActionItem && ActionItem.ActionType.ADD_NEW.equals(((ActionItem) item).getType())) {
			// The extra type is the highest index. With a parent count of 3, getViewTypeCount
			// returns 4 and ADD_NEW rows use type 3.
			return getViewTypeCount() - 1;
		}
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarListItem item = getItem(position);
		if (item instanceof ActionItem) {
			// view stays null for ActionItems of any other type, so those fall through to the
			// parent's getView below.
			View view = null;
			ThemeController themeController = ThemeManager.getInstance().getController();
			CalendarColorSet theme = ThemeManager.getInstance().getTheme();
			View v = convertView;
			ActionItem actionItem = (ActionItem)item;
			if (ActionItem.ActionType.ADD_NEW.equals(actionItem.getType())) {
				view = createAddNewView(v, actionItem, themeController, theme);
			}
			if (view != null) {
				ContentViewBinder.scaleView(view);
				return view;
			}
		}
		return super.getView(position, convertView, parent);
	}

	private View createAddNewView(View v, ActionItem actionItem, ThemeController themeController, CalendarColorSet theme) {
		View view = null;
		// The recycler only passes convertViews of the same type, so a reused view already has the
		// blank-item layout.
		if (v == null) {
			view = getInflater().inflate(R.layout.item_list_blank, null, false);
		} else {
			view = v;
		}
		// The listener lives on the view, so a weak reference keeps it from holding the adapter
		// alive.
		final WeakReference<AddNewListAdapter> ref = new WeakReference<AddNewListAdapter>(this);

		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText("+");
		// Alpha 128 of 255 draws the plus sign at about half the title colour's opacity.
		text.setTextColor(CalendarColors.withAlpha(theme.title_color.intValue(), 128));

		view.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
		view.setOnClickListener(null);
		// Clearing listeners first drops any long-click handler a recycled view might still hold.
		view.setOnLongClickListener(null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddNewListAdapter adapter = ref.get();
				if (adapter != null) {
					// Only a parent fragment that implements RefillEventListener receives the
					// SHOW_CREATE_CALENDAR request. Otherwise, or once the adapter has been
					// collected, the click does nothing.
					Fragment fragment = adapter.getParentFragment();
					if (fragment instanceof ActionRequest.RefillEventListener) {
						((ActionRequest.RefillEventListener)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_CREATE_CALENDAR));
					}
				}
			}
		});
		return view;
	}
}
