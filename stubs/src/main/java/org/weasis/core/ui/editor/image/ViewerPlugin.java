package org.weasis.core.ui.editor.image;

import java.awt.BorderLayout;
import javax.swing.JPanel;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.util.UICore;

/** Stand-in for the host's viewer: a panel shown in a tab of the main window. */
public abstract class ViewerPlugin<E extends MediaElement> extends JPanel {

  protected ViewerPlugin(String name) {
    super(new BorderLayout());
    setName(name);
  }

  /** The series the viewer shows now (its selected view's), or null. */
  public abstract MediaSeries<E> getSeries();

  /** Brings the viewer's tab to the front and makes it the selected viewer. */
  public void setSelectedAndGetFocus() {
    UICore.getInstance().selectViewer(this);
  }

  /** Called once the viewer's tab is closed. */
  public void close() {}
}
