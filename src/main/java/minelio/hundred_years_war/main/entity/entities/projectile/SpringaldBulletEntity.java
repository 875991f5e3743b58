/*
 * A springald bolt that behaves like a plain arrow. Hit handling, ticking and saving all pass
 * straight to AbstractArrow. It changes only the pickup item, the block-hit sound and, for bolts
 * created with an owner, the base damage. It also has a helper that sends one particle packet to
 * every player in the same level within 512 blocks and returns how many players received it.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * 弩炮炮弹实体 (Springald Bullet Entity)。
 */
public class SpringaldBulletEntity extends AbstractArrow {

    /**
     * 构造函数。
     */
    public SpringaldBulletEntity(EntityType<? extends SpringaldBulletEntity> type, LivingEntity owner, Level level) {
        // Both stack arguments of the base constructor get a bullet item stack.
        super(type, owner, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
        // The 5.0 base damage is set only by this owner constructor; the level-only constructor
        // leaves the base class value in place.
        this.setBaseDamage(5.0D);
    }

    /**
     * 构造函数。
     */
    public SpringaldBulletEntity(EntityType<SpringaldBulletEntity> type, Level level) {
        // A bolt created from its type alone gets no owner and no damage override here.
        super(type, level);
    }

    @Override
    protected void onHit(HitResult result) {
        // Nothing is added to the base hit handling, so a direct hit deals the arrow's usual
        // damage derived from the base damage.
        super.onHit(result);
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        // There are no extra fields, so only the base arrow data is written.
        super.addAdditionalSaveData(compound);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // The default pickup item is an empty stack.
        return ItemStack.EMPTY;
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        // The trident hit sound is played when the bolt strikes a block.
        return SoundEvents.TRIDENT_HIT;
    }

    /**
     * 发送粒子效果给范围内的玩家 (直接发送数据包)。
     *
     * @param serverLevel  服务器世界对象
     * @param particleType 粒子类型
     * @param x            X坐标
     * @param y            Y坐标
     * @param z            Z坐标
     * @param particleCount 粒子数量
     * @param spreadX      X方向扩散范围
     * @param spreadY      Y方向扩散范围
     * @param spreadZ      Z方向扩散范围
     * @param speed        粒子速度
     * @return 实际发送的玩家数量
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleType,
                                                                    double x, double y, double z,
                                                                    int particleCount,
                                                                    double spreadX, double spreadY, double spreadZ,
                                                                    double speed) {
        // 创建粒子数据包
        ClientboundLevelParticlesPacket particlePacket = new ClientboundLevelParticlesPacket(
                particleType,
                true, // longDistance - 设为true以确保远距离可见
                x, y, z,
                (float) spreadX,
                (float) spreadY,
                (float) spreadZ,
                (float) speed,
                particleCount
        );

        // This counts the players reached and is returned to the caller.
        int playerCount = 0;

        // 遍历所有玩家并发送数据包
        for (net.minecraft.server.level.ServerPlayer player : serverLevel.players()) {
            // The same packet is reused for each player that qualifies.
            if (sendParticlesToPlayer(serverLevel, player, x, y, z, particlePacket)) {
                playerCount++;
            }
        }

        return playerCount;
    }

    /**
     * 向玩家发送粒子数据包。
     *
     * @param serverLevel   服务器世界对象
     * @param player        玩家对象
     * @param x             X坐标
     * @param y             Y坐标
     * @param z             Z坐标
     * @param particlePacket 粒子数据包
     * @return 是否成功发送
     */
    private boolean sendParticlesToPlayer(ServerLevel serverLevel, net.minecraft.server.level.ServerPlayer player,
                                          double x, double y, double z,
                                          net.minecraft.network.protocol.Packet<?> particlePacket) {
        // 检查玩家是否在同一世界
        if (player.level() != serverLevel) {
            // Players in another dimension are skipped.
            return false;
        }

        // 检查玩家距离 (边界优化)
        double distanceSq = player.position().distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z));
        // 512米的平方，确保充足的视距范围
        double maxViewDistanceSq = 512.0 * 512.0;

        // The test against 512 squared is strict, so a player exactly 512 blocks away gets
        // nothing.
        if (distanceSq < maxViewDistanceSq) {
            player.connection.send(particlePacket);
            return true;
        }

        return false;
    }
}
