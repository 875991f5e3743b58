/*
 * Carries a client's request for recruitable unit data and answers it on the server. A request
 * holds an optional category id, and encode and decode mirror each other around a presence flag.
 * handle turns the request into one RecruitmentDataResponsePacket per category. Each is filled
 * from RecruitmentConfigManager.getAvailableUnitTypes for the requesting player and sent back to
 * that player alone.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.recruitment.RecruitmentCategory;
import minelio.hundred_years_war.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.recruitment.data.RecruitmentConfig;

public class RecruitmentDataRequestPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "recruitment_data_request");
    
    // 可选参数 - 如果为null则请求所有类别
    private final String categoryId;
    
    public RecruitmentDataRequestPacket(String categoryId) {
        this.categoryId = categoryId;
    }
    
    // 无参构造函数
    public RecruitmentDataRequestPacket() {
        this.categoryId = null;
    }
    
    // 编码到网络包
    public void encode(class_2540 buf) {
        // The flag comes first so decode knows whether an id follows. A null id is sent as the
        // flag alone, false with no further bytes, and decodes back to a null id.
        buf.writeBoolean(categoryId != null);
        if (categoryId != null) {
            buf.method_10814(categoryId);
        }
    }
    
    // 从网络包解码
    public static RecruitmentDataRequestPacket decode(class_2540 buf) {
        boolean hasCategory = buf.readBoolean();
        // The id is read only when the flag was true, and the read order must match encode exactly
        // or the buffer would be misread.
        if (hasCategory) {
            String categoryId = buf.method_19772();
            return new RecruitmentDataRequestPacket(categoryId);
        } else {
            return new RecruitmentDataRequestPacket();
        }
    }
    
    // 处理接收的网络包（服务器端）
    public static void handle(class_3222 player, RecruitmentDataRequestPacket packet) {
        if (packet.categoryId != null) {
            // 请求特定类别的兵种
            RecruitmentCategory category = RecruitmentCategory.fromId(packet.categoryId);
            List<RecruitmentConfig.UnitTypeConfig> unitTypes;
            
            // An unknown id still gets a response: the requested id is echoed back with an empty
            // list, so the client receives a reply with zero unit types rather than no reply. The
            // miss is logged to stderr.
            if (category != null) {
                unitTypes = RecruitmentConfigManager.getAvailableUnitTypes(player, category);
            } else {
                unitTypes = new ArrayList<>();
                System.err.println("未找到招募类别: " + packet.categoryId);
            }
            
            // 创建响应包并发送
            RecruitmentDataResponsePacket response = new RecruitmentDataResponsePacket(packet.categoryId, unitTypes);
            // Each response is encoded into its own fresh buffer and sent only to the requesting
            // player.
            class_2540 buf = PacketByteBufs.create();
            response.encode(buf);
            ServerPlayNetworking.send(player, RecruitmentDataResponsePacket.ID, buf);
            
            System.out.println("向玩家 " + player.method_5477().getString() + " 发送招募数据，类别: " + packet.categoryId + "，兵种数量: " + unitTypes.size());
        } else {
            // 请求所有类别的兵种
            for (RecruitmentCategory category : RecruitmentConfigManager.getAllCategories()) {
                // With no id, every category from getAllCategories gets its own packet, so three
                // categories mean three sends. Each is tagged with category.getId() so the client
                // can tell them apart.
                List<RecruitmentConfig.UnitTypeConfig> unitTypes = RecruitmentConfigManager.getAvailableUnitTypes(player, category);
                
                // 创建响应包并发送
                RecruitmentDataResponsePacket response = new RecruitmentDataResponsePacket(category.getId(), unitTypes);
                class_2540 buf = PacketByteBufs.create();
                response.encode(buf);
                ServerPlayNetworking.send(player, RecruitmentDataResponsePacket.ID, buf);
                
                System.out.println("向玩家 " + player.method_5477().getString() + " 发送招募数据，类别: " + category.getId() + "，兵种数量: " + unitTypes.size());
            }
        }
    }
    
    /**
     * 获取请求的类别ID
     * @return 类别ID，null表示请求所有类别
     */
    public String getCategoryId() {
        return categoryId;
    }
}
