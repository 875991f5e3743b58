/*
 * Draws BaseCombatEntity mobs on the client with HywHorseModel, enlarged by 1.1 on every axis
 * before the parent transform runs. The texture comes from a fixed class_5149-to-path map, looked
 * up with the entity's skin index wrapped over the enum's constants. The constructor adds an armor
 * layer and then a faction tint layer on top of the base model. Both overridden checks defer to
 * the parent's method_4071 after a cast to class_1308.
 */
package minelio.hundred_years_war.renderer;

import com.google.common.collect.Maps;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5149;
import net.minecraft.class_5617;
import net.minecraft.class_927;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.models.HywHorseModel;
import minelio.hundred_years_war.renderer.layers.FactionTintLayer;
import minelio.hundred_years_war.renderer.layers.HywHorseArmorLayer;

@Environment(EnvType.CLIENT)
public class HywHorseRenderer extends class_927<BaseCombatEntity, HywHorseModel> {
    /**
     * The lambda fills the EnumMap once, when the class loads, with seven horse texture paths, and
     * method_3931 reads it on every texture lookup.
     */
    private static final Map<class_5149, class_2960> LOCATION_BY_VARIANT = class_156.method_654(Maps.newEnumMap(class_5149.class), (enumMap) -> {
        enumMap.put(class_5149.field_23816, new class_2960("textures/entity/horse/horse_white.png"));
        enumMap.put(class_5149.field_23817, new class_2960("textures/entity/horse/horse_creamy.png"));
        enumMap.put(class_5149.field_23818, new class_2960("textures/entity/horse/horse_chestnut.png"));
        enumMap.put(class_5149.field_23819, new class_2960("textures/entity/horse/horse_brown.png"));
        enumMap.put(class_5149.field_23820, new class_2960("textures/entity/horse/horse_black.png"));
        enumMap.put(class_5149.field_23821, new class_2960("textures/entity/horse/horse_gray.png"));
        enumMap.put(class_5149.field_23822, new class_2960("textures/entity/horse/horse_darkbrown.png"));
    });
    private final float scale = 1.1F;

    public HywHorseRenderer(class_5617.class_5618 context) {
        super(context, new HywHorseModel(context.method_32167(HywHorseModel.LAYER_LOCATION)), 0.75F);
        this.method_4046(new HywHorseArmorLayer(this, context.method_32170()));
        this.method_4046(new FactionTintLayer<>(this));
    }

    protected void method_4042(BaseCombatEntity horse, class_4587 poseStack, float partialTickTime) {
        // Because the scale is applied first, every transform the parent adds afterwards happens
        // inside the 1.1 scale.
        poseStack.method_22905(this.scale, this.scale, this.scale);
        super.method_4042(horse, poseStack, partialTickTime);
    }

    public class_2960 method_3931(BaseCombatEntity entity) {
        int skinIndex = entity.getCurrentSkinIndex();
        class_5149[] variants = class_5149.values();
        // The modulo wraps large skin indices: with seven constants, index 9 picks 9 % 7 = 2. A
        // negative index would leave a negative remainder, so the skin index must be zero or more.
        class_5149 variant = variants[skinIndex % variants.length];
        return LOCATION_BY_VARIANT.get(variant);
    }

    /**
     * This method and method_3921 both cast without a check, so they must only receive class_1308
     * instances.
     */
    protected boolean method_4055(class_1309 livingEntity) {
        return super.method_4071((class_1308)livingEntity);
    }

    protected boolean method_3921(class_1297 entity) {
        return super.method_4071((class_1308)entity);
    }
}
