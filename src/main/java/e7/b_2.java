package e7;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import k6.d_2;
import k6.e_2;
import k6.f_2;
import k6.j_2;
import k6.l_2;
import k6.n_2;
import k6.o_2;
import k6.p_2;

public final class b_2 implements l_2 {

    /**
   * Decodes the image without hints.
   */
  @Override
public final n_2 b(k6.c_2 image) throws d_2, f_2, j_2 {
    return c(image, null);
  }

  /**
   * Returns the first code found in the image.
   *
   * @param image The pixel data to decode
   * @param hints The hints to use
   * @return The first result
   * @throws j_2 if no code can be found
   */
  @Override
public n_2 c(k6.c_2 image, Map<e_2, ?> hints)
      throws d_2, f_2, j_2 {
    // The single-result path asks the detector for one code, not many.
    n_2[] results = d(image, hints, false /* multi */);
    // A null result, an empty result or a null first entry all end in the j_2 failure, never a
    // null return.
    if (results == null || results.length == 0 || results[0] == null) {
      throw j_2.a();
    }
    return results[0];
  }

  private static n_2[] d(k6.c_2 image, Map<e_2, ?> hints, boolean multi)
      throws d_2, f_2, j_2 {
    List<n_2> results = new ArrayList<>();
    h7.b_2 detectorResult = h7.a_2.b(image, hints, multi);
    for (p_2[] points : detectorResult.b()) {
      // Passes the points at indices 4 to 7, then the smallest and largest corner spans from g and
      // e.
      r6.e_2 decoderResult = f7.j_2.i(detectorResult.a(), points[4], points[5], points[6], points[7], g(points), e(points));
      n_2 result = new n_2(decoderResult.h(), decoderResult.e(), points, k6.a_2.PDF_417);
      result.h(o_2.ERROR_CORRECTION_LEVEL, decoderResult.b());
      c_2 pdf417ResultMetadata = (c_2) decoderResult.d();
      // The extra metadata is attached only when the decoder produced it.
      if (pdf417ResultMetadata != null) {
        result.h(o_2.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
      }
      results.add(result);
    }
    // When the detector reports no point sets this is an empty array, which c turns into a
    // failure.
    return results.toArray(new n_2[results.size()]);
  }

  /**
   * A missing point yields 0, so it can never win the maximum in e.
   */
  private static int f(p_2 a, p_2 b) {
      if (a == null || b == null) {
          return 0;
      }
      return (int) Math.abs(a.c() - b.c());
  }

  // Largest span between the corner pairs; the pairs 6-2 and 7-3 are scaled by 17/18.
  private static int e(p_2[] p) {
    // Integer division truncates, e.g. a span of 35 becomes 35*17/18 = 33, while a span of 90 from
    // p[0] and p[4] stays 90.
    return Math.max(Math.max(f(p[0], p[4]), f(p[6], p[2]) * 17 / 18),
        Math.max(f(p[1], p[5]), f(p[7], p[3]) * 17 / 18));
  }

  /**
   * A missing point yields Integer.MAX_VALUE, so it never wins the minimum in g.
   */
  private static int h(p_2 a, p_2 b) {
      if (a == null || b == null) {
          return Integer.MAX_VALUE;
      }
      return (int) Math.abs(a.c() - b.c());
  }

  // Smallest span between the corner pairs; a missing point counts as Integer.MAX_VALUE.
  private static int g(p_2[] p) {
    return Math.min(Math.min(h(p[0], p[4]), h(p[6], p[2]) * 17 / 18),
        Math.min(h(p[1], p[5]), h(p[7], p[3]) * 17 / 18));
  }

  @Override
public void a() {
    // do nothing
  }

}
