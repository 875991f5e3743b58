/*
 * Screen where the player composes a banner from a base dye and pattern layers, previews it and
 * sends it to the server. The constructor and every server sync pass through loadBanner, which
 * fills currentLayers and the three selections. Clicks in the two colour lists, the pattern grid
 * and the add/remove buttons change those fields, rebuild currentBanner through PlayerBannerHelper
 * and mark the banner unsaved. Saving sends currentBanner, and a later sync carrying an identical
 * stack confirms it. init computes the layout once; drawing, hit tests and both inner widget
 * classes read it. Widgets exist only after init, so helpers that can run earlier check them for
 * null.
 */
package minelio.hundred_years_war.client.freecam.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Lighting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.banner.PlayerBannerHelper;

public class BannerEditorUI extends Screen {

    /**
     * Fixed window size in GUI pixels; init centres it on the screen, and UIStyle derives the
     * content area from it.
     */
    private static final int WINDOW_WIDTH = 336;
    private static final int WINDOW_HEIGHT = 248;
    private static final int LEFT_COLUMN_WIDTH = 96;
    private static final int COLUMN_SPACING = 8;
    private static final int COLOR_LIST_WIDTH = 58;

    private static final int PATTERN_LIST_WIDTH = 76;
    private static final int LIST_GAP = 2;
    private static final int LABEL_HEIGHT = 10;
    /**
     * Row pitch of both colour lists. init also uses it as the minimum inner list height.
     */
    private static final int LIST_ROW_HEIGHT = 18;
    private static final int PREVIEW_BOX_HEIGHT = 72;
    private static final int LIST_SIDE_INSET = 3;
    private static final int LIST_TOP_INSET = 4;
    private static final int LIST_BOTTOM_INSET = 4;
    /**
     * Four 14-pixel tiles make a 56-pixel-wide grid inside the 70-pixel inner width of the pattern
     * panel (76 minus two 3-pixel insets).
     */
    private static final int PATTERN_COLUMNS = 4;

    private static final int PATTERN_TILE_SIZE = 14;
    private static final int PATTERN_SCROLLBAR_WIDTH = 6;
    private static final int PATTERN_SCROLLBAR_GAP = 2;

    /**
     * Pose scale for each pattern thumbnail. renderPatternThumbnail anchors it at the tile's
     * centre and bottom.
     */
    private static final float PATTERN_PREVIEW_SCALE = 5F;
    /**
     * A 16-pixel item icon drawn at this scale fills 64 pixels, and renderBannerItemPreview
     * centres that square in the preview box.
     */
    private static final float PREVIEW_ITEM_SCALE = 4F;

    private final Screen parentScreen;
    /**
     * Both option lists are built once when the screen object is created. The pattern list
     * therefore reflects the level that is loaded at that moment.
     */
    private final List<ColorOption> colorOptions = createColorOptions();
    private final List<PatternOption> patternOptions = createPatternOptions();
    /**
     * Working copy of the banner's layers. addSelectedLayer, refreshButtons and
     * getPreviewBannerStack each cap it at six entries.
     */
    private final List<PlayerBannerHelper.BannerLayer> currentLayers = new ArrayList<>();

    /**
     * Layout coordinates, all written by init and read by drawing, widget placement and mouse
     * routing. They stay zero until init runs.
     */
    private int leftPos;
    private int topPos;
    private int contentLeft;
    private int contentTop;
    private int contentRight;
    private int buttonY;
    private int previewBoxX;
    private int previewBoxY;
    private int layersBoxY;
    private int layersBoxHeight;
    private int baseListX;
    private int patternListX;
    private int dyeListX;
    private int listY;
    private int listHeight;
    private int addRemoveY;

    private OptionListWidget<ColorOption> baseColorListWidget;
    private PatternGridWidget patternGridWidget;
    private OptionListWidget<ColorOption> dyeColorListWidget;
    private CustomButton addLayerButton;
    private CustomButton removeLayerButton;
    private CustomButton saveButton;
    private CustomButton backButton;

    private DyeColor selectedBaseColor = DyeColor.WHITE;
    private DyeColor selectedPatternColor = DyeColor.BLACK;
    /**
     * Null only when no pattern options were found. In that case the add button stays disabled and
     * no preview layer is built.
     */
    private @Nullable ResourceLocation selectedPatternId;

    /**
     * Stack that save sends and that incoming syncs are compared against. rebuildCurrentBanner and
     * loadBanner replace it, and nothing mutates it in place.
     */
    private ItemStack currentBanner = PlayerBannerHelper.createDefaultBanner();
    private Component statusMessage = Component.translatable("ui.hundred_years_war.banner_editor.syncing");
    private int statusColor = 0xffb8b8b8;
    /**
     * False until the first sync arrives. The first sync always replaces the displayed banner,
     * even over local edits.
     */
    private boolean receivedInitialSync;
    /**
     * True between the first edit and a confirmed save. While true, a differing sync is ignored so
     * the edits survive.
     */
    private boolean hasLocalEdits;
    /**
     * Set by save and cleared by a matching sync or by a further edit. It keeps the save button
     * disabled while the server has not yet answered.
     */
    private boolean pendingSave;
    /**
     * When true, the preview shows the chosen pattern and dye appended as a tentative layer that
     * is not yet in currentLayers.
     */
    private boolean showSelectedPatternPreview;
    /**
     * Flag part of the banner model, baked in init. Before that it is null and both
     * banner-rendering helpers return without drawing.
     */
    private @Nullable ModelPart flagModel;
    /**
     * Cleared at the start of each frame and set by PatternGridWidget.render. render then draws
     * its tooltip last, on top of everything else.
     */
    private @Nullable PatternOption hoveredPatternOption;

    /**
     * Loads the latest banner held by ClientPacketHandler, so the editor has something to show
     * before the server answers the request sent from init. No widgets exist yet at this point,
     * and loadBanner's null checks skip them.
     */
    public BannerEditorUI(Screen parentScreen) {
        super(Component.translatable("ui.hundred_years_war.banner_editor"));
        this.parentScreen = parentScreen;
        this.selectedPatternId = patternOptions.isEmpty() ? null : patternOptions.get(0).id();
        loadBanner(ClientPacketHandler.getLatestPlayerBanner());
    }

    @Override
    protected void init() {
        super.init();
        // Centres the window, for example width 480 gives leftPos (480 - 336) / 2 = 72.
        leftPos = (width - WINDOW_WIDTH) / 2;
        topPos = (height - WINDOW_HEIGHT) / 2;

        contentLeft = UIStyle.getContentLeft(leftPos);
        contentTop = UIStyle.getContentTop(topPos);
        contentRight = UIStyle.getContentRight(leftPos, WINDOW_WIDTH);
        buttonY = UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT);

        // Bakes a fresh banner model on each init and keeps only the flag child, which
        // renderBannerPreview poses and draws.
        flagModel = minecraft.getEntityModels().bakeLayer(ModelLayers.BANNER).getChild("flag");

        previewBoxX = contentLeft;
        previewBoxY = contentTop + LABEL_HEIGHT + 2;
        // Three list panels sit right of the 96-pixel left column with an 8-pixel gutter. They are
        // 58, 76 and 58 pixels wide, separated by 2-pixel gaps, so patternListX = baseListX + 60
        // and dyeListX = patternListX + 78.
        baseListX = contentLeft + LEFT_COLUMN_WIDTH + COLUMN_SPACING;
        patternListX = baseListX + COLOR_LIST_WIDTH + LIST_GAP;
        dyeListX = patternListX + PATTERN_LIST_WIDTH + LIST_GAP;
        listY = contentTop + LABEL_HEIGHT + 2;
        // The add/remove row sits one 20-pixel button height plus a 6-pixel gap above the bottom
        // button row.
        addRemoveY = buttonY - 20 - 6;
        // Lists stretch down to 6 pixels above the add/remove row but never shrink below 56
        // pixels, so very small windows still get usable lists.
        listHeight = Math.max(56, addRemoveY - 6 - listY);
        // The layers box starts below the preview box, a 6-pixel gap and its own label.
        layersBoxY = previewBoxY + PREVIEW_BOX_HEIGHT + 6 + LABEL_HEIGHT + 2;
        layersBoxHeight = Math.max(44, addRemoveY - 6 - layersBoxY);

        // Inner bounds after the 4-pixel top and bottom insets. For example listHeight 100 gives
        // an inner height of 92, which is never less than one row.
        int listInnerTop = listY + LIST_TOP_INSET;
        int listInnerBottom = listY + listHeight - LIST_BOTTOM_INSET;
        int listInnerHeight = Math.max(LIST_ROW_HEIGHT, listInnerBottom - listInnerTop);

        // Both colour lists are 52 pixels wide (58 minus two 3-pixel insets). Each row shows the
        // dye's text colour as a swatch, and clicking a row forwards the chosen colour to the
        // matching select method.
        baseColorListWidget = new OptionListWidget<>(minecraft, COLOR_LIST_WIDTH - LIST_SIDE_INSET * 2, listInnerHeight, listInnerTop, listInnerBottom,
                ColorOption::label, color -> color.color().getTextColor(), option -> selectBaseColor(option.color()));
        baseColorListWidget.setLeftPos(baseListX + LIST_SIDE_INSET);
        baseColorListWidget.setOptions(colorOptions);
        // addWidget registers the list for input only. render draws the lists itself so they sit
        // above the inset boxes.
        addWidget(baseColorListWidget);

        // The grid is neither a registered widget nor a child. render draws it, and each mouse
        // override below forwards events to it before the default handling.
        patternGridWidget = new PatternGridWidget(patternOptions);
        patternGridWidget.setBounds(patternListX + LIST_SIDE_INSET, listY + LIST_TOP_INSET,
                PATTERN_LIST_WIDTH - LIST_SIDE_INSET * 2, listHeight - LIST_TOP_INSET - LIST_BOTTOM_INSET);

        dyeColorListWidget = new OptionListWidget<>(minecraft, COLOR_LIST_WIDTH - LIST_SIDE_INSET * 2, listInnerHeight, listInnerTop, listInnerBottom,
                ColorOption::label, color -> color.color().getTextColor(), option -> selectPatternColor(option.color()));
        dyeColorListWidget.setLeftPos(dyeListX + LIST_SIDE_INSET);
        dyeColorListWidget.setOptions(colorOptions);
        addWidget(dyeColorListWidget);

        // The two edit buttons split the span from baseListX to contentRight, with 6 pixels
        // between them.
        int editButtonWidth = (contentRight - baseListX - 6) / 2;
        addLayerButton = addRenderableWidget(new CustomButton(baseListX, addRemoveY, editButtonWidth, 20,
                Component.translatable("ui.hundred_years_war.banner_editor.add_layer"), button -> addSelectedLayer()));
        removeLayerButton = addRenderableWidget(new CustomButton(baseListX + editButtonWidth + 6, addRemoveY, editButtonWidth, 20,
                Component.translatable("ui.hundred_years_war.banner_editor.remove_layer"), button -> removeLastLayer()));

        // Save is right-aligned and back sits 6 pixels to its left. renderStatus uses back's x to
        // bound the status text.
        int bottomButtonWidth = 68;
        int saveButtonX = contentRight - bottomButtonWidth;
        int backButtonX = saveButtonX - 6 - bottomButtonWidth;
        backButton = addRenderableWidget(new CustomButton(backButtonX, buttonY, bottomButtonWidth, 20,
                Component.translatable("ui.hundred_years_war.back"), button -> onClose()));
        saveButton = addRenderableWidget(new CustomButton(saveButtonX, buttonY, bottomButtonWidth, 20,
                Component.translatable("ui.hundred_years_war.save"), button -> saveCurrentBanner()));

        // Pushes the selections that loadBanner set in the constructor into the widgets that now
        // exist. It then asks the server for a fresh banner, and the answer arrives through
        // onPlayerBannerSync.
        syncListSelections();
        refreshButtons();
        ClientPacketHandler.requestPlayerBanner();
    }

    /**
     * Handles a banner sent by the server. It may replace the displayed state, and it confirms a
     * pending save when the incoming stack equals what was sent.
     */
    public void onPlayerBannerSync(ItemStack bannerStack) {
        ItemStack sanitizedBanner = PlayerBannerHelper.sanitizeBanner(bannerStack);
        // Compared before loading, so the result reflects whether the server's copy matches the
        // local edit, not the state after overwriting.
        boolean matchesCurrent = ItemStack.isSameItemSameComponents(currentBanner, sanitizedBanner);
        // Reloads on the first sync, when the server already agrees, or when there is nothing
        // local to lose. A later differing sync arriving during editing is ignored and keeps the
        // edits.
        if (!receivedInitialSync || matchesCurrent || !hasLocalEdits) {
            loadBanner(sanitizedBanner);
        }

        receivedInitialSync = true;
        // An identical stack after a save counts as confirmation. It clears both flags, so the
        // save button disables until the next edit.
        if (pendingSave && matchesCurrent) {
            pendingSave = false;
            hasLocalEdits = false;
            statusMessage = Component.translatable("ui.hundred_years_war.banner_editor.saved");
            statusColor = 0xff88dd88;
        } else if (!hasLocalEdits) {
            statusMessage = Component.translatable("ui.hundred_years_war.banner_editor.loaded");
            statusColor = 0xff60a060;
        }
        refreshButtons();
    }

    /**
     * Clicking the colour already selected returns early, so it does not mark the banner unsaved.
     */
    private void selectBaseColor(DyeColor color) {
        if (selectedBaseColor == color) {
            return;
        }
        selectedBaseColor = color;
        rebuildCurrentBanner();
        markUnsaved();
    }

    /**
     * Only chooses the candidate pattern. The banner is unchanged, so nothing is marked unsaved,
     * and the preview shows the candidate only while another layer would still fit.
     */
    private void selectPattern(PatternOption option) {
        selectedPatternId = option.id();
        showSelectedPatternPreview = currentLayers.size() < 6;

        if (patternGridWidget != null) {
            patternGridWidget.selectValue(option);
        }
    }

    /**
     * Affects only the next layer to be added, and the preview once it is shown. Existing layers
     * and currentBanner keep their colours.
     */
    private void selectPatternColor(DyeColor color) {
        if (selectedPatternColor == color) {
            return;
        }
        selectedPatternColor = color;
    }

    /**
     * Appends the chosen pattern in the chosen dye as a new top layer, then rebuilds and marks the
     * banner unsaved.
     */
    private void addSelectedLayer() {
        if (selectedPatternId == null) {
            return;
        }
        // The limit of six layers is reported in the status line. refreshButtons normally disables
        // the add button before this point is reached.
        if (currentLayers.size() >= 6) {
            statusMessage = Component.translatable("ui.hundred_years_war.banner_editor.max_layers");
            statusColor = 0xffffaa55;
            return;
        }

        currentLayers.add(new PlayerBannerHelper.BannerLayer(selectedPatternId, selectedPatternColor));
        // The candidate is now a real layer, so showing it again as a preview would draw it twice.
        showSelectedPatternPreview = false;
        rebuildCurrentBanner();
        markUnsaved();
    }

    /**
     * Removes only the topmost layer. With no layers it returns before touching the status.
     */
    private void removeLastLayer() {
        if (currentLayers.isEmpty()) {
            return;
        }

        currentLayers.remove(currentLayers.size() - 1);
        showSelectedPatternPreview = false;
        rebuildCurrentBanner();
        markUnsaved();
    }

    /**
     * Sends the current stack only when there are unconfirmed edits. The saved status is set
     * later, by the sync that echoes it back.
     */
    private void saveCurrentBanner() {
        if (!hasLocalEdits) {
            return;
        }

        pendingSave = true;
        statusMessage = Component.translatable("ui.hundred_years_war.banner_editor.saving");
        statusColor = 0xffb8b8b8;
        ClientPacketHandler.savePlayerBanner(currentBanner);
        refreshButtons();
    }

    /**
     * Any edit cancels a pending confirmation, so a sync echoing the previous save will no longer
     * report it as saved.
     */
    private void markUnsaved() {
        hasLocalEdits = true;
        pendingSave = false;
        statusMessage = Component.translatable("ui.hundred_years_war.banner_editor.unsaved");
        statusColor = 0xfff3d26a;
        refreshButtons();
    }

    /**
     * Builds a new stack from the base colour and currentLayers. The registry access passed in is
     * null when no level is loaded.
     */
    private void rebuildCurrentBanner() {
        currentBanner = PlayerBannerHelper.createBanner(getRegistryAccess(), selectedBaseColor, currentLayers);
        refreshButtons();
    }

    /**
     * Replaces all editing state from a stack, routed through PlayerBannerHelper.sanitizeBanner
     * first. Used by the constructor and by server syncs.
     */
    private void loadBanner(ItemStack bannerStack) {
        ItemStack sanitizedBanner = PlayerBannerHelper.sanitizeBanner(bannerStack);
        currentBanner = sanitizedBanner;
        selectedBaseColor = PlayerBannerHelper.getBaseColor(sanitizedBanner);

        currentLayers.clear();
        currentLayers.addAll(PlayerBannerHelper.getLayers(sanitizedBanner));
        showSelectedPatternPreview = false;

        // Selects the top layer's pattern and dye, so adding again would stack another copy of the
        // same layer.
        if (!currentLayers.isEmpty()) {
            PlayerBannerHelper.BannerLayer lastLayer = currentLayers.get(currentLayers.size() - 1);
            selectedPatternId = lastLayer.patternId();
            selectedPatternColor = lastLayer.color();
        } else {
            // With no layers, an existing pattern choice is kept, and only a missing one falls
            // back to the first option. The dye resets to black.
            if (selectedPatternId == null && !patternOptions.isEmpty()) {
                selectedPatternId = patternOptions.get(0).id();
            }
            selectedPatternColor = DyeColor.BLACK;
        }

        syncListSelections();
        refreshButtons();
    }

    /**
     * Copies the selection fields into each widget that has been built. Colours and patterns not
     * among the options clear the highlight.
     */
    private void syncListSelections() {
        if (baseColorListWidget != null) {
            baseColorListWidget.selectValue(findColorOption(selectedBaseColor));
        }
        if (patternGridWidget != null) {
            patternGridWidget.selectValue(findPatternOption(selectedPatternId));
        }
        if (dyeColorListWidget != null) {
            dyeColorListWidget.selectValue(findColorOption(selectedPatternColor));
        }
    }

    /**
     * Add needs a pattern and room below six layers, remove needs at least one layer, and save
     * needs unconfirmed edits with no save in flight. Buttons not yet created are skipped.
     */
    private void refreshButtons() {
        if (addLayerButton != null) {
            addLayerButton.active = selectedPatternId != null && currentLayers.size() < 6;
        }
        if (removeLayerButton != null) {
            removeLayerButton.active = !currentLayers.isEmpty();
        }
        if (saveButton != null) {
            saveButton.active = hasLocalEdits && !pendingSave;
        }
    }

    /**
     * Linear search by dye. Null is returned when the colour is absent, which clears a list
     * selection.
     */
    private @Nullable ColorOption findColorOption(DyeColor color) {
        for (ColorOption option : colorOptions) {
            if (option.color() == color) {
                return option;
            }
        }
        return null;
    }

    /**
     * Matches by pattern id. A null id returns null without searching.
     */
    private @Nullable PatternOption findPatternOption(@Nullable ResourceLocation patternId) {
        if (patternId == null) {
            return null;
        }
        for (PatternOption option : patternOptions) {
            if (option.id().equals(patternId)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Uses the same translation key scheme as ColorOption.label, so list rows and layer lines show
     * the same name.
     */
    private Component getColorName(DyeColor color) {
        return Component.translatable("ui.hundred_years_war.banner.color." + color.getName());
    }

    private Component getPatternName(ResourceLocation patternId) {
        return Component.translatable("ui.hundred_years_war.banner.pattern." + patternId.getPath());
    }

    /**
     * Returns a throwaway stack with the candidate layer appended when the preview flag is on and
     * fewer than six layers exist. For example, with three layers plus a chosen pattern it renders
     * four, while currentLayers and currentBanner keep three. Otherwise it returns currentBanner
     * itself.
     */
    private ItemStack getPreviewBannerStack() {
        if (showSelectedPatternPreview && selectedPatternId != null && currentLayers.size() < 6) {
            List<PlayerBannerHelper.BannerLayer> previewLayers = new ArrayList<>(currentLayers);
            previewLayers.add(new PlayerBannerHelper.BannerLayer(selectedPatternId, selectedPatternColor));
            return PlayerBannerHelper.createBanner(getRegistryAccess(), selectedBaseColor, previewLayers);
        }
        return currentBanner;
    }

    /**
     * Registries come from the client level, so this is null on screens opened without a loaded
     * level.
     */
    private @Nullable HolderLookup.Provider getRegistryAccess() {
        return Minecraft.getInstance().level != null ? Minecraft.getInstance().level.registryAccess() : null;
    }

    /**
     * Draws only the flag of a banner at a GUI position: centerX and bottomY anchor it, and scale
     * sizes it. The base colour and pattern layers are read from the stack's components.
     */
    private void renderBannerPreview(GuiGraphics guiGraphics, ItemStack bannerStack, float centerX, float bottomY, float scale) {
        if (flagModel == null) {
            return;
        }

        Lighting.setupForFlatItems();
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(centerX, bottomY, 0F);
        // The negative y scale flips model space, where y grows upward, into GUI space, where y
        // grows downward. The later 2/3 scale with its own sign flips matches banner model
        // proportions.
        guiGraphics.pose().scale(scale, -scale, 1F);
        guiGraphics.pose().translate(0.5F, 0.5F, 0.5F);
        guiGraphics.pose().scale(2.0F / 3.0F, -2.0F / 3.0F, -2.0F / 3.0F);
        // The baked flag part is shared by every thumbnail, so its rotation and offset are reset
        // before each draw.
        flagModel.xRot = 0F;
        flagModel.y = -32F;
        DyeColor baseColor = PlayerBannerHelper.getBaseColor(bannerStack);
        BannerPatternLayers patterns = bannerStack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        // Draws the base texture plus each pattern layer through the GUI buffer source at a fixed
        // light level with no overlay.
        BannerRenderer.renderPatterns(guiGraphics.pose(), guiGraphics.bufferSource(), 15728880, OverlayTexture.NO_OVERLAY,
                flagModel, ModelBakery.BANNER_BASE, true, baseColor, patterns);
        guiGraphics.pose().popPose();
        // Flushes the buffered banner geometry before lighting is switched back and before later
        // GUI fills, which would otherwise be drawn in the wrong order.
        guiGraphics.flush();
        Lighting.setupFor3DItems();
    }

    /**
     * Draws the whole banner as an item icon scaled by four. A 64-pixel square in the 96 by 72 box
     * leaves 16 pixels at each side and 4 above and below.
     */
    private void renderBannerItemPreview(GuiGraphics guiGraphics, ItemStack bannerStack) {
        float scaledSize = 16F * PREVIEW_ITEM_SCALE;
        float itemX = previewBoxX + (LEFT_COLUMN_WIDTH - scaledSize) / 2F;
        float itemY = previewBoxY + (PREVIEW_BOX_HEIGHT - scaledSize) / 2F;

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(itemX, itemY, 0F);
        guiGraphics.pose().scale(PREVIEW_ITEM_SCALE, PREVIEW_ITEM_SCALE, 1F);
        guiGraphics.renderItem(bannerStack, 0, 0);
        guiGraphics.pose().popPose();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Reset here so a tooltip appears only in frames where the grid actually found a hovered
        // tile during this render.
        hoveredPatternOption = null;
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        UIStyle.drawStandardWindow(guiGraphics, font, title, leftPos, topPos, WINDOW_WIDTH, WINDOW_HEIGHT);

        drawLayout(guiGraphics);
        renderPreview(guiGraphics);
        renderCurrentLayers(guiGraphics);

        if (baseColorListWidget != null) {
            baseColorListWidget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
        if (patternGridWidget != null) {
            patternGridWidget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
        if (dyeColorListWidget != null) {
            dyeColorListWidget.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        renderStatus(guiGraphics);
        // super.render draws the renderable buttons after the panels and lists. The colour lists
        // were registered with addWidget only, so they are drawn above.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        if (hoveredPatternOption != null) {
            guiGraphics.renderTooltip(font, hoveredPatternOption.label(), mouseX, mouseY);
        }
    }
    /**
     * Each label sits LABEL_HEIGHT + 2 pixels above the box it names. The boxes are drawn before
     * the lists and grid that fill them.
     */
    private void drawLayout(GuiGraphics guiGraphics) {
        int previewLabelY = previewBoxY - LABEL_HEIGHT - 2;
        int layersLabelY = layersBoxY - LABEL_HEIGHT - 2;
        int listLabelY = listY - LABEL_HEIGHT - 2;

        UIStyle.drawScaledString(guiGraphics, font, Component.translatable("ui.hundred_years_war.banner_editor.preview"),
                previewBoxX, previewLabelY, 0xfff0f0f0, 0.85F);
        UIStyle.drawScaledString(guiGraphics, font, Component.translatable("ui.hundred_years_war.banner_editor.current_layers"),
                previewBoxX, layersLabelY, 0xfff0f0f0, 0.85F);
        UIStyle.drawScaledString(guiGraphics, font, Component.translatable("ui.hundred_years_war.banner_editor.base_color"),
                baseListX, listLabelY, 0xfff0f0f0, 0.85F);
        UIStyle.drawScaledString(guiGraphics, font, Component.translatable("ui.hundred_years_war.banner_editor.pattern"),
                patternListX, listLabelY, 0xfff0f0f0, 0.85F);
        UIStyle.drawScaledString(guiGraphics, font, Component.translatable("ui.hundred_years_war.banner_editor.dye_color"),
                dyeListX, listLabelY, 0xfff0f0f0, 0.85F);

        UIStyle.drawInsetBox(guiGraphics, previewBoxX, previewBoxY, LEFT_COLUMN_WIDTH, PREVIEW_BOX_HEIGHT);
        UIStyle.drawInsetBox(guiGraphics, previewBoxX, layersBoxY, LEFT_COLUMN_WIDTH, layersBoxHeight);
        UIStyle.drawInsetBox(guiGraphics, baseListX, listY, COLOR_LIST_WIDTH, listHeight);

        UIStyle.drawInsetBox(guiGraphics, patternListX, listY, PATTERN_LIST_WIDTH, listHeight);
        UIStyle.drawInsetBox(guiGraphics, dyeListX, listY, COLOR_LIST_WIDTH, listHeight);
    }

    private void renderPreview(GuiGraphics guiGraphics) {
        renderBannerItemPreview(guiGraphics, getPreviewBannerStack());
    }

    /**
     * Lists layers bottom to top with an 11-pixel pitch, numbered from 1, and stops at the first
     * line that would cross the box bottom. For example, a 44-pixel box allows line offsets up to
     * 32, so lines at 4, 15 and 26 appear and a fourth at 37 is dropped.
     */
    private void renderCurrentLayers(GuiGraphics guiGraphics) {
        int textX = previewBoxX + 4;
        int textY = layersBoxY + 4;
        int textWidth = LEFT_COLUMN_WIDTH - 8;

        if (currentLayers.isEmpty()) {
            UIStyle.drawScaledString(guiGraphics, font, Component.translatable("ui.hundred_years_war.banner_editor.no_layers"),
                    textX, textY, 0xffb8b8b8, 0.85F);
            return;
        }

        for (int i = 0; i < currentLayers.size(); i++) {
            int lineY = textY + i * 11;
            if (lineY > layersBoxY + layersBoxHeight - 12) {
                break;
            }

            PlayerBannerHelper.BannerLayer layer = currentLayers.get(i);
            Component line = Component.translatable("ui.hundred_years_war.banner_editor.layer_line",
                    i + 1, getPatternName(layer.patternId()), getColorName(layer.color()));
            UIStyle.drawScrollingClippedString(guiGraphics, font, line, textX, lineY, textWidth, 0xfff0f0f0, 0.75F);
        }
    }

    /**
     * The status text runs from the content edge to 6 pixels left of the back button, at least 1
     * pixel wide. It reads backButton, so it relies on init having run.
     */
    private void renderStatus(GuiGraphics guiGraphics) {
        int statusWidth = Math.max(1, backButton.getX() - contentLeft - 6);
        UIStyle.drawScrollingClippedString(guiGraphics, font, statusMessage, contentLeft, buttonY + 6, statusWidth, statusColor, 0.85F);
    }

    /**
     * The grid gets the first chance because it is not a registered child. Unhandled clicks fall
     * through to the lists and buttons.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (patternGridWidget != null && patternGridWidget.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Thumb drags go to the grid while it is scrolling. Other drags reach the vanilla list
     * handling.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (patternGridWidget != null && patternGridWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ends a grid thumb drag. Otherwise the release passes to the default handling.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (patternGridWidget != null && patternGridWidget.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Routes the wheel by the outer panel box, insets included, so scrolling over a panel's
     * padding still moves its list. The widget's result is returned directly.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double scrollDelta) {
        if (baseColorListWidget != null && isMouseOverPanel(mouseX, mouseY, baseListX, listY, COLOR_LIST_WIDTH, listHeight)) {
            return baseColorListWidget.scrollByWheel(scrollDelta);
        }
        if (patternGridWidget != null && isMouseOverPanel(mouseX, mouseY, patternListX, listY, PATTERN_LIST_WIDTH, listHeight)) {
            return patternGridWidget.scrollByWheel(scrollDelta);
        }
        if (dyeColorListWidget != null && isMouseOverPanel(mouseX, mouseY, dyeListX, listY, COLOR_LIST_WIDTH, listHeight)) {
            return dyeColorListWidget.scrollByWheel(scrollDelta);
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, scrollDelta);
    }

    /**
     * Half-open bounds: the right and bottom edges belong to the next region.
     */
    private boolean isMouseOverPanel(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Returns to the screen that opened the editor rather than closing to the game. Unsaved edits
     * are dropped.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parentScreen);
    }

    /**
     * One option per dye, in DyeColor.values() order, which is the order both colour lists
     * display.
     */
    private static List<ColorOption> createColorOptions() {
        List<ColorOption> options = new ArrayList<>();
        for (DyeColor dyeColor : DyeColor.values()) {
            options.add(new ColorOption(dyeColor));
        }
        return options;
    }

    /**
     * Fixed pattern order for the grid, resolved against the level's banner pattern registry.
     */
    private static List<PatternOption> createPatternOptions() {
        List<PatternOption> options = new ArrayList<>();
        List<ResourceKey<BannerPattern>> keys = List.of(
                BannerPatterns.SQUARE_BOTTOM_LEFT,
                BannerPatterns.SQUARE_BOTTOM_RIGHT,
                BannerPatterns.SQUARE_TOP_LEFT,
                BannerPatterns.SQUARE_TOP_RIGHT,
                BannerPatterns.STRIPE_BOTTOM,
                BannerPatterns.STRIPE_TOP,
                BannerPatterns.STRIPE_LEFT,
                BannerPatterns.STRIPE_RIGHT,
                BannerPatterns.STRIPE_CENTER,
                BannerPatterns.STRIPE_MIDDLE,
                BannerPatterns.STRIPE_DOWNRIGHT,
                BannerPatterns.STRIPE_DOWNLEFT,
                BannerPatterns.STRIPE_SMALL,
                BannerPatterns.CROSS,
                BannerPatterns.STRAIGHT_CROSS,
                BannerPatterns.TRIANGLE_BOTTOM,
                BannerPatterns.TRIANGLE_TOP,
                BannerPatterns.TRIANGLES_BOTTOM,
                BannerPatterns.TRIANGLES_TOP,
                BannerPatterns.DIAGONAL_LEFT,
                BannerPatterns.DIAGONAL_RIGHT,
                BannerPatterns.DIAGONAL_LEFT_MIRROR,
                BannerPatterns.DIAGONAL_RIGHT_MIRROR,
                BannerPatterns.CIRCLE_MIDDLE,
                BannerPatterns.RHOMBUS_MIDDLE,
                BannerPatterns.HALF_VERTICAL,
                BannerPatterns.HALF_HORIZONTAL,
                BannerPatterns.HALF_VERTICAL_MIRROR,
                BannerPatterns.HALF_HORIZONTAL_MIRROR,
                BannerPatterns.BORDER,
                BannerPatterns.CURLY_BORDER,
                BannerPatterns.GRADIENT,
                BannerPatterns.GRADIENT_UP,
                BannerPatterns.BRICKS,
                BannerPatterns.GLOBE,
                BannerPatterns.CREEPER,
                BannerPatterns.SKULL,
                BannerPatterns.FLOWER,
                BannerPatterns.MOJANG,
                BannerPatterns.PIGLIN
        );

        // Without a level there is no registry to resolve against, so the grid is empty,
        // selectedPatternId stays null and adding layers is disabled.
        if (Minecraft.getInstance().level == null) {
            return options;
        }

        Minecraft.getInstance().level.registryAccess()
                .lookup(Registries.BANNER_PATTERN)
                .ifPresent(lookup -> {
                    for (ResourceKey<BannerPattern> key : keys) {
                        // Keys absent from the registry are skipped without an error, and the
                        // remaining options keep the list's order.
                        lookup.get(key).ifPresent(holder -> options.add(new PatternOption(key.location(), holder)));
                    }
                });
        return options;
    }

    /**
     * Record equality on the dye lets OptionListWidget.selectValue match entries with
     * Objects.equals.
     */
    private record ColorOption(DyeColor color) {

        private Component label() {
            return Component.translatable("ui.hundred_years_war.banner.color." + color.getName());
        }
    }

    /**
     * Keeps the registry holder so thumbnails can build a pattern layer without another lookup.
     */
    private record PatternOption(ResourceLocation id, Holder<BannerPattern> holder) {

        private Component label() {
            return Component.translatable("ui.hundred_years_war.banner.pattern." + id.getPath());
        }
    }

    /**
     * Scrollable grid of pattern thumbnails drawn by hand. Scroll position is in pixels, and
     * hovering writes back into the outer screen's hoveredPatternOption.
     */
    private final class PatternGridWidget {

        private final List<PatternOption> options;
        private int x;
        private int y;
        private int width;
        private int height;
        /**
         * Pixel offset of the grid's top, clamped by setScrollAmount to [0, getMaxScroll()].
         */
        private double scrollAmount;
        private boolean scrolling;
        /**
         * Compared by id, so a selection survives even when a different PatternOption instance
         * carries the same id.
         */
        private @Nullable ResourceLocation selectedId;

        private PatternGridWidget(List<PatternOption> options) {
            this.options = options;
        }

        private void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            // Height is at least one tile, so getVisibleRowCount and thumb sizing never work with
            // a zero area.
            this.height = Math.max(PATTERN_TILE_SIZE, height);
        }

        private void selectValue(@Nullable PatternOption option) {
            this.selectedId = option == null ? null : option.id();
            if (option != null) {
                ensureVisible(option);
            }
        }

        /**
         * Scrolls the least needed to bring the option's row fully into view. For example, with
         * height 60 and scroll 0, index 22 is row 5 spanning pixels 70 to 84; 84 > 60, so scroll
         * becomes 24.
         */
        private void ensureVisible(PatternOption option) {
            int optionIndex = options.indexOf(option);
            if (optionIndex < 0) {
                return;
            }

            int row = optionIndex / PATTERN_COLUMNS;
            int rowTop = row * PATTERN_TILE_SIZE;
            int rowBottom = rowTop + PATTERN_TILE_SIZE;
            if (rowTop < scrollAmount) {
                setScrollAmount(rowTop);
            } else if (rowBottom > scrollAmount + height) {
                setScrollAmount(rowBottom - height);
            }
        }

        private int getVisibleRowCount() {
            return Math.max(1, height / PATTERN_TILE_SIZE);
        }

        private int getTotalRowCount() {
            // Rounds up, so a partly filled last row counts: 40 options give 10 rows, 140 pixels
            // tall.
            return Mth.positiveCeilDiv(options.size(), PATTERN_COLUMNS);
        }

        private int getMaxPosition() {
            return getTotalRowCount() * PATTERN_TILE_SIZE;
        }

        private double getMaxScroll() {
            // Subtracts 4 pixels less than the full height, which allows a little extra travel.
            // For 140 pixels of content and height 60, maxScroll is 140 - 56 = 84; content that
            // fits gives 0.
            return Math.max(0, getMaxPosition() - (height - 4));
        }

        private boolean canScroll() {
            return getMaxScroll() > 0;
        }

        private void setScrollAmount(double scrollAmount) {
            this.scrollAmount = Mth.clamp(scrollAmount, 0, getMaxScroll());
        }

        private int getGridWidth() {
            return PATTERN_COLUMNS * PATTERN_TILE_SIZE;
        }

        /**
         * Centres the 56-pixel grid in the space left by the scrollbar. With width 70, scrolling
         * gives (62 - 56) / 2 = 3 pixels of offset and no scrolling gives 7.
         */
        private int getGridLeft() {
            int scrollbarWidth = canScroll() ? PATTERN_SCROLLBAR_WIDTH + PATTERN_SCROLLBAR_GAP : 0;
            int availableWidth = width - scrollbarWidth;
            return x + Math.max(0, (availableWidth - getGridWidth()) / 2);
        }

        private int getScrollbarX() {
            return x + width - PATTERN_SCROLLBAR_WIDTH;
        }

        /**
         * Thumb height is proportional to the visible fraction and clamped between 32 and height -
         * 8. With height 60 and 140 pixels of content, 3600 / 140 truncates to 25, which is raised
         * to 32.
         */
        private int getThumbHeight() {
            if (!canScroll()) {
                return height;
            }
            return Mth.clamp((int) ((float) (height * height) / getMaxPosition()), 32, height - 8);
        }

        /**
         * Maps scroll linearly onto the track. With height 60, thumb 32 and maxScroll 84, scroll
         * 42 puts the thumb 42 * 28 / 84 = 14 pixels below y.
         */
        private int getThumbY() {
            if (!canScroll()) {
                return y;
            }

            int thumbHeight = getThumbHeight();
            int thumbTravel = height - thumbHeight;
            int thumbY = (int) (scrollAmount * thumbTravel / getMaxScroll()) + y;
            return Math.max(y, thumbY);
        }

        private void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The first partly visible row and its negative pixel offset, for example scroll 20
            // gives row 1 drawn 6 pixels above y. Two extra rows cover both partly visible edges.
            int startRow = Mth.floor(scrollAmount / PATTERN_TILE_SIZE);
            int rowOffset = -(int) (scrollAmount % PATTERN_TILE_SIZE);
            int visibleRows = getVisibleRowCount() + 2;

            int gridLeft = getGridLeft();
            int gridRight = gridLeft + getGridWidth();
            int gridBottom = y + height;
            // Clips tiles to the grid area so rows scrolled past the top or bottom are cut off at
            // the edge.
            guiGraphics.enableScissor(gridLeft, y, gridRight, gridBottom);

            for (int row = 0; row < visibleRows; row++) {
                int actualRow = startRow + row;
                int top = y + rowOffset + row * PATTERN_TILE_SIZE;
                // Rows entirely outside the panel are skipped. Rows partly inside are drawn and
                // clipped by the scissor.
                if (top >= gridBottom || top + PATTERN_TILE_SIZE <= y) {
                    continue;
                }

                for (int column = 0; column < PATTERN_COLUMNS; column++) {
                    int optionIndex = actualRow * PATTERN_COLUMNS + column;
                    // The last row may be partly filled, so drawing stops at the final option.
                    if (optionIndex >= options.size()) {
                        break;
                    }

                    PatternOption option = options.get(optionIndex);
                    int left = gridLeft + column * PATTERN_TILE_SIZE;
                    boolean hovered = mouseX >= left && mouseX < left + PATTERN_TILE_SIZE
                            && mouseY >= top && mouseY < top + PATTERN_TILE_SIZE;
                    // Selected takes priority over hover for the fill. The border colour depends
                    // only on selection.
                    boolean selected = Objects.equals(selectedId, option.id());

                    if (hovered) {
                        hoveredPatternOption = option;
                    }

                    int borderColor = selected ? 0xff0080ff : 0xff000000;
                    int fillColor = selected ? 0xaa5a5a5a : hovered ? 0x80444444 : 0x50303030;

                    guiGraphics.fill(left, top, left + PATTERN_TILE_SIZE, top + PATTERN_TILE_SIZE, borderColor);
                    guiGraphics.fill(left + 1, top + 1, left + PATTERN_TILE_SIZE - 1, top + PATTERN_TILE_SIZE - 1, fillColor);
                    renderPatternThumbnail(guiGraphics, option, left, top);
                }
            }

            guiGraphics.disableScissor();
            renderScrollbar(guiGraphics, mouseX, mouseY);
        }

        /**
         * Draws a gray banner carrying the option's pattern in white, anchored at the tile's
         * horizontal centre (x + 7) and one pixel above its bottom.
         */
        private void renderPatternThumbnail(GuiGraphics guiGraphics, PatternOption option, int x, int y) {
            if (flagModel == null) {
                return;
            }

            ItemStack stack = new ItemStack(Items.GRAY_BANNER);
            BannerPatternLayers patterns = new BannerPatternLayers.Builder()
                    .add(option.holder(), DyeColor.WHITE)
                    .build();
            stack.set(DataComponents.BANNER_PATTERNS, patterns);
            BannerEditorUI.this.renderBannerPreview(guiGraphics, stack, x + 7, y + 14 - 1, PATTERN_PREVIEW_SCALE);
        }

        /**
         * The dark track is drawn even when nothing scrolls. The thumb appears only when content
         * overflows.
         */
        private void renderScrollbar(GuiGraphics guiGraphics, int mouseX, int mouseY) {
            int scrollbarX = getScrollbarX();
            guiGraphics.fill(scrollbarX, y, scrollbarX + PATTERN_SCROLLBAR_WIDTH, y + height, 0xff000000);

            if (!canScroll()) {
                return;
            }

            int thumbHeight = getThumbHeight();
            int thumbY = getThumbY();
            boolean hovered = mouseX >= scrollbarX && mouseX < scrollbarX + PATTERN_SCROLLBAR_WIDTH
                    && mouseY >= thumbY && mouseY < thumbY + thumbHeight;

            // Lighter while hovered or being dragged. The second fill leaves a 1-pixel darker edge
            // on the right and bottom.
            int thumbColor = !hovered && !scrolling ? 0xff808080 : 0xffb0b0b0;
            guiGraphics.fill(scrollbarX, thumbY, scrollbarX + PATTERN_SCROLLBAR_WIDTH, thumbY + thumbHeight, thumbColor);
            guiGraphics.fill(scrollbarX, thumbY, scrollbarX + PATTERN_SCROLLBAR_WIDTH - 1, thumbY + thumbHeight - 1, 0xffc0c0c0);
        }

        private boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        /**
         * Converts a screen point to an option index, adding the scroll offset to y. For example,
         * 20 pixels right of gridLeft and 10 below y with scroll 20 gives column 1 and row 2, so
         * index 9. Points left of or beyond the grid width, or past the last option, give null.
         */
        private @Nullable PatternOption getOptionAt(double mouseX, double mouseY) {
            int gridLeft = getGridLeft();
            int gridTop = y;
            int localX = Mth.floor(mouseX) - gridLeft;
            int localY = Mth.floor(mouseY) - gridTop + Mth.floor(scrollAmount);
            if (localX < 0 || localY < 0 || localX >= getGridWidth()) {
                return null;
            }

            int column = localX / PATTERN_TILE_SIZE;
            int row = localY / PATTERN_TILE_SIZE;
            int optionIndex = row * PATTERN_COLUMNS + column;
            if (optionIndex < 0 || optionIndex >= options.size()) {
                return null;
            }
            return options.get(optionIndex);
        }

        private boolean isOverScrollbar(double mouseX, double mouseY) {
            int scrollbarX = getScrollbarX();
            return mouseX >= scrollbarX && mouseX < scrollbarX + PATTERN_SCROLLBAR_WIDTH
                    && mouseY >= y && mouseY < y + height;
        }

        /**
         * Jumps to either end when the pointer is above or below the track. Inside the track the
         * position is left unchanged here.
         */
        private void updateScrollFromMouse(double mouseY) {
            if (!canScroll()) {
                return;
            }

            if (mouseY < y) {
                setScrollAmount(0D);
                return;
            }
            if (mouseY > y + height) {
                setScrollAmount(getMaxScroll());
            }
        }

        /**
         * Left clicks inside the bounds either start a thumb drag on the scrollbar or select the
         * tile under the pointer with the loom sound. Clicks on empty space return false so other
         * handlers can see them.
         */
        private boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (button != InputConstants.MOUSE_BUTTON_LEFT || !isMouseOver(mouseX, mouseY)) {
                return false;
            }

            if (canScroll() && isOverScrollbar(mouseX, mouseY)) {
                scrolling = true;
                updateScrollFromMouse(mouseY);
                return true;
            }

            PatternOption clickedOption = getOptionAt(mouseX, mouseY);
            if (clickedOption == null) {
                return false;
            }

            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_LOOM_SELECT_PATTERN, 1F));
            selectPattern(clickedOption);
            return true;
        }

        /**
         * Drag distance is scaled from track pixels to content pixels, at least 1:1. With
         * maxScroll 84 and 28 pixels of travel, a 5-pixel drag moves 15. Moving beyond the track
         * snaps to the matching end.
         */
        private boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (!scrolling || button != InputConstants.MOUSE_BUTTON_LEFT) {
                return false;
            }

            if (mouseY < y) {
                setScrollAmount(0D);
            } else if (mouseY > y + height) {
                setScrollAmount(getMaxScroll());
            } else {
                double maxScroll = Math.max(1D, getMaxScroll());
                int thumbHeight = getThumbHeight();
                double scale = Math.max(1D, maxScroll / (double) (height - thumbHeight));
                setScrollAmount(scrollAmount + dragY * scale);
            }
            return true;
        }

        /**
         * Consumes the release only when it ends a thumb drag.
         */
        private boolean mouseReleased(double mouseX, double mouseY, int button) {
            if (!scrolling) {
                return false;
            }

            scrolling = false;
            return true;
        }

        /**
         * Scrolls only when the pointer is over the widget and the content overflows. Otherwise it
         * reports the event unhandled.
         */
        private boolean mouseScrolled(double mouseX, double mouseY, double scrollDelta) {
            if (!isMouseOver(mouseX, mouseY) || !canScroll()) {
                return false;
            }
            return scrollByWheel(scrollDelta);
        }

        /**
         * One wheel notch moves half a tile, 7 pixels, and a positive delta scrolls up. It returns
         * true even when nothing can scroll, so the screen treats the wheel as used.
         */
        private boolean scrollByWheel(double scrollDelta) {
            if (canScroll()) {
                setScrollAmount(scrollAmount - scrollDelta * PATTERN_TILE_SIZE / 2D);
            }
            return true;
        }
    }

    /**
     * Thin wrapper over the vanilla selection list. Rows show a label and an optional colour
     * swatch, and a click reports the row's value through selectAction.
     */
    private final class OptionListWidget<T> extends ContainerObjectSelectionList<OptionListWidget<T>.OptionEntry> {

        private final Function<T, Component> labelProvider;
        private final @Nullable Function<T, Integer> swatchColorProvider;
        private final Consumer<T> selectAction;
        /**
         * Value highlighted by row rendering. selectValue keeps it in step with the vanilla
         * selected entry.
         */
        private @Nullable T selectedValue;

        private OptionListWidget(Minecraft minecraft, int width, int height, int top, int bottom,
                                 Function<T, Component> labelProvider, @Nullable Function<T, Integer> swatchColorProvider,
                                 Consumer<T> selectAction) {
            // The vanilla list gets the span from top to bottom as its height and LIST_ROW_HEIGHT
            // as its row pitch.
            super(minecraft, width, bottom - top, top, LIST_ROW_HEIGHT);
            this.labelProvider = labelProvider;
            this.swatchColorProvider = swatchColorProvider;
            this.selectAction = selectAction;
        }

        private void setLeftPos(int leftPos) {
            setX(leftPos);
        }

        /**
         * Left empty so the screen's inset box shows through instead of the vanilla list
         * background.
         */
        @Override
        protected void renderListBackground(GuiGraphics guiGraphics) {
        }

        @Override
        protected void renderListSeparators(GuiGraphics guiGraphics) {
        }

        /**
         * Rebuilds every entry from the given values in order, replacing any existing rows.
         */
        private void setOptions(List<T> options) {
            List<OptionEntry> entries = new ArrayList<>();
            for (T option : options) {
                entries.add(new OptionEntry(option));
            }
            replaceEntries(entries);
        }

        /**
         * Highlights the first entry equal to the value. A value that matches no entry, null
         * included, clears the vanilla selection.
         */
        private void selectValue(@Nullable T value) {
            selectedValue = value;
            for (OptionEntry entry : children()) {
                if (Objects.equals(entry.option, value)) {
                    setSelected(entry);
                    return;
                }
            }
            setSelected(null);
        }

        @Override
        public int getRowWidth() {
            // Rows leave 6 pixels at the right for the scrollbar, which getScrollbarPosition
            // places in that strip.
            return width - 6;
        }

        @Override
        protected int getScrollbarPosition() {
            return getX() + width - 6;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= getX() && mouseX <= getRight() && mouseY >= getY() && mouseY <= getBottom();
        }

        /**
         * One notch moves half a row, 9 pixels, through the vanilla clamped setter, and the event
         * is always reported as handled.
         */
        private boolean scrollByWheel(double scrollDelta) {
            setScrollAmount(getScrollAmount() - scrollDelta * itemHeight / 2D);
            return true;
        }

        /**
         * Row holding one value. It has no child widgets and nothing to narrate, so all input is
         * handled by mouseClicked.
         */
        private final class OptionEntry extends ContainerObjectSelectionList.Entry<OptionListWidget<T>.OptionEntry> {

            private final T option;

            private OptionEntry(T option) {
                this.option = option;
            }

            @Override
            public @NotNull List<? extends GuiEventListener> children() {
                return List.of();
            }

            @Override
            public @NotNull List<? extends NarratableEntry> narratables() {
                return List.of();
            }

            @Override
            public void render(@NotNull GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                int rowLeft = left - 1;
                int rowRight = left + width - 3;
                boolean selected = Objects.equals(option, selectedValue);
                // The selected fill wins over the hover fill. Rows end 1 pixel short of their
                // pitch, which leaves a dark gap between them.
                int rowColor = selected ? 0xaa5a5a5a : hovered ? 0x80404040 : 0x50303030;
                guiGraphics.fill(rowLeft, top, rowRight, top + height - 1, rowColor);

                int textX = rowLeft + 5;
                // When a swatch provider exists, an 11-pixel black-framed square is centred
                // vertically and the label moves right to clear it.
                if (swatchColorProvider != null) {
                    int swatchColor = swatchColorProvider.apply(option);
                    int swatchOuterSize = 11;
                    int swatchOuterY = top + (height - swatchOuterSize) / 2;
                    guiGraphics.fill(rowLeft + 4, swatchOuterY, rowLeft + 4 + swatchOuterSize, swatchOuterY + swatchOuterSize, 0xff000000);
                    // OR-ing in a full alpha byte makes the swatch opaque whatever alpha the
                    // provider returns.
                    guiGraphics.fill(rowLeft + 5, swatchOuterY + 1, rowLeft + 4 + swatchOuterSize - 1, swatchOuterY + swatchOuterSize - 1, 0xff000000 | swatchColor);
                    textX = rowLeft + 18;
                }

                // Label width is at least 1 pixel, so narrow rows still pass a positive width to
                // the scrolling text helper.
                int textWidth = Math.max(1, rowRight - textX - 4);
                UIStyle.drawScrollingClippedString(guiGraphics, font, labelProvider.apply(option),
                        textX, top + 5, textWidth, selected ? 0xfff0f0f0 : 0xfff0f0f0, 0.75F);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                if (button != InputConstants.MOUSE_BUTTON_LEFT) {
                    return false;
                }
                // Updates the highlight first, then notifies the screen, which may rebuild the
                // banner and mark it unsaved.
                selectValue(option);
                selectAction.accept(option);
                return true;
            }
        }
    }
}
