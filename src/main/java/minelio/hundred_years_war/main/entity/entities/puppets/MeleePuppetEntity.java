/*
 * Defines a rideable shield-bearing melee puppet on top of ShieldmanEntity, with puppet duties
 * handed to PuppetUtils. Each tick runs the shieldman logic first. Then the server checks the
 * owner's freecam status and syncs health with the passenger, and the client syncs head rotation.
 * Incoming damage goes through the inherited defensive response before PuppetUtils. Target
 * validation adds one gate before the inherited rules: the puppet must hold something in its main
 * hand.
 */
package minelio.hundred_years_war.main.entity.entities.puppets;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public class MeleePuppetEntity extends ShieldmanEntity implements IPuppet {

    private static final float ATTACK_REACH = 2.5f;

    public MeleePuppetEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
    }

    @Override
    public void tick() {
        // Inherited shieldman behaviour runs before any puppet sync on each tick.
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
     * Melee puppet attributes: 20-block follow range, 2.5 attack reach, sprint-equivalent speed,
     * 20 health, and no armor, knockback resistance or ranged-damage entry.
     */
    public static AttributeSupplier.Builder createMeleePuppetAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, PuppetUtils.PLAYER_SPRINT_EQUIVALENT_MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, 2.5);
    }

    @Override
    public boolean showVehicleHealth() {
        // Returning false keeps this mount's health from being shown to its rider.
        return false;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Keeps the inherited x and z but replaces y with the shared offset times scale, so at
        // scale 1 the offset is used unchanged.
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
    public boolean isValidTarget(LivingEntity target) {

        // An empty main hand makes every target invalid, so an unarmed puppet never accepts any
        // target; with an item held, the inherited check decides.
        ItemStack mainHand = this.getItemBySlot(EquipmentSlot.MAINHAND);
        if (mainHand.isEmpty()) {
            return false;
        }

        return super.isValidTarget(target);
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
