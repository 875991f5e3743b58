package minelio.hundred_years_war.renderer.mounted;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_8136;
import net.minecraft.class_927;
import net.minecraft.class_970;
import net.minecraft.class_989;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

/**
 * Rider renderer layers, in order: armor, faction tint, the standard held-item layer, then the
 * charge-weapon pose layer.
 */
@Environment(EnvType.CLIENT)
public class MountedLancerRiderRenderer extends class_927<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> {
  public MountedLancerRiderRenderer(class_5617.class_5618 context) {
    super(
        context,
        new MountedLancerRiderModel<>(
            context.method_32167(MountedLancerRiderModel.LAYER_LOCATION)
        ),
        0.5F
    );

    this.method_4046(
        new class_970<>(
            this,
            new class_8136(context.method_32167(class_5602.field_27579)),
            new class_8136(context.method_32167(class_5602.field_27580)),
            context.method_48481()
        )
    );

    this.method_4046(new FactionTintLayer<>(this));

    // This standard layer and the charge layer both draw hand items, so a charge weapon may be
    // drawn by each of them.
    this.method_4046(new class_989<>(this,context.method_43338()));

    this.method_4046(new MountedLancerChargingItemInHandLayer(this,context.method_43338()));
  }

  @Override
  @NotNull
  public class_2960 method_3931(MountedLancerRiderEntity entity) {
    // The texture path follows the skin index, so an index of 3 resolves to
    // textures/entity/npc/npc3.png, and an index with no such file will have no texture.
    int skinIndex = entity.getCurrentSkinIndex();
    return new class_2960("hundred_years_war", "textures/entity/npc/npc" + skinIndex + ".png");
  }
}
