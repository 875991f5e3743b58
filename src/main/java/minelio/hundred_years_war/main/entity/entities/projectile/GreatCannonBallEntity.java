/*
 * The heaviest cannon projectile. On a real server-side hit it first sets off a power-2 explosion
 * that breaks no blocks, then deals extra explosion damage to living entities within a 7.5-block
 * box. Next it runs the optional block-break handler, sends three randomly offset cosmetic
 * explosion particles and a central one, and discards itself. The extra damage lands only when the
 * owner is a BaseCombatEntity that accepts the target. Particles reach players in the same level
 * within 512 blocks.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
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

public class GreatCannonBallEntity extends AbstractArrow implements BlockBreakable {

    /**
     * Starts false; the block-break handler runs only if this is set before impact.
     */
    private boolean canBreakBlocks = false;
    /**
     * The largest limits among these projectiles: radius 5.0, hardness cap 100.0, at most 25
     * blocks, base probability 0.9; this class has no setters for them.
     */
    private float breakRadius = 5.0f;
    private float maxBreakableHardness = 100.0f;
    private int maxBreakableBlocks = 25;
    private float baseBreakProbability = 0.9f;

    public GreatCannonBallEntity(EntityType<? extends GreatCannonBallEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
    }

    public GreatCannonBallEntity(EntityType<GreatCannonBallEntity> greatCannonballEntityEntityType, Level level) {
        super(greatCannonballEntityEntityType, level);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);

        if (!this.level().isClientSide && result.getType() != HitResult.Type.MISS) {
            Vec3 hitPoint = ProjectileHitUtils.getPreciseHitLocation(result, this);
            this.level().explode(this, hitPoint.x, hitPoint.y, hitPoint.z, 2.0f, false, Level.ExplosionInteraction.NONE);
            // Adds a second damage pass on top of the explosion's own entity damage, using the
            // same impact point.
            this.applyAreaDamage(hitPoint);

            // 处理方块破坏
            if (this.canBreakBlocks) BlockBreakHandler.getInstance().handleBlockBreaking(this, this.level(), hitPoint);

            // These extra blasts are particles only; they deal no damage and break no blocks.
            this.generateAdditionalExplosions(hitPoint);

            if (this.level() instanceof ServerLevel) {
                ServerLevel serverLevel = (ServerLevel) this.level();
                sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION_EMITTER,
                        hitPoint.x, hitPoint.y, hitPoint.z,
                        1, 0.0, 0.0, 0.0, 0.1);
            }

            this.discard();
        }
    }

    /**
     * Deals half the arrow's base damage to each accepted living entity in a cube of side 15
     * around the impact; e.g. base damage 2.0 gives 1.0 per target. Because the area is a box, not
     * a sphere, corners up to about 13 blocks away (7.5 * sqrt 3) count, and damage does not fall
     * off with distance.
     */
    private void applyAreaDamage(Vec3 center) {
        double damageRadius = 7.5;
        float areaDamage = (float) this.getBaseDamage() * 0.5f;

        AABB area = new AABB(
                center.x - damageRadius, center.y - damageRadius, center.z - damageRadius,
                center.x + damageRadius, center.y + damageRadius, center.z + damageRadius
        );

        // registryOrThrow and getHolderOrThrow throw instead of returning nothing if the damage
        // type cannot be found.
        Holder<DamageType> explosionType = this.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.EXPLOSION);

        // The cannonball is the direct cause and its owner the responsible entity, so the damage
        // is attributed to the owner.
        DamageSource explosionDamage = new DamageSource(explosionType, this, this.getOwner());
        // getEntities excludes this projectile itself from the results.
        for (Entity entity : this.level().getEntities(this, area)) {
            if (entity instanceof LivingEntity) {
                LivingEntity living = (LivingEntity) entity;
                // A target is hurt only if it is not the owner, the owner is a BaseCombatEntity,
                // and that owner's isValidTarget accepts it; with a null owner or an owner of any
                // other type no area damage is dealt.
                if (entity != this.getOwner() && this.getOwner() instanceof BaseCombatEntity && ((BaseCombatEntity) this.getOwner()).isValidTarget(living)) {
                    entity.hurt(explosionDamage, areaDamage);
                }
            }
        }
    }

    /**
     * Picks three points, each axis offset uniformly within [-5, 5) of the centre; e.g. random
     * values 0.2, 0.9 and 0.5 give offsets -3, +4 and 0. It sends an explosion-emitter particle at
     * each point.
     */
    private void generateAdditionalExplosions(Vec3 center) {
        // Outside a ServerLevel no particles are sent.
        if (this.level() instanceof ServerLevel) {
            ServerLevel serverLevel = (ServerLevel) this.level();
            int additionalExplosions = 3;

            for (int i = 0; i < additionalExplosions; i++) {
                double offsetX = (Math.random() - 0.5) * 10;
                double offsetY = (Math.random() - 0.5) * 10;
                double offsetZ = (Math.random() - 0.5) * 10;

                double explosionX = center.x + offsetX;
                double explosionY = center.y + offsetY;
                double explosionZ = center.z + offsetZ;

                sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION_EMITTER,
                        explosionX, explosionY, explosionZ,
                        1, 0.0, 0.0, 0.0, 0.1);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * An empty stack means pickup yields no item.
     */
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.ANVIL_HIT;
    }

    /**
     * Creates the packet once and sends that one instance to every player that passes the level
     * and range check; returns how many received it.
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(
            ServerLevel serverLevel,
            T particle,
            double x, double y, double z,
            int count,
            double xDist, double yDist, double zDist,
            double speed
    ) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particle, true, x, y, z,
                (float) xDist, (float) yDist, (float) zDist,
                (float) speed, count
        );

        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) sentCount++;

        return sentCount;
    }

    private boolean sendParticlesToPlayer(
            ServerLevel serverLevel,
            ServerPlayer serverPlayer,
            double x, double y, double z,
            Packet<?> packet
    ) {
        // Players in other levels are skipped regardless of distance.
        if (serverPlayer.level() != serverLevel) return false;
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // 512 * 512 = 262144 squared blocks; a player 500 blocks away (250000) is included and one
        // 520 away (270400) is not.
        if (distanceSquared < 512 * 512) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }

    /**
     * onHit reads the field directly rather than through this getter.
     */
    public boolean canBreakBlocks() {
        return this.canBreakBlocks;
    }

    /**
     * Must be set before impact, since onHit checks the flag once per hit before discarding the
     * ball.
     */
    public void setCanBreakBlocks(boolean canBreakBlocks) {
        this.canBreakBlocks = canBreakBlocks;
    }

    public float getBreakRadius() {
        return breakRadius;
    }

    public float getMaxBreakableHardness() {
        return maxBreakableHardness;
    }

    public int getMaxBreakableBlocks() {
        return maxBreakableBlocks;
    }

    public float getBaseBreakProbability() {
        return baseBreakProbability;
    }

}
