package agendalist;

import java.util.Objects;

/**
 * Header opening one group of dated entries, identified by date key, source id and source type
 * together.
 */
public class DateHeaderListItem extends HeaderListItem {
    public final Long dateKey;
    public String colorIndex;
    public final String sourceId;
    public final String sourceType;

    public DateHeaderListItem(Long dateKey, String sourceId, String sourceType) {
        this.dateKey = dateKey;
        this.sourceId = sourceId;
        this.sourceType = sourceType;
    }

    // Returns true when any of the grouping keys differs from this header's keys
    public boolean matchesGroup(Long dateKey, String sourceId, String sourceType) {
        // A key may be null (the app's own calendars have no sync id; the source type is read
        // from no column), and a null matches only a null.
        return !Objects.equals(this.dateKey, dateKey) || !Objects.equals(this.sourceId, sourceId) || !Objects.equals(this.sourceType, sourceType);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof DateHeaderListItem)) {
            return false;
        }
        DateHeaderListItem compare = (DateHeaderListItem)obj;
        // Equal exactly when all three grouping keys match.
        return !matchesGroup(compare.dateKey, compare.sourceId, compare.sourceType);
    }
}
