package app.detect;

import java.util.List;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * Holds the searched matrix and the pattern points found in it.
 */
public final class DetectorResult {

	private final BitMatrix bits;
	/**
	 * Each array has the eight point slots set by FinderDetector. Coordinates refer to bits, which
	 * may be rotated by 180 degrees.
	 */
	private final List<ResultPoint[]> points;

	public DetectorResult(BitMatrix bits, List<ResultPoint[]> points) {
		this.bits = bits;
		this.points = points;
	}

	/**
	 * Returns the matrix that was searched.
	 */
	public BitMatrix getBits() {
		return bits;
	}

	/**
	 * Returns the points that represent the corners of the recognized data.
	 */
	public List<ResultPoint[]> getPoints() {
		return points;
	}

}
