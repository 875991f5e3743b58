/*
 * Renders the crossbow puppet in its owner's likeness. It finds the owner player by UUID in the
 * client level and takes the skin texture and arm width from it, falling back to the wide default
 * skin. A wide and a slim body model, each with its own armor layer, are prepared in the
 * constructor. On each frame, render sets the active model, adds the matching armor layer, calls
 * the base render and removes the layer again. That order must be kept, since the model field and
 * layer list are shared by all crossbow puppets drawn by this renderer.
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
import minelio.hundred_years_war.main.entity.entities.puppets.CrossbowPuppetEntity;

public class CrossbowPuppetRenderer extends HumanoidMobRenderer<CrossbowPuppetEntity, PuppetModel<CrossbowPuppetEntity>> {
    /**
     * The model given to the base renderer, held here so it can be put back when a wide-skinned
     * puppet follows a slim one.
     */
    private final PuppetModel<CrossbowPuppetEntity> regularModel;
    private final PuppetModel<CrossbowPuppetEntity> slimModel;
    /**
     * Neither armor layer sits in the permanent layer list; render adds one for the length of one
     * draw call.
     */
    private final HumanoidArmorLayer<CrossbowPuppetEntity, PuppetModel<CrossbowPuppetEntity>, HumanoidArmorModel<CrossbowPuppetEntity>> slimArmorLayer;
    private final HumanoidArmorLayer<CrossbowPuppetEntity, PuppetModel<CrossbowPuppetEntity>, HumanoidArmorModel<CrossbowPuppetEntity>> regularArmorLayer;

    public CrossbowPuppetRenderer(EntityRendererProvider.Context context) {
        // Baked from the wide player layer, with a 0.5 block shadow radius.
        super(context, new PuppetModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.regularModel = this.getModel();
        this.slimModel = new PuppetModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);

        // 创建盔甲层
        this.regularArmorLayer = new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager());

        // Built from the slim inner and outer armor layers so armor fits the narrower arms.
        this.slimArmorLayer = new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)),
                context.getModelManager());

        // Permanent layers for held items, arrows stuck in the model, and items in the head slot.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new ArrowLayer<>(context, this));
        this.addLayer(new CustomHeadLayer<>(this, context.getModelSet(), context.getItemInHandRenderer()));
    }

    /**
     * Gives true only if the owner UUID is non-null, that player is loaded in this client level,
     * and their skin is of the SLIM model. A null UUID or an unloaded owner gives false, which
     * selects the wide body.
     */
    private boolean isSlim(CrossbowPuppetEntity entity) {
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
    public void render(CrossbowPuppetEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        boolean isSlim = isSlim(entity);
        HumanoidArmorLayer<CrossbowPuppetEntity, PuppetModel<CrossbowPuppetEntity>, HumanoidArmorModel<CrossbowPuppetEntity>> armorLayer;

        // Setting the model in both branches matters because the field persists between calls;
        // without the else branch a slim puppet would leave every later puppet slim.
        if (isSlim) {
            this.model = this.slimModel;
            armorLayer = this.slimArmorLayer;
        } else {
            this.model = this.regularModel;
            armorLayer = this.regularArmorLayer;
        }

        // 添加对应的盔甲层
        this.addLayer(armorLayer);
        // Draws the body plus all layers, the temporary armor layer included. The layer is removed
        // immediately afterwards so the next frame does not add a second copy.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // 移除盔甲层以避免累积
        this.layers.remove(armorLayer);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(@NotNull CrossbowPuppetEntity entity) {
        // Same owner lookup as isSlim; when it fails, the wide Steve texture pairs with the wide
        // model that isSlim falls back to.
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
    protected void scale(CrossbowPuppetEntity entity, PoseStack poseStack, float partialTickTime) {
        // 15/16, the same shrink the vanilla player renderer uses, so the figure matches a real
        // player's size.
        float scale = 0.9375f;
        poseStack.scale(scale, scale, scale);
    }
}
