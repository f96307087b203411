package org.mibevia.embeddium.impl.gl.shader;

import java.util.ArrayList;
import java.util.List;

/**
 * The preprocessor defines that a shader loader puts in front of a shader's source.
 */
public class ShaderConstants {
    private final List<String> defineStrings;

    private ShaderConstants(List<String> defineStrings) {
        this.defineStrings = defineStrings;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The defines in the order they were added, as GLSL lines {@code #define NAME} or {@code #define NAME VALUE}. */
    public List<String> getDefineStrings() {
        return this.defineStrings;
    }

    public static class Builder {
        private final List<String> defineStrings = new ArrayList<>();

        private Builder() {
        }

        public void add(String name) {
            this.defineStrings.add("#define " + name);
        }

        public void add(String name, String value) {
            this.defineStrings.add("#define " + name + " " + value);
        }

        public ShaderConstants build() {
            return new ShaderConstants(List.copyOf(this.defineStrings));
        }
    }
}
