/*
 * Runs a self-check of the bone tools only when the telrovik.bones.selfcheck property is set,
 * saving pictures and notes into that folder. start arms a one-second Swing Timer, and each tick
 * advances a step counter through five stages. Step 0 opens the selected series in a new 3D tab.
 * Steps 1 to 4 wait for the view and the tool to settle, then take pictures and switch looks. All
 * state is static and shared between the listener and the ticks. The run ends at the last step or
 * on the first runtime exception, and each event is appended to notes.txt.
 */
package com.telrovik.viewer.bones;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.explorer.model.DataExplorerModel;
import org.weasis.core.api.gui.util.GuiUtils;
import org.weasis.core.api.media.data.MediaElement;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.TagW;
import org.weasis.core.ui.editor.SeriesViewerFactory;
import org.weasis.core.ui.editor.ViewerOpenOptions;
import org.weasis.core.ui.editor.ViewerPlacement;
import org.weasis.core.ui.editor.ViewerPluginBuilder;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.viewer2d.EventManager;
import org.weasis.dicom.viewer3d.View3DFactory;
import org.weasis.dicom.viewer3d.vr.View3d;
import org.weasis.dicom.viewer3d.vr.View3dSnapshot;

/**
 * When the {@code telrovik.bones.selfcheck} property names a folder, walks the bone tools through
 * a fixed sequence and saves pictures and notes there.
 */
final class SelfCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(SelfCheck.class);

  /**
   * Ticks to wait before acting. For example, settled() returns false for waited values 1 to 5 and
   * true on the sixth call after next() resets waited to 0.
   */
  private static final int SETTLE = 5;

  private static Path folder;
  private static Timer timer;
  private static View3d view;
  private static int step;
  private static int waited;
  /**
   * Starts at -1 so the first size reading never counts as a repeat.
   */
  private static int lastSize = -1;
  private static int stable;

  private SelfCheck() {}

  static synchronized void start() {
    String where = System.getProperty("telrovik.bones.selfcheck");
    // Does nothing without the property, and repeated calls after the first do not start a second
    // timer.
    if (where == null || timer != null) {
      return;
    }
    folder = Path.of(where);
    // Only the first isolated view is kept, so later isolations do not change which view is
    // pictured.
    View3d.addBoneIsolatedListener(v -> {
      if (view == null) {
        view = v;
        note("bone isolated");
      }
    });
    timer = new Timer(1000, e -> tick());
    timer.start();
    note("started");
  }

  private static void tick() {
    try {
      switch (step) {
        case 0 -> open3d();
        case 1 -> {
          // Because of the short-circuit, settled() counts ticks only once a view exists, so the
          // settle wait starts after the view appears.
          if (view != null && settled()) {
            picture("1-bone-only");
            BoneGrowTool.selfFind(view);
            next();
          }
        }
        case 2 -> {
          // The settle count likewise begins only once the tool reports idle.
          if (BoneGrowTool.selfIdle(view) && settled()) {
            note(BoneGrowTool.selfStatus());
            picture("2-colours-on-ct");
            BoneGrowTool.selfLook(true, false);
            next();
          }
        }
        case 3 -> {
          if (settled()) {
            picture("3-solid");
            BoneGrowTool.selfLook(false, true);
            next();
          }
        }
        case 4 -> {
          if (settled()) {
            picture("4-natural");
            BoneGrowTool.selfLook(true, false);
            note("done");
            // The timer stops without calling next(), so the step stays at 4.
            timer.stop();
          }
        }
        default -> timer.stop();
      }
    } catch (RuntimeException e) {
      LOGGER.error("Bones self-check", e);
      note("failed: " + e);
      timer.stop();
    }
  }

  private static void next() {
    step++;
    waited = 0;
  }

  private static boolean settled() {
    return ++waited > SETTLE;
  }

  private static void open3d() {
    MediaSeries<DicomImageElement> series = EventManager.getInstance().getSelectedOriginalSeries();
    if (series == null) {
      return;
    }
    int size = series.size(null);
    // With a size of 100 on each tick, stable goes 0, 1, 2, 3, 4, 5. The 3D viewer therefore opens
    // on the sixth tick that reads the same size, and any change resets the count.
    stable = (size == lastSize) ? stable + 1 : 0;
    lastSize = size;
    if (stable < SETTLE) {
      return;
    }
    SeriesViewerFactory factory =
        GuiUtils.getUICore().getViewerFactory(View3DFactory.class);
    // A missing factory or an unreadable series ends the whole check, not just this tick.
    if (factory == null || !factory.canReadSeries(series)) {
      note("the 3D viewer cannot read this series");
      timer.stop();
      return;
    }
    note("opening " + size + " images in 3D");
    ViewerOpenOptions options =
        ViewerOpenOptions.builder().placement(ViewerPlacement.newTab()).build();
    @SuppressWarnings("unchecked")
    List<MediaSeries<MediaElement>> list =
        List.of((MediaSeries<MediaElement>) (MediaSeries<?>) series);
    DataExplorerModel model = (DataExplorerModel) series.getTagValue(TagW.ExplorerModel);
    new ViewerPluginBuilder(factory, list, model, options).open();
    // Step 1 then waits for the bone-isolated listener to supply the view.
    next();
  }

  private static void picture(String name) {
    View3dSnapshot.capture(view)
        .ifPresentOrElse(
            frame -> {
              try {
                Files.createDirectories(folder);
                ImageIO.write(frame.toImage(), "png", folder.resolve(name + ".png").toFile());
                note("saved " + name);
              } catch (IOException e) {
                note("could not save " + name + ": " + e);
              }
            },
            () -> note("no picture for " + name));
  }

  private static void note(String line) {
    try {
      Files.createDirectories(folder);
      // Text inside angle brackets is stripped from each note, and every note is appended as one
      // line, creating the file when it is missing.
      Files.writeString(
          folder.resolve("notes.txt"),
          line.replaceAll("<[^>]*>", "") + System.lineSeparator(),
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      LOGGER.warn("Bones self-check note", e);
    }
  }
}
