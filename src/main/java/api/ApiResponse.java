package api;

import java.io.Serializable;

/**
 * Common base of the objects that the cloud APIs return as JSON bodies; the paged listings take
 * their item types from it.
 */
public abstract class ApiResponse implements Serializable {
}
