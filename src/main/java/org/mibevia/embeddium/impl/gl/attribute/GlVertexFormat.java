/*
 * Builds a vertex format in two steps: the Builder fixes the stride, collects elements in the
 * order addElement is called, and build() pairs the stride with a snapshot of those elements.
 */
package org.mibevia.embeddium.impl.gl.attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The interleaved attributes of one vertex buffer record, in the order they were added, and the record's stride in
 * bytes.
 */
public record GlVertexFormat(int stride, List<Element> elements) {
    public static Builder builder(int stride) {
        return new Builder(stride);
    }

    public record Element(String name, int offset, GlVertexAttributeFormat format, int count, boolean normalized,
                          boolean intType) {
    }

    public static class Builder {
        private final int stride;
        private final List<Element> elements = new ArrayList<>();

        private Builder(int stride) {
            this.stride = stride;
        }

        public Builder addElement(String name, int offset, GlVertexAttributeFormat format, int count,
                                  boolean normalized, boolean intType) {
            // Returns the builder itself so that calls can be chained.
            this.elements.add(new Element(name, offset, format, count, normalized, intType));
            return this;
        }

        public GlVertexFormat build() {
            // List.copyOf gives an unmodifiable copy, so elements added after build() never reach
            // a format already built, and one builder can build several formats.
            return new GlVertexFormat(this.stride, List.copyOf(this.elements));
        }
    }
}
