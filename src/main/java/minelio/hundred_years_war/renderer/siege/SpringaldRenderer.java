package minelio.hundred_years_war.renderer.siege;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_927;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.siege.SpringaldEntity;
import minelio.hundred_years_war.models.siege.SpringaldModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

@Environment(EnvType.CLIENT)
public class SpringaldRenderer extends class_927<SpringaldEntity, SpringaldModel> {

    public SpringaldRenderer(class_5617.class_5618 context) {
        super(context, new SpringaldModel(context.method_32167(SpringaldModel.LAYER_LOCATION)), 0.5f);
        this.method_4046(new FactionTintLayer<>(this));
    }

    /**
     * One texture is used for every springald, whatever its state.
     */
    @Override
    public @NotNull class_2960 method_3931(SpringaldEntity entity) {
        return new class_2960("hundred_years_war", "textures/entity/springald.png");
    }

    @Override
    public void method_4072(SpringaldEntity entity, float entityYaw, float partialTicks, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // method_22903 here and method_22909 after super.method_4072 confine the scale to this
        // springald.
        poseStack.method_22903();
        // 0.6 applies on every axis, so a model 2 blocks tall is drawn 1.2 blocks tall. This is
        // the smallest scale among these siege renderers.
        poseStack.method_22905(0.6f, 0.6f, 0.6f);
        super.method_4072(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.method_22909();
    }
}
