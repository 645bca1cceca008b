/*
 * Abstract base for Seltato page panels built on CalendarPanel. A page change runs containsItem,
 * then changePage, then handlePageChange (the parent's containsItem), and calls the subclass's
 * onPageChanged when the item is accepted or force is set. It also caches the
 * show-detail-on-calendar setting, writing it through to GeneralPreferences when set and loading
 * it on first read; onDetach clears the cached fields. The remaining overrides return fixed
 * values: view type SELTATO_MAIN, no date range and no pending update.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarPanel;
import app.prefs.GeneralPreferences;

import app.util.BuildConfigReader;
import app.util.CompareUtils;

import com.quatefen.open.EventManager;

import db.ViewType;

import range.DateRange;

import types.Placement;

import java.util.concurrent.ExecutorService;

/**
 * ページの基底クラス
 */
public abstract class SeltatoPageBase extends CalendarPanel {

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread; shared by
     * every instance.
     */
    protected static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** 現在のFragment */
    private Fragment currentFragment = null;
    /** 現在のページ */
    private Placement currentPage = null;
    /** 一時的に保持しているページのindex */
    private Integer savedPageIndex = null;
    /** カレンダー上で詳細表示行うかどうか */
    private Boolean showDetailOnCalendar = null;

    private final ExecutorService executor;
    private final EventManager settings;

    public SeltatoPageBase(ExecutorService executor, EventManager settings) {
        // The parent is built from the query engine in settings, so settings must not be null.
        super(settings.getQueryEngine());
        this.executor = executor;
        this.settings = settings;
    }

    /**
     * ログ用TAGの取得
     *
     * @return String
     */
    protected abstract String getLogTag();

    /**
     * 現在のページを返す
     *
     * @return ページ
     */
    public final Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * 現在のページを変更する
     *
     * @param page ページ
     * @return 変更が無効となる場合はfalse
     */
    protected boolean handlePageChange(CalendarItem page) {
        // Calls CalendarPanel's containsItem directly; calling this class's containsItem would
        // loop back into changePage.
        return super.containsItem(page);
    }

    /**
     * 現在のpageを設定する
     *
     * @param page ページ
     * @param force 強制変更
     * @return 指定したページが無効な場合false
     */
    protected boolean changePage(CalendarItem page, boolean force, boolean refresh) {
        // Logging of the old and new item happens only in debug builds and only when they differ.
        if (BuildConfigReader.debug) {
            final CalendarItem p = getSelectedItem();
            if (!CompareUtils.objectsEqual(p, page)) {
                Log.d(getLogTag(), "Change current page. [" + p + "] to [" + page + "]");
            }
        }
        boolean next = handlePageChange(page);
        // With force set, onPageChanged runs even for a rejected item, yet the return value still
        // reports the rejection, for example false with the page change applied.
        if (next || force) {
            onPageChanged(page, refresh);
        }

        return next;
    }

    /**
     * 現在のpageが変更された場合、呼び出される
     *
     * @param page カレンダーページ
     */
    protected abstract void onPageChanged(CalendarItem page, boolean refresh);

    /**
     * カレンダービューの種別を取得
     *
     * @return ビュー種別
     */
    @Override
    public ViewType getStateProvider() {
        return ViewType.SELTATO_MAIN;
    }

    /**
     * 現在の日付範囲を取得
     *
     * @param context コンテキスト
     * @return 現在の日付範囲
     */
    @Override
    public DateRange createRenderer(Context context) {
        // No date range is provided; callers receive null.
        return null;
    }

    @Override
    public void setupView(Context context, View view, Bundle savedInstanceState) {
    }

    @Override
    public boolean containsItem(CalendarItem item) {
        // Every containsItem query becomes a non-forced, non-refreshing page change, so an
        // accepted item also triggers onPageChanged.
        return changePage(item, false, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Resetting showDetailOnCalendar makes the next isShowDetailOnCalendar reload it from
        // preferences.
        currentPage = null;
        savedPageIndex = null;
        showDetailOnCalendar = null;
    }

    @Override
    public boolean hasPendingUpdate() {
        return false;
    }

    /**
     * カレンダー上でイベント詳細を表示するかどうかを設定する
     *
     * @param showDetailOnCalendar 表示する場合true
     */
    protected void setShowDetailOnCalendar(boolean showDetailOnCalendar) {
        this.showDetailOnCalendar = showDetailOnCalendar;
        // The cached value and the stored preference change together, so a reload after detach
        // returns the same value.
        GeneralPreferences.getInstance().putBooleanDefault("show_event_detail_on_calendar", this.showDetailOnCalendar);
    }

    /**
     * カレンダー上でイベント詳細を表示するかどうかを取得する
     *
     * @return Boolean
     */
    protected boolean isShowDetailOnCalendar() {
        // Double-checked lazy load: the first read takes the lock and loads the preference with
        // default false, and later reads return the cached Boolean without locking.
        Boolean show = this.showDetailOnCalendar;
        if (show == null) {
            synchronized (this) {
                show = this.showDetailOnCalendar;
                if (show == null) {
                    show = GeneralPreferences.getInstance().getBooleanDefault("show_event_detail_on_calendar", false);
                    this.showDetailOnCalendar = show;
                }
            }
        }
        return show;
    }
}
