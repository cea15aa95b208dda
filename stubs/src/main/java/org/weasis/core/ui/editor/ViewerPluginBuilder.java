package org.weasis.core.ui.editor;

import java.util.List;
import org.weasis.core.api.explorer.model.DataExplorerModel;
import org.weasis.core.api.gui.util.GuiExecutor;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ViewerPlugin;
import org.weasis.core.ui.util.UICore;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.viewer2d.View2dContainer;

/** Stand-in for the host's viewer opener: puts a viewer of the series in a new tab. */
public class ViewerPluginBuilder {

  private final SeriesViewerFactory factory;
  private final List<MediaSeries<MediaElement>> series;
  private final DataExplorerModel model;

  public ViewerPluginBuilder(
      SeriesViewerFactory factory,
      List<MediaSeries<MediaElement>> series,
      DataExplorerModel model,
      ViewerOpenOptions options) {
    this.factory = factory;
    this.series = series;
    this.model = model;
  }

  /** Makes the factory's viewer and shows it selected, on the event thread. */
  public void open() {
    GuiExecutor.execute(
        () -> {
          ViewerPlugin<?> viewer = factory.createSeriesViewer(series, model);
          if (viewer != null) {
            UICore.getInstance().addViewer(viewer);
          }
        });
  }

  /**
   * Opens the series in a new 2D viewer, selected. Call on the event thread; throws
   * IllegalArgumentException for a series without images.
   */
  @SuppressWarnings("unchecked")
  public static void openInDefaultViewer(
      MediaSeries<? extends MediaElement> series, DataExplorerModel model, ViewerOpenOptions options) {
    if (series == null || series.size(null) == 0) {
      throw new IllegalArgumentException("No image to open");
    }
    UICore.getInstance()
        .addViewer(new View2dContainer((MediaSeries<DicomImageElement>) series));
  }
}
