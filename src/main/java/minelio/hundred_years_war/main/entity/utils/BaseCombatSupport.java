package minelio.hundred_years_war.main.entity.utils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Shared contract for combat units; asLivingEntity gives the entity itself so default methods
 * elsewhere can reach living-entity behaviour.
 */
public interface BaseCombatSupport {
    void setEquipment(int level);
    int getEquipmentLevel();
    void setEquipmentLevel(int level);
    void setOwnerUUID(UUID uuid);
    UUID getOwnerUUID();
    void setHomePosition(BlockPos pos);
    BlockPos getHomePosition();
    Item getScrollType();
    void addAdditionalSaveData(CompoundTag nbt);
    void readAdditionalSaveData(CompoundTag nbt);
    LivingEntity asLivingEntity();

    /** The unit's own id (every implementer is an entity). */
    UUID getUUID();

    /**
     * Whether the unit draws daily supply; the supply system skips units that do not.
     */
    boolean requiresSupply();

    void setRequiresSupply(boolean requires);

    /**
     * Supply the unit uses per day while it requires supply.
     */
    double getDailySupplyConsumption();

    /**
     * The spacing kept to other units; about the entity's own width.
     */
    default double getDesiredDistance() {
        return Math.max(1.0, asLivingEntity().getBbWidth() + 0.4);
    }

    /**
     * An equipment tier this unit type supports: the tier itself when supported, else the
     * lowest supported one (see UnitTierRegistry).
     */
    default int normalizeTier(int tier) {
        return UnitTierRegistry.normalizeTier(asLivingEntity().getType(), tier);
    }
}
