/*
 * Client-side screen where the player picks a building template from a fixed, categorized list,
 * then stores the choice on the tool item stack. The constructor fills categories and copies them
 * into filteredCategories. render, mouseClicked and getTotalHeight all walk filteredCategories in
 * the same order with the same row heights, so drawn rows and click hit-tests line up. Each search
 * keystroke rebuilds filteredCategories and recomputes maxScroll, which bounds scrollOffset for
 * wheel and drag scrolling. Confirming writes the name to the stack, shows an action-bar message
 * and closes the screen.
 */
package minelio.hundred_years_war.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.BuildingToolItem;

/**
 * 建筑选择界面
 * 按分类显示可用的建筑模板
 */
public class BuildingSelectionScreen extends Screen {

    /**
     * Stack passed in by the caller; confirmSelection writes the chosen template name onto it.
     */
    private final ItemStack toolStack;
    private EditBox searchBox;
    private Button confirmButton;
    private Button cancelButton;

    // 建筑分类
    private static class TemplateCategory {
        public final String name;
        public final List<String> templates = new ArrayList<>();
        /**
         * Starts false, so at first only the four headers are shown: 4 × 18 = 72 px, which fits in
         * the 130 px list, so maxScroll starts at 0.
         */
        public boolean isExpanded = false;

        public TemplateCategory(String name) {
            this.name = name;
        }
    }

    /**
     * Master list, built once in loadTemplates and never changed afterwards except for each
     * category's isExpanded flag.
     */
    private final List<TemplateCategory> categories = new ArrayList<>();
    /**
     * Rows actually shown. With an empty search it holds the same objects as categories, so
     * toggling a header changes the master flag. During a search it holds per-search copies, whose
     * toggles are lost when the text changes.
     */
    private final List<TemplateCategory> filteredCategories = new ArrayList<>();

    // 选择状态
    private String selectedTemplate = null;

    // 滚动相关
    private int scrollOffset = 0;
    /**
     * Total content height minus LIST_HEIGHT, floored at 0; scrollOffset is clamped to [0,
     * maxScroll] by wheel and drag.
     */
    private int maxScroll = 0;
    /**
     * Set by a press on the scrollbar column and cleared by any mouse release; only while set does
     * dragging move the list.
     */
    private boolean isScrolling = false;

    // 界面尺寸
    private static final int WINDOW_WIDTH = 300;
    private static final int WINDOW_HEIGHT = 200;
    private static final int LIST_WIDTH = 260;
    private static final int LIST_HEIGHT = 130;
    /**
     * ENTRY_HEIGHT and CATEGORY_HEIGHT are used by render, mouseClicked and getTotalHeight alike;
     * changing one keeps them in step, hard-coding another value in one place would misalign
     * clicks.
     */
    private static final int ENTRY_HEIGHT = 16;
    private static final int CATEGORY_HEIGHT = 18;
    private static final int SCROLL_BAR_WIDTH = 6;

    public BuildingSelectionScreen(ItemStack toolStack) {
        super(Component.translatable("gui.hundred_years_war.building_place_title"));
        this.toolStack = toolStack;
        // Runs before init, so widgets don't exist yet; loadTemplates touches only the lists and
        // scroll bounds.
        loadTemplates();
    }

    /**
     * 加载固定的建筑模板列表
     */
    private void loadTemplates() {
        TemplateCategory houses = new TemplateCategory("房屋");
        houses.templates.add("小木屋");
        houses.templates.add("石头房子");
        houses.templates.add("农舍");
        houses.templates.add("豪宅");
        categories.add(houses);

        TemplateCategory military = new TemplateCategory("军事");
        military.templates.add("箭塔");
        military.templates.add("城墙");
        military.templates.add("兵营");
        military.templates.add("堡垒");
        categories.add(military);

        TemplateCategory production = new TemplateCategory("生产");
        production.templates.add("农田");
        production.templates.add("伐木场");
        production.templates.add("矿场");
        production.templates.add("铁匠铺");
        categories.add(production);

        TemplateCategory decoration = new TemplateCategory("装饰");
        decoration.templates.add("喷泉");
        decoration.templates.add("花园");
        decoration.templates.add("雕像");
        decoration.templates.add("路灯");
        categories.add(decoration);

        // 初始化过滤列表
        filteredCategories.addAll(categories);
        // With everything collapsed the height is 72, so maxScroll is 0; with all four expanded it
        // is 72 + 16 × 16 = 328, giving maxScroll 198.
        calculateMaxScroll();
    }

    @Override
    protected void init() {
        super.init();

        // Every handler recomputes the same centered 300×200 window origin from the current screen
        // size instead of storing it, e.g. width 854 gives startX 277.
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int startX = centerX - WINDOW_WIDTH / 2;
        int startY = centerY - WINDOW_HEIGHT / 2;

        // 搜索框
        searchBox = new EditBox(this.font, startX + 20, startY + 10, 240, 16,
                Component.translatable("gui.hundred_years_war.common.search"));
        searchBox.setHint(Component.translatable("gui.hundred_years_war.building_selection.search_hint"));
        // Fires on every text change, rebuilding the filtered rows immediately.
        searchBox.setResponder(this::onSearchChanged);
        this.addRenderableWidget(searchBox);

        // 确认按钮
        confirmButton = Button.builder(Component.translatable("gui.hundred_years_war.common.confirm"),
                button -> confirmSelection())
                .pos(startX + WINDOW_WIDTH - 110, startY + WINDOW_HEIGHT - 25)
                .size(50, 20)
                .build();
        this.addRenderableWidget(confirmButton);

        // 取消按钮
        cancelButton = Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"),
                button -> onClose())
                .pos(startX + WINDOW_WIDTH - 55, startY + WINDOW_HEIGHT - 25)
                .size(50, 20)
                .build();
        this.addRenderableWidget(cancelButton);

        // Leaves Confirm disabled until a template is chosen; init also runs again after a resize,
        // and selectedTemplate survives, so the button state is restored.
        updateConfirmButton();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int startX = centerX - WINDOW_WIDTH / 2;
        int startY = centerY - WINDOW_HEIGHT / 2;

        // 绘制主窗口背景
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xE0303030);
        graphics.fill(startX + 1, startY + 1, startX + WINDOW_WIDTH - 1, startY + WINDOW_HEIGHT - 1, 0xE0101010);

        // 标题
        graphics.drawCenteredString(this.font,
                Component.translatable("gui.hundred_years_war.building_selection.title"),
                centerX, startY + 5, 0xFFFFFF);

        // 绘制列表背景
        int listX = startX + 20;
        int listY = startY + 30;

        // 列表边框
        graphics.fill(listX, listY, listX + LIST_WIDTH, listY + LIST_HEIGHT, 0xFF202020);
        graphics.fill(listX + 1, listY + 1, listX + LIST_WIDTH - 1, listY + LIST_HEIGHT - 1, 0xFF000000);

        // 滚动条背景
        int scrollBarX = listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 2;
        graphics.fill(scrollBarX, listY + 2, scrollBarX + SCROLL_BAR_WIDTH, listY + LIST_HEIGHT - 2, 0xFF404040);

        // 滚动条滑块
        if (maxScroll > 0) {
            // Thumb height is the visible fraction of the track, e.g. 130 / 328 × 130 ≈ 51, at
            // least 10. The enclosing check guarantees total height exceeds 130, so there is no
            // division by zero.
            int scrollBarHeight = Math.max(10, (int)((float)LIST_HEIGHT / getTotalHeight() * LIST_HEIGHT));
            // Thumb moves across the remaining track in proportion to scrollOffset, e.g. offset 99
            // of 198 gives 0.5 × (126 − 51) = 37 px below the top.
            int scrollBarY = listY + 2 + (int)((float)scrollOffset / maxScroll * (LIST_HEIGHT - 4 - scrollBarHeight));
            graphics.fill(scrollBarX, scrollBarY, scrollBarX + SCROLL_BAR_WIDTH, scrollBarY + scrollBarHeight, 0xFF808080);
        }

        // 启用裁剪区域
        graphics.enableScissor(listX + 2, listY + 2, listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4, listY + LIST_HEIGHT - 2);

        // 渲染分类和模板
        int currentY = listY + 2 - scrollOffset;
        // Rows start at listY + 2, shifted up by scrollOffset. A row is drawn only if it overlaps
        // the list box, while the scissor trims partly visible rows.
        for (TemplateCategory category : filteredCategories) {
            // 渲染分类
            if (currentY + CATEGORY_HEIGHT > listY && currentY < listY + LIST_HEIGHT) {
                boolean hover = mouseX >= listX + 2 && mouseX <= listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4 &&
                        mouseY >= currentY && mouseY <= currentY + CATEGORY_HEIGHT;

                graphics.fill(listX + 2, currentY, listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4, currentY + CATEGORY_HEIGHT,
                        hover ? 0xFF404040 : 0xFF303030);

                String categoryText = (category.isExpanded ? "▼ " : "▶ ") + category.name;
                graphics.drawString(this.font, categoryText, listX + 5, currentY + 5, 0xFFFF00);
            }
            // Advances even for rows that were skipped, so later rows keep their true positions.
            currentY += CATEGORY_HEIGHT;

            // 渲染模板
            if (category.isExpanded) {
                for (String template : category.templates) {
                    if (currentY + ENTRY_HEIGHT > listY && currentY < listY + LIST_HEIGHT) {
                        // Matches by name, so the highlight also works on the filtered copies made
                        // during a search.
                        boolean isSelected = template.equals(selectedTemplate);
                        boolean hover = mouseX >= listX + 2 && mouseX <= listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4 &&
                                mouseY >= currentY && mouseY <= currentY + ENTRY_HEIGHT;

                        // Selection colour takes precedence over hover.
                        int bgColor = isSelected ? 0xFF505050 : (hover ? 0xFF353535 : 0xFF252525);
                        graphics.fill(listX + 2, currentY, listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4, currentY + ENTRY_HEIGHT, bgColor);

                        int textColor = isSelected ? 0x00FF00 : 0xFFFFFF;
                        graphics.drawString(this.font, "  " + template, listX + 15, currentY + 4, textColor);
                    }
                    currentY += ENTRY_HEIGHT;
                }
            }
        }

        // Scissor is turned off before super.render so the search box and buttons outside the list
        // are not clipped.
        graphics.disableScissor();

        // Draws the added widgets on top of the custom list.
        super.render(graphics, mouseX, mouseY, partialTick);

        // 显示已选择的模板
        if (selectedTemplate != null) {
            graphics.drawString(this.font,
                    Component.translatable("gui.hundred_years_war.building_selection.selected", selectedTemplate),
                    startX + 20, startY + WINDOW_HEIGHT - 18, 0x00FF00);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int startX = centerX - WINDOW_WIDTH / 2;
        int startY = centerY - WINDOW_HEIGHT / 2;
        int listX = startX + 20;
        int listY = startY + 30;

        // 检查列表点击
        if (mouseX >= listX + 2 && mouseX <= listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 4 &&
                mouseY >= listY + 2 && mouseY <= listY + LIST_HEIGHT - 2) {

            // Mirrors render's layout. Bounds are inclusive at both ends, so a Y exactly on the
            // line between two rows hits the earlier one first.
            int currentY = listY + 2 - scrollOffset;
            for (TemplateCategory category : filteredCategories) {
                // 检查分类点击
                if (mouseY >= currentY && mouseY <= currentY + CATEGORY_HEIGHT) {
                    // Toggling changes the content height, so the scroll limit is recomputed.
                    category.isExpanded = !category.isExpanded;
                    calculateMaxScroll();
                    return true;
                }
                currentY += CATEGORY_HEIGHT;

                // 检查模板点击
                if (category.isExpanded) {
                    for (String template : category.templates) {
                        if (mouseY >= currentY && mouseY <= currentY + ENTRY_HEIGHT) {
                            // A click only selects; nothing is written to the stack until Confirm.
                            selectedTemplate = template;
                            updateConfirmButton();
                            return true;
                        }
                        currentY += ENTRY_HEIGHT;
                    }
                }
            }
        }

        // 检查滚动条
        int scrollBarX = listX + LIST_WIDTH - SCROLL_BAR_WIDTH - 2;
        // The scrollbar column (listX + 252 to listX + 258) lies right of the clickable row area
        // (ending at listX + 250), so the two tests never overlap.
        if (mouseX >= scrollBarX && mouseX <= scrollBarX + SCROLL_BAR_WIDTH &&
                mouseY >= listY && mouseY <= listY + LIST_HEIGHT) {
            isScrolling = true;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared for any button, even when the press started elsewhere.
        isScrolling = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isScrolling && maxScroll > 0) {
            // dragY moves the content pixel for pixel, not scaled by the thumb ratio, then is
            // clamped to [0, maxScroll] and truncated to int.
            scrollOffset = (int)Math.max(0, Math.min(maxScroll, scrollOffset + dragY));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int startX = centerX - WINDOW_WIDTH / 2;
        int startY = centerY - WINDOW_HEIGHT / 2;
        int listX = startX + 20;
        int listY = startY + 30;

        if (mouseX >= listX && mouseX <= listX + LIST_WIDTH &&
                mouseY >= listY && mouseY <= listY + LIST_HEIGHT) {
            // Each wheel step of delta 1 moves 10 px, and positive delta scrolls toward the top.
            // The hit area is the whole list box including the scrollbar.
            scrollOffset = (int)Math.max(0, Math.min(maxScroll, scrollOffset - delta * 10));
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    private void onSearchChanged(String text) {
        // Rebuilt from scratch on every change rather than narrowing the previous result.
        filteredCategories.clear();

        if (text.isEmpty()) {
            filteredCategories.addAll(categories);
        } else {
            String searchLower = text.toLowerCase();
            for (TemplateCategory category : categories) {
                // Copies each category so the master template lists are never trimmed.
                TemplateCategory filtered = new TemplateCategory(category.name);
                filtered.isExpanded = category.isExpanded;

                for (String template : category.templates) {
                    // Case-insensitive substring match, e.g. "塔" keeps "箭塔".
                    if (template.toLowerCase().contains(searchLower)) {
                        filtered.templates.add(template);
                    }
                }

                if (!filtered.templates.isEmpty()) {
                    // Matching categories are forced open so hits are visible; categories with no
                    // match are dropped entirely.
                    filtered.isExpanded = true;
                    filteredCategories.add(filtered);
                }
            }
        }

        calculateMaxScroll();
        // Resets to the top because the old offset may exceed the new, smaller maxScroll.
        scrollOffset = 0;
    }

    private void calculateMaxScroll() {
        int totalHeight = getTotalHeight();
        maxScroll = Math.max(0, totalHeight - LIST_HEIGHT);
    }

    private int getTotalHeight() {
        int height = 0;
        for (TemplateCategory category : filteredCategories) {
            height += CATEGORY_HEIGHT;
            if (category.isExpanded) {
                // Collapsed categories add only their header height.
                height += category.templates.size() * ENTRY_HEIGHT;
            }
        }
        return height;
    }

    private void updateConfirmButton() {
        // Guards calls made before init has created the button.
        if (confirmButton != null) {
            confirmButton.active = selectedTemplate != null;
        }
    }

    private void confirmSelection() {
        if (selectedTemplate != null) {
            // Stores the template's display name string on the stack.
            BuildingToolItem.setSelectedTemplate(toolStack, selectedTemplate);

            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.translatable("gui.hundred_years_war.building_selection.template_selected")
                                .copy()
                                .withStyle(ChatFormatting.GREEN)
                                .append(Component.literal(selectedTemplate)
                                        .withStyle(ChatFormatting.GOLD)),
                        true
                );
            }
            // Closes only after a successful selection; with nothing selected the button is
            // inactive anyway.
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
