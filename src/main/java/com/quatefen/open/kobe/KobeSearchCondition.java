/*
 * Collects search condition items grouped by integer type, remembering the order in which each
 * type first appeared, plus a match-all flag. Type 1 holds day items, 2 subject tags, 3 person
 * tags and 4 the default keyword item. The add methods create a type's list on first use, and the
 * getters and selectors read it back. The whole structure is parcelled as the type list, then each
 * type's key and item list, then the flag, and the parcel constructor reads it in that order.
 */
package com.quatefen.open.kobe;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.util.ParcelUtils;

public class KobeSearchCondition implements Parcelable {

    /**
     * Lists keep insertion order. Only the add methods create a list, so a type never added has no
     * entry.
     */
    private final SparseArray<List<KobeSearchConditionItem>> itemsByType;

    /**
     * Types in first-insertion order with no duplicates. It is exposed read-only through getTypes.
     */
    private final List<Integer> types;

    private boolean matchAll;

    public KobeSearchCondition() {
        this.types = new ArrayList<>();
        this.itemsByType = new SparseArray<>();
    }

    private TagKobeSearchConditionItem addTagItem(int type, String tag) {
        List<KobeSearchConditionItem> items = itemsByType.get(type);
        if (items == null) {
            items = new ArrayList<>();
            itemsByType.put(type, items);
        }
        TagKobeSearchConditionItem item = new TagKobeSearchConditionItem(tag);
        items.add(item);
        if (!types.contains(type)) {
            types.add(type);
        }
        return item;
    }

    /**
     * The type must already have a list, since it is iterated without a null check. Keyword items
     * are skipped because they carry no selection state.
     */
    public void deselectAll(int type) {
        List<KobeSearchConditionItem> items = itemsByType.get(type);
        for (KobeSearchConditionItem item : items) {
            if (item instanceof TabKobeSearchConditionItem) {
                ((TabKobeSearchConditionItem) item).setSelected(false);
            }
        }
    }

    /**
     * Only the millisecond value of time is stored, so later changes to the Calendar do not affect
     * the item.
     */
    public DateKobeSearchConditionItem addDateItem(Calendar time, String format) {
        List<KobeSearchConditionItem> items = itemsByType.get(1);
        if (items == null) {
            items = new ArrayList<>();
            itemsByType.put(1, items);
        }
        DateKobeSearchConditionItem item = new DateKobeSearchConditionItem(time.getTimeInMillis(), format);
        items.add(item);
        if (!types.contains(1)) {
            types.add(1);
        }
        return item;
    }

    public KeywordKobeSearchConditionItem addDefaultKeywordItem() {
        return getOrAddKeywordItem(4, "");
    }

    /**
     * Keeps at most one keyword item per type. When one already exists, it is returned and the
     * keyword argument is ignored. The first element of that type's list is cast to a keyword
     * item, so the list must not hold other kinds.
     */
    public KeywordKobeSearchConditionItem getOrAddKeywordItem(int type, String keyword) {
        List<KobeSearchConditionItem> items = itemsByType.get(type);
        if (items == null) {
            items = new ArrayList<>();
            itemsByType.put(type, items);
        }

        KeywordKobeSearchConditionItem item;
        if (items.size() <= 0) {
            item = new KeywordKobeSearchConditionItem(keyword);
            items.add(item);
            if (!types.contains(type)) {
                types.add(type);
            }
        } else {
            item = (KeywordKobeSearchConditionItem)items.get(0);
        }
        return item;
    }


    public TagKobeSearchConditionItem addSubjectTag(String tag) {
        return addTagItem(2, tag);
    }

    public TagKobeSearchConditionItem addPersonTag(String tag) {
        return addTagItem(3, tag);
    }

    public List<Integer> getTypes() {
        return Collections.unmodifiableList(types);
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public void setMatchAll(boolean matchAll) {
        this.matchAll = matchAll;
    }

    /**
     * Returns a zero-length array for a type that was never added, rather than null.
     */
    public KobeSearchConditionItem[] getItemsArray(int type) {
        List<KobeSearchConditionItem> items = itemsByType.get(type);
        KobeSearchConditionItem[] result = new KobeSearchConditionItem[items == null ? 0: items.size()];
        if (items != null) {
            items.toArray(result);
        }
        return result;
    }

    /**
     * Only selectable items in the selected state are returned, so keyword items never appear. The
     * type's list must exist, since it is iterated without a null check.
     */
    public List<KobeSearchConditionItem> getSelectedItems(int type) {
        List<KobeSearchConditionItem> items = itemsByType.get(type);
        List<KobeSearchConditionItem> result = new ArrayList<>();
        for (KobeSearchConditionItem item : items) {
            if (item instanceof TabKobeSearchConditionItem && ((TabKobeSearchConditionItem)item).isSelected()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Selects only the first day item whose range contains millis, then stops. Items that are
     * already selected are not cleared.
     */
    public void selectDateContaining(long millis) {
        List<KobeSearchConditionItem> dateItems = itemsByType.get(1);
        if (dateItems == null) {
            return;
        }
        for (KobeSearchConditionItem item : dateItems) {
            if (!(item instanceof DateKobeSearchConditionItem)) {
                continue;
            }
            DateKobeSearchConditionItem dateItem = (DateKobeSearchConditionItem) item;
            if (dateItem.containsMillis(millis)) {
                dateItem.setSelected(true);
                break;
            }
        }
    }

    public void clear() {
        itemsByType.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeIntegerList(dest, this.types);
        int size = itemsByType.size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            int key = itemsByType.keyAt(i);
            dest.writeInt(key);
            ParcelUtils.writeParcelableList(dest, itemsByType.get(key), flags);
        }
        dest.writeByte(this.matchAll ? (byte) 1 : (byte) 0);
    }

    public static final Creator<KobeSearchCondition> CREATOR = new Creator<KobeSearchCondition>() {
        @Override
        public KobeSearchCondition createFromParcel(Parcel in) {
            return new KobeSearchCondition(in);
        }

        @Override
        public KobeSearchCondition[] newArray(int size) {
            return new KobeSearchCondition[size];
        }
    };

    /**
     * The class loader is passed so the stored items can be recreated by their concrete Creator
     * classes.
     */
    protected KobeSearchCondition(Parcel src) {
        ClassLoader classLoader = KobeSearchCondition.class.getClassLoader();
        this.types = ParcelUtils.readIntegerList(src);
        this.itemsByType = new SparseArray<>();
        int size = src.readInt();
        for (int i = 0; i < size; i++) {
            this.itemsByType.put(src.readInt(), ParcelUtils.<KobeSearchConditionItem>readParcelableList(src, classLoader));
        }
        this.matchAll = src.readByte() != 0;
    }
}
