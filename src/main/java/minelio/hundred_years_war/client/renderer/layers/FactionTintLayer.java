/*
 * Draws a second, colour-tinted copy of the parent model over combat entities while team-colour
 * mode is switched on. The tint shows the entity's relation to the local player: greenish when
 * under the player's control, reddish when hostile, and yellowish for anything else. The hurt
 * overlay is carried into this pass so the tinted copy flashes along with the base model.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class FactionTintLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    public FactionTintLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                        float limbSwing, float limbSwingAmount, float partialTicks,
                        float ageInTicks, float netHeadYaw, float headPitch) {

        // With team-colour mode off the layer draws nothing, so the entity renders as if this
        // layer were absent.
        if (!HotKeyManager.getTeamColorMode()) {
            return;
        }

        // Only BaseCombatEntity instances have a relation to look up; the pattern binding hands
        // the typed entity to the relation helper below.
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }

        // 获取实体与玩家关系
        float r, g, b;
        ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();
        RelationSystem.RelationType relationType = relationHelper.getRelationWithPlayer(combatEntity);

        // Each case keeps one or two channels at 1.0 and drops the rest to 0.7, so the colour
        // multiplies the texture lightly instead of replacing it.
        if (relationType == RelationSystem.RelationType.CONTROL) {
            // 绿色 - 己方控制
            r = 0.7f;
            g = 1.0f;
            b = 0.7f;
        } else if (relationType != RelationSystem.RelationType.HOSTILE) {
            // 黄色 - 非敌对
            r = 1.0f;
            g = 1.0f;
            b = 0.7f;
        } else {
            // 红色 - 敌方
            r = 1.0f;
            g = 0.7f;
            b = 0.7f;
        }

        // While hurtTime is positive the tint pass carries the red hurt overlay, so the tinted
        // copy flashes along with the base model instead of hiding the flash.
        int overlay = entity.hurtTime > 0
                ? OverlayTexture.pack(OverlayTexture.u(0.0F), OverlayTexture.v(true))
                : OverlayTexture.NO_OVERLAY;

        // The parent model's own render type with the entity's texture makes this pass redraw the
        // same skin, differing from the base pass only by colour and overlay.
        VertexConsumer vertexConsumer = buffer.getBuffer(this.getParentModel().renderType(getTextureLocation(entity)));
        // Packs opaque ARGB from the float channels, truncating each one: for the hostile case
        // 1.0, 0.7 and 0.7 give 255, 178 and 178, so the colour is 0xFFFFB2B2.
        int color = 0xFF000000 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8 | (int) (b * 255.0F);
        // The light and pose come unchanged from the parent call, so the tinted copy lines up
        // exactly with the base model.
        this.getParentModel().renderToBuffer(poseStack, vertexConsumer, packedLight, overlay, color);
    }
}
