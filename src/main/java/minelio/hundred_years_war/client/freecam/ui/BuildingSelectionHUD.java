/*
 * Builds text lines for the building selected in build mode, and render() draws them one under
 * another. The selection, template data, status and completion all come from the
 * PlacedBuildingRenderer singleton. getLines returns an empty list when freecam or build mode is
 * off, when no building is selected, or when the renderer has no data for the selected id, and
 * render then draws nothing. Status and completion are separate lookups, so each of those lines
 * appears only when its own value is present.
 */
package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.main.network.packets.BuildingStatusSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;

/**
 * In build mode, shows the selected building in the top-left corner: its template, who placed it,
 * its state and how far it is built. The build-mode counterpart of {@link SelectionHUD}.
 */
public class BuildingSelectionHUD {
    private static final int MARGIN_LEFT = 5;
    private static final int MARGIN_TOP = 5;
    private static final int LINE_HEIGHT = 10;

    private BuildingSelectionHUD() {
    }

    /**
     * The lines shown for the selected building; empty when nothing is shown.
     */
    public static List<Component> getLines() {
        List<Component> lines = new ArrayList<>();
        // Both freecam and build mode must be on; either one off hides the panel.
        if (!Freecam.isEnabled() || !HotKeyManager.isBuildModeEnabled()) {
            return lines;
        }
        PlacedBuildingRenderer renderer = PlacedBuildingRenderer.getInstance();
        UUID selectedBuildingId = renderer.getSelectedBuildingId();
        if (selectedBuildingId == null) {
            return lines;
        }
        // A selected id with no building data behind it shows nothing, not a partial panel.
        PlacedBuildingSyncPacket.BuildingData building = renderer.getBuilding(selectedBuildingId);
        if (building == null) {
            return lines;
        }

        lines.add(Component.translatable("hud.hundred_years_war.building.name", building.templateName));
        // A null or empty placer name leaves out the whole line rather than showing a blank name.
        if (building.placedBy != null && !building.placedBy.isEmpty()) {
            lines.add(Component.translatable("hud.hundred_years_war.building.placed_by", building.placedBy));
        }
        BuildingStatusSyncPacket.Status status = renderer.getBuildingStatus(selectedBuildingId);
        if (status != null) {
            // The status constant's name is lower-cased with the root locale so that the
            // translation key suffix does not change with the user's locale.
            lines.add(Component.translatable("hud.hundred_years_war.building.status",
                    Component.translatable("hud.hundred_years_war.building.status." + status.name().toLowerCase(java.util.Locale.ROOT))));
        }
        Float completion = renderer.getBuildingCompletion(selectedBuildingId);
        if (completion != null) {
            // Completion is treated as a fraction and shown as a whole percent: 0.456 gives 45.6,
            // which rounds to 46.
            lines.add(Component.translatable("hud.hundred_years_war.building.completion", Math.round(completion * 100.0F)));
        }
        return lines;
    }

    public static void render(GuiGraphics guiGraphics) {
        List<Component> lines = getLines();
        if (lines.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Lines stack LINE_HEIGHT apart from the top margin: the first at y 5, the second at 15,
        // the third at 25.
        int y = MARGIN_TOP;
        for (Component line : lines) {
            UIStyle.drawString(guiGraphics, minecraft.font, line, MARGIN_LEFT, y, 0xFFFFFF);
            y += LINE_HEIGHT;
        }
    }
}
