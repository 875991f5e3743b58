/*
 * Defines a pike-armed, light, counter-cavalry soldier with full iron armor and randomized attack
 * timing. On the client it counts ticks spent without a target and ticks spent nearly motionless,
 * and caps each count at 60. When both counts reach the cap, shouldHoldWeaponVertically reports
 * true. Each level-up adds 1 max health, with a matching heal, and 0.25 attack damage.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class SpearManEntity extends BaseCombatEntity implements LightUnit, CounterCavalry, Mountable {
    /**
     * Fed into the mod's attack reach attribute in createSpearManAttributes.
     */
    private static final float ATTACK_REACH = 3.0F;

    private static final float MOVEMENT_SPEED = 0.26F;

    /**
     * Both counters advance only on the client side in tick and stop at NO_TARGET_THRESHOLD.
     */
    private int noTargetTicks = 0;
    private int stationaryTicks = 0;
    /**
     * 60 ticks, which is three seconds at the normal 20 ticks per second.
     */
    private static final int NO_TARGET_THRESHOLD = 60;

    public SpearManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    public static AttributeSupplier.Builder createSpearManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED,MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                ;
    }

    @Override
    public double getCavalryDamageModifier() {
        return 1.2;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        // nextInt(10) gives 0 to 9, so the delay falls between 6 and 15 ticks.
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(10), 5);
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        // The cooldown falls between 5 and 9 ticks.
        return 5 + random.nextInt(5);
    }

    @Override
    public void tick() {
        super.tick();

        // Counting runs only in the client-side tick.
        if (this.level().isClientSide) {
            if (!this.getHasTarget()) {
                // The cap keeps the counter at 60 instead of growing for as long as the mob stays
                // idle.
                if (noTargetTicks < NO_TARGET_THRESHOLD) {
                    noTargetTicks++;
                }
            } else {
                noTargetTicks = 0;
            }

            // Horizontal speed below 0.01 on both x and z counts as standing still; vertical
            // motion is ignored.
            if (Math.abs(this.getDeltaMovement().x) < 0.01 && Math.abs(this.getDeltaMovement().z) < 0.01) {
                if (stationaryTicks < NO_TARGET_THRESHOLD) {
                    stationaryTicks++;
                }
            } else {
                stationaryTicks = 0;
            }
        }
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.IRON_PIKE.get()));

        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Only the no-target count is saved; the stationary count starts from zero after loading.
        compound.putInt("NoTargetTicks", noTargetTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("NoTargetTicks")) {
            noTargetTicks = compound.getInt("NoTargetTicks");
        }
    }

    protected void blockedByShield(LivingEntity livingEntity) {
    }

    @Override
    protected void registerGoals() {
        // Stroll, look-at-player and look-around goals take priorities 5 to 7 before the base
        // class adds its own goals.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public Item getScrollType() {
        // Levels 0 through 3 map to the four spearman scrolls; any other level gives null.
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SPEAR_MAN.get();
            case 1 -> HywItemRegistry.SCROLL_SPEAR_MAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_SPEAR_MAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_SPEAR_MAN_3.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double oldMax = maxHealth.getBaseValue();
            // Healing by the same amount keeps current health in step, so a full 20/20 unit
            // becomes 21/21.
            maxHealth.setBaseValue(oldMax + 1.0D);
            heal(1.0F);
        }

        AttributeInstance attackDamage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            // From the base damage of 1.0, one level-up gives 1.25.
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.25D);
        }
    }

    public boolean hasNoTarget() {
        return noTargetTicks >= NO_TARGET_THRESHOLD;
    }

    public boolean isStationary() {
        return stationaryTicks >= NO_TARGET_THRESHOLD;
    }

    /**
     * Both conditions must hold, so any target or any movement resets the vertical pose once the
     * counters drop.
     */
    public boolean shouldHoldWeaponVertically() {
        return this.hasNoTarget() && this.isStationary();
    }
}
