package com.quatefen.sdk_sync;

import android.text.TextUtils;

import com.quatefen.sdk_db.QuatefenContract;

import java.util.ArrayList;
import java.util.List;

import api.model.Calendar2;
import api.model.CalendarOptions;
import api.model.Person;
import app.dao.annotation.DaoBinding;
import json.JsonConverter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * カレンダーテーブルレコード
 */
@DaoBinding(daoClass = SyncCalendars.LocalCalendarDao.class)
class CalendarRecord extends QuatefenContract.Calendar {

    /**
     * The eventTags field (event_tags column) holds the tag list as JSON. An empty or null eventTags yields null,
     * not an empty list.
     */
    private List<String> readTags(JsonConverter json) {
        List<String> labels = null;

        if(!TextUtils.isEmpty(eventTags)) {
            labels = json.convertValue(json.parse(eventTags), new TypeReference<List<String>>() {});
        }
        return labels;
    }

    /**
     * Mirrors fromCalendar, which stores timezone in beginTimezone and calendarScale in calendarScale.
     */
    private CalendarOptions buildEvents() {
        CalendarOptions events = new CalendarOptions();
        events.timezone = beginTimezone;
        events.calendarScale = calendarScale;
        return events;
    }

    private JsonNode readExtension(JsonConverter json) {
        return extension==null? null: json.parse(extension);
    }

    /**
     * Returns an owner only when ownerAvatar is set and at least one of ownerAccount or ownerName
     * is set. Otherwise it returns null.
     */
    private Person buildOwner() {
        if((!TextUtils.isEmpty(ownerAccount) || !TextUtils.isEmpty(ownerName)) && !TextUtils.isEmpty(ownerAvatar)) {
            Person person = new Person();
            person.account = ownerAccount;
            person.name = ownerName;
            person.avatar = ownerAvatar;
            return person;
        }
        return null;
    }

    /**
     * Without a server id, the stored tags replace the list. When the server list is non-empty,
     * stored tags it lacks are appended to from.eventTags in place and that same list is returned.
     * For example, server [a,b] and stored [b,c] give [a,b,c]. May return null when the
     * eventTags is empty.
     */
    private List<String> mergeEventTags(Calendar2 from, JsonConverter json) {
        List<String> eventTags = from.eventTags != null? from.eventTags: new ArrayList<String>();
        if(TextUtils.isEmpty(from.id)) {
            eventTags = readTags(json);

        } else if(from.eventTags != null && from.eventTags.size() > 0) {
            List<String> presetTags = readTags(json);
            if(presetTags != null && presetTags.size() > 0) {
                for(String presetTag : presetTags) {
                    if(!from.eventTags.contains(presetTag)) {
                        from.eventTags.add(presetTag);
                    }
                }
            }

        } else {
            eventTags = readTags(json);
        }
        return eventTags;
    }

    /**
     * This checks the record's current id. fromCalendar calls it before overwriting id, and that
     * order matters.
     */
    private String mergeTagsToString(List<String> eventTags, JsonConverter json) {
        String tags = this.eventTags;
        // Stored row without a server id: put new tags ahead of the stored ones
        if(rowId != null && TextUtils.isEmpty(syncId)) {
            List<String> presetTags = readTags(json);
            if(presetTags != null) {
                int ti = 0;
                if(eventTags != null) {
                    for(String currTag : eventTags) {
                        if(!presetTags.contains(currTag)) {
                            // ti keeps the new tags in their incoming order ahead of the stored
                            // ones. For example, stored [x,y] and incoming [a,x,b] give [a,b,x,y].
                            presetTags.add(ti++, currTag);
                        }
                    }
                }
                tags = json.toJson(presetTags);
            } else {
                tags = json.toJson(eventTags);
            }
        } else if(eventTags != null) {
            tags = json.toJson(eventTags);
        }
        return tags;
    }

    public Calendar2 toCalendar(Calendar2 to, JsonConverter json) {
        to.cid = cid;
        to.productId = productId;
        to.owner = buildOwner();
        to.name = name;
        to.summary = summary;
        to.events = buildEvents();
        // mergeEventTags reads to.id and to.eventTags, which this method never sets, so their
        // values come from the caller's object.
        to.eventTags = mergeEventTags(to, json);
        to.isMain = isMain;
        to.isOpen = isOpen;
        to.isShared = isShared;
        to.invited = invited;
        to.subscribing = subscribing;
        to.canModify = canModify;
        to.canDelete = canDelete;
        to.canManageAcl = canManageAcl;
        to.canCreateEvents = canCreateEvents;
        to.protectStyle = null;
        to.type = type;
        to.extension = readExtension(json);
        return to;
    }

    /**
     * from.owner, from.events, from.creator and from.lastModifier must be non-null because each is
     * dereferenced here.
     */
    public CalendarRecord fromCalendar(Calendar2 from, JsonConverter json) {
        cid = from.cid;
        productId = from.productId;
        ownerAccount = from.owner.account;
        ownerName = from.owner.name;
        ownerAvatar = from.owner.avatar;
        ownerAuthnId = from.owner.authnId;
        name = from.name;
        summary = from.summary;
        permission = from.permission;
        beginTimezone = from.events.timezone;
        calendarScale = from.events.calendarScale;
        eventTags = mergeTagsToString(from.eventTags, json);
        isMain = from.isMain;
        isOpen = from.isOpen;
        isMine = from.isMine;
        isShared = from.isShared;
        invited = from.invited;
        subscribing = from.subscribing;
        canModify = from.canModify;
        canDelete = from.canDelete;
        canManageAcl = from.canManageAcl;
        canCreateEvents = from.canCreateEvents;
        protectStyle = from.protectStyle;
        type = from.type;
        extension = json.toJson(from.extension);
        syncId = from.id;
        created = from.created;
        creatorAccount = from.creator.account;
        creatorName = from.creator.name;
        creatorAvatar = from.creator.avatar;
        creatorAuthnId = from.creator.authnId;
        lastModified = from.lastModified;
        lastModifierAccount = from.lastModifier.account;
        lastModifierName = from.lastModifier.name;
        lastModifierAvatar = from.lastModifier.avatar;
        lastModifierAuthnId = from.lastModifier.authnId;
        return this;
    }

    /**
     * Owned, closed, invited or subscribed calendars take the server's referred time. Otherwise
     * only a row not yet stored gets the current time, and existing rows keep their value.
     */
    public CalendarRecord updateReferredTime(Calendar2 from) {
        if(from.isMine || !from.isOpen || from.invited || from.subscribing) {
            this.referred = from.referred;
        } else if(rowId == null) {
            this.referred = System.currentTimeMillis();
        }
        return this;
    }
}
