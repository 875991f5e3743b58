/*
 * Relays a named squad command plus a queue flag to the server, where handle applies it to every
 * entity in the sender's selection. Only "hold" and "cancel" are acted on; any other string is
 * ignored.
 */
package minelio.hundred_years_war.network.packets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.goals.HoldGoal;
import minelio.hundred_years_war.selection.SelectionSystem;

public class CommandPacket {
        public static final class_2960 ID = new class_2960("hundred_years_war",
                "command_packet");

    private final String command;
    private final boolean queueMode;

    // 构造函数
    public CommandPacket(String command, boolean queueMode) {
        this.command = command;
        this.queueMode = queueMode;
    }

    // 从 PacketByteBuf 解码
    public CommandPacket(class_2540 buf) {
        // method_19772 reads back the string that encode writes with method_10814, then the
        // boolean, in that order.
        this.command = buf.method_19772();
        this.queueMode = buf.readBoolean();
    }

    // 编码数据到 PacketByteBuf
    public void encode(class_2540 buf) {
        buf.method_10814(this.command);
        buf.writeBoolean(this.queueMode);
    }

    // 静态解码方法，用于数据包注册
    public static CommandPacket decode(class_2540 buf) {
        return new CommandPacket(buf);
    }

    // 直接处理的方法
    public static void handle(class_3222 player, CommandPacket packet) {
        if (packet.command.equals("hold")) {
            SelectionSystem.getSelection(player).getEntities().forEach(entity -> {
                // 如果不是队列，就清空指令目标并设置Home位置
                if (!packet.queueMode) {
                    entity.clearCommandedGoals();
                    entity.setHomePosition(entity.method_24515());
                }
                // Added in both modes, with 1 as the first argument.
                entity.addCustomGoal(1, new HoldGoal(entity));
            });
        }
        if (packet.command.equals("cancel")) {
            // cancel ignores queueMode: it always clears commanded goals, resets home to the
            // entity's method_24515 value and adds no new goal.
            SelectionSystem.getSelection(player).getEntities().forEach(entity -> {
                entity.clearCommandedGoals();
                entity.setHomePosition(entity.method_24515());
            });
        }
    }


}
