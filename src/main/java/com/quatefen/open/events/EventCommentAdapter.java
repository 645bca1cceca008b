/*
 * Shows the comments of one calendar event as a paged list, with a null list item standing for a
 * "load more" row. refresh() records the event id and page token, then runs a background task.
 * That task looks up the event and its calendar in the local database and fetches one page of
 * comments from the calendar API. It then replaces or appends rows on the main thread. Two flags,
 * refreshing and pending, let only one load run at a time and queue one full reload asked for
 * meanwhile. Comment rows build a content view per item, and clicks on photo or web-link contents
 * open a photo viewer or a browser through the attached fragment.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.define.PhotoItemWithAuth;
import com.quatefen.open.photo.PhotoViewActivity;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.account.AccountStore;
import agreement.ContentStorage;
import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import calendar.model.ClockFormat;
import app.util.BuildConfigReader;
import app.util.TzDateTime;
import app.content.ContentType;
import app.content.QuatefenPhotoItem;
import app.content.PhotoItem2;
import app.dao.provider.DaoManager;
import app.eventlist.ContentViewFactory;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import json.JsonConverter;
import app.paging2.Refreshable;
import api.model.Review;
import app.paging.ItemPage;
import http.HttpTransportFactory;

/**
 * Rows that are null are pager rows; each one triggers the next page load when it is bound, and
 * every other row is a ViewComment.
 */
public class EventCommentAdapter extends ListBaseAdapter<ViewComment> implements Refreshable, BaseContentView.ContentClickListener {
    private static final String TAG = EventCommentAdapter.class.getSimpleName();

    /**
     * Needed by onContentClick to start activities and show dialogs; clicks do nothing until it is
     * set.
     */
    private Fragment fragment = null;
    /**
     * Last event id passed to refresh(); refresh2() reloads with it.
     */
    private Long eventId = null;
    /**
     * Local event converted after each load; passed to content views and to collectPhotos for the
     * photo sync account, and null until a load finds the event.
     */
    private ViewEvent event = null;
    /**
     * Page token for the next request; empty or null means no further page.
     */
    private String token = null;

    /**
     * True from the start of a load until its result or cancellation is handled; while true,
     * refresh() starts nothing.
     */
    private boolean refreshing = false;

    /**
     * One flag, so any number of full reloads asked for during a load collapse into a single
     * replay.
     */
    private boolean pending = false;

    public EventCommentAdapter(Context context) {
        super(context);
        // Runs with a null event id, so this first load finds no event and leaves the list empty.
        // It still marks the adapter busy, so a refreshEvent() call made right after construction
        // is queued and replayed once that load ends.
        refresh2();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // getItemViewType reports 0 for a null item, which is the pager row.
        if (getItemViewType(position) == 0) {
            return getPagerView(position, convertView, parent);
        } else {
            return getCommentView(position, convertView, parent);
        }
    }

    private View getPagerView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_pager, null, false);
        }
        // Binding the pager row is what asks for the next page. If a load is already running, this
        // request is dropped; the row is bound again once that load updates the list.
        refresh(eventId, token);
        ContentViewBinder.scaleView(convertView);
        return convertView;
    }

    private View getCommentView(final int position, View convertView, ViewGroup parent) {
        final CommentViewHolder viewHolder;
        // A recycled view that carries no CommentViewHolder tag is inflated afresh rather than
        // cast.
        if (convertView == null || !(convertView.getTag(R.id.vtag_view_holder) instanceof CommentViewHolder)) {
            convertView = getInflater().inflate(R.layout.item_event_detail_comment, null, false);
            viewHolder = new CommentViewHolder();
            viewHolder.dateView = (JTextView) convertView.findViewById(R.id.date);
            viewHolder.iconView = (UniversalImageView) convertView.findViewById(R.id.icon);
            viewHolder.nameView = (JTextView) convertView.findViewById(R.id.name);
            viewHolder.ratingView = (RatingBar) convertView.findViewById(R.id.rating);
            viewHolder.contentsContainer = (LinearLayout) convertView.findViewById(R.id.contents_container);
            convertView.setTag(R.id.vtag_view_holder, viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag(R.id.vtag_view_holder);
        }

        final Context context = getContext();
        final ViewComment comment = getItem(position);
        // When this view already shows an equal comment, rebinding is skipped, so its content
        // views are not rebuilt on every scroll.
        if (comment != null && comment.equals(convertView.getTag(R.id.vtag_item))) {
            ContentViewBinder.scaleView(convertView);
            return convertView;
        }
        ViewComment.Datetime date = comment == null ? null : comment.date;
        ViewComment.User user = comment == null ? null : comment.user;

        if (viewHolder.dateView != null) {
            // A date that yields no millis hides the date text instead of showing a wrong time.
            Long time = date != null ? date.toMillis() : null;
            if (time == null) {
                viewHolder.dateView.setVisibility(View.GONE);
            } else {
                viewHolder.dateView.setVisibility(View.VISIBLE);

                TzDateTime dateTime = new TzDateTime();
                dateTime.setMillis(time);
                // The time is passed as minutes since midnight, so 14:05 becomes 14 * 60 + 5 =
                // 845; the 24-hour setting of the device picks the clock format.
                String time_str = DateTimeUtil.formatTimeString(
                        context,
                        DateTimeUtil.formatResolvedTime(dateTime, dateTime.hour * 60 + dateTime.minute, dateTime.zoneId, TzDateTime.getSystemZoneId()),
                        DateFormat.is24HourFormat(context) ?
                                ClockFormat.HOUR_36 :
                                ClockFormat.HOUR_12);

                // Result is the short date, one space, then the time string.
                viewHolder.dateView.setText(DateTimeUtil.formatShortDate(context, time) + " " + time_str);
            }
        }

        if (viewHolder.iconView != null) {
            // An empty avatar clears the old image as well, so a recycled view does not keep
            // another user's icon.
            if (user == null || TextUtils.isEmpty(user.avatar)) {
                viewHolder.iconView.clearImage();
                viewHolder.iconView.setVisibility(View.GONE);
            } else {
                viewHolder.iconView.setImageURI(Uri.parse(user.avatar));
                viewHolder.iconView.setVisibility(View.VISIBLE);
            }
        }

        if (viewHolder.nameView != null) {
            // Hidden only when both the name and the authn id are empty.
            if (user == null || (TextUtils.isEmpty(user.authnId) && TextUtils.isEmpty(user.name))) {
                viewHolder.nameView.setText("");
                viewHolder.nameView.setVisibility(View.GONE);
            } else {
                String nameStr = TextUtils.isEmpty(user.name) ? "" : user.name;
                String authnStr = TextUtils.isEmpty(user.authnId) ? "" : "(" + user.authnId + ")";
                // Name "N" with authn id "id7" gives "N(id7)"; with no name it is just "(id7)".
                viewHolder.nameView.setText(nameStr + authnStr);
                viewHolder.nameView.setVisibility(View.VISIBLE);
            }
        }

        if (viewHolder.ratingView != null) {
            if (comment == null || comment.rating == null) {
                viewHolder.ratingView.setVisibility(View.GONE);
            } else {
                viewHolder.ratingView.setVisibility(View.VISIBLE);
                // intValue() drops any fractional part, so a rating of 4.7 shows as 4.
                viewHolder.ratingView.setRating(comment.rating.intValue());
            }
        }


        if (viewHolder.contentsContainer != null) {
            // The holder is reused, so content views from the previous comment must go before new
            // ones are added.
            viewHolder.contentsContainer.removeAllViews();
            ArrayList<ViewContent> contents = comment == null ? null : comment.contents;
            if (contents != null) {
                for (ViewContent content : contents) {
                    BaseContentView contentView = ContentViewFactory.createViewEventContentView(context, true, event, content);
                    BaseContentView.appendContentView(context, viewHolder.contentsContainer, contentView);
                    contentView.setOnContentClickListener(this);

                    // onContentClick reads this position back to find the comment, so the tag must
                    // be an Integer.
                    contentView.setTag(R.id.vtag_item, Integer.valueOf(position));
                    contentView.setTag(R.id.vtag_content_data, content);
                    contentView.setContentId(content.contentId);
                }
            }
        }

        convertView.setTag(R.id.vtag_item, comment);
        ContentViewBinder.scaleView(convertView);
        return convertView;
    }

    /**
     * Only QUATEFEN_PHOTO and PHOTO contents whose value parses are included. Indices therefore count
     * parsed photos only, not all contents.
     */
    public ArrayList<PhotoItem> collectPhotos(ViewEvent event, ViewComment comment) {
        ArrayList<PhotoItem> photos = new ArrayList<>();
        if (comment != null && comment.contents != null) {
            for (ViewContent content : comment.contents) {
                // Types other than the two photo types are skipped, so they never enter the
                // viewer's list.
                ContentType type = ContentType.valueOfSelf(content.type);
                if (ContentType.QUATEFEN_PHOTO.equals(type)) {
                    QuatefenPhotoItem item = ContentStorage.loadQuatefenPhotoItem(content.value);
                    if (item != null) {
                        // Quatefen photos carry the event's sync account, or null when there is no
                        // event. Plain photos carry none.
                        PhotoItemWithAuth photo = new PhotoItemWithAuth(content.contentId, item.mimeType, item.uri, content.localValue, event == null ? null : event.syncAccount);
                        photos.add(photo);
                    }
                } else if (ContentType.PHOTO.equals(type)) {
                    // A value that does not parse gives null and is left out.
                    PhotoItem2 item = ContentStorage.loadPhotoItem2(content.value);
                    if (item != null) {
                        PhotoItem photo = new PhotoItem(content.contentId, item.mimeType, item.uri, null);
                        photos.add(photo);
                    }
                }
            }
        }
        return photos;
    }

    public final Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ViewComment comment = getItem(position);
        return comment == null ? 0 : 1; //0 is pager
    }

    protected static class CommentViewHolder {
        public JTextView dateView;
        public UniversalImageView iconView;
        public JTextView nameView;
        public RatingBar ratingView;
        public LinearLayout contentsContainer;
    }

    @Override
    public void onContentClick(BaseContentView v) {
        if (v == null || !v.isContentEnabled()) {
            return;
        }
        Context context = v.getContext();

        Fragment fragment = getFragment();
        FragmentActivity activity = fragment == null ? null : fragment.getActivity();

        if (fragment == null || activity == null) {
            return;
        } else if (!v.isEnabled()) {
            // ビューが無効化されている場合は何もしない
            return;
        } else if (v instanceof TextContentView || v instanceof TagContentView || v instanceof BreakContentView) {
            // クリック操作なしのビューの場合は何もしない
            return;
        } else if (v instanceof QuatefenPhotoContentView || v instanceof PhotoContentView) {
            Object tag = v.getTag(R.id.vtag_item);
            // The position tag set in getCommentView leads back to the comment; a missing or
            // non-Integer tag ends the click.
            ViewComment comment = tag instanceof Integer ? getItem((Integer)tag) : null;
            if (comment == null) {
                return;
            }
            String contentId = v.getContentId();
            // Photos are collected again on each click, using the adapter's current event for the
            // sync account.
            ArrayList<PhotoItem> photos = collectPhotos(event, comment);
            Integer position = null;
            if (!TextUtils.isEmpty(contentId)) {
                // The first photo whose photoUri equals the view's content id gives the start
                // index; with an empty id or no match, no position extra is sent.
                for (int i=0; i<photos.size(); i++) {
                    if (contentId.equals(photos.get(i).photoUri)) {
                        position = i;
                        break;
                    }
                }
            }
            Intent intent = new Intent(context, PhotoViewActivity.class);
            intent.putExtra("arg_photo_items", photos);
            if (position != null) {
                intent.putExtra("arg_photo_position", position);
            }
            // Started through the fragment so that it belongs to the fragment that owns this list.
            fragment.startActivity(intent);
            return;
        } else if (v instanceof WeblinkContentView) {
            try {
                Intent intent = ((WeblinkContentView)v).createIntent();
                // A false result is turned into an exception so that it reaches the same error
                // dialog as a failed launch.
                if (!activity.startActivityIfNeeded(intent, -1)) {
                    throw new RuntimeException();
                }
            } catch (Throwable e) {
                // Any Throwable, for example when no app can handle the link, shows an error
                // dialog with the URL.
                DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                        .setTitle(R.string.error)
                        .setMessage(context.getString(R.string.events__error_link_display_failed, ((WeblinkContentView)v).getUrl()))
                        .setPositiveButton(R.string.ok)));
            }
        } else {
            // Other content types are only logged, and only in debug builds.
            if (BuildConfigReader.DEBUG) Log.d(TAG, "onContentClick by unsupported content.");
        }
    }

    @Override
    public void refresh2() {
        // Null token means a full reload from the first page of the stored event.
        refresh(eventId, null);
    }

    public void refreshEvent(Long eventId) {
        // A new event always starts from the first page, and the list is cleared first.
        refresh(eventId, null);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEvent(ViewEvent event) {
        this.event = event;
    }

    private void markRefreshing() {
        refreshing = true;
    }

    private void clearRefreshing() {
        refreshing = false;
    }

    private boolean isRefreshing() {
        return refreshing;
    }

    private void markPending() {
        pending = true;
    }

    private void clearPending() {
        pending = false;
    }

    private boolean isPending() {
        return pending;
    }

    /**
     * The event id and token are stored before the busy check, so a call made during a load still
     * updates them. The replay after that load goes through refresh2(), and so always runs with a
     * null token.
     */
    public void refresh(final Long eventId, final String token) {
        this.eventId = eventId;
        this.token = token;
        if (isRefreshing()) {
            // Only full reloads are queued. A page request made during a load is dropped and comes
            // back when the pager row is bound again.
            if (token == null) {
                markPending();
            }
            return;
        }
        markRefreshing();
        if (BuildConfigReader.DEBUG) Log.d(TAG, String.format("refresh(eventId=%d, token=%s)", this.eventId, this.token));
        // Weak references keep the task from holding the context or adapter alive; when either is
        // gone, the callbacks and the background work skip their steps.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
        final WeakReference<EventCommentAdapter> adapterRef = new WeakReference<EventCommentAdapter>(EventCommentAdapter.this);
        new ParallelAsyncTask<Void, Void, List<ViewComment>>() {
            private QuatefenContract.Calendar calendar = null;
            // This field hides the adapter's own event field, so inside the task "event" is the
            // database row.
            private QuatefenContract.Event event = null;
            private String nextToken = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                EventCommentAdapter adapter = adapterRef.get();
                // Only a full reload clears the list; a page load keeps the rows and appends to
                // them.
                if (adapter != null && token == null) {
                    adapter.clear();
                }
            }

            @Override
            protected List<ViewComment> doInBackground(Void... aVoid) {
                Context context = contextRef.get();
                if (context == null) {
                    return null;
                }

                // Here eventId is still the captured refresh() argument; the local String declared
                // below hides it from then on.
                event = eventId == null ? null : DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);
                calendar = event == null || event.calendarId == null ? null : DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, event.calendarId);
                String calendarId = calendar == null ? null : calendar.syncId;
                // From here on eventId is the event's sync id, not the local database id.
                String eventId = event == null ? null : event.syncId;

                // Both sync ids are needed. Without them the result is null, so a full reload
                // leaves an empty list and a page load removes the pager row and ends paging.
                if (!TextUtils.isEmpty(calendarId) && !TextUtils.isEmpty(eventId)) {
                    CalendarApiClient client = null;
                    try {
                        AccountStore accountStore = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
                        TokenStoreContext tokenStoreContext = new TokenStoreContext(context, accountStore);
                        String accountName = QuatefenApplication.getInstance().getAccountName();
                        // The calendar owner account is used only when it is non-empty and the
                        // account store finds a service for it; otherwise the application's
                        // current account name is used.
                        String ownerAccountName = TextUtils.isEmpty(calendar.ownerAccount) ? null : accountStore.findServiceByAccount(calendar.ownerAccount) == null ? null : calendar.ownerAccount;
                        client = new CalendarApiClient(tokenStoreContext, ownerAccountName == null ? accountName : ownerAccountName);
                        ItemPage<Review> itemPage = client.getComments(calendarId, eventId, token);
                        if (itemPage != null) {
                            // The token is kept even when the page holds no comments.
                            // onResult decides from it whether a pager row follows.
                            this.nextToken = itemPage.getPageToken();

                            List<ViewComment> comments = new ArrayList<>();
                            // Each review is converted to a ViewComment in the order the page
                            // returns them.
                            while(itemPage.hasNext()) {
                                Review item = itemPage.next();

                                ViewComment comment = new ViewComment();
                                comment.loadFrom(item);
                                comments.add(comment);
                            }
                            return comments;
                        }
                    } catch (Exception e) { // getComments throws its IOException undeclared (@SneakyThrows)
                        // A failure gives a null result and no comments are added. If nextToken
                        // was already set before the failure, onResult still appends a pager row.
                        return null;
                    } finally {
                        // The session is cleared after success and after failure; an IOException
                        // from that is ignored so it cannot replace the result.
                        if (client != null) {
                            try {
                                client.clearSession();
                            } catch (IOException e) {
                                //ignored
                            }
                        }
                    }
                } else {
                    if (BuildConfigReader.DEBUG) {
                        if (TextUtils.isEmpty(calendarId)) {
                            Log.d(TAG, "calendarId is null.");
                        } else {
                            Log.d(TAG, "eventId is null.");
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                // A cancelled load changes no rows but must clear the busy flag, or later
                // refresh() calls would all be ignored.
                super.onCancelled();
                EventCommentAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    adapter.clearRefreshing();
                    if (adapter.isPending()) {
                        adapter.clearPending();
                        // The replay uses the stored event id with a null token, so a queued
                        // reload always starts again from the first page.
                        adapter.refresh2();
                    }
                }
            }

            @Override
            protected void onResult(List<ViewComment> comments) {
                super.onResult(comments);
                EventCommentAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    if (event != null) {
                        // Replacing the adapter's event lets content views and photo auth use the
                        // event just read; a missing event keeps the previous value.
                        adapter.setEvent(ViewEvent.fromEvent(event));
                    }
                    // The old pager row is removed before appending, so the new one, if any, ends
                    // up last.
                    adapter.removeItem(null);
                    if (comments != null) {
                        adapter.addAll2(comments);
                    }
                    // An empty token marks the last page, so no pager row is added and paging
                    // stops.
                    if (!TextUtils.isEmpty(nextToken)) {
                        adapter.setToken(nextToken);
                        adapter.addItem(null);
                    }
                    adapter.notifyDataSetChanged();
                    // The flag is cleared only after the list is updated. A pager row bound during
                    // notifyDataSetChanged is therefore skipped instead of starting a second
                    // concurrent load.
                    adapter.clearRefreshing();
                    if (adapter.isPending()) {
                        adapter.clearPending();
                        // The queued reload runs only after this load has cleared its flag, so it
                        // is not rejected as busy.
                        adapter.refresh2();
                    }
                }
            }
        }.execute();
    }
}
