// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.VertexFormatElement: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
}
