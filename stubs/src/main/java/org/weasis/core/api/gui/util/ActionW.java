/*
 * Each action is only a command string, which cmd and toString both return.
 */
package org.weasis.core.api.gui.util;

/** Stand-in for the host's mouse and view actions: each has a command string. */
public final class ActionW {

  public static final ActionW NO_ACTION = new ActionW("none"); // NON-NLS
  public static final ActionW WINLEVEL = new ActionW("winLevel"); // NON-NLS
  public static final ActionW ROTATION = new ActionW("rotation"); // NON-NLS

  private final String command;

  private ActionW(String command) {
    this.command = command;
  }

  public String cmd() {
    return command;
  }

  @Override
  public String toString() {
    return command;
  }
}
