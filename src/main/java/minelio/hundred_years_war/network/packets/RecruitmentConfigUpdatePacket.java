/*
 * Sends a player's chosen recruitment category, unit type and level to the server. The handler
 * asks the recruitment config manager whether the player may recruit that combination. If so, it
 * builds a new selection from the three values and stores it for the player; if not, nothing is
 * stored. In both cases a line with the player's name and the three values is printed to standard
 * output.
 */
package minelio.hundred_years_war.network.packets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.recruitment.PlayerRecruitmentData;
import minelio.hundred_years_war.recruitment.RecruitmentConfigManager;

public class RecruitmentConfigUpdatePacket {
    
    public static final class_2960 ID = new class_2960("hundred_years_war", "recruitment_config_update");
    
    private final String categoryId;
    private final String unitTypeId;
    private final int level;
    
    public RecruitmentConfigUpdatePacket(String categoryId, String unitTypeId, int level) {
        this.categoryId = categoryId;
        this.unitTypeId = unitTypeId;
        this.level = level;
    }
    
    public void encode(class_2540 buf) {
        buf.method_10814(categoryId);
        buf.method_10814(unitTypeId);
        buf.writeInt(level);
    }
    
    public static RecruitmentConfigUpdatePacket decode(class_2540 buf) {
        // The two strings and the int are read in the order encode writes them.
        String categoryId = buf.method_19772();
        String unitTypeId = buf.method_19772();
        int level = buf.readInt();
        return new RecruitmentConfigUpdatePacket(categoryId, unitTypeId, level);
    }
    
    public static void handle(class_3222 player, RecruitmentConfigUpdatePacket packet) {
        // All three values come straight from the client, and this check is the only condition
        // that must pass before they are stored as the player's selection.
        if (RecruitmentConfigManager.canPlayerRecruit(player, packet.categoryId, packet.unitTypeId, packet.level)) {
            PlayerRecruitmentData.RecruitmentSelection selection = new PlayerRecruitmentData.RecruitmentSelection();
            selection.setCategoryId(packet.categoryId);
            selection.setUnitTypeId(packet.unitTypeId);
            selection.setLevel(packet.level);
            PlayerRecruitmentData.setPlayerSelection(player, selection);
            
            System.out.println("玩家 " + player.method_5477().getString() + " 更新招募配置为: " + 
                packet.categoryId + "/" + packet.unitTypeId + "/" + packet.level);
        } else {
            System.out.println("玩家 " + player.method_5477().getString() + " 尝试选择无效的招募配置: " + 
                packet.categoryId + "/" + packet.unitTypeId + "/" + packet.level);
        }
    }
    
    public String getCategoryId() {
        return categoryId;
    }
    
    public String getUnitTypeId() {
        return unitTypeId;
    }
    
    public int getLevel() {
        return level;
    }
}
