/*
 * Defines a rideable archer puppet that adds passenger behaviour to ArcherEntity and routes most
 * puppet duties to shared PuppetUtils helpers. Each tick runs the inherited archer logic first.
 * Then the server checks the owner's freecam status and syncs health with the passenger, while the
 * client syncs head rotation. Damage passes through the inherited defensive response before
 * PuppetUtils handles it, and the rider's seat height and dismount spot also come from
 * PuppetUtils.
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

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public class BowPuppetEntity extends ArcherEntity implements IPuppet {

    private static final float ATTACK_REACH = 100.0f;

    public BowPuppetEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
    }

    @Override
    public void tick() {
        // Inherited archer behaviour runs before any puppet sync on each tick.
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
     * Archer puppet attributes: 100-block follow range and reach, sprint-equivalent speed, 20
     * health, no armor or knockback resistance, and 2.5 ranged damage.
     */
    public static AttributeSupplier.Builder createBowPuppetAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, PuppetUtils.PLAYER_SPRINT_EQUIVALENT_MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 100.0)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 2.5);
    }

    @Override
    public boolean showVehicleHealth() {
        // Returning false keeps this mount's health from being shown to its rider.
        return false;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Keeps the inherited x and z but replaces y with the shared offset times scale, so at
        // scale 0.5 the rider sits at half the offset.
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
        // Defensive response runs first; a canceled result returns false with no damage taken,
        // otherwise only the resulting amount reaches PuppetUtils.handleHurt.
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

}
