/*
 * Client-only renderer for the great bombard. Like BombardRenderer, it shows a cart model and
 * texture while the entity is PACKED or ASSEMBLING, and the deployed ones in every other state.
 * Here method_4072 also passes a per-model factor to method_22905 inside a
 * method_22903/method_22909 pair: 1.75 for the cart and 2 for the deployed bombard. method_4068 is
 * overridden to return true.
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

import minelio.hundred_years_war.entity.entities.siege.GreatBombardEntity;
import minelio.hundred_years_war.models.siege.GreatBombardCartModel;
import minelio.hundred_years_war.models.siege.GreatBombardModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

@Environment(EnvType.CLIENT)
public class GreatBombardRenderer extends class_927<GreatBombardEntity, class_5597<GreatBombardEntity>> {
    /**
     * Baked from the same layer as the model passed to super; after the first method_4072 call,
     * field_4737 holds this or bombardCartModel.
     */
    private final GreatBombardModel bombardModel;
    private final GreatBombardCartModel bombardCartModel;

    public GreatBombardRenderer(class_5617.class_5618 context) {
        super(context, new GreatBombardModel(context.method_32167(GreatBombardModel.LAYER_LOCATION)), 0.5f);
        this.bombardModel = new GreatBombardModel(context.method_32167(GreatBombardModel.LAYER_LOCATION));
        this.bombardCartModel = new GreatBombardCartModel(context.method_32167(GreatBombardCartModel.LAYER_LOCATION));
        this.method_4046(new FactionTintLayer<>(this));
    }

    @Override
    public @NotNull class_2960 method_3931(GreatBombardEntity entity) {
        // Must stay the same test as in method_4072 so the texture and the model belong to the
        // same form.
        if (entity.getCurrentState() == GreatBombardEntity.BombardState.PACKED
                || entity.getCurrentState() == GreatBombardEntity.BombardState.ASSEMBLING) {
            return new class_2960("hundred_years_war", "textures/entity/great_bombard_cart.png");
        } else {
            return new class_2960("hundred_years_war", "textures/entity/great_bombard.png");
        }
    }

    @Override
    public void method_4072(GreatBombardEntity entity, float entityYaw, float partialTicks, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // Opened before the branch so the factor chosen in either branch falls between this call
        // and method_22909.
        poseStack.method_22903();
        if (entity.getCurrentState() == GreatBombardEntity.BombardState.PACKED
                || entity.getCurrentState() == GreatBombardEntity.BombardState.ASSEMBLING) {
            this.field_4737 = this.bombardCartModel;
            // The cart gets a smaller factor than the deployed form's 2.
            poseStack.method_22905(1.75f, 1.75f, 1.75f);
        } else {
            this.field_4737 = this.bombardModel;
            poseStack.method_22905(2f, 2f, 2f);
        }
        super.method_4072(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.method_22909();
    }

    /**
     * Ignores the entity, the camera and all three coordinates; the answer is always true.
     */
    @Override
    public boolean method_4068(GreatBombardEntity livingEntity, class_4604 camera, double camX, double camY, double camZ) {
        return true; // Bypass culling completely
    }
}
