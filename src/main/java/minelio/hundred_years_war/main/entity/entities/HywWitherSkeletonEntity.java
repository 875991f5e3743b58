/*
 * Defines a fire-immune undead melee unit built on BaseCombatEntity. A static attribute builder
 * fixes its base stats, and the overrides supply attack timing, per-category damage multipliers,
 * wither skeleton sounds and starting gear. Each successful melee hit also applies Wither to the
 * target. Its scroll item is picked from the equipment level, and levels 0 to 3 each map to a
 * distinct registry item. Wandering, player-watching and look-around goals are added after the
 * base class's goals, and the per-tick update adds nothing beyond the base behaviour.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywWitherSkeletonEntity extends BaseCombatEntity implements HeavyUnit, CounterLight, CounterRanged, CounterSiege, Mountable {
    /**
     * Reach is stored in the custom attack-reach attribute in the builder below, wider than the
     * zombie unit's 2.0.
     */
    private static final float ATTACK_REACH = 2.5F;
    private static final float MOVEMENT_SPEED = 0.28F;

    public HywWitherSkeletonEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * The base stats are 40 health, no armour, 1.0 base attack damage, a 20-block follow range and
     * 0.2 knockback resistance, plus the custom reach attribute.
     */
    public static AttributeSupplier.Builder createHywWitherSkeletonAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 6;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // The 5-tick damage delay lands one tick before the 6-tick animation from
        // getBaseAttackAnimationTime ends.
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // A fresh Random is rolled on every call, so the cooldown ranges from 10 to 19 ticks,
        // since nextInt(10) yields 0 to 9. Repeated calls for the same attack may therefore
        // differ.
        Random random = new Random();
        return 10 + random.nextInt(10);
    }


    @Override
    public double getLightDamageModifier() {
        // The multipliers are set by target category: 1.5 against light, ranged and siege units,
        // and 0.8 against heavy ones.
        return 1.5;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.8;
    }

    @Override
    public double getRangedDamageModifier() {
        return 1.5;
    }

    @Override
    public double getSiegeDamageModifier() {
        return 1.5;
    }

    @Override
    protected boolean isSunBurnTick() {
        // Returning false keeps daylight from counting as a burn tick even though the unit is
        // undead.
        return false;
    }


    @Override
    public void tick() {
        super.tick();

    }

    @Override
    protected void setDefaultEquipment() {
        // Gives a stone sword plus a chainmail helmet and chestplate, and leaves the legs, feet
        // and offhand slots untouched.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        boolean success = super.doHurtTarget(entity);
        if (success && entity instanceof LivingEntity) {
            ((LivingEntity) entity).addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
        }
        return success;
    }

    @Override
    protected void registerGoals() {
        // The base goals are registered first. The stroll at 0.75 speed, watching players within 4
        // blocks and idle looking follow at priorities 5 to 7.
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.WITHER_SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_SKELETON_DEATH;
    }


    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WITHER_SKELETON_AMBIENT;
    }

    @Override
    public Item getScrollType() {
        Item item;
        // Equipment levels 0 to 3 select the matching scroll, and any other level, such as 4,
        // yields null.
        switch (getEquipmentLevel()) {
            case 0:
                item = HywItemRegistry.SCROLL_WITHER_SKELETON.get();
                break;
            case 1:
                item = HywItemRegistry.SCROLL_WITHER_SKELETON_1.get();
                break;
            case 2:
                item = HywItemRegistry.SCROLL_WITHER_SKELETON_2.get();
                break;
            case 3:
                item = HywItemRegistry.SCROLL_WITHER_SKELETON_3.get();
                break;
            default:
                item = null;
                break;
        }
        return item;
    }


    @Override
    public boolean fireImmune() {
        // Fire damage is ignored entirely, on top of the disabled sun burning.
        return true;
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Marks the unit as undead for potion effects, so healing effects damage it and harming
        // effects heal it.
        return true;
    }
}
