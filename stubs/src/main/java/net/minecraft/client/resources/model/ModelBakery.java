// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.model.ModelBakery: only what this mod calls.
package net.minecraft.client.resources.model;

public class ModelBakery {
}
