/*
 * Hooks LivingEntity.hurt and tick to add relation-aware damage rules and knockback-immunity
 * state. Before hurt runs, the damage argument is rescaled, relation-protected spell damage and
 * friendly damage are refused, and some attackers clear the victim's damage cooldown. On the
 * server, hits between neutral owners are counted until the victim's owner turns hostile, and
 * after a successful hurt, player combat alerts are raised. The two unique fields back
 * KnockbackImmunityTracker: the tick counter is set by the knockback mixin and counted down here
 * each tick, and the pending-sound flag is cleared at each hurt, set after knockback and read once
 * through the consume method.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.utils.HywDamageModifierHelper;
import minelio.hundred_years_war.main.utils.KnockbackImmunityTracker;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Mixin(LivingEntity.class)
public class LivingEntityHurtMixin implements KnockbackImmunityTracker {

    /**
     * Remaining knockback immunity ticks; only BaseCombatSupport entities count it down, and the
     * setter keeps it at zero or above.
     */
    @Unique
    private int hyw$knockbackImmunityTicks;
    /**
     * Cleared at the start of each hurt for BaseCombatSupport victims and set after a knockback
     * lands, so a true value reflects a knockback that happened since the latest hurt began.
     */
    @Unique
    private boolean hyw$pendingKnockbackHurtSound;

    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), cancellable = true)
    private void handleNeutralAttackRelation(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity victim = (LivingEntity) (Object) this;

        // Clearing before the hurt body runs lets any knockback inside this same hurt call set the
        // flag afresh.
        if (victim instanceof BaseCombatSupport) {
            hyw$setPendingKnockbackHurtSound(false);
        }

        // Returning false from hurt refuses the hit; this check runs on both sides but answers
        // false on the client itself.
        if (hyw$shouldCancelRelationProtectedIronsDamage(victim, source)) {
            cir.setReturnValue(false);
            return;
        }

        // Zeroing both timers lets this hit through even while the victim is still inside its
        // window from recent damage.
        if (shouldBypassDamageImmunity(victim, source)) {
            victim.invulnerableTime = 0;
            victim.hurtTime = 0;
        }

        // The relation lookups and hit counters below run on the server only.
        if (victim.level().isClientSide) return;

        // The attacker is resolved once and reused for the friendly-damage check and the owner
        // lookup below.
        Entity sourceEntity = hyw$getRelationAttackSource(source);
        if (ServerRelationHelper.shouldCancelFriendlyDamage(sourceEntity, victim)) {
            cir.setReturnValue(false);
            return;
        }

        //获取被攻击者主人
        UUID victimOwnerUUID = ServerRelationHelper.getRelationUUID(victim);
        // Victims without a relation owner take no part in neutral-hit counting.
        if (victimOwnerUUID == null) {
            return;
        }

        //获取攻击者主人
        UUID attackerOwnerUUID = ServerRelationHelper.getRelationUUID(sourceEntity);
        //校验：攻击者主人不为空 + 攻击者主人和被攻击者主人不相同 + 被攻击者主人对攻击者主人是中立关系
        if (attackerOwnerUUID != null &&
                !attackerOwnerUUID.equals(victimOwnerUUID) &&
                ServerRelationHelper.isNeutralRelationByUUID(victimOwnerUUID, attackerOwnerUUID)) {
            // recordDamage returns the running hit count for this attacker-owner to victim-owner
            // pair; pairs with the same owner or a non-neutral relation are never counted here.
            int damageCount = RelationSystem.recordDamage(
                    attackerOwnerUUID,
                    victimOwnerUUID
            );

            // 被3次攻击,变成仇敌
            if (damageCount >= 3) {
                // Example: the third counted hit gives a count of 3, so the victim's owner becomes
                // hostile toward the attacker's owner; because the test is >= 3, any later counted
                // hit sets HOSTILE again.
                RelationSystem.setRelation(
                        victimOwnerUUID,
                        attackerOwnerUUID,
                        RelationSystem.RelationType.HOSTILE
                );
                System.out.println("因多次受到攻击，" + victimOwnerUUID + " 现在对 "
                                + attackerOwnerUUID + " 是敌对关系");
            }
        }

    }

    /**
     * Runs after hurt returns; only hits that hurt reported as applied, and only on the server,
     * raise alerts.
     */
    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("RETURN"))
    private void hyw$sharePlayerCombatAlert(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity victim = (LivingEntity) (Object) this;
        if (cir.getReturnValueZ() && !victim.level().isClientSide) {
            if (victim instanceof Player player) {
                CombatAlertCoordinator.onPlayerHurt(player, source);
            }

            // The attacker != victim test keeps a player who damages themselves from also being
            // reported as dealing damage.
            if (HywDamageModifierHelper.getLivingAttackSource(source) instanceof Player attackerPlayer && attackerPlayer != victim) {
                CombatAlertCoordinator.onPlayerDamageDealt(attackerPlayer, victim);
            }
        }
    }

    /**
     * Counts down once per tick, at the start of tick, stopping at zero; other entity types leave
     * the counter untouched.
     */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void tickKnockbackImmunity(CallbackInfo ci) {
        if (!((Object) this instanceof BaseCombatSupport)) {
            return;
        }
        if (this.hyw$knockbackImmunityTicks > 0) {
            this.hyw$knockbackImmunityTicks--;
        }
    }

    /**
     * 全局伤害倍率修改器
     */
    @ModifyVariable(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), argsOnly = true)
    private float applyGlobalDamageMultiplier(float amount, DamageSource source) {
        // Rewrites the amount argument before hurt's body reads it. BaseCombatSupport victims keep
        // the raw amount; players get the outgoing modifiers without the global multiplier, every
        // other victim gets them with it.
        LivingEntity victim = (LivingEntity) (Object) this;
        if (victim instanceof BaseCombatSupport) {
            return amount;
        }

        boolean includeGlobalMultiplier = !(victim instanceof Player);
        return HywDamageModifierHelper.applyHywOutgoingDamageModifiers(amount, source, includeGlobalMultiplier);
    }

    /**
     * 允许无敌时间(invulnerableTime > 0)的情况下再次受到攻击
     * 检查攻击者和被攻击者是否符合穿透条件
     */
    private boolean shouldBypassDamageImmunity(LivingEntity victim, DamageSource source) {
        // 如果任何一方为空，不进行特殊处理
        if (victim == null || source == null) {
            return false;
        }

        // Bypass happens when getHywAttackSource resolves an attacker, or when a BaseCombatEntity
        // victim is hit by any resolved living attacker; a living attacker that getHywAttackSource
        // does not resolve bypasses only against a BaseCombatEntity victim.
        boolean attackerIsBaseCombat = isAttackerBaseCombat(source);
        boolean attackerIsLiving = isAttackerLiving(source);
        boolean victimIsBaseCombat = victim instanceof BaseCombatEntity;

        // 如果攻击者是实现了 BaseCombatEntity 则允许穿透
        // 或者如果被攻击者为 BaseCombatEntity 并且攻击者为生命体，则允许穿透
        return attackerIsBaseCombat || (victimIsBaseCombat && attackerIsLiving);
    }

    /**
     * 检查攻击者是否是实现了 BaseCombatEntity 的实体
     */
    private boolean isAttackerBaseCombat(DamageSource source) {
        // True whenever getHywAttackSource resolves any attacker for this source.
        return HywDamageModifierHelper.getHywAttackSource(source) != null;
    }

    /**
     * 检查攻击者是否是生命体（LivingEntity）
     */
    private boolean isAttackerLiving(DamageSource source) {
        // True whenever getLivingAttackSource resolves a living attacker for this source.
        return HywDamageModifierHelper.getLivingAttackSource(source) != null;
    }

    @Override
    public int hyw$getKnockbackImmunityTicks() {
        return this.hyw$knockbackImmunityTicks;
    }

    @Override
    public void hyw$setKnockbackImmunityTicks(int ticks) {
        // Negative inputs are clamped, so the countdown never starts below zero.
        this.hyw$knockbackImmunityTicks = Math.max(ticks, 0);
    }

    @Override
    public boolean hyw$consumePendingKnockbackHurtSound() {
        // Read-and-clear: each pending sound is reported once, and later calls return false until
        // it is set again.
        boolean pending = this.hyw$pendingKnockbackHurtSound;
        this.hyw$pendingKnockbackHurtSound = false;
        return pending;
    }

    @Override
    public void hyw$setPendingKnockbackHurtSound(boolean pending) {
        this.hyw$pendingKnockbackHurtSound = pending;
    }

    @Unique
    private boolean hyw$shouldCancelRelationProtectedIronsDamage(LivingEntity victim, DamageSource source) {
        // Only server-side spell-like damage is examined; any other source falls through to the
        // normal checks in hurt.
        if (victim == null || source == null || victim.level().isClientSide) {
            return false;
        }
        if (!HywDamageModifierHelper.isIronsSpellLikeDamage(source)) {
            return false;
        }

        Entity attacker = hyw$getRelationAttackSource(source);
        // With no resolved attacker, for example damage with no entity behind it, nothing is
        // cancelled here.
        return attacker != null && ServerRelationHelper.isRelationProtected(attacker, victim);
    }

    @Unique
    private Entity hyw$getRelationAttackSource(DamageSource source) {
        // Single place that resolves the relation attacker, shared by the spell check and the
        // neutral-hit logic.
        return HywDamageModifierHelper.getRelationAttackSource(source);
    }

}
