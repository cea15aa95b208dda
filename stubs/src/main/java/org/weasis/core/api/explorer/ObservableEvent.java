/*
 * The property name is the action's name; Weasis has more actions than these two.
 */
package org.weasis.core.api.explorer;

import java.beans.PropertyChangeEvent;

/**
 * Stand-in for the host's explorer event: what a {@code DataExplorerModel} tells its listeners
 * (UPDATE with the new element when a file loads, REMOVE with the closed node).
 */
public class ObservableEvent extends PropertyChangeEvent {

  public enum BasicAction {
    UPDATE,
    REMOVE
  }

  private final BasicAction actionCommand;

  public ObservableEvent(BasicAction action, Object source, Object oldValue, Object newValue) {
    super(source, action.name(), oldValue, newValue);
    this.actionCommand = action;
  }

  public BasicAction getActionCommand() {
    return actionCommand;
  }
}
