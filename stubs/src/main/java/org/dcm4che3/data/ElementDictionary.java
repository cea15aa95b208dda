package org.dcm4che3.data;

/**
 * Stand-in for dcm4che's {@code org.dcm4che3.data.ElementDictionary}, written for this project: the
 * standard VR of the tags in {@link Tag}, used by the plug-ins for the tags they copy and by the
 * reader for implicit VR datasets.
 */
public final class ElementDictionary {

  private ElementDictionary() {}

  /**
   * The VR of a tag: private creator elements are LO, group lengths UL, other private and unknown
   * tags UN.
   */
  public static VR vrOf(int tag, String privateCreator) {
    int element = tag & 0xFFFF;
    if (element == 0) {
      return VR.UL;
    }
    if ((tag & 0x00010000) != 0) {
      // Private data elements always give UN here, whatever the creator; dcm4che first looks them
      // up in the private dictionaries it has loaded.
      return privateCreator == null && element >= 0x10 && element <= 0xFF ? VR.LO : VR.UN;
    }
    // Only the tags listed here get their VR; any other standard tag gives UN in this stub, while
    // dcm4che's dictionary covers every tag of the standard.
    return switch (tag) {
      case Tag.PatientAge -> VR.AS;
      case Tag.DimensionIndexPointer, Tag.FunctionalGroupPointer -> VR.AT;
      case Tag.SpecificCharacterSet, Tag.ImageType, Tag.Modality, Tag.ConversionType,
          Tag.PatientSex, Tag.BodyPartExamined, Tag.ViewPosition, Tag.PatientOrientation,
          Tag.Laterality, Tag.ImageLaterality, Tag.PhotometricInterpretation,
          Tag.PixelSpacingCalibrationType, Tag.BurnedInAnnotation, Tag.SpatialLocationsPreserved,
          Tag.LossyImageCompression, Tag.LossyImageCompressionMethod, Tag.SegmentationType,
          Tag.SegmentAlgorithmType, Tag.SegmentsOverlap, Tag.ContentLabel,
          Tag.PresentationLUTShape -> VR.CS;
      case Tag.InstanceCreationDate, Tag.StudyDate, Tag.SeriesDate, Tag.AcquisitionDate,
          Tag.ContentDate, Tag.PatientBirthDate -> VR.DA;
      case Tag.SliceThickness, Tag.SpacingBetweenSlices, Tag.ImagePositionPatient,
          Tag.ImageOrientationPatient, Tag.PixelSpacing, Tag.WindowCenter, Tag.WindowWidth,
          Tag.RescaleIntercept, Tag.RescaleSlope, Tag.EstimatedRadiographicMagnificationFactor,
          Tag.ImagerPixelSpacing, Tag.LossyImageCompressionRatio -> VR.DS;
      case Tag.ReferencedFrameNumber, Tag.SeriesNumber, Tag.InstanceNumber,
          Tag.NumberOfFrames -> VR.IS;
      case Tag.Manufacturer, Tag.InstitutionName, Tag.CodeMeaning, Tag.StudyDescription,
          Tag.SeriesDescription, Tag.ManufacturerModelName, Tag.PatientID, Tag.IssuerOfPatientID,
          Tag.DeviceSerialNumber, Tag.SecondaryCaptureDeviceManufacturer,
          Tag.SecondaryCaptureDeviceSoftwareVersions, Tag.SoftwareVersions,
          Tag.PositionReferenceIndicator, Tag.DimensionDescriptionLabel,
          Tag.PixelSpacingCalibrationDescription, Tag.SegmentLabel, Tag.SegmentAlgorithmName,
          Tag.ContentDescription -> VR.LO;
      case Tag.ImageComments -> VR.LT;
      case Tag.FileMetaInformationVersion -> VR.OB;
      case Tag.PixelData -> VR.OW;
      case Tag.ReferringPhysicianName, Tag.PatientName, Tag.ContentCreatorName -> VR.PN;
      case Tag.AccessionNumber, Tag.CodeValue, Tag.CodingSchemeDesignator, Tag.StudyID -> VR.SH;
      case Tag.ReferencedSeriesSequence, Tag.ReferencedInstanceSequence, Tag.SourceImageSequence,
          Tag.DerivationImageSequence, Tag.DerivationCodeSequence, Tag.FrameContentSequence,
          Tag.PlanePositionSequence, Tag.PlaneOrientationSequence,
          Tag.DimensionOrganizationSequence, Tag.DimensionIndexSequence, Tag.VOILUTSequence,
          Tag.PixelMeasuresSequence, Tag.PurposeOfReferenceCodeSequence, Tag.SegmentSequence,
          Tag.SegmentedPropertyCategoryCodeSequence, Tag.SegmentIdentificationSequence,
          Tag.SegmentedPropertyTypeCodeSequence, Tag.SharedFunctionalGroupsSequence,
          Tag.PerFrameFunctionalGroupsSequence -> VR.SQ;
      case Tag.DerivationDescription, Tag.SegmentDescription -> VR.ST;
      case Tag.InstanceCreationTime, Tag.StudyTime, Tag.SeriesTime, Tag.AcquisitionTime,
          Tag.ContentTime -> VR.TM;
      case Tag.MediaStorageSOPClassUID, Tag.MediaStorageSOPInstanceUID, Tag.TransferSyntaxUID,
          Tag.ImplementationClassUID, Tag.SOPClassUID, Tag.SOPInstanceUID,
          Tag.ReferencedSOPClassUID, Tag.ReferencedSOPInstanceUID, Tag.StudyInstanceUID,
          Tag.SeriesInstanceUID, Tag.FrameOfReferenceUID, Tag.DimensionOrganizationUID -> VR.UI;
      case Tag.FileMetaInformationGroupLength, Tag.DimensionIndexValues -> VR.UL;
      case Tag.SamplesPerPixel, Tag.Rows, Tag.Columns, Tag.BitsAllocated, Tag.BitsStored,
          Tag.HighBit, Tag.PixelRepresentation, Tag.PixelPaddingValue, Tag.SegmentNumber,
          Tag.ReferencedSegmentNumber, Tag.RecommendedDisplayCIELabValue -> VR.US;
      default -> VR.UN;
    };
  }
}
