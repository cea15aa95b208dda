package org.weasis.dicom.viewer2d.mpr;

import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.Map;
import javax.swing.JPanel;
import org.weasis.core.ui.editor.image.ImageViewerPlugin;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.viewer2d.EventManager;

/** Stand-in for the host's MPR viewer: the three planes of a volume through one crosshair. */
public class MprContainer extends ImageViewerPlugin<DicomImageElement> {

  private final MprController controller;
  private final Map<MprView.Plane, MprView> views = new EnumMap<>(MprView.Plane.class);

  public MprContainer(Volume<?, ?> volume) {
    super(EventManager.getInstance(), "MPR " + volume.getStack().getSeries()); // NON-NLS
    controller = new MprController(volume, c -> views.values().forEach(MprView::repaint));
    JPanel grid = new JPanel(new GridLayout(1, 3, 2, 0));
    for (MprView.Plane plane : MprView.Plane.values()) {
      MprView view = new MprView(plane, controller);
      views.put(plane, view);
      imagePanels.add(view);
      grid.add(view);
    }
    add(grid);
    setSelectedImagePane(views.get(MprView.Plane.AXIAL));
  }

  public MprController getMprController() {
    return controller;
  }

  /** The pane of the plane, or null. */
  public MprView getMprView(MprView.Plane plane) {
    return views.get(plane);
  }
}
