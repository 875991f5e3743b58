/*
 * Client-only renderer for the trebuchet, which shows a cart model and texture while the entity is
 * PACKED or ASSEMBLING and the deployed model and texture in every other state. method_4072 stores
 * the chosen model in field_4737. Before the inherited call, it passes 1.25 for the cart or 1.5
 * for the deployed trebuchet to method_22905, between method_22903 and method_22909. method_4068
 * is overridden to return true.
 */
package minelio.hundred_years_war.renderer.siege;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5597;
import net.minecraft.class_5617;
import net.minecraft.class_927;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.siege.TrebuchetsEntity;
import minelio.hundred_years_war.models.siege.TrebuchetsCartModel;
import minelio.hundred_years_war.models.siege.TrebuchetsModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

@Environment(EnvType.CLIENT)
public class TrebuchetsRenderer extends class_927<TrebuchetsEntity, class_5597<TrebuchetsEntity>> {
    /**
     * Baked from the same layer as the model given to super; method_4072 puts this or
     * trebuchetsCartModel into field_4737 on every call.
     */
    private final TrebuchetsModel trebuchetsModel;
    private final TrebuchetsCartModel trebuchetsCartModel;

    public TrebuchetsRenderer(class_5617.class_5618 context) {
        super(context, new TrebuchetsModel(context.method_32167(TrebuchetsModel.LAYER_LOCATION)), 0.5f);
        this.trebuchetsModel = new TrebuchetsModel(context.method_32167(TrebuchetsModel.LAYER_LOCATION));
        this.trebuchetsCartModel = new TrebuchetsCartModel(context.method_32167(TrebuchetsCartModel.LAYER_LOCATION));
        this.method_4046(new FactionTintLayer<>(this));
    }

    @Override
    public @NotNull class_2960 method_3931(TrebuchetsEntity entity) {
        // Must mirror the check in method_4072 so the cart texture goes with the cart model.
        if (entity.getCurrentState() == TrebuchetsEntity.TrebuchetsState.PACKED
                || entity.getCurrentState() == TrebuchetsEntity.TrebuchetsState.ASSEMBLING) {
            return new class_2960("hundred_years_war", "textures/entity/trebuchets_cart.png");
        } else {
            return new class_2960("hundred_years_war", "textures/entity/trebuchets.png");
        }
    }

    @Override
    public void method_4072(TrebuchetsEntity entity, float entityYaw, float partialTicks, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // Called before the branch so both the model choice and its factor sit inside the
        // method_22903/method_22909 pair.
        poseStack.method_22903();
        if (entity.getCurrentState() == TrebuchetsEntity.TrebuchetsState.PACKED
                || entity.getCurrentState() == TrebuchetsEntity.TrebuchetsState.ASSEMBLING) {
            this.field_4737 = this.trebuchetsCartModel;
            poseStack.method_22905(1.25f, 1.25f, 1.25f);
        } else {
            this.field_4737 = this.trebuchetsModel;
            poseStack.method_22905(1.5f, 1.5f, 1.5f);
        }
        super.method_4072(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.method_22909();
    }

    /**
     * No argument is read; every trebuchet entity gets true here regardless of camera or position.
     */
    @Override
    public boolean method_4068(TrebuchetsEntity livingEntity, class_4604 camera, double camX, double camY, double camZ) {
        return true; // Bypass culling completely
    }
}
