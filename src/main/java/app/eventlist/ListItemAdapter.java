/*
 * Extends the event detail adapter so that each row's title container and title border are shown
 * only when the icon view or the title view is visible after the base binding. refresh2 is empty
 * here, so the constructor's call to it does nothing unless a subclass overrides it. If a subclass
 * does override it, the override runs before that subclass's own fields are initialised.
 */
package app.eventlist;

import android.content.Context;
import android.view.View;

import app.event.recur.EventData;
import app.paging2.EventDetailAdapter;
import app.paging2.Refreshable;

/**
 * 予定リストアイテムのベースアダプタ
 */
public class ListItemAdapter extends EventDetailAdapter implements Refreshable {

    /**
     * コンストラクタ
     * @param context
     */
    public ListItemAdapter(final Context context) {
        super(context);

        refresh2();
    }

    @Override
    protected void bindExtraViews(final int position, final View view, final ViewHolder viewHolder, final EventData data) {
        super.bindExtraViews(position, view, viewHolder, data);

        // Visibility is decided after super.bindExtraViews, so it reflects that binding. A null
        // icon or title view counts as hidden, and a null container or border is skipped.
        if (viewHolder.titleContainer != null || viewHolder.titleBorder != null) {
            boolean isTitleVisible = (viewHolder.iconView != null && viewHolder.iconView.getVisibility() == View.VISIBLE)
                    || (viewHolder.titleView != null && viewHolder.titleView.getVisibility() == View.VISIBLE);

            if (viewHolder.titleContainer != null) {
                viewHolder.titleContainer.setVisibility(isTitleVisible ? View.VISIBLE : View.GONE);
            }
            if (viewHolder.titleBorder != null) {
                viewHolder.titleBorder.setVisibility(isTitleVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void refresh2() {
    }
}
