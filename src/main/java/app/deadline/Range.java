package app.deadline;

/**
 * Span a timed item covers; TimedItem only holds it.
 */
public class Range {
}
