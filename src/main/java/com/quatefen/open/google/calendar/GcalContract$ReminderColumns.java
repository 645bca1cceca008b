package com.quatefen.open.google.calendar;

/**
 * Marker interface for the columns of the reminder table.
 *
 */
public interface GcalContract$ReminderColumns {}
