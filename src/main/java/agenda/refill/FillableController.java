package agenda.refill;

/**
 * A refill whose calendar can be filled with the events' details; each call toggles it.
 */
public interface FillableController {
    void fill(Object... params);
}
