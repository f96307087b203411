package org.mibevia.embeddium.impl.render.chunk.terrain.sampling;

import org.lwjgl.opengl.GL11;

/**
 * The terrain atlas's edge mask: a GL texture that the renderer creates and hands in by its GL name, with the atlas
 * geometry that the shader defines read.
 */
public record AtlasEdgeMask(int texture, int atlasWidth, int atlasHeight, int mipLevels, int cellSize) {
    /** The cells across the atlas, rounded up. */
    public int cellsX() {
        return (this.atlasWidth + this.cellSize - 1) / this.cellSize;
    }

    /** The cells down the atlas, rounded up. */
    public int cellsY() {
        return (this.atlasHeight + this.cellSize - 1) / this.cellSize;
    }

    /** Deletes the mask's texture. Needs the GL context that the texture was created in. */
    public void delete() {
        GL11.glDeleteTextures(this.texture);
    }
}
