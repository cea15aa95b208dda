/*
 * Builds a docked panel where the user picks a make_3d.sh script, a region and a keep-name option,
 * then runs the script on the series in the selected 3D view. A run exports the series' images as
 * numbered DICOM files into a temporary folder, starts the script from Make3dCommand's arguments
 * and streams its output into the log. The same button cancels an active run. On exit code 0, the
 * DICOM files in the out folder are loaded into the series' explorer model. worker is used on the
 * event thread only; process is shared with the background thread.
 */
package com.telrovik.viewer.bones.pipeline;

import bibliothek.gui.dock.common.CLocation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weasis.core.api.gui.Insertable;
import org.weasis.core.api.gui.util.AppProperties;
import org.weasis.core.api.gui.util.GuiUtils;
import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.api.media.data.TagW;
import org.weasis.core.ui.docking.PluginTool;
import org.weasis.core.ui.editor.image.ViewCanvas;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.explorer.DicomModel;
import org.weasis.dicom.explorer.HangingProtocols;
import org.weasis.dicom.explorer.LoadLocalDicom;
import org.weasis.dicom.viewer3d.EventManager;

/** Panel that hands the CT open in the 3D viewer to the bone pipeline. */
public class Make3dTool extends PluginTool {
  private static final Logger LOGGER = LoggerFactory.getLogger(Make3dTool.class);
  public static final String BUTTON_NAME = Messages.getString("Make3dTool.title"); //$NON-NLS-1$

  /**
   * Persistence key for the chosen script's absolute path, read back by script() on every use.
   */
  static final String SCRIPT_KEY = "telrovik.make3d.script"; //$NON-NLS-1$

  private final JLabel scriptLabel = new JLabel();
  private final JComboBox<String> region =
    new JComboBox<>(Make3dCommand.REGIONS.toArray(String[]::new));
  private final JCheckBox keepName = new JCheckBox(Messages.getString("Make3dTool.keepName"), true);
  private final JButton run = new JButton(Messages.getString("Make3dTool.run"));
  private final JTextArea log = new JTextArea(12, 30);

  /**
   * Non-null while a run is active, so the button cancels instead of starting.
   */
  private SwingWorker<Integer, String> worker;
  /** The running script; written on the worker, destroyed on the event thread when cancelled. */
  private volatile Process process;

  public Make3dTool() {
    super(BUTTON_NAME, Insertable.Type.TOOL, 45);
    dockable.setTitleIcon(null);
    setDockableWidth(320);

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    panel.add(wrap(Messages.getString("Make3dTool.intro")));

    JPanel scriptRow = new JPanel(new BorderLayout(4, 0));
    scriptRow.add(scriptLabel, BorderLayout.CENTER);
    JButton choose = new JButton(Messages.getString("Make3dTool.choose"));
    choose.addActionListener(e -> chooseScript(choose));
    scriptRow.add(choose, BorderLayout.EAST);
    panel.add(scriptRow);

    JPanel regionRow = new JPanel(new BorderLayout(4, 0));
    regionRow.add(new JLabel(Messages.getString("Make3dTool.region")), BorderLayout.WEST);
    regionRow.add(region, BorderLayout.CENTER);
    panel.add(regionRow);

    panel.add(wrap(Messages.getString("Make3dTool.knee")));
    panel.add(keepName);

    run.addActionListener(e -> runOrCancel());
    panel.add(run);

    log.setEditable(false);
    log.setLineWrap(true);
    panel.add(new JScrollPane(log));

    setLayout(new BorderLayout());
    add(panel, BorderLayout.NORTH);
    showScript();
  }

  private static JLabel wrap(String text) {
    // HTML line-wrapping is the only wrapping JLabel does.
    return new JLabel("<html>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</html>");
  }

  private static Path script() {
    // A blank value, or a path that is no longer a regular file, yields null.
    String value = GuiUtils.getUICore().getLocalPersistence().getProperty(SCRIPT_KEY, ""); //$NON-NLS-1$
    Path path = value.isBlank() ? null : Path.of(value);
    return path == null || !Files.isRegularFile(path) ? null : path;
  }

  private void showScript() {
    Path path = script();
    scriptLabel.setText(path == null
      ? Messages.getString("Make3dTool.noScript")
      : Messages.getString("Make3dTool.script") + ": " + path.getFileName());
    scriptLabel.setToolTipText(path == null ? null : path.toString());
    // During a run the button stays enabled even without a script, so it can still cancel.
    run.setEnabled(path != null || worker != null);
  }

  private void chooseScript(Component parent) {
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
      // Only the script named make_3d.sh is accepted.
      if (fc.getSelectedFile().getName().equals("make_3d.sh")) { //$NON-NLS-1$
        GuiUtils.getUICore().getLocalPersistence()
          .setProperty(SCRIPT_KEY, fc.getSelectedFile().getAbsolutePath());
      }
    }
    // Refreshes either way, so a dismissed dialog or a wrongly named file leaves the earlier
    // choice shown.
    showScript();
  }

  private void runOrCancel() {
    if (worker != null) {
      // cancel() interrupts the task thread without stopping the child process, and the thread
      // stays blocked reading the child's output, so the child is destroyed here.
      worker.cancel(true);
      // process is still null while slices are exporting; the worker then stops at its next
      // isCancelled check.
      if (process != null) {
        process.destroy();
      }
      return;
    }
    ViewCanvas<DicomImageElement> view = EventManager.getInstance().getSelectedViewPane();
    MediaSeries<DicomImageElement> series = view == null ? null : view.getSeries();
    Path scriptPath = script();
    if (series == null || scriptPath == null) {
      log.setText(Messages.getString("Make3dTool.noCt"));
      return;
    }

    String regionName = (String) region.getSelectedItem();
    // The code uses only letters, digits and -, so it passes Make3dCommand's label check.
    String code = Make3dCommand.codeFor(regionName, LocalDateTime.now());
    Path base = AppProperties.buildAccessibleTempDirectory("make3d", code);
    Make3dCommand cmd = new Make3dCommand(
      scriptPath, base.resolve("ct"), base.resolve("out"), // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
      regionName, code, keepName.isSelected());

    // Taken on the event thread, before the worker starts.
    Object model = series.getTagValue(TagW.ExplorerModel);

    // The button reads as cancel until done() restores it.
    log.setText("");
    run.setText(Messages.getString("Make3dTool.cancel"));
    worker = new SwingWorker<>() {
      @Override
      protected Integer doInBackground() throws Exception {
        // Write the series out as files for the script to read.
        Files.createDirectories(cmd.ctFolder());
        List<DicomImageElement> images = new ArrayList<>();
        series.getMedias(null, null).forEach(images::add);
        publish(Messages.getString("Make3dTool.exporting").formatted(images.size())); //$NON-NLS-1$
        int i = 0;
        for (DicomImageElement image : images) {
          // Check between slices so that a cancel stops the export too.
          if (isCancelled()) {
            return -1;
          }
          // Named by media order: 00000.dcm, 00001.dcm and so on.
          image.saveToFile(cmd.ctFolder().resolve("%05d.dcm".formatted(i++)).toFile()); //$NON-NLS-1$
        }
        // Merging stderr into stdout lets one reader drain both streams.
        process = new ProcessBuilder(cmd.arguments())
          .redirectErrorStream(true).start();
        try (BufferedReader in =
               new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          // Lines reach process() on the event thread, possibly several per call.
          while ((line = in.readLine()) != null) {
            publish(line);
          }
        } finally {
          // Cancelling a SwingWorker interrupts this thread but never stops the
          // child process. Being inside a finally, this runs whether the read
          // loop ended by EOF, by an exception, or by an interrupt.
          if (isCancelled() && process.isAlive()) {
            process.destroy();
          }
        }
        return process.waitFor();
      }

      @Override
      protected void process(java.util.List<String> lines) {
        for (String line : lines) {
          log.append(line + "\n"); //$NON-NLS-1$
        }
      }

      @Override
      protected void done() {
        // Catches a child still alive after any ending, including an exception from the export or
        // the read.
        if (process != null && process.isAlive()) {
          process.destroy();
        }
        try {
          // get() on a cancelled worker would throw CancellationException, so it is not called.
          if (isCancelled()) {
            log.append(Messages.getString("Make3dTool.cancelled") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
          }
          int exit = get();
          if (exit == 0) {
            log.append(Messages.getString("Make3dTool.done").formatted(open(cmd.outFolder(), model)) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
          } else {
            log.append(Messages.getString("Make3dTool.failed").formatted(exit) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
          }
        } catch (Exception e) {
          // Reached through ExecutionException from get(), which wraps failures in doInBackground,
          // or through an IOException while listing the out folder.
          LOGGER.error("Make 3D bones failed", e); //$NON-NLS-1$
          log.append(e.getMessage() + "\n"); //$NON-NLS-1$
        } finally {
          // Runs on every path, so the panel always returns to idle.
          worker = null;
          run.setText(Messages.getString("Make3dTool.run"));
          showScript();
        }
      }
    };
    worker.execute();
  }

  /**
   * Counts .dcm files directly in folder and returns 0 when it is not a directory.
   */
  private static int open(Path folder, Object model) throws IOException {
    if (!Files.isDirectory(folder)) {
      return 0;
    }
    File[] files;
    try (Stream<Path> listing = Files.list(folder)) {
      files = listing.filter(f -> f.toString().endsWith(".dcm")) //$NON-NLS-1$
        .map(Path::toFile).toArray(File[]::new);
    }
    // Loading needs a DicomModel and opens no viewer; the count is returned even when nothing is
    // loaded.
    if (files.length > 0 && model instanceof DicomModel dicomModel) {
      DicomModel.LOADING_EXECUTOR
        .execute(new LoadLocalDicom(files, false, dicomModel, HangingProtocols.OpeningViewer.NONE));
    }
    return files.length;
  }

  @Override
  protected void changeToolWindowAnchor(CLocation clocation) {
    // Nothing to do when the anchor changes.
  }
}
