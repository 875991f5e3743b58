/*
 * Extends how far the client picks targets while the local player holds a PikeItem in the main
 * hand, by changing two values the pick method uses.
 */
package minelio.hundred_years_war.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_636;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

import minelio.hundred_years_war.item.PikeItem;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public class GameRendererPickMixin {
    @Shadow @Final private class_310 field_4015;

    /**
     * Replaces the game mode's pick range with the pike's attack reach. With no local player, or
     * with any other item in the main hand, the original range is kept.
     */
    @Redirect(method = "pick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;getPickRange()F"))
    private float redirectGetPickRange(class_636 instance) {
        float original = instance.method_2904();
        if (field_4015.field_1724 == null) {
            return original;
        }

        // 手持长枪时使用其攻击距离
        class_1657 player = field_4015.field_1724;
        class_1799 mainHandItem = player.method_6047();
        if (mainHandItem.method_7909() instanceof PikeItem pike) {
            return pike.getAttackReach();
        }
        return original;
    }

    /**
     * Also swaps the double constant 3.0 in pick for the pike's reach, so a check there that
     * compares against the literal 3.0 uses the same reach as the redirected range above. It falls
     * back to 3.0 under the same conditions.
     */
    @ModifyConstant(method = "pick", constant = @Constant(doubleValue = 3.0))
    private double modifyDistanceCheck(double originalValue) {
        if (field_4015.field_1724 == null) {
            return originalValue;
        }

        // 手持长枪时使用其攻击距离
        class_1657 player = field_4015.field_1724;
        class_1799 mainHandItem = player.method_6047();
        if (mainHandItem.method_7909() instanceof PikeItem pike) {
            return pike.getAttackReach();
        }
        return originalValue;
    }
}
