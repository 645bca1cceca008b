/*
 * Gives an inherited event hash tag entity a chainable setter that stores a value as its tag name.
 */
package com.quatefen.sdk_sync;

import com.quatefen.sdk_db.QuatefenContract;

/**
 * EventHashTag builder.
 */
class EventHashTagBuilder extends QuatefenContract.EventHashTag {
    public EventHashTagBuilder withValue(String value) {
        this.tagName = value;
        return this;
    }
}
