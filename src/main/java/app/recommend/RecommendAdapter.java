/*
 * Binds recommendation items into list rows. Each row uses one of nine layouts, chosen per
 * position from the item's JSON display fields, and gets title, text, image, link and
 * copy-to-calendar controls. Items that are not EventBase get a bare MIDDLE row. getView drives
 * each row: getItemType picks the layout, bindContent fills text and image through setStyledText
 * and setTextOrHide, and bindLinkButton and bindCopyButton wire buttons that launch a URI or an
 * event editor and report through trackClick. resolveStyle supplies colors; it switches to a black
 * preset theme when the settings item carries one fixed id, and applyTheme follows the same rule.
 * The list forms a single section with one header, and row clicks go to the adapter given to
 * setAdapter when it implements ColorCallback.
 */
package app.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.ViewContent;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.photo.PhotoViewActivity;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import app.theme.ColorSetRegistry;
import app.theme.CalendarColorSet;
import app.theme.PresetTheme;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.content.PhotoItem2;
import app.analytics.FlurryTracker;
import app.icon.SelectorIconDrawable;
import app.filedownload.FileUtil;
import app.prefs.GeneralPreferences;
import app.astro.CalendarColors;
import app.eventlist.ContentViewFactory;
import app.agenda.event.EventBase;
import app.agenda.event.WeatherNewsEvent;
import app.listing.SectionAdapter;
import app.paging2.AdapterHolder;
import app.paging2.ColorCallback;
import app.paging2.ScrollableSectionIndexer;

import agreement.ContentStorage;
import agreement.ContentViewBinder;
import agreement.SectionViews;
import agreement.AppUtils;

import calendar.model.EventKind;

import app.util.LocaleUtils;
import app.util.StringUtils;
import app.util.TzDateTime;

import db.ColorSetType;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * おすすめ
 *
 */
public abstract class RecommendAdapter extends ListBaseAdapter<Object> implements AdapterHolder, SectionAdapter, ScrollableSectionIndexer, View.OnClickListener {

    private static final String TAG = RecommendAdapter.class.getSimpleName();

    /**
     * Row kinds, each tied to a layout resource; the ordinal doubles as the Android view type, so
     * getViewTypeCount returns the number of constants (nine). Reordering or adding constants
     * changes those view-type numbers. WEATHER and WEATHER_DETAIL share one layout, and RIO reuses
     * the small layout.
     */
    enum ItemType {
        SMALL(R.layout.item_list_recommend_small),
        MIDDLE(R.layout.item_list_recommend_middle),
        LARGE(R.layout.item_list_recommend_large),
        IMAGE(R.layout.item_list_recommend_image),
        DETAIL(R.layout.item_list_recommend_detail),
        SECTION(R.layout.item_list_section),
        WEATHER(R.layout.item_list_weather_detail),
        WEATHER_DETAIL(R.layout.item_list_weather_detail),
        RIO(R.layout.item_list_recommend_small),
        ;

        private final int layoutId;

        ItemType(int layoutId) {
            this.layoutId = layoutId;
        }

        public int getLayoutId() {
            return layoutId;
        }
    }

    /** データあり */
    private boolean hasData = false;

    /** ロード中 */
    private boolean loading = false;

    /**
     * Item whose id decides the theme in resolveStyle and applyTheme; null means the global theme
     * controller is used.
     */
    protected EventBase settings = null;

    /**
     * Text shown in the single section header by getHeaderView.
     */
    private String sectionTitle = null;
    /**
     * Outer adapter that receives row clicks in onClick when it implements ColorCallback; null
     * until setAdapter is called.
     */
    private BaseAdapter adapter = null;
    private Fragment fragment = null;

    /**
     * コンテキストを指定して初期化する
     * @param context コンテキスト
     */
    public RecommendAdapter(Context context) {
        super(context);

        // Default section title. setSectionTitle replaces it, and the new title is used the next
        // time getHeaderView runs.
        this.sectionTitle = context.getString(R.string.todays_recommended);
    }

    /**
     * ２日付の差を算出する
     * @param cal1 日付1
     * @param cal2 日付2
     * @return 日付の差
     */
    private int daysBetween(Calendar cal1, Calendar cal2){
        // Both calendars are truncated to midnight in place, so the caller's Calendar objects are
        // changed; bindContent passes clones or the local "end" calendar, which it does not reuse
        // afterwards.
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);

        // スタート時刻をミリ秒で取得
        long startTime = cal1.getTimeInMillis();

        // 終了時刻をミリ秒で取得
        long endTime = cal2.getTimeInMillis();

        // 時刻の差をミリ秒で算出
        long diffTime = startTime - endTime;

        // ミリ秒日に変換
        return (int) Math.round(diffTime / (double) DateUtils.DAY_IN_MILLIS);
    }

    /**
     * 当該Activityのスタイルを返す
     * @return スタイル
     */
    private ThemeController resolveStyle() {
        // Only the settings item with this exact id gets the black preset theme; all other items,
        // and a null settings item, use the global ThemeManager controller.
        EventBase eventBase = settings;
        if (eventBase != null && eventBase.hasMatchingId("571dd220e4b0697c1147bf22")) {
            // 指定アイテムでは黒のプリセットテーマを使う
            return new PresetTheme(getContext(), ColorSetRegistry.getInstance().findEntry(ColorSetType.PRESET, "black"));
        }
        return ThemeManager.getInstance().getController();
    }

    /**
     * Viewにスタイルを適用する
     * @param view View
     */
    protected void applyTheme(View view) {
        EventBase eventBase = settings;
        // Same id test as resolveStyle, so the scaling spec and the colors from getColorScheme
        // stay in step. The preset passed here is built from getColorScheme, which for this id
        // already resolves to the black preset.
        if (eventBase != null && eventBase.hasMatchingId("571dd220e4b0697c1147bf22")) {
            ContentViewBinder.scaleViewWithSpec(view, new PresetTheme(view.getContext(), getColorScheme()));
        } else {
            ContentViewBinder.scaleView(view);
        }
    }

    @Override
    public View getHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
        // Recycles convertView when the list supplies one; only a first call inflates the section
        // layout.
        if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getLayoutResId(), null);
        }
        TextView title;
        // A null check guards layouts that lack a section_title view; the header is still themed.
        if ((title = (TextView) convertView.findViewById(R.id.section_title)) != null) {
            title.setText(sectionTitle);
        }
        applyTheme(convertView);
        return convertView;
    }

    protected ItemType getItemType(int position) {
        // MIDDLE is the fallback for non-EventBase items and for any dispSize value other than
        // large, small or detail. This method only ever returns IMAGE, LARGE, SMALL, DETAIL or
        // MIDDLE.
        ItemType ret = ItemType.MIDDLE;
        Object obj = getItem(position);
        if (!(obj instanceof EventBase)) {
            return ret;
        }
        EventBase event = (EventBase)obj;

        JsonNode json = event.getNode();
        String style = StringUtils.getString(json, "dispType");
        String type = StringUtils.getString(json, "dispSize");

        // dispType "2" wins over dispSize, so {"dispType":"2","dispSize":"large"} becomes IMAGE.
        // Otherwise dispSize is compared ignoring case, so "Large" becomes LARGE.
        if ("2".equalsIgnoreCase(style)) {
            ret = ItemType.IMAGE;
        } else {
            if ("large".equalsIgnoreCase(type)) {
                ret = ItemType.LARGE;
            } else if ("small".equalsIgnoreCase(type)) {
                ret = ItemType.SMALL;
            } else if ("detail".equalsIgnoreCase(type)) {
                ret = ItemType.DETAIL;
            }
        }
        return ret;
    }

    /**
     * 改行を除去する
     *
     * 改行文字を空白に置換する
     *
     * @param text　対象の文字列
     * @return 処理結果
     */
    protected String flattenNewlines(String text) {
        // Null and empty strings are returned unchanged, so callers may pass missing fields.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.replace("\n", " ");
    }

    /**
     * Sends one analytics event with dataModel, calendarId, cid and eventId pairs. The ids are
     * empty strings unless the provider branch fills them.
     */
    protected void trackClick(String actionLabel, EventBase item) {
        // Any Throwable, including a null item or a broken JSON shape, is swallowed so analytics
        // can never break the click that triggered it.
        try {
            String dataModel = item.provider;
            String calendarId = "";
            String cid = "";
            String eventId = "";
            if (dataModel != null) {
                // "eventCalendar" items read calendar.calendarId and calendar.CID and the nested
                // calendar.event.id. "platformCalendar" reads the lowercase calendar.id and
                // calendar.cid instead. Null nodes on the way are carried through as null to
                // StringUtils.getString.
                if (dataModel.equals("eventCalendar")) {
                    JsonNode jsonNode = item.getNode();
                    JsonNode calNode = jsonNode == null ? null : jsonNode.get("calendar");
                    JsonNode eventNode = calNode == null ? null : calNode.get("event");

                    calendarId = StringUtils.getString(calNode, "calendarId");
                    cid = StringUtils.getString(calNode, "CID");
                    eventId = StringUtils.getString(eventNode, "id");
                } else if (dataModel.equals("platformCalendar")) {
                    JsonNode jsonNode = item.getNode();
                    JsonNode calNode = jsonNode == null ? null : jsonNode.get("calendar");
                    JsonNode eventNode = calNode == null ? null : calNode.get("event");

                    calendarId = StringUtils.getString(calNode, "id");
                    cid = StringUtils.getString(calNode, "cid");
                    eventId = StringUtils.getString(eventNode, "id");
                } else {
                    // Any other provider maps groupName, tagLine and dataSource to the three ids.
                    // WeatherNewsEvent items keep all three empty.
                    if (item instanceof WeatherNewsEvent) {
                        // 天気ニュースはIDを送らない
                    } else {
                        calendarId = item.groupName;
                        cid = item.tagLine;
                        eventId = item.dataSource;
                    }
                }
            }

            FlurryTracker.getInstance().sendEventWithKeyValues(actionLabel, new String[]{"dataModel", dataModel}, new String[]{"calendarId", calendarId}, new String[]{"cid", cid}, new String[]{"eventId", eventId});
        } catch (Throwable t) {
            //Nop.
        }
    }

    /**
     * コピーボタンを設定する
     * @param view コピーボタン
     * @param positon 位置
     * @param item アイテム
     */
    protected void bindCopyButton(JButton view, int positon, final EventBase item) {
        // Nothing happens if the button is missing from the layout. With a null item or provider,
        // or an empty category, the button's visibility is left as inflated.
        if (view != null) {
            if (item == null || item.provider == null) {
            } else if (item.active) {
                view.setVisibility(View.INVISIBLE);
            } else {
                String type = item.getCategory();
                String title = item.getCode();
                if (TextUtils.isEmpty(type)) {
                } else {
                    if (TextUtils.isEmpty(title)) {
                        title = getContext().getString(R.string.content_type_weblink);
                    }
                    view.setTag(R.id.vtag_item, item);
                    view.setVisibility(View.VISIBLE);
                    // The listener holds the adapter only weakly, so a clicked button never keeps
                    // a discarded adapter alive. Once the adapter is collected, clicks do nothing.
                    final WeakReference<RecommendAdapter> adapterRef = new WeakReference<>(this);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RecommendAdapter adapter = adapterRef.get();
                            if (adapter == null) {
                                return;
                            }

                            // The editor is only launched from an Activity context because
                            // startActivityForResult needs one; the click is still tracked in any
                            // case.
                            if (v.getContext() instanceof Activity) {
                                Object tag = v.getTag(R.id.vtag_item);
                                if (tag instanceof EventBase) {
                                    ViewEvent viewEvent = new ViewEvent();
                                    viewEvent.title = item.sourceName;
                                    viewEvent.summary = item.text;
                                    viewEvent.location = item.detail;
                                    // Start day and zone are always copied when startMillis
                                    // exists, but the minute of day only for non-repeating items.
                                    // For example, 09:30 gives 9 * 60 + 30 = 570.
                                    if (item.startMillis != null) {
                                        TzDateTime start = new TzDateTime(item.timeZone);
                                        start.setMillis(item.startMillis);
                                        viewEvent.beginDay = start.getJulianDay();
                                        viewEvent.beginTz = item.timeZone;
                                        if (!item.repeating) {
                                            viewEvent.beginMin = start.hour * 60 + start.minute;
                                        }
                                    }
                                    // End time follows the same pattern: the minute of day is
                                    // skipped for multi-day items, leaving only the end day and
                                    // zone.
                                    if (item.endMillis != null) {
                                        TzDateTime end = new TzDateTime(item.timeZone);
                                        end.setMillis((item.endMillis));
                                        viewEvent.endDay = end.getJulianDay();
                                        viewEvent.endTz = item.timeZone;
                                        if (!item.multiDay) {
                                            viewEvent.endMin = end.hour * 60 + end.minute;
                                        }
                                    }
                                    if (!TextUtils.isEmpty(item.getShortLabel())) {
                                        ArrayList<ViewContent> contents = new ArrayList<>();
                                        ViewContent viewContent = new ViewContent(PhotoItem2.TYPE);
                                        PhotoItem2 photoContent = new PhotoItem2();
                                        photoContent.uri = item.getShortLabel();
                                        // The file name for MIME detection comes from the image
                                        // URL: the query is cut off and then everything before the
                                        // last slash. For example, "img/photo.jpg?w=200" becomes
                                        // "img/photo.jpg" and then "/photo.jpg", whose extension
                                        // "jpg" is looked up.
                                        String path = item.getShortLabel();
                                        if (path.indexOf('?') >= 0) {
                                            path = path.substring(0, path.indexOf('?'));
                                        }
                                        if (path.indexOf('/') >= 0) {
                                            path = path.substring(path.lastIndexOf('/'));
                                        }
                                        photoContent.mimeType = FileUtil.getMimeTypeFromExtension(FileUtil.getPathExtension(path, false, ""));
                                        // MIMEタイプが判明した場合のみ画像を添付する
                                        if (!TextUtils.isEmpty(photoContent.mimeType)) {
                                            viewContent.contentId = ContentViewFactory.getDefaultString();
                                            viewContent.value = ContentStorage.serializePhotoItem2(photoContent);
                                            contents.add(viewContent);
                                            viewEvent.contents = contents;
                                        }
                                    }
                                    //イベント登録
                                    CalendarId calendarId = GeneralPreferences.getInstance().getMainCalendarId();
                                    Activity activity = (Activity) v.getContext();
                                    Intent intent = new Intent(activity, EventEditActivity.class);
                                    intent.putExtra("service_type", "quatefen");
                                    intent.putExtra("calendar_id", calendarId);
                                    intent.putExtra("arg_event_kind", EventKind.SCHEDULE.value());
                                    intent.putExtra("arg_event_base", viewEvent);
                                    activity.startActivityForResult(intent, 31);
                                }
                            }

                            trackClick("click_recommend_second_copy", item);
                        }
                    });
                }
            }
        }
    }

    /**
     * @deprecated 廃止予定
     */
    @Deprecated
    protected void bindImage(ImageView view, final EventBase item) {
        // Precondition: item is non-null. An empty display URL clears any listener left from
        // earlier binding, so the image is not clickable.
        String dispUrl = item.getShortLabel();
        if (TextUtils.isEmpty(dispUrl)) {
            view.setOnClickListener(null);
        } else {
            final WeakReference<RecommendAdapter> adapterRef = new WeakReference<>(this);
            // The URL travels in the view tag rather than through the closure, and the click
            // handler rechecks that the tag is a String before opening the photo viewer with that
            // single image.
            view.setTag(R.id.vtag_item, dispUrl);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecommendAdapter adapter = adapterRef.get();
                    if (adapter == null) {
                        return;
                    }

                    if (v.getContext() instanceof Activity) {
                        Object tag = v.getTag(R.id.vtag_item);
                        if (tag instanceof String) {
                            ArrayList<PhotoItem> photoItems = new ArrayList<>();
                            photoItems.add(new PhotoItem((String) tag, null, (String) tag, null));
                            // 画像閲覧画面を表示します。
                            Intent intent = new Intent(v.getContext(), PhotoViewActivity.class);
                            intent.putExtra("arg_photo_items", photoItems);
                            v.getContext().startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * リンクボタンを設定する
     * @param view リンクボタン
     * @param positon 位置
     * @param item アイテム
     */
    protected void bindLinkButton(JButton view, int positon, final EventBase item) {
        if (view != null) {
            // Shows the button only when the item has a provider and a non-empty category. The
            // category is stored as the tag and later launched as a URI, while the code, or a
            // generic web-link label when empty, becomes the button text.
            if (item == null || item.provider == null) {
            } else {
                String type = item.getCategory();
                String code = item.getCode();
                if (TextUtils.isEmpty(type)) {
                } else {
                    String title = code;
                    if (TextUtils.isEmpty(code)) {
                        title = getContext().getString(R.string.content_type_weblink);
                    }
                    final WeakReference<RecommendAdapter> adapterRef = new WeakReference<>(this);
                    view.setVisibility(View.VISIBLE);
                    view.setText(title);
                    view.setTag(R.id.vtag_item, type);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RecommendAdapter adapter = adapterRef.get();
                            if (adapter == null) {
                                return;
                            }

                            if (v.getContext() instanceof Activity) {
                                Object tag = v.getTag(R.id.vtag_item);
                                // The tag set above is the category string; a tag of any other
                                // type is ignored. The link click is tracked even when no Activity
                                // is available.
                                if (tag instanceof String) {
                                    AppUtils.launchUri((Activity) v.getContext(), (String) tag);
                                }
                            }

                            trackClick("click_recommend_second_link", item);
                        }
                    });
                }
            }
        }
    }

    /**
     * コンテントバインド
     * @param itemView View
     * @param event EventBase
     * @param type ItemType
     */
    protected void bindContent(View itemView, EventBase event, ItemType type) {
        // Finished items show their description in place of the title line in larger rows. In
        // SMALL and RIO rows, being finished suppresses the bottom text.
        boolean skipDetail = event.isFinished();
        String rawTitle = event.getTitle();
        String rawDescription = event.getDetail();
        String rawSubtitle = event.getPlace();
        String rawPublicText = event.getSourceName();
        String rawShortDescription = event.getText();
        String rawRecommendComment = event.getSummary();
        String rawImageUrl = event.getDisplayName();
        String rawShortTitle = event.getNote();

        // Enabled items drop the short description everywhere except DETAIL rows, which leaves
        // outerView hidden in those rows.
        if (event.enabled && type != ItemType.DETAIL) {
            rawShortDescription = null;
        }

        JTextView titleView = null;
        JTextView subtitleView = null;
        JTextView outerView = null;
        JTextView shortDescriptionView = null;
        JTextView shortTitleView = null;
        UniversalImageView imageView = null;
        JTextView rio_text = null;

        // The cases fall through on purpose. SMALL, MIDDLE and LARGE first flatten newlines, then
        // look up rio_text and every text view; RIO looks up rio_text and the same views; DETAIL
        // skips rio_text. IMAGE only needs the image, and the remaining kinds find no views, so
        // the null-checked setters below do nothing for them.
        switch (type) {
            case SMALL:
            case MIDDLE:
            case LARGE:
                // Newlines in the public text are kept only for visible items, which also get ten
                // title lines at the end of this method.
                if (!event.visible) {
                    rawPublicText = flattenNewlines(rawPublicText);
                }
                rawShortDescription = flattenNewlines(rawShortDescription);
                // fall through
            case RIO:
                rio_text = (JTextView) itemView.findViewById(R.id.rio_text);
                // fall through
            case DETAIL:
                outerView = (JTextView) itemView.findViewById(R.id.description);
                titleView = (JTextView) itemView.findViewById(R.id.title);
                shortTitleView = (JTextView) itemView.findViewById(R.id.top_title);
                shortDescriptionView = (JTextView) itemView.findViewById(R.id.top_text);
                subtitleView = (JTextView) itemView.findViewById(R.id.bottom_text);
                imageView = (UniversalImageView) itemView.findViewById(R.id.image);
                break;
            case IMAGE:
                imageView = (UniversalImageView) itemView.findViewById(R.id.image);
                break;
            default:
                break;
        }

        //表示判断
        String displayImageUrl = (type == ItemType.DETAIL) ? event.getShortName() : rawImageUrl;

        // Larger rows: when enabled and both short title and title exist, the top line shows
        // subtitle, short title and title; otherwise it shows the subtitle then the short title.
        if (type != ItemType.SMALL && type != ItemType.RIO) {
            if (!TextUtils.isEmpty(rawShortTitle) && !TextUtils.isEmpty(rawTitle) && event.enabled) {
                setStyledText(shortDescriptionView, rawSubtitle, rawShortTitle, rawTitle, 0.9f, 0.9f);
            } else {
                setStyledText(shortDescriptionView, null, rawSubtitle, rawShortTitle, 0.9f, 0.9f);
            }
            // Finished non-DETAIL rows show only the description at the bottom. When that is
            // empty, only the optional spacer is revealed and subtitleView keeps its inflated
            // state.
            if (skipDetail && type != ItemType.DETAIL) {
                if (!TextUtils.isEmpty(rawDescription)) {
                    setStyledText(subtitleView, null, rawDescription, null, null, null);
                } else if (itemView.findViewById(R.id.description_margin) != null) {
                    itemView.findViewById(R.id.description_margin).setVisibility(View.VISIBLE);
                }
            } else {
                setStyledText(subtitleView, rawTitle, rawDescription, null, null, null);
            }
        } else {
            // SMALL and RIO rows: the top line pairs the subtitle with the short title, or with
            // the description when the short title is empty.
            if (!TextUtils.isEmpty(rawShortTitle)) {
                setStyledText(shortDescriptionView, rawSubtitle, rawShortTitle, null, 0.9f, 0.9f);
            } else {
                setStyledText(shortDescriptionView, rawSubtitle, rawDescription, null, 0.9f, 0.9f);
            }

            if (!skipDetail) {
                // For unfinished items the bottom line prefers the recommend comment, then title
                // plus description when a short title exists, then the title alone.
                if (!TextUtils.isEmpty(rawRecommendComment)) {
                    setStyledText(subtitleView, rawRecommendComment, null, null, null, null);
                } else if (!TextUtils.isEmpty(rawShortTitle)) {
                    setStyledText(subtitleView, rawTitle, rawDescription, null, null, null);
                } else {
                    setStyledText(subtitleView, rawTitle, null, null, null, null);
                }
            }

            if (type == ItemType.RIO) {
                // 直近の土日までの日数を表示する
                try {
                    JsonNode node = event.getNode();
                    // Counts days until the nearest weekend date found in the item's "datetime"
                    // list, looking at this weekend and the next two. For example, a Saturday
                    // listing seen on a Wednesday shows 3 days.
                    if (node.has("datetime")) {
                        Calendar calendar = Calendar.getInstance();
                        // Weeks start on Monday so setting SATURDAY then SUNDAY lands on the
                        // Saturday and Sunday of one weekend. "end" keeps today for the day
                        // counts.
                        calendar.setFirstDayOfWeek(Calendar.MONDAY);

                        Calendar end = (Calendar) calendar.clone();
                        // On a Sunday the search calendar steps back to Saturday before the
                        // weekday fields are set; "end" stays on Sunday.
                        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                        }

                        Calendar riostart = (Calendar) calendar.clone();
                        // The trailing Z is matched as a literal, so the timestamps are read in
                        // the device's default time zone. riostart is only reused as a holder for
                        // each parsed date.
                        SimpleDateFormat riodate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.JAPAN);
                        boolean hasSaturday = false;
                        boolean hasSunday = false;
                        Calendar targetSaturday = null;
                        Calendar targetSunday = null;
                        // r = 0 checks the current weekend, while r = 1 and r = 2 add 7 days each.
                        // The loop stops at the first weekend with any match, so the flags and
                        // target dates belong to that weekend.
                        for (int r = 0; r < 3; r++) {
                            if (r != 0) {
                                calendar.add(Calendar.DAY_OF_MONTH, 7);
                            }
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                            targetSaturday = (Calendar) calendar.clone();
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            targetSunday = (Calendar) calendar.clone();

                            for (JsonNode ri : node.get("datetime")) {
                                String dt = ri.asText();
                                riostart.setTime(riodate.parse(dt));

                                // isSameDay compares year and day of year only, so any time on the
                                // matching date counts.
                                if (isSameDay(targetSaturday, riostart)) {
                                    hasSaturday = true;
                                }
                                if (isSameDay(targetSunday, riostart)) {
                                    hasSunday = true;
                                }
                            }
                            if (hasSaturday || hasSunday) {
                                break;
                            }
                        }

                        int descDay;
                        // With both days listed, Saturday is used unless it is already past; for
                        // example, on a Sunday Saturday gives -1 and Sunday gives 0, so 0 is
                        // shown. A negative result means no future date was found.
                        if (hasSaturday && hasSunday) {
                            int saturdayDays = daysBetween(targetSaturday, end);
                            int sundayDays = daysBetween(targetSunday, end);

                            if (saturdayDays >= 0 && sundayDays >= 0) {
                                descDay = saturdayDays;
                            } else if (saturdayDays < 0 && sundayDays >= 0) {
                                descDay = sundayDays;
                            } else {
                                descDay = -1;
                            }
                        } else if (hasSaturday) {
                            descDay = daysBetween(targetSaturday, end);
                            if (descDay < 0) {
                                descDay = -1;
                            }
                        } else if (hasSunday) {
                            descDay = daysBetween(targetSunday, end);
                            if (descDay < 0) {
                                descDay = -1;
                            }
                        } else {
                            descDay = -1;
                        }

                        // Zero shows "本日" and larger counts show the number followed by "日後". For
                        // -1, rio_text is not touched and keeps its inflated state.
                        if (descDay >= 0) {
                            String show = descDay == 0 ? "本日" : ("" + descDay + "日後");
                            setTextOrHide(rio_text, show, true, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Only DETAIL rows turn URLs, emails, phone numbers and addresses in the description into
        // links.
        if (type == ItemType.DETAIL && outerView != null) {
            outerView.setAutoLinkMask(Linkify.ALL);
        }

        setTextOrHide(titleView, rawPublicText, true, null);
        // show is false, so the top title view is always hidden and its text left unchanged.
        setTextOrHide(shortTitleView, rawPublicText, false, null);
        // SMALL rows show the short description only for finished or urgent items; every other
        // kind always tries to.
        if (skipDetail || type != ItemType.SMALL || event.urgent) {
            setTextOrHide(outerView, rawShortDescription, true, 0xC0);
            // Without a short description the title gets two lines, a 34dp minimum height and 95%
            // text size. Sizes are scaled from the current size, so they compound with the rank
            // scaling below; this stays bounded because getView inflates a fresh row each time.
            if (TextUtils.isEmpty(rawShortDescription) && titleView != null) {
                titleView.setMaxLines(2);
                titleView.setMinimumHeight((int) ThemeManager.getInstance().getLayout().dpToPx(34.0F));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 0.95f);
                titleView.setColorAlpha(0xF0);
            }
        }
        if (type != ItemType.DETAIL) {
            // Rank sets the title's line limit. SMALL rows use one line fewer, never below one
            // (rank 1 gives 1 and rank 3 gives 2) at 85% size; other rows use rank lines at 90%
            // size.
            Integer rank = event.rank;
            if (rank != null && titleView != null) {
                if (type == ItemType.SMALL) {
                    titleView.setMaxLines(Math.max(rank - 1, 1));
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 0.85f);
                } else {
                    titleView.setMaxLines(rank);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 0.90f);
                }
                titleView.setColorAlpha(0xDC);
            }
        }

        //余白
        if (subtitleView != null && (subtitleView.getVisibility() == View.VISIBLE) && itemView.findViewById(R.id.bottom_text_margin) != null) {
            itemView.findViewById(R.id.bottom_text_margin).setVisibility(View.VISIBLE);
        }

        // Runs after the rank and empty-description rules so that visible items always end with
        // ten title lines.
        if (event.visible && titleView != null) {
            titleView.setMaxLines(10);
        }

        if (imageView != null) {
            // clearImage drops any earlier bitmap so a hidden image view does not keep old
            // content.
            if (TextUtils.isEmpty(displayImageUrl)) {
                imageView.setVisibility(View.GONE);
                imageView.clearImage();
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageURI(Uri.parse(displayImageUrl));
            }
            if (type == ItemType.DETAIL) {
                bindImage(imageView, event);
            }
        }
    }

    /**
     * 最大3つの文字列を色・サイズを付けて並べて表示する
     * @param view 表示先
     * @param top 1番目の文字列
     * @param bottom 2番目の文字列
     * @param tag 3番目の文字列
     * @param topPercent 2番目の文字列の相対サイズ
     * @param bottomPercent 3番目の文字列の相対サイズ
     */
    protected void setStyledText(JTextView view, String top, String bottom, String tag, Float topPercent, Float bottomPercent) {
        if (view != null) {
            // When all three strings are empty the view is hidden and its old text is left in
            // place.
            if (!TextUtils.isEmpty(top) || !TextUtils.isEmpty(bottom) || !TextUtils.isEmpty(tag)) {
                Spannable[] strs = new Spannable[3];
                int len = 0;
                // Non-empty first and second strings get a trailing space, and a separator space
                // is added between pieces, so adjacent pieces end up two spaces apart.
                top = TextUtils.isEmpty(top) ? null : top + " ";
                bottom = TextUtils.isEmpty(bottom) ? null : bottom + " ";
                if (topPercent == null) {
                    topPercent = 0.9f;
                }
                if (bottomPercent == null) {
                    bottomPercent = 0.8f;
                }

                int targetColor = getColorScheme().title_color;
                strs[0] = TextUtils.isEmpty(top) ? null : Spannable.Factory.getInstance().newSpannable(top);
                strs[1] = TextUtils.isEmpty(bottom) ? null : Spannable.Factory.getInstance().newSpannable(bottom);
                strs[2] = TextUtils.isEmpty(tag) ? null : Spannable.Factory.getInstance().newSpannable(tag);
                if (!TextUtils.isEmpty(strs[0])) {
                    // The first piece is drawn in the theme title color at alpha 0x8E and full
                    // size. The other two use alpha 0x70 with their relative sizes, 0.9 and 0.8
                    // when none is given.
                    strs[0].setSpan(new ForegroundColorSpan(CalendarColors.withAlpha(targetColor, 0x8E)), 0, strs[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    len++;
                }
                if (!TextUtils.isEmpty(strs[1])) {
                    strs[1].setSpan(new ForegroundColorSpan(CalendarColors.withAlpha(targetColor, 0x70)), 0, strs[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    strs[1].setSpan(new RelativeSizeSpan(topPercent), 0, strs[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    len++;
                }
                if (!TextUtils.isEmpty(strs[2])) {
                    strs[2].setSpan(new ForegroundColorSpan(CalendarColors.withAlpha(targetColor, 0x70)), 0, strs[2].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    strs[2].setSpan(new RelativeSizeSpan(bottomPercent), 0, strs[2].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    len++;
                }

                // n present pieces need n - 1 separators, so the array holds 2n - 1 entries. For
                // example, two pieces give three slots.
                len = len + (len - 1);
                CharSequence[] seqs = new CharSequence[len];
                int index = 0;
                boolean isArabic = LocaleUtils.isArabic(getContext());
                for (int i = 0; i < 3; i++) {
                    if (!TextUtils.isEmpty(strs[i])) {
                        if (index > 0) {
                            // In Arabic locales slots are filled from the end, reversing piece
                            // order. With first "A" and third "C", the normal order is "A ", " ",
                            // "C" and the Arabic order is "C", " ", "A ".
                            seqs[isArabic ? (len - 1 - index) : index] = " ";
                            index++;
                        }
                        seqs[isArabic ? (len - 1 - index) : index] = strs[i];
                        index++;
                    }
                }

                CharSequence seq = TextUtils.concat(seqs);
                view.setText(seq, TextView.BufferType.SPANNABLE);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    protected void setTextOrHide(JTextView view, String text, boolean show, Integer alpha) {
        if (view != null) {
            // Empty text always hides the view. With show false the view is only hidden and
            // neither text nor alpha is touched.
            view.setVisibility(show && !TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
            if (show) {
                text = TextUtils.isEmpty(text) ? "" : text;

                view.setText(text);
                view.setColorAlpha(alpha);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal stays below getViewTypeCount, as the list requires of view types.
        return getItemType(position).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemType kind = getItemType(position);

        // Each call inflates a new row and does not reuse convertView, so every bind starts from
        // the layout's defaults.
        View view = getInflater().inflate(kind.getLayoutId(), null, false);
        Object item = getItem(position);
        // Non-EventBase items get the bare layout with no tag, no click listener and no theme.
        if (!(item instanceof EventBase)) {
            return view;
        }

        EventBase event = (EventBase)item;

        if (event != null) {
            bindContent(view, event, kind);
            bindLinkButton((JButton) view.findViewById(R.id.link), position, event);
            bindCopyButton((JButton) view.findViewById(R.id.copy), position, event);
       }
        // The tag lets onClick recover the item; the same tag key is used on buttons by the bind
        // methods.
        view.setTag(R.id.vtag_item, item);
        view.setOnClickListener(this);
        view.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
        applyTheme(view);
        return view;
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Both calendars are read in their own time zones, so two instants on one date in
        // different zones may still compare unequal.
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
                && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // All rows belong to the single section 0, which getSections returns as this adapter.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    protected void stopLoading() {
        this.loading = false;
    }

    @Override
    public Object[] getSections() {
        return new Object[] {
                this
        };
    }

    protected void clearHasData() { this.hasData = false; }

    protected void startLoading() {
        this.loading = true;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag(R.id.vtag_item);
        if (!(tag instanceof EventBase)) {
            return;
        }
        BaseAdapter adapter = getAdapter();
        if (adapter instanceof ColorCallback) {
            ((ColorCallback) adapter).onColorPicked((EventBase)tag);
        }
    }

    protected CalendarColorSet getColorScheme() {
        // Re-resolved on every call, so a later setSettings takes effect on the next bind.
        return resolveStyle().getTheme();
    }

    protected CalendarColors getTypography() {
        return resolveStyle().getPalette();
    }

    public final BaseAdapter getAdapter() {
        return adapter;
    }

    public final Fragment getFragment() {
        return fragment;
    }

    protected boolean isLoading() {
        return this.loading;
    }

    protected boolean isHasData() {
        return hasData;
    }

    /**
     * セクションタイトルを設定する
     * @param sectionTitle セクションタイトル
     */
    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public void setSettings(EventBase settings) {
        this.settings = settings;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    protected void setHasData() {
        this.hasData = true;
    }

    /**
     * アダプタを設定する。
     * @param adapter アダプタ
     */
    @Override
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isEnabledAt(int position) {
        // Every position is enabled whenever the list is non-empty.
        return getCount() > 0;
    }

    @Override
    public void onSectionScrolled(int position) {
    }

    @Override
    public SectionAdapter.ItemKind getItemKind(int position) {
        // Every position reports CAPTION, whatever its row kind.
        return SectionAdapter.ItemKind.CAPTION;
    }

    @Override
    public long getHeaderId(int position) {
        // One header id per adapter instance, so all rows share the single header.
        return hashCode();
    }
}
