/*
 * Lets the player edit a list of blocks and block tags for one template attribute, then hands the
 * result back as JSON. The selection lives in an insertion-ordered map from key to weight. It is
 * filled from the initial JSON, grown by clicking registry suggestions or using the add buttons,
 * and shrunk by clicking selected rows. Save passes it to the save handler and returns to the
 * parent screen. In weighted mode keys are bare block ids, and each visible row gets a weight edit
 * box that writes back into the map; otherwise keys carry a "block:" or "tag:" prefix and the
 * result is a plain string array. Both lists show six rows at a time, each scrolled by its own
 * offset.
 */
package minelio.hundred_years_war.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;

public class BlockSelectorEditorScreen extends Screen {
    private static final int WINDOW_WIDTH = 390;
    private static final int WINDOW_HEIGHT = 260;
    private static final int ROW_HEIGHT = 22;
    /**
     * Offset from the window top to the first list row; both lists show six rows from here, a
     * count written directly into the clicking, scrolling and drawing code.
     */
    private static final int ROW_START_Y = 80;
    /**
     * Gap in pixels between the end of a scrolling id and the start of its repeated copy.
     */
    private static final int TEXT_SCROLL_GAP = 12;
    /**
     * Milliseconds per pixel of marquee movement, so a hovered id scrolls about 33 pixels per
     * second.
     */
    private static final long TEXT_SCROLL_SPEED_MS = 30L;

    private final Screen parent;
    private final String attributeKey;
    private final boolean weighted;
    private final Consumer<JsonElement> saveHandler;
    /**
     * Key to weight, kept in insertion order so rows and the saved JSON follow the order entries
     * were added; in unweighted mode every value is 1 and only the keys are saved.
     */
    private final LinkedHashMap<String, Integer> selected = new LinkedHashMap<>();
    private final List<Block> suggestions = new ArrayList<>();
    /**
     * Weight boxes currently added as widgets, keyed by the entry they edit, so the next rebuild
     * can remove exactly these.
     */
    private final LinkedHashMap<String, EditBox> visibleWeightBoxes = new LinkedHashMap<>();
    private EditBox searchBox;
    /**
     * Index of the first selected entry drawn, kept between 0 and size minus 6 by scrolling and by
     * clampSelectedOffset.
     */
    private int selectedOffset;
    /**
     * Index of the first suggestion drawn; reset to 0 whenever the suggestions are rebuilt.
     */
    private int suggestionOffset;

    public BlockSelectorEditorScreen(Screen parent, String attributeKey, JsonElement initialValue,
                                     boolean weighted, Consumer<JsonElement> saveHandler) {
        super(Component.translatable("gui.hundred_years_war.template_properties.block_selector.title"));
        this.parent = parent;
        this.attributeKey = attributeKey;
        this.weighted = weighted;
        this.saveHandler = saveHandler;
        // Runs before init, so it only fills the map; weight boxes are built once the screen size
        // and font are known.
        loadInitialValue(initialValue);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void loadInitialValue(JsonElement value) {
        // A JSON shape that does not match the mode leaves the selection empty.
        if (weighted && value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                try {
                    // Weights below 1 are raised to 1, so a stored 0 loads as weight 1; values
                    // that cannot be read as an int throw and that entry is skipped.
                    selected.put(entry.getKey(), Math.max(1, entry.getValue().getAsInt()));
                } catch (RuntimeException ignored) {
                }
            }
        } else if (!weighted && value != null && value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                // Only string items are kept, each with weight 1; repeated strings collapse into
                // one entry, and keys are stored as written, prefix included.
                if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                    selected.put(item.getAsString(), 1);
                }
            }
        }
    }

    @Override
    protected void init() {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;

        this.searchBox = new EditBox(this.font, left + 14, top + 34, 210, 18, Component.empty());
        this.searchBox.setHint(Component.translatable("gui.hundred_years_war.template_properties.block_selector.search_hint"));
        // Every edit of the search text rebuilds the suggestion list and scrolls it back to the
        // top.
        this.searchBox.setResponder(value -> this.refreshSuggestions());
        this.addRenderableWidget(this.searchBox);

        // The add and category buttons exist only in unweighted mode; in weighted mode entries are
        // added by clicking suggestions alone.
        if (!weighted) {
            this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.add"),
                    button -> this.addSearchValue()).pos(left + 230, top + 33).size(54, 20).build());
            this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.template_properties.block_selector.add_category"),
                    button -> this.addCategory()).pos(left + 290, top + 33).size(86, 20).build());
        }

        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.save"),
                        button -> this.save())
                .pos(left + WINDOW_WIDTH - 120, top + WINDOW_HEIGHT - 28)
                .size(52, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"),
                        button -> this.onClose())
                .pos(left + WINDOW_WIDTH - 64, top + WINDOW_HEIGHT - 28)
                .size(52, 20)
                .build());

        // Init runs again after a resize, which replaces the search box with an empty one, so
        // suggestions and weight boxes are rebuilt against the new layout.
        this.refreshSuggestions();
        this.rebuildVisibleWeightBoxes();
    }

    private void refreshSuggestions() {
        this.suggestions.clear();
        this.suggestionOffset = 0;
        // With no search box yet the filter is empty, which lists every block.
        String filter = this.searchBox == null ? "" : this.searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        // Text starting with "#" names a tag, so the suggestion list stays empty and the category
        // button is the way to add it.
        if (filter.startsWith("#")) {
            return;
        }

        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Matching is a substring test on the full id, so "oak_l" finds minecraft:oak_log and
            // minecraft:oak_leaves.
            if (id != null && (filter.isEmpty() || id.toString().contains(filter))) {
                this.suggestions.add(block);
            }
        }
    }

    private void addSearchValue() {
        // Adds the first match of the whole list regardless of scrolling; with no match, or a "#"
        // filter, nothing happens.
        if (this.suggestions.isEmpty()) {
            return;
        }

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this.suggestions.get(0));
        if (id != null) {
            // putIfAbsent leaves an existing entry's weight and position untouched, so adding a
            // duplicate changes nothing.
            this.selected.putIfAbsent(this.weighted ? id.toString() : "block:" + id, 1);
            this.rebuildVisibleWeightBoxes();
        }
    }

    private void addCategory() {
        String value = this.searchBox.getValue().trim();
        // The text after "#" must parse as a resource location but is not checked against any
        // registered tag. No weight boxes are rebuilt, because this button exists only in
        // unweighted mode, which has none.
        if (value.startsWith("#") && ResourceLocation.tryParse(value.substring(1)) != null) {
            this.selected.putIfAbsent("tag:" + value.substring(1), 1);
        }
    }

    private void save() {
        if (this.weighted) {
            JsonObject value = new JsonObject();
            // Each key becomes a property holding its weight, in map order.
            this.selected.forEach(value::addProperty);
            this.saveHandler.accept(value);
        } else {
            JsonArray value = new JsonArray();
            // Weights are dropped; the array keeps only the keys, in map order.
            this.selected.keySet().forEach(value::add);
            this.saveHandler.accept(value);
        }
        // Returns to the parent only after the handler has received the value.
        this.onClose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        // In weighted mode the removal area stops at left + 136, so clicks on the weight boxes at
        // left + 140 reach those widgets instead of removing the row.
        int selectedRowRight = this.weighted ? left + 136 : left + 188;

        if (button == 0 && mouseX >= left + 14 && mouseX < selectedRowRight && mouseY >= top + ROW_START_Y - 2
                && mouseY < top + ROW_START_Y + 6 * ROW_HEIGHT) {
            // Rows are 22 pixels apart, starting 2 pixels above ROW_START_Y; a click at top + 101
            // gives (101 - 80 + 2) / 22 = 1, the second visible row, plus the scroll offset.
            int index = this.selectedOffset + ((int) mouseY - top - ROW_START_Y + 2) / ROW_HEIGHT;
            if (index >= 0 && index < this.selected.size()) {
                // The map has no positional access, so the keys are copied to a list to find the
                // clicked one.
                String selectedKey = new ArrayList<>(this.selected.keySet()).get(index);
                this.selected.remove(selectedKey);
                // Clamping keeps the view full after a removal near the end, and the weight boxes
                // are rebuilt because the rows shifted.
                this.clampSelectedOffset();
                this.rebuildVisibleWeightBoxes();
                return true;
            }
        }

        if (button == 0 && mouseX >= left + 200 && mouseX < left + WINDOW_WIDTH - 12 && mouseY >= top + ROW_START_Y - 2
                && mouseY < top + ROW_START_Y + 6 * ROW_HEIGHT) {
            int index = this.suggestionOffset + ((int) mouseY - top - ROW_START_Y + 2) / ROW_HEIGHT;
            if (index >= 0 && index < this.suggestions.size()) {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this.suggestions.get(index));
                if (id != null) {
                    // Same key format as addSearchValue; the click is consumed even when no id is
                    // found.
                    this.selected.putIfAbsent(this.weighted ? id.toString() : "block:" + id, 1);
                    this.rebuildVisibleWeightBoxes();
                }
                return true;
            }
        }

        // Clicks outside both lists go to the widgets: buttons, search box and weight boxes.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;

        if (mouseX >= left + 12 && mouseX < left + 190 && mouseY >= top + ROW_START_Y - 2
                && mouseY < top + ROW_START_Y + 6 * ROW_HEIGHT) {
            // Scrolling down (negative delta) moves one row forward, and the offset is clamped to
            // 0 through size minus 6, so with 10 entries it stops at 4. Weight boxes follow the
            // visible rows, hence the rebuild.
            this.selectedOffset = Math.max(0, Math.min(Math.max(0, this.selected.size() - 6), this.selectedOffset + (delta < 0 ? 1 : -1)));
            this.rebuildVisibleWeightBoxes();
            return true;
        }
        if (mouseX >= left + 200 && mouseX < left + WINDOW_WIDTH - 12 && mouseY >= top + ROW_START_Y - 2
                && mouseY < top + ROW_START_Y + 6 * ROW_HEIGHT) {
            // Suggestions have no widgets, so only the offset changes.
            this.suggestionOffset = Math.max(0, Math.min(Math.max(0, this.suggestions.size() - 6), this.suggestionOffset + (delta < 0 ? 1 : -1)));
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    @Override
    public void onClose() {
        // This is also the cancel path; nothing is saved unless save ran first.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        graphics.fill(left, top, left + WINDOW_WIDTH, top + WINDOW_HEIGHT, 0xFF202020);
        graphics.drawCenteredString(this.font, Component.translatable("template_attribute." + this.attributeKey),
                this.width / 2, top + 10, 0xFFFFFF);

        graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.template_properties.block_selector.suggestions"), left + 202, top + 62, 0xFFBBBBBB);
        graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.template_properties.block_selector.selected"), left + 14, top + 62, 0xFFBBBBBB);
        if (this.weighted) {
            graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.template_properties.block_selector.weight"), left + 140, top + 62, 0xFFBBBBBB);
        }

        int suggestionY = top + ROW_START_Y;
        int suggestionIndex = 0;
        int shownSuggestions = 0;
        for (Block block : this.suggestions) {
            // Entries before the scroll offset are skipped, and the post-increment check then
            // draws at most six rows.
            if (suggestionIndex++ < this.suggestionOffset) {
                continue;
            }
            if (shownSuggestions++ >= 6) {
                break;
            }
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Hover uses the same 20-pixel band as the click area, lighting the row and starting
            // its id marquee.
            boolean hovered = mouseX >= left + 200 && mouseX < left + WINDOW_WIDTH - 12 && mouseY >= suggestionY - 2 && mouseY < suggestionY + 18;
            graphics.fill(left + 200, suggestionY - 2, left + WINDOW_WIDTH - 12, suggestionY + 18, hovered ? 0xFF555555 : 0xFF3A3A3A);
            ItemStack stack = new ItemStack(block);
            graphics.renderItem(stack, left + 202, suggestionY);
            drawScrollingId(graphics, id == null ? "" : id.toString(), left + 222, suggestionY + 4, 156, hovered, 0xFFE0E0E0);
            suggestionY += ROW_HEIGHT;
        }

        int selectedY = top + ROW_START_Y;
        int index = 0;
        int shown = 0;
        for (Map.Entry<String, Integer> entry : this.selected.entrySet()) {
            if (index++ < this.selectedOffset) {
                continue;
            }
            if (shown++ >= 6) {
                break;
            }
            boolean hovered = mouseX >= left + 12 && mouseX < left + 190 && mouseY >= selectedY - 2 && mouseY < selectedY + 18;
            graphics.fill(left + 12, selectedY - 2, left + 190, selectedY + 18, hovered ? 0xFF555555 : 0xFF3A3A3A);
            String label = entry.getKey();
            // Only entries naming a registered block get an icon; tag entries show text alone.
            Block selectedBlock = this.resolveSelectedBlock(entry.getKey());
            if (selectedBlock != null) {
                graphics.renderItem(new ItemStack(selectedBlock), left + 14, selectedY);
            }
            // Weighted rows leave room for the weight box at left + 140.
            int labelWidth = this.weighted ? 98 : 146;
            drawScrollingId(graphics, label, left + 34, selectedY + 4, labelWidth, hovered, 0xFFFFFFFF);
            selectedY += ROW_HEIGHT;
        }

        // Widgets are drawn last, so buttons and edit boxes sit on top of the panel and rows.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void rebuildVisibleWeightBoxes() {
        // Old boxes are removed from the screen before new ones are made; otherwise each rebuild
        // would leave stale boxes rendered and clickable.
        this.visibleWeightBoxes.values().forEach(this::removeWidget);
        this.visibleWeightBoxes.clear();
        if (!this.weighted) {
            return;
        }

        int left = (this.width - WINDOW_WIDTH) / 2;
        int top = (this.height - WINDOW_HEIGHT) / 2;
        int index = 0;
        int shown = 0;
        for (Map.Entry<String, Integer> entry : this.selected.entrySet()) {
            if (index++ < this.selectedOffset) {
                continue;
            }
            if (shown >= 6) {
                break;
            }
            String key = entry.getKey();
            // Each box lines up with the row it edits: y = top + 80 + visible index × 22.
            EditBox box = new EditBox(this.font, left + 140, top + ROW_START_Y + shown * ROW_HEIGHT, 42, 16, Component.empty());
            // Accepts an empty field, so the user can clear it while typing, or a positive integer
            // without a leading zero; "0" and "012" are rejected.
            box.setFilter(value -> value.matches("^$|[1-9]\\d*"));
            // The value is set before the responder is attached, so filling the box does not write
            // back into the map.
            box.setValue(String.valueOf(entry.getValue()));
            // The captured key ties the box to its entry, not to a row position.
            box.setResponder(value -> this.updateWeight(key, value));
            this.visibleWeightBoxes.put(key, box);
            this.addRenderableWidget(box);
            shown++;
        }
    }

    private void updateWeight(String key, String value) {
        try {
            // An empty field, or digits beyond int range (which the filter lets through), throws
            // here and leaves the previous weight in place.
            int weight = Integer.parseInt(value);
            if (weight > 0) {
                this.selected.put(key, weight);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private void clampSelectedOffset() {
        // Example: 7 entries at offset 1 with one removed leaves 6 entries, so the offset drops to
        // 0.
        this.selectedOffset = Math.max(0, Math.min(this.selectedOffset, Math.max(0, this.selected.size() - 6)));
    }

    /**
     * Draws an id that fits in maxWidth as it is; a longer one is clipped to that width and, while
     * hovered, scrolled as a looping marquee.
     */
    private void drawScrollingId(GuiGraphics graphics, String text, int x, int y, int maxWidth, boolean hovered, int color) {
        int textWidth = this.font.width(text);
        if (textWidth <= maxWidth) {
            graphics.drawString(this.font, text, x, y, color);
            return;
        }

        int left = x;
        int right = x + maxWidth;
        int top = y - 1;
        int bottom = y + this.font.lineHeight + 1;
        // The scissor box clips to the column plus one pixel above and below the line; it must be
        // disabled on every exit or later drawing would be clipped too.
        graphics.enableScissor(left, top, right, bottom);
        if (!hovered) {
            graphics.drawString(this.font, text, x, y, color);
            graphics.disableScissor();
            return;
        }

        int totalWidth = textWidth + TEXT_SCROLL_GAP;
        // Moves one pixel every 30 ms and wraps at text width plus gap; a 200-pixel id loops every
        // 212 pixels, about 6.4 seconds.
        int scroll = (int) ((Util.getMillis() / TEXT_SCROLL_SPEED_MS) % totalWidth);
        graphics.drawString(this.font, text, x - scroll, y, color);
        // A second copy trails by one full cycle, so as the first slides out the next enters after
        // a 12-pixel gap.
        graphics.drawString(this.font, text, x - scroll + totalWidth, y, color);
        graphics.disableScissor();
    }

    private Block resolveSelectedBlock(String key) {
        // Weighted keys are bare ids; unweighted keys resolve only when they start with "block:",
        // so tag entries never name a block.
        String idText = this.weighted ? key : key.startsWith("block:") ? key.substring("block:".length()) : "";
        ResourceLocation id = ResourceLocation.tryParse(idText);
        // The registry check makes unknown ids give null, so those rows draw no icon.
        return id != null && BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
    }
}
