package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;

public interface ChunkVertexEncoder {
    /**
     * Writes one primitive's vertices to native memory at {@code ptr} and returns the address just past what was
     * written.
     */
    long writePrimitive(long ptr, Material material, Vertex[] vertices, int sectionIndex);

    class Vertex {
        /** The position in blocks within the section. */
        public float x, y, z;
        public float u, v;
        public int color;
        /** Block light in bits 0-7, sky light in bits 16-23. */
        public int light;
    }
}
