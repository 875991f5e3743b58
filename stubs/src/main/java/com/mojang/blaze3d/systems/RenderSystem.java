// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.systems.RenderSystem: only what this mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
