/*
 * Defines a heavy projectile that, on the server, turns any real hit into an explosion-like impact
 * and then removes itself. onHit gets a precise hit point and sets off a small vanilla explosion
 * there. It then applies flat area damage to living entities the owner may target, passes the
 * point to BlockBreakHandler when block breaking is on, and sends one explosion-emitter particle
 * to nearby players. The break-tuning fields are exposed only through the BlockBreakable getters,
 * and only canBreakBlocks has a setter.
 */
package minelio.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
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

public class TrebuchetsBulletEntity extends AbstractArrow implements BlockBreakable {

    /**
     * Off by default, so impacts break no blocks until setCanBreakBlocks(true) is called.
     */
    private boolean canBreakBlocks = false;
    /**
     * Break-tuning values returned by the BlockBreakable getters below; no setters exist for them,
     * so they keep these defaults.
     */
    private float breakRadius = 3.0f;

    private float maxBreakableHardness = 30.0f;
    private int maxBreakableBlocks = 15;
    private float baseBreakProbability = 1.0f;
    

    /**
     * Owner constructor; both item-stack arguments receive their own fresh bullet stack from the
     * item registry.
     */
    public TrebuchetsBulletEntity(EntityType<? extends TrebuchetsBulletEntity> type, LivingEntity owner, Level level) {
        super(type, owner, level, new ItemStack(HywItemRegistry.BULLET.get()),
                new ItemStack(HywItemRegistry.BULLET.get()));
    }

    /**
     * Sets no owner; until one is set, applyAreaDamage damages nobody because its owner check
     * fails.
     */
    public TrebuchetsBulletEntity(EntityType<TrebuchetsBulletEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void onHit(HitResult result) {
        // Inherited hit handling runs first, on both sides, before the server-only impact effects.
        super.onHit(result);

        // Effects run only on the server and only for a block or entity hit; client copies and
        // misses get nothing beyond the inherited handling.
        if (!this.level().isClientSide && result.getType() != HitResult.Type.MISS) {
            Vec3 preciseHitLocation = ProjectileHitUtils.getPreciseHitLocation(result, this);

            // Power 1 explosion without fire; ExplosionInteraction.NONE keeps it from destroying
            // blocks, so any block removal comes only from BlockBreakHandler below.
            this.level().explode(this, preciseHitLocation.x, preciseHitLocation.y, preciseHitLocation.z, 1.0f, false, Level.ExplosionInteraction.NONE);

            applyAreaDamage(preciseHitLocation);

            if (canBreakBlocks()) {
                // The handler is given this entity as the BlockBreakable, alongside the level and
                // impact point.
                BlockBreakHandler.getInstance().handleBlockBreaking(this, this.level(), preciseHitLocation);
            }

            // The client-side check above already implies a server level; the pattern match
            // supplies the ServerLevel type that packet sending needs.
            if (this.level() instanceof ServerLevel serverLevel) {
                sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION_EMITTER,
                    preciseHitLocation.x, preciseHitLocation.y, preciseHitLocation.z,
                    1, 0.0, 0.0, 0.0, 0.1);
            }

            // Removes the bullet after all effects have run, so no stuck projectile is left
            // behind.
            this.discard();
        }
    }

    /**
     * Deals one flat amount, 20% of base damage, to each living entity in a cube 20 blocks wide
     * around the impact, with no falloff. For example, a base damage of 10.0 gives 2.0 per target.
     * The owner is skipped, and anything is damaged only when the owner is a BaseCombatEntity,
     * which filters each target through isValidTarget.
     */
    private void applyAreaDamage(Vec3 center) {

        double damageRadius = 10.0;
        float baseDamage = (float) this.getBaseDamage() * 0.2f;

        // Axis-aligned box of ±10 on every axis, so its corners reach about 17 blocks from the
        // centre.
        AABB area = new AABB(center.x - damageRadius, center.y - damageRadius, center.z - damageRadius,
                            center.x + damageRadius, center.y + damageRadius, center.z + damageRadius);

        var damageSource = level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DamageTypes.EXPLOSION);
        // Explosion damage type with the bullet as direct source and its owner as the causing
        // entity.
        DamageSource source = new DamageSource(damageSource, this, this.getOwner());

        // getEntities leaves out this bullet itself.
        for (Entity entity : this.level().getEntities(this, area)) {
            if (entity instanceof LivingEntity) {
                if (entity != this.getOwner()) {
                    if (this.getOwner() instanceof BaseCombatEntity combatEntity) {
                        if (combatEntity.isValidTarget((LivingEntity) entity)) {
                            entity.hurt(source, baseDamage);
                        }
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
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // Nothing can be picked up from this bullet.
        return ItemStack.EMPTY;
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        return SoundEvents.ANVIL_HIT;
    }

    /**
     * Builds one particle packet, sends it to each player of the level within 512 blocks of the
     * point and returns how many received it. onHit ignores that count. The true argument is the
     * packet's long-distance flag.
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel level, T particle,
                                                                    double x, double y, double z,
                                                                    int count, double xOffset, double yOffset, double zOffset,
                                                                    double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particle, true, x, y, z,
                (float)xOffset, (float)yOffset, (float)zOffset,
                (float)speed, count
        );

        int sentCount = 0;

        for (ServerPlayer player : level.players()) {
            if (sendParticlesToPlayer(level, player, x, y, z, packet)) {
                sentCount++;
            }
        }

        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel level, ServerPlayer player,
                                          double x, double y, double z,
                                          Packet<?> packet) {
        // A player whose level differs from the given one is skipped.
        if (player.level() != level) {
            return false;
        }

        // Squared distances avoid a square root: 512² is 262144, so a player 500 blocks away
        // (250000) is sent the packet and one 600 away (360000) is not.
        double squaredDistance = player.position().distanceToSqr(new Vec3(x, y, z));
        double maxDistance = 512.0 * 512.0;

        if (squaredDistance < maxDistance) {
            player.connection.send(packet);
            return true;
        }

        return false;
    }



    @Override
    public boolean canBreakBlocks() {
        // Read by onHit to decide whether BlockBreakHandler runs.
        return this.canBreakBlocks;
    }

    @Override
    public void setCanBreakBlocks(boolean canBreak) {
        this.canBreakBlocks = canBreak;
    }

    @Override
    public float getBreakRadius() {
        return this.breakRadius;
    }

    @Override
    public float getMaxBreakableHardness() {
        return this.maxBreakableHardness;
    }

    @Override
    public int getMaxBreakableBlocks() {
        return this.maxBreakableBlocks;
    }

    @Override
    public float getBaseBreakProbability() {
        return this.baseBreakProbability;
    }
}
