/*
 * Defines a heavy melee unit with a sword and an offhand shield, built on the shared combat base.
 * While it is using an item it moves slightly slower and has a 50% chance to cut each hit's damage
 * to a fifth before normal damage handling. Hits from living sources also record the attacker as
 * the last mob to hurt it. Level-ups add health and damage, its scroll depends on its equipment
 * level, and a 1.5 multiplier against ranged units matches its CounterRanged tag.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class ShieldmanEntity extends BaseCombatEntity implements HorseRider, UseShield, HeavyUnit, CounterRanged {

    // Entity behavior constants
    private static final float ATTACK_REACH = 2.0f;
    private static final float MOVEMENT_SPEED = 0.3f;

    /**
     * One generator per entity, used for the block roll in hurt so that no hit has to build a new
     * Random.
     */
    private final Random shieldBlockRandom = new Random();

    public ShieldmanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.setAttributeBaseValue(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public void tick() {
        super.tick();
        // Only on the server and only while an item is in use, base speed is set to 0.27, below
        // the 0.3 starting value; it is written again on every such tick.
        if (!this.level().isClientSide && this.isUsingItem()) {
            this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.27F);
        }
    }

    public static AttributeSupplier.Builder createShieldmanAttributes() {
        // Compared with the militia, it has attack damage 2 instead of 0, armor 5, health 30,
        // knockback resistance 0.5 and a shorter reach of 2.0.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.ARMOR, 5.0D)
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // This offhand shield is what hurt checks for; without a shield item there, no damage roll
        // happens.
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
    }

    //#region Attack

    @Override
    public int getBaseAttackAnimationTime() {
        // A 12-tick animation, damage at tick 5 and a cooldown of 3 to 10 ticks make its swing
        // slower than the militia's.
        return 12;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        return 3 + random.nextInt(8); // Randomly 3 to 10 ticks
    }

    @Override
    public boolean hurt(DamageSource pSource, float pAmount) {
        // Needs both a shield item in the offhand and an item in use. The check nextInt(100) < 50
        // passes for 50 of 100 values, and a pass cuts damage to 20% (for example, 10 becomes 2)
        // and plays the block sound.
        if (this.getItemBySlot(EquipmentSlot.OFFHAND).getItem() instanceof ShieldItem && this.isUsingItem()) {
            if (shieldBlockRandom.nextInt(100) < 50) {
                pAmount *= 0.2f;
                this.playSound(SoundEvents.SHIELD_BLOCK, this.getSoundVolume(), this.getVoicePitch());
            }
        }
        Entity trueSource;
        // Any living source, blocked or not, is stored as the last mob to hurt it before the
        // superclass applies the possibly reduced amount.
        if ((trueSource = pSource.getEntity()) instanceof LivingEntity) {
            LivingEntity attacker = (LivingEntity) trueSource;
            this.setLastHurtByMob(attacker);
        }
        return super.hurt(pSource, pAmount);
    }

    //#endregion

    //#region Attack Compenents

    protected void blockedByShield(LivingEntity entity) {
        // No knockback
    }

    @Override
    protected void registerGoals() {
        // Uses the same goals and priorities as the militia, placed before the superclass's goals.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }
    //#endregion

    //#region Scroll

    @Override
    public Item getScrollType() {
        // Equipment levels 0 to 3 each map to a registered scroll; any other level gives null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SHIELDMAN.get();
            case 1 -> HywItemRegistry.SCROLL_SHIELDMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_SHIELDMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_SHIELDMAN_3.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Does not call super. Each level-up adds 3 max health with a matching 3-point heal and
        // 0.25 attack damage; for example, two level-ups give 36 max health and 2.5 damage.
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 3.0D);
            this.heal(3.0F);
        }
        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.25D);
        }
    }

    //#endregion

    //#region Others

    @Override
    public double getRangedDamageModifier() {
        // The 1.5 multiplier against ranged units matches the CounterRanged tag; this class
        // overrides only the ranged modifier.
        return 1.5d;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        // Target presence comes from getHywTarget.
        return this.getHywTarget() != null;
    }

    @Override
    public double getHorseSpeed() {
        // Same 0.38 horse speed as the militia.
        return 0.38;
    }

    //#endregion
}
