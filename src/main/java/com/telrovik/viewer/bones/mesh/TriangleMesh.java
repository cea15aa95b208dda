/*
 * Holds a surface as a flat coordinate array and a flat array of vertex-index triples, checks
 * every index in the constructor, and derives geometry on demand. Volume and centroid come from
 * one pass in moments(), which sums signed tetrahedra measured from the first triangle's first
 * vertex. Area and face normals share the per-triangle cross product. The arrays are stored
 * without copying, and subset and withVertices build new meshes through the same constructor
 * checks.
 */
package com.telrovik.viewer.bones.mesh;

import java.util.Arrays;

/**
 * Indexed triangle surface.
 *
 * <p>It validates its indices and nothing more: no manifoldness enforcement,
 * no orientation fixing.
 */
public final class TriangleMesh {

  /** {@code [x0, y0, z0, x1, …]}. */
  final double[] vertices;
  /** {@code [a0, b0, c0, a1, …]}. */
  final int[] triangles;

  /**
   * Empty arrays pass and give a mesh with no triangles; with 4 vertices, index 4 is rejected.
   */
  public TriangleMesh(double[] vertices, int[] triangles) {
    if (vertices.length % 3 != 0 || triangles.length % 3 != 0) {
      throw new IllegalArgumentException("Arrays must hold triples");
    }
    int vertexCount = vertices.length / 3;
    for (int index : triangles) {
      if (index < 0 || index >= vertexCount) {
        throw new IllegalArgumentException("Vertex index out of range: " + index);
      }
    }
    this.vertices = vertices;
    this.triangles = triangles;
  }

  public int vertexCount() {
    return vertices.length / 3;
  }

  public int triangleCount() {
    return triangles.length / 3;
  }

  public boolean isEmpty() {
    return triangles.length == 0;
  }

  /**
   * axis must be 0..2, and there is no range check of its own.
   */
  public double coordinate(int vertex, int axis) {
    return vertices[3 * vertex + axis];
  }

  public int corner(int triangle, int which) {
    return triangles[3 * triangle + which];
  }

  /** Signed volume by the divergence theorem. */
  public double signedVolume() {
    // For a closed surface wound counter-clockwise seen from outside this is positive; an empty
    // mesh gives 0.
    return moments()[0];
  }

  public double[] centroid() {
    double[] moments = moments();
    // The first moments are divided by the volume, so an empty mesh yields NaN for every
    // coordinate.
    return new double[] {moments[1] / moments[0], moments[2] / moments[0], moments[3] / moments[0]};
  }

  /** Total surface area. */
  public double area() {
    // Each cross-product length is twice its triangle's area: legs 1 and 1 give length 1 and area
    // 0.5.
    double total = 0;
    double[] scratch = new double[3];
    for (int triangle = 0; triangle < triangleCount(); triangle++) {
      total += crossProduct(triangle, scratch);
    }
    return total / 2;
  }

  /** Unit normal of a triangle; zero for a degenerate one. */
  public double[] faceNormal(int triangle, double[] into) {
    // The normal follows the corner order a, b, c by the right-hand rule; into needs three slots
    // and is returned.
    double length = crossProduct(triangle, into);
    if (length > 0) {
      into[0] /= length;
      into[1] /= length;
      into[2] /= length;
    } else {
      // Coincident or collinear corners give length 0, which would divide by zero.
      Arrays.fill(into, 0);
    }
    return into;
  }

  /** {@code [minX, minY, minZ, maxX, maxY, maxZ]}. */
  public double[] bounds() {
    // An empty mesh returns these infinities, min above max.
    double[] bounds = {
        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
    };
    // Only vertices referenced by a triangle widen the box.
    for (int index : triangles) {
      for (int axis = 0; axis < 3; axis++) {
        double value = vertices[3 * index + axis];
        bounds[axis] = Math.min(bounds[axis], value);
        bounds[axis + 3] = Math.max(bounds[axis + 3], value);
      }
    }
    return bounds;
  }

  /**
   * Keep {@code keptTriangles}, dropping vertices nothing references.
   */
  public TriangleMesh subset(int[] keptTriangles) {
    // remap holds each old vertex's new index, or -1 if it has not been copied yet; vertices are
    // renumbered by first use. Keeping only triangle (5, 2, 7) gives 5→0, 2→1, 7→2.
    int[] remap = new int[vertexCount()];
    Arrays.fill(remap, -1);
    int[] outTriangles = new int[keptTriangles.length * 3];
    // Each kept triangle adds at most three vertices, so this size always fits; the array is
    // trimmed to 3 * kept.
    double[] outVertices = new double[Math.min(vertices.length, outTriangles.length * 3)];
    int kept = 0;
    for (int i = 0; i < keptTriangles.length; i++) {
      for (int corner = 0; corner < 3; corner++) {
        int old = triangles[3 * keptTriangles[i] + corner];
        if (remap[old] < 0) {
          remap[old] = kept;
          System.arraycopy(vertices, 3 * old, outVertices, 3 * kept, 3);
          kept++;
        }
        outTriangles[3 * i + corner] = remap[old];
      }
    }
    return new TriangleMesh(Arrays.copyOf(outVertices, 3 * kept), outTriangles);
  }

  /** Same topology, replacement geometry. */
  TriangleMesh withVertices(double[] displaced) {
    // Shares this mesh's triangle array; the constructor checks that the indices still fit.
    return new TriangleMesh(displaced, triangles);
  }

  /** Signed volume of the tetrahedron formed by one triangle and {@code apex}. */
  double tetrahedronVolume(int triangle, int apex) {
    double ox = vertices[3 * apex];
    double oy = vertices[3 * apex + 1];
    double oz = vertices[3 * apex + 2];
    int a = 3 * triangles[3 * triangle];
    int b = 3 * triangles[3 * triangle + 1];
    int c = 3 * triangles[3 * triangle + 2];
    return det(
        vertices[a] - ox, vertices[a + 1] - oy, vertices[a + 2] - oz,
        vertices[b] - ox, vertices[b + 1] - oy, vertices[b + 2] - oz,
        vertices[c] - ox, vertices[c + 1] - oy, vertices[c + 2] - oz)
        / 6;
  }

  private static double det(
      double ax, double ay, double az,
      double bx, double by, double bz,
      double cx, double cy, double cz) {
    // The scalar triple product a · (b × c), which is six times the signed tetrahedron volume from
    // the origin.
    return ax * (by * cz - bz * cy)
        - ay * (bx * cz - bz * cx)
        + az * (bx * cy - by * cx);
  }

  /** {@code [volume, sum(v·x), sum(v·y), sum(v·z)]}, first-moment form. */
  private double[] moments() {
    if (isEmpty()) {
      return new double[] {0, Double.NaN, Double.NaN, Double.NaN};
    }
    // Referencing about a vertex keeps the cube terms out of the magnitudes.
    int anchor = triangles[0];
    double ox = vertices[3 * anchor];
    double oy = vertices[3 * anchor + 1];
    double oz = vertices[3 * anchor + 2];
    double volume = 0;
    double mx = 0;
    double my = 0;
    double mz = 0;
    for (int t = 0; t < triangleCount(); t++) {
      int i = 3 * triangles[3 * t];
      int j = 3 * triangles[3 * t + 1];
      int k = 3 * triangles[3 * t + 2];
      double ax = vertices[i] - ox, ay = vertices[i + 1] - oy, az = vertices[i + 2] - oz;
      double bx = vertices[j] - ox, by = vertices[j + 1] - oy, bz = vertices[j + 2] - oz;
      double cx = vertices[k] - ox, cy = vertices[k + 1] - oy, cz = vertices[k + 2] - oz;
      double enclosed = det(ax, ay, az, bx, by, bz, cx, cy, cz) / 6;
      volume += enclosed;
      // The tetrahedron's centroid is the mean of its four corners, and the anchor sits at the
      // local origin, hence three terms over 4.
      mx += enclosed * (ax + bx + cx) / 4;
      my += enclosed * (ay + by + cy) / 4;
      mz += enclosed * (az + bz + cz) / 4;
    }
    // sum(v·(x + ox)) = local moment + volume·ox, which restores mesh coordinates.
    return new double[] {
        volume, mx + volume * ox, my + volume * oy, mz + volume * oz
    };
  }

  /**
   * For a=(0,0,0), b=(1,0,0), c=(0,1,0) this writes (0,0,1) and returns 1.
   */
  private double crossProduct(int triangle, double[] into) {
    int a = 3 * triangles[3 * triangle];
    int b = 3 * triangles[3 * triangle + 1];
    int c = 3 * triangles[3 * triangle + 2];
    double ux = vertices[b] - vertices[a];
    double uy = vertices[b + 1] - vertices[a + 1];
    double uz = vertices[b + 2] - vertices[a + 2];
    double vx = vertices[c] - vertices[a];
    double vy = vertices[c + 1] - vertices[a + 1];
    double vz = vertices[c + 2] - vertices[a + 2];
    into[0] = uy * vz - uz * vy;
    into[1] = uz * vx - ux * vz;
    into[2] = ux * vy - uy * vx;
    return Math.sqrt(into[0] * into[0] + into[1] * into[1] + into[2] * into[2]);
  }
}
