/*
 * Draws the mod's client HUD layers every frame from the GUI render events. Before vanilla GUI
 * drawing, an in-progress box selection is given the current mouse position. After it, overlays
 * are layered according to three things: whether freecam is on, whether a screen is open, and the
 * RTS key-hint setting. Freecam gets the selection, building, action-list, mouse and hotkey hints
 * and a custom crosshair; otherwise the creative summon overlay, command-staff hints and equipment
 * hints are drawn. The build-mode HUD and the compat pending-choice overlay are drawn in both
 * modes, the latter last.
 */
package minelio.hundred_years_war.client.handler;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.compat.OriginalFreecamCompat;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.ActionDisplayHandler;
import minelio.hundred_years_war.client.freecam.ui.BuildModeHUD;
import minelio.hundred_years_war.client.freecam.ui.BuildingActionDisplayHandler;
import minelio.hundred_years_war.client.freecam.ui.BuildingSelectionHUD;
import minelio.hundred_years_war.client.freecam.ui.CustomCrosshairHandler;
import minelio.hundred_years_war.client.freecam.ui.HotKeyInfoHandler;
import minelio.hundred_years_war.client.freecam.ui.MouseControlInfoHandler;
import minelio.hundred_years_war.client.freecam.ui.SelectionHUD;
import minelio.hundred_years_war.client.freecam.ui.UIButtonOverlay;
import minelio.hundred_years_war.client.item.CommandStaffInfoHandler;
import minelio.hundred_years_war.client.ui.CreativeSummonOverlay;
import minelio.hundred_years_war.client.ui.EquipmentInteractionHintOverlay;

/**
 * Client-only subscriber: the static methods below are registered by annotation and this class is
 * not loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
public class GuiEventHandler {

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // Runs on Pre, so the selection rectangle is updated before the Post handler below draws
        // it in the same frame.
        SelectionHandler selectionHandler = SelectionHandler.getInstance();

        if (selectionHandler.isSelecting()) {
            // 获取鼠标的绝对坐标
            double mouseX = Freecam.MC.mouseHandler.xpos();
            // These are raw window-pixel cursor coordinates, not GUI-scaled ones, and are passed
            // on unconverted.
            double mouseY = Freecam.MC.mouseHandler.ypos();

            selectionHandler.updateSelection(mouseX, mouseY);
        }
    }

    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        // The selection box is drawn before the HUDs, so they paint over it.
        if (Freecam.isEnabled()) {
            // 渲染选框
            if (SelectionHandler.getInstance().isSelecting()) {
                SelectionHandler.getInstance().renderSelectionBox();
            }

            // 渲染选择HUD
            SelectionHUD.render(event.getGuiGraphics());

            // 渲染建筑选择HUD
            BuildingSelectionHUD.render(event.getGuiGraphics());

            // 开启RTS按键提示时显示动作列表
            if (ClientModConfig.shouldShowRtsKeyHints()) {
                // Both action lists are hidden together with the other RTS key hints when that
                // client setting is off.
                ActionDisplayHandler.getInstance().renderActionList(event.getGuiGraphics());
                // 渲染建筑动作显示
                BuildingActionDisplayHandler.getInstance().renderActionList(event.getGuiGraphics());
            }
        }

        // 非自由视角时渲染创造模式召唤覆盖层
        if (!Freecam.isEnabled()) {
            CreativeSummonOverlay.render(event.getGuiGraphics());
        }

        // 没有打开界面时渲染UI按钮覆盖层
        if (Freecam.MC.screen == null) {
            UIButtonOverlay.render(event.getGuiGraphics());
        }

        // The toggle hint is drawn whatever the key-hint setting is; only the mouse and hotkey
        // lists below depend on it.
        if (Freecam.isEnabled()) {
            // 渲染模式切换提示框
            HotKeyInfoHandler.getInstance().renderToggleHint(event.getGuiGraphics());

            if (ClientModConfig.shouldShowRtsKeyHints()) {
                var mouseControlHandler = MouseControlInfoHandler.getInstance();
                mouseControlHandler.renderMouseControlInfo(event.getGuiGraphics());

                // 根据当前模式显示相应的热键列表（建造模式有独立的提示显示）
                if (!HotKeyManager.isBuildModeEnabled()) {
                    // 只在非建造模式下显示普通提示
                    HotKeyInfoHandler.getInstance().renderHotKeyInfo(event.getGuiGraphics());
                }
                // 注意：建造模式的提示由BuildModeHUD显示
            }
        } else {
            // 自由视角关闭时，渲染指挥法杖指令提示
            CommandStaffInfoHandler.getInstance().renderCommandStaffInfo(event.getGuiGraphics());
            
            // 渲染装备交互提示
            EquipmentInteractionHintOverlay.render(event.getGuiGraphics());
        }
        // 渲染建造模式HUD
        BuildModeHUD.render(event.getGuiGraphics());

        // 自由视角下渲染自定义准星
        if (Freecam.isEnabled()) {
            CustomCrosshairHandler.getInstance().renderCustomCrosshair(event.getGuiGraphics());
        }

        // 渲染原版 Freecam 兼容的待选确认覆盖层
        OriginalFreecamCompat.renderPendingChoiceOverlay(event.getGuiGraphics());
    }

    /**
     * Listens to the same Post event as onRenderGuiPost but draws nothing.
     */
    @SubscribeEvent
    public static void onRenderCrosshairOverlay(RenderGuiEvent.Post event) {
        // 准星在 onRenderGuiPost 中渲染，这里不需要处理
    }
}
