/*
 * Client container screen that shows a warehouse's cached item list in a scrollable 9-by-5 grid,
 * narrowed by a search box, and turns mouse actions into packets: clicking a listed stack requests
 * it, releasing a carried stack over the grid deposits it, and the two sort buttons send sort
 * changes. The menu holds the cached items, capacity and sort state; updateItemData and
 * updateSortState write new values into it and then rebuild filteredItems. scrollOffset is a 0..1
 * fraction that getScrollItemOffset turns into a whole-row item offset, and render, renderItems
 * and mouseClicked each recompute the same slot grid from it, so their geometry must stay in step.
 * justClickedWarehouseItem ties a press to the following release so a request click does not also
 * count as a deposit.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlScreenHandler;

public class WarehouseControlScreen extends AbstractContainerScreen<WarehouseControlScreenHandler> {
    
    private EditBox searchBox;
    private Button sortButton;
    private Button orderButton;
    private Button rangeButton;
    
    /**
     * Fraction of the scroll range, clamped to 0..1 by every writer, not pixels or rows;
     * getScrollItemOffset multiplies it by getMaxScroll and rounds to a whole row.
     */
    private float scrollOffset = 0.0f;
    
    /**
     * True only between a press on the scrollbar while the list is scrollable and the next mouse
     * release.
     */
    private boolean isScrolling = false;
    private int scrollMouseY = 0;
    
    private static final int ITEMS_PER_ROW = 9;
    private static final int VISIBLE_ROWS = 5;
    private static final int ITEM_SIZE = 18;
    
    /**
     * Entries of the menu's cached list that match the search, kept in cached order; the grid,
     * tooltips and click handling all index into this list.
     */
    private List<ItemStack> filteredItems = new ArrayList<>();
    /**
     * Lowercased text of the last filter pass; scroll resets only when this changes, so data
     * refreshes keep the current scroll position.
     */
    private String lastSearchText = "";
    
    public WarehouseControlScreen(WarehouseControlScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 195;
        this.imageHeight = 256;
        // With a 256-pixel-tall image this puts the inventory label at y 162.
        this.inventoryLabelY = this.imageHeight - 94;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Placed at offset (8,20), inside the light field that renderBg draws from (8,20) to
        // (119,32), since the box itself is unbordered.
        this.searchBox = new EditBox(this.font,
                this.leftPos + 8,
                this.topPos + 20,
                110, 12,
                Component.literal(""));
        this.searchBox.setMaxLength(50);
        this.searchBox.setBordered(false);
        this.searchBox.setTextColor(0x404040);
        this.searchBox.setCanLoseFocus(true);
        // Each edit re-runs the filter.
        this.searchBox.setResponder(text -> updateFilteredItems());
        this.addRenderableWidget(searchBox);
        
        this.sortButton = Button.builder(
                Component.translatable("gui.hundred_years_war.warehouse.sort." + getCurrentSortType()),
                button -> {
                    // The two flags pick which setting changes: this button passes (true, false),
                    // the order button (false, true). The label is then rebuilt from the menu's
                    // cached sort type, so it changes here only if that cache already holds the
                    // new value; updateSortState refreshes it again.
                    ClientPacketHandler.sendWarehouseSortChange(
                            menu.getBlockPos(), true, false);
                    updateSortButton();
                })
                .pos(this.leftPos + 122, this.topPos + 18)
                .size(50, 16)
                .build();
        this.addRenderableWidget(sortButton);
        
        this.orderButton = Button.builder(
                Component.literal(isAscending() ? "▲" : "▼"),
                button -> {
                    ClientPacketHandler.sendWarehouseSortChange(
                            menu.getBlockPos(), false, true);
                    updateOrderButton();
                })
                .pos(this.leftPos + 174, this.topPos + 18)
                .size(16, 16)
                .build();
        this.addRenderableWidget(orderButton);
        
        this.rangeButton = Button.builder(
                Component.translatable("gui.hundred_years_war.warehouse.range"),
                button -> {
                    // With no block entity the click does nothing; otherwise the range screen
                    // replaces this one.
                    WarehouseControlBlockEntity blockEntity = menu.getBlockEntity();
                    if (blockEntity != null) {
                        this.minecraft.setScreen(new WarehouseControlRangeScreen(blockEntity));
                    }
                })
                .pos(this.leftPos + 60, this.topPos + 152)
                .size(60, 16)
                .build();
        this.addRenderableWidget(rangeButton);
        
        // Called with the box still empty, so every cached item is listed; focus is then cleared
        // so keys start out going to the container screen.
        updateFilteredItems();
        clearSearchFocus();
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        
        // Slot tooltips come from renderTooltip; grid entries are not slots, so their tooltips are
        // drawn by the loop below.
        renderTooltip(graphics, mouseX, mouseY);
        
        int startX = this.leftPos + 8;
        int startY = this.topPos + 38;
        
        // i is the on-screen cell, itemIndex adds the scroll offset: with a one-row offset of 9,
        // cell 0 shows item 9.
        for (int i = 0; i < getVisibleItemCount(); i++) {
            int itemIndex = i + getScrollItemOffset();
            // Skips empty cells on a partly filled last row.
            if (itemIndex >= filteredItems.size()) continue;
            
            // Cell 10 lands in column 1, row 1, so it sits 18 pixels right of and below
            // startX/startY.
            int x = startX + (i % ITEMS_PER_ROW) * ITEM_SIZE;
            int y = startY + (i / ITEMS_PER_ROW) * ITEM_SIZE;
            
            if (mouseX >= x && mouseX < x + ITEM_SIZE && mouseY >= y && mouseY < y + ITEM_SIZE) {
                ItemStack stack = filteredItems.get(itemIndex);
                graphics.renderTooltip(this.font, stack, mouseX, mouseY);
            }
        }
        
        // Highlight the warehouse area as a drop target while carrying an item
        if (!this.menu.getCarried().isEmpty()) {
            // Same rectangle as the dark grid area filled in renderBg and as the deposit zone
            // tested in mouseReleased.
            int endX = this.leftPos + 170;
            int endY = this.topPos + 130;
            if (mouseX >= startX && mouseX <= endX && mouseY >= startY && mouseY <= endY) {
                graphics.fill(startX, startY, endX, endY, 0x4080FF80);
            }
        }
    }
    
    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 1, 0xFF373737);
        graphics.fill(leftPos, topPos + imageHeight - 1, leftPos + imageWidth, topPos + imageHeight, 0xFF373737);
        graphics.fill(leftPos, topPos, leftPos + 1, topPos + imageHeight, 0xFF373737);
        graphics.fill(leftPos + imageWidth - 1, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF373737);
        
        // Overwrites the base fill everywhere except the one-pixel dark border drawn just above.
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, 0xFFE0E0E0);
        
        graphics.fill(leftPos + 7, topPos + 19, leftPos + 120, topPos + 33, 0xFF373737);
        graphics.fill(leftPos + 8, topPos + 20, leftPos + 119, topPos + 32, 0xFFF0F0F0);
        
        // Grid frame; the inner area is 162 by 92 pixels, enough for 9 columns and 5 rows of
        // 18-pixel cells.
        graphics.fill(leftPos + 7, topPos + 37, leftPos + 171, topPos + 131, 0xFF8B8B8B);
        graphics.fill(leftPos + 8, topPos + 38, leftPos + 170, topPos + 130, 0xFF373737);
        
        int scrollbarX = leftPos + 175;
        int scrollbarY = topPos + 38;
        int scrollbarHeight = 92;
        
        graphics.fill(scrollbarX, scrollbarY, scrollbarX + 12, scrollbarY + scrollbarHeight, 0xFFAAAAAA);
        graphics.fill(scrollbarX + 1, scrollbarY + 1, scrollbarX + 11, scrollbarY + scrollbarHeight - 1, 0xFF606060);
        
        if (canScroll()) {
            // The 15-pixel slider can travel 77 pixels, so an offset of 0.5 puts its top 38 pixels
            // down the track.
            float scrollPos = scrollOffset * (scrollbarHeight - 15);
            int sliderY = scrollbarY + (int)scrollPos;
            
            boolean isMouseOverSlider = mouseX >= scrollbarX && mouseX < scrollbarX + 12 &&
                                       mouseY >= sliderY && mouseY < sliderY + 15;
            
            int sliderColor = isScrolling ? 0xFF404040 : 
                             isMouseOverSlider ? 0xFF505050 : 0xFF808080;
                             
            graphics.fill(scrollbarX, sliderY, scrollbarX + 12, sliderY + 15, sliderColor);
            graphics.fill(scrollbarX + 1, sliderY + 1, scrollbarX + 11, sliderY + 14, 0xFFCCCCCC);
        } else {
            // When nothing scrolls, a greyed slider is pinned at the top of the track.
            graphics.fill(scrollbarX, scrollbarY, scrollbarX + 12, scrollbarY + 15, 0xFF808080);
            graphics.fill(scrollbarX + 1, scrollbarY + 1, scrollbarX + 11, scrollbarY + 14, 0xFF999999);
        }
        
        // Backgrounds for three rows of player inventory cells, followed by a separate hotbar row
        // at y 232, each an 18-pixel cell with a one-pixel frame.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = leftPos + 8 + col * 18;
                int y = topPos + 174 + row * 18;
                graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
                graphics.fill(x, y, x + 16, y + 16, 0xFF373737);
            }
        }
        
        for (int col = 0; col < 9; col++) {
            int x = leftPos + 8 + col * 18;
            int y = topPos + 232;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
            graphics.fill(x, y, x + 16, y + 16, 0xFF373737);
        }
        
        // Runs inside renderBg, before super.render draws slots and the carried stack, so those
        // end up on top of the grid items.
        renderItems(graphics);
        
        graphics.fill(leftPos + 50, topPos + 135, leftPos + 130, topPos + 149, 0xFF373737);
        graphics.fill(leftPos + 51, topPos + 136, leftPos + 129, topPos + 148, 0xFFF0F0F0);
        // Shows used over total, such as "120/640", centred on x 90, the midpoint of the 50..130
        // box.
        String capacityText = String.format("%d/%d", menu.getUsedCapacity(), menu.getTotalCapacity());
        graphics.drawCenteredString(this.font, capacityText, leftPos + 90, topPos + 138, 0x404040);
    }
    
    private void renderItems(GuiGraphics graphics) {
        int startX = leftPos + 8;
        int startY = topPos + 38;
        
        for (int i = 0; i < getVisibleItemCount(); i++) {
            int itemIndex = i + getScrollItemOffset();
            if (itemIndex >= filteredItems.size()) continue;
            
            ItemStack stack = filteredItems.get(itemIndex);
            int x = startX + (i % ITEMS_PER_ROW) * ITEM_SIZE;
            int y = startY + (i / ITEMS_PER_ROW) * ITEM_SIZE;
            
            graphics.renderItem(stack, x, y);
            
            // Currently just the stack's own count.
            int actualCount = getActualItemCount(stack);
            String countText = null;
            
            // Counts above the stack size are drawn manually, abbreviated past 999
            if (actualCount > 999) {
                countText = (actualCount / 1000) + "k";
            } else if (actualCount > stack.getMaxStackSize()) {
                countText = String.valueOf(actualCount);
            }
            
            if (countText != null) {
                graphics.pose().pushPose();
                // Lifts the text in z so it draws over the item model.
                graphics.pose().translate(0, 0, 200);
                
                // Right-aligned to the cell's right edge.
                graphics.drawString(this.font, countText, 
                                   x + 17 - this.font.width(countText), 
                                   y + 9, 0xFFFFFF, true);
                graphics.pose().popPose();
            } else {
                graphics.renderItemDecorations(font, stack, x, y);
            }
        }
    }
    
    /**
     * Set by a press on a grid entry and read by the next mouseReleased to block a deposit.
     */
    private boolean justClickedWarehouseItem = false;
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Presses on the search box go to the default handling so the box can take focus.
        if (searchBox != null && searchBox.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        
        // Any other press drops search focus.
        clearSearchFocus();
        
        justClickedWarehouseItem = false;
        
        int startX = leftPos + 8;
        int startY = topPos + 38;
        
        for (int i = 0; i < getVisibleItemCount(); i++) {
            int itemIndex = i + getScrollItemOffset();
            if (itemIndex >= filteredItems.size()) continue;
            
            int x = startX + (i % ITEMS_PER_ROW) * ITEM_SIZE;
            int y = startY + (i / ITEMS_PER_ROW) * ITEM_SIZE;
            
            if (mouseX >= x && mouseX < x + ITEM_SIZE && mouseY >= y && mouseY < y + ITEM_SIZE) {
                ItemStack stack = filteredItems.get(itemIndex);
                // Mouse button 1 is the right button.
                boolean rightClick = button == 1;
                boolean shiftClick = hasShiftDown();
                
                justClickedWarehouseItem = true;
                
                // Returning true keeps the default slot click handling from also acting on this
                // press.
                ClientPacketHandler.sendWarehouseItemRequest(menu.getBlockPos(), stack, shiftClick, rightClick);
                return true;
            }
        }
        
        int scrollbarX = leftPos + 175;
        int scrollbarY = topPos + 38;
        // The hit area is 90 pixels tall, slightly shorter than the drawn track; a press only
        // starts a drag, and the slider moves on the first drag event.
        if (mouseX >= scrollbarX && mouseX < scrollbarX + 12 && 
            mouseY >= scrollbarY && mouseY < scrollbarY + 90) {
            
            if (canScroll()) {
                isScrolling = true;
                scrollMouseY = (int)mouseY;
                return true;
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends a scrollbar drag.
        isScrolling = false;
        
        // A left release with a stack on the cursor, inside the grid, and not right after a
        // request click, deposits the carried stack.
        if (button == 0 && !justClickedWarehouseItem && menu.getCarried() != null && !menu.getCarried().isEmpty()) {
            int startX = leftPos + 8;
            int startY = topPos + 38;
            int endX = leftPos + 170;
            int endY = topPos + 130;
            
            if (mouseX >= startX && mouseX <= endX && 
                mouseY >= startY && mouseY <= endY) {
                
                ClientPacketHandler.sendWarehouseItemDeposit(menu.getBlockPos());
                return true;
            }
        }
        
        justClickedWarehouseItem = false;
        
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isScrolling) {
            int scrollbarY = topPos + 38;
            int scrollbarHeight = 75;
            
            // Maps the absolute cursor height onto 75 pixels: 30 pixels below the track top gives
            // 0.4, and the result is clamped; the drag deltas are not used.
            float newScroll = ((float)mouseY - scrollbarY) / (float)scrollbarHeight;
            scrollOffset = Math.max(0.0f, Math.min(1.0f, newScroll));
            
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        if (canScroll()) {
            int maxScroll = getMaxScroll();
            // One wheel notch moves 1/maxScroll, which is one row; a positive delta scrolls up.
            // With 100 items maxScroll is 7, so a notch shifts the offset by 1/7.
            scrollOffset -= (float)(delta / maxScroll);
            scrollOffset = Math.max(0.0f, Math.min(1.0f, scrollOffset));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) {
            // 257 and 335 are the GLFW codes for Enter and keypad Enter; either one leaves the
            // search box.
            if (keyCode == 257 || keyCode == 335) {
                clearSearchFocus();
                return true;
            }
            
            // Gives the box editing keys such as Backspace and the arrow keys.
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            
            // While typing, swallow every key except Escape so hotkeys don't fire
            if (keyCode != 256) {
                return true;
            }
        }
        
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) {
            if (searchBox.charTyped(codePoint, modifiers)) {
                return true;
            }
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    private void clearSearchFocus() {
        if (searchBox != null) {
            searchBox.setFocused(false);
        }
        // Clearing the screen's focused child stops key and character events from being routed to
        // the box.
        this.setFocused(null);
    }
    
    private void updateFilteredItems() {
        filteredItems.clear();
        // Dereferences searchBox, so this must run after init has created it.
        String searchText = searchBox.getValue().toLowerCase();
        
        for (ItemStack stack : menu.getCachedItems()) {
            // Case-insensitive substring match on the display name or the item's string form;
            // empty text keeps every entry.
            if (searchText.isEmpty() || 
                stack.getHoverName().getString().toLowerCase().contains(searchText) ||
                stack.getItem().toString().toLowerCase().contains(searchText)) {
                filteredItems.add(stack);
            }
        }
        
        if (!searchText.equals(lastSearchText)) {
            scrollOffset = 0.0f;
            lastSearchText = searchText;
        }
    }
    
    private boolean canScroll() {
        // Scrolling starts only beyond 45 entries.
        return filteredItems.size() > ITEMS_PER_ROW * VISIBLE_ROWS;
    }
    
    private int getMaxScroll() {
        // (size - 1) / 9 is the last row's index, so this is the number of rows past the visible
        // five: 46 items give 1 and 100 items give 7. The floor of 1 keeps mouseScrolled from
        // dividing by zero.
        return Math.max(1, (filteredItems.size() - 1) / ITEMS_PER_ROW - VISIBLE_ROWS + 1);
    }
    
    private int getScrollItemOffset() {
        if (!canScroll()) return 0;
        // An offset of 0.5 with maxScroll 7 rounds 3.5 to 4 rows, which starts the grid at item
        // 36.
        return (Math.round(scrollOffset * getMaxScroll())) * ITEMS_PER_ROW;
    }
    
    private int getVisibleItemCount() {
        return Math.min(filteredItems.size(), ITEMS_PER_ROW * VISIBLE_ROWS);
    }
    
    private int getActualItemCount(ItemStack displayStack) {
        return displayStack.getCount();
    }
    
    private String getCurrentSortType() {
        return menu.getCachedSortType().toLowerCase();
    }
    
    private boolean isAscending() {
        return menu.getCachedSortAscending();
    }
    
    private void updateSortButton() {
        sortButton.setMessage(Component.translatable("gui.hundred_years_war.warehouse.sort." + getCurrentSortType()));
    }
    
    private void updateOrderButton() {
        orderButton.setMessage(Component.literal(isAscending() ? "▲" : "▼"));
    }
    
    /**
     * Stores the new data in the menu, then refilters; scroll is kept unless the search text
     * changed.
     */
    public void updateItemData(List<ItemStack> items, int totalCapacity, int usedCapacity) {
        menu.updateCachedItems(items, totalCapacity, usedCapacity);
        updateFilteredItems();
    }
    
    @Override
    public WarehouseControlScreenHandler getMenu() {
        return this.menu;
    }
    
    /**
     * Refreshes both button labels from the updated cache and refilters so the grid follows the
     * cached list's order.
     */
    public void updateSortState(String sortType, boolean ascending) {
        menu.updateSortState(sortType, ascending);
        updateSortButton();
        updateOrderButton();
        updateFilteredItems();
    }
}
