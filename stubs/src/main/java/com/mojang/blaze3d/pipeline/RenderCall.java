// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.pipeline.RenderCall: only what this mod calls.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
