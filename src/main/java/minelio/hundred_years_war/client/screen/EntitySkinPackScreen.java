/*
 * Client screen for browsing the skin packs that apply to one entity, switching packs and single
 * skins on or off, and previewing the result on that entity. It has two modes. PACKS lists
 * categories, then the packs in a category. SKINS walks the folder tree of texture paths inside
 * the selected pack. The shared state is mode, currentPath, selectedPack and selectedEntry. Every
 * navigation step rebuilds the rows through refreshEntries, which then syncs the buttons and
 * pushes a preview skin to EntitySkinPreviewManager. Closing refreshes the parent browser and
 * returns to it, and tick closes the screen once the entity is gone or dead.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.render.skin.EntitySkinPackClientManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinPreviewManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinTextureManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;

/**
 * Keeps only the entity id, never the entity itself, so every access goes through
 * getControlledEntity and resolves the id again in the current client level.
 */
class EntitySkinPackScreen extends Screen {
    /**
     * Fixed window size. getWindowLeft and getWindowTop center it, and init and render derive
     * every other coordinate from its top-left corner.
     */
    private static final int WINDOW_WIDTH = 472;
    private static final int WINDOW_HEIGHT = 266;
    private static final int LIST_WIDTH = 198;
    private static final int LIST_HEIGHT = 150;
    /**
     * Each 30 pixel row holds a 16 pixel icon at y+7, the primary text at y+6 and the secondary
     * text at y+17, as laid out in EntryWidget.render.
     */
    private static final int LIST_ROW_HEIGHT = 30;
    private static final int ACTION_BUTTON_HEIGHT = 18;
    private static final int ACTION_BUTTON_GAP = 4;
    private static final int SMALL_ACTION_BUTTON_WIDTH = 52;
    private static final int TOOLBAR_BUTTON_WIDTH = 46;
    /**
     * Pixel gap between the end of a scrolling string and its repeated copy, so the marquee wraps
     * with visible space between them.
     */
    private static final int LIST_TEXT_SCROLL_GAP = 16;
    /**
     * Milliseconds per pixel of marquee movement, so scrolling text advances about 16 to 17 pixels
     * per second.
     */
    private static final long LIST_TEXT_SCROLL_SPEED_MS = 60L;

    private final EntitySkinEditScreen parent;
    private final int entityId;
    private SkinPackList list;
    private EntityControlUiHelper.CompactButton navigateUpButton;
    private EntityControlUiHelper.CompactButton toggleButton;
    private EntityControlUiHelper.CompactButton manageSkinsButton;
    private EntityControlUiHelper.CompactButton packOptionsButton;
    private EntityControlUiHelper.CompactButton backToPacksButton;
    /**
     * In PACKS mode an empty currentPath means the category root and any other value is a category
     * name. In SKINS mode it is a texture-path folder prefix without a trailing slash.
     */
    private BrowserMode mode = BrowserMode.PACKS;
    private String currentPath = "";
    /**
     * selectedPack survives the switch between modes, so backToPackBrowser can reopen that pack's
     * category. selectedEntry is reset whenever the pack or the mode changes.
     */
    private EntitySkinPackCatalog.SkinPack selectedPack;
    private EntitySkinPackCatalog.SkinPackEntry selectedEntry;
    /**
     * Mirrors the rows last built by refreshEntries. render uses it to decide whether to draw the
     * empty-list message.
     */
    private List<BrowserEntry> currentEntries = List.of();

    EntitySkinPackScreen(EntitySkinEditScreen parent, int entityId) {
        super(Component.translatable("gui.hundred_years_war.entity_control.skin_pack_manage"));
        this.parent = parent;
        this.entityId = entityId;
    }

    @Override
    protected void init() {
        super.init();
        // Layout with worked numbers: listX is left+16 and previewX is listX+198+12, which is
        // left+226. previewWidth is therefore 456-8-218 = 230. render repeats these formulas, so
        // the two must be changed together.
        int left = getWindowLeft();
        int top = getWindowTop();
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = 456;
        int contentHeight = 232;
        int listX = contentX + 8;
        int toolbarY = contentY + 6;
        int listY = contentY + 30;
        int previewX = listX + LIST_WIDTH + 12;
        int previewWidth = contentX + contentWidth - 8 - previewX;
        // Two button rows sit above the panel bottom: 232-18-18-4-4 gives actionRowTopY at
        // contentY+188, and the bottom row starts 22 pixels lower at contentY+210.
        int actionRowTopY = contentY + contentHeight - ACTION_BUTTON_HEIGHT - ACTION_BUTTON_HEIGHT - ACTION_BUTTON_GAP - 4;
        int actionRowBottomY = actionRowTopY + ACTION_BUTTON_HEIGHT + ACTION_BUTTON_GAP;
        // The wide button width is 230-52-4 = 174. It leaves room for the 52 pixel back button at
        // the right end of the bottom row.
        int wideButtonWidth = previewWidth - SMALL_ACTION_BUTTON_WIDTH - ACTION_BUTTON_GAP;

        navigateUpButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                listX,
                toolbarY,
                TOOLBAR_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_up"),
                button -> navigateUp()
        ));
        // Created without a label because updateButtonState sets the text to enable or disable,
        // depending on the pack or skin state.
        toggleButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX,
                actionRowTopY,
                SMALL_ACTION_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT,
                Component.empty(),
                button -> toggleSelected()
        ));
        manageSkinsButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX + SMALL_ACTION_BUTTON_WIDTH + ACTION_BUTTON_GAP,
                actionRowTopY,
                previewWidth - SMALL_ACTION_BUTTON_WIDTH - ACTION_BUTTON_GAP,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_pack_manage_skins"),
                button -> openSkinManagement()
        ));
        // Pack options and back-to-packs occupy the same slot. updateButtonState makes only the
        // one matching the current mode visible.
        packOptionsButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX,
                actionRowBottomY,
                wideButtonWidth,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_pack_options"),
                button -> openPackOptions()
        ));
        backToPacksButton = addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX,
                actionRowBottomY,
                wideButtonWidth,
                ACTION_BUTTON_HEIGHT,
                Component.translatable("gui.hundred_years_war.entity_control.skin_pack_back_to_packs"),
                button -> backToPackBrowser()
        ));
        // Placed at previewX+178, which leaves a 4 pixel gap after the 174 pixel wide button
        // ending at previewX+174.
        addRenderableWidget(new EntityControlUiHelper.CompactButton(
                previewX + previewWidth - SMALL_ACTION_BUTTON_WIDTH,
                actionRowBottomY,
                SMALL_ACTION_BUTTON_WIDTH,
                ACTION_BUTTON_HEIGHT,
                CommonComponents.GUI_BACK,
                button -> onClose()
        ));

        // The list is registered with addWidget rather than addRenderableWidget. render therefore
        // draws it itself, after the inset box and before the overlay text.
        list = new SkinPackList(minecraft, LIST_WIDTH, LIST_HEIGHT, listX, listY);
        addWidget(list);
        // init also runs again on resize and whenever this screen is shown again with setScreen.
        // The browsing fields are kept, so the rows are rebuilt for the same mode and path and the
        // preview override is applied again.
        refreshEntries();
        updateButtonState();
        updatePreviewOverride();
    }

    @Override
    public void tick() {
        super.tick();
        BaseCombatEntity entity = getControlledEntity();
        // Closes as soon as the entity id no longer resolves to a living BaseCombatEntity, for
        // example after death or unloading.
        if (entity == null || !entity.isAlive()) {
            onClose();
        }
    }

    @Override
    public void onClose() {
        // The parent is refreshed before it is shown again, so any pack or skin toggles made here
        // appear in its listing.
        parent.refreshBrowser();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        int left = getWindowLeft();
        int top = getWindowTop();
        int contentX = left + 8;
        int contentY = top + 26;
        int contentWidth = 456;
        int contentHeight = 232;
        int listX = contentX + 8;
        int toolbarY = contentY + 6;
        int listY = contentY + 30;
        int pathInfoY = listY + LIST_HEIGHT + 6;
        int previewX = listX + LIST_WIDTH + 12;
        int previewWidth = contentX + contentWidth - 8 - previewX;
        int previewY = contentY + 30;
        int previewHeight = LIST_HEIGHT;

        EntityControlUiHelper.drawWindowFrame(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        EntityControlUiHelper.drawTitleBar(graphics, font, title, left, top, WINDOW_WIDTH);
        EntityControlUiHelper.drawTexturedPanel(graphics, contentX, contentY, contentWidth, contentHeight);

        EntityControlUiHelper.drawSeparator(graphics, previewX - 6, contentY + 8, contentY + contentHeight - 24);
        EntityControlUiHelper.drawInsetBox(graphics, listX, listY, LIST_WIDTH, LIST_HEIGHT);
        if (list != null) {
            list.render(graphics, mouseX, mouseY, partialTick);
            // The empty message is drawn over the list area only when the last rebuild produced no
            // rows, for example when no pack applies to the entity.
            if (currentEntries.isEmpty()) {
                EntityControlUiHelper.drawScaledCenteredString(graphics, font, Component.translatable("gui.hundred_years_war.entity_control.skin_pack_empty"), listX + LIST_WIDTH / 2, listY + LIST_HEIGHT / 2 + 1, 0xFFB8B8B8, 0.85F);
            }
        }
        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.entity_control.skin_current_path"), listX, pathInfoY, 0xFFF0F0F0, 0.85F);
        drawClippedText(graphics, buildPathLabel(), listX, pathInfoY + 10, LIST_WIDTH - 4, 0xFFB8B8B8);
        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.entity_control.skin_pack_browser"), listX + TOOLBAR_BUTTON_WIDTH + 8, toolbarY + 5, 0xFFB8B8B8, 0.85F);
        drawDetailsPanel(graphics, mouseX, mouseY, previewX, previewY, previewWidth, previewHeight);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * With previewHeight 150 the model box is 92 pixels tall. The 48 pixel thumbnail sits 16
     * pixels below it, and the text column starts at previewX+58 with a width of 230-58-4 = 168.
     */
    private void drawDetailsPanel(GuiGraphics graphics, int mouseX, int mouseY, int previewX, int previewY, int previewWidth, int previewHeight) {
        int modelBoxX = previewX;
        int modelBoxY = previewY;
        int modelBoxWidth = previewWidth;
        int modelBoxHeight = previewHeight - 58;
        int thumbnailBoxX = previewX;
        int thumbnailBoxY = modelBoxY + modelBoxHeight + 16;
        int thumbnailBoxSize = 48;
        int infoX = thumbnailBoxX + thumbnailBoxSize + 10;
        int infoWidth = previewWidth - (infoX - previewX) - 4;

        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.entity_control.skin_model_preview"), previewX + 4, previewY - 12, 0xFFF0F0F0, 0.85F);
        EntityControlUiHelper.drawInsetBox(graphics, modelBoxX, modelBoxY, modelBoxWidth, modelBoxHeight);
        BaseCombatEntity entity = getControlledEntity();
        if (entity != null) {
            EntityControlUiHelper.renderEntityPreview(graphics, entity, modelBoxX + modelBoxWidth / 2, modelBoxY + modelBoxHeight - 6, mouseX, mouseY);
        } else {
            EntityControlUiHelper.drawScaledCenteredString(graphics, font, Component.translatable("gui.hundred_years_war.entity_control.entity_missing"), modelBoxX + modelBoxWidth / 2, modelBoxY + 46, 0xFFB8B8B8, 0.85F);
        }

        EntityControlUiHelper.drawScaledString(graphics, font, Component.translatable("gui.hundred_years_war.entity_control.skin_preview"), thumbnailBoxX + 2, thumbnailBoxY - 10, 0xFFF0F0F0, 0.85F);
        EntityControlUiHelper.drawInsetBox(graphics, thumbnailBoxX, thumbnailBoxY, thumbnailBoxSize, thumbnailBoxSize);
        // Can be null when no entry could be chosen or no texture location resolved. The inset box
        // is then left empty.
        PreviewTexture previewTexture = getPreviewTexture();
        if (previewTexture != null) {
            drawTexturePreview(graphics, previewTexture.texture(), thumbnailBoxX + 2, thumbnailBoxY + 2, thumbnailBoxSize - 4, thumbnailBoxSize - 4, previewTexture.width(), previewTexture.height());
        }
        EntityControlUiHelper.drawScaledString(graphics, font, getDetailHeader(), infoX, thumbnailBoxY + 2, 0xFFB8B8B8, 0.85F);
        drawClippedText(graphics, getDetailName(), infoX, thumbnailBoxY + 14, infoWidth, 0xFFF0F0F0);
        // Status and target lines scroll only if drawScrollingClippedString does so for long text.
        // Both use a smaller 0.75 scale than the name line.
        EntityControlUiHelper.drawScrollingClippedString(graphics, font, getDetailStatus(), infoX, thumbnailBoxY + 28, infoWidth, 0xFFB8B8B8, 0.75F);
        EntityControlUiHelper.drawScrollingClippedString(graphics, font, getDetailTarget(), infoX, thumbnailBoxY + 40, infoWidth, 0xFFB8B8B8, 0.75F);
    }

    /**
     * Every rebuild goes through updateEntries, which resets the scroll to the top and reselects
     * rows by identity. Button state and preview are then resynced because mode or path may have
     * changed.
     */
    private void refreshEntries() {
        List<BrowserEntry> entries = mode == BrowserMode.PACKS ? buildPackBrowserEntries() : buildSkinBrowserEntries();
        currentEntries = entries;
        if (list != null) {
            list.updateEntries(entries);
        }
        updateButtonState();
        updatePreviewOverride();
    }

    /**
     * At the root, one category per distinct first path segment is collected in the order getPacks
     * returns them. Packs are counted only if they have at least one entry valid for this entity.
     * Inside a category, the matching packs are sorted by display name, ignoring case.
     */
    private List<BrowserEntry> buildPackBrowserEntries() {
        BaseCombatEntity entity = getControlledEntity();
        if (currentPath.isEmpty()) {
            Set<String> categories = new LinkedHashSet<>();
            for (EntitySkinPackCatalog.SkinPack pack : EntitySkinPackCatalog.getPacks()) {
                if (!isPackApplicableToEntity(entity, pack)) {
                    continue;
                }
                String category = getPackCategory(pack);
                // A pack whose category comes out empty is skipped at the root. Inside a category
                // it cannot match a non-empty currentPath either, so it is never listed.
                if (!category.isEmpty()) {
                    categories.add(category);
                }
            }
            List<BrowserEntry> entries = new ArrayList<>();
            for (String category : categories) {
                entries.add(new CategoryEntry(category));
            }
            return entries;
        }

        List<BrowserEntry> entries = new ArrayList<>();
        for (EntitySkinPackCatalog.SkinPack pack : EntitySkinPackCatalog.getPacks()) {
            if (currentPath.equals(getPackCategory(pack)) && isPackApplicableToEntity(entity, pack)) {
                entries.add(new PackEntry(pack));
            }
        }
        entries.sort(Comparator.comparing(entry -> entry.getPrimaryText().getString(), String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    /**
     * Lists the direct children of currentPath among the selected pack's entries that are valid
     * for the entity. Example: with path skins/knights, the entry skins/knights/red/a.png yields
     * one folder, skins/knights/red, and skins/knights/b.png yields a skin row.
     */
    private List<BrowserEntry> buildSkinBrowserEntries() {
        BaseCombatEntity entity = getControlledEntity();
        if (entity == null || selectedPack == null) {
            return List.of();
        }

        // With an empty path the prefix is empty, so every entry matches and its first segment
        // becomes a folder.
        String prefix = currentPath.isEmpty() ? "" : currentPath + "/";
        List<BrowserEntry> entries = new ArrayList<>();
        Set<String> childDirectories = new LinkedHashSet<>();
        for (EntitySkinPackCatalog.SkinPackEntry entry : selectedPack.entries()) {
            if (!EntitySkinCatalog.isValidSkinPackEntry(entity, entry)) {
                continue;
            }

            String texturePath = entry.texturePath();
            if (!texturePath.startsWith(prefix)) {
                continue;
            }

            String remainder = texturePath.substring(prefix.length());
            int separator = remainder.indexOf('/');
            if (separator >= 0) {
                String childPath = currentPath.isEmpty() ? remainder.substring(0, separator) : currentPath + "/" + remainder.substring(0, separator);
                // The LinkedHashSet keeps one folder row per child directory, however many entries
                // lie beneath it.
                if (childDirectories.add(childPath)) {
                    entries.add(new FolderEntry(childPath));
                }
                continue;
            }

            entries.add(new SkinEntry(entry));
        }

        // Boolean ordering puts false before true, so folders come before skin files. Each group
        // is then sorted by name, ignoring case.
        entries.sort(Comparator.comparing(BrowserEntry::isSkinFile)
                .thenComparing(entry -> entry.getPrimaryText().getString(), String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    /**
     * In PACKS mode this goes from a category back to the root. In SKINS mode it strips one path
     * segment per press, for example a/b/c to a/b to a to the empty path. Pressing again at the
     * empty path returns to the pack browser.
     */
    private void navigateUp() {
        if (mode == BrowserMode.PACKS) {
            if (!currentPath.isEmpty()) {
                currentPath = "";
                refreshEntries();
            }
            return;
        }

        if (currentPath.isEmpty()) {
            backToPackBrowser();
            return;
        }

        int separator = currentPath.lastIndexOf('/');
        currentPath = separator < 0 ? "" : currentPath.substring(0, separator);
        refreshEntries();
    }

    /**
     * Requires an unlocked selected pack. Browsing starts at the pack root computed from its first
     * entry, not at the filesystem root.
     */
    private void openSkinManagement() {
        if (selectedPack == null || !EntitySkinPackClientManager.isPackUnlocked(selectedPack)) {
            return;
        }

        mode = BrowserMode.SKINS;
        currentPath = getPackRootPath(selectedPack);
        selectedEntry = null;
        refreshEntries();
    }

    private void backToPackBrowser() {
        mode = BrowserMode.PACKS;
        // Returns to the selected pack's category, so the rebuilt list contains that pack and
        // updateEntries can highlight it again.
        currentPath = selectedPack == null ? "" : getPackCategory(selectedPack);
        selectedEntry = null;
        refreshEntries();
    }

    private void openPackOptions() {
        if (selectedPack == null || !EntitySkinPackClientManager.isPackUnlocked(selectedPack) || minecraft == null) {
            return;
        }
        // The preview is cleared before the options screen takes over. If this screen is shown
        // again, init reapplies the preview.
        EntitySkinPreviewManager.clearPreviewSkin(entityId);
        minecraft.setScreen(new EntitySkinPackOptionsScreen(this, selectedPack));
    }

    /**
     * A selected skin in SKINS mode is toggled only while its pack is unlocked and enabled, and
     * the scroll position is kept. In every other case, including SKINS mode with no skin
     * selected, the pack itself is toggled.
     */
    private void toggleSelected() {
        if (mode == BrowserMode.SKINS && selectedEntry != null && selectedPack != null) {
            if (!EntitySkinPackClientManager.isPackUnlocked(selectedPack) || !EntitySkinPackClientConfig.isPackEnabled(selectedPack)) {
                return;
            }
            EntitySkinPackClientConfig.setEntryEnabled(selectedEntry, !EntitySkinPackClientConfig.isEntryEnabled(selectedEntry));
            refreshEntriesKeepingScroll();
            return;
        }

        if (selectedPack == null || !EntitySkinPackClientManager.isPackUnlocked(selectedPack)) {
            return;
        }
        EntitySkinPackClientConfig.setPackEnabled(selectedPack.id(), !EntitySkinPackClientConfig.isPackEnabled(selectedPack));
        // A plain refresh here resets the list scroll to the top, unlike the skin toggle above.
        refreshEntries();
    }

    /**
     * The scroll amount is read before the rebuild because updateEntries sets it to zero. It is
     * restored afterwards so the toggled row stays in view.
     */
    private void refreshEntriesKeepingScroll() {
        double scrollAmount = list == null ? 0.0D : list.getScrollAmount();
        refreshEntries();
        if (list != null) {
            list.setScrollAmount(scrollAmount);
        }
    }

    /**
     * Selecting a pack does not rebuild the list. It only clears the skin selection and resyncs
     * the buttons and the preview.
     */
    private void selectPack(EntitySkinPackCatalog.SkinPack pack) {
        selectedPack = pack;
        selectedEntry = null;
        updateButtonState();
        updatePreviewOverride();
    }

    private void selectSkin(EntitySkinPackCatalog.SkinPackEntry entry) {
        selectedEntry = entry;
        updateButtonState();
        updatePreviewOverride();
    }

    private void updateButtonState() {
        if (navigateUpButton != null) {
            // Disabled only at the PACKS root, the one place where navigateUp has nothing to do.
            navigateUpButton.active = mode == BrowserMode.SKINS || !currentPath.isEmpty();
        }
        boolean hasPack = selectedPack != null;
        boolean packUnlocked = hasPack && EntitySkinPackClientManager.isPackUnlocked(selectedPack);
        boolean packEnabled = hasPack && EntitySkinPackClientConfig.isPackEnabled(selectedPack);
        boolean hasEntry = selectedEntry != null;
        if (toggleButton != null) {
            // Skin mode applies only while a skin row is selected. The button is then active for
            // an unlocked and enabled pack and its label follows the entry's state. Otherwise it
            // requires only an unlocked pack and its label follows the pack's state. With no pack
            // at all it is inactive and reads enable.
            boolean skinMode = mode == BrowserMode.SKINS && hasEntry;
            toggleButton.active = skinMode ? packUnlocked && packEnabled : packUnlocked;
            boolean enabled = skinMode
                    ? hasEntry && EntitySkinPackClientConfig.isEntryEnabled(selectedEntry)
                    : hasPack && EntitySkinPackClientConfig.isPackEnabled(selectedPack);
            toggleButton.setMessage(Component.translatable(enabled
                    ? "gui.hundred_years_war.entity_control.skin_pack_disable"
                    : "gui.hundred_years_war.entity_control.skin_pack_enable"));
        }
        if (manageSkinsButton != null) {
            manageSkinsButton.active = hasPack && packUnlocked && mode == BrowserMode.PACKS;
        }
        if (packOptionsButton != null) {
            packOptionsButton.visible = mode == BrowserMode.PACKS;
            packOptionsButton.active = hasPack && packUnlocked && mode == BrowserMode.PACKS;
        }
        if (backToPacksButton != null) {
            backToPacksButton.visible = mode == BrowserMode.SKINS;
            backToPacksButton.active = mode == BrowserMode.SKINS;
        }
    }

    /**
     * Puts the chosen entry on the entity as a BUILTIN skin id built from its texture path. The
     * slim-model flag comes from the entity's default and the armor flag from the owning pack's
     * setting. The preview is cleared when there is no entity or no entry applies.
     */
    private void updatePreviewOverride() {
        BaseCombatEntity entity = getControlledEntity();
        if (entity == null) {
            EntitySkinPreviewManager.clearPreviewSkin(entityId);
            return;
        }

        EntitySkinPackCatalog.SkinPackEntry previewEntry = getApplicablePreviewEntry(entity);
        if (previewEntry == null) {
            EntitySkinPreviewManager.clearPreviewSkin(entityId);
            return;
        }

        EntitySkinPreviewManager.setPreviewSkin(
                entityId,
                EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, previewEntry.texturePath()),
                EntitySkinCatalog.defaultUsesSlimModel(entity),
                hideArmorByDefault(previewEntry)
        );
    }

    /**
     * Resolves the owning pack from the entry's packId rather than using selectedPack, and falls
     * back to false if that id is unknown.
     */
    private boolean hideArmorByDefault(EntitySkinPackCatalog.SkinPackEntry entry) {
        EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
        return pack != null && EntitySkinPackClientConfig.hideArmorByDefault(pack);
    }

    /**
     * Returns null whenever the entity has no default texture path, even if a skin is selected. A
     * valid selected skin comes first. Otherwise the result is one of the selected pack's valid
     * entries whose target path equals the entity's default texture path.
     */
    @Nullable
    private EntitySkinPackCatalog.SkinPackEntry getApplicablePreviewEntry(BaseCombatEntity entity) {
        String defaultPath = EntitySkinCatalog.getDefaultTextureRelativePath(entity);
        if (defaultPath == null || defaultPath.isEmpty()) {
            return null;
        }

        if (selectedEntry != null && EntitySkinCatalog.isValidSkinPackEntry(entity, selectedEntry)) {
            return selectedEntry;
        }

        if (selectedPack == null) {
            return null;
        }

        List<EntitySkinPackCatalog.SkinPackEntry> candidates = new ArrayList<>();
        for (EntitySkinPackCatalog.SkinPackEntry entry : selectedPack.entries()) {
            if (EntitySkinCatalog.isValidSkinPackEntry(entity, entry)
                    && defaultPath.equals(entry.targetTexturePath())) {
                candidates.add(entry);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }

        // Stable pick per pack and entity so the preview doesn't change between refreshes
        int index = Math.floorMod(selectedPack.id().hashCode() + entity.getUUID().hashCode(), candidates.size());
        return candidates.get(index);
    }

    /**
     * Fallback chain: the selected skin, even if not valid for the entity, then the applicable
     * preview entry, then any valid entry of the selected pack picked by the pack id hash alone.
     * The thumbnail can therefore show a skin even when the model preview has none.
     */
    @Nullable
    private PreviewTexture getPreviewTexture() {
        EntitySkinPackCatalog.SkinPackEntry entry = selectedEntry;
        BaseCombatEntity entity = getControlledEntity();
        if (entry == null && entity != null) {
            entry = getApplicablePreviewEntry(entity);
        }
        if (entry == null && entity != null && selectedPack != null) {
            List<EntitySkinPackCatalog.SkinPackEntry> applicableEntries = selectedPack.entries().stream()
                    .filter(candidate -> EntitySkinCatalog.isValidSkinPackEntry(entity, candidate))
                    .toList();
            if (!applicableEntries.isEmpty()) {
                entry = applicableEntries.get(Math.floorMod(selectedPack.id().hashCode(), applicableEntries.size()));
            }
        }
        if (entry == null) {
            return null;
        }

        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, entry.texturePath());
        ResourceLocation texture = EntitySkinTextureManager.resolveTexture(skinId);
        EntitySkinCatalog.ImageSize imageSize = EntitySkinCatalog.getImageSize(skinId);
        // If the texture manager cannot resolve the id, the built-in resource location is used. An
        // unknown image size is assumed to be 64 by 64.
        if (texture == null) {
            texture = EntitySkinCatalog.toBuiltInResourceLocation(entry.texturePath());
        }

        int width = imageSize == null ? 64 : imageSize.width();
        int height = imageSize == null ? 64 : imageSize.height();
        return texture == null ? null : new PreviewTexture(texture, width, height);
    }

    /**
     * True only for a non-null entity and pack that share at least one valid entry, so with no
     * entity every pack is filtered out.
     */
    private boolean isPackApplicableToEntity(@Nullable BaseCombatEntity entity, EntitySkinPackCatalog.SkinPack pack) {
        return entity != null && pack != null
                && pack.entries().stream().anyMatch(entry -> EntitySkinCatalog.isValidSkinPackEntry(entity, entry));
    }

    private Component getDetailHeader() {
        if (mode == BrowserMode.SKINS && selectedEntry != null) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_selected");
        }
        return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_selected");
    }

    private Component getDetailName() {
        if (mode == BrowserMode.SKINS && selectedEntry != null) {
            return Component.literal(fileName(selectedEntry.texturePath()));
        }
        if (selectedPack != null) {
            return Component.translatable(selectedPack.nameKey());
        }
        return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_none_selected");
    }

    /**
     * Checks in order: no pack, locked pack, then in skin mode the pack-disabled and
     * runtime-default cases before the entry's own state. In pack mode the runtime-default state
     * is checked before the enabled flag.
     */
    private Component getDetailStatus() {
        if (selectedPack == null) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_root");
        }
        if (!EntitySkinPackClientManager.isPackUnlocked(selectedPack)) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_locked", selectedPack.requiredTier());
        }
        if (mode == BrowserMode.SKINS && selectedEntry != null) {
            if (!EntitySkinPackClientConfig.isPackEnabled(selectedPack)) {
                if (EntitySkinPackClientManager.isRuntimeDefaultPackActive(selectedPack) && selectedEntry.defaultEntry()) {
                    return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_runtime_default_enabled");
                }
                return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_parent_disabled");
            }
            return EntitySkinPackClientConfig.isEntryEnabled(selectedEntry)
                    ? Component.translatable("gui.hundred_years_war.entity_control.skin_pack_enabled")
                    : Component.translatable("gui.hundred_years_war.entity_control.skin_pack_disabled");
        }
        if (EntitySkinPackClientManager.isRuntimeDefaultPackActive(selectedPack)) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_runtime_default_enabled");
        }
        return EntitySkinPackClientConfig.isPackEnabled(selectedPack)
                ? Component.translatable("gui.hundred_years_war.entity_control.skin_pack_enabled")
                : Component.translatable("gui.hundred_years_war.entity_control.skin_pack_disabled");
    }

    private Component getDetailTarget() {
        if (selectedEntry != null) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_target", selectedEntry.targetTexturePath());
        }
        if (selectedPack != null) {
            // Counts every entry in the pack, including entries not valid for this entity.
            return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_skin_count", selectedPack.entries().size());
        }
        return Component.empty();
    }

    /**
     * In SKINS mode the label is the pack name followed by the path relative to the pack root. For
     * example, root skins/knights and path skins/knights/red/dark show "Name / red/dark". A path
     * above the root, such as skins, is shown in full after the name.
     */
    private Component buildPathLabel() {
        if (mode == BrowserMode.SKINS) {
            if (selectedPack == null) {
                return Component.translatable("gui.hundred_years_war.entity_control.skin_root");
            }
            String packName = Component.translatable(selectedPack.nameKey()).getString();
            String packRoot = getPackRootPath(selectedPack);
            if (currentPath.isEmpty() || currentPath.equals(packRoot)) {
                return Component.literal(packName);
            }
            String childPath = !packRoot.isEmpty() && currentPath.startsWith(packRoot + "/")
                    ? currentPath.substring(packRoot.length() + 1)
                    : currentPath;
            return childPath.isEmpty() ? Component.literal(packName) : Component.literal(packName + " / " + childPath);
        }

        if (currentPath.isEmpty()) {
            return Component.translatable("gui.hundred_years_war.entity_control.skin_root");
        }
        return Component.literal(EntitySkinPackClientManager.translatePath(currentPath));
    }

    /**
     * Takes the first segment of the pack root path. A first entry at skins/knights/red/a.png
     * gives the root skins/knights and the category skins.
     */
    private String getPackCategory(EntitySkinPackCatalog.SkinPack pack) {
        String root = getPackRootPath(pack);
        int separator = root.indexOf('/');
        return separator < 0 ? root : root.substring(0, separator);
    }

    /**
     * Uses only the first entry and keeps up to the second slash. A path without any slash, or an
     * empty pack, gives an empty root. A path with a single slash, such as skins/a.png, is
     * returned whole.
     */
    private String getPackRootPath(EntitySkinPackCatalog.SkinPack pack) {
        if (pack.entries().isEmpty()) {
            return "";
        }
        String texturePath = pack.entries().get(0).texturePath();
        int firstSeparator = texturePath.indexOf('/');
        if (firstSeparator < 0) {
            return "";
        }
        int secondSeparator = texturePath.indexOf('/', firstSeparator + 1);
        return secondSeparator < 0 ? texturePath : texturePath.substring(0, secondSeparator);
    }

    /**
     * Returns the text after the last slash, or the whole path when there is no slash.
     */
    private String fileName(String path) {
        int separator = path.lastIndexOf('/');
        return separator < 0 ? path : path.substring(separator + 1);
    }

    @Nullable
    private BaseCombatEntity getControlledEntity() {
        // Returns null when there is no level, when the id is unknown, or when the entity is not a
        // BaseCombatEntity. Callers treat all three cases as a missing entity.
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        Entity entity = minecraft.level.getEntity(entityId);
        return entity instanceof BaseCombatEntity combatEntity ? combatEntity : null;
    }

    /**
     * Fits the whole texture into the box, keeping the aspect ratio, and centers it. For a 64 by
     * 32 image in a 44 pixel box the scale is min(0.6875, 1.375), giving a 44 by 22 image drawn 11
     * pixels down. Non-positive sizes draw nothing.
     */
    private void drawTexturePreview(GuiGraphics graphics, ResourceLocation texture, int x, int y, int maxWidth, int maxHeight, int textureWidth, int textureHeight) {
        if (textureWidth <= 0 || textureHeight <= 0) {
            return;
        }
        float scale = Math.min((float) maxWidth / (float) textureWidth, (float) maxHeight / (float) textureHeight);
        int drawWidth = Math.max(1, Mth.floor(textureWidth * scale));
        int drawHeight = Math.max(1, Mth.floor(textureHeight * scale));
        int drawX = x + (maxWidth - drawWidth) / 2;
        int drawY = y + (maxHeight - drawHeight) / 2;
        // Resets the shader color so the blit is drawn untinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.blit(texture, drawX, drawY, drawWidth, drawHeight, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    /**
     * On screens up to 480 pixels wide the window is centered, and its left edge never goes below
     * zero. Otherwise it is centered and clamped to a 4 pixel margin. At width 640 that gives
     * (640-472)/2 = 84.
     */
    private int getWindowLeft() {
        if (width <= WINDOW_WIDTH + 8) {
            return Math.max(0, (width - WINDOW_WIDTH) / 2);
        }
        return Mth.clamp((width - WINDOW_WIDTH) / 2, 4, width - WINDOW_WIDTH - 4);
    }

    private int getWindowTop() {
        if (height <= WINDOW_HEIGHT + 8) {
            return Math.max(0, (height - WINDOW_HEIGHT) / 2);
        }
        return Mth.clamp((height - WINDOW_HEIGHT) / 2, 4, height - WINDOW_HEIGHT - 4);
    }

    private void drawClippedText(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        drawScrollableText(graphics, text, x, y, maxWidth, color, false);
    }

    /**
     * The scissor clips drawing to maxWidth and to one 9 pixel text line plus one pixel above and
     * below. When scrolling is on and the text is too wide, the text is drawn twice, one loop
     * length apart. For example, 150 pixel text gives a 166 pixel loop, and at scroll offset 20
     * the copies start at x-20 and x+146.
     */
    private void drawScrollableText(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color, boolean scrolling) {
        if (maxWidth <= 0) {
            return;
        }
        int textWidth = font.width(text);
        graphics.enableScissor(x, y - 1, x + maxWidth, y + 9 + 1);
        if (scrolling && textWidth > maxWidth) {
            int totalWidth = textWidth + LIST_TEXT_SCROLL_GAP;
            int scrollPos = (int) ((Util.getMillis() / LIST_TEXT_SCROLL_SPEED_MS) % totalWidth);
            int drawX = x - scrollPos;
            graphics.drawString(font, text, drawX, y, color);
            graphics.drawString(font, text, drawX + totalWidth, y, color);
        } else {
            graphics.drawString(font, text, x, y, color);
        }
        graphics.disableScissor();
    }

    private enum BrowserMode {
        PACKS,
        SKINS
    }

    private record PreviewTexture(ResourceLocation texture, int width, int height) {
    }

    /**
     * One row's data and behavior. Subclasses are inner classes, so onActivate changes the
     * screen's path and selection directly. The default icon is a framed gold square.
     */
    private abstract class BrowserEntry {
        abstract Component getPrimaryText();

        abstract Component getSecondaryText();

        abstract boolean isSkinFile();

        abstract void onActivate();

        void renderIcon(GuiGraphics graphics, int x, int y) {
            graphics.fill(x, y, x + 16, y + 16, 0xFF6C5E2C);
            graphics.fill(x + 1, y + 1, x + 15, y + 15, 0xFFB59646);
        }
    }

    private final class CategoryEntry extends BrowserEntry {
        private final String category;

        private CategoryEntry(String category) {
            this.category = category;
        }

        @Override
        Component getPrimaryText() {
            return Component.literal(EntitySkinPackClientManager.translatePath(category));
        }

        @Override
        Component getSecondaryText() {
            return Component.literal(category);
        }

        @Override
        boolean isSkinFile() {
            return false;
        }

        /**
         * Entering a category only changes the path. The rebuild then lists that category's packs.
         */
        @Override
        void onActivate() {
            currentPath = category;
            refreshEntries();
        }
    }

    private final class PackEntry extends BrowserEntry {
        private final EntitySkinPackCatalog.SkinPack pack;

        private PackEntry(EntitySkinPackCatalog.SkinPack pack) {
            this.pack = pack;
        }

        @Override
        Component getPrimaryText() {
            return Component.translatable(pack.nameKey());
        }

        @Override
        Component getSecondaryText() {
            if (!EntitySkinPackClientManager.isPackUnlocked(pack)) {
                return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_locked", pack.requiredTier());
            }
            if (EntitySkinPackClientManager.isRuntimeDefaultPackActive(pack)) {
                return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_runtime_default_enabled");
            }
            return EntitySkinPackClientConfig.isPackEnabled(pack)
                    ? Component.translatable("gui.hundred_years_war.entity_control.skin_pack_enabled")
                    : Component.translatable("gui.hundred_years_war.entity_control.skin_pack_disabled");
        }

        @Override
        boolean isSkinFile() {
            return false;
        }

        /**
         * Activating a pack only selects it. Its skins are opened through the manage-skins button.
         */
        @Override
        void onActivate() {
            selectPack(pack);
        }

        @Override
        void renderIcon(GuiGraphics graphics, int x, int y) {
            // The icon checks enabled before runtime default, while the secondary text checks
            // runtime default first. A pack that is enabled and also the runtime default is
            // therefore green but labelled as the runtime default.
            int color = !EntitySkinPackClientManager.isPackUnlocked(pack) ? 0xFF666666
                    : (EntitySkinPackClientConfig.isPackEnabled(pack) ? 0xFF65B96A
                    : (EntitySkinPackClientManager.isRuntimeDefaultPackActive(pack) ? 0xFFB9A365 : 0xFF9A4F4F));
            graphics.fill(x, y, x + 16, y + 16, color);
            graphics.fill(x + 2, y + 2, x + 14, y + 14, 0xFF1A1A1A);
        }
    }

    private final class FolderEntry extends BrowserEntry {
        private final String path;

        private FolderEntry(String path) {
            this.path = path;
        }

        @Override
        Component getPrimaryText() {
            return Component.literal(fileName(path));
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
            // Entering a folder sets the full path, which the rebuild uses as the prefix for the
            // next level.
            currentPath = path;
            refreshEntries();
        }
    }

    private final class SkinEntry extends BrowserEntry {
        private final EntitySkinPackCatalog.SkinPackEntry entry;

        private SkinEntry(EntitySkinPackCatalog.SkinPackEntry entry) {
            this.entry = entry;
        }

        @Override
        Component getPrimaryText() {
            return Component.literal(fileName(entry.texturePath()));
        }

        @Override
        Component getSecondaryText() {
            // The runtime-default label applies only to entries flagged as default entries. All
            // other entries show their own enabled flag, whatever the pack's state.
            EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
            if (pack != null && EntitySkinPackClientManager.isRuntimeDefaultPackActive(pack) && entry.defaultEntry()) {
                return Component.translatable("gui.hundred_years_war.entity_control.skin_pack_runtime_default_enabled");
            }
            return EntitySkinPackClientConfig.isEntryEnabled(entry)
                    ? Component.translatable("gui.hundred_years_war.entity_control.skin_pack_enabled")
                    : Component.translatable("gui.hundred_years_war.entity_control.skin_pack_disabled");
        }

        @Override
        boolean isSkinFile() {
            return true;
        }

        @Override
        void onActivate() {
            selectSkin(entry);
        }

        @Override
        void renderIcon(GuiGraphics graphics, int x, int y) {
            // The thumbnail is drawn as if the texture were 64 by 64 whatever its real size, and
            // the default icon is used when it cannot be resolved.
            ResourceLocation thumbnail = EntitySkinTextureManager.resolveTexture(EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, entry.texturePath()));
            if (thumbnail != null) {
                drawTexturePreview(graphics, thumbnail, x, y, 16, 16, 64, 64);
                return;
            }
            super.renderIcon(graphics, x, y);
        }
    }

    /**
     * Takes the row height from LIST_ROW_HEIGHT and its position from the constructor arguments.
     * The empty background and separator overrides let the inset box drawn by render show through.
     */
    private final class SkinPackList extends AbstractSelectionList<SkinPackList.EntryWidget> {
        private SkinPackList(Minecraft minecraft, int width, int height, int x, int y) {
            super(minecraft, width, height, y, LIST_ROW_HEIGHT);
            setX(x);
        }

        @Override
        protected void renderListBackground(GuiGraphics graphics) {
        }

        @Override
        protected void renderListSeparators(GuiGraphics graphics) {
        }

        @Override
        protected int getScrollbarPosition() {
            // The scrollbar sits 6 pixels inside the right edge, and rows are 12 pixels narrower
            // than the list, 186 pixels at the current width.
            return getX() + width - 6;
        }

        @Override
        public int getRowWidth() {
            return width - 12;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            EntryWidget selected = getSelected();
            if (selected != null) {
                narrationElementOutput.add(NarratedElementType.TITLE, selected.entry.getPrimaryText());
            }
        }

        /**
         * Reselection compares packs and entries by reference, so a row is highlighted again only
         * if the catalog returns the same instances. Category and folder rows are never
         * reselected.
         */
        private void updateEntries(List<BrowserEntry> entries) {
            clearEntries();
            setScrollAmount(0.0D);
            EntryWidget selectedWidget = null;
            for (BrowserEntry entry : entries) {
                EntryWidget widget = new EntryWidget(entry);
                addEntry(widget);
                if ((entry instanceof PackEntry packEntry && packEntry.pack == selectedPack)
                        || (entry instanceof SkinEntry skinEntry && skinEntry.entry == selectedEntry)) {
                    selectedWidget = widget;
                }
            }
            setSelected(selectedWidget);
        }

        private final class EntryWidget extends AbstractSelectionList.Entry<EntryWidget> {
            private final BrowserEntry entry;

            private EntryWidget(BrowserEntry entry) {
                this.entry = entry;
            }

            @Override
            public void render(@NotNull GuiGraphics graphics, int index, int y, int x, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
                // The text column starts 28 pixels in, after the icon, and is at least 12 pixels
                // wide. The secondary line scrolls only while the row is hovered.
                int right = x + width - 4;
                if (this == SkinPackList.this.getSelected()) {
                    graphics.fill(x, y, x + width, y + height, 0x55305C90);
                    graphics.fill(x, y, x + 2, y + height, 0xFF7CC3FF);
                } else if (hovering) {
                    graphics.fill(x, y, x + width, y + height, 0x332A2A2A);
                }
                entry.renderIcon(graphics, x + 6, y + 7);
                int textLeft = x + 28;
                int textWidth = Math.max(12, right - textLeft - 4);
                drawClippedText(graphics, entry.getPrimaryText(), textLeft, y + 6, textWidth, 0xFFF0F0F0);
                drawScrollableText(graphics, entry.getSecondaryText(), textLeft, y + 17, textWidth, 0xFFB8B8B8, hovering);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Only the left button selects. setSelected runs before onActivate, because a
                // category or folder activation rebuilds the list and replaces this selection with
                // updateEntries' own choice.
                if (button != 0) {
                    return false;
                }
                setSelected(this);
                entry.onActivate();
                return true;
            }

            @Override
            public @NotNull Component getNarration() {
                return entry.getPrimaryText();
            }
        }
    }
}
