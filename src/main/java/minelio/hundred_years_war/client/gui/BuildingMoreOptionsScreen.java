/*
 * Lays out a fixed-size window centred on the screen, holding eight toggle buttons, a build-time
 * text box and a Done button, with each row ROW_HEIGHT below the last. Each toggle reads its value
 * from a static getter on BuildingPlaceScreen and, on click, writes the flipped value through the
 * matching static updater. The text box writes on every accepted edit, so nothing has to be saved
 * when the screen closes. Two of the toggles also re-check whether the build-time box may be
 * edited.
 */
package minelio.hundred_years_war.client.gui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

/**
 * The "more options" page of the building placement screen: on/off switches for the placement
 * settings and the build time in seconds. The values live in BuildingPlaceScreen's cached settings,
 * so they are written there as they change; Done (or Escape) goes back to the placement screen.
 */
public class BuildingMoreOptionsScreen extends Screen {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 250;
    private static final int ROW_HEIGHT = 22;

    private final Screen parent;
    private EditBox buildTimeBox;

    public BuildingMoreOptionsScreen(Screen parent) {
        super(Component.translatable("gui.hundred_years_war.building_more_options.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centres the window: on a 480 by 300 GUI, startX is 120 and startY is 25, rows begin at x
        // 130, and buttons are 220 wide.
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        int x = startX + 10;
        int y = startY + 25;
        int buttonWidth = WINDOW_WIDTH - 20;

        this.addToggle(x, y, buttonWidth, "connection_layer",
                BuildingPlaceScreen::getCachedConnectionLayer, BuildingPlaceScreen::updateConnectionLayer);
        y += ROW_HEIGHT;
        this.addToggle(x, y, buttonWidth, "terrain_check",
                BuildingPlaceScreen::getCachedTerrainCheck, BuildingPlaceScreen::updateTerrainCheck);
        y += ROW_HEIGHT;
        this.addToggle(x, y, buttonWidth, "pause_all_spawn_points",
                BuildingPlaceScreen::getCachedPauseAllSpawnPoints, BuildingPlaceScreen::updatePauseAllSpawnPoints);
        y += ROW_HEIGHT;
        this.addToggle(x, y, buttonWidth, "preserve_all_placeholders",
                BuildingPlaceScreen::getCachedPreserveAllPlaceholders, BuildingPlaceScreen::updatePreserveAllPlaceholders);
        y += ROW_HEIGHT;
        this.addToggle(x, y, buttonWidth, "generate_roads",
                BuildingPlaceScreen::getCachedGenerateRoads, BuildingPlaceScreen::updateGenerateRoads);
        y += ROW_HEIGHT;
        this.addToggle(x, y, buttonWidth, "placement_debug",
                BuildingPlaceScreen::getCachedPlacementDebug, BuildingPlaceScreen::updatePlacementDebug);
        y += ROW_HEIGHT;
        this.addToggle(x, y, buttonWidth, "use_template_build_time",
                BuildingPlaceScreen::getCachedUseTemplateBuildTime, value -> {
                    BuildingPlaceScreen.updateUseTemplateBuildTime(value);
                    this.updateBuildTimeBoxState();
                });
        y += ROW_HEIGHT;
        this.addToggle(x, y, buttonWidth, "enable_build_time",
                BuildingPlaceScreen::getCachedEnableBuildTime, value -> {
                    BuildingPlaceScreen.updateEnableBuildTime(value);
                    this.updateBuildTimeBoxState();
                });
        // After eight rows the box sits at startY + 25 + 8 * 22 = startY + 201 and ends at startY
        // + 219. The Done button starts at startY + 222, so the two do not overlap.
        y += ROW_HEIGHT;

        // Build time in seconds: digits only; an empty box means 0.
        this.buildTimeBox = new EditBox(this.font, x, y, buttonWidth, 18,
                Component.translatable("gui.hundred_years_war.building_more_options.build_time"));
        // The digits-only filter rejects any edit containing another character, and nine digits
        // stay below 10^9. Long.parseLong in the responder therefore never sees a sign or an
        // overflowing value, and empty text is stored as 0.
        this.buildTimeBox.setMaxLength(9);
        this.buildTimeBox.setFilter(text -> text.matches("\\d*"));
        // The value is set before the responder is attached, so filling the box with the cached
        // value is not written back as an update.
        this.buildTimeBox.setValue(Long.toString(BuildingPlaceScreen.getCachedBuildTime()));
        this.buildTimeBox.setResponder(text -> BuildingPlaceScreen.updateBuildTime(text.isEmpty() ? 0L : Long.parseLong(text)));
        this.addRenderableWidget(this.buildTimeBox);
        // Runs after the box exists. Because init runs again on a resize, a fresh box is built
        // from the cached value each time.
        this.updateBuildTimeBoxState();

        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.done"), button -> this.onClose())
                .pos(startX + (WINDOW_WIDTH - 80) / 2, startY + WINDOW_HEIGHT - 28)
                .size(80, 20)
                .build());
    }

    private void addToggle(int x, int y, int width, String name, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        // The click handler re-reads the getter instead of keeping its own copy, so each click
        // flips whatever value is cached now. The label is rebuilt from the value just written.
        this.addRenderableWidget(Button.builder(toggleLabel(name, getter.get()), button -> {
                    boolean value = !getter.get();
                    setter.accept(value);
                    button.setMessage(toggleLabel(name, value));
                })
                .pos(x, y)
                .size(width, 20)
                .build());
    }

    private static Component toggleLabel(String name, boolean value) {
        // The setting's own key takes the shared on or off text as its argument.
        return Component.translatable("gui.hundred_years_war.building_more_options." + name,
                Component.translatable(value ? "options.on" : "options.off"));
    }

    /**
     * The build time can be typed only when build time is on and the template's own time is not
     * used.
     */
    private void updateBuildTimeBoxState() {
        // The null check covers calls made before init has created the box.
        if (this.buildTimeBox != null) {
            // Example: build time on with the template's time also on leaves the box locked;
            // turning the template's time off unlocks it.
            this.buildTimeBox.setEditable(BuildingPlaceScreen.getCachedEnableBuildTime()
                    && !BuildingPlaceScreen.getCachedUseTemplateBuildTime());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The order matters: background first, then the window frame, then super.render draws the
        // widgets on top so the frame does not hide them.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;
        UIStyle.drawStandardWindow(graphics, this.font, this.title, startX, startY, WINDOW_WIDTH, WINDOW_HEIGHT);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Opens the parent screen again instead of closing every screen.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this page is open.
        return false;
    }
}
