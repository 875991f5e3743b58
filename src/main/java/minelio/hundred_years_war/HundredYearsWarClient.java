/*
 * Sets up the client side at mod load: client commands and config, freecam key bindings and hot
 * keys, entity and block-entity renderers, client packet receivers and build mode. Per-tick work
 * hangs off ClientTickEvents. Freecam hooks both the start and the end of each tick, while the
 * structure-core render cache, the command staff and the command wheel each run at tick end. Siege
 * model caches are cleared when the client stops and also on any tick where field_1687 and
 * field_1724 are both null.
 */
package minelio.hundred_years_war;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import minelio.hundred_years_war.blocks.ModBlockEntities;
import minelio.hundred_years_war.commands.ClientCommands;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.ClientModConfig;
import minelio.hundred_years_war.freecam.config.ModBindings;
import minelio.hundred_years_war.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.item.CommandStaffHandler;
import minelio.hundred_years_war.models.siege.BombardCartModel;
import minelio.hundred_years_war.models.siege.CannonModel;
import minelio.hundred_years_war.models.siege.CulverinModel;
import minelio.hundred_years_war.models.siege.GreatBombardCartModel;
import minelio.hundred_years_war.models.siege.MangonelsCartModel;
import minelio.hundred_years_war.models.siege.RibauldequinModel;
import minelio.hundred_years_war.models.siege.SpringaldModel;
import minelio.hundred_years_war.models.siege.TrebuchetsCartModel;
import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.registry.HywEntityRenderRegistry;
import minelio.hundred_years_war.renderer.blockentity.BaseStructureCoreRenderer;
import minelio.hundred_years_war.structure.BuildModeHandler;
import minelio.hundred_years_war.structure.BuildModeRenderer;

/**
 * Marked client-only, so this entry point is meant to be loaded only in the client environment.
 */
@Environment(EnvType.CLIENT)
public class HundredYearsWarClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // 客户端命令注册
        CommandRegistrationCallback.EVENT.register((dispatcher, environment, registrationEnvironment) ->
                ClientCommands.register(dispatcher));

        // 客户端配置初始化
        ClientModConfig.init();

        // Freecam
        ModBindings.forEach(KeyBindingHelper::registerKeyBinding);
        HotKeyManager.getInstance().register();

        // Freecam is hooked at both ends of every client tick: preTick at the start and postTick
        // at the end.
        ClientTickEvents.START_CLIENT_TICK.register(Freecam::preTick);
        ClientTickEvents.END_CLIENT_TICK.register(Freecam::postTick);

        // 注册实体渲染器
        HywEntityRenderRegistry.registerAll();

        // 注册客户端包处理器
        ClientPacketHandler.registerClientPackets();

        // 初始化建造模式处理器与渲染器
        BuildModeHandler.initialize();

        BuildModeRenderer.initialize();

        // 注册基本结构核心方块实体渲染器
        BlockEntityRendererRegistry.register(ModBlockEntities.BASE_STRUCTURE_CORE, 
            BaseStructureCoreRenderer::new);
        
        // 注册客户端tick事件，用于清理已渲染的实体缓存
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The rendered-entity set is emptied at the end of every tick, so anything recorded in
            // it lasts at most until the current tick ends.
            BaseStructureCoreRenderer.clearRenderedEntities();
        });

        // 注册命令棍客户端tick处理
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CommandStaffHandler.getInstance().clientTick();
        });
        
        // 初始化命令轮处理器
        CommandWheelHandler.init();
        
        // 注册命令轮Tick事件
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CommandWheelHandler.getInstance().tick();
        });

        // 注册客户端停止事件以清理攻城模型缓存
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            clearSiegeModelsCache();
        });

        // 每tick检测断开连接并清理攻城模型缓存
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // 检查是否已断开连接
            if (client.field_1687 == null && client.field_1724 == null) {
                clearSiegeModelsCache();
            }
        });
    }

    /**
     * 清理所有攻城模型中的未使用实体引用
     * 在客户端断开连接或停止时调用
     */
    private void clearSiegeModelsCache() {
        // 清理风琴炮模型缓存
        RibauldequinModel.clearUnusedEntities();
        
        // 清理攻城炮模型缓存
        CulverinModel.clearUnusedEntities();

        // Each siege model class keeps its own cache, so each one is cleared by a separate call,
        // and a new siege model needs its own call here to be cleared.
        CannonModel.clearUnusedEntities();
        
        // 清理投石车模型缓存
        MangonelsCartModel.clearUnusedEntities();

        // 清理配重投石机车模型缓存
        TrebuchetsCartModel.clearUnusedEntities();

        BombardCartModel.clearUnusedEntities();

        GreatBombardCartModel.clearUnusedEntities();

        SpringaldModel.clearUnusedEntities();
    }
}
