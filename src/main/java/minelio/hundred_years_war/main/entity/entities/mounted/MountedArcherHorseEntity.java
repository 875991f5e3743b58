/*
 * Horse NPC that carries a mounted-archer rider. On each server tick it creates, equips and mounts
 * that rider until one spawn succeeds. The riderSpawned flag and a snapshot of the rider's NBT are
 * written to the horse's save, so a reloaded horse does not spawn a second rider and a respawned
 * rider can take back its saved state. A sneaking player who controls the unit, or is in creative
 * mode, discards the current passenger and clears the flag, which makes the next tick spawn a
 * fresh rider.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class MountedArcherHorseEntity extends HywHorseEntity implements NpcHorse, CavalryUnit, LightUnit {
    /**
     * False until spawnRider succeeds; set back to false by a sneaking controller's interaction. A
     * missing save key reads as false, so a new horse spawns its rider on its first server tick.
     */
    private boolean riderSpawned = false;
    /**
     * Rider NBT taken at the last save or read from the horse's save; null when there is none.
     */
    private CompoundTag riderData = null;
    /**
     * Holds only a rider spawned in this session; after a load it stays null until spawnRider runs
     * again.
     */
    private MountedArcherRiderEntity rider;

    public MountedArcherHorseEntity(EntityType<? extends Horse> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createMountedArcherHorseAttributes() {
        return HywHorseEntity.createHorseAttributes();
    }

    @Override
    public void tick() {
        super.tick();
        // Server side only; if create returns null the flag stays false and the spawn is tried
        // again on the next tick.
        if (!this.level().isClientSide && !this.riderSpawned) {
            this.spawnRider();
        }
    }

    private void spawnRider() {
        this.rider = HywEntityRegistry.MOUNTED_ARCHER_RIDER.get().create(this.level());
        if (this.rider != null) {
            if (this.riderData != null) {
                // Loaded data takes precedence, so a rider restored from a save keeps its own gear
                // rather than being equipped afresh from the horse's level.
                this.rider.readAdditionalSaveData(this.riderData);
            } else {
                this.rider.setEquipment(this.getEquipmentLevel()); // Pass level to rider setup
            }
            this.rider.setOwnerUUID(this.getOwnerUUID());
            this.rider.setPos(this.getX(), this.getY(), this.getZ());
            // force=true mounts the rider even where normal riding checks would refuse.
            this.rider.startRiding(this, true);
            this.level().addFreshEntity(this.rider);
            // The flag is set only after the rider is in the level, so a failed create leaves it
            // false.
            this.riderSpawned = true;
        }
    }

    /**
     * Data is only refreshed while a living rider exists; a dead or removed rider clears it.
     * Without a rider reference the last saved or loaded data is kept.
     */
    private void saveRiderData() {
        if (this.rider != null) {
            if (this.rider.isAlive()) {
                this.riderData = new CompoundTag();
                this.rider.addAdditionalSaveData(this.riderData);
            } else {
                this.riderData = null;
            }
        }
    }

    private void loadRiderData(CompoundTag compound) {
        if (compound.contains("RiderData")) {
            this.riderData = compound.getCompound("RiderData");
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("RiderSpawned", this.riderSpawned);
        // Runs after the flag is written and before the RiderData key is added, so the tag holds
        // the rider's state at save time.
        saveRiderData();
        if (this.riderData != null) {
            compound.put("RiderData", this.riderData);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.riderSpawned = compound.getBoolean("RiderSpawned");
        loadRiderData(compound);
    }

    @Override
    public Item getScrollType() {
        // Equipment levels 1 to 4 map to the four archer scrolls, e.g. level 3 gives
        // SCROLL_MOUNTED_ARCHER_2.
        return switch (this.getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_1.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_2.get();
            case 4 -> HywItemRegistry.SCROLL_MOUNTED_ARCHER_3.get();
            default -> null; // Handle level 0 or invalid level
        };
    }

    @NotNull
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only allow if player controls this unit OR is in creative mode
        if (!this.level().isClientSide && player.isShiftKeyDown() && (ServerRelationHelper.hasControlOver(player, this) || player.isCreative())) {
            // Clearing the flag makes tick() spawn a new rider on the next server tick.
            this.riderSpawned = false;
            if (this.getFirstPassenger() != null) {
                this.getFirstPassenger().discard();
            }
        }
        // Reached on every call, so a normal horse interaction still follows the reset.
        return super.mobInteract(player, hand);
    }

    @Override
    public void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Server side only, so the target is cleared on the authoritative rider.
        if (!this.level().isClientSide() && passenger instanceof BaseCombatEntity) {
            // Clear the dismounted rider's target
            ((BaseCombatEntity) passenger).setHywTarget(null);
        }
    }

    @Override
    protected String getEquipmentJsonPath() {
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        // With a configured file name of "default.json" this gives
        // "hundred_years_war:hyw/npc/hyw_horse/default.json".
        return "hundred_years_war:hyw/npc/hyw_horse/" + equipmentFile;
    }
}
