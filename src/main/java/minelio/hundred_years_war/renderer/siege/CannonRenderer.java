/*
 * Client-only renderer for the cannon: a single CannonModel baked from its layer, one texture for
 * every cannon and a FactionTintLayer added to it. Unlike the other siege renderers here, it keeps
 * the inherited method_4072 unchanged, with no state-based model swap and no poseStack call.
 */
package minelio.hundred_years_war.renderer.siege;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_5617;
import net.minecraft.class_927;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.siege.CannonEntity;
import minelio.hundred_years_war.models.siege.CannonModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

@Environment(EnvType.CLIENT)
public class CannonRenderer extends class_927<CannonEntity, CannonModel> {

    public CannonRenderer(class_5617.class_5618 context) {
        super(context, new CannonModel(context.method_32167(CannonModel.LAYER_LOCATION)), 0.5f);
        this.method_4046(new FactionTintLayer<>(this));
    }

    @Override
    public @NotNull class_2960 method_3931(CannonEntity entity) {
        return new class_2960("hundred_years_war", "textures/entity/cannon.png");
    }
}
