/*
 * Server-side impact handling for a heavy projectile built on the arrow entity. When the bullet
 * hits a block or an entity, onHit sets off a small explosion that breaks no blocks by itself. It
 * then applies flat area damage through applyAreaDamage, passes block destruction to the shared
 * BlockBreakHandler if that is enabled, sends one explosion particle packet to nearby players and
 * removes the bullet. The block-breaking limits are held in fields exposed through the
 * BlockBreakable getters, and only canBreakBlocks has a setter. Particles are sent by building a
 * single packet and delivering it to each qualifying player in turn.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.BlockBreakHandler;
import minelio.hundred_years_war.main.utils.ProjectileHitUtils;

/**
 * 抛石车炮弹实体 (Mangonels Bullet Entity)。
 *
 * 抛石车发射的高爆炸弹，具有范围伤害和破坏地形的能力。
 * 命中后产生爆炸并造成5格范围伤害，可选地破坏硬度3以下的方块。
 */
public class MangonelsBulletEntity extends AbstractArrow implements BlockBreakable {

    // 爆炸参数
    /** 是否启用方块破坏 (Whether block breaking is enabled) */
    private boolean canBreakBlocks = false;

    /** 破坏半径 (Breaking radius) */
    private float breakRadius = 1.5F;

    /** 最大可破坏硬度 (Maximum breakable hardness) */
    private float maxBreakableHardness = 3.0F;

    /** 最大破坏方块数量 (Maximum blocks to break) */
    private int maxBreakableBlocks = 5;

    /** 基础破坏概率 (Base breaking probability) */
    private float baseBreakProbability = 0.5F;

    /**
     * 构造函数。
     */
    public MangonelsBulletEntity(EntityType<? extends MangonelsBulletEntity> type, LivingEntity owner, Level level) {
        // Both stack arguments of the base constructor get a bullet item stack. The owner stored
        // here is used later in two ways: as the attacker of the area damage source and as the
        // filter that decides which targets are hit.
        super(type, owner, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
    }

    /**
     * 构造函数。
     */
    public MangonelsBulletEntity(EntityType<MangonelsBulletEntity> type, Level level) {
        // This level-only form has no owner, and without an owner applyAreaDamage hurts nobody.
        super(type, level);
    }

    @Override
    protected void onHit(HitResult result) {
        // The base hit handling runs first, so a direct hit on an entity still deals the arrow's
        // own damage before the area damage is added on top.
        super.onHit(result);

        // Only the server resolves the impact, and a MISS result is ignored, so nothing explodes
        // without contact.
        if (!level().isClientSide && result.getType() != HitResult.Type.MISS) {
            // The refined impact point is the centre for the explosion, the damage box, block
            // breaking and the particles alike.
            Vec3 hit = ProjectileHitUtils.getPreciseHitLocation(result, this);

            // 1. 造成默认爆炸效果
            level().explode(this, hit.x, hit.y, hit.z, 1.0F, false, Level.ExplosionInteraction.NONE);

            // 2. 应用范围伤害
            applyAreaDamage(hit);

            // 3. 处理方块破坏
            if (canBreakBlocks) {
                // This runs only when canBreakBlocks was set to true. The handler receives this
                // entity, so it can read the radius, hardness, count and probability limits from
                // the getters below.
                BlockBreakHandler.getInstance().handleBlockBreaking(this, level(), hit);
            }

            // 4. 播放粒子效果
            if (level() instanceof ServerLevel serverLevel) {
                // 使用扩展方法发送爆炸粒子效果（发送给所有附近玩家）
                this.sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION, hit.x, hit.y, hit.z, 1, 0.0, 0.0, 0.0, 0.1);
            }

            // The bullet is removed after a single impact, so the explosion and damage are not
            // applied again on later ticks.
            discard();
        }
    }

    /**
     * 应用范围伤害。
     */
    private void applyAreaDamage(Vec3 hitLocation) {
        // This is half the edge of a damage cube, not the radius of a sphere. The box spans 10
        // blocks on each axis, so a target near a corner, up to about 8.7 blocks away, is still
        // hit.
        double explosionRadius = 5;
        // The damage is flat, with no distance falloff. For example, a base damage of 8.0 gives
        // 4.0 to every target in the box.
        float explosionDamage = (float) this.getBaseDamage() * 0.5f; // 基于基础伤害计算爆炸伤害

        AABB explosionBox = new AABB(
                hitLocation.x - explosionRadius, hitLocation.y - explosionRadius, hitLocation.z - explosionRadius,
                hitLocation.x + explosionRadius, hitLocation.y + explosionRadius, hitLocation.z + explosionRadius
        );

        // getHolderOrThrow throws if the explosion damage type is missing from the registry, and
        // that would abort the rest of the hit handling.
        Holder<DamageType> explosionHolder = level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.EXPLOSION);
        // The bullet is the direct source and its owner is the attacker. The owner may be null for
        // a bullet with no owner.
        DamageSource explosionSource = new DamageSource(explosionHolder, this, this.getOwner());

        // Passing this as the excluded entity keeps the bullet itself out of the scan.
        for (net.minecraft.world.entity.Entity entity : level().getEntities(this, explosionBox)) {
            // Only living entities are hurt, and the owner never takes its own area damage.
            if (entity instanceof LivingEntity living && entity != this.getOwner()) {
                // Area damage is applied only when the owner is a BaseCombatEntity. With any other
                // owner, or no owner, the loop hurts nobody.
                if (this.getOwner() instanceof BaseCombatEntity combatEntity) {
                    // The owner decides which living entities count as targets; any it rejects
                    // take no damage even inside the box.
                    if (combatEntity.isValidTarget(living)) {
                        entity.hurt(explosionSource, explosionDamage);
                    }
                }
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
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
        // This sound is used when the bullet strikes a block.
        return SoundEvents.ANVIL_HIT;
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

        // This counts the players who were actually sent the packet; onHit ignores the returned
        // value.
        int playerCount = 0;

        // 遍历所有玩家并发送数据包
        for (net.minecraft.server.level.ServerPlayer player : serverLevel.players()) {
            // Every player in the level is tested, and the same packet object is sent to each one
            // that passes.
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
            // Players in another dimension get nothing, even if their coordinates are close.
            return false;
        }

        // 检查玩家距离 (边界优化)
        double distanceSq = player.position().distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z));
        // 512米的平方，确保充足的视距范围
        double maxViewDistanceSq = 512.0 * 512.0;

        // Squared distances are compared, so no square root is needed. The test is strict, so a
        // player exactly 512 blocks away is left out.
        if (distanceSq < maxViewDistanceSq) {
            player.connection.send(particlePacket);
            return true;
        }

        return false;
    }

    // --- BlockBreakable 接口实现 ---

    @Override
    public boolean canBreakBlocks() {
        return canBreakBlocks;
    }

    @Override
    public void setCanBreakBlocks(boolean canBreakBlocks) {
        // canBreakBlocks is the only block-breaking setting that can change after construction;
        // the other limits keep their field values.
        this.canBreakBlocks = canBreakBlocks;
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
