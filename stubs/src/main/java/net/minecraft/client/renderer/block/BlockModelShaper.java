// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.block.BlockModelShaper: only what this mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getBlockModel(BlockState state) {
        // Gives the missing model for every state, unlike the game's lookup.
        return this.modelManager.getMissingModel();
    }

    public ModelManager getModelManager() {
        return this.modelManager;
    }
}
