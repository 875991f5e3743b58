/*
 * Defines a slow, sturdy melee unit with no gear. It walks straight at its current target when no
 * orders are waiting, and it absorbs part of every hit. On each server tick the chase starts only
 * while neither hold flag is set and the goal queue is empty, so queued commands take precedence.
 * Incoming damage is cut to 85 percent before the base handling, and each level-up raises max
 * health, attack damage and knockback resistance.
 */
package minelio.hundred_years_war.entity.entities;

import java.util.Random;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1310;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class HywZombieEntity extends BaseCombatEntity {
    private static final float ATTACK_REACH = 2.0F;
    private static final float MOVEMENT_SPEED = 0.23F;

    public HywZombieEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0F);
    }

    @Override
    protected void method_5693() {
        super.method_5693();

    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (!this.method_37908().method_8608()) {
            // 有目标且没有待执行命令时，直接向目标移动
            if (this.getHywTarget() != null) {
                // Chases only when commandHold and isHolding are both false and no goals are
                // queued. The path is renewed every tick at speed 1.0, so the unit follows a
                // moving target.
                if(!this.commandHold() && !this.isHolding() && this.getGoalQueue().isEmpty()) {
                    this.method_5942().method_6335(this.getHywTarget(), 1.0);
                }
            }
        }
    }

    /**
     * The speed 0.23000000417232513 is 0.23F widened to double. Damage 6, armor 2, health 30 and
     * knockback resistance 0.6 are the base values that increaseStatsOnLevelUp adds to.
     */
    public static class_5132.class_5133 createHywZombieAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 20.0D)
                .method_26868(class_5134.field_23719, 0.23000000417232513D)
                .method_26868(class_5134.field_23721, 6.0D)
                .method_26868(class_5134.field_23724, 2.0D)
                .method_26868(class_5134.field_23716, 30.0D)
                .method_26868(class_5134.field_23718, 0.6D)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // Clears all six equipment slots, so the unit starts with nothing, even if items were
        // present before.
        this.method_5673(class_1304.field_6173, class_1799.field_8037);
        this.method_5673(class_1304.field_6171, class_1799.field_8037);
        this.method_5673(class_1304.field_6169, class_1799.field_8037);
        this.method_5673(class_1304.field_6174, class_1799.field_8037);
        this.method_5673(class_1304.field_6172, class_1799.field_8037);
        this.method_5673(class_1304.field_6166, class_1799.field_8037);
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
        return 15;
    }

    /**
     * Damage lands 1 tick into a 15-tick animation, against 5 of 6 for the skeleton units.
     */
    @Override
    public int getAttackDamageTickDelay() {
        return 1;
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        // The cooldown is 5 to 12 ticks.
        return 5 + random.nextInt(8);
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Every source is scaled: for example, 10 damage becomes 8.5 before it reaches the base
        // handler.
        amount *= 0.85F;
        return super.method_5643(source, amount);
    }

    @Override
    protected void method_5959() {
        // These goals are added before the base goals, with a slower stroll speed of 0.65.
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.65));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0F));
        this.field_6201.method_6277(7, new class_1376(this));
        super.method_5959();
    }

    @Override
    public class_1792 getScrollType() {
        class_1792 scrollType;
        // Levels 1 to 4 map to scrolls; any other level gives null.
        switch (this.getEquipmentLevel()) {
            case 1 -> scrollType = HywItemRegistry.SCROLL_ZOMBIE;
            case 2 -> scrollType = HywItemRegistry.SCROLL_ZOMBIE_1;
            case 3 -> scrollType = HywItemRegistry.SCROLL_ZOMBIE_2;
            case 4 -> scrollType = HywItemRegistry.SCROLL_ZOMBIE_3;
            default -> scrollType = null;
        }
        return scrollType;
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // 僵尸的属性提升
        class_1324 maxHealth = this.method_5996(class_5134.field_23716);
        // Each attribute is checked for null and skipped if missing. Trace for one call on the
        // base values: max health goes from 30 to 35 with 5 healed, so the gap to full health is
        // unchanged; damage goes from 6 to 6.5; knockback resistance goes from 0.6 to 0.7.
        if (maxHealth != null) {
            maxHealth.method_6192(maxHealth.method_6201() + 5.0D); // 每级增加5点血量
            this.method_6025(5.0F);
        }

        class_1324 attackDamage = this.method_5996(class_5134.field_23721);
        if (attackDamage != null) {
            attackDamage.method_6192(attackDamage.method_6201() + 0.5D); // 每级增加0.5点攻击力
        }

        // 僵尸获得击退抗性
        class_1324 knockbackResistance = this.method_5996(class_5134.field_23718);
        if (knockbackResistance != null) {
            knockbackResistance.method_6192(knockbackResistance.method_6201() + 0.1D); // 每级增加0.1击退抗性
        }
    }

    @Override
    protected class_3414 method_6011(class_1282 damageSource) {
        return class_3417.field_15088;
    }

    protected class_3414 method_6002() {
        return class_3417.field_14930;
    }

    protected class_3414 method_5994() {
        return class_3417.field_15174;
    }

    @NotNull
    public class_1310 method_6046() {
        return class_1310.field_6289;
    }

}
