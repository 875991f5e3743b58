// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.geom.PartPose: only what this mod calls.
package net.minecraft.client.model.geom;

public class PartPose {
}
