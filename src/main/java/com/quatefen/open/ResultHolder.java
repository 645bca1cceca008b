/*
 * Holds one result of type OUT, set once when constructed.
 */
package com.quatefen.open;

public abstract class ResultHolder<IN, OUT extends Marker> {
    private final OUT value;
    public ResultHolder(OUT result) {
        this.value = result;
    }
    public OUT getValue() {
        return value;
    }
}
