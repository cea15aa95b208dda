package org.weasis.dicom.viewer3d.vr;

/**
 * Stand-in for the host's mask of the volume voxels a 3D view keeps after cutting parts away. The
 * plain view cuts nothing away, so its mask is always full.
 */
public class KeptMask {

  public boolean isFull() {
    return true;
  }

  public boolean isKeptVolumeVoxel(int x, int y, int z) {
    return true;
  }
}
