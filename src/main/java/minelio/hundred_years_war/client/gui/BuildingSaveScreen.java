/*
 * A client screen collects a template id, name, author, category, description and two save
 * toggles, then sends the name plus a JSON settings string built from them for the building
 * selected with a building tool. Generation settings and custom attributes are edited on a
 * separate TemplatePropertiesScreen opened by "more options". Before switching, this screen copies
 * its field values into the cached fields, and a callback writes the edited values back, so init()
 * can rebuild the widgets from those caches. Saving requires a non-empty id and name; otherwise
 * missing fields are flagged and drawn in red. Closing without saving clears the main-hand tool's
 * save state and positions.
 */
package minelio.hundred_years_war.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public class BuildingSaveScreen extends Screen {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The stack passed in by the caller; its save state is reset after a successful save, while
     * onClose instead works on the player's current main-hand item.
     */
    private final ItemStack toolStack;
    private EditBox idBox;
    private EditBox nameBox;
    private EditBox authorBox;
    private EditBox categoryBox;
    private EditBox descriptionBox;

    private Button saveButton;
    private Button cancelButton;
    private net.minecraft.client.gui.components.Button moreOptionsButton;
    
    /**
     * Set only in saveBuilding, just before onClose, so that onClose can tell a completed save
     * from a cancel and skip the tool reset.
     */
    private boolean isSaving = false;
    /**
     * Set by a save attempt with an empty id or name and cleared by one that passes validation;
     * while set, render draws those labels in the warning colour and outlines the boxes.
     */
    private boolean showRequiredFieldErrors = false;

    /**
     * Both are recreated in every init() call, which reads the previous instance's checked state
     * first, so the toggles keep their state when the widgets are rebuilt.
     */
    private CheckBox includeBlockDataBox;
    private CheckBox includeEntitiesBox;

    // 缓存详细属性设置数据
    private boolean cachedEnableGeneration = false;
    /**
     * Defaults used until the properties screen callback replaces them; saveBuilding copies all of
     * these into the settings JSON unchanged.
     */
    private int cachedGenerationWeight = 1;
    private int cachedConnectionLayerDepth = 10;
    private int cachedMinGenerationHeight = -64;
    private int cachedMaxGenerationHeight = 320;
    private boolean cachedGenerateOnSurface = true;
    /**
     * Starts as a copy of the template defaults; the "author" and "description" keys are
     * overwritten from the text boxes before the properties screen opens and again before saving.
     */
    private Map<String, JsonElement> cachedCustomAttributes = new LinkedHashMap<>(TemplateMetadata.createDefaultAttributes());

    /**
     * Text values that init() loads into the edit boxes; they are filled from the boxes in
     * openMoreOptions, and author and description may be replaced by the properties callback.
     */
    private String cachedName = "";
    private String cachedId = "";
    private String cachedAuthor = "";
    private String cachedCategory = "";
    private String cachedDescription = "";

    /**
     * A minimal toggle widget: a 10-pixel square with a tick glyph when checked and its label to
     * the right; clicking flips the state and runs the optional callback.
     */
    private static class CheckBox extends net.minecraft.client.gui.components.AbstractWidget {
        private boolean checked;
        private final Runnable onChange;
        private final Font font;

        public CheckBox(int x, int y, int width, int height, Component message, boolean defaultValue, Runnable onChange, Font font) {
            super(x, y, width, height, message);
            this.checked = defaultValue;
            this.onChange = onChange;
            this.font = font;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The square is a fixed 10 pixels whatever the widget height, and the label starts 15
            // pixels (boxSize + 5) to its right.
            int boxSize = 10;
            // 绘制 checkbox 边框
            graphics.fill(getX(), getY(), getX() + boxSize, getY() + boxSize, UIStyle.SAVE_CHECKBOX_BORDER_COLOR);
            // Filling one pixel inside the outer square leaves a 1-pixel border in the border
            // colour.
            graphics.fill(getX() + 1, getY() + 1, getX() + boxSize - 1, getY() + boxSize - 1, UIStyle.SAVE_CHECKBOX_INNER_COLOR);
            
            // 绘制选中标记
            if (checked) {
                graphics.drawString(font, "✓", getX() + 2, getY() + 1, UIStyle.SAVE_CHECKBOX_CHECK_COLOR);
            }
            
            // 绘制文本
            graphics.drawString(font, getMessage(), getX() + boxSize + 5, getY() + 1, UIStyle.SAVE_TEXT_COLOR);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Both checkboxes on this screen pass a null callback, so their state is read only
            // through isChecked when saving.
            this.checked = !this.checked;
            if (onChange != null) {
                onChange.run();
            }
        }

        /**
         * Narration output is left empty, so this widget adds nothing for screen readers.
         */
        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        }

        public boolean isChecked() {
            return checked;
        }
    }

    /**
     * Only the tool stack is stored here; widgets are created in init(), which can run more than
     * once for the same instance.
     */
    public BuildingSaveScreen(ItemStack toolStack) {
        super(Component.translatable("gui.hundred_years_war.building_save.title"));
        this.toolStack = toolStack;
    }

    /**
     * Everything is placed relative to the screen centre: for a 854x480 screen, centerX 427 and
     * centerY 240 give contentStartX 287, startY 118 and edit boxes starting at x 357.
     */
    @Override
    protected void init() {
        super.init();
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        int contentStartX = centerX - 140;
        int startY = centerY - 122;

        // 模板ID
        this.idBox = new EditBox(
                this.font,
                contentStartX + 70,
                startY + 30,
                180,
                16,
                Component.translatable("gui.hundred_years_war.building_save.id")
        );
        this.idBox.setMaxLength(64);
        this.idBox.setHint(Component.translatable("gui.hundred_years_war.building_save.id_hint"));
        // Restores the cached id, which holds the normalized form once openMoreOptions has run
        // with a non-empty id.
        this.idBox.setValue(cachedId);
        this.addRenderableWidget(this.idBox);

        // 建筑名称
        this.nameBox = new EditBox(
                this.font,
                contentStartX + 70,
                startY + 55,
                180,
                16,
                Component.translatable("gui.hundred_years_war.building_save.name")
        );
        this.nameBox.setMaxLength(50);
        this.nameBox.setHint(Component.translatable("gui.hundred_years_war.building_save.name_hint"));
        this.nameBox.setValue(cachedName);
        this.addRenderableWidget(this.nameBox);

        // 作者名称
        this.authorBox = new EditBox(
                this.font,
                contentStartX + 70,
                startY + 80,
                180,
                16,
                Component.translatable("gui.hundred_years_war.building_save.author")
        );
        this.authorBox.setMaxLength(50);
        this.authorBox.setHint(Component.translatable("gui.hundred_years_war.building_save.author_hint"));
        this.authorBox.setValue(cachedAuthor);
        this.addRenderableWidget(this.authorBox);

        // 分类
        this.categoryBox = new EditBox(
                this.font,
                contentStartX + 70,
                startY + 105,
                180,
                16,
                Component.translatable("gui.hundred_years_war.building_save.category")
        );
        this.categoryBox.setMaxLength(30);
        this.categoryBox.setHint(Component.translatable("gui.hundred_years_war.building_save.category_hint"));
        this.categoryBox.setValue(cachedCategory);
        this.addRenderableWidget(this.categoryBox);

        // 描述
        this.descriptionBox = new EditBox(
                this.font,
                contentStartX + 70,
                startY + 130,
                180,
                30,
                Component.translatable("gui.hundred_years_war.building_save.description")
        );
        // Although this box is 30 pixels tall, it is still a single-line EditBox capped at 200
        // characters.
        this.descriptionBox.setMaxLength(200);
        this.descriptionBox.setHint(Component.translatable("gui.hundred_years_war.building_save.description_hint"));
        this.descriptionBox.setValue(cachedDescription);
        this.addRenderableWidget(this.descriptionBox);

        // 保存选项复选框
        this.includeBlockDataBox = new CheckBox(
                contentStartX + 30,
                startY + 180,
                200,
                12,
                Component.translatable("gui.hundred_years_war.building_save.include_block_data"),
                this.includeBlockDataBox == null || this.includeBlockDataBox.isChecked(),
                null,
                this.font
        );
        // The constructor argument is evaluated before the field is reassigned, so on the first
        // init the null field gives true, and on later calls the old checkbox's state carries
        // over.
        this.addRenderableWidget(this.includeBlockDataBox);

        this.includeEntitiesBox = new CheckBox(
                contentStartX + 30,
                startY + 195,
                200,
                12,
                Component.translatable("gui.hundred_years_war.building_save.include_entities"),
                this.includeEntitiesBox == null || this.includeEntitiesBox.isChecked(),
                null,
                this.font
        );
        this.addRenderableWidget(this.includeEntitiesBox);

        // The three buttons sit on one row at startY + 215, 30 pixels above the panel's bottom
        // edge at startY + 245.
        this.moreOptionsButton = net.minecraft.client.gui.components.Button.builder(
                Component.translatable("gui.hundred_years_war.building_save.more_options"),
                button -> openMoreOptions()
        ).pos(contentStartX + 10, startY + 245 - 30).size(80, 20).build();
        this.addRenderableWidget(this.moreOptionsButton);

        this.saveButton = net.minecraft.client.gui.components.Button.builder(
                Component.translatable("gui.hundred_years_war.common.save"),
                button -> saveBuilding()
        ).pos(contentStartX + 280 - 110, startY + 245 - 30).size(50, 20).build();
        this.addRenderableWidget(this.saveButton);

        // Cancel goes through onClose with isSaving still false, which clears the main-hand tool's
        // selection.
        this.cancelButton = net.minecraft.client.gui.components.Button.builder(
                Component.translatable("gui.hundred_years_war.common.cancel"),
                button -> this.onClose()
        ).pos(contentStartX + 280 - 55, startY + 245 - 30).size(50, 20).build();
        this.addRenderableWidget(this.cancelButton);
    }

    /**
     * Does nothing when no Minecraft client is attached; otherwise it caches the current input,
     * then hands control to the properties screen.
     */
    private void openMoreOptions() {
        if (this.minecraft != null) {
            // 从输入框保存当前值到缓存
            String rawId = this.idBox.getValue().trim();
            // Only a non-empty id is normalized, so an empty id stays empty instead of being
            // passed to the normalizer.
            this.cachedId = rawId.isEmpty() ? "" : TemplateManager.normalizeTemplateId(rawId);
            this.cachedName = this.nameBox.getValue();
            this.cachedAuthor = this.authorBox.getValue();
            this.cachedCategory = this.categoryBox.getValue();
            this.cachedDescription = this.descriptionBox.getValue();

            // Author and description are mirrored, trimmed, into the attributes shown on the
            // properties screen, while cachedAuthor and cachedDescription keep the untrimmed box
            // text.
            this.cachedCustomAttributes.put("author", new JsonPrimitive(this.cachedAuthor.trim()));
            this.cachedCustomAttributes.put("description", new JsonPrimitive(this.cachedDescription.trim()));

            // The translated "unnamed" fallback is only the title passed to the properties screen;
            // cachedName stays empty, so saving still requires a name.
            String templateName = this.cachedName.trim();
            if (templateName.isEmpty()) {
                templateName = Component.translatable("gui.hundred_years_war.building_save.unnamed").getString();
            }

            // The properties screen receives a copy of the attribute map, so its edits reach this
            // screen only through the callback below.
            this.minecraft.setScreen(new TemplatePropertiesScreen(
                    this,
                    templateName,
                    this.cachedEnableGeneration,
                    this.cachedGenerationWeight,
                    this.cachedConnectionLayerDepth,
                    this.cachedMinGenerationHeight,
                    this.cachedMaxGenerationHeight,
                    this.cachedGenerateOnSurface,
                    new LinkedHashMap<>(this.cachedCustomAttributes),
                    data -> {
                        this.cachedEnableGeneration = data.enableGeneration();
                        this.cachedGenerationWeight = data.generationWeight();
                        this.cachedConnectionLayerDepth = data.connectionLayerDepth();
                        this.cachedMinGenerationHeight = data.minGenerationHeight();
                        this.cachedMaxGenerationHeight = data.maxGenerationHeight();
                        this.cachedGenerateOnSurface = data.generateOnSurface();
                        // The callback replaces the whole map with deep copies of the returned
                        // entries, turning null values into JsonNull so later deepCopy calls never
                        // hit null.
                        this.cachedCustomAttributes = new LinkedHashMap<>();
                        data.customAttributes().forEach((key, value) -> {
                            this.cachedCustomAttributes.put(key, value == null ? JsonNull.INSTANCE : value.deepCopy());
                        });

                        // Author is taken back only when the attribute is a JSON string; a missing
                        // key, a number or an object all clear it to an empty string, and the box
                        // is updated if it exists.
                        JsonElement authorElement = this.cachedCustomAttributes.get("author");
                        if (authorElement != null
                                && authorElement.isJsonPrimitive()
                                && authorElement.getAsJsonPrimitive().isString()) {
                            this.cachedAuthor = authorElement.getAsString();
                        } else {
                            this.cachedAuthor = "";
                        }
                        if (this.authorBox != null) {
                            this.authorBox.setValue(this.cachedAuthor);
                        }

                        // Description follows the same rule as author: only a JSON string value is
                        // used, and anything else clears the field and its box.
                        JsonElement descElement = this.cachedCustomAttributes.get("description");
                        if (descElement != null
                                && descElement.isJsonPrimitive()
                                && descElement.getAsJsonPrimitive().isString()) {
                            this.cachedDescription = descElement.getAsString();
                        } else {
                            this.cachedDescription = "";
                        }
                        if (this.descriptionBox != null) {
                            this.descriptionBox.setValue(this.cachedDescription);
                        }
                    }
            ));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.nameBox != null) {
        }
        if (this.authorBox != null) {
        }
        if (this.categoryBox != null) {
        }
        if (this.descriptionBox != null) {
        }
        // Runs once per client tick and is the only thing that moves the label scroll offset.
        updateLabelScroll();
    }

    // 标签滚动相关
    private int scrollOffset = 0;
    /**
     * scrollDirection is +1 or -1 and scrollDelay counts ticks between moves; scrollOffset is read
     * by drawScrollingLabel.
     */
    private int scrollDirection = 1;
    private int scrollDelay = 0;

    /**
     * Moves the offset one step every second tick and reverses once its magnitude exceeds 10: from
     * 0 it climbs to 11, flips, falls to -11, flips, and so swings between -11 and 11.
     */
    private void updateLabelScroll() {
        scrollDelay++;
        if (scrollDelay >= 2) {
            scrollDelay = 0;
            scrollOffset += scrollDirection;
            
            if (Math.abs(scrollOffset) > 10) {
                scrollDirection = -scrollDirection;
            }
        }
    }

    /**
     * Draws the background, the 300x245 panel, the title, the labels and the section heading, then
     * the widgets, then the red outlines so they lie over the edit boxes.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        int startX = centerX - 150;
        int contentStartX = centerX - 140;
        int startY = centerY - 122;
        
        // The second fill is inset by one pixel, leaving a 1-pixel frame in the background colour
        // around the inner colour.
        graphics.fill(startX, startY, startX + 300, startY + 245, UIStyle.SAVE_WINDOW_BACKGROUND_COLOR);
        graphics.fill(startX + 1, startY + 1, startX + 300 - 1, startY + 245 - 1, UIStyle.SAVE_WINDOW_INNER_COLOR);
        
        graphics.drawCenteredString(
                this.font,
                Component.translatable("gui.hundred_years_war.building_save.title"),
                centerX,
                startY + 8,
                UIStyle.SAVE_TITLE_COLOR
        );
        
// 绘制字段标签（带滚动效果）
        drawScrollingLabel(graphics, Component.translatable("gui.hundred_years_war.building_save.id_label"), startX + 10, startY + 33, 65, getRequiredFieldColor(idBox));
        // Only the id and name labels use getRequiredFieldColor, matching the two fields
        // saveBuilding requires.
        drawScrollingLabel(graphics, Component.translatable("gui.hundred_years_war.building_save.name_label"), startX + 10, startY + 58, 65, getRequiredFieldColor(nameBox));
        drawScrollingLabel(graphics, Component.translatable("gui.hundred_years_war.building_save.author_label"), startX + 10, startY + 83, 65, UIStyle.SAVE_TEXT_COLOR);
        drawScrollingLabel(graphics, Component.translatable("gui.hundred_years_war.building_save.category_label"), startX + 10, startY + 108, 65, UIStyle.SAVE_TEXT_COLOR);
        drawScrollingLabel(graphics, Component.translatable("gui.hundred_years_war.building_save.description_label"), startX + 10, startY + 133, 65, UIStyle.SAVE_TEXT_COLOR);
        
        graphics.drawString(
                this.font,
                Component.translatable("gui.hundred_years_war.building_save.save_options"),
                contentStartX + 30,
                startY + 165,
                UIStyle.SAVE_SECTION_TITLE_COLOR
        );
        
        // Widgets are drawn after the panel fill so they appear on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
        drawRequiredFieldOutline(graphics, this.idBox);
        drawRequiredFieldOutline(graphics, this.nameBox);
    }

    /**
     * Labels that fit in maxWidth are right-aligned against the boxes: a 40-pixel label in the
     * 65-pixel area starts at x + 25. Wider labels are clipped to the area, with one pixel of
     * extra room above and below the line.
     */
    private void drawScrollingLabel(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        int textWidth = this.font.width(text);
        
        if (textWidth <= maxWidth) {
            // 文本不超宽，右对齐显示
            graphics.drawString(this.font, text, x + maxWidth - textWidth, y, color);
        } else {
            // 文本超宽，使用裁剪和滚动
            graphics.enableScissor(x, y - 2, x + maxWidth, y + this.font.lineHeight + 2);
            
            // 计算滚动偏移
            int totalWidth = textWidth + 20; // 添加一些空白间距
            // With scrollOffset kept within ±11 and totalWidth at least 86, the remainder equals
            // scrollOffset itself, so the first copy slides up to 11 pixels left and right; Java's
            // % keeps the sign, so negative offsets move it right.
            int scrollPos = scrollOffset % totalWidth;
            
            // 绘制滚动文本（两次，实现循环滚动）
            graphics.drawString(this.font, text, x - scrollPos, y, color);
            graphics.drawString(this.font, text, x - scrollPos + totalWidth, y, color);
            
            graphics.disableScissor();
        }
    }

    /**
     * Warning colour applies only when showRequiredFieldErrors is set and the field is blank.
     */
    private int getRequiredFieldColor(EditBox editBox) {
        return isMissingRequiredField(editBox) ? UIStyle.SAVE_WARNING_TEXT_COLOR : UIStyle.SAVE_TEXT_COLOR;
    }

    private boolean isMissingRequiredField(EditBox editBox) {
        // A null box counts as not missing, and whitespace-only input counts as missing because of
        // trim().
        return this.showRequiredFieldErrors && editBox != null && editBox.getValue().trim().isEmpty();
    }

    /**
     * Draws a 1-pixel frame one pixel outside the edit box as four filled strips (top, bottom,
     * left and right), and only for a missing required field.
     */
    private void drawRequiredFieldOutline(GuiGraphics graphics, EditBox editBox) {
        if (!isMissingRequiredField(editBox)) {
            return;
        }

        int left = editBox.getX() - 1;
        int top = editBox.getY() - 1;
        int right = editBox.getX() + editBox.getWidth() + 1;
        int bottom = editBox.getY() + editBox.getHeight() + 1;
        // The value is in ARGB form, with an alpha of FF, so the outline is fully opaque.
        int color = 0xFFFF5555;

        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top, left + 1, bottom, color);
        graphics.fill(right - 1, top, right, bottom, color);
    }

    /**
     * Validates, builds the settings JSON, sends it with the name, resets the tool stack, shows a
     * confirmation and closes; a failed validation returns before any cache, packet or tool
     * change.
     */
    private void saveBuilding() {
        String requestedId = this.idBox.getValue().trim();
        String name = this.nameBox.getValue().trim();

        if (requestedId.isEmpty() || name.isEmpty()) {
            this.showRequiredFieldErrors = true;
            if (this.minecraft != null && this.minecraft.player != null) {
                // The true flag shows the message in the action bar above the hotbar, not in chat.
                this.minecraft.player.displayClientMessage(
                        Component.translatable("gui.hundred_years_war.building_save.missing_required_fields")
                                .copy()
                                .withStyle(ChatFormatting.RED),
                        true
                );
            }
            return;
        }

        this.showRequiredFieldErrors = false;
        // The normalized id is written back into the box so the field shows the id that is
        // actually sent.
        String templateId = TemplateManager.normalizeTemplateId(requestedId);
        this.idBox.setValue(templateId);
        
        String category = this.categoryBox.getValue().trim();
        String description = this.descriptionBox.getValue().trim();
        String author = this.authorBox.getValue().trim();

        // These entries keep customAttributes in step with the top-level author and description
        // keys written below.
        this.cachedCustomAttributes.put("author", new JsonPrimitive(author));
        this.cachedCustomAttributes.put("description", new JsonPrimitive(description));
        
        // Top-level keys carry the text fields, the two checkbox states and the cached generation
        // values; the attribute map is nested under "customAttributes".
        JsonObject settings = new JsonObject();
        settings.addProperty("templateId", templateId);
        settings.addProperty("category", category);
        settings.addProperty("author", author);
        settings.addProperty("description", description);
        settings.addProperty("includeBlockData", this.includeBlockDataBox.isChecked());
        settings.addProperty("includeEntities", this.includeEntitiesBox.isChecked());
        settings.addProperty("enableGeneration", this.cachedEnableGeneration);
        settings.addProperty("generationWeight", this.cachedGenerationWeight);
        settings.addProperty("connectionLayerDepth", this.cachedConnectionLayerDepth);
        settings.addProperty("minGenerationHeight", this.cachedMinGenerationHeight);
        settings.addProperty("maxGenerationHeight", this.cachedMaxGenerationHeight);
        settings.addProperty("generateOnSurface", this.cachedGenerateOnSurface);
        JsonObject attrs = new JsonObject();
        // Entries are deep-copied into the JSON object, with null values written as JsonNull.
        this.cachedCustomAttributes.forEach((key, value) -> attrs.add(key, value == null ? JsonNull.INSTANCE : value.deepCopy()));
        settings.add("customAttributes", attrs);

        // The name travels as a separate packet argument and is not repeated inside the settings
        // JSON.
        ClientPacketHandler.sendBuildingToolSaveBuilding(name, GSON.toJson(settings));
        BuildingToolItem.resetSaveState(this.toolStack);
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.displayClientMessage(
                    Component.translatable("gui.hundred_years_war.building_save.saved", name)
                            .copy()
                            .withStyle(ChatFormatting.GREEN),
                    true
            );
        }
        // Must be set before onClose, or onClose would treat the save as a cancel and clear the
        // main-hand tool's positions.
        isSaving = true;
        this.onClose();
    }

    @Override
    public void onClose() {
        // The reset runs after super.onClose(), only when not saving, and only if the main-hand
        // item is a BuildingToolItem; it sets the state to NONE and clears the first, second and
        // entrance positions.
        super.onClose();
        
        if (!isSaving && this.minecraft != null && this.minecraft.player != null) {
            ItemStack mainHand = this.minecraft.player.getMainHandItem();
            if (mainHand.getItem() instanceof BuildingToolItem) {
                BuildingToolItem.setSaveState(mainHand, BuildingToolItem.SaveState.NONE);
                BuildingToolItem.setFirstPos(mainHand, null);
                BuildingToolItem.setSecondPos(mainHand, null);
                BuildingToolItem.setEntrancePos(mainHand, null);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while this screen is open.
        return false;
    }
}
