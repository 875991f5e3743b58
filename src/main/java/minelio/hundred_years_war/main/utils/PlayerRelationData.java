/*
 * Relation entry for a player that adds a stored name to the UUID held by RelationData and writes
 * both to NBT.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class PlayerRelationData extends RelationData {
    private String playerName;

    public PlayerRelationData(UUID uuid, String playerName) {
        super(uuid);
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    @Override
    public CompoundTag saveToNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putString("UUID", uuid.toString());
        tag.putString("PlayerName", playerName);
        return tag;
    }

    @Override
    public void loadFromNbt(CompoundTag tag) {
        // Only the name is read back, so the UUID stays the one passed to the constructor. A
        // missing PlayerName tag yields an empty string.
        this.playerName = tag.getString("PlayerName");
    }
}
