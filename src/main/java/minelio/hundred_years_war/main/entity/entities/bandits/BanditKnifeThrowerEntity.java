/*
 * Defines a light ranged bandit that throws two volleys of four knives on each ranged attack.
 * performRangedAttack throws the first volley at once and arms a countdown, and the server-side
 * tick counts it down to throw the second volley from the off hand if the target still lives.
 * shootFlatPredicted aims each knife on its own: it solves a launch angle, leads the target's
 * horizontal motion, then lets shootWithAnisotropicInaccuracy add spread and set motion and facing
 * before spawning. The queued target and the countdown are the state the attack and the tick
 * share.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class BanditKnifeThrowerEntity extends BaseCombatEntity implements RangedAttackMob, LightUnit, RangedUnit, CounterLight {
    private static final float ATTACK_REACH = 32.0F;
    private static final float MOVEMENT_SPEED = 0.28f;
    private static final float BASE_RANGED_DAMAGE = 2.0F;

    // 副手飞刀投掷延迟（tick）
    private static final int OFFHAND_THROW_DELAY = 12;

    // 副手队列标记（-1 = 无任务），以及待投掷目标
    private int offhandThrowTicker = -1;
    /**
     * Set only while a countdown is pending and cleared along with it, so the second volley is not
     * aimed at a target that has died.
     */
    private LivingEntity queuedOffhandTarget = null;

    public BanditKnifeThrowerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createKnifeThrowerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.ARMOR, 2.0D)
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.2D;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.5D;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 16;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 10;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Adds 0 to 9 random ticks, so the cooldown ranges from 20 to 29 ticks.
        return 20 + this.getRandom().nextInt(10);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.THROWING_KNIFE.get()));
    }

    @Override
    protected void registerGoals() {
        // Idle goals take priorities 5 to 7 before the parent registers its own goals. In the goal
        // selector a lower number takes precedence.
        this.goalSelector.addGoal(5,
                new HywWaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6,
                new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7,
                new RandomLookAroundGoal(this));

        super.registerGoals();
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // 主手：立即投掷“扇形四枚”
        throwFan(InteractionHand.MAIN_HAND, target);

        // 副手：排队在延迟后投掷第二组“扇形四枚”
        this.queuedOffhandTarget = target;
        // A second call before the countdown ends overwrites the target and restarts the 12-tick
        // wait, so at most one off-hand volley is pending.
        this.offhandThrowTicker = OFFHAND_THROW_DELAY;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_KNIFE_THROWER_2.get();
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown runs only on the server, where the knives are added to the level.
        if (!this.level().isClientSide) {
            handleQueuedOffhandThrow();
        }
    }

    private void handleQueuedOffhandThrow() {
        // The value -1 means idle. Starting from 12, the counter reaches 0 on the 12th server tick
        // after the attack, and only that tick throws.
        if (offhandThrowTicker >= 0) {
            offhandThrowTicker--;
            if (offhandThrowTicker == 0 && queuedOffhandTarget != null && queuedOffhandTarget.isAlive()) {
                // 副手：投掷“扇形四枚”
                throwFan(InteractionHand.OFF_HAND, queuedOffhandTarget);
            }
            // Resets to idle after the throw tick. It also resets early if the target is null or
            // has died.
            if (offhandThrowTicker == 0 || queuedOffhandTarget == null || (queuedOffhandTarget != null && !queuedOffhandTarget.isAlive())) {
                offhandThrowTicker = -1;
                queuedOffhandTarget = null;
            }
        }
    }

    /** 投掷“扇形四枚”：四把飞刀同时朝 target，平射 + 锥形散布 */
    private void throwFan(InteractionHand hand, LivingEntity target) {
        // Swings the given hand, so the two volleys animate on different arms.
        this.swing(hand, true);

        // Each of the four knives gets its own spread roll further down, which fans them out. Base
        // damage comes from the ranged attack damage attribute, 2.0 by default.
        for (int i = 0; i < 4; i++) {
            ThrowingKnifeEntity knife = new ThrowingKnifeEntity(this.level(), this);
            knife.setBaseDamage((float) this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
            shootFlatPredicted(target, knife);
        }

        this.playSound(SoundEvents.TRIDENT_THROW.value(), 0.8F, 1.0F + (this.getRandom().nextFloat() - 0.5F) * 0.2F);
    }

    /** 平射：预测目标水平位置后发射飞刀 */
    private void shootFlatPredicted(LivingEntity target, ThrowingKnifeEntity knife) {
        // 目标差向量
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // dx and dz are measured from the thrower. dy runs from the knife's spawn height to the
        // target's mid-height.
        double dy = target.getY(0.5D) - knife.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // With the target straight above or below there is no horizontal direction to aim along,
        // so the knife is not spawned.
        if (distance == 0) return;

        float speed = 1.4F; // 投掷初速度
        double gravity = 0.05D; // 简单重力近似
        float miss = 18.0F; // 角度偏差（度）

        // 计算发射角（无解时不投掷）
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // Takes the second entry of the returned angles, in radians, as the cos and sin below
        // treat it.
        double angle = angles[1];
        if (Double.isNaN(angle)) {
            return;
        }

        // 预测目标水平位置（只做 XZ 预测，Y 方向使用计算所得角度控制）
        Vec3 targetVel = TargetPredictionUtils.getHorizontalVelocity(target);
        // Flight time is the horizontal distance over the horizontal speed, e.g. 14 blocks at
        // speed 1.4 and angle 0 gives 10 ticks of lead.
        double timeToTarget = distance / (speed * Math.cos(angle));
        // Leads the target by its horizontal velocity times the flight time. A target moving 0.2
        // blocks per tick along X with 10 ticks of flight is aimed 2 blocks ahead.
        double predictedX = target.getX() + targetVel.x * timeToTarget;
        double predictedZ = target.getZ() + targetVel.z * timeToTarget;

        double predicteddx = predictedX - this.getX();
        double predicteddz = predictedZ - this.getZ();
        double horizontalDistance = Math.sqrt(predicteddx * predicteddx + predicteddz * predicteddz);
        if (horizontalDistance == 0) return;

        // Splits the launch speed by the solved angle. At angle 0 all 1.4 is horizontal and
        // verticalSpeed is 0.
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        // 形成“未归一化的”方向向量：水平按 XZ 预测方向 * 水平分速，垂直为 verticalSpeed
        float velocityX = (float) (predicteddx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) verticalSpeed;
        float velocityZ = (float) (predicteddz / horizontalDistance * horizontalSpeed);

        // 按“平射”参考，水平偏差较大、垂直偏差 * 0.5
        float horizontalMiss = miss;
        float verticalMiss = miss * 0.5F;

        shootWithAnisotropicInaccuracy(
                knife,
                velocityX, velocityY, velocityZ,
                speed, // 最终将在该方法里被归一化并乘回 speed
                horizontalMiss,
                verticalMiss
        );

        // 平射无“暴击箭”效果
        knife.setCritArrow(false);

        this.level().addFreshEntity(knife);
    }

    /** 调用 ProjectileMathUtils.calculateLaunchAngles */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    /**
     * 各向异性偏差发射：
     * 1) 传入“未归一化”的 velX/velY/velZ
     * 2) 向该方向叠加按三角随机的水平/垂直扰动
     * 3) 归一化并乘回 velocity
     * 4) 设置方向与 oRot，保证命中与显示朝向正确
     */
    private void shootWithAnisotropicInaccuracy(
            ThrowingKnifeEntity knife,
            float velocityX,
            float velocityY,
            float velocityZ,
            float speed,
            float horizontalMiss,
            float verticalMiss
    ) {
        // Random.triangle returns a value within plus or minus its second argument, peaked at
        // zero. With a miss of 18 that is up to about 0.310 on X and Z and 0.155 on Y, added to a
        // unit vector. Renormalizing afterwards changes only the direction, and the length is
        // rescaled to speed.
        Vec3 direction = new Vec3(velocityX, velocityY, velocityZ)
                .normalize()
                .add(this.getRandom().triangle(0.0D, 0.0172275D * horizontalMiss),
                        this.getRandom().triangle(0.0D, 0.0172275D * verticalMiss),
                        this.getRandom().triangle(0.0D, 0.0172275D * horizontalMiss))
                .normalize()
                .scale(speed);

        knife.setDeltaMovement(direction);
        double horizontalLength = direction.horizontalDistance();
        // Yaw is atan2(x, z) and pitch is atan2(y, horizontal length), each converted from radians
        // to degrees.
        knife.setYRot((float)(Mth.atan2(direction.x, direction.z) * (180.0D / Math.PI)));
        knife.setXRot((float)(Mth.atan2(direction.y, horizontalLength) * (180.0D / Math.PI)));
        // Copying into the previous-rotation fields makes the knife start with no rotation
        // difference between the old and new angles.
        knife.yRotO = knife.getYRot();
        knife.xRotO = knife.getXRot();
    }

    @Override
    public int getSkinCounts() {
        // Only one skin variant, where the other bandits in this package return 7.
        return 1;
    }
}
