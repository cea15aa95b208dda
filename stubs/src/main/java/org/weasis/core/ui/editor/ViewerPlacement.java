package org.weasis.core.ui.editor;

/** Stand-in for the host's viewer placement; the stand-in always opens a new tab. */
public final class ViewerPlacement {

  private static final ViewerPlacement NEW_TAB = new ViewerPlacement();

  private ViewerPlacement() {}

  public static ViewerPlacement newTab() {
    return NEW_TAB;
  }
}
