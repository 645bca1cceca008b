package com.quatefen.sdk_sync;

import android.text.TextUtils;

import com.quatefen.sdk_db.QuatefenContract;

import app.content.AttachmentItem;
import content.PhotoItem;
import json.JsonConverter;
import com.fasterxml.jackson.databind.JsonNode;

import api.model.ContentItem;

import java.util.HashMap;

/**
 * title holds the content type, eventId the content id and description the JSON value.
 */
class SyncEventContent extends QuatefenContract.EventContent {

    /**
     * Set by SyncEvent.setContents for rows missing from the latest cloud list.
     */
    public boolean stale = false;

    private JsonNode buildValue(final JsonConverter converter) {
        final JsonNode appNode = converter.parse(this.description);
        // Only photo or attachment content that has isOrganizer true and a location gets the
        // verifier from rdate added to its value.
        if ((PhotoItem.TYPE.equals(this.title) || AttachmentItem.TYPE.equals(this.title)) && this.isOrganizer != null && this.isOrganizer && !TextUtils.isEmpty(this.location)) {
            HashMap<String, String> appDataMap = converter.convertValue(
                    appNode, new HashMap<String, String>().getClass());
            appDataMap.put("verifier", this.rdate);
            return converter.toNode(appDataMap);
        }
        return appNode;
    }

    private void setValue(final JsonNode node, final JsonConverter converter) {
        // A null value clears both the JSON and the verifier.
        if (node == null) {
            this.description = null;
            this.rrule = null;
        } else {
            this.description = converter.toJson(node);

            // for photo/attachment
            JsonNode verifier = node.get("verifier");
            // The verifier is kept in rrule so that buildValue can send it back.
            this.rrule = verifier != null ? verifier.asText() : null;
        }
    }

    public ContentItem toContentRecord(ContentItem record, final JsonConverter converter) {
        record.type     = this.title;
        record.id   = this.eventId;
        record.value    = buildValue(converter);
        return record;
    }

    public SyncEventContent fromContentRecord(final ContentItem record, final JsonConverter converter) {
        this.eventId      = record.id;
        this.title      = record.type;
        setValue(record.value, converter);
        return this;
    }
}
