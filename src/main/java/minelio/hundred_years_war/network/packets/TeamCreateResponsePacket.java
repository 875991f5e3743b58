/*
 * Carries the result of a team creation request: a success flag, a message key string and the team
 * UUID. encode writes them in that order and the buffer constructor reads them in that order.
 */
package minelio.hundred_years_war.network.packets;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * 服务端响应团队创建请求的数据包
 */
public class TeamCreateResponsePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_create_response");
    
    private final boolean success;
    private final String message;
    private final UUID teamUUID;
    
    public TeamCreateResponsePacket(boolean success, String message, UUID teamUUID) {
        this.success = success;
        this.message = message;
        // A null UUID is replaced with new UUID(0, 0), so the field is never null and encode
        // always has a UUID to write, as with the failure responses that pass null.
        this.teamUUID = teamUUID != null ? teamUUID : new UUID(0, 0);
    }
    
    public TeamCreateResponsePacket(class_2540 buf) {
        this.success = buf.readBoolean();
        this.message = buf.method_19772();
        this.teamUUID = buf.method_10790();
    }
    
    public void encode(class_2540 buf) {
        buf.writeBoolean(success);
        buf.method_10814(message);
        buf.method_10797(teamUUID);
    }
    
    public static TeamCreateResponsePacket decode(class_2540 buf) {
        return new TeamCreateResponsePacket(buf);
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getMessage() {
        return message;
    }
    
    public UUID getTeamUUID() {
        return teamUUID;
    }
}
