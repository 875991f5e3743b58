package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiFunction;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.renderer.layers.IronChargeSpellLayer;
import minelio.hundred_years_war.client.renderer.layers.IronSpellbookAccessoryLayer;
import minelio.hundred_years_war.client.utils.HywIronSpellNpcVisualCompat;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

/**
 * 铁法术人形实体通用渲染器，集中接入法术层、法术书饰品层和 NPC 法术辅助渲染。
 *
 * @param <T> mage 实体类型
 * @param <M> mage 模型类型
 */
public abstract class AbstractIronMageRenderer<T extends IronMageEntity, M extends HywHumanoidModel<T>> extends HywHumanoidRenderer<T, M> {
    /**
     * Both layer locations and the factory go to the parent, which chooses the model variant;
     * shadow radius is 0.5.
     */
    protected AbstractIronMageRenderer(EntityRendererProvider.Context context,
                                       ModelLayerLocation layerLocation,
                                       ModelLayerLocation slimLayerLocation,
                                       BiFunction<ModelPart, Boolean, M> modelFactory) {
        super(context, 0.5F, true, layerLocation, slimLayerLocation, modelFactory);
        // Layers are drawn in the order added, so the charge spell layer is added before the
        // spellbook accessory layer.
        this.addLayer(new IronChargeSpellLayer<>(this));
        this.addLayer(new IronSpellbookAccessoryLayer<>(this, context.getItemRenderer()));
    }

    /**
     * 渲染 mage 实体，并补充 NPC 法术辅助渲染。
     *
     * @param entity      当前 mage 实体
     * @param entityYaw   实体平滑 yaw
     * @param partialTick 当前渲染帧 partialTick
     * @param poseStack   PoseStack 矩阵栈
     * @param buffer      顶点缓冲源
     * @param packedLight 打包后的光照值
     */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The spell helper is drawn after the parent render, so it is added on top of the fully
        // rendered entity.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        HywIronSpellNpcVisualCompat.renderSpellHelper(entity, poseStack, buffer, partialTick);
    }

    /**
     * 解析 mage 当前应使用的皮肤纹理。
     *
     * @param entity 当前渲染的 mage 实体
     * @return 当前皮肤纹理资源
     */
    @Override
    @NotNull
    public ResourceLocation getTextureLocation(T entity) {
        // Mage skins come from the shared catalog lookup, not from a texture fixed per renderer
        // class.
        return resolveCatalogTexture(entity);
    }
}
