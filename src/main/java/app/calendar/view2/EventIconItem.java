/*
 * Holds an event's icon or mark, plus an optional bitmap, and orders items so that those with an
 * icon come before those with only a mark. Equality follows that ordering. removeDuplicates keeps
 * the first item for each icon name, or for each mark when an item has no icon name.
 */
package app.calendar.view2;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.model.PresetIcon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * イベントのアイコン・マークを保持するクラス
 */
public class EventIconItem implements Comparable<EventIconItem> {
    public EventIcon icon = null;
    public EventMark mark = null;
    private boolean hidden;

    public Bitmap bitmap = null;

    /**
     * A custom icon's name takes precedence over a preset icon's; the result is null when there is
     * no icon or neither kind is set.
     */
    public String getIconKey() {
        if(icon != null) {
            CustomIcon customIcon = icon.customIcon;
            if(customIcon != null) {
                return customIcon.name;
            }
            PresetIcon presetIcon = icon.presetIcon;
            if(presetIcon != null) {
                return presetIcon.name;
            }
        }
        return null;
    }

    @Override
    public int compareTo(EventIconItem another) {
        // A null argument sorts after this item.
        if(another == null) {
            return -1;
        }
        if(this == another) {
            return 0;
        }
        // Icons are compared first, and any icon ranks ahead of no icon; marks are consulted only
        // when neither item has an icon, so two items with no icon and no mark compare equal.
        if(icon != null && another.icon != null) {
            return icon.compareTo(another.icon);
        } else if(icon != null) {
            return -1;
        } else if(another.icon != null) {
            return 1;
        }
        if(mark != null && another.mark != null) {
            return mark.compareTo(another.mark);
        } else if(mark != null) {
            return -1;
        } else if(another.mark != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        if(!(o instanceof EventIconItem)) {
            return false;
        }
        // Two items whose icons compare equal are equal even if their marks or bitmaps differ.
        return compareTo((EventIconItem)o) == 0;
    }

    public EventIconItem() {}

    public EventIconItem(EventIcon icon) {
        this.icon = icon;
    }

    public boolean isMarked() {
        // The hidden flag alone also counts as marked.
        return this.mark != null || hidden;
    }

    public boolean hasDisplayableImage() {
        // Either a non-empty icon name or a bitmap is enough.
        return !TextUtils.isEmpty(getIconKey()) || bitmap != null;
    }

    public static List<EventIconItem> removeDuplicates(List<EventIconItem> list) {
        Set<String> iconKeySet = new HashSet<>();
        Set<EventMark> markKeySet = new HashSet<>();
        List<EventIconItem> ret = new ArrayList<>();
        for(EventIconItem item : list) {
            if(item == null) {
                continue;
            }
            // An item with an icon name is deduplicated by that name alone; an item without one
            // must carry a mark or it is dropped. Input order is kept, e.g. icons A, A, then mark
            // M give A and M.
            if(item.getIconKey() != null) {
                if(iconKeySet.contains(item.getIconKey())) {
                    continue;
                }
                ret.add(item);
                iconKeySet.add(item.getIconKey());
            } else {
                if(item.mark == null) {
                    continue;
                }
                if(markKeySet.contains(item.mark)) {
                    continue;
                }
                ret.add(item);
                markKeySet.add(item.mark);
            }
        }
        return ret;
    }
}
