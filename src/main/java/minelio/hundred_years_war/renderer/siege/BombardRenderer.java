/*
 * Client-only renderer for the bombard that shows one of two models depending on the entity's
 * state. Both models are baked in the constructor, and method_3931 and method_4072 apply the same
 * PACKED/ASSEMBLING test. The first picks the texture and the second the model, so the cart
 * texture goes with the cart model and every other state uses the deployed bombard.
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

import minelio.hundred_years_war.entity.entities.siege.BombardEntity;
import minelio.hundred_years_war.models.siege.BombardCartModel;
import minelio.hundred_years_war.models.siege.BombardModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

@Environment(EnvType.CLIENT)
public class BombardRenderer extends class_927<BombardEntity, class_5597<BombardEntity>> {
    /**
     * A second BombardModel baked from the same layer as the one given to super; once method_4072
     * has run, field_4737 holds either this or bombardCartModel.
     */
    private final BombardModel bombardModel;
    private final BombardCartModel bombardCartModel;
    public BombardRenderer(class_5617.class_5618 context) {
        super(context, new BombardModel(context.method_32167(BombardModel.LAYER_LOCATION)), 0.5f);
        this.bombardModel = new BombardModel(context.method_32167(BombardModel.LAYER_LOCATION));
        this.bombardCartModel = new BombardCartModel(context.method_32167(BombardCartModel.LAYER_LOCATION));
        this.method_4046(new FactionTintLayer<>(this));
    }

    @Override
    public @NotNull class_2960 method_3931(BombardEntity entity) {
        // This test must match the one in method_4072, or the cart texture would be drawn onto the
        // bombard model or the other way round.
        if(entity.getCurrentState() == BombardEntity.BombardState.PACKED
                || entity.getCurrentState() == BombardEntity.BombardState.ASSEMBLING){
            return new class_2960("hundred_years_war", "textures/entity/bombard_cart.png");
        }else {
            return new class_2960("hundred_years_war", "textures/entity/bombard.png");
        }
    }

    @Override
    public void method_4072(BombardEntity entity, float entityYaw, float partialTicks, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        if(entity.getCurrentState() == BombardEntity.BombardState.PACKED
                || entity.getCurrentState() == BombardEntity.BombardState.ASSEMBLING){
            // Reassigned on every call, so a state change takes effect the next time method_4072
            // runs, with no extra bookkeeping.
            this.field_4737 = this.bombardCartModel;
        }else {
            this.field_4737 = this.bombardModel;
        }
        // Unlike the other multi-model renderers, nothing is done to poseStack before delegating.
        super.method_4072(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }
}
