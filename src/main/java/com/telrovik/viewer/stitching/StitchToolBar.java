/*
 * Provides the viewer toolbar that holds a single stitch button. A click looks up the series of
 * the selected view pane and asks StitchService for a study. If there is none, or it has fewer
 * than two candidates, the user gets an information message. Otherwise a StitchDialog opens, owned
 * by the window of the clicked component.
 */
package com.telrovik.viewer.stitching;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ViewCanvas;
import org.weasis.core.ui.util.WtoolBar;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.viewer2d.EventManager;

/** The viewer’s Stitching toolbar button. */
public class StitchToolBar extends WtoolBar {

  StitchToolBar() {
    super(Messages.getString("StitchToolBar.title"), 13);

    // requireNonNull makes a missing icon resource fail here, when the toolbar is built. The SVG
    // is then scaled to 30 by 30.
    JButton button = new JButton(new FlatSVGIcon(Objects.requireNonNull(
        StitchToolBar.class.getResource("/icon/svg/stitch.svg"))).derive(30, 30));
    button.setToolTipText(Messages.getString("StitchToolBar.tooltip"));
    button.getAccessibleContext().setAccessibleName(
        Messages.getString("StitchToolBar.stitch"));
    button.putClientProperty("ao.label", Messages.getString("StitchToolBar.label"));

    button.addActionListener(e -> {
      Object source = e.getSource();
      // If the event source is no longer on screen, the button is used instead, so the message or
      // dialog stays anchored to a visible window.
      open(source instanceof Component component && component.isShowing()
          ? component : button);
    });
    add(button);
  }

  private static void open(Component parent) {
    ViewCanvas<DicomImageElement> view = EventManager.getInstance().getSelectedViewPane();
    // With no selected view, a null series is passed on, and a null study is reported below as
    // having no image.
    MediaSeries<DicomImageElement> series = view == null ? null : view.getSeries();
    StitchService.Study study = StitchService.study(series);
    if (study == null) {
      tell(parent, Messages.getString("StitchToolBar.noImage"));
      return;
    }
    // The count of candidates fills the message. For example, a study with one candidate shows the
    // "too few" text with 1.
    if (study.candidates().size() < 2) {
      tell(parent, Messages.getString("StitchToolBar.tooFew")
          .formatted(study.candidates().size()));
      return;
    }
    new StitchDialog(SwingUtilities.getWindowAncestor(parent), study).setVisible(true);
  }

  private static void tell(Component parent, String message) {
    JOptionPane.showMessageDialog(parent, message, Messages.getString("StitchToolBar.title"),
        JOptionPane.INFORMATION_MESSAGE);
  }
}
