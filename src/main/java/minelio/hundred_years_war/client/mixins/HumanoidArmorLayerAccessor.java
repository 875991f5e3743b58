package minelio.hundred_years_war.client.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Client-only Mixin invoker interface; calls to this interface are routed to the target class's
 * setPartVisibility, so the target must define that method.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_970.class)
public interface HumanoidArmorLayerAccessor<T extends class_1309, M extends class_572<T>, A extends net.minecraft.class_572<T>> {
    /**
     * Name must match the target method; parameter types and order must match its signature or
     * mixin application fails.
     */
    @Invoker("setPartVisibility")
    void invokeSetPartVisibility(A model, class_1304 slot);
}
