/*
 * Draws the bow puppet as a player-shaped figure that copies its owner's skin. The owner is looked
 * up by UUID in the client level; both the arm shape (slim or wide) and the texture come from that
 * player's skin, with the default wide skin as fallback. Both body models and both armor layers
 * are built once. Each render call swaps the shared model field, adds the matching armor layer,
 * lets the base renderer draw, then removes the layer. These steps must stay together because one
 * renderer instance serves every bow puppet.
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
import minelio.hundred_years_war.main.entity.entities.puppets.BowPuppetEntity;

public class BowPuppetRenderer extends HumanoidMobRenderer<BowPuppetEntity, PuppetModel<BowPuppetEntity>> {
    /**
     * The wide-armed model first handed to the base renderer, kept so it can be restored after a
     * slim puppet is drawn.
     */
    private final PuppetModel<BowPuppetEntity> regularModel;
    private final PuppetModel<BowPuppetEntity> slimModel;
    /**
     * The two armor layers are never added in the constructor; render attaches only the one that
     * fits the model chosen for the current frame.
     */
    private final HumanoidArmorLayer<BowPuppetEntity, PuppetModel<BowPuppetEntity>, HumanoidArmorModel<BowPuppetEntity>> slimArmorLayer;
    private final HumanoidArmorLayer<BowPuppetEntity, PuppetModel<BowPuppetEntity>, HumanoidArmorModel<BowPuppetEntity>> regularArmorLayer;

    public BowPuppetRenderer(EntityRendererProvider.Context context) {
        // Starts with the wide PLAYER layer; 0.5 is the shadow radius.
        super(context, new PuppetModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.regularModel = this.getModel();
        this.slimModel = new PuppetModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);

        // 创建盔甲层
        this.regularArmorLayer = new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager());

        // Uses the slim armor layers so armor lines up with the thinner arms.
        this.slimArmorLayer = new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)),
                context.getModelManager());

        // These layers stay on all the time: held items, arrows stuck in the body, and items worn
        // in the head slot.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new ArrowLayer<>(context, this));
        this.addLayer(new CustomHeadLayer<>(this, context.getModelSet(), context.getItemInHandRenderer()));
    }

    /**
     * Returns true only when the owner UUID is set, that player is present in this client level,
     * and their skin model is SLIM. Any other case, such as no owner or an owner out of range,
     * gives false, and the wide model is used.
     */
    private boolean isSlim(BowPuppetEntity entity) {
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
    public void render(BowPuppetEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        boolean isSlim = isSlim(entity);
        HumanoidArmorLayer<BowPuppetEntity, PuppetModel<BowPuppetEntity>, HumanoidArmorModel<BowPuppetEntity>> armorLayer;

        // Both branches assign the model, so a slim choice from the previous puppet never carries
        // into this one.
        if (isSlim) {
            this.model = this.slimModel;
            armorLayer = this.slimArmorLayer;
        } else {
            this.model = this.regularModel;
            armorLayer = this.regularArmorLayer;
        }

        // 添加对应的盔甲层
        this.addLayer(armorLayer);
        // The base render draws the body and every layer, including the temporary armor layer.
        // Removing that layer right after keeps the layer list the same size from frame to frame.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // 移除盔甲层以避免累积
        this.layers.remove(armorLayer);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(@NotNull BowPuppetEntity entity) {
        // Uses the same owner lookup as isSlim, so a missing owner gives the wide Steve texture,
        // which matches the wide model chosen in that case.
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
    protected void scale(BowPuppetEntity entity, PoseStack poseStack, float partialTickTime) {
        // 0.9375 is 15/16, the factor the vanilla player renderer applies, so the puppet is drawn
        // at player size.
        float scale = 0.9375f;
        poseStack.scale(scale, scale, scale);
    }
}
