/*
 * Checks three things: how SpriteTransparencyLevel.of classes packed ARGB pixels by their alpha
 * byte, that chooseNextLevel keeps the higher-ranked of two levels in the order opaque,
 * transparent, translucent, and that Holder.getTransparencyLevel reads the level of an object that
 * implements Holder.
 */
package org.mibevia.embeddium.impl.render.chunk.sprite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mibevia.embeddium.impl.render.chunk.sprite.SpriteTransparencyLevel.OPAQUE;
import static org.mibevia.embeddium.impl.render.chunk.sprite.SpriteTransparencyLevel.TRANSLUCENT;
import static org.mibevia.embeddium.impl.render.chunk.sprite.SpriteTransparencyLevel.TRANSPARENT;

import java.nio.IntBuffer;

import org.junit.jupiter.api.Test;

class SpriteTransparencyLevelTest {
    private static SpriteTransparencyLevel of(int... pixels) {
        // Wraps the pixels and passes their full length as the number of pixels to read.
        return SpriteTransparencyLevel.of(IntBuffer.wrap(pixels), pixels.length);
    }

    @Test
    void classesPixelsByAlpha() {
        assertEquals(OPAQUE, of(0xFF000000, 0xFFFFFFFF));
        // An alpha of 0 among opaque pixels gives TRANSPARENT, and any alpha between 1 and 254
        // gives TRANSLUCENT.
        assertEquals(TRANSPARENT, of(0xFF000000, 0x00FFFFFF));
        // Alpha 128 and more sets the sign bit, and is still read as translucent rather than transparent.
        assertEquals(TRANSLUCENT, of(0xFF000000, 0x80FFFFFF));
        // One partial alpha outranks a fully transparent pixel, so the result is translucent.
        assertEquals(TRANSLUCENT, of(0x00FFFFFF, 0x01FFFFFF));
        // A count of 0 reads no pixels, so the transparent pixel in the buffer is ignored and the
        // result is OPAQUE.
        assertEquals(OPAQUE, SpriteTransparencyLevel.of(IntBuffer.wrap(new int[] { 0x00FFFFFF }), 0));
    }

    @Test
    void chooseNextLevelOnlyMovesUp() {
        assertEquals(TRANSPARENT, OPAQUE.chooseNextLevel(TRANSPARENT));
        assertEquals(TRANSLUCENT, TRANSLUCENT.chooseNextLevel(OPAQUE));
        assertEquals(TRANSLUCENT, TRANSPARENT.chooseNextLevel(TRANSLUCENT));
    }

    @Test
    void holderGivesItsSpritesLevel() {
        SpriteTransparencyLevel.Holder sprite = () -> TRANSLUCENT;
        assertEquals(TRANSLUCENT, SpriteTransparencyLevel.Holder.getTransparencyLevel(sprite));
        // An object that is not a Holder makes getTransparencyLevel throw ClassCastException
        // instead of returning a default level.
        assertThrows(ClassCastException.class, () -> SpriteTransparencyLevel.Holder.getTransparencyLevel(new Object()));
    }
}
