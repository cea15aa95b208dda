/*
 * Adds one button to the viewer's toolbar. A click checks the selected view's series and image
 * with TemplatingService.refusal and either shows the refusal or hands them over in a background
 * SwingWorker. The worker's result, the page address, is opened with PageWindow on the event
 * thread, and a failure is shown as an error dialog. Holding Shift during the click selects the
 * quick page.
 */
package com.telrovik.viewer.templating;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.weasis.core.api.media.data.MediaSeries;
import org.weasis.core.ui.editor.image.ViewCanvas;
import org.weasis.core.ui.util.WtoolBar;
import org.weasis.dicom.codec.DicomImageElement;
import org.weasis.dicom.viewer2d.EventManager;

/**
 * The viewer's Templating toolbar button: hands the shown X-ray to the templating server and opens
 * the page for it. A Shift-click asks for the quick page.
 */
public class TemplatingToolBar extends WtoolBar {

  TemplatingToolBar() {
    super(Messages.getString("TemplatingToolBar.title"), 14);

    // requireNonNull makes a missing icon resource fail here with NullPointerException when the
    // toolbar is built; the icon is scaled to 30 by 30.
    JButton button = new JButton(new FlatSVGIcon(Objects.requireNonNull(
        TemplatingToolBar.class.getResource("/icon/svg/templating.svg"))).derive(30, 30));
    button.setToolTipText(Messages.getString("TemplatingToolBar.tooltip"));
    button.getAccessibleContext().setAccessibleName(
        Messages.getString("TemplatingToolBar.templating"));
    // Shift is read from this click's modifiers, so holding Shift while clicking passes quick as
    // true.
    button.addActionListener(
        e -> open(button, (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0));
    add(button);
  }

  /** Shows why the selected image cannot be templated, or hands it over and opens its page. */
  private static void open(Component parent, boolean quick) {
    ViewCanvas<DicomImageElement> view = EventManager.getInstance().getSelectedViewPane();
    // With no selected view, series and image are both null, and refusal decides how that case is
    // reported.
    MediaSeries<DicomImageElement> series = view == null ? null : view.getSeries();
    DicomImageElement image = view == null ? null : view.getImage();
    String refusal = TemplatingService.refusal(series, image);
    if (refusal != null) {
      tell(parent, refusal, JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    // Writing the X-ray and starting the server are done off the event thread.
    new SwingWorker<URI, Void>() {
      @Override
      protected URI doInBackground() throws IOException {
        // An exception thrown here is kept by the SwingWorker and comes back from get() in done.
        return TemplatingService.handOver(series, image, quick);
      }

      @Override
      protected void done() {
        // done runs on the event thread, so the window and dialogs are shown there, and get()
        // returns at once because the work has finished.
        try {
          PageWindow.open(parent, get());
        } catch (InterruptedException e) {
          // Restores the interrupt flag; the user is shown nothing in this case.
          Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
          // get() wraps the failure from doInBackground in ExecutionException, and that cause's
          // message fills the format in the error text.
          tell(parent, Messages.getString("TemplatingToolBar.error")
              .formatted(e.getCause().getMessage()), JOptionPane.ERROR_MESSAGE);
        }
      }
    }.execute();
  }

  private static void tell(Component parent, String message, int type) {
    // Every dialog from this toolbar uses the toolbar's title as its caption.
    JOptionPane.showMessageDialog(parent, message, Messages.getString("TemplatingToolBar.title"),
        type);
  }
}
