/*
 * Light projectile on class_1665 that adds only visuals and removal to the parent's behaviour.
 * When method_7488 receives a hit whose type is not class_240.field_1333, the server builds one
 * particle packet and sends it through sendParticlesToAllNearby to every player in the same world
 * within 256 blocks. After that, the bullet removes itself via method_31472 if method_7447 is
 * zero. On the client, each tick adds a trail particle.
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

/**
 * 子弹实体
 * 轻量级弹丸，无AOE伤害
 */
public class BulletEntity extends class_1665 {

    public BulletEntity(class_1299<? extends BulletEntity> entityType, class_1309 livingEntity, class_1937 level) {
        super(entityType, livingEntity, level);
    }

    public BulletEntity(class_1299<BulletEntity> bulletEntityType, class_1937 level) {
        super(bulletEntityType, level);
    }

    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);

        if (hitResult.method_17783() != class_239.class_240.field_1333) {
            // 命中时产生粒子效果
            if (this.method_37908() instanceof class_3218 serverLevel) {
                // Particles are sent only when running on the server world. Eight particles with
                // zero spread and speed 0.05 go out in a single packet.
                sendParticlesToAllNearby(serverLevel, class_2398.field_11251,
                    this.method_23317(), this.method_23318(), this.method_23321(),
                    8, 0.0D, 0.0D, 0.0D, 0.05D);
            }

            // 不穿透时命中即消失
            if (this.method_7447() == 0) {
                this.method_31472();
            }
        }
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // 飞行时产生轨迹粒子（客户端效果）
        if (this.method_37908().field_9236) {
            // field_9236 limits this to the client, so nothing is sent over the network: one
            // particle per tick at the current position with zero velocity.
            this.method_37908().method_8406(class_2398.field_11251,
                this.method_23317(), this.method_23318(), this.method_23321(),
                0.0D, 0.0D, 0.0D);
        }
    }

    protected class_1799 method_7445() {
        return null; // 返回null使子弹无法被拾取
    }

    protected class_3414 method_7440() {
        return class_3417.field_14557; // 命中音效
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

        // One packet is built and the same object is reused for every recipient, so the per-player
        // work is only the world and distance check.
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
            // The return value counts recipients, so players filtered out by world or distance are
            // not counted.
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

        // This is a reference comparison, so a player standing in another world is skipped even
        // when the coordinates would be in range.
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        }

        // 计算玩家与粒子位置的距离
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));

        // 如果玩家在256格内，发送包
        double maxDistance = 256 * 256; // 256格距离
        // The squared comparison avoids a square root. 256 times 256 is 65536, so a player 200
        // blocks away (40000) gets the packet and one 300 blocks away (90000) does not. A player
        // exactly 256 blocks away is excluded by the strict test.
        if (distanceSquared < maxDistance) {
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }
        return false;
    }
}
