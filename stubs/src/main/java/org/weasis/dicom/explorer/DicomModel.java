package org.weasis.dicom.explorer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.weasis.core.api.explorer.ObservableEvent;
import org.weasis.core.api.explorer.model.DataExplorerModel;
import org.weasis.core.api.explorer.model.TreeModelNode;
import org.weasis.core.api.media.data.MediaSeriesGroup;
import org.weasis.core.api.media.data.MediaSeriesGroupNode;
import org.weasis.core.api.media.data.TagW;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.codec.HiddenSeriesManager;
import org.weasis.dicom.codec.HiddenSpecialElement;

/**
 * Stand-in for the host's DICOM explorer model: the patient / study / series tree keyed by
 * Patient ID and the study and series UIDs. It fires {@link ObservableEvent}s: UPDATE with the new
 * element when a file loads, REMOVE with the node when a series or a hidden element goes.
 */
public class DicomModel implements DataExplorerModel {

  /** Runs loading tasks one after the other, in the order given. */
  public static final ExecutorService LOADING_EXECUTOR =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread thread = new Thread(r, "dicom-loading"); // NON-NLS
            thread.setDaemon(true);
            return thread;
          });

  public static final TreeModelNode patient = new TreeModelNode(1);
  public static final TreeModelNode study = new TreeModelNode(2);
  public static final TreeModelNode series = new TreeModelNode(3);

  private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
  /** Children by UID, for the root (null key) and each node. */
  private final Map<MediaSeriesGroup, Map<String, MediaSeriesGroup>> children = new LinkedHashMap<>();
  private final Map<MediaSeriesGroup, MediaSeriesGroup> parents = new LinkedHashMap<>();

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    listeners.removePropertyChangeListener(listener);
  }

  public void firePropertyChange(ObservableEvent event) {
    listeners.firePropertyChange(event);
  }

  /** The node's ancestor at this level (the node itself at its own level); null once closed. */
  public synchronized MediaSeriesGroup getParent(MediaSeriesGroup node, TreeModelNode level) {
    MediaSeriesGroup n = node;
    int depth = depthOf(n);
    if (depth < 0) {
      return null;
    }
    while (n != null && depth > level.depth()) {
      n = parents.get(n);
      depth--;
    }
    return depth == level.depth() ? n : null;
  }

  private int depthOf(MediaSeriesGroup node) {
    int depth = 0;
    for (MediaSeriesGroup n = node; n != null; n = parents.get(n)) {
      if (!parents.containsKey(n)) {
        return -1;
      }
      depth++;
    }
    return depth;
  }

  /** The children of a node (the patients for null), in loading order. */
  public synchronized Collection<MediaSeriesGroup> getChildren(MediaSeriesGroup node) {
    Map<String, MediaSeriesGroup> kids = children.get(node);
    return kids == null ? List.of() : new ArrayList<>(kids.values());
  }

  public MediaSeriesGroup getStudyNode(String studyInstanceUID) {
    return find(study, studyInstanceUID);
  }

  public MediaSeriesGroup getSeriesNode(String seriesInstanceUID) {
    return find(series, seriesInstanceUID);
  }

  private synchronized MediaSeriesGroup find(TreeModelNode level, String uid) {
    if (uid == null) {
      return null;
    }
    for (MediaSeriesGroup node : parents.keySet()) {
      if (uid.equals(node.getUid()) && depthOf(node) == level.depth()) {
        return node;
      }
    }
    return null;
  }

  /**
   * Files the image under its patient, study and series (made when new) and fires UPDATE with
   * it; nothing is done when the series already has this frame of this SOP instance.
   */
  public void addImage(DicomImageElement image) {
    Attributes h = image.getMediaReader().getDicomObject();
    DicomSeries s;
    synchronized (this) {
      String patientId = h.getString(Tag.PatientID, "");
      MediaSeriesGroup p =
          child(null, patientId, () -> new MediaSeriesGroupNode(patientId, h.getString(Tag.PatientName, patientId)));
      String studyUid = h.getString(Tag.StudyInstanceUID, "");
      MediaSeriesGroup st =
          child(p, studyUid, () -> new MediaSeriesGroupNode(studyUid, studyLabel(h)));
      String seriesUid = h.getString(Tag.SeriesInstanceUID, "");
      s = (DicomSeries) child(st, seriesUid, () -> new DicomSeries(seriesUid));
      s.setTag(TagW.ExplorerModel, this);
      String sop = h.getString(Tag.SOPInstanceUID);
      for (DicomImageElement other : s.getMedias(null, null)) {
        Attributes o = other.getMediaReader().getDicomObject();
        if (sop != null && sop.equals(o.getString(Tag.SOPInstanceUID))
            && other.getKey().equals(image.getKey())) {
          return;
        }
      }
      s.addMedia(image);
    }
    firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.UPDATE, this, s, image));
  }

  private static String studyLabel(Attributes h) {
    String description = h.getString(Tag.StudyDescription, "");
    String date = h.getString(Tag.StudyDate, "");
    return (date + " " + description).trim().isEmpty() ? "study" : (date + " " + description).trim(); // NON-NLS
  }

  private MediaSeriesGroup child(
      MediaSeriesGroup parent, String uid, java.util.function.Supplier<MediaSeriesGroup> maker) {
    Map<String, MediaSeriesGroup> kids = children.computeIfAbsent(parent, k -> new LinkedHashMap<>());
    MediaSeriesGroup node = kids.get(uid);
    if (node == null) {
      node = maker.get();
      kids.put(uid, node);
      parents.put(node, parent);
    }
    return node;
  }

  /** Closes a series (and its study and patient when they are left empty); fires REMOVE. */
  public void removeSeries(MediaSeriesGroup seriesNode) {
    synchronized (this) {
      if (!parents.containsKey(seriesNode)) {
        return;
      }
      MediaSeriesGroup node = seriesNode;
      while (node != null) {
        MediaSeriesGroup parent = parents.remove(node);
        children.remove(node);
        Map<String, MediaSeriesGroup> siblings = children.get(parent);
        if (siblings != null) {
          siblings.values().remove(node);
        }
        node = parent != null && getChildrenCount(parent) == 0 ? parent : null;
      }
    }
    firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.REMOVE, this, seriesNode, null));
  }

  private int getChildrenCount(MediaSeriesGroup node) {
    Map<String, MediaSeriesGroup> kids = children.get(node);
    return kids == null ? 0 : kids.size();
  }

  /** Forgets a hidden element (e.g. a SEG) and fires REMOVE with it. */
  public void removeHiddenSpecialElement(HiddenSpecialElement element) {
    HiddenSeriesManager.getInstance().remove(element);
    firePropertyChange(new ObservableEvent(ObservableEvent.BasicAction.REMOVE, this, element, null));
  }
}
