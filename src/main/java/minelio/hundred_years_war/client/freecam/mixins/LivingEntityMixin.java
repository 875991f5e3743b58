/*
 * Hooks LivingEntity to support freecam and entity selection. In creative flight mode, the free
 * camera's movement speed is replaced by a configured value. A drop in the local player's health
 * can turn freecam off on the next tick. A living entity that dies or is removed on the client is
 * purged from SelectionHandler's selected set, the target map and the patrol point map.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.selection.TargetInfo;

@SuppressWarnings("unused")
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
    @Shadow
    public abstract float getHealth();

    /**
     * Runs at the head and replaces the vanilla speed with a set return value, but only while
     * freecam is on, the flight mode is CREATIVE and this entity is the free camera itself.
     */
    @Inject(method = "getFrictionInfluencedSpeed(F)F", at = @At("HEAD"), cancellable = true)
    private void onGetMovementSpeed(CallbackInfoReturnable<Float> cir) {
        if (Freecam.isEnabled() && HywFreecamConfig.INSTANCE.movement.flightMode.equals(HywFreecamConfig.FlightMode.CREATIVE) && this.equals(Freecam.getFreeCamera())) {
            // A horizontalSpeed of 10 gives 1.0, which doubles to 2.0 while the camera is
            // sprinting.
            cir.setReturnValue((float) (HywFreecamConfig.INSTANCE.movement.horizontalSpeed / 10.0) * (Freecam.getFreeCamera().isSprinting() ? 2 : 1));
        }
    }

    @Inject(method = "setHealth(F)V", at = @At("HEAD"))
    private void onSetHealth(float health, CallbackInfo ci) {
        if (Freecam.isEnabled() && HywFreecamConfig.INSTANCE.utility.disableOnDamage && this.equals(Freecam.MC.player) && !Freecam.MC.player.isCreative()) {
            // At HEAD, getHealth still holds the old value, so only a decrease triggers this: 20
            // to 18 disables freecam, while 18 to 20 does not.
            if (this.getHealth() > health) {
                Freecam.disableNextTick();
            }
        }
    }

    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", at = @At("HEAD"))
    private void onDie(CallbackInfo ci) {
        // Selection state is cleared only when running on the client distribution.
        if (!this.isClient()) {
            return;
        }
        Entity deadEntity = (Entity) (Object) this;
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        selectionHandler.getSelectedEntities().remove(deadEntity);
        // The entity first loses its own key in the target map, then the loop strips it from every
        // remaining target set so no entry still points at it.
        selectionHandler.getCombinedTargetMap().remove(deadEntity);
        Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = selectionHandler.getCombinedTargetMap();
        for (var entry : combinedTargetMap.entrySet()) {
            final var targetInfos = entry.getValue();
            targetInfos.removeIf(targetInfo -> deadEntity.equals(targetInfo.getHywTarget()));
        }
        selectionHandler.getPatrolPointsMap().remove(deadEntity);
    }

    @Inject(method = "remove(Lnet/minecraft/world/entity/Entity$RemovalReason;)V", at = @At("HEAD"))
    private void onRemove(Entity.RemovalReason reason, CallbackInfo ci) {
        if (!this.isClient()) {
            return;
        }
        Entity removedEntity = (Entity) (Object) this;
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        selectionHandler.getSelectedEntities().remove(removedEntity);
        selectionHandler.getCombinedTargetMap().remove(removedEntity);
        Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = selectionHandler.getCombinedTargetMap();
        for (var entry : combinedTargetMap.entrySet()) {
            final var targetInfos = entry.getValue();
            targetInfos.removeIf(targetInfo -> removedEntity.equals(targetInfo.getHywTarget()));
        }
        selectionHandler.getPatrolPointsMap().remove(removedEntity);
    }

    @Unique
    private boolean isClient() {
        return FMLEnvironment.dist == Dist.CLIENT;
    }
}
