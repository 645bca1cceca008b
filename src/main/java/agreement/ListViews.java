/*
 * Static helpers that let callers treat either a JStickyHeaderListView or a plain ListView as one
 * list, forwarding each call to the matching type. A sticky-header view whose wrapped list is null
 * counts as not ready: queries return -1 and setters return false. These are the same results
 * given for null or any other View. Only the three query methods log an unknown non-null view, and
 * only in debug builds.
 */
package agreement;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.quatefen.open.widget.JStickyHeaderListView;

import app.util.BuildConfigReader;

/**
 * JStickyHeaderListViewに依存するListViewのユーティリティ
 */
public class ListViews {
    private static final String TAG = "u";
    /**
     * ListView#getCount()相当
     * @param list リスト
     * @return getCount()の結果
     */
    public static int getCount(View list) {
        // The sticky-header check comes first, so such views always use their own methods. A null
        // list fails both instanceof checks and ends in the last branch without logging.
        if(list instanceof JStickyHeaderListView) {
            if(((JStickyHeaderListView) list).getWrappedList() == null) {
                // ListView.getCount is never negative, so -1 tells callers that no count is
                // available, distinct from an empty list's 0.
                return -1;
            }
            return ((JStickyHeaderListView) list).getCount();
        } else if(list instanceof ListView) {
            return ((ListView) list).getCount();
        } else {
            if (list != null && BuildConfigReader.DEBUG) Log.d(TAG, "Unknown list view. (" + list.getClass().getSimpleName() + ")" );
            return -1;
        }
    }

    /**
     * ListView#getFirstVisiblePosition()相当
     * @param list リスト
     * @return getFirstVisiblePosition()の結果
     */
    public static int getFirstVisiblePosition(View list) {
        // Returns -1 in the same cases as getCount.
        if(list instanceof JStickyHeaderListView) {
            if(((JStickyHeaderListView) list).getWrappedList() == null) {
                return -1;
            }
            return ((JStickyHeaderListView) list).getFirstVisiblePosition();
        } else if(list instanceof ListView) {
            return ((ListView) list).getFirstVisiblePosition();
        } else {
            if (list != null && BuildConfigReader.DEBUG) Log.d(TAG, "Unknown list view. (" + list.getClass().getSimpleName() + ")" );
            return -1;
        }
    }

    /**
     * ListView#getLastVisiblePosition()相当
     * @param list リスト
     * @return getLastVisiblePosition()の結果
     */
    public static int getLastVisiblePosition(View list) {
        // Returns -1 in the same cases as getCount.
        if(list instanceof JStickyHeaderListView) {
            if(((JStickyHeaderListView) list).getWrappedList() == null) {
                return -1;
            }
            return ((JStickyHeaderListView) list).getLastVisiblePosition();
        } else if(list instanceof ListView) {
            // A ready ListView with no visible children gives firstPosition + childCount - 1 = 0 +
            // 0 - 1 = -1 here, so -1 alone does not prove the view was unusable.
            return ((ListView) list).getLastVisiblePosition();
        } else {
            if (list != null && BuildConfigReader.DEBUG) Log.d(TAG, "Unknown list view. (" + list.getClass().getSimpleName() + ")" );
            return -1;
        }
    }

    /**
     * ListViewを取得します。
     * @param list リストビュー
     * @return ListView または null
     */
    public static ListView getWrappedList(View list) {
        if(list instanceof JStickyHeaderListView) {
            // This can still be null when the sticky-header view has no wrapped list yet, so
            // callers must check the result.
            return ((JStickyHeaderListView) list).getWrappedList();
        } else if(list instanceof ListView) {
            return (ListView) list;
        } else {
            return null;
        }
    }

    /**
     * ListView#setSelection()相当
     * @param list リスト
     * @param position ポジション
     * @return 設定成功したさいはtrue
     */
    public static boolean setSelection(View list, int position) {
        if(list instanceof JStickyHeaderListView) {
            if(((JStickyHeaderListView) list).getWrappedList() == null) {
                return false;
            }
            ((JStickyHeaderListView) list).setSelection(position);
            // true only means the call was forwarded; the position is passed on unchecked, and
            // out-of-range values are left to the list itself.
            return true;
        } else if(list instanceof ListView) {
            ((ListView) list).setSelection(position);
            return true;
        } else {
            return false;
        }
    }

    /**
     * ListView#setSelectionFromTop()相当
     * @param list リスト
     * @param position ポジション
     * @param y Y座標
     * @return 設定成功したさいはtrue
     */
    public static boolean setSelectionFromTop(View list, int position, int y) {
        // Returns false in the same cases as setSelection.
        if(list instanceof JStickyHeaderListView) {
            if(((JStickyHeaderListView) list).getWrappedList() == null) {
                return false;
            }
            ((JStickyHeaderListView) list).setSelectionFromTop(position, y);
            return true;
        } else if(list instanceof ListView) {
            ((ListView) list).setSelectionFromTop(position, y);
            return true;
        } else {
            return false;
        }
    }

    /**
     * ListView#smoothScrollToPosition()相当
     * @param list リスト
     * @param position ポジション
     * @return 設定成功したさいはtrue
     */
    public static boolean smoothScrollToPosition(View list, int position) {
        // Returns false in the same cases as setSelection.
        if(list instanceof JStickyHeaderListView) {
            if(((JStickyHeaderListView) list).getWrappedList() == null) {
                return false;
            }
            ((JStickyHeaderListView) list).smoothScrollToPosition(position);
            // The scroll is animated, so true comes back before the list has finished moving.
            return true;
        } else if(list instanceof ListView) {
            ((ListView) list).smoothScrollToPosition(position);
            return true;
        } else {
            return false;
        }
    }

}
