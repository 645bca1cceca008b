package com.quatefen.open.google.calendar;

/**
 * Marker interface for the columns of the extended properties table.
 *
 */
public interface GcalContract$ExtendedPropertiesColumns {}
