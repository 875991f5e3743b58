/*
 * Defines a slow, unequipped undead melee unit built on BaseCombatEntity. A static builder sets
 * its base stats, and the overrides supply short attack timing and zombie sounds. Incoming damage
 * is cut to 85 percent, and each level-up raises health, damage and knockback resistance. On the
 * server, after each base update, it reissues a navigation order toward its pursuit target when
 * the unit is neither holding nor command-held and has no queued goals. The scroll item follows
 * the equipment level and is null outside levels 0 to 3.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywZombieEntity extends BaseCombatEntity implements Mountable {
    /**
     * This reach is shorter than the wither skeleton's 2.5 and is applied through the custom
     * attack-reach attribute.
     */
    private static final float ATTACK_REACH = 2.0F;
    private static final float MOVEMENT_SPEED = 0.21F;


    public HywZombieEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    public static AttributeSupplier.Builder createHywZombieAttributes() {
        // The base stats are 30 health, 3.0 attack damage, 0.21 movement speed and no armour.
        // These are the starting values that increaseStatsOnLevelUp later raises.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // Damage is dealt 1 tick into the 15-tick animation from getBaseAttackAnimationTime.
        return 1;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // The value is rolled again on every call: 5 plus 0 to 7 gives a cooldown of 5 to 12
        // ticks.
        Random random = new Random();
        return 5 + random.nextInt(8);
    }


    @Override
    public void tick() {
        super.tick();
        LivingEntity pursuitTarget = this.getHywTargetForPursuitMovement();
        // Pursuit runs only on the server and only when a target exists, no hold command or
        // holding state applies, and the goal queue is empty. While these hold, the path is
        // reissued on every tick.
        if (!this.level().isClientSide() && pursuitTarget != null && !this.commandHold()
                && !this.isHolding() && this.getGoalQueue().isEmpty()) {
            // The move is logged first, with the same target position and speed 1.0 that moveTo
            // receives next.
            this.logMoveAttackNavigationWrite("HywZombieEntity.tickPursuit", pursuitTarget.blockPosition(), 1.0);
            this.getNavigation().moveTo(pursuitTarget, 1.0);
        }
    }

    @Override
    protected void setDefaultEquipment() {
        // Every hand and armour slot is cleared, so the unit starts with no gear.
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is scaled before the base handling sees it, so a 10-point hit arrives as 8.5.
        amount *= 0.85f;
        return super.hurt(source, amount);
    }


    @Override
    protected void registerGoals() {
        // This unit's own goals at priorities 5 to 7 are added before the base goals, and its
        // stroll uses a slower 0.65 speed.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.65));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public Item getScrollType() {
        Item item;
        // Equipment levels 0 to 3 pick the matching zombie scroll, and any other level yields
        // null.
        switch (getEquipmentLevel()) {
            case 0:
                item = HywItemRegistry.SCROLL_ZOMBIE.get();
                break;
            case 1:
                item = HywItemRegistry.SCROLL_ZOMBIE_1.get();
                break;
            case 2:
                item = HywItemRegistry.SCROLL_ZOMBIE_2.get();
                break;
            case 3:
                item = HywItemRegistry.SCROLL_ZOMBIE_3.get();
                break;
            default:
                item = null;
                break;
        }
        return item;
    }


    @Override
    protected void increaseStatsOnLevelUp() {
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        // Each attribute is changed only if the entity has it, so a missing attribute is skipped
        // rather than dereferenced.
        if (maxHealth != null) {
            // Max health grows by 5 and the unit then heals 5, so a full 30/30 zombie becomes
            // 35/35 rather than 30/35.
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 5);
            this.heal(5);
        }

        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            // Base damage rises by 0.5 per level, so three level-ups take it from 3.0 to 4.5.
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.5);
        }

        AttributeInstance knockbackResistance = this.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockbackResistance != null) {
            // Knockback resistance gains 0.1 per level. Starting from 0.2, it reaches the
            // attribute's 1.0 ceiling after eight level-ups.
            knockbackResistance.setBaseValue(knockbackResistance.getBaseValue() + 0.1);
        }
    }
    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ZOMBIE_DEATH;
    }


    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ZOMBIE_AMBIENT;
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Marks the unit as undead for potion effects, so healing effects damage it and harming
        // effects heal it.
        return true;
    }
}
