/*
 * Immutable Timed item that also carries a deadline, a range and a width and height, all fixed at
 * construction.
 */
package app.deadline;

public class TimedItem implements Timed {

	public final long deadline;
	public final Range range;
	public final Position start;
	public final Marker end;
	public final int width;
	public final int height;
	public TimedItem(long deadline, Range range,
			Position start, Marker end, int width, int height) {
		this.deadline = deadline;
		this.range = range;
		this.start = start;
		this.end = end;
		this.width = width;
		this.height = height;
	}
	@Override
	public Position getStart() {
		return this.start;
	}
	@Override
	public Marker getEnd() {
		return this.end;
	}
	public Range getRange() {
		return this.range;
	}
	public long getDeadline() {
		return this.deadline;
	}
	/**
	 * True only when the deadline is strictly before now: deadline 100 with now 100 is not
	 * expired, with now 101 it is.
	 */
	public boolean isExpired(long now) {
		return this.deadline < now;
	}
}
