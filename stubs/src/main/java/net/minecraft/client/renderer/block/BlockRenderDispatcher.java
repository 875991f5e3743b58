// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.block.BlockRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Answers the shaper's model for every state; nothing is drawn.
 */
public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper) {
        this.blockModelShaper = blockModelShaper;
    }

    public BlockModelShaper getBlockModelShaper() {
        return this.blockModelShaper;
    }

    public BakedModel getBlockModel(BlockState state) {
        return this.blockModelShaper.getBlockModel(state);
    }

    /**
     * The game's draws the state's model into the buffers; this body is empty.
     */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                                  int packedOverlay) {
    }
}
