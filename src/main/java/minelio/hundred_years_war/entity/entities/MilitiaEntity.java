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

import minelio.hundred_years_war.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.entity.utils.HorseRider;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class MilitiaEntity extends BaseCombatEntity implements HorseRider, LightUnit, CounterLight {

    // Entity behavior constants
    private static final float ATTACK_REACH = 2.5f;
    private static final float MOVEMENT_SPEED = 0.3f;

    public MilitiaEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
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
    }

    public static class_5132.class_5133 createMilitiaAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 20.0D)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 0.0D)
                .method_26868(class_5134.field_23724, 2.0D)
                .method_26868(class_5134.field_23716, 25.0D)
                .method_26868(class_5134.field_23718, 0.2D)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8371));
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
        return 6;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // With a 6-tick animation, damage lands on tick 5, near the end of the swing.
        return 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        // nextInt(5) gives 0 to 4, plus 1.
        return 1 + random.nextInt(5); // Randomly 1 to 5 ticks
    }

    //#endregion

    //#region Attack Compenents

    protected void method_6060(class_1309 entity) {
        // No knockback
    }

    @Override
    protected void method_5959() {
        // These goals get priorities 5 to 7 before the base goals are added, so base goals with
        // lower numbers take precedence.
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0F));
        this.field_6201.method_6277(7, new class_1376(this));
        super.method_5959();
    }
    //#endregion

    //#region Scroll

    @Override
    public class_1792 getScrollType() {
        // Levels 1 to 4 each map to a scroll; any other level gives null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_MILITIA;
            case 2 -> HywItemRegistry.SCROLL_MILITIA_1;
            case 3 -> HywItemRegistry.SCROLL_MILITIA_2;
            case 4 -> HywItemRegistry.SCROLL_MILITIA_3;
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        class_1324 maxHealth = this.method_5996(class_5134.field_23716);
        if (maxHealth != null) {
            // Raising max health alone would leave the current health behind, so the same point is
            // healed at once.
            maxHealth.method_6192(maxHealth.method_6201() + 1.0D);
            this.method_6025(1.0F);
        }
        class_1324 attackDamage = this.method_5996(class_5134.field_23721);
        if (attackDamage != null) {
            // Each level adds 1 max health and 0.25 melee damage.
            attackDamage.method_6192(attackDamage.method_6201() + 0.25D);
        }
    }

    //#endregion

    //#region Others

    @Override
    public double getLightDamageModifier() {
        // Deals 1.5 times damage to light units, as the CounterLight tag implies, and half to
        // heavy units.
        return 1.5d;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.5d;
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
