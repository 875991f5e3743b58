/*
 * Shows a loot table's raw JSON, pretty-printed, in a scrolling panel, with the table id and
 * source pack above it. The JSON is formatted once per init, and that same string is both
 * displayed and copied by the copy button. Back returns to the parent given at construction, which
 * LootTableDetailScreen sets to itself.
 */
package minelio.hundred_years_war.client.gui;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class LootTableJsonScreen extends Screen {
    private static final int WINDOW_WIDTH = 452;
    private static final int WINDOW_HEIGHT = 268;

    private final Screen parentScreen;
    private final ResourceLocation lootTableId;
    private final String sourcePackId;
    /**
     * Raw JSON as received; null, blank or invalid text is handled by formatJsonForDisplay rather
     * than rejected.
     */
    private final String jsonContent;

    private LootTableTextPanel jsonPanel;

    public LootTableJsonScreen(Screen parentScreen, ResourceLocation lootTableId, String sourcePackId, String jsonContent) {
        super(Component.translatable("gui.hundred_years_war.loot_table_tool.json_title"));
        this.parentScreen = parentScreen;
        this.lootTableId = lootTableId;
        this.sourcePackId = sourcePackId;
        this.jsonContent = jsonContent;
    }

    @Override
    protected void init() {
        super.init();

        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        // Captured by the copy button's lambda, so the clipboard gets exactly the text shown in
        // the panel.
        String displayJson = formatJsonForDisplay(jsonContent);

        // The panel starts 54 pixels below the top and is 268 - 88 = 180 tall, so it ends at top +
        // 234, just above the buttons at top + 240.
        jsonPanel = addRenderableWidget(
                new LootTableTextPanel(left + 10, top + 54, WINDOW_WIDTH - 20, WINDOW_HEIGHT - 88, font)
                        .setTextColor(0xE6E6E6)
                        .setText(displayJson)
        );

        Button copyButton = Button.builder(Component.translatable("gui.hundred_years_war.loot_table_tool.copy_json"), button -> copyJson(displayJson))
                .pos(left + WINDOW_WIDTH - 160, top + WINDOW_HEIGHT - 28)
                .size(82, 20)
                .build();
        addRenderableWidget(copyButton);

        Button backButton = Button.builder(Component.translatable("gui.hundred_years_war.common.back"), button -> onClose())
                .pos(left + WINDOW_WIDTH - 70, top + WINDOW_HEIGHT - 28)
                .size(60, 20)
                .build();
        addRenderableWidget(backButton);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parentScreen);
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;

        graphics.fill(left, top, left + WINDOW_WIDTH, top + WINDOW_HEIGHT, 0xE0101010);
        graphics.fill(left + 1, top + 1, left + WINDOW_WIDTH - 1, top + WINDOW_HEIGHT - 1, 0xF0222222);

        graphics.drawCenteredString(font, title, left + WINDOW_WIDTH / 2, top + 8, 0xFFFFFF);
        graphics.drawString(font, Component.translatable("gui.hundred_years_war.loot_table_tool.current", lootTableId.toString()), left + 10, top + 24, 0xFFFFFF);
        // A null or blank pack id shows the "unknown" text instead of an empty value.
        graphics.drawString(
                font,
                Component.translatable(
                        "gui.hundred_years_war.loot_table_tool.source_pack",
                        sourcePackId == null || sourcePackId.isBlank()
                                ? Component.translatable("gui.hundred_years_war.loot_table_tool.unknown").getString()
                                : sourcePackId
                ),
                left + 10,
                top + 36,
                0xCCCCCC
        );

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Blank input gives the unavailable notice, and input that fails to parse is returned
     * unchanged so it can still be read. Valid JSON is pretty-printed with HTML escaping off, so
     * characters such as < and = stay literal.
     */
    private String formatJsonForDisplay(String jsonText) {
        if (jsonText == null || jsonText.isBlank()) {
            return Component.translatable("gui.hundred_years_war.loot_table_tool.json_unavailable").getString();
        }

        try {
            JsonElement element = JsonParser.parseString(jsonText);
            return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(element);
        } catch (Exception ignored) {
            return jsonText;
        }
    }

    private void copyJson(String displayJson) {
        // minecraft is unset until the screen is initialised, so copying is skipped in that case.
        if (minecraft == null) {
            return;
        }
        minecraft.keyboardHandler.setClipboard(displayJson);
        // Confirmation goes to the action bar (the true flag) and only when a player exists, so
        // copying still works without one.
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable("gui.hundred_years_war.loot_table_tool.json_copied"),
                    true
            );
        }
    }
}
