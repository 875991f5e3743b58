/*
 * Renders combat humanoids, choosing each frame between a normal-arm model and a slim-arm model
 * from the entity's skin data. The constructors bake both model variants from default or given
 * layer locations and, when asked, build matching regular and slim armor layers. An optional armor
 * decoration layer from another mod is built by reflection. render() picks the model, attaches the
 * matching armor and decoration layers only around the super call and then removes them, so the
 * lasting layer list never holds them. A stealth helper can skip the draw, switch to a translucent
 * render type or wrap the buffer.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;

public abstract class HywHumanoidRenderer<T extends BaseCombatEntity, M extends HywHumanoidModel<T>>
        extends HumanoidMobRenderer<T, M> {

    /**
     * Drawn when the skin resolver picks the normal-arm variant; also the model given to super at
     * construction.
     */
    private final M normalModel;
    private final M slimModel;
    /**
     * Both armor layers are null when built with includeArmorLayer false, and render() checks for
     * that before use.
     */
    private final HumanoidArmorLayer<T, M, HumanoidArmorModel<T>> regularArmorLayer;
    private final HumanoidArmorLayer<T, M, HumanoidArmorModel<T>> slimArmorLayer;
    /**
     * Null when the reflective build fails, which turns the decoration step off.
     */
    private final RenderLayer<T, M> epicKnightsArmorDecorationLayer;

    protected HywHumanoidRenderer(
            EntityRendererProvider.Context context,
            float shadowRadius,
            boolean includeArmorLayer,
            BiFunction<ModelPart, Boolean, M> modelFactory
    ) {
        // Uses the catalog's default main and slim layer locations.
        this(context, shadowRadius, includeArmorLayer, HywHumanoidModel.LAYER_LOCATION,
                HywHumanoidModel.SLIM_LAYER_LOCATION, modelFactory);
    }

    protected HywHumanoidRenderer(
            EntityRendererProvider.Context context,
            float shadowRadius,
            boolean includeArmorLayer,
            ModelLayerLocation mainLayer,
            ModelLayerLocation slimLayer,
            BiFunction<ModelPart, Boolean, M> modelFactory
    ) {
        // The factory's Boolean is the slim flag: false for the main layer and true for the slim
        // one.
        this(
                context,
                modelFactory.apply(context.bakeLayer(mainLayer), false),
                modelFactory.apply(context.bakeLayer(slimLayer), true),
                shadowRadius,
                includeArmorLayer
        );
    }

    protected HywHumanoidRenderer(
            EntityRendererProvider.Context context,
            M normalModel,
            M slimModel,
            float shadowRadius,
            boolean includeArmorLayer
    ) {
        // The normal model is only the starting value; render() reassigns this.model every frame.
        super(context, normalModel, shadowRadius);
        this.normalModel = normalModel;
        this.slimModel = slimModel;
        // Armor layers are built here but not added to the layer list; render() adds only the one
        // that matches the chosen model, so slim bodies get slim armor geometry.
        if (includeArmorLayer) {
            this.regularArmorLayer = new HumanoidArmorLayer<>(
                    this,
                    new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                    context.getModelManager()
            );
            this.slimArmorLayer = new HumanoidArmorLayer<>(
                    this,
                    new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)),
                    new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)),
                    context.getModelManager()
            );
        } else {
            this.regularArmorLayer = null;
            this.slimArmorLayer = null;
        }
        // Any reflective failure yields null, and the renderer then works without decorations.
        this.epicKnightsArmorDecorationLayer = createEpicKnightsArmorDecorationLayer(context).orElse(null);
    }

    // Builds the Epic Knights armor decoration layer by reflection, empty when that mod is absent
    private Optional<RenderLayer<T, M>> createEpicKnightsArmorDecorationLayer(EntityRendererProvider.Context context) {
        try {
            // Reads the static INSTANCE field, then that instance's armorDecorationItems list.
            Class<?> modItemsClass = Class.forName("com.magistuarmory.item.ModItems");
            Field instanceField = modItemsClass.getField("INSTANCE");
            Object modItems = instanceField.get(null);
            Field armorDecorationItemsField = modItemsClass.getField("armorDecorationItems");
            List<?> armorDecorationItems = (List<?>) armorDecorationItemsField.get(modItems);

            Class<?> modelSetClass = Class.forName("com.magistuarmory.client.render.model.decoration.ArmorDecorationModelSet");
            Constructor<?> modelSetConstructor = modelSetClass.getConstructor(List.class, EntityRendererProvider.Context.class);
            // The model set is built from that item list and the same renderer context.
            Object modelSet = modelSetConstructor.newInstance(armorDecorationItems, context);

            Class<?> layerClass = Class.forName("com.magistuarmory.client.render.entity.layer.ArmorDecorationLayer");
            Constructor<?> layerConstructor = layerClass.getConstructor(
                    modelSetClass,
                    RenderLayerParent.class,
                    EntityRendererProvider.Context.class,
                    ResourceLocation.class
            );
            // This renderer becomes the layer's parent, and the fixed surcoat location in the
            // magistuarmory namespace is passed as the last argument.
            Object layer = layerConstructor.newInstance(
                    modelSet,
                    this,
                    context,
                    ResourceLocation.fromNamespaceAndPath("magistuarmory", "surcoat")
            );
            // The generic part of this cast is unchecked; only an object that is not a RenderLayer
            // throws, and the catch below handles that.
            return Optional.of((RenderLayer<T, M>) layer);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Handed to the skin resolver as a supplier, so it is only called if the resolver asks for it;
     * subclasses can override it to change the default variant.
     */
    protected boolean getDefaultSlimModel(T entity) {
        return EntitySkinCatalog.defaultUsesSlimModel(entity);
    }

    protected ResourceLocation resolveCatalogTexture(T entity) {
        return EntitySkinResolver.resolveCatalogTexture(entity);
    }

    @Override
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // While the stealth helper asks for translucency, the texture gets a translucent type
        // whatever the bodyVisible, translucent and glowing flags say.
        if (StealthRenderHelper.shouldRenderTranslucent(entity)) {
            return StealthRenderHelper.translucentEntityRenderType(getTextureLocation(entity));
        }
        return super.getRenderType(entity, bodyVisible, translucent, glowing);
    }

    @Override
    public void render(T entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Returns before any layer is attached, so there is nothing to remove.
        if (StealthRenderHelper.shouldSkipStealthRender(entity)) {
            return;
        }
        getTextureLocation(entity);
        boolean useSlim = EntitySkinResolver.resolveSlimModel(
                entity,
                () -> getDefaultSlimModel(entity)
        );
        // this.model is the inherited field that the base render draws and that layers read as
        // their parent model.
        this.model = useSlim ? slimModel : normalModel;
        // Layers are attached only for this frame and removed again after rendering
        HumanoidArmorLayer<T, M, HumanoidArmorModel<T>> activeArmorLayer = useSlim ? slimArmorLayer : regularArmorLayer;
        // Temporary layers are appended after the lasting ones, so they draw last, over the body
        // and other layers.
        if (activeArmorLayer != null) {
            this.addLayer(activeArmorLayer);
        }
        if (epicKnightsArmorDecorationLayer != null) {
            this.addLayer(epicKnightsArmorDecorationLayer);
        }
        // Wrapping before super.render makes the stealth effect apply to the model and to every
        // layer it draws.
        MultiBufferSource effectiveBuffer = StealthRenderHelper.wrapBufferIfNeeded(entity, buffer);
        super.render(entity, yaw, partialTicks, poseStack, effectiveBuffer, packedLight);
        // Removal by identity takes out exactly the instances added above, leaving the lasting
        // layers in place.
        if (epicKnightsArmorDecorationLayer != null) {
            this.layers.remove(epicKnightsArmorDecorationLayer);
        }
        if (activeArmorLayer != null) {
            this.layers.remove(activeArmorLayer);
        }
    }
}
