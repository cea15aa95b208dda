package org.weasis.core.ui.editor.image;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.weasis.core.api.gui.util.ActionW;

/** Stand-in for the host's mouse button actions: the action command of each button. */
public class MouseActions {

  public static final String LEFT = "left"; // NON-NLS

  private final Map<String, String> actions = new ConcurrentHashMap<>();

  public MouseActions(String leftAction) {
    actions.put(LEFT, leftAction == null ? ActionW.NO_ACTION.cmd() : leftAction);
  }

  /** The command of the button ("left"), or null when it has none. */
  public String getAction(String button) {
    return actions.get(button);
  }

  public void setAction(String button, String command) {
    actions.put(button, command);
  }
}
