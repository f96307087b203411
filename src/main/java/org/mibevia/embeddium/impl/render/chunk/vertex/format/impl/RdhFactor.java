package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder.Vertex;

/**
 * The ratio in which a quad's diagonals cut each other where they cross. A shader needs it to interpolate a quad that
 * is no parallelogram projectively, instead of as two triangles.
 */
public final class RdhFactor {
    /** Below this squared sine of the angle between them, the diagonals count as parallel. */
    private static final double PARALLEL_EPSILON = 1.0e-12;

    private RdhFactor() {
    }

    /**
     * Encodes each vertex's share of its diagonal, from the vertex to the crossing, in channel i at bit
     * {@code i * channelBits}, rounded to 0..2^channelBits-1. Diagonals are 0-2 and 1-3; a parallelogram, or a quad
     * whose diagonals are parallel or of zero length, gives the middle value in every channel.
     */
    public static int encode(Vertex[] vertices, int channelBits) {
        double[] d1 = difference(vertices[2], vertices[0]);
        double[] d2 = difference(vertices[3], vertices[1]);
        double[] r = difference(vertices[1], vertices[0]);
        double[] n = cross(d1, d2);
        double nn = dot(n, n);

        // Parameters of the crossing (by closest approach) along 0->2 and 1->3.
        double s = 0.5;
        double t = 0.5;
        if (nn > PARALLEL_EPSILON * dot(d1, d1) * dot(d2, d2)) {
            s = dot(cross(r, d2), n) / nn;
            t = dot(cross(r, d1), n) / nn;
        }

        int max = (1 << channelBits) - 1;
        return channel(s, max) | (channel(t, max) << channelBits) | (channel(1.0 - s, max) << (2 * channelBits))
                | (channel(1.0 - t, max) << (3 * channelBits));
    }

    private static int channel(double share, int max) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, share)) * max);
    }

    private static double[] difference(Vertex a, Vertex b) {
        return new double[] { a.x - b.x, a.y - b.y, a.z - b.z };
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
