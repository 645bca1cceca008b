/*
 * Abstract base for agenda entries decoded from JSON responses: it holds the shared public fields,
 * and each subclass fills them in load, which the three-argument constructor calls. Helpers on top
 * of those fields filter entries by ownerId (against a comma-separated list or a fixed exclusion
 * table), pick fallback titles and names, build a provider key, and format a date-range label from
 * EventData relative to a Julian day or the current time. The raw JSON node is stored next to its
 * text form, so it can be rebuilt after Java serialization, which drops the transient node.
 */
package app.agenda.event;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import com.quatefen.agenda.R;

import api.ApiResponse;
import app.astro.DateTimeUtil;
import app.content.LinkStyle;
import app.event.recur.EventData;
import app.util.StringUtils;

/**
 * Unknown JSON properties are ignored when reading, and null fields are left out when writing; the
 * class is also Serializable for Java serialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class EventBase extends ApiResponse implements Serializable {

	/**
	 * Fixed ownerId values that isExcludedId matches exactly; the values carry no meaning inside
	 * this class.
	 */
	private static final String[] excludedIds = new String[]{
	    "571dd220e4b0697c1147bf22",
	    "57862883e4b02e13cbedc361",
        "576ca8f6e4b071ebb9fc9962"
    };

	public String provider;
	/** データソース */
	public String dataSource;
	public String ownerId;
	public String title;
	public String imageUrl;
	public String place;
	public String note;
	public String detail;
	public String text;
	public String summary;
	public String longName;
    public String shortName;
    public String mediumName;
	/** 開始日時 */
	public Long startMillis;
	/** 終了日時 */
	public Long endMillis;
	public String category;
	public String iconUrl;
	public String colorCode;
	public boolean flagged;
	/** 緊急 */
	public boolean urgent;
	public String code;
	public String tagLine;
	/**
	 * Defaults to the LINKTEXT style value; a subclass's load may overwrite it.
	 */
	public String linkText = LinkStyle.LINKTEXT.value();
	public boolean repeating;
	public boolean visible;
	public boolean active;
	public boolean enabled;
	public Integer rank;
	public String groupName;
	public String fallbackTitle;
	public boolean finished;
	public boolean multiDay;
	public String sourceName;
	public String dataSourceId;
	/** Time zone of startMillis/endMillis (null: the default zone) */
	public String timeZone;
	/** Icon url of the event's decoration (null: no decoration) */
	public String decorationIcon;
	/** Icon of the calendar's style */
	public String icon;
	/** Set for a pinned promotion, which shows no date label */
	public boolean fixed;

	/**
	 * The node is transient and nodeText is not, so after Java deserialization only nodeText
	 * remains and getNode rebuilds the node from it.
	 */
	private transient JsonNode node;
	private String nodeText;

	public EventBase() {
	}

	/**
	 * load runs inside this constructor, so it executes before any subclass's own field
	 * initializers and constructor body.
	 */
	public EventBase(Context context, JsonNode element, JsonNode detail) {
		super();
		load(context, element, detail);
	}

	public abstract void load(Context context, JsonNode element, JsonNode detail);

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Splits ids on commas and compares each piece exactly to ownerId, without trimming: "a,b"
	 * matches ownerId "b", but "a, b" does not. The result is false unless both ownerId and
	 * dataSource are non-empty.
	 */
	public boolean hasMatchingId(String ids) {
		if (!TextUtils.isEmpty(ownerId) && !TextUtils.isEmpty(dataSource)) {
			String[] splitedIds = ids.split(",");
			for (String id : splitedIds) {
				if (ownerId.equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when ownerId equals one of the entries in excludedIds; an empty or null ownerId
	 * gives false.
	 */
	public boolean isExcludedId() {
		if (!TextUtils.isEmpty(ownerId)) {
			for (String id : excludedIds) {
				if (ownerId.equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A negative jd means no day is passed to the formatter and the current time is the reference;
	 * otherwise the reference is the millisecond time of that Julian day.
	 */
	protected String buildDateLabel(Context context, Integer jd, EventData item) {
	    boolean fromAllDay = (item.repeatStart != null);
	    boolean toAllDay = (item.repeatUntil != null);
	    if (fromAllDay && toAllDay && item.beginDay.intValue() != item.endDay.intValue()) {
	    }
	    // Month and day suffix characters come from string resources, so the label follows the
	    // app's localisation.
	    return DateTimeUtil.formatEventTimeRange(context, item.beginDay, item.beginMinute, item.startTimeZone,
	            item.endDay, item.endMinute, item.endTimeZone,
                context.getString(R.string.month_char), context.getString(R.string.day_char), item.kind,
	            (jd>=0) ? jd : null,
	            false, true, (jd<0) ? System.currentTimeMillis() : DateTimeUtil.getTimeForJulianDay(jd).toMillis(false));
    }

	/**
	 * An empty title is treated the same as null, and both fall back to fallbackTitle, which may
	 * itself be null.
	 */
	public String getTitle() {
		if (TextUtils.isEmpty(title)) {
			return fallbackTitle;
		}
		return title;
	}

    /**
     * Prefers the shortest non-empty name: shortName, then mediumName, then longName, and returns
     * null when all three are empty.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(shortName)) return shortName;
        if (!TextUtils.isEmpty(mediumName)) return mediumName;
        if (!TextUtils.isEmpty(longName)) return longName;
        return null;
    }

	public String getPlace() {
		return place;
	}

	public String getText() {
		return text;
	}

	public String getShortLabel() {
	    return shortName;
	}

	public String getCategory() {
		return category;
	}

	public String getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}

	public String getSummary() {
		return summary;
	}

    public String getShortName() {
        return shortName;
    }

	public String getNote() {
		return note;
	}

	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Joins the two values with an underscore, so provider "a" and dataSource "b" give "a_b". A
	 * null field appears as the text "null".
	 */
	public String getProviderKey() {
		return provider + "_" + dataSource;
	}

	// Lazily restores the node from its serialized text (the node itself is transient).
	public JsonNode getNode() {
	    // Double-checked locking: the unsynchronized check avoids taking the lock once the node is
	    // set, and the inner check stops two threads from both parsing.
	    if (node == null) {
	        synchronized (this) {
                if (node == null) {
                    node = StringUtils.parseTree(nodeText);
                }
            }
        }
        return node;
    }

    /**
     * Sets both forms together so nodeText stays in step with node and survives serialization.
     */
    public void setNode(JsonNode node) {
        this.node = node;
        this.nodeText = StringUtils.toJsonString(node);
    }
}
