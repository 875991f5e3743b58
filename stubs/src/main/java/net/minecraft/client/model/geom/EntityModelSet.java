// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.geom.EntityModelSet: only what this mod calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
