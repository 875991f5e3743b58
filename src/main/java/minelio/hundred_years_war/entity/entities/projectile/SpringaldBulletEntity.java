package minelio.hundred_years_war.entity.entities.projectile;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2675;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * 弩车弹丸实体
 * 继承 AbstractArrow，通过重写方法自定义行为
 */
public class SpringaldBulletEntity extends class_1665 {

    /**
     * 构造函数
     *
     * @param entityType 实体类型
     * @param shooter    射击者
     * @param level      World
     */
    public SpringaldBulletEntity(class_1299<? extends SpringaldBulletEntity> entityType, class_1309 shooter, class_1937 level) {
        super(entityType, shooter, level);
        // Only the shooter constructor sets base damage 5.0. The level-only constructor keeps the
        // inherited default.
        this.method_7438(5.0); // 设置基础伤害
    }

    /**
     * 构造函数
     *
     * @param entityType 实体类型
     * @param level      World
     */
    public SpringaldBulletEntity(class_1299<SpringaldBulletEntity> entityType, class_1937 level) {
        super(entityType, level);
    }

    /**
     * 击中时的行为
     *
     * @param result 击中结果
     */
    @Override
    protected void method_7488(class_239 result) {
        // There is no extra impact behaviour, so a hit is handled entirely by the base arrow
        // logic.
        super.method_7488(result);

    }

    /**
     * 每tick更新
     */
    @Override
    public void method_5773() {
        super.method_5773();
    }

    /**
     * 读取保存的数据
     *
     * @param compound 数据标签
     */
    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
    }

    /**
     * 保存数据
     *
     * @param compound 数据标签
     */
    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
    }

    /**
     * 获取拾取时的物品堆
     *
     * @return ItemStack（弓箭实体返回空）
     */
    @Override
    protected class_1799 method_7445() {
        // Null means no pickup item is produced for this bolt.
        return null; // 弩车弹丸不可拾取
    }

    /**
     * 获取击中方块时的音效
     *
     * @return SoundEvent
     */
    @Override
    protected class_3414 method_7440() {
        return class_3417.field_15213;
    }

    /**
     * 向所有在范围内的玩家发送粒子数据包
     *
     * @param serverLevel 服务端世界
     * @param particleOptions 粒子选项
     * @param posX 粒子生成位置X
     * @param posY 粒子生成位置Y
     * @param posZ 粒子生成位置Z
     * @param particleCount 粒子数量
     * @param xOffset X轴偏移
     * @param yOffset Y轴偏移
     * @param zOffset Z轴偏移
     * @param speed 粒子速度
     * @param <T> 粒子类型
     * @return 接收到数据包的玩家数量
     */
    public <T extends class_2394> int sendParticlesToAllNearby(
        class_3218 serverLevel, T particleOptions, double posX, double posY, double posZ,
        int particleCount, double xOffset, double yOffset, double zOffset, double speed) {

        // One packet is built and shared by all players. The true flag asks clients to render it
        // at long range.
        class_2675 packet = new class_2675(
            particleOptions, true, posX, posY, posZ,
            (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, particleCount
        );

        int sentCount = 0;
        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, posX, posY, posZ, packet)) {
                sentCount++;
            }
        }
        // Counts only players in this world within 512 blocks. Nothing in this class calls it.
        return sentCount;
    }

    /**
     * 向特定玩家发送粒子数据包（内部方法）
     */
    private boolean sendParticlesToPlayer(class_3218 serverLevel, class_3222 serverPlayer,
        double posX, double posY, double posZ,
        class_2596<?> packet) {

        // 跳过不同维度的玩家
        if (serverPlayer.method_37908() != serverLevel) {
            // Players in another world never receive the packet.
            return false;
        }

        // Squared distance is compared with 512 squared (262144), so no square root is taken.
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(posX, posY, posZ));

        // 检查玩家是否在可见范围内（512方块）
        if (distanceSquared < 512.0 * 512.0) {
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }
        return false;
    }
}
