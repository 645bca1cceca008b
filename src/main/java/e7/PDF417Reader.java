package e7;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

public final class PDF417Reader implements Reader {

    /**
   * Decodes the image without hints.
   */
  @Override
public final Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }

  /**
   * Returns the first code found in the image.
   *
   * @param image The pixel data to decode
   * @param hints The hints to use
   * @return The first result
   * @throws NotFoundException if no code can be found
   */
  @Override
public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws ChecksumException, FormatException, NotFoundException {
    // The single-result path asks the detector for one code, not many.
    Result[] results = decode(image, hints, false /* multi */);
    // A null result, an empty result or a null first entry all end in the NotFoundException failure, never a
    // null return.
    if (results == null || results.length == 0 || results[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    return results[0];
  }

  private static Result[] decode(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multi)
      throws ChecksumException, FormatException, NotFoundException {
    List<Result> results = new ArrayList<>();
    PDF417DetectorResult detectorResult = Detector.detect(image, hints, multi);
    for (ResultPoint[] points : detectorResult.getPoints()) {
      // Passes the points at indices 4 to 7, then the smallest and largest corner spans from
      // getMinCodewordWidth and getMaxCodewordWidth.
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7], getMinCodewordWidth(points), getMaxCodewordWidth(points));
      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
      PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) decoderResult.getOther();
      // The extra metadata is attached only when the decoder produced it.
      if (pdf417ResultMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      results.add(result);
    }
    // When the detector reports no point sets this is an empty array, which decode(image, hints)
    // turns into a failure.
    return results.toArray(new Result[results.size()]);
  }

  /**
   * A missing point yields 0, so it can never win the maximum in getMaxCodewordWidth.
   */
  private static int getMaxWidth(ResultPoint a, ResultPoint b) {
      if (a == null || b == null) {
          return 0;
      }
      return (int) Math.abs(a.getX() - b.getX());
  }

  // Largest span between the corner pairs; the pairs 6-2 and 7-3 are scaled by 17/18.
  private static int getMaxCodewordWidth(ResultPoint[] p) {
    // Integer division truncates, e.g. a span of 35 becomes 35*17/18 = 33, while a span of 90 from
    // p[0] and p[4] stays 90.
    return Math.max(Math.max(getMaxWidth(p[0], p[4]), getMaxWidth(p[6], p[2]) * 17 / 18),
        Math.max(getMaxWidth(p[1], p[5]), getMaxWidth(p[7], p[3]) * 17 / 18));
  }

  /**
   * A missing point yields Integer.MAX_VALUE, so it never wins the minimum in getMinCodewordWidth.
   */
  private static int getMinWidth(ResultPoint a, ResultPoint b) {
      if (a == null || b == null) {
          return Integer.MAX_VALUE;
      }
      return (int) Math.abs(a.getX() - b.getX());
  }

  // Smallest span between the corner pairs; a missing point counts as Integer.MAX_VALUE.
  private static int getMinCodewordWidth(ResultPoint[] p) {
    return Math.min(Math.min(getMinWidth(p[0], p[4]), getMinWidth(p[6], p[2]) * 17 / 18),
        Math.min(getMinWidth(p[1], p[5]), getMinWidth(p[7], p[3]) * 17 / 18));
  }

  @Override
public void reset() {
    // do nothing
  }

}
