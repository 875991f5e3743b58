// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.model.ModelManager: only what this mod calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Knows no models: every lookup answers the empty missing model.
 */
public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random) {
            // No quads in this stub, unlike Minecraft's missing model, which is a textured cube.
            return List.of();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return false;
        }

        @Override
        public boolean isGui3d() {
            return false;
        }

        @Override
        public boolean usesBlockLight() {
            return false;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("missingno"), 0.0F, 1.0F, 0.0F, 1.0F);
        }
    };

    public BakedModel getMissingModel() {
        return this.missingModel;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        // A new, empty atlas on each call in this stub, so sprites from one call are not shared
        // with the next; Minecraft returns its one loaded atlas.
        return new TextureAtlas(location);
    }
}
