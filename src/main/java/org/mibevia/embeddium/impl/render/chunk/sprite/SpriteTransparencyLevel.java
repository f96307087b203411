/*
 * Sorts sprite pixels by alpha into three ordered levels: opaque, transparent (some fully clear
 * pixels) and translucent (some partly clear pixels). The pixel scan records which alpha cases
 * occur and maps them to a level. chooseNextLevel keeps the higher of two levels, so folding it
 * over many values yields the strongest one.
 */
package org.mibevia.embeddium.impl.render.chunk.sprite;

import java.nio.IntBuffer;

public enum SpriteTransparencyLevel {
    OPAQUE, TRANSPARENT, TRANSLUCENT;

    /**
     * Returns whichever level has the larger ordinal, e.g. TRANSPARENT.chooseNextLevel(OPAQUE)
     * gives TRANSPARENT.
     */
    public SpriteTransparencyLevel chooseNextLevel(SpriteTransparencyLevel level) {
        if (level.ordinal() >= this.ordinal()) {
            return level;
        } else {
            return this;
        }
    }

    /**
     * Translucency outranks transparency when both are present.
     */
    public static SpriteTransparencyLevel of(boolean hasTransparent, boolean hasTranslucent) {
        return hasTranslucent ? SpriteTransparencyLevel.TRANSLUCENT
                : hasTransparent ? SpriteTransparencyLevel.TRANSPARENT : SpriteTransparencyLevel.OPAQUE;
    }

    public static SpriteTransparencyLevel of(IntBuffer pixels, int pixelCount) {
        boolean hasTransparent = false;
        boolean hasTranslucent = false;
        for (int i = 0; i < pixelCount; i++) {
            // The unsigned shift takes the top byte as 0 to 255, e.g. 0x80FFFFFF gives 128, which
            // is translucent.
            int alpha = pixels.get(i) >>> 24;
            if (alpha == 0) {
                hasTransparent = true;
            } else if (alpha < 255) {
                hasTranslucent = true;
            }
        }
        return of(hasTransparent, hasTranslucent);
    }

    public interface Holder {
        SpriteTransparencyLevel embeddium$getTransparencyLevel();
        static SpriteTransparencyLevel getTransparencyLevel(Object obj) {
            // Throws ClassCastException if obj does not implement Holder.
            return ((Holder)obj).embeddium$getTransparencyLevel();
        }
    }
}
