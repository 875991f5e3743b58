/*
 * A lighter cannon projectile. On a real server-side hit it sets off a power-1 explosion that
 * breaks no blocks, then runs the shared block-break handler if enabled. It then sends a single
 * explosion particle to players in the same level within 512 blocks and discards itself. Block
 * breaking starts disabled and is switched on with setCanBreakBlocks; the break limits are fixed
 * fields read through the BlockBreakable getters.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.BlockBreakHandler;
import minelio.hundred_years_war.main.utils.ProjectileHitUtils;

public class CulverinBallEntity extends AbstractArrow implements BlockBreakable {

    /**
     * Starts false, so the block-break handler is skipped unless enabled before impact.
     */
    private boolean canBreakBlocks = false;
    /**
     * Smaller limits than the cannonball's: radius 2.0, hardness cap 5.0, at most 8 blocks, base
     * probability 0.5; this class has no setters for them.
     */
    private float breakRadius = 2.0f;
    private float maxBreakableHardness = 5.0f;
    private int maxBreakableBlocks = 8;
    private float baseBreakProbability = 0.5f;

    public CulverinBallEntity(EntityType<? extends CulverinBallEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
    }

    public CulverinBallEntity(EntityType<CulverinBallEntity> culverinballEntityEntityType, Level level) {
        super(culverinballEntityEntityType, level);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);

        if (!this.level().isClientSide && result.getType() != HitResult.Type.MISS) {
            Vec3 hitPoint = ProjectileHitUtils.getPreciseHitLocation(result, this);
            // NONE keeps the explosion from destroying blocks, so any terrain damage comes only
            // from the handler when canBreakBlocks is set.
            Level.ExplosionInteraction explosionInteraction = Level.ExplosionInteraction.NONE;
            // Power 1.0 is half the 2.0 used by the other cannon projectiles here, giving a
            // smaller explosion around the impact.
            this.level().explode(this, hitPoint.x, hitPoint.y, hitPoint.z, 1.0f, false, explosionInteraction);

            // 处理方块破坏
            if (this.canBreakBlocks) BlockBreakHandler.getInstance().handleBlockBreaking(this, this.level(), hitPoint);

            // Pattern-matching instanceof binds serverLevel in the same step; on any other level
            // type no particles are sent, but the ball is still discarded.
            if (this.level() instanceof ServerLevel serverLevel) sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION,
                    hitPoint.x, hitPoint.y, hitPoint.z,
                    1, 0.0, 0.0, 0.0, 0.1);

            // Discarded after every real hit regardless of pierce level.
            this.discard();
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
     * Builds one packet and reuses it for each player that passes the level and range check;
     * returns the number of players it was sent to.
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
        // Players in other levels are skipped whatever their coordinates.
        if (serverPlayer.level() != serverLevel) return false;
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // Squared limit 262144 matches a 512-block radius; e.g. a player 600 blocks away (360000)
        // gets nothing.
        if (distanceSquared < 512 * 512) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }

    /**
     * onHit checks the field directly, not through this getter.
     */
    public boolean canBreakBlocks() {
        return this.canBreakBlocks;
    }

    /**
     * Must be set before impact; onHit reads the flag once per hit, just before discarding the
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
