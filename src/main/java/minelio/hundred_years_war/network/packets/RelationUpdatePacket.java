/*
 * Carries a batch of relation changes from a client and applies them on the server. Each change
 * maps a target UUID to a RelationType sent as the enum's ordinal. decode bounds the entry count
 * and drops unknown ordinals. handleUpdate sets each relation from the sending player and spreads
 * a team target's relation to every team member. It then answers with a fresh relation overview
 * through RelationRequestPacket.handle.
 */
package minelio.hundred_years_war.network.packets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

public class RelationUpdatePacket {
    public static final class_2960 RELATION_UPDATE_PACKET_ID = new class_2960("hundred_years_war", "relation_update_packet");
    
    /**
     * Holds one relation per target; adding the same target again replaces the earlier type.
     */
    private final Map<UUID, RelationSystem.RelationType> relationUpdates;
    
    public RelationUpdatePacket() {
        this.relationUpdates = new HashMap<>();
    }
    
    public void addRelationUpdate(UUID targetUUID, RelationSystem.RelationType relationType) {
        this.relationUpdates.put(targetUUID, relationType);
    }
    
    public void encode(class_2540 buf) {
        buf.writeInt(relationUpdates.size());
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : relationUpdates.entrySet()) {
            buf.method_10797(entry.getKey());
            // Ordinals depend on enum declaration order, so both sides need the RelationType
            // constants in the same order.
            buf.writeInt(entry.getValue().ordinal());
        }
    }
    
    public static RelationUpdatePacket decode(class_2540 buf) {
        RelationUpdatePacket packet = new RelationUpdatePacket();
        int count = buf.readInt();
        // 每条记录包含一个UUID(16字节)和一个int(4字节)
        if (count < 0 || count > buf.readableBytes() / 20) {
            throw new IllegalArgumentException("Invalid relation update count: " + count);
        }
        RelationSystem.RelationType[] types = RelationSystem.RelationType.values();
        for (int i = 0; i < count; i++) {
            UUID targetUUID = buf.method_10790();
            int ordinal = buf.readInt();
            // The UUID and int are already consumed, so skipping a bad ordinal keeps later entries
            // aligned; only that entry is dropped.
            if (ordinal < 0 || ordinal >= types.length) {
                continue;
            }
            RelationSystem.RelationType relationType = types[ordinal];
            packet.addRelationUpdate(targetUUID, relationType);
        }
        return packet;
    }
    
    public static void handleUpdate(class_3222 player, RelationUpdatePacket packet) {
        UUID playerUUID = player.method_5667();
        
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : packet.relationUpdates.entrySet()) {
            UUID targetUUID = entry.getKey();
            RelationSystem.RelationType relationType = entry.getValue();
            
            // The player's own relation to the target is set first, whether the target is a player
            // or a team.
            RelationSystem.setRelation(playerUUID, targetUUID, relationType);
            
            // 如果是队伍，更新所有成员的关系
            TeamRelationData targetTeamData = RelationSystem.getTeamRelationData(targetUUID);
            // A null result means the target has no team data, so only the direct relation is set.
            if (targetTeamData != null) {
                Set<UUID> teamMembers = targetTeamData.getAllMembers().keySet();
                for (UUID memberUUID : teamMembers) {
                    RelationSystem.setRelation(playerUUID, memberUUID, relationType);
                }
            }
        }
        
        // Replies by reusing the request handler, so the client gets the updated overview in one
        // RelationResponsePacket.
        RelationRequestPacket.handle(player);
    }
}
