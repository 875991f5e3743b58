/*
 * Adds a player name to RelationData and serializes the UUID and name under the keys "UUID" and
 * "PlayerName".
 */
package minelio.hundred_years_war.utils;

import java.util.UUID;

import net.minecraft.class_2487;

/**
 * 玩家关系数据类
 * 存储玩家UUID和玩家名称
 */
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
    public class_2487 saveToNbt() {
        class_2487 tag = new class_2487();
        tag.method_10582("UUID", uuid.toString());
        tag.method_10582("PlayerName", playerName);
        return tag;
    }
    
    @Override
    public void loadFromNbt(class_2487 tag) {
        // Only the name is read back; the UUID in the tag is ignored and the object keeps the uuid
        // it was constructed with.
        this.playerName = tag.method_10558("PlayerName");
    }
}
