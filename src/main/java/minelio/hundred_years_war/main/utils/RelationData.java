/*
 * Base for UUID-keyed relation records; subclasses define how their state is written to and read
 * back from an NBT compound.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public abstract class RelationData {

    protected UUID uuid;

    public RelationData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public abstract CompoundTag saveToNbt();

    public abstract void loadFromNbt(CompoundTag nbt);

}
