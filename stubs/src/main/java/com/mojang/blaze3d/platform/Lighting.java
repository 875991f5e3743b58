// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.platform.Lighting: only what this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
}
