package org.weasis.dicom.viewer2d.mpr;

import java.util.function.Consumer;
import org.joml.Vector3i;
import org.weasis.core.api.gui.util.GuiExecutor;

/**
 * Stand-in for the host's controller of an MPR viewer: its volume and the crosshair voxel the
 * three planes go through.
 */
public class MprController {

  private final Volume<?, ?> volume;
  private final Vector3i crossHair;
  private final Consumer<MprController> changed;

  /** @param changed told when the crosshair or the segmentations changed */
  public MprController(Volume<?, ?> volume, Consumer<MprController> changed) {
    this.volume = volume;
    this.crossHair = new Vector3i(volume.getSizeX() / 2, volume.getSizeY() / 2,
        volume.getSizeZ() / 2);
    this.changed = changed;
  }

  public Volume<?, ?> getVolume() {
    return volume;
  }

  /** The voxel the planes go through. */
  public Vector3i getCrossHair() {
    return new Vector3i(crossHair);
  }

  /** Moves the planes through the voxel (clamped to the volume). */
  public void setCrossHairAtVoxel(Vector3i voxel) {
    crossHair.set(Math.clamp(voxel.x, 0, volume.getSizeX() - 1),
        Math.clamp(voxel.y, 0, volume.getSizeY() - 1),
        Math.clamp(voxel.z, 0, volume.getSizeZ() - 1));
    changed.accept(this);
  }

  /** Rebuilds what the planes show of the segmentations, then redraws them (on the EDT). */
  public void buildSegElementsAsync(MprContainer container) {
    GuiExecutor.execute(() -> changed.accept(this));
  }
}
