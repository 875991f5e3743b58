/*
 * Makes horses and camels act as mounts for BaseCombatEntity units. A unit in the first seat
 * steers only a saddled camel or a tamed, saddled horse. On the server, damage to a custom mount
 * carrying its recorded cavalry rider is passed to that rider, and the mount's result comes from
 * its sync method. Each server tick, onTick snapshots base max health and health while no unit
 * rides and restores them after the unit leaves; while a unit rides, it adds knockback resistance
 * and a speed modifier matching the rider. The snapshot persists in NBT, and rearing from damage
 * is random and cooldown-limited.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;

/**
 * AbstractHorse的Mixin
 * 处理BaseCombatEntity骑乘马时的控制、伤害转嫁、血量记录、速度与击退抗性同步以及骑乘位置
 */
@Mixin(AbstractHorse.class)
public abstract class AbstractHorseMixin {

    /**
     * BaseCombatEntity 骑手仅在马已驯服（或为骆驼）且已装鞍时成为控制者
     */
    @Inject(
            method = "getControllingPassenger()Lnet/minecraft/world/entity/LivingEntity;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void onGetControllingPassenger(CallbackInfoReturnable<LivingEntity> cir) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        Entity firstPassenger = horse.getFirstPassenger();

        // 只针对BaseCombatEntity进行限制
        if (firstPassenger instanceof BaseCombatEntity baseCombatEntity) {
            // Any other first passenger, including none, leaves the vanilla result untouched.
            // Returning null means an unsaddled or untamed mount carries the unit without being
            // steered by it.
            if ((horse instanceof Camel || horse.isTamed()) && horse.isSaddled()) {
                cir.setReturnValue(baseCombatEntity);
            } else {
                cir.setReturnValue(null);
            }
        }
    }

    /**
     * 骑兵单位骑乘马受伤时的伤害转嫁：
     * 伤害交给骑兵承受，返回值由马的同步受伤结果决定
     */
    @Inject(
            method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void onHurt(DamageSource damageSource, float amount, CallbackInfoReturnable<Boolean> cir) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        // Client-side calls fall through to vanilla hurt, so damage transfer and the in-wall
        // immunity happen only on the server.
        if (horse.level().isClientSide()) {
            return;
        }

        // 马上有 BaseCombatEntity 骑手时忽略 in_wall 伤害
        if (damageSource.is(DamageTypes.IN_WALL) && horse.getFirstPassenger() instanceof BaseCombatEntity) {
            // Returning false cancels the whole vanilla hurt, so the mount takes no in-wall damage
            // while any unit rides.
            cir.setReturnValue(false);
            return;
        }

        // 系统级 kill 伤害不做转嫁
        if (damageSource.is(DamageTypes.GENERIC_KILL)) {
            return;
        }

        if (!(horse.getFirstPassenger() instanceof BaseCombatEntity rider)) {
            return;
        }

        // Each failed check from here returns without a value, so vanilla hurt then runs on the
        // mount as usual.
        if (!this.hyw$shouldTransferMountedDamage(horse, rider)) {
            return;
        }

        if (amount <= 0.0F) {
            return;
        }

        // The rider takes the full amount. Setting the return value then cancels vanilla hurt, so
        // the mount never receives this amount directly. Because the redirected standIfPossible
        // call inside vanilla hurt is skipped, the mount does not rear from it either. The check
        // above already limited the mount to the two custom types, so the ternary picks the
        // matching sync method.
        rider.hurt(damageSource, amount);
        boolean result = horse instanceof HywCamelEntity
                ? HywCamelEntity.hurtForMountedDamageSync(horse, damageSource)
                : HywHorseEntity.hurtForMountedDamageSync(horse, damageSource);
        cir.setReturnValue(result);
    }

    /**
     * True only when the rider carries the cavalry tag and is the exact rider recorded by a custom
     * horse or camel. Any other mount type returns false, so plain horses never transfer damage.
     */
    @Unique
    private boolean hyw$shouldTransferMountedDamage(AbstractHorse horse, BaseCombatEntity rider) {
        // 只让具备骑兵标签的单位触发伤害转嫁
        if (!(rider instanceof minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit)) {
            return false;
        }

        // 自定义马：骑手必须是该马记录的骑乘单位
        if (horse instanceof minelio.hundred_years_war.main.entity.entities.HywHorseEntity hywHorse) {
            return hywHorse.getRiderEntity() == rider;
        }

        // 自定义骆驼：同样要求骑手是其记录的骑乘单位
        if (horse instanceof minelio.hundred_years_war.main.entity.entities.HywCamelEntity hywCamel) {
            return hywCamel.getRiderEntity() == rider;
        }

        return false;
    }

    // ==================== 受伤时的概率视觉站立 ====================
    
    @Unique
    private static final int HURT_REAR_COOLDOWN_TICKS = 100; // 5秒（100 ticks）
    @Unique
    private static final float HURT_REAR_CHANCE = 0.10F; // 10%
    /**
     * Ticks left before another hurt can rear the mount. It is set on each rear and counted down
     * in onTick on the server only.
     */
    @Unique
    private int hyw$hurtRearCooldownTicks;

    /**
     * 控制 hurt 中的 standIfPossible 触发：
     * 仅在服务端、冷却结束后按概率触发站立。
     */
    @Redirect(
            method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/animal/horse/AbstractHorse;standIfPossible()V"
            )
    )
    private void hyw$controlledHurtRear(AbstractHorse horse) {
        // Replaces the standIfPossible call inside vanilla hurt. On the client it returns without
        // rearing.
        if (horse.level().isClientSide) {
            return;
        }

        // 冷却期间不触发
        if (this.hyw$hurtRearCooldownTicks > 0) {
            return;
        }

        // 10% 概率触发视觉抬头。
        if (horse.getRandom().nextFloat() >= HURT_REAR_CHANCE) {
            return;
        }

        // The cooldown is armed before delegating to the shadowed vanilla method that the redirect
        // replaced.
        this.hyw$hurtRearCooldownTicks = HURT_REAR_COOLDOWN_TICKS;
        this.standIfPossible();
    }

    // ==================== 骑兵单位血量同步到马的相关代码 ====================
    
    private static final UUID RIDER_KNOCKBACK_RESISTANCE_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440011");
    
    /**
     * Base max health recorded on the last tick without a unit rider. The value -1 means nothing
     * has been recorded yet, and a restore requires a value above zero.
     */
    @Unique
    private float hyw$originalMaxHealth = -1.0F;
    
    /**
     * Health from the same snapshot. On dismount it is restored, capped at the mount's max health.
     */
    @Unique
    private float hyw$originalHealth = -1.0F;
    
    /**
     * Whether a BaseCombatEntity rode at the end of the previous server tick. Comparing it with
     * the current tick detects the dismount.
     */
    @Unique
    private boolean hyw$hadPassengerLastTick = false;
    
    /**
     * Dispatches to the custom horse or camel and leaves other mounts unchanged. onTick calls this
     * on every tick without a unit rider, and calls the remove variant on every ridden tick.
     */
    @Unique
    private void hyw$applyGlobalHealthMultiplier(AbstractHorse horse) {
        if (horse instanceof minelio.hundred_years_war.main.entity.entities.HywHorseEntity hywHorse) {
            hywHorse.applyGlobalHealthMultiplier();
        } else if (horse instanceof minelio.hundred_years_war.main.entity.entities.HywCamelEntity hywCamel) {
            hywCamel.applyGlobalHealthMultiplier();
        }
    }

    @Unique
    private void hyw$removeGlobalHealthMultiplier(AbstractHorse horse) {
        if (horse instanceof minelio.hundred_years_war.main.entity.entities.HywHorseEntity hywHorse) {
            hywHorse.removeGlobalHealthMultiplier();
        } else if (horse instanceof minelio.hundred_years_war.main.entity.entities.HywCamelEntity hywCamel) {
            hywCamel.removeGlobalHealthMultiplier();
        }
    }

    private static final UUID RIDER_SPEED_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440012");

    /**
     * Only read here. Its presence on MOVEMENT_SPEED suppresses the rider speed modifier.
     */
    private static final UUID FORMATION_SPEED_MODIFIER_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440001");

    /**
     * 服务端每 tick：
     * - 无乘客时记录马的原始最大生命值与当前血量，乘客离开时恢复
     * - BaseCombatEntity 骑乘时移除全局生命值倍率并增加击退抗性
     * - 骑手为 HorseRider 且没有阵型速度修正时，按 getMountedSpeed 设置马的速度修正
     * - 不再骑乘时移除击退抗性与骑兵速度修正
     */
    @Inject(
            method = "tick()V",
            at = @At("HEAD")
    )
    private void onTick(CallbackInfo ci) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        
        if (horse.level().isClientSide) {
            return;
        }

        if (hyw$hurtRearCooldownTicks > 0) {
            hyw$hurtRearCooldownTicks--;
        }

        // Only a mod unit in the first seat counts here, so the recorded health is frozen only
        // while such a unit rides; other riders leave the mount's health as it is.
        boolean hasPassengerNow = horse.getFirstPassenger() instanceof BaseCombatEntity;
        
        // 骑乘状态切换处理
        if (!hasPassengerNow) {
            // The restore runs once, on the first tick after a unit dismounts, and only with a
            // positive snapshot and a living mount. The base max health is set before the
            // multiplier is reapplied, so getMaxHealth reflects both when health is capped.
            if (hyw$hadPassengerLastTick && hyw$originalMaxHealth > 0.0F && !horse.isDeadOrDying() && horse.getHealth() > 0.0F) {
                // 下马时恢复到骑乘之前的最大生命值
                AttributeInstance maxHealthAttr = horse.getAttribute(Attributes.MAX_HEALTH);
                if (maxHealthAttr != null) {
                    maxHealthAttr.setBaseValue(hyw$originalMaxHealth);
                }

                // 重新应用全局生命值倍率
                hyw$applyGlobalHealthMultiplier(horse);

                // 设置血量
                float targetHealth = Math.min(hyw$originalHealth, horse.getMaxHealth());
                // Example: a snapshot health of 30 with a max of 24 after the multiplier gives 24,
                // while a snapshot of 18 stays 18.
                horse.setHealth(targetHealth);
            }

            // 重置记录值
            hyw$applyGlobalHealthMultiplier(horse);
            hyw$originalMaxHealth = hyw$getBaseMaxHealth(horse);
            hyw$originalHealth = horse.getHealth();
        }

        if (horse.getFirstPassenger() instanceof BaseCombatEntity rider) {
            // 上马时去掉全局生命值倍率
            hyw$removeGlobalHealthMultiplier(horse);
            // 骑乘时增加击退抗性
            AttributeInstance knockbackResistanceAttr = horse.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            if (knockbackResistanceAttr != null) {
                AttributeModifier currentModifier = knockbackResistanceAttr.getModifier(AttributeModifierIdUtil.id(RIDER_KNOCKBACK_RESISTANCE_UUID));
                // Adding the modifier only when it is absent keeps a single +0.8 modifier under
                // this id.
                if (currentModifier == null) {
                    AttributeModifier knockbackResistanceModifier = new AttributeModifier(
                            AttributeModifierIdUtil.id(RIDER_KNOCKBACK_RESISTANCE_UUID),
                            0.8,
                            AttributeModifier.Operation.ADD_VALUE
                    );
                    knockbackResistanceAttr.addTransientModifier(knockbackResistanceModifier);
                }
            }

            // 速度同步：当没有 FORMATION_SPEED_MODIFIER 时，
            // 给 MOVEMENT_SPEED 添加一个 ADD_VALUE 修饰符，使马按骑兵 getMountedSpeed 移动
            if (rider instanceof HorseRider horseRider) {
                AttributeInstance speedAttr = horse.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speedAttr != null) {
                    AttributeModifier formationModifier = speedAttr.getModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID));
                    if (formationModifier == null) {
                        // Example: a base speed of 0.225 and a mounted speed of 0.3 give a
                        // difference of 0.075. The base plus this ADD_VALUE modifier then equals
                        // the rider's speed before other modifiers apply.
                        double riderSpeed = horseRider.getMountedSpeed((AbstractHorse)(Object)this);
                        AttributeModifier speedModifier = speedAttr.getModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
                        double speedDifference = riderSpeed - speedAttr.getBaseValue();
                        if (speedModifier == null) {
                            speedAttr.addTransientModifier(new AttributeModifier(
                                    AttributeModifierIdUtil.id(RIDER_SPEED_UUID),
                                    speedDifference,
                                    AttributeModifier.Operation.ADD_VALUE
                            ));
                        } else if (Math.abs(speedModifier.amount() - speedDifference) > 0.001) {
                            // An existing modifier is swapped only when its amount differs by more
                            // than 0.001, which avoids a remove and re-add on every tick.
                            speedAttr.removeModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
                            speedAttr.addTransientModifier(new AttributeModifier(
                                    AttributeModifierIdUtil.id(RIDER_SPEED_UUID),
                                    speedDifference,
                                    AttributeModifier.Operation.ADD_VALUE
                            ));
                        }
                    } else {
                        AttributeModifier speedModifier = speedAttr.getModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
                        if (speedModifier != null) {
                            speedAttr.removeModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
                        }
                    }
                }
            }
        } else {
            // 移除击退抗性
            AttributeInstance knockbackResistanceAttr = horse.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            // This runs whenever the first passenger is not a unit, including no rider or a
            // player, and clears both rider modifiers.
            if (knockbackResistanceAttr != null) {
                AttributeModifier knockbackResistanceModifier = knockbackResistanceAttr.getModifier(AttributeModifierIdUtil.id(RIDER_KNOCKBACK_RESISTANCE_UUID));
                if (knockbackResistanceModifier != null) {
                    knockbackResistanceAttr.removeModifier(AttributeModifierIdUtil.id(RIDER_KNOCKBACK_RESISTANCE_UUID));
                }
            }
            // 若未骑乘，移除可能残留的骑兵速度修正
            AttributeInstance speedAttr = horse.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speedAttr != null) {
                AttributeModifier speedModifier = speedAttr.getModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
                if (speedModifier != null) {
                    speedAttr.removeModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
                }
            }
        }
        
        hyw$hadPassengerLastTick = hasPassengerNow;
    }

    /**
     * 获取马的原始最大生命值（不包含倍率）
     */
    @Unique
    private float hyw$getBaseMaxHealth(AbstractHorse horse) {
        // The base value excludes modifiers such as the global health multiplier. getMaxHealth is
        // the fallback only when the attribute is absent.
        AttributeInstance maxHealthAttr = horse.getAttribute(Attributes.MAX_HEALTH);
        return maxHealthAttr != null ? (float) maxHealthAttr.getBaseValue() : horse.getMaxHealth();
    }

    /**
     * 位置：在 NBT 写入尾部。
     */
    @Inject(
            method = "addAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
            at = @At("TAIL")
    )
    private void onAddAdditionalSaveData(CompoundTag compound, CallbackInfo ci) {
        // Persisting the snapshot lets a mount saved with a unit on it restore its pre-ride health
        // after loading.
        compound.putFloat("hyw_originalMaxHealth", hyw$originalMaxHealth);
        compound.putFloat("hyw_originalHealth", hyw$originalHealth);
        compound.putBoolean("hyw_hadPassengerLastTick", hyw$hadPassengerLastTick);
    }

    /**
     * 位置：在 NBT 读取尾部。
     */
    @Inject(
            method = "readAdditionalSaveData(Lnet/minecraft/nbt/CompoundTag;)V",
            at = @At("TAIL")
    )
    private void onReadAdditionalSaveData(CompoundTag compound, CallbackInfo ci) {
        // Each key is read only when present, so data without these keys keeps the defaults of -1
        // and false.
        if (compound.contains("hyw_originalMaxHealth")) {
            hyw$originalMaxHealth = compound.getFloat("hyw_originalMaxHealth");
        }
        if (compound.contains("hyw_originalHealth")) {
            hyw$originalHealth = compound.getFloat("hyw_originalHealth");
        }
        if (compound.contains("hyw_hadPassengerLastTick")) {
            hyw$hadPassengerLastTick = compound.getBoolean("hyw_hadPassengerLastTick");
        }
    }

    @Shadow
    public abstract void standIfPossible();

    /**
     * Shadowed value read for seat height and rider placement; a value above zero counts as
     * rearing.
     */
    @Shadow
    protected float standAnimO;

    @Inject(
            method = "getPassengerAttachmentPoint(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/EntityDimensions;F)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hyw$restoreLegacyBaseCombatRidingHeight(Entity entity, EntityDimensions dimensions, float scale, CallbackInfoReturnable<Vec3> cir) {
        if (!(entity instanceof BaseCombatEntity)) {
            return;
        }
        Vec3 attachment = cir.getReturnValue();
        // Only the vertical coordinate is replaced for units, and vanilla's x and z are kept.
        // Example: a height of 1.6 with standAnimO 0 gives 1.2, and with standAnimO 1.0 gives
        // 1.35.
        double legacySeatY = (double)dimensions.height() * 0.75D + 0.15D * (double)this.standAnimO;
        cir.setReturnValue(new Vec3(attachment.x, legacySeatY, attachment.z));
    }

    // ==================== BaseCombatEntity 骑乘位置同步 ====================
    
    /**
     * 马站立（standAnimO > 0）时，在服务端按站立前倾偏移重新定位 BaseCombatEntity 骑手，
     * 并将骑手身体朝向同步为座位朝向。
     */
    @Inject(
            method = "positionRider(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V",
            at = @At("TAIL")
    )
    private void onPositionRider(Entity entity, Entity.MoveFunction moveFunction, CallbackInfo ci) {
        AbstractHorse horse = (AbstractHorse) (Object) this;
        if (!(entity instanceof BaseCombatEntity rider)) return;
        // Only the server repositions the rider, and only while the mount rears; otherwise the
        // vanilla placement stands.
        if (this.standAnimO <= 0.0F || horse.level().isClientSide) return;
        
        float seatYaw = this.hyw$getSeatVisualYaw(horse);
        // 0.017453292 is pi/180 and converts degrees to radians.
        float sin = Mth.sin(seatYaw * 0.017453292F);
        float cos = Mth.cos(seatYaw * 0.017453292F);
        // Example: standAnimO 0.5 and a seat yaw of 0 give sin 0, cos 1 and an offset of 0.35, so
        // the target moves 0.35 toward negative z.
        float forwardOffset = 0.7F * this.standAnimO;
        Vec3 vanillaRidingPosition = horse.getPassengerRidingPosition(entity);
        // Subtracting the rider's own attachment point places that point, rather than the rider's
        // origin, on the shifted seat.
        Vec3 riderVehicleAttachment = entity.getVehicleAttachmentPoint(horse);

        // 以站立前倾偏移后的骑乘点减去骑手的载具附加点得到目标坐标
        double targetX = horse.getX() + (double)(forwardOffset * sin) - riderVehicleAttachment.x;
        double targetY = vanillaRidingPosition.y - riderVehicleAttachment.y;
        double targetZ = horse.getZ() - (double)(forwardOffset * cos) - riderVehicleAttachment.z;

        moveFunction.accept(entity, targetX, targetY, targetZ);
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.yBodyRot = seatYaw;
        }
    }

    @Unique
    private float hyw$getSeatVisualYaw(AbstractHorse horse) {
        // The unit's synced visual body rotation is used only when the unit controls the mount,
        // still rides it and decouples its visual rotation. Otherwise the mount's body rotation is
        // used.
        var controller = horse.getControllingPassenger();
        if (controller instanceof BaseCombatEntity controllingRider
                && controllingRider.getVehicle() == horse
                && controllingRider.usesDecoupledVisualRotation()) {
            return controllingRider.getSyncedMountedVehicleVisualBodyRot();
        }
        return horse.yBodyRot;
    }
}
