package com.quatefen.sdk_sync;

import android.os.Bundle;

/**
 * Synchronized processing phases
 */
public enum SyncPhase {

    /** Terminated */
    FINISH,
    /** Preparation starts */
    PREPARE_START,
    /** Start deleting an anonymous calendar */
    DELETE_ANONYMOUS_CALENDARS_START,
    /** Start sending local modification calendar data */
    SEND_MODIFIED_CALENDAR,
    /** Start deleting a local deleted calendar */
    SEND_DELETED_CALENDAR,
    /** Start sending local event data */
    SEND_MODIFIED_EVENT,
    /** Start sending local cancelled events */
    SEND_CANCELLED_EVENT,
    /** Start deleting a local deleted event */
    SEND_DELETED_EVENT,
    /** Start sending local deleted cancelled events */
    SEND_DELETED_CANCELLED_EVENT,
    /** Start sending subscriptions */
    SEND_SUBSCRIBES_START,
    /** Start downloading subscribing calendars */
    DOWNLOAD_SUBSCRIBING_CALENDARS_START,
    /** Start downloading calendars */
    DOWNLOAD_CALENDARS_START,
    /** Start downloading stray calendars */
    DOWNLOAD_STRAY_CALENDARS_START,
    /** Start downloading event data */
    DOWNLOAD_EVENTS,
    /** Start downloading cancelled events */
    DOWNLOAD_CANCELLED_EVENTS,
    /** Start downloading invitations */
    DOWNLOAD_INVITATIONS_START;

    /**
     * Progress callback interface
     */
    public interface SyncProgressCallback {
        /**
         * ON Progress
         * @param phase Progress Phase
         * @param message Progress message
         */
        void onProgress(SyncPhase phase, Bundle message);
    }

    /**
     * Progress callback listener
     */
    public interface SyncPhaseListener {
        /**
         * ON Progress Start (each phase)
         * @param report Progress callback
         */
        void onPhaseStart(SyncProgressCallback report);
        /**
         * ON Progress End (each phase)
         * @param report Progress callback
         */
        void onPhaseEnd(SyncProgressCallback report);
    }
}
