package com.quatefen.open.google.calendar;

/**
 * Marker interface for the columns of the event table.
 *
 */
public interface GcalContract$EventColumns {}
