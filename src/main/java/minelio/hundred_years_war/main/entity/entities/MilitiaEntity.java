/*
 * Defines a light melee militia unit built on the shared combat base. The attribute builder sets
 * its starting stats, the equipment step gives it iron sword and armor, and the goal step adds
 * strolling and looking behaviour ahead of the superclass's goals. Level-ups raise its health and
 * melee damage, and its scroll depends on its equipment level. Fixed multipliers make it strong
 * against light units and weak against heavy ones, and the horse-rider methods expose the entity,
 * its target state and a riding speed.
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

import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class MilitiaEntity extends BaseCombatEntity implements HorseRider, LightUnit, CounterLight {

    // Entity behavior constants
    private static final float ATTACK_REACH = 2.5f;
    private static final float MOVEMENT_SPEED = 0.3f;

    public MilitiaEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        // Sets step height to 1.0 through the attribute so the unit can walk up full blocks.
        this.setAttributeBaseValue(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public void tick() {
        super.tick();
    }

    public static AttributeSupplier.Builder createMilitiaAttributes() {
        // Attack damage starts at 0 and only grows by 0.25 with each level-up; health starts at
        // 25, and the 2.5 reach comes from the constant.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.ARMOR, 2.0D)
                .add(Attributes.MAX_HEALTH, 25.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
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
        return 6;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // The 5-tick damage delay falls inside the 6-tick animation time.
        return 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        return 1 + random.nextInt(5); // Randomly 1 to 5 ticks
    }

    //#endregion

    //#region Attack Compenents

    protected void blockedByShield(LivingEntity entity) {
        // No knockback
    }

    @Override
    protected void registerGoals() {
        // Priorities 5 to 7 are added before the superclass registers its goals; in the vanilla
        // goal selector a lower number wins, so strolling outranks looking at players within 4
        // blocks, which outranks looking around.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }
    //#endregion

    //#region Scroll

    @Override
    public Item getScrollType() {
        // Levels 0 to 3 each map to a scroll, as the scrolls are registered; any other level gives null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_MILITIA.get();
            case 1 -> HywItemRegistry.SCROLL_MILITIA_1.get();
            case 2 -> HywItemRegistry.SCROLL_MILITIA_2.get();
            case 3 -> HywItemRegistry.SCROLL_MILITIA_3.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Does not call super, so this replaces the superclass's step. Each level-up adds 1 max
        // health, heals 1 so current health keeps pace, and adds 0.25 attack damage; for example,
        // four level-ups give 29 max health and 1.0 damage.
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 1.0D);
            this.heal(1.0F);
        }
        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.25D);
        }
    }

    //#endregion

    //#region Others

    @Override
    public double getLightDamageModifier() {
        // The 1.5 multiplier against light units matches the CounterLight tag, while 0.5 halves
        // its effect against heavy units.
        return 1.5d;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.5d;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        // Checks getHywTarget rather than the vanilla mob target.
        return this.getHywTarget() != null;
    }

    @Override
    public double getHorseSpeed() {
        // A fixed 0.38, independent of the unit's own 0.3 movement speed.
        return 0.38;
    }

    //#endregion
}
