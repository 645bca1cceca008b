/*
 * Carries ten yes/no flags that tell a screen which parts to redraw, rebuild or reload, and moves
 * them between components as a Parcelable. Callers build an instance with the constructor or
 * reset() and adjust it through the chained setters. Receivers read it through the getters,
 * directly or via RefreshListener. The Parcel constructor must read the flags in exactly the order
 * writeToParcel writes them, because the parcel carries only bare bytes with no field names.
 */
package com.quatefen.open.info;

import android.os.Parcel;
import android.os.Parcelable;

import app.theme.ThemeController;

/**
 * 画面の再表示・反映に関するフラグ情報
 */
public class RefreshInfo implements Parcelable {
    /** カレンダーの再表示要否 */
    private boolean refreshCalendar;
    /** デザインの再適用要否 */
    private boolean applyDesign;
    /** ツールバーの再構築要否 */
    private boolean rebuildToolbar;
    /** テーマの再構築要否 */
    private boolean rebuildTheme;
    /** サイドメニュー全体の再構築要否 */
    private boolean rebuildSidemenu;
    /** サイドメニューの再表示要否 */
    private boolean refreshSidemenu;
    /** サイドメニューのリロード要否 */
    private boolean reloadSidemenu;
    /** 通知情報を更新する要否 */
    private boolean refreshNotification;
    /** イベントキャッシュをクリアする要否 */
    private boolean clearEventCache;
    /** 広告情報を更新する要否 */
    private boolean refreshAd;

    /**
     * コンストラクタ
     */
    public RefreshInfo() {
        // Only the calendar flag starts true. Every other flag keeps the Java default of false, so
        // a fresh instance asks for a calendar redraw and nothing else.
        refreshCalendar = true;
    }

    /**
     * 広告情報の更新を除く全てのフラグを有効にする
     * @return このインスタンス
     */
    public RefreshInfo reset() {
        refreshCalendar = true;
        applyDesign = true;
        rebuildToolbar = true;
        rebuildTheme = true;
        rebuildSidemenu = true;
        refreshSidemenu = true;
        reloadSidemenu = true;
        refreshNotification = true;
        clearEventCache = true;
        // refreshAd is set to false on purpose rather than left alone, so reset() drops any ad
        // refresh set earlier on the same instance while turning the nine other flags on.
        refreshAd = false;
        return this;
    }

    @Override
    public String toString() {
        // Uses explicit argument indexes 1 through 10 in field order, so a new flag needs both a
        // placeholder and an argument in matching positions.
        return String.format("RefreshInfo: {refreshCalendar=%1$b, applyDesign=%2$b, rebuildToolbar=%3$b, rebuildTheme=%4$b, rebuildSidemenu=%5$b, refreshSidemenu=%6$b, reloadSidemenu=%7$b, refreshNotification=%8$b, clearEventCache=%9$b, refreshAd=%10$b}"
                , refreshCalendar, applyDesign, rebuildToolbar, rebuildTheme, rebuildSidemenu, refreshSidemenu, reloadSidemenu, refreshNotification, clearEventCache, refreshAd);
    }

    /**
     * 再表示情報を受け取るリスナ
     */
    public interface RefreshListener {
        /**
         * 再表示情報を受け取る
         * @param info 再表示情報
         */
        void onRefresh(RefreshInfo info);

        /**
         * 再表示情報をテーマと共に受け取る
         * @param info 再表示情報
         * @param themeController テーマ
         */
        void onRefreshWithResult(RefreshInfo info, ThemeController themeController);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits here because only bytes are
        // written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is written as one byte, 1 for true and 0 for false, giving ten bytes in all,
        // in the same order the Parcel constructor reads them back.
        dest.writeByte((byte) (this.refreshCalendar ? 1 : 0));
        dest.writeByte((byte) (this.applyDesign ? 1 : 0));
        dest.writeByte((byte) (this.rebuildToolbar ? 1 : 0));
        dest.writeByte((byte) (this.rebuildTheme ? 1 : 0));
        dest.writeByte((byte) (this.rebuildSidemenu ? 1 : 0));
        dest.writeByte((byte) (this.refreshSidemenu ? 1 : 0));
        dest.writeByte((byte) (this.reloadSidemenu ? 1 : 0));
        dest.writeByte((byte) (this.refreshNotification ? 1 : 0));
        dest.writeByte((byte) (this.clearEventCache ? 1 : 0));
        dest.writeByte((byte) (this.refreshAd ? 1 : 0));
    }

    protected RefreshInfo(Parcel in) {
        // Any non-zero byte reads as true. Reordering these reads or the writes without the other
        // would silently swap flags, because the parcel has no field names.
        this.refreshCalendar = in.readByte() != 0;
        this.applyDesign = in.readByte() != 0;
        this.rebuildToolbar = in.readByte() != 0;
        this.rebuildTheme = in.readByte() != 0;
        this.rebuildSidemenu = in.readByte() != 0;
        this.refreshSidemenu = in.readByte() != 0;
        this.reloadSidemenu = in.readByte() != 0;
        this.refreshNotification = in.readByte() != 0;
        this.clearEventCache = in.readByte() != 0;
        this.refreshAd = in.readByte() != 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances from a
     * Parcel, for example when a RefreshInfo travels in an Intent extra or a Bundle.
     */
    public static final Creator<RefreshInfo> CREATOR = new Creator<RefreshInfo>() {
        public RefreshInfo createFromParcel(Parcel source) {
            return new RefreshInfo(source);
        }

        public RefreshInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable.Creator contract
            // expects.
            return new RefreshInfo[size];
        }
    };

    public boolean isApplyDesign() {
        return applyDesign;
    }

    public boolean isClearEventCache() {
        return clearEventCache;
    }

    public boolean isRebuildSidemenu() {
        return rebuildSidemenu;
    }

    public boolean isRebuildTheme() {
        return rebuildTheme;
    }

    public boolean isRebuildToolbar() {
        return rebuildToolbar;
    }

    public boolean isRefreshAd() {
        return refreshAd;
    }

    public boolean isRefreshCalendar() {
        return refreshCalendar;
    }

    public boolean isRefreshNotification() {
        return refreshNotification;
    }

    public boolean isRefreshSidemenu() {
        return refreshSidemenu;
    }

    public boolean isReloadSidemenu() {
        return reloadSidemenu;
    }

    /**
     * Setters return this so calls can be chained. For example, new
     * RefreshInfo().setApplyDesign(true).setRefreshSidemenu(true) leaves the calendar, design and
     * side-menu redraw flags true and the rest false.
     */
    public RefreshInfo setApplyDesign(boolean applyDesign) {
        this.applyDesign = applyDesign;
        return this;
    }

    public RefreshInfo setClearEventCache(boolean clearEventCache) {
        this.clearEventCache = clearEventCache;
        return this;
    }

    public RefreshInfo setRebuildSidemenu(boolean rebuildSidemenu) {
        this.rebuildSidemenu = rebuildSidemenu;
        return this;
    }

    public RefreshInfo setRebuildTheme(boolean rebuildTheme) {
        this.rebuildTheme = rebuildTheme;
        return this;
    }

    public RefreshInfo setRebuildToolbar(boolean rebuildToolbar) {
        this.rebuildToolbar = rebuildToolbar;
        return this;
    }

    public RefreshInfo setRefreshAd(boolean refreshAd) {
        this.refreshAd = refreshAd;
        return this;
    }

    public RefreshInfo setRefreshCalendar(boolean refreshCalendar) {
        this.refreshCalendar = refreshCalendar;
        return this;
    }

    public RefreshInfo setRefreshNotification(boolean refreshNotification) {
        this.refreshNotification = refreshNotification;
        return this;
    }

    public RefreshInfo setRefreshSidemenu(boolean refreshSidemenu) {
        this.refreshSidemenu = refreshSidemenu;
        return this;
    }

    public RefreshInfo setReloadSidemenu(boolean reloadSidemenu) {
        this.reloadSidemenu = reloadSidemenu;
        return this;
    }
}
