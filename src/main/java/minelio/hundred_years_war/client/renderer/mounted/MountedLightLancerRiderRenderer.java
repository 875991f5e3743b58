/*
 * Draws the mounted light lancer rider with the shared lancer rider model and a 0.5 shadow radius.
 * Armor, faction tint, ordinary held-item and charging held-item layers are stacked over the
 * model. The texture is chosen per entity from its current skin index.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.renderer.layers.FactionTintLayer;

/**
 * 轻型骑兵渲染器
 * 使用MountedLancerRiderModel
 */
public class MountedLightLancerRiderRenderer
        extends MobRenderer<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> {

    /**
     * Layers are kept and drawn in the order they are added, after the base model, so the charging
     * held-item layer is drawn after the ordinary held-item layer.
     */
    public MountedLightLancerRiderRenderer(EntityRendererProvider.Context context) {
        super(context, new MountedLancerRiderModel<>(context.bakeLayer(MountedLancerRiderModel.LAYER_LOCATION)), 0.5F);

        // 添加盔甲层
        this.addLayer(new HumanoidArmorLayer(this,
                new HumanoidArmorModel(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));

        // 添加阵营着色层
        this.addLayer(new FactionTintLayer<>(this));

        // 添加手持物品层
        this.addLayer(new ItemInHandLayer(this, context.getItemInHandRenderer()));

        // 添加冲锋时手持物品渲染层
        this.addLayer(new MountedLightLancerChargingItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(MountedLightLancerRiderEntity entity) {
        // No bounds check is made, so every skin index the entity can report needs a matching
        // file; index 3 resolves to hundred_years_war:textures/entity/npc/npc3.png.
        int skinIndex = entity.getCurrentSkinIndex();
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/npc/npc" + skinIndex + ".png");
    }
}
