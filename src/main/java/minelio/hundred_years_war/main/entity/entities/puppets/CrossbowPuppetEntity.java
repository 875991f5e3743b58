/*
 * Defines a rideable crossbow puppet on top of CrossbowmanEntity that also meets the HorseRider
 * contract. Puppet duties go to PuppetUtils. Each tick runs the crossbowman logic first. Then the
 * server checks the owner's freecam status and syncs health with the passenger, and the client
 * syncs head rotation. Incoming damage goes through the inherited defensive response before
 * PuppetUtils. For HorseRider the class returns itself as the living entity, counts a non-null
 * target as valid and reports a fixed horse speed.
 */
package minelio.hundred_years_war.main.entity.entities.puppets;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public class CrossbowPuppetEntity extends CrossbowmanEntity implements IPuppet, HorseRider {

    private static final float ATTACK_REACH = 80.0f;

    public CrossbowPuppetEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
    }

    @Override
    public void tick() {
        // Inherited crossbowman behaviour runs before any puppet sync on each tick.
        super.tick();

        if (!level().isClientSide) {
            checkOwnerFreecamStatus();

            syncHealthWithPassenger();
        } else {

            syncPlayerHeadRotation();
        }
    }

    @Override
    public void syncHealthWithPassenger() {
        PuppetUtils.syncHealthWithPassenger(this);
    }

    @Override
    public void checkOwnerFreecamStatus() {
        PuppetUtils.checkOwnerFreecamStatus(this);
    }

    public void syncPlayerHeadRotation() {
        PuppetUtils.syncPuppetHeadRotationToPlayer(this);
    }

    @Override
    public void removePuppetSafely() {
        PuppetUtils.removePuppetSafely(this);
    }

    @Override
    public Entity getFirstPassenger() {
        // Re-declared so the inherited passenger lookup satisfies IPuppet.
        return super.getFirstPassenger();
    }

    /**
     * Crossbow puppet attributes: 80-block follow range and reach, sprint-equivalent speed, 20
     * health, no armor or knockback resistance, and 3.0 ranged damage.
     */
    public static AttributeSupplier.Builder createCrossbowPuppetAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0)
                .add(Attributes.MOVEMENT_SPEED, PuppetUtils.PLAYER_SPRINT_EQUIVALENT_MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 80.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 3.0);
    }

    @Override
    public boolean showVehicleHealth() {
        // Returning false keeps this mount's health from being shown to its rider.
        return false;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Keeps the inherited x and z but replaces y with the shared offset times scale, so at
        // scale 2 the rider sits at twice the offset.
        Vec3 vec3 = super.getPassengerAttachmentPoint(passenger, dimensions, scale);
        return new Vec3(vec3.x, PuppetUtils.getPassengerAttachmentYOffset() * scale, vec3.z);
    }

    @Override
    @NotNull
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return PuppetUtils.getDismountLocationForPassenger(this, passenger);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Defensive response runs first; a canceled result returns false with no damage, otherwise
        // the resulting amount goes to PuppetUtils.handleHurt.
        BaseCombatEntity.DefensiveDamageResult defenseResult = applyDefensiveResponse(source, amount, true);
        if (defenseResult.canceled()) {
            return false;
        }

        return PuppetUtils.handleHurt(this, source, defenseResult.amount());
    }

    @Override
    public UUID getOwnerUUID() {
        // Owner-id accessors delegate to the inherited ones and satisfy IPuppet.
        return super.getOwnerUUID();
    }

    @Override
    public void setOwnerUUID(UUID ownerUUID) {
        super.setOwnerUUID(ownerUUID);
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        // Counts any non-null target as valid without further checks.
        return this.getHywTarget() != null;
    }

    @Override
    public double getHorseSpeed() {
        // Fixed horse speed, independent of this puppet's own movement-speed attribute.
        return 0.34;
    }

}
