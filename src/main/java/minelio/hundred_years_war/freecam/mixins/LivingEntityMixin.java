/*
 * Hooks living-entity methods on the client for three jobs. It overrides movement speed for the
 * free-camera entity in creative flight, schedules Freecam to turn off when the local player loses
 * health, and purges a dying or removed entity from SelectionHandler's selection, target and
 * patrol collections. The die and remove hooks run the same cleanup, so an entity that passes
 * through both is purged twice; removing an absent map key or target is a no-op.
 */
package minelio.hundred_years_war.freecam.mixins;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.ClientModConfig;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.freecam.selection.TargetInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class LivingEntityMixin {
    @Shadow
    public abstract float method_6032();

    @Inject(method = "getFrictionInfluencedSpeed", at = @At("HEAD"), cancellable = true)
    private void onGetMovementSpeed(CallbackInfoReturnable<Float> cir) {
        // Applies only when this entity is the free camera. For example, a horizontalSpeed of 10
        // gives 1.0, or 2.0 when the camera's method_5624 returns true.
        if (Freecam.isEnabled() && ClientModConfig.INSTANCE.movement.flightMode.equals(ClientModConfig.FlightMode.CREATIVE) && equals(Freecam.getFreeCamera()))
            cir.setReturnValue(
                (float) (ClientModConfig.INSTANCE.movement.horizontalSpeed / 10.0) *
                    (Freecam.getFreeCamera().method_5624() ? 2 : 1));
    }

    @Inject(method = "setHealth", at = @At("HEAD"))
    private void onSetHealth(float health, CallbackInfo ci) {
        // Fires only for the local player, only while method_7337 is false, and only when the new
        // health is below the current method_6032 value, so healing or an equal value does
        // nothing. Disabling is deferred to the next tick instead of happening inside setHealth.
        if (Freecam.isEnabled() && ClientModConfig.INSTANCE.utility.disableOnDamage && equals(Freecam.MC.field_1724) && !Freecam.MC.field_1724.method_7337() && method_6032() > health)
            Freecam.disableNextTick();
    }

    // 处理实体死亡时从选择列表中移除的逻辑
    @Inject(method = "die", at = @At("HEAD"))
    private void onDie(CallbackInfo ci) {
        // FabricLoader reports the physical side, so this returns early on a dedicated server. On
        // a client install it runs for every living entity that reaches die.
        if (!isClient()) return;
        
        // 当前实体死亡时，从所有选择系统中移除
        class_1297 deadEntity = (class_1297) (Object) this;
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        
        // 1. 从选择的实体列表中移除
        selectionHandler.getSelectedEntities().remove(deadEntity);
        
        // 2. 从综合目标映射中移除（作为主实体和目标）
        selectionHandler.getCombinedTargetMap().remove(deadEntity);
        // The entity is removed as a key first, then stripped as a target from each remaining set.
        // Iterators of CopyOnWriteArraySet work on snapshots, so readers iterating at the same
        // time get no ConcurrentModificationException.
        Map<class_1297, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = selectionHandler.getCombinedTargetMap();
        for (Map.Entry<class_1297, CopyOnWriteArraySet<TargetInfo>> entry : combinedTargetMap.entrySet()) {
            CopyOnWriteArraySet<TargetInfo> targetInfos = entry.getValue();
            targetInfos.removeIf(targetInfo -> deadEntity.equals(targetInfo.getHywTarget()));
        }
        
        // 3. 从巡逻系统中移除
        selectionHandler.getPatrolPointsMap().remove(deadEntity);
    }

    // 处理实体被移除时从选择列表中移除的逻辑
    @Inject(method = "remove", at = @At("HEAD"))
    private void onRemove(class_1297.class_5529 reason, CallbackInfo ci) {
        // Same cleanup as onDie, so entities that leave without dying are purged too.
        if (!isClient()) return;
        
        // 当前实体被移除时，从所有选择系统中移除
        class_1297 removedEntity = (class_1297) (Object) this;
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        
        // 1. 从选择的实体列表中移除
        selectionHandler.getSelectedEntities().remove(removedEntity);
        
        // 2. 从综合目标映射中移除（作为主实体和目标）
        selectionHandler.getCombinedTargetMap().remove(removedEntity);
        Map<class_1297, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = selectionHandler.getCombinedTargetMap();
        for (Map.Entry<class_1297, CopyOnWriteArraySet<TargetInfo>> entry : combinedTargetMap.entrySet()) {
            CopyOnWriteArraySet<TargetInfo> targetInfos = entry.getValue();
            targetInfos.removeIf(targetInfo -> removedEntity.equals(targetInfo.getHywTarget()));
        }
        
        // 3. 从巡逻系统中移除
        selectionHandler.getPatrolPointsMap().remove(removedEntity);
    }

    @Unique
    private boolean isClient() {
        return EnvType.CLIENT.equals(FabricLoader.getInstance().getEnvironmentType());
    }
}
