/*
 * A small arrow-based projectile that trails smoke on clients and releases a puff of smoke where
 * it strikes. On a real hit the server finds the precise impact point and builds one particle
 * packet. It sends that packet to each player in the same level within 256 blocks, then removes
 * the bullet if it has no pierce level. Picking it up yields nothing.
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
import minelio.hundred_years_war.main.utils.ProjectileHitUtils;

public class BulletEntity extends AbstractArrow {

    public BulletEntity(EntityType<? extends BulletEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
    }

    public BulletEntity(EntityType<BulletEntity> bulletEntityType, Level level) {
        super(bulletEntityType, level);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Only the server reacts, and only to block or entity hits; a MISS result leaves the
        // bullet in flight.
        if (!this.level().isClientSide && result.getType() != HitResult.Type.MISS) {
            if (this.level() instanceof ServerLevel) {
                Vec3 hitPoint = ProjectileHitUtils.getPreciseHitLocation(result, this);
                ServerLevel serverLevel = (ServerLevel) this.level();

                sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE,
                        hitPoint.x, hitPoint.y, hitPoint.z,
                        8, 0.0, 0.0, 0.0, 0.05);
            }

            // A pierce level of zero removes the bullet on its first hit; a nonzero level leaves
            // its removal to the inherited arrow logic.
            if (this.getPierceLevel() == 0) this.discard();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The trail is added locally on each client every tick with zero velocity, so it needs no
        // packets.
        if (this.level().isClientSide) this.level().addParticle(ParticleTypes.SMOKE, this.getX(), this.getY(), this.getZ(), 0.0, 0.0, 0.0);
    }

    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.METAL_HIT;
    }

    /**
     * Builds the packet once and reuses that same instance for every recipient, returning how many
     * players were sent it (0 if nobody is in range). The true argument is the packet's
     * override-limiter flag.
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
        // Players in another level are skipped even when their coordinates are close.
        if (serverPlayer.level() != serverLevel) return false;
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // Compares squared distances to avoid a square root: 256 * 256 = 65536, so a player 200
        // blocks away (40000) gets the packet and one 300 away (90000) does not.
        if (distanceSquared < 256 * 256) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }

}
