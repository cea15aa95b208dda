/*
 * Drives the Make 3D panel end to end through its Swing components. It loads a test CT into a
 * selected 3D viewer and points the tool at a script. It then clicks Run to start, clicks again to
 * cancel, and finally runs to completion. The panel's log is read by polling on the event thread.
 * Afterwards the test inspects the script's work folder, the DICOM files it wrote and the new
 * series loaded into the explorer's model. The data folder and the script path are set before the
 * tool is built, and forget clears both after each test.
 */
package com.telrovik.viewer.bones.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrovik.viewer.bones.TestCt;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.weasis.core.api.gui.util.AppProperties;
import org.weasis.core.api.gui.util.GuiUtils;
import org.weasis.core.api.media.data.TagW;
import org.weasis.dicom.codec.DicomSeries;
import org.weasis.dicom.codec.TagD;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.viewer3d.EventManager;
import org.weasis.dicom.viewer3d.View3DContainer;

/** Make 3D from its panel on the CT of the selected 3D viewer, with the stand-in script. */
class Make3dToolTest {

  @AfterEach
  void forget() {
    GuiUtils.getUICore().getLocalPersistence().setProperty(Make3dTool.SCRIPT_KEY, "");
    System.clearProperty(AppProperties.DATA_PROPERTY);
  }

  @Test
  void cancelStopsTheScriptAndARunStreamsItsLogAndLeavesItsResult(@TempDir Path data)
      throws Exception {
    System.setProperty(AppProperties.DATA_PROPERTY, data.toString());
    DicomSeries series = TestCt.load(data.resolve("ct"));
    // The tool works on the CT of the selected 3D viewer, so that viewer must be selected before
    // the tool is created.
    SwingUtilities.invokeAndWait(() ->
        EventManager.getInstance().setSelectedView2dContainer(new View3DContainer(series)));
    // The relative path is resolved against the working directory, so the test must run from the
    // folder holding stubs.
    GuiUtils.getUICore().getLocalPersistence().setProperty(Make3dTool.SCRIPT_KEY,
        Path.of("stubs/make_3d.sh").toAbsolutePath().toString());
    // A one-element array lets the lambda run on the event thread hand the new tool back.
    Make3dTool[] tool = new Make3dTool[1];
    SwingUtilities.invokeAndWait(() -> tool[0] = new Make3dTool());
    // One button both starts and cancels a run, and it is found by its label text.
    AbstractButton run = find(tool[0], AbstractButton.class,
        b -> Messages.getString("Make3dTool.run").equals(b.getText()));
    JTextArea log = find(tool[0], JTextArea.class, a -> true);

    // The first click starts the script. The second click, made once the script's progress line
    // shows, cancels it.
    SwingUtilities.invokeAndWait(run::doClick);
    await(log, "building the hip bones");
    SwingUtilities.invokeAndWait(run::doClick);
    await(log, Messages.getString("Make3dTool.cancelled"));
    Path work;
    // Runs live in folders under temp/make3d of the data folder. The data folder is new, so the
    // first folder listed is this run's.
    try (Stream<Path> runs = Files.list(data.resolve("temp/make3d"))) {
      work = runs.findFirst().orElseThrow();
    }
    // A cancelled run must leave no out folder; the log is shown if it does.
    assertFalse(Files.exists(work.resolve("out")), log.getText());

    SwingUtilities.invokeAndWait(run::doClick);
    // The done line is formatted with the 16 files the finished run must report.
    String done = Messages.getString("Make3dTool.done").formatted(16);
    await(log, done);
    // The log must start with the exporting line, followed directly by the script's own output,
    // whose case code starts with HIP-.
    assertTrue(log.getText().startsWith(Messages.getString("Make3dTool.exporting").formatted(16)
        + "\nmake_3d: case HIP-"), log.getText());
    // The script's last line must be followed directly by the tool's done line.
    assertTrue(log.getText().contains("make_3d: done, 16 DICOM files written\n" + done));
    // The result is new instances of one new series of the CT's study, loaded into the explorer.
    Set<String> ctSops = values(work.resolve("ct"), Tag.SOPInstanceUID);
    Set<String> sops = values(work.resolve("out"), Tag.SOPInstanceUID);
    Set<String> outSeries = values(work.resolve("out"), Tag.SeriesInstanceUID);
    assertEquals(16, sops.size());
    // Disjoint SOP instance UIDs show that the outputs are new instances and not the CT's own.
    assertTrue(Collections.disjoint(ctSops, sops));
    assertEquals(1, outSeries.size());
    assertFalse(outSeries.contains(series.getUid()));
    // The test waits for an empty task on the loading executor before reading the model, so any
    // loading queued ahead of it has been reached.
    DicomModel.LOADING_EXECUTOR.submit(() -> {}).get();
    DicomModel model = (DicomModel) series.getTagValue(TagW.ExplorerModel);
    DicomSeries result = (DicomSeries) model.getSeriesNode(outSeries.iterator().next());
    assertEquals(16, result.size(null));
    // The study must now have two children: the CT series and the one new result series.
    assertEquals(2, model.getChildren(model.getParent(series, DicomModel.study)).size());
    assertTrue(TagD.getTagValue(result, Tag.SeriesDescription, String.class)
        .startsWith("Make 3D result HIP-"));
  }

  private static Set<String> values(Path folder, int tag) throws Exception {
    // Reads each file's header up to the pixel data and collects one tag's value. Duplicates
    // collapse, so the size counts distinct values.
    Set<String> values = new HashSet<>();
    try (Stream<Path> files = Files.list(folder)) {
      for (Path file : files.toList()) {
        try (DicomInputStream in = new DicomInputStream(file.toFile())) {
          values.add(in.readDatasetUntilPixelData().getString(tag));
        }
      }
    }
    return values;
  }

  private static void await(JTextArea log, String text) throws Exception {
    // Polls every 50 ms for up to 20 s, reading the text area on the event thread. On a timeout
    // the final assertion prints the whole log.
    long end = System.currentTimeMillis() + 20_000;
    String[] shown = {""};
    while (!shown[0].contains(text) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> shown[0] = log.getText());
    }
    assertTrue(shown[0].contains(text), shown[0]);
  }

  /**
   * Depth-first search of the component tree. Returns the first component of the type that passes
   * the predicate, or null when none does.
   */
  private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> which) {
    for (Component c : in.getComponents()) {
      if (type.isInstance(c) && which.test(type.cast(c))) {
        return type.cast(c);
      }
      if (c instanceof Container inner) {
        T found = find(inner, type, which);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
