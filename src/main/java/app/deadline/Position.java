package app.deadline;

/**
 * Start position of a timed item; TimedItem only holds it.
 */
public class Position {
}
