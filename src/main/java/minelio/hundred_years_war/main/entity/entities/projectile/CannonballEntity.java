/*
 * An explosive cannon projectile. On a real server-side hit it sets off a power-2 explosion at the
 * precise impact point; with ExplosionInteraction.NONE that explosion breaks no blocks. It then
 * sends one large explosion particle to players in the same level within 512 blocks, hands itself
 * to the shared block-break handler if enabled, and is discarded. Block breaking is off until
 * setCanBreakBlocks(true) is called before impact; the break limits are fixed per instance and
 * exposed only through the BlockBreakable getters.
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

public class CannonballEntity extends AbstractArrow implements BlockBreakable {

    /**
     * Starts false, so impacts break no blocks unless the flag was set beforehand.
     */
    private boolean canBreakBlocks = false;
    /**
     * Limits handed to block breaking through the getters; this class has no setters for them, so
     * each cannonball uses radius 3.0, hardness cap 30.0, at most 15 blocks and base probability
     * 0.7.
     */
    private float breakRadius = 3.0f;
    private float maxBreakableHardness = 30.0f;
    private int maxBreakableBlocks = 15;
    private float baseBreakProbability = 0.7f;

    public CannonballEntity(EntityType<? extends CannonballEntity> entityType, LivingEntity shooter, Level level) {
        super(entityType, shooter, level, new ItemStack(HywItemRegistry.BULLET.get()), new ItemStack(HywItemRegistry.BULLET.get()));
    }

    public CannonballEntity(EntityType<CannonballEntity> cannonballEntityEntityType, Level level) {
        super(cannonballEntityEntityType, level);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);

        if (!this.level().isClientSide && result.getType() != HitResult.Type.MISS) {
            Vec3 hitPoint = ProjectileHitUtils.getPreciseHitLocation(result, this);
            // NONE lets the explosion hurt and push entities but leaves blocks intact; in this
            // class, terrain damage comes only from the optional handler call below.
            this.level().explode(this, hitPoint.x, hitPoint.y, hitPoint.z, 2.0f, false, Level.ExplosionInteraction.NONE);

            // Particles go out as packets only from a ServerLevel; on another level type this step
            // is skipped but the rest of the hit still runs.
            if (this.level() instanceof ServerLevel) {
                ServerLevel serverLevel = (ServerLevel) this.level();

                sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION_EMITTER,
                        hitPoint.x, hitPoint.y, hitPoint.z,
                        1, 0.0, 0.0, 0.0, 0.1);
            }

            // 处理方块破坏
            if (this.canBreakBlocks) BlockBreakHandler.getInstance().handleBlockBreaking(this, this.level(), hitPoint);

            // Removed after every real hit, whatever its pierce level and whether blocks broke, so
            // it never carries on past its first impact.
            this.discard();
        }
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * An empty stack means picking the cannonball up yields no item.
     */
    protected ItemStack getDefaultPickupItem() {
        return ItemStack.EMPTY;
    }

    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.ANVIL_HIT;
    }

    /**
     * Builds the particle packet once and sends that one instance to each qualifying player,
     * returning how many received it.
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
        if (serverPlayer.level() != serverLevel) return false;
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // 512 * 512 = 262144 squared blocks, double the bullet's reach, so a player 400 blocks
        // away (160000) still sees the blast.
        if (distanceSquared < 512 * 512) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }

    /**
     * onHit reads the field itself rather than calling this getter.
     */
    public boolean canBreakBlocks() {
        return this.canBreakBlocks;
    }

    /**
     * Takes effect only if set before impact, because onHit checks the flag once, just before
     * discarding the entity.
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
