/*
 * Carries a plain move order from client to server, shaped like the attack-move packet but using
 * priority 1. Without queue mode, the sending player's pathing tasks are cleared first. A block
 * hit or a miss is turned into a block position, the player's selection is refreshed, and the
 * selected units are passed to the formation manager as a formation move or a group move. Hit
 * types other than block or miss make the handler return with no order given.
 */
package minelio.hundred_years_war.network.packets;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.utils.FormationManager;
import minelio.hundred_years_war.entity.utils.PathingTaskManager;
import minelio.hundred_years_war.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.selection.SelectionSystem;

/**
 * 移动指令数据包，用于命令选中的单位移动到指定位置
 */
public class MoveCommandPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "move_command_packet");
    /**
     * Encode casts this to a block hit result, so a value of another runtime type cannot be
     * written.
     */
    private final class_239 hitResult; // 射线命中结果，包含目标位置信息
    private final boolean queueMode;   // 队列模式：true=添加到队列而非清除现有行为
    private final boolean formationMode; // 编队模式：是否启用编队移动
    private final String formationType;  // 编队类型

    /**
     * 创建移动指令数据包
     * 
     * @param hitResult 射线命中结果，用于确定目标位置
     * @param queueMode 队列模式标志
     * @param formationMode 编队模式标志
     * @param formationType 编队类型
     */
    public MoveCommandPacket(class_239 hitResult, boolean queueMode, boolean formationMode, String formationType) {
        this.hitResult = hitResult;
        this.queueMode = queueMode;
        this.formationMode = formationMode;
        this.formationType = formationType;
    }

    /**
     * 从网络缓冲区解码构造数据包
     * 
     * @param buf 包含序列化数据的缓冲区
     */
    public MoveCommandPacket(class_2540 buf) {
        // Read in the order encode writes: hit result, queue flag, formation flag, formation type
        // string.
        this.hitResult = buf.method_17814();
        this.queueMode = buf.readBoolean();
        this.formationMode = buf.readBoolean();
        this.formationType = buf.method_19772();
    }

    /**
     * 将数据包内容编码到网络缓冲区
     * 
     * @param buf 用于写入数据的缓冲区
     */
    public void encode(class_2540 buf) {
        buf.method_17813((class_3965) hitResult);
        buf.writeBoolean(queueMode);
        buf.writeBoolean(formationMode);
        buf.method_10814(formationType);
    }

    /**
     * 静态工厂方法：从缓冲区解码数据包
     * 
     * @param buf 包含序列化数据的缓冲区
     * @return 解码得到的数据包实例
     */
    public static MoveCommandPacket decode(class_2540 buf) {
        return new MoveCommandPacket(buf);
    }

    /**
     * 处理接收到的移动指令数据包
     * 
     * @param player 发送数据包的玩家
     * @param packet 接收到的数据包
     */
    public static void handle(class_3222 player, MoveCommandPacket packet) {
        // 如果不是队列模式，清除玩家现有的所有路径规划任务（从路径规划器中移除）
        if (!packet.queueMode) {
            // Only the tasks filed under the sending player's UUID are cleared, and only when the
            // order replaces rather than queues.
            PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
            PathingTaskManager manager = registry.getTaskManager(player.method_5667());
            manager.clearTasks();
        }
        
        // 获取射线命中结果
        class_239 hitResult = packet.hitResult;
        // 仅处理方块命中或未命中的结果
        if (hitResult.method_17783() == class_239.class_240.field_1332
                || hitResult.method_17783() == class_239.class_240.field_1333) {
            // The decoded value is always a block hit result, so the cast is valid for a miss as
            // well as a block hit.
            class_3965 blockHitResult = (class_3965) hitResult;
            // 确定目标位置：未命中使用命中位置，方块命中使用方块位置
            class_2338 targetPos;
            if (hitResult.method_17783() == class_239.class_240.field_1333) {
                class_243 hitLocation = blockHitResult.method_17784();
                // Casting to int truncates toward zero, so a miss at (-0.5, 64.9, 10.2) becomes
                // the position (0, 64, 10).
                targetPos = new class_2338((int)hitLocation.field_1352, (int)hitLocation.field_1351, (int)hitLocation.field_1350);
            } else { // BLOCK
                // A block hit targets the clicked block itself.
                targetPos = blockHitResult.method_17777();
            }

            // 获取玩家当前选中的所有实体
            SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
            // The refresh must come before getEntities so the list passed on is the refreshed one.
            selection.refreshEntities(); // 刷新选中实体列表以确保有效性
            
            // 处理选中的实体，使用优先级1执行移动指令
            List<BaseCombatEntity> entities = selection.getEntities();
            // Priority 1 is the plain-move value, the same one the staff packet uses for
            // TargetBlockPos.
            if (packet.formationMode) {
                // 使用编队管理器执行编队移动
                FormationManager.formMove(entities, targetPos, 1, packet.queueMode, packet.formationType);
            } else {
                // 使用普通集体移动
                FormationManager.move(entities, targetPos, 1, packet.queueMode);
            }
        }
    }
}
