package com.telrovik.viewer.bones.mesh;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Splits a mesh into its connected pieces and keeps only the biggest.
 *
 * <p>Connectivity is resolved with a union-find over shared vertices. "Biggest" is the largest
 * enclosed volume, with the triangle count breaking ties.
 */
public final class MeshPieces {

    private MeshPieces() {}

    /**
     * One connected piece, as the indices of its triangles, and the volume it encloses. The volume is
     * summed from tetrahedra that each span one triangle of the piece and a fixed vertex of the same
     * piece, so it never mixes pieces.
     */
    public record Piece(int[] triangles, double volume) {}

    /** The connected pieces of a mesh, largest by enclosed volume first. */
    public static List<Piece> split(TriangleMesh mesh) {
        // Each vertex starts as its own set. Vertices used by no triangle never form a piece.
        int[] parent = new int[mesh.vertexCount()];
        for (int v = 0; v < parent.length; v++) {
            parent[v] = v;
        }
        int[] t = mesh.triangles;
        // Joining the first corner with each of the others puts all three corners in one set.
        for (int n = 0; n < t.length; n += 3) {
            union(parent, t[n], t[n + 1]);
            union(parent, t[n], t[n + 2]);
        }

        // Stores the piece number plus one, so the default 0 means the root has not been numbered
        // yet.
        int[] pieceOfRoot = new int[parent.length];
        int pieces = 0;
        // There can never be more pieces than triangles, so these arrays are sized by triangle
        // count.
        int[] sizes = new int[mesh.triangleCount()];
        int[] pieceOfTriangle = new int[mesh.triangleCount()];
        int[] reference = new int[mesh.triangleCount()]; // a corner of one face per piece, to span tetrahedra
        double[] volumes = new double[mesh.triangleCount()];
        for (int n = 0; n < pieceOfTriangle.length; n++) {
            int root = find(parent, t[3 * n]);
            if (pieceOfRoot[root] == 0) {
                reference[pieces] = t[3 * n];
                pieces++;
                pieceOfRoot[root] = pieces;
            }
            int p = pieceOfRoot[root] - 1;
            pieceOfTriangle[n] = p;
            sizes[p]++;
            // The absolute value is taken only on the piece total, after all its tetrahedra are
            // summed.
            volumes[p] += mesh.tetrahedronVolume(n, reference[p]);
        }

        int[][] members = new int[pieces][];
        for (int p = 0; p < pieces; p++) {
            members[p] = new int[sizes[p]];
        }
        int[] filled = new int[pieces];
        for (int n = 0; n < pieceOfTriangle.length; n++) {
            int p = pieceOfTriangle[n];
            members[p][filled[p]++] = n;
        }
        List<Piece> list = new ArrayList<>(pieces);
        for (int p = 0; p < pieces; p++) {
            list.add(new Piece(members[p], Math.abs(volumes[p])));
        }
        // reversed() applies to the whole comparator, so both volume and triangle count sort
        // descending.
        list.sort(Comparator.comparingDouble(Piece::volume).thenComparingInt(piece -> piece.triangles().length).reversed());
        return list;
    }

    /** A new mesh holding only the largest connected piece; an empty mesh comes back unchanged. */
    public static TriangleMesh keepLargest(TriangleMesh mesh) {
        List<Piece> pieces = split(mesh);
        return pieces.isEmpty() ? mesh : mesh.subset(pieces.getFirst().triangles());
    }

    private static int find(int[] parent, int v) {
        while (parent[v] != v) {
            parent[v] = parent[parent[v]]; // path halving keeps the trees shallow without recursion
            v = parent[v];
        }
        return v;
    }

    /** Joins two sets, attaching the larger root under the smaller. */
    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            // Because the smaller index always wins, each root is the lowest vertex index in its
            // set.
            parent[Math.max(ra, rb)] = Math.min(ra, rb);
        }
    }
}
