/*
 * Turns the arrow base class into an exploding siege shot. On any non-miss impact it runs the base
 * hit logic, asks the world for an explosion, damages nearby targets that the shooter approves,
 * optionally hands itself to BlockBreakHandler, sends one particle packet to nearby players and
 * removes itself. Area damage is filtered through the owner, so a shooter that is not a
 * BaseCombatEntity hurts nobody through it. Terrain damage happens only if setCanBreakBlocks(true)
 * was called before the hit.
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
import net.minecraft.class_2487;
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
 * 抛石车弹丸实体
 * 继承 AbstractArrow，通过重写方法自定义行为
 */
public class MangonelsBulletEntity extends class_1665 implements BlockBreakable {

    // 抛石车弹丸的破坏方块配置
    private boolean canBreakBlocks = false; // 默认不破坏方块
    /**
     * These break settings stay at their initial values, because no method in this class changes
     * them; only the on/off flag above has a setter.
     */
    private float breakRadius = 1.5f; // 破坏半径
    private float maxBreakableHardness = 3.0f; // 可破坏的最大硬度
    private int maxBreakableBlocks = 5; // 最大破坏数量
    private float baseBreakProbability = 0.5f; // 基础破坏概率

    /**
     * 构造函数
     *
     * @param entityType 实体类型
     * @param shooter    射击者
     * @param level      World
     */
    public MangonelsBulletEntity(class_1299<? extends MangonelsBulletEntity> entityType, class_1309 shooter, class_1937 level) {
        super(entityType, shooter, level);
    }

    /**
     * 构造函数
     *
     * @param entityType 实体类型
     * @param level      World
     */
    public MangonelsBulletEntity(class_1299<MangonelsBulletEntity> entityType, class_1937 level) {
        super(entityType, level);
    }

    /**
     * 击中时的行为
     *
     * @param result 击中结果
     */
    @Override
    protected void method_7488(class_239 result) {
        super.method_7488(result);

        // A miss result skips every effect below, and the bullet is not removed here; only a block
        // or entity hit detonates it.
        if (result.method_17783() != class_239.class_240.field_1333) {
            // The explosion has strength 1.0 and the false flag, and is centred on the bullet's
            // current position before the area damage is applied.
            this.method_37908().method_8537(this, this.method_23317(), this.method_23318(), this.method_23321(), 1.0f, false, class_1937.class_7867.field_40888);

            // 造成范围伤害
            applyAreaDamage();

            // 处理方块破坏（如果启用）
            if (canBreakBlocks) {
                BlockBreakHandler.getInstance().handleBlockBreaking(
                    this,
                    this.method_37908(),
                    new class_243(this.method_23317(), this.method_23318(), this.method_23321())
                );
            }

            // 播放粒子效果
            if (this.method_37908() instanceof class_3218 serverLevel) {
                sendParticlesToAllNearby(serverLevel, class_2398.field_11236,
                    this.method_23317(), this.method_23318(), this.method_23321(), 1, 0, 0, 0, 0.1);
            }

            // Removal comes last, so every step above still reads the bullet's live position and
            // owner.
            this.method_31472(); // 移除实体
        }
    }

    /**
     * 造成范围伤害
     */
    private void applyAreaDamage() {
        // The area is an axis-aligned cube, not a sphere: a radius of 5 gives 10 blocks per side,
        // so an entity near a corner, about 8.7 blocks away, is still hit.
        double damageRadius = 5.0;
        // Every approved target takes half the arrow base damage, with no falloff by distance; for
        // example, a base of 4.0 deals 2.0.
        float damageAmount = (float) this.method_7448() * 0.5f;

        // 创建伤害区域
        class_238 damageArea = new class_238(
                this.method_23317() - damageRadius, this.method_23318() - damageRadius, this.method_23321() - damageRadius,
                this.method_23317() + damageRadius, this.method_23318() + damageRadius, this.method_23321() + damageRadius
        );

        // 创建伤害源
        class_6880<class_8110> explosionDamageType = this.method_37908().method_30349()
                .method_30530(class_7924.field_42534).method_40290(class_8111.field_42331);
        class_1282 damageSource = new class_1282(explosionDamageType, this.method_24921(), this);

        // 对范围内的实体造成伤害
        for (class_1297 entity : this.method_37908().method_8335(this, damageArea)) {
            // 不对发射者造成伤害
            if (entity instanceof class_1309 livingEntity && entity != this.method_24921()) {
                // 检查是否为有效的攻击目标
                if (this.method_24921() instanceof BaseCombatEntity combatEntity && combatEntity.isValidTarget(livingEntity)) {
                    // This is reached only when the owner is a BaseCombatEntity that accepts this
                    // living target, and the owner itself is always excluded; a null or other kind
                    // of owner hurts nothing here.
                    entity.method_5643(damageSource, damageAmount);
                }
            }
        }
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
        // Only the base data is read and written, so a reloaded bullet starts with canBreakBlocks
        // false and the field defaults.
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
        return null; // 抛石车弹丸不可拾取
    }

    /**
     * 获取击中方块时的音效
     *
     * @return SoundEvent
     */
    @Override
    protected class_3414 method_7440() {
        return class_3417.field_14927;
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

        // A single packet is built and reused for every recipient, with the offsets and speed
        // narrowed from double to float.
        class_2675 packet = new class_2675(
            particleOptions, true, posX, posY, posZ,
            (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, particleCount
        );

        int sentCount = 0;
        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            // The return value counts only players who actually received the packet, so it is 0
            // when the world has no players or none are in range.
            if (sendParticlesToPlayer(serverLevel, serverPlayer, posX, posY, posZ, packet)) {
                sentCount++;
            }
        }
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
            return false;
        }

        // Squared distance avoids a square root and is compared with 512², which is 262144. A
        // player 300 blocks away gives 90000 and receives the packet; one 600 blocks away gives
        // 360000 and is skipped.
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(posX, posY, posZ));

        // 检查玩家是否在可见范围内（512方块）
        if (distanceSquared < 512.0 * 512.0) {
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }
        return false;
    }

    // ========== BlockBreakable 接口实现 ==========

    @Override
    public boolean canBreakBlocks() {
        return canBreakBlocks;
    }

    @Override
    public void setCanBreakBlocks(boolean canBreak) {
        // The flag is read only at the moment of a non-miss hit, so it must be set before impact
        // to take effect.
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
