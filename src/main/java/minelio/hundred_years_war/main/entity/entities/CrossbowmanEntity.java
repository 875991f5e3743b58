/*
 * A crossbow-armed soldier mob. It gets its attributes from createCrossbowmanAttributes, and its
 * timing hooks shorten with the Quick Charge level of the crossbow it holds. performRangedAttack
 * builds one or three arrows and passes each to shootArrowAtTarget. That method solves a launch
 * angle with ProjectileMathUtils, ray-checks the first five blocks of the flight, leads a moving
 * target by its horizontal velocity and then spawns the arrow. When isObstructed reports a target
 * as blocked, the mob will neither pick it nor fire at it, and each level-up adds 0.1 to ranged
 * damage.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.EnchantmentCompat;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class CrossbowmanEntity extends BaseCombatEntity implements RangedAttackMob, UseCrossbow, LightUnit, RangedUnit,
        CounterHeavy, Mountable {

    /**
     * Used both as the vanilla follow range and as the mod's own ATTACK_REACH attribute, so the
     * mob tracks targets as far out as its reach.
     */
    private static final float ATTACK_REACH = 80.0F;
    private static final float MOVEMENT_SPEED = 0.28F;
    /**
     * Starting value of RANGED_ATTACK_DAMAGE; createArrow copies the current attribute value into
     * every arrow, so level-ups carry through to damage.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 3.5F;
    private static final EntityDataAccessor<Integer> USE_ANGLE = SynchedEntityData.defineId(CrossbowmanEntity.class,
            EntityDataSerializers.INT);

    public CrossbowmanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every synced accessor needs a default registered after the parent's entries; USE_ANGLE
        // starts at 1.
        builder.define(USE_ANGLE, 1);
    }

    public static AttributeSupplier.Builder createCrossbowmanAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 0.8;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.2;
    }

    /**
     * Animation length in ticks is 25 minus 5 per Quick Charge level; for example, level 3 gives
     * 25 - 15 = 10.
     */
    @Override
    public int getBaseAttackAnimationTime() {
        ItemStack crossbowStack = getItemInHand(InteractionHand.MAIN_HAND);
        int quickChargeLevel = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.QUICK_CHARGE);
        int baseCooldown = 25;
        int cooldownReduction = quickChargeLevel * 5;
        return baseCooldown - cooldownReduction;
    }

    /**
     * Subtracts a random 0 to 9 from the animation time and clamps the result at 5, so with no
     * Quick Charge the delay falls between 16 and 25 ticks.
     */
    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(10), 5);
    }

    /**
     * The cooldown rolls 60 to 79 ticks, loses 10 per Quick Charge level and never drops below 20;
     * level 3 with a roll of 65 gives 65 - 30 = 35.
     */
    @Override
    public int getEntityAttackCoolDownDuration() {
        ItemStack crossbowStack = getItemInHand(InteractionHand.MAIN_HAND);
        int quickChargeLevel = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.QUICK_CHARGE);
        Random random = new Random();
        int baseCooldown = 60 + random.nextInt(20);
        int cooldownReduction = quickChargeLevel * 10;
        return Math.max(baseCooldown - cooldownReduction, 20);
    }

    @Override
    public void tick() {
        super.tick();

    }

    @Override
    protected void setDefaultEquipment() {
        // Every crossbowman starts with a crossbow in the main hand, an empty off hand and a full
        // chainmail set.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        // Only the parent's data is written; this class stores nothing beyond it.
        super.addAdditionalSaveData(compound);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        ItemStack crossbowStack = this.getItemInHand(InteractionHand.MAIN_HAND);
        int piercingLevel = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.PIERCING);
        EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.QUICK_CHARGE);
        // Multishot is treated as on or off: any level above zero produces three arrows.
        boolean hasMultishot = EnchantmentCompat.getEnchantmentLevel(crossbowStack, Enchantments.MULTISHOT) > 0;
        float speed = 3.0F;
        float inaccuracy = 2.5F;

        if (hasMultishot) {
            // The three arrows get yaw offsets of -10, 0 and 10 degrees, and each is aimed and
            // spawned independently.
            for (int i = -1; i <= 1; i++) {
                AbstractArrow arrow = createArrow(crossbowStack, piercingLevel);
                shootArrowAtTarget(arrow, target, speed, inaccuracy, i * 10);
            }
        } else {
            AbstractArrow arrow = createArrow(crossbowStack, piercingLevel);
            shootArrowAtTarget(arrow, target, speed, inaccuracy, 0);
        }

        // Pitch is 1 divided by a value in [0.8, 1.2), so it lands between about 0.83 and 1.25.
        this.playSound(SoundEvents.CROSSBOW_SHOOT, 1.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.stopUsingItem();
    }

    private AbstractArrow createArrow(ItemStack crossbowStack, int piercingLevel) {
        // Builds a mob arrow from a plain arrow stack with the crossbow as the weapon, then
        // overwrites its base damage with the current RANGED_ATTACK_DAMAGE, for example 3.5 at
        // first and 3.6 after one level-up.
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1.0F, crossbowStack);
        arrow.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        return arrow;
    }

    /**
     * Aims in three steps. It solves an angle for the current distance, leads the target by its
     * horizontal velocity over the estimated flight time, then solves again for the led distance
     * and splits speed into x, y and z along the yaw plus yawOffset. If the firing condition
     * fails, the arrow is never added to the world.
     */
    private void shootArrowAtTarget(AbstractArrow arrow, LivingEntity target, float speed, float inaccuracy,
            float yawOffset) {
        // 计算自身与目标之间的水平距离
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // dy is measured from the arrow's spawn height, which is where the shot actually leaves
        // from.
        double dy = target.getY(0.5) - arrow.getY(); // 目标的中心高度
        double distance = Math.sqrt(dx * dx + dz * dz);

        // 如果距离为 0，直接返回，避免除零错误
        if (distance == 0) {
            return;
        }

        // 0.05 per tick is the gravity vanilla arrows use. Because && binds tighter than ||, the
        // shot goes ahead when angles[1] is a number and the five-block ray is clear, or else
        // whenever the horizontal distance is under 5.
        double gravity = 0.05;

        // 根据重力、速度、距离和高度差计算最佳的发射角度
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

        // 检查路径是否被方块遮挡
        if (!Double.isNaN(angles[1])
                && isPathClear(arrow, angles[1], speed, dx, dy, dz, distance, target) || distance < 5.0) {
            // 在路径畅通或距离很近时
            double angle = angles[1];
            // This offset only changes the flight-time estimate used for leading; the arrow itself
            // is still shot at speed.
            double randomSpeedOffset = getRandomInRange(-0.25, 0.75); // 随机速度偏移

            // 计算箭矢到达目标的时间
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
            // Leading the target: with distance 30, angle 0 and an effective speed of 2.5, the
            // flight takes 12 ticks, so a target moving 0.1 per tick in x is aimed 1.2 blocks
            // ahead.
            Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
            double targetVelocityX = targetVelocity.x;
            double targetVelocityZ = targetVelocity.z;

            double predictedX = target.getX() + targetVelocityX * timeToTarget;
            double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;

            // Horizontal distance to the led point; it is solved again with the same dy, since
            // only horizontal motion is predicted.
            double predictedDistance = Math.sqrt(
                    (predictedX - this.getX()) * (predictedX - this.getX()) +
                            (predictedZ - this.getZ()) * (predictedZ - this.getZ()));

            // 使用预测的位置重新计算发射角度
            angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
            angle = angles[1];

            // 计算目标相对于自身的方向角（水平方向）
            double yaw = Math.atan2(predictedZ - this.getZ(), predictedX - this.getX());

            // 将 yawOffset 转换为弧度并加到 yaw 上
            double yawOffsetRadians = Math.toRadians(yawOffset);
            // For multishot, this adds about ±0.175 radians, so the side arrows fan out around the
            // led aim point.
            double adjustedYaw = yaw + yawOffsetRadians;

            // 计算初始速度分量，包含 yawOffset 偏移
            double horizontalSpeed = speed * Math.cos(angle);
            // These form a vector of length speed: the horizontal part speed·cos(angle) is split
            // by yaw, and the vertical part is speed·sin(angle).
            float velocityX = (float) (horizontalSpeed * Math.cos(adjustedYaw));
            float velocityY = (float) (speed * Math.sin(angle));
            float velocityZ = (float) (horizontalSpeed * Math.sin(adjustedYaw));

            // 发射弹射物
            arrow.shoot(velocityX, velocityY, velocityZ, speed, inaccuracy);
            // shoot treats the vector as a direction only, rescaling it to speed and adding random
            // spread scaled by inaccuracy; the arrow exists in the world only after this call.
            this.level().addFreshEntity(arrow);
            return;
        }
    }

    // 辅助方法：检查路径是否被阻挡
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz,
            double distance, LivingEntity target) {
        // The ray starts at the eye and runs 5 blocks along the launch direction, colliding with
        // block shapes and ignoring fluids, so only the start of an arcing path is tested. An
        // angle of 45 degrees gives (dx/d, 1, dz/d) before normalizing, which is a 45-degree ray.
        Vec3 startPos = this.getEyePosition();
        Vec3 direction = new Vec3(dx / distance, Math.tan(angle), dz / distance).normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0)); // 固定检查距离
        BlockHitResult hitResult = this.level().clip(new ClipContext(startPos, endPos, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, arrow));

        // 如果发生了遮挡，返回 false
        return hitResult.getType() == HitResult.Type.MISS;
    }

    // 辅助方法：检测目标是否暴露在天空之下
    private boolean isTargetExposedToSky(LivingEntity target) {
        // Returns true as soon as any of the nine columns in the 3×3 area around the target's
        // block can see the sky, and false only if none can.
        BlockPos targetPos = target.blockPosition();

        // 检查目标所在位置及周围是否能直视天空
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos posToCheck = targetPos.offset(x, 0, z);
                if (this.level().canSeeSky(posToCheck)) {
                    return true; // 只要有一个位置能看到天空，就认为目标暴露
                }
            }
        }
        return false;
    }

    // 辅助方法：计算发射角度
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // shootArrowAtTarget reads only index 1 of the returned array, and on its first solve it
        // tests that value for NaN before using it.
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    // 辅助方法：获取指定范围内的随机值
    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    /**
     * On top of the parent's goals this adds a water-avoiding stroll at speed 0.75 (priority 5),
     * looking at players within 4 blocks (priority 6) and idle looking around (priority 7); lower
     * numbers win when goals conflict.
     */
    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Item getScrollType() {
        // Maps equipment levels 0 to 3 to the matching crossbowman scroll; any other level yields
        // null.
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_CROSSBOWMAN.get();
            case 1 -> HywItemRegistry.SCROLL_CROSSBOWMAN_1.get();
            case 2 -> HywItemRegistry.SCROLL_CROSSBOWMAN_2.get();
            case 3 -> HywItemRegistry.SCROLL_CROSSBOWMAN_3.get();
            default -> null;
        };
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        // 检测目标是否被遮挡
        if (isObstructed(potentialTarget)) {
            return false; // 忽略该目标
        }

        // 如果目标有效
        return super.isValidTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // The same obstruction check as isValidTarget, so firing is refused whenever the target is
        // blocked, even after it was selected.
        if (isObstructed(target)) {
            return false;
        }

        return super.canFireAtTarget(target);
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Each level-up adds 0.1 to base ranged damage on top of the parent's increases, so five
        // levels turn 3.5 into 4.0. If the attribute is absent, the step is skipped.
        super.increaseStatsOnLevelUp();
        AttributeInstance rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
        }
    }
}
