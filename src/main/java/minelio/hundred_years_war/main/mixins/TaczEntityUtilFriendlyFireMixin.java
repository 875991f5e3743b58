/*
 * Filters TaCZ bullet hit tests so bullets pass through protected or friendly entities.
 * getHitResult is cancelled with null for a blacklist-protected pair whatever the owner is. For
 * bullets owned by a BaseCombatEntity, players, BaseCombatEntity units, tame animals and horses
 * carrying such riders are also skipped unless the owner's relation to them is enemy or neutral.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Pseudo
@Mixin(
        targets = "com/tacz/guns/util/EntityUtil",
        remap = false
)
public class TaczEntityUtilFriendlyFireMixin {

    @Inject(
            method = "getHitResult(Lnet/minecraft/world/entity/projectile/Projectile;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Lcom/tacz/guns/entity/EntityKineticBullet$EntityResult;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void hyw$ignoreFriendlyTargets(
            Projectile bulletEntity,
            Entity entity,
            Vec3 startVec,
            Vec3 endVec,
            CallbackInfoReturnable<Object> cir
    ) {
        // Returning null replaces the hit result for this entity; a bullet with no owner skips the
        // blacklist check.
        Entity owner = bulletEntity.getOwner();
        if (owner != null && ServerRelationHelper.isTargetBlacklistProtectedPair(owner, entity)) {
            cir.setReturnValue(null);
            return;
        }
        // The friendly-fire filtering below applies only to BaseCombatEntity shooters; other
        // shooters keep TaCZ's own result apart from the blacklist check.
        if (!(owner instanceof BaseCombatEntity)) {
            return;
        }

        if (hyw$shouldIgnoreFriendlyHit(owner, entity)) {
            cir.setReturnValue(null);
        }
    }

    private static boolean hyw$shouldIgnoreFriendlyHit(Entity owner, Entity entity) {
        if (entity == null) {
            return false;
        }
        // A tame animal is spared only when it is neither enemy nor neutral to the owner; untamed
        // animals reach the final type check and are hit.
        if (entity instanceof TamableAnimal tamable && tamable.isTame()) {
            return !ServerRelationHelper.isEnemyRelation(owner, tamable)
                    && !ServerRelationHelper.isNeutralRelation(owner, tamable);
        }
        if (entity instanceof AbstractHorse horse) {
            // One friendly player or BaseCombatEntity rider is enough to spare the horse, so a
            // horse carrying both an enemy and an ally is not hit. Other riders are ignored, and
            // with no friendly rider the horse fails the type check below and is hit.
            for (Entity passenger : horse.getPassengers()) {
                if (!(passenger instanceof BaseCombatEntity) && !(passenger instanceof Player)) {
                    continue;
                }
                if (!ServerRelationHelper.isEnemyRelation(owner, passenger)
                        && !ServerRelationHelper.isNeutralRelation(owner, passenger)) {
                    return true;
                }
            }
        }
        // Any other entity type, for example a zombie, is always hit.
        if (!(entity instanceof BaseCombatEntity) && !(entity instanceof Player)) {
            return false;
        }
        return !ServerRelationHelper.isEnemyRelation(owner, entity)
                && !ServerRelationHelper.isNeutralRelation(owner, entity);
    }
}
