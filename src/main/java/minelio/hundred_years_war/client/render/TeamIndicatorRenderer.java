/*
 * Draws a square, facing the camera, above each combat entity, coloured by that entity's relation
 * to the local player. Stealthed entities the player cannot see get no indicator, and entities
 * that are not BaseCombatEntity are ignored. Green means CONTROL, red HOSTILE, grey an uncrewed
 * crew-operated siege weapon, and yellow anything else. The colour is dimmed to 65% unless the
 * entity is selected.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.CrewOperatedSiegeWeapon;
import minelio.hundred_years_war.main.utils.RelationSystem;

public final class TeamIndicatorRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "textures/gui/team_indicator.png");
    /**
     * Packed lightmap with block and sky light both at 0xF0, so the indicator is never darkened by
     * world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private TeamIndicatorRenderer() {
    }

    /**
     * The indicator height is added to whatever transform the pose stack holds when this is
     * called.
     */
    public static void render(Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, boolean selected) {
        if (StealthRenderHelper.shouldSkipStealthRender(entity)) {
            return;
        }
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        float[] color = getRelationColor(entity);
        // An unselected hostile unit gets red (0.65, 0, 0); alpha stays 1 whatever the selection.
        float colorScale = selected ? 1.0F : 0.65F;
        float r = color[0] * colorScale;
        float g = color[1] * colorScale;
        float b = color[2] * colorScale;
        float size = combatEntity.getTeamIndicatorSize();

        poseStack.pushPose();
        poseStack.translate(0.0, combatEntity.getTeamIndicatorHeight(), 0.0);
        // Rotates by the camera orientation so the quad always faces the viewer; the negative X
        // scale mirrors it along X.
        poseStack.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        poseStack.scale(-size, size, size);

        PoseStack.Pose pose = poseStack.last();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(TEXTURE));
        // A unit square centred on the origin, scaled by size; the bottom corners use v = 1 and
        // the top corners v = 0.
        vertex(consumer, pose, -0.5F, -0.5F, 0.0F, 0.0F, 1.0F, r, g, b);
        vertex(consumer, pose, 0.5F, -0.5F, 0.0F, 1.0F, 1.0F, r, g, b);
        vertex(consumer, pose, 0.5F, 0.5F, 0.0F, 1.0F, 0.0F, r, g, b);
        vertex(consumer, pose, -0.5F, 0.5F, 0.0F, 0.0F, 0.0F, r, g, b);

        // Popping restores the caller's pose, so later rendering does not inherit the offset,
        // rotation or scale.
        poseStack.popPose();
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u,
            float v,
            float r, float g, float b) {
        consumer.addVertex(pose.pose(), x, y, z)
                .setColor(r, g, b, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private static float[] getRelationColor(Entity entity) {
        // Checked before the relation, so an uncrewed weapon shows grey even when it is hostile or
        // controlled.
        if (entity instanceof CrewOperatedSiegeWeapon crewOperatedSiegeWeapon
                && !crewOperatedSiegeWeapon.hasOperationalCrew()) {
            return new float[] { 0.6F, 0.6F, 0.6F };
        }
        RelationSystem.RelationType relationType = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
        if (relationType == RelationSystem.RelationType.CONTROL) {
            return new float[] { 0.0F, 1.0F, 0.0F };
        }
        if (relationType == RelationSystem.RelationType.HOSTILE) {
            return new float[] { 1.0F, 0.0F, 0.0F };
        }
        // FRIENDLY, any other relation and null all fall through to yellow.
        return new float[] { 1.0F, 1.0F, 0.0F };
    }
}
