/*
 * Drives a ListView whose rows come from one shared, flat list of ListItem objects grouped into
 * four sections: information, events, spots and comments. A section starts as a placeholder row in
 * the list the caller passes in. Its setter finds the first placeholder of its kind and either
 * turns it in place into a "none" row or replaces it with built rows. Rows past a cap are hidden
 * and a "more" row is added, which markLoadingItem later unfolds. getView inflates the same layout
 * for every row and leaves drawing to ListItem.bindView, which loads spot and comment images
 * asynchronously and redraws the adapter when they arrive. release() drops the context, view, list
 * and listeners, and the methods that check contextDestroyed() do nothing after that.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.agenda.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.model.ContentItem;
import api.model.Event;
import api.model.Review;

import app.content.ContentType;
import app.content.QuatefenPhotoItem;
import app.content.TextItem;
import agreement.ContentStorage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import app.util.StringUtils;

/**
 * リスト用アダプタ
 */
public class SeltatoListAdapter extends ArrayAdapter<SeltatoListAdapter.ListItem> {
    // 表示項目の種別
    private static final int TYPE_INFORMATION_HEADER = 4096;
    /**
     * Codes come in blocks of four per section, with bases 4096, 8192, 12288 and 16384. The base
     * is the header, base+1 a data row, base+2 the "more" button and base+3 the loading
     * placeholder. Every section's "nothing to show" row reuses TYPE_INFORMATION whatever block it
     * sits in.
     */
    private static final int TYPE_INFORMATION = 4097;
    private static final int TYPE_INFORMATION_MORE = 4098;
    private static final int TYPE_INFORMATION_PLACEHOLDER = 4099;
    private static final int TYPE_EVENT_HEADER = 8192;
    private static final int TYPE_EVENT = 8193;
    private static final int TYPE_EVENT_MORE = 8194;
    private static final int TYPE_EVENT_PLACEHOLDER = 8195;
    private static final int TYPE_VISIT_SPOT_HEADER = 12288;
    private static final int TYPE_VISIT_SPOT = 12289;
    private static final int TYPE_VISIT_SPOT_MORE = 12290;
    private static final int TYPE_VISIT_SPOT_PLACEHOLDER = 12291;
    private static final int TYPE_COMMENT_HEADER = 16384;
    private static final int TYPE_COMMENT = 16385;
    private static final int TYPE_COMMENT_MORE = 16386;
    private static final int TYPE_COMMENT_PLACEHOLDER = 16387;

    /**
     * Carries the row click listener installed by the constructor; release() detaches that
     * listener and drops this reference.
     */
    private ListView listView;

    /**
     * The same list object handed to ArrayAdapter's constructor, so every insert, remove or
     * in-place edit made through this field changes what the adapter counts and draws.
     */
    private List<ListItem> items;
    private Context context;
    private Handler handler;
    /**
     * May be null; bindView checks it before every colour or typeface change and then keeps the
     * layout's own styling.
     */
    private ColorTheme style;
    /**
     * Static, so each new adapter overwrites it and every adapter's spot rows are scaled with the
     * value read last.
     */
    private static int imageMaxHeight;
    private ItemActionListener listener;
    /**
     * When true, the spot section shows at most three rows before its "more" button; otherwise the
     * cap is 1000.
     */
    private boolean compactMode;
    /**
     * Number of comment rows shown so far. setComments resets it to its batch size and
     * appendComments adds each batch, so it can be compared with the server total to decide
     * whether another "more" row is needed.
     */
    private int commentCount;

    /**
     * The items list is not copied and becomes the live backing list; it should already hold the
     * section headers and placeholders that the setters look for.
     */
    public SeltatoListAdapter(Context context, ListView listView, List<ListItem> items,
                              ColorTheme style, boolean isCompact, ItemActionListener listener) {
        super(context, R.layout.refill_sakachomain_listitem, items);
        this.compactMode = isCompact;
        this.items = items;
        this.context = context;
        this.listView = listView;
        this.style = style;
        this.handler = new Handler();
        this.listener = listener;
        this.commentCount = 0;
        // Read on every construction into the static field; bindView uses it as the maximum height
        // of spot photos.
        imageMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.seltato_detail_image_maxheight);
        // Any row click, including headers, placeholders and "more" rows, goes to the listener
        // with itemType 0, and the listener tells them apart by item.type.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After release() the context and listener are null, so a click arriving during
                // teardown stops here instead of calling a null listener.
                if (contextDestroyed()) {
                    return;
                }
                // getItemAtPosition goes through the ListView's own adapter, so a position shifted
                // by list header views still maps to the right ListItem.
                ListItem item = (ListItem)SeltatoListAdapter.this.listView.getItemAtPosition(position);
                SeltatoListAdapter.this.listener.onItemAction(item, 0);
            }
        });
    }

    /**
     * Context存在チェック.
     * @return Context破棄済み ⇒ true
     */
    private boolean contextDestroyed() {
        // A null context is the only released marker: release() nulls it first and every guarded
        // method checks just this field.
        return this.context == null;
    }

    // for sort
    private List<ListItem> sortByDate(List<ListItem> items) {
        // 並び替え対象
        Map<Integer, String> list = new HashMap<Integer, String>();
        // Keys are each row's original index and values its imageUrl, which setEvents fills with
        // the event's begin date. Rows are then read back in sorted key order. For example, values
        // "b", null and "a" at indices 0, 1 and 2 sort to a(2), b(0), null(1), giving rows 2, 0,
        // 1.
        int idx = 0;
        for (ListItem item : items) {
            list.put(idx++, item.imageUrl);
        }

        List<Map.Entry<Integer, String>> entries = new ArrayList<Map.Entry<Integer, String>>(list.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, String>>() {
            @Override
            public int compare(Map.Entry<Integer, String> entry1, Map.Entry<Integer, String> entry2) {
                String val1 = entry1.getValue();
                String val2 = entry2.getValue();

                // Plain String.compareTo, so the order is lexical rather than by parsed date;
                // non-null values come before null ones and two nulls count as equal.
                if (val1 != null && val2 != null) {
                    return val1.compareTo(val2);
                } else if (val1 != null && val2 == null) {
                    return -1;
                } else if (val1 == null && val2 != null) {
                    return 1;
                }
                return 0;
            }
        });

        List<ListItem> result = new ArrayList<ListItem>();
        for (Map.Entry<Integer, String> entry : entries) {
            result.add(items.get(entry.getKey()));
        }
        return result;
    }
    /**
     * Returns the input list itself, unsorted, when no last location is known or the list is
     * empty; otherwise it returns a new list ordered nearest first. Each row must have a spot with
     * a geolocation.
     */
    private List<ListItem> sortByDistance(List<ListItem> items) {
        if (StampUtils.getLastLocation() == null) {
            return items;
        }
        if (items.isEmpty()) {
            return items;
        }

        // 並び替え対象
        Map<Integer, Double> list = new HashMap<Integer, Double>();
        int idx = 0;
        for (ListItem item : items) {
            // The row's coordinates go first and the last known location second. getLastLocation()
            // is called again for every row rather than cached.
            double distance = StampUtils.distanceMeters(Double.valueOf(item.spot.geolocation.latitude), Double.valueOf(item.spot.geolocation.longitude), StampUtils.getLastLocation().getLatitude(), StampUtils.getLastLocation().getLongitude());
            list.put(idx++, distance);
        }

        List<Map.Entry<Integer, Double>> entries = new ArrayList<Map.Entry<Integer, Double>>(list.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> entry1, Map.Entry<Integer, Double> entry2) {
                // Ascending Double comparison, so the smallest distance in metres comes first;
                // equal distances compare as 0.
                return entry1.getValue().compareTo(entry2.getValue());
            }
        });

        List<ListItem> result = new ArrayList<ListItem>();
        for (Map.Entry<Integer, Double> entry : entries) {
            result.add(items.get(entry.getKey()));
        }
        return result;
    }

    /**
     * 既存のスポットと比較し、前回より取得したスポットの情報があった場合に
     * スポットの情報を更新し画面に反映する
     * @param visitResult 取得したスポット情報
     */
    public synchronized void updateSpotDetails(EventLoader.FetchResult visitResult) {
        // A null result or null event list does nothing. An empty event list turns the spot
        // placeholder into the "no spots" row through clearSpots().
        if (visitResult != null && visitResult.events != null) {
            if (visitResult.events.isEmpty()) {
                // スポットが無ければプレースホルダをスポットが無いことを通知するItemにする
                clearSpots();
                return;
            }

            boolean dataUpdated = false;
            // Each fetched event replaces the spot of the first spot row with the same id. The
            // inner break means a second row with that id keeps its old data. Events with no
            // matching row are ignored and no rows are added or removed.
            for (Event visitSpot : visitResult.events) {
                for (ListItem item : items) {
                    // スポット詳細の中に該当のスポットがあるかチェック
                    if (item.type == TYPE_VISIT_SPOT) {
                        if (item.spot != null && item.spot.id != null && item.spot.id.equals(visitSpot.id)) {
                            item.spot = visitSpot;
                            dataUpdated = true;
                            break;
                        }
                    }
                }
            }

            // スポット情報のいずれかが更新されていた場合、データを更新
            if (dataUpdated) {
                // Redraws only when at least one row's spot was replaced.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * もっと見るで非表示にしていた項目を表示する
     */
    public synchronized void markLoadingItem(int type) {
        // The argument is matched against the four *_MORE codes, so passing a clicked "more" row's
        // type unfolds its section. Any other value falls into the final else for every row,
        // changes nothing, and still triggers a redraw. Example: after setEvents with 5 events,
        // rows 4 and 5 are hidden; TYPE_EVENT_MORE hides the "more" row and shows rows 4 and 5,
        // and row 5 becomes lastItem.
        ListItem lastItem = null;

        for (int index = 0; index < items.size(); index++) {
            ListItem item = items.get(index);
            if ((type == TYPE_INFORMATION_MORE) && (TYPE_INFORMATION_MORE == item.type)) {
                // もっと見るボタンを非表示にする
                item.visible = false;
                // The hidden "more" row skips the assignment below, so it is never taken as the
                // last revealed row.
                continue;
            } else if ((type == TYPE_INFORMATION_MORE) && (TYPE_INFORMATION == item.type) && !item.visible) {
                // 非表示の情報を表示にする
                item.visible = true;
            } else if ((type == TYPE_VISIT_SPOT_MORE) && (TYPE_VISIT_SPOT_MORE == item.type)) {
                // もっと見るボタンを非表示にする
                item.visible = false;
                continue;
            } else if ((type == TYPE_VISIT_SPOT_MORE) && (TYPE_VISIT_SPOT == item.type) && !item.visible) {
                // 非表示のスポットを表示にする
                item.visible = true;
            } else if ((type == TYPE_COMMENT_MORE) && (TYPE_COMMENT_MORE == item.type)) {
                // コメントのもっと見るボタンを非表示にする
                item.visible = false;
                continue;
            } else if ((type == TYPE_COMMENT_MORE) && (TYPE_COMMENT == item.type) && !item.visible) {
                // 非表示のコメントを表示にする
                item.visible = true;
            } else if ((type == TYPE_EVENT_MORE) && (TYPE_EVENT_MORE == item.type)) {
                // イベントのもっと見るボタンを非表示にする
                item.visible = false;
                continue;
            } else if ((type == TYPE_EVENT_MORE) && (TYPE_EVENT == item.type) && !item.visible) {
                // 非表示のイベントを表示にする
                item.visible = true;
            } else {
                // Rows of other sections, and rows of this section that were already visible,
                // leave lastItem untouched.
                continue;
            }

            // Only rows revealed in this pass reach here, so lastItem ends as the last of them.
            // Clearing its lastInGroup keeps holder.divider hidden under the section's final row, the
            // same rule the setters apply when they build a section.
            lastItem = item;
        }

        // Null when nothing was hidden, for example on a second call for the same section, and
        // then no row's divider changes.
        if (lastItem != null) {
            lastItem.lastInGroup = false;
        }

        // Redraws even when no row changed.
        notifyDataSetChanged();
    }

    /**
     * リスト表示項目を追加する
     * @param addItems 情報の表示項目
     */
    public synchronized void addItems(List<ListItem> addItems) {
        // Ignored after release(), when items is already null.
        if (contextDestroyed()) {
            return;
        }

        // Appended after everything, including every section's rows; nothing is checked for
        // duplicates.
        this.items.addAll(addItems);
        this.notifyDataSetChanged();
    }

    /**
     * リスト表示項目をクリアする.
     * (※全ての表示項目を削除)
     */
    @Override
    public synchronized void clear() {
        // Ignored after release().
        if (contextDestroyed()) {
            return;
        }

        // Empties the shared list first, so the super.clear() that follows runs on a list that is
        // already empty and notifies once more.
        this.items.clear();
        this.notifyDataSetChanged();

        super.clear();
    }

    /**
     * コメントの一覧を設定する.
     * @param result コメント結果.
     */
    public synchronized void setComments(SeltatoCommentSyncer.SyncResult2 result, int total) {
        // result must not be null. Every comment row is built with lastInGroup true, so each one
        // draws a divider beneath it.
        List<ListItem> list = new ArrayList<ListItem>();
        if (result.items != null && result.items.size() > 0) {
            for (Review review : result.items) {
                list.add(new ListItem(context, review, true));
            }
        }
        // 表示件数を保持
        commentCount = list.size();

        // コメントのプレースホルダを該当データのタイプと差し替え
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == SeltatoListAdapter.TYPE_COMMENT_PLACEHOLDER) {
                // The placeholder becomes a TYPE_INFORMATION "no comments" row in place;
                // collapseComments later sweeps that type away together with the comment rows.
                if (list.isEmpty()) {
                    // コメントが無ければ、コメントが無いことを通知するItemと交換
                    item.type = TYPE_INFORMATION;
                    item.title = getContext().getString(R.string.seltato_no_comments);
                    item.subtitle = null;
                    item.dateText = null;
                    item.avatarUrl = null;
                    item.lastInGroup = false;
                    item.visible = true;
                } else {
                    // プレースホルダを削除
                    items.remove(i);

                    // コメントの一覧を追加
                    items.addAll(i, list);

                    // コメントの総件数が表示件数より多ければ「もっと見る」ボタンを追加する
                    if (total > commentCount) {
                        items.add(i + list.size(), new SeltatoListAdapter.ListItem(TYPE_COMMENT_MORE,
                                getContext().getString(R.string.seltato_more), null, null, null, -1, false));
                    }
                }
                // The break is required because the list was just changed under the index loop; at
                // most one placeholder is handled per call.
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * コメントの一覧に追加をする。
     * @param result コメント結果.
     */
    public synchronized void appendComments(SeltatoCommentSyncer.SyncResult2 result, int total) {
        // replaceMoreButton leaves a comment placeholder where the "more" row was, and this fills
        // the first such placeholder, so the new batch follows the comments already shown.
        List<ListItem> list = new ArrayList<ListItem>();
        if (result.items != null && result.items.size() > 0) {
            for (Review review : result.items) {
                list.add(new ListItem(context, review, true));
            }
        }
        // 表示件数を加算
        commentCount += list.size();

        // コメントのプレースホルダを該当データのタイプと差し替え
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == SeltatoListAdapter.TYPE_COMMENT_PLACEHOLDER) {
                // An empty batch only removes the placeholder: no "no comments" row and no "more"
                // row are added.
                if (list.isEmpty()) {
                    // プレースホルダは削除
                    items.remove(i);
                } else {
                    items.remove(i);
                    // コメントの一覧を追加
                    items.addAll(i, list);

                    // コメントの総件数が表示件数より多ければ「もっと見る」ボタンを追加する
                    if (total > commentCount) {
                        items.add(i + list.size(), new SeltatoListAdapter.ListItem(TYPE_COMMENT_MORE,
                                getContext().getString(R.string.seltato_more), null, null, null, -1, false));
                    }
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * イベントの一覧を設定する.
     * @param result イベント結果.
     */
    public synchronized void setEvents(EventCache.EventResult result) {
        // result must not be null. A row gets a link only when its event has contents and a begin
        // value; otherwise linkUrl stays null.
        List<ListItem> list = new ArrayList<ListItem>();
        if (result.events != null && result.events.size() > 0) {
            for (Event event : result.events) {
                String linkUrl = null;
                if (event.contents != null && !event.contents.isEmpty() && event.begin != null) {
                    for (ContentItem content : event.contents) {
                        // Only the first content whose type is "weblink" and whose value is
                        // non-null is used; its QUATEFEN_URL entry is read through
                        // StringUtils.getString.
                        if (content.type != null && !content.type.isEmpty() && content.type.equals("weblink") && content.value != null) {
                            linkUrl = StringUtils.getString(content.value, QUATEFEN_URL);
                            break;
                        }
                    }
                }

                // The fields map as follows: title is the formatted begin date, subtitle the event
                // title, dateText the summary, avatarUrl the link and imageUrl the raw begin date
                // that sortByDate orders on. event.begin is read here for every event, so it must
                // be non-null.
                list.add(new ListItem(
                        TYPE_EVENT,
                        StampUtils.formatDate(context, event.begin),
                        event.title,
                        event.summary,
                        linkUrl,
                        event.begin.date,
                        -1,
                        true
                        ));
            }

            // 表示項目が2件以上のみ並び替えを行う
            if (list.size() >= 2) {
                // 日付順で並び替えをして設定
                list = sortByDate(list);
            }
        }

        // Only the first event placeholder is replaced; the loop breaks after one.
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_EVENT_PLACEHOLDER) {
                if (list.isEmpty()) {
                    // イベントが無ければ、イベントが無いことを通知するItemと交換
                    item.type = TYPE_INFORMATION;
                    item.title = getContext().getString(R.string.seltato_no_events);
                    item.subtitle = null;
                    item.dateText = null;
                    item.avatarUrl = null;
                    item.lastInGroup = false;
                    item.visible = true;
                } else {
                    // プレースホルダを削除
                    items.remove(i);

                    // イベントの一覧を追加
                    // 一覧に追加後に、もっと見るボタン
                    // listItemの表示ステータスを設定
                    // 最大3件
                    int maxEventSize = 3;
                    if (list.size() > maxEventSize) {
                        for (int j = maxEventSize; j < list.size(); j++) {
                            // 表示対象外に設定
                            list.get(j).visible = false;
                        }
                        // もっと見るを追加
                        list.add(new ListItem(TYPE_EVENT_MORE, getContext().getString(R.string.seltato_more), null, null, null, -1, false));
                    }

                    // 最後の項目はlastInGroupをfalseにする
                    (list.get(list.size() - 1)).lastInGroup = false;

                    // With 2 events there is no "more" row, so the second event lost its divider
                    // just above and the section ends without one.
                    items.addAll(i, list);
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 情報の一覧を設定する。
     * @param rssFeed 情報の取得結果
     */
    public synchronized void setInformation(SeltatoRssRepository.RssFeed rssFeed) {
        // rssFeed must not be null. Each entry becomes a TYPE_INFORMATION row with the RSS title
        // as title and the link kept in avatarUrl; imageUrl stays null because the seven-argument
        // constructor is used.
        List<ListItem> list = new ArrayList<ListItem>();
        if (rssFeed.items != null && rssFeed.items.size() > 0) {
            for (SeltatoRssRepository.RssItem rssItem : rssFeed.items) {
                list.add(new ListItem(
                        TYPE_INFORMATION,
                        rssItem.title,
                        null,
                        null,
                        rssItem.link,
                        -1,
                        true
                        ));
            }
        }

        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_INFORMATION_PLACEHOLDER) {
                if (list.isEmpty()) {
                    // 情報が無ければ、情報が無いことを通知するItemと交換
                    item.type = TYPE_INFORMATION;
                    item.title = getContext().getString(R.string.seltato_no_information);
                    item.subtitle = null;
                    item.dateText = null;
                    item.avatarUrl = null;
                    item.lastInGroup = false;
                    item.visible = true;
                } else {
                    // プレースホルダを削除
                    items.remove(i);

                    // 情報の一覧を追加
                    // 一覧に追加後に、もっと見るボタン
                    // listItemの表示ステータスを設定
                    // 最大3件
                    int maxInformationSize = 3;
                    // Same cap of three as events. Example: 4 entries hide the fourth and add a
                    // "more" row after it.
                    if (list.size() > maxInformationSize) {
                        for (int j = maxInformationSize; j < list.size(); j++) {
                            // 表示対象外に設定
                            (list.get(j)).visible = false;
                        }
                        // もっと見るを追加
                        list.add(new ListItem(TYPE_INFORMATION_MORE, getContext().getString(R.string.seltato_more), null, null, null, -1, false));
                    }

                    // 最後の項目はlastInGroupをfalseにする
                    (list.get(list.size() - 1)).lastInGroup = false;

                    items.addAll(i, list);
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * リスト表示ビューを取得する
     * @return リスト表示ビュー
     */
    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        // Returns null after release(), when the context and items are gone.
        if (contextDestroyed()) {
            return null;
        }

        // Reads the shared list directly by position, the same list ArrayAdapter counts.
        ListItem item = items.get(index);

        // A recycled view keeps the holder created by whichever row first inflated it. Every type
        // uses this one layout, so that holder fits any row.
        if (view == null) {
            // ないときは新しく作るんだけど、ViewTag作るのはListItemに任せる
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.refill_sakachomain_listitem, null);
            // A null row leaves the tag null, and such a view is never bound afterwards.
            ViewHolder viewHolder = item != null ? item.createHolder(view) : null;
            view.setTag(viewHolder);
        }

        // 画面表示制御
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Binding runs on every call, recycled or not, so bindView must reset whatever an earlier
        // row left showing.
        if (viewHolder != null && item != null) {
            item.bindView(context, viewHolder, style, handler, this, listener);
        }

        return view;
    }

    /**
     * Keys passed to StringUtils.getString to read the link and photo address out of a content
     * value.
     */
    private static final String QUATEFEN_URL = "url";
    private static final String QUATEFEN_URI = "uri";

    /**
     * スポットの一覧を設定する
     * @param geotags スポット結果
     */
    public synchronized void setSpots(EventLoader.FetchResult geotags) {
        // No row is excluded.
        setSpotsKeepingSelection(geotags,null);
    }

    /**
     * geotags must not be null. The spot whose id matches removeItem's spot is left out, and
     * events with a null or empty id are always dropped.
     */
    public synchronized void setSpotsKeepingSelection(EventLoader.FetchResult geotags, ListItem removeItem) {
        List<ListItem> list = new ArrayList<ListItem>();
        if (geotags.events != null && geotags.events.size() > 0) {
            // 選択項目は一覧からは除外
            String removeId = null;
            if (removeItem != null && removeItem.spot != null && removeItem.spot.id != null && !removeItem.spot.id.isEmpty()) {
                removeId = removeItem.spot.id;
            }

            for (Event geogag : geotags.events) {
                if (geogag.id != null && !geogag.id.isEmpty() &&
                    (removeId == null || !removeId.equals(geogag.id))) {
                    // showText true makes bindView draw the title and location over the photo.
                    list.add(new ListItem(geogag, true));
                }
            }
        }

        // Runs for every list, even a single row; it is left unsorted when no location is known.
        list = sortByDistance(list);

        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_VISIT_SPOT_PLACEHOLDER) {
                if (list.isEmpty()) {
                    // スポットが無ければ、スポットが無いことを通知するItemと交換
                    item.type = TYPE_INFORMATION;
                    item.title = getContext().getString(R.string.seltato_no_spots);
                    item.subtitle = null;
                    item.dateText = null;
                    item.avatarUrl = null;
                    item.lastInGroup = false;
                    item.visible = true;
                } else {
                    // プレースホルダを削除
                    items.remove(i);

                    // スポットの一覧を追加
                    // 一覧に追加後に、もっと見るボタン
                    // listItemの表示ステータスを設定

                    // コンパクトモードは最大3件、それ以外は全部表示する
                    int maxSpotSize = (compactMode) ? 3 : 1000;

                    if (list.size() > maxSpotSize) {
                        for (int j = maxSpotSize; j < list.size(); j++) {
                            // 表示対象外に設定
                            (list.get(j)).visible = false;
                        }
                        // もっと見るを追加
                        list.add(new ListItem(TYPE_VISIT_SPOT_MORE, getContext().getString(R.string.seltato_more), null, null, null, -1, false));
                    }
                    // 最後の項目はlastInGroupをfalseにする
                    (list.get(list.size() - 1)).lastInGroup = false;

                    items.addAll(i, list);
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * コメントのプレースホルダをコメントが無いことを通知するItemにする。
     */
    public synchronized void clearComments() {
        // Unlike the empty path of setComments, this also zeroes stumpCount and drops spot on the
        // reused placeholder.
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_COMMENT_PLACEHOLDER) {
                // プレースホルダを差し替え
                item.type = TYPE_INFORMATION;
                item.title = getContext().getString(R.string.seltato_no_comments);
                item.subtitle = null;
                item.dateText = null;
                item.avatarUrl = null;
                item.stumpCount = 0;
                item.spot = null;
                item.lastInGroup = false;
                item.visible = true;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removes only the first comment placeholder and redraws only if one was found.
     */
    public synchronized void removeCommentPlaceholder() {
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_COMMENT_PLACEHOLDER) {
                // プレースホルダを削除
                items.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * イベントのプレースホルダをイベントが無いことを通知するItemにする。
     */
    public synchronized void clearEvents() {
        // Turns the first event placeholder into the "no events" row and, like clearComments, also
        // clears stumpCount and spot.
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_EVENT_PLACEHOLDER) {
                // プレースホルダを差し替え
                item.type = TYPE_INFORMATION;
                item.title = getContext().getString(R.string.seltato_no_events);
                item.subtitle = null;
                item.dateText = null;
                item.avatarUrl = null;
                item.stumpCount = 0;
                item.spot = null;
                item.lastInGroup = false;
                item.visible = true;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 情報のプレースホルダを情報が無いことを通知するItemにする。
     */
    public synchronized void clearInformation() {
        // Leaves stumpCount and spot as they were, unlike clearComments and clearEvents.
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_INFORMATION_PLACEHOLDER) {
                // プレースホルダを差し替え
                item.type = TYPE_INFORMATION;
                item.title = getContext().getString(R.string.seltato_no_information);
                item.subtitle = null;
                item.dateText = null;
                item.avatarUrl = null;
                item.lastInGroup = false;
                item.visible = true;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * スポットのプレースホルダをスポットが無いことを通知するItemにする。
     */
    public synchronized void clearSpots() {
        // Also reached from updateSpotDetails when a fetch returns no events.
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_VISIT_SPOT_PLACEHOLDER) {
                // プレースホルダを差し替え
                item.type = TYPE_INFORMATION;
                item.title = getContext().getString(R.string.seltato_no_spots);
                item.subtitle = null;
                item.dateText = null;
                item.avatarUrl = null;
                item.lastInGroup = false;
                item.visible = true;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * コメントの表示を折りたたむ。
     */
    public synchronized void collapseComments() {
        // Finds the comment header and removes the unbroken run of comment, "more", "no comments"
        // and placeholder rows right after it, then puts one placeholder in their place. Example: with
        // the header at 5 and rows 6–15, ten rows are removed at index 6 and the placeholder lands
        // at 6. With no such rows after the header, nothing changes and nothing is redrawn.
        boolean wasRemoved = false;
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item.type == TYPE_COMMENT_HEADER) {
                // start and end mark the first and last index of the run of rows after the header.
                int start = -1, end = -1;
                for (++i; i < items.size(); ++i) {
                    ListItem removeTarget = items.get(i);
                    if (    removeTarget.type == TYPE_COMMENT ||
                            removeTarget.type == TYPE_COMMENT_MORE ||
                            removeTarget.type == TYPE_INFORMATION ||
                            removeTarget.type == TYPE_COMMENT_PLACEHOLDER
                            ) {

                        if (start < 0) {
                            start = i;
                        }
                        end = i;

                    } else {
                        break;
                    }
                }

                // start is at least the header index plus one whenever it is set, so a value above
                // 0 means at least one row was found.
                if (start > 0) {
                    wasRemoved = true;
                    // Runs end−start+1 times and always removes at start, because each removal
                    // shifts the rest of the run into that index.
                    for (int n = end - start; n >= 0; --n) {
                        items.remove(start);
                    }
                    items.add(start, new ListItem(TYPE_COMMENT_PLACEHOLDER, null, null, null, null, -1, false));
                }
                break;
            }
        }
        if (wasRemoved) {
            notifyDataSetChanged();
        }
    }

    /**
     * もっと見るボタンを、コメントのプレースホルダーに差し替える.
     */
    public synchronized void replaceMoreButton() {
        // Replaces only the first comment "more" row with a placeholder at the same index, ready
        // for appendComments.
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item.type == SeltatoListAdapter.TYPE_COMMENT_MORE) {
                items.remove(i);
                items.add(i, new ListItem(TYPE_COMMENT_PLACEHOLDER, null, null, null, null, -1, false));
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * コメント数といいね数の表示を更新する。
     */
    public synchronized void updateCounts(int commentCount, int likeCount) {
        // Only the first spot row is updated. A negative argument leaves that count as it was; for
        // example updateCounts(-1, 7) sets likes to 7 and keeps the comment count. It redraws even
        // when that row has no spot.
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_VISIT_SPOT) {
                // 更新
                if (item.spot != null) {
                    if (commentCount >= 0) {
                        item.spot.commentCount = commentCount;
                    }
                    if (likeCount >= 0) {
                        item.spot.likeCount = likeCount;
                    }
                }
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * 画面が終了したときに呼び出すメソッド.
     */
    public synchronized void release() {
        // A second call returns here because the context is already null.
        if (contextDestroyed()) {
            return;
        }

        // Cleared first so that contextDestroyed() reports released for the rest of this call and
        // afterwards.
        this.context = null;
        this.listView.setOnItemClickListener(null);
        this.listView = null;
        // Empties the list ArrayAdapter still shares before this reference is dropped.
        this.items.clear();
        this.items = null;
        this.style.typeface = null;
        this.style = null;
        this.handler = null;
        this.listener = null;
    }

    /**
     * ヘッダに設定する件数を更新する。
     * @param stumpCount 件数.
     */
    public synchronized void setHeaderCount(int stumpCount) {
        // A negative count becomes an empty string, which bindView treats as "hide the count".
        // Example: 12 shows "12" and -1 hides it. Only the first spot header changes.
        String text = stumpCount >= 0? String.valueOf(stumpCount): "";
        for(int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);

            if (item.type == TYPE_VISIT_SPOT_HEADER) {
                // 更新
                item.subtitle = text;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * リスト表示要素クラス
     */
    public static class ListItem implements Serializable {
        /**
         * Changed in place when a placeholder becomes a "none" row, so a row's type can differ
         * from the one it was built with.
         */
        public int type;
        public String title;
        public String subtitle;
        public String dateText;
        /**
         * Holds the commenter's avatar for comment rows, but the link URL for event and RSS rows.
         */
        public String avatarUrl;
        /**
         * Holds a comment's photo address, or, for event rows, the begin date that sortByDate
         * orders on.
         */
        public String imageUrl;
        /**
         * For the spot header, a negative value shows the right-hand part of the header.
         */
        public int stumpCount;
        /**
         * False for rows beyond a section's cap until markLoadingItem reveals them; bindView then
         * draws nothing for the row.
         */
        public boolean visible;
        /**
         * True makes bindView show the divider under this row; the setters clear it on a section's
         * last row.
         */
        public boolean lastInGroup;
        /**
         * 0 means no load has started, 1 loading, 2 image held in image, and 3 failed or no
         * address. It is kept on the item, not the view, so each row is fetched once however often
         * it is rebound.
         */
        private int imageState;
        public Event spot;
        public Bitmap image;
        /**
         * Only the spot constructor sets this from its argument; every other row keeps it false.
         */
        private boolean showText;

        /**
         * imageUrl is not assigned and keeps its default of null.
         */
        public ListItem(int type, String title, String subtitle, String dateText, String avatarUrl, int stumpCount, boolean lastInGroup) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.dateText = dateText;
            this.avatarUrl = avatarUrl;
            this.stumpCount = stumpCount;
            this.visible = true;
            this.lastInGroup = lastInGroup;
            this.imageState = 0;
            this.spot = null;
            this.image = null;
            this.showText = false;
        }

        /**
         * Used for spot rows. lastInGroup is not assigned, so it keeps the default false and spot
         * rows draw no divider.
         */
        public ListItem(Event geotag, boolean showText) {
            this.type = TYPE_VISIT_SPOT;
            this.title = null;
            this.subtitle = null;
            this.dateText = null;
            this.avatarUrl = null;
            this.imageUrl = null;
            this.stumpCount = -1;
            this.visible = true;
            this.imageState = 0;
            this.spot = geotag;
            this.image = null;
            this.showText = showText;
        }

        /**
         * Same as the seven-argument form, plus an imageUrl; setEvents uses it to carry the sort
         * key.
         */
        public ListItem(int type, String title, String subtitle, String dateText, String avatarUrl, String imageUrl, int stumpCount,boolean lastInGroup) {
            this(type, title, subtitle, dateText, avatarUrl, stumpCount, lastInGroup);
            this.imageUrl = imageUrl;
        }

        /**
         * Fields map as follows: subtitle is the user name or "", dateText the formatted date or
         * "", and avatarUrl the avatar or null. The photo address goes to imageUrl, and the joined
         * text bodies go to title.
         */
        public ListItem(Context context, Review review, boolean lastInGroup) {
            this.type = TYPE_COMMENT;
            String s = "";
            if (review.user != null && review.user.name != null) {
                s = review.user.name;
            }
            subtitle = s;

            s = "";
            if (review.date != null && review.date.datetime != null) {
                s = StampUtils.formatDateTime(context, review.date);
            }
            dateText = s;

            s = null;
            if (review.user != null && review.user.avatar != null) {
                s = review.user.avatar;
            }
            avatarUrl = s;

            s = "";
            // 写真内容があるかでコメントに画像表示をするか判断
            if (review.contents != null) {
                for (ContentItem contentItem : review.contents) {
                    // ContentType.valueOfSelf maps the content's type string to a ContentType
                    // before it is compared with the photo and text kinds.
                    if (ContentType.QUATEFEN_PHOTO.equals(ContentType.valueOfSelf(contentItem.type))) {
                        QuatefenPhotoItem content = ContentStorage.loadQuatefenPhotoItem(StringUtils.toJsonString(contentItem.value));
                        if (StringUtils.allNull(content) == false) {
                            if (!StringUtils.isEmpty(content.uri)) {
                                // The loop does not break, so with several photos the last one
                                // with a non-empty uri wins.
                                imageUrl = content.uri;
                            }
                       }

                    } else if (ContentType.TEXT.equals(ContentType.valueOfSelf(contentItem.type))) {
                        TextItem content = ContentStorage.loadTextItem(StringUtils.toJsonString(contentItem.value));
                        // 本文を連結してコメントへ表示させる
                        if (StringUtils.allNull(content) == false) {
                            if (!StringUtils.isEmpty(content.text)) {
                                // Each body is prefixed with a newline, so two texts "a" and "b"
                                // give "\na\nb" and a non-empty title always starts with a line
                                // break.
                                s += "\n" + content.text;
                            }
                        }
                    }
                }
            }

            title = s;
            stumpCount = -1;
            visible = true;
            this.lastInGroup = lastInGroup;
            this.imageState = 0;
            this.spot = null;
            this.image = null;
            this.showText = false;
        }

        /**
         * ViewHolderを新しく生成する
         * @param convertView convertView
         * @return 生成したViewHolder
         */
        public ViewHolder createHolder(View convertView) {
            // Looks every part up once per inflated view, so bindView can switch parts on and off
            // without calling findViewById again.
            ViewHolder holder = new ViewHolder();
            holder.container = (LinearLayout) convertView.findViewById(R.id.container);
            holder.infoHead = (LinearLayout) convertView.findViewById(R.id.information_head);
            holder.infoHeadText = (TextView) convertView.findViewById(R.id.information_head_text1);
            holder.infoContents = (LinearLayout) convertView.findViewById(R.id.information_contents);
            holder.infoContentsText1 = (TextView) convertView.findViewById(R.id.information_contents_text1);
            holder.infoContentsText2 = (TextView) convertView.findViewById(R.id.information_contents_text2);
            holder.infoContentsText3 = (TextView) convertView.findViewById(R.id.information_contents_text3);
            holder.moreInfo = (LinearLayout) convertView.findViewById(R.id.moreinfo);
            holder.moreInfoText = (TextView) convertView.findViewById(R.id.moreinfo_text1);
            holder.stumpInfo = (LinearLayout) convertView.findViewById(R.id.stumpinfo);
            holder.spotImage = (ImageView) convertView.findViewById(R.id.seltato_spot_listitem_imageview);
            holder.spotText = (TextView) convertView.findViewById(R.id.seltato_spot_listitem_text);
            holder.spotText2 = (TextView) convertView.findViewById(R.id.seltato_spot_listitem_text2);
            holder.likeCount = (TextView) convertView.findViewById(R.id.seltato_spotdetail_iine_count);
            holder.commentCount = (TextView) convertView.findViewById(R.id.seltato_spotdetail_comment_count);
            holder.nowLoading = (LinearLayout) convertView.findViewById(R.id.information_nowloading);
            holder.divider = convertView.findViewById(R.id.sakachomain_divider);
            holder.commentInfo = (LinearLayout) convertView.findViewById(R.id.commentinfo);
            holder.commentInfoText = (TextView) convertView.findViewById(R.id.commentinfo_tv);
            holder.commentInfoTitle = (TextView) convertView.findViewById(R.id.commentinfo_title);
            holder.commentInfoImage = (ImageView) convertView.findViewById(R.id.commentinfo_iv);
            holder.spotParent = (LinearLayout) convertView.findViewById(R.id.seltato_spot_parent);
            holder.infoHeadRight = (LinearLayout) convertView.findViewById(R.id.information_head_right);
            holder.stumpCount = (TextView) convertView.findViewById(R.id.information_head_right_stump_count);
            holder.stumpButtonParent = (LinearLayout) convertView.findViewById(R.id.stumpbutton_parent);
            holder.mapButtonParent = (LinearLayout) convertView.findViewById(R.id.mapbutton_parent);
            holder.mapButtonText = (TextView) convertView.findViewById(R.id.mapbutton_text);
            return holder;
        }

        /**
         * ViewHolderに項目を紐づける
         * @param context context
         * @param holder ViewHolder
         */
        public void bindView(final Context context, ViewHolder holder, ColorTheme style, Handler handler, final SeltatoListAdapter adapter, final ItemActionListener listener) {
            // まず全部非表示にしておく
            holder.moreInfo.setVisibility(View.GONE);
            // Recycled views may still show another row's parts, so every part is hidden first and
            // only this type's part is shown again. holder.divider is shown only under visible rows
            // whose lastInGroup is true.
            holder.infoContents.setVisibility(View.GONE);
            holder.infoHead.setVisibility(View.GONE);
            holder.stumpInfo.setVisibility(View.GONE);
            holder.nowLoading.setVisibility(View.GONE);
            holder.commentInfo.setVisibility(View.GONE);
            // Set before the visibility check below, so a hidden row never shows a divider.
            holder.divider.setVisibility(this.visible && this.lastInGroup ? View.VISIBLE : View.GONE);

            // 背景色
            if (style != null) {
                // Applied even to hidden rows, which keep every part hidden but still take a list
                // position.
                holder.container.setBackgroundColor(style.containerColor);
            }

            if (!this.visible) {
                return;
            }

            // 各種値を設定して表示
            switch(type) {
                // Also draws the "none" rows made from placeholders, which have only a title. For
                // event rows the three lines are the date, the event title and the summary.
                case TYPE_INFORMATION:
                case TYPE_EVENT: {
                    if (title != null && !title.isEmpty()) {
                        if (style != null) {
                            holder.infoContentsText1.setTextColor(style.textColor);
                            if (style.typeface != null) {
                                holder.infoContentsText1.setTypeface(style.typeface);
                            }
                        }
                        holder.infoContentsText1.setText(title);
                        holder.infoContentsText1.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoContentsText1.setVisibility(View.GONE);
                    }

                    if (subtitle != null && !subtitle.isEmpty()) {
                        if (style != null) {
                            holder.infoContentsText2.setTextColor(style.textColor);
                            if (style.typeface != null) {
                                holder.infoContentsText2.setTypeface(style.typeface);
                            }
                        }
                        holder.infoContentsText2.setText(subtitle);
                        holder.infoContentsText2.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoContentsText2.setVisibility(View.GONE);
                    }
                    if (dateText != null && !dateText.isEmpty()) {
                        if (style != null) {
                            holder.infoContentsText3.setTextColor(style.textColor);
                            if (style.typeface != null) {
                                holder.infoContentsText3.setTypeface(style.typeface);
                            }
                        }
                        holder.infoContentsText3.setText(dateText);
                        holder.infoContentsText3.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoContentsText3.setVisibility(View.GONE);
                    }
                    holder.infoContents.setVisibility(View.VISIBLE);
                    break;
                }

                // The comment placeholder has its own case further down with the same effect.
                case TYPE_INFORMATION_PLACEHOLDER:
                case TYPE_EVENT_PLACEHOLDER:
                case TYPE_VISIT_SPOT_PLACEHOLDER: {
                    // プレースホルダ
                    holder.nowLoading.setVisibility(View.VISIBLE);
                    break;
                }

                case TYPE_INFORMATION_MORE:
                case TYPE_EVENT_MORE: {
                    // もっと見るボタン
                    if (style != null) {
                        holder.moreInfoText.setTextColor(style.textColor);
                        if (style.typeface != null) {
                            holder.moreInfoText.setTypeface(style.typeface);
                        }
                    }
                    holder.moreInfoText.setText(title);
                    holder.moreInfo.setVisibility(View.VISIBLE);
                    break;
                }

                // These headers always hide the right-hand part that only the spot header can
                // show.
                case TYPE_INFORMATION_HEADER:
                case TYPE_EVENT_HEADER:
                case TYPE_COMMENT_HEADER:
                    // ヘッダ項目
                    if (style != null) {
                        holder.infoHead.setBackgroundColor(style.headerBackground);
                        holder.infoHeadText.setTextColor(style.headerTextColor);
                        if (style.typeface != null) {
                            holder.infoHeadText.setTypeface(style.typeface);
                        }
                    }
                    holder.infoHeadText.setText(title);
                    holder.infoHeadRight.setVisibility(View.GONE);
                    holder.infoHead.setVisibility(View.VISIBLE);
                    break;

                case TYPE_VISIT_SPOT_HEADER:
                    // スポットヘッダ

                    // 地図ボタンは非表示
                    holder.mapButtonParent.setVisibility(View.GONE);
                    if (style != null) {
                        holder.infoHead.setBackgroundColor(style.headerBackground);
                        holder.infoHeadText.setTextColor(style.headerTextColor);
                        if (style.typeface != null) {
                            holder.infoHeadText.setTypeface(style.typeface);
                            holder.stumpCount.setTypeface(style.typeface);
                        }
                    }

                    // Uses a fixed opaque colour rather than the theme's, because the count does
                    // not follow headerTextColor.
                    holder.stumpCount.setTextColor(0xff303030);
                    holder.infoHeadText.setText(title);
                    if (subtitle != null && !subtitle.isEmpty()) {
                        holder.stumpCount.setText(subtitle);
                        holder.stumpCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.stumpCount.setVisibility(View.GONE);
                    }
                    // スタンプボタン押下時にリスナへ通知
                    holder.stumpButtonParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the header item itself with itemType 0, the same code the row
                            // click uses.
                            listener.onItemAction(ListItem.this, 0);
                        }
                    });

                    // 件数が負の場合のみ右側の項目を表示
                    holder.infoHeadRight.setVisibility(this.stumpCount < 0 ? View.VISIBLE : View.GONE);

                    holder.infoHead.setVisibility(View.VISIBLE);
                    break;

                case TYPE_VISIT_SPOT_MORE:
                    // もっと見るボタン
                    if (style != null) {
                        holder.moreInfoText.setTextColor(style.textColor);
                        if (style.typeface != null) {
                            holder.moreInfoText.setTypeface(style.typeface);
                        }
                    }
                    holder.moreInfoText.setText(title);
                    holder.moreInfo.setVisibility(View.VISIBLE);
                    break;

                case TYPE_VISIT_SPOT: {
                    if (this.spot == null) {
                        break;
                    }

                    // Starts the load only on the first bind of this item. Later binds use the
                    // state the listener leaves behind, and a failure (state 3) is never retried.
                    if (this.imageState == 0) {
                        this.imageState = 1;

                        // 写真のURIを取得
                        String uri = null;
                        if (this.spot.contents != null) {
                            for (ContentItem contentItem : this.spot.contents) {
                                if (contentItem.type != null && contentItem.type.equals("photo") && contentItem.value != null) {
                                    // Each "photo" content overwrites uri, so the last one wins;
                                    // its QUATEFEN_URI entry is read through
                                    // StringUtils.getString.
                                    uri = StringUtils.getString(contentItem.value, QUATEFEN_URI);
                                }
                            }
                        }

                        if (uri != null) {
                            // The callback writes into this ListItem, not the view, and redraws
                            // the whole adapter so whichever view shows the item then picks up
                            // state 2.
                            ImageLoader.getInstance().loadImage(uri, StampUtils.getImageOptions(), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    image = loadedImage;
                                    if (image == null) {
                                        // A null bitmap counts as failed and triggers no redraw.
                                        imageState = 3;
                                    } else {
                                        imageState = 2;
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                // On cancellation, a bitmap already in ImageLoader's memory cache
                                // for this address is used, so the photo can still appear.
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    // キャンセル時はメモリキャッシュを検索
                                    List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                                    if (!cached.isEmpty()) {
                                        image = cached.get(0);
                                        imageState = 2;
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        imageState = 3;
                                    }
                                }
                            });
                        } else {
                            // URIが無ければ読み込まない
                            imageState = 3;
                        }
                    } else if (this.imageState == 2) {
                        // Only a loaded image is drawn, scaled through StampUtils against
                        // imageMaxHeight.
                        StampUtils.setBitmapOrientation(context, holder.spotImage, this.image, imageMaxHeight, false);
                    }
                    // Any state other than loaded clears the image a recycled view may still show
                    // from another row.
                    if (this.imageState != 2) {
                        holder.spotImage.setImageBitmap(null);
                    }

                    if (style != null) {
                        if (style.typeface != null) {
                            holder.likeCount.setTypeface(style.typeface);
                            holder.commentCount.setTypeface(style.typeface);
                        }
                    }

                    // いいね数とコメント数
                    holder.likeCount.setText(String.valueOf(spot.likeCount != null? spot.likeCount: 0));
                    holder.likeCount.setTextColor(Color.BLACK);
                    holder.commentCount.setText(String.valueOf(spot.commentCount != null? spot.commentCount: 0));
                    holder.commentCount.setTextColor(Color.BLACK);
                    if (showText) {
                        holder.spotParent.setBackgroundColor(0x80000000);// 半透明の背景
                        // スポットのタイトルを表示する
                        if (spot.title != null && !spot.title.isEmpty()) {
                            if (style != null) {
                                if (style.typeface != null) {
                                    holder.spotText.setTypeface(style.typeface);
                                }
                            }
                            holder.spotText.setText(spot.title);
                            holder.spotText.setVisibility(View.VISIBLE);
                        } else {
                            holder.spotText.setVisibility(View.GONE);
                        }

                        // スポットの場所を表示する
                        if (spot.location != null && !spot.location.isEmpty()) {
                            if (style != null) {
                                if (style.typeface != null) {
                                    holder.spotText2.setTypeface(style.typeface);
                                }
                            }
                            holder.spotText2.setText(spot.location);
                            holder.spotText2.setVisibility(View.VISIBLE);
                        } else {
                            holder.spotText2.setVisibility(View.GONE);
                        }
                    } else {
                        holder.spotParent.setBackgroundColor(0x000000);// スポット詳細部の背景を透過色にする
                        holder.spotText.setVisibility(View.GONE);
                        holder.spotText2.setVisibility(View.GONE);
                    }
                    holder.stumpInfo.setVisibility(View.VISIBLE);
                    break;
                }

                // commentInfoTitle is first set to the user name alone, then overwritten below
                // with the combined date and name.
                case TYPE_COMMENT: {

                    if (style != null) {
                        holder.commentInfoText.setTextColor(style.textColor);
                        holder.commentInfoTitle.setTextColor(style.textColor);
                        if (style.typeface != null) {
                            holder.commentInfoText.setTypeface(style.typeface);
                            holder.commentInfoTitle.setTypeface(style.typeface);
                        }
                    }
                    holder.commentInfoText.setText(title);

                    if (subtitle != null && !subtitle.isEmpty()) {
                        holder.commentInfoTitle.setText(subtitle);
                        holder.commentInfoTitle.setVisibility(View.VISIBLE);
                    } else {
                        holder.commentInfoTitle.setVisibility(View.GONE);
                    }

                    // Example: date "D" and name "N" give "D N", only "N" gives "N", and neither
                    // hides the line.
                    String s = "";
                    if (dateText != null && !dateText.isEmpty()) {
                        s += dateText;
                    }
                    if (subtitle != null && !subtitle.isEmpty()) {
                        if (s.length() > 0) {
                            s += " " + subtitle;
                        } else {
                            s += subtitle;
                        }
                    }
                    if (s.length() > 0) {
                        holder.commentInfoTitle.setText(s);
                        holder.commentInfoTitle.setVisibility(View.VISIBLE);
                    } else {
                        holder.commentInfoTitle.setVisibility(View.GONE);
                    }

                    // A photo in the comment takes precedence over the avatar; with neither, the
                    // image view is hidden.
                    String targetUrl = null;
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        targetUrl = imageUrl;
                    } else if (avatarUrl != null && !avatarUrl.isEmpty()) {
                        targetUrl = avatarUrl;
                    }
                    if (targetUrl!= null) {
                        // Loads once per item, as with spot photos; later binds rely on
                        // imageState.
                        if (this.imageState == 0) {
                            imageState = 1;
                            ImageLoader.getInstance().loadImage(targetUrl, StampUtils.getImageOptions(), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    image = loadedImage;
                                    if (image == null) {
                                        imageState = 3;
                                    } else {
                                        imageState = 2;
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    // キャンセル時はメモリキャッシュを検索
                                    List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                                    if (!cached.isEmpty()) {
                                        image = cached.get(0);
                                        imageState = 2;
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        imageState = 3;
                                    }
                                }
                            });
                        }
                        // Clears any bitmap left from a recycled row while no image is loaded.
                        holder.commentInfoImage.setImageBitmap(this.imageState == 2 ? this.image : null);
                        holder.commentInfoImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.commentInfoImage.setVisibility(View.GONE);
                    }
                    holder.commentInfo.setVisibility(View.VISIBLE);
                    break;
                }

                // Same loading part as the other placeholders.
                case TYPE_COMMENT_PLACEHOLDER: {
                    // プレースホルダ
                    holder.nowLoading.setVisibility(View.VISIBLE);
                    break;
                }

                case TYPE_COMMENT_MORE: {
                    // もっと見るボタン
                    if (style != null) {
                        holder.moreInfoText.setTextColor(style.textColor);
                        if (style.typeface != null) {
                            holder.moreInfoText.setTypeface(style.typeface);
                        }
                    }
                    holder.moreInfoText.setText(title);
                    holder.moreInfo.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * 画面項目のパーツをViewHolderクラスにまとめる
     */
    public static class ViewHolder {
        /**
         * Holds only view references; it is created by ListItem.createHolder and stored as the row
         * view's tag.
         */
        LinearLayout container;
        LinearLayout infoHead;
        TextView infoHeadText;
        LinearLayout infoContents;
        TextView infoContentsText1;
        TextView infoContentsText2;
        TextView infoContentsText3;
        LinearLayout moreInfo;
        TextView moreInfoText;
        LinearLayout stumpInfo;
        ImageView spotImage;
        TextView spotText;
        TextView spotText2;
        TextView likeCount;
        TextView commentCount;
        LinearLayout nowLoading;
        LinearLayout commentInfo;
        TextView commentInfoText;
        TextView commentInfoTitle;
        ImageView commentInfoImage;
        LinearLayout spotParent;
        /**
         * Shown by bindView only under visible rows whose lastInGroup is true.
         */
        View divider;
        LinearLayout infoHeadRight;
        TextView stumpCount;
        LinearLayout stumpButtonParent;
        /**
         * Hidden whenever a spot header is bound.
         */
        LinearLayout mapButtonParent;
        TextView mapButtonText;
    }

    /**
     * スタイルクラス
     */
    public static class ColorTheme {
        /**
         * Each colour is an ARGB int passed straight to setBackgroundColor or setTextColor.
         */
        public int containerColor;
        public int headerBackground;
        public int headerTextColor;
        public int textColor;
        /**
         * Optional; when null, each view keeps its layout typeface. release() clears it on the
         * adapter's theme.
         */
        public Typeface typeface;
    }

    /**
     * 一覧に対するアクションイベントリスナ.
     */
    public interface ItemActionListener {
        /**
         * Both calls here pass 0 as itemType: the row click in the constructor and the spot
         * header's button.
         */
        void onItemAction(ListItem item, int itemType);
    }
}
