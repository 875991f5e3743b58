/*
 * Heavy desert raider lancer that rides a two-seat camel and fills the second seat once with a
 * randomly chosen desert raider crossbowman, handgonne man or matchlock man. tick spawns that
 * passenger on the server once the camel exists. The passengerSpawned flag is written to and read
 * from NBT, so a reloaded rider does not spawn another. Other passengers are dismounted before the
 * camel is disabled or the rider dies. At equipment level 3, the body armour is re-picked to match
 * the helmet's material.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderHeavyCamelCavalryEntity extends MountedLancerRiderEntity {
    private static final String PASSENGER_SPAWNED_NBT = "HywDesertRaiderPassengerSpawned";

    /**
     * This flag is set true after the passenger spawn attempt. Without it, every tick with a live
     * camel would spawn another rider.
     */
    private boolean passengerSpawned;

    public DesertRaiderHeavyCamelCavalryEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Stats favour melee: 12 armour, 0.15 knockback resistance and a 3-block reach. Unlike the
     * other desert raider units, there is no ranged damage attribute.
     */
    public static AttributeSupplier.Builder createDesertRaiderHeavyCamelCavalryAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.31D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.ARMOR, 12.0D)
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.15D)
                .add(HywAttributes.ATTACK_REACH, 3.0D);
    }

    @Override
    protected void setDefaultEquipment() {
        // Weapons come from the default getters, so overriding those getters changes this loadout.
        // The rider starts on the main weapon rather than the lance and carries a shield with full
        // iron armour.
        setMainWeapon(getDefaultMainWeapon());
        setChargeWeapon(getDefaultChargeWeapon());
        setUsingChargeWeapon(false);
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
    }

    @Override
    protected ItemStack getDefaultMainWeapon() {
        return new ItemStack(HywItemRegistry.IRON_SCIMITAR.get());
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.IRON_LANCE.get());
    }

    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        // The superclass applies the level data first. At level 3, this then re-picks chest, legs
        // and feet to match the helmet: a netherite helmet gives netherite pieces, and any other
        // helmet gives diamond ones.
        super.setEquipmentFromLevelData(levelData);

        if (getEquipmentLevel() != 3) {
            return;
        }

        String material = getIntrinsicEquipment(EquipmentSlot.HEAD).is(Items.NETHERITE_HELMET) ? "netherite" : "diamond";
        setMatchingArmorPiece(EquipmentSlot.CHEST, levelData.getChest(), material);
        setMatchingArmorPiece(EquipmentSlot.LEGS, levelData.getLegs(), material);
        setMatchingArmorPiece(EquipmentSlot.FEET, levelData.getFeet(), material);
    }

    /**
     * Takes the first option whose resolved id starts with the prefix; for example, with
     * netherite, "minecraft:netherite_chestplate" matches. A null list, null options and null ids
     * are skipped. When nothing matches, the slot keeps what the superclass set.
     */
    private void setMatchingArmorPiece(EquipmentSlot slot, List<EquipmentOption> options, String material) {
        if (options == null) {
            return;
        }

        String itemPrefix = "minecraft:" + material + "_";
        for (EquipmentOption option : options) {
            if (option == null || option.getResolvedItemId() == null) {
                continue;
            }

            if (option.getResolvedItemId().startsWith(itemPrefix)) {
                setItemSlot(slot, createItemStack(option));
                return;
            }
        }
    }

    @Override
    public double getHorseSpeed() {
        // Returns a fixed 0.32, while getMountedMovementSpeed returns 0.31, which equals the base
        // movement speed attribute.
        return 0.32D;
    }

    @Override
    protected double getMountedMovementSpeed() {
        return 0.31D;
    }

    @Override
    protected AbstractHorse createHorseEntity() {
        return DesertRaiderCamelRiderSupport.createDoubleRiderCamel(this);
    }

    @Override
    public void tick() {
        super.tick();

        // Runs only on the server, and only while both this rider and its camel are alive. The
        // flag is set even when createWeightedPassenger returned null, so a failed create is not
        // retried.
        if (!this.level().isClientSide && !passengerSpawned && this.isAlive() && mountedHorse != null && mountedHorse.isAlive()) {
            spawnExtraPassenger(mountedHorse);
            passengerSpawned = true;
        }
    }

    @Override
    public boolean setHorseEnabled(boolean enabled) {
        // Passengers are dismounted only when an enabled, toggleable camel is actually being
        // disabled on the server. This happens before the superclass acts on the camel.
        if (!enabled && !this.level().isClientSide && isHorseEnabled() && canToggleHorse()) {
            detachIndependentPassengers();
        }

        return super.setHorseEnabled(enabled);
    }

    @Override
    public void die(DamageSource damageSource) {
        detachIndependentPassengers();
        super.die(damageSource);
    }

    private void detachIndependentPassengers() {
        if (mountedHorse == null) {
            return;
        }

        // Every passenger except this rider stops riding.
        for (var passenger : mountedHorse.getPassengers()) {
            if (passenger != this) {
                passenger.stopRiding();
            }
        }
    }

    private void spawnExtraPassenger(AbstractHorse camel) {
        BaseCombatEntity passenger = createWeightedPassenger();
        if (passenger == null) {
            return;
        }

        // The passenger inherits the owner, supply requirement and equipment level, and is placed
        // at the rider's position and rotation. It is added to the level before being mounted on
        // the camel with the force flag.
        passenger.setOwnerUUID(this.getOwnerUUID());
        passenger.setRequiresSupply(this.requiresSupply());
        passenger.setEquipment(this.getEquipmentLevel());
        passenger.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        this.level().addFreshEntity(passenger);
        passenger.startRiding(camel, true);
    }

    private BaseCombatEntity createWeightedPassenger() {
        RandomSource random = getRandom();
        // One roll in [0, 1) gives a 40% crossbowman (below 0.4), a 40% handgonne man (0.4 to
        // below 0.8) and a 20% matchlock man. For example, a roll of 0.55 gives a handgonne man.
        float roll = random.nextFloat();
        if (roll < 0.4F) {
            return HywEntityRegistry.DESERT_RAIDER_CROSSBOWMAN.get().create(this.level());
        }

        if (roll < 0.8F) {
            return HywEntityRegistry.DESERT_RAIDER_HANDGONNE_MAN.get().create(this.level());
        }

        return HywEntityRegistry.DESERT_RAIDER_MATCHLOCK_MAN.get().create(this.level());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean(PASSENGER_SPAWNED_NBT, passengerSpawned);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        passengerSpawned = compound.getBoolean(PASSENGER_SPAWNED_NBT);
    }

    @Override
    public Item getScrollType() {
        // Only levels 2 and 3 have scrolls. Any other level yields null.
        return switch (getEquipmentLevel()) {
            case 2 -> HywItemRegistry.SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY.get();
            case 3 -> HywItemRegistry.SCROLL_DESERT_RAIDER_HEAVY_CAMEL_CAVALRY_3.get();
            default -> null;
        };
    }

    @Override
    public int getSkinCounts() {
        return 6;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }
}
