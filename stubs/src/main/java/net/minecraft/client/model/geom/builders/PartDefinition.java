// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.geom.builders.PartDefinition: only what this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose partPose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), partPose);
        PartDefinition previous = this.children.put(name, child);
        if (previous != null) {
            child.children.putAll(previous.children);
        }
        return child;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> bakedChildren = new LinkedHashMap<>();
        this.children.forEach((name, child) -> bakedChildren.put(name, child.bake(texWidth, texHeight)));
        List<ModelPart.Cube> bakedCubes = this.cubes.stream().map(cube -> cube.bake(texWidth, texHeight)).toList();
        ModelPart modelPart = new ModelPart(bakedCubes, bakedChildren);
        modelPart.setInitialPose(this.partPose);
        modelPart.loadPose(this.partPose);
        return modelPart;
    }

    public PartDefinition getChild(String name) {
        return this.children.get(name);
    }

    public PartPose getInitialPose() {
        return this.partPose;
    }
}
