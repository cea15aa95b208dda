package org.weasis.core.ui.model.graphic.imp.seg;

/**
 * Stand-in for the host's entry of a view's segment list: one segment (by its id) of a
 * segmentation, ticked or not.
 *
 * @param <T> the kind of shape the host draws the segment with (not used by the stand-in)
 */
public class SegRegion<T> {

  private final int id;
  private final boolean selected;

  public SegRegion(int id, boolean selected) {
    this.id = id;
    this.selected = selected;
  }

  public int getId() {
    return id;
  }

  public boolean isSelected() {
    return selected;
  }
}
