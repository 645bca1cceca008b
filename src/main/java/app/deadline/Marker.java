package app.deadline;

/**
 * End marker of a timed item; TimedItem only holds it.
 */
public class Marker {
}
