/*
 * Checks the GLSL defines that each TerrainSampling variant adds to a ShaderConstants builder, the
 * argument checks of Padded, and that EdgeMasked.delete() deletes its mask texture. The GL test
 * needs a display. It opens a hidden GLFW window, makes the window's context current and loads GL
 * capabilities before its first GL call, and tears GLFW down in finally whether or not an
 * assertion fails.
 */
package org.mibevia.embeddium.impl.render.chunk.terrain.sampling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.render.chunk.terrain.sampling.TerrainSampling.Filter;

class TerrainSamplingTest {
    /**
     * Runs addDefines on a fresh builder and returns the define lines in the order the sampling
     * added them.
     */
    private static List<String> defines(TerrainSampling sampling) {
        var constants = ShaderConstants.builder();
        sampling.addDefines(constants);
        return constants.build().getDefineStrings();
    }

    @Test
    void nativeAddsNoDefines() {
        assertEquals(List.of(), defines(TerrainSampling.NATIVE));
    }

    @Test
    void paddedDefinesFilterAtlasSizeAndPadding() {
        assertEquals(List.of("#define CELERITAS_TEX_FILTER_RGSS", "#define CELERITAS_ATLAS_SIZE vec2(1024.0, 512.0)",
                "#define CELERITAS_ATLAS_PADDING 4.0"), defines(new TerrainSampling.Padded(Filter.RGSS, 1024, 512, 4)));
        // A zero width, a negative height and a zero padding are each rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new TerrainSampling.Padded(Filter.RGSS, 0, 512, 4));
        assertThrows(IllegalArgumentException.class, () -> new TerrainSampling.Padded(Filter.RGSS, 1024, -512, 4));
        assertThrows(IllegalArgumentException.class, () -> new TerrainSampling.Padded(Filter.RGSS, 1024, 512, 0));
    }

    @Test
    void edgeMaskedDefinesMaskGeometry() {
        // The cell counts round up: (1000 + 15) / 16 = 63 cells across and 512 / 16 = 32 cells
        // down.
        var mask = new AtlasEdgeMask(0, 1000, 512, 4, 16);
        // Integers appear as GLSL floats with ".0", except the cell counts, which go into an
        // ivec2.
        assertEquals(List.of("#define CELERITAS_TEX_FILTER_NEAREST_EMULATED",
                "#define CELERITAS_ATLAS_SIZE vec2(1000.0, 512.0)", "#define CELERITAS_ATLAS_EDGE_MASK",
                "#define CELERITAS_ATLAS_MAX_MIP 4.0", "#define CELERITAS_ATLAS_CELL_SIZE 16.0",
                "#define CELERITAS_ATLAS_EDGE_MASK_CELLS ivec2(63, 32)"),
                defines(new TerrainSampling.EdgeMasked(Filter.NEAREST_EMULATED, mask)));
    }

    @Test
    void edgeMaskedDeleteDeletesTheMaskTexture() {
        var error = new StringBuilder();
        // Collects GLFW error descriptions so that a failed init or window creation reports why.
        var callback = GLFWErrorCallback.create((code, description) -> error.append(GLFWErrorCallback.getDescription(description)));
        GLFW.glfwSetErrorCallback(callback);
        try {
            assertTrue(GLFW.glfwInit(), () -> "glfwInit failed (a display is needed, e.g. xvfb-run): " + error);
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            long window = GLFW.glfwCreateWindow(16, 16, "test", 0L, 0L);
            assertNotEquals(0L, window, () -> "no GL context: " + error);
            GLFW.glfwMakeContextCurrent(window);
            // createCapabilities needs a current context, and the GL11 calls below need these
            // capabilities.
            GL.createCapabilities();

            int texture = GL11.glGenTextures();
            // A generated name becomes a texture object only once it is bound, so glIsTexture is
            // true before the delete.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            assertTrue(GL11.glIsTexture(texture));
            new TerrainSampling.EdgeMasked(Filter.RGSS, new AtlasEdgeMask(texture, 256, 256, 4, 16)).delete();
            assertFalse(GL11.glIsTexture(texture));
        } finally {
            // The callback's native memory is freed only after GLFW is terminated and no longer
            // holds the callback.
            GLFW.glfwTerminate();
            GLFW.glfwSetErrorCallback(null);
            callback.free();
        }
    }
}
