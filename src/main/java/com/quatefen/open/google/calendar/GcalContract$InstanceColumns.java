package com.quatefen.open.google.calendar;

/**
 * Marker interface for the columns of the instance table.
 *
 */
public interface GcalContract$InstanceColumns {}
