/*
 * Adds a patrol point to every unit in the sending player's selection. The client's block hit
 * result is reduced to its block position. Without queue mode, each unit's commanded goals are
 * cleared before the point is added to its patrol list.
 */
package minelio.hundred_years_war.network.packets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

import minelio.hundred_years_war.selection.SelectionSystem;

/**
 * 巡逻点数据包，用于向选中的单位添加巡逻点指令
 */
public class PatrolPointPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "patrol_point_packet");
    private final class_3965 hitResult; // 射线命中结果，包含巡逻点位置信息
    private final boolean queueMode;       // 队列模式：true=添加到队列而非清除现有行为

    /**
     * 创建巡逻点数据包
     * 
     * @param hitResult 射线命中结果，用于确定巡逻点位置
     * @param queueMode 队列模式标志
     */
    public PatrolPointPacket(class_3965 hitResult, boolean queueMode) {
        this.hitResult = hitResult;
        this.queueMode = queueMode;
    }
    
    /**
     * 从网络缓冲区解码构造数据包
     * 
     * @param buf 包含序列化数据的缓冲区
     */
    public PatrolPointPacket(class_2540 buf) {
        // Read in the order encode writes: block hit result, then queue flag.
        this.hitResult = buf.method_17814();
        this.queueMode = buf.readBoolean();
    }
    
    /**
     * 将数据包内容编码到网络缓冲区
     * 
     * @param buf 用于写入数据的缓冲区
     */
    public void encode(class_2540 buf) {
        buf.method_17813(hitResult);
        buf.writeBoolean(queueMode);
    }
    
    /**
     * 静态工厂方法：从缓冲区解码数据包
     * 
     * @param buf 包含序列化数据的缓冲区
     * @return 解码得到的数据包实例
     */
    public static PatrolPointPacket decode(class_2540 buf) {
        return new PatrolPointPacket(buf);
    }
    
    /**
     * 处理接收到的巡逻点数据包
     * 
     * @param player 发送数据包的玩家
     * @param packet 接收到的数据包
     */
    public static void handle(class_3222 player, PatrolPointPacket packet) {
        SelectionSystem.getSelection(player).getEntities().forEach(entity -> {
            if (!packet.queueMode) {
                entity.clearCommandedGoals();
            }
            // Added with no duplicate check, so clicking the same block twice stores it twice. A
            // miss result still supplies its stored block position.
            entity.getPatrolPoints().add(packet.hitResult.method_17777());
        });
    }
}
