package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;
import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder.Vertex;

class QuadRelativeChunkVertexTest {
    /** The RDH factor of a parallelogram: the middle value, 64, in each of the four 7-bit channels. */
    private static final int PARALLELOGRAM_RDH = 64 | (64 << 7) | (64 << 14) | (64 << 21);

    private final QuadRelativeChunkVertex type = new QuadRelativeChunkVertex();
    private ByteBuffer buffer;
    private long ptr;

    @BeforeEach
    void allocate() {
        this.buffer = MemoryUtil.memCalloc(128);
        this.ptr = MemoryUtil.memAddress(this.buffer);
    }

    @AfterEach
    void free() {
        MemoryUtil.memFree(this.buffer);
    }

    /** Four vertices from {x, y, z} or {x, y, z, u, v} corners, with one colour and light 0x00F000A0. */
    private static Vertex[] quad(float[]... corners) {
        var vertices = new Vertex[4];
        for (int i = 0; i < 4; i++) {
            var vertex = vertices[i] = new Vertex();
            vertex.x = corners[i][0];
            vertex.y = corners[i][1];
            vertex.z = corners[i][2];
            if (corners[i].length > 3) {
                vertex.u = corners[i][3];
                vertex.v = corners[i][4];
            }
            vertex.color = 0xFF80C0FF;
            vertex.light = 0x00F000A0;
        }
        return vertices;
    }

    private long write(Vertex[] vertices, int material, int sectionIndex) {
        return this.type.createEncoder().writePrimitive(this.ptr, new Material(material), vertices, sectionIndex);
    }

    private int header(int word) {
        return this.buffer.getInt(4 * word);
    }

    private int shift() {
        return (header(0) >>> 21) & 7;
    }

    private int lowBits(int vertex) {
        return this.buffer.getInt(8 + vertex * 20 + 16);
    }

    /** Decodes a vertex's position on one axis, in blocks, as the shader does: origin plus offset shifted. */
    private double position(int vertex, int axis) {
        int origin = (header(0) >>> (7 * axis)) & 127;
        int offset = ((this.buffer.getShort(8 + vertex * 20 + 2 * axis) & 0xFFFF) << 5)
                | ((lowBits(vertex) >>> (5 * axis)) & 31);
        return (((origin - 32) << 18) + ((long) offset << shift())) / (double) (1 << 20);
    }

    /** Decodes a vertex's texcoord, 0 for u and 1 for v, in texture grid units. */
    private int texture(int vertex, int axis) {
        return ((this.buffer.getShort(8 + vertex * 20 + 8 + 2 * axis) & 0xFFFF) << 4)
                | ((lowBits(vertex) >>> (15 + 4 * axis)) & 15);
    }

    @Test
    void encodesABlockFace() {
        // The top face of the block at (1, 2, 3), its sprite at (0.25, 0.5) in the atlas.
        var vertices = quad(new float[] { 1, 3, 3, 0.25f, 0.5f }, new float[] { 1, 3, 4, 0.25f, 0.5625f },
                new float[] { 2, 3, 4, 0.3125f, 0.5625f }, new float[] { 2, 3, 3, 0.3125f, 0.5f });
        long end = write(vertices, 5, 42);

        assertEquals(this.ptr + 8 + 4 * 20, end);
        // Origins 1, 3 and 3 blocks are 36, 44 and 44 quarter blocks above -8; shift 0.
        assertEquals(36 | (44 << 7) | (44 << 14) | (42 << 24), header(0));
        assertEquals(5 | (PARALLELOGRAM_RDH << 4), header(1));
        for (int i = 0; i < 4; i++) {
            var record = 8 + i * 20;
            assertEquals(vertices[i].x, position(i, 0));
            assertEquals(vertices[i].y, position(i, 1));
            assertEquals(vertices[i].z, position(i, 2));
            assertEquals((short) 0xF0A0, this.buffer.getShort(record + 6));
            assertEquals(QuadRelativeChunkVertex.quantizeTexture(vertices[i].u), texture(i, 0));
            assertEquals(QuadRelativeChunkVertex.quantizeTexture(vertices[i].v), texture(i, 1));
            assertEquals(0xFF80C0FF, this.buffer.getInt(record + 12));
            assertEquals(0x7F800000, lowBits(i) & 0xFF800000);
        }
    }

    @Test
    void shiftsClampsAndMasksOutOfRangeInput() {
        // Three blocks across need more than the 2 blocks that shift 0 reaches.
        write(quad(new float[] { 0, 0, 0 }, new float[] { 3, 0, 0 }, new float[] { 3, 1, 0 }, new float[] { 0, 1, 0 }), 0, 0);
        assertEquals(1, shift());
        assertEquals(3.0, position(1, 0));

        // Positions beyond -8..24 blocks are clamped; the section index and material keep their low bits.
        write(quad(new float[] { -10, 0, 0 }, new float[] { 30, 0, 0 }, new float[] { 30, 1, 0 }, new float[] { -10, 1, 0 }), 0x35, 300);
        assertEquals(-8.0, position(0, 0));
        assertEquals(24.0, position(1, 0));
        assertEquals(300 & 0xFF, header(0) >>> 24);
        assertEquals(5, header(1) & 15);
    }

    @Test
    void headerStrideMovesTheRecords() {
        MemoryUtil.memSet(this.buffer, 0x5A);
        var vertices = quad(new float[] { 0, 0, 0 }, new float[] { 1, 0, 0 }, new float[] { 1, 1, 0 }, new float[] { 0, 1, 0 });
        long end = this.type.createEncoder(16).writePrimitive(this.ptr, new Material(0), vertices, 0);

        assertEquals(this.ptr + 16 + 4 * 20, end);
        assertEquals(0x5A5A5A5A5A5A5A5AL, this.buffer.getLong(8));
        assertEquals((short) 0xF0A0, this.buffer.getShort(16 + 6));
        for (int stride : new int[] { 4, 7, 10 }) {
            assertThrows(IllegalArgumentException.class, () -> this.type.createEncoder(stride));
        }
    }

    @Test
    void preparedQuadGivesOriginAndTakesExtensionBits() {
        var vertices = quad(new float[] { 1.6f, -0.3f, 0 }, new float[] { 2, -0.3f, 0 }, new float[] { 2, 0, 0 },
                new float[] { 1.6f, 0, 0 });
        var encoder = this.type.createEncoder();
        encoder.prepare(vertices);
        assertEquals(1, encoder.originBlock(0));
        assertEquals(-1, encoder.originBlock(1));
        assertEquals(0, encoder.originBlock(2));

        encoder.writeQuad(this.ptr, new Material(0), vertices, 0, 0xF1234567);
        assertEquals(0x1234567, header(1) >>> 4);
        assertEquals(1.6, position(0, 0), 1.0 / (1 << 20));
    }

    @Test
    void texcoordsRoundTowardTheQuadCentre() {
        assertEquals((1 << 20) - 1, QuadRelativeChunkVertex.quantizeTexture(1.0f));

        // A quarter unit above the grid rounds up, a quarter below rounds down: both toward the centre.
        float low = 0.25f + 1.0f / (1 << 22);
        float high = 0.5f - 1.0f / (1 << 22);
        write(quad(new float[] { 0, 0, 0, low, low }, new float[] { 1, 0, 0, high, low },
                new float[] { 1, 1, 0, high, high }, new float[] { 0, 1, 0, low, high }), 0, 0);
        assertEquals((1 << 18) + 1, texture(0, 0));
        assertEquals((1 << 19) - 1, texture(2, 1));
    }

    @Test
    void rdhFactorSplitsTheDiagonals() {
        // A trapezoid's diagonals cross 2/3 of the way from its long side (vertices 3 and 0): 85 for those, 42 for
        // the short side's.
        write(quad(new float[] { 2, 0, 0 }, new float[] { 1.5f, 1, 0 }, new float[] { 0.5f, 1, 0 }, new float[] { 0, 0, 0 }), 0, 0);
        assertEquals(85 | (42 << 7) | (42 << 14) | (85 << 21), header(1) >>> 4);

        // Parallel or zero-length diagonals fall back to the parallelogram's value.
        write(quad(new float[] { 0, 0, 0 }, new float[] { 1, 0, 0 }, new float[] { 2, 0, 0 }, new float[] { 3, 0, 0 }), 0, 0);
        assertEquals(PARALLELOGRAM_RDH, header(1) >>> 4);
        write(quad(new float[] { 1, 1, 1 }, new float[] { 1, 1, 1 }, new float[] { 1, 1, 1 }, new float[] { 1, 1, 1 }), 0, 0);
        assertEquals(PARALLELOGRAM_RDH, header(1) >>> 4);
    }

    @Test
    void formatDescribesWhatTheEncoderWrites() {
        assertTrue(this.type.getDefines().containsKey("VERT_QUAD_RDH_FACTOR"));
        var layout = this.type.getLayout();
        assertEquals(8 + 4 * 20, layout.headerFormat().stride() + layout.verticesPerPrimitive() * layout.vertexFormat().stride());
    }
}
