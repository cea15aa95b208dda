/*
 * Checks the HTTP status PlanCheck.check gives for plans handed in against one X-ray. A plan built
 * from the X-ray by TestDicom gets 200. A body that cannot be taken as such a plan gets 415. A
 * plan that does not belong with the X-ray gets 422. Each case edits its own fresh plan.
 */
package com.telrovik.viewer.templating;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.Instant;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

class PlanCheckTest {

  private final Attributes xray = TestDicom.xray("CR");
  /**
   * The handover for the X-ray, with token "t" and the epoch as its time.
   */
  private final Handover handover =
      new Handover("t", Path.of("xray.dcm"), xray, Instant.EPOCH, null);

  @Test
  void refusals() throws Exception {
    Attributes plan = TestDicom.plan(xray);
    assertEquals(200, check(TestDicom.part10(plan)));
    // The same plan, written with null passed as the first argument of part10, is refused as 415.
    assertEquals(415, check(TestDicom.part10(null, plan)));

    Attributes ct = TestDicom.plan(xray);
    ct.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
    assertEquals(415, check(TestDicom.part10(ct)));

    Attributes otherIssuer = TestDicom.plan(xray);
    // A patient ID issuer different from the X-ray's is 422.
    otherIssuer.setString(Tag.IssuerOfPatientID, VR.LO, "ELSEWHERE");
    assertEquals(422, check(TestDicom.part10(otherIssuer)));

    // File meta information whose media storage instance UID differs from the plan's own instance
    // UID is 422.
    Attributes fmi = plan.createFileMetaInformation(UID.ExplicitVRLittleEndian);
    fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, "1.2.3.9");
    assertEquals(422, check(TestDicom.part10(fmi, plan)));

    Attributes sameSeries = TestDicom.plan(xray);
    // A plan placed in the X-ray's own series is 422.
    sameSeries.setString(Tag.SeriesInstanceUID, VR.UI, xray.getString(Tag.SeriesInstanceUID));
    assertEquals(422, check(TestDicom.part10(sameSeries)));

    Attributes noPicture = new Attributes();
    // Only the identifying attributes are copied, so there is no picture, giving 422.
    noPicture.addSelected(plan, Tag.SOPClassUID, Tag.SOPInstanceUID, Tag.PatientName,
        Tag.PatientID, Tag.StudyInstanceUID, Tag.SeriesInstanceUID);
    assertEquals(422, check(TestDicom.part10(noPicture)));
  }

  private int check(byte[] body) {
    return PlanCheck.check(body, handover).status();
  }
}
