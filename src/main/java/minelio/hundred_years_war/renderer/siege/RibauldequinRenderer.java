package minelio.hundred_years_war.renderer.siege;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_927;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.siege.RibauldequinEntity;
import minelio.hundred_years_war.models.siege.RibauldequinModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

/**
 * A single model and texture are used for every state.
 */
@Environment(EnvType.CLIENT)
public class RibauldequinRenderer extends class_927<RibauldequinEntity, RibauldequinModel> {

    public RibauldequinRenderer(class_5617.class_5618 context) {
        super(context, new RibauldequinModel(context.method_32167(RibauldequinModel.LAYER_LOCATION)), 0.5f);
        this.method_4046(new FactionTintLayer<>(this));

    }

    @Override
    public @NotNull class_2960 method_3931(RibauldequinEntity entity) {
        return new class_2960("hundred_years_war", "textures/entity/ribauldequin.png");
    }

    @Override
    public void method_4072(RibauldequinEntity entity, float entityYaw, float partialTicks, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // The scale is wrapped in method_22903/method_22909 so only this entity is affected.
        // Anything drawn with poseStack afterwards sees it unchanged.
        poseStack.method_22903();
        // 0.7 applies on every axis, so a model 2 blocks wide is drawn 1.4 blocks wide.
        poseStack.method_22905(0.7f, 0.7f, 0.7f);
        super.method_4072(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.method_22909();
    }
}
