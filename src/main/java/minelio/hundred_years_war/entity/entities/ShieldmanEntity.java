package minelio.hundred_years_war.entity.entities;

import java.util.Random;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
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
import net.minecraft.class_1819;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_3417;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.entity.utils.HorseRider;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class ShieldmanEntity extends BaseCombatEntity implements HorseRider, UseShield, HeavyUnit, CounterRanged {

    // Entity behavior constants
    private static final float ATTACK_REACH = 2.0f;
    private static final float MOVEMENT_SPEED = 0.3f;

    private final Random shieldBlockRandom = new Random();

    public ShieldmanEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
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
        // Only on the server and only while an item is in use; the speed base value is set to 0.27
        // and is not restored here after use ends.
        if (!this.method_37908().field_9236 && this.method_6115()) {
            this.setAttributeBaseValue(class_5134.field_23719, 0.27F);
        }
    }

    public static class_5132.class_5133 createShieldmanAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 20.0D)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 2.0D)
                .method_26868(class_5134.field_23724, 5.0D)
                .method_26868(class_5134.field_23716, 30.0D)
                .method_26868(class_5134.field_23718, 0.5D)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8371));
        this.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8255));
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
    }

    //#region Attack

    @Override
    public int getBaseAttackAnimationTime() {
        return 12;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        // nextInt(8) gives 0 to 7, plus 3.
        return 3 + random.nextInt(8); // Randomly 3 to 10 ticks
    }

    @Override
    public boolean method_5643(class_1282 pSource, float pAmount) {
        // Needs a shield in the offhand and an item in use; then half of hits are cut to one
        // fifth, e.g. 10 damage becomes 2.
        if (this.method_6118(class_1304.field_6171).method_7909() instanceof class_1819 && this.method_6115()) {
            if (shieldBlockRandom.nextInt(100) < 50) {
                pAmount *= 0.2f;
                this.method_5783(class_3417.field_15150, this.method_6107(), this.method_6017());
            }
        }
        class_1297 trueSource;
        // Whoever caused the hit, not just the projectile, becomes the last attacker so the unit
        // can respond to it.
        if ((trueSource = pSource.method_5526()) instanceof class_1309) {
            class_1309 attacker = (class_1309) trueSource;
            this.method_6090(attacker);
        }
        // The reduced amount is passed on, so armor and other reductions in the base class apply
        // after the shield cut.
        return super.method_5643(pSource, pAmount);
    }

    //#endregion

    //#region Attack Compenents

    protected void method_6060(class_1309 entity) {
        // No knockback
    }

    @Override
    protected void method_5959() {
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0F));
        this.field_6201.method_6277(7, new class_1376(this));
        super.method_5959();
    }
    //#endregion

    //#region Scroll

    @Override
    public class_1792 getScrollType() {
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_SHIELDMAN;
            case 2 -> HywItemRegistry.SCROLL_SHIELDMAN_1;
            case 3 -> HywItemRegistry.SCROLL_SHIELDMAN_2;
            case 4 -> HywItemRegistry.SCROLL_SHIELDMAN_3;
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        class_1324 maxHealth = this.method_5996(class_5134.field_23716);
        if (maxHealth != null) {
            // Each level adds 3 max health, healed at once so current health keeps pace, and 0.25
            // melee damage.
            maxHealth.method_6192(maxHealth.method_6201() + 3.0D);
            this.method_6025(3.0F);
        }
        class_1324 attackDamage = this.method_5996(class_5134.field_23721);
        if (attackDamage != null) {
            attackDamage.method_6192(attackDamage.method_6201() + 0.25D);
        }
    }

    //#endregion

    //#region Others

    @Override
    public double getRangedDamageModifier() {
        // Deals 1.5 times damage to ranged units, as the CounterRanged tag implies.
        return 1.5d;
    }

    @Override
    public class_1309 asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        return this.getHywTarget() != null;
    }

    @Override
    public double getHorseSpeed() {
        return 0.38;
    }

    //#endregion
}
