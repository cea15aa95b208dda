package org.weasis.core.ui.editor;

/**
 * Stand-in for the host's viewer opening options. The stand-in always opens a new tab, so the
 * placement given is not kept.
 */
public final class ViewerOpenOptions {

  private ViewerOpenOptions() {}

  public static ViewerOpenOptions defaults() {
    return new ViewerOpenOptions();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private Builder() {}

    public Builder placement(ViewerPlacement placement) {
      return this;
    }

    public ViewerOpenOptions build() {
      return new ViewerOpenOptions();
    }
  }
}
