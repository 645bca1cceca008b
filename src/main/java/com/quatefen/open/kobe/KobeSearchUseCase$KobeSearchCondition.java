package com.quatefen.open.kobe;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.util.ParcelUtils;

/**
 * Search criteria grouped by integer type. types keeps the types present in first-insertion order,
 * and itemsByType holds each type's items. Types used here are 1 date, 2 subject tag, 3 person tag
 * and 4 keyword.
 */
public class KobeSearchUseCase$KobeSearchCondition implements Parcelable {

    private final SparseArray<List<KobeSearchUseCase$KobeSearchConditionItem>> itemsByType;

    private final List<Integer> types;

    private boolean matchAll;

    public KobeSearchUseCase$KobeSearchCondition() {
        this.types = new ArrayList<>();
        this.itemsByType = new SparseArray<>();
    }

    /**
     * Creates the list for a type on first use and records the type once, so tags of one type
     * share a list and types has no duplicates. The same tag string can be added more than once.
     */
    private KobeSearchUseCase$TagKobeSearchConditionItem addTagItem(int type, String tag) {
        List<KobeSearchUseCase$KobeSearchConditionItem> items = itemsByType.get(type);
        if (items == null) {
            items = new ArrayList<>();
            itemsByType.put(type, items);
        }
        KobeSearchUseCase$TagKobeSearchConditionItem item = new KobeSearchUseCase$TagKobeSearchConditionItem(tag);
        items.add(item);
        if (!types.contains(type)) {
            types.add(type);
        }
        return item;
    }

    /**
     * Expects at least one item of this type to have been added. Only tab items are changed.
     */
    public void deselectAll(int type) {
        List<KobeSearchUseCase$KobeSearchConditionItem> items = itemsByType.get(type);
        for (KobeSearchUseCase$KobeSearchConditionItem item : items) {
            if (item instanceof KobeSearchUseCase$TabKobeSearchConditionItem) {
                ((KobeSearchUseCase$TabKobeSearchConditionItem) item).setSelected(false);
            }
        }
    }

    public KobeSearchUseCase$DateKobeSearchConditionItem addDateItem(Calendar time, String format) {
        List<KobeSearchUseCase$KobeSearchConditionItem> items = itemsByType.get(1);
        if (items == null) {
            items = new ArrayList<>();
            itemsByType.put(1, items);
        }
        KobeSearchUseCase$DateKobeSearchConditionItem item = new KobeSearchUseCase$DateKobeSearchConditionItem(time.getTimeInMillis(), format);
        items.add(item);
        if (!types.contains(1)) {
            types.add(1);
        }
        return item;
    }

    public KobeSearchUseCase$KeywordKobeSearchConditionItem addDefaultKeywordItem() {
        return getOrAddKeywordItem(4, "");
    }

    /**
     * Keeps at most one keyword item per type. If one exists it is returned and keyword is
     * ignored. The cast assumes this type's list holds only keyword items.
     */
    public KobeSearchUseCase$KeywordKobeSearchConditionItem getOrAddKeywordItem(int type, String keyword) {
        List<KobeSearchUseCase$KobeSearchConditionItem> items = itemsByType.get(type);
        if (items == null) {
            items = new ArrayList<>();
            itemsByType.put(type, items);
        }

        KobeSearchUseCase$KeywordKobeSearchConditionItem item;
        if (items.size() <= 0) {
            item = new KobeSearchUseCase$KeywordKobeSearchConditionItem(keyword);
            items.add(item);
            if (!types.contains(type)) {
                types.add(type);
            }
        } else {
            item = (KobeSearchUseCase$KeywordKobeSearchConditionItem)items.get(0);
        }
        return item;
    }


    public KobeSearchUseCase$TagKobeSearchConditionItem addSubjectTag(String tag) {
        return addTagItem(2, tag);
    }

    public KobeSearchUseCase$TagKobeSearchConditionItem addPersonTag(String tag) {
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
     * Returns an empty array, never null, for a type with no items. The array is a new one, but
     * the items in it are the stored objects.
     */
    public KobeSearchUseCase$KobeSearchConditionItem[] getItemsArray(int type) {
        List<KobeSearchUseCase$KobeSearchConditionItem> items = itemsByType.get(type);
        KobeSearchUseCase$KobeSearchConditionItem[] result = new KobeSearchUseCase$KobeSearchConditionItem[items == null ? 0: items.size()];
        if (items != null) {
            items.toArray(result);
        }
        return result;
    }

    /**
     * Like deselectAll, expects the type to have items. Keyword items are never returned because
     * they have no selected state.
     */
    public List<KobeSearchUseCase$KobeSearchConditionItem> getSelectedItems(int type) {
        List<KobeSearchUseCase$KobeSearchConditionItem> items = itemsByType.get(type);
        List<KobeSearchUseCase$KobeSearchConditionItem> result = new ArrayList<>();
        for (KobeSearchUseCase$KobeSearchConditionItem item : items) {
            if (item instanceof KobeSearchUseCase$TabKobeSearchConditionItem && ((KobeSearchUseCase$TabKobeSearchConditionItem)item).isSelected()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Selects only the first date item whose day contains millis and leaves the others as they
     * are. Does nothing if no date was added.
     */
    public void selectDateContaining(long millis) {
        List<KobeSearchUseCase$KobeSearchConditionItem> dateItems = itemsByType.get(1);
        if (dateItems == null) {
            return;
        }
        for (KobeSearchUseCase$KobeSearchConditionItem item : dateItems) {
            if (!(item instanceof KobeSearchUseCase$DateKobeSearchConditionItem)) {
                continue;
            }
            KobeSearchUseCase$DateKobeSearchConditionItem dateItem = (KobeSearchUseCase$DateKobeSearchConditionItem) item;
            if (dateItem.containsMillis(millis)) {
                dateItem.setSelected(true);
                break;
            }
        }
    }

    /**
     * Removes the items only; types and matchAll keep their values.
     */
    public void clear() {
        itemsByType.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is types, the entry count, key and list pairs, then matchAll. The Parcel
        // constructor must read in exactly this order.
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

    public static final Creator<KobeSearchUseCase$KobeSearchCondition> CREATOR = new Creator<KobeSearchUseCase$KobeSearchCondition>() {
        @Override
        public KobeSearchUseCase$KobeSearchCondition createFromParcel(Parcel in) {
            return new KobeSearchUseCase$KobeSearchCondition(in);
        }

        @Override
        public KobeSearchUseCase$KobeSearchCondition[] newArray(int size) {
            return new KobeSearchUseCase$KobeSearchCondition[size];
        }
    };

    /**
     * Passes this class's loader when reading the parcelable item lists.
     */
    protected KobeSearchUseCase$KobeSearchCondition(Parcel src) {
        ClassLoader classLoader = KobeSearchUseCase$KobeSearchCondition.class.getClassLoader();
        this.types = ParcelUtils.readIntegerList(src);
        this.itemsByType = new SparseArray<>();
        int size = src.readInt();
        for (int i = 0; i < size; i++) {
            this.itemsByType.put(src.readInt(), ParcelUtils.<KobeSearchUseCase$KobeSearchConditionItem>readParcelableList(src, classLoader));
        }
        this.matchAll = src.readByte() != 0;
    }
}
