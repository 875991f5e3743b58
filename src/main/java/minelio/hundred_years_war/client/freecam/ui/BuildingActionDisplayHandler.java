/*
 * Draws, in the bottom-left corner, the actions available for the building selected in build mode,
 * each paired with its bound key. The selected building and its synced status come from
 * PlacedBuildingRenderer, and the key bindings come from HotKeyManager. Nothing is drawn unless
 * freecam and build mode are on and a building is selected.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.main.network.packets.BuildingStatusSyncPacket;

/**
 * 建筑动作显示处理器
 * 显示当前选中建筑的可用动作列表
 */
public class BuildingActionDisplayHandler {
    /**
     * Created lazily by getInstance on first use and reused on every later call.
     */
    private static BuildingActionDisplayHandler instance;

    private static final int PADDING = 5;
    private static final int ITEM_HEIGHT = 12;

    private BuildingActionDisplayHandler() {
    }

    public static BuildingActionDisplayHandler getInstance() {
        if (instance == null) {
            instance = new BuildingActionDisplayHandler();
        }
        return instance;
    }

    public void renderActionList(GuiGraphics guiGraphics) {
        if (!Freecam.isEnabled() || !HotKeyManager.isBuildModeEnabled()) {
            return;
        }

        UUID selectedBuildingId = PlacedBuildingRenderer.getInstance().getSelectedBuildingId();
        if (selectedBuildingId == null) {
            return;
        }

        BuildingStatusSyncPacket.Status status = 
                PlacedBuildingRenderer.getInstance().getBuildingStatus(selectedBuildingId);

        List<Component> actions = new ArrayList<>();
        // Destroy is left out only for DAMAGED, so a null status still offers it; demolish and
        // repair are always listed.
        if (status != BuildingStatusSyncPacket.Status.DAMAGED) {
            actions.add(formatAction("action.hundred_years_war.destroy", HotKeyManager.getBuildingDestroyKey()));
        }
        actions.add(formatAction("action.hundred_years_war.demolish", HotKeyManager.getBuildingDemolishKey()));
        actions.add(formatAction("action.hundred_years_war.repair", HotKeyManager.getBuildingRepairKey()));

        Minecraft minecraft = Minecraft.getInstance();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();

        // Three actions give 3 * 12 + 10 = 46, so startY sits 51 pixels above the bottom edge, the
        // first line is drawn at startY + 5, and each later line is 12 pixels lower.
        int listHeight = actions.size() * ITEM_HEIGHT + PADDING * 2;
        int startX = PADDING;
        int startY = screenHeight - listHeight - PADDING;

        Font font = minecraft.font;
        for (int i = 0; i < actions.size(); i++) {
            int textY = startY + PADDING + i * ITEM_HEIGHT;
            UIStyle.drawString(guiGraphics, font, actions.get(i), startX + PADDING, textY, 0xFFFFFF);
        }
    }

    /**
     * Fills the shared format key with the translated action name and the key's display text,
     * using an empty string when there is no key mapping.
     */
    private Component formatAction(String actionKey, KeyMapping keyMapping) {
        String keyName = keyMapping != null ? keyMapping.getTranslatedKeyMessage().getString() : "";
        Component actionName = Component.translatable(actionKey);
        return Component.translatable("action.hundred_years_war.format.basic", actionName, keyName);
    }
}
