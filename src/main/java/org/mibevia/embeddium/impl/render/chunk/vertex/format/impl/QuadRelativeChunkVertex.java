package org.mibevia.embeddium.impl.render.chunk.vertex.format.impl;

import java.util.Map;

import org.mibevia.embeddium.impl.gl.attribute.GlVertexAttributeFormat;
import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;
import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexLayout;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexType;
import org.taumc.celeritas.lwjgl.LWJGLServiceProvider;

public class QuadRelativeChunkVertex implements ChunkVertexType {
    /**
     * The number of bytes in a quad header, before its vertex records. The header is two 32-bit words, read by the
     * shader as the a_QuadData attribute of two unsigned ints.
     */
    public static final int HEADER_STRIDE = 8;

    /**
     * The number of bytes per vertex record:
     * <ul>
     *     <li>Position offsets, high bits (three unsigned shorts).</li>
     *     <li>Light coordinates (one unsigned short).</li>
     *     <li>Texture coordinates, high bits (two unsigned shorts).</li>
     *     <li>A vertex color word.</li>
     *     <li>A word holding the low bits of the position offsets and texture coordinates.</li>
     * </ul>
     */
    public static final int VERTEX_STRIDE = 20;

    public static final String QUAD_DATA = "a_QuadData";

    /** The bit shift of the extension bits above the material bits in the second header word. */
    public static final int EXTENSION_SHIFT = 4;

    /** The number of extension bits left in the second header word. Equal to {@code 32 - EXTENSION_SHIFT}. */
    public static final int EXTENSION_BITS = 32 - EXTENSION_SHIFT;

    /** The number of bits per channel passed to the RDH factor encoding. */
    private static final int RDH_CHANNEL_BITS = 7;

    public static final GlVertexFormat HEADER_FORMAT = GlVertexFormat.builder(HEADER_STRIDE)
            .addElement(QUAD_DATA, 0, GlVertexAttributeFormat.UNSIGNED_INT, 2, false, true)
            .build();

    public static final GlVertexFormat VERTEX_FORMAT = GlVertexFormat.builder(VERTEX_STRIDE)
            .addElement("a_Position", 0, GlVertexAttributeFormat.UNSIGNED_SHORT, 3, false, true)
            .addElement("a_LightCoord", 6, GlVertexAttributeFormat.UNSIGNED_SHORT, 1, false, true)
            .addElement("a_TexCoord", 8, GlVertexAttributeFormat.UNSIGNED_SHORT, 2, false, true)
            .addElement("a_Color", 12, GlVertexAttributeFormat.UNSIGNED_BYTE, 4, true, false)
            .addElement("a_LowBits", 16, GlVertexAttributeFormat.UNSIGNED_INT, 1, false, true)
            .build();

    public static final ChunkVertexLayout LAYOUT = ChunkVertexLayout.withHeader(VERTEX_FORMAT, HEADER_FORMAT, 4);

    /** The number of fractional bits in a quantized position. */
    private static final int GRID_BITS = 20;
    /**
     * One block spans 2^20 grid units.
     */
    private static final float GRID_SCALE = 1 << GRID_BITS;

    /** The clamp range of a quantized position, in grid units. */
    private static final float POSITION_MIN = -(1 << 23);
    /**
     * The clamp range is -8 to 24 blocks. POSITION_MIN equals originUnits(0), so no position lies
     * below the lowest origin.
     */
    private static final float POSITION_MAX = (1 << 24) + (1 << 23);

    /** The bits per axis of the quad origin. */
    private static final int ORIGIN_BITS = 7;
    private static final int ORIGIN_MAX = (1 << ORIGIN_BITS) - 1;
    /** The size of one origin step in grid units, as a shift. */
    private static final int ORIGIN_UNIT_SHIFT = 18;
    private static final int ORIGIN_BIAS = 32;

    /** The largest encodable offset from the origin: 16 high bits in the position short plus 5 low bits. */
    private static final int OFFSET_MAX = (1 << 21) - 1;

    /** The number of position offset bits stored in the low bits word. */
    private static final int OFFSET_LOW_BITS = 5;
    private static final int OFFSET_LOW_MASK = (1 << OFFSET_LOW_BITS) - 1;
    /** The largest shift level a quad may use. */
    private static final int MAX_SHIFT = 7;

    /** The number of bits needed to encode a quad texcoord. */
    private static final int TEXTURE_BITS = 20;
    private static final float TEXTURE_SCALE = 1 << TEXTURE_BITS;
    private static final int TEXTURE_MAX = (1 << TEXTURE_BITS) - 1;
    private static final int TEXTURE_LOW_BITS = TEXTURE_BITS - 16;
    private static final int TEXTURE_LOW_MASK = (1 << TEXTURE_LOW_BITS) - 1;

    /** The mask for the material bits stored in the shared quad render data. */
    private static final int MATERIAL_MASK = 15;

    /** The value of the ambient occlusion channel indicating unoccluded vertex lighting. */
    private static final int AO_UNOCCLUDED = 255;

    @Override
    public ChunkVertexLayout getLayout() {
        return LAYOUT;
    }

    @Override
    public String getShaderLibrary() {
        return "sodium:include/vertex_format/quad_relative.glsl";
    }

    @Override
    public Map<String, String> getDefines() {
        var map = ChunkVertexType.super.getDefines();
        map.put("VERT_QUAD_RDH_FACTOR", "");
        return map;
    }

    @Override
    public Encoder createEncoder() {
        return new Encoder();
    }

    /**
     * Creates an encoder that writes quad headers of the given stride. The stride must be at least
     * {@link #HEADER_STRIDE} and a multiple of 4.
     */
    public Encoder createEncoder(int headerStride) {
        // A multiple of 4 keeps every 32-bit field in the records at a multiple of 4 from ptr.
        if (headerStride < HEADER_STRIDE || headerStride % 4 != 0) {
            throw new IllegalArgumentException("Invalid header stride " + headerStride);
        }
        return new Encoder(headerStride);
    }

    public static final class Encoder implements ChunkVertexEncoder {
        /**
         * Per-quad state lives in fields. prepare must run before each writeQuad, and an encoder
         * must not be shared between concurrent writers.
         */
        private final int headerStride;

        /** Reused buffer of quantized position grid units, 3 axes per vertex. */
        private final int[] positions = new int[12];
        private final int[] origin = new int[3];
        private int shift;

        public Encoder() {
            this(HEADER_STRIDE);
        }

        Encoder(int headerStride) {
            this.headerStride = headerStride;
        }

        @Override
        public long writePrimitive(long ptr, Material material, Vertex[] vertices, int sectionIndex) {
            // prepare fills the positions, origin and shift that writeQuad reads.
            prepare(vertices);
            return writeQuad(ptr, material, vertices, sectionIndex, RdhFactor.encode(vertices, RDH_CHANNEL_BITS));
        }

        /** Quantizes the vertex positions and computes the shared quad origin and shift level. */
        public void prepare(Vertex[] vertices) {
            var positions = this.positions;
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

            // Only vertices 0-3 are read.
            for (int i = 0; i < 4; i++) {
                var vertex = vertices[i];
                int x = quantizePosition(vertex.x);
                int y = quantizePosition(vertex.y);
                int z = quantizePosition(vertex.z);

                positions[i * 3] = x;
                positions[i * 3 + 1] = y;
                positions[i * 3 + 2] = z;

                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }

            // Choose the origin from the minimum position, rounded down to the origin grid.
            var origin = this.origin;
            origin[0] = encodeOrigin(minX);
            origin[1] = encodeOrigin(minY);
            origin[2] = encodeOrigin(minZ);

            this.shift = chooseShift(maxX, maxY, maxZ, origin[0], origin[1], origin[2]);
        }

        /** The quad origin for the X, Y or Z axis, as a signed block offset within the current section. */
        public int originBlock(int axis) {
            // For example, origin 38 gives (38 - 32) >> 2 = 1 block. Negative values round toward
            // negative infinity.
            return (origin[axis] - ORIGIN_BIAS) >> 2;
        }

        /** Writes the prepared quad using the given extension bits. */
        public long writeQuad(long ptr, Material material, Vertex[] vertices, int sectionIndex, int extension) {
            var positions = this.positions;
            int originX = origin[0];
            int originY = origin[1];
            int originZ = origin[2];
            // The first header word packs origin X, Y and Z in 7 bits each (bits 0-20), the shift
            // in bits 21-23 and the low 8 bits of sectionIndex in bits 24-31. The shift must
            // therefore stay within 0..7, which MAX_SHIFT guarantees.
            int shift = this.shift;

            // Write the shared quad render data (the a_QuadData attribute) for this quad.
            LWJGLServiceProvider.LWJGL.memPutInt(ptr, originX | (originY << 7) | (originZ << 14) | (shift << 21)
                    | ((sectionIndex & 0xFF) << 24));
            // Only the low 28 bits (EXTENSION_BITS) of extension survive the shift; higher bits
            // are dropped. Material keeps bits 0-3.
            LWJGLServiceProvider.LWJGL.memPutInt(ptr + 4L,
                    (material.bits() & MATERIAL_MASK) | (extension << EXTENSION_SHIFT));

            // Compute the quad's texcoord center, used to pick the rounding direction of each texcoord.
            float uSum = 0.0f;
            float vSum = 0.0f;
            for (var vertex : vertices) {
                uSum += vertex.u;
                vSum += vertex.v;
            }
            // Scaling by 0.25 averages correctly only when the array holds exactly four vertices,
            // because the loop above sums every element.
            float uCenter = uSum * 0.25f * TEXTURE_SCALE;
            float vCenter = vSum * 0.25f * TEXTURE_SCALE;

            // Vertex records start after the full header stride. writeQuad never writes header
            // bytes beyond the first 8.
            long vertexPtr = ptr + this.headerStride;

            for (int i = 0; i < 4; i++) {
                var vertex = vertices[i];

                int x = encodeOffset(positions[i * 3], originX, shift);
                int y = encodeOffset(positions[i * 3 + 1], originY, shift);
                int z = encodeOffset(positions[i * 3 + 2], originZ, shift);

                int u = quantizeTexture(vertex.u, uCenter);
                int v = quantizeTexture(vertex.v, vCenter);

                // Write the vertex's interleaved vertex attributes.
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr, (short) (x >>> OFFSET_LOW_BITS));
                // Offsets are at most 2^21-1, so dropping their 5 low bits leaves at most 65535,
                // which fits the unsigned short. The 20-bit texcoords shifted by 4 fit the same
                // way.
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 2L, (short) (y >>> OFFSET_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 4L, (short) (z >>> OFFSET_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 6L, (short) encodeLight(vertex.light));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 8L, (short) (u >>> TEXTURE_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutShort(vertexPtr + 10L, (short) (v >>> TEXTURE_LOW_BITS));
                LWJGLServiceProvider.LWJGL.memPutInt(vertexPtr + 12L, vertex.color);
                // Low bits word layout: X, Y and Z offsets in bits 0-4, 5-9 and 10-14, U and V in
                // bits 15-18 and 19-22. Bits 23-30 hold the unoccluded ambient occlusion value, and
                // bit 31 stays clear.
                LWJGLServiceProvider.LWJGL.memPutInt(vertexPtr + 16L, (x & OFFSET_LOW_MASK) | ((y & OFFSET_LOW_MASK) << 5)
                        | ((z & OFFSET_LOW_MASK) << 10) | ((u & TEXTURE_LOW_MASK) << 15)
                        | ((v & TEXTURE_LOW_MASK) << 19) | (AO_UNOCCLUDED << 23));

                vertexPtr += VERTEX_STRIDE;
            }

            // Points just past the last record: ptr + headerStride + 4 * 20.
            return vertexPtr;
        }
    }

    static int quantizePosition(float value) {
        return Math.round(Math.max(POSITION_MIN, Math.min(POSITION_MAX, value * GRID_SCALE)));
    }

    static int encodeOrigin(int min) {
        // Origins step in quarter blocks (2^18 units), biased by 32 and clamped to 0..127. For
        // example, a minimum of 1.6 blocks gives 6 + 32 = 38, which is 1.5 blocks.
        return Math.max(0, Math.min(ORIGIN_MAX, (min >> ORIGIN_UNIT_SHIFT) + ORIGIN_BIAS));
    }

    private static int originUnits(int origin) {
        return (origin - ORIGIN_BIAS) << ORIGIN_UNIT_SHIFT;
    }

    private static int roundToShift(int value, int shift) {
        // Adds half a step before the arithmetic shift, so ties round up, including for negative
        // values.
        return shift == 0 ? value : (value + (1 << (shift - 1))) >> shift;
    }

    /**
     * Computes the smallest shift at which all quantized position offsets fit in {@link #OFFSET_MAX}, or
     * {@link #MAX_SHIFT} if none does.
     */
    static int chooseShift(int maxX, int maxY, int maxZ, int originX, int originY, int originZ) {
        for (int shift = 0; shift < MAX_SHIFT; shift++) {
            // Only maxima are tested. The origin is the minimum rounded down, and originUnits is a
            // multiple of 2^18, so the minimum offset is never negative.
            if (roundToShift(maxX, shift) - (originUnits(originX) >> shift) <= OFFSET_MAX
                    && roundToShift(maxY, shift) - (originUnits(originY) >> shift) <= OFFSET_MAX
                    && roundToShift(maxZ, shift) - (originUnits(originZ) >> shift) <= OFFSET_MAX) {
                return shift;
            }
        }

        // At shift s the offsets span just under 2^(s+1) blocks. The clamped 32-block range therefore fits by
        // shift 5.
        return MAX_SHIFT;
    }

    static int encodeOffset(int position, int origin, int shift) {
        // The clamp keeps the result within the 21 bits written to the record.
        return Math.max(0, Math.min(OFFSET_MAX, roundToShift(position, shift) - (originUnits(origin) >> shift)));
    }

    /** Quantizes a texture coordinate to the texture grid, clamped to the encodable range. */
    public static int quantizeTexture(float value) {
        // An input of 1.0 scales to 2^20 and is clamped to 2^20 - 1.
        return Math.max(0, Math.min(TEXTURE_MAX, Math.round(value * TEXTURE_SCALE)));
    }

    /**
     * Like {@link #quantizeTexture(float)}, but rounds toward the quad's texcoord center whenever the exact texcoord
     * lies between quantized texcoords.
     */
    static int quantizeTexture(float value, float center) {
        float scaled = value * TEXTURE_SCALE;
        float rounded;
        // Rounding toward the center keeps each quantized texcoord no farther from the center than
        // the exact one. Exact grid values are unchanged.
        if (scaled < center) {
            rounded = (float) Math.ceil(scaled);
        } else if (scaled > center) {
            rounded = (float) Math.floor(scaled);
        } else {
            rounded = Math.round(scaled);
        }

        // This clamp also catches texcoords outside 0..1.
        return (int) Math.max(0.0f, Math.min(TEXTURE_MAX, rounded));
    }

    private static int encodeLight(int light) {
        int block = light & 0xFF;
        int sky = (light >> 16) & 0xFF;

        // Block light comes from bits 0-7 and sky light from bits 16-23. For example, 0x00F000A0
        // becomes 0xF0A0.
        return block | (sky << 8);
    }
}
