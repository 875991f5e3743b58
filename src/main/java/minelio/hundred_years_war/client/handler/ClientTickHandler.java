/*
 * Runs the mod's per-tick client work. Freecam steps both before and after the tick; after the
 * tick come the command staff, command wheel and selection, then three hotkeys. Then come the
 * workstation renderer records, the skin and spoiler managers, and, while no world is loaded, the
 * siege model caches. The transport key sends one packet per press, naming the hand holding a
 * transport order. The building tool key, read here too, opens the scroll summon config screen
 * when a creative player holding a scroll presses it. The relation key flips the creative summon
 * side.
 */
package minelio.hundred_years_war.client.handler;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.client.models.siege.BombardCartModel;
import minelio.hundred_years_war.client.models.siege.CannonModel;
import minelio.hundred_years_war.client.models.siege.CulverinModel;
import minelio.hundred_years_war.client.models.siege.GreatBombardCartModel;
import minelio.hundred_years_war.client.models.siege.MangonelsCartModel;
import minelio.hundred_years_war.client.models.siege.RibauldequinModel;
import minelio.hundred_years_war.client.models.siege.SpringaldModel;
import minelio.hundred_years_war.client.models.siege.TrebuchetsCartModel;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.skin.EntitySkinPackAssignmentClientManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinSyncClientManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinTextureManager;
import minelio.hundred_years_war.client.renderer.blockentity.BaseStructureCoreRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.BreedingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.FarmingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.FishingWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.LumberWorkstationRenderer;
import minelio.hundred_years_war.client.renderer.blockentity.MiningWorkstationRenderer;
import minelio.hundred_years_war.client.screen.ScrollSummonConfigScreen;
import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;
import minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
public final class ClientTickHandler {

    /**
     * Whether the building tool key was down on the previous tick; comparing it with the current
     * state turns a held key into a single press.
     */
    private static boolean scrollSummonConfigKeyWasDown;

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Freecam is stepped in both Pre and Post, so its work brackets the vanilla tick.
        Freecam.preTick(mc);
    }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Freecam.postTick(mc);
        CommandStaffHandler.getInstance().clientTick();
        CommandWheelHandler.getInstance().tick();
        SelectionHandler.getInstance().normalizeMountedVehicleSelection();

        // 处理运输动作键
        handleTransportActionKey(mc);

        // These two handlers sit after the transport key and before the renderer and skin cleanup
        // in each post tick.
        handleScrollSummonConfigKey(mc);
        handleSummonRelationToggleKey(mc);

        // 清理工作站渲染器的实体记录
        clearWorkstationRenderers();
        EntitySkinTextureManager.tick(mc);
        EntitySkinSyncClientManager.tick(mc);
        EntitySkinPackAssignmentClientManager.tick(mc);
        EntitySkinPermissionClientManager.tick(mc);
        ClientSpoilerUnlocks.tick(mc);

        // 清理未使用的围攻模型实体缓存
        if (mc.player == null && mc.level == null) {
            // This runs on every tick while neither a player nor a level exists, for example on
            // the title screen, and never while a world is loaded.
            clearSiegeModelsCache();
        }
    }

    /**
     * 处理运输动作键
     */
    private static void handleTransportActionKey(Minecraft mc) {
        // 只在游戏世界中处理
        if (mc.player == null) {
            return; // 没有玩家时直接返回
        }

        // Each queued press is handled on its own. When both hands hold a transport order, the
        // main hand wins, and the boolean sent is true for the main hand.
        while (HywInputRouter.consumeClick(HotKeyManager.getTransportActionKey())) {
            ItemStack mainHand = mc.player.getMainHandItem();
            ItemStack offHand = mc.player.getOffhandItem();

            if (mainHand.getItem() instanceof TransportOrderItem) {
                logTransportKey("main_hand", mainHand);
                ClientPacketHandler.sendTransportActionPacket(true);
            } else if (offHand.getItem() instanceof TransportOrderItem) {
                logTransportKey("offhand", offHand);
                ClientPacketHandler.sendTransportActionPacket(false);
            } else {
                // 没有手持运输令，只记录日志
                HywLogger.transportOrderInfo(HywLogger.LOGGER,
                        "TransportOrderDebug | side=client | phase=key_consumed_no_item | main={} | offhand={}",
                        mainHand.getItem(),
                        offHand.getItem());
            }
        }
    }

    /**
     * Logs the bound workstation, the route count and whether the stack has a tag, so client-side
     * key presses can be matched with server handling.
     */
    private static void logTransportKey(String hand, ItemStack stack) {
        HywLogger.transportOrderInfo(HywLogger.LOGGER,
                "TransportOrderDebug | side=client | phase=key_send | hand={} | bound={} | routes={} | hasTag={}",
                hand,
                TransportOrderItem.getBoundWorkstation(stack),
                TransportOrderItem.getTransportData(stack).getRoutes().size(),
                ItemStackNbtCompat.hasTag(stack));
    }

    private static void handleScrollSummonConfigKey(Minecraft mc) {
        KeyMapping key = HotKeyManager.getBuildingToolKey();
        // The edge is worked out before the early return, so the remembered state stays current
        // while a screen is open or outside creative. Held across three ticks, the key gives
        // pressed-now only on the first tick.
        boolean keyDown = key != null && HywInputRouter.isDown(key);
        boolean keyPressedNow = keyDown && !scrollSummonConfigKeyWasDown;
        scrollSummonConfigKeyWasDown = keyDown;
        if (mc.player == null || mc.screen != null || !mc.player.isCreative()) {
            return;
        }

        net.minecraft.world.item.ItemStack mainHand = mc.player.getMainHandItem();
        net.minecraft.world.item.ItemStack offHand = mc.player.getOffhandItem();
        boolean holdingScroll = mainHand.getItem() instanceof BaseScrollItem
                || offHand.getItem() instanceof BaseScrollItem;
        if (!holdingScroll) {
            return;
        }

        // Queued clicks of this key are drained only in this case (creative, no screen, holding a
        // scroll); opening the screen depends on the press edge, not on how many clicks were
        // queued.
        while (key != null && HywInputRouter.consumeClick(key)) {
            // 丢弃排队中的按键点击
        }

        if (keyPressedNow) {
            mc.setScreen(new ScrollSummonConfigScreen(ClientCreativeModeSettings.getScrollSummonConfig()));
        }
    }

    private static void handleSummonRelationToggleKey(Minecraft mc) {
        if (mc.player == null) {
            return;
        }

        while (HywInputRouter.consumeClick(HotKeyManager.getSummonRelationToggleKey())) {
            // Presses outside creative mode, or while the summon indicator is hidden, are still
            // used up but have no effect.
            if (!mc.player.isCreative() || ! ClientCreativeModeSettings.shouldShowSummonIndicator()) {
                continue;
            }

            // The local setting is flipped first, then the new value is sent together with the
            // current control-all-units setting, so the server receives both creative settings in
            // one update.
            boolean newValue = !ClientCreativeModeSettings.isSummonFriendly();
            ClientCreativeModeSettings.setSummonFriendly(newValue);
            ClientPacketHandler.sendCreativeSettingsUpdate(
                    newValue, ClientCreativeModeSettings.canControlAllUnits());

            Component feedback = Component.translatable(
                            newValue
                                    ? "message.hundred_years_war.creative_summon_relation.friendly"
                                    : "message.hundred_years_war.creative_summon_relation.hostile")
                    .withStyle(newValue ? ChatFormatting.GREEN : ChatFormatting.RED);
            mc.player.displayClientMessage(feedback, true);
        }
    }

    /**
     * 清理所有工作站渲染器的已渲染实体记录
     */
    private static void clearWorkstationRenderers() {
        // 清理各个工作站的渲染实体记录
        LumberWorkstationRenderer.clearRenderedEntities();
        // These clears run on every post tick, whether or not a world is loaded, so each
        // renderer's record is reset once per tick.
        FarmingWorkstationRenderer.clearRenderedEntities();
        MiningWorkstationRenderer.clearRenderedEntities();
        BreedingWorkstationRenderer.clearRenderedEntities();
        FishingWorkstationRenderer.clearRenderedEntities();
        BaseStructureCoreRenderer.clearRenderedEntities();
    }

    /**
     * 清理所有围攻模型的未使用实体缓存
     */
    private static void clearSiegeModelsCache() {
        // 清理各个围攻武器的缓存
        RibauldequinModel.clearUnusedEntities();
        // Each siege model clears its own cache; this method is only called while no world is
        // loaded.
        CulverinModel.clearUnusedEntities();
        CannonModel.clearUnusedEntities();
        MangonelsCartModel.clearUnusedEntities();
        TrebuchetsCartModel.clearUnusedEntities();
        BombardCartModel.clearUnusedEntities();
        GreatBombardCartModel.clearUnusedEntities();
        SpringaldModel.clearUnusedEntities();
    }

    /**
     * The private constructor stops instances from being created; every member is static.
     */
    private ClientTickHandler() {
    }
}
