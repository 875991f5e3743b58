// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.geom.builders.MeshDefinition: only what this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.List;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root;

    public MeshDefinition() {
        this.root = new PartDefinition(List.of(), PartPose.ZERO);
    }

    public PartDefinition getRoot() {
        return this.root;
    }
}
