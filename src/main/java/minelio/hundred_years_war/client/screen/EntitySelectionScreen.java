/*
 * Lists the registered entity types whose mob category is one of seven chosen ones, lets the user
 * narrow them by text and pick one, then hands the pick back to the parent spawn-point screen. The
 * constructor fills allEntities once and copies it into filteredEntities, and the search box's
 * responder rebuilds filteredEntities and resets scrolling on every edit. render, mouseClicked,
 * mouseDragged and mouseScrolled each recompute the same centred window geometry and walk
 * filteredEntities in the same order, so a row's drawn position and its click area stay in step.
 * scrollOffset is shared by drawing, dragging and the wheel, and is kept in [0, maxScroll].
 * Confirm passes entryIndex and the selection to the parent, while Cancel only switches back.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

/**
 * 实体选择屏幕
 * 允许用户搜索和选择要生成的实体类型
 */
public class EntitySelectionScreen extends Screen {
    private final SpawnPointScreen parent;
    /**
     * Identifies which of the parent's entries is being edited; it is only passed back in confirm.
     */
    private final int entryIndex;
    /**
     * Read by the constructor to seed the initial selection.
     */
    private final SpawnPointBlockEntity.SpawnEntry existingEntry;
    
    private EditBox searchBox;
    private Button confirmButton;
    private Button cancelButton;
    
    /**
     * Starts as the existing entry's id, or minecraft:zombie when there is none, and changes only
     * on a list click. Filtering does not clear it, so it can point at a row that is currently
     * hidden.
     */
    private ResourceLocation selectedEntityId;
    /**
     * Fixed after construction and sorted by full id; filteredEntities is always a subset of it in
     * the same order, and it is the list that is drawn and hit-tested.
     */
    private final List<ResourceLocation> allEntities = new ArrayList<>();
    private final List<ResourceLocation> filteredEntities = new ArrayList<>();
    
    /**
     * Pixels the rows are shifted up. With 10 rows maxScroll is 10*24-130 = 110, so the offset
     * stays within 0..110.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    /**
     * Set by a press on the scroll bar track and cleared on any mouse release; mouseDragged only
     * moves the list while it is true.
     */
    private boolean isScrolling = false;
    
    // 窗口尺寸
    private static final int WINDOW_WIDTH = 300;
    private static final int WINDOW_HEIGHT = 200;
    
    // 列表区域
    private static final int LIST_WIDTH = 260;
    private static final int LIST_HEIGHT = 130;
    /**
     * Each row holds two text lines: the display name at +2 and the id at +13.
     */
    private static final int ENTRY_HEIGHT = 24;
    
    // 滚动条
    private static final int SCROLL_BAR_WIDTH = 6;

    public EntitySelectionScreen(SpawnPointScreen parent, int entryIndex, SpawnPointBlockEntity.SpawnEntry existingEntry) {
        super(Component.translatable("gui.hundred_years_war.spawn_point.select_entity"));
        this.parent = parent;
        this.entryIndex = entryIndex;
        this.existingEntry = existingEntry;
        this.selectedEntityId = existingEntry != null ? existingEntry.entityId() : 
            ResourceLocation.fromNamespaceAndPath("minecraft", "zombie");
        
        loadEntities();
    }

    /**
     * Runs from the constructor, before init, so it needs neither font nor screen size. Types in
     * any other category are skipped.
     */
    private void loadEntities() {
        // 加载所有可生成的实体
        for (EntityType<?> entityType : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
            if (id != null && (entityType.getCategory() == MobCategory.CREATURE || 
                              entityType.getCategory() == MobCategory.MONSTER ||
                              entityType.getCategory() == MobCategory.AMBIENT ||
                              entityType.getCategory() == MobCategory.AXOLOTLS ||
                              entityType.getCategory() == MobCategory.UNDERGROUND_WATER_CREATURE ||
                              entityType.getCategory() == MobCategory.WATER_CREATURE ||
                              entityType.getCategory() == MobCategory.WATER_AMBIENT)) {
                allEntities.add(id);
            }
        }
        
        // 按命名空间和名称排序
        allEntities.sort((a, b) -> a.toString().compareTo(b.toString()));
        // Before anything is typed, the list shows every entity.
        filteredEntities.addAll(allEntities);
        calculateMaxScroll();
    }

    @Override
    protected void init() {
        super.init();
        
        // On a 427x240 screen this gives startX = 213-150 = 63 and startY = 120-100 = 20, which
        // puts the list at (83, 45). The other handlers repeat this arithmetic, so a change here
        // must be made in all of them.
        int centerX = width / 2;
        int centerY = height / 2;
        int startX = centerX - WINDOW_WIDTH / 2;
        int startY = centerY - WINDOW_HEIGHT / 2;
        
        // 搜索框
        searchBox = new EditBox(font, startX + 20, startY + 5, LIST_WIDTH - 20, 16, 
            Component.translatable("gui.hundred_years_war.spawn_point.search"));
        searchBox.setHint(Component.literal("Enter entity name..."));
        // Called on every text change, which rebuilds the filtered list.
        searchBox.setResponder(this::onSearchChanged);
        addRenderableWidget(searchBox);
        
        // 确认按钮
        confirmButton = Button.builder(Component.literal("Confirm"), button -> confirm())
                .pos(startX + WINDOW_WIDTH - 110, startY + WINDOW_HEIGHT - 25)
                .size(50, 20)
                .build();
        addRenderableWidget(confirmButton);
        
        // 取消按钮
        cancelButton = Button.builder(Component.literal("Cancel"), button -> onClose())
                .pos(startX + WINDOW_WIDTH - 55, startY + WINDOW_HEIGHT - 25)
                .size(50, 20)
                .build();
        addRenderableWidget(cancelButton);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and panels are drawn first; super.render comes last so the widgets appear on
        // top.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int centerX = width / 2;
        int centerY = height / 2;
        int startX = centerX - WINDOW_WIDTH / 2;
        int startY = centerY - WINDOW_HEIGHT / 2;
        
        // 渲染窗口背景
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xE0303030);
        graphics.fill(startX + 1, startY + 1, startX + WINDOW_WIDTH - 1, startY + WINDOW_HEIGHT - 1, 0xE0101010);
        
        // 渲染列表区域
        int listX = startX + 20;
        int listY = startY + 25;
        
        // 列表背景
        graphics.fill(listX, listY, listX + LIST_WIDTH, listY + LIST_HEIGHT, 0xFF202020);
        graphics.fill(listX + 1, listY + 1, listX + LIST_WIDTH - 1, listY + LIST_HEIGHT - 1, 0xFF000000);
        
        // 渲染滚动条
        int scrollBarX = listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 2;
        graphics.fill(scrollBarX, listY + 2, scrollBarX + SCROLL_BAR_WIDTH, listY + LIST_HEIGHT - 2, 0xFF404040);
        if (maxScroll > 0) {
            int totalHeight = filteredEntities.size() * ENTRY_HEIGHT;
            // The thumb length is proportional to the visible share, with a minimum of 10. For 20
            // rows, total is 480 and 130/480*130 gives 35; maxScroll is 350, so at offset 175 the
            // thumb sits 175/350*(126-35) = 45 px down. The maxScroll > 0 guard ensures
            // totalHeight > 130, so this never divides by zero.
            int scrollBarHeight = Math.max(10, (int)((float)LIST_HEIGHT / totalHeight * LIST_HEIGHT));
            int scrollBarY = listY + 2 + (int)((float)scrollOffset / maxScroll * (LIST_HEIGHT - 4 - scrollBarHeight));
            
            graphics.fill(scrollBarX, scrollBarY, scrollBarX + SCROLL_BAR_WIDTH, scrollBarY + scrollBarHeight, 0xFF808080);
        }
        
        // 渲染实体列表
        graphics.enableScissor(listX + 2, listY + 2, listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4, listY + LIST_HEIGHT - 2);
        
        int currentY = listY + 2 - scrollOffset;
        for (ResourceLocation entityId : filteredEntities) {
            // Rows wholly outside the list are not drawn, but currentY still advances so later
            // rows keep their positions.
            if (currentY + ENTRY_HEIGHT > listY && currentY < listY + LIST_HEIGHT) {
                boolean isSelected = selectedEntityId != null && selectedEntityId.equals(entityId);
                boolean hover = mouseX >= listX + 2 && mouseX <= listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4 &&
                               mouseY >= currentY && mouseY <= currentY + ENTRY_HEIGHT;
                
                // Selection takes priority over hover, which takes priority over the default
                // shade.
                int bgColor = isSelected ? 0xFF505050 : (hover ? 0xFF353535 : 0xFF252525);
                graphics.fill(listX + 2, currentY, listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4, 
                             currentY + ENTRY_HEIGHT, bgColor);
                
                // 渲染实体名称和类型
                EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(entityId);
                Component displayName = entityType != null ? 
                    entityType.getDescription() : Component.literal(entityId.toString());
                
                int nameColor = isSelected ? 0x00FF00 : 0xFFFFFF;
                graphics.drawString(font, displayName, listX + 5, currentY + 2, nameColor);
                
                // 显示ResourceLocation
                int idColor = isSelected ? 0x00AA00 : 0xAAAAAA;
                graphics.drawString(font, entityId.toString(), listX + 5, currentY + 13, idColor);
            }
            currentY += ENTRY_HEIGHT;
        }
        
        graphics.disableScissor();
        
        // Runs after the scissor is disabled, so the widgets are not clipped to the list area.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int centerX = width / 2;
        int centerY = height / 2;
        int startX = centerX - WINDOW_WIDTH / 2;
        int startY = centerY - WINDOW_HEIGHT / 2;
        
        int listX = startX + 20;
        int listY = startY + 25;
        
        // 检查是否点击了列表项
        if (mouseX >= listX + 2 && mouseX <= listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4 &&
            mouseY >= listY + 2 && mouseY <= listY + LIST_HEIGHT - 2) {
            
            int currentY = listY + 2 - scrollOffset;
            for (ResourceLocation entityId : filteredEntities) {
                // Both bounds are inclusive, so a y exactly on a row boundary selects the upper
                // row, which is checked first.
                if (mouseY >= currentY && mouseY <= currentY + ENTRY_HEIGHT) {
                    selectedEntityId = entityId;
                    return true;
                }
                currentY += ENTRY_HEIGHT;
            }
        }
        
        // 检查滚动条
        int scrollBarX = listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 2;
        if (mouseX >= scrollBarX && mouseX <= scrollBarX + SCROLL_BAR_WIDTH &&
            mouseY >= listY && mouseY <= listY + LIST_HEIGHT) {
            isScrolling = true;
            return true;
        }
        
        // Lets the search box and buttons receive clicks outside the list.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        isScrolling = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isScrolling && maxScroll > 0) {
            int centerX = width / 2;
            int centerY = height / 2;
            int startX = centerX - WINDOW_WIDTH / 2;
            int startY = centerY - WINDOW_HEIGHT / 2;
            int listX = startX + 20;
            int listY = startY + 25;
            
            int totalHeight = filteredEntities.size() * ENTRY_HEIGHT;
            // Repeats render's thumb calculation so the drag maps onto the same track.
            int scrollBarHeight = Math.max(10, (int)((float)LIST_HEIGHT / totalHeight * LIST_HEIGHT));
            int usableScrollSpace = LIST_HEIGHT - 4 - scrollBarHeight;
            // Subtracting half the thumb height keeps the thumb centred under the cursor. With
            // thumb 35, usable 91 and maxScroll 350, a cursor at listY+64 gives relativeY 45, and
            // 45/91*350 ≈ 173.
            int relativeY = (int)(mouseY - listY - 2 - scrollBarHeight / 2);
            
            // Prevents a division by zero when the thumb would fill the whole track.
            if (usableScrollSpace > 0) {
                scrollOffset = (int)Math.max(0, Math.min(maxScroll, 
                    (float)relativeY / usableScrollSpace * maxScroll));
            }
            return true;
        }
        
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        int centerX = width / 2;
        int centerY = height / 2;
        int startX = centerX - WINDOW_WIDTH / 2;
        int startY = centerY - WINDOW_HEIGHT / 2;
        int listX = startX + 20;
        int listY = startY + 25;
        
        if (mouseX >= listX && mouseX <= listX + LIST_WIDTH &&
            mouseY >= listY && mouseY <= listY + LIST_HEIGHT) {
            // Each unit of wheel delta moves the list 10 px, and a positive delta (wheel up)
            // lowers the offset; the result is clamped to [0, maxScroll]. The hover area includes
            // the scroll bar.
            scrollOffset = (int)Math.max(0, Math.min(maxScroll, scrollOffset - delta * 10));
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    /**
     * Matches case-insensitively as a substring, first against the id, then the translation key,
     * then the translated name. The else chain adds each entity at most once, and the sorted order
     * is kept.
     */
    private void onSearchChanged(String search) {
        filteredEntities.clear();
        String searchLower = search.toLowerCase();
        
        if (searchLower.isEmpty()) {
            filteredEntities.addAll(allEntities);
        } else {
            for (ResourceLocation entityId : allEntities) {
                if (entityId.toString().toLowerCase().contains(searchLower)) {
                    filteredEntities.add(entityId);
                } else {
                    // 也检查翻译键
                    EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(entityId);
                    if (entityType != null) {
                        String translationKey = entityType.getDescriptionId().toLowerCase();
                        if (translationKey.contains(searchLower)) {
                            filteredEntities.add(entityId);
                        } else {
                            // 检查显示名称
                            String displayName = entityType.getDescription().getString().toLowerCase();
                            if (displayName.contains(searchLower)) {
                                filteredEntities.add(entityId);
                            }
                        }
                    }
                }
            }
        }
        
        // Recomputed before the offset is reset. For example, 3 matches give 72 px, which is under
        // 130, so maxScroll becomes 0 and the thumb is hidden.
        calculateMaxScroll();
        scrollOffset = 0;
    }

    private void calculateMaxScroll() {
        int totalHeight = filteredEntities.size() * ENTRY_HEIGHT;
        maxScroll = Math.max(0, totalHeight - LIST_HEIGHT);
    }

    private void confirm() {
        // The parent is updated before the screen switches back to it.
        parent.updateEntityEntry(entryIndex, selectedEntityId);
        onClose();
    }

    @Override
    public void onClose() {
        // Returns to the parent without passing anything back, which is also how Cancel works.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
