/*
 * Declares no methods here, while the Weasis interface has several.
 */
package org.weasis.core.api.gui;

/** Stand-in for the host's dockable part: a tool panel or a toolbar that the host places. */
public interface Insertable {

  enum Type {
    TOOL,
    TOOLBAR
  }
}
