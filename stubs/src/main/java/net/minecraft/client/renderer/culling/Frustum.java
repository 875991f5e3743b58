// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.culling.Frustum: only what this mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
