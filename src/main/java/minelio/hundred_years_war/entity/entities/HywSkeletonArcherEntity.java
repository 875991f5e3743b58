/*
 * Skeleton archer combat unit that keeps one ranged and one melee weapon stack in tracked entries
 * and shows whichever is not in use as the back item. Each server-side tick in method_5773 picks a
 * mode from the distance value to the target, and setUsingRanged copies the matching stack into
 * slot class_1304.field_6173. In ranged mode method_7105 builds an arrow and applies the ranged
 * weapon's enchantment bonuses. It then searches launch speeds for a flat or lofted angle from
 * calculateLaunchAngles, leads the target by its horizontal velocity and spawns the arrow. Weapons
 * are also set from equipment level data, saved and loaded under named keys, and swapped by a
 * controlling player through method_5643.
 */
package minelio.hundred_years_war.entity.entities;

import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1310;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1675;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.entity.utils.BackItemHolder;
import minelio.hundred_years_war.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;
import minelio.hundred_years_war.utils.ServerRelationHelper;
import minelio.hundred_years_war.utils.WeaponTypeHelper;

public class HywSkeletonArcherEntity extends BaseCombatEntity implements class_1603, MeleeCapableRangedAttacker, BackItemHolder, LightUnit, RangedUnit, CounterRanged {

    /**
     * Base value for the class_5134.field_23717 entry in createHywSkeletonArcherAttributes. The
     * HywAttributes.ATTACK_REACH entry there is a separate 100.0f literal, so changing this
     * constant leaves that entry unchanged.
     */
    private static final float ATTACK_REACH = 100.0f;
    private static final float MOVEMENT_SPEED = 0.3f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.5f;
    private float currentSpeed = MOVEMENT_SPEED;
    /**
     * Which root of calculateLaunchAngles the last shot used. 0 is angles[0], the higher lofted
     * angle, and 1 is angles[1], the flatter one. -1 means no speed gave a usable angle.
     * method_7105 indexes the angle array with this value, and it reaches that point only as 0 or
     * 1.
     */
    private static final class_2940<Integer> USE_ANGLE = class_2945.method_12791(HywSkeletonArcherEntity.class, class_2943.field_13327);
    private static final class_2940<class_1799> WEAPON_RANGED = class_2945.method_12791(HywSkeletonArcherEntity.class, class_2943.field_13322);
    private static final class_2940<class_1799> WEAPON_MELEE = class_2945.method_12791(HywSkeletonArcherEntity.class, class_2943.field_13322);
    private static final class_2940<Boolean> IS_USING_RANGED = class_2945.method_12791(HywSkeletonArcherEntity.class, class_2943.field_13323);
    /**
     * Counts server ticks spent without a target. It is reset to 0 whenever a target exists, and
     * also when the unit falls back to ranged mode after SWITCH_THRESHOLD ticks.
     */
    private int noTargetTicks = 0;
    private static final int SWITCH_THRESHOLD = 100;


    public HywSkeletonArcherEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0f);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Starting values until level data or saved data replace them: the flat angle index, a
        // default stack for each weapon entry, and ranged mode.
        this.field_6011.method_12784(USE_ANGLE, 1);
        this.field_6011.method_12784(WEAPON_RANGED, new class_1799(class_1802.field_8102));
        this.field_6011.method_12784(WEAPON_MELEE, new class_1799(class_1802.field_8371));
        this.field_6011.method_12784(IS_USING_RANGED, true);
    }

    public class_1799 getRangedWeapon() {
        return this.field_6011.method_12789(WEAPON_RANGED);
    }

    public void setRangedWeapon(class_1799 stack) {
        this.field_6011.method_12778(WEAPON_RANGED, stack);
    }

    public class_1799 getMeleeWeapon() {
        return this.field_6011.method_12789(WEAPON_MELEE);
    }

    public void setMeleeWeapon(class_1799 stack) {
        this.field_6011.method_12778(WEAPON_MELEE, stack);
    }

    @Override
    public boolean isUsingRanged() {
        return this.field_6011.method_12789(IS_USING_RANGED);
    }

    @Override
    public void setUsingRanged(boolean usingRanged) {
        boolean currentMode = this.isUsingRanged();
        this.field_6011.method_12778(IS_USING_RANGED, usingRanged);
        // Only the stack for the new mode goes into the held slot. The other stack stays in its
        // tracked entry, where getBackItem exposes it.
        this.method_5673(class_1304.field_6173, usingRanged ? this.getRangedWeapon() : this.getMeleeWeapon());
    }

    @Override
    public class_1799 getBackItem() {
        // The back item is always the inactive weapon, and setBackItem writes to that same
        // inactive entry, so neither method changes the held slot.
        return isUsingRanged() ? getMeleeWeapon() : getRangedWeapon();
    }

    @Override
    public void setBackItem(class_1799 itemStack) {
        if (isUsingRanged()) {
            setMeleeWeapon(itemStack);
        } else {
            setRangedWeapon(itemStack);
        }
    }

    @Override
    public boolean shouldRenderBackItem() {
        return !getBackItem().method_7960();
    }

    @Override
    public float getMeleeAttackReach() {
        // Reach used by getAttackReach while in melee mode.
        return 2.5f;
    }

    public static class_5132.class_5133 createHywSkeletonArcherAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, ATTACK_REACH)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 8.0f)
                .method_26868(class_5134.field_23724, 2.0f)
                .method_26868(class_5134.field_23716, 20.0f)
                .method_26868(class_5134.field_23718, 0.0f)
                .method_26868(HywAttributes.ATTACK_REACH, 100.0f)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, 2.5f);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Mode switching runs only when the world's method_8608 returns false.
        if (!this.method_37908().method_8608()) {
            if (this.getHywTarget() != null) {
                noTargetTicks = 0;
                // Values below 30 force melee and values above 35 force ranged. Anything in
                // between keeps the current mode, so a target sitting near one threshold does not
                // flip the mode every tick. For example, 32 leaves either mode as it is.
                double distanceToTarget = this.method_5858(this.getHywTarget());
                if (distanceToTarget < 30) {
                    if (this.isUsingRanged()) {
                        this.setUsingRanged(false);
                    }
                } else if (distanceToTarget > 35 && !this.isUsingRanged()) {
                    this.setUsingRanged(true);
                }
            } else {
                noTargetTicks++;
                // With no target, a unit in melee mode returns to ranged after 100 ticks. A unit
                // already in ranged mode just keeps counting.
                if (noTargetTicks >= SWITCH_THRESHOLD && !this.isUsingRanged()) {
                    this.setUsingRanged(true);
                    noTargetTicks = 0;
                }
            }
        }
    }

    @Override
    public float getAttackReach() {
        if(this.isUsingRanged()){
            return super.getAttackReach();
        }
        return getMeleeAttackReach();

    }

    @Override
    protected void setDefaultEquipment(){


    }

    @Override
    public int getBaseAttackAnimationTime() {
        return this.isUsingRanged() ? 15 : 6;
    }

    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        // In ranged mode the delay is 15 minus 0–4, giving 11 to 15, so the floor of 5 never
        // applies. Melee always uses 5.
        return  this.isUsingRanged() ? Math.max(getBaseAttackAnimationTime() - random.nextInt(5), 5): 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        // Ranged cooldown is 3 to 10 and melee cooldown is 1 to 5, drawn fresh on each call.
        return this.isUsingRanged() ? 3 + random.nextInt(8) : 1 + random.nextInt(5);
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // In melee mode no projectile is created.
        if (!isUsingRanged()) {
            return;
        }
        class_1665 arrow = class_1675.method_18813(this, new class_1799(class_1802.field_8107), pullProgress);
        // The damage set at creation is replaced by the RANGED_ATTACK_DAMAGE attribute. The power
        // bonus below reads it back with method_7448 and adds level*0.5+0.5; for example, 2.5 with
        // level 3 becomes 4.5.
        arrow.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));
        class_1799 bowStack = this.getRangedWeapon();
        // All three enchantment levels come from the stored ranged weapon stack, not from the held
        // slot.
        int powerLevel = class_1890.method_8225(class_1893.field_9103, bowStack);
        int punchLevel = class_1890.method_8225(class_1893.field_9116, bowStack);
        int flameLevel = class_1890.method_8225(class_1893.field_9126, bowStack);

        if (powerLevel > 0) {
            arrow.method_7438(arrow.method_7448() + (double)powerLevel * 0.5 + 0.5);
        }
        if (punchLevel > 0) {
            arrow.method_7449(punchLevel);
        }
        if (flameLevel > 0) {
            arrow.method_5639(100);
        }

        double dx = target.method_23317() - this.method_23317();
        double dz = target.method_23321() - this.method_23321();
        // Height is measured from the arrow's own starting height to the target's mid-height, so
        // dy matches where the shot actually leaves.
        double dy = target.method_23323(0.5) - arrow.method_23318();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A target straight above or below gives zero horizontal distance. That would divide by
        // zero in isPathClear's direction and in the lead time, so no shot is taken.
        if (distance == 0) {
            return;
        }

        // The search tries speeds 2.0, 2.25, 2.5, 2.75 and 3.0 in order. The first speed that
        // yields an accepted angle is kept in speed for the rest of the shot.
        float speed = 2.0f;
        double gravity = 0.05;
        double angle = Double.NaN;
        float maxArrowSpeed = 3.0f;
        float miss = 2.5f;
        setUseAngle(-1);

        while (speed <= maxArrowSpeed) {
            double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

            // The flat root is tried first, but only when isObstructed(target) is false or
            // method_5765 is true. Within that branch a horizontal distance under 5 accepts the
            // shot even if angles[1] is NaN.
            if (!isObstructed(target)||method_5765()) {
                if (!Double.isNaN(angles[1])||distance < 5) {
                    angle = angles[1];
                    setUseAngle(1);
                    break;
                }
            }
            // Otherwise the lofted root is accepted when the start of its path is clear according
            // to isPathClear.
            if (!Double.isNaN(angles[0])) {
                if (isPathClear(arrow,angles[0], speed, dx, dy, dz, distance , target)) {
                    angle = angles[0];
                    setUseAngle(0);
                    break;
                }
            }
            speed += 0.25f;
            if (speed > maxArrowSpeed) {
                break;
            }
        }
        // When no speed worked, the method returns before spawning an arrow or playing a sound,
        // and USE_ANGLE stays -1.
        if (getUseAngle()==-1) {
            return;
        }
        // The offset lies in [-0.25, 0.75) and only changes the lead time. Example: speed 2.0,
        // offset 0.5, angle 0.2 rad and distance 20 give 20 / (1.5 × 0.98) ≈ 13.6 ticks. A target
        // moving 0.1 per tick in X is then aimed about 1.36 blocks ahead.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
        // timeToTarget divides horizontal distance by horizontal speed. It is a rough tick count
        // used only to lead the target by its current X/Z velocity. Vertical motion of the target
        // is not predicted.
        double timeToTarget = distance / ((speed-randomSpeedOffset) * Math.cos(angle));

        double targetVelocityX = target.method_18798().method_10216();
        double targetVelocityZ = target.method_18798().method_10215();
        double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
        double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;

        double predictedDistance = Math.sqrt((predictedX - this.method_23317()) * (predictedX - this.method_23317())
                + (predictedZ - this.method_23321()) * (predictedZ - this.method_23321()));


        // Angles are recomputed for the predicted distance with the same speed and the original
        // dy.
        double[] angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);

        // Both roots are NaN together or neither is, so after this check the index chosen in the
        // loop always reads a real angle.
        if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) {
            return;
        }
        angle = angles[getUseAngle()];
        // The aim direction is switched from the target's current position to the predicted point.
        dx = predictedX - this.method_23317();
        dz = predictedZ - this.method_23321();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        if (horizontalDistance == 0) {
            return;
        }

        // Horizontal and vertical parts are split from the launch angle. The horizontal part is
        // then spread along the unit direction to the predicted point, so the resulting vector's
        // length equals speed.
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);


        float velocityX = (float)((dx / horizontalDistance) * horizontalSpeed);
        float velocityY = (float)verticalSpeed;
        float velocityZ = (float)((dz / horizontalDistance) * horizontalSpeed);

        // Lofted shots get a wider spread of 3.5, and their damage is reset to 3 before the power
        // bonus is added again. Power 0 therefore gives 3.5 and power 2 gives 4.5, whatever the
        // attribute value is.
        if (getUseAngle()==0) {
            miss = 3.5f;
            arrow.method_7438(3);
            arrow.method_7438(arrow.method_7448() + (double)powerLevel * 0.5 + 0.5);
        }

        arrow.method_7485(velocityX, velocityY, velocityZ, speed, miss);

        // If method_43057 returns r, the pitch is 1/(0.4r + 0.8); for example, r = 0 gives 1.25
        // and r = 0.5 gives 1.0.
        this.method_5783(class_3417.field_14633, 1.0f, 1.0f / (this.method_6051().method_43057() * 0.4f + 0.8f));
        this.method_37908().method_8649(arrow);
        this.method_6021();
    }

    private boolean isPathClear(class_1665 arrow,double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        class_243 startPos = this.method_33571();

        // Horizontal unit components plus tan(angle) as the rise per unit of horizontal travel
        // give the launch direction, which is normalized before use.
        class_243 direction = new class_243(dx / distance, Math.tan(angle), dz / distance).method_1029();
        class_243 endPos = startPos.method_1019(direction.method_1021(5)); // 只检测路径起始的一小段

        class_3965 hitResult = this.method_37908().method_17742(new class_3959(startPos, endPos, class_3959.class_3960.field_17558,  class_3959.class_242.field_1348, arrow));

        // The path counts as clear only when the ray result type is
        // class_239.class_240.field_1333.
        return hitResult.method_17783() == class_239.class_240.field_1333;
    }

    private boolean isTargetExposedToSky(class_1309 target) {
        class_2338 targetPos = target.method_24515();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                class_2338 posToCheck = targetPos.method_10069(x, 0, z);
                if (this.method_37908().method_8311(posToCheck)) {
                    return true;
                }
            }
        }
        return false;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // This is the standard drag-free projectile formula tanθ = (v² ± √(v⁴ − g(g·d² +
        // 2·h·v²)))/(g·d). Example: v = 2, g = 0.05, d = 20, h = 0 gives discriminant 16 − 1 = 15,
        // so angle1 ≈ 1.444 rad (about 82.8°) and angle2 ≈ 0.126 rad (about 7.2°). At d = 90 the
        // discriminant is 16 − 20.25, which is negative, so both come back NaN; on level ground
        // the range at v = 2 is v²/g = 80.
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);
        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN};
        }
        double angle1 = Math.atan2(speed * speed + Math.sqrt(discriminant), gravity * distance);
        double angle2 = Math.atan2(speed * speed - Math.sqrt(discriminant), gravity * distance);
        return new double[]{angle1, angle2};
    }

    public int getUseAngle() {
        return this.field_6011.method_12789(USE_ANGLE);
    }

    public void setUseAngle(int useAngle) {
        this.field_6011.method_12778(USE_ANGLE, useAngle);
    }

    public static double getRandomInRange(double min, double max) {
        // Returns a uniform value in [min, max), using Math.random.
        return min + Math.random() * (max - min);
    }

    @Override
    protected void method_5959() {
        super.method_5959();
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0f));
        this.field_6201.method_6277(7, new class_1376(this));
    }

    @Override
    public void addTargetSelector() {
        Predicate<class_1309> unifiedPredicate = this::isValidTarget;
        this.field_6185.method_6277(1, new SkyExposedTargetGoal(this, class_1309.class, 10, true, false, unifiedPredicate));
    }

    public boolean isShaking() {
        return false;
    }


    @Override
    public class_1792 getScrollType() {
        // Levels 1 to 4 map to their scroll items, and any other level yields null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_SKELETON_ARCHER;
            case 2 -> HywItemRegistry.SCROLL_SKELETON_ARCHER_1;
            case 3 -> HywItemRegistry.SCROLL_SKELETON_ARCHER_2;
            case 4 -> HywItemRegistry.SCROLL_SKELETON_ARCHER_3;
            default -> null;
        };
    }

    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        super.setEquipmentFromLevelData(levelData);

        // A missing or empty option list keeps the current stack, either the default from
        // method_5693 or one set earlier.
        if (levelData.getRangedWeapon() != null && !levelData.getRangedWeapon().isEmpty()) {
            EquipmentOption rangedWeaponOption = selectRandomItem(levelData.getRangedWeapon());
            if (rangedWeaponOption != null) {
                class_1799 rangedWeaponStack = createItemStack(rangedWeaponOption);
                this.setRangedWeapon(rangedWeaponStack);
            }
        }

        if (levelData.getMeleeWeapon() != null && !levelData.getMeleeWeapon().isEmpty()) {
            EquipmentOption meleeWeaponOption = selectRandomItem(levelData.getMeleeWeapon());
            if (meleeWeaponOption != null) {
                class_1799 meleeWeaponStack = createItemStack(meleeWeaponOption);
                this.setMeleeWeapon(meleeWeaponStack);
            }
        }

        // Called even when the unit is already in ranged mode, because setRangedWeapon only
        // updates the tracked entry. This call is what puts the chosen ranged stack into the held
        // slot.
        setUsingRanged(true);
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        class_2487 rangedWeaponTag = new class_2487();
        this.getRangedWeapon().method_7953(rangedWeaponTag);
        compound.method_10566("RangedWeapon", rangedWeaponTag);
        class_2487 meleeWeaponTag = new class_2487();
        this.getMeleeWeapon().method_7953(meleeWeaponTag);
        compound.method_10566("MeleeWeapon", meleeWeaponTag);
        compound.method_10556("IsUsingRanged", this.isUsingRanged());
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        // Each key is optional, so a missing key leaves the current stack or mode. Weapons are
        // restored before the mode so that setUsingRanged copies the loaded stack into the held
        // slot.
        if (compound.method_10545("RangedWeapon")) {
            class_2487 rangedWeaponTag = compound.method_10562("RangedWeapon");
            class_1799 rangedWeaponStack = class_1799.method_7915(rangedWeaponTag);
            this.setRangedWeapon(rangedWeaponStack);
        }
        if (compound.method_10545("MeleeWeapon")) {
            class_2487 meleeWeaponTag = compound.method_10562("MeleeWeapon");
            class_1799 meleeWeaponStack = class_1799.method_7915(meleeWeaponTag);
            this.setMeleeWeapon(meleeWeaponStack);
        }
        if (compound.method_10545("IsUsingRanged")) {
            boolean isUsingRanged = compound.method_10577("IsUsingRanged");
            this.setUsingRanged(isUsingRanged);
            this.method_5673(class_1304.field_6173, isUsingRanged ? this.getRangedWeapon() : this.getMeleeWeapon());
        }
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Only a hit from a player who passes method_5715 and hasControlOver, with equipment
        // change allowed in the config, can turn into a weapon swap. Every other hit goes to the
        // superclass.
        if (source.method_5529() instanceof class_1657) {
            class_1657 player = (class_1657) source.method_5529();
            if (player.method_5715() && ServerRelationHelper.hasControlOver(player, this)) {
                if (ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
                    class_1799 playerItem = player.method_5998(class_1268.field_5808);
                    // 检查玩家手中的物品是否是防具物品
                    if (playerItem.method_7909() instanceof class_1738) {
                        class_1738 armorItem = (class_1738) playerItem.method_7909();
                        class_1304 armorSlot = armorItem.method_7685();

                        // 护腿和靴子槽位的防具直接忽略
                        if (armorSlot == class_1304.field_6172 || armorSlot == class_1304.field_6166) {
                            // Other armor items fall through to the weapon checks below. Unless
                            // they also count as a weapon, they reach the superclass and the hit
                            // is handled normally.
                            return false;
                        }
                    }
                    if (WeaponTypeHelper.isBowLikeWeapon(playerItem)) {
                        long currentTime = System.currentTimeMillis();
                        // Swaps are limited to one per 1000 ms by wall-clock time.
                        // lastWeaponReplaceTime is shared by the bow and melee branches, so a
                        // melee swap 600 ms after a bow swap is refused with no change.
                        if (currentTime - lastWeaponReplaceTime < 1000) {
                            return false;
                        }
                        class_1799 entityItem = getRangedWeapon();
                        // The unit keeps a copy of the player's stack. The held slot is updated
                        // only when the replaced weapon is the active one; otherwise the copy
                        // becomes the back item.
                        this.setRangedWeapon(playerItem.method_7972());
                        boolean setToBackSlot = !isUsingRanged();
                        if (!setToBackSlot) {
                            this.method_5673(class_1304.field_6173, playerItem.method_7972());
                        }
                        // The player's hand is emptied first and then given the unit's old weapon,
                        // if it had one. A unit with an empty weapon slot therefore just takes the
                        // item.
                        player.method_6122(class_1268.field_5808, class_1799.field_8037);
                        if (!entityItem.method_7960()) {
                            player.method_6122(class_1268.field_5808, entityItem);
                        }
                        lastWeaponReplaceTime = currentTime;
                        return false;
                    } else if (WeaponTypeHelper.isSwordLikeWeapon(playerItem) || WeaponTypeHelper.isAxeLikeWeapon(playerItem)) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastWeaponReplaceTime < 1000) {
                            return false;
                        }
                        class_1799 entityItem = getMeleeWeapon();
                        this.setMeleeWeapon(playerItem.method_7972());
                        // The melee weapon sits on the back while ranged mode is active, so the
                        // held slot changes only in melee mode.
                        boolean setToBackSlot = isUsingRanged();
                        if (!setToBackSlot) {
                            this.method_5673(class_1304.field_6173, playerItem.method_7972());
                        }
                        player.method_6122(class_1268.field_5808, class_1799.field_8037);
                        if (!entityItem.method_7960()) {
                            player.method_6122(class_1268.field_5808, entityItem);
                        }
                        lastWeaponReplaceTime = currentTime;
                        return false;
                    }
                }
            }
        }
        return super.method_5643(source, amount);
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

    @NotNull
    public class_1310 method_6046() {
        return class_1310.field_6289;
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();
        class_1324 rangedAttackDamage = this.method_5996(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Adds 0.1 to the attribute's value read through method_6201 and writes it back with
            // method_6192, so 2.5 becomes 2.6. If the attribute instance is missing, the step is
            // skipped. Lofted shots reset their damage to 3, so this growth only shows on flat
            // shots.
            rangedAttackDamage.method_6192(rangedAttackDamage.method_6201() + 0.1);
        }
    }

    @Override
    public double getRangedDamageModifier() {
        return 1.5;
    }
}
