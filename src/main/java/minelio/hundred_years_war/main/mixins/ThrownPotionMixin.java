/*
 * Replaces the splash of an instant-health potion thrown by a PriestEntity. Living entities within
 * four blocks that the priest accepts as valid targets are healed by the priest's ranged attack
 * damage attribute. The vanilla splash is then cancelled. Potions from any other thrower, or
 * without instant health, fall through to vanilla handling.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.PriestEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;

@Mixin(ThrownPotion.class)
public class ThrownPotionMixin {
    private static final double SPLASH_RANGE = 4.0;
    private static final double SPLASH_RANGE_SQ = SPLASH_RANGE * SPLASH_RANGE;

    @Inject(method = "applySplash(Ljava/lang/Iterable;Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void onApplySplash(Iterable<MobEffectInstance> effects, Entity target, CallbackInfo ci) {
        ThrownPotion potion = (ThrownPotion)(Object)this;
        Entity owner = potion.getOwner();
        // Returning before cancelling leaves vanilla splash behaviour in place.
        if (!(owner instanceof PriestEntity priest)) return;

        boolean hasHeal = false;
        for (MobEffectInstance effect : effects) {
            if (effect.getEffect() == MobEffects.HEAL) {
                hasHeal = true;
                break;
            }
        }
        if (!hasHeal) return;

        // The box is only a coarse search, 4 blocks wide each way and 2 high; the squared-distance
        // check below then trims it to a sphere.
        AABB effectiveBox = potion.getBoundingBox().inflate(SPLASH_RANGE, 2.0, SPLASH_RANGE);
        List<LivingEntity> entities = potion.level().getEntitiesOfClass(LivingEntity.class, effectiveBox);

        for (LivingEntity entity : entities) {
            if (!entity.isAffectedByPotions()) continue;
            double distSq = entity.distanceToSqr(potion);
            // The check is strictly below 16, so an entity 3 blocks away (9) is healed and one
            // exactly 4 blocks away is not.
            if (distSq >= SPLASH_RANGE_SQ) continue;

            if (priest.isValidTarget(entity)) {
                // Every healed entity gets the same flat amount, not scaled by distance.
                // requireNonNull throws if the priest lacks this attribute.
                float heal = (float) Objects.requireNonNull(priest.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE)).getValue();
                entity.heal(heal);
            }
        }

        // Cancelling here also skips every other effect in the potion, so nothing besides this
        // healing is applied.
        ci.cancel();
    }
}
