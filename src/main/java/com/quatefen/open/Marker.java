/*
 * Declares an empty interface with no methods, usable as a type tag.
 */
package com.quatefen.open;

public interface Marker {
}
