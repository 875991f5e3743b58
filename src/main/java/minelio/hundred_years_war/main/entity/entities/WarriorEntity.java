/*
 * Defines a melee foot soldier on top of BaseCombatEntity. createWarriorAttributes supplies the
 * base stats, and setDefaultEquipment gives it an iron axe and a full set of iron armour. The
 * modifier getters return 1.0 against light units and 1.5 against heavy and siege units. The
 * timing getters tune the inherited attack cycle. Each level-up adds health and damage, and the
 * current equipment level selects which of four scrolls stands for the unit.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class WarriorEntity extends BaseCombatEntity implements HorseRider, LightUnit, CounterHeavy, CounterSiege, Mountable {
    /**
     * 基础攻击距离
     */
    private static final float ATTACK_REACH = 2.5f;
    /**
     * 基础移动速度
     */
    private static final float MOVEMENT_SPEED = 0.3f;

    public WarriorEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    /**
     * 战士的基础属性
     */
    public static AttributeSupplier.Builder createWarriorAttributes() {
        // Armour starts at 0 here, so any protection comes from the iron pieces set in
        // setDefaultEquipment rather than from the base attribute.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, (double)MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public double getLightDamageModifier() {
        // Multiplier for hits against light units; 1.0 leaves damage unchanged.
        return 1.0;
    }

    @Override
    public double getHeavyDamageModifier() {
        // Heavy targets take 1.5 times damage, so a 2.0 hit becomes 3.0.
        return 1.5;
    }

    @Override
    public double getSiegeDamageModifier() {
        return 1.5;
    }

    @Override
    public double getHorseSpeed() {
        // Riding speed of 0.34, a little above the 0.3 walking speed given in
        // createWarriorAttributes.
        return 0.34;
    }

    @Override
    public int getBaseAttackAnimationTime(){return 12;}

    @Override
    public int getAttackDamageTickDelay(){return 5;}

    @Override
    public int getEntityAttackCoolDownDuration() {
        // nextInt(8) yields 0 through 7, so the cooldown spans 3 to 10 inclusive; a roll of 5
        // gives 8. A new Random is built on every call instead of using the entity's RandomSource.
        var random = new java.util.Random();
        // 3 - 10
        return 3 + random.nextInt(8);
    }

    @Override
    public void tick() {
        // Adds nothing to the inherited tick.
        super.tick();

    }

    @Override
    protected void setDefaultEquipment() {
        // Main hand gets the axe, and the four armour slots get the matching iron piece each.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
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
    protected void playHurtSound(DamageSource damageSource) {
        // When a defensive block has suppressed the hurt sound, the sound is skipped entirely.
        // Otherwise the sound is played as usual, after a null check because getHurtSound may
        // return no sound.
        if (this.isHurtSoundSuppressedForDefensiveBlock()) {
            return;
        }
        SoundEvent sound = this.getHurtSound(damageSource);
        if (sound != null) {
            this.playSound(sound, this.getSoundVolume(), this.getVoicePitch());
        }
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so strolling at 0.75 speed yields to looking at players within 4
        // blocks, then to idle looking around; the inherited goals are added afterwards with their
        // own priorities.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75d));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }


    @Override
    public Item getScrollType() {
        Item scrollType = null;
        // Equipment levels 0 to 3 map to the four warrior scrolls. Any other level matches no case
        // and leaves the result null.
        switch (this.getEquipmentLevel()) {
            case 0 -> {
                scrollType = HywItemRegistry.SCROLL_WARRIOR.get();
            }
            case 1 -> {
                scrollType = HywItemRegistry.SCROLL_WARRIOR_1.get();
            }
            case 2 -> {
                scrollType = HywItemRegistry.SCROLL_WARRIOR_2.get();
            }
            case 3 -> {
                scrollType = HywItemRegistry.SCROLL_WARRIOR_3.get();
            }

        }
        return scrollType;
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // 增加最大生命值
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Raising the cap alone would not change current health, so heal(1) adds the new
            // point. From the defaults, four level-ups give 24 max health and a base damage of
            // 4.0.
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 1.0);
            this.heal(1.0F);
        }

        // 增加攻击力
        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.5);
        }
    }

    @Override
    public LivingEntity asLivingEntity() {
        // Lets the HorseRider and Mountable code reach this entity as a LivingEntity.
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        // Any non-null target counts as valid; being alive is not checked here.
        return getHywTarget() != null;
    }

}
