package com.telrovik.viewer.templating;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * A handover of one X-ray: its token and file, the header values that each plan sent back is
 * checked against, and the plans filed for it so far.
 */
public final class Handover {

  /** A filed plan: its picture file and the UIDs of its instance and series. */
  public record Plan(String sop, String series, Path file) {}

  /**
   * Filed plans keyed by their instance UID. The map is concurrent, so plans can be filed from
   * more than one thread.
   */
  private final Map<String, Plan> plans = new ConcurrentHashMap<>();
  private final String token;
  private final Path xray;
  private final Instant created;
  private final Object owner;

  private final String sopClass;
  private final String sop;
  private final String study;
  private final String series;
  private final String modality;
  private final String seriesDescription;
  private final String instanceNumber;
  private final String patientId;
  private final String issuer;

  /**
   * Header values are copied once here. A tag missing from the header is stored as "", never null.
   */
  Handover(String token, Path xray, Attributes header, Instant created, Object owner) {
    this.token = Objects.requireNonNull(token);
    this.xray = Objects.requireNonNull(xray);
    this.created = Objects.requireNonNull(created);
    this.owner = owner;

    sopClass = text(header, Tag.SOPClassUID);
    sop = text(header, Tag.SOPInstanceUID);
    study = text(header, Tag.StudyInstanceUID);
    series = text(header, Tag.SeriesInstanceUID);
    modality = text(header, Tag.Modality);
    seriesDescription = text(header, Tag.SeriesDescription);
    instanceNumber = text(header, Tag.InstanceNumber);
    patientId = text(header, Tag.PatientID);
    issuer = text(header, Tag.IssuerOfPatientID);
  }

  /**
   * An absent tag becomes "". A plan and an X-ray that both lack a tag therefore compare as equal
   * in PlanCheck.
   */
  static String text(Attributes attributes, int tag) {
    String value = attributes.getString(tag);
    return value == null ? "" : value;
  }

  public String token() {
    return token;
  }

  public Path xray() {
    return xray;
  }

  public Instant created() {
    return created;
  }

  /** The owner of this handover, opaque to this class. */
  public Object owner() {
    return owner;
  }

  public String sopClass() {
    return sopClass;
  }

  public String sop() {
    return sop;
  }

  public String study() {
    return study;
  }

  public String series() {
    return series;
  }

  public String modality() {
    return modality;
  }

  public String seriesDescription() {
    return seriesDescription;
  }

  public String instanceNumber() {
    return instanceNumber;
  }

  public String patientId() {
    return patientId;
  }

  public String issuer() {
    return issuer;
  }

  /** The filed plan with the given instance UID, or null. */
  public Plan plan(String planSop) {
    return plans.get(planSop);
  }

  public int planCount() {
    return plans.size();
  }

  /**
   * True only for the first plan with this instance UID. A later plan with the same UID is not
   * stored, and the earlier one stays.
   */
  boolean addPlan(Plan plan) {
    return plans.putIfAbsent(plan.sop(), plan) == null;
  }
}
