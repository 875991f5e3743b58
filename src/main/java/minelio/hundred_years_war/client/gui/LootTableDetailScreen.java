/*
 * Shows the details of one loot table tied to a block position, as carried by a
 * LootTableToolDetailsPacket from the server. init lays out a summary panel, a preview panel and
 * three buttons. If the last packet held by ClientPacketHandler matches this position and table
 * id, init shows it at once. In every case init then sends a fresh request. onDetailsUpdated
 * receives each arriving packet: it stores the packet, clears the loading flag and rebuilds both
 * panels. The summary comes from parsing the packet's JSON and walking its pools and entries, and
 * the preview lists the generated item stacks.
 */
package minelio.hundred_years_war.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.LootTableToolDetailsPacket;

public class LootTableDetailScreen extends Screen {
    private static final Gson COMPACT_GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final int WINDOW_WIDTH = 432;
    private static final int WINDOW_HEIGHT = 268;
    /**
     * Caps how many entries each pool lists in the summary; the rest collapse into a single "more
     * entries" line.
     */
    private static final int MAX_ENTRY_PREVIEW = 6;

    private final Screen parentScreen;
    private final BlockPos targetPos;
    private final ResourceLocation lootTableId;

    private LootTableTextPanel summaryPanel;
    private LootTableTextPanel previewPanel;
    private Button refreshPreviewButton;
    private Button viewJsonButton;

    /**
     * Stays null until the first packet arrives; updateButtonState and openJsonScreen treat null
     * as "no JSON to show".
     */
    private LootTableToolDetailsPacket detailsPacket;
    /**
     * Starts true, so both action buttons are disabled until onDetailsUpdated runs.
     */
    private boolean loading = true;

    public LootTableDetailScreen(Screen parentScreen, BlockPos targetPos, ResourceLocation lootTableId) {
        super(Component.translatable("gui.hundred_years_war.loot_table_tool.detail_title"));
        this.parentScreen = parentScreen;
        this.targetPos = targetPos;
        this.lootTableId = lootTableId;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    @Override
    protected void init() {
        super.init();

        // The layout is computed from the window box upward from the buttons; render repeats the
        // same arithmetic, so both must change together. With top = 0: buttonY 240, previewPanelY
        // 194, previewLabelY 181, summaryPanelY 70, summaryPanelHeight 181 - 9 - 70 = 102.
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int buttonY = top + WINDOW_HEIGHT - 28;
        int previewPanelHeight = 32;
        int previewPanelY = buttonY - previewPanelHeight - 14;
        int previewLabelY = previewPanelY - 13;
        int summaryPanelY = top + 70;
        int summaryPanelHeight = previewLabelY - 9 - summaryPanelY;

        summaryPanel = addRenderableWidget(
                new LootTableTextPanel(left + 10, summaryPanelY, WINDOW_WIDTH - 20, summaryPanelHeight, font)
                        .setTextColor(0xE6E6E6)
        );

        previewPanel = addRenderableWidget(
                new LootTableTextPanel(left + 10, previewPanelY, WINDOW_WIDTH - 20, previewPanelHeight, font)
                        .setTextColor(0xFFFFFF)
        );

        refreshPreviewButton = Button.builder(Component.translatable("gui.hundred_years_war.loot_table_tool.refresh_preview"), button -> requestDetails(true))
                .pos(left + 10, buttonY)
                .size(90, 20)
                .build();
        addRenderableWidget(refreshPreviewButton);

        viewJsonButton = Button.builder(Component.translatable("gui.hundred_years_war.loot_table_tool.view_json"), button -> openJsonScreen())
                .pos(left + 106, buttonY)
                .size(82, 20)
                .build();
        addRenderableWidget(viewJsonButton);

        Button backButton = Button.builder(Component.translatable("gui.hundred_years_war.common.back"), button -> onClose())
                .pos(left + WINDOW_WIDTH - 70, buttonY)
                .size(60, 20)
                .build();
        addRenderableWidget(backButton);

        // The cached packet is reused only when both position and table id match, so data for a
        // different block or table is never shown here.
        LootTableToolDetailsPacket latestDetails = ClientPacketHandler.getLatestLootTableToolDetails();
        if (latestDetails != null
                && latestDetails.getTargetPos().equals(targetPos)
                && latestDetails.getLootTableId().equals(lootTableId)) {
            // Shows the cached data immediately, then refreshes without wiping the panels
            // (resetText false), so the text stays readable while the new request is pending.
            onDetailsUpdated(latestDetails);
            requestDetails(false);
        } else {
            // With nothing usable cached, both panels show the loading message until a packet
            // arrives.
            applyLoadingState();
            requestDetails(true);
        }
    }

    /**
     * Needs the widgets created by init, because it writes to both panels and both buttons. The
     * summary and preview are rebuilt from scratch on each call.
     */
    public void onDetailsUpdated(LootTableToolDetailsPacket packet) {
        this.detailsPacket = packet;
        this.loading = false;
        summaryPanel.setText(buildSummaryText(packet));
        previewPanel.setText(buildPreviewText(packet));
        updateButtonState();
    }

    /**
     * Marks the screen loading and sends a request; loading stays true until onDetailsUpdated
     * clears it. When resetText is true, or no packet has been received yet, the panels switch to
     * the loading text. Otherwise the old text stays and only the buttons are disabled.
     */
    private void requestDetails(boolean resetText) {
        loading = true;
        if (resetText || detailsPacket == null) {
            applyLoadingState();
        } else {
            updateButtonState();
        }
        ClientPacketHandler.sendLootTableToolDetailsRequest(targetPos, lootTableId);
    }

    private void applyLoadingState() {
        summaryPanel.setText(tr("gui.hundred_years_war.loot_table_tool.loading_details"));
        previewPanel.setText(tr("gui.hundred_years_war.loot_table_tool.loading_details"));
        updateButtonState();
    }

    private void updateButtonState() {
        // The JSON button needs more than refresh does: a packet must be present and its JSON must
        // be non-blank.
        refreshPreviewButton.active = !loading;
        viewJsonButton.active = !loading && detailsPacket != null && !detailsPacket.getJsonContent().isBlank();
    }

    private void openJsonScreen() {
        // The same conditions as the button's active state, checked again so a direct call cannot
        // open an empty JSON view.
        if (detailsPacket == null || detailsPacket.getJsonContent().isBlank()) {
            return;
        }
        // Passing this screen as parent makes Back on the JSON screen return here. Setting the
        // screen again runs init anew, which rebuilds the widgets and sends another request.
        Minecraft.getInstance().setScreen(new LootTableJsonScreen(
                this,
                lootTableId,
                detailsPacket.getSourcePackId(),
                detailsPacket.getJsonContent()
        ));
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI entirely.
        Minecraft.getInstance().setScreen(parentScreen);
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        // Same geometry as init; only the values needed for the frame and labels are recomputed.
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int buttonY = top + WINDOW_HEIGHT - 28;
        int previewPanelHeight = 32;
        int previewPanelY = buttonY - previewPanelHeight - 14;
        int previewLabelY = previewPanelY - 13;

        // Two ARGB fills: a darker outer box, then an inner box inset by one pixel, leaving a
        // 1-pixel border.
        graphics.fill(left, top, left + WINDOW_WIDTH, top + WINDOW_HEIGHT, 0xE0101010);
        graphics.fill(left + 1, top + 1, left + WINDOW_WIDTH - 1, top + WINDOW_HEIGHT - 1, 0xF0222222);

        graphics.drawCenteredString(font, title, left + WINDOW_WIDTH / 2, top + 8, 0xFFFFFF);
        graphics.drawString(font, Component.translatable("gui.hundred_years_war.loot_table_tool.current", lootTableId.toString()), left + 10, top + 24, 0xFFFFFF);
        graphics.drawString(font, Component.translatable("gui.hundred_years_war.loot_table_tool.position", targetPos.toShortString()), left + 10, top + 36, 0xBBBBBB);
        // Falls back to the "unknown" text both before any packet arrives and when the packet
        // names no pack.
        String sourcePack = detailsPacket == null || detailsPacket.getSourcePackId().isBlank()
                ? tr("gui.hundred_years_war.loot_table_tool.unknown")
                : detailsPacket.getSourcePackId();
        graphics.drawString(
                font,
                Component.translatable("gui.hundred_years_war.loot_table_tool.source_pack", sourcePack),
                left + 10,
                top + 46,
                0xCCCCCC
        );
        // The gold colour carries an explicit 0xFF alpha; these labels head the summary panel at
        // top + 70 and the preview panel just below previewLabelY.
        graphics.drawString(font, Component.translatable("gui.hundred_years_war.loot_table_tool.summary"), left + 10, top + 58, 0xFFE6C85E);
        graphics.drawString(font, Component.translatable("gui.hundred_years_war.loot_table_tool.preview"), left + 10, previewLabelY, 0xFFE6C85E);

        // Widgets are drawn after the frame and labels so panels and buttons appear on top of the
        // background box.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The "loaded" and "compatible" lines always come first, even when the JSON is missing or
     * broken, so the table's runtime state is visible in every case.
     */
    private String buildSummaryText(LootTableToolDetailsPacket packet) {
        List<String> lines = new ArrayList<>();
        lines.add(tr("gui.hundred_years_war.loot_table_tool.loaded") + ": " + yesNo(packet.exists()));
        lines.add(tr("gui.hundred_years_war.loot_table_tool.compatible") + ": " + yesNo(packet.isChestCompatible()));
        if (!packet.exists()) {
            lines.add(tr("gui.hundred_years_war.loot_table_tool.runtime_missing"));
        }

        // Without JSON there is nothing to parse; the summary ends with the unavailable notice.
        if (packet.getJsonContent().isBlank()) {
            lines.add(tr("gui.hundred_years_war.loot_table_tool.json_unavailable"));
            return String.join("\n", lines);
        }

        // Any exception from parsing or from a shape mismatch, such as a non-object root, pool or
        // entry, lands in the catch below. Lines already built are kept, so the summary shows
        // everything up to the failing point plus the error.
        try {
            JsonObject root = JsonParser.parseString(packet.getJsonContent()).getAsJsonObject();
            lines.add(tr("gui.hundred_years_war.loot_table_tool.type") + ": " + stringOrDefault(root.get("type")));
            lines.add(tr("gui.hundred_years_war.loot_table_tool.random_sequence") + ": " + stringOrDefault(root.get("random_sequence")));
            lines.add(tr("gui.hundred_years_war.loot_table_tool.table_functions") + ": " + getArraySize(root, "functions"));

            JsonArray pools = getArray(root, "pools");
            lines.add(tr("gui.hundred_years_war.loot_table_tool.pool_count") + ": " + pools.size());

            // Pools are numbered from 1 for display, and each one is preceded by a blank line to
            // separate blocks.
            for (int poolIndex = 0; poolIndex < pools.size(); poolIndex++) {
                JsonObject pool = pools.get(poolIndex).getAsJsonObject();
                lines.add("");
                lines.add(tr("gui.hundred_years_war.loot_table_tool.pool") + " " + (poolIndex + 1));
                lines.add("  " + tr("gui.hundred_years_war.loot_table_tool.rolls") + ": " + describeNumberProvider(pool.get("rolls")));
                lines.add("  " + tr("gui.hundred_years_war.loot_table_tool.bonus_rolls") + ": " + describeNumberProvider(pool.get("bonus_rolls")));
                lines.add("  " + tr("gui.hundred_years_war.loot_table_tool.entry_count") + ": " + getArraySize(pool, "entries"));
                lines.add("  " + tr("gui.hundred_years_war.loot_table_tool.conditions") + ": " + getArraySize(pool, "conditions"));
                lines.add("  " + tr("gui.hundred_years_war.loot_table_tool.functions") + ": " + getArraySize(pool, "functions"));

                JsonArray entries = getArray(pool, "entries");
                // Example: a pool with 10 entries lists the first 6, then "more entries" with the
                // argument 4.
                int visibleEntries = Math.min(entries.size(), MAX_ENTRY_PREVIEW);
                for (int entryIndex = 0; entryIndex < visibleEntries; entryIndex++) {
                    JsonObject entry = entries.get(entryIndex).getAsJsonObject();
                    lines.add("  - " + describeEntry(entry));
                }
                if (entries.size() > visibleEntries) {
                    lines.add("  - " + tr("gui.hundred_years_war.loot_table_tool.more_entries", entries.size() - visibleEntries));
                }
            }
        } catch (Exception exception) {
            lines.add(tr("gui.hundred_years_war.loot_table_tool.json_unavailable"));
            // The exception's simple class name and message are shown so a malformed table can be
            // diagnosed from the screen.
            lines.add(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }

        return String.join("\n", lines);
    }

    /**
     * The checks run in order and the first failure picks the message: table missing at runtime,
     * then not chest-compatible, then no preview generated, then an empty result.
     */
    private String buildPreviewText(LootTableToolDetailsPacket packet) {
        if (!packet.exists()) {
            return tr("gui.hundred_years_war.loot_table_tool.runtime_missing");
        }
        if (!packet.isChestCompatible()) {
            return tr("gui.hundred_years_war.loot_table_tool.preview_unavailable");
        }
        if (!packet.isPreviewGenerated()) {
            return tr("gui.hundred_years_war.loot_table_tool.preview_unavailable");
        }
        if (packet.getPreviewItems().isEmpty()) {
            return tr("gui.hundred_years_war.loot_table_tool.preview_empty");
        }

        List<String> lines = new ArrayList<>();
        for (ItemStack previewItem : packet.getPreviewItems()) {
            // Each stack becomes one line, its display name followed by " x" and its count, e.g.
            // "Apple x3".
            lines.add(previewItem.getHoverName().getString() + " x" + previewItem.getCount());
        }
        return String.join("\n", lines);
    }

    /**
     * Builds one summary line per entry, joined with " | ". For example,
     * {"type":"minecraft:item","name":"minecraft:apple","weight":5} gives "item minecraft:apple |
     * <weight label> 5". The type loses its namespace but the name keeps it.
     */
    private String describeEntry(JsonObject entry) {
        String type = stripNamespace(stringOrDefault(entry.get("type")));
        // Composite entry types show their child count instead of a name. A missing name becomes
        // the "none" text through stringOrDefault, so target is rarely blank.
        String target = switch (type) {
            case "item", "loot_table", "dynamic" -> stringOrDefault(entry.get("name"));
            case "tag" -> "#" + stringOrDefault(entry.get("name"));
            case "group", "alternatives", "sequence" -> tr("gui.hundred_years_war.loot_table_tool.children") + " " + getArraySize(entry, "children");
            case "empty" -> tr("gui.hundred_years_war.loot_table_tool.none");
            default -> stringOrDefault(entry.get("name"));
        };

        List<String> parts = new ArrayList<>();
        parts.add(type + (target.isBlank() ? "" : " " + target));

        if (entry.has("weight")) {
            // A weight or quality that is not numeric makes getAsInt throw. The summary then stops
            // in buildSummaryText's catch.
            parts.add(tr("gui.hundred_years_war.loot_table_tool.weight") + " " + entry.get("weight").getAsInt());
        }
        if (entry.has("quality")) {
            parts.add(tr("gui.hundred_years_war.loot_table_tool.quality") + " " + entry.get("quality").getAsInt());
        }

        String countDescription = extractCountDescription(entry);
        if (!countDescription.isBlank()) {
            parts.add(tr("gui.hundred_years_war.loot_table_tool.quantity") + " " + countDescription);
        }

        // Condition and function counts are appended only when non-zero, keeping short entries
        // compact.
        int conditionCount = getArraySize(entry, "conditions");
        int functionCount = getArraySize(entry, "functions");
        if (conditionCount > 0) {
            parts.add(tr("gui.hundred_years_war.loot_table_tool.conditions") + " " + conditionCount);
        }
        if (functionCount > 0) {
            parts.add(tr("gui.hundred_years_war.loot_table_tool.functions") + " " + functionCount);
        }

        return String.join(" | ", parts);
    }

    /**
     * Returns the count of the first set_count function, ignoring any later ones and skipping
     * non-object elements. The empty string for "none found" tells describeEntry to omit the
     * quantity part.
     */
    private String extractCountDescription(JsonObject entry) {
        JsonArray functions = getArray(entry, "functions");
        for (JsonElement functionElement : functions) {
            if (!functionElement.isJsonObject()) {
                continue;
            }
            JsonObject function = functionElement.getAsJsonObject();
            if (!stripNamespace(stringOrDefault(function.get("function"))).equals("set_count")) {
                continue;
            }
            return describeNumberProvider(function.get("count"));
        }
        return "";
    }

    /**
     * A missing or non-array member yields a fresh empty array, so callers can size and iterate
     * without null checks.
     */
    private static JsonArray getArray(JsonObject object, String memberName) {
        JsonElement element = object.get(memberName);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static int getArraySize(JsonObject object, String memberName) {
        return getArray(object, memberName).size();
    }

    /**
     * Turns a loot number provider into short text. Null gives "none" and a bare number such as 3
     * gives "3". Typed objects are rendered by type: {"type":"minecraft:uniform","min":1,"max":3}
     * gives "1 ~ 3", and binomial gives "n=..., p=...". Every other shape falls back to truncated
     * compact JSON.
     */
    private String describeNumberProvider(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return tr("gui.hundred_years_war.loot_table_tool.none");
        }

        if (element.isJsonPrimitive()) {
            return element.getAsJsonPrimitive().getAsString();
        }

        if (!element.isJsonObject()) {
            return compactJson(element);
        }

        JsonObject object = element.getAsJsonObject();
        String type = stripNamespace(stringOrDefault(object.get("type")));
        return switch (type) {
            case "constant" -> stringOrDefault(object.get("value"));
            case "uniform" -> stringOrDefault(object.get("min")) + " ~ " + stringOrDefault(object.get("max"));
            case "binomial" -> "n=" + stringOrDefault(object.get("n")) + ", p=" + stringOrDefault(object.get("p"));
            case "score" -> compactJson(element);
            default -> compactJson(element);
        };
    }

    /**
     * Output is capped at 72 characters: longer JSON is cut to 69 and given "...", so the result
     * is exactly 72.
     */
    private String compactJson(JsonElement element) {
        String json = COMPACT_GSON.toJson(element);
        if (json.length() <= 72) {
            return json;
        }
        return json.substring(0, 69) + "...";
    }

    /**
     * JSON null and absent members both become the "none" text. Primitives come back unquoted,
     * e.g. "minecraft:apple", and arrays or objects become truncated compact JSON.
     */
    private String stringOrDefault(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return tr("gui.hundred_years_war.loot_table_tool.none");
        }
        if (element.isJsonPrimitive()) {
            return element.getAsJsonPrimitive().getAsString();
        }
        return compactJson(element);
    }

    /**
     * "minecraft:item" gives "item", and text after the colon keeps its case. A value without a
     * usable colon is lowercased whole. That covers "Item" giving "item" and a trailing colon such
     * as "foo:" giving "foo:". Null or blank gives "unknown".
     */
    private String stripNamespace(String value) {
        if (value == null || value.isBlank()) {
            return tr("gui.hundred_years_war.loot_table_tool.unknown");
        }
        int separatorIndex = value.indexOf(':');
        if (separatorIndex >= 0 && separatorIndex + 1 < value.length()) {
            return value.substring(separatorIndex + 1);
        }
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Booleans are shown with the shared enabled/disabled translation keys.
     */
    private String yesNo(boolean value) {
        return value ? tr("gui.hundred_years_war.common.enabled") : tr("gui.hundred_years_war.common.disabled");
    }

    /**
     * Resolves a translation key to plain text in the client's current language, with args filling
     * its placeholders.
     */
    private String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
