/*
 * Defines a melee skeleton unit that holsters its main-hand weapon on its back after it has had no
 * target for a while, and draws it again once a target appears. Two tracked values hold this
 * state: the on-back flag and the back item stack. setWeaponOnBack moves the stack between the
 * main-hand slot and the back only when the flag actually changes, and the server tick drives it
 * from a counter of idle ticks. Both values are saved and loaded with the entity, and a sneaking
 * player with control over the unit can swap a sword or axe into whichever place holds its weapon.
 */
package minelio.hundred_years_war.entity.entities;

import java.util.Random;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1310;
import net.minecraft.class_1314;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1657;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.entity.utils.BackItemHolder;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;
import minelio.hundred_years_war.utils.ServerRelationHelper;

public class HywSkeletonEntity extends BaseCombatEntity implements BackItemHolder, LightUnit, CounterLight {
    private static final float ATTACK_REACH = 2.5F;
    private static final float MOVEMENT_SPEED = 0.3F;
    /**
     * Counts consecutive server ticks with neither target set and is reset to 0 whenever one
     * exists. It is not saved, so after loading it counts from 0 again.
     */
    private int noTargetTicks = 0;
    /**
     * Idle ticks needed before holstering: 100 ticks is five seconds at the normal 20 ticks per
     * second.
     */
    private static final int WEAPON_CHANGE_THRESHOLD = 100;
    /**
     * Tracked values registered for this class, which the game keeps in sync with clients.
     * WEAPON_ON_BACK is the holster flag and BACK_ITEM is the stack shown on the back.
     */
    private static final class_2940<Boolean> WEAPON_ON_BACK = class_2945.method_12791(HywSkeletonEntity.class, class_2943.field_13323);
    private static final class_2940<class_1799> BACK_ITEM = class_2945.method_12791(HywSkeletonEntity.class, class_2943.field_13322);

    public HywSkeletonEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0F);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Defaults are the weapon in hand and an empty back. Both keys must be started here,
        // before any get or set call on them.
        this.field_6011.method_12784(WEAPON_ON_BACK, false);
        this.field_6011.method_12784(BACK_ITEM, class_1799.field_8037);
    }

    public boolean isWeaponOnBack() {
        return this.field_6011.method_12789(WEAPON_ON_BACK);
    }

    // 设置武器状态
    public void setWeaponOnBack(boolean weaponOnBack) {
        // The old value is read before writing, so the stack moves only on a real change and a
        // call with the current value moves nothing.
        boolean wasWeaponOnBack = this.isWeaponOnBack();
        this.field_6011.method_12778(WEAPON_ON_BACK, weaponOnBack);

        if (wasWeaponOnBack != weaponOnBack) {
            class_1799 mainHandItem = this.method_6118(class_1304.field_6173);
            if (weaponOnBack) {
                if (!mainHandItem.method_7960()) {
                    // A copy goes to the back and the hand is cleared. An empty hand only flips
                    // the flag and leaves the back stack as it was.
                    this.setBackItem(mainHandItem.method_7972());
                    this.method_5673(class_1304.field_6173, class_1799.field_8037);
                }
            } else {
                // Drawing reverses the move: a copy of the back stack goes into the main hand and
                // the back is emptied. If the back is empty, the current main-hand item stays.
                class_1799 backItem = this.getBackItem();
                if (!backItem.method_7960()) {
                    this.method_5673(class_1304.field_6173, backItem.method_7972());
                    this.setBackItem(class_1799.field_8037);
                }
            }
        }
    }

    @Override
    public class_1799 getBackItem() {
        return this.field_6011.method_12789(BACK_ITEM);
    }

    @Override
    public void setBackItem(class_1799 itemStack) {
        this.field_6011.method_12778(BACK_ITEM, itemStack);
    }

    @Override
    public boolean shouldRenderBackItem() {
        // Shows only while holstered with a non-empty back stack; a skeleton that holstered with
        // an empty hand shows nothing.
        return this.isWeaponOnBack() && !this.getBackItem().method_7960();
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // The holster logic runs on the server only, and clients see the result through the
        // tracked values.
        if (!this.method_37908().method_8608()) {
            // 如果当前没有目标
            if (this.getHywTarget() == null && this.method_5968() == null) {
                this.noTargetTicks++;
                // Trace: with no target the counter reaches 100 on the hundredth tick and the
                // weapon is holstered. The counter keeps rising afterwards, but the flag check
                // stops repeat calls.
                if (noTargetTicks >= WEAPON_CHANGE_THRESHOLD && !this.isWeaponOnBack()) {
                    this.setWeaponOnBack(true);
                }
            } else {
                // 如果有目标，重置计数器
                this.noTargetTicks = 0;
                // Any target draws the weapon on the first tick it is seen.
                if (this.isWeaponOnBack()) {
                    this.setWeaponOnBack(false);
                }
            }
        }
    }

    /**
     * The speed 0.30000001192092896 is the float 0.3F widened to double, and the last entry takes
     * the melee reach from ATTACK_REACH.
     */
    public static class_5132.class_5133 createHywSkeletonAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 20.0D)
                .method_26868(class_5134.field_23719, 0.30000001192092896D)
                .method_26868(class_5134.field_23721, 4.0D)
                .method_26868(class_5134.field_23724, 2.0D)
                .method_26868(class_5134.field_23716, 20.0D)
                .method_26868(class_5134.field_23718, 0.2D)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // Fills the main hand, head and chest; other slots keep whatever they had.
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8371));
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        // Saved under WeaponOnBack and BackItem; an empty back stack is still written as its own
        // compound.
        compound.method_10556("WeaponOnBack", this.isWeaponOnBack());

        class_2487 backItemTag = new class_2487();
        this.getBackItem().method_7953(backItemTag);
        compound.method_10566("BackItem", backItemTag);
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);

        // Both keys are optional, so data without them keeps the defaults. The flag goes through
        // setWeaponOnBack, which may move the main-hand item loaded by super to the back. The
        // stored back item is set afterwards and replaces it, so the saved back stack wins.
        if (compound.method_10545("WeaponOnBack")) {
            this.setWeaponOnBack(compound.method_10577("WeaponOnBack"));
        }

        if (compound.method_10545("BackItem")) {
            class_1799 backItem = class_1799.method_7915(compound.method_10562("BackItem"));
            this.setBackItem(backItem);
        }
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
        // Gives 1 to 5 ticks, because nextInt(5) yields 0 to 4; a new Random is built on every
        // call.
        Random random = new Random();
        return 1 + random.nextInt(5);
    }

    @Override
    protected void method_5959() {
        super.method_5959();
        // Stroll, look-at-player within 4 blocks and look-around goals at priorities 5 to 7, added
        // after the base goals.
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0F));
        this.field_6201.method_6277(7, new class_1376(this));
    }

    @Override
    protected class_3414 method_6011(class_1282 damageSource) {
        return class_3417.field_15069;
    }

    protected class_3414 method_6002() {
        return class_3417.field_14877;
    }

    protected class_3414 method_5994() {
        return class_3417.field_15200;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // A hit from a player can become an equipment swap; every other source, and any player
        // case that does not return early, goes on to normal damage.
        if (source.method_5529() instanceof class_1657) {
            class_1657 player = (class_1657) source.method_5529();
            // All three must hold: the player sneaks, hasControlOver grants control, and the
            // server config allows equipment changes.
            if (player.method_5715() && ServerRelationHelper.hasControlOver(player,this) && ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
                class_1799 playerItem = player.method_6118(class_1304.field_6173);
                // Armor for the two slots compared here cancels the hit by returning false,
                // without changing any gear. Other armor goes on to the base damage call.
                if(playerItem.method_7909() instanceof class_1738){
                    class_1738 armorItem = (class_1738) playerItem.method_7909();
                    class_1304 slot = armorItem.method_7685();
                    if(slot == class_1304.field_6172 || slot == class_1304.field_6166){
                        return false;
                    }
                }
                // A sword or axe is swapped with the unit's weapon, wherever that weapon currently
                // sits.
                if (
                        playerItem.method_7909() instanceof class_1829
                        || playerItem.method_7909() instanceof class_1743
                ) {
                    class_1799 entityItem = this.method_6118(class_1304.field_6173);
                    // While holstered, the swap uses the back stack, so the weapon stays
                    // holstered. The player's hand is cleared and then receives the old back stack
                    // if there was one.
                    if (this.isWeaponOnBack()) {
                        class_1799 backItem = this.getBackItem();
                        this.setBackItem(playerItem.method_7972());
                        player.method_6122(class_1268.field_5808, class_1799.field_8037);

                        if (!backItem.method_7960()) {
                            player.method_6122(class_1268.field_5808, backItem);
                        }
                    } else {
                        // Otherwise the swap uses the main hand. entityItem was read before the
                        // hand is overwritten, so the player gets the previous weapon.
                        this.method_5673(class_1304.field_6173, playerItem.method_7972());
                        player.method_6122(class_1268.field_5808, class_1799.field_8037);

                        if (!entityItem.method_7960()) {
                            player.method_6122(class_1268.field_5808, entityItem);
                        }
                    }

                    // Returning false means the hit deals no damage; the swap replaces the attack.
                    return false;
                }
            }
        }

        return super.method_5643(source, amount);
    }

    @Override
    public class_1792 getScrollType() {
        class_1792 scrollType;
        // Equipment levels 1 to 4 pick the matching scroll item, and any other level gives null,
        // so callers must handle a missing scroll.
        switch (this.getEquipmentLevel()) {
            case 1 -> scrollType = HywItemRegistry.SCROLL_SKELETON;
            case 2 -> scrollType = HywItemRegistry.SCROLL_SKELETON_1;
            case 3 -> scrollType = HywItemRegistry.SCROLL_SKELETON_2;
            case 4 -> scrollType = HywItemRegistry.SCROLL_SKELETON_3;
            default -> scrollType = null;
        }
        return scrollType;
    }

    @NotNull
    public class_1310 method_6046() {
        return class_1310.field_6289;
    }

    @Override
    public double getLightDamageModifier() {
        // Fixed values for the light and heavy damage modifiers the interfaces require; the wither
        // skeleton returns the same pair.
        return 1.5;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.8;
    }

}
