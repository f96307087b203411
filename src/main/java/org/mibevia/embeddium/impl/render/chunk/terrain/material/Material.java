package org.mibevia.embeddium.impl.render.chunk.terrain.material;

/**
 * A terrain material, as the material bits packed in a quad's header.
 */
public record Material(int bits) {
}
