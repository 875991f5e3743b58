/*
 * Client screen for editing a workstation's transport routes and sending them to the server. The
 * constructor fills a separate TransportData from the handler's serialized data, and every edit
 * (mode, side, quantity, filters, delete, reorder) changes that local object. init adds the apply,
 * cancel and unbind buttons, then builds one RouteEntry per route. renderBg draws the frame and
 * the clipped, scrolled list. The mouse handlers share scrollOffset and totalContentHeight for the
 * scrollbar and pass clicks to the entries. After any change to the size or order of the route
 * list, updateRouteEntries must run, because each entry keeps a fixed list index. Closing sends
 * the local data unless a button already decided what to do.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.data.TransportData;

public class TransportOrderScreen extends AbstractContainerScreen<TransportOrderScreenHandler> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");
    /**
     * Height in pixels of the visible route band, which starts at topPos + 30. The scrollbar
     * arithmetic below uses the literal 120 for this value, so both must change together.
     */
    private static final int SCROLL_AREA_HEIGHT = 120; // 滚动区域高度
    /**
     * The top of an entry is topPos + 30 + index * 52 - scrollOffset; for example, index 2 with
     * offset 30 starts at topPos + 104.
     */
    private static final int ENTRY_HEIGHT = 52; // 单个条目高度：名称(12) + 数量(12) + 过滤(16) + 间距(12)
    
    private TransportData transportData;
    private TransportData originalData; // 保存原始数据用于取消
    private List<RouteEntry> routeEntries = new ArrayList<>();
    /**
     * Pixels by which the list is shifted up. It is clamped to the range 0 to totalContentHeight -
     * 120, and it drops to 0 when the content fits.
     */
    private int scrollOffset = 0;
    private int totalContentHeight = 0;
    /**
     * The drag fields record where a thumb drag began. mouseDragged computes each new offset from
     * these start values instead of adding up small steps.
     */
    private boolean isDraggingScrollbar = false;
    private double scrollDragStartY = 0;
    private int scrollDragStartOffset = 0;
    /**
     * Set by apply, cancel and unbind so that onClose does not send the data again. Closing any
     * other way, for example with Escape, leaves it false, so the edits are saved.
     */
    private boolean skipApplyOnClose = false;
    
    public TransportOrderScreen(TransportOrderScreenHandler handler, Inventory playerInventory, Component title) {
        super(handler, playerInventory, title);
        this.imageWidth = 256;
        this.imageHeight = 240;
        // 设置玩家背包标签位置，使其与玩家物品栏对齐
        this.inventoryLabelY = this.imageHeight - 94;
        
        // 从handler获取数据的深拷贝用于显示和编辑
        this.transportData = cloneTransportData(handler.getTransportData());
        this.originalData = cloneTransportData(handler.getTransportData());
    }
    
    /**
     * Builds a new TransportData by writing the source to NBT and reading it back with the client
     * level's registries. With no client level loaded, the result is an empty TransportData.
     */
    private TransportData cloneTransportData(TransportData source) {
        TransportData clone = new TransportData();
        // 通过NBT序列化实现深拷贝
        Level level = Minecraft.getInstance().level;
        if (level != null) {
            clone.deserializeNBT(source.serializeNBT(level.registryAccess()), level.registryAccess());
        }
        return clone;
    }

    @Override
    protected void init() {
        super.init();
        // 创建右上角的确认按钮
        this.addRenderableWidget(Button.builder(Component.translatable("gui.apply"), button -> applyChanges())
                .pos(this.leftPos + this.imageWidth - 85, this.topPos + 5)
                .size(40, 20)
                .build());
        
        // 创建取消按钮
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> cancelChanges())
                .pos(this.leftPos + this.imageWidth - 42, this.topPos + 5)
                .size(40, 20)
                .build());
        
        // 创建左上角的解绑按钮（小一点、扁一点）
        this.addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.transport_order.unbind"), button -> unbindWorkstation())
                .pos(this.leftPos + 5, this.topPos + 15)
                .size(50, 12)
                .build());
        // Builds the route entries after the buttons exist. init can run again when the window
        // resizes, and rebuilding here keeps the quantity boxes matched to the current routes.
        updateRouteEntries();
    }
    
    private void applyChanges() {
        // 应用更改并关闭
        saveChanges();
        // Set after saving so that the onClose call below does not send a second update.
        skipApplyOnClose = true;
        onClose();
    }
    
    private void saveChanges() {
        // 发送数据包到服务器保存数据
        BlockPos boundPos = menu.getBoundPos();
        // Without a bound position nothing is sent, and the edits are dropped when the screen
        // closes.
        if (boundPos != null) {
            ClientPacketHandler.sendTransportDataUpdate(boundPos, transportData);
        }
    }
    
    private void cancelChanges() {
        // 不保存更改，直接关闭
        skipApplyOnClose = true;
        // The flag suppresses the save in onClose, so the local copy is discarded.
        onClose();
    }
    
    private void unbindWorkstation() {
        // 发送解绑数据包
        ClientPacketHandler.sendUnbindTransportOrder();
        
        // 关闭GUI
        skipApplyOnClose = true;
        // The flag keeps the edited routes from being sent after the unbind packet.
        onClose();
    }
    
    @Override
    public void onClose() {
        // 如果不是通过应用按钮关闭，则自动应用
        if (!skipApplyOnClose) {
            // Reached when the screen closes without one of the three buttons, so the current
            // edits are still sent.
            saveChanges();
        }
        // 总是关闭GUI
        super.onClose();
    }
    
    /**
     * Rebuilds every entry from the current route list. Old quantity boxes are removed first so
     * stale boxes do not stay registered. Example: 4 routes give a height of 208 and a maximum
     * offset of 88; after deleting one, the height is 156 and the offset is clamped to at most 36.
     */
    private void updateRouteEntries() {
        // 清理旧的widget
        for (RouteEntry entry : routeEntries) {
            if (entry != null && entry.quantityBox != null) {
                this.removeWidget(entry.quantityBox);
            }
        }
        routeEntries.clear();
        
        List<TransportData.TransportRoute> routes = transportData.getRoutes();
        totalContentHeight = routes.size() * ENTRY_HEIGHT;
        scrollOffset = Math.max(0, Math.min(scrollOffset, totalContentHeight - SCROLL_AREA_HEIGHT));
        
        for (int i = 0; i < routes.size(); i++) {
            RouteEntry entry = new RouteEntry(i, routes.get(i));
            routeEntries.add(entry);
            // addWidget registers the box only for input. Drawing is done by RouteEntry.render
            // inside the scissor region, so the box is clipped with the list.
            this.addWidget(entry.quantityBox);
        }
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        this.renderTooltip(graphics, mouseX, mouseY);
    }
    
    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        // 绘制完整的GUI框架和背景
        drawGuiFrame(graphics, mouseX, mouseY);
        
        // 绘制滚动区域中的路线条目 - 添加裁剪区域
        graphics.enableScissor(this.leftPos, this.topPos + 30, 
                            this.leftPos + this.imageWidth - 10, this.topPos + 30 + SCROLL_AREA_HEIGHT);
        
        // Entries that are only partly inside the band are still drawn; the scissor set above cuts
        // them at the band edges.
        for (RouteEntry entry : routeEntries) {
            int entryY = topPos + 30 + entry.index * ENTRY_HEIGHT - scrollOffset;
            // 只渲染可见区域内的widget
            boolean isVisible = entryY + ENTRY_HEIGHT > topPos + 30 && entryY < topPos + 30 + SCROLL_AREA_HEIGHT;
            
            // 设置widget位置
            entry.quantityBox.setX(leftPos + 8 + 65);
            // Boxes are repositioned every frame because scrolling moves them, and clicks rely on
            // these coordinates.
            entry.quantityBox.setY(entryY + 12);
            
            // A hidden box is also made inactive, so it cannot take clicks or focus while scrolled
            // out of view.
            entry.quantityBox.visible = isVisible;
            entry.quantityBox.active = isVisible;
            
            if (isVisible) {
                entry.render(graphics, leftPos + 8, entryY, mouseX, mouseY);
            }
        }
        
        graphics.disableScissor();
    }
    
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // 不渲染默认的标题和容器标签
        // 只渲染我们自己的标题
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
    }
    
    /**
     * Draws the whole background with flat fills, in this order: outer border, inner panel, list
     * band, scrollbar track, optional thumb, then inventory slot backgrounds at fixed offsets. The
     * handler's slot positions must match these offsets for items to appear inside the squares.
     */
    private void drawGuiFrame(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        
        // 绘制主容器背景
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xFFC6C6C6);
        
        // 绘制边框
        graphics.fill(x, y, x + this.imageWidth, y + 1, 0xFF373737); // 上边
        graphics.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF373737); // 下边
        graphics.fill(x, y, x + 1, y + this.imageHeight, 0xFF373737); // 左边
        graphics.fill(x + this.imageWidth - 1, y, x + this.imageWidth, y + this.imageHeight, 0xFF373737); // 右边
        
        // 绘制内边框
        graphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + this.imageHeight - 1, 0xFFE0E0E0);
        
        // 绘制滚动区域背景
        graphics.fill(x + 4, y + 30, x + this.imageWidth - 14, y + 30 + SCROLL_AREA_HEIGHT, 0xFFF0F0F0);
        
        // 绘制滚动条背景
        graphics.fill(x + this.imageWidth - 10, y + 30, x + this.imageWidth - 4, y + 30 + SCROLL_AREA_HEIGHT, 0xFFAAAAAA);
        
        // 绘制滚动条（如果需要）
        if (totalContentHeight > SCROLL_AREA_HEIGHT) {
            // The thumb height is proportional to the visible share of the content, with a minimum
            // of 20 pixels. For 5 routes the total is 260, so the thumb is 14400 / 260 = 55
            // pixels. At the maximum offset of 140 its top is at 30 + 140 * 65 / 140 = 95, and its
            // bottom meets the track end at 150.
            int scrollBarHeight = Math.max(20, (int)((float)(120 * 120) / totalContentHeight));
            int scrollBarY = y + 30 + (int)((float)scrollOffset * (120 - scrollBarHeight) / (totalContentHeight - 120));
            
            // The thumb is drawn one pixel inside the track on each side. Hover is tested against
            // the thumb only, while the click test in mouseClicked uses the full track width.
            int scrollBarX = x + this.imageWidth - 9;
            int scrollBarRight = x + this.imageWidth - 5;
            boolean isHovered = mouseX >= scrollBarX && mouseX < scrollBarRight
                    && mouseY >= scrollBarY && mouseY < scrollBarY + scrollBarHeight;
            // Dragging wins over hovering, which wins over idle, when picking the thumb shade.
            int scrollBarColor = isDraggingScrollbar ? 0xFF404040 : (isHovered ? 0xFF505050 : 0xFF606060);
            graphics.fill(scrollBarX, scrollBarY, scrollBarRight, scrollBarY + scrollBarHeight, scrollBarColor);
        }
        
        // 绘制物品栏（模仿原版箱子GUI）
        int inventoryY = y + 158;
        
        // 绘制物品栏背景
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Slots are spaced 18 pixels apart, with a 1-pixel light ring around a 16-pixel
                // dark square. Column 3 of row 1 sits at x + 101, inventoryY + 18.
                int slotX = x + 47 + col * 18;
                int slotY = inventoryY + row * 18;
                
                // 绘制槽位背景
                graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF8B8B8B);
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF373737);
            }
        }
        
        // 绘制快捷栏背景
        for (int col = 0; col < 9; col++) {
            int slotX = x + 47 + col * 18;
            // The hotbar sits 58 pixels below the first row: three 18-pixel rows plus a 4-pixel
            // gap.
            int slotY = inventoryY + 58;
            
            graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, 0xFF8B8B8B);
            graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF373737);
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The parent runs first, so buttons, focused quantity boxes and slots get the click. The
        // scrollbar and entry checks still run, and the parent's result is returned only if
        // neither of them handles the click.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        
        // 检查滚动条点击
        if (button == 0 && totalContentHeight > SCROLL_AREA_HEIGHT) {
            // The hit area is the whole track, and it is only checked when the content is taller
            // than the band.
            int scrollBarX = leftPos + imageWidth - 10;
            int scrollBarRight = leftPos + imageWidth - 4;
            int scrollBarTop = topPos + 30;
            int scrollBarBottom = topPos + 30 + SCROLL_AREA_HEIGHT;
            
            if (mouseX >= scrollBarX && mouseX < scrollBarRight && 
                mouseY >= scrollBarTop && mouseY < scrollBarBottom) {
                
                // 计算滚动条当前位置和大小
                int scrollBarHeight = Math.max(20, (int)((float)(120 * 120) / totalContentHeight));
                // Same thumb size and position formula as drawGuiFrame, so the hit area matches
                // what is drawn.
                int scrollBarY = scrollBarTop + (int)((float)scrollOffset * (120 - scrollBarHeight) / (totalContentHeight - 120));
                
                // 检查是否点击了滚动条本身
                if (mouseY >= scrollBarY && mouseY < scrollBarY + scrollBarHeight) {
                    // 开始拖动滚动条
                    isDraggingScrollbar = true;
                    scrollDragStartY = mouseY;
                    scrollDragStartOffset = scrollOffset;
                    return true;
                } else {
                    // 点击了滚动条轨道，直接跳转
                    float clickRatio = (float)(mouseY - scrollBarTop) / SCROLL_AREA_HEIGHT;
                    // A click on the track jumps in proportion to how far down it lands. With a
                    // total of 260, a click 60 of 120 pixels down gives 0.5 * 140 = 70.
                    scrollOffset = (int)(clickRatio * (totalContentHeight - 120));
                    scrollOffset = Math.max(0, Math.min(scrollOffset, totalContentHeight - 120));
                    return true;
                }
            }
        }
        
        // 获取滚动区域边界
        int scrollAreaTop = topPos + 30;
        int scrollAreaBottom = topPos + 30 + SCROLL_AREA_HEIGHT;
        
        // 检查是否在滚动区域内
        if (mouseY >= scrollAreaTop && mouseY < scrollAreaBottom) {
            // 检查路线条目点击
            for (RouteEntry entry : routeEntries) {
                // Same position and visibility rule as renderBg. Only entries that intersect the
                // band can be clicked.
                int entryY = topPos + 30 + entry.index * ENTRY_HEIGHT - scrollOffset;
                if (entryY + ENTRY_HEIGHT > scrollAreaTop && entryY < scrollAreaBottom) {
                    // 更新输入框位置
                    entry.quantityBox.setX(leftPos + 8 + 65);
                    // Keeps the box in line with the current offset, as renderBg does, before the
                    // entry tests the click.
                    entry.quantityBox.setY(entryY + 12);
                    
                    // 检查是否点击了这个条目
                    boolean needsUpdate = entry.handleClick(leftPos + 8, entryY, mouseX, mouseY, button);
                    if (needsUpdate) {
                        // Only delete and move set this flag. Mode, side and filter changes alter
                        // the route in place, so the existing entries stay valid.
                        if (entry.needsListUpdate) {
                            updateRouteEntries();
                        }
                        // The first entry that handles the click ends the search.
                        return true;
                    }
                }
            }
        }
        return handled;
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar && button == 0 && totalContentHeight > SCROLL_AREA_HEIGHT) {
            // 计算新的滚动位置
            int scrollBarHeight = Math.max(20, (int)((float)(120 * 120) / totalContentHeight));
            // The mouse movement is scaled by the ratio of scrollable content to free track space.
            // With a total of 260 and a thumb of 55, dragging 13 pixels gives 13 / 65 * 140 = 28
            // pixels of offset.
            double mouseDelta = mouseY - scrollDragStartY;
            double scrollRatio = mouseDelta / (SCROLL_AREA_HEIGHT - scrollBarHeight);
            int newOffset = scrollDragStartOffset + (int)(scrollRatio * (totalContentHeight - 120));
            
            scrollOffset = Math.max(0, Math.min(newOffset, totalContentHeight - 120));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && isDraggingScrollbar) {
            // Ends a thumb drag whatever the pointer position, and consumes the release.
            isDraggingScrollbar = false;
            return true;
        }

        // 处理拖拽过滤槽位
        if (this.hoveredSlot != null && this.hoveredSlot.hasItem()) {
            ItemStack heldStack = this.hoveredSlot.getItem();
            if (!heldStack.isEmpty()) {
                // 获取滚动区域边界
                int scrollAreaTop = topPos + 30;
                int scrollAreaBottom = topPos + 30 + SCROLL_AREA_HEIGHT;
                
                // 检查是否在过滤槽位上释放
                for (RouteEntry entry : routeEntries) {
                    int entryY = topPos + 30 + entry.index * ENTRY_HEIGHT - scrollOffset;
                    if (entryY + ENTRY_HEIGHT > scrollAreaTop && entryY < scrollAreaBottom) {
                        // Filter squares sit 26 pixels below the entry top, the same as buttonY +
                        // 14 in RouteEntry.render. For entry 0 at offset 0, square 2 spans leftPos
                        // + 44 and topPos + 56.
                        int slotY = entryY + 26;
                        
                        for (int i = 0; i < 8; i++) {
                            int slotX = leftPos + 8 + i * 18;
                            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) {
                                ItemStack filterStack = heldStack.copy();
                                filterStack.setCount(1);
                                entry.route.setFilter(i, filterStack);
                                // The entries are rebuilt so that their views reflect the changed
                                // filter.
                                updateRouteEntries();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        if (totalContentHeight > SCROLL_AREA_HEIGHT) {
            // Each wheel step moves 10 pixels, and a positive delta scrolls up. When the content
            // fits, the event passes to the parent.
            scrollOffset -= (int)(delta * 10);
            scrollOffset = Math.max(0, Math.min(scrollOffset, totalContentHeight - SCROLL_AREA_HEIGHT));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 让EditBox处理键盘输入
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean charTyped(char chr, int modifiers) {
        // 让EditBox处理字符输入
        return super.charTyped(chr, modifiers);
    }
    
    private boolean isSlotUnderMouse(Slot slot, double mouseX, double mouseY) {
        // Slot coordinates are relative to the panel, so the GUI origin is added. The hit box is
        // the 16-pixel item square.
        int x = leftPos + slot.x;
        int y = topPos + slot.y;
        return mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
    }
    
    // 路线条目内部类
    private class RouteEntry {
        /**
         * One visible row for a single route. index is the route's position in the list when the
         * entry was built, and it becomes stale as soon as the list changes until
         * updateRouteEntries runs.
         */
        final int index;
        final TransportData.TransportRoute route;
        private EditBox quantityBox;
        /**
         * Set by handleClick and read by mouseClicked to decide whether the entries must be
         * rebuilt.
         */
        boolean needsListUpdate = false;
        
        RouteEntry(int index, TransportData.TransportRoute route) {
            this.index = index;
            this.route = route;
            
            // 创建数量输入框
            quantityBox = new EditBox(font, 0, 0, 30, 12, Component.literal(""));
            // Together with the filter below, this allows at most three digits. The empty string
            // is allowed, so the field can be cleared, and the responder stores it as 0.
            quantityBox.setMaxLength(3);
            quantityBox.setValue(String.valueOf(route.getQuantity()));
            // 设置过滤器，只允许数字输入
            quantityBox.setFilter(s -> s.matches("^[0-9]{0,3}$"));
            quantityBox.setCanLoseFocus(true);
            quantityBox.setTextColor(0xFFFFFF);
            quantityBox.setTextColorUneditable(0x808080);
            quantityBox.setBordered(true);
            // Runs on every accepted edit and writes the value straight into the route. For
            // example, "250" stores 250. If parsing fails, the quantity already stored is kept.
            quantityBox.setResponder(s -> {
                try {
                    int quantity = s.isEmpty() ? 0 : Integer.parseInt(s);
                    quantity = Math.max(0, Math.min(quantity, 999));
                    route.setQuantity(quantity);
                } catch (NumberFormatException ignored) {
                    // 忽略无效输入
                }
            });
        }
        
        /**
         * Layout: the first row holds the name, the coordinates at x + 120 and the delete button
         * at x + 220. The second row holds mode (60 wide), the quantity box at x + 65, side at x +
         * 100 and move-up at x + 220. The third row holds the eight filter squares and move-down.
         * Nothing is drawn when no client level is loaded.
         */
        void render(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
            Level level = minecraft.level;
            if (level == null) return;
            
            BlockPos pos = route.getTargetPos();
            BlockState state = level.getBlockState(pos);
            Block block = state.getBlock();
            
            // 包含序号的目标方块名称
            String blockName = String.format("%d. %s", index + 1, block.getName().getString());
            // 名称显示宽度到 x+112 为止，为坐标留出空间
            blockName = ellipsizeByWidth(blockName, 112);
            graphics.drawString(font, blockName, x, y, 0x404040, false);
            
            // 坐标
            String posString = String.format("[%d, %d, %d]", pos.getX(), pos.getY(), pos.getZ());
            graphics.drawString(font, posString, x + 120, y, 0x404040, false);
            
            // 第二行：按钮区域
            int buttonY = y + 12;
            
            // 模式按钮，宽度60，按文本自动省略
            String modeText = Component.translatable(route.getMode().getTranslationKey()).getString();
            // 54 of the 60 pixels leaves 3 pixels of padding on each side.
            modeText = ellipsizeByWidth(modeText, 54); // 预留内边距
            boolean modeHovered = isInside(mouseX, mouseY, x, buttonY, 60, 12);
            drawButton(graphics, x, buttonY, 60, 12, modeText, modeHovered);
            
            // 数量输入框 - 固定在 x + 65, y + 12 位置
            this.quantityBox.setX(x + 65);
            this.quantityBox.setY(buttonY);
            
            // 直接渲染数量输入框（不需要translate，因为已经设置了正确的位置）
            this.quantityBox.render(graphics, mouseX, mouseY, 0.0f);
            
            // 侧边按钮，预留宽度70，按文本自动省略
            String sideText = Component.translatable(route.getSideTranslationKey()).getString();
            sideText = ellipsizeByWidth(sideText, 64); // 预留内边距
            boolean sideHovered = isInside(mouseX, mouseY, x + 100, buttonY, 70, 12);
            drawButton(graphics, x + 100, buttonY, 70, 12, sideText, sideHovered);
            
            // 删除按钮 - 放在表格最右侧
            drawButton(graphics, x + 220, y, 12, 9, "X", isInside(mouseX, mouseY, x + 220, y, 12, 9));
            
            // 上下移动按钮 - 放在第二行最右侧
            drawButton(graphics, x + 220, buttonY, 12, 12, "▲", isInside(mouseX, mouseY, x + 220, buttonY, 12, 12));
            drawButton(graphics, x + 220, buttonY + 14, 12, 12, "▼", isInside(mouseX, mouseY, x + 220, buttonY + 14, 12, 12));
            
            // 物品过滤槽位 - 8个槽位从左到右
            int slotY = buttonY + 14;
            // The filter list may hold fewer than eight stacks; squares past its end are drawn
            // empty.
            List<ItemStack> filters = route.getFilters();
            for (int i = 0; i < 8; i++) {
                int slotX = x + i * 18;
                
                // 检查是否悬停在这个槽位上
                boolean isHovered = isInside(mouseX, mouseY, slotX, slotY, 16, 16);
                
                // 绘制槽位背景 - 悬停时使用亮色
                int strokeColor = isHovered ? 0xFFB0B0B0 : 0xFF808080;  // 悬停时边框为浅灰
                int fillColor = isHovered ? 0xFFD0D0D0 : 0xFFC0C0C0;    // 悬停时填充为更亮的灰
                
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, strokeColor);
                graphics.fill(slotX + 1, slotY + 1, slotX + 15, slotY + 15, fillColor);
                
                // 渲染过滤器物品
                if (i < filters.size() && !filters.get(i).isEmpty()) {
                    // The displayed stack is a copy with count 1, so the stored filter is not
                    // changed while drawing.
                    ItemStack displayStack = filters.get(i).copy();
                    displayStack.setCount(1);
                    graphics.renderItem(displayStack, slotX, slotY);
                }
            }
            
            // 分隔线
            graphics.fill(x - 4, y + ENTRY_HEIGHT - 2, x + 232, y + ENTRY_HEIGHT - 1, 0xFF808080);
        }
        
        /**
         * Uses the same hit rectangles as render and tests them in a fixed order; the first match
         * wins. It returns true only when something changed.
         */
        boolean handleClick(int x, int y, double mouseX, double mouseY, int button) {
            needsListUpdate = false;
            
            // 输入框已经由父GUI处理了鼠标事件，这里不需要处理
            
            // 按钮区域行
            int buttonY = y + 12;
            
            // 模式切换按钮
            if (isInside(mouseX, mouseY, x, buttonY, 60, 12)) {
                route.toggleMode();
                return true;
            }
            
            // 侧边切换按钮
            if (isInside(mouseX, mouseY, x + 100, buttonY, 70, 12)) {
                route.toggleSide();
                return true;
            }
            
            // 删除按钮（表格最右侧）
            if (isInside(mouseX, mouseY, x + 220, y, 12, 9)) {
                // index is an int, so this removes by position. The entries must then be rebuilt
                // because every later index shifts.
                transportData.getRoutes().remove(index);
                needsListUpdate = true;
                return true;
            }
            
            // 上移按钮（第二行最右侧）
            if (isInside(mouseX, mouseY, x + 220, buttonY, 12, 12) && index > 0) {
                List<TransportData.TransportRoute> routes = transportData.getRoutes();
                TransportData.TransportRoute temp = routes.get(index);
                routes.set(index, routes.get(index - 1));
                routes.set(index - 1, temp);
                needsListUpdate = true;
                return true;
            }
            
            // 下移按钮（第二行最右侧）
            if (isInside(mouseX, mouseY, x + 220, buttonY + 14, 12, 12)) {
                List<TransportData.TransportRoute> routes = transportData.getRoutes();
                // On the last route, move-down changes nothing and the click is not consumed.
                if (index < routes.size() - 1) {
                    TransportData.TransportRoute temp = routes.get(index);
                    routes.set(index, routes.get(index + 1));
                    routes.set(index + 1, temp);
                    needsListUpdate = true;
                    return true;
                }
            }
            
            // 物品过滤槽位
            int slotY = buttonY + 14;
            for (int i = 0; i < 8; i++) {
                if (isInside(mouseX, mouseY, x + i * 18, slotY, 16, 16)) {
                    if (button == 0) {
                        // 左键：检查光标是否持有物品
                        ItemStack carriedStack = minecraft.player.containerMenu.getCarried();
                        if (!carriedStack.isEmpty()) {
                            // 如果光标持有物品，设置为过滤器
                            ItemStack filterStack = carriedStack.copy();
                            filterStack.setCount(1);
                            route.setFilter(i, filterStack);
                            return true;
                        }
                        
                        // 如果光标没有物品，检查鼠标下是否有带物品的槽位
                        for (Slot slot : menu.slots) {
                            if (slot.hasItem() && isSlotUnderMouse(slot, mouseX, mouseY)) {
                                ItemStack filterStack = slot.getItem().copy();
                                filterStack.setCount(1);
                                route.setFilter(i, filterStack);
                                return true;
                            }
                        }
                    } else if (button == 1) {
                        // 右键清空
                        route.setFilter(i, ItemStack.EMPTY);
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        private boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
            // The left and top edges are inside the rectangle, and the right and bottom edges are
            // outside.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
        
        private void drawButton(GuiGraphics graphics, int x, int y, int width, int height, String text, boolean hovered) {
            // 绘制按钮背景
            int bgColor = hovered ? 0xFFB0B0B0 : 0xFFA0A0A0;
            graphics.fill(x, y, x + width, y + height, bgColor);
            
            // 绘制边框
            graphics.fill(x, y, x + width, y + 1, 0xFF606060); // 上
            graphics.fill(x, y + height - 1, x + width, y + height, 0xFF606060); // 下
            graphics.fill(x, y, x + 1, y + height, 0xFF606060); // 左
            graphics.fill(x + width - 1, y, x + width, y + height, 0xFF606060); // 右
            
            // 绘制文字
            int textWidth = font.width(text);
            // The text is centred. A 30-pixel label on a 60-pixel button starts at x + 15; with a
            // line height of 9 on a 12-pixel button it starts at y + 1.
            int textX = x + (width - textWidth) / 2;
            int textY = y + (height - font.lineHeight) / 2;
            graphics.drawString(font, text, textX, textY, 0xFFFFFF, false);
        }
    }

    // 在指定像素宽度内截断文本并加省略号（按 Unicode 码点处理，避免切断多字节字符）
    private String ellipsizeByWidth(String text, int maxWidthPixels) {
        // Returns the text unchanged if it fits. Otherwise it finds the longest code-point prefix
        // that fits alongside the ellipsis and appends the ellipsis. If even the ellipsis alone is
        // too wide, only the ellipsis is returned.
        if (text == null) return "";
        if (font.width(text) <= maxWidthPixels) return text;

        final String ell = "…";
        int ellW = font.width(ell);
        if (ellW > maxWidthPixels) return ell; // 极端窄的情况

        // 使用码点二分查找最大可容纳的字符数
        int totalCodePoints = text.codePointCount(0, text.length());
        int lo = 0, hi = totalCodePoints;
        while (lo < hi) {
            // Rounding mid up avoids an endless loop when hi = lo + 1. Suppose the ellipsis and
            // every character are 6 pixels wide: a 54-pixel limit leaves 48 pixels, so the search
            // settles on 8 code points.
            int mid = (lo + hi + 1) / 2;
            int charIndex = text.offsetByCodePoints(0, mid);
            String substr = text.substring(0, charIndex);
            if (font.width(substr) <= maxWidthPixels - ellW) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // No prefix fits next to the ellipsis, so only the ellipsis is shown.
        if (lo == 0) return ell; // 没有任何前缀能放下，只显示省略号
        int cutIndex = text.offsetByCodePoints(0, lo);
        return text.substring(0, cutIndex) + ell;
    }
}
