/*
 * Callers off the event thread return before the task runs.
 */
package org.weasis.core.api.gui.util;

import javax.swing.SwingUtilities;

/** Stand-in for the host's Swing executor: runs on the event thread. */
public final class GuiExecutor {

  private GuiExecutor() {}

  /** Runs now when on the event thread, otherwise later on it. */
  public static void execute(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      SwingUtilities.invokeLater(runnable);
    }
  }
}
