/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.quatefen.sdk_ui.util;

class EmptyHolder {
}
