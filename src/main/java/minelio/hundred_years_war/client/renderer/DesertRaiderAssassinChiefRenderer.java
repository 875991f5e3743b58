/*
 * Renders the desert raider assassin chief, with held-item, back-item and spin-effect layers added
 * on top of the shared humanoid renderer. While the entity reports that it is dashing,
 * setupRotations tilts and spins the whole pose after the standard rotations. The model and every
 * layer drawn with it follow that spin.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderAssassinChiefModel;
import minelio.hundred_years_war.client.renderer.layers.AssassinChiefSpinAttackEffectLayer;
import minelio.hundred_years_war.client.renderer.layers.ItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;

public class DesertRaiderAssassinChiefRenderer extends HywHumanoidRenderer<DesertRaiderAssassinChiefEntity, DesertRaiderAssassinChiefModel<DesertRaiderAssassinChiefEntity>>{
    public DesertRaiderAssassinChiefRenderer(EntityRendererProvider.Context context) {
        // The same layer is given for the normal and slim slots, and the factory ignores the slim
        // flag, so one model shape is built either way.
        super(context, 0.55f, false,
                DesertRaiderAssassinChiefModel.LAYER_LOCATION,
                DesertRaiderAssassinChiefModel.LAYER_LOCATION,
                (part, slim) -> new DesertRaiderAssassinChiefModel<>(part));
        // 手持物品渲染
        this.addLayer(new ItemInHandLayer(this, context.getItemInHandRenderer()));
        // 背后物品渲染
        this.addLayer(new ItemInBackLayer<>(this, context.getItemInHandRenderer()));
        // 旋风斩旋转特效
        this.addLayer(new AssassinChiefSpinAttackEffectLayer<>(this, context.getModelSet()));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderAssassinChiefEntity entity) {
        return resolveCatalogTexture(entity);
    }

    @Override
    protected void setupRotations(DesertRaiderAssassinChiefEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks, float scale) {
        // Runs first so the standard body rotation is already on the stack; the dash transforms
        // below stack on top of it.
        super.setupRotations(entity, poseStack, ageInTicks, rotationYaw, partialTicks, scale);

        if (entity.isDashing()) {
            // Raises the pivot by 0.75 so the following rotations turn the body about that raised
            // point rather than about its feet.
            poseStack.translate(0.0, 0.75, 0.0);
            // Tilts the body along the pitch: an X rotation of 0 gives -90 degrees, and 30 gives
            // -120.
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0f - entity.getXRot()));
            // Spins 75 degrees per tick, with partialTicks included for smooth frames. At tick 10
            // with partialTicks 0.5 the angle is -787.5, which is -67.5 after whole turns, applied
            // about the already tilted axis.
            poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTicks) * -75.0f));
        }
    }
}
