/*
 * Client-only renderer for the culverin with one CulverinModel, a fixed texture and a
 * FactionTintLayer. Its method_4072 wraps the inherited call between method_22903 and method_22909
 * and passes 0.75 to method_22905 in between, the same shape as the push, scale, render and pop in
 * RibauldequinRenderer.
 */
package minelio.hundred_years_war.renderer.siege;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_927;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.siege.CulverinEntity;
import minelio.hundred_years_war.models.siege.CulverinModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

@Environment(EnvType.CLIENT)
public class CulverinRenderer extends class_927<CulverinEntity, CulverinModel> {
    public CulverinRenderer(class_5617.class_5618 context) {
        super(context, new CulverinModel(context.method_32167(CulverinModel.LAYER_LOCATION)), 0.5f);
        this.method_4046(new FactionTintLayer<>(this));
    }

    @Override
    public @NotNull class_2960 method_3931(CulverinEntity entity) {
        return new class_2960("hundred_years_war", "textures/entity/culverin.png");
    }

    @Override
    public void method_4072(CulverinEntity entity, float entityYaw, float partialTicks, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // The single value is passed as all three arguments of method_22905.
        float scale = 0.75f;
        poseStack.method_22903();
        poseStack.method_22905(scale, scale, scale);
        super.method_4072(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        // Must follow super.method_4072 and pair with method_22903 at the top; dropping either
        // leaves poseStack altered for whatever is drawn next.
        poseStack.method_22909();
    }
}
