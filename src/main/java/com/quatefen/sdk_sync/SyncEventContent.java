package com.quatefen.sdk_sync;

import android.text.TextUtils;

import com.quatefen.sdk_db.QuatefenContract;

import app.content.AttachmentItem;
import app.content.QuatefenPhotoItem;
import json.JsonConverter;
import com.fasterxml.jackson.databind.JsonNode;

import api.model.ContentItem;

import java.util.HashMap;

/**
 * type holds the content type, contentId the content id and value the JSON value.
 */
class SyncEventContent extends QuatefenContract.EventContent {

    /**
     * Set by SyncEvent.setContents for rows missing from the latest cloud list.
     */
    public boolean stale = false;

    private JsonNode buildValue(final JsonConverter converter) {
        final JsonNode appNode = converter.parse(this.value);
        // Only photo or attachment content that has localDirty true and a localValue gets the
        // verifier from localVerifier added to its value.
        if ((QuatefenPhotoItem.TYPE.equals(this.type) || AttachmentItem.TYPE.equals(this.type)) && this.localDirty != null && this.localDirty && !TextUtils.isEmpty(this.localValue)) {
            HashMap<String, String> appDataMap = converter.convertValue(
                    appNode, new HashMap<String, String>().getClass());
            appDataMap.put("verifier", this.localVerifier);
            return converter.toNode(appDataMap);
        }
        return appNode;
    }

    private void setValue(final JsonNode node, final JsonConverter converter) {
        // A null value clears both the JSON and the verifier.
        if (node == null) {
            this.value = null;
            this.verifier = null;
        } else {
            this.value = converter.toJson(node);

            // for photo/attachment
            JsonNode verifier = node.get("verifier");
            // The cloud verifier is kept in verifier so that buildValue can send it back.
            this.verifier = verifier != null ? verifier.asText() : null;
        }
    }

    public ContentItem toContentRecord(ContentItem record, final JsonConverter converter) {
        record.type     = this.type;
        record.id   = this.contentId;
        record.value    = buildValue(converter);
        return record;
    }

    public SyncEventContent fromContentRecord(final ContentItem record, final JsonConverter converter) {
        this.contentId      = record.id;
        this.type      = record.type;
        setValue(record.value, converter);
        return this;
    }
}
