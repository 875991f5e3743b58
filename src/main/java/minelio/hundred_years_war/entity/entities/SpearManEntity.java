/*
 * A spear-carrying melee unit built on BaseCombatEntity that implements LightUnit and
 * CounterCavalry. It supplies its base attribute set, five default equipment items led by the
 * IRON_PIKE, randomised attack timing, per-level stat growth and a cavalry damage modifier of 3.0.
 * On the client side, method_5773 keeps two capped counters: ticks without a target, and ticks
 * with near-zero velocity on two axes. shouldHoldWeaponVertically turns true only once both
 * counters reach 60. NoTargetTicks is written by method_5652 and read back by method_5749.
 */
package minelio.hundred_years_war.entity.entities;

import java.util.Random;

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
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class SpearManEntity extends BaseCombatEntity implements LightUnit, CounterCavalry {
    /**
     * Both constants are read only by createSpearManAttributes, which copies them into the
     * attribute builder; the reach of 4.0 is longer than WarriorEntity's 2.5.
     */
    private static final float ATTACK_REACH = 4.0f;
    private static final float MOVEMENT_SPEED = 0.28f;

    /**
     * Each counter rises by one per qualifying client tick, stops at NO_TARGET_THRESHOLD so it
     * never exceeds 60, and drops back to 0 as soon as the condition breaks.
     */
    private int noTargetTicks = 0;
    private int stationaryTicks = 0;
    /**
     * Shared cap and trigger for both counters: at one step per tick, the predicates below become
     * true after 60 consecutive qualifying ticks.
     */
    private static final int NO_TARGET_THRESHOLD = 60;

    public SpearManEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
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

        // Counters are kept on the client to decide the idle weapon pose
        if (this.method_37908().field_9236) {
            // A single tick with a target clears the count, so hasNoTarget needs 60 uninterrupted
            // targetless ticks.
            if (!this.getHasTarget()) {
                if (noTargetTicks < NO_TARGET_THRESHOLD) {
                    noTargetTicks++;
                }
            } else {
                noTargetTicks = 0;
            }

            // Only field_1352 and field_1350 of the velocity are tested, and each must be under
            // 0.01 in magnitude; for example, a drift of 0.005 still counts as standing, while
            // 0.02 resets the counter.
            if (Math.abs(this.method_18798().field_1352) < 0.01 && Math.abs(this.method_18798().field_1350) < 0.01) {
                if (stationaryTicks < NO_TARGET_THRESHOLD) {
                    stationaryTicks++;
                }
            } else {
                stationaryTicks = 0;
            }
        }
    }

    /**
     * field_23721 starts at 0.0 here and gains 0.25 per level in increaseStatsOnLevelUp;
     * field_23716 starts at 25.0 and gains 1.0 per level.
     */
    public static class_5132.class_5133 createSpearManAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 20.0)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 0.0)
                .method_26868(class_5134.field_23724, 2.0)
                .method_26868(class_5134.field_23716, 25.0)
                .method_26868(class_5134.field_23718, 0.8)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // Five slots are filled, each with a new stack: the pike goes in the first slot and
        // class_1802 items in the other four.
        this.method_5673(class_1304.field_6173, new class_1799(HywItemRegistry.IRON_PIKE));
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        // Only noTargetTicks is stored; stationaryTicks is not saved, so it restarts from 0 after
        // a load.
        compound.method_10569("NoTargetTicks", this.noTargetTicks);
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        // The key check keeps the current value, which is 0 for a new entity, when the tag has no
        // such entry.
        if (compound.method_10545("NoTargetTicks")) {
            this.noTargetTicks = compound.method_10550("NoTargetTicks");
        }
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // The delay is 15 minus a random 0 to 9, floored at 5: a roll of 3 gives 12 and a roll of
        // 9 gives 6, so results lie in 6..15. The floor only matters if getBaseAttackAnimationTime
        // drops below 14.
        Random random = new Random();
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(10), 5);
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        // The cooldown is uniform from 5 to 9 ticks, and a new Random is created on every call.
        return 5 + random.nextInt(5);
    }

    /**
     * The body is empty, so calling method_6060 on a spearman does nothing.
     */
    protected void method_6060(class_1309 livingEntity) {
    }

    @Override
    protected void method_5959() {
        // These three goals are put into field_6201 at priorities 5 to 7 before super.method_5959
        // adds whatever BaseCombatEntity registers.
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0f));
        this.field_6201.method_6277(7, new class_1376(this));
        super.method_5959();
    }

    @Override
    public class_1792 getScrollType() {
        // Equipment levels 1 to 4 map to the four spearman scrolls; any other level, including 0,
        // yields null, which callers must handle.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_SPEAR_MAN;
            case 2 -> HywItemRegistry.SCROLL_SPEAR_MAN_1;
            case 3 -> HywItemRegistry.SCROLL_SPEAR_MAN_2;
            case 4 -> HywItemRegistry.SCROLL_SPEAR_MAN_3;
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Each level-up raises the base of field_23716 by 1.0 and calls method_6025(1.0f); for
        // example, 25.0 becomes 26.0. Each attribute is skipped if the entity lacks it.
        class_1324 maxHealth = this.method_5996(class_5134.field_23716);
        if (maxHealth != null) {
            maxHealth.method_6192(maxHealth.method_6201() + 1.0);
            this.method_6025(1.0f);
        }

        class_1324 attackDamage = this.method_5996(class_5134.field_23721);
        if (attackDamage != null) {
            // This adds 0.25 per level, so four level-ups lift the 0.0 base to 1.0.
            attackDamage.method_6192(attackDamage.method_6201() + 0.25);
        }
    }

    public boolean hasNoTarget() {
        return noTargetTicks >= NO_TARGET_THRESHOLD;
    }

    public boolean isStationary() {
        return stationaryTicks >= NO_TARGET_THRESHOLD;
    }

    /**
     * True only when both counters sit at 60; the counters advance only in the client branch of
     * method_5773.
     */
    public boolean shouldHoldWeaponVertically() {
        return hasNoTarget() && isStationary();
    }

    @Override
    public double getCavalryDamageModifier() {
        return 3.0;
    }
}
