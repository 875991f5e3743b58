/*
 * Draws the melee puppet as a humanoid wearing its owner's skin. The owner is found by UUID among
 * players in the client level, and that player's skin decides both the texture and whether the
 * slim or wide arm model is used; with no owner found, the wide default skin is used. Two body
 * models and two armor layers are built once. Per frame, render picks one pair, attaches that
 * armor layer, draws through the base renderer and detaches it. The model field and layer list are
 * shared by every melee puppet, so these steps must stay in that sequence.
 */
package minelio.hundred_years_war.client.renderer.puppets;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ArrowLayer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.PuppetModel;
import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;

public class MeleePuppetRenderer extends HumanoidMobRenderer<MeleePuppetEntity, PuppetModel<MeleePuppetEntity>> {
    /**
     * The wide model the base renderer was built with, remembered so it can be restored after a
     * slim puppet has been drawn.
     */
    private final PuppetModel<MeleePuppetEntity> regularModel;
    private final PuppetModel<MeleePuppetEntity> slimModel;
    /**
     * Only one of these armor layers is attached at a time, and only during a render call.
     */
    private final HumanoidArmorLayer<MeleePuppetEntity, PuppetModel<MeleePuppetEntity>, HumanoidArmorModel<MeleePuppetEntity>> slimArmorLayer;
    private final HumanoidArmorLayer<MeleePuppetEntity, PuppetModel<MeleePuppetEntity>, HumanoidArmorModel<MeleePuppetEntity>> regularArmorLayer;

    public MeleePuppetRenderer(EntityRendererProvider.Context context) {
        // Wide player geometry with a shadow radius of 0.5.
        super(context, new PuppetModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.regularModel = this.getModel();
        this.slimModel = new PuppetModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);

        // 创建盔甲层
        this.regularArmorLayer = new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager());

        // Slim armor geometry, so armor follows the thinner arm shape.
        this.slimArmorLayer = new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)),
                context.getModelManager());

        // Layers present on every frame: held items, stuck arrows, and head-slot items.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new ArrowLayer<>(context, this));
        this.addLayer(new CustomHeadLayer<>(this, context.getModelSet(), context.getItemInHandRenderer()));
    }

    /**
     * True only when there is an owner UUID, the owner is a player loaded in this client level,
     * and their skin model is SLIM. Otherwise it is false, including for puppets whose owner is
     * offline or out of range.
     */
    private boolean isSlim(MeleePuppetEntity entity) {
        UUID ownerUUID = entity.getOwnerUUID();
        if (ownerUUID != null) {
            Player owner = entity.level().getPlayerByUUID(ownerUUID);
            if (owner instanceof AbstractClientPlayer clientPlayer) {
                return clientPlayer.getSkin().model() == PlayerSkin.Model.SLIM;
            }
        }
        return false;
    }

    @Override
    public void render(MeleePuppetEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        boolean isSlim = isSlim(entity);
        HumanoidArmorLayer<MeleePuppetEntity, PuppetModel<MeleePuppetEntity>, HumanoidArmorModel<MeleePuppetEntity>> armorLayer;

        // Each frame reassigns the model in both branches, because the previous melee puppet may
        // have left the slim model in place.
        if (isSlim) {
            this.model = this.slimModel;
            armorLayer = this.slimArmorLayer;
        } else {
            this.model = this.regularModel;
            armorLayer = this.regularArmorLayer;
        }

        // 添加对应的盔甲层
        this.addLayer(armorLayer);
        // The base render draws the body and every attached layer, including this frame's armor
        // layer. Taking that layer off right after stops the list from growing by one entry per
        // frame.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // 移除盔甲层以避免累积
        this.layers.remove(armorLayer);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(MeleePuppetEntity entity) {
        // Mirrors the lookup in isSlim, so texture and arm shape always come from the same owner
        // or fall back together to the wide Steve skin.
        UUID ownerUUID = entity.getOwnerUUID();
        if (ownerUUID != null) {
            Player owner = entity.level().getPlayerByUUID(ownerUUID);
            if (owner instanceof AbstractClientPlayer clientPlayer) {
                return clientPlayer.getSkin().texture();
            }
        }
        return ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    }

    @Override
    protected void scale(MeleePuppetEntity entity, PoseStack poseStack, float partialTickTime) {
        // 0.9375 equals 15/16, the vanilla player render scale, so the puppet appears exactly
        // player-sized.
        float scale = 0.9375f;
        poseStack.scale(scale, scale, scale);
    }
}
