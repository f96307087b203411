/*
 * Describes how the terrain shader samples the texture atlas, and turns that choice into
 * preprocessor defines on a ShaderConstants builder. Native adds nothing. Padded and EdgeMasked
 * both add filter and atlas-size defines through addFilterDefines, then add their own constants.
 * delete is a no-op except for EdgeMasked, which passes it to its mask, so callers should call it
 * once the sampling is no longer used.
 */
package org.mibevia.embeddium.impl.render.chunk.terrain.sampling;

import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;

public sealed interface TerrainSampling {
    TerrainSampling NATIVE = new TerrainSampling.Native();

    enum Filter {
        NEAREST_EMULATED,
        RGSS
    }

    void addDefines(ShaderConstants.Builder constants);

    default void delete() {
    }

    record Native() implements TerrainSampling {
        @Override
        public void addDefines(ShaderConstants.Builder constants) {
        }
    }

    record Padded(Filter filter, int atlasWidth, int atlasHeight, int padding) implements TerrainSampling {
        public Padded {
            // Zero or negative values are rejected, e.g. a padding of 0 throws here.
            if (atlasWidth <= 0 || atlasHeight <= 0 || padding <= 0) {
                throw new IllegalArgumentException("Atlas size and padding must be positive");
            }
        }

        @Override
        public void addDefines(ShaderConstants.Builder constants) {
            TerrainSampling.addFilterDefines(constants, this.filter, this.atlasWidth, this.atlasHeight);
            // The ".0" suffix makes a float literal, e.g. padding 4 becomes "4.0".
            constants.add("CELERITAS_ATLAS_PADDING", this.padding + ".0");
        }
    }

    record EdgeMasked(Filter filter, AtlasEdgeMask mask) implements TerrainSampling {
        @Override
        public void addDefines(ShaderConstants.Builder constants) {
            TerrainSampling.addFilterDefines(constants, this.filter, this.mask.atlasWidth(), this.mask.atlasHeight());
            constants.add("CELERITAS_ATLAS_EDGE_MASK");
            constants.add("CELERITAS_ATLAS_MAX_MIP", this.mask.mipLevels() + ".0");
            constants.add("CELERITAS_ATLAS_CELL_SIZE", this.mask.cellSize() + ".0");
            // Cell counts become an integer vector, e.g. 64 by 32 cells gives "ivec2(64, 32)".
            constants.add("CELERITAS_ATLAS_EDGE_MASK_CELLS", "ivec2(" + this.mask.cellsX() + ", " + this.mask.cellsY() + ")");
        }

        @Override
        public void delete() {
            this.mask.delete();
        }
    }

    static void addFilterDefines(ShaderConstants.Builder constants, Filter filter, int atlasWidth, int atlasHeight) {
        // Any filter other than RGSS, including null, selects the nearest-emulated define.
        constants.add(filter == Filter.RGSS ? "CELERITAS_TEX_FILTER_RGSS" : "CELERITAS_TEX_FILTER_NEAREST_EMULATED");
        // For example, a 1024 by 512 atlas becomes "vec2(1024.0, 512.0)".
        constants.add("CELERITAS_ATLAS_SIZE", "vec2(" + atlasWidth + ".0, " + atlasHeight + ".0)");
    }
}
