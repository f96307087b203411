package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import org.mibevia.embeddium.impl.gl.attribute.GlVertexFormat;

/**
 * The buffer layout that a renderer reads: a header record per primitive, followed by its vertex records.
 */
public record ChunkVertexLayout(GlVertexFormat vertexFormat, GlVertexFormat headerFormat, int verticesPerPrimitive) {
    public static ChunkVertexLayout withHeader(GlVertexFormat vertexFormat, GlVertexFormat headerFormat,
                                               int verticesPerPrimitive) {
        return new ChunkVertexLayout(vertexFormat, headerFormat, verticesPerPrimitive);
    }
}
