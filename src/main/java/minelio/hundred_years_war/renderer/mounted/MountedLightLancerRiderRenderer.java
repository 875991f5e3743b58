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

import minelio.hundred_years_war.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;

/**
 * 轻型骑兵渲染器
 * 使用MountedLancerRiderModel
 */
@Environment(EnvType.CLIENT)
public class MountedLightLancerRiderRenderer
        extends class_927<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> {

    /**
     * Shadow radius 0.5. Layers draw in the order they are added, so the faction tint goes over
     * the armour and under the held item and the charging-item layer.
     */
    public MountedLightLancerRiderRenderer(class_5617.class_5618 context) {
        super(context, new MountedLancerRiderModel<>(context.method_32167(MountedLancerRiderModel.LAYER_LOCATION)), 0.5F);

        // 添加盔甲层
        this.method_4046(new class_970(this,
                new class_8136(context.method_32167(class_5602.field_27579)),
                new class_8136(context.method_32167(class_5602.field_27580)),
                context.method_48481()));

        // 添加阵营着色层
        this.method_4046(new FactionTintLayer<>(this));

        // 添加手持物品层
        this.method_4046(new class_989(this, context.method_43338()));

        // 添加冲锋时手持物品渲染层
        this.method_4046(new MountedLightLancerChargingItemInHandLayer(this, context.method_43338()));
    }

    /**
     * The texture is picked from the entity's current skin index, so riders sharing this renderer
     * can look different.
     */
    @Override
    @NotNull
    public class_2960 method_3931(MountedLightLancerRiderEntity entity) {
        // The index goes straight into the file name; for example, index 3 gives
        // textures/entity/npc/npc3.png, and that file must exist.
        int skinIndex = entity.getCurrentSkinIndex();
        return new class_2960("hundred_years_war", "textures/entity/npc/npc" + skinIndex + ".png");
    }
}
