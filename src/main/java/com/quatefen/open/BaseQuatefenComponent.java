package com.quatefen.open;

/**
 * Declares no members; only combines the listed interfaces for subclasses.
 */
public abstract class BaseQuatefenComponent implements yc.c_2, bd.c_2.b_2, dd.a_2 {
}
