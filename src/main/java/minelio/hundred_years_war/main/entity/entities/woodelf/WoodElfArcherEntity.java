/*
 * Defines a bow-wielding archer with a long reach whose arrows poison, and which picks a firing
 * arc before each shot. performRangedAttack tries speeds from 2 to 3, taking solution index 1 when
 * isObstructed reports false, or otherwise index 0 if a short ray along it hits no block, and
 * stores the choice through setUseAngle. It then leads the target by its horizontal velocity,
 * solves again for the predicted spot with the same index and launches. If no solution or heading
 * is found, it returns without firing.
 */
package minelio.hundred_years_war.main.entity.entities.woodelf;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class WoodElfArcherEntity extends ArcherEntity {

    /**
     * Also written into the ATTACK_REACH attribute below, matching the 100-block follow range.
     */
    private static final float ATTACK_REACH = 100.0f;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * Spread for an index-1 shot; an index-0 shot swaps in LOB_INACCURACY.
     */
    private static final float DIRECT_INACCURACY = 2.5f;
    private static final float LOB_INACCURACY = 1.5f;


    public WoodElfArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createWoodElfArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 15.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 2.5);
    }

    @Override
    protected void setDefaultEquipment() {
        // Only a bow; every other slot is cleared, and performRangedAttack reads the main hand as
        // the bow stack.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_WOOD_ELF_ARCHER_2.get();
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    @Override
    protected boolean allowEquipmentReplacement(){
        return false;
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {

        ItemStack bowStack = this.getItemInHand(InteractionHand.MAIN_HAND);
        // The vanilla mob helper builds the arrow at the shooter; its base damage is then replaced
        // by the attribute, 2.5 by default.
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), pullProgress, bowStack);
        arrow.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));

        if (arrow instanceof Arrow arrowEntity) {
            arrowEntity.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 0));
        }

        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // The height difference runs from the arrow's spawn Y to the target's mid-body, not from
        // the archer's feet.
        double dy = target.getY(0.5) - arrow.getY();

        double distance = Math.sqrt(dx * dx + dz * dz);
        // A target straight above or below gives no horizontal heading, so no arrow is fired.
        if (distance == 0) return;

        final double gravity = 0.05;
        double angle = Double.NaN;
        // Speeds tried are 2.0, 2.25, 2.5, 2.75 and 3.0, so the loop runs at most five times.
        float speed = 2f;
        final float MAX_SPEED = 3.0f;
        float inaccuracy = DIRECT_INACCURACY;

        // -1 means no solution yet, and it is the value checked after the loop.
        setUseAngle(-1);

        while (speed <= MAX_SPEED) {

            double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

            // When the target is unobstructed, index 1 is taken even if NaN, as long as the target
            // is under 5 blocks away; the NaN check after prediction then decides.
            if (!isObstructed(target) && (!Double.isNaN(angles[1]) || distance < 5)) {
                angle = angles[1];
                setUseAngle(1);
                break;
            }

            // Fallback: index 0 is taken only if a 5-block ray along that angle hits no block
            // collider.
            if (!Double.isNaN(angles[0]) && isPathClear(arrow, angles[0], speed, dx, dy, dz, distance, target)) {
                angle = angles[0];
                setUseAngle(0);
                break;
            }

            speed += 0.25f;
            if (speed > MAX_SPEED) break;
        }

        // Every speed failed both tests, so the arrow is never added to the level.
        if (getUseAngle() == -1) return;

        // Effective speed ranges from speed-0.75 to speed+0.25, so the lead time is usually
        // longer; e.g. distance 20, speed 2, offset 0.5 and angle 0 give 20/1.5 ≈ 13.3.
        double randomSpeedOffset = ProjectileMathUtils.getRandomInRange(-0.25, 0.75);
        double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
        Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
        double targetVelocityX = targetVelocity.x;
        double targetVelocityZ = targetVelocity.z;

        // Linear lead: current position plus horizontal velocity times the estimated flight time;
        // vertical motion is ignored.
        double predictedX = target.getX() + targetVelocityX * timeToTarget;
        double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;
        double predictedDistance = Math.sqrt(
                (predictedX - this.getX()) * (predictedX - this.getX()) +
                        (predictedZ - this.getZ()) * (predictedZ - this.getZ())
        );

        // Recomputed for the predicted spot, still using the original dy. Only the branch chosen
        // above is read, and the shot is dropped when that branch has no solution.
        double[] angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
        if (Double.isNaN(angles[getUseAngle()])) {
            return;
        }

        angle = angles[getUseAngle()];

        // The heading now points at the predicted spot rather than at the target's current
        // position.
        double directPredictedX = predictedX;
        double directPredictedZ = predictedZ;
        dx = directPredictedX - this.getX();
        dz = directPredictedZ - this.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // Guards the divisions below when the predicted spot lands in the archer's own column.
        if (horizontalDistance == 0) return;

        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        // The horizontal unit vector is scaled by speed·cos and the vertical part is speed·sin;
        // shoot normalises and rescales to speed, so only the direction counts here.
        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) verticalSpeed;
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

        // Index-0 shots get a tighter spread and 1.5× damage, e.g. 2.5 becomes 3.75.
        if (getUseAngle() == 0) {
            inaccuracy = LOB_INACCURACY;
            arrow.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE)*1.5);
        }

        arrow.shoot(velocityX, velocityY, velocityZ, speed, inaccuracy);

        // Pitch is 1 divided by a random 0.8–1.2, so roughly 0.83 to 1.25.
        this.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(arrow);

        // Ends the bow use once the arrow is out.
        this.stopUsingItem();
    }

    /**
     * Casts a ray from the eyes along the launch heading and returns true when no block collider
     * lies within 5 blocks; obstacles farther out or on the curved arc are not checked.
     */
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        Vec3 startPos = this.getEyePosition();
        // Sets the vertical component to tan(angle) against the unit-length horizontal part, so
        // the direction follows the launch angle.
        Vec3 direction = new Vec3(dx / distance, Math.tan(angle), dz / distance).normalize();
        // Only the first 5 blocks of the straight launch line are tested.
        Vec3 endPos = startPos.add(direction.scale(5.0));

        BlockHitResult hitResult = this.level().clip(new ClipContext(startPos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
        return hitResult.getType() == HitResult.Type.MISS;
    }


    /**
     * Pass-through that returns the two-element array whose indexes 0 and 1 the attack code
     * chooses between.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }


}
