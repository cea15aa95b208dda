package org.weasis.core.ui.editor;

/** Stand-in for the host's viewer opening options (only the placement). */
public final class ViewerOpenOptions {

  private final ViewerPlacement placement;

  private ViewerOpenOptions(ViewerPlacement placement) {
    this.placement = placement;
  }

  public static ViewerOpenOptions defaults() {
    return new ViewerOpenOptions(ViewerPlacement.newTab());
  }

  public static Builder builder() {
    return new Builder();
  }

  public ViewerPlacement placement() {
    return placement;
  }

  public static final class Builder {
    private ViewerPlacement placement = ViewerPlacement.newTab();

    private Builder() {}

    public Builder placement(ViewerPlacement placement) {
      this.placement = placement;
      return this;
    }

    public ViewerOpenOptions build() {
      return new ViewerOpenOptions(placement);
    }
  }
}
