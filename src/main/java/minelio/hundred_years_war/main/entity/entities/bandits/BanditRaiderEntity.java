/*
 * Defines a fast bandit melee mob that fights with a sword in each hand. On the server, each tick
 * advances two timers. The first is a delayed off-hand follow-up strike, which each main-hand hit
 * queues. The second is a ground leap charge that damages nearby enemies while it lasts.
 * doHurtTarget lands the main hit at 0.8 of normal damage through a temporary attribute modifier,
 * then schedules the off-hand hit at the same scale. When usingBetterCombat() is true, both the
 * scaling and the follow-up are skipped. Charge state is written to and read back from NBT, but a
 * pending off-hand strike is not.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class BanditRaiderEntity extends BaseCombatEntity implements LightUnit, CounterRanged {
    private static final float ATTACK_REACH = 2.5f;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * Fixed id for the temporary damage-scaling modifier, so performScaledAttack can remove
     * exactly the modifier it added.
     */
    private static final UUID DAMAGE_SCALE_MODIFIER =
            UUID.fromString("f9f2c1c7-1027-49ba-87a5-06bb3d92a3fd");
    /**
     * Lower bound on the off-hand delay. With no effects, the swing lasts 6 ticks and (6+1)/2 = 3,
     * so this floor of 6 wins. The computed value only exceeds it when the swing reaches 14 ticks
     * or more, for example Mining Fatigue with amplifier 3.
     */
    private static final int MIN_OFFHAND_ATTACK_DELAY = 6;

    /**
     * -1 means no off-hand strike is pending. A positive value counts down the ticks until the
     * strike fires.
     */
    private int offhandAttackDelay = -1;
    /**
     * Entity that the pending off-hand strike will hit. It is cleared when the strike fires or
     * when the target dies.
     */
    private LivingEntity offhandAttackTarget;

    /**
     * chargeCooldown counts down every tick. chargeTicks holds the remaining ticks of an active
     * charge. performingCharge marks whether a charge is in progress.
     */
    private int chargeCooldown = 0;
    private int chargeTicks = 0;
    private boolean performingCharge = false;

    public BanditRaiderEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * The ATTACK_DAMAGE base of 1.0 is what the 0.8 strike scaling and the 0.9 charge multiplier
     * act on, together with any weapon modifiers.
     */
    public static AttributeSupplier.Builder createBanditRaiderAttributes() {
        return createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED) // 快速移动
                .add(Attributes.ATTACK_DAMAGE, 1.0) // 中等伤害
                .add(Attributes.ARMOR, 8.0) // 轻盔甲
                .add(Attributes.MAX_HEALTH, 40.0) // 正常生命值
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }


    @Override
    public int getBaseAttackAnimationTime() {
        return 8;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 6;
    }

    @Override
    public double getRangedDamageModifier() {
        return 1.3;
    }

    /**
     * A positive chance from the parent is kept. Zero or a negative value falls back to a 30%
     * dodge chance.
     */
    @Override
    public double getDodgeChance() {
        double chance = super.getDodgeChance();
        if (chance > 0) {
            return chance;
        }
        return 0.3;
    }

    @Override
    public void tick() {
        super.tick();
        // The strike and charge timers only advance on the logical server, where damage and
        // movement are decided.
        if (!level().isClientSide) {
            tickOffhandStrike();
            tickCharge();
        }
    }

    @Override
    protected void setDefaultEquipment() {
        // 默认装备铁剑
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The off-hand sword is the weapon swung by the delayed follow-up strike.
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.IRON_SWORD));
    }

    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        // The parent applies the level data first. The off-hand is then replaced by a random pick
        // from getOffHandWeapon. A null or empty list, or an option that builds an empty stack,
        // leaves whatever the parent set.
        super.setEquipmentFromLevelData(levelData);
        List<EquipmentOption> options = levelData.getOffHandWeapon();
        if (options != null && !options.isEmpty()) {
            EquipmentOption option = selectRandomItem(options);
            ItemStack stack = createItemStack(option);
            if (!stack.isEmpty()) {
                this.setItemSlot(EquipmentSlot.OFFHAND, stack);
            }
        }
    }

    private void tickOffhandStrike() {
        // Any pending strike is dropped here, which matches doHurtTarget never scheduling one on
        // this path.
        if (usingBetterCombat()) {
            offhandAttackDelay = -1;
            offhandAttackTarget = null;
            return;
        }

        if (offhandAttackDelay > 0) {
            offhandAttackDelay--;
            // The strike fires only on the tick the countdown reaches 0. For example, a delay of 6
            // fires on the sixth call after scheduling, and only if the target is still alive.
            if (offhandAttackDelay == 0 && offhandAttackTarget != null && offhandAttackTarget.isAlive()) {
                this.swing(InteractionHand.OFF_HAND, true);
                performScaledAttack(offhandAttackTarget, 0.8f);
            }
            // Reset happens whether or not the strike fired, so a strike on a dead target is
            // simply discarded.
            if (offhandAttackDelay == 0) {
                offhandAttackDelay = -1;
                offhandAttackTarget = null;
            }
        } else if (offhandAttackTarget != null && !offhandAttackTarget.isAlive()) {
            offhandAttackTarget = null;
            offhandAttackDelay = -1;
        }
    }

    /**
     * The cooldown keeps counting during a charge. A new charge can be attempted once it reaches
     * 0, which is 80 ticks after the previous one began.
     */
    private void tickCharge() {
        if (chargeCooldown > 0) {
            chargeCooldown--;
        }
        if (performingCharge) {
            if (chargeTicks > 0) {
                chargeTicks--;
                // After starting at 15, the counter passes 12, 9, 6, 3 and 0. That gives up to
                // five damage pulses, each hitting every enemy in range.
                if (chargeTicks % 3 == 0) {
                    dealChargeDamage();
                }
                // Landing only ends the charge once fewer than 5 ticks remain. A charge therefore
                // lasts at least 11 ticks even if the leap lands sooner.
                if (onGround() && chargeTicks < 5) {
                    performingCharge = false;
                }
            } else {
                performingCharge = false;
            }
        } else if (chargeCooldown <= 0) {
            tryStartCharge();
        }
    }

    /**
     * A charge needs a living pursuit target, not riding anything, standing on the ground, and a
     * distance between 3 and 12 blocks (squared 9 to 144). For example, a target 8 blocks away
     * gives 64 and qualifies.
     */
    private void tryStartCharge() {
        LivingEntity target = getHywTargetForPursuitMovement();
        if (target == null || !target.isAlive() || isPassenger()) {
            return;
        }
        double distanceSq = this.distanceToSqr(target);
        if (distanceSq < 9 || distanceSq > 144) {
            return;
        }
        if (!onGround()) {
            return;
        }
        // Only the horizontal offset is used. A target almost straight above or below gives a
        // near-zero vector, and that case is skipped.
        Vec3 dir = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
        if (dir.lengthSqr() < 0.0001) {
            return;
        }
        performDirectionalLeap(dir, 1.35, 0.35);
        // These three fields are set together after the leap. The 80-tick cooldown overlaps the
        // 15-tick charge window.
        chargeTicks = 15;
        performingCharge = true;
        chargeCooldown = 80;
        spawnChargeParticles();
    }

    private void spawnChargeParticles() {
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.2, getZ(), 8, 0.2, 0, 0.2, 0);
        }
    }

    /**
     * Hits every enemy whose position falls inside the bounding box grown by 1.5 blocks on each
     * side. Damage is 0.9 × the current ATTACK_DAMAGE value, and knockback strength is 0.4 in the
     * direction away from the raider.
     */
    private void dealChargeDamage() {
        AABB box = this.getBoundingBox().inflate(1.5);
        List<LivingEntity> targets = this.level().getEntitiesOfClass(LivingEntity.class, box, this::isEnemyTarget);
        for (LivingEntity living : targets) {
            living.hurt(this.damageSources().mobAttack(this), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.9f));
            living.knockback(0.4f, this.getX() - living.getX(), this.getZ() - living.getZ());
        }
    }

    private boolean isEnemyTarget(LivingEntity living) {
        // Excludes the raider itself. Every other entity is judged by ServerRelationHelper.
        if (living == this) {
            return false;
        }
        return ServerRelationHelper.isEnemyRelation(this, living);
    }

    private void scheduleOffhandStrike(LivingEntity target) {
        this.offhandAttackTarget = target;
        // Example with no effects: (6+1)/2 = 3, and max(6, 3) gives a 6-tick delay.
        this.offhandAttackDelay = Math.max(MIN_OFFHAND_ATTACK_DELAY, (getSwingDurationTicks() + 1) / 2);
    }

    /**
     * Adds a temporary ADD_MULTIPLIED_TOTAL modifier of scale − 1, which multiplies the final
     * ATTACK_DAMAGE by scale. For example, 0.8 adds −0.2, so a total of 6.0 becomes 4.8.
     */
    private boolean performScaledAttack(LivingEntity target, float scale) {
        AttributeInstance attributeInstance = this.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeModifier modifier = null;
        if (attributeInstance != null) {
            modifier = new AttributeModifier(
                    AttributeModifierIdUtil.id(DAMAGE_SCALE_MODIFIER),
                    scale - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            );
            attributeInstance.addTransientModifier(modifier);
        }
        // Calling the parent directly keeps this class's doHurtTarget from running again, so the
        // off-hand hit cannot schedule another strike.
        boolean success = super.doHurtTarget(target);
        if (attributeInstance != null && modifier != null) {
            // Removed straight after the hit, so the scaling never affects later attacks or the
            // charge damage.
            attributeInstance.removeModifier(modifier);
        }
        return success;
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        if (usingBetterCombat()) {
            return super.doHurtTarget(entity);
        }
        if (entity instanceof LivingEntity living) {
            boolean success = performScaledAttack(living, 0.8f);
            if (living.isAlive()) {
                scheduleOffhandStrike(living);
            }
            return success;
        }
        return super.doHurtTarget(entity);
    }

    @Override
    protected boolean allowBetterCombatAttack() {
        return true;
    }

    @Override
    protected boolean allowEpicFightAttack() {
        return false;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected void registerGoals() {
        // Priorities 5 to 7 are registered before the parent's goals. In the goal selector, lower
        // numbers take precedence.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.85));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_RAIDER_2.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Saving these fields lets a charge in progress and its cooldown survive a reload. The
        // off-hand countdown is not saved, so a pending strike is lost.
        compound.putInt("ChargeCooldown", chargeCooldown);
        compound.putBoolean("PerformingCharge", performingCharge);
        compound.putInt("ChargeTicks", chargeTicks);

    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // A tag without these keys reads as 0 and false, so the entity starts with no cooldown and
        // no active charge.
        chargeCooldown = compound.getInt("ChargeCooldown");
        performingCharge = compound.getBoolean("PerformingCharge");
        chargeTicks = compound.getInt("ChargeTicks");

    }

    public boolean isCharging() {
        return performingCharge;
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    private int getSwingDurationTicks() {
        if (MobEffectUtil.hasDigSpeed(this)) {
            return 6 - (1 + MobEffectUtil.getDigSpeedAmplification(this));
        } else if (this.hasEffect(MobEffects.DIG_SLOWDOWN)) {
            return 6 + (1 + this.getEffect(MobEffects.DIG_SLOWDOWN).getAmplifier()) * 2;
        } else {
            return 6;
        }
    }
}
