/*
 * Contract for anything that has a start Position and an end Marker.
 */
package app.deadline;

public interface Timed {

	public Position getStart();
	public Marker getEnd();
}
