/*
 * Gives skeleton renderers a back-item layer that adds no behaviour of its own and uses the
 * humanoid placement unchanged.
 */
package minelio.hundred_years_war.client.renderer.layers;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders the back item of skeleton entities.
 */
public class SkeletonItemInBackLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel>
        extends HumanoidItemInBackLayer<T, M> {

    /**
     * Forwards both arguments; the humanoid parent keeps its own reference to the item renderer.
     */
    public SkeletonItemInBackLayer(RenderLayerParent<T, M> renderLayerParent, ItemInHandRenderer itemInHandRenderer) {
        super(renderLayerParent, itemInHandRenderer);

    }
}
