/*
 * Builds the marching-cubes corner, edge and triangle tables when the class loads. Corners come
 * from the bits of the corner index and edges are numbered axis by axis. For each case the
 * triangle list comes from tracing the surface's cuts across the six cell faces, joining the cuts
 * into loops and fanning each loop. The static block must fill CORNERS and EDGES before TRIANGLES,
 * because triangulate and its helpers read EDGES.
 */
package com.telrovik.viewer.bones.mesh;

import java.util.Arrays;

/**
 * Marching-cubes tables, worked out when the class loads from the corner and edge numbering.
 *
 * <p>Corner {@code c} sits at {@code (c & 1, c >> 1 & 1, c >> 2 & 1)} in the cell. Edges 0-3 run
 * along x, 4-7 along y and 8-11 along z, each from its lower corner to its higher one. Bit
 * {@code c} of a case is set when corner {@code c} is below the iso value, that is outside the
 * bone. The triangles of a case wind counter-clockwise seen from outside the bone, so their
 * normals point out of it and a closed surface encloses a positive volume.
 */
final class CubeTables {

    static final int[][] CORNERS = new int[8][];
    static final int[][] EDGES = new int[12][];
    /** Per case, a flat list of edge indices, three per triangle. */
    static final int[][] TRIANGLES = new int[256][];

    static {
        for (int c = 0; c < 8; c++) {
            CORNERS[c] = new int[] {c & 1, c >> 1 & 1, c >> 2 & 1};
        }
        // Edges are numbered axis by axis in rising order of their lower corner: along x, edge 0
        // is corners 0-1 and edge 3 is 6-7; along y, edge 4 is 0-2 and edge 7 is 5-7; along z,
        // edge 8 is 0-4 and edge 11 is 3-7.
        int e = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (int c = 0; c < 8; c++) {
                if ((c >> axis & 1) == 0) {
                    EDGES[e++] = new int[] {c, c | 1 << axis};
                }
            }
        }
        for (int cubeCase = 0; cubeCase < 256; cubeCase++) {
            TRIANGLES[cubeCase] = triangulate(cubeCase);
        }
    }

    private CubeTables() {}

    /**
     * Each face of the cell is walked counter-clockwise seen from outside the cell. Where the walk
     * passes from outside the bone into bone, the surface's cut through that face runs back to the
     * crossing just before it, where the walk left the bone. Cut that way, it has the outside of
     * the bone on its left seen from outside the cell, and the loops the cuts join into turn
     * counter-clockwise seen from outside the bone. On a face whose two outside corners sit
     * diagonally this cuts each outside corner off on its own; the choice rests on the face alone,
     * so the two cells sharing a face cut it alike and the surface has no cracks. Each loop is
     * fanned into triangles.
     */
    private static int[] triangulate(int cubeCase) {
        // next[e] holds the edge the surface's loop goes to after edge e, or -1 where the surface
        // does not cross e. Each entry is set from the face whose walk enters bone across e.
        int[] next = new int[12];
        Arrays.fill(next, -1);
        for (int axis = 0; axis < 3; axis++) {
            // u and v are the other two axes in cyclic order, so (axis, u, v) is right-handed: x
            // gives u = y and v = z, y gives z and x, and z gives x and y.
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            for (int side = 0; side < 2; side++) {
                // (0,0), (1,0), (1,1), (0,1) in (u, v) turn counter-clockwise seen from +axis.
                int[] ring = new int[4];
                for (int n = 0; n < 4; n++) {
                    int du = n == 1 || n == 2 ? 1 : 0;
                    int dv = n >= 2 ? 1 : 0;
                    // On the +axis side, side 1, the ring keeps its order, which is
                    // counter-clockwise seen from outside the cell. On side 0 the cell's outside
                    // lies toward -axis, so entry n is stored at 3 - n to reverse the order.
                    ring[side == 1 ? n : 3 - n] = side << axis | du << u | dv << v;
                }
                for (int n = 0; n < 4; n++) {
                    int to = ring[(n + 1) % 4];
                    // Take ring corners outside, outside, bone, bone at positions 0 to 3. The
                    // entry is at n = 1, from 1 to 2. back starts at 0, where ring[0] matches
                    // ring[1], then moves to 3, where ring[3] is bone and ring[0] is outside. So
                    // the cut joins edge(ring[1], ring[2]) to edge(ring[3], ring[0]).
                    if (outside(cubeCase, ring[n]) && !outside(cubeCase, to)) {
                        int back = (n + 3) % 4;
                        while (outside(cubeCase, ring[back])
                                == outside(cubeCase, ring[(back + 1) % 4])) {
                            back = (back + 3) % 4;
                        }
                        // Edges are stored lower corner first, so edge finds them by the smaller
                        // and larger corner. Ring neighbours always differ in one bit, so each
                        // pair names an edge.
                        next[edge(ring[n], to)] = edge(ring[back], ring[(back + 1) % 4]);
                    }
                }
            }
        }
        int[] triangles = new int[0];
        boolean[] done = new boolean[12];
        // Each loop is followed from its first unvisited edge until it comes back to a visited
        // one. A loop holds at most the 12 edges of the cell.
        for (int start = 0; start < 12; start++) {
            if (next[start] < 0 || done[start]) {
                continue;
            }
            int[] loop = new int[12];
            int length = 0;
            for (int at = start; !done[at]; at = next[at]) {
                done[at] = true;
                loop[length++] = at;
            }
            int from = fanCorner(loop, length);
            // A loop of L edges gives L - 2 triangles fanned from loop[from]. Edges a, b, c, d
            // fanned from 0 give (a, b, c) and (a, c, d).
            for (int n = 1; n + 1 < length; n++) {
                // The array grows by three for each triangle. This runs only inside the static
                // block, once per case.
                triangles = Arrays.copyOf(triangles, triangles.length + 3);
                triangles[triangles.length - 3] = loop[from];
                triangles[triangles.length - 2] = loop[(from + n) % length];
                triangles[triangles.length - 1] = loop[(from + n + 1) % length];
            }
        }
        return triangles;
    }

    /**
     * A point of the loop whose fan draws no inner line between two points on one face of the
     * cell. Such a line would lie in the face, where the neighbouring cell may draw it too, and
     * four triangles would meet at one edge.
     */
    private static int fanCorner(int[] loop, int length) {
        // Each start is tried in turn against its diagonals, n from 2 to length - 2. The sides to
        // n = 1 and n = length - 1 are loop sides, which lie on a face anyway, so they are not
        // tested. from has no bound, so the search ends only when some start passes. A three-edge
        // loop has no diagonals and returns 0.
        for (int from = 0; ; from++) {
            boolean clear = true;
            for (int n = 2; n + 1 < length; n++) {
                clear &= !onOneFace(loop[from], loop[(from + n) % length]);
            }
            if (clear) {
                return from;
            }
        }
    }

    /** Whether two edges lie on one face: some axis has the same side at all four corners. */
    private static boolean onOneFace(int e, int f) {
        // all keeps an axis bit where every corner of both edges sits at 1. ~any keeps an axis bit
        // where they all sit at 0. Either means a shared face. For edges 0 (0-1) and 5 (1-3), all
        // = 0 and any = 3, so ~any & 7 = 4 and both lie on the z = 0 face.
        int all = EDGES[e][0] & EDGES[e][1] & EDGES[f][0] & EDGES[f][1];
        int any = EDGES[e][0] | EDGES[e][1] | EDGES[f][0] | EDGES[f][1];
        return ((all | ~any) & 7) != 0;
    }

    private static boolean outside(int cubeCase, int corner) {
        return (cubeCase >> corner & 1) != 0;
    }

    private static int edge(int a, int b) {
        for (int e = 0; ; e++) {
            if (EDGES[e][0] == Math.min(a, b) && EDGES[e][1] == Math.max(a, b)) {
                return e;
            }
        }
    }
}
