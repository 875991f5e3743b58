/*
 * Strongest artillery projectile on class_1665: besides the explosion and optional block breaking
 * it shares with CannonballEntity, it damages nearby living entities and scatters extra particles.
 * On a hit whose type is not class_240.field_1333, the order is parent handling, an explosion of
 * power 2.0, applyAreaDamage, block breaking if enabled, generateAdditionalExplosions, one
 * particle packet at the impact point, then removal via method_31472. Area damage relies on the
 * owner from method_24921 to decide who may be hurt. Particles reach players in the same world
 * within 512 blocks.
 */
package minelio.hundred_years_war.entity.entities.projectile;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2675;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8111;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.utils.BlockBreakHandler;

/**
 * 升级版火炮球实体类
 * 支持AOE伤害
 */
public class GreatCannonBallEntity extends class_1665 implements BlockBreakable{

    // 方块破坏配置
    private boolean canBreakBlocks = false;
    /**
     * Never written after initialisation in this class. These are the largest limits of the three
     * block-breaking projectiles, and the handler reads them through the BlockBreakable getters.
     */
    private float breakRadius = 5.0f;              // 大炮炮弹破坏半径较大
    private float maxBreakableHardness = 100.0f;   // 大炮炮弹可以破坏的最大硬度
    private int maxBreakableBlocks = 25;           // 大炮炮弹最大破坏方块数
    private float baseBreakProbability = 0.9f;     // 大炮炮弹基础破坏概率

    public GreatCannonBallEntity(class_1299<? extends GreatCannonBallEntity> entityType, class_1309 livingEntity, class_1937 level) {
        super(entityType, livingEntity, level);
    }
    public GreatCannonBallEntity(class_1299<GreatCannonBallEntity> greatCannonballEntityEntityType, class_1937 level) {
        super(greatCannonballEntityEntityType, level);
    }

    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);

        if (hitResult.method_17783() != class_239.class_240.field_1333) {

            // 命中时产生爆炸效果
            this.method_37908().method_8537(
                this,
                this.method_23317(),
                this.method_23318(),
                this.method_23321(),
                2.0f, // 爆炸威力
                false,
                class_1937.class_7867.field_40888
            );

            // AOE伤害
            applyAreaDamage();

            // 方块破坏逻辑
            if (canBreakBlocks) {
                class_243 pos = new class_243(this.method_23317(), this.method_23318(), this.method_23321());
                BlockBreakHandler.getInstance().handleBlockBreaking(this, this.method_37908(), pos);
            }

            // 额外的爆炸效果增强 - 在周围生成更多的爆炸粒子
            generateAdditionalExplosions();

            // 命中时产生粒子效果
            if (this.method_37908() instanceof class_3218 serverLevel) {
                sendParticlesToAllNearby(serverLevel, class_2398.field_11221,
                    this.method_23317(), this.method_23318(), this.method_23321(),
                    1, 0.0D, 0.0D, 0.0D, 0.1D);
            }

            // 大炮炮弹命中后直接消失
            this.method_31472();
        }
    }

    /**
     * Hits every living entity in a cube around the impact point that the owner accepts as a
     * target. The box runs 7.5 blocks each way on every axis, so it is 15 blocks wide. Its corners
     * are about 13 blocks away (7.5 times the square root of 3), further than the radius suggests.
     */
    private void applyAreaDamage() {
        double damageRadius = 7.5; // AOE半径
        // Derived from method_7448 at impact: a value of 8.0 gives 8.0 times 0.25 = 2.0 per
        // entity, and a value of 0 deals nothing.
        float damageAmount = (float) this.method_7448() * 0.25f; // AOE伤害为直接伤害的25%

        // 获取范围内的所有实体
        class_238 damageArea = new class_238(
            this.method_23317() - damageRadius, this.method_23318() - damageRadius, this.method_23321() - damageRadius,
            this.method_23317() + damageRadius, this.method_23318() + damageRadius, this.method_23321() + damageRadius
        );

        // 使用爆炸伤害类型
        class_6880<class_8110> explosionDamageType =
            this.method_37908().method_30349()
                .method_30530(class_7924.field_42534)
                .method_40290(class_8111.field_42331);

        // One source object is built once and shared by every victim. It carries the owner from
        // method_24921 and this projectile.
        class_1282 damageSource = new class_1282(explosionDamageType, this.method_24921(), this);

        // 对范围内非友军实体造成伤害
        for (class_1297 entity : this.method_37908().method_8335(this, damageArea)) {
            // Only living entities count, and the owner itself is excluded even if it stands
            // inside the box.
            if (entity instanceof class_1309 livingEntity && entity != this.method_24921()) {
                // 检查是否可以攻击目标（避免友伤）
                if (this.method_24921() instanceof BaseCombatEntity combatEntity) {
                    // Damage is dealt only when the owner is a BaseCombatEntity whose
                    // isValidTarget accepts the entity. With a null owner, or any other owner
                    // type, no entity takes area damage.
                    if (combatEntity.isValidTarget(livingEntity)) {
                        entity.method_5643(damageSource, damageAmount);
                    }
                }
            }
        }
    }

    /**
     * Visual only: adds three single-particle packets at random points near the impact and deals
     * no damage or block changes.
     */
    private void generateAdditionalExplosions() {
        if (this.method_37908() instanceof class_3218 serverLevel) {
            // 在炮弹命中点周围生成3个爆炸粒子，增强视觉效果
            int additionalExplosions = 3;
            // Each pass draws fresh offsets. Math.random() lies in [0, 1), so (r - 0.5) times 10
            // lies in [-5, 5): r = 0.9 gives +4.0 and r = 0.1 gives -4.0 on that axis. Each point
            // goes out as its own packet, and the 512-block range is measured from that offset
            // point, not from the impact.
            for (int i = 0; i < additionalExplosions; i++) {
                // 在炮弹周围随机位置生成粒子爆炸效果
                double offsetX = (Math.random() - 0.5) * 10.0;
                double offsetY = (Math.random() - 0.5) * 10.0;
                double offsetZ = (Math.random() - 0.5) * 10.0;

                double explosionX = this.method_23317() + offsetX;
                double explosionY = this.method_23318() + offsetY;
                double explosionZ = this.method_23321() + offsetZ;

                // 使用粒子效果替代方块爆炸
                sendParticlesToAllNearby(serverLevel, class_2398.field_11221,
                    explosionX, explosionY, explosionZ,
                    1, 0.0D, 0.0D, 0.0D, 0.1D);
            }
        }
    }

    @Override
    public void method_5773() {
        // Adds nothing to the parent tick, so the ball leaves no trail particle.
        super.method_5773();
    }

    protected class_1799 method_7445() {
        return null; // 返回null使大炮炮弹无法被拾取
    }

    protected class_3414 method_7440() {
        return class_3417.field_14927; // 命中音效
    }

    /**
     * 向所有玩家发送粒子包，模拟像原版指令一样让所有玩家看到粒子效果
     *
     * @param serverLevel    服务端世界
     * @param particleOptions 粒子类型
     * @param x x坐标
     * @param y y坐标
     * @param z z坐标
     * @param count 粒子数量
     * @param xOffset X轴偏移
     * @param yOffset Y轴偏移
     * @param zOffset Z轴偏移
     * @param speed 粒子速度
     * @return 发送成功的玩家数量
     * @param <T> 粒子类型
     */
    public <T extends class_2394> int sendParticlesToAllNearby(
            class_3218 serverLevel,
            T particleOptions,
            double x, double y, double z,
            int count,
            double xOffset, double yOffset, double zOffset,
            double speed) {

        // Built once per call. generateAdditionalExplosions calls this three times, so a single
        // impact builds four packets in all.
        class_2675 packet = new class_2675(
            particleOptions,        // 粒子类型
            true,                   // longDistance：true表示全距离渲染
            x, y, z,               // 粒子生成位置
            (float) xOffset, (float) yOffset, (float) zOffset,  // 位置扰动范围
            (float) speed,         // 粒子速度
            count                  // 粒子数量
        );

        int sentCount = 0;
        // 遍历该世界的所有玩家，给每个玩家发送包
        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    /**
     * 给单个玩家发送粒子包（带距离过滤）
     */
    private boolean sendParticlesToPlayer(
            class_3218 serverLevel,
            class_3222 serverPlayer,
            double x, double y, double z,
            class_2596<?> packet) {

        // This is a reference comparison on the world, so players elsewhere are skipped before the
        // distance test.
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        }

        // 计算玩家与粒子位置的距离
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));

        // 如果玩家在512格内，发送包
        double maxDistance = 512 * 512; // 512格距离
        // 512 times 512 is 262144, so a player 300 blocks away (90000) gets the packet and one 513
        // blocks away does not.
        if (distanceSquared < maxDistance) {
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }
        return false;
    }

    // ========== BlockBreakable接口实现 ==========

    @Override
    public boolean canBreakBlocks() {
        return canBreakBlocks;
    }

    @Override
    public void setCanBreakBlocks(boolean canBreak) {
        // method_7488 reads this at impact, so it must be set before the ball hits; it defaults to
        // false.
        this.canBreakBlocks = canBreak;
    }

    @Override
    public float getBreakRadius() {
        return breakRadius;
    }

    @Override
    public float getMaxBreakableHardness() {
        return maxBreakableHardness;
    }

    @Override
    public int getMaxBreakableBlocks() {
        return maxBreakableBlocks;
    }

    @Override
    public float getBaseBreakProbability() {
        return baseBreakProbability;
    }
}
