/*
 * Changes vanilla arrows for the mod's combat units. Arrows owned by a BaseCombatEntity that is
 * also a RangedAttackMob fly without drag and are discarded after a short life, and rockets also
 * skip drag. On the server, an arrow owned by any BaseCombatEntity is removed as soon as it ends a
 * tick outside an entity-ticking position. Hit filtering runs before the vanilla check and leaves
 * each relation decision to ServerRelationHelper, covering direct targets, tamed pets and the
 * riders of horses.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.RocketEntity;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 箭矢实体的 Mixin
 */
@Mixin(AbstractArrow.class)
public class AbstractArrowMixin {

    /**
     * Compared against the shadowed life counter; at the standard 20 ticks per second this is
     * three seconds.
     */
    @Unique
    private static final int HUNDRED_YEARS_WAR_NPC_ARROW_DESPAWN_TICKS = 60;

    @Shadow
    private int life;

    /**
     * 修改箭矢空气阻力：
     * - NPC 远程单位发射的箭矢空气阻力修改为 1
     * - RocketEntity 空气阻力保持为 1
     */
    @ModifyVariable(
            method = "tick()V",
            at = @At(value = "STORE"),
            ordinal = 0
    )
    private float modifyAirResistance(float m) {
        // The returned float replaces the first float local stored in tick(). Returning 1.0 leaves
        // velocity unscaled by that factor, and every other arrow keeps the computed value m.
        AbstractArrow arrow = (AbstractArrow) (Object) this;

        // NPC 远程单位发射的箭矢不受空气阻力
        if (arrow.getOwner() instanceof BaseCombatEntity && arrow.getOwner() instanceof RangedAttackMob) {
            return 1.0F;
        }

        // RocketEntity不受空气阻力
        if (arrow instanceof RocketEntity) {
            return 1.0F;
        }
        return m;
    }

    /**
     * 限制 NPC 箭矢最长存活时间为 60 tick。
     * 在 tickDespawn 末尾检查 life 字段是否达到上限。
     */
    @Inject(method = "tickDespawn()V", at = @At("TAIL"))
    private void hundredYearsWar$limitNpcArrowDespawnTime(CallbackInfo ci) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // Both type checks must pass, so arrows from players or from non-ranged units keep the
        // vanilla lifetime. A null owner also returns here.
        if (!(arrow.getOwner() instanceof BaseCombatEntity) || !(arrow.getOwner() instanceof RangedAttackMob)) {
            return;
        }
        // This runs at TAIL, after vanilla's own despawn check, so only the shorter cap is added.
        // For example, life reaching 60 discards the arrow on that tick.
        if (this.life >= HUNDRED_YEARS_WAR_NPC_ARROW_DESPAWN_TICKS) {
            arrow.discard();
        }
    }

    /**
     * 位置不在实体计算区块内时立即移除 BaseCombatEntity 发射的箭矢。
     */
    @Inject(method = "tick()V", at = @At("TAIL"))
    private void hundredYearsWar$discardInUntickedChunks(CallbackInfo ci) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (arrow.level().isClientSide) {
            return;
        }
        // Unlike the lifetime cap, any BaseCombatEntity owner qualifies here, ranged or not.
        if (!(arrow.getOwner() instanceof BaseCombatEntity)) {
            return;
        }

        ServerLevel serverLevel = (ServerLevel) arrow.level();
        BlockPos pos = arrow.blockPosition();
        // The arrow's block position is checked after the tick's movement. Any position that is
        // not entity-ticking discards the arrow at once.
        if (!serverLevel.isPositionEntityTicking(pos)) {
            arrow.discard();
        }
    }

    /**
     * 远程攻击友伤处理
     * 使用ServerRelationHelper统一判断箭矢拥有者与目标（含宠物和马上乘客）之间的关系
     */
    @Inject(
            method = "canHitEntity(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void canHitEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // 获取箭矢的拥有者
        Entity owner = ((AbstractArrow) (Object) this).getOwner();

        // 统一使用ServerRelationHelper处理所有关系判断
        if (owner != null && ServerRelationHelper.shouldCancelFriendlyDamage(owner, entity)) {
            // Returning false at HEAD cancels vanilla canHitEntity, so the arrow passes through.
            // Each later branch does the same, and when none matches, vanilla decides. With a null
            // owner this check is skipped and every later owner type test fails.
            cir.setReturnValue(false);
            return;
        }

        // Tamed pets with a relation owner are protected from non-enemy projectile owners.
        if (entity instanceof TamableAnimal tamable && tamable.isTame()) {
            // A tame animal without a relation UUID falls through to the horse and general checks.
            UUID petOwnerUUID = ServerRelationHelper.getRelationUUID(tamable);
            if (petOwnerUUID != null) {
                if (owner instanceof BaseCombatEntity) {
                    // For pets, only an enemy relation lets a unit's arrow hit. A neutral relation
                    // still blocks here, unlike the rider and general checks below.
                    if (!ServerRelationHelper.isEnemyRelation(owner, tamable)) {
                        cir.setReturnValue(false);
                        return;
                    }
                } else if (owner instanceof Player player) {
                    if (ServerRelationHelper.shouldCancelFriendlyDamage(player, tamable)) {
                        cir.setReturnValue(false);
                        return;
                    }
                }
            }
        }

        // Horses are protected when any BaseCombatEntity/player rider is friendly to the owner.
        if (entity instanceof AbstractHorse horse) {
            // Passengers that are neither units nor players are skipped. The first rider that
            // protects the horse ends the whole check.
            for (Entity passenger : horse.getPassengers()) {
                if (!(passenger instanceof BaseCombatEntity) && !(passenger instanceof Player)) {
                    continue;
                }
                if (owner instanceof BaseCombatEntity) {
                    // Example: a unit owner that is neutral to the rider gives isEnemy false and
                    // isNeutral true. The condition is then false and the arrow may hit.
                    if (!ServerRelationHelper.isEnemyRelation(owner, passenger) && !ServerRelationHelper.isNeutralRelation(owner, passenger)) {
                        cir.setReturnValue(false);
                        return;
                    }
                } else if (owner instanceof Player player) {
                    // A player's arrow is blocked when either the horse itself or this rider
                    // counts as friendly.
                    if (ServerRelationHelper.shouldCancelFriendlyDamage(player, horse)
                            || ServerRelationHelper.shouldCancelFriendlyDamage(player, passenger)) {
                        cir.setReturnValue(false);
                        return;
                    }
                }
            }
        }

        // 远程攻击友伤处理：对BaseCombatEntity或玩家发射、命中BaseCombatEntity或玩家的箭矢生效
        if (owner instanceof BaseCombatEntity) {
            if (entity instanceof BaseCombatEntity || entity instanceof Player) {
                if (!ServerRelationHelper.isEnemyRelation(owner, entity) && !ServerRelationHelper.isNeutralRelation(owner, entity)) {
                    cir.setReturnValue(false);
                    return;
                }
            }
        } else if (owner instanceof Player) {
            if (entity instanceof BaseCombatEntity || entity instanceof Player) {
                if (ServerRelationHelper.shouldCancelFriendlyDamage(owner, entity)) {
                    cir.setReturnValue(false);
                    return;
                }
            }
        }
    }

}
