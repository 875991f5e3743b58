/*
 * Carries the server's creative-mode settings to the client: whether summoned units are friendly,
 * whether all units can be controlled, and the scroll summon configuration. encode writes the two
 * booleans and then lets the config write itself, and decode reads in the same order. handle
 * queues the work and forwards the values to ClientPacketHandler only when running on the client
 * distribution.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

/**
 * 创造模式设置同步数据包
 * 用于同步服务端的创造模式设置到客户端
 */
public class CreativeSettingsSyncPacket {
    private final boolean summonFriendly;
    private final boolean controlAllUnits;
    private final ScrollSummonConfig scrollSummonConfig;

    /**
     * 构造函数
     * @param summonFriendly 单位阵营设定
     * @param controlAllUnits 是否能控制所有单位
     * @param scrollSummonConfig 战争卷轴召唤配置
     */
    public CreativeSettingsSyncPacket(boolean summonFriendly, boolean controlAllUnits, ScrollSummonConfig scrollSummonConfig) {
        this.summonFriendly = summonFriendly;
        this.controlAllUnits = controlAllUnits;
        this.scrollSummonConfig = scrollSummonConfig;
    }

    /**
     * 编码数据包
     */
    public static void encode(CreativeSettingsSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.summonFriendly);
        buf.writeBoolean(packet.controlAllUnits);
        // The config's own encoding follows the booleans, so ScrollSummonConfig.decode must read
        // exactly what this encode writes.
        packet.scrollSummonConfig.encode(buf);
    }

    /**
     * 解码数据包
     */
    public static CreativeSettingsSyncPacket decode(FriendlyByteBuf buf) {
        boolean summonFriendly = buf.readBoolean();
        boolean controlAllUnits = buf.readBoolean();
        ScrollSummonConfig config = ScrollSummonConfig.decode(buf);
        return new CreativeSettingsSyncPacket(summonFriendly, controlAllUnits, config);
    }

    /**
     * 处理数据包
     */
    public static void handle(CreativeSettingsSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        
        // 在客户端执行
        context.enqueueWork(() -> {
            // The nested supplier delays creating the runnable, and with it any reference to
            // client-only classes, until the client side is confirmed.
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> handlePacket(packet));
        });
        
        context.setPacketHandled(true);
    }
    
    /**
     * 在客户端处理创造模式设置同步数据包
     */
    private static void handlePacket(CreativeSettingsSyncPacket packet) {
        // Reached only on the client, through the dist check in handle.
        ClientPacketHandler.onCreativeSettingsSync(
                packet.isSummonFriendly(), 
                packet.isControlAllUnits(),
                packet.getScrollSummonConfig()
        );
    }

    /**
     * 获取单位阵营设定
     * @return 单位阵营设定（true为友方，false为敌方）
     */
    public boolean isSummonFriendly() {
        return summonFriendly;
    }

    /**
     * 获取是否能控制所有单位
     * @return 是否能控制所有单位
     */
    public boolean isControlAllUnits() {
        return controlAllUnits;
    }

    /**
     * 获取战争卷轴召唤配置
     * @return 战争卷轴召唤配置
     */
    public ScrollSummonConfig getScrollSummonConfig() {
        return scrollSummonConfig;
    }
}
