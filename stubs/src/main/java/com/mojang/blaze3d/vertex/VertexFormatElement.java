// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.VertexFormatElement: only what this mod calls.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, int index, Type type, Usage usage, int count) {
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, 0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV = UV0;
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, 1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, 2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, 0, Type.BYTE, Usage.NORMAL, 3);

    public int byteSize() {
        return this.type.size() * this.count;
    }

    public int mask() {
        return 1 << this.id;
    }

    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), USHORT(2), SHORT(2), UINT(4), INT(4);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int size() {
            return this.size;
        }
    }

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, GENERIC
    }
}
