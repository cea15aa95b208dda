package com.telrovik.viewer.bones.mesh;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Vertex clustering: snap every vertex into a grid cell, replace the cell's
 * vertices by their centroid, drop the triangles that collapsed.
 *
 * <p>Clustering moves the surface by no more than about one cell width.
 */
public final class VertexClustering {

  /**
   * After 40 growth steps the cell is about 268 times its starting width (1.15^40). If the count
   * is still over the limit then, the last result is returned anyway.
   */
  private static final int MAX_ATTEMPTS = 40;
  private static final double CELL_GROWTH = 1.15;

  private VertexClustering() {
  }

  /**
   * Decimate to at most {@code maxTriangles}. Returns the input unchanged when
   * the limit is already met or not set.
   */
  public static TriangleMesh decimate(TriangleMesh mesh, int maxTriangles) {
    // A limit of zero or less means no limit.
    if (maxTriangles <= 0 || mesh.triangleCount() <= maxTriangles) {
      return mesh;
    }
    double[] bounds = mesh.bounds();
    // Two triangles per unit cell of surface, so start there and grow the cell
    // only as far as the count demands.
    double cell = Math.sqrt(2 * mesh.area() / maxTriangles);
    TriangleMesh current = mesh;
    for (int attempt = 0; attempt < MAX_ATTEMPTS && current.triangleCount() > maxTriangles; attempt++) {
      // Every attempt clusters the original mesh, not the previous result, so the displacement
      // stays within one cell of the final width.
      current = cluster(mesh, bounds, cell);
      cell *= CELL_GROWTH;
    }
    return current;
  }

  static TriangleMesh cluster(TriangleMesh mesh, double[] bounds, double cell) {
    // floor + 1 keeps the maximum coordinate inside the grid. Example: extent 10 and cell 3 give 4
    // cells, indices 0 to 3.
    long cellsX = (long) Math.floor((bounds[3] - bounds[0]) / cell) + 1;
    long cellsY = (long) Math.floor((bounds[4] - bounds[1]) / cell) + 1;

    int vertexCount = mesh.vertexCount();
    int[] clusterOf = new int[vertexCount];
    Map<Long, Integer> clusters = new HashMap<>();
    // Starts with room for up to 65536 clusters. Ids grow by at most one per vertex, so a single
    // doubling always makes room.
    double[] sums = new double[3 * Math.min(vertexCount, 65536)];
    int[] members = new int[sums.length / 3];

    double[] v = mesh.vertices;
    for (int i = 0; i < vertexCount; i++) {
      long cx = (long) Math.floor((v[3 * i] - bounds[0]) / cell);
      long cy = (long) Math.floor((v[3 * i + 1] - bounds[1]) / cell);
      long cz = (long) Math.floor((v[3 * i + 2] - bounds[2]) / cell);
      // Row-major linear cell index, in long so that large grids do not overflow int. z needs no
      // bound because it is the outermost term.
      long key = (cz * cellsY + cy) * cellsX + cx;
      // size() is read before the insert, so ids are dense and numbered in first-seen order.
      int id = clusters.computeIfAbsent(key, k -> clusters.size());
      if (3 * id + 3 > sums.length) {
        sums = Arrays.copyOf(sums, sums.length * 2);
        members = Arrays.copyOf(members, members.length * 2);
      }
      sums[3 * id] += v[3 * i];
      sums[3 * id + 1] += v[3 * i + 1];
      sums[3 * id + 2] += v[3 * i + 2];
      members[id]++;
      clusterOf[i] = id;
    }

    double[] positions = new double[3 * clusters.size()];
    for (int id = 0; id < clusters.size(); id++) {
      for (int k = 0; k < 3; k++) {
        // members[id] is at least 1, because an id exists only once a vertex has landed in it.
        positions[3 * id + k] = sums[3 * id + k] / members[id];
      }
    }
    TriangleMesh merged = new TriangleMesh(positions, mergedTriangles(mesh, clusterOf));
    // Taking every triangle through subset drops clusters that only collapsed triangles used and
    // renumbers the rest.
    return merged.subset(IntStream.range(0, merged.triangleCount()).toArray());
  }

  /**
   * Drops triangles with two corners in one cluster, skips same-winding duplicates, and removes
   * opposite-winding pairs. Flags are indexed by kept position, which never exceeds the input
   * triangle count.
   */
  private static int[] mergedTriangles(TriangleMesh mesh, int[] clusterOf) {
    int[] triangles = mesh.triangles;
    int[] kept = new int[triangles.length];
    boolean[] cancelled = new boolean[mesh.triangleCount()];
    Map<Face, Integer> firstFaceUse = new HashMap<>();
    int count = 0;
    for (int t = 0; t < triangles.length; t += 3) {
      int a = clusterOf[triangles[t]];
      int b = clusterOf[triangles[t + 1]];
      int c = clusterOf[triangles[t + 2]];
      if (a == b || b == c || a == c) {
        continue;
      }
      Face face = Face.of(a, b, c);
      Integer previous = firstFaceUse.get(face.unordered());
      // Once a face has been cancelled, a later face on the same vertices takes the key and is
      // kept.
      if (previous == null || cancelled[previous]) {
        firstFaceUse.put(face.unordered(), count);
        kept[3 * count] = a;
        kept[3 * count + 1] = b;
        kept[3 * count + 2] = c;
        count++;
        continue;
      }
      // Same unordered vertices already kept. If it faces the same way it is a
      // duplicate and is skipped; if it faces the other way the pair cancels
      // and the kept one is dropped as well.
      if (!Face.of(kept[3 * previous], kept[3 * previous + 1], kept[3 * previous + 2]).equals(face)) {
        cancelled[previous] = true;
      }
    }
    int[] result = new int[3 * count];
    int n = 0;
    for (int t = 0; t < count; t++) {
      if (cancelled[t]) {
        continue;
      }
      System.arraycopy(kept, 3 * t, result, 3 * n++, 3);
    }
    return Arrays.copyOf(result, 3 * n);
  }

  private record Face(int a, int b, int c) {

    static Face of(int a, int b, int c) {
      // Rotate the smallest vertex into first place so that equal faces with
      // the same orientation compare equal.
      if (a < b && a < c) {
        return new Face(a, b, c);
      }
      // Only cyclic rotations are used, so the winding is preserved. Example: (3,1,2) becomes
      // (1,2,3).
      return b < c ? new Face(b, c, a) : new Face(c, a, b);
    }

    /** Orientation-free key. */
    Face unordered() {
      // Swapping b and c makes both windings share one key. Example: (1,3,2) becomes (1,2,3).
      return b < c ? this : new Face(a, c, b);
    }
  }
}
