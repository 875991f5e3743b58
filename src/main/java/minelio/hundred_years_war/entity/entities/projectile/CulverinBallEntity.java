/*
 * Light artillery projectile on class_1665, built like CannonballEntity but with weaker numbers
 * and a different order on impact. On a hit whose type is not class_240.field_1333, it runs the
 * parent handling, an explosion of power 1.0 and optional block breaking. It then sends one
 * particle packet to players within 512 blocks and removes itself. Block breaking is off by
 * default and is enabled only through setCanBreakBlocks. Its limits are radius 2, hardness 5, 8
 * blocks and probability 0.5, read through the BlockBreakable getters.
 */
package minelio.hundred_years_war.entity.entities.projectile;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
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

import minelio.hundred_years_war.utils.BlockBreakHandler;

/**
 * 火炮球实体类
 */
public class CulverinBallEntity extends class_1665 implements BlockBreakable {

    // 方块破坏配置
    private boolean canBreakBlocks = false;
    /**
     * Nothing in this class writes these four after initialisation, so every culverin ball shares
     * the same limits, each smaller than CannonballEntity's 3, 30, 15 and 0.7.
     */
    private float breakRadius = 2.0f;              // 远程弹破坏半径较小
    private float maxBreakableHardness = 5.0f;     // 远程弹可以破坏的最大硬度
    private int maxBreakableBlocks = 8;            // 远程弹最大破坏方块数
    private float baseBreakProbability = 0.5f;     // 远程弹基础破坏概率
    public CulverinBallEntity(class_1299<? extends CulverinBallEntity> entityType, class_1309 livingEntity, class_1937 level) {
        super(entityType, livingEntity, level);
    }
    public CulverinBallEntity(class_1299<CulverinBallEntity> culverinballEntityEntityType, class_1937 level) {
        super(culverinballEntityEntityType, level);
    }

    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);

        // Any hit other than field_1333 both explodes and removes the ball, so the ball is gone
        // after its first qualifying hit.
        if (hitResult.method_17783() != class_239.class_240.field_1333) {

            // 命中时产生爆炸效果
            this.method_37908().method_8537(
                this,
                this.method_23317(),
                this.method_23318(),
                this.method_23321(),
                1.0f, // 爆炸威力
                false,
                class_1937.class_7867.field_40888
            );

            // 方块破坏逻辑
            if (canBreakBlocks) {
                class_243 pos = new class_243(this.method_23317(), this.method_23318(), this.method_23321());
                // Runs before the particles, unlike CannonballEntity where the particles come
                // first. The position is taken after the explosion call and passed with this
                // entity, so the handler can read the limits.
                BlockBreakHandler.getInstance().handleBlockBreaking(this, this.method_37908(), pos);
            }

            // 命中时产生粒子效果
            if (this.method_37908() instanceof class_3218 serverLevel) {
                // Server only: a single particle of type field_11236 is sent, with zero spread and
                // speed 0.1.
                sendParticlesToAllNearby(serverLevel, class_2398.field_11236,
                    this.method_23317(), this.method_23318(), this.method_23321(),
                    1, 0.0D, 0.0D, 0.0D, 0.1D);
            }

            // 远程弹命中后直接消失
            this.method_31472();
        }
    }

    @Override
    public void method_5773() {
        // Adds nothing to the parent tick, so the ball leaves no trail particle.
        super.method_5773();
    }

    protected class_1799 method_7445() {
        return null; // 返回null使远程弹无法被拾取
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

        // The packet is built once and reused for every recipient in the loop.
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

        // Players in another world are skipped by reference comparison before any distance work is
        // done.
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        }

        // 计算玩家与粒子位置的距离
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));

        // 如果玩家在512格内，发送包
        double maxDistance = 512 * 512; // 512格距离
        // 512 times 512 is 262144, so a player 500 blocks away (250000) gets the packet and one
        // 520 blocks away (270400) does not.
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
        // This must be called before impact, since method_7488 reads the flag at the moment of the
        // hit; it defaults to false.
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
