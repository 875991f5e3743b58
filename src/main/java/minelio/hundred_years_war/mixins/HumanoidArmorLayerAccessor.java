/*
 * Lets code outside class_970 call its setPartVisibility method with an armor model and a
 * class_1304 slot. The type parameters mirror the layer's own, so the model argument type-checks.
 */
package minelio.hundred_years_war.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_970.class)
public interface HumanoidArmorLayerAccessor<T extends class_1309, M extends class_572<T>, A extends class_572<T>> {
    @Invoker("setPartVisibility")
    void invokeSetPartVisibility(A armorModel, class_1304 slot);
}
