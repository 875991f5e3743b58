/*
 * A fast melee unit on BaseCombatEntity that implements HorseRider, LightUnit, CounterHeavy and
 * CounterSiege. It provides its attribute set and five default items. Its attack animation is a
 * fixed 10 ticks with damage after 5 ticks, followed by a random 1 to 6 tick cooldown. It also
 * defines per-level stat growth and damage multipliers for its tags. The HorseRider methods return
 * the entity itself, report a target whenever getHywTarget is set, and give a horse speed of 0.38.
 */
package minelio.hundred_years_war.entity.entities;

import java.util.Random;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.entity.utils.HorseRider;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class WarriorEntity extends BaseCombatEntity implements HorseRider, LightUnit, CounterHeavy, CounterSiege {
    /**
     * These feed createWarriorAttributes; compared with the spearman, this unit trades reach (2.5
     * against 4.0) for speed (0.32 against 0.28).
     */
    private static final float ATTACK_REACH = 2.5f;
    private static final float MOVEMENT_SPEED = 0.32f;

    public WarriorEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0f);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
    }

    @Override
    public void method_5773() {
        super.method_5773();
    }

    /**
     * field_23721 starts at 5.0 and gains 0.5 per level; field_23718 is 0.3 here, where
     * SpearManEntity uses 0.8.
     */
    public static class_5132.class_5133 createWarriorAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 20.0)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 5.0)
                .method_26868(class_5134.field_23724, 2.0)
                .method_26868(class_5134.field_23716, 25.0)
                .method_26868(class_5134.field_23718, 0.3)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // The last four slots hold the same class_1802 items as SpearManEntity; only the first
        // slot differs.
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8475));
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // Damage lands at a fixed 5 ticks, half of the 10-tick animation.
        return 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        // The cooldown is uniform from 1 to 6 ticks, using a new Random on every call.
        return 1 + random.nextInt(6);
    }

    @Override
    protected void method_5959() {
        // The goals are registered before super.method_5959, so they enter field_6201 ahead of the
        // base-class additions.
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0f));
        this.field_6201.method_6277(7, new class_1376(this));
        super.method_5959();
    }

    @Override
    public class_1792 getScrollType() {
        // Levels 1 to 4 map to the warrior scrolls; any other level returns null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_WARRIOR;
            case 2 -> HywItemRegistry.SCROLL_WARRIOR_1;
            case 3 -> HywItemRegistry.SCROLL_WARRIOR_2;
            case 4 -> HywItemRegistry.SCROLL_WARRIOR_3;
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Each level adds 1.0 to field_23716 with a matching method_6025(1.0f) call, and 0.5 to
        // field_23721, twice the spearman's step; for example, 5.0 becomes 7.0 after four levels.
        class_1324 maxHealth = this.method_5996(class_5134.field_23716);
        if (maxHealth != null) {
            maxHealth.method_6192(maxHealth.method_6201() + 1.0);
            this.method_6025(1.0f);
        }

        class_1324 attackDamage = this.method_5996(class_5134.field_23721);
        if (attackDamage != null) {
            attackDamage.method_6192(attackDamage.method_6201() + 0.5);
        }
    }

    @Override
    public double getLightDamageModifier() {
        return 0.5;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.5;
    }

    @Override
    public double getSiegeDamageModifier() {
        return 1.5;
    }

    @Override
    public class_1309 asLivingEntity() {
        // Returns itself so HorseRider code can handle this entity as a class_1309.
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        // A non-null getHywTarget is enough to count as valid; nothing else about the target is
        // checked here.
        return this.getHywTarget() != null;
    }

    @Override
    public double getHorseSpeed() {
        return 0.38;
    }

    protected void method_6013(class_1282 damageSource) {
        // Plays the sound from method_6011 with method_6107 and method_6017 as the extra
        // arguments, and plays nothing when method_6011 returns null.
        class_3414 soundEvent = this.method_6011(damageSource);
        if (soundEvent != null) {
            this.method_5783(soundEvent,
                    this.method_6107(),
                    this.method_6017());
        }
    }
}
