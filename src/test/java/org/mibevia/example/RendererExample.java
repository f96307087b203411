package org.mibevia.example;

import java.nio.IntBuffer;

import org.lwjgl.system.MemoryUtil;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.render.chunk.sprite.SpriteTransparencyLevel;
import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;
import org.mibevia.embeddium.impl.render.chunk.terrain.sampling.AtlasEdgeMask;
import org.mibevia.embeddium.impl.render.chunk.terrain.sampling.TerrainSampling;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder.Vertex;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.impl.QuadRelativeChunkVertex;

/**
 * Plays the renderer's part, which the library leaves to its host: encodes one quad, classes one sprite and prints
 * two terrain samplings' shader defines.
 */
public class RendererExample {
    public static void main(String[] args) {
        // The top face of the block at (1, 2, 3) within the section, its sprite at (0.25, 0.5) in the atlas.
        float[][] corners = { { 1, 3, 3, 0.25f, 0.5f }, { 1, 3, 4, 0.25f, 0.5625f }, { 2, 3, 4, 0.3125f, 0.5625f },
                { 2, 3, 3, 0.3125f, 0.5f } };
        var vertices = new Vertex[4];
        for (int i = 0; i < 4; i++) {
            var vertex = vertices[i] = new Vertex();
            vertex.x = corners[i][0];
            vertex.y = corners[i][1];
            vertex.z = corners[i][2];
            vertex.u = corners[i][3];
            vertex.v = corners[i][4];
            vertex.color = 0xFF80C0FF;
            vertex.light = 0x00F000A0;
        }

        int headerStride = QuadRelativeChunkVertex.HEADER_STRIDE;
        int vertexStride = QuadRelativeChunkVertex.VERTEX_STRIDE;
        var buffer = MemoryUtil.memCalloc(headerStride + 4 * vertexStride);
        long ptr = MemoryUtil.memAddress(buffer);
        long end = new QuadRelativeChunkVertex().createEncoder().writePrimitive(ptr, new Material(5), vertices, 42);
        System.out.println("Quad header: " + hex(buffer.getInt(0)) + " " + hex(buffer.getInt(4)));
        for (int i = 0; i < 4; i++) {
            var record = new StringBuilder("Vertex " + i + ":");
            for (int b = 0; b < vertexStride; b++) {
                record.append(String.format(" %02x", buffer.get(headerStride + i * vertexStride + b)));
            }
            System.out.println(record);
        }
        System.out.println("Bytes written: " + (end - ptr));
        MemoryUtil.memFree(buffer);

        // A 2x2 sprite with one fully transparent pixel.
        var pixels = IntBuffer.wrap(new int[] { 0xFF204060, 0x00000000, 0xFF204060, 0xFFFFFFFF });
        System.out.println("Sprite transparency: " + SpriteTransparencyLevel.of(pixels, pixels.capacity()));

        // The renderer creates the mask texture; none is needed to read the defines, so texture 0 stands in.
        printDefines(new TerrainSampling.Padded(TerrainSampling.Filter.RGSS, 1024, 512, 4));
        printDefines(new TerrainSampling.EdgeMasked(TerrainSampling.Filter.NEAREST_EMULATED,
                new AtlasEdgeMask(0, 1024, 512, 4, 24)));
    }

    private static void printDefines(TerrainSampling sampling) {
        var constants = ShaderConstants.builder();
        sampling.addDefines(constants);
        System.out.println(sampling + ":");
        constants.build().getDefineStrings().forEach(System.out::println);
    }

    private static String hex(int value) {
        return String.format("%08x", value);
    }
}
