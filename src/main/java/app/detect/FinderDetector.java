package app.detect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * Searches a binary image for left and right guard patterns.
 */
public final class FinderDetector {
	/**
	 * Slots for the four left-pattern points: top start, top end, bottom start and bottom end go
	 * to 0, 4, 1 and 5.
	 */
	private static final int[] LEFT_INDEXES = { 0, 4, 1, 5 };
	/**
	 * The right pattern's points go to 6, 2, 7 and 3, so slot 0 holds the left top start and slot
	 * 3 the right bottom end.
	 */
	private static final int[] RIGHT_INDEXES = { 6, 2, 7, 3 };
	/**
	 * Relative widths of alternating runs, starting with a run of set pixels; the left pattern
	 * totals 17 modules and the right one 18.
	 */
	private static final int[] LEFT_PATTERN = { 8, 1, 1, 1, 1, 1, 1, 3 };
	private static final int[] RIGHT_PATTERN = { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

	/**
	 * Copies the found points into the slots of the result array given by
	 * {@code sequence}.
	 */
	private static void scatterPoints(ResultPoint[] dest, ResultPoint[] source,
									  int[] sequence) {
		for (int i = 0; i < sequence.length; i++) {
			dest[sequence[i]] = source[i];
		}
	}

	public static DetectorResult detect(BinaryBitmap image,
										Map<DecodeHintType, ?> hints, boolean multi) throws NotFoundException {

		// First try to find the position from the original image
		BitMatrix bitMatrix = image.getBlackMatrix();
		List<ResultPoint[]> collectedPatterns = collectPatterns(multi,
				bitMatrix);

		// If no position is found, rotate 180° and search again
		if (collectedPatterns.isEmpty()) {
			BitMatrix rotateMatrix = bitMatrix.clone();
			rotateMatrix.rotate180();
			collectedPatterns = collectPatterns(multi, rotateMatrix);
			// The rotated matrix is returned so the point coordinates refer to the matrix handed
			// back.
			bitMatrix = rotateMatrix;
		}
		return new DetectorResult(bitMatrix, collectedPatterns);
	}

	private static List<ResultPoint[]> collectPatterns(boolean multi,
													   BitMatrix matrix) {
		List<ResultPoint[]> collectedPatterns = new ArrayList<>();
		int skippedRows = 0;
		int lastColumn = 0;
		int row = 0;
		while (row < matrix.getHeight()) {
			ResultPoint[] points = findFinderPatterns(matrix, row,
					lastColumn);

			// scanPattern sets all four points of a pattern or none, so slot 0 or 3 being set
			// means at least one pattern was found.
			if (points[0] != null || points[3] != null) {
				collectedPatterns.add(points);
				if (multi) {
					// Resume from the right pattern's top end, or from the left one's when no
					// right pattern exists; the check above ensures one of them is set.
					if (points[2] != null) {
						lastColumn = (int) points[2].getX();
						row = (int) points[2].getY();
					} else {
						lastColumn = (int) points[4].getX();
						row = (int) points[4].getY();
					}
					// Marks that the last pass found something, so a following miss jumps below
					// the found patterns instead of ending the scan.
					skippedRows = 1;
				} else {
					break;
				}
			} else if (skippedRows != 0) {
				// Finds the lowest bottom row of any pattern so far, from slots 1 and 3.
				for (ResultPoint[] p : collectedPatterns) {
					if (p[1] != null) {
						row = (int) Math.max(row, p[1].getY());
					}
					if (p[3] != null) {
						row = Math.max(row, (int) p[3].getY());
					}
				}

				// Continue below the lowest point found so far
				row += 5;
				skippedRows = 0;

				// Start the next search from the left edge
				lastColumn = 0;
			} else {
				// Two misses in a row, or any miss in single mode, end the scan.
				break;
			}
		}
		return collectedPatterns;
	}

	/**
	 * Searches a row for the given pattern and returns its start and end
	 * column, or null if it is not found.
	 */
	private static int[] matchRun(BitMatrix matrix, int start, int fixed,
								  int width, boolean isWhite, int[] searchPattern, int[] countArray) {
		// The count array is shared across calls, so it is reset first.
		Arrays.fill(countArray, 0, countArray.length, 0);

		// Move left over at most three set pixels before the start
		int jumpEnd = 0;
		int index = start;
		// Backing up lets a run that begins just before start be counted whole. The pixel is read
		// before index > 0 is tested, so start must lie inside the row.
		while (matrix.get(index, fixed) && index > 0 && jumpEnd < 3) {
			index--;
			jumpEnd++;
		}
		int currentIndex = 0;
		int currentStart = index;
		int patternCount = searchPattern.length;
		for (; index < width; index++) {
			// isWhite flips at every run boundary, so the XOR is true while the pixel has the
			// current run's colour; passed as false, the first run is set pixels.
			if (matrix.get(index, fixed) ^ isWhite) {
				countArray[currentIndex]++;
			} else {
				if (currentIndex == patternCount - 1) {
					// Accepts when the mean deviation per pixel is under 0.42 and no run is off by
					// more than 0.8 module.
					if (patternError(countArray, searchPattern, 0.8f) < 0.42f) {
						return new int[] { currentStart, index };
					}
					// No match here: drop the first two runs (one set, one unset) so the window
					// still starts on a set run.
					currentStart += countArray[0] + countArray[1];

					int dest = patternCount - 2;
					System.arraycopy(countArray, 2, countArray, 0, dest);
					countArray[dest] = 0;
					countArray[patternCount - 1] = 0;
					currentIndex--;
				} else {
					currentIndex++;
				}

				// The pixel that ended the last run opens the next one.
				countArray[currentIndex] = 1;
				isWhite = !isWhite;
			}
		}

		// A match that reaches width is tested here and ends at the last column, while a match
		// inside the row ends one past its last run.
		if (currentIndex == patternCount - 1) {
			if (patternError(countArray, searchPattern, 0.8f) < 0.42f) {
				return new int[] { currentStart, index - 1 };
			}
		}
		return null;
	}

	/**
	 * Searches the given pattern from the start row downwards and returns the
	 * points of its top and bottom edges.
	 */
	private static ResultPoint[] scanPattern(BitMatrix matrix, int height,
											 int width, int startRow, int startColumn, int[] targetPattern) {
		// Holds top start, top end, bottom start and bottom end; all stay null when nothing is
		// found.
		ResultPoint[] result = new ResultPoint[4];
		int[] decodeResult = null;
		int verticalStart = startRow;
		int size = targetPattern.length;

		int[] countArray = new int[size];
		boolean miss = true;
		// Rows are probed every 5 rows, so a pattern shorter than that can be stepped over.
		while (verticalStart < height) {
			decodeResult = matchRun(matrix, startColumn, verticalStart, width,
					false, targetPattern, countArray);
			if (decodeResult != null) {
				// Move up while the row above still matches
				while (verticalStart > 0) {
					verticalStart--;
					int[] previousResult = matchRun(matrix, startColumn, verticalStart,
							width, false, targetPattern, countArray);
					if (previousResult == null) {
						verticalStart++;
						break;
					}
					decodeResult = previousResult;
				}
				result[0] = new ResultPoint(decodeResult[0], verticalStart);
				result[1] = new ResultPoint(decodeResult[1], verticalStart);
				miss = false;
				break;
			}
			verticalStart += 5;
		}

		// Without a match this gives a span of 1 row, which the noise check below rejects.
		int endRow = verticalStart + 1;
		if (miss == false) {
			int[] previousRowLoc = { (int) result[0].getX(), (int) result[1].getX() };
			int skippedRowCount = 0;
			// Each row is matched from the previous start column, so the pattern may drift; ends
			// that move by 5 or more columns count as a miss.
			for (; endRow < height; endRow++) {
				decodeResult = matchRun(matrix, previousRowLoc[0], endRow,
						width, false, targetPattern, countArray);

				if (decodeResult == null
						|| Math.abs(previousRowLoc[0] - decodeResult[0]) >= 5
						|| Math.abs(previousRowLoc[1] - decodeResult[1]) >= 5) {

					// Stop after too many rows without a match
					if (skippedRowCount > 25) {
						break;
					}

					skippedRowCount++;
					continue;
				}
				// Matched, so reset the miss count
				previousRowLoc = decodeResult;
				skippedRowCount = 0;
			}
			// Back up over the trailing misses to the last matching row. For example, a break on
			// the 27th miss at row 130 gives row 103.
			endRow -= (skippedRowCount + 1);
			result[2] = new ResultPoint(previousRowLoc[0], endRow);
			result[3] = new ResultPoint(previousRowLoc[1], endRow);
		}

		// If the pattern spans fewer than 10 rows, exclude it as noise
		if (endRow - verticalStart < 10) {
			for (int i = 0; i < result.length; i++) {
				result[i] = null;
			}
		}
		return result;
	}

	/**
	 * Searches the left and right patterns from the given row and column. The
	 * returned array holds their corner points, null where none was found.
	 */
	private static ResultPoint[] findFinderPatterns(BitMatrix matrix,
													int startRow, int columnStart) {
		// The height bounds the rows and the width bounds the columns.
		int height = matrix.getHeight();
		int width = matrix.getWidth();

		ResultPoint[] result = new ResultPoint[8];
		ResultPoint[] leftPoints = scanPattern(matrix, height,
				width, startRow, columnStart, LEFT_PATTERN);

		// Register the detected points
		scatterPoints(result, leftPoints, LEFT_INDEXES);

		// If the left pattern is found, the right pattern search is
		// defined based on it.
		int rightStartRow = startRow;
		int rightStartColumn = columnStart;
		// When a left pattern was found, the right pattern search starts at the row and column of
		// its top end.
		if (result[4] != null) {
			rightStartColumn = (int) result[4].getX();
			rightStartRow = (int) result[4].getY();
		}
		ResultPoint[] rightPoints = scanPattern(matrix,
				height, width, rightStartRow, rightStartColumn,
				RIGHT_PATTERN);
		scatterPoints(result, rightPoints, RIGHT_INDEXES);
		return result;
	}

	/**
	 * Returns the mean absolute deviation per pixel. It returns infinity when there are fewer
	 * pixels than modules or when any run is off by more than widthVariance modules. For example,
	 * 34 pixels for the 17-module left pattern give 2 pixels per module; an 8-module run then
	 * expects 16 pixels and may differ by at most 1.6.
	 */
	private static float patternError(int[] countArray, int[] searchPattern,
									  float widthVariance) {
		int size = countArray.length;
		int totalCell = 0;
		int totalWidth = 0;
		for (int boundary = 0; boundary < size; boundary++) {
			totalCell += countArray[boundary];
			totalWidth += searchPattern[boundary];
		}
		if (totalCell < totalWidth) {
			return Float.POSITIVE_INFINITY;
		}
		float widthPerCell = (float) totalCell / totalWidth;
		float widthVarianceByCell = widthVariance * widthPerCell;

		float result = 0.0f;
		for (int i = 0; i < size; i++) {
			int counter = countArray[i];
			float scaledPattern = searchPattern[i] * widthPerCell;
			float variance = counter > scaledPattern ? counter - scaledPattern
					: scaledPattern - counter;
			if (variance > widthVarianceByCell) {
				return Float.POSITIVE_INFINITY;
			}
			result += variance;
		}
		return result / totalCell;
	}
}
