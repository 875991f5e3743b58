package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import minelio.hundred_years_war.client.utils.HywIronSpellNpcVisualCompat;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

/**
 * Draws the Iron's Spellbooks charge model (lightning lance, magic, poison or fire arrow) in the
 * casting hand while the mage charges such a spell. Everything is decided and drawn by
 * HywIronSpellNpcVisualCompat, which draws nothing when that mod is absent.
 */
public class IronChargeSpellLayer<T extends IronMageEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public IronChargeSpellLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    /**
     * T only narrows IronMageEntity, and Java will not cast HumanoidModel<T> to
     * HumanoidModel<IronMageEntity> directly. The cast therefore goes through the wildcard type
     * and is unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The parent model is posed for this entity already; the helper only moves to its hand.
        HumanoidModel<IronMageEntity> model = (HumanoidModel<IronMageEntity>) (HumanoidModel<?>) this.getParentModel();
        HywIronSpellNpcVisualCompat.renderChargeSpell(entity, model, poseStack, buffer, packedLight);
    }
}
