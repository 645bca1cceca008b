package com.quatefen.open.google.calendar;

/**
 * Marker interface for the columns of the calendar table.
 *
 */
public interface GcalContract$CalendarColumns {}
