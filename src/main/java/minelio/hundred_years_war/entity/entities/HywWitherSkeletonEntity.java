/*
 * Defines a melee unit that is tougher and hits harder than the plain skeleton, with no holster
 * logic. A successful melee hit also applies a status effect to living targets. Attack timing,
 * idle goals, sounds, scroll items per equipment level and four damage modifiers for its unit and
 * counter interfaces complete it.
 */
package minelio.hundred_years_war.entity.entities;

import java.util.Random;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1310;
import net.minecraft.class_1314;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class HywWitherSkeletonEntity extends BaseCombatEntity implements HeavyUnit, CounterLight, CounterRanged, CounterSiege {
    private static final float ATTACK_REACH = 2.5F;
    private static final float MOVEMENT_SPEED = 0.3F;

    public HywWitherSkeletonEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0F);
    }

    /**
     * Fixes this inherited boolean query to false; the plain skeleton keeps the inherited
     * behaviour.
     */
    protected boolean method_5972() {
        return false;
    }

    @Override
    public void method_5773() {
        super.method_5773();
    }

    /**
     * Compared with the skeleton: damage 6 instead of 4, armor 4 instead of 2, max health 30
     * instead of 20, and knockback resistance 0.4 instead of 0.2. Speed and reach are the same.
     */
    public static class_5132.class_5133 createHywWitherSkeletonAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 20.0D)
                .method_26868(class_5134.field_23719, 0.30000001192092896D)
                .method_26868(class_5134.field_23721, 6.0D)
                .method_26868(class_5134.field_23724, 4.0D)
                .method_26868(class_5134.field_23716, 30.0D)
                .method_26868(class_5134.field_23718, 0.4D)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // Main hand, head and chest gear; other slots keep what they had.
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8528));
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8283));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8873));
    }

    @Override
    public boolean method_6121(class_1297 entity) {
        // The effect is added only when the base attack reports success and the target is living,
        // so misses and non-living targets get nothing. It lasts 100 ticks, five seconds, at
        // amplifier 0, the lowest level.
        boolean success = super.method_6121(entity);
        if (success && entity instanceof class_1309) {
            ((class_1309) entity).method_6092(new class_1293(class_1294.field_5920, 100, 0));
        }
        return success;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 6;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        // The cooldown is 10 to 19 ticks, since nextInt(10) gives 0 to 9. That is much longer than
        // the skeleton's 1 to 5.
        Random random = new Random();
        return 10 + random.nextInt(10);
    }

    @Override
    protected void method_5959() {
        super.method_5959();
        // Same goals and priorities as the skeleton, added after the base goals.
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0F));
        this.field_6201.method_6277(7, new class_1376(this));
    }

    @Override
    protected class_3414 method_6011(class_1282 damageSource) {
        return class_3417.field_15027;
    }

    protected class_3414 method_6002() {
        return class_3417.field_15122;
    }

    protected class_3414 method_5994() {
        return class_3417.field_15214;
    }

    @Override
    public class_1792 getScrollType() {
        class_1792 scrollType;
        // Levels 1 to 4 select a scroll; any other level gives null.
        switch (this.getEquipmentLevel()) {
            case 1 -> scrollType = HywItemRegistry.SCROLL_WITHER_SKELETON;
            case 2 -> scrollType = HywItemRegistry.SCROLL_WITHER_SKELETON_1;
            case 3 -> scrollType = HywItemRegistry.SCROLL_WITHER_SKELETON_2;
            case 4 -> scrollType = HywItemRegistry.SCROLL_WITHER_SKELETON_3;
            default -> scrollType = null;
        }
        return scrollType;
    }

    /**
     * Returns true for this inherited flag, which the other two units leave as inherited.
     */
    public boolean method_5753() {
        return true;
    }

    @NotNull
    public class_1310 method_6046() {
        return class_1310.field_6289;
    }

    /**
     * Four fixed modifiers, one per implemented getter: light 1.5, heavy 0.8, ranged 1.5 and siege
     * 1.5.
     */
    @Override
    public double getLightDamageModifier() {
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
}
