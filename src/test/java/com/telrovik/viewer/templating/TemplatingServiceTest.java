/*
 * Checks TemplatingService.refusal, which gives the message saying why an image cannot be
 * templated, or null when it can. The cases go from no series or image, through a non-X-ray
 * modality and CT images that are not localizers, to a stitched image marked unverified, and end
 * with a plain DX image that is accepted.
 */
package com.telrovik.viewer.templating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.DicomMediaIO;
import org.weasis.dicom.codec.DicomSeries;

class TemplatingServiceTest {

  @Test
  void refusal() {
    assertEquals(Messages.getString("TemplatingToolBar.noImage"),
        TemplatingService.refusal(null, null));
    // The notXray message is a format string that the image's modality fills, here MR.
    assertEquals(Messages.getString("TemplatingToolBar.notXray").formatted("MR"),
        refusalOf(TestDicom.xray("MR")));
    Attributes ctSlice = TestDicom.xray("CT");
    ctSlice.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
    assertEquals(Messages.getString("TemplatingToolBar.notScout"), refusalOf(ctSlice));
    Attributes ctOther = TestDicom.xray("CT");
    ctOther.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2.1");
    assertEquals(Messages.getString("TemplatingToolBar.notScout"), refusalOf(ctOther));
    // The same non-slice CT header passes once its Image Type carries LOCALIZER.
    ctOther.setString(Tag.ImageType, VR.CS, "ORIGINAL", "PRIMARY", "LOCALIZER");
    assertNull(refusalOf(ctOther));
    Attributes unverified = TestDicom.xray("CR");
    unverified.setString(Tag.ImageComments, VR.LT, "Stitched, UNVERIFIED");
    assertEquals(Messages.getString("TemplatingToolBar.unverifiedStitch"), refusalOf(unverified));
    assertNull(refusalOf(TestDicom.xray("DX")));
  }

  private static String refusalOf(Attributes header) {
    // Each TestDicom.xray call gives a fresh Series Instance UID, so every image gets its own
    // series.
    DicomSeries series = new DicomSeries(header.getString(Tag.SeriesInstanceUID));
    DicomImageElement image =
        new DicomImageElement(new DicomMediaIO(URI.create("file:/x.dcm"), header), 0);
    series.addMedia(image);
    return TemplatingService.refusal(series, image);
  }
}
