// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.VertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsets;
    private final int vertexSize;

    VertexFormat(List<VertexFormatElement> elements, List<String> names) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
        this.offsets = new int[8];
        java.util.Arrays.fill(this.offsets, -1);
        int offset = 0;
        for (VertexFormatElement element : elements) {
            this.offsets[element.id()] = offset;
            offset += element.byteSize();
        }
        this.vertexSize = offset;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return this.elements;
    }

    public List<String> getElementAttributeNames() {
        return this.names;
    }

    public int getVertexSize() {
        return this.vertexSize;
    }

    public boolean contains(VertexFormatElement element) {
        return this.elements.contains(element);
    }

    public int getOffset(VertexFormatElement element) {
        return this.offsets[element.id()];
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();

        public Builder add(String name, VertexFormatElement element) {
            this.elements.add(element);
            this.names.add(name);
            return this;
        }

        /**
         * Adds no bytes here, so getVertexSize and later offsets leave padding out, while the
         * game's builder counts it.
         */
        public Builder padding(int bytes) {
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(this.elements, this.names);
        }
    }

    public enum Mode {
        LINES(2, 2, 2, false),
        LINE_STRIP(2, 2, 1, true),
        DEBUG_LINES(2, 2, 2, false),
        DEBUG_LINE_STRIP(2, 2, 1, true),
        TRIANGLES(3, 3, 3, false),
        TRIANGLE_STRIP(3, 3, 1, true),
        TRIANGLE_FAN(3, 3, 1, true),
        QUADS(4, 4, 4, false);

        public final int primitiveLength;
        public final int primitiveStride;
        public final boolean connectedPrimitives;
        private final int indexVertices;

        Mode(int primitiveLength, int indexVertices, int primitiveStride, boolean connectedPrimitives) {
            this.primitiveLength = primitiveLength;
            this.indexVertices = indexVertices;
            this.primitiveStride = primitiveStride;
            this.connectedPrimitives = connectedPrimitives;
        }

        public int indexCount(int vertices) {
            // The game also gives LINES six indices per four vertices, as it draws lines as quads,
            // while here 8 LINES vertices give 8 indices, not 12.
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }
}
