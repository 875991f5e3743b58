/*
 * Makes spell projectiles unable to hit a target their owner should not damage, by forcing
 * canHitEntity to return false at its start.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Because the mixin sits on the base Projectile class it runs for every projectile, so the
 * class-name prefix test narrows it at run time; the plugin applies it only when
 * ironsSpellbooksLoaded is true.
 */
@Mixin(Projectile.class)
public abstract class IronsProjectileFriendlyFireMixin {
    private static final String IRONS_SPELL_ENTITY_PREFIX =
            "io.redspace.ironsspellbooks.entity.spells.";

    @Inject(method = "canHitEntity(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void hyw$ignoreIronsFriendlyTargets(Entity target, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Only spell projectiles from Iron's Spellbooks are affected.
        if (!self.getClass().getName().startsWith(IRONS_SPELL_ENTITY_PREFIX)) {
            return;
        }
        if (self instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            // Projectiles with no owner keep the original result, and setting the return value
            // cancels the rest of canHitEntity.
            if (owner != null && ServerRelationHelper.shouldCancelFriendlyDamage(owner, target)) {
                cir.setReturnValue(false);
            }
            return;
        }
    }
}
