/*
 * Carries a list of team join applications, each holding a player name, a player UUID and an apply
 * time. The wire layout is an int count followed, for each application, by the name string, the
 * UUID and a long time. encode writes and the buffer constructor reads exactly that order, so a
 * change to one must be mirrored in the other.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * 服务端响应团队申请列表请求的数据包
 */
public class TeamApplicationsResponsePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_applications_response");
    
    private final List<Application> applications;
    
    /**
     * Immutable record of one applicant. TeamApplicationsRequestPacket fills applyTime from
     * System.currentTimeMillis, so it holds milliseconds.
     */
    public static class Application {
        private final String playerName;
        private final UUID playerUUID;
        private final long applyTime;
        
        public Application(String playerName, UUID playerUUID, long applyTime) {
            this.playerName = playerName;
            this.playerUUID = playerUUID;
            this.applyTime = applyTime;
        }
        
        public String getPlayerName() {
            return playerName;
        }
        
        public UUID getPlayerUUID() {
            return playerUUID;
        }
        
        public long getApplyTime() {
            return applyTime;
        }
    }
    
    public TeamApplicationsResponsePacket(List<Application> applications) {
        this.applications = applications;
    }
    
    public TeamApplicationsResponsePacket(class_2540 buf) {
        int size = buf.readInt();
        // The list is presized to the received count; a negative count makes the ArrayList
        // constructor throw here.
        this.applications = new ArrayList<>(size);
        
        for (int i = 0; i < size; i++) {
            String playerName = buf.method_19772();
            UUID playerUUID = buf.method_10790();
            long applyTime = buf.readLong();
            
            this.applications.add(new Application(playerName, playerUUID, applyTime));
        }
    }
    
    public void encode(class_2540 buf) {
        buf.writeInt(applications.size());
        
        for (Application app : applications) {
            buf.method_10814(app.getPlayerName());
            buf.method_10797(app.getPlayerUUID());
            buf.writeLong(app.getApplyTime());
        }
    }
    
    public static TeamApplicationsResponsePacket decode(class_2540 buf) {
        return new TeamApplicationsResponsePacket(buf);
    }
    
    public List<Application> getApplications() {
        return applications;
    }
}
