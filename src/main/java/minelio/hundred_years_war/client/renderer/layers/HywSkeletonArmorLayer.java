/*
 * Draws the armor a living entity wears onto a humanoid body, with chest pieces and helmets drawn
 * smaller than vanilla. render walks the chest, legs, feet and head slots in that order, and
 * passes each slot's model to renderArmorPiece. For each slot, renderArmorPiece copies the parent
 * model's pose and limits the visible parts to that slot. It pushes a scaled pose for chest and
 * head, then draws the base texture, any trim and any glint, and pops the pose again. Texture
 * locations come from the material's registry key and are cached in one static map that all
 * instances share.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.component.DyedItemColor;

import org.jetbrains.annotations.Nullable;

public class HywSkeletonArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends HumanoidArmorLayer<T, M, A> {
    /**
     * Keyed by the full path string, so each distinct material, layer and suffix combination is
     * parsed once and reused by every instance of this layer.
     */
    private static final Map<String, ResourceLocation> ARMOR_LOCATION_CACHE = Maps.newHashMap();
    /**
     * Used only for the LEGS slot, which takes the layer_2 textures.
     */
    private final A innerModel;
    /**
     * Shared by the chest, feet and head slots, so its part visibility is reset on every use.
     */
    private final A outerModel;
    /**
     * Fetched once in the constructor, since trim sprites are always looked up in this atlas.
     */
    private final TextureAtlas armorTrimAtlas;

    public HywSkeletonArmorLayer(RenderLayerParent<T, M> renderer, A inner, A outer, ModelManager modelManager) {
        super(renderer, inner, outer, modelManager);
        this.innerModel = inner;
        this.outerModel = outer;
        this.armorTrimAtlas = modelManager.getAtlas(Sheets.ARMOR_TRIMS_SHEET);
    }

    /**
     * Each slot is drawn with the model chosen by getArmorModel; none of the animation parameters
     * are used here beyond the entity and the light.
     */
    public void render(PoseStack matrixStack, MultiBufferSource vertexConsumers, int light, T livingEntity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(matrixStack, vertexConsumers, livingEntity, EquipmentSlot.CHEST, light, getArmorModel(EquipmentSlot.CHEST));
        renderArmorPiece(matrixStack, vertexConsumers, livingEntity, EquipmentSlot.LEGS, light, getArmorModel(EquipmentSlot.LEGS));
        renderArmorPiece(matrixStack, vertexConsumers, livingEntity, EquipmentSlot.FEET, light, getArmorModel(EquipmentSlot.FEET));
        renderArmorPiece(matrixStack, vertexConsumers, livingEntity, EquipmentSlot.HEAD, light, getArmorModel(EquipmentSlot.HEAD));
    }

    /**
     * Everything is hidden first because the outer model is reused across slots; without this, the
     * body shown for the chest would stay visible when the same model draws the feet. A slot not
     * named below, such as a hand slot, leaves every part hidden. For CHEST only the body shows,
     * with no arm parts.
     */
    protected void setPartVisibility(A humanoidModel, EquipmentSlot equipmentSlot) {
        humanoidModel.setAllVisible(false);
        switch(equipmentSlot) {
            case HEAD:
                humanoidModel.head.visible = true;
                humanoidModel.hat.visible = true;
                break;
            case CHEST:
                humanoidModel.body.visible = true;
                humanoidModel.rightArm.visible = false;
                humanoidModel.leftArm.visible = false;
                break;
            case LEGS:
                humanoidModel.body.visible = true;
                humanoidModel.rightLeg.visible = true;
                humanoidModel.leftLeg.visible = true;
                break;
            case FEET:
                humanoidModel.rightLeg.visible = true;
                humanoidModel.leftLeg.visible = true;
        }

    }

    protected void renderArmorPiece(PoseStack poseStack, MultiBufferSource multiBufferSource, T livingEntity, EquipmentSlot equipmentSlot, int light, A armorModel) {
        ItemStack itemStack = livingEntity.getItemBySlot(equipmentSlot);
        // Only an ArmorItem whose own slot matches the slot being drawn is rendered, so a helmet
        // somehow held in the chest slot is skipped.
        if (itemStack.getItem() instanceof ArmorItem armorItem) {
            if (armorItem.getEquipmentSlot() == equipmentSlot) {
                ((HumanoidModel)this.getParentModel()).copyPropertiesTo(armorModel);
                this.setPartVisibility(armorModel, equipmentSlot);

                // Chest and head pieces are scaled down to fit the model
                boolean isChest = equipmentSlot == EquipmentSlot.CHEST;
                boolean isHelmet = equipmentSlot == EquipmentSlot.HEAD;
                if (isChest) {
                    // The push here and the pop at the end happen under the same chest-or-helmet
                    // condition, which keeps the pose stack balanced for later layers.
                    poseStack.pushPose();
                    poseStack.translate(0.0F, 0.04F, 0.0F);
                    // Chest armor is shifted 0.04 on y and squashed to 85% width and depth and 70%
                    // height.
                    poseStack.scale(0.85F, 0.7F, 0.85F);
                } else if (isHelmet) {
                    poseStack.pushPose();
                    poseStack.translate(0.0F, 0.0F, 0.0F);
                    poseStack.scale(0.9F, 0.9F, 0.9F);
                }

                // True only for LEGS, which selects the layer_2 texture and the inner trim
                // texture.
                boolean isLegs = usesInnerModel(equipmentSlot);
                if (itemStack.is(ItemTags.DYEABLE)) {
                    // Takes the packed RGB from the dyed colour component, or the given default
                    // when there is none. For example, 0x336699 gives red 0x33 = 51 / 255 = 0.2,
                    // green 0.4 and blue 0.6.
                    int color = DyedItemColor.getOrDefault(itemStack, -6265536);
                    float red = (float)(color >> 16 & 255) / 255.0F;
                    float green = (float)(color >> 8 & 255) / 255.0F;
                    float blue = (float)(color & 255) / 255.0F;
                    renderModel(poseStack, multiBufferSource, light, armorItem, armorModel, isLegs, red, green, blue, null);
                    // The base is tinted and the untinted "_overlay" texture is drawn on top of
                    // it.
                    renderModel(poseStack, multiBufferSource, light, armorItem, armorModel, isLegs, 1.0F, 1.0F, 1.0F, "overlay");
                } else {
                    renderModel(poseStack, multiBufferSource, light, armorItem, armorModel, isLegs, 1.0F, 1.0F, 1.0F, null);
                }

                // Trim and glint are drawn after the base so that they lie over it, and still
                // inside the scaled pose.
                ArmorTrim armorTrim = itemStack.get(DataComponents.TRIM);
                if (armorTrim != null) {
                    renderTrim(armorItem.getMaterial(), poseStack, multiBufferSource, light, armorTrim, armorModel, isLegs);
                }
                if (itemStack.hasFoil()) {
                    renderGlint(poseStack, multiBufferSource, light, armorModel);
                }

                if (isChest || isHelmet) {
                    poseStack.popPose();
                }

            }
        }
    }

    private void renderModel(PoseStack poseStack, MultiBufferSource multiBufferSource, int light, ArmorItem item, A armorModel, boolean useInnerModel, float red, float green, float blue, @Nullable String suffix) {
        VertexConsumer vertexConsumer = multiBufferSource.getBuffer(RenderType.armorCutoutNoCull(this.getArmorLocation(item, useInnerModel, suffix)));
        // Packs the floats back into opaque ARGB; for example, 1.0 on all three channels gives
        // 0xFFFFFFFF.
        int color = 0xFF000000 | (int) (red * 255.0F) << 16 | (int) (green * 255.0F) << 8 | (int) (blue * 255.0F);
        armorModel.renderToBuffer(poseStack, vertexConsumer, light, OverlayTexture.NO_OVERLAY, color);
    }

    private void renderTrim(Holder<ArmorMaterial> material, PoseStack poseStack, MultiBufferSource multiBufferSource, int light, ArmorTrim trim, A armorModel, boolean useInnerModel) {
        // The trim texture depends on both the trim and the armor material, in its inner or outer
        // variant.
        TextureAtlasSprite textureAtlasSprite = this.armorTrimAtlas.getSprite(useInnerModel ? trim.innerTexture(material) : trim.outerTexture(material));
        // wrap maps the model's UVs into the sprite's region of the shared trim atlas.
        VertexConsumer vertexConsumer = textureAtlasSprite.wrap(multiBufferSource.getBuffer(Sheets.armorTrimsSheet(trim.pattern().value().decal())));
        // -1 is 0xFFFFFFFF, which means opaque white, so the trim is drawn without a tint.
        armorModel.renderToBuffer(poseStack, vertexConsumer, light, OverlayTexture.NO_OVERLAY, -1);
    }

    private void renderGlint(PoseStack poseStack, MultiBufferSource multiBufferSource, int light, A armorModel) {
        armorModel.renderToBuffer(poseStack, multiBufferSource.getBuffer(RenderType.armorEntityGlint()), light, OverlayTexture.NO_OVERLAY, -1);
    }

    private A getArmorModel(EquipmentSlot slot) {
        return this.usesInnerModel(slot) ? this.innerModel : this.outerModel;
    }

    private boolean usesInnerModel(EquipmentSlot equipmentSlot) {
        return equipmentSlot == EquipmentSlot.LEGS;
    }

    /**
     * Builds a location in the material's namespace such as
     * "minecraft:textures/models/armor/iron_layer_1.png", or ".../leather_layer_1_overlay.png"
     * when a suffix is given. The static cache shares one ResourceLocation per distinct path
     * across all instances.
     */
    private ResourceLocation getArmorLocation(ArmorItem item, boolean useInnerModel, @Nullable String suffix) {
        // The material's registry name, e.g. "iron" for minecraft:iron.
        String material = item.getMaterial().unwrapKey().map(key -> key.location().getPath()).orElse("iron");
        // Falls back to "minecraft" when the material holder has no registry key, in the same way
        // the path falls back to "iron".
        String namespace = item.getMaterial().unwrapKey().map(key -> key.location().getNamespace()).orElse("minecraft");
        // For example, a leather material on the inner model with suffix "overlay" gives
        // "minecraft:textures/models/armor/leather_layer_2_overlay.png".
        String file = namespace + ":textures/models/armor/" + material + "_layer_" + (useInnerModel ? 2 : 1) + (suffix == null ? "" : "_" + suffix) + ".png";
        // The path is parsed only on the first request for it; after that, the cached
        // ResourceLocation is returned.
        return ARMOR_LOCATION_CACHE.computeIfAbsent(file, ResourceLocation::parse);
    }
}
