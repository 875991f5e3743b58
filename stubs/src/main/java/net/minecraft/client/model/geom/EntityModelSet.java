// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.geom.EntityModelSet: only what this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Holds the layer definitions: the vanilla ones it starts with and those it is given (the
 * registration event's), and bakes them on request.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        // The game fills its map on resource reload, not at construction.
        this.roots.putAll(LayerDefinitions.createRoots());
    }

    public EntityModelSet(Map<ModelLayerLocation, LayerDefinition> roots) {
        this();
        this.roots.putAll(roots);
    }

    public ModelPart bakeLayer(ModelLayerLocation modelLayerLocation) {
        LayerDefinition layerDefinition = this.roots.get(modelLayerLocation);
        if (layerDefinition == null) {
            throw new IllegalArgumentException("No model for layer " + modelLayerLocation);
        }
        return layerDefinition.bakeRoot();
    }
}
