package app.hash;

/**
 * Turns a string into a short hash text (e.g. a cache file name).
 */
public interface StringHasher {
    String hash(String string);
}
