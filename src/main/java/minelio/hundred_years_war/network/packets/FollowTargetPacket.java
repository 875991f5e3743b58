/*
 * Sends a follow order from client to server. The handler looks the target UUID up in the player's
 * world and, only if it is a living entity, sets it as the follow target of every unit in the
 * player's current selection. Without queue mode, each unit's commanded goals are cleared before
 * the follow target is set; with queue mode they are kept.
 */
package minelio.hundred_years_war.network.packets;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import minelio.hundred_years_war.mixins.EntityAccessor;
import minelio.hundred_years_war.selection.SelectionSystem;

/**
 * 跟随实体数据包，用于让选中的单位跟随指定目标实体
 */
public class FollowTargetPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "follow_target_packet");
    
    private final UUID targetUUID;  // 跟随目标实体UUID
    private final boolean queueMode; // 队列模式：true=添加到队列而非清除现有行为
    
    /**
     * 创建跟随实体数据包
     * 
     * @param targetUUID 跟随目标实体UUID
     * @param queueMode 队列模式标志
     */
    public FollowTargetPacket(UUID targetUUID, boolean queueMode) {
        this.targetUUID = targetUUID;
        this.queueMode = queueMode;
    }
    
    /**
     * 从网络缓冲区解码构造数据包
     * 
     * @param buf 包含序列化数据的缓冲区
     */
    public FollowTargetPacket(class_2540 buf) {
        // Read in the same order encode writes: the UUID, then the queue flag.
        this.targetUUID = buf.method_10790();
        this.queueMode = buf.readBoolean();
    }
    
    /**
     * 将数据包内容编码到网络缓冲区
     * 
     * @param buf 用于写入数据的缓冲区
     */
    public void encode(class_2540 buf) {
        buf.method_10797(targetUUID);
        buf.writeBoolean(queueMode);
    }
    
    /**
     * 静态工厂方法：从缓冲区解码数据包
     * 
     * @param buf 包含序列化数据的缓冲区
     * @return 解码得到的数据包实例
     */
    public static FollowTargetPacket decode(class_2540 buf) {
        return new FollowTargetPacket(buf);
    }
    
    /**
     * 处理接收到的跟随实体数据包
     * 
     * @param player 发送数据包的玩家
     * @param packet 接收到的数据包
     */
    public static void handle(class_3222 player, FollowTargetPacket packet) {
        // 获取服务器世界和目标实体
        class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();
        // Null when no entity with that UUID is loaded in this world. The instanceof check then
        // fails and no unit is cleared or changed.
        class_1297 targetEntity = world.method_14190(packet.targetUUID);
        
        // 确保目标实体存在且为生物实体
        if (targetEntity instanceof class_1309) {
            // 获取玩家当前选择的所有实体
            SelectionSystem.getSelection(player).getEntities().forEach(entity -> {
                // 非队列模式：清除实体之前的所有指令
                if (!packet.queueMode) {
                    entity.clearCommandedGoals();
                }
                
                // 再次验证目标实体类型并设置跟随目标
                if (targetEntity instanceof class_1309 livingTarget) {
                    // The repeated type test only binds the living-typed variable; it always
                    // passes here because the outer check has already passed.
                    entity.setFollowTarget(livingTarget);
                }
            });
        }
    }
}
