/*
 * Gives an inherited event tag entity a chainable setter that stores a value as its tag. The
 * annotation names the tag sync dao.
 */
package com.quatefen.sdk_sync;

import com.quatefen.sdk_db.QuatefenContract;

import app.dao.annotation.DaoBinding;

/**
 * EventTag builder.
 */
@DaoBinding(daoClass= SyncEventAccessor.TagSyncDao.class)
class EventTagBuilder extends QuatefenContract.EventTag {
    public EventTagBuilder withValue(String value) {
        this.tag = value;
        return this;
    }
}
