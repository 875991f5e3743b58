/*
 * Client request for recruitment unit lists, which the server answers with one
 * RecruitmentDataResponsePacket per category. A request may name one category or leave the id null
 * to ask for all of them, and encode marks which case applies with a presence boolean.
 * handlePacket first checks the server recruit-system setting. It then gets the unit types
 * available to that player from RecruitmentConfigManager, sends each response to the sender and
 * logs every send to standard output.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.recruitment.RecruitmentCategory;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

/**
 * 招募数据请求包
 * 用于从服务器请求招募数据
 */
public class RecruitmentDataRequestPacket {

    /**
     * Null means every category, which is why encode writes a presence flag before the optional
     * string.
     */
    private final String categoryId; // 可选：如果为null则获取所有类别
    
    public RecruitmentDataRequestPacket(String categoryId) {
        this.categoryId = categoryId;
    }
    
    public RecruitmentDataRequestPacket() {
        this.categoryId = null; // 请求所有类别
    }
    
    public static void encode(RecruitmentDataRequestPacket packet, FriendlyByteBuf buffer) {
        // 写入是否有指定类别
        buffer.writeBoolean(packet.categoryId != null);
        // Null is never written as a string; only the false flag marks its absence.
        if (packet.categoryId != null) {
            buffer.writeUtf(packet.categoryId);
        }
    }
    
    public static RecruitmentDataRequestPacket decode(FriendlyByteBuf buffer) {
        boolean hasCategory = buffer.readBoolean();
        // A true flag followed by a string rebuilds a single-category request, and a lone false
        // rebuilds the all-categories request.
        if (hasCategory) {
            String categoryId = buffer.readUtf();
            return new RecruitmentDataRequestPacket(categoryId);
        } else {
            return new RecruitmentDataRequestPacket();
        }
    }
    
    public static void handlePacket(ServerPlayer player, RecruitmentDataRequestPacket packet) {
        // With recruiting disabled, the player gets OpenRecruitmentPacket instead of any data
        // response.
        if (!ServerModConfig.INSTANCE.isEnableRecruitSystem()) {
            OpenRecruitmentPacket.send(player);
            return;
        }
        if (packet.categoryId != null) {
            // 请求特定类别的数据
            RecruitmentCategory category = RecruitmentCategory.fromId(packet.categoryId);
            List<RecruitmentConfig.UnitTypeConfig> unitTypes;
            
            if (category != null) {
                // 获取该类别可用的兵种配置
                unitTypes = RecruitmentConfigManager.getAvailableUnitTypes(player, category);
            } else {
                // An unknown id still gets a response, with an empty list under the requested id,
                // plus an error line on standard error.
                unitTypes = new ArrayList<>();
                System.err.println("未找到招募类别: " + packet.categoryId);
            }
            
            // The response repeats the id exactly as the client sent it.
            RecruitmentDataResponsePacket response = new RecruitmentDataResponsePacket(packet.categoryId, unitTypes);
            ServerPacketHandler.sendToPlayer(response, player);
            
            System.out.println("向玩家 " + player.getName().getString() + " 发送招募数据，类别: " + 
                             packet.categoryId + "，兵种数量: " + unitTypes.size());
        } else {
            // 请求所有类别的数据
            for (RecruitmentCategory category : RecruitmentConfigManager.getAllCategories()) {
                // The player is passed in, so the list can depend on who asked.
                List<RecruitmentConfig.UnitTypeConfig> unitTypes = RecruitmentConfigManager.getAvailableUnitTypes(player, category);
                
                RecruitmentDataResponsePacket response = new RecruitmentDataResponsePacket(category.getId(), unitTypes);
                ServerPacketHandler.sendToPlayer(response, player);
                
                System.out.println("向玩家 " + player.getName().getString() + " 发送招募数据，类别: " + 
                                 category.getId() + "，兵种数量: " + unitTypes.size());
            }
        }
    }

    public static void handle(RecruitmentDataRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Requests with no sending player are dropped without a response.
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
    
    // Getter方法
    public String getCategoryId() {
        return categoryId;
    }
}
