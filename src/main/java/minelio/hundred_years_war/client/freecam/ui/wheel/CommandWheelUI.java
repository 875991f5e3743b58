/*
 * Shows a radial command menu that lays out one page of the current CommandWheelTree level as ten
 * wedge buttons around the screen centre, filling unused slots with translucent placeholder
 * wedges. init rebuilds every widget from the tree's current node and currentPage, and it runs
 * again after navigation, after a page change, and whenever tick sees that the visible dynamic
 * node states have changed. A click runs the node's action, then refreshes the screen in place or
 * closes it, depending on the node's title key. Key and mouse input goes first to the
 * CommandWheelHandler singleton for its browsing mode. Each frame the screen pushes a hover
 * selection preview to the handler and draws the selected-unit count and a page indicator.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

/**
 * 命令轮的UI界面，负责渲染和管理按钮布局以及用户交互。
 */
public class CommandWheelUI extends Screen {

    /**
     * Holds every wedge in slot order, placeholders included; buttonNodes maps only real wedges,
     * so a missing key is how the code recognises a placeholder.
     */
    private final List<TrapezoidButton> buttons = new ArrayList<>();
    // 用于快速查找按钮对应的节点信息
    private final Map<TrapezoidButton, CommandWheelNode> buttonNodes = new HashMap<>();
    /**
     * Subset of the real wedges whose node the tree accepts for selection preview;
     * updateSelectionPreview scans it every frame.
     */
    private final Map<TrapezoidButton, CommandWheelNode> previewButtons = new HashMap<>();
    private final CommandWheelTree tree = new CommandWheelTree(); // 节点树管理器
    /**
     * Set at the end of init and compared in tick; a difference triggers a rebuild.
     */
    private String lastVisibleDynamicStateSignature = "";

    // 分页变量
    private int currentPage = 0;

    // 记录鼠标位置
    private double lastMouseX = -1;
    /**
     * A negative value means no position has been recorded yet, so releaseHoveredOption skips its
     * hover test.
     */
    private double lastMouseY = -1;

    private static final int SEGMENT = 10; // 按钮分段数
    /**
     * Also fixes the wedge count: ten slots of 36 degrees each cover the full circle.
     */
    private static final int ITEMS_PER_PAGE = 10; // 每页显示的项目数

    // 按钮距离中心的内外半径（像素）
    private static final float INNER = 40f;
    /**
     * Inner and outer radii passed to every wedge, real or placeholder.
     */
    private static final float OUTER = 120f;
    private static final int ATTACK_STRATEGY_TEXT_COLOR = 0xFFFFFF55;

    // 分页按钮的像素半径
    private static final float PAGINATION_BUTTON_INNER_RADIUS = 5f;
    private static final float PAGINATION_BUTTON_OUTER_RADIUS = 20f;
    // 分页按钮的角度范围（度）
    private static final float PAGINATION_BUTTON_ANGLE_SPAN = 40f;
    // 分页按钮的垂直偏移（像素）
    private static final float PAGINATION_BUTTON_Y_OFFSET = 15f;
    // 分页文本的垂直偏移（像素，相对于按钮中心）
    private static final float PAGINATION_TEXT_Y_OFFSET = 15f;
    // 分页文本的颜色
    private static final int PAGINATION_TEXT_COLOR = 0xFFF0F0F0; // 浅灰白色

    private static final int PAGINATION_CUSTOM_BUTTON_WIDTH = 15;
    private static final int PAGINATION_CUSTOM_BUTTON_HEIGHT = 10;
    /**
     * The previous button's right edge sits at cx-15 and the next button's left edge at cx+15;
     * with cx=200 they span 170..185 and 215..230, leaving a 30 px gap for the page text.
     */
    private static final int PAGINATION_BUTTON_SPACING = 15;
    private static final int PAGINATION_TEXT_HORIZONTAL_OFFSET = 0; // 文本水平微调偏移

    // 已选择单位数量显示的垂直偏移（相对于组件中心，负值表示向上）
    private static final int SELECTED_COUNT_Y_OFFSET = -12;

    /**
     * Opens at whatever level the new tree starts on.
     */
    public CommandWheelUI() {
        this(false);
    }

    /**
     * The tree is navigated before the first init, so the first build already shows the formation
     * level.
     */
    public CommandWheelUI(boolean openFormationMenu) {
        super(Component.empty());
        if (openFormationMenu) {
            tree.openFormationMenu();
        }
    }

    @Override
    protected void init() {
        // init also runs on refresh and resize, so widgets, lists, maps and any stale handler
        // preview are cleared first to avoid duplicate wedges.
        clearWidgets();
        buttons.clear();
        buttonNodes.clear();
        previewButtons.clear();
        CommandWheelHandler.getInstance().clearSelectionPreview();

        int cx = width / 2;
        int cy = height / 2;
        // 360 / ITEMS_PER_PAGE.
        float segDeg = 36f;

        // 在构建UI前，先更新一次树中所有动态节点的状态
        tree.updateDynamicNodes();

        // 1. 从 tree 获取当前应该显示的节点列表
        List<CommandWheelNode> allNodesInCurrentLevel = tree.getCurrentNode().getChildren();
        int totalItems = allNodesInCurrentLevel.size();
        int totalPages = tree.getTotalPages(ITEMS_PER_PAGE);
        // Pulls the page back when the level has shrunk, e.g. page 2 of a level that now has 2
        // pages becomes page 1; with zero pages the next check keeps it at 0.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
        }
        if (currentPage < 0) {
            currentPage = 0;
        }

        // 2. 直接从 tree 获取当前页的节点
        List<CommandWheelNode> nodesToShow = tree.getCurrentPageNodes(currentPage, ITEMS_PER_PAGE);

        // 3. 计算需要填充的空按钮数量
        int emptyButtonsNeeded = ITEMS_PER_PAGE - nodesToShow.size();

        // 循环创建所有10个“地板”位置
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            // Slot i starts at i*36-90, normalised into [0,360): slot 0 spans 270..306, slot 3
            // spans 18..54, and slot 2 gets a0=342 and a1=18, so the wedge crosses zero with a1 <
            // a0.
            float a0 = i * segDeg - 90f;
            if (a0 < 0) a0 += 360f;
            float a1 = a0 + segDeg;
            if (a1 >= 360f) a1 -= 360f;

            // Slots past the page's node count get placeholder wedges.
            if (i < nodesToShow.size()) {
                // 4. 如果这个位置有按钮，就正常创建
                CommandWheelNode node = nodesToShow.get(i);

                String titleKey = node.getTitleKey();
                Component label;
                // Only at the root level is the state itself translated and inserted as an
                // argument of the recruitment-config label.
                if ("wheel.hundred_years_war.recruitment_config".equals(titleKey)
                        && tree.getCurrentNode() == tree.getRoot()
                        && node.isDynamic() && node.getState() != null) {
                    // 将状态作为翻译键获取状态文本
                    Component stateComponent = Component.translatable(node.getState());
                    label = Component.translatable("wheel.hundred_years_war.recruitment_config", stateComponent.getString());
                } else if (titleKey.startsWith("army.hundred_years_war.") && node.isDynamic() && node.getState() != null) {
                    // 特殊处理招募部队节点，显示单位名称和经验消耗
                    String baseText = Component.translatable(titleKey).getString();
                    // The state is read as an experience cost and compared below with the player's
                    // total experience.
                    int expCost = Integer.parseInt(node.getState());

                    // 检查玩家当前经验是否足够
                    int playerExp = getTotalExperience();
                    // §a is green, §c red and §r resets; e.g. a cost of 30 with 27 total
                    // experience shows red.
                    String costColor = (playerExp >= expCost) ? "§a" : "§c"; // 足够显示绿色，不足显示红色

                    String costText = Component.translatable("wheel.hundred_years_war.cost", expCost).getString();
                    label = Component.literal(baseText + "\n" + costColor + costText + "§r");
                } else if (titleKey.startsWith("wheel.hundred_years_war.squad_number.") && node.isDynamic() && node.getState() != null) {
                    String baseText = Component.translatable(titleKey).getString();
                    // A non-numeric or null state shows a squad size of 0.
                    int squadSize = parseIntOrDefault(node.getState(), 0);
                    String teamSizeText = Component.translatable("wheel.hundred_years_war.team_size", squadSize).getString();
                    label = Component.literal(baseText + "\n" + teamSizeText);
                } else if ("wheel.hundred_years_war.team_color_mode".equals(titleKey) && node.isDynamic() && node.getState() != null) {
                    // 特殊处理队伍颜色模式按钮，动态显示状态
                    String stateKey = titleKey + ".state." + node.getState();
                    // Only the state "on" is green; any other state is red, and the state also
                    // picks the key titleKey.state.<state>.
                    ChatFormatting color = "on".equals(node.getState()) ? ChatFormatting.GREEN : ChatFormatting.RED;
                    Component stateText = Component.translatable(stateKey).withStyle(color);
                    label = Component.translatable("wheel.hundred_years_war.team_color_mode.format", stateText);
                } else if (node.isDynamic() && node.getState() != null) {
                    // 动态节点：从标题key和状态生成标题
                    String stateKey = titleKey + "." + node.getState();
                    // For example, a state "x" yields the key "<titleKey>.x".
                    label = Component.translatable(stateKey);
                } else {
                    // 普通节点：直接使用titleKey
                    label = Component.translatable(node.getTitleKey());
                }
                CommandWheelNode finalNode = node;

                TrapezoidButton btn = new TrapezoidButton(
                        cx, cy, INNER, OUTER,
                        a0, a1,
                        label, // 使用最终确定的 label 变量
                        () -> {
                            // Captured before the action runs, so an identity comparison
                            // afterwards shows whether the action moved the tree to another node.
                            CommandWheelNode previousNode = tree.getCurrentNode();
                            finalNode.executeAction();
                            boolean navigatedToAnotherNode = tree.getCurrentNode() != previousNode;
                            String nodeTitleKey = finalNode.getTitleKey();
                            boolean isFormationSelection = "wheel.hundred_years_war.formation".equals(nodeTitleKey);
                            boolean isAttackStrategySelection = "wheel.hundred_years_war.attack_strategy".equals(nodeTitleKey);
                            boolean isFollow = "wheel.hundred_years_war.follow".equals(nodeTitleKey);
                            boolean isBack = "wheel.hundred_years_war.back".equals(nodeTitleKey);
                            boolean isFormationOption = nodeTitleKey.startsWith("wheel.hundred_years_war.formation.");
                            boolean isFormationDissolve = "wheel.hundred_years_war.formation.none".equals(nodeTitleKey);
                            boolean isCreateSquad = "wheel.hundred_years_war.create_squad".equals(nodeTitleKey);
                            boolean isSelectSquad = "wheel.hundred_years_war.select_squad".equals(nodeTitleKey);
                            boolean isTeamColorMode = "wheel.hundred_years_war.team_color_mode".equals(nodeTitleKey);
                            boolean isRecruitment = "wheel.hundred_years_war.recruitment".equals(nodeTitleKey);
                            boolean isRecruitmentConfig = "wheel.hundred_years_war.recruitment_config".equals(nodeTitleKey);
                            boolean isOpenHywMenu = "wheel.hundred_years_war.open_hyw_menu".equals(nodeTitleKey);
                            boolean isRecruitmentCategory = nodeTitleKey.startsWith("recruitment.hundred_years_war.category.");
                            boolean isRecruitmentUnit = nodeTitleKey.startsWith("recruitment.hundred_years_war.unit.");
                            boolean isLoading = "wheel.hundred_years_war.loading".equals(nodeTitleKey);

                            // 需要留在轮盘内的按钮刷新界面，其余没有子菜单或动作的按钮关闭界面
                            if (!isFollow && !isRecruitment && !isOpenHywMenu && !isFormationDissolve) {
                                if (isFormationSelection
                                        || isAttackStrategySelection
                                        || isBack
                                        || isFormationOption
                                        || isCreateSquad
                                        || isSelectSquad
                                        || isTeamColorMode
                                        || isRecruitmentConfig
                                        || isRecruitmentCategory
                                        || isRecruitmentUnit
                                        || isLoading) {
                                    if (navigatedToAnotherNode) {
                                        currentPage = 0;
                                    }
                                    refreshUI();
                                } else if (!finalNode.hasChildren() || finalNode.getAction() == null) {
                                    close();
                                }
                            }
                        }
                );

                if ("wheel.hundred_years_war.attack_strategy".equals(titleKey)) {
                    btn.setTextColor(ATTACK_STRATEGY_TEXT_COLOR);
                }
                // The border colour is applied only when the node supplies one.
                if (node.getBorderColor() != null) {
                    btn.setBorderColor(node.getBorderColor());
                }

                addRenderableWidget(btn);
                buttons.add(btn);
                buttonNodes.put(btn, node);
                // Only preview-capable nodes are registered for hover preview.
                if (tree.supportsSelectionPreview(node)) {
                    previewButtons.put(btn, node);
                }
            } else {
                // 5. 如果这个位置没有按钮，创建一个无动作的空按钮作为“地板”
                TrapezoidButton emptyBtn = new TrapezoidButton(
                        cx, cy, INNER, OUTER, a0, a1, Component.empty(), () -> {
                } // 空函数作为动作
                );
                // A placeholder has a no-op action and is left out of buttonNodes, which marks it
                // as empty for the click logic.
                emptyBtn.setAlpha(0.3f); // 让它半透明，看起来像个地板
                addRenderableWidget(emptyBtn);
                buttons.add(emptyBtn);
            }
        }

        // 只有在有多页数据时才创建分页按钮
        if (totalPages > 1) {
            // 创建上一页按钮
            CustomButton prevPageButton = new CustomButton(
                    cx - PAGINATION_BUTTON_SPACING - PAGINATION_CUSTOM_BUTTON_WIDTH,
                    (int) (cy + PAGINATION_BUTTON_Y_OFFSET - PAGINATION_CUSTOM_BUTTON_HEIGHT / 2f),
                    PAGINATION_CUSTOM_BUTTON_WIDTH,
                    PAGINATION_CUSTOM_BUTTON_HEIGHT,
                    Component.literal("<"),
                    button -> changePage(-1)
            );
            // Disabled on the first page; the next button below is disabled on the last page.
            prevPageButton.active = currentPage > 0;
            addRenderableWidget(prevPageButton);

            // 创建下一页按钮
            CustomButton nextPageButton = new CustomButton(
                    cx + PAGINATION_BUTTON_SPACING,
                    (int) (cy + PAGINATION_BUTTON_Y_OFFSET - PAGINATION_CUSTOM_BUTTON_HEIGHT / 2f),
                    PAGINATION_CUSTOM_BUTTON_WIDTH,
                    PAGINATION_CUSTOM_BUTTON_HEIGHT,
                    Component.literal(">"),
                    button -> changePage(1)
            );
            nextPageButton.active = currentPage < totalPages - 1;
            addRenderableWidget(nextPageButton);
        }
        // Recorded after the rebuild so the next tick does not rebuild again for the same states.
        lastVisibleDynamicStateSignature = buildVisibleDynamicStateSignature();
    }

    /**
     * 刷新UI，重新居中所有按钮。
     * 这个方法会清除现有的所有按钮，重新计算其位置，并重新添加到屏幕上。
     */
    public void refreshUI() {
        // Keeps the tree position and currentPage and only rebuilds the widgets.
        init();
    }

    /**
     * Returns whether the page moved, rebuilding only then; with page 0 of 3, delta -1 clamps to 0
     * and returns false, while delta +1 moves to page 1.
     */
    private boolean changePage(int delta) {
        int totalPages = tree.getTotalPages(ITEMS_PER_PAGE);
        if (totalPages <= 1 || delta == 0) {
            return false;
        }

        int nextPage = Math.max(0, Math.min(currentPage + delta, totalPages - 1));
        if (nextPage == currentPage) {
            return false;
        }

        currentPage = nextPage;
        refreshUI();
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // The tree updates first; the screen rebuilds only if the title key or state of a dynamic
        // node on the visible page changed, so changes on other pages are ignored.
        tree.updateNodesOnTick(); // 在每个游戏刻调用，更新可能需要刷新的节点状态
        String currentSignature = buildVisibleDynamicStateSignature();
        if (!currentSignature.equals(lastVisibleDynamicStateSignature)) {
            lastVisibleDynamicStateSignature = currentSignature;
            refreshUI();
        }
    }

    private void close() {
        // The screen is cleared before the handler is told, so the handler sees the wheel already
        // gone.
        minecraft.setScreen(null);
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    /**
     * Returns true only when the hovered real wedge had children and this screen is still shown
     * after its click. Otherwise the handler is told to close the wheel if this screen is still
     * shown, including when no mouse position was ever recorded.
     */
    public boolean releaseHoveredOption() {
        if (lastMouseX >= 0 && lastMouseY >= 0) {
            for (TrapezoidButton button : buttons) {
                CommandWheelNode node = buttonNodes.get(button);
                if (node != null && button.isMouseOver(lastMouseX, lastMouseY)) {
                    // Read before the click because the action may change the tree.
                    boolean entersSubmenu = node.hasChildren();
                    button.onClick(lastMouseX, lastMouseY);

                    if (entersSubmenu && minecraft.screen == this) {
                        return true;
                    }

                    if (minecraft.screen == this) {
                        CommandWheelHandler.getInstance().closeCommandWheel();
                    }
                    return false;
                }
            }
        }

        if (minecraft.screen == this) {
            CommandWheelHandler.getInstance().closeCommandWheel();
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // When the handler consumes the key, the screen's default key handling, such as Escape, is
        // skipped.
        InputConstants.Key inputKey = InputConstants.getKey(keyCode, scanCode);
        if (CommandWheelHandler.getInstance().handleBrowsingTriggerPress(inputKey)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        InputConstants.Key inputKey = InputConstants.getKey(keyCode, scanCode);
        if (CommandWheelHandler.getInstance().handleBrowsingTriggerRelease(inputKey)) {
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // In browsing mode a right click closes, the handler may consume the button as its
        // trigger, and a left click on a placeholder closes.
        boolean browsingAfterRelease = handler.isBrowsingAfterRelease();

        if (browsingAfterRelease) {
            if (button == 1) {
                handler.closeCommandWheel();
                return true;
            }

            InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
            if (browsingAfterRelease && handler.handleBrowsingTriggerPress(inputKey)) {
                return true;
            }

            if (browsingAfterRelease && button == 0 && isMouseOverEmptySegment(mouseX, mouseY)) {
                handler.closeCommandWheel();
                return true;
            }
        }

        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // A left click that no widget handled closes in browsing mode; the screen check avoids
        // acting after a button action already replaced this screen.
        if (browsingAfterRelease && button == 0 && !handled && minecraft.screen == this) {
            handler.closeCommandWheel();
            return true;
        }
        return handled;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        InputConstants.Key inputKey = InputConstants.Type.MOUSE.getOrCreate(button);
        // Mouse releases go to the handler first, just as key releases do.
        if (CommandWheelHandler.getInstance().handleBrowsingTriggerRelease(inputKey)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean isMouseOverEmptySegment(double mouseX, double mouseY) {
        for (TrapezoidButton button : buttons) {
            // A wedge with no entry in buttonNodes is a placeholder.
            if (!buttonNodes.containsKey(button) && button.isMouseOver(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // 在这里记录鼠标位置
        this.lastMouseX = mouseX;
        // render also records the position every frame, so the hover test works even without move
        // events.
        this.lastMouseY = mouseY;

        // 记得调用父类方法
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double dMouseX, double dMouseY, double horizontalAmount, double delta) {
        int totalPages = tree.getTotalPages(ITEMS_PER_PAGE);
        // With several pages, scrolling up goes back and scrolling down goes forward, and the
        // event is consumed even at the first or last page.
        if (totalPages > 1) {
            // 接管滚轮事件
            if (delta > 0.0D) {
                // 向上滚动
                changePage(-1);
                return true;
            } else if (delta < 0.0D) {
                // 向下滚动
                changePage(1);
                return true;
            }
        }
        return super.mouseScrolled(dMouseX, dMouseY, horizontalAmount, delta);
    }

    /**
     * 获取命令轮树
     *
     * @return 命令轮树实例
     */
    public CommandWheelTree getCommandWheelTree() {
        return tree;
    }

    /**
     * 获取玩家总经验值
     *
     * @return 总经验值
     */
    private int getTotalExperience() {
        // With no player the total is 0, so any positive cost shows red.
        if (minecraft.player == null) return 0;

        // 总经验值 = 当前等级升级所需经验 * 当前经验百分比 + 前几级所需的总经验
        int currentExp = (int) (minecraft.player.experienceProgress * minecraft.player.getXpNeededForNextLevel()) +
                getTotalExperienceForLevel(minecraft.player.experienceLevel);
        return currentExp;
    }

    /**
     * 计算达到指定等级所需的总经验值
     *
     * @param level 目标等级
     * @return 总经验值
     */
    private int getTotalExperienceForLevel(int level) {
        if (level < 0) return 0;

        // The formula changes at level 16 and at level 31; level 16 gives 352, level 20 gives 550,
        // and level 32 gives 1628.
        if (level <= 16) {
            return level * level + 6 * level;
        } else if (level <= 31) {
            return (int) (2.5 * level * level - 40.5 * level + 360);
        } else {
            return (int) (4.5 * level * level - 162.5 * level + 2220);
        }
    }

    private int parseIntOrDefault(String value, int defaultValue) {
        try {
            // Any exception, including one caused by a null value, yields the default.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private boolean isInRecruitmentLevelSelection() {
        CommandWheelNode currentNode = tree.getCurrentNode();
        // With no current node or no children the answer is false.
        if (currentNode == null || currentNode.getChildren().isEmpty()) {
            return false;
        }

        boolean hasLevelNodes = false;
        // True only when every child is an army entry or back and at least one army entry exists:
        // [army.x, back] gives true, [back] alone gives false, and any other key gives false.
        for (CommandWheelNode child : currentNode.getChildren()) {
            String titleKey = child.getTitleKey();
            if (titleKey.startsWith("army.hundred_years_war.")) {
                hasLevelNodes = true;
            } else if (!"wheel.hundred_years_war.back".equals(titleKey)) {
                return false;
            }
        }
        return hasLevelNodes;
    }

    /**
     * 打开轮盘时不暂停游戏。
     */
    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the wheel is open.
        return false;
    }

    @Override
    public void onClose() {
        // Escape and other close requests are handed to the handler instead of running the default
        // screen close.
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // 记录上次鼠标位置
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // The preview is updated before the widgets are drawn.
        updateSelectionPreview(mouseX, mouseY);

        // 调用 super.render() 来处理按钮的渲染
        super.render(guiGraphics, mouseX, mouseY, partialTicks);

        // Recomputed every frame, so the indicator follows changes to the tree between rebuilds.
        int totalPages = tree.getTotalPages(ITEMS_PER_PAGE);

        // 渲染已选择的单位数量
        renderSelectedCount(guiGraphics, totalPages > 1);

        // 渲染分页文本（如果有多页）
        if (totalPages > 1) {
            // 渲染分页文本（当前页/总页数）
            String pageText = (currentPage + 1) + " / " + totalPages;
            int textWidth = minecraft.font.width(pageText);
            int textX = width / 2 - textWidth / 2 + PAGINATION_TEXT_HORIZONTAL_OFFSET;
            int textY = height / 2 + (int) PAGINATION_BUTTON_Y_OFFSET - minecraft.font.lineHeight / 2;
            UIStyle.drawString(guiGraphics, minecraft.font, pageText, textX, textY, PAGINATION_TEXT_COLOR);
        }
    }

    /**
     * 渲染已选择的单位数量，显示在中心位置上侧
     */
    private void renderSelectedCount(GuiGraphics guiGraphics, boolean hasPagination) {
        int selectedCount = SelectionHandler.getInstance().getSelectedEntities().size();
        String text = Component.translatable("wheel.hundred_years_war.selected_count", selectedCount).getString();
        // A limit of -1 keeps trailing empty lines, so a translation ending in a newline still
        // counts toward the block height.
        String[] lines = text.split("\n", -1);

        int lineHeight = minecraft.font.lineHeight;
        int totalHeight = lines.length * lineHeight;
        int yOffset = SELECTED_COUNT_Y_OFFSET;
        // The block is centred vertically and then raised 12 px; a screen height of 240 with two
        // 9-px lines starts at y=99.
        int textY = height / 2 - totalHeight / 2 + yOffset;

        for (String line : lines) {
            int textWidth = minecraft.font.width(line);
            int textX = width / 2 - textWidth / 2;
            UIStyle.drawString(guiGraphics, minecraft.font, line, textX, textY, PAGINATION_TEXT_COLOR);
            textY += lineHeight;
        }
    }

    private void updateSelectionPreview(int mouseX, int mouseY) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        CommandWheelNode hoveredPreviewNode = null;
        for (Map.Entry<TrapezoidButton, CommandWheelNode> entry : previewButtons.entrySet()) {
            // The first hovered entry found supplies the preview node.
            if (entry.getKey().isMouseOver(mouseX, mouseY)) {
                hoveredPreviewNode = entry.getValue();
                break;
            }
        }

        // Leaving every preview wedge clears the preview, so it never outlives the hover.
        if (hoveredPreviewNode == null) {
            handler.clearSelectionPreview();
            return;
        }

        handler.setSelectionPreview(tree.getSelectionPreviewEntities(hoveredPreviewNode));
    }

    private String buildVisibleDynamicStateSignature() {
        StringBuilder signature = new StringBuilder();
        // Only dynamic nodes on the visible page contribute, each as "key=state;"; a null state is
        // appended as the text "null".
        for (CommandWheelNode node : tree.getCurrentPageNodes(currentPage, ITEMS_PER_PAGE)) {
            if (!node.isDynamic()) {
                continue;
            }
            signature.append(node.getTitleKey())
                    .append('=')
                    .append(node.getState())
                    .append(';');
        }
        return signature.toString();
    }

}
