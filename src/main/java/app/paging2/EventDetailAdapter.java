/*
 * Adapter that renders each EventData as one detail card and reacts when the user taps a piece of
 * attached content. getView inflates the row once, caches its child views in a ViewHolder, and
 * then fills the icon, title, countdown, date, repeat rule, reminders, completion status,
 * location, time zone, description, tags and attached contents. Each content view it creates is
 * tagged with the row position and content record, and in the default narrow layout it routes taps
 * back to onContentClick. onContentClick reads those tags, then opens a photo viewer, follows a
 * web link or downloads and opens an attachment. These actions need the Fragment given to
 * setFragment. Subclasses adjust image scale, wide layout and extra bindings through the protected
 * hooks.
 */
package app.paging2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.AppUtils;
import agreement.Consumer;
import agreement.ContentStorage;
import agreement.ContentViewBinder;
import agreement.RepeatDescriber;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import app.astro.EventDisplayUtils;
import app.calendar.view2.DayColorResolver;
import app.content.ContentType;
import app.content.QuatefenPhotoItem;
import app.content.PhotoItem2;
import app.content.WeblinkItem;
import app.event.recur.EventData;
import app.eventlist.ContentViewFactory;
import app.eventlist.EventListManager;
import app.filedownload.FileDownloader;
import app.icon.EventDrawables;
import app.icon.EventIconDrawable;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;
import calendar.model.EventKind;
import calendar.picker.ProgressDialogFragment;
import com.quatefen.agenda.R;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.define.PhotoItemWithAuth;
import com.quatefen.open.photo.PhotoViewActivity;
import com.quatefen.sdk_db.QuatefenContract.EventContent;
import com.quatefen.sdk_db.QuatefenContract.EventReminder;
import com.quatefen.sdk_db.QuatefenContract.EventTag;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.QuatefenAttachmentContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.StringUtils;
import app.util.TzDateTime;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Abstract list adapter over EventData that is also the click listener for the content views it
 * creates. Subclasses can override getImageScale, isWideLayout and bindExtraViews to change
 * sizing, tag layout and extra per-row binding.
 */
public abstract class EventDetailAdapter extends ListBaseAdapter<EventData> implements BaseContentView.ContentClickListener {

    /**
     * Caches the child views of one inflated detail row so getView looks them up only once per
     * inflation; the holder is stored on the row under vtag_view_holder. A field stays null when
     * the layout has no view with that id, which is why getView checks most of them before use.
     */
    public static class ViewHolder {
        public TableRow dateRow;
        public TableRow repeatRow;
        public TableRow notifyRow;
        public TableRow statusRow;
        public TableRow locationRow;
        public TableRow timezoneRow;
        public JTextView titleView;
        public JTextView countdownView;
        public JTextView dateView;
        public JTextView repeatRuleView;
        public JTextView statusView;
        public JTextView locationView;
        public JTextView timezoneView;
        public JTextView contentView;
        public ImageView iconView;
        public LinearLayout titleContainer;
        public BorderView titleBorder;
        public LinearLayout notifyContainer;
        public LinearLayout tagsContainer;
        public RelativeLayout tagsContainerRelative;
        public LinearLayout contentsContainer;

        protected ViewHolder() {
        }
    }

    /**
     * Log tag, used only for debug logs written when BuildConfigReader.debug is set.
     */
    private static final String TAG = EventDetailAdapter.class.getSimpleName();

    /** 親のFragmentクラス */
    private Fragment fragment = null;

    /**
     * The parent fragment starts as null; until setFragment supplies one, onContentClick returns
     * without doing anything.
     */
    public EventDetailAdapter(Context context) {
        super(context);
    }

    /**
     * カウントダウンの文字色を設定します。
     */
    private void setCountdownColor(ViewHolder holder, int color) {
        // The countdown view may be absent from the inflated layout, so the color is applied only
        // when it exists.
        if(holder.countdownView != null) {
            holder.countdownView.setTextColor(color);
        }
    }

    /**
     * タイトルの文字色を設定します。
     */
    private void setTitleColor(ViewHolder holder, int color) {
        if(holder.titleView != null) {
            holder.titleView.setTextColor(color);
        }
    }

    /**
     * イベントタイトル表示用テキストの色を取得します。
     * @param item アイテム
     * @return 色
     */
    private int getTitleColor(EventData item) {
        // With no item, the theme's plain title color is used; otherwise DayColorResolver picks a
        // color for this particular event, called with false as its second argument. getView uses
        // the same value for both the title and the countdown text.
        if(item == null) {
            return ThemeManager.getInstance().getTheme().title_color;
        }
        return new DayColorResolver(ThemeManager.getInstance().getController()).resolveEventTitleColor(item, false);
    }

    /**
     * Shows a modal error with a single OK button whose message names the file that could not be
     * fetched. Both the asynchronous failure callback and the synchronous catch in the attachment
     * branch of onContentClick call it.
     */
    private void showDownloadError(final FragmentActivity activity, final Fragment fragment, String fileName) {
        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                .setTitle(R.string.error)
                .setMessage(this.getContext().getString(R.string.events__error_attachment_download_failed, fileName))
                .setPositiveButton(R.string.ok)));
    }

    /** イベントのコンテンツから画像を取得します。 */
    public ArrayList<PhotoItem> getPhotoItems(final EventData entity) {
        // Walks the event's contents in order and keeps only the two photo content types; other
        // types are skipped. Entries whose stored value loads as null are dropped too, so an index
        // in the result need not match the content's position in the event. The result is an empty
        // list, never null, when the event has no contents.
        ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
        List<EventContent> contents = EventDisplayUtils.getEventContents(getContext(), entity);
        if(contents != null) {
            for(EventContent item : contents) {
                // valueOfSelf maps the stored type string to a ContentType; a type that matches
                // neither photo constant falls through both branches and adds nothing.
                ContentType contentType = ContentType.valueOfSelf(item.type);
                if(ContentType.QUATEFEN_PHOTO.equals(contentType)) {
                    QuatefenPhotoItem photoItem = ContentStorage.loadQuatefenPhotoItem(item.value);
                    if(photoItem != null) {
                        // Quatefen photos carry the content location and the event organizer for
                        // authenticated loading. Plain photos carry neither.
                        photoItems.add( new PhotoItemWithAuth(item.contentId, photoItem.mimeType, photoItem.uri, item.localValue, entity.syncAccount));
                    }
                } else if(ContentType.PHOTO.equals(contentType)) {
                    PhotoItem2 photoItem = ContentStorage.loadPhotoItem2(item.value);
                    if(photoItem != null) {
                        // Plain photos are built with no extra field, unlike the authenticated
                        // branch above, which passes the local value and the sync account.
                        photoItems.add( new PhotoItem(item.contentId, photoItem.mimeType, photoItem.uri, null) );
                    }
                }
            }
        }
        return photoItems;
    }

    /**
     * Dispatches a tap by the class of the tapped view. Null views and views whose content is
     * disabled are ignored. Nothing happens without a parent fragment that is attached to an
     * activity, because every action starts an activity or shows a dialog through them. Text, tag
     * and break views never trigger an action, even when enabled.
     */
    @Override
    public void onContentClick(final BaseContentView view) {
        if(view != null) {
            if(!view.isContentEnabled()) {
                return;
            }
        } else {
            return;
        }

        Context context = view.getContext();
        Fragment fragment = getFragment();
        FragmentActivity activity = fragment == null ? null : fragment.getActivity();
        if(fragment != null && activity != null) {
            if(view.isEnabled() && !(view instanceof TextContentView) && !(view instanceof TagContentView) && !(view instanceof BreakContentView)) {
                // タッチされたviewのタイプによって動作を変える
                if (view instanceof QuatefenPhotoContentView || view instanceof PhotoContentView) {
                    EventData entity = null;
                    // getView stores the row position under vtag_item. Reading it back through
                    // getItem recovers the event; a missing tag or an item that is no longer
                    // present drops the tap.
                    Object tag = view.getTag(R.id.vtag_item);
                    if (tag instanceof Integer) {
                        entity = getItem((int) tag);
                    }
                    if (entity == null) {
                        return;
                    }

                    // The clicked content id picks the viewer's starting page. The first entry
                    // whose photoUri equals the id wins. With an empty id or no match, the
                    // position extra is left out and the viewer uses its own default page.
                    String contentId = view.getContentId();
                    ArrayList<PhotoItem> photoItems = getPhotoItems(entity);
                    Integer position = null;
                    if(!TextUtils.isEmpty(contentId)) {
                        for (int i = 0; i < photoItems.size(); i++) {
                            if (contentId.equals(photoItems.get(i).photoUri)) {
                                position = i;
                                break;
                            }
                        }
                    }

                    // The whole photo list of the event is handed over, not just the tapped photo,
                    // so the viewer can page through all of them.
                    Intent intent = new Intent(context, PhotoViewActivity.class);
                    intent.putExtra("arg_photo_items", photoItems);
                    if (position != null) {
                        intent.putExtra("arg_photo_position", position);
                    }
                    fragment.startActivity(intent);
                } else if (view instanceof WeblinkContentView) {
                    EventData entity = null;
                    Object tag = view.getTag(R.id.vtag_item);
                    if (tag instanceof Integer) {
                        entity = getItem((int) tag);
                    }
                    if (entity != null) {
                        final String contentId = view.getContentId();
                        final EventData eventData = entity;
                        // Finds the content record whose id matches the tapped view; two empty ids
                        // also count as a match. It then reports the click to EventListManager
                        // together with the parsed link item. This reporting happens only when the
                        // event was found, but the link below is opened either way.
                        AppUtils.consumeInto(EventDisplayUtils.getEventContents(context, entity), null, new Consumer<EventContent>() {
                            @Override
                            public void accept(EventContent item) {
                                if(CompareUtils.equalsOrBothEmpty(item.contentId, contentId)) {
                                    WeblinkItem webItem = ContentStorage.loadWeblinkItem(item.value);
                                    EventListManager.getInstance().handleWeblinkClick(eventData, item, webItem);
                                }
                            }
                        });
                    }
                    try {
                        // startActivityIfNeeded returns false when it did not start a new
                        // activity. Throwing here sends that case down the same error-dialog path
                        // as a failure to build or start the intent, since the catch takes any
                        // Throwable.
                        if (!activity.startActivityIfNeeded(((WeblinkContentView) view).createIntent(), -1)) {
                            throw new RuntimeException();
                        }
                    } catch (Throwable ignored) {
                        // エラーダイアログを表示
                        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                                .setTitle(R.string.error)
                                .setMessage(context.getString(R.string.events__error_link_display_failed, ((WeblinkContentView) view).getUrl()))
                                .setPositiveButton(R.string.ok)));
                    }
                } else if (view instanceof QuatefenAttachmentContentView) {
                    // Same position lookup as for photos: without a resolvable event, no download
                    // target can be built, so the tap is dropped.
                    EventData entity = null;
                    Object tag = view.getTag(R.id.vtag_item);
                    if (tag instanceof Integer) {
                        entity = getItem((int) tag);
                    }
                    if (entity == null) {
                        return;
                    }
                    String contentId = view.getContentId();
                    String fileName = ((QuatefenAttachmentContentView) view).getName();
                    final String mimeType = ((QuatefenAttachmentContentView) view).getMimeType();

                    // A progress dialog is shown before the download starts. Each callback below
                    // dismisses it, but only if the activity and fragment are still reachable; the
                    // synchronous catch dismisses it unconditionally.
                    DialogHelper.showDialog(this.fragment.getActivity(), ProgressDialogFragment.newInstanceWithoutText(null));
                    try {
                        // The target file is derived from the calendar id, the event row id and
                        // the content id. Repeated taps on the same attachment therefore reuse one
                        // local file, which lets the downloader report a cached result.
                        final File downloadFile = ContentStorage.getEventResourceFile(context, entity.calendarId, entity.rowId, contentId);
                        // Weak references keep a slow download from holding the screen in memory.
                        // If the activity or fragment has been collected by the time a callback
                        // runs, the callback does nothing at all, including leaving the progress
                        // dialog alone.
                        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(activity);
                        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(fragment);
                        ((QuatefenAttachmentContentView) view).download(context, downloadFile, new FileDownloader.DownloadListenerAdapter() {
                            @Override
                            public void onDownloaded(Uri uri, File downloadedFile) {
                                if(BuildConfigReader.debug) {
                                    Log.d(TAG, String.format("On downloading [ Complete ]: %s", uri.toString()));
                                }

                                FragmentActivity activity = activityRef.get();
                                Fragment fragment = fragmentRef.get();
                                if(activity != null && fragment != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The private file is exposed as a FileProvider content URI
                                    // under the configured authority, and the read grant flag lets
                                    // the receiving viewer app open it with the attachment's MIME
                                    // type.
                                    intent.setDataAndType(FileProvider.getUriForFile(activity, BuildConfigReader.providerAuthorityFile, downloadFile), mimeType);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    try {
                                        // When no app can handle the type,
                                        // ActivityNotFoundException is swallowed. Nothing opens,
                                        // but the progress dialog is still dismissed on the next
                                        // line.
                                        activityRef.get().startActivityIfNeeded(intent, -1);
                                    } catch (ActivityNotFoundException e) {
                                    }
                                    DialogHelper.dismissDialog(activity);
                                }
                            }

                            @Override
                            public void onCached(Uri uri) {
                                if(BuildConfigReader.debug) {
                                    Log.d(TAG, String.format("On downloading [ NotModified ]: %s", uri.toString()));
                                }

                                FragmentActivity activity = activityRef.get();
                                Fragment fragment = fragmentRef.get();
                                if(activity != null && fragment != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(FileProvider.getUriForFile(activity, BuildConfigReader.providerAuthorityFile, downloadFile), mimeType);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    try {
                                        activityRef.get().startActivityIfNeeded(intent, -1);
                                    } catch (ActivityNotFoundException e) {
                                    }
                                    DialogHelper.dismissDialog(activity);
                                }
                            }

                            @Override
                            public void onFailure(Uri uri) {
                                if(BuildConfigReader.debug) {
                                    Log.d(TAG, String.format("On downloading [ Failed ]: %s", uri.toString()));
                                }

                                FragmentActivity activity = activityRef.get();
                                Fragment fragment = fragmentRef.get();
                                if(activity != null && fragment != null) {
                                    showDownloadError(activity, fragment, fileName);
                                    DialogHelper.dismissDialog(activity);
                                }
                            }
                        });
                    } catch (Throwable e) {
                        showDownloadError(activity, fragment, fileName);
                        DialogHelper.dismissDialog(activity);
                    }
                } else {
                    // Any other enabled content view type is only logged, and only in debug
                    // builds.
                    if(BuildConfigReader.debug) {
                        Log.d(TAG, "onContentClick by unsupported content.");
                    }
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Scale applied to the event icon and to photo content views. Values below 1 shrink the icon,
     * for example 0.5 with a 40 px icon dimension gives 20 px; any value of 1 or more leaves the
     * icon at its full dimension.
     */
    protected float getImageScale() {
        return 1f;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it carries a ViewHolder. Anything else, including a
        // first call with no view, inflates a fresh row, with no parent, and caches its child
        // views.
        if(convertView == null || !(convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder)) {
            convertView = getInflater().inflate(R.layout.item_event_detail_body, null, false);
            ViewHolder holder = new ViewHolder();
            holder.dateRow = (TableRow) convertView.findViewById(R.id.tr_date);
            holder.repeatRow = (TableRow) convertView.findViewById(R.id.tr_repeat);
            holder.notifyRow = (TableRow) convertView.findViewById(R.id.tr_notify);
            holder.statusRow = (TableRow) convertView.findViewById(R.id.tr_status);
            holder.locationRow = (TableRow) convertView.findViewById(R.id.tr_location);
            holder.timezoneRow = (TableRow) convertView.findViewById(R.id.tr_timezone);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon_view);
            holder.titleView = (JTextView) convertView.findViewById(R.id.title);
            holder.countdownView = (JTextView) convertView.findViewById(R.id.countdown);
            holder.dateView = (JTextView) convertView.findViewById(R.id.date);
            holder.repeatRuleView = (JTextView) convertView.findViewById(R.id.repeat_rule);
            holder.statusView = (JTextView) convertView.findViewById(R.id.status);
            holder.locationView = (JTextView) convertView.findViewById(R.id.location);
            holder.timezoneView = (JTextView) convertView.findViewById(R.id.timezone);
            holder.contentView = (JTextView) convertView.findViewById(R.id.content);
            holder.titleContainer = (LinearLayout) convertView.findViewById(R.id.title_container);
            holder.titleBorder = (BorderView) convertView.findViewById(R.id.title_border);
            holder.notifyContainer = (LinearLayout) convertView.findViewById(R.id.notify_container);
            holder.tagsContainer = (LinearLayout) convertView.findViewById(R.id.tags_container);
            holder.tagsContainerRelative = (RelativeLayout) convertView.findViewById(R.id.tags_container_relative);
            holder.contentsContainer = (LinearLayout) convertView.findViewById(R.id.contents_container);
            convertView.setTag(R.id.vtag_view_holder, holder);
        }

        Context context = getContext();
        EventData item = getItem(position);
        float imageScale = getImageScale();
        EventKind kind = EventKind.valueOfSelf(item == null ? null : item.kind);

        // Fast path: when the recycled row already shows an item equal to this one, the adapter
        // skips rebinding and only rescales and recolors. An updated item that still equals the
        // old one therefore keeps its previous content on screen.
        if(item != null && item.equals(convertView.getTag(R.id.vtag_item))) {
            ContentViewBinder.scaleView(convertView);
            setTitleColor((ViewHolder) convertView.getTag(R.id.vtag_view_holder), getTitleColor(item));
            setCountdownColor((ViewHolder) convertView.getTag(R.id.vtag_view_holder), getTitleColor(item));
            return convertView;
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag(R.id.vtag_view_holder);

            // アイコン表示
            if(holder.iconView != null) {
                EventDisplayUtils.DisplayInfo di = item == null ? null : EventDisplayUtils.getDisplayInfo(item);

                holder.iconView.setClickable(false);
                holder.iconView.setFocusable(false);
                // The icon is hidden when there is no display info, or when it has neither an icon
                // nor a mark.
                final boolean isHideIcon = di == null || (di.icon == null && di.mark == null);
                holder.iconView.setVisibility(isHideIcon ? View.GONE : View.VISIBLE);
                if(!isHideIcon) {
                    EventMark mark = di.mark;
                    EventIcon icon = di.icon;

                    // These tags record which mark and icon the view currently expects. The
                    // asynchronous callbacks compare against them, so a late load for an item that
                    // has since been recycled out of this view is ignored.
                    holder.iconView.setTag(R.id.vtag_mark, mark);
                    holder.iconView.setTag(R.id.vtag_icon, icon);

                    final WeakReference<ImageView> iconRef = new WeakReference<ImageView>(holder.iconView);
                    // Diary events get a null title reference, so the fallback below never writes
                    // the no-title text into a diary title, which matches the title rule further
                    // down.
                    final WeakReference<JTextView> titleRef = new WeakReference<JTextView>(EventKind.DIARY.equals(kind) ? null : holder.titleView);
                    Drawable d = EventDrawables.buildEventMarkFlatDrawable(getContext(), null, null, mark, icon, new EventIconDrawable.IconListener() {
                        @Override
                        public void onMarkLoaded(EventMark mark, boolean cached) {
                            // Reports with cached set to true are ignored. Only a non-cached
                            // report that still matches the view's current mark leads to the
                            // fallback.
                            if(cached) {
                                return;
                            }
                            ImageView iconView = iconRef.get();
                            if(iconView == null) {
                                return;
                            }
                            // 表示中と異なる場合は何もしない
                            if(!CompareUtils.objectsEqual(mark, iconView.getTag(R.id.vtag_mark))) {
                                return;
                            }
                            showFallbackTitle();
                        }

                        @Override
                        public void onIconLoaded(EventIcon icon, boolean cached) {
                            if(cached) {
                                return;
                            }
                            ImageView iconView = iconRef.get();
                            if(iconView == null) {
                                return;
                            }
                            // 表示中と異なる場合は何もしない
                            if(!CompareUtils.objectsEqual(icon, iconView.getTag(R.id.vtag_icon))) {
                                return;
                            }
                            showFallbackTitle();
                        }

                        // Hides the icon and, for non-diary rows whose title is still empty, shows
                        // the no-title text instead, so the header does not end up blank.
                        private void showFallbackTitle() {
                            ImageView iconView = iconRef.get();
                            if(iconView != null) {
                                iconView.setVisibility(View.GONE);
                            }
                            JTextView titleTextView = titleRef.get();
                            if(titleTextView != null && TextUtils.isEmpty(titleTextView.getText())) {
                                titleTextView.setText(R.string.no_title);
                                titleTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    holder.iconView.setImageDrawable(d);
                } else {
                    holder.iconView.setImageDrawable(null);
                }
                // Size comes from the event_icon dimension and is reduced only when the scale is
                // below 1.
                Resources res = context.getResources();
                float iconSize = res.getDimension(R.dimen.event_icon);
                ViewGroup.LayoutParams lp = holder.iconView.getLayoutParams();
                if(imageScale >= 1f) {
                    lp.width = Math.round(iconSize);
                    lp.height = Math.round(iconSize);
                } else {
                    lp.width = Math.round(iconSize * imageScale);
                    lp.height = Math.round(iconSize * imageScale);
                }
                holder.iconView.setLayoutParams(lp);
            }

            // タイトル表示
            if(holder.titleView != null) {
                // For non-diary events, an empty title is replaced by the no-title text only when
                // the icon is hidden, so each such row shows at least an icon or a title. A diary
                // row can show neither, which then hides the whole title container below.
                String title = item == null ? null : item.title;
                if(!EventKind.DIARY.equals(kind)) {
                    if (TextUtils.isEmpty(title) && holder.iconView.getVisibility() != View.VISIBLE) {
                        title = getContext().getString(R.string.no_title);
                    }
                }
                holder.titleView.setVisibility(TextUtils.isEmpty(title)? View.GONE : View.VISIBLE);
                holder.titleView.setText(TextUtils.isEmpty(title)? "" : title);
            }
            if(holder.titleContainer != null || holder.titleBorder != null) {
                // The header container and its border are shown only when either the icon or the
                // title ended up visible.
                boolean isShowTitle = (holder.iconView != null && holder.iconView.getVisibility() == View.VISIBLE) ||
                        (holder.titleView != null && holder.titleView.getVisibility() == View.VISIBLE);

                if(holder.titleContainer != null) {
                    holder.titleContainer.setVisibility(isShowTitle? View.VISIBLE : View.GONE);
                }
                if(holder.titleBorder != null) {
                    holder.titleBorder.setVisibility(isShowTitle? View.VISIBLE : View.GONE);
                }
            }

            // カウントダウン表示（イベント詳細）
            long now = System.currentTimeMillis();
            // The current time is captured once per bind and passed both as milliseconds and as a
            // system-zone date time. The countdown is built only for items that have optional
            // data, with the counter color looked up by name from the theme.
            TzDateTime nowtime = new TzDateTime(TzDateTime.getSystemZoneId());
            if(item != null && EventDisplayUtils.hasOptionalData(item)) {
                CalendarColorSet calendarColors = ThemeManager.getInstance().getTheme();
                CharSequence relativeLabel = DateTimeUtil.buildRelativeLabel(context,
                        30.0f,
                        item.beginMillis, item.beginDay, item.beginMinute,
                        item.endMillis, item.endDay, item.endMinute,
                        item.counterAgo, calendarColors.getColorByName(item.counterColor), now, nowtime);
                // An empty relative label means there is nothing to count down, so the view is
                // hidden rather than left blank.
                if (TextUtils.isEmpty(relativeLabel)) {
                    holder.countdownView.setVisibility(View.GONE);
                } else {
                    holder.countdownView.setText(relativeLabel);
                    holder.countdownView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.countdownView.setVisibility(View.GONE);
            }

            // 日付セクション
            boolean hasBeginDate = item != null && item.beginMillis != null;
            // An end date counts only when both repeatUntil and endMillis are set. The date row is
            // shown when either a begin or an end date exists.
            boolean hasEndDate = item != null && item.repeatUntil != null && item.endMillis != null;
            boolean hasDate = hasBeginDate || hasEndDate;
            if(holder.dateRow != null) {
                holder.dateRow.setVisibility(hasDate? View.VISIBLE : View.GONE);
            }
            if(holder.dateView != null) {
                // The day values are always passed to the formatter, but start or end minutes and
                // zones are passed only when the matching flag is true and stay null otherwise.
                Integer startMinute = null;
                String startTimeZone = null;
                Integer endMinute = null;
                String endTimeZone = null;
                if (hasBeginDate) {
                    TzDateTime startTzTime = new TzDateTime();
                    startTzTime.setMillis(item.beginMillis);
                    startMinute = item.beginMinute;
                    startTimeZone = item.startTimeZone;
                }
                if (hasEndDate) {
                    TzDateTime endTzTime = new TzDateTime();
                    endTzTime.setMillis(item.endMillis);
                    endMinute = item.endMinute;
                    endTimeZone = item.endTimeZone;
                }
                CharSequence dateTimeLabel = DateTimeUtil.formatEventTimeRangeSimple(context,
                        item.beginDay, startMinute, startTimeZone,
                        item.endDay, endMinute, endTimeZone,
                        context.getString(R.string.month_char), context.getString(R.string.day_char),
                        item.kind, false);
                holder.dateView.setText(dateTimeLabel);
            }

            // 繰り返し表示
            boolean hasRepeatRule = item != null &&
                    !TextUtils.isEmpty(item.recurrenceRule) &&
                    item.repeatStart != null &&
                    !TextUtils.isEmpty(item.startTimeZone);
            // A repeat rule is shown only when the rule text, repeatStart and the start time zone
            // are all present; otherwise the row is hidden and the label set to empty.
            if(holder.repeatRow != null) {
                holder.repeatRow.setVisibility(hasRepeatRule? View.VISIBLE : View.GONE);
            }
            if(holder.repeatRuleView != null) {
                String repeatRuleLabel = !hasRepeatRule? "" : RepeatDescriber.describeRepeatRule(
                        context,
                        item.calendarScale,
                        item.recurrenceRule,
                        item.repeatStart,
                        item.startTimeZone);
                holder.repeatRuleView.setText(repeatRuleLabel);
            }

            // 通知表示
            List<EventReminder> reminders = EventDisplayUtils.getEventReminders(getContext(), item);
            boolean hasReminder = reminders != null && !reminders.isEmpty();
            if(holder.notifyRow != null) {
                holder.notifyRow.setVisibility(hasReminder? View.VISIBLE : View.GONE);
            }
            if(holder.notifyContainer != null) {
                // A recycled row still holds the reminder views of its previous item, so they are
                // cleared before any new ones are added.
                holder.notifyContainer.removeAllViews();

                if(hasReminder) {
                    Float notifySize = null;
                    // Each generated reminder line copies the pixel text size of the caption so
                    // both match. If the layout has no caption, the lines keep JTextView's default
                    // size.
                    if(convertView.findViewById(R.id.notify_caption) != null) {
                        notifySize = ((TextView) convertView.findViewById(R.id.notify_caption)).getTextSize();
                    }

                    for (EventReminder notify : reminders) {
                        JTextView notifyView = new JTextView(context);
                        if(notifySize != null) {
                            notifyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, notifySize);
                        }
                        // One line per reminder, showing its minutes value formatted as a
                        // duration, added in the order the list returns them.
                        notifyView.setText(DateTimeUtil.formatDuration(context, notify.minutes));
                        holder.notifyContainer.addView(notifyView);
                    }
                    ContentViewBinder.scaleView(holder.notifyContainer);
                }
            }

            // 完了ステータス表示
            boolean isCompleted = (item != null && item.complete);
            // The completed text is set only for completed items; otherwise both the row and its
            // text are cleared.
            if(holder.statusRow != null) {
                holder.statusRow.setVisibility(isCompleted? View.VISIBLE : View.GONE);
            }
            if(holder.statusView != null) {
                holder.statusView.setText(isCompleted? getContext().getString(R.string.completed) : "");
            }

            // 場所情報表示
            boolean hasLocation = item != null && !TextUtils.isEmpty(item.location);
            if(holder.locationRow != null) {
                holder.locationRow.setVisibility(hasLocation? View.VISIBLE : View.GONE);
            }
            if(holder.locationView != null) {
                // Special characters in the location are encoded before it is displayed.
                String location = StringUtils.encodeSpecialChars(hasLocation ? item.location : "");
                holder.locationView.setText(location);
                // Only when the maps package named here is installed, default auto-linking is
                // turned off and the pattern, which matches the entire text, turns a one-line
                // location into a single link. Its URL is the geo: prefix followed by that text.
                if (AppUtils.isAppInstalled(getContext(), "com.google.android.apps.maps")) {
                    holder.locationView.setAutoLinkMask(0); // 既定のリンクを無効化
                    Pattern pattern = Pattern.compile("^.*$"); // 有効化するリンク
                    Linkify.addLinks(holder.locationView, pattern, "geo:0,0?q=");
                }
            }

            // タイムゾーン表示
            String timezone = item != null && (item.startOffset != null || item.endOffset != null)
                    ? item.startOffset != null ? item.startTimeZone : item.endTimeZone
                    : null;
            // The zone is the start zone when a start offset exists, otherwise the end zone when
            // an end offset exists, otherwise null. The row is shown only for a non-empty zone
            // that differs, ignoring case, from the account's default zone.
            boolean hasTimezone = !TextUtils.isEmpty(timezone) && !timezone.equalsIgnoreCase(AuthManager.getInstance().getDefaultTimeZoneId());
            if(holder.timezoneRow != null) {
                holder.timezoneRow.setVisibility(hasTimezone? View.VISIBLE : View.GONE);
            }
            if(holder.timezoneView != null) {
                AuthManager authManager = AuthManager.getInstance();
                // The text is built even when the row is hidden, falling back to the default zone.
                // It shows the display name, then on a new line the offset text and the zone id in
                // parentheses.
                String defaultZone = TextUtils.isEmpty(timezone) ? authManager.getDefaultTimeZoneId() : timezone;
                String timeZoneStr = authManager.getDisplayName(defaultZone) + "\n"
                        + authManager.getOffsetText(defaultZone) + " (" + defaultZone + ")";
                holder.timezoneView.setText(timeZoneStr);
            }

            // 説明文表示
            boolean hasDescription = item != null && !TextUtils.isEmpty(item.summary);
            if(holder.contentView != null) {
                // The auto-link mask is set before setText because TextView applies it when the
                // text is set; links of every kind in the description become tappable.
                holder.contentView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
                holder.contentView.setAutoLinkMask(Linkify.ALL);
                holder.contentView.setText(hasDescription? item.summary : "");
            }

            // コンテンツ表示（タグ・コンテンツ部品）
            LinearLayout tagsContainer = holder.tagsContainer;
            if(tagsContainer != null) {
                RelativeLayout tagsContainerRelative = holder.tagsContainerRelative;
                tagsContainer.removeAllViews();
                // Both tag containers are cleared on every bind, since only one of them is used
                // for a given layout mode.
                tagsContainerRelative.removeAllViews();

                List<EventTag> tags = EventDisplayUtils.getEventTags(getContext(), item);
                if(tags != null) {
                    // タグから表示
                    for (final EventTag tag : tags) {
                        BaseContentView tv = ContentViewFactory.createEventTagView(context, true, null, tag);
                        // In wide layout, tags flow in the relative container, laid out against
                        // the parent's current width. Otherwise they stack in the linear
                        // container. Tag views get no click listener, and onContentClick ignores
                        // them anyway.
                        if (isWideLayout()) {
                            // 横ならべタグの場合
                            tagsContainerRelative.setVisibility(View.VISIBLE);
                            TagContentView.layoutTag(context, tagsContainerRelative, parent.getWidth(), (TagContentView) tv);
                            tagsContainer.setVisibility(View.GONE);
                        } else {
                            tagsContainer.setVisibility(View.VISIBLE);
                            BaseContentView.appendContentView(context, tagsContainer, tv);
                            tagsContainerRelative.setVisibility(View.GONE);
                        }
                        tv.setTag(R.id.vtag_content_data, tag);
                        tv.setContentId(ContentViewFactory.getDefaultString());
                    }
                }
            }

            // 部品
            LinearLayout contentsContainer = holder.contentsContainer;
            if(contentsContainer != null) {
                // Content views are rebuilt on every full bind, because the recycled row still
                // holds the previous item's views.
                contentsContainer.removeAllViews();

                List<EventContent> contents = EventDisplayUtils.getEventContents(getContext(), item);
                if(contents != null) {
                    for (EventContent content : contents) {
                        BaseContentView ttv = ContentViewFactory.createEventContentViewFor(context, true, item, content);
                        // Only the two photo view types take the image scale, so they shrink along
                        // with the icon.
                        if (ttv instanceof QuatefenPhotoContentView) {
                            ((QuatefenPhotoContentView) ttv).setImageScale(imageScale);
                        } else if (ttv instanceof PhotoContentView) {
                            ((PhotoContentView) ttv).setImageScale(imageScale);
                        }

                        // 項目を追加する
                        BaseContentView.appendContentView(context, contentsContainer, ttv);
                        // Content taps are wired only in the narrow layout; in wide layout this
                        // adapter never receives them.
                        if (!isWideLayout()) {
                            ttv.setOnContentClickListener(this);
                        }
                        // The position stored here is what onContentClick passes to getItem, and
                        // the content id is what it matches against photos and links.
                        ttv.setTag(R.id.vtag_item, position);
                        ttv.setTag(R.id.vtag_content_data, content);
                        ttv.setContentId(content.contentId);
                    }
                }
            }

            // 付加情報をバインド
            convertView.setTag(R.id.vtag_item, item);
            // The subclass hook runs after the item tag is set and before the final scaling, so
            // any views it adds or changes are scaled as well.
            bindExtraViews(position, convertView, holder, item);

            // Scaling runs last on the full row so that every view added above is resized
            // together.
            ContentViewBinder.scaleView(convertView);
        }
        // Colors are applied after the full bind as well; the fast path above applies the same two
        // colors before it returns.
        setTitleColor((ViewHolder) convertView.getTag(R.id.vtag_view_holder), getTitleColor(item));
        setCountdownColor((ViewHolder) convertView.getTag(R.id.vtag_view_holder), getTitleColor(item));
        return convertView;
    }

    /** アイテムをバインドします。 */
    protected void bindExtraViews(int position, View convertView, ViewHolder holder, EventData item) {
    }

    /**
     * The default narrow layout stacks tags vertically and enables content taps; subclasses return
     * true to switch both.
     */
    protected boolean isWideLayout() {
        return false;
    }

    /**
     * Final so subclasses cannot replace it; onContentClick reads it on every tap rather than
     * caching it.
     */
    public final Fragment getFragment() {
        return fragment;
    }

    /**
     * Passing null disables all content actions until a fragment is set again.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
