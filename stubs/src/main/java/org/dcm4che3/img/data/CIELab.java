package org.dcm4che3.img.data;

import java.awt.Color;

/**
 * Stand-in for the {@code org.dcm4che3.img.data.CIELab} colour conversions, written for this
 * project: sRGB to and from the DICOM encoding of CIELab (L* 0..100 and a*, b* -128..127 scaled to
 * 0..65535), with the D50 white point of the DICOM profile connection space.
 */
public final class CIELab {

  /** sRGB (linear) to XYZ, adapted to D50, and back. */
  private static final double[][] RGB_TO_XYZ = {
      {0.4360747, 0.3850649, 0.1430804},
      {0.2225045, 0.7168786, 0.0606169},
      {0.0139322, 0.0971045, 0.7141733}};
  private static final double[][] XYZ_TO_RGB = {
      {3.1338563678, -1.6168667703, -0.4906147728},
      {-0.9787685631, 1.9161415526, 0.0334541163},
      {0.0719451683, -0.2289912773, 1.4052426742}};
  private static final double[] WHITE = {0.96422, 1.0, 0.82521};
  private static final double DELTA = 6.0 / 29;

  private CIELab() {}

  /** The colour as DICOM CIELab: three values 0..65535. */
  public static int[] rgbToDicomLab(Color color) {
    double[] rgb = {linear(color.getRed()), linear(color.getGreen()), linear(color.getBlue())};
    double[] f = new double[3];
    for (int i = 0; i < 3; i++) {
      double[] m = RGB_TO_XYZ[i];
      double t = (m[0] * rgb[0] + m[1] * rgb[1] + m[2] * rgb[2]) / WHITE[i];
      f[i] = t > DELTA * DELTA * DELTA ? Math.cbrt(t) : t / (3 * DELTA * DELTA) + 4.0 / 29;
    }
    double l = 116 * f[1] - 16;
    double a = 500 * (f[0] - f[1]);
    double b = 200 * (f[1] - f[2]);
    return new int[] {
        scale(l * 65535 / 100), scale((a + 128) * 65535 / 255), scale((b + 128) * 65535 / 255)};
  }

  /** The sRGB colour of a DICOM CIELab value: three values clamped to 0..255. */
  public static int[] dicomLab2rgb(int[] lab) {
    double fy = (lab[0] * 100.0 / 65535 + 16) / 116;
    double a = lab[1] * 255.0 / 65535 - 128;
    double b = lab[2] * 255.0 / 65535 - 128;
    double[] f = {fy + a / 500, fy, fy - b / 200};
    double[] xyz = new double[3];
    for (int i = 0; i < 3; i++) {
      double t = f[i] > DELTA ? f[i] * f[i] * f[i] : 3 * DELTA * DELTA * (f[i] - 4.0 / 29);
      xyz[i] = WHITE[i] * t;
    }
    int[] rgb = new int[3];
    for (int i = 0; i < 3; i++) {
      double[] m = XYZ_TO_RGB[i];
      double c = m[0] * xyz[0] + m[1] * xyz[1] + m[2] * xyz[2];
      c = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
      rgb[i] = (int) Math.round(Math.clamp(c * 255, 0, 255));
    }
    return rgb;
  }

  private static double linear(int channel) {
    double c = channel / 255.0;
    return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
  }

  private static int scale(double value) {
    return (int) Math.round(Math.clamp(value, 0, 65535));
  }
}
