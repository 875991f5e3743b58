/*
 * Client-only renderer for the mangonel, which uses a cart model and texture while the entity is
 * PACKED or ASSEMBLING and the deployed model and texture otherwise. method_4072 stores the chosen
 * model in field_4737. It passes a factor to method_22905 around the inherited call, between
 * method_22903 and method_22909: 1.0 for the cart and 1.25 for the deployed mangonel.
 */
package minelio.hundred_years_war.renderer.siege;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5597;
import net.minecraft.class_5617;
import net.minecraft.class_927;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.siege.MangonelsEntity;
import minelio.hundred_years_war.models.siege.MangonelsCartModel;
import minelio.hundred_years_war.models.siege.MangonelsModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

@Environment(EnvType.CLIENT)
public class MangonelsRenderer extends class_927<MangonelsEntity, class_5597<MangonelsEntity>> {
    /**
     * Baked from the same layer as the model handed to super; after the first method_4072 call,
     * field_4737 holds this or mangonelsCartModel.
     */
    private final MangonelsModel mangonelsModel;
    private final MangonelsCartModel mangonelsCartModel;

    public MangonelsRenderer(class_5617.class_5618 context) {
        super(context, new MangonelsModel(context.method_32167(MangonelsModel.LAYER_LOCATION)), 0.5f);
        this.mangonelsModel = new MangonelsModel(context.method_32167(MangonelsModel.LAYER_LOCATION));
        this.mangonelsCartModel = new MangonelsCartModel(context.method_32167(MangonelsCartModel.LAYER_LOCATION));
        this.method_4046(new FactionTintLayer<>(this));
    }

    @Override
    public @NotNull class_2960 method_3931(MangonelsEntity entity) {
        // Same state test as in method_4072; the two must agree, or the cart texture ends up
        // paired with the deployed model.
        if(entity.getCurrentState() == MangonelsEntity.MangonelsState.PACKED
                || entity.getCurrentState() == MangonelsEntity.MangonelsState.ASSEMBLING){
            return new class_2960("hundred_years_war", "textures/entity/mangonels_cart.png");
        }else {
            return new class_2960("hundred_years_war", "textures/entity/mangonels.png");
        }
    }

    @Override
    public void method_4072(MangonelsEntity entity, float entityYaw, float partialTicks, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        poseStack.method_22903();
        if(entity.getCurrentState() == MangonelsEntity.MangonelsState.PACKED
                || entity.getCurrentState() == MangonelsEntity.MangonelsState.ASSEMBLING){
            this.field_4737 = this.mangonelsCartModel;
            // 1.0 on each axis for the cart, so only the deployed branch uses a different factor.
            poseStack.method_22905(1.0f,1.0f, 1.0f);
        }else {
            this.field_4737 = this.mangonelsModel;
            poseStack.method_22905(1.25f, 1.25f, 1.25f);
        }
        // field_4737 has already been set for the current state by the time this runs.
        super.method_4072(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.method_22909();
    }

}
