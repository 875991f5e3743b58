/*
 * Exposes the armor layer's setPartVisibility so callers can invoke it by casting a
 * HumanoidArmorLayer instance to this interface.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> {
    /**
     * Mixin generates this body to call the target's setPartVisibility with the same model and
     * slot.
     */
    @Invoker("setPartVisibility")
    void invokeSetPartVisibility(A model, EquipmentSlot slot);
}
