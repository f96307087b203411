package org.mibevia.embeddium.impl.gl.attribute;

import org.lwjgl.opengl.GL11;

/**
 * The component types of a vertex attribute, with the OpenGL type constant and size in bytes that a renderer hands to
 * glVertexAttribPointer.
 */
public enum GlVertexAttributeFormat {
    UNSIGNED_BYTE(GL11.GL_UNSIGNED_BYTE, 1),
    UNSIGNED_SHORT(GL11.GL_UNSIGNED_SHORT, 2),
    UNSIGNED_INT(GL11.GL_UNSIGNED_INT, 4);

    private final int typeId;
    private final int size;

    GlVertexAttributeFormat(int typeId, int size) {
        this.typeId = typeId;
        this.size = size;
    }

    public int typeId() {
        return this.typeId;
    }

    public int size() {
        return this.size;
    }
}
