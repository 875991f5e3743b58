/*
 * Both Better Combat client packet handlers are hooked at their start, and the mob id is looked up
 * in the current client level; if it resolves to a BaseCombatEntity, the handler is cancelled
 * before it runs.
 */
package minelio.hundred_years_war.client.mixins;

import net.bettercombat.logic.AnimatedHand;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * 拦截 Better Combat 对我们实体的客户端动画/连击包。
 * 只取消针对 BaseCombatEntity 的覆盖，确保其它实体仍保持原有表现。
 */
@Pseudo
@Mixin(targets = "me.Thelnfamous1.bettermobcombat.network.BMCClientNetworkHandler", remap = false)
public abstract class BetterMobCombatClientBaseCombatEntityMixin {

    @Inject(method = "handleAttackAnimation", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void hyw$ignoreExternalAttackAnimation(int mobId, String animationName, float length, AnimatedHand animatedHand, float upswing, CallbackInfo ci) {
        if (hyw$isBaseCombatEntity(mobId)) {
            // Cancelling at HEAD skips the whole handler body.
            ci.cancel();
        }
    }

    @Inject(method = "handleComboSync", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void hyw$ignoreExternalComboSync(int mobId, int comboCount, CallbackInfo ci) {
        if (hyw$isBaseCombatEntity(mobId)) {
            ci.cancel();
        }
    }

    private static boolean hyw$isBaseCombatEntity(int entityId) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client level loaded the id can't be resolved, so the packet is handled normally.
        if (minecraft.level == null) {
            return false;
        }

        Entity entity = minecraft.level.getEntity(entityId);
        // An unknown id gives null, and instanceof on null is false, so such packets also pass
        // through.
        return entity instanceof BaseCombatEntity;
    }
}
