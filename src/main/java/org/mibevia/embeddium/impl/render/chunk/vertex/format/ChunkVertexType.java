package org.mibevia.embeddium.impl.render.chunk.vertex.format;

import java.util.HashMap;
import java.util.Map;

/**
 * A chunk vertex format: its buffer layout, the shader library that decodes it and the encoder that writes it.
 */
public interface ChunkVertexType {
    ChunkVertexLayout getLayout();

    String getShaderLibrary();

    ChunkVertexEncoder createEncoder();

    /** The shader defines this format needs, in a new mutable map that implementations may add to. */
    default Map<String, String> getDefines() {
        return new HashMap<>();
    }
}
