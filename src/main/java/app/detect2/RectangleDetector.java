package app.detect2;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * <p>
 * Detects a candidate barcode-like rectangular region within an image. It starts
 * around the center of the image, increases the size of the candidate region
 * until it finds a white rectangular region. By keeping track of the last
 * black points it encountered, it determines the corners of the barcode.
 * </p>
 *
 */
public final class RectangleDetector {

    private final BitMatrix matrix;
    private final int height;
    private final int width;
    /**
     * Inclusive bounds of the initial search square; detect copies them, so each call starts again
     * from this square.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public RectangleDetector(BitMatrix image) throws NotFoundException {
	    // With INIT_SIZE 10 the square spans the center plus or minus 5, so an image narrower or
	    // shorter than 11 pixels throws notFound: width 10 gives center 5 and right 10, which is
	    // not below 10.
	    this(image, INIT_SIZE, image.getWidth() / 2, image.getHeight() / 2);
    }
    
    private static final int INIT_SIZE = 10;

    /**
     * @param image A 2D bit matrix to search
     * @param initSize side length of the initial search square
     * @param x x coordinate of the search center
     * @param y y coordinate of the search center
     */
    public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
	this.matrix = image;
	this.height = image.getHeight();
	this.width = image.getWidth();
	int halfsize = initSize/2;
	this.left = x - halfsize;
	this.right = x + halfsize;
	this.top = y - halfsize;
	this.bottom = y + halfsize;
	// The whole initial square must lie inside the image, because the scans in detect read rows
	// and columns between these bounds.
	if (top < 0 || left < 0 || bottom >= height || right >= width) {
	    throw NotFoundException.getNotFoundInstance();
	}
    }

    /**
     * <p>
     * Detects a candidate barcode-like rectangular region within an image. It
     * starts around the center of the image, increases the size of the candidate
     * region until it finds a white rectangular region. By keeping track of the
     * last black points it encountered, it determines the corners of the barcode.
     * </p>
     *
     * @return {@link ResultPoint}[] describing the corners of the rectangular
     * region. The first and last points are opposed on the diagonal, as
     * are the second and third.
     * @throws NotFoundException if no region can be found
     */
    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int top = this.top;
        int right = this.right;
        int bottom = this.bottom;

        boolean sizeExceeded = false;
        boolean aBlackPointFoundOnBorder = true;
        boolean atLeastOneBlackPointFoundOnBorder = false;

        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;

        // Repeat while any side grew because of a black pixel, since a moved side lengthens the
        // lines the other sides scan.
        while (aBlackPointFoundOnBorder) {
	    aBlackPointFoundOnBorder = false;

	    // right border
	    boolean rightBorderNotWhite = true;
	    // A side keeps moving outward while its line holds black, and also over white until it has
	    // met black once; that flag persists across rounds.
	    while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
		rightBorderNotWhite = hasBlackPixel(top, bottom, right, false);
		if (rightBorderNotWhite) {
		    right++;
		    aBlackPointFoundOnBorder = true;
		    atLeastOneBlackPointFoundOnRight = true;
		} else if (!atLeastOneBlackPointFoundOnRight) {
		    right++;
		}
	    }

	    // Reaching the image edge on any side ends the search with notFound.
	    if (right >= width) {
		sizeExceeded = true;
		break;			
	    }

	    // bottom border
	    boolean bottomBorderNotWhite = true;
	    while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
		bottomBorderNotWhite = hasBlackPixel(left, right, bottom, true);
		if (bottomBorderNotWhite) {
		    bottom++;
		    aBlackPointFoundOnBorder = true;
		    atLeastOneBlackPointFoundOnBottom = true;
		} else if (!atLeastOneBlackPointFoundOnBottom) {
		    bottom++;
		}
	    }

	    if (bottom >= height) {
		sizeExceeded = true;
		break;			
	    }

	    // left border
	    boolean leftBorderNotWhite = true;
	    while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
		leftBorderNotWhite = hasBlackPixel(top, bottom, left, false);
		if (leftBorderNotWhite) {
		    left--;
		    aBlackPointFoundOnBorder = true;
		    atLeastOneBlackPointFoundOnLeft = true;
		} else if (!atLeastOneBlackPointFoundOnLeft) {
		    left--;
		}
	    }

	    if (left < 0) {
		sizeExceeded = true;
		break;			
	    }

	    // top border
	    boolean topBorderNotWhite = true;
	    while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
		topBorderNotWhite = hasBlackPixel(left, right, top, true);
		if (topBorderNotWhite) {
		    top--;
		    aBlackPointFoundOnBorder = true;
		    atLeastOneBlackPointFoundOnTop = true;
		} else if (!atLeastOneBlackPointFoundOnTop) {
		    top--;
		}
	    }

	    if (top < 0) {
		sizeExceeded = true;
		break;			
	    }

	    if (aBlackPointFoundOnBorder) {
		atLeastOneBlackPointFoundOnBorder = true;
	    }
        }

        // Fails unless the box stopped inside the image and at least one black pixel was met.
        if (!sizeExceeded && atLeastOneBlackPointFoundOnBorder) {

	    // The box width is the step limit for all four corners, including the vertical extent.
	    int maxSize = right - left;

	    ResultPoint z = null;
	    // Cut the bottom-left corner with ever longer 45-degree segments, from (left, bottom - i)
	    // to (left + i, bottom), keeping the first black pixel met.
	    for (int i = 1; i < maxSize; i++) {
	        z = findBlackPoint(left, bottom - i, left + i, bottom);
		if (z != null) {
		    break;
		}
	    }

	    if (z == null) {
		throw NotFoundException.getNotFoundInstance();
	    }

	    ResultPoint t = null;
	    //go down right
	    for (int i = 1; i < maxSize; i++) {
	        t = findBlackPoint(left, top + i, left + i, top);
		if (t != null) {
		    break;
		}
	    }

	    if (t == null) {
		throw NotFoundException.getNotFoundInstance();
	    }

	    ResultPoint x = null;
	    //go down left
    	for (int i = 1; i < maxSize; i++) {
	        x = findBlackPoint(right, top + i, right - i, top);
		if (x != null) {
		    break;
		}
	    }

	    if (x == null) {
		throw NotFoundException.getNotFoundInstance();
	    }

	    ResultPoint y = null;
	    //go up left
    	for (int i = 1; i < maxSize; i++) {
	        y = findBlackPoint(right, bottom - i, right - i, bottom);
		if (y != null) {
		    break;
		}
	    }

	    if (y == null) {
		throw NotFoundException.getNotFoundInstance();
	    }

	    // Passed as bottom-right, bottom-left, top-right, top-left.
	    return computeCorners(y, z, x, t);
        }

        throw NotFoundException.getNotFoundInstance();
    }

    private ResultPoint[] computeCorners(ResultPoint a, ResultPoint b, ResultPoint c, ResultPoint d) {

    	float ax = a.getX();
	float ay = a.getY();
	float bx = b.getX();
	float by = b.getY();
	float cx = c.getX();
	float cy = c.getY();
	float dx = d.getX();
	float dy = d.getY();

	ResultPoint[] result;

	// Each point is moved by one pixel, and the signs depend on which half of the image a lies in.
	// The division is in float, so width 11 gives 5.5.
	if (ax < width / 2.0f) {
	    result = new ResultPoint[] {
		    new ResultPoint(dx - 1f, dy + 1f),
                    new ResultPoint(bx + 1f, by + 1f),
                    new ResultPoint(cx - 1f, cy - 1f),
                    new ResultPoint(ax + 1f, ay - 1f),
		};
	} else {
	    result = new ResultPoint[] {
		    new ResultPoint(dx + 1f, dy + 1f),
                    new ResultPoint(bx + 1f, by - 1f),
                    new ResultPoint(cx - 1f, cy + 1f),
                    new ResultPoint(ax - 1f, ay - 1f),
		};

	}

	return result;
    }

    /**
     * @param start
     *            first coordinate, inclusive
     * @param end
     *            last coordinate, inclusive
     * @param i
     *            row (horizontal) or column to be tested for black pixels
     * @param horizontal
     *            whether a row is tested
     * @return true if a black pixel is found on the specified line
     */
    private boolean hasBlackPixel(int start, int end, int i, boolean horizontal) {

	if (horizontal) {
	    // A row: j runs along it and i is the row, passed in the same order as x, y in
	    // findBlackPoint.
	    for (int j = start; j <= end; j++) {
		if (matrix.get(j, i)) {
		    return true;
		}
	    }
	} else {
	    for (int j = start; j <= end; j++) {
		if (matrix.get(i, j)) {
		    return true;
		}
	    }
	}

	return false;
    }

    private ResultPoint findBlackPoint(float x1, float y1, float x2, float y2) {

	int len = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
	float dx = x2 - x1;
	float dy = y2 - y1;

	// Unit steps along the segment. If len is 0 the step is unusable, but the loop below then does
	// not run and null is returned.
	dx /= ((float)len);
	dy /= ((float)len);

	// The end point itself is never sampled, because i stops below len.
	for (int i = 0; i < len; i++) {

	    int x = MathUtils.round(i * dx + x1);
	    int y = MathUtils.round(i * dy + y1);

	    if (matrix.get(x, y)) {
		return new ResultPoint(x, y);
	    }

	}

	return null;
    }		

}
