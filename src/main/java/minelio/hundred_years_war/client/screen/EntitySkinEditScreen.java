/*
 * Lets the player browse skin textures for one combat entity, preview a choice live on that
 * entity, and send it to the server for the entity alone or for every selected unit. init lays out
 * the widgets and, once per opening, copies the entity's stored skin state into the selected*
 * fields that hold the pending choice. refreshEntries rebuilds the list in one of three modes
 * (source roots, folder listing, search results), and clicking an entry either navigates or calls
 * selectSkin. Each change to the pending choice is followed by updateButtonState and
 * updatePreviewOverride, which keep button states and the per-entity preview override in step.
 * onClose clears that override and returns to the parent screen.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.render.skin.EntitySkinPackClientManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinPreviewManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinSyncClientManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinTextureManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;

/**
 * 实体皮肤编辑屏幕
 * <p>
 * 提供可视化的皮肤浏览、预览和应用功能。
 * </p>
 */
public class EntitySkinEditScreen extends Screen {
    /**
     * The window is a fixed 472x266 box placed by getWindowLeft and getWindowTop; init and render
     * each recompute the same offsets from its corner, so a layout change must be made in both.
     */
    private static final int WINDOW_WIDTH = 472;
    private static final int WINDOW_HEIGHT = 266;
    private static final int LIST_WIDTH = 198;
    private static final int LIST_HEIGHT = 150;
    /**
     * Passed to the list as its row height; each row draws its icon at y+7 and its two text lines
     * at y+6 and y+17 inside this height.
     */
    private static final int LIST_ROW_HEIGHT = 30;
    private static final int ACTION_BUTTON_HEIGHT = 18;
    private static final int ACTION_BUTTON_GAP = 4;
    private static final int SMALL_ACTION_BUTTON_WIDTH = 52;
    private static final int TOOLBAR_BUTTON_WIDTH = 46;
    private static final int TOOLBAR_GAP = 4;
    /**
     * A scrolling secondary line moves one pixel every 60 ms and leaves a 16 px gap before the
     * repeated copy of the text starts.
     */
    private static final int LIST_TEXT_SCROLL_GAP = 16;
    private static final long LIST_TEXT_SCROLL_SPEED_MS = 60L;

    /**
     * Screen restored by onClose, whether the user presses Back, applies a change or the entity
     * disappears.
     */
    private final Screen parent;
    /**
     * Only the id is kept; getControlledEntity looks the entity up in the client level on each
     * call, so an unloaded or removed entity shows up as null instead of a stale reference.
     */
    private final int entityId;

    private SkinListWidget skinList;
    private EditBox searchBox;
    private EntityControlUiHelper.CompactButton navigateUpButton;
    private EntityControlUiHelper.CompactButton refreshButton;
    private EntityControlUiHelper.CompactButton resetButton;
    private EntityControlUiHelper.CompactButton applyButton;
    private EntityControlUiHelper.CompactButton applySelectedButton;
    private EntityControlUiHelper.CompactButton optionsButton;
    private EntityControlUiHelper.CompactButton skinPackButton;

    /**
     * Null means the root view listing the available sources; otherwise currentPath is a
     * '/'-separated folder inside this source, with "" meaning its top level.
     */
    private EntitySkinCatalog.SkinSource currentSource;
    private String currentPath = "";
    /**
     * Kept outside the search box because init runs again when the screen is resized or shown
     * again and recreates the box; a non-empty trimmed value switches the browser into search
     * mode.
     */
    private String searchText = "";
    /**
     * Empty means no explicit pick: apply then keeps the current skin, unless resetRequested is
     * set, in which case the default skin is meant.
     */
    private String selectedSkinId = "";
    private boolean selectedSlimModel;
    private boolean selectedHideArmor;
    private boolean supportsSlimModel;
    /**
     * Set only by resetToDefault; cleared by any skin pick or option change, so a later option
     * toggle turns the pending action back into keep the current skin.
     */
    private boolean resetRequested;
    /**
     * Stops a repeated init, such as after returning from the options or skin pack screen, from
     * overwriting pending choices with the entity's stored values.
     */
    private boolean stateInitialized;
    /**
     * Last list handed to skinList; render uses its emptiness to decide whether to draw the
     * empty-state message.
     */
    private List<BrowserEntry> currentEntries = List.of();

    public EntitySkinEditScreen(Screen parent, int entityId) {
        super(Component.translatable("gui.hundred_years_war.entity_control.skin_editor_title"));
        this.parent = parent;
        this.entityId = entityId;
    }

    @Override
    protected void init() {
        super.init();
        // The entity is looked up again here because init runs on every resize or re-show and the
        // entity may have changed or gone.
        BaseCombatEntity entity = getControlledEntity();
        // Recomputed on each init; when false, setSelectedSlimModel ignores changes and slim
        // differences do not count as pending changes.
        supportsSlimModel = entity != null && EntitySkinCatalog.supportsSlimModel(entity);
        // First init with a live entity: the selection starts from the entity's own custom skin
        // only; a pack-assigned or default skin leaves selectedSkinId empty, so applying without a
        // pick preserves it.
        if (!stateInitialized && entity != null) {
            resetRequested = false;
            selectedSkinId = entity.hasCustomSkin() ? entity.getCustomSkinId() : "";
            selectedSlimModel = getCurrentEffectiveSlimModel(entity);
            selectedHideArmor = entity.isCustomSkinHideArmor();
            stateInitialized = true;
        } else if (entity == null) {
            selectedSkinId = "";
            selectedSlimModel = false;
            selectedHideArmor = false;
            stateInitialized = false;
        }

        // Worked layout: contentWidth is 456, listX is left+16, the search box starts 100 px right
        // of listX and is 98 px wide, the preview column starts at left+226 and is 230 px wide.
        int left = getWindowLeft();
        int top = getWindowTop();
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = WINDOW_WIDTH - 16;
        int contentHeight = WINDOW_HEIGHT - 34;
        int listX = contentX + 8;
        int toolbarY = contentY + 6;
        int listY = contentY + 30;
        // Two toolbar buttons plus two gaps: 2*46 + 2*4 = 100 px, so searchWidth is 198 - 100 =
        // 98.
        int searchX = listX + (TOOLBAR_BUTTON_WIDTH * 2) + (TOOLBAR_GAP * 2);
        int searchWidth = LIST_WIDTH - ((searchX - listX));
        int previewX = listX + LIST_WIDTH + 12;
        // Preview column runs from previewX to 8 px inside the content panel's right edge:
        // (left+456) - (left+226) = 230.
        int previewWidth = (contentX + contentWidth - 8) - previewX;
        // Two button rows of 18 px plus 8 px of spacing above the panel bottom: contentY + 232 -
        // 44 = contentY + 188.
        int actionY = contentY + contentHeight - (ACTION_BUTTON_HEIGHT * 2 + 8);
        int secondaryActionY = actionY + ACTION_BUTTON_HEIGHT + ACTION_BUTTON_GAP;
        // Options button fills the space between reset and apply with a 4 px gap each side: 230 -
        // 104 - 8 = 118.
        int optionsWidth = previewWidth - (SMALL_ACTION_BUTTON_WIDTH * 2) - 8;
        // The apply-to-selected button spans the second row up to the Back button: 230 - 52 - 4 =
        // 174.
        int applySelectedWidth = previewWidth - SMALL_ACTION_BUTTON_WIDTH - ACTION_BUTTON_GAP;

        navigateUpButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                listX,
                toolbarY,
                TOOLBAR_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_up"),
                button -> navigateUp()));
        refreshButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                listX + TOOLBAR_BUTTON_WIDTH + TOOLBAR_GAP,
                toolbarY,
                TOOLBAR_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_refresh"),
                button -> refreshBrowser()));

        // Placed 4 px right and 3 px down inside the inset box drawn in render, with no border of
        // its own because render draws that box.
        searchBox = new EditBox(
                font,
                searchX + 4,
                toolbarY + 3,
                searchWidth - 8,
                12,
                Component.translatable("gui.hundred_years_war.entity_control.skin_search_placeholder"));
        searchBox.setMaxLength(64);
        searchBox.setBordered(false);
        searchBox.setCanLoseFocus(true);
        searchBox.setTextColor(0xFFFFFF);
        searchBox.setTextColorUneditable(0xA0A0A0);
        searchBox.setHint(Component.translatable("gui.hundred_years_war.entity_control.skin_search_placeholder"));
        // Restores the kept query before the responder is installed, so this setValue does not
        // trigger a list rebuild while skinList is still unset.
        searchBox.setValue(searchText);
        // Every edit stores the text and rebuilds the list; an empty or blank query returns to the
        // folder the user was in, since currentSource and currentPath are untouched.
        searchBox.setResponder(value -> {
            searchText = value;
            refreshEntries();
        });
        addRenderableWidget(searchBox);

        resetButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX,
                actionY,
                SMALL_ACTION_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_reset"),
                button -> resetToDefault()));
        optionsButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX + SMALL_ACTION_BUTTON_WIDTH + 4,
                actionY,
                optionsWidth,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_more_options"),
                button -> openOptionsScreen()));
        applyButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX + previewWidth - SMALL_ACTION_BUTTON_WIDTH,
                actionY,
                SMALL_ACTION_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_apply"),
                button -> applySelection()));
        // Label starts with a count of 0; updateButtonState replaces it with the live count of
        // selected units.
        applySelectedButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX,
                secondaryActionY,
                applySelectedWidth,
                ACTION_BUTTON_HEIGHT,
                createApplySelectedMessage(0),
                button -> applySelectionToSelectedUnits()));
        // Back goes through onClose, so the preview override is cleared just as when applying.
        addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX + previewWidth - SMALL_ACTION_BUTTON_WIDTH,
                secondaryActionY,
                SMALL_ACTION_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT,
                CommonComponents.GUI_BACK,
                button -> onClose()));
        // Spans the list's width on the second action row, under the path label.
        skinPackButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                listX,
                secondaryActionY,
                LIST_WIDTH,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_pack_manage"),
                button -> openSkinPackScreen()));

        // Registered with addWidget rather than addRenderableWidget, so it receives input but is
        // drawn explicitly in render on top of its inset box.
        skinList = new SkinListWidget(minecraft, LIST_WIDTH, LIST_HEIGHT, listX, listY);
        addWidget(skinList);
        // refreshBrowser fills the list and sets the preview; updateButtonState runs again here so
        // the button states and count label are set even when the entity is missing.
        refreshBrowser();
        updateButtonState();
        updatePreviewOverride();
    }

    @Override
    public void tick() {
        super.tick();
        BaseCombatEntity entity = getControlledEntity();
        // Closes as soon as the entity is missing or dead, which also clears its preview override.
        if (entity == null || !entity.isAlive()) {
            onClose();
        }
    }

    @Override
    public void onClose() {
        // Drops the preview override for this entity before leaving, whatever path led here, so
        // the pending choice is not left applied after the screen is gone.
        EntitySkinPreviewManager.clearPreviewSkin(entityId);
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while this screen is open, so the live model preview and tick's
        // liveness check keep updating.
        return false;
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // All offsets below must match those in init, since the widgets were placed with the same
        // formulas.
        renderBackground(graphics, mouseX, mouseY, partialTick);

        int left = getWindowLeft();
        int top = getWindowTop();
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = WINDOW_WIDTH - 16;
        int contentHeight = WINDOW_HEIGHT - 34;
        int listX = contentX + 8;
        int toolbarY = contentY + 6;
        int listY = contentY + 30;
        // Path caption sits 6 px under the list, with the path text itself 10 px lower.
        int pathInfoY = listY + LIST_HEIGHT + 6;
        int searchX = listX + TOOLBAR_BUTTON_WIDTH * 2 + TOOLBAR_GAP * 2;
        int searchWidth = LIST_WIDTH - (searchX - listX);
        int previewX = listX + LIST_WIDTH + 12;
        int previewWidth = (contentX + contentWidth - 8) - previewX;
        int previewY = contentY + 30;
        int previewHeight = LIST_HEIGHT;

        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, font, title, left, top, WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, contentX, contentY, contentWidth, contentHeight);
        // Vertical divider drawn 6 px left of the preview column, between the list and the
        // preview.
        EntityControlUiHelper.drawSeparator(graphics, previewX - 6, contentY + 8, contentY + contentHeight - 24);
        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_hint_detail"),
                previewX,
                contentY + 8,
                0xFFB8B8B8,
                0.75F);

        EntityControlUiHelper.drawInsetBox(graphics, searchX, toolbarY, searchWidth, ACTION_BUTTON_HEIGHT);
        EntityControlUiHelper.drawInsetBox(graphics, listX, listY, LIST_WIDTH, LIST_HEIGHT);

        // Drawn here because the list was added with addWidget and so is not covered by
        // super.render.
        if (skinList != null) {
            skinList.render(graphics, mouseX, mouseY, partialTick);
            // The message is drawn over the empty list; its wording depends on support and search
            // mode.
            if (currentEntries.isEmpty()) {
                EntityControlUiHelper.drawScaledCenteredString(
                        graphics,
                        font,
                        getEmptyStateMessage(),
                        listX + LIST_WIDTH / 2,
                        listY + LIST_HEIGHT / 2 + 3,
                        0xFFB8B8B8,
                        0.85F);
            }
        }

        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_current_path"),
                listX,
                pathInfoY,
                0xFFF0F0F0,
                0.85F);
        // The path is clipped to the list width and never scrolls.
        drawClippedText(graphics, buildPathLabel(), listX, pathInfoY + 10, LIST_WIDTH - 4, 0xFFB8B8B8);

        drawPreviewPanel(graphics, mouseX, mouseY, previewX, previewY, previewWidth, previewHeight);

        // Drawn last so the buttons and search box sit above the panels and boxes drawn before.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the right column: a 92 px box with the live entity model, a 48 px thumbnail of the
     * pending texture, and beside it the pending skin's name, location and the entity's reference
     * resolution.
     */
    private void drawPreviewPanel(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int previewX,
            int previewY,
            int previewWidth,
            int previewHeight) {
        int modelBoxX = previewX;
        int modelBoxY = previewY;
        int modelBoxWidth = previewWidth;
        int modelBoxHeight = 92;
        int thumbnailBoxX = previewX;
        // 16 px below the model box leaves room for the thumbnail caption drawn 10 px above the
        // thumbnail.
        int thumbnailBoxY = modelBoxY + modelBoxHeight + 16;
        int thumbnailBoxSize = 48;
        int infoX = thumbnailBoxX + thumbnailBoxSize + 10;
        // With previewWidth 230 the info column starts 58 px in and is 230 - 58 - 4 = 168 px wide.
        int infoWidth = previewWidth - (infoX - previewX) - 4;

        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_model_preview"),
                previewX + 4,
                previewY - 12,
                0xFFF0F0F0,
                0.85F);
        EntityControlUiHelper.drawInsetBox(graphics, modelBoxX, modelBoxY, modelBoxWidth, modelBoxHeight);

        BaseCombatEntity entity = getControlledEntity();
        // Widened to LivingEntity for the model renderer; null still falls through to the
        // missing-entity message.
        LivingEntity livingEntity = entity;
        if (livingEntity != null) {
            // The actual world entity is drawn, so the preview override set by
            // updatePreviewOverride is what makes the pending skin visible here.
            EntityControlUiHelper.renderEntityPreview(
                    graphics,
                    livingEntity,
                    modelBoxX + modelBoxWidth / 2,
                    modelBoxY + modelBoxHeight - 6,
                    mouseX,
                    mouseY);
        } else {
            EntityControlUiHelper.drawScaledCenteredString(
                    graphics,
                    font,
                    Component.translatable("gui.hundred_years_war.entity_control.entity_missing"),
                    modelBoxX + modelBoxWidth / 2,
                    modelBoxY + 46,
                    0xFFB8B8B8,
                    0.85F);
        }

        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_preview"),
                thumbnailBoxX + 2,
                thumbnailBoxY - 10,
                0xFFF0F0F0,
                0.85F);
        EntityControlUiHelper.drawInsetBox(graphics, thumbnailBoxX, thumbnailBoxY, thumbnailBoxSize, thumbnailBoxSize);

        PreviewTexture previewTexture = getPreviewTexture();
        if (previewTexture != null) {
            // Inset by 2 px on each side, so the texture is fitted into a 44x44 area inside the 48
            // px box.
            drawTexturePreview(
                    graphics,
                    previewTexture.texture(),
                    thumbnailBoxX + 2,
                    thumbnailBoxY + 2,
                    thumbnailBoxSize - 4,
                    thumbnailBoxSize - 4,
                    previewTexture.width(),
                    previewTexture.height());
        }

        String selectedName = getSelectedDisplayName();
        String selectedLocation = getSelectedLocationLabel();
        // Reference size comes from the entity, not the selected texture, so it stays the same
        // whichever skin is picked.
        EntitySkinCatalog.ImageSize referenceSize = entity != null ? EntitySkinCatalog.getReferenceImageSize(entity) : null;
        EntityControlUiHelper.drawScaledString(
                graphics,
                font,
                Component.translatable("gui.hundred_years_war.entity_control.skin_selected"),
                infoX,
                thumbnailBoxY + 2,
                0xFFB8B8B8,
                0.85F);
        drawClippedText(
                graphics,
                Component.literal(selectedName),
                infoX,
                thumbnailBoxY + 14,
                infoWidth,
                0xFFF0F0F0);
        drawClippedText(
                graphics,
                Component.literal(selectedLocation),
                infoX,
                thumbnailBoxY + 28,
                infoWidth,
                0xFFB8B8B8);
        // The resolution line is skipped when the catalog has no reference size for this entity.
        if (referenceSize != null) {
            EntityControlUiHelper.drawScaledString(
                    graphics,
                    font,
                    Component.translatable(
                            "gui.hundred_years_war.entity_control.skin_resolution",
                            referenceSize.width(),
                            referenceSize.height()),
                    infoX,
                    thumbnailBoxY + 40,
                    0xFFB8B8B8,
                    0.75F);
        }
    }

    /**
     * Package-private, unlike the other browser actions; invalidates the texture manager's cache
     * and the sync manager's local index before rebuilding, then refreshes the preview since
     * resolved skins may now differ.
     */
    void refreshBrowser() {
        EntitySkinTextureManager.invalidateAll();
        EntitySkinSyncClientManager.invalidateLocalIndex();
        refreshEntries();
        updatePreviewOverride();
    }

    /**
     * Builds the list for the current mode: search results if the query is non-empty, the source
     * roots if no source is chosen, otherwise the contents of currentPath in currentSource; search
     * wins over folder navigation.
     */
    private void refreshEntries() {
        BaseCombatEntity entity = getControlledEntity();
        // Unsupported or missing entity: the list is emptied and buttons updated, and render then
        // shows the unsupported message.
        if (entity == null || !EntitySkinCatalog.isSkinEditingSupported(entity)) {
            currentEntries = List.of();
            if (skinList != null) {
                skinList.updateEntries(currentEntries);
            }
            updateButtonState();
            return;
        }

        List<BrowserEntry> entries = new ArrayList<>();
        if (isSearchMode()) {
            // Search results come first from the active skin packs, then from the catalog filtered
            // to CUSTOM entries only; all are shown with their source and path since they come
            // from many folders.
            for (EntitySkinCatalog.SkinEntry entry : EntitySkinPackClientManager.searchActiveSkinEntries(entity, getSearchQuery())) {
                entries.add(new SkinFileBrowserEntry(entry, true, toEffectiveSkinId(entry)));
            }
            if (EntitySkinCatalog.supportsCustomSkinSource(entity)) {
                for (EntitySkinCatalog.SkinEntry entry : EntitySkinCatalog.searchSkins(entity, getSearchQuery())) {
                    if (entry.source() == EntitySkinCatalog.SkinSource.CUSTOM) {
                        entries.add(new SkinFileBrowserEntry(entry, true, toEffectiveSkinId(entry)));
                    }
                }
            }
        } else if (currentSource == null) {
            // Builtin is always offered as a root; the path strings are shown as each root's
            // secondary line.
            entries.add(new SourceRootEntry(
                    EntitySkinCatalog.SkinSource.BUILTIN,
                    Component.translatable("gui.hundred_years_war.entity_control.skin_source_builtin"),
                    "assets/hundred_years_war/textures/entity"));
            if (EntitySkinCatalog.supportsCustomSkinSource(entity)) {
                // Backslashes are turned into '/' so the custom root path reads the same on every
                // platform.
                entries.add(new SourceRootEntry(
                        EntitySkinCatalog.SkinSource.CUSTOM,
                        Component.translatable("gui.hundred_years_war.entity_control.skin_source_custom"),
                        EntitySkinCatalog.CUSTOM_TEXTURE_ROOT.toString().replace('\\', '/')));
            }
        } else {
            // Builtin folders are listed through the skin pack manager, custom folders straight
            // from the catalog; directories become folder entries and files become skin entries.
            List<EntitySkinCatalog.SkinEntry> listedEntries = currentSource == EntitySkinCatalog.SkinSource.BUILTIN
                    ? EntitySkinPackClientManager.listActiveSkinEntries(entity, currentPath)
                    : EntitySkinCatalog.listDirectory(entity, currentSource, currentPath);
            for (EntitySkinCatalog.SkinEntry entry : listedEntries) {
                if (entry.directory()) {
                    entries.add(new FolderBrowserEntry(entry));
                } else {
                    entries.add(new SkinFileBrowserEntry(entry, false, toEffectiveSkinId(entry)));
                }
            }
        }

        // Stored before the list is updated so render's empty check and the widget see the same
        // list.
        this.currentEntries = entries;
        if (skinList != null) {
            skinList.updateEntries(entries);
        }
        updateButtonState();
    }

    private void navigateToSource(EntitySkinCatalog.SkinSource source) {
        currentSource = source;
        currentPath = "";
        refreshEntries();
    }

    private void navigateToFolder(String relativePath) {
        currentPath = relativePath;
        refreshEntries();
    }

    /**
     * Example: path "a/b/c" goes to "a/b", then "a", then "", and a further press returns to the
     * source roots by clearing currentSource; at the roots it does nothing.
     */
    private void navigateUp() {
        if (currentSource == null) {
            return;
        }

        if (currentPath.isEmpty()) {
            currentSource = null;
        } else {
            int separator = currentPath.lastIndexOf('/');
            currentPath = separator < 0 ? "" : currentPath.substring(0, separator);
        }
        refreshEntries();
    }

    /**
     * Prefers the entry's effective id (for custom skins, the player-scoped id) and falls back to
     * the raw catalog id; slim comes from the entry, hide-armor is left as chosen, and any pending
     * reset is cancelled.
     */
    private void selectSkin(EntitySkinCatalog.SkinEntry entry, String skinId) {
        selectedSkinId = skinId != null && !skinId.isEmpty() ? skinId : entry.skinId();
        selectedSlimModel = entry.slimModel();
        resetRequested = false;
        updateButtonState();
        updatePreviewOverride();
    }

    /**
     * Pending reset: no skin id, the entity type's default slim setting and armor shown; the list
     * highlight is cleared since no entry is the default.
     */
    private void resetToDefault() {
        selectedSkinId = "";
        BaseCombatEntity entity = getControlledEntity();
        selectedSlimModel = entity != null && EntitySkinCatalog.defaultUsesSlimModel(entity);
        selectedHideArmor = false;
        resetRequested = true;
        if (skinList != null) {
            skinList.setSelected(null);
        }
        updateButtonState();
        updatePreviewOverride();
    }

    private void openOptionsScreen() {
        if (minecraft != null) {
            minecraft.setScreen(new EntitySkinOptionsScreen(this));
        }
    }

    private void openSkinPackScreen() {
        if (minecraft != null) {
            minecraft.setScreen(new EntitySkinPackScreen(this, entityId));
        }
    }

    /**
     * Sends the pending choice for this entity only; the last flag is true only when nothing was
     * picked and no reset was requested, that is, when just the slim or hide-armor options are
     * pending.
     */
    private void applySelection() {
        BaseCombatEntity entity = getControlledEntity();
        if (entity == null) {
            onClose();
            return;
        }

        ClientPacketHandler.sendEntitySkinUpdatePacket(
                entityId,
                selectedSkinId,
                selectedSlimModel,
                selectedHideArmor,
                shouldPreserveCurrentSkin());
        onClose();
    }

    /**
     * Does nothing when no live combat units are selected or no concrete skin id can be resolved;
     * the batch packet carries no entity ids, only the skin and options.
     */
    private void applySelectionToSelectedUnits() {
        String batchSkinId = getBatchApplySkinId();
        int affectedCount = countSelectedCombatEntities();
        if (affectedCount <= 0 || batchSkinId.isEmpty()) {
            return;
        }
        ClientPacketHandler.sendEntitySkinBatchUpdatePacket(batchSkinId, selectedSlimModel, selectedHideArmor);
        onClose();
    }

    /**
     * Chooses what the entity shows while the screen is open: the picked skin, else the current
     * effective skin when no reset is pending, else the default skin, each with the pending slim
     * and hide-armor options.
     */
    private void updatePreviewOverride() {
        BaseCombatEntity entity = getControlledEntity();
        if (entity == null) {
            EntitySkinPreviewManager.clearPreviewSkin(entityId);
            return;
        }

        // No explicit pick: the current skin is previewed with the pending options so option
        // toggles show without choosing a skin.
        if (selectedSkinId.isEmpty()) {
            if (!resetRequested) {
                String currentSkinId = getCurrentEffectiveSkinId(entity);
                if (!currentSkinId.isEmpty()) {
                    EntitySkinPreviewManager.setPreviewSkin(entityId, currentSkinId, selectedSlimModel, selectedHideArmor);
                    return;
                }
            }

            // Reached when a reset is pending or the current effective id is empty; the default
            // skin is previewed.
            if (entity.hasCustomSkin()) {
                EntitySkinPreviewManager.setDefaultPreviewSkin(entityId, selectedSlimModel, selectedHideArmor);
            } else {
                EntitySkinPreviewManager.setDefaultPreviewSkin(entityId, selectedSlimModel, selectedHideArmor);
            }
        } else {
            EntitySkinPreviewManager.setPreviewSkin(entityId, selectedSkinId, selectedSlimModel, selectedHideArmor);
        }
    }

    /**
     * Recomputes every button's enabled state from the pending choice, the mode and the current
     * selection of units; it is called after each change, and each button is null-checked since
     * this can run before init builds them.
     */
    private void updateButtonState() {
        boolean hasSelection = !selectedSkinId.isEmpty();
        boolean searching = isSearchMode();
        BaseCombatEntity entity = getControlledEntity();
        // Reset is useful when the entity has a custom skin or hidden armor to undo.
        boolean canReset = entity != null && (entity.hasCustomSkin() || entity.isCustomSkinHideArmor());
        int selectedCount = countSelectedCombatEntities();

        if (navigateUpButton != null) {
            // Going up needs a chosen source and is disabled while searching, since search results
            // are not tied to currentPath.
            navigateUpButton.active = currentSource != null && !searching;
        }
        if (applyButton != null) {
            // Apply is enabled only when the pending choice differs from what the entity already
            // has.
            applyButton.active = hasSingleEntityPendingChange(entity);
        }
        if (applySelectedButton != null) {
            // Needs the entity and at least one live selected combat unit; the label shows that
            // count.
            applySelectedButton.active = entity != null && selectedCount > 0;
            applySelectedButton.setMessage(createApplySelectedMessage(selectedCount));
        }
        if (resetButton != null) {
            // Also stays enabled after a reset, so the reset state remains visible as active.
            resetButton.active = hasSelection || canReset || resetRequested;
        }
        if (optionsButton != null) {
            optionsButton.active = entity != null;
        }
        if (skinPackButton != null) {
            skinPackButton.active = entity != null;
        }
    }

    /**
     * Example: in CUSTOM at path "knights/red" the label is the custom source label, " / ", and
     * the path as translated by the skin pack manager; at a source's top level only the source
     * label is shown.
     */
    private Component buildPathLabel() {
        if (isSearchMode()) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_search_results", getSearchQuery());
        }
        if (currentSource == null) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_root");
        }

        Component sourceLabel = Component.translatable(currentSource == EntitySkinCatalog.SkinSource.BUILTIN
                ? "gui.hundred_years_war.entity_control.skin_source_builtin"
                : "gui.hundred_years_war.entity_control.skin_source_custom");
        return currentPath.isEmpty()
                ? sourceLabel
                : Component.literal(sourceLabel.getString() + " / " + displayRelativePath(currentPath));
    }

    /**
     * Checks are ordered so an unsupported entity wins over the search-empty message.
     */
    private Component getEmptyStateMessage() {
        BaseCombatEntity entity = getControlledEntity();
        if (entity == null || !EntitySkinCatalog.isSkinEditingSupported(entity)) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_unsupported");
        }
        if (isSearchMode()) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_search_empty");
        }
        return Component.translatable("gui.hundred_years_war.entity_control.skin_empty");
    }

    private Component createApplySelectedMessage(int count) {
        return Component.translatable("gui.hundred_years_war.entity_control.skin_apply_selected", count);
    }

    /**
     * Name lookup order: the entry in the current list, then the parsed id; builtin ids show their
     * translated path, custom ids only their last segment, so "a/b/c" shows "c".
     */
    private String getSelectedDisplayName() {
        String displaySkinId = getDisplaySkinId();
        if (displaySkinId.isEmpty()) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_current_default").getString();
        }

        EntitySkinCatalog.SkinEntry selectedEntry = skinList != null ? skinList.findSkinEntry(displaySkinId) : null;
        if (selectedEntry != null) {
            return selectedEntry.name();
        }

        EntitySkinCatalog.ParsedSkinId parsed = EntitySkinCatalog.parseSkinId(displaySkinId).orElse(null);
        // An id that does not parse falls back to the default-skin label.
        if (parsed == null) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_current_default").getString();
        }

        int separator = parsed.relativePath().lastIndexOf('/');
        return parsed.source() == EntitySkinCatalog.SkinSource.BUILTIN
                ? displayRelativePath(parsed.relativePath())
                : separator < 0 ? parsed.relativePath() : parsed.relativePath().substring(separator + 1);
    }

    /**
     * Same lookup order as the name: list entry first, then the parsed id; with no skin id at all
     * the root label is shown.
     */
    private String getSelectedLocationLabel() {
        String displaySkinId = getDisplaySkinId();
        if (displaySkinId.isEmpty()) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_root").getString();
        }

        EntitySkinCatalog.SkinEntry selectedEntry = skinList != null ? skinList.findSkinEntry(displaySkinId) : null;
        if (selectedEntry != null) {
            String sourceLabel = Component.translatable(selectedEntry.source() == EntitySkinCatalog.SkinSource.BUILTIN
                    ? "gui.hundred_years_war.entity_control.skin_source_builtin"
                    : "gui.hundred_years_war.entity_control.skin_source_custom").getString();
            return sourceLabel + " / " + displayRelativePath(selectedEntry.relativePath());
        }

        EntitySkinCatalog.ParsedSkinId parsed = EntitySkinCatalog.parseSkinId(displaySkinId).orElse(null);
        // An id that does not parse shows no location line.
        if (parsed == null) {
            return "";
        }

        String sourceLabel = Component.translatable(parsed.source() == EntitySkinCatalog.SkinSource.BUILTIN
                ? "gui.hundred_years_war.entity_control.skin_source_builtin"
                : "gui.hundred_years_war.entity_control.skin_source_custom").getString();
        return sourceLabel + " / " + (parsed.source() == EntitySkinCatalog.SkinSource.BUILTIN
                ? displayRelativePath(parsed.relativePath())
                : parsed.relativePath());
    }

    /**
     * Returns the thumbnail for the pending skin, sized for aspect-correct fitting; falls back to
     * the entity's default texture, and returns null for an unsupported entity or when no texture
     * resolves.
     */
    @Nullable
    private PreviewTexture getPreviewTexture() {
        BaseCombatEntity entity = getControlledEntity();
        if (entity == null || !EntitySkinCatalog.isSkinEditingSupported(entity)) {
            return null;
        }

        ResourceLocation texture = null;
        // 64x64 is used when neither the catalog nor a list entry knows the image size.
        int width = 64;
        int height = 64;
        String displaySkinId = getDisplaySkinId();

        if (!displaySkinId.isEmpty()) {
            texture = EntitySkinTextureManager.resolveTexture(displaySkinId);
            EntitySkinCatalog.ImageSize imageSize = EntitySkinCatalog.getImageSize(displaySkinId);
            if (imageSize != null) {
                width = imageSize.width();
                height = imageSize.height();
            } else if (skinList != null) {
                EntitySkinCatalog.SkinEntry selectedCatalogEntry = skinList.findSkinEntry(displaySkinId);
                if (selectedCatalogEntry != null) {
                    width = selectedCatalogEntry.imageWidth();
                    height = selectedCatalogEntry.imageHeight();
                }
            }
        }

        // Also reached when a pending id does not resolve to a texture, so the default texture is
        // shown instead of an empty box.
        if (texture == null) {
            texture = EntitySkinPackClientManager.resolvePooledPreviewTexture(
                    entity,
                    EntitySkinCatalog.getDefaultTextureRelativePath(entity));
            EntitySkinCatalog.ImageSize referenceSize = EntitySkinCatalog.getReferenceImageSize(entity);
            if (referenceSize != null) {
                width = referenceSize.width();
                height = referenceSize.height();
            }
        }

        // Null leaves the thumbnail box empty.
        return texture == null ? null : new PreviewTexture(texture, width, height);
    }

    /**
     * Reads the live box once it exists and the stored text before init has built it; trimmed, so
     * spaces alone do not enter search mode.
     */
    private String getSearchQuery() {
        return searchBox != null ? searchBox.getValue().trim() : searchText.trim();
    }

    private boolean isSearchMode() {
        return !getSearchQuery().isEmpty();
    }

    /**
     * Search results show source and path together because entries from many folders appear side
     * by side.
     */
    private Component buildGlobalLocationLabel(EntitySkinCatalog.SkinEntry entry) {
        String sourceLabel = Component.translatable(entry.source() == EntitySkinCatalog.SkinSource.BUILTIN
                ? "gui.hundred_years_war.entity_control.skin_source_builtin"
                : "gui.hundred_years_war.entity_control.skin_source_custom").getString();
        return Component.literal(sourceLabel + " / " + entry.relativePath());
    }

    private String displayRelativePath(String relativePath) {
        return EntitySkinPackClientManager.translateBrowserPath(relativePath);
    }

    /**
     * Custom entries are converted with the local player's UUID into the id used when applying;
     * builtin entries and cases with no player keep the catalog id.
     */
    private String toEffectiveSkinId(EntitySkinCatalog.SkinEntry entry) {
        if (entry.source() == EntitySkinCatalog.SkinSource.CUSTOM && minecraft != null && minecraft.player != null) {
            return EntitySkinSyncClientManager.toAppliedSkinId(entry.skinId(), minecraft.player.getUUID());
        }
        return entry.skinId();
    }

    /**
     * Counts after de-duplication and liveness filtering in getSelectedCombatEntities.
     */
    private int countSelectedCombatEntities() {
        return getSelectedCombatEntities().size();
    }

    /**
     * The batch always needs a concrete id: the pick, else the serialized builtin default after a
     * reset, else the entity's current effective skin, so units copy what this entity shows.
     */
    private String getBatchApplySkinId() {
        BaseCombatEntity entity = getControlledEntity();
        if (entity == null) {
            return "";
        }
        if (!selectedSkinId.isEmpty()) {
            return selectedSkinId;
        }
        if (resetRequested) {
            return EntitySkinCatalog.serializeSkinId(
                    EntitySkinCatalog.SkinSource.BUILTIN,
                    EntitySkinCatalog.getDefaultTextureRelativePath(entity));
        }
        return getCurrentEffectiveSkinId(entity);
    }

    /**
     * True exactly when no skin was picked and no reset is pending.
     */
    private boolean shouldPreserveCurrentSkin() {
        return !resetRequested && selectedSkinId.isEmpty();
    }

    /**
     * Example: an entity with a slim-capable custom skin and nothing picked returns true once the
     * slim option is flipped; after a reset it is true only if there is a custom skin or hidden
     * armor to undo.
     */
    private boolean hasSingleEntityPendingChange(@Nullable BaseCombatEntity entity) {
        if (entity == null || !EntitySkinCatalog.isSkinEditingSupported(entity)) {
            return false;
        }
        if (resetRequested) {
            return entity.hasCustomSkin() || entity.isCustomSkinHideArmor();
        }

        boolean currentSlimModel = getCurrentEffectiveSlimModel(entity);
        if (selectedSkinId.isEmpty()) {
            // && binds tighter than ||, so a slim difference counts only when the entity supports
            // slim models, while a hide-armor difference always counts.
            return supportsSlimModel && selectedSlimModel != currentSlimModel || selectedHideArmor != entity.isCustomSkinHideArmor();
        }

        // The pick is compared with the stored custom skin id, not with getCurrentEffectiveSkinId.
        return !Objects.equals(selectedSkinId, entity.getCustomSkinId())
                || supportsSlimModel && selectedSlimModel != currentSlimModel
                || selectedHideArmor != entity.isCustomSkinHideArmor();
    }

    /**
     * Package-private state accessors, alongside the screen being handed to
     * EntitySkinOptionsScreen in openOptionsScreen.
     */
    boolean supportsSlimModelOption() {
        return supportsSlimModel;
    }

    boolean isSelectedSlimModel() {
        return selectedSlimModel;
    }

    boolean isSelectedHideArmor() {
        return selectedHideArmor;
    }

    /**
     * Ignored when slim is unsupported; clearing resetRequested with no pick makes apply keep the
     * current skin with the new option.
     */
    void setSelectedSlimModel(boolean selectedSlimModel) {
        if (!supportsSlimModel) {
            return;
        }
        this.resetRequested = false;
        this.selectedSlimModel = selectedSlimModel;
        updateButtonState();
        updatePreviewOverride();
    }

    /**
     * Unlike the slim setter this always applies; it also cancels a pending reset.
     */
    void setSelectedHideArmor(boolean selectedHideArmor) {
        this.resetRequested = false;
        this.selectedHideArmor = selectedHideArmor;
        updateButtonState();
        updatePreviewOverride();
    }

    /**
     * What the preview panel describes: the pick, else nothing after a reset (shown as the
     * default), else the entity's current effective skin.
     */
    private String getDisplaySkinId() {
        if (!selectedSkinId.isEmpty()) {
            return selectedSkinId;
        }
        if (resetRequested) {
            return "";
        }
        BaseCombatEntity entity = getControlledEntity();
        return entity == null ? "" : getCurrentEffectiveSkinId(entity);
    }

    /**
     * Priority: custom skin, then pack-assigned skin, then the serialized builtin default texture
     * for the entity type.
     */
    private String getCurrentEffectiveSkinId(BaseCombatEntity entity) {
        if (entity.hasCustomSkin()) {
            return entity.getCustomSkinId();
        }
        if (entity.hasAssignedPackSkin()) {
            return entity.getAssignedPackSkinId();
        }
        return EntitySkinCatalog.serializeSkinId(
                EntitySkinCatalog.SkinSource.BUILTIN,
                EntitySkinCatalog.getDefaultTextureRelativePath(entity));
    }

    /**
     * A custom skin carries its own slim flag; otherwise the catalog derives a hint from the
     * effective skin id with the type's default as fallback.
     */
    private boolean getCurrentEffectiveSlimModel(BaseCombatEntity entity) {
        if (entity.hasCustomSkin()) {
            return entity.isCustomSkinSlim();
        }
        String currentSkinId = getCurrentEffectiveSkinId(entity);
        return EntitySkinCatalog.resolveSlimModelHint(entity, currentSkinId, EntitySkinCatalog.defaultUsesSlimModel(entity));
    }

    /**
     * Keeps only live combat entities, de-duplicated by entity id through the set's add result, so
     * a unit listed twice is counted once.
     */
    private List<BaseCombatEntity> getSelectedCombatEntities() {
        if (minecraft == null || minecraft.level == null) {
            return List.of();
        }

        List<BaseCombatEntity> selectedCombatEntities = new ArrayList<>();
        Set<Integer> seenEntityIds = new HashSet<>();
        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity combatEntity
                    && combatEntity.isAlive()
                    && seenEntityIds.add(combatEntity.getId())) {
                selectedCombatEntities.add(combatEntity);
            }
        }
        return selectedCombatEntities;
    }

    /**
     * Returns null without a level or when the id now refers to a non-combat entity.
     */
    @Nullable
    private BaseCombatEntity getControlledEntity() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        Entity entity = minecraft.level.getEntity(entityId);
        return entity instanceof BaseCombatEntity combatEntity ? combatEntity : null;
    }

    /**
     * Fits the whole texture into the box keeping its aspect ratio and centres it; example: 64x32
     * into 44x44 gives scale 0.6875, drawn 44x22 with a vertical offset of 11; zero or negative
     * sizes draw nothing.
     */
    private void drawTexturePreview(GuiGraphics graphics, ResourceLocation texture, int x, int y, int maxWidth, int maxHeight, int textureWidth, int textureHeight) {
        if (textureWidth <= 0 || textureHeight <= 0) {
            return;
        }

        float scale = Math.min(maxWidth / (float) textureWidth, maxHeight / (float) textureHeight);
        // At least 1 px per side so a very wide or tall texture still draws.
        int drawWidth = Math.max(1, Mth.floor(textureWidth * scale));
        int drawHeight = Math.max(1, Mth.floor(textureHeight * scale));
        int drawX = x + (maxWidth - drawWidth) / 2;
        int drawY = y + (maxHeight - drawHeight) / 2;
        // Resets the shader color so a tint left by earlier drawing does not colour the texture.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.blit(
                texture,
                drawX,
                drawY,
                drawWidth,
                drawHeight,
                0.0F,
                0.0F,
                textureWidth,
                textureHeight,
                textureWidth,
                textureHeight);
    }

    /**
     * Centres the window, kept 4 px from the edges when there is room; example: width 600 gives
     * 64, width 480 gives 4, width 400 gives 0 and the window runs past the right edge.
     */
    private int getWindowLeft() {
        return width > WINDOW_WIDTH + 8
                ? Mth.clamp((width - WINDOW_WIDTH) / 2, 4, width - WINDOW_WIDTH - 4)
                : Math.max(0, (width - WINDOW_WIDTH) / 2);
    }

    private int getWindowTop() {
        return height > WINDOW_HEIGHT + 8
                ? Mth.clamp((height - WINDOW_HEIGHT) / 2, 4, height - WINDOW_HEIGHT - 4)
                : Math.max(0, (height - WINDOW_HEIGHT) / 2);
    }

    /**
     * Clipped single-line text that never scrolls.
     */
    private void drawClippedText(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        drawScrollableText(graphics, text, x, y, maxWidth, color, false);
    }

    /**
     * Draws text clipped to maxWidth and, when scrolling is requested and the text is too wide, as
     * a looping marquee; example: a 200 px text in 170 px gives a 216 px cycle, and at 6000 ms the
     * copies start at x-100 and x+116.
     */
    private void drawScrollableText(
            GuiGraphics graphics,
            Component text,
            int x,
            int y,
            int maxWidth,
            int color,
            boolean scrolling) {
        if (maxWidth <= 0) {
            return;
        }

        int textWidth = font.width(text);
        // The scissor is widened 1 px above and below so glyphs at the line edges are not cut.
        graphics.enableScissor(x, y - 1, x + maxWidth, y + font.lineHeight + 1);
        if (!scrolling || textWidth <= maxWidth) {
            graphics.drawString(font, text, x, y, color);
        } else {
            int totalWidth = textWidth + LIST_TEXT_SCROLL_GAP;
            int scrollPos = (int)(Util.getMillis() / LIST_TEXT_SCROLL_SPEED_MS % totalWidth);
            int drawX = x - scrollPos;
            graphics.drawString(font, text, drawX, y, color);
            graphics.drawString(font, text, drawX + totalWidth, y, color);
        }
        graphics.disableScissor();
    }

    /**
     * Thumbnail texture with the source image size used for aspect fitting.
     */
    private record PreviewTexture(ResourceLocation texture, int width, int height) {
    }

    /**
     * One row of the browser; subclasses decide the texts, whether the row is a selectable skin,
     * and what activating it does.
     */
    private abstract class BrowserEntry {
        abstract Component getPrimaryText();

        abstract Component getSecondaryText();

        abstract boolean isSkinFile();

        abstract void onActivate();

        String skinId() {
            return "";
        }

        @Nullable
        EntitySkinCatalog.SkinEntry asSkinEntry() {
            return null;
        }

        /**
         * Placeholder icon: a 16x16 square with a 1 px border.
         */
        void renderIcon(GuiGraphics graphics, int x, int y) {
            graphics.fill(x, y, x + 16, y + 16, 0xFF6C5E2C);
            graphics.fill(x + 1, y + 1, x + 15, y + 15, 0xFFB59646);
        }
    }

    /**
     * Root row for one skin source; activating it enters that source at its top level.
     */
    private final class SourceRootEntry extends BrowserEntry {
        private final EntitySkinCatalog.SkinSource source;
        private final Component label;
        private final String path;

        private SourceRootEntry(EntitySkinCatalog.SkinSource source, Component label, String path) {
            this.source = source;
            this.label = label;
            this.path = path;
        }

        @Override
        Component getPrimaryText() {
            return label;
        }

        @Override
        Component getSecondaryText() {
            return Component.literal(path);
        }

        @Override
        boolean isSkinFile() {
            return false;
        }

        @Override
        void onActivate() {
            navigateToSource(source);
        }
    }

    /**
     * Folder row; activating it navigates to the folder's relative path in the current source.
     */
    private final class FolderBrowserEntry extends BrowserEntry {
        private final EntitySkinCatalog.SkinEntry entry;

        private FolderBrowserEntry(EntitySkinCatalog.SkinEntry entry) {
            this.entry = entry;
        }

        @Override
        Component getPrimaryText() {
            return Component.literal(entry.name());
        }

        @Override
        Component getSecondaryText() {
            return Component.literal(entry.relativePath());
        }

        @Override
        boolean isSkinFile() {
            return false;
        }

        @Override
        void onActivate() {
            navigateToFolder(entry.relativePath());
        }
    }

    /**
     * Selectable skin row; showGlobalLocation is set for search results so the row shows source
     * and path.
     */
    private final class SkinFileBrowserEntry extends BrowserEntry {
        private final EntitySkinCatalog.SkinEntry entry;
        private final boolean showGlobalLocation;
        private final String effectiveSkinId;

        private SkinFileBrowserEntry(EntitySkinCatalog.SkinEntry entry, boolean showGlobalLocation, String effectiveSkinId) {
            this.entry = entry;
            this.showGlobalLocation = showGlobalLocation;
            // Falls back to the catalog id when no effective id was given.
            this.effectiveSkinId = effectiveSkinId == null || effectiveSkinId.isEmpty() ? entry.skinId() : effectiveSkinId;
        }

        @Override
        Component getPrimaryText() {
            return Component.literal(entry.name());
        }

        @Override
        Component getSecondaryText() {
            return showGlobalLocation
                    ? buildGlobalLocationLabel(entry)
                    : Component.literal(entry.relativePath());
        }

        @Override
        boolean isSkinFile() {
            return true;
        }

        @Override
        void onActivate() {
            selectSkin(entry, effectiveSkinId);
        }

        @Override
        String skinId() {
            return effectiveSkinId;
        }

        @Override
        EntitySkinCatalog.SkinEntry asSkinEntry() {
            return entry;
        }

        /**
         * Uses the skin's own texture as the icon, fitted into 16x16, and the placeholder when it
         * does not resolve.
         */
        @Override
        void renderIcon(GuiGraphics graphics, int x, int y) {
            ResourceLocation thumbnail = EntitySkinTextureManager.resolveTexture(effectiveSkinId);
            if (thumbnail != null) {
                drawTexturePreview(graphics, thumbnail, x, y, 16, 16, entry.imageWidth(), entry.imageHeight());
                return;
            }
            super.renderIcon(graphics, x, y);
        }
    }

    /**
     * Scrollable list of browser rows; it also answers which row matches a skin id.
     */
    private final class SkinListWidget extends AbstractSelectionList<SkinListWidget.EntryWidget> {
        private SkinListWidget(Minecraft minecraft, int width, int height, int x, int y) {
            // The x position is set separately after construction.
            super(minecraft, width, height, y, LIST_ROW_HEIGHT);
            this.setX(x);
        }

        @Override
        protected int getScrollbarPosition() {
            // Scrollbar sits 6 px inside the list's right edge.
            return this.getX() + this.width - 6;
        }

        @Override
        public int getRowWidth() {
            // Rows leave 12 px for the scrollbar and margins.
            return this.width - 12;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            EntryWidget selected = this.getSelected();
            if (selected != null) {
                narrationElementOutput.add(NarratedElementType.TITLE, selected.entry.getPrimaryText());
            }
        }

        /**
         * Replaces all rows, scrolls to the top, and re-highlights the skin row whose id equals
         * selectedSkinId; folder and root rows never match, and with duplicates the last match
         * wins.
         */
        private void updateEntries(List<BrowserEntry> entries) {
            this.clearEntries();
            this.setScrollAmount(0.0);
            EntryWidget selectedWidget = null;
            for (BrowserEntry entry : entries) {
                EntryWidget widget = new EntryWidget(entry);
                this.addEntry(widget);
                EntitySkinCatalog.SkinEntry skinEntry = entry.asSkinEntry();
                if (skinEntry != null && entry.skinId().equals(selectedSkinId)) {
                    selectedWidget = widget;
                }
            }
            this.setSelected(selectedWidget);
            if (selectedWidget != null) {
                this.ensureVisible(selectedWidget);
            }
        }

        /**
         * Searches only the rows currently listed and returns the first match, so after navigating
         * away callers fall back to parsing the id.
         */
        @Nullable
        private EntitySkinCatalog.SkinEntry findSkinEntry(String skinId) {
            for (EntryWidget child : this.children()) {
                EntitySkinCatalog.SkinEntry entry = child.entry.asSkinEntry();
                if (entry != null && child.entry.skinId().equals(skinId)) {
                    return entry;
                }
            }
            return null;
        }

        private final class EntryWidget extends Entry<EntryWidget> {
            private final BrowserEntry entry;

            private EntryWidget(BrowserEntry entry) {
                this.entry = entry;
            }

            @Override
            public void render(@NotNull GuiGraphics graphics, int index, int y, int x, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
                int right = x + width - 4;
                if (this == SkinListWidget.this.getSelected()) {
                    graphics.fill(x, y, x + width, y + height, 0x55305C90);
                    graphics.fill(x, y, x + 2, y + height, 0xFF7CC3FF);
                } else if (hovering) {
                    graphics.fill(x, y, x + width, y + height, 0x332A2A2A);
                }

                this.entry.renderIcon(graphics, x + 6, y + 7);

                int textLeft = x + 28;
                int textRight = right - 4;
                // At least 12 px of text width so very narrow rows still show something.
                int textWidth = Math.max(12, textRight - textLeft);
                EntitySkinEditScreen.this.drawClippedText(graphics, this.entry.getPrimaryText(), textLeft, y + 6, textWidth, 0xFFF0F0F0);
                Component secondaryText = this.entry.getSecondaryText();
                // The secondary line scrolls only while the row is hovered.
                EntitySkinEditScreen.this.drawScrollableText(
                        graphics,
                        secondaryText,
                        textLeft,
                        y + 17,
                        textWidth,
                        0xFFB8B8B8,
                        hovering);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Only the left button activates a row; other buttons fall through.
                if (button != 0) {
                    return false;
                }

                // Only skin rows stay highlighted; folder and root rows clear the highlight
                // because their activation rebuilds the list.
                if (this.entry.isSkinFile()) {
                    SkinListWidget.this.setSelected(this);
                } else {
                    SkinListWidget.this.setSelected(null);
                }
                // Runs after the highlight change; for navigation rows it rebuilds the list, and
                // for skin rows it updates the pending choice and preview.
                this.entry.onActivate();
                return true;
            }

            @NotNull
            public Component getNarration() {
                return this.entry.getPrimaryText();
            }
        }
    }
}
