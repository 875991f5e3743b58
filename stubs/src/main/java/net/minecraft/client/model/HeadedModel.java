// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.HeadedModel: only what this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public interface HeadedModel {
    ModelPart getHead();
}
