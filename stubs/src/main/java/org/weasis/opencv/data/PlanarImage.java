package org.weasis.opencv.data;

import nu.pattern.OpenCV;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** Stand-in for the host's image matrix: one OpenCV {@link Mat}. */
public class PlanarImage {

  private static volatile boolean loaded;

  private final Mat mat;

  public PlanarImage(Mat mat) {
    this.mat = mat;
  }

  /** Loads OpenCV's native library once; call before making the first Mat. */
  public static void loadNative() {
    if (!loaded) {
      synchronized (PlanarImage.class) {
        if (!loaded) {
          OpenCV.loadLocally();
          loaded = true;
        }
      }
    }
  }

  /** One float channel of {@code width} x {@code height} values, row by row. */
  public static PlanarImage ofFloats(float[] values, int width, int height) {
    loadNative();
    Mat mat = new Mat(height, width, CvType.CV_32FC1);
    mat.put(0, 0, values);
    return new PlanarImage(mat);
  }

  public int channels() {
    return mat.channels();
  }

  public int width() {
    return mat.width();
  }

  public int height() {
    return mat.height();
  }

  public Mat toMat() {
    return mat;
  }

  public void release() {
    mat.release();
  }
}
