/*
 * Shows agenda items in a list with sticky section headers. Fill it by setting a selected day or
 * the important and to-do ranges, supplying an executor through setExecutorService, and calling
 * reloadItems. The list is then built on the executor and handed to the inner adapter on the main
 * thread. The adapter turns the flat list's header items into sections that start at the next
 * event row. It draws event rows through per-calendar-type cell renderers and draws sticky headers
 * from the section data. Taps on event rows reach the registered listener as EventItem objects,
 * and the day and both ranges survive instance-state saving.
 */
package com.quatefen.open.view.datalist;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatefen.open.EventManager;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import agendalist.AgendaListBuilder;
import agendalist.AgendaViewBinder;
import agendalist.EventListItem;
import agendalist.HeaderListItem;
import agendalist.ListItem;
import agreement.CalendarPresence;
import agreement.ContentViewBinder;
import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import banner.BannerManager;
import app.calendar.view2.EventItem;
import calendar2.CellRenderer;
import calendar2.RendererRegistry;
import app.listing.SectionAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ParcelUtils;
import app.util.TimeLogger;
import app.util.TzDateTime;

/**
 * リストView
 */
public class DataListView extends JStickyHeaderListView implements AdapterView.OnItemClickListener {
    protected final String tag = "DataListView";

    /**
     * Shared by every instance and bound to the main looper; reloadItems posts finished lists here
     * so adapter changes happen on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DataListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers have already run here, so the adapter created in initialize sees
        // selectedDate as null and starts with TARGET_DAY set to -1.
        initialize();
    }

    /** リスト更新アクションに必要となるフラグメント */
    private Fragment fragment = null;

    /** 非同期処理用のExecutorService */
    private ExecutorService executor = null;

    /** 選択中日付 */
    private Integer selectedDate = null;

    /** 重要マーク範囲 */
    private Pair<Long, Long> importantRange;

    /** ToDoマーク範囲 */
    private Pair<Long, Long> taskRange;

    /**
     * 選択中日付をクリアする
     */
    public boolean clearSelectedDate(boolean reload) {
        // Returns true only when a day was selected. The reload happens only on that change and
        // only if asked, and even then only once an executor has been set.
        if (selectedDate != null) {
            selectedDate = null;
            if (reload) {
                reloadItems();
            }
            return true;
        }
        return false;
    }

    public void initialize() {
        // Theme colours are applied here once and again after each completed reload; item clicks
        // are routed to onItemClick.
        setAdapter(new DataListAdapter(getContext()));
        onChanged2(ThemeManager.getInstance().getController());
        setOnItemClickListener(this);
    }

    /**
     * リストを再構築する
     */
    public void reloadItems() {
        // With no executor nothing is rebuilt, so setExecutorService must be called before any
        // reload can take effect.
        if (executor == null) {
            return;
        }

        // The task holds the view only weakly, so a pending build does not keep a discarded view
        // alive; if it has been collected the task simply ends.
        final WeakReference<DataListView> viewRef = new WeakReference<>(this);
        // The inputs of this request are snapshotted on the calling thread so the task can check
        // below whether they are still current.
        final Integer capturedDate = this.selectedDate;
        final Pair<Long, Long> capturedImportant = this.importantRange;
        final Pair<Long, Long> capturedTask = this.taskRange;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<ListItem> items = new ArrayList<>();
                final DataListView dlv = viewRef.get();
                if (dlv == null) {
                    return;
                }

                Integer selectedDate = dlv.getSelectedDate();
                Pair<Long, Long> importantRange = dlv.getImportantRange();
                Pair<Long, Long> taskRange = dlv.getTaskRange();

                // If the selected day or either range now differs from the snapshot, the request
                // is dropped without building. Example: setSelectedDate(100, true) then
                // setSelectedDate(101, true) before the first task runs; the first task sees 101
                // against its 100 and discards, and the second builds for 101.
                if (CompareUtils.objectsEqual(capturedDate, selectedDate)
                        && CompareUtils.objectsEqual(capturedImportant, importantRange)
                        && CompareUtils.objectsEqual(capturedTask, taskRange)) {
                    // The list is built on the executor thread; a null result leaves items empty,
                    // which still clears the adapter when posted.
                    AgendaListBuilder builder = new AgendaListBuilder(dlv.getContext());
                    builder.setSelectedDay(capturedDate);
                    builder.setImportantRange(capturedImportant);
                    builder.setTodoRange(capturedTask);
                    List<ListItem> result = builder.buildList();
                    if (result != null) {
                        items.addAll(result);
                    }

                    // Adapter contents may only change on the main thread, so the finished list is
                    // posted there and the view is looked up again in case it was collected
                    // meanwhile.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // リスト更新
                            DataListView dlv = viewRef.get();
                            if (dlv == null) {
                                return;
                            }
                            StickyListHeadersAdapter adapter = dlv.getAdapter();
                            if (adapter instanceof DataListAdapter) {
                                ((DataListAdapter)adapter).setItems(items);
                                dlv.refresh();
                            }
                            // Theme colours are reapplied after every completed reload, even when
                            // the adapter is not a DataListAdapter.
                            dlv.onChanged2(ThemeManager.getInstance().getController());
                        }
                    });
                } else {
                    // 更新要求が変わったのであれば構築を取りやめる
                    if (BuildConfigReader.debug) {
                        Log.d(tag, "Discard old update request.");
                    }
                }
            }
        });
    }

    /**
     * 選択中日付を設定する
     */
    public void setSelectedDate(Integer julianDay, boolean reload) {
        // Only stores the day unless a reload is requested. The adapter reads this field when it
        // builds titles and binds headers, so the change shows after the next setItems or
        // rebinding.
        this.selectedDate = julianDay;

        if (reload) {
            reloadItems();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        TimeLogger.logElapsed();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        TimeLogger.logElapsed();
    }

    /** リストアイテムタップ時のイベントリスナ */
    private OnDataListItemClickListener clickListener;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only views tagged with an EventItem under vtag_item forward a tap. getView tags event
        // and banner rows and getHeaderView clears the tag, so header taps are ignored, as is
        // every tap when no listener is set.
        Object id_tag = view.getTag(com.quatefen.agenda.R.id.vtag_item);
        if (id_tag != null && id_tag instanceof EventItem) {
            EventItem tagItem = (EventItem)id_tag;
            if (clickListener != null) {
                clickListener.onDataListItemClick(tagItem);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only the left margin is reported; the other three slots of the message are fixed at
        // zero.
        ViewGroup.LayoutParams lparams = getLayoutParams();
        Log.d(tag, String.format("onLayout: margin=[%1$d, %2$d, %3$d, %4$d]",
                lparams instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams)lparams).leftMargin : 0,
                0, 0, 0));
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // States not produced by onSaveInstanceState go straight to the superclass untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Only the fields are restored; no reload is started here, so the list reflects them once
        // reloadItems is next called.
        this.selectedDate = ss.selectedDate;
        this.importantRange = ss.importantRange;
        this.taskRange = ss.taskRange;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.selectedDate = this.selectedDate;
        state.importantRange = this.importantRange;
        state.taskRange = this.taskRange;
        return state;
    }

    /**
     * Save acutal state
     */
    protected static class SavedState extends ViewSavedState {
        Integer selectedDate;
        Pair<Long, Long> importantRange;
        Pair<Long, Long> taskRange;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        SavedState(final Parcel source) {
            super(source, DataListView.SavedState.class.getClassLoader());
        }

        /**
         * Must read exactly the five nullable values in the order writeExtra writes them: day,
         * important start, important end, task start, task end. A range with either end null comes
         * back as a null range.
         */
        @Override
        protected void readExtra(final Parcel in) {
            selectedDate = ParcelUtils.readIntegerObject(in);

            Long s = ParcelUtils.readLongObject(in);
            Long e = ParcelUtils.readLongObject(in);
            importantRange = (s == null || e == null) ? null : new Pair<>(s, e);

            s = ParcelUtils.readLongObject(in);
            e = ParcelUtils.readLongObject(in);
            taskRange = (s == null || e == null) ? null : new Pair<>(s, e);
        }

        @Override
        protected void writeExtra(final Parcel dest, final int flags) {
            // A null range is written as two null longs so the reader always consumes the same
            // number of slots whatever the state.
            ParcelUtils.writeIntegerObject(dest, this.selectedDate);
            if (this.importantRange == null) {
                ParcelUtils.writeLongObject(dest, null);
                ParcelUtils.writeLongObject(dest, null);
            } else {
                ParcelUtils.writeLongObject(dest, this.importantRange.first);
                ParcelUtils.writeLongObject(dest, this.importantRange.second);
            }
            if (this.taskRange == null) {
                ParcelUtils.writeLongObject(dest, null);
                ParcelUtils.writeLongObject(dest, null);
            } else {
                ParcelUtils.writeLongObject(dest, this.taskRange.first);
                ParcelUtils.writeLongObject(dest, this.taskRange.second);
            }
        }

        // Required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(tag, String.format("onSizeChanged: w=%1$d, h=%2$d, oldw=%3$d, oldh=%4$d", w, h, oldw, oldh));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onChanged2(ThemeController controller) {
        // The list background takes datalist_back_color, falling back to back_color, keeping its
        // red, green and blue while the alpha is replaced below.
        CalendarColors palette = controller.getPalette();
        setDivider(palette.getDatalistLineDrawable());
        setDividerHeight( palette.getDisabledAlpha());
        ColorSet cset = palette.getColorSet();
        Integer alpha = controller.getDefaultId();
        Integer color = cset.datalist_back_color;
        if (color == null) {
            color = cset.back_color;
        }
        // The alpha comes from getDefaultId. Null gives fully opaque 255; any other value is
        // raised to at least 0x80 + 0x4f = 207, so 100 becomes 207 while 230 stays 230.
        alpha = (alpha == null ? 255 : Math.max( 0x80 + 0x4f, alpha));
        setBackgroundColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /** リストアイテムクリックリスナ */
    public interface OnDataListItemClickListener {
        public void onDataListItemClick(EventItem item);
    }

    public void reset() {
    }

    /**
     * リストアイテムタップ時のイベントリスナを設定する。
     */
    public void setOnDataListItemClickListener(OnDataListItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * 重要色マーク範囲を設定する
     *
     * @param range 表示範囲
     */
    public void setImportantRange(Pair<Long, Long> range) {
        // Only stores the range; AgendaListBuilder receives it on the next reloadItems. The debug
        // log prints both ends as epoch-millisecond date-times.
        this.importantRange = range;
        if (BuildConfigReader.debug && range != null) {
            Log.d(tag, String.format("Take importantRange: %1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS - %2$tY-%2$tm-%2$tdT%2$tH:%2$tM:%2$tS.%2$ts", range.first, range.second));
        }
    }

    /**
     * ToDo色マーク範囲を設定する
     *
     * @param range 表示範囲
     */
    public void setTaskRange(Pair<Long, Long> range) {
        // Same contract as setImportantRange; this range reaches the builder through setTodoRange
        // on the next reload.
        this.taskRange = range;
        if (BuildConfigReader.debug && range != null) {
            Log.d(tag, String.format("Take taskRange: %1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS - %2$tY-%2$tm-%2$tdT%2$tH:%2$tM:%2$tS.%2$ts", range.first, range.second));
        }
    }

    public Pair<Long, Long> getImportantRange() {
        return importantRange;
    }

    public Integer getSelectedDate() {
        return selectedDate;
    }

    public Pair<Long, Long> getTaskRange() {
        return taskRange;
    }

    /**
     * 非同期スレッド用のExecutorService
     *
     * @param executorService ExecutorService
     */
    public void setExecutorService(ExecutorService executorService) {
        // Until this is called, reloadItems returns without doing anything.
        this.executor = executorService;
    }

    /**
     * リストアイテムのアダプタ
     */
    private class DataListAdapter extends ListBaseAdapter<ListItem> implements SectionAdapter, SectionIndexer {

        /** セクション表示位置 */
        private int[] sectionPositions = null;

        /** セクションヘッダとなるリストアイテム */
        private ListItem[] sectionItems = null;

        /** セクションヘッダとなるリストアイテムの取得日付 */
        private Integer[] sectionDates = null;

        /** セクションヘッダタイトル */
        private String[] sectionTitles = null;

        /** 選択中日付のセクションインデックス */
        private int selectedSection = -1;

        /**
         * セクションリストを作成する
         *
         * @param sectionPositionList セクションリスト
         * @param sectionItemList セクションヘッダとなるアイテムリスト
         * @param sectionDateList アイテムの日付リスト
         * @param sectionTitleList タイトルリスト
         */
        private void buildSections(List<Integer> sectionPositionList, List<ListItem> sectionItemList, List<Integer> sectionDateList, List<String> sectionTitleList) {
            // The four arrays are parallel, one entry per section, and the positions ascend
            // because setItems appends them in row order, which getSectionForPosition relies on.
            // If the position, item and title counts differ, all arrays become null: every
            // position then maps to section 0 and no titles are shown.
            if (sectionPositionList.size() != sectionItemList.size()
                    || sectionPositionList.size() != sectionTitleList.size()) {
                this.sectionPositions = null;
                this.sectionItems = null;
                this.sectionDates = null;
                this.sectionTitles = null;
                return;
            }

            final int count = sectionPositionList.size();
            this.sectionPositions = new int[count];
            this.sectionItems = new ListItem[count];
            this.sectionDates = new Integer[count];
            this.sectionTitles = new String[count];
            for (int i = 0; i < count; i++) {
                this.sectionPositions[i] = sectionPositionList.get(i);
                this.sectionItems[i] = sectionItemList.get(i);
                this.sectionDates[i] = sectionDateList.get(i);
                this.sectionTitles[i] = sectionTitleList.get(i);
            }
        }

        public ListItem getSectionItem(int position) {
            // Null for rows before the first section (section -1), when sections are absent, and
            // for a trailing header-only section whose item was stored as null.
            int section = getSectionForPosition(position);
            if (this.sectionItems == null) {
                return null;
            } else if (section >= 0 && section < this.sectionItems.length) {
                return this.sectionItems[section];
            }
            return null;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = this.getInflater()
                        .inflate(com.quatefen.agenda.R.layout.item_list_section, null, false);
            }

            ((TextView) view.findViewById(com.quatefen.agenda.R.id.section_title))
                    .setText(this.getSectionTitle(position));
            // Clearing the tag makes onItemClick ignore taps on a header view, including a
            // recycled one.
            view.setTag(com.quatefen.agenda.R.id.vtag_item, null);

            int section = this.getSectionForPosition(position);
            // The day comes from the header item that opened the section; it is null for
            // title-only headers or when no section covers the position, and the three binders
            // receive that null.
            Integer dayOfItem = this.sectionDates != null && section >= 0 && this.sectionDates.length > section ? this.sectionDates[section] : null;
            AgendaViewBinder.bindSpecial(this.getContext(), this.headerHelper, view, dayOfItem);
            AgendaViewBinder.bindMoonState(this.headerHelper, view, dayOfItem);
            AgendaViewBinder.bindNote(this.getContext(), view, dayOfItem);

            ContentViewBinder.scaleView(view);

            int sectionForPos = this.getSectionForPosition(position);
            // Only the selected section's header, and only while a day is selected, gets the
            // compact event listing for that day.
            if (isSelectedSection(sectionForPos)) {
                Integer offsetDay = selectedDate;
                if (offsetDay == null) {
                    TzDateTime nowTZ = new TzDateTime();
                    nowTZ.setNow();
                    offsetDay = TzDateTime.getJulianDayWithOffset(nowTZ.getMillis(false), nowTZ.utcOffset);
                }
                AgendaViewBinder.bindItemCompact(this.getContext(), EventManager.getInstance(EventManager.ManagerType.DATALIST), view, offsetDay, true);
            }
            return view;
        }

        public String getSectionTitle(int position) {
            int section = getSectionForPosition(position);
            if (this.sectionTitles == null) {
                return null;
            } else if (section >= 0 && section < this.sectionTitles.length) {
                return this.sectionTitles[section];
            }
            return null;
        }

        /**
         * リストの表示アイテムを設定する
         *
         * @param itemsSrc 表示リスト
         */
        public void setItems(List<ListItem> itemsSrc) {
            // Starts from an empty adapter and no selected section, so a list with no dated header
            // leaves selectedSection at -1.
            this.clear();
            this.selectedSection = -1;

            List<ListItem> items = new ArrayList<>();
            List<Integer> sectionPositionList = new ArrayList<>();
            List<ListItem> sectionItemList = new ArrayList<>();
            List<Integer> sectionDateList = new ArrayList<>();
            List<String> sectionTitleList = new ArrayList<>();

            HeaderListItem lastSectionHeader = null;
            // Header items never become rows; each is held until the next event, which opens a
            // section at that event's row index. A header followed directly by another is
            // replaced. Example: [H1 'A', E1, E2, H2 day 100, H3 'B'] yields rows [E1, E2, null]
            // with sections at 0 ('A') and 2 ('B'), and H2 is dropped. Events before any header
            // get rows but no section.
            for (ListItem item : itemsSrc) {
                if (item instanceof HeaderListItem) {
                    // 直前のヘッダは棄却
                    lastSectionHeader = (HeaderListItem) item;
                } else if (item instanceof EventListItem) {
                    if (lastSectionHeader != null) {

                        // 新しくセクションに加える
                        sectionPositionList.add(items.size());
                        sectionItemList.add(item);
                        sectionDateList.add(lastSectionHeader.day);

                        // A header carrying a day makes its section the selected one, and if
                        // several do the last wins. TARGET_DAY in targetDayArgs becomes that day.
                        // The title shows the selected day when one is set, otherwise the header's
                        // day inside the topics_and_date string.
                        if (lastSectionHeader.day != null) {
                            this.selectedSection = sectionTitleList.size(); // 選択中アイテムのインデックスを保存
                            this.targetDayArgs.putInt(CellRenderer.CellAttribute.TARGET_DAY.name(), lastSectionHeader.day);

                            // 選択中日付に表示
                            sectionTitleList.add(selectedDate != null
                                    ? DateTimeUtil.formatJulianDay(getContext(), selectedDate) : getContext().getString(com.quatefen.agenda.R.string.topics_and_date, DateTimeUtil.formatJulianDay(getContext(), lastSectionHeader.day)));
                        } else {
                            sectionTitleList.add(lastSectionHeader.title);
                        }
                        // Cleared so that only the first event after a header opens a section;
                        // later events join it as plain rows.
                        lastSectionHeader = null;
                    }
                    items.add(item);
                }
            }

            // A header with no following event still becomes a section. A null row is appended so
            // it has a position to stick to, and getView draws that row as a zero-height view.
            if (lastSectionHeader != null) {
                // 新しくセクションに加える
                sectionPositionList.add(items.size());
                sectionItemList.add(null);
                sectionDateList.add(lastSectionHeader.day);
                if (lastSectionHeader.day != null) {
                    this.selectedSection = sectionTitleList.size(); // 選択中アイテムのインデックスを保存
                    this.targetDayArgs.putInt(CellRenderer.CellAttribute.TARGET_DAY.name(), lastSectionHeader.day);

                    // 選択中日付に表示
                    sectionTitleList.add(selectedDate != null
                            ? DateTimeUtil.formatJulianDay(getContext(), selectedDate) : getContext().getString(com.quatefen.agenda.R.string.topics_and_date, DateTimeUtil.formatJulianDay(getContext(), lastSectionHeader.day)));
                } else {
                    sectionTitleList.add(lastSectionHeader.title);
                }
                items.add(null);
            }

            this.headerHelper.refresh();
            // The old section arrays are replaced before the new rows are added and the change is
            // announced, which also invalidates the renderer registry.
            this.buildSections(sectionPositionList, sectionItemList, sectionDateList, sectionTitleList);
            this.addAll2(items);
            this.notifyDataSetChanged();
        }

        /** コンテントCellコンテナ */
        private RendererRegistry contentTypes;
        private final List<CellRenderer> typeList;
        private final HashMap<CellRenderer, Integer> typeOffsets;
        private final int typeCount;

        {
            // Runs before the constructor body. Each renderer gets a contiguous block of view-type
            // numbers starting at its offset, and typeCount is the total of all blocks. Example:
            // renderers with 2 and 3 view types get offsets 0 and 2 and typeCount 5.
            this.contentTypes = EventManager.getInstance(EventManager.ManagerType.DATALIST).getPluginSet();
            this.typeList = this.contentTypes.getRenderers();
            this.typeOffsets = new HashMap<>();
            int offset = 0;
            for (CellRenderer renderer : this.typeList) {
                typeOffsets.put(renderer, offset);
                offset += renderer.getViewTypeCount();
            }
            this.typeCount = offset;
        }

        /** コンテントCellの表示引数 */
        private final Bundle defaultArgs;
        private final Bundle importantArgs;
        private final Bundle targetDayArgs;

        /** ヘッダクラスインスタンス */
        protected CalendarPresence headerHelper = null;

        public DataListAdapter(final Context context) {
            super(context);

            // All three argument sets share the text resources. defaultArgs serves ordinary
            // events, importantArgs adds WITH_DATE true for important and to-do events, and
            // targetDayArgs sets WITH_DATE false plus TARGET_DAY for the selected section. The
            // clones keep later puts into one set out of the others.
            this.defaultArgs = new Bundle();
            defaultArgs.putString(CellRenderer.CellAttribute.MONTH_CHAR.name(), getContext().getString(com.quatefen.agenda.R.string.month_char));
            defaultArgs.putString(CellRenderer.CellAttribute.DAY_CHAR.name(), getContext().getString(com.quatefen.agenda.R.string.day_char));
            defaultArgs.putString(CellRenderer.CellAttribute.EMPTY_TITLE.name(), getContext().getString(com.quatefen.agenda.R.string.no_title));
            defaultArgs.putBoolean(CellRenderer.CellAttribute.DARK_BG_COLOR.name(), false);
            this.importantArgs = (Bundle) defaultArgs.clone();
            this.importantArgs.putBoolean(CellRenderer.CellAttribute.WITH_DATE.name(), true);
            this.targetDayArgs = (Bundle) defaultArgs.clone();
            this.targetDayArgs.putBoolean(CellRenderer.CellAttribute.WITH_DATE.name(), false);
            // Reads the outer view's selectedDate at construction; -1 stands for no day until
            // setItems writes a dated header's day here.
            this.targetDayArgs.putInt(CellRenderer.CellAttribute.TARGET_DAY.name(), selectedDate != null ? selectedDate : -1);

            this.headerHelper = new CalendarPresence(context);
        }

        @Override
        public long getItemId(int position) {
            ListItem item = this.getItem(position);
            // Null rows and items without a key both report id -1.
            Long id = item == null ? null : item.getKey();
            return id == null ? -1L : id;
        }

        @Override
        public int getItemViewType(int position) {
            // EventItem or HeaderItem
            ListItem item = this.getItem(position);
            // Headers, banners, events and remaining rows are checked in that order, so a banner
            // item takes a banner type even if it is also an EventListItem.
            if (item instanceof HeaderListItem) {
                return this.getViewTypeCount(); // ヘッダ
            } else if (BannerManager.getInstance().isBannerItem(item)) {
                // Banner types count down from getViewTypeCount() - 2 by the offset BannerManager
                // gives each banner item.
                return this.getViewTypeCount() - 2 - BannerManager.getInstance().getViewTypeOffset(item); // マネタイズバナー枠
            } else if (item instanceof EventListItem) {
                EventListItem listItem = (EventListItem)item;
                String calendarType = listItem.item.event.calendarType;
                CellRenderer renderer = this.contentTypes.findRenderer(calendarType);

                int offset = this.typeOffsets.get(renderer);
                // Event rows land in their renderer's block shifted by one. With the offsets in
                // the example above, the second renderer's type 1 becomes 2 + 1 + 1 = 4.
                return offset + renderer.getItemViewType(listItem.item.event) + 1;
            } else {
                return this.getViewTypeCount() - 2; // EventListItemsとヘッダ以外のView
            }
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Out-of-range indexes are clamped. With starts [0, 3, 7], index 5 gives 7 and -2
            // gives 0; with no sections the answer is 0.
            if (this.sectionPositions == null || this.sectionPositions.length == 0) {
                return 0;
            } else if (sectionIndex >= this.sectionPositions.length) {
                sectionIndex = this.sectionPositions.length - 1;
            } else if (sectionIndex < 0) {
                sectionIndex = 0;
            }
            return this.sectionPositions[sectionIndex];
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the last section whose start is at or before the position, found by a linear
            // scan. With starts [0, 3, 7], position 5 stops at i = 2 and gives 1, and position 9
            // runs off the end and gives 2. A position before the first start, or an empty array,
            // gives -1; null arrays give 0.
            if (this.sectionPositions == null) {
                return 0;
            }
            int i = 0;
            for (; i < this.sectionPositions.length; i++) {
                if (position < this.sectionPositions[i]) {
                    break;
                }
            }
            return i - 1;
        }

        @Override
        public Object[] getSections() {
            // Returns the section item array itself, which holds null for a header-only section,
            // or an empty array when sections are absent.
            if (this.sectionItems == null) {
                return new Object[] {};
            }
            return this.sectionItems;
        }

        @Override
        public boolean isEnabledAt(int position) {
            // Gives the same answer for every position: true whenever at least one section exists.
            return this.sectionPositions != null && this.sectionPositions.length > 0;
        }

        @Override
        public ItemKind getItemKind(int position) {
            return ItemKind.CUSTOM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeManager themeManager = ThemeManager.getInstance();
            CalendarColorSet colorSet = themeManager.getTheme();

            View view = convertView;
            final ListItem listItem = this.getItem(position);
            // Rows that are not events, including the trailing null row, render as a zero-height
            // view; the visible header comes from getHeaderView.
            if (!(listItem instanceof EventListItem)) {
                // ヘッダベースのView
                if (view == null) {
                    view = new View(getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                }
            } else if (BannerManager.getInstance().isBannerItem(listItem)) {
                // マネタイズバナーなど
                EventItem item = ((EventListItem)listItem).item;
                if (view == null) {
                    // A banner view is created only when no view is recycled; the click listener
                    // handed to BannerManager rebuilds the whole list through reloadItems.
                    view = BannerManager.getInstance().createView(getInflater(), parent, listItem, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            reloadItems();
                        }
                    });
                }
                view.setTag(com.quatefen.agenda.R.id.vtag_item, item);
            } else {
                // アイテムベースのView
                EventItem item = ((EventListItem)listItem).item;
                CellRenderer renderer = contentTypes.findRenderer(item.event.calendarType);
                if (view == null) {
                    // A recycled view comes from the same view type, which getItemViewType ties to
                    // this renderer, so only missing views are created.
                    view = renderer.createView(this.getContext(), this.getInflater(), item.event, parent);
                }
                ContentViewBinder.scaleView(view);

                Long id = item.event.id;
                // Events with an id of zero or below are scaled and tagged but not bound; a null
                // id is bound normally.
                if (id != null && id <= 0) {
                    // TODO 携帯電話、歴年
                } else {
                    Bundle targetArgs = defaultArgs;
                    if (item.priority == EventItem.Priority.Important || item.priority == EventItem.Priority.ToDo) {
                        // 重要、Todoはバッジ日付＋重要テキストカラー
                        targetArgs = importantArgs;
                    }
                    int section = getSectionForPosition(position);
                    if (section == this.selectedSection) {
                        // 選択中アイテムはテキスト非表示＋重要テキストカラー
                        targetArgs = this.targetDayArgs;
                    }

                    renderer.bindView(this.getContext(), this.getInflater(), targetArgs, item.event, view, colorSet, null);
                }
                view.setTag(com.quatefen.agenda.R.id.vtag_item, item);
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Reserves typeCount renderer types plus three extra slots, and adds BannerManager's
            // types when the containsValue check passes.
            if (CompareUtils.containsValue("std", new String[]{"std"})) {
                return this.typeCount + 2 + 1 + BannerManager.getInstance().getViewTypeCount();
            } else {
                return this.typeCount + 2 + 1;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Each data change also invalidates the renderer registry taken from the DATALIST
            // EventManager.
            super.notifyDataSetChanged();
            contentTypes.invalidate();
        }

        @Override
        public long getHeaderId(int position) {
            // Rows of one section share the hash of its first event as header id, so the sticky
            // list groups them under one header. Header-only sections and rows before the first
            // section get 0.
            ListItem item = getSectionItem(position);
            return item == null ? 0 : item.hashCode();
        }

        private boolean isSelectedSection(int sectionForPos) {
            // Needs both a selected day and a section index equal to the one setItems recorded.
            return selectedDate != null && sectionForPos == this.selectedSection;
        }
    }
}
