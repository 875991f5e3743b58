/*
 * Tells the server that a player has entered or left free camera. The handler records the new
 * state for the player first. Only when the server config enables player puppets does it also
 * create a puppet on entry or remove it on exit; with puppets disabled, only the recorded state
 * changes.
 */
package minelio.hundred_years_war.network.packets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.utils.FreecamStateManager;
import minelio.hundred_years_war.utils.PuppetManager;

/**
 * 自由相机切换数据包，用于同步玩家自由相机状态变化
 * 控制玩家/指挥官模式与自由相机模式间的切换
 */
public class FreecamTogglePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "freecam_toggle_packet");
    private final boolean isEnabled;
    
    /**
     * 创建自由相机切换数据包
     * 
     * @param isEnabled 自由相机启用状态：true=进入自由相机模式，false=返回玩家/指挥官模式
     */
    public FreecamTogglePacket(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
    
    /**
     * 从网络缓冲区解码构造数据包
     * 
     * @param buf 包含序列化数据的缓冲区
     */
    public FreecamTogglePacket(class_2540 buf) {
        // The single boolean is the whole payload, matching encode.
        this.isEnabled = buf.readBoolean();
    }
    
    /**
     * 将数据包内容编码到网络缓冲区
     * 
     * @param buf 用于写入数据的缓冲区
     */
    public void encode(class_2540 buf) {
        buf.writeBoolean(isEnabled);
    }
    
    /**
     * 静态工厂方法：从缓冲区解码数据包
     * 
     * @param buf 包含序列化数据的缓冲区
     * @return 解码得到的数据包实例
     */
    public static FreecamTogglePacket decode(class_2540 buf) {
        return new FreecamTogglePacket(buf);
    }
    
    /**
     * 处理接收到的自由相机切换数据包
     * 在服务器端验证玩家状态后更新自由相机相关状态并创建/移除傀儡
     * 
     * @param player 发送数据包的玩家，可能为null
     * @param packet 接收到的数据包
     */
    public static void handle(class_3222 player, FreecamTogglePacket packet) {
        // 验证玩家不为空且处于服务器端
        if (player == null || player.method_37908().field_9236) {
            // Nothing is recorded for a null player or one whose world is flagged as client side.
            return;
        }
        
        // 更新玩家自由相机状态
        FreecamStateManager.setPlayerFreecamState(player, packet.isEnabled);
        
        // 根据配置和状态决定创建或移除傀儡
        if (ServerModConfig.INSTANCE.isEnablePlayerPuppets()) {
            // This branch only chooses between create and remove; the freecam state above is set
            // the same way whether puppets are enabled or not.
            if (packet.isEnabled) {
                // 进入自由相机：创建傀儡
                PuppetManager.createPuppetForPlayer(player);
            } else {
                // 退出自由相机：移除傀儡
                PuppetManager.removePuppetForPlayer(player);
            }
        }
    }
    
    /**
     * 获取自由相机启用状态
     * 
     * @return true表示进入自由相机模式，false表示返回玩家/指挥官模式
     */
    public boolean isEnabled() {
        return isEnabled;
    }
}
