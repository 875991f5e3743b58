/*
 * Lets the player pick a building template for the building tool item. The template can be placed,
 * with a rotation and extra options, or, in overwrite mode, chosen as a non-resource template to
 * overwrite. Templates come from TemplateManager metadata and appear as a folder tree built from
 * each template's directory, or as a flat global search result when the search box has text.
 * requestTemplateMetadata empties the list and asks the server for templates, and
 * onTemplateListUpdated ends the loading state and restores a selection. Static fields keep the
 * last template, folder path and placement options across screen instances, with separate caches
 * for the two modes. Confirming in place mode writes them into the tool stack as a pipe-separated
 * string.
 */
package minelio.hundred_years_war.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/**
 * 建筑放置屏幕
 * 用于选择要放置的建筑模板
 */
public class BuildingPlaceScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingPlaceScreen.class);
    
    /**
     * Tool item whose selected-template data is read in the constructor and written on confirm; in
     * overwrite mode its save state is reset on close.
     */
    private final ItemStack toolStack;
    /**
     * True when choosing a template to overwrite: resource templates are hidden, the rotation and
     * options buttons are not created, and rows draw no '...' edit button.
     */
    private final boolean overwriteMode;
    private EditBox searchBox;
    private Button confirmButton;
    private Button cancelButton;
    private Button refreshButton;
    private Button backButton;

    private TemplateListWidget templateList;
    
    /**
     * Folder and template rows of currentPath, folders first; rebuilt by refreshTemplates and
     * shown as they are whenever the search box is empty.
     */
    private List<FileSystemEntry> currentEntries = new ArrayList<>();
    /**
     * Template of the highlighted row, kept in step by TemplateListWidget.setSelected; null when
     * nothing or a folder row is selected.
     */
    private TemplateMetadata selectedTemplate = null;
    /**
     * True between requestTemplateMetadata and onTemplateListUpdated; while set the list stays
     * empty and confirm is disabled.
     */
    private boolean templatesLoading = false;
    /**
     * Slash-separated folder path being browsed, empty for the root.
     */
    private String currentPath = "";
    /**
     * Earlier values of currentPath, pushed on entering a folder and popped by the back button; an
     * empty stack means the root is showing, so back is disabled.
     */
    private Stack<String> pathStack = new Stack<>();

    
    /**
     * Only created in place mode, so confirmSelection reads it only after the overwrite branch has
     * returned.
     */
    private CycleButton<Integer> rotationButton;

    private Button moreOptionsButton;

    
    // 静态变量缓存用户选择
    private static String cachedTemplateId = null;
    /**
     * Last browsed folder path per mode; written on navigation and when the screen is removed, and
     * turned back into currentPath and pathStack by applyCachedPath on each init.
     */
    private static String cachedCurrentPath = "";
    /**
     * Overwrite-mode counterpart of cachedTemplateId, reached through getCachedTemplateId and
     * setCachedTemplateId so the two modes never share a remembered template.
     */
    private static String cachedOverwriteTemplateId = null;
    private static String cachedOverwriteCurrentPath = "";
    /**
     * Placement options in the same order as the fields of the tool's pipe-separated data; being
     * static they outlive this screen, and the public accessors below let other screens change
     * them.
     */
    private static int cachedRotation = 0;
    private static long cachedBuildTime = 0;
    private static boolean cachedGenerateConnectionLayer = false;
    private static boolean cachedTerrainCheck = false;
    private static boolean cachedPauseAllSpawnPoints = false;
    private static boolean cachedPreserveAllPlaceholders = false;
    private static boolean cachedUseTemplateBuildTime = false;
    private static boolean cachedGenerateRoads = false;
    private static boolean cachedEnableBuildTime = false;
    private static boolean cachedPlacementDebug = false;
    
    /**
     * Fixed window size; init and render centre it with the same formula, so widget positions and
     * the drawn backgrounds line up.
     */
    private static final int WINDOW_WIDTH = 320;
    private static final int WINDOW_HEIGHT = 240;
    
    public BuildingPlaceScreen(ItemStack toolStack) {
        this(toolStack, false);
    }

    public BuildingPlaceScreen(ItemStack toolStack, boolean overwriteMode) {
        super(Component.translatable(overwriteMode
                ? "gui.hundred_years_war.building_save_mode.select_template"
                : "gui.hundred_years_war.building_place_title"));
        this.toolStack = toolStack;
        this.overwriteMode = overwriteMode;

        // Overwrite mode starts from its own cache and never reads the tool's placement data.
        String existingTemplate = overwriteMode ? null : BuildingToolItem.getSelectedTemplate(toolStack);

        if (existingTemplate != null && !existingTemplate.isEmpty()) {
            // Data has the form id|rotation|buildTime followed by eight booleans, matching what
            // confirmSelection writes; e.g. 'house|90|120|true' gives id house, rotation 90, build
            // time 120, connection layer on and every later flag false, since a missing field
            // counts as zero or false.
            String[] parts = existingTemplate.split("\\|");
            cachedTemplateId = parts[0];
            try {
                cachedRotation = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                cachedBuildTime = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
                cachedGenerateConnectionLayer = parts.length > 3 && Boolean.parseBoolean(parts[3]);
                cachedTerrainCheck = parts.length > 4 && Boolean.parseBoolean(parts[4]);
                cachedPauseAllSpawnPoints = parts.length > 5 && Boolean.parseBoolean(parts[5]);
                cachedPreserveAllPlaceholders = parts.length > 6 && Boolean.parseBoolean(parts[6]);
                cachedUseTemplateBuildTime = parts.length > 7 && Boolean.parseBoolean(parts[7]);
                cachedGenerateRoads = parts.length > 8 && Boolean.parseBoolean(parts[8]);
                cachedEnableBuildTime = parts.length > 9 && Boolean.parseBoolean(parts[9]);
                cachedPlacementDebug = parts.length > 10 && Boolean.parseBoolean(parts[10]);
            } catch (NumberFormatException e) {
                cachedRotation = 0;
                cachedBuildTime = 0;
                cachedGenerateConnectionLayer = false;
                cachedTerrainCheck = false;
                cachedPauseAllSpawnPoints = false;
                cachedPreserveAllPlaceholders = false;
                cachedUseTemplateBuildTime = false;
                cachedGenerateRoads = false;
                cachedEnableBuildTime = false;
                cachedPlacementDebug = false;
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        // Runs before the back button is built, so its active state reflects the restored
        // pathStack.
        applyCachedPath();

        // Centres the window; e.g. a 427x240 scaled screen gives startX 53 and startY 0.
        int startX = (width - WINDOW_WIDTH) / 2;
        int startY = (height - WINDOW_HEIGHT) / 2;

        // 搜索框
        searchBox = new EditBox(font, startX + 10, startY + 25, 150, 20, Component.translatable("gui.hundred_years_war.common.search"));
        searchBox.setMaxLength(50);
        searchBox.setHint(Component.translatable("gui.hundred_years_war.building_place.search_hint"));
        searchBox.setResponder(this::onSearchChanged);
        addRenderableWidget(searchBox);

        // 返回按钮
        backButton = Button.builder(Component.translatable("gui.hundred_years_war.common.back"), button -> navigateBack())
                .pos(startX + 165, startY + 25)
                .size(60, 20)
                .build();
        backButton.active = !pathStack.isEmpty();
        addRenderableWidget(backButton);

        // 刷新按钮
        refreshButton = Button.builder(Component.translatable("gui.hundred_years_war.common.refresh"), button -> requestTemplateMetadata())
                .pos(startX + 230, startY + 25)
                .size(60, 20)
                .build();
        addRenderableWidget(refreshButton);

        // 模板列表
        templateList = new TemplateListWidget(minecraft, 300, 115, startX + 10, startY + 55);
        // Added with addWidget rather than addRenderableWidget because render draws it itself,
        // inside a scissor region and after the list backgrounds.
        addWidget(templateList);

        // 旋转角度按钮
        if (!overwriteMode) {
            // Offers only the four right-angle rotations and starts from the cached one, so
            // reopening keeps the previous choice.
            rotationButton = CycleButton.builder((Integer value) -> Component.translatable(
                            "gui.hundred_years_war.building_place.rotation",
                            value))
                    .withValues(0, 90, 180, 270)
                    .withInitialValue(cachedRotation)
                    .create(startX + 10, startY + 175, 100, 20,
                            Component.translatable("gui.hundred_years_war.building_place.rotation_button"));
            addRenderableWidget(rotationButton);

            moreOptionsButton = Button.builder(Component.translatable("gui.hundred_years_war.building_place.more_options"), button -> openMoreOptions())
                    .pos(startX + 250, startY + 175)
                    .size(60, 20)
                    .build();
            addRenderableWidget(moreOptionsButton);
        }

        // 确认按钮
        confirmButton = Button.builder(
                overwriteMode
                        ? Component.translatable("gui.hundred_years_war.building_save_mode.overwrite")
                        : Component.translatable("gui.hundred_years_war.common.confirm"),
                button -> confirmSelection()
        )
                .pos(overwriteMode ? startX + 145 : startX + WINDOW_WIDTH - 115, startY + WINDOW_HEIGHT - 30)
                .size(overwriteMode ? 110 : 50, 20)
                .build();
        updateConfirmButtonState();
        addRenderableWidget(confirmButton);

        // 取消按钮
        cancelButton = Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"), button -> onClose())
                .pos(startX + WINDOW_WIDTH - 60, startY + WINDOW_HEIGHT - 30)
                .size(50, 20)
                .build();
        addRenderableWidget(cancelButton);

        // Starts loading only after every widget exists, since requestTemplateMetadata disables
        // refresh, search and back and empties the list; it overrides the back state set above.
        requestTemplateMetadata();
        // Runs while the list is still empty from the loading state, so selectTemplateById finds
        // no row and setSelected(null) clears selectedTemplate again; onTemplateListUpdated later
        // restores the selection from the cached id.
        restoreCachedSelection();
    }

    /**
     * Each keystroke re-filters and resets scrolling to the top, so the new result set starts in
     * view.
     */
    private void onSearchChanged(String search) {
        filterTemplates();
        if (templateList != null) {
            templateList.setScrollAmount(0);
        }
        // 当搜索时禁用返回按钮
        if (!search.isEmpty()) {
            backButton.active = false;
        } else {
            backButton.active = !pathStack.isEmpty();
        }
    }

    /**
     * Pops to the parent path and reloads its rows; the cached path is updated so a later init
     * reopens the same folder.
     */
    private void navigateBack() {
        if (!pathStack.isEmpty()) {
            currentPath = pathStack.pop();
            refreshTemplates();
            updateCachedPathState();
        }
        backButton.active = !pathStack.isEmpty();
    }

    private void openMoreOptions() {
        if (minecraft != null) {
            // Replaces this screen with the options screen, passing this instance; the options
            // that screen edits live in the static cache fields.
            minecraft.setScreen(new BuildingMoreOptionsScreen(this));
        }
    }
    
    /**
     * Static setter and getter pairs expose each cached option without an instance; values written
     * here are used by the next confirmSelection in place mode.
     */
    public static void updateConnectionLayer(boolean generateConnectionLayer) {
        cachedGenerateConnectionLayer = generateConnectionLayer;
    }
    
    public static boolean getCachedConnectionLayer() {
        return cachedGenerateConnectionLayer;
    }
    
    public static void updateBuildTime(long seconds) {
        cachedBuildTime = seconds;
    }
    
    public static long getCachedBuildTime() {
        return cachedBuildTime;
    }

    public static void updateTerrainCheck(boolean terrainCheck) {
        cachedTerrainCheck = terrainCheck;
    }

    public static boolean getCachedTerrainCheck() {
        return cachedTerrainCheck;
    }

    public static void updatePauseAllSpawnPoints(boolean pause) {
        cachedPauseAllSpawnPoints = pause;
    }

    public static boolean getCachedPauseAllSpawnPoints() {
        return cachedPauseAllSpawnPoints;
    }

    public static void updatePreserveAllPlaceholders(boolean preserve) {
        cachedPreserveAllPlaceholders = preserve;
    }

    public static boolean getCachedPreserveAllPlaceholders() {
        return cachedPreserveAllPlaceholders;
    }

    public static void updateUseTemplateBuildTime(boolean use) {
        cachedUseTemplateBuildTime = use;
    }

    public static boolean getCachedUseTemplateBuildTime() {
        return cachedUseTemplateBuildTime;
    }

    public static void updateEnableBuildTime(boolean enable) {
        cachedEnableBuildTime = enable;
    }

    public static boolean getCachedEnableBuildTime() {
        return cachedEnableBuildTime;
    }

    public static void updatePlacementDebug(boolean enable) {
        cachedPlacementDebug = enable;
    }

    public static boolean getCachedPlacementDebug() {
        return cachedPlacementDebug;
    }

    public static void updateGenerateRoads(boolean generate) {
        cachedGenerateRoads = generate;
    }

    public static boolean getCachedGenerateRoads() {
        return cachedGenerateRoads;
    }

    /**
     * Enters a child folder by name: from 'castles', clicking 'stone' pushes 'castles' and sets
     * currentPath to 'castles/stone', while from the root the name alone becomes the path.
     */
    private void navigateToFolder(String folderName) {
        pathStack.push(currentPath);
        currentPath = currentPath.isEmpty() ? folderName : currentPath + "/" + folderName;
        refreshTemplates();
        backButton.active = true;
        updateCachedPathState();
    }

    private void filterTemplates() {
        // Lower-cased once so the substring checks below are case-insensitive.
        String search = searchBox.getValue().toLowerCase();
        // While loading nothing is shown, whatever the search text.
        if (templatesLoading) {
            templateList.updateEntries(Collections.emptyList());
            return;
        }

        if (search.isEmpty()) {
            // 没有搜索时，只显示当前路径下的内容
            templateList.updateEntries(currentEntries);
        } else {
            // 有搜索时，进行全局搜索
            List<FileSystemEntry> filtered = new ArrayList<>();
            
            // 搜索所有模板
            if (TemplateManager.getInstance() != null) {
                // Global search ignores the current folder and lists only templates, never
                // folders, in the order getAllMetadata returns them.
                for (TemplateMetadata metadata : TemplateManager.getInstance().getAllMetadata()) {
                    // Overwrite mode never offers resource templates, here and in refreshTemplates
                    // alike.
                    if (overwriteMode && metadata.isResourceTemplate()) {
                        continue;
                    }
                    // A template matches when its id, name, description or category contains the
                    // search text; the id is null-checked, the other three are read without a
                    // check.
                    if ((metadata.getTemplateId() != null && metadata.getTemplateId().toLowerCase().contains(search)) ||
                            metadata.getName().toLowerCase().contains(search) ||
                            metadata.getDescription().toLowerCase().contains(search) ||
                            metadata.getCategory().toLowerCase().contains(search)) {
                        filtered.add(new TemplateEntry(metadata));
                    }
                }
            }
            
            templateList.updateEntries(filtered);
        }
    }

    private void refreshTemplates() {
        // Cleared first so the list never keeps rows of a previous path, even when no manager
        // instance exists.
        currentEntries.clear();
        // The confirm state is re-evaluated here because templatesLoading alone disables it.
        if (templatesLoading) {
            templateList.updateEntries(Collections.emptyList());
            updateConfirmButtonState();
            return;
        }
        
        // 构建文件夹树结构
        if (TemplateManager.getInstance() != null) {
            // 先收集所有路径信息
            Map<String, Set<String>> folderStructure = new HashMap<>();
            // folderStructure maps each parent path to its direct child folder names, while
            // templatesInCurrentPath collects templates whose directory is exactly currentPath.
            List<TemplateMetadata> templatesInCurrentPath = new ArrayList<>();
            
            for (TemplateMetadata metadata : TemplateManager.getInstance().getAllMetadata()) {
                if (overwriteMode && metadata.isResourceTemplate()) {
                    continue;
                }
                String templateDir = metadata.getTemplateDirectory();
                
                // 处理文件夹结构
                if (templateDir != null && !templateDir.isEmpty()) {
                    // 分解路径
                    String[] parts = templateDir.split("/");
                    // Walks each prefix of the directory: 'castles/stone' records 'castles' under
                    // the root '' and 'stone' under 'castles', so a folder appears even when it
                    // only holds subfolders.
                    String pathSoFar = "";
                    
                    // 构建文件夹树结构
                    for (String part : parts) {
                        String parentPath = pathSoFar;
                        pathSoFar = pathSoFar.isEmpty() ? part : pathSoFar + "/" + part;
                        
                        // 记录父子关系
                        folderStructure.computeIfAbsent(parentPath, k -> new HashSet<>()).add(part);
                    }
                    
                    // 如果模板在当前路径
                    if (templateDir.equals(currentPath)) {
                        // Only an exact directory match lists the template here; templates in
                        // deeper folders are reached through their folder rows.
                        templatesInCurrentPath.add(metadata);
                    }
                } else {
                    // 没有目录的模板属于根目录
                    if (currentPath.isEmpty()) {
                        // A null or empty directory places the template at the root.
                        templatesInCurrentPath.add(metadata);
                    }
                }
            }
            
            // 添加当前路径下的文件夹
            Set<String> foldersHere = folderStructure.get(currentPath);
            // Null means currentPath has no subfolders, e.g. a leaf folder or a path that no
            // template directory contains.
            if (foldersHere != null) {
                for (String folder : foldersHere) {
                    currentEntries.add(new FolderEntry(folder));
                }
            }
            
            // 添加当前路径下的模板
            for (TemplateMetadata metadata : templatesInCurrentPath) {
                currentEntries.add(new TemplateEntry(metadata));
            }
            
            // 排序
            currentEntries.sort((a, b) -> {
                // 文件夹优先
                if (a.isFolder() != b.isFolder()) {
                    // Folders sort before templates, and within each group names use
                    // case-sensitive String order, which also fixes the otherwise arbitrary
                    // HashSet order of folders.
                    return a.isFolder() ? -1 : 1;
                }
                return a.getName().compareTo(b.getName());
            });
            
            LOGGER.debug("Current path: '{}', Found {} folders and {} templates", 
                    currentPath, 
                    (foldersHere != null ? foldersHere.size() : 0),
                    templatesInCurrentPath.size());
        }
        
        // Reapplies any active search, so the visible list matches the text box after the rebuild.
        filterTemplates();
    }

    private void confirmSelection() {
        // Falls back to the cached id when nothing is highlighted, so in place mode confirming can
        // reuse the last template even when its row is not in the current folder.
        String templateId = resolveTemplateIdForConfirm();
        if (templateId == null) {
            return;
        }
        TemplateMetadata metadata = selectedTemplate;
        // Looks up metadata for a cached id; in place mode it may stay null, in which case the id
        // itself is shown in the message.
        if (metadata == null && TemplateManager.getInstance() != null) {
            metadata = TemplateManager.getInstance().getMetadata(templateId);
        }
        
        if (overwriteMode) {
            // Overwrite needs a known, non-resource template; otherwise the click does nothing and
            // the screen stays open.
            if (metadata == null || metadata.isResourceTemplate()) {
                return;
            }
            ClientPacketHandler.sendBuildingToolOverwriteBuilding(templateId);
            cachedOverwriteTemplateId = templateId;
            // Clears the tool's save state before closing; onClose does the same again in
            // overwrite mode.
            BuildingToolItem.resetSaveState(toolStack);
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.translatable("message.hundred_years_war.building_overwrite_started", metadata.getName())
                                .withStyle(ChatFormatting.GREEN),
                        true
                );
            }
            onClose();
            return;
        }
        
        // 把模板选择和放置选项存入物品
        String templateData = templateId + "|" + rotationButton.getValue() + "|" + cachedBuildTime + "|" + cachedGenerateConnectionLayer + "|" + cachedTerrainCheck + "|" + cachedPauseAllSpawnPoints + "|" + cachedPreserveAllPlaceholders + "|" + cachedUseTemplateBuildTime + "|" + cachedGenerateRoads + "|" + cachedEnableBuildTime + "|" + cachedPlacementDebug;
        // Stores eleven pipe-separated fields in the order the constructor parses them, e.g.
        // 'house|90|0|false|false|false|false|false|false|false|false' for a 90 degree rotation
        // with every option off.
        BuildingToolItem.setSelectedTemplate(toolStack, templateData);
        
        // 缓存选择
        setCachedTemplateId(templateId);
        // Remembered so the rotation button starts at this value the next time the screen is
        // built.
        cachedRotation = rotationButton.getValue();
        
        // 显示确认消息
        if (minecraft != null && minecraft.player != null) {
            String templateName = metadata != null ? metadata.getName() : templateId;
            minecraft.player.displayClientMessage(
                Component.translatable("gui.hundred_years_war.building_place.template_selected")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(templateName).withStyle(ChatFormatting.GOLD)),
                true
            );
        }

        onClose();
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background, frame, list backdrop and list are drawn first; super.render then draws the
        // added widgets on top.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int startX = (width - WINDOW_WIDTH) / 2;
        int startY = (height - WINDOW_HEIGHT) / 2;
        
        // 绘制窗口背景
        graphics.fill(startX - 2, startY - 2, startX + WINDOW_WIDTH + 2, startY + WINDOW_HEIGHT + 2, 0xFF000000);
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xFFC6C6C6);
        graphics.fill(startX + 2, startY + 2, startX + WINDOW_WIDTH - 2, startY + 20, 0xFF4A4A4A);

        // 绘制标题
        graphics.drawCenteredString(font, Component.translatable(overwriteMode
                ? "gui.hundred_years_war.building_save_mode.select_template"
                : "gui.hundred_years_war.building_place.select_template"), width / 2, startY + 7, 0xFFF0F0F0);
        
        // 绘制搜索提示
        if (!searchBox.getValue().isEmpty()) {
            // Shows the search text while a global search is active, just above the list area.
            graphics.drawString(font, Component.translatable("gui.hundred_years_war.building_place.global_search", searchBox.getValue()), startX + 10, startY + 50, UIStyle.LIST_SEARCH_STATUS_COLOR);
        }
        
        // 绘制列表背景
        graphics.fill(startX + 8, startY + 53, startX + WINDOW_WIDTH - 8, startY + 172, UIStyle.LIST_OUTER_BACKGROUND_COLOR);
        graphics.fill(startX + 9, startY + 54, startX + WINDOW_WIDTH - 9, startY + 171, UIStyle.LIST_BORDER_COLOR);
        graphics.fill(startX + 10, startY + 55, startX + WINDOW_WIDTH - 10, startY + 170, UIStyle.LIST_BACKGROUND_COLOR);
        
        // 绘制模板列表
        if (templateList != null) {
            // Clips rows to the inner list rectangle, the same one the list was created with at
            // startX+10, startY+55 and 300x115, so partly scrolled rows do not draw outside it.
            graphics.enableScissor(startX + 10, startY + 55, startX + WINDOW_WIDTH - 10, startY + 170);
            templateList.render(graphics, mouseX, mouseY, partialTick);
            graphics.disableScissor();
            // Loading text takes precedence over the empty-list text, because the list is also
            // empty while loading.
            if (templatesLoading) {
                graphics.drawCenteredString(font, Component.literal("Loading templates..."), startX + (WINDOW_WIDTH / 2), startY + 115, UIStyle.LIST_STATUS_TEXT_COLOR);
            } else if (templateList.isEmpty()) {
                graphics.drawCenteredString(font, Component.literal("No templates available"), startX + (WINDOW_WIDTH / 2), startY + 115, UIStyle.LIST_STATUS_TEXT_COLOR);
            }
        }
        
        // 绘制选中信息
        if (selectedTemplate != null) {
            // Detail lines sit below the rotation row, which spans startY+175 to startY+195.
            int infoY = startY + 200;
            graphics.drawString(font, Component.translatable("gui.hundred_years_war.building_place.selected", selectedTemplate.getName()), startX + 10, infoY, 0xFFF0F0F0);
            graphics.drawString(font, Component.translatable("gui.hundred_years_war.building_place.size", selectedTemplate.getSize().toShortString()), startX + 10, infoY + 10, 0xFFF0F0F0);
            graphics.drawString(font, Component.translatable("gui.hundred_years_war.building_place.block_count", selectedTemplate.getTotalBlocks()), startX + 100, infoY + 10, 0xFFF0F0F0);
        }
        
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in singleplayer while the screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Any close in overwrite mode, whether by confirm, cancel or Escape, resets the tool's
        // save state.
        if (overwriteMode) {
            BuildingToolItem.resetSaveState(toolStack);
        }
        super.onClose();
    }
    
    // 文件系统条目基类
    private static abstract class FileSystemEntry {
        abstract String getName();
        abstract boolean isFolder();
        abstract boolean matchesSearch(String search);
    }
    
    // 文件夹条目
    private static class FolderEntry extends FileSystemEntry {
        private final String name;
        
        FolderEntry(String name) {
            this.name = name;
        }
        
        @Override
        String getName() {
            return name;
        }
        
        @Override
        boolean isFolder() {
            return true;
        }
        
        @Override
        boolean matchesSearch(String search) {
            return search.isEmpty() || name.toLowerCase().contains(search);
        }
    }
    
    // 模板条目
    private static class TemplateEntry extends FileSystemEntry {
        private final TemplateMetadata template;
        
        TemplateEntry(TemplateMetadata template) {
            this.template = template;
        }
        
        @Override
        String getName() {
            return template.getName();
        }
        
        @Override
        boolean isFolder() {
            return false;
        }
        
        @Override
        boolean matchesSearch(String search) {
            return search.isEmpty() ||
                    (template.getTemplateId() != null && template.getTemplateId().toLowerCase().contains(search)) ||
                    template.getName().toLowerCase().contains(search) ||
                    template.getDescription().toLowerCase().contains(search) ||
                    template.getCategory().toLowerCase().contains(search);
        }
        
        TemplateMetadata getTemplate() {
            return template;
        }
    }
    
    // 模板列表控件
    private class TemplateListWidget extends AbstractSelectionList<TemplateListWidget.EntryWidget> {
        
        /**
         * Passes y and a row height of 20 to the base list and sets x separately; each row draws a
         * name line at +2 and an info line at +11 inside that height.
         */
        public TemplateListWidget(Minecraft minecraft, int width, int height, int x, int y) {
            super(minecraft, width, height, y, 20);
            this.setX(x);
        }
        
        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 6 pixels in from the list's right edge.
            return this.getX() + this.width - 6;
        }
        
        @Override
        public int getRowWidth() {
            // Rows are 15 pixels narrower than the list, e.g. 285 for the 300-wide list.
            return this.width - 15;
        }
        
        @Override
        protected void updateWidgetNarration(@NotNull NarrationElementOutput narrationElementOutput) {
            if (this.getSelected() != null) {
                narrationElementOutput.add(NarratedElementType.TITLE, Component.literal("Selected: " + this.getSelected().entry.getName()));
            }
        }
        
        /**
         * Rebuilds every row from scratch with new EntryWidget objects, so callers that need a
         * selection re-select by id afterwards, as onTemplateListUpdated does.
         */
        public void updateEntries(List<FileSystemEntry> entries) {
            this.clearEntries();
            for (FileSystemEntry entry : entries) {
                this.addEntry(new EntryWidget(entry));
            }
        }
        
        public int getEntryCount() {
            return this.children().size();
        }

        public boolean isEmpty() {
            return this.children().isEmpty();
        }
        
        /**
         * Selects the first template row with that id and scrolls to it; with a null id or no
         * match the selection is cleared, which also clears selectedTemplate through setSelected.
         */
        public void selectTemplateById(String templateId) {
            if (templateId == null) {
                this.setSelected(null);
                return;
            }
            for (EntryWidget child : this.children()) {
                if (child.entry.isFolder()) {
                    continue;
                }
                TemplateEntry entry = (TemplateEntry) child.entry;
                if (templateId.equals(entry.getTemplate().getTemplateId())) {
                    this.setSelected(child);
                    this.ensureVisible(child);
                    return;
                }
            }
            this.setSelected(null);
        }

        @Override
        public void setSelected(EntryWidget entry) {
            super.setSelected(entry);
            if (entry != null && !entry.entry.isFolder()) {
                BuildingPlaceScreen.this.selectedTemplate = ((TemplateEntry) entry.entry).getTemplate();
            } else {
                BuildingPlaceScreen.this.selectedTemplate = null;
            }
            BuildingPlaceScreen.this.updateConfirmButtonState();
        }
        
        public class EntryWidget extends AbstractSelectionList.Entry<EntryWidget> {
            private final FileSystemEntry entry;
            
            // 按钮信息缓存（用于mouseClicked）
            private int cachedButtonX = -1;
            /**
             * Both coordinates stay at -1 until the row is first rendered in place mode, and
             * mouseClicked computes them itself in that case; the 20x12 size is never changed.
             */
            private int cachedButtonY = -1;
            private int cachedButtonWidth = 20;
            private int cachedButtonHeight = 12;
            
            public EntryWidget(FileSystemEntry entry) {
                this.entry = entry;
            }
            
            @Override
            public void render(@NotNull GuiGraphics graphics, int index, int y, int x, int width, int height, 
                             int mouseX, int mouseY, boolean hovered, float partialTick) {
                int itemY = y;
                int itemX = x;
                
                // 计算按钮位置
                boolean isHoveringButton = false;
                // The '...' edit button exists only on template rows in place mode, 15 pixels in
                // from the row's right end; e.g. with row x 0 and width 285 it spans x 250 to 270.
                if (!entry.isFolder() && !overwriteMode) {
                    int buttonWidth = cachedButtonWidth;
                    int buttonHeight = cachedButtonHeight;
                    int buttonX = itemX + width - buttonWidth - 15; // 15像素间距
                    int buttonY = itemY + 2;
                    
                    // 缓存按钮位置
                    cachedButtonX = buttonX;
                    // Stored every frame because mouseClicked only receives mouse coordinates, and
                    // the row moves as the list scrolls.
                    cachedButtonY = buttonY;
                    cachedButtonWidth = buttonWidth;
                    cachedButtonHeight = buttonHeight;
                    
                    // 检查鼠标是否在按钮上
                    isHoveringButton = mouseX >= buttonX && mouseX <= buttonX + buttonWidth &&
                                       mouseY >= buttonY && mouseY <= buttonY + buttonHeight;
                }
                
                // 背景 - 只在没有悬停在按钮上时显示悬停效果
                if (hovered && !isHoveringButton) {
                    // The hover fill is skipped while over the button, so only the button shows
                    // the hover state.
                    graphics.fill(itemX, itemY, itemX + width - 10, itemY + height, UIStyle.LIST_HOVER_COLOR);
                }
                
                if (entry.isFolder()) {
                    // 文件夹显示
                    graphics.drawString(font, Component.translatable("gui.hundred_years_war.building_place.folder_prefix", entry.getName()), 
                        itemX + 5, itemY + 5, UIStyle.LIST_FOLDER_TEXT_COLOR);
                } else {
                    // 模板显示
                    TemplateEntry templateEntry = (TemplateEntry) entry;
                    TemplateMetadata metadata = templateEntry.getTemplate();
                    
                    graphics.drawString(font, metadata.getName(), itemX + 5, itemY + 2, 0xFFF0F0F0);
                    String info = Component.translatable("gui.hundred_years_war.building_place.template_info", metadata.getSize().toShortString(), metadata.getTotalBlocks()).getString();
                    graphics.drawString(font, info, itemX + 5, itemY + 11, UIStyle.LIST_INFO_TEXT_COLOR);
                    
                    // 绘制编辑按钮
                    if (!overwriteMode) {
                        // 鼠标悬停效果
                        int buttonWidth = cachedButtonWidth;
                        int buttonHeight = cachedButtonHeight;
                        int buttonX = cachedButtonX;
                        int buttonY = cachedButtonY;
                        boolean hovering = mouseX >= buttonX && mouseX <= buttonX + buttonWidth && 
                                          mouseY >= buttonY && mouseY <= buttonY + buttonHeight;
                        
                        // 按钮边框和背景
                        graphics.fill(buttonX, buttonY, 
                                     buttonX + buttonWidth, buttonY + buttonHeight, 
                                     hovering ? UIStyle.LIST_BUTTON_COLOR_HOVER : UIStyle.LIST_BUTTON_COLOR_NORMAL);
                        graphics.fill(buttonX + 1, buttonY + 1, 
                                     buttonX + buttonWidth - 1, buttonY + buttonHeight - 1, 
                                     hovering ? UIStyle.LIST_BUTTON_INNER_HOVER : UIStyle.LIST_BUTTON_INNER_NORMAL);
                        
                        // 省略号
                        graphics.drawCenteredString(font, "...", 
                                       buttonX + buttonWidth/2, buttonY + 2, UIStyle.LIST_BUTTON_TEXT_COLOR);
                    }
                }
                
                // 选中效果
                if (TemplateListWidget.this.getSelected() == this) {
                    // A narrow bar at the left edge marks the selected row.
                    graphics.fill(itemX, itemY, itemX + 2, itemY + height, UIStyle.LIST_SELECTED_BORDER_COLOR);
                }
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Only left clicks act; any other button returns false, leaving the click
                // unhandled by this row.
                if (button == 0) { // 左键
                    if (!entry.isFolder()) {
                        TemplateEntry templateEntry = (TemplateEntry) entry;
                        TemplateMetadata metadata = templateEntry.getTemplate();
                        // In overwrite mode a template click only selects, since no edit button is
                        // drawn.
                        if (overwriteMode) {
                            TemplateListWidget.this.setSelected(this);
                            return true;
                        }
                        
                        // Before the first render the button position is unknown, so it is derived
                        // from the row's top and the list's left edge with the same 15-pixel inset
                        // used in render.
                        if (cachedButtonX < 0 || cachedButtonY < 0) {
                            // 尚未渲染时根据列表位置计算按钮坐标
                            int entryIndex = templateList.children().indexOf(this);
                            int itemY = templateList.getRowTop(entryIndex);
                            int itemX = templateList.getX();
                            int width = templateList.getRowWidth();
                            
                            cachedButtonX = itemX + width - cachedButtonWidth - 15; // 15像素间距
                            cachedButtonY = itemY + 2;
                        }
                        
                        // 检查是否点击了编辑按钮
                        if (mouseX >= cachedButtonX - 2 && mouseX <= cachedButtonX + cachedButtonWidth + 2 && 
                            mouseY >= cachedButtonY - 2 && mouseY <= cachedButtonY + cachedButtonHeight + 2) {
                            
                            // 打开属性编辑界面
                            if (TemplateListWidget.this.minecraft != null) {
                                // The hit area reaches 2 pixels beyond the drawn button on each
                                // side; a hit selects the row, caches its id and opens the
                                // properties screen for that id with this screen passed along.
                                TemplateListWidget.this.setSelected(this);
                                BuildingPlaceScreen.this.setCachedTemplateId(metadata.getTemplateId());
                                TemplateListWidget.this.minecraft.setScreen(new TemplatePropertiesScreen(
                                    BuildingPlaceScreen.this, metadata.getTemplateId()
                                ));
                            }
                            return true;
                        } else {
                            // 点击其他区域，选中这一行
                            TemplateListWidget.this.setSelected(this);
                            return true;
                        }
                    } else if (entry.isFolder()) {
                        // 点击文件夹进入（搜索时不进入）
                        if (searchBox.getValue().isEmpty()) {
                            // Folder clicks are ignored during a search but still consumed by
                            // returning true.
                            navigateToFolder(entry.getName());
                        }
                        return true;
                    }
                }
                return false;
            }
            
            // 获取包含此Entry的列表位置信息的辅助方法
            private int getX() {
                return templateList.getX();
            }
            
            private int getY() {
                return templateList.getRowTop(templateList.children().indexOf(this));
            }
            
            @NotNull
            @Override
            public Component getNarration() {
                return Component.literal(entry.getName());
            }
        }
    }

    private void requestTemplateMetadata() {
        // The flag is set first so the updateConfirmButtonState and refreshTemplates calls below
        // see it, showing an empty list with confirm disabled.
        templatesLoading = true;
        updateConfirmButtonState();
        if (refreshButton != null) {
            refreshButton.active = false;
        }
        if (searchBox != null) {
            searchBox.setEditable(false);
        }
        if (backButton != null) {
            backButton.active = false;
        }
        TemplateManager manager = TemplateManager.getInstance();
        // Client-side metadata is dropped only when there is no integrated singleplayer server;
        // with one, the existing metadata is kept.
        if (manager != null && (minecraft == null || !minecraft.hasSingleplayerServer())) {
            manager.clearClientMetadata();
        }
        if (templateList != null) {
            // Clearing the selection resets selectedTemplate and confirm before the new list
            // arrives.
            templateList.setSelected(null);
        }
        refreshTemplates();
        // The request is sent last, after the list has been emptied; onTemplateListUpdated is the
        // method that ends the loading state.
        ClientPacketHandler.sendTemplateListRequest();
    }

    private void restoreCachedSelection() {
        String cachedId = getCachedTemplateId();
        if (cachedId == null || TemplateManager.getInstance() == null || templateList == null) {
            updateConfirmButtonState();
            return;
        }
        var metadata = TemplateManager.getInstance().getMetadata(cachedId);
        // A cached id is restored only if the manager still knows it and, in overwrite mode, it is
        // not a resource template.
        if (metadata != null && (!overwriteMode || !metadata.isResourceTemplate())) {
            selectedTemplate = metadata;
            templateList.selectTemplateById(cachedId);
        }
        updateConfirmButtonState();
    }

    public void onTemplateListUpdated() {
        // Overload with no preferred id, so the selection falls back to the current or cached one.
        onTemplateListUpdated("");
    }

    /**
     * 模板列表刷新完成后调用
     * @param selectedTemplateId 优先选中的模板ID，为空则尝试恢复当前/缓存选择
     */
    public void onTemplateListUpdated(String selectedTemplateId) {
        // Ends loading; back is re-enabled at the end, once the rows exist again.
        templatesLoading = false;
        if (refreshButton != null) {
            refreshButton.active = true;
        }
        if (searchBox != null) {
            searchBox.setEditable(true);
        }

        TemplateManager manager = TemplateManager.getInstance();
        TemplateMetadata target = null;

        if (manager != null) {
            // Preference order is the id passed in, then the current selection looked up again by
            // id so fresh metadata replaces the old object, then the cached id; e.g. passing a
            // known id selects that template and also caches it.
            if (selectedTemplateId != null && !selectedTemplateId.isEmpty()) {
                target = manager.getMetadata(selectedTemplateId);
                if (target != null) {
                    setCachedTemplateId(selectedTemplateId);
                }
            }
            if (target == null && selectedTemplate != null) {
                target = manager.getMetadata(selectedTemplate.getTemplateId());
            }
            String cachedId = getCachedTemplateId();
            if (target == null && cachedId != null) {
                target = manager.getMetadata(cachedId);
            }
        }

        // Overwrite mode rejects resource templates, whichever source produced them.
        if (overwriteMode && target != null && target.isResourceTemplate()) {
            target = null;
        }
        selectedTemplate = target;
        updateConfirmButtonState();

        // Rebuilds rows now that loading is over; the target only has a row if it lies in
        // currentPath or matches the search.
        refreshTemplates();

        if (selectedTemplate != null && templateList != null) {
            // selectTemplateById clears selectedTemplate again when the target has no visible row,
            // e.g. when it lives in another folder.
            templateList.selectTemplateById(selectedTemplate.getTemplateId());
        }

        if (backButton != null) {
            backButton.active = !pathStack.isEmpty();
        }
    }

    @Override
    public void removed() {
        // Saves the folder path whenever the screen is taken down, including when a sub-screen
        // replaces it, so the next init reopens that folder.
        updateCachedPathState();
        super.removed();
    }

    private void applyCachedPath() {
        // Rebuilds pathStack so back navigation works after reopening: for 'a/b/c' it pushes '',
        // 'a' and 'a/b' and leaves currentPath as 'a/b/c', the same stack that repeated
        // navigateToFolder calls would have built.
        String cached = overwriteMode ? cachedOverwriteCurrentPath : cachedCurrentPath;
        currentPath = cached == null ? "" : cached;
        pathStack.clear();
        if (currentPath.isEmpty()) {
            return;
        }
        String[] parts = currentPath.split("/");
        // A single-level path only needs the root beneath it.
        if (parts.length == 1) {
            pathStack.push("");
            return;
        }
        String path = "";
        for (int i = 0; i < parts.length - 1; i++) {
            pathStack.push(path);
            path = path.isEmpty() ? parts[i] : path + "/" + parts[i];
        }
        pathStack.push(path);
    }

    private void updateCachedPathState() {
        if (overwriteMode) {
            // Null paths are stored as empty strings, so applyCachedPath always reads a string.
            cachedOverwriteCurrentPath = currentPath == null ? "" : currentPath;
        } else {
            cachedCurrentPath = currentPath == null ? "" : currentPath;
        }
    }

    private void updateConfirmButtonState() {
        if (confirmButton == null) {
            return;
        }
        // Confirm is off while loading; in overwrite mode it needs a highlighted template, while
        // in place mode a cached id from an earlier choice is enough.
        confirmButton.active = !templatesLoading && (overwriteMode
                ? selectedTemplate != null
                : (selectedTemplate != null || getCachedTemplateId() != null));
    }

    private String resolveTemplateIdForConfirm() {
        if (selectedTemplate != null) {
            return selectedTemplate.getTemplateId();
        }
        return getCachedTemplateId();
    }

    private String getCachedTemplateId() {
        // Picks the current mode's cache, so place and overwrite selections are remembered
        // independently.
        return overwriteMode ? cachedOverwriteTemplateId : cachedTemplateId;
    }

    private void setCachedTemplateId(String templateId) {
        if (overwriteMode) {
            cachedOverwriteTemplateId = templateId;
        } else {
            cachedTemplateId = templateId;
        }
    }
}
