/*
 * Builds a client-side recruitment window from the recruitment responses cached by
 * ClientPacketHandler, lets the player fill a cart with quantities of unit levels, and sends that
 * cart as one order. init draws the buttons, shows whatever is already cached and then asks for
 * fresh data; each refresh rebuilds the category list but keeps the category, the selected row,
 * the scroll and the cart when they still match. The categories list, the cart map and the
 * selection fields are shared by the click handlers, the draw methods and the cost totals. tick
 * recomputes the button states from the player's experience and inventory. The click handlers
 * rebuild the pixel layout that render uses, so both must change together.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public class RecruitmentScreen extends Screen {
    /**
     * Window size in GUI pixels. render, rebuildActionButtons and both click handlers all derive
     * their offsets from these constants.
     */
    private static final int WINDOW_WIDTH = 392;
    private static final int WINDOW_HEIGHT = 236;
    private static final int CATEGORY_WIDTH = 84;
    private static final int CATEGORY_ROW_HEIGHT = 20;
    private static final int UNIT_ROW_HEIGHT = 28;
    /**
     * Five rows of 28 pixels take 140 pixels, which fits inside the 174-pixel unit list.
     */
    private static final int MAX_VISIBLE_UNIT_ROWS = 5;

    /**
     * Rebuilt on every refresh, sorted by category id. A category appears only if it has at least
     * one unit row.
     */
    private final List<CategoryView> categories = new ArrayList<>();
    /**
     * Maps a unit level to a quantity. adjustQuantity keeps every value at 1 or more. Insertion
     * order sets the order of order entries and item totals. A refresh does not clear it.
     */
    private final Map<CartKey, Integer> cart = new LinkedHashMap<>();

    private String selectedCategoryId;
    private CartKey selectedEntryKey;
    /**
     * Index of the first unit row shown. It is clamped to 0..entries-5 wherever it is used.
     */
    private int unitScroll;
    @Nullable
    private LivingEntity previewEntity;
    private EntityControlUiHelper.CompactButton recruitButton;
    private EntityControlUiHelper.CompactButton clearCartButton;
    private EntityControlUiHelper.CompactButton doneButton;

    public RecruitmentScreen() {
        super(Component.translatable("gui.hundred_years_war.recruitment.title"));
    }

    @Override
    protected void init() {
        super.init();
        rebuildActionButtons();
        refreshFromCache();
        ClientPacketHandler.requestRecruitmentData(null);
    }

    /**
     * Re-reads the cache. The selection, scroll and cart carry over when their targets still
     * exist.
     */
    public void onRecruitmentDataUpdate() {
        refreshFromCache();
    }

    @Override
    public void tick() {
        // Button states are recomputed every tick because the cart, experience and inventory
        // change without any event reaching this screen.
        super.tick();
        if (recruitButton != null) {
            recruitButton.active = canSubmitOrder();
        }
        if (clearCartButton != null) {
            clearCartButton.active = !cart.isEmpty();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a button press never also hits a panel underneath.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only the left button selects rows or changes quantities.
        if (button != 0) {
            return false;
        }
        if (handleCategoryClick(mouseX, mouseY)) {
            return true;
        }
        return handleUnitRowClick(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // Scrolls one row per wheel step, whatever the size of delta, and works anywhere on the
        // screen. For example, 8 entries give maxScroll 3. A negative delta moves toward row 3 and
        // a positive delta moves back toward 0.
        List<RecruitmentEntryView> entries = getSelectedEntries();
        int maxScroll = Math.max(0, entries.size() - MAX_VISIBLE_UNIT_ROWS);
        if (maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
        }
        if (delta < 0.0) {
            unitScroll = Math.min(maxScroll, unitScroll + 1);
            return true;
        }
        if (delta > 0.0) {
            unitScroll = Math.max(0, unitScroll - 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        // Example with a 480-wide screen: left is 44, categoryX is 60 (left+16), unitListX is 152
        // (left+108) and rightPanelX is 288 (left+244). The right panel is 132 wide. The click
        // handlers use the same left+16 and left+108 offsets.
        int left = (width - WINDOW_WIDTH) / 2;
        int top = (height - WINDOW_HEIGHT) / 2;
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = WINDOW_WIDTH - 16;
        int contentHeight = WINDOW_HEIGHT - 34;
        int categoryX = contentX + 8;
        int categoryY = contentY + 18;
        int categoryHeight = contentHeight - 28;
        int unitListX = categoryX + CATEGORY_WIDTH + 8;
        int unitListWidth = 126;
        int unitListHeight = categoryHeight;
        int rightPanelX = unitListX + unitListWidth + 10;
        int rightPanelWidth = (contentX + contentWidth - 8) - rightPanelX;

        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, this.font, this.title, left, top, WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, contentX, contentY, contentWidth, contentHeight);
        EntityControlUiHelper.drawSeparator(graphics, unitListX - 6, contentY + 8, contentY + contentHeight - 8);
        EntityControlUiHelper.drawSeparator(graphics, rightPanelX - 6, contentY + 8, contentY + contentHeight - 8);

        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.categories"), categoryX, contentY + 6, 0xFFF0F0F0, 0.85F);
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.unit_list"), unitListX, contentY + 6, 0xFFF0F0F0, 0.85F);

        drawCategoryPanel(graphics, categoryX, categoryY, CATEGORY_WIDTH, categoryHeight);
        drawUnitList(graphics, unitListX, categoryY, unitListWidth, unitListHeight);
        drawPreviewPanel(graphics, rightPanelX, contentY + 6, rightPanelWidth, contentHeight - 12, mouseX, mouseY);

        // Called last so the buttons are drawn on top of the panels.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void rebuildActionButtons() {
        // Drops the previous buttons so a re-init does not leave duplicates at old positions.
        this.clearWidgets();

        int left = (width - WINDOW_WIDTH) / 2;
        int top = (height - WINDOW_HEIGHT) / 2;
        // All three buttons sit 28 pixels above the window bottom. Their right-anchored x offsets
        // of 170, 102 and 42, with widths 62, 54 and 34, leave 6-pixel gaps and an 8-pixel right
        // margin.
        int buttonY = top + WINDOW_HEIGHT - 28;

        recruitButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 170, buttonY, 62, 18, Component.translatable("gui.hundred_years_war.recruitment.submit"), button -> submitOrder());
        addRenderableWidget(recruitButton);

        clearCartButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 102, buttonY, 54, 18, Component.translatable("gui.hundred_years_war.recruitment.clear_cart"), button -> clearCart());
        addRenderableWidget(clearCartButton);

        doneButton = new EntityControlUiHelper.CompactButton(left + WINDOW_WIDTH - 42, buttonY, 34, 18, CommonComponents.GUI_DONE, button -> onClose());
        addRenderableWidget(doneButton);
    }

    /**
     * Flattens each cached response into one row per level of each accepted unit type, then
     * restores the selection against the rebuilt list.
     */
    private void refreshFromCache() {
        String previousCategory = selectedCategoryId;
        CartKey previousSelection = selectedEntryKey;
        categories.clear();

        // Copied into a list so it can be sorted by category id. The cache map itself is not
        // reordered.
        List<RecruitmentDataResponsePacket> responses = new ArrayList<>(ClientPacketHandler.getAllRecruitmentData().values());
        responses.sort(Comparator.comparing(RecruitmentDataResponsePacket::getCategoryId));

        for (RecruitmentDataResponsePacket response : responses) {
            List<RecruitmentEntryView> entries = new ArrayList<>();
            if (response.getUnitTypes() != null) {
                for (RecruitmentConfig.UnitTypeConfig unitType : response.getUnitTypes()) {
                    // Unit types with no level list, or ones refused by acceptsUnitType,
                    // contribute no rows.
                    if (unitType.getLevels() == null || !acceptsUnitType(unitType)) {
                        continue;
                    }
                    for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
                        entries.add(new RecruitmentEntryView(response.getCategoryId(), unitType, level));
                    }
                }
            }
            if (!entries.isEmpty()) {
                categories.add(new CategoryView(response.getCategoryId(), getCategoryTranslationKey(response.getCategoryId()), entries));
            }
        }

        // With nothing loaded, all selection state is reset, so each panel shows its loading text.
        if (categories.isEmpty()) {
            selectedCategoryId = null;
            selectedEntryKey = null;
            previewEntity = null;
            unitScroll = 0;
            return;
        }

        // Keeps the earlier category if it is still present; otherwise falls back to the first
        // category in sorted order.
        selectedCategoryId = categories.stream().anyMatch(category -> Objects.equals(category.id(), previousCategory)) ? previousCategory : categories.get(0).id();
        List<RecruitmentEntryView> selectedEntries = getSelectedEntries();
        // Example: the scroll was 4 and the category now has 7 rows, so it is clamped to 2.
        unitScroll = Mth.clamp(unitScroll, 0, Math.max(0, selectedEntries.size() - MAX_VISIBLE_UNIT_ROWS));

        // CartKey is a record and compares by value, so a key taken before the rebuild still
        // matches the newly built row for the same category, unit type and level.
        if (previousSelection != null && selectedEntries.stream().anyMatch(entry -> entry.key().equals(previousSelection))) {
            selectedEntryKey = previousSelection;
        } else if (!selectedEntries.isEmpty()) {
            selectedEntryKey = selectedEntries.get(0).key();
        } else {
            selectedEntryKey = null;
        }

        refreshPreviewEntity();
    }

    /**
     * Whether a unit type is listed; all are here, a subclass may filter them.
     */
    protected boolean acceptsUnitType(RecruitmentConfig.UnitTypeConfig unitType) {
        return true;
    }

    /**
     * Hit-tests the category column with the same geometry as drawCategoryPanel. maxRows is
     * (236-34-28)/20 = 8, the same number of rows the panel draws.
     */
    private boolean handleCategoryClick(double mouseX, double mouseY) {
        int left = (width - WINDOW_WIDTH) / 2;
        int top = (height - WINDOW_HEIGHT) / 2;
        int baseX = left + 16;
        int baseY = top + 26 + 18;
        int maxRows = Math.max(1, (WINDOW_HEIGHT - 34 - 28) / CATEGORY_ROW_HEIGHT);
        int rows = Math.min(maxRows, categories.size());

        for (int i = 0; i < rows; i++) {
            int y = baseY + i * CATEGORY_ROW_HEIGHT;
            // The last two pixels of each 20-pixel slot are the gap between rows and do not count
            // as a hit.
            if (mouseX >= baseX && mouseX < baseX + CATEGORY_WIDTH && mouseY >= y && mouseY < y + CATEGORY_ROW_HEIGHT - 2) {
                selectedCategoryId = categories.get(i).id();
                // Switching category resets the scroll and selects that category's first row. The
                // cart is left untouched.
                selectedEntryKey = null;
                unitScroll = 0;
                List<RecruitmentEntryView> entries = getSelectedEntries();
                if (!entries.isEmpty()) {
                    selectedEntryKey = entries.get(0).key();
                }
                refreshPreviewEntity();
                return true;
            }
        }
        return false;
    }

    /**
     * Only the rows in the visible window are tested. i is the position within that window, which
     * matches how drawUnitList places its rows.
     */
    private boolean handleUnitRowClick(double mouseX, double mouseY) {
        List<RecruitmentEntryView> entries = getVisibleEntries();
        int left = (width - WINDOW_WIDTH) / 2;
        int top = (height - WINDOW_HEIGHT) / 2;
        int listX = left + 16 + CATEGORY_WIDTH + 8;
        int listY = top + 26 + 18;
        int listWidth = 126;

        for (int i = 0; i < entries.size(); i++) {
            RecruitmentEntryView entry = entries.get(i);
            int y = listY + i * UNIT_ROW_HEIGHT;
            // Each row is 25 pixels tall; the remaining 3 pixels of the 28-pixel slot are spacing.
            if (mouseX < listX || mouseX >= listX + listWidth || mouseY < y || mouseY >= y + UNIT_ROW_HEIGHT - 3) {
                continue;
            }

            // These match the 14-pixel minus and plus boxes in drawUnitList. A click on the
            // quantity box between them selects the row.
            int minusX = listX + listWidth - 52;
            int plusX = listX + listWidth - 18;

            if (mouseX >= minusX && mouseX < minusX + 14) {
                // A quantity change keeps the current selection and preview.
                adjustQuantity(entry, -1);
            } else if (mouseX >= plusX && mouseX < plusX + 14) {
                adjustQuantity(entry, 1);
            } else {
                selectedEntryKey = entry.key();
                refreshPreviewEntity();
            }
            return true;
        }
        return false;
    }

    private void adjustQuantity(RecruitmentEntryView entry, int delta) {
        CartKey key = entry.key();
        // Never goes below zero, and there is no upper bound. Example: one unit plus -1 gives 0,
        // so the key is removed. Minus on an absent key also gives 0.
        int nextValue = Math.max(0, cart.getOrDefault(key, 0) + delta);
        if (nextValue == 0) {
            cart.remove(key);
        } else {
            cart.put(key, nextValue);
        }
    }

    private void clearCart() {
        cart.clear();
    }

    /**
     * Turns each cart line into an order entry with its category, unit type, level and quantity,
     * sends them and closes the screen. The cart does not outlive the screen. Affordability is
     * checked only through the recruit button's active state, which tick sets.
     */
    private void submitOrder() {
        List<RecruitmentOrderPacket.RecruitmentEntry> entries = new ArrayList<>();
        for (Map.Entry<CartKey, Integer> entry : cart.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            entries.add(new RecruitmentOrderPacket.RecruitmentEntry(
                entry.getKey().categoryId(),
                entry.getKey().unitTypeId(),
                entry.getKey().level(),
                entry.getValue()
            ));
        }
        if (entries.isEmpty()) {
            return;
        }
        ClientPacketHandler.sendRecruitmentOrder(entries);
        onClose();
    }

    /**
     * Rows are limited to what fits in the panel height: 174/20 gives 8. Categories past that are
     * neither drawn nor clickable.
     */
    private void drawCategoryPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        EntityControlUiHelper.drawInsetBox(graphics, x, y, width, height);
        if (categories.isEmpty()) {
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.loading"), x + width / 2, y + height / 2 - 4, 0xFFB8B8B8, 0.85F);
            return;
        }

        int rows = Math.min(categories.size(), Math.max(1, height / CATEGORY_ROW_HEIGHT));
        for (int i = 0; i < rows; i++) {
            CategoryView category = categories.get(i);
            int rowY = y + 2 + i * CATEGORY_ROW_HEIGHT;
            boolean selected = category.id().equals(selectedCategoryId);
            int fillColor = selected ? 0xAA5A5A5A : 0x66303030;
            graphics.fill(x + 2, rowY, x + width - 2, rowY + CATEGORY_ROW_HEIGHT - 2, fillColor);
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable(category.translationKey()), x + width / 2, rowY + 6, selected ? 0xFFF0F0F0 : 0xFFB8B8B8, 0.85F);
        }
    }

    private void drawUnitList(GuiGraphics graphics, int x, int y, int width, int height) {
        EntityControlUiHelper.drawInsetBox(graphics, x, y, width, height);
        List<RecruitmentEntryView> entries = getVisibleEntries();
        if (entries.isEmpty()) {
            // Shows loading text while no categories have arrived; otherwise the selected category
            // has no rows to list.
            Component message = categories.isEmpty() ? Component.translatable("gui.hundred_years_war.recruitment.loading") : Component.translatable("gui.hundred_years_war.recruitment.no_units");
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, message, x + width / 2, y + height / 2 - 4, 0xFFB8B8B8, 0.85F);
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            RecruitmentEntryView entry = entries.get(i);
            int rowY = y + 2 + i * UNIT_ROW_HEIGHT;
            boolean selected = entry.key().equals(selectedEntryKey);
            int fillColor = selected ? 0xAA595959 : 0x66303030;
            graphics.fill(x + 2, rowY, x + width - 2, rowY + UNIT_ROW_HEIGHT - 3, fillColor);

            EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable(entry.levelConfig().getTranslationKey()), x + 6, rowY + 4, 0xFFF0F0F0, 0.85F);
            // The brief line receives the level's time cost in seconds and its experience cost as
            // translation arguments.
            EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.unit_brief", entry.levelConfig().getTimeCostSeconds(), entry.levelConfig().getExpCost()), x + 6, rowY + 16, 0xFFB8B8B8, 0.75F);

            int minusX = x + width - 52;
            int qtyX = x + width - 36;
            int plusX = x + width - 18;
            drawMiniButton(graphics, minusX, rowY + 7, 14, 14, "-");
            drawMiniButton(graphics, plusX, rowY + 7, 14, 14, "+");
            // A dark 16x14 box sits between the minus and plus buttons and holds the quantity for
            // this row.
            graphics.fill(qtyX, rowY + 7, qtyX + 16, rowY + 21, 0x99202020);
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.literal(Integer.toString(cart.getOrDefault(entry.key(), 0))), qtyX + 8, rowY + 11, 0xFFF0F0F0, 0.85F);
        }
    }

    /**
     * The top part is an 88-pixel box for the entity. Under it come the level name, the cost of a
     * single unit, the totals for the whole cart, and the cart's item totals. Lines stack downward
     * with no height limit.
     */
    private void drawPreviewPanel(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        EntityControlUiHelper.drawScaledString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.preview"), x, y, 0xFFF0F0F0, 0.85F);
        EntityControlUiHelper.drawInsetBox(graphics, x, y + 12, width, 88);

        RecruitmentEntryView selectedEntry = getSelectedEntry();
        if (selectedEntry == null) {
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable("gui.hundred_years_war.recruitment.loading"), x + width / 2, y + 50, 0xFFB8B8B8, 0.85F);
            return;
        }

        if (previewEntity != null) {
            // Anchored at y+84, near the bottom of the box that spans y+12 to y+100, so the model
            // stands inside it.
            EntityControlUiHelper.renderEntityPreview(graphics, previewEntity, x + width / 2, y + 84, mouseX, mouseY);
        } else {
            EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable("gui.hundred_years_war.entity_control.preview_unavailable"), x + width / 2, y + 52, 0xFFB8B8B8, 0.85F);
        }

        EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.translatable(selectedEntry.levelConfig().getTranslationKey()), x + width / 2, y + 106, 0xFFF0F0F0, 0.85F);

        int lineY = y + 122;
        drawInfoLine(graphics, x, width, lineY, Component.translatable("gui.hundred_years_war.recruitment.single_time"), Component.literal(selectedEntry.levelConfig().getTimeCostSeconds() + "s"));
        lineY += 12;
        drawInfoLine(graphics, x, width, lineY, Component.translatable("gui.hundred_years_war.recruitment.single_exp"), Component.literal(Integer.toString(selectedEntry.levelConfig().getExpCost())));
        lineY += 14;

        // Item costs for one unit of the selected level, not multiplied by the cart quantity.
        for (Map.Entry<Item, Integer> entry : collectSelectedItemCosts(selectedEntry).entrySet()) {
            drawInfoLine(graphics, x, width, lineY, entry.getKey().getDescription(), Component.literal("x" + entry.getValue()));
            lineY += 11;
        }

        lineY += 4;
        // The total includes the fixed base time, so an empty cart still shows 05:00.
        drawInfoLine(graphics, x, width, lineY, Component.translatable("gui.hundred_years_war.recruitment.total_time"), Component.literal(formatDuration(getTotalTimeTicks())));
        lineY += 12;
        drawInfoLine(graphics, x, width, lineY, Component.translatable("gui.hundred_years_war.recruitment.total_exp"), Component.literal(Integer.toString(getTotalExpCost())));
        lineY += 12;
        drawInfoLine(graphics, x, width, lineY, Component.translatable("gui.hundred_years_war.recruitment.total_units"), Component.literal(Integer.toString(getTotalUnitCount())));
        lineY += 14;

        for (Map.Entry<Item, Integer> entry : getTotalItemCosts().entrySet()) {
            // An item total is drawn in red when the player's inventory holds less than it.
            int color = hasEnoughItem(entry.getKey(), entry.getValue()) ? 0xFFF0F0F0 : 0xFFFF7B7B;
            EntityControlUiHelper.drawScaledString(graphics, this.font, Component.literal(entry.getKey().getDescription().getString() + " x" + entry.getValue()), x, lineY, color, 0.75F);
            lineY += 10;
        }
    }

    private void drawMiniButton(GuiGraphics graphics, int x, int y, int width, int height, String label) {
        // A dark one-pixel border with a lighter inner fill.
        graphics.fill(x, y, x + width, y + height, 0xFF404040);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF6A6A6A);
        EntityControlUiHelper.drawScaledCenteredString(graphics, this.font, Component.literal(label), x + width / 2, y + 4, 0xFFF0F0F0, 0.85F);
    }

    private void drawInfoLine(GuiGraphics graphics, int x, int width, int y, Component label, Component value) {
        EntityControlUiHelper.drawScaledString(graphics, this.font, label, x, y, 0xFFB8B8B8, 0.75F);
        // Values are drawn in a column 58 pixels left of the panel's right edge.
        EntityControlUiHelper.drawScaledString(graphics, this.font, value, x + width - 58, y, 0xFFF0F0F0, 0.75F);
    }

    /**
     * Returns the category's own list, not a copy, or an empty list when no category matches the
     * selection.
     */
    private List<RecruitmentEntryView> getSelectedEntries() {
        for (CategoryView category : categories) {
            if (category.id().equals(selectedCategoryId)) {
                return category.entries();
            }
        }
        return List.of();
    }

    private List<RecruitmentEntryView> getVisibleEntries() {
        List<RecruitmentEntryView> entries = getSelectedEntries();
        if (entries.isEmpty()) {
            return List.of();
        }
        // Example: 8 rows with unitScroll 3 give the subList 3..8, which is the last five rows.
        int start = Mth.clamp(unitScroll, 0, Math.max(0, entries.size() - MAX_VISIBLE_UNIT_ROWS));
        int end = Math.min(entries.size(), start + MAX_VISIBLE_UNIT_ROWS);
        return entries.subList(start, end);
    }

    @Nullable
    private RecruitmentEntryView getSelectedEntry() {
        if (selectedEntryKey == null) {
            return null;
        }
        for (RecruitmentEntryView entry : getSelectedEntries()) {
            if (entry.key().equals(selectedEntryKey)) {
                return entry;
            }
        }
        return null;
    }

    private void refreshPreviewEntity() {
        // Cleared first, so any early return leaves no preview of the previous selection.
        previewEntity = null;
        RecruitmentEntryView selectedEntry = getSelectedEntry();
        Minecraft minecraft = Minecraft.getInstance();
        if (selectedEntry == null || minecraft.level == null) {
            return;
        }

        ResourceLocation entityId = selectedEntry.previewEntityId();
        if (entityId == null) {
            return;
        }

        // The entity is only constructed for rendering; nothing here adds it to the level. If
        // create returns null, the instanceof checks below leave previewEntity null.
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(entityId).create(minecraft.level);
        if (entity instanceof BaseCombatSupport combatSupport) {
            // Equipment is applied before the mount is attached, and both use the same equipment
            // level as the first unit of the level.
            combatSupport.setEquipment(selectedEntry.previewEquipmentLevel());
        }
        if (entity instanceof LivingEntity livingEntity) {
            EntityControlUiHelper.attachRecruitmentPreviewMount(livingEntity, selectedEntry.previewEquipmentLevel());
            previewEntity = livingEntity;
        }
    }

    /**
     * Sums experience cost times quantity. Cart keys that no longer match a loaded row add
     * nothing. Example: 2 units at 30 plus 1 unit at 50 give 110.
     */
    private int getTotalExpCost() {
        int total = 0;
        for (Map.Entry<CartKey, Integer> entry : cart.entrySet()) {
            RecruitmentEntryView view = findEntry(entry.getKey());
            if (view != null) {
                total += view.levelConfig().getExpCost() * entry.getValue();
            }
        }
        return total;
    }

    private long getTotalTimeTicks() {
        // Fixed five-minute base time, plus each unit's time cost
        long total = 20L * 60L * 5L;
        for (Map.Entry<CartKey, Integer> entry : cart.entrySet()) {
            RecruitmentEntryView view = findEntry(entry.getKey());
            if (view != null) {
                // At 20 ticks per second, the base is 6000 ticks. Three units of 40 seconds add
                // 2400, for 8400 ticks, which formatDuration shows as 07:00.
                total += 20L * view.levelConfig().getTimeCostSeconds() * entry.getValue();
            }
        }
        return total;
    }

    /**
     * Counts every cart quantity, including keys that are not in the currently loaded catalog.
     */
    private int getTotalUnitCount() {
        int total = 0;
        for (Map.Entry<CartKey, Integer> entry : cart.entrySet()) {
            total += entry.getValue();
        }
        return total;
    }

    private Map<Item, Integer> collectSelectedItemCosts(RecruitmentEntryView entry) {
        Map<Item, Integer> costs = new LinkedHashMap<>();
        if (entry.levelConfig().getItemCosts() == null) {
            return costs;
        }
        for (RecruitmentConfig.ItemCost itemCost : entry.levelConfig().getItemCosts()) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemCost.getItemId()));
            // Ids that resolve to air, the item registry's default, are left out.
            if (item != Items.AIR) {
                costs.put(item, itemCost.getCount());
            }
        }
        return costs;
    }

    private Map<Item, Integer> getTotalItemCosts() {
        Map<Item, Integer> costs = new LinkedHashMap<>();
        for (Map.Entry<CartKey, Integer> entry : cart.entrySet()) {
            RecruitmentEntryView view = findEntry(entry.getKey());
            if (view == null || view.levelConfig().getItemCosts() == null) {
                continue;
            }
            for (RecruitmentConfig.ItemCost itemCost : view.levelConfig().getItemCosts()) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemCost.getItemId()));
                if (item == Items.AIR) {
                    continue;
                }
                // Sums across the cart. Example: 3 units each costing 2 of an item, plus 1 unit
                // costing 5 of the same item, give 11.
                costs.merge(item, itemCost.getCount() * entry.getValue(), Integer::sum);
            }
        }
        return costs;
    }

    /**
     * True only with a player, a non-empty cart, enough total experience and enough of every
     * required item.
     */
    private boolean canSubmitOrder() {
        Player player = Minecraft.getInstance().player;
        if (player == null || cart.isEmpty()) {
            return false;
        }

        if (getPlayerExperience(player) < getTotalExpCost()) {
            return false;
        }

        for (Map.Entry<Item, Integer> entry : getTotalItemCosts().entrySet()) {
            if (!hasEnoughItem(entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private boolean hasEnoughItem(Item item, int required) {
        Player player = Minecraft.getInstance().player;
        return player != null && countItem(player.getInventory(), item) >= required;
    }

    // Total experience points from the player's level and progress toward the next level
    private int getPlayerExperience(Player player) {
        int level = player.experienceLevel;
        int base;
        // Worked values: level 10 gives 100 + 60 = 160, level 20 gives 1000 - 810 + 360 = 550, and
        // level 35 gives 5512.5 - 5687.5 + 2220 = 2045.
        if (level <= 16) {
            base = level * level + 6 * level;
        } else if (level <= 31) {
            base = (int) (2.5 * level * level - 40.5 * level + 360.0);
        } else {
            base = (int) (4.5 * level * level - 162.5 * level + 2220.0);
        }
        // The fractional progress is scaled by the points needed for the next level and truncated.
        return (int) (player.experienceProgress * player.getXpNeededForNextLevel()) + base;
    }

    /**
     * Adds counts from the main inventory, the offhand and the armor slots. ItemStack.is(Item)
     * matches on the item alone.
     */
    private int countItem(Inventory inventory, Item item) {
        int total = 0;
        for (ItemStack stack : inventory.items) {
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        for (ItemStack stack : inventory.offhand) {
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        for (ItemStack stack : inventory.armor) {
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    @Nullable
    private RecruitmentEntryView findEntry(CartKey key) {
        for (CategoryView category : categories) {
            for (RecruitmentEntryView entry : category.entries()) {
                if (entry.key().equals(key)) {
                    return entry;
                }
            }
        }
        return null;
    }

    private String getCategoryTranslationKey(String categoryId) {
        // The category id is appended unchanged, so a new category needs a matching language
        // entry.
        return "recruitment.hundred_years_war.category." + categoryId;
    }

    // Rounds partial seconds up
    private String formatDuration(long ticks) {
        // Example: 8401 ticks become 8420/20 = 421 seconds, shown as 07:01. Minutes are not
        // capped, so 7200 seconds show as 120:00.
        long totalSeconds = (ticks + 19L) / 20L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private record CategoryView(String id, String translationKey, List<RecruitmentEntryView> entries) {
    }

    /**
     * Identifies one row and is the cart key. The same unit type and level in two categories are
     * two separate keys.
     */
    private record CartKey(String categoryId, String unitTypeId, int level) {
    }

    /**
     * One list row: a single level of a unit type within a category.
     */
    private record RecruitmentEntryView(String categoryId, RecruitmentConfig.UnitTypeConfig unitType, RecruitmentConfig.ArmyLevelConfig levelConfig) {
        public CartKey key() {
            return new CartKey(categoryId, unitType.getId(), levelConfig.getLevel());
        }

        @Nullable
        public ResourceLocation previewEntityId() {
            // The preview uses the first unit in the level's unit list. With no units there is
            // nothing to preview.
            if (levelConfig.getUnits() == null || levelConfig.getUnits().isEmpty()) {
                return null;
            }
            return ResourceLocation.parse(levelConfig.getUnits().get(0).getEntityType());
        }

        public int previewEquipmentLevel() {
            // Falls back to equipment level 0 when the level lists no units.
            if (levelConfig.getUnits() == null || levelConfig.getUnits().isEmpty()) {
                return 0;
            }
            return levelConfig.getUnits().get(0).getEquipmentLevel();
        }
    }
}
