/*
 * Shows and edits a template's properties: fixed fields held in screen fields, and free-form JSON
 * attributes held in one ordered map. Both constructors call initialiseState, which copies the
 * attributes, fills defaults, loads the fixed flags and builds the row models that the scrolling
 * list groups by category. Every edit dialog is a separate screen that writes into the shared
 * customAttributes map and then calls onCustomAttributesChanged, which reloads flags, rebuilds the
 * models and redraws the list at the same scroll position. Saving checks the height and burial
 * ranges and copies the fixed values back into the map. It then either hands a deep copy to the
 * caller's callback or updates the local metadata and sends the change to the server.
 */
package minelio.hundred_years_war.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributeDefinition;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributeType;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.template.attribute.TemplateTagDefinition;
import minelio.hundred_years_war.main.template.attribute.TemplateTags;

/**
 * Screen responsible for managing template properties.
 * <p>
 * It can operate in two modes:
 * <ul>
 *     <li>Editing an existing template stored on the server.</li>
 *     <li>Creating a new template as part of the save flow, calling back into the caller once complete.</li>
 * </ul>
 */
public class TemplatePropertiesScreen extends Screen {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Width is fixed. init uses the height only as an upper bound and shrinks it to fit the
     * window.
     */
    private static final int WINDOW_WIDTH = 360;
    private static final int WINDOW_HEIGHT = 310;

    /**
     * Used by categoryFor, by REQUIRED_CUSTOM_KEYS and by getCurrentBuildingTags, so all three
     * read the same attribute.
     */
    private static final String BUILDING_TAGS_KEY = "building_tags";

    /**
     * Keys shown through BuiltInPropertyModel rows. rebuildPropertyModels skips these keys when it
     * walks customAttributes, so flags such as generate_underwater appear once even though they
     * are also stored in the map. AddAttributeScreen rejects them as duplicates.
     */
    private static final List<String> BUILT_IN_KEYS = List.of(
            "template_id",
            "template_name",
            "enable_generation",
            "generation_weight",
            "connection_layer_depth",
            "min_generation_height",
            "max_generation_height",
            "generate_on_surface",
            "generate_underwater",
            "generate_on_water_surface",
            "author",
            "description",
            "min_burial_rate",
            "max_burial_rate"
    );

    /**
     * Custom attributes that must stay on the template. CustomPropertyModel.isRemovable returns
     * false for these, so their rows have no remove button.
     */
    private static final Set<String> REQUIRED_CUSTOM_KEYS = Set.of(
            "biome_blacklist",
            "biome_whitelist",
            "biome_proportions",
            BUILDING_TAGS_KEY,
            "base_build_time",
            "demolish_time",
            "road_width",
            "road_clearance_height",
            "damage_threshold",
            "enable_connection_layer",
            "connection_layer_blocks",
            "replaceable_blocks",
            "min_repeat_distance",
            "min_support_rate",
            "terrain_transition_radius"
    );

    /**
     * List sections. refreshPropertyList walks values() in declaration order, so reordering the
     * constants reorders the sections. The id forms the translation key suffix and also serves as
     * the key of a section's header row.
     */
    private enum AttributeCategory {
        BASIC("basic"),
        GENERATION_RULES("generation_rules"),
        GENERATION_ATTRIBUTES("generation_attributes"),
        GENERATION_BIOMES("generation_biomes"),
        CONNECTION_LAYER("connection_layer"),
        STRUCTURE_ATTRIBUTES("structure_attributes"),
        ROAD("road"),
        SETTLEMENT("settlement"),
        POINTS("points"),
        OTHER("other");

        private final String id;

        AttributeCategory(String id) {
            this.id = id;
        }

        /**
         * For example ROAD resolves to "gui.hundred_years_war.template_properties.category.road".
         * matchesCategory compares the search text against this translated text.
         */
        Component displayName() {
            return Component.translatable("gui.hundred_years_war.template_properties.category." + id);
        }
    }

    /**
     * Empty, so every section starts collapsed. Each screen takes its own copy in
     * expandedCategories, and toggling there does not change this set.
     */
    private static final EnumSet<AttributeCategory> DEFAULT_EXPANDED_CATEGORIES = EnumSet.noneOf(AttributeCategory.class);

    private final Screen parentScreen;
    /**
     * Set only by the edit constructor. It is also the id that is sent to the server as the
     * template being changed, even after the user renames it.
     */
    private final String templateId; // null when creating a new template
    /**
     * initialiseState reads flags and the author and description fallback from this object.
     * saveProperties writes the result back into it.
     */
    private final TemplateMetadata metadata; // null when creating a new template
    /**
     * Chooses between the two flows: new templates have no id or name rows, show the save-flow
     * title and report through the callback instead of the server.
     */
    private final boolean isNewTemplate;
    /**
     * Non-null exactly when isNewTemplate is true, because the save-flow constructor rejects null
     * with requireNonNull.
     */
    private final PropertiesCallback callback;

    /**
     * The fixed values below are working copies. Appliers in the built-in models change them, and
     * saveProperties reads them.
     */
    private boolean generationEnabled;
    private int generationWeight;
    private int connectionLayerDepth;
    private int minGenerationHeight;
    private int maxGenerationHeight;
    private boolean generateOnSurface;
    private boolean generateUnderwater;
    private boolean generateOnWaterSurface;
    /**
     * Author, description and both burial rates mirror keys in customAttributes.
     * loadBuiltInAttributeFlags fills them from the map, and their appliers and
     * syncBuiltInAttributeFlags write them back.
     */
    private String templateAuthor = "";
    private String templateDescription = "";
    /**
     * The id the user asks to rename to. It starts equal to templateId (empty for a new template),
     * is normalised by TemplateManager when edited and normalised again on save.
     */
    private String editedTemplateId = "";
    private double minBurialRate = 0.0;
    private double maxBurialRate = 1.0;

    /**
     * Insertion-ordered, so custom rows keep the order in which keys were stored or added. Every
     * nested dialog writes into this map directly. Values are deep-copied on the way in
     * (initialiseState) and on the way out (cloneMap), so callers never share JsonElement
     * instances with it.
     */
    private final Map<String, JsonElement> customAttributes = new LinkedHashMap<>();
    /**
     * Built once per initialiseState. The getters and appliers close over this screen's fields, so
     * the models stay valid across list rebuilds.
     */
    private final List<BasePropertyModel> builtInProperties = new ArrayList<>();
    /**
     * The built-in models followed by one CustomPropertyModel per non-built-in key. Rebuilt after
     * every attribute change, and it is the only source refreshPropertyList reads.
     */
    private final List<BasePropertyModel> allProperties = new ArrayList<>();

    private AttributeListWidget attributeList;
    private EditBox searchBox;
    private Button addButton;
    private Button saveButton;
    private Button cancelButton;

    /**
     * Set when saveProperties rejects a range and cleared at the start of each save attempt.
     * render draws it in red above the buttons.
     */
    private Component errorMessage;

    /**
     * Stored lower-cased by the search box responder. Because it lives in a field, init puts it
     * back into the new search box when the user returns from a dialog.
     */
    private String searchText = "";
    private String templateNameForDisplay = "";
    /**
     * Worked out in init. It disables the add, edit and remove buttons but leaves Save active.
     */
    private boolean readOnlyTemplate = false;
    private int layoutLeft;
    private int layoutTop;
    private int layoutHeight;
    /**
     * Scroll position kept across list rebuilds. init creates a new list widget each time a child
     * dialog returns, so the value is saved before leaving and put back by refreshPropertyList.
     */
    private double attributeListScrollAmount;
    private final EnumSet<AttributeCategory> expandedCategories = EnumSet.copyOf(DEFAULT_EXPANDED_CATEGORIES);

    /**
     * Creates a properties screen that edits an existing template.
     */
    public TemplatePropertiesScreen(Screen parentScreen, String templateId) {
        super(Component.translatable("gui.hundred_years_war.template_properties.title"));
        this.parentScreen = parentScreen;
        this.templateId = templateId;
        this.isNewTemplate = false;
        this.callback = null;
        // The lookup may return null for an unknown id. The else branch then fills defaults so the
        // fields are set, and init closes the screen at once in that case.
        this.metadata = TemplateManager.getInstance().getMetadata(templateId);
        if (this.metadata != null) {
            // Called before the getters below so the attribute map read from the metadata already
            // holds the common keys.
            this.metadata.ensureCommonAttributes();
            initialiseState(
                    metadata.isGenerationEnabled(),
                    metadata.getGenerationWeight(),
                    metadata.getConnectionLayerDepth(),
                    metadata.getMinGenerationHeight(),
                    metadata.getMaxGenerationHeight(),
                    metadata.isGenerateOnSurface(),
                    metadata.getCustomAttributes(),
                    metadata.getName()
            );
        } else {
            // Fallback defaults: generation off, weight 1, connection depth 10, heights -64 to
            // 320, surface generation on, and the template id standing in as the display name.
            initialiseState(false, 1, 10, -64, 320, true, TemplateMetadata.createDefaultAttributes(), templateId);
        }
    }

    /**
     * Creates a properties screen used during the template save flow.
     */
    public TemplatePropertiesScreen(Screen parentScreen,
                                    String templateName,
                                    boolean currentEnableGeneration,
                                    int currentGenerationWeight,
                                    int currentConnectionLayerDepth,
                                    int currentMinGenerationHeight,
                                    int currentMaxGenerationHeight,
                                    boolean currentGenerateOnSurface,
                                    Map<String, JsonElement> currentAttributes,
                                    PropertiesCallback callback) {
        super(Component.translatable("gui.hundred_years_war.template_properties.title"));
        this.parentScreen = parentScreen;
        this.templateId = null;
        this.metadata = null;
        this.isNewTemplate = true;
        // Throws NullPointerException straight away when no callback is given, because
        // saveProperties calls it without a null check in this mode.
        this.callback = Objects.requireNonNull(callback);
        initialiseState(
                currentEnableGeneration,
                currentGenerationWeight,
                currentConnectionLayerDepth,
                currentMinGenerationHeight,
                currentMaxGenerationHeight,
                currentGenerateOnSurface,
                currentAttributes,
                templateName
        );
    }

    /**
     * Returning false keeps a single-player world running while the screen is open, as with every
     * dialog in this class.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The order of steps matters. The attributes are copied first, then defaults are filled, then
     * the flags are read back from the map, then the built-in models and then the row models are
     * built from the finished map. The caller's map is deep-copied, so edits here never reach it,
     * and a null value in it becomes JSON null.
     */
    private void initialiseState(boolean enableGeneration,
                                 int generationWeight,
                                 int connectionLayerDepth,
                                 int minGenerationHeight,
                                 int maxGenerationHeight,
                                 boolean generateOnSurface,
                                 Map<String, JsonElement> attributes,
                                 String displayName) {
        this.generationEnabled = enableGeneration;
        this.generationWeight = generationWeight;
        this.connectionLayerDepth = connectionLayerDepth;
        this.minGenerationHeight = minGenerationHeight;
        this.maxGenerationHeight = maxGenerationHeight;
        this.generateOnSurface = generateOnSurface;
        this.templateNameForDisplay = displayName == null ? "" : displayName;
        // templateId is assigned before either constructor calls this method, so an existing
        // template starts with its own id and a new one with an empty string.
        this.editedTemplateId = this.templateId == null ? "" : this.templateId;

        customAttributes.clear();
        if (attributes != null) {
            attributes.forEach((key, value) -> customAttributes.put(key, cloneJson(value)));
        }
        // Runs before loadBuiltInAttributeFlags so flags such as generate_underwater can be read
        // from entries the defaults may have added.
        ensureDefaultAttributes();
        loadBuiltInAttributeFlags();
        initialiseBuiltInProperties();
        rebuildPropertyModels();
    }
    /**
     * Delegates to TemplateMetadata. It runs again after every change and before every save, so a
     * required key that is missing from the map is handled there.
     */
    private void ensureDefaultAttributes() {
        TemplateMetadata.ensureDefaultAttributes(customAttributes);
    }

    /**
     * Loads the mirrored fields from customAttributes. When the map's author or description is
     * empty and the metadata has one, the metadata value is used and also written into the map, so
     * the field and the map agree. Burial rates default to 0 and 1 and are clamped to the range 0
     * to 1.
     */
    private void loadBuiltInAttributeFlags() {
        generateUnderwater = getBooleanAttributeValue("generate_underwater");
        generateOnWaterSurface = getBooleanAttributeValue("generate_on_water_surface");
        templateAuthor = getStringAttributeValue("author");
        if ((templateAuthor == null || templateAuthor.isEmpty()) && metadata != null && metadata.getAuthor() != null) {
            templateAuthor = metadata.getAuthor();
            customAttributes.put("author", new JsonPrimitive(templateAuthor));
        }
        templateDescription = getStringAttributeValue("description");
        if ((templateDescription == null || templateDescription.isEmpty()) && metadata != null && metadata.getDescription() != null) {
            templateDescription = metadata.getDescription();
            customAttributes.put("description", new JsonPrimitive(templateDescription));
        }
        minBurialRate = getDoubleAttributeValue("min_burial_rate", 0.0, 0.0, 1.0);
        maxBurialRate = getDoubleAttributeValue("max_burial_rate", 1.0, 0.0, 1.0);
    }

    /**
     * The reverse of loadBuiltInAttributeFlags. saveProperties calls it so the map sent to the
     * server or callback carries the latest field values. Null text becomes an empty string, and
     * burial rates are clamped again to the range 0 to 1.
     */
    private void syncBuiltInAttributeFlags() {
        customAttributes.put("generate_underwater", new JsonPrimitive(generateUnderwater));
        customAttributes.put("generate_on_water_surface", new JsonPrimitive(generateOnWaterSurface));
        customAttributes.put("author", new JsonPrimitive(templateAuthor == null ? "" : templateAuthor));
        customAttributes.put("description", new JsonPrimitive(templateDescription == null ? "" : templateDescription));
        customAttributes.put("min_burial_rate", new JsonPrimitive(Mth.clamp(minBurialRate, 0.0, 1.0)));
        customAttributes.put("max_burial_rate", new JsonPrimitive(Mth.clamp(maxBurialRate, 0.0, 1.0)));
    }

    /**
     * True only for a real JSON boolean true. The string "true", the number 1, JSON null and a
     * missing key all give false.
     */
    private boolean getBooleanAttributeValue(String key) {
        JsonElement element = customAttributes.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    /**
     * A missing key or JSON null gives an empty string, and a string primitive gives its text.
     * Anything else gives its JSON text, so the number 5 becomes "5" and an object becomes its
     * braces-and-quotes form.
     */
    private String getStringAttributeValue(String key) {
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isString()) {
                return primitive.getAsString();
            }
        }
        return element.toString();
    }

    /**
     * Reads numbers, or strings that parse as numbers. Text that does not parse keeps the default.
     * The result is clamped, so the string "1.5" becomes 1.5 and then 1.0 when the maximum is 1.0,
     * and "abc" gives the default.
     */
    private double getDoubleAttributeValue(String key, double defaultValue, double min, double max) {
        JsonElement element = customAttributes.get(key);
        double value = defaultValue;
        if (element != null && element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                value = primitive.getAsDouble();
            } else if (primitive.isString()) {
                try {
                    value = Double.parseDouble(primitive.getAsString());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return Mth.clamp(value, min, max);
    }

    /**
     * Each row pairs a getter that wraps the current field value as JSON with an applier that
     * checks the new value and stores it. The expect helpers throw IllegalArgumentException with a
     * translated message, which AttributeEditScreen shows. The id and name rows exist only when
     * editing an existing template.
     */
    private void initialiseBuiltInProperties() {
        builtInProperties.clear();

        if (!isNewTemplate) {
            builtInProperties.add(new BuiltInPropertyModel(
                    "template_id",
                    Component.translatable("gui.hundred_years_war.template_properties.property.template_id"),
                    () -> new JsonPrimitive(editedTemplateId),
                    value -> {
                        // The stored id is normalised when it is entered. saveProperties
                        // normalises it again before sending it, so the text shown after editing
                        // is the normalised form.
                        editedTemplateId = TemplateManager.normalizeTemplateId(expectString(value, "template_id"));
                    }
            ));
            builtInProperties.add(new BuiltInPropertyModel(
                    "template_name",
                    Component.translatable("gui.hundred_years_war.template_properties.property.template_name"),
                    () -> new JsonPrimitive(templateNameForDisplay),
                    value -> {
                        templateNameForDisplay = expectString(value, "template_name");
                    }
            ));
        }

        builtInProperties.add(new BuiltInPropertyModel(
                "enable_generation",
                Component.translatable("gui.hundred_years_war.template_properties.property.enable_generation"),
                () -> new JsonPrimitive(generationEnabled),
                value -> generationEnabled = expectBoolean(value, "enable_generation")
        ));
        // Both limits are inclusive. Entering 0 fails with the range message naming the key, 1 and
        // 9,999,999.
        builtInProperties.add(new BuiltInPropertyModel(
                "generation_weight",
                Component.translatable("gui.hundred_years_war.template_properties.property.generation_weight"),
                () -> new JsonPrimitive(generationWeight),
                value -> generationWeight = expectIntInRange(value, "generation_weight", 1, 9_999_999)
        ));
        builtInProperties.add(new BuiltInPropertyModel(
                "connection_layer_depth",
                Component.translatable("gui.hundred_years_war.template_properties.property.connection_layer_depth"),
                () -> new JsonPrimitive(connectionLayerDepth),
                value -> connectionLayerDepth = expectIntInRange(value, "connection_layer_depth", 1, 255)
        ));
        // Each height is only checked against -64 to 320 here. The check that the minimum is not
        // above the maximum waits until saveProperties, so the user can move either bound first.
        builtInProperties.add(new BuiltInPropertyModel(
                "min_generation_height",
                Component.translatable("gui.hundred_years_war.template_properties.property.min_generation_height"),
                () -> new JsonPrimitive(minGenerationHeight),
                value -> minGenerationHeight = expectIntInRange(value, "min_generation_height", -64, 320)
        ));
        builtInProperties.add(new BuiltInPropertyModel(
                "max_generation_height",
                Component.translatable("gui.hundred_years_war.template_properties.property.max_generation_height"),
                () -> new JsonPrimitive(maxGenerationHeight),
                value -> maxGenerationHeight = expectIntInRange(value, "max_generation_height", -64, 320)
        ));
        builtInProperties.add(new BuiltInPropertyModel(
                "generate_on_surface",
                Component.translatable("gui.hundred_years_war.template_properties.property.generate_on_surface"),
                () -> new JsonPrimitive(generateOnSurface),
                value -> generateOnSurface = expectBoolean(value, "generate_on_surface")
        ));

        // The rows from here on also write into customAttributes straight away. After an edit,
        // onCustomAttributesChanged runs loadBuiltInAttributeFlags, which reloads these fields
        // from the map, so without the put the old map value would overwrite the new field value.
        builtInProperties.add(new BuiltInPropertyModel(
                "generate_underwater",
                Component.translatable("gui.hundred_years_war.template_properties.property.generate_underwater"),
                () -> new JsonPrimitive(generateUnderwater),
                value -> {
                    generateUnderwater = expectBoolean(value, "generate_underwater");
                    customAttributes.put("generate_underwater", new JsonPrimitive(generateUnderwater));
                }
        ));
        builtInProperties.add(new BuiltInPropertyModel(
                "generate_on_water_surface",
                Component.translatable("gui.hundred_years_war.template_properties.property.generate_on_water_surface"),
                () -> new JsonPrimitive(generateOnWaterSurface),
                value -> {
                    generateOnWaterSurface = expectBoolean(value, "generate_on_water_surface");
                    customAttributes.put("generate_on_water_surface", new JsonPrimitive(generateOnWaterSurface));
                }
        ));
        builtInProperties.add(new BuiltInPropertyModel(
                "author",
                Component.translatable("gui.hundred_years_war.template_properties.property.author"),
                () -> new JsonPrimitive(templateAuthor == null ? "" : templateAuthor),
                value -> {
                    templateAuthor = expectString(value, "author");
                    customAttributes.put("author", new JsonPrimitive(templateAuthor));
                }
        ));
        builtInProperties.add(new BuiltInPropertyModel(
                "description",
                Component.translatable("gui.hundred_years_war.template_properties.property.description"),
                () -> new JsonPrimitive(templateDescription == null ? "" : templateDescription),
                value -> {
                    templateDescription = expectString(value, "description");
                    customAttributes.put("description", new JsonPrimitive(templateDescription));
                }
        ));
        // Accepts any number from 0 to 1 inclusive. As with heights, the check that the minimum is
        // not above the maximum happens only in saveProperties.
        builtInProperties.add(new BuiltInPropertyModel(
                "min_burial_rate",
                Component.translatable("gui.hundred_years_war.template_properties.property.min_burial_rate"),
                () -> new JsonPrimitive(minBurialRate),
                value -> {
                    minBurialRate = expectDoubleInRange(value, "min_burial_rate", 0.0, 1.0);
                    customAttributes.put("min_burial_rate", new JsonPrimitive(minBurialRate));
                }
        ));
        builtInProperties.add(new BuiltInPropertyModel(
                "max_burial_rate",
                Component.translatable("gui.hundred_years_war.template_properties.property.max_burial_rate"),
                () -> new JsonPrimitive(maxBurialRate),
                value -> {
                    maxBurialRate = expectDoubleInRange(value, "max_burial_rate", 0.0, 1.0);
                    customAttributes.put("max_burial_rate", new JsonPrimitive(maxBurialRate));
                }
        ));
    }

    /**
     * Built-in rows always come first, then one CustomPropertyModel per map key that is not a
     * built-in key, in map order. Custom models hold only the key and read their value from the
     * map each time, so they never go stale between rebuilds.
     */
    private void rebuildPropertyModels() {
        allProperties.clear();
        allProperties.addAll(builtInProperties);

        // Walks a snapshot of the keys in map order rather than the live key set.
        for (String key : new LinkedHashSet<>(customAttributes.keySet())) {
            if (isBuiltInKey(key)) {
                continue;
            }
            allProperties.add(new CustomPropertyModel(key));
        }
    }

    /**
     * init runs when the screen opens, on window resize and each time a child dialog hands control
     * back through setScreen. Every widget is therefore rebuilt here, and all state the user cares
     * about is kept in fields.
     */
    @Override
    protected void init() {
        super.init();

        // Edit mode with no metadata has nothing to show, so the screen returns to its parent
        // before building any widgets.
        if (!isNewTemplate && metadata == null) {
            // No metadata means editing cannot proceed.
            onClose();
            return;
        }

        // Resource templates are read-only. New templates are never read-only, and a missing
        // TemplateManager also leaves editing allowed.
        readOnlyTemplate = !isNewTemplate
                && TemplateManager.getInstance() != null
                && TemplateManager.getInstance().isResourceTemplate(templateId);

        // The height is at most WINDOW_HEIGHT and at most 20 below the window height. For a
        // 240-pixel window: available is 220, height is 220 and top is max(10, 10), which is 10. A
        // value of zero or less only occurs when the window is 20 pixels tall or less, and it is
        // then reset to 200.
        int availableHeight = Math.max(this.height - 20, 200);
        this.layoutHeight = Math.min(WINDOW_HEIGHT, availableHeight);
        this.layoutHeight = Math.min(this.layoutHeight, this.height - 20);
        if (this.layoutHeight <= 0) {
            this.layoutHeight = Math.max(this.height - 20, 200);
        }
        this.layoutTop = Math.max(10, (this.height - layoutHeight) / 2);

        // Centres the panel horizontally. On windows narrower than 360 pixels the value goes
        // negative and the panel is clipped on both sides.
        this.layoutLeft = (this.width - WINDOW_WIDTH) / 2;
        int left = this.layoutLeft;
        int top = this.layoutTop;

        int controlsTop = top + 34;
        this.searchBox = new EditBox(
                this.font,
                left + 12,
                controlsTop,
                230,
                18,
                Component.translatable("gui.hundred_years_war.template_properties.search_hint")
        );
        this.searchBox.setHint(Component.translatable("gui.hundred_years_war.template_properties.search_hint"));
        this.searchBox.setValue(searchText);
        // Each keystroke refilters the list and jumps back to the top, because earlier scroll
        // offsets do not match the new set of rows.
        this.searchBox.setResponder(text -> {
            searchText = text == null ? "" : text.toLowerCase(Locale.ROOT);
            refreshPropertyList(true, false);
        });
        this.addRenderableWidget(searchBox);

        this.addButton = Button.builder(
                Component.translatable("gui.hundred_years_war.template_properties.add_attribute"),
                btn -> openAddAttribute()
        ).pos(left + WINDOW_WIDTH - 110, controlsTop - 1).size(98, 20).build();
        this.addButton.active = !readOnlyTemplate;
        this.addRenderableWidget(addButton);

        // For a full 310-pixel panel the list is 212 tall (310 minus 98) and starts 60 below the
        // panel top. It never gets shorter than 80. Each row is 29 pixels.
        int listHeight = Math.max(80, layoutHeight - 98);
        int listTop = controlsTop + 26;
        int listBottom = listTop + listHeight;
        // The list is 24 pixels narrower than the panel and is inset 12 pixels, matching the
        // search box.
        this.attributeList = new AttributeListWidget(this.minecraft, WINDOW_WIDTH - 24, listHeight, listTop, listBottom, 29);
        this.attributeList.setLeftPos(left + 12);
        this.addRenderableWidget(attributeList);

        // Save and Cancel sit 28 pixels above the panel bottom, each 70 wide and 8 pixels apart,
        // right-aligned with a 12-pixel margin.
        this.saveButton = Button.builder(
                Component.translatable("gui.hundred_years_war.common.save"),
                btn -> saveProperties()
        ).pos(left + WINDOW_WIDTH - 160, top + layoutHeight - 28).size(70, 20).build();
        this.addRenderableWidget(saveButton);

        this.cancelButton = Button.builder(
                Component.translatable("gui.hundred_years_war.common.cancel"),
                btn -> onClose()
        ).pos(left + WINDOW_WIDTH - 82, top + layoutHeight - 28).size(70, 20).build();
        this.addRenderableWidget(cancelButton);

        // Neither resets nor captures the scroll, because the new widget starts at 0. The
        // remembered amount from before the dialog opened is put back instead.
        refreshPropertyList(false, false);
    }

    @Override
    public void tick() {
        if (this.searchBox != null) {
        }
    }

    /**
     * resetScroll is used for new searches. captureCurrentScroll is used when the list changes in
     * place, such as a section toggle or an attribute edit. When both are false, the stored amount
     * is reused, as after init. Does nothing before init has made the list.
     */
    private void refreshPropertyList(boolean resetScroll, boolean captureCurrentScroll) {
        if (this.attributeList == null) {
            return;
        }
        if (resetScroll) {
            this.attributeListScrollAmount = 0.0D;
        } else if (captureCurrentScroll) {
            this.attributeListScrollAmount = this.attributeList.getScrollAmount();
        }
        // The search box already lower-cases the text. Trimming here means a filter of only spaces
        // counts as no search.
        String filter = searchText == null ? "" : searchText.trim();
        boolean searching = !filter.isEmpty();

        // Every section gets an empty list in advance so grouped.get never returns null in the
        // loop below.
        Map<AttributeCategory, List<BasePropertyModel>> grouped = new EnumMap<>(AttributeCategory.class);
        for (AttributeCategory category : AttributeCategory.values()) {
            grouped.put(category, new ArrayList<>());
        }

        for (BasePropertyModel model : allProperties) {
            AttributeCategory category = categoryFor(model.key());
            // While searching, a row stays if its key or label matches, or if the name of its
            // section matches. Typing a section's name therefore shows every row in it.
            if (searching && !matchesFilter(model, filter) && !matchesCategory(category, filter)) {
                continue;
            }
            grouped.get(category).add(model);
        }

        List<PropertyEntry> entries = new ArrayList<>();
        for (AttributeCategory category : AttributeCategory.values()) {
            List<BasePropertyModel> models = grouped.get(category);
            if (models.isEmpty()) {
                continue;
            }

            // Sections with no surviving rows are left out entirely. The header count is the
            // number of surviving rows, and a search shows every matching section expanded
            // whatever its toggle state.
            entries.add(new PropertyEntry(new CategoryHeaderModel(category, models.size())));
            if (searching || expandedCategories.contains(category)) {
                for (BasePropertyModel model : models) {
                    entries.add(new PropertyEntry(model));
                }
            }
        }

        this.attributeList.setEntries(entries);
        // Clears the selection because all entry objects are new, then puts back the scroll amount
        // chosen above.
        this.attributeList.setSelected(null);
        this.attributeList.setScrollAmount(attributeListScrollAmount);
    }

    /**
     * Fixed mapping of known keys to sections. Any other key, including every user-added
     * attribute, lands in OTHER. For example road_width goes to ROAD and my_key to OTHER.
     */
    private AttributeCategory categoryFor(String key) {
        return switch (key) {
            case "template_id", "template_name", "author", "description", BUILDING_TAGS_KEY -> AttributeCategory.BASIC;
            case "enable_generation", "generate_on_surface", "generate_underwater", "generate_on_water_surface",
                    "replaceable_blocks" -> AttributeCategory.GENERATION_RULES;
            case "generation_weight", "min_generation_height", "max_generation_height", "min_repeat_distance",
                    "min_burial_rate", "max_burial_rate", "min_support_rate", "terrain_transition_radius" ->
                    AttributeCategory.GENERATION_ATTRIBUTES;
            case "biome_blacklist", "biome_whitelist", "biome_proportions" -> AttributeCategory.GENERATION_BIOMES;
            case "enable_connection_layer", "connection_layer_depth", "connection_layer_blocks" ->
                    AttributeCategory.CONNECTION_LAYER;
            case "base_build_time", "demolish_time", "damage_threshold" -> AttributeCategory.STRUCTURE_ATTRIBUTES;
            case "road_width", "road_clearance_height" -> AttributeCategory.ROAD;
            case "race", "settlement_type", "settlement_weight", "point_requirement", "development_requirement" ->
                    AttributeCategory.SETTLEMENT;
            case "economic_points", "technology_points", "military_points" -> AttributeCategory.POINTS;
            default -> AttributeCategory.OTHER;
        };
    }

    /**
     * Compares against the translated section name, so the result depends on the client language.
     */
    private boolean matchesCategory(AttributeCategory category, String filter) {
        return category.displayName().getString().toLowerCase(Locale.ROOT)
                .contains(filter.toLowerCase(Locale.ROOT));
    }

    /**
     * remove returns false when the section was collapsed, and it is then added. Either way the
     * current scroll is kept so the list does not jump.
     */
    private void toggleCategory(AttributeCategory category) {
        if (!expandedCategories.remove(category)) {
            expandedCategories.add(category);
        }
        refreshPropertyList(false, true);
    }

    /**
     * Case-insensitive substring match on the raw key or on the translated label. For example
     * "weight" matches generation_weight by its key.
     */
    private boolean matchesFilter(BasePropertyModel model, String filter) {
        String lower = filter.toLowerCase(Locale.ROOT);
        if (model.key().toLowerCase(Locale.ROOT).contains(lower)) {
            return true;
        }
        return model.displayName().getString().toLowerCase(Locale.ROOT).contains(lower);
    }

    /**
     * The list widget is rebuilt when the dialog returns, so its scroll offset is stored first.
     */
    private void openAddAttribute() {
        rememberAttributeListScrollAmount();
        this.minecraft.setScreen(new AddAttributeScreen(this));
    }

    /**
     * Chooses an editor by the key's definition, checked in this order: TAGS type opens the tag
     * editor, the three biome keys open the biome list, and the two block keys open the block
     * selector with true and false respectively. Everything else, including keys with no
     * definition, opens the generic value dialog.
     */
    private void openEditScreen(BasePropertyModel model) {
        rememberAttributeListScrollAmount();
        TemplateAttributeDefinition definition = definitionFor(model.key());
        if (definition != null && definition.getType() == TemplateAttributeType.TAGS) {
            this.minecraft.setScreen(new TagEditorScreen(this, model.key()));
            return;
        }
        if (definition != null && ("biome_blacklist".equals(definition.getKey())
                || "biome_whitelist".equals(definition.getKey())
                || "biome_proportions".equals(definition.getKey()))) {
            this.minecraft.setScreen(new BiomeListScreen(this, definition.getKey()));
            return;
        }
        if (definition != null && "connection_layer_blocks".equals(definition.getKey())) {
            // The block selector receives a callback rather than this screen. The callback stores
            // the chosen value through the model and refreshes the list, matching what the other
            // dialogs do after writing.
            this.minecraft.setScreen(new BlockSelectorEditorScreen(
                    this,
                    model.key(),
                    model.getValue(),
                    true,
                    value -> {
                        model.applyValue(value);
                        onCustomAttributesChanged();
                    }
            ));
            return;
        }
        if (definition != null && "replaceable_blocks".equals(definition.getKey())) {
            this.minecraft.setScreen(new BlockSelectorEditorScreen(
                    this,
                    model.key(),
                    model.getValue(),
                    false,
                    value -> {
                        model.applyValue(value);
                        onCustomAttributesChanged();
                    }
            ));
            return;
        }
        this.minecraft.setScreen(new AttributeEditScreen(this, model, definition));
    }

    /**
     * Every dialog calls this after changing customAttributes. Defaults are filled again, mirrored
     * fields are reloaded from the map, the row models are rebuilt so added or removed keys
     * appear, and the list is redrawn at the current scroll.
     */
    void onCustomAttributesChanged() {
        ensureDefaultAttributes();
        loadBuiltInAttributeFlags();
        rebuildPropertyModels();
        refreshPropertyList(false, true);
    }

    /**
     * Safe to call before init, when there is no list widget yet; the stored amount is then left
     * unchanged.
     */
    private void rememberAttributeListScrollAmount() {
        if (this.attributeList != null) {
            this.attributeListScrollAmount = this.attributeList.getScrollAmount();
        }
    }

    /**
     * Range errors leave the screen open with a red message and change nothing. Otherwise the
     * fields are pushed into the map and defaults filled, then the result goes to the callback or
     * to the server, and the screen returns to its parent. For example, min height 100 with max
     * height 50 fails on the height check.
     */
    private void saveProperties() {
        errorMessage = null;
        if (maxGenerationHeight < minGenerationHeight) {
            errorMessage = Component.translatable("gui.hundred_years_war.template_properties.error.height_range")
                    .withStyle(ChatFormatting.RED);
            return;
        }
        if (minBurialRate > maxBurialRate) {
            errorMessage = Component.translatable("gui.hundred_years_war.template_properties.error.burial_range")
                    .withStyle(ChatFormatting.RED);
            return;
        }

        syncBuiltInAttributeFlags();
        ensureDefaultAttributes();

        if (isNewTemplate) {
            // The callback gets its own deep copy, so later changes on either side do not affect
            // the other.
            Map<String, JsonElement> attributesCopy = cloneMap(customAttributes);
            callback.onPropertiesSet(new TemplatePropertiesData(
                    generationEnabled,
                    generationWeight,
                    connectionLayerDepth,
                    minGenerationHeight,
                    maxGenerationHeight,
                    generateOnSurface,
                    attributesCopy
            ));
        } else if (metadata != null && templateId != null) {
            // The requested id is normalised and the name trimmed. The original templateId is
            // still sent first so the server can find the template being renamed.
            String requestedTemplateId = TemplateManager.normalizeTemplateId(editedTemplateId);
            String requestedTemplateName = templateNameForDisplay == null ? "" : templateNameForDisplay.trim();
            // Update the local metadata.
            metadata.setName(requestedTemplateName);
            metadata.setGenerationEnabled(generationEnabled);
            metadata.setGenerationWeight(generationWeight);
            metadata.setConnectionLayerDepth(connectionLayerDepth);
            metadata.setMinGenerationHeight(minGenerationHeight);
            metadata.setMaxGenerationHeight(maxGenerationHeight);
            metadata.setGenerateOnSurface(generateOnSurface);
            metadata.setGenerateUnderwater(generateUnderwater);
            metadata.setGenerateOnWaterSurface(generateOnWaterSurface);
            metadata.setCustomAttributes(customAttributes);
            metadata.ensureCommonAttributes();
            // Send the update to the server.
            ClientPacketHandler.sendUpdateTemplateProperties(
                    templateId,
                    requestedTemplateId,
                    requestedTemplateName,
                    generationEnabled,
                    generationWeight,
                    connectionLayerDepth,
                    minGenerationHeight,
                    maxGenerationHeight,
                    generateOnSurface,
                    cloneMap(customAttributes)
            );
        }

        // Both flows end here after a successful save. In the new-template flow the callback has
        // already run when the screen switches back to the parent.
        onClose();
    }

    /**
     * Returns to the screen that opened this one rather than closing all screens. Cancel, a failed
     * edit setup and a finished save all go through here.
     */
    @Override
    public void onClose() {
        this.minecraft.setScreen(parentScreen);
    }

    /**
     * The search box gets the first chance at every key so typing filters the list. Unused keys
     * fall through to the normal screen handling.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBox != null && searchBox.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (searchBox != null && searchBox.charTyped(chr, modifiers)) {
            return true;
        }
        return super.charTyped(chr, modifiers);
    }

    /**
     * Mouse events go to the attribute list first so its rows and section headers react before
     * other widgets.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (attributeList != null && attributeList.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (attributeList != null && attributeList.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (attributeList != null && attributeList.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        if (attributeList != null && attributeList.mouseScrolled(mouseX, mouseY, horizontalAmount, delta)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, delta);
    }

    /**
     * The panel is drawn in layers: a black border 4 pixels wide, the dark body, and a lighter
     * title strip 18 pixels tall. Widgets are drawn last through super.render so they sit on top
     * of the panel.
     */
    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Standard background rendering
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int left = layoutLeft;
        int top = layoutTop;
        int heightBounds = layoutHeight;

        graphics.fill(left - 4, top - 4, left + WINDOW_WIDTH + 4, top + heightBounds + 4, 0xFF000000);
        graphics.fill(left, top, left + WINDOW_WIDTH, top + heightBounds, 0xFF1E1E1E);
        graphics.fill(left + 2, top + 2, left + WINDOW_WIDTH - 2, top + 20, 0xFF4A4A4A);

        // The title changes with the mode, and the template name line appears only in the
        // new-template flow, just under the title strip.
        Component title = isNewTemplate
                ? Component.translatable("gui.hundred_years_war.building_save_more_options.title_short")
                : Component.translatable("gui.hundred_years_war.template_properties.title_short");
        graphics.drawCenteredString(this.font, title, this.width / 2, top + 8, 0xFFFFFF);

        if (isNewTemplate && !templateNameForDisplay.isEmpty()) {
            MutableComponent nameLabel = Component.translatable(
                    "gui.hundred_years_war.template_properties.template_name",
                    templateNameForDisplay
            );
            graphics.drawString(this.font, nameLabel, left + 12, top + 16 + this.font.lineHeight,
                    0xFFD0D0D0);
        }

        if (errorMessage != null) {
            // Placed 56 pixels above the panel bottom, which keeps it clear of the Save and Cancel
            // row.
            graphics.drawString(this.font, errorMessage, left + 12, top + heightBounds - 56, 0xFFFF5555);
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * A null value becomes JSON null so the maps never hold a Java null. deepCopy makes later
     * edits to the copy leave the source untouched.
     */
    private static JsonElement cloneJson(JsonElement element) {
        if (element == null) {
            return JsonNull.INSTANCE;
        }
        return element.deepCopy();
    }

    /**
     * All four expect helpers throw IllegalArgumentException whose message is the translated error
     * text with the key filled in. The edit dialog shows that message directly.
     */
    private static boolean expectBoolean(JsonElement element, String key) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException(Component.translatable("gui.hundred_years_war.template_properties.error.type_boolean", key).getString());
        }
        return element.getAsBoolean();
    }

    /**
     * Both limits are inclusive. A non-number such as the string "5" fails the type check before
     * any range check.
     */
    private static int expectIntInRange(JsonElement element, String key, int min, int max) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(Component.translatable("gui.hundred_years_war.template_properties.error.type_integer", key).getString());
        }
        int value = element.getAsInt();
        if (value < min || value > max) {
            throw new IllegalArgumentException(Component.translatable("gui.hundred_years_war.template_properties.error.range", key, min, max).getString());
        }
        return value;
    }

    /**
     * Same inclusive range check as expectIntInRange, but on the double value, so 0.25 is accepted
     * for a 0 to 1 range.
     */
    private static double expectDoubleInRange(JsonElement element, String key, double min, double max) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(Component.translatable("gui.hundred_years_war.template_properties.error.type_number", key).getString());
        }
        double value = element.getAsDouble();
        if (value < min || value > max) {
            throw new IllegalArgumentException(Component.translatable("gui.hundred_years_war.template_properties.error.range", key, min, max).getString());
        }
        return value;
    }

    /**
     * Only a JSON string is accepted. A number or boolean fails even if it would read as text.
     */
    private static String expectString(JsonElement element, String key) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        throw new IllegalArgumentException(Component.translatable("gui.hundred_years_war.template_properties.error.type_string", key).getString());
    }

    /**
     * Lets the user type values without strict JSON. Valid JSON is parsed as usual, so 5 becomes a
     * number and "5" with quotes becomes a string. Text that fails to parse is kept whole as one
     * string, so hello world becomes "hello world". A null input gives JSON null.
     */
    private static JsonElement parseFlexibleJson(String input) {
        if (input == null) {
            return JsonNull.INSTANCE;
        }
        try {
            return JsonParser.parseString(input);
        } catch (JsonSyntaxException ignored) {
            return new JsonPrimitive(input);
        }
    }

    /**
     * Deep, order-keeping copy, used for everything that leaves this screen.
     */
    private Map<String, JsonElement> cloneMap(Map<String, JsonElement> source) {
        Map<String, JsonElement> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key, cloneJson(value)));
        return copy;
    }

    private boolean isBuiltInKey(String key) {
        return BUILT_IN_KEYS.contains(key);
    }

    private boolean isRequiredCustomKey(String key) {
        return REQUIRED_CUSTOM_KEYS.contains(key);
    }

    /**
     * Uses the translation "template_attribute.<key>" when the client has one, otherwise shows the
     * raw key.
     */
    private MutableComponent resolveCustomLabel(String key) {
        String translationKey = "template_attribute." + key;
        if (I18n.exists(translationKey)) {
            return Component.translatable(translationKey);
        }
        return Component.literal(key);
    }

    /**
     * Returns null for keys with no registered definition. Every caller handles that case.
     */
    private TemplateAttributeDefinition definitionFor(String key) {
        return TemplateAttributes.getDefinition(key);
    }

    private TemplateAttributeType typeOf(String key) {
        TemplateAttributeDefinition definition = definitionFor(key);
        return definition == null ? null : definition.getType();
    }

    /**
     * Only non-empty string elements of the building tags array are kept. A missing key or a
     * non-array value gives an empty list.
     */
    private List<String> getCurrentBuildingTags() {
        List<String> tags = new ArrayList<>();
        JsonElement element = customAttributes.get(BUILDING_TAGS_KEY);
        if (element != null && element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> {
                if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                    String value = item.getAsString();
                    if (!value.isEmpty()) {
                        tags.add(value);
                    }
                }
            });
        }
        return tags;
    }

    /**
     * Accepts both stored shapes: an array of id strings for the two biome lists, and an object
     * keyed by id for proportions. Entries that do not parse as a ResourceLocation are skipped.
     */
    private List<ResourceLocation> getCurrentBiomeList(String key) {
        List<ResourceLocation> biomes = new ArrayList<>();
        JsonElement element = customAttributes.get(key);
        if (element != null && element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> {
                if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                    ResourceLocation id = ResourceLocation.tryParse(item.getAsString());
                    if (id != null) {
                        biomes.add(id);
                    }
                }
            });
        } else if (element != null && element.isJsonObject()) {
            element.getAsJsonObject().keySet().forEach(idText -> {
                ResourceLocation id = ResourceLocation.tryParse(idText);
                if (id != null) {
                    biomes.add(id);
                }
            });
        }
        return biomes;
    }

    /**
     * True when any currently selected building tag lists this key. Such attributes cannot be
     * removed one by one. The tag editor removes them when their last tag goes.
     */
    private boolean isTagBoundAttribute(String key) {
        if (key == null) {
            return false;
        }
        for (String tagId : getCurrentBuildingTags()) {
            if (TemplateTags.getAttributeKeys(tagId).contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows "-" for a missing type. Otherwise it uses the translation
     * "template_attribute_type.<name>" or falls back to the lower-cased enum name.
     */
    private Component getTypeDisplayName(TemplateAttributeType type) {
        if (type == null) {
            return Component.literal("-");
        }
        String key = "template_attribute_type." + type.name().toLowerCase(Locale.ROOT);
        if (I18n.exists(key)) {
            return Component.translatable(key);
        }
        return Component.literal(type.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Metadata returned via callback when creating a new template.
     */
    public record TemplatePropertiesData(
            boolean enableGeneration,
            int generationWeight,
            int connectionLayerDepth,
            int minGenerationHeight,
            int maxGenerationHeight,
            boolean generateOnSurface,
            Map<String, JsonElement> customAttributes
    ) {
    }

    /**
     * Callback notified when a new template was configured.
     */
    public interface PropertiesCallback {
        /**
         * Called once from saveProperties with a deep copy of the attributes, just before this
         * screen switches back to its parent.
         */
        void onPropertiesSet(TemplatePropertiesData data);
    }

    /**
     * Common contract for list rows. getValue returns a copy, applyValue may throw
     * IllegalArgumentException with a message for the user, and the defaults describe an ordinary,
     * non-removable row.
     */
    private abstract class BasePropertyModel {
        abstract String key();

        abstract Component displayName();

        abstract JsonElement getValue();

        abstract void applyValue(JsonElement value) throws IllegalArgumentException;

        boolean isCategoryHeader() {
            return false;
        }

        boolean isRemovable() {
            return false;
        }

        void remove() {
        }
    }

    /**
     * Section header row. It carries the number of rows that passed the filter when the list was
     * built, and it has no value or editing behaviour.
     */
    private class CategoryHeaderModel extends BasePropertyModel {
        private final AttributeCategory category;
        private final int propertyCount;

        private CategoryHeaderModel(AttributeCategory category, int propertyCount) {
            this.category = category;
            this.propertyCount = propertyCount;
        }

        @Override
        String key() {
            // Header keys are section ids, so categoryFor is never asked about them: headers are
            // created after grouping.
            return category.id;
        }

        @Override
        Component displayName() {
            return category.displayName();
        }

        @Override
        JsonElement getValue() {
            return JsonNull.INSTANCE;
        }

        @Override
        void applyValue(JsonElement value) {
        }

        @Override
        boolean isCategoryHeader() {
            return true;
        }
    }

    /**
     * Row for a fixed property. All reading and writing goes through the supplied closures, which
     * act on the outer screen's fields.
     */
    private class BuiltInPropertyModel extends BasePropertyModel {
        private final String key;
        private final Component label;
        private final Supplier<JsonElement> getter;
        private final Consumer<JsonElement> applier;

        private BuiltInPropertyModel(String key,
                                     Component label,
                                     Supplier<JsonElement> getter,
                                     Consumer<JsonElement> applier) {
            this.key = key;
            this.label = label;
            this.getter = getter;
            this.applier = applier;
        }

        @Override
        String key() {
            return key;
        }

        @Override
        Component displayName() {
            return label;
        }

        @Override
        JsonElement getValue() {
            // Cloned so a dialog editing the returned element cannot change live state.
            return cloneJson(getter.get());
        }

        @Override
        void applyValue(JsonElement value) throws IllegalArgumentException {
            applier.accept(value);
        }

    }

    /**
     * Row for a map entry, identified only by its key. Its value, label and removability are all
     * looked up fresh on each call.
     */
    private class CustomPropertyModel extends BasePropertyModel {
        private final String key;

        private CustomPropertyModel(String key) {
            this.key = key;
        }

        @Override
        String key() {
            return key;
        }

        @Override
        Component displayName() {
            return resolveCustomLabel(key);
        }

        @Override
        JsonElement getValue() {
            return cloneJson(customAttributes.get(key));
        }

        @Override
        void applyValue(JsonElement value) {
            // The value passes through TemplateAttributes.normaliseValue before it is stored. If
            // that throws IllegalArgumentException, the edit dialog shows the message and the map
            // keeps its old value.
            customAttributes.put(key, TemplateAttributes.normaliseValue(key, value));
        }

        @Override
        boolean isRemovable() {
            // Required keys and keys owned by a selected building tag stay. Because tags can
            // change, this is worked out on every call rather than once.
            return !isRequiredCustomKey(key) && !isTagBoundAttribute(key);
        }

        @Override
        void remove() {
            // Checks again so a stale button press cannot delete a protected key.
            if (isRemovable()) {
                customAttributes.remove(key);
            }
        }
    }

    /**
     * One list row. Header rows have no buttons and an empty widget list. Property rows own an
     * edit button and a remove button, which are placed during render and get their clicks through
     * mouseClicked.
     */
    private class PropertyEntry extends ContainerObjectSelectionList.Entry<PropertyEntry> {
        private final BasePropertyModel model;
        private final List<AbstractWidget> widgets = new ArrayList<>();
        private final Button editButton;
        private final Button removeButton;

        private PropertyEntry(BasePropertyModel model) {
            this.model = model;
            if (model.isCategoryHeader()) {
                this.editButton = null;
                this.removeButton = null;
                return;
            }

            this.editButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.edit"),
                    btn -> openEditScreen(model)
            ).size(58, 20).build();
            this.widgets.add(editButton);

            this.removeButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.remove"),
                    btn -> {
                        // Removing changes the key set, so the full refresh runs to rebuild the
                        // models and drop the row.
                        model.remove();
                        onCustomAttributesChanged();
                    }
            ).size(58, 20).build();
            this.widgets.add(removeButton);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return widgets;
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return widgets;
        }

        /**
         * Headers draw a "v " or "> " marker, which shows expanded whenever a search is active,
         * plus the row count. Property rows draw the label, the value as compact JSON cut to fit,
         * and the raw key. The buttons are moved every frame because row positions change with
         * scrolling.
         */
        @Override
        public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            if (model instanceof CategoryHeaderModel header) {
                graphics.fill(left, top, left + width, top + height, hovered ? 0xFF4A4A4A : 0xFF383838);
                boolean expanded = !searchText.isEmpty() || expandedCategories.contains(header.category);
                Component label = Component.literal(expanded ? "v " : "> ")
                        .append(header.displayName())
                        .append(Component.literal(" (" + header.propertyCount + ")").withStyle(ChatFormatting.GRAY));
                graphics.drawString(font, label, left + 6, top + 9, 0xFFFFFFFF);
                return;
            }

            // 136 pixels are kept for the two 58-pixel buttons, which sit 132 and 66 pixels from
            // the right edge of the row.
            int valueAreaWidth = width - 136;
            graphics.fill(left, top, left + width, top + height, hovered ? 0xFF2F2F2F : 0xFF252525);
            Component label = model.displayName();
            graphics.drawString(font, label, left + 6, top + 1, 0xFFFFFF);

            Component keyComponent = Component.literal(model.key()).withStyle(ChatFormatting.DARK_GRAY);
            graphics.drawString(font, keyComponent, left + 6, top + 17, 0xFFAAAAAA);

            String valueString = GSON.toJson(model.getValue());
            String trimmedValue = font.plainSubstrByWidth(valueString, valueAreaWidth);
            graphics.drawString(font, trimmedValue, left + 6, top + 10, 0xFF9ECFFF);

            int buttonY = top + 3;
            boolean editable = !readOnlyTemplate;
            editButton.active = editable;
            removeButton.active = editable;
            editButton.setPosition(left + width - 132, buttonY);
            editButton.render(graphics, mouseX, mouseY, partialTick);
            // The remove button is hidden on required and tag-bound rows. The edit button always
            // shows, but it is inactive on read-only templates.
            boolean removable = model.isRemovable();
            removeButton.visible = removable;
            if (removable) {
                removeButton.setPosition(left + width - 66, buttonY);
                removeButton.render(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // A left click anywhere on a header toggles its section. Other rows pass the click to
            // their buttons, and a hidden or inactive button ignores it.
            if (button == 0 && model instanceof CategoryHeaderModel header) {
                toggleCategory(header.category);
                return true;
            }
            for (AbstractWidget widget : widgets) {
                if (widget.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Scrolling list of PropertyEntry rows. The height passed to the superclass is bottom minus
     * top. The scrollbar sits 6 pixels inside the right edge, and rows are 8 pixels narrower than
     * the list.
     */
    private static class AttributeListWidget extends ContainerObjectSelectionList<PropertyEntry> {
        AttributeListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        void setLeftPos(int leftPos) {
            setX(leftPos);
        }

        @Override
        protected int getScrollbarPosition() {
            return getX() + width - 6;
        }

        @Override
        public int getRowWidth() {
            return width - 8;
        }

        void setEntries(List<PropertyEntry> entries) {
            replaceEntries(entries);
        }
    }

    /**
     * Dialog for adding a new custom attribute to the parent's map. It returns to the parent on
     * success or cancel, and the parent's init then rebuilds its list.
     */
    private class AddAttributeScreen extends Screen {
        private final TemplatePropertiesScreen parent;
        private EditBox keyBox;
        private EditBox valueBox;
        private Component localError;

        protected AddAttributeScreen(TemplatePropertiesScreen parent) {
            super(Component.translatable("gui.hundred_years_war.template_properties.add_attribute"));
            this.parent = parent;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        protected void init() {
            int dialogWidth = 300;
            int dialogHeight = 160;
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;

            // Keys are limited to 64 characters and values to 512.
            keyBox = new EditBox(font, left + 16, top + 42, dialogWidth - 32, 18, Component.empty());
            keyBox.setMaxLength(64);
            addRenderableWidget(keyBox);

            valueBox = new EditBox(font, left + 16, top + 91, dialogWidth - 32, 18, Component.empty());
            valueBox.setMaxLength(512);
            // Starts with a quoted empty string, so submitting without changing the value stores
            // an empty JSON string.
            valueBox.setValue("\"\"");
            addRenderableWidget(valueBox);

            Button createButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.create"),
                    btn -> attemptCreate()
            ).pos(left + dialogWidth - 128, top + dialogHeight - 28).size(56, 20).build();
            addRenderableWidget(createButton);

            Button cancelButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.cancel"),
                    btn -> onClose()
            ).pos(left + dialogWidth - 64, top + dialogHeight - 28).size(48, 20).build();
            addRenderableWidget(cancelButton);
        }

        /**
         * The key is trimmed, lower-cased and has spaces turned into underscores before
         * TemplateAttributes.normaliseKey runs, so "Road Width" enters normaliseKey as road_width.
         * The result must contain only a-z, 0-9, underscore, dot, colon or hyphen. It is then
         * rejected if it is a removed attribute, a built-in key or an existing key. On any error
         * the dialog stays open with a red message.
         */
        private void attemptCreate() {
            String rawKey = keyBox.getValue();
            if (rawKey == null || rawKey.isBlank()) {
                localError = Component.translatable("gui.hundred_years_war.template_properties.error.empty_key")
                        .withStyle(ChatFormatting.RED);
                return;
            }

            String normalisedKey = TemplateAttributes.normaliseKey(rawKey.trim().toLowerCase(Locale.ROOT).replace(' ', '_'));
            if (!normalisedKey.matches("[a-z0-9_.:\\-]+")) {
                localError = Component.translatable("gui.hundred_years_war.template_properties.error.invalid_key", normalisedKey)
                        .withStyle(ChatFormatting.RED);
                return;
            }

            if (TemplateAttributes.isRemovedAttribute(normalisedKey)) {
                localError = Component.translatable("gui.hundred_years_war.template_properties.error.invalid_key", normalisedKey)
                        .withStyle(ChatFormatting.RED);
                return;
            }

            if (parent.isBuiltInKey(normalisedKey)) {
                localError = Component.translatable("gui.hundred_years_war.template_properties.error.duplicate_key", normalisedKey)
                        .withStyle(ChatFormatting.RED);
                return;
            }

            if (parent.customAttributes.containsKey(normalisedKey)) {
                localError = Component.translatable("gui.hundred_years_war.template_properties.error.duplicate_key", normalisedKey)
                        .withStyle(ChatFormatting.RED);
                return;
            }

            // The value is parsed leniently, normalised for its key and stored, then the parent
            // refreshes. A normalisation error leaves the map unchanged and shows the message.
            try {
                JsonElement parsed = parseFlexibleJson(valueBox.getValue());
                parent.customAttributes.put(normalisedKey, TemplateAttributes.normaliseValue(normalisedKey, parsed));
                parent.onCustomAttributesChanged();
                onClose();
            } catch (IllegalArgumentException e) {
                localError = Component.literal(e.getMessage()).withStyle(ChatFormatting.RED);
            }
        }

        @Override
        public void onClose() {
            this.minecraft.setScreen(parent);
        }

        /**
         * Both text boxes get first chance at each key. Enter and keypad Enter submit when neither
         * box uses the key.
         */
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (keyBox != null && keyBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            if (valueBox != null && valueBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                attemptCreate();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean charTyped(char chr, int modifiers) {
            if (keyBox != null && keyBox.charTyped(chr, modifiers)) {
                return true;
            }
            if (valueBox != null && valueBox.charTyped(chr, modifiers)) {
                return true;
            }
            return super.charTyped(chr, modifiers);
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            int dialogWidth = 300;
            int dialogHeight = 160;
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;
            graphics.fill(left - 4, top - 4, left + dialogWidth + 4, top + dialogHeight + 4, 0xFF000000);
            graphics.fill(left, top, left + dialogWidth, top + dialogHeight, 0xFF222222);
            graphics.drawCenteredString(font, Component.translatable("gui.hundred_years_war.template_properties.add_attribute"), width / 2, top + 8, 0xFFFFFF);
            graphics.drawString(font, Component.translatable("gui.hundred_years_war.template_properties.attribute_key"), left + 16, top + 28, 0xFFBBBBBB);
            graphics.drawString(font, Component.translatable("gui.hundred_years_war.template_properties.attribute_value"), left + 16, top + 78, 0xFFBBBBBB);
            if (localError != null) {
                graphics.drawString(font, localError, left + 16, top + dialogHeight - 46, 0xFFFF5555);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Generic value editor for both built-in and custom rows. It shows the key, the type when a
     * definition exists, and one text box. Changes go through the row model's applyValue, so the
     * built-in checks and the custom normalisation both apply.
     */
    private class AttributeEditScreen extends Screen {
        private final TemplatePropertiesScreen parent;
        private final BasePropertyModel model;
        private final TemplateAttributeDefinition definition;
        private EditBox valueBox;
        private Component localError;

        protected AttributeEditScreen(TemplatePropertiesScreen parent, BasePropertyModel model, TemplateAttributeDefinition definition) {
            super(Component.translatable("gui.hundred_years_war.template_properties.edit_attribute"));
            this.parent = parent;
            this.model = model;
            this.definition = definition;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        protected void init() {
            int dialogWidth = 260;
            int dialogHeight = 150;
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;

            valueBox = new EditBox(font, left + 16, top + 95, dialogWidth - 32, 18, Component.empty());
            // The id box uses the same 64-character limit as new keys. Other values allow 512.
            valueBox.setMaxLength("template_id".equals(model.key()) ? 64 : 512);
            JsonElement currentValue = model.getValue();
            // In plain-string mode a string value is shown without quotes. Otherwise the value is
            // shown as JSON, so a string appears in quotes and an object as its JSON text.
            if (usesPlainStringInput()
                    && currentValue != null
                    && currentValue.isJsonPrimitive()
                    && currentValue.getAsJsonPrimitive().isString()) {
                valueBox.setValue(currentValue.getAsString());
            } else {
                valueBox.setValue(GSON.toJson(currentValue));
            }
            addRenderableWidget(valueBox);

            Button saveButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.save"),
                    btn -> attemptSave()
            ).pos(left + dialogWidth - 116, top + dialogHeight - 28).size(48, 20).build();
            addRenderableWidget(saveButton);

            Button cancelButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.cancel"),
                    btn -> onClose()
            ).pos(left + dialogWidth - 60, top + dialogHeight - 28).size(48, 20).build();
            addRenderableWidget(cancelButton);
        }

        /**
         * In plain-string mode the text is stored as typed, with no JSON parsing, so quotes become
         * part of the value. Other rows parse leniently. Validation errors keep the dialog open
         * with the message.
         */
        private void attemptSave() {
            try {
                JsonElement parsed;
                if (usesPlainStringInput()) {
                    parsed = new JsonPrimitive(valueBox.getValue());
                } else {
                    parsed = parseFlexibleJson(valueBox.getValue());
                }
                model.applyValue(parsed);
                parent.onCustomAttributesChanged();
                onClose();
            } catch (IllegalArgumentException e) {
                localError = Component.literal(e.getMessage()).withStyle(ChatFormatting.RED);
            }
        }

        /**
         * Plain text is used for the id and name rows and for any attribute whose definition has
         * the STRING type.
         */
        private boolean usesPlainStringInput() {
            return "template_id".equals(model.key())
                    || "template_name".equals(model.key())
                    || (definition != null && definition.getType() == TemplateAttributeType.STRING);
        }

        @Override
        public void onClose() {
            this.minecraft.setScreen(parent);
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (valueBox != null && valueBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                attemptSave();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean charTyped(char chr, int modifiers) {
            if (valueBox != null && valueBox.charTyped(chr, modifiers)) {
                return true;
            }
            return super.charTyped(chr, modifiers);
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            int dialogWidth = 260;
            int dialogHeight = 140;
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;
            graphics.fill(left - 4, top - 4, left + dialogWidth + 4, top + dialogHeight + 4, 0xFF000000);
            graphics.fill(left, top, left + dialogWidth, top + dialogHeight, 0xFF202020);
            graphics.drawCenteredString(font, Component.translatable("gui.hundred_years_war.template_properties.edit_attribute"), width / 2, top + 8, 0xFFFFFF);
            graphics.drawString(font, Component.translatable("gui.hundred_years_war.template_properties.attribute_key"), left + 16, top + 32, 0xFFBBBBBB);
            graphics.drawString(font, Component.literal(model.key()), left + 16, top + 44, 0xFFFFFF);
            if (definition != null) {
                Component typeLabel = Component.translatable(
                        "gui.hundred_years_war.template_properties.attribute_type",
                        getTypeDisplayName(definition.getType()).copy().withStyle(ChatFormatting.AQUA)
                );
                graphics.drawString(font, typeLabel, left + 16, top + 58, 0xFFA0A0A0);
            }
            graphics.drawString(font, Component.translatable("gui.hundred_years_war.template_properties.attribute_value"), left + 16, top + 72, 0xFFBBBBBB);
            if (localError != null) {
                graphics.drawString(font, localError, left + 16, top + dialogHeight - 46, 0xFFFF5555);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Editor for the building tags list. It keeps a working copy, compared at save time against
     * the snapshot taken when it opened, so attributes of added tags can be filled in and
     * attributes of removed tags dropped. It offers a list mode, with search, suggestions and a
     * selected list, and a raw mode that edits the tags as a JSON array.
     */
    private class TagEditorScreen extends Screen {
        private final TemplatePropertiesScreen parent;
        private final String attributeKey;
        private final List<String> initialTags;
        private final List<String> workingTags = new ArrayList<>();
        private String searchText = "";
        private boolean rawMode;
        /**
         * Raw text kept between init calls, so a resize does not lose unsaved raw edits.
         */
        private String rawDraft = "";
        private EditBox inputBox;
        private EditBox rawInputBox;
        private TagSuggestionList suggestionList;
        private ActiveTagList activeTagList;
        private Component feedback;
        private int feedbackColor = 0xFFB0B0B0;
        private Component rawFeedback;
        private int rawFeedbackColor = 0xFFB0B0B0;

        protected TagEditorScreen(TemplatePropertiesScreen parent, String attributeKey) {
            super(Component.translatable("gui.hundred_years_war.template_properties.edit_tags"));
            this.parent = parent;
            this.attributeKey = attributeKey;
            // Snapshot of the tags when the dialog opened. applyChanges compares the final list
            // against it.
            this.initialTags = List.copyOf(parent.getCurrentBuildingTags());
            this.workingTags.addAll(initialTags);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        protected void init() {
            int dialogWidth = 360;
            // List mode is 30 pixels taller to fit the two side-by-side lists.
            int dialogHeight = rawMode ? 210 : 240;
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;

            // Widget references are cleared first because init runs again on every mode switch,
            // and the refresh methods skip lists that are null.
            inputBox = null;
            rawInputBox = null;
            suggestionList = null;
            activeTagList = null;

            Button modeButton = Button.builder(
                    getModeButtonLabel(),
                    btn -> toggleRawMode()
            ).pos(left + dialogWidth - 98, top + 32).size(82, 20).build();
            addRenderableWidget(modeButton);

            if (!rawMode) {
                inputBox = new EditBox(
                        font,
                        left + 16,
                        top + 34,
                        dialogWidth - 134,
                        18,
                        Component.translatable("gui.hundred_years_war.template_properties.tag_input_hint")
                );
                inputBox.setHint(Component.translatable("gui.hundred_years_war.template_properties.tag_input_hint"));
                inputBox.setValue(searchText);
                inputBox.setResponder(text -> {
                    searchText = text == null ? "" : text;
                    refreshSuggestions();
                    refreshActiveList();
                });
                addRenderableWidget(inputBox);

                // The two lists each take half the dialog less 20 pixels, 160 wide for a 360-pixel
                // dialog. Both are 120 tall with 28-pixel rows, available tags on the left and
                // selected tags on the right.
                suggestionList = new TagSuggestionList(this.minecraft, dialogWidth / 2 - 20, 120, top + 70, top + 70 + 120, 28);
                suggestionList.setLeftPos(left + 16);
                addRenderableWidget(suggestionList);

                activeTagList = new ActiveTagList(this.minecraft, dialogWidth / 2 - 20, 120, top + 70, top + 70 + 120, 28);
                activeTagList.setLeftPos(left + dialogWidth / 2 + 4);
                addRenderableWidget(activeTagList);
            } else {
                // The draft is seeded from the working tags only when empty, so typed but
                // uncommitted raw text survives a resize.
                if (rawDraft.isEmpty()) {
                    rawDraft = serialiseWorkingTags();
                }
                rawInputBox = new EditBox(font, left + 16, top + 78, dialogWidth - 32, 18, Component.empty());
                rawInputBox.setMaxLength(4096);
                rawInputBox.setValue(rawDraft);
                rawInputBox.setResponder(text -> rawDraft = text == null ? "" : text);
                addRenderableWidget(rawInputBox);
            }

            Button saveButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.save"),
                    btn -> applyChanges()
            ).pos(left + dialogWidth - 120, top + dialogHeight - 28).size(52, 20).build();
            addRenderableWidget(saveButton);

            Button cancelButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.cancel"),
                    btn -> onClose()
            ).pos(left + dialogWidth - 64, top + dialogHeight - 28).size(52, 20).build();
            addRenderableWidget(cancelButton);

            refreshSuggestions();
            refreshActiveList();
        }

        @Override
        public void tick() {
            if (rawMode) {
                if (rawInputBox != null) {
                }
            } else if (inputBox != null) {
            }
        }

        /**
         * Lists every known tag that matches the filter, including ones already selected, sorted
         * by translation key.
         */
        private void refreshSuggestions() {
            if (suggestionList == null) {
                return;
            }
            String filter = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
            List<TagSuggestionEntry> entries = new ArrayList<>();
            for (TemplateTagDefinition definition : TemplateTags.all()) {
                if (!matches(definition, filter)) {
                    continue;
                }
                entries.add(new TagSuggestionEntry(definition));
            }
            entries.sort(Comparator.comparing(entry -> entry.definition.getTranslationKey()));
            suggestionList.setEntries(entries);
        }

        /**
         * Shows selected tags in definition order. Ids with no known definition stay in
         * workingTags and are saved, but have no row here.
         */
        private void refreshActiveList() {
            if (activeTagList == null) {
                return;
            }
            String filter = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
            List<ActiveTagEntry> entries = new ArrayList<>();
            for (String id : orderTags(workingTags)) {
                TemplateTagDefinition definition = TemplateTags.get(id);
                if (definition == null || !matches(definition, filter)) {
                    continue;
                }
                entries.add(new ActiveTagEntry(definition));
            }
            activeTagList.setEntries(entries);
        }

        /**
         * Sorts by position in TemplateTags.all(). Unknown ids get Integer.MAX_VALUE and go last,
         * and List.sort is stable, so they keep their relative order. For example, with all() as
         * [a, b, c], the list [c, x, a] becomes [a, c, x].
         */
        private List<String> orderTags(List<String> source) {
            List<String> ordered = new ArrayList<>(source);
            ordered.sort(Comparator.comparingInt(this::definitionIndex));
            return ordered;
        }

        /**
         * Linear scan each time it is called, so sorting n tags walks the definition list about n
         * log n times.
         */
        private int definitionIndex(String tagId) {
            int index = 0;
            for (TemplateTagDefinition definition : TemplateTags.all()) {
                if (definition.getId().equals(tagId)) {
                    return index;
                }
                index++;
            }
            return Integer.MAX_VALUE;
        }

        /**
         * Callers pass a filter that is already lower-cased. It matches the id or the translated
         * name by substring.
         */
        private boolean matches(TemplateTagDefinition definition, String filter) {
            if (filter == null || filter.isEmpty()) {
                return true;
            }
            String id = definition.getId();
            if (id.contains(filter)) {
                return true;
            }
            String translated = I18n.get(definition.getTranslationKey());
            return translated != null && translated.toLowerCase(Locale.ROOT).contains(filter);
        }

        /**
         * Enter in list mode adds the tag whose id or translated name equals the typed text.
         * Failing that, it adds the first suggestion shown. With no suggestion it reports an
         * unknown tag in red.
         */
        private void attemptQuickAdd() {
            if (inputBox == null) {
                return;
            }
            TemplateTagDefinition definition = resolveDefinition(inputBox.getValue());
            if (definition == null && suggestionList != null) {
                TagSuggestionEntry first = suggestionList.firstEntry();
                if (first != null) {
                    definition = first.definition;
                }
            }
            if (definition != null) {
                addTag(definition);
            } else {
                feedback = Component.translatable("gui.hundred_years_war.template_properties.tags.error.unknown");
                feedbackColor = 0xFFFF5555;
            }
        }

        /**
         * The typed text is first tried as an id after normalising, so "Large House" is looked up
         * as large_house. It is then compared case-insensitively with each tag's translated name.
         */
        private TemplateTagDefinition resolveDefinition(String raw) {
            if (raw == null) {
                return null;
            }
            String normalised = normaliseTagId(raw);
            TemplateTagDefinition definition = TemplateTags.get(normalised);
            if (definition != null) {
                return definition;
            }
            String cleaned = raw.trim().toLowerCase(Locale.ROOT);
            for (TemplateTagDefinition candidate : TemplateTags.all()) {
                String translated = I18n.get(candidate.getTranslationKey()).trim().toLowerCase(Locale.ROOT);
                if (translated.equals(cleaned)) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * A duplicate leaves the list unchanged with a yellow warning. A new tag is appended, both
         * lists refresh and a green message confirms it.
         */
        private void addTag(TemplateTagDefinition definition) {
            if (definition == null) {
                return;
            }
            String id = definition.getId();
            if (workingTags.contains(id)) {
                feedback = Component.translatable("gui.hundred_years_war.template_properties.tags.error.duplicate",
                        I18n.get(definition.getTranslationKey()));
                feedbackColor = 0xFFFFFF55;
                return;
            }
            workingTags.add(id);
            refreshActiveList();
            refreshSuggestions();
            feedback = Component.translatable("gui.hundred_years_war.template_properties.tags.feedback.added",
                    I18n.get(definition.getTranslationKey()));
            feedbackColor = 0xFF55FF55;
        }

        /**
         * Only refreshes and reports when the id was actually in the working list.
         */
        private void removeTag(TemplateTagDefinition definition) {
            if (definition == null) {
                return;
            }
            if (workingTags.remove(definition.getId())) {
                refreshActiveList();
                refreshSuggestions();
                feedback = Component.translatable("gui.hundred_years_war.template_properties.tags.feedback.removed",
                        I18n.get(definition.getTranslationKey()));
                feedbackColor = 0xFFFFFF55;
            }
        }

        /**
         * Raw mode must parse first. The ordered tags are stored, then attribute defaults for
         * newly added tags are inserted only where the key is missing, so existing values survive.
         * Keys of removed tags are deleted unless a tag that is still selected also lists them.
         * For example, removing A (keys x, y) while keeping B (key y) deletes x and keeps y.
         */
        private void applyChanges() {
            if (rawMode && !commitRawInput()) {
                return;
            }
            List<String> result = orderTags(workingTags);
            JsonArray array = new JsonArray();
            result.forEach(array::add);

            parent.customAttributes.put(attributeKey, TemplateAttributes.normaliseValue(attributeKey, array));

            Set<String> before = new LinkedHashSet<>(initialTags);
            Set<String> after = new LinkedHashSet<>(result);
            for (String tagId : after) {
                if (!before.contains(tagId)) {
                    Map<String, JsonElement> values = TemplateTags.createAttributeValues(tagId);
                    values.forEach((key, value) -> parent.customAttributes.putIfAbsent(key, TemplateAttributes.normaliseValue(key, value)));
                }
            }
            for (String tagId : before) {
                if (!after.contains(tagId)) {
                    TemplateTagDefinition definition = TemplateTags.get(tagId);
                    if (definition == null) {
                        continue;
                    }
                    Set<String> remainingAttributes = new LinkedHashSet<>();
                    for (String remaining : after) {
                        remainingAttributes.addAll(TemplateTags.getAttributeKeys(remaining));
                    }
                    for (String attributeKey : definition.getAttributeKeys()) {
                        if (!remainingAttributes.contains(attributeKey)) {
                            parent.customAttributes.remove(attributeKey);
                        }
                    }
                }
            }

            // The parent refresh runs after every map change above, so removed attributes lose
            // their rows and new defaults gain theirs.
            parent.onCustomAttributesChanged();
            onClose();
        }

        /**
         * Same rule as new attribute keys apart from normaliseKey: trimmed, lower-cased, spaces to
         * underscores.
         */
        private String normaliseTagId(String input) {
            if (input == null) {
                return "";
            }
            return input.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        }

        @Override
        public void onClose() {
            this.minecraft.setScreen(parent);
        }

        /**
         * In raw mode Enter commits the draft without closing, so feedback shows at once. In list
         * mode Enter runs quick add. Text boxes always get first chance at the key.
         */
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (rawMode) {
                if (rawInputBox != null && rawInputBox.keyPressed(keyCode, scanCode, modifiers)) {
                    return true;
                }
                if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                    commitRawInput();
                    return true;
                }
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            if (inputBox != null && inputBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                attemptQuickAdd();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean charTyped(char chr, int modifiers) {
            if (rawMode) {
                if (rawInputBox != null && rawInputBox.charTyped(chr, modifiers)) {
                    return true;
                }
                return super.charTyped(chr, modifiers);
            }
            if (inputBox != null && inputBox.charTyped(chr, modifiers)) {
                return true;
            }
            return super.charTyped(chr, modifiers);
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            int dialogWidth = 360;
            int dialogHeight = rawMode ? 210 : 240;
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;
            graphics.fill(left - 4, top - 4, left + dialogWidth + 4, top + dialogHeight + 4, 0xFF000000);
            graphics.fill(left, top, left + dialogWidth, top + dialogHeight, 0xFF202020);
            graphics.drawCenteredString(font, Component.translatable("gui.hundred_years_war.template_properties.edit_tags"), width / 2, top + 8, 0xFFFFFF);
            if (rawMode) {
                graphics.drawString(font, Component.translatable("gui.hundred_years_war.template_properties.raw_input_label"), left + 16, top + 60, 0xFFBBBBBB);
                if (rawFeedback != null) {
                    graphics.drawString(font, rawFeedback, left + 16, top + dialogHeight - 46, rawFeedbackColor);
                }
            } else {
                graphics.drawString(font, Component.translatable("gui.hundred_years_war.template_properties.tag_list_available"), left + 16, top + 57, 0xFFAAAAAA);
                graphics.drawString(font, Component.translatable("gui.hundred_years_war.template_properties.tag_list_selected"), left + dialogWidth / 2 + 4, top + 57, 0xFFAAAAAA);
                if (feedback != null) {
                    graphics.drawString(font, feedback, left + 16, top + dialogHeight - 46, feedbackColor);
                }
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }

        private Component getModeButtonLabel() {
            return Component.translatable(rawMode
                    ? "gui.hundred_years_war.template_properties.input_mode.list"
                    : "gui.hundred_years_war.template_properties.input_mode.raw");
        }

        /**
         * Leaving raw mode requires a valid draft, otherwise the toggle is cancelled and the error
         * stays shown. Entering raw mode rebuilds the draft from the working tags. The init call
         * clears and rebuilds all widgets for the new mode.
         */
        private void toggleRawMode() {
            if (rawMode && !commitRawInput()) {
                return;
            }
            rawMode = !rawMode;
            if (rawMode) {
                rawFeedback = null;
                rawDraft = serialiseWorkingTags();
            }
            if (this.minecraft != null) {
                init(this.minecraft, this.width, this.height);
            }
        }

        private String serialiseWorkingTags() {
            JsonArray array = new JsonArray();
            orderTags(workingTags).forEach(array::add);
            return GSON.toJson(array);
        }

        /**
         * Returns true in list mode, where there is no raw box. Blank text counts as an empty
         * array. Every element must be a string. Ids are normalised, and empty or repeated ones
         * are dropped, so ["House", "house", ""] becomes [house]. Unknown ids are kept. The draft
         * is then rewritten in compact JSON from the parsed input.
         */
        private boolean commitRawInput() {
            if (rawInputBox == null) {
                return true;
            }
            String value = rawInputBox.getValue();
            if (value == null || value.isBlank()) {
                value = "[]";
            }
            JsonElement parsed = parseFlexibleJson(value);
            if (parsed == null || !parsed.isJsonArray()) {
                rawFeedback = Component.translatable("gui.hundred_years_war.template_properties.raw_input_error_format");
                rawFeedbackColor = 0xFFFF5555;
                return false;
            }
            List<String> updated = new ArrayList<>();
            for (JsonElement element : parsed.getAsJsonArray()) {
                if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    rawFeedback = Component.translatable("gui.hundred_years_war.template_properties.raw_input_error_entry");
                    rawFeedbackColor = 0xFFFF5555;
                    return false;
                }
                String normalised = normaliseTagId(element.getAsString());
                if (!normalised.isEmpty() && !updated.contains(normalised)) {
                    updated.add(normalised);
                }
            }
            workingTags.clear();
            workingTags.addAll(updated);
            rawDraft = GSON.toJson(parsed);
            rawFeedback = Component.translatable("gui.hundred_years_war.template_properties.raw_input_applied");
            rawFeedbackColor = 0xFF55FF55;
            refreshActiveList();
            refreshSuggestions();
            return true;
        }

        /**
         * Left-hand list. firstEntry supplies the quick-add fallback, so its order matches the
         * sorting in refreshSuggestions.
         */
        private class TagSuggestionList extends ContainerObjectSelectionList<TagSuggestionEntry> {
            TagSuggestionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
                super(minecraft, width, bottom - top, top, itemHeight);
            }

            void setLeftPos(int leftPos) {
                setX(leftPos);
            }

            @Override
            protected int getScrollbarPosition() {
                return getX() + width - 6;
            }

            @Override
            public int getRowWidth() {
                return width - 8;
            }

            void setEntries(List<TagSuggestionEntry> entries) {
                replaceEntries(entries);
            }

            TagSuggestionEntry firstEntry() {
                List<TagSuggestionEntry> children = children();
                return children.isEmpty() ? null : children.get(0);
            }
        }

        /**
         * Row for an available tag. It reports no children and handles clicks itself, using the
         * bounds it recorded on its last render. A left click adds the tag.
         */
        private class TagSuggestionEntry extends ContainerObjectSelectionList.Entry<TagSuggestionEntry> {
            private final TemplateTagDefinition definition;
            private int lastLeft;
            private int lastTop;
            private int lastRight;
            private int lastBottom;

            private TagSuggestionEntry(TemplateTagDefinition definition) {
                this.definition = definition;
            }

            @Override
            public List<? extends GuiEventListener> children() {
                return List.of();
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return List.of();
            }

            @Override
            public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                lastLeft = left;
                lastTop = top;
                lastRight = left + width;
                lastBottom = top + height;
                graphics.fill(left, top, left + width, top + height, hovered ? 0xFF2F3C2F : 0xFF1E281E);
                Component displayName = Component.translatable(definition.getTranslationKey());
                Component idComponent = Component.literal(definition.getId()).withStyle(ChatFormatting.DARK_GRAY);
                int textLeft = left + 6;
                int textRight = left + width - 6;
                // Long names and ids scroll inside the row instead of overflowing into the
                // neighbouring list.
                ScrollingTextRenderer.render(graphics, font, displayName, textLeft, top + 2, textRight, top + 2 + font.lineHeight, 0xFFFFFF);
                ScrollingTextRenderer.render(graphics, font, idComponent, textLeft, top + 12, textRight, top + 12 + font.lineHeight, 0xFFB0B0B0);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                if (button != 0) {
                    return false;
                }
                // Hit test uses the position from the last frame, which is the one the user
                // clicked on.
                if (mouseX >= lastLeft && mouseX <= lastRight && mouseY >= lastTop && mouseY <= lastBottom) {
                    addTag(definition);
                    return true;
                }
                return false;
            }
        }

        /**
         * Right-hand list holding the selected tags.
         */
        private class ActiveTagList extends ContainerObjectSelectionList<ActiveTagEntry> {
            ActiveTagList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
                super(minecraft, width, bottom - top, top, itemHeight);
            }

            void setLeftPos(int leftPos) {
                setX(leftPos);
            }

            @Override
            protected int getScrollbarPosition() {
                return getX() + width - 6;
            }

            @Override
            public int getRowWidth() {
                return width - 8;
            }

            void setEntries(List<ActiveTagEntry> entries) {
                replaceEntries(entries);
            }
        }

            /**
             * Row for a selected tag. It uses the same bounds-based hit test as the suggestion
             * row, but a left click removes the tag.
             */
            private class ActiveTagEntry extends ContainerObjectSelectionList.Entry<ActiveTagEntry> {
            private final TemplateTagDefinition definition;
            private int lastLeft;
            private int lastTop;
            private int lastRight;
            private int lastBottom;

            private ActiveTagEntry(TemplateTagDefinition definition) {
                this.definition = definition;
            }

            @Override
            public List<? extends GuiEventListener> children() {
                return List.of();
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return List.of();
            }

            @Override
            public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                lastLeft = left;
                lastTop = top;
                lastRight = left + width;
                lastBottom = top + height;
                graphics.fill(left, top, left + width, top + height, hovered ? 0xFF432626 : 0xFF2F2020);
                Component displayName = Component.translatable(definition.getTranslationKey());
                Component idComponent = Component.literal(definition.getId()).withStyle(ChatFormatting.DARK_GRAY);
                int textLeft = left + 6;
                int textRight = left + width - 6;
                ScrollingTextRenderer.render(graphics, font, displayName, textLeft, top + 2, textRight, top + 2 + font.lineHeight, 0xFFFFFF);
                ScrollingTextRenderer.render(graphics, font, idComponent, textLeft, top + 12, textRight, top + 12 + font.lineHeight, 0xFFB0B0B0);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                if (button != 0) {
                    return false;
                }
                if (mouseX >= lastLeft && mouseX <= lastRight && mouseY >= lastTop && mouseY <= lastBottom) {
                    removeTag(definition);
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Editor for biome_blacklist and biome_whitelist, stored as arrays of ids, or for
     * biome_proportions, stored as an object mapping ids to shares. It works on copies until Save,
     * offers list and raw modes, and opens BiomePickerScreen to add biomes. Translation keys are
     * built from the attribute key.
     */
    private class BiomeListScreen extends Screen {
        private final TemplatePropertiesScreen parent;
        private final String attributeKey;
        private final String translationPrefix;
        private final boolean proportionMode;
        private final List<ResourceLocation> initialBiomes;
        private final List<ResourceLocation> workingBiomes = new ArrayList<>();
        private final Map<ResourceLocation, Double> workingProportions = new LinkedHashMap<>();
        private final List<BiomeDescriptor> descriptors;
        /**
         * Display names are cached per id so filtering and rendering do not rebuild components
         * every frame.
         */
        private final Map<ResourceLocation, Component> nameCache = new HashMap<>();

        private String filterText = "";
        private boolean rawMode;
        private String rawDraft = "";
        private EditBox filterBox;
        private EditBox rawInputBox;
        private SelectedBiomeList selectedList;
        private Button pickerButton;
        private Component feedback;
        private int feedbackColor = 0xFFB0B0B0;
        private Component rawFeedback;
        private int rawFeedbackColor = 0xFFB0B0B0;

        protected BiomeListScreen(TemplatePropertiesScreen parent, String attributeKey) {
            super(Component.translatable("gui.hundred_years_war.template_properties." + attributeKey + ".title"));
            this.parent = parent;
            this.attributeKey = attributeKey;
            this.translationPrefix = "gui.hundred_years_war.template_properties." + attributeKey;
            this.proportionMode = "biome_proportions".equals(attributeKey);
            this.initialBiomes = List.copyOf(parent.getCurrentBiomeList(attributeKey));
            this.workingBiomes.addAll(initialBiomes);
            // Stored shares are read only when numeric and are clamped to 0.01 to 0.99. Biomes in
            // the list without a usable share fall back to 0.05 wherever shares are read.
            if (proportionMode) {
                JsonElement stored = parent.customAttributes.get(attributeKey);
                if (stored != null && stored.isJsonObject()) {
                    stored.getAsJsonObject().entrySet().forEach(entry -> {
                        ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                        if (id != null && entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                            workingProportions.put(id, Mth.clamp(entry.getValue().getAsDouble(), 0.01D, 0.99D));
                        }
                    });
                }
            }
            // Built once from the biome registry, sorted by display name. The picker reuses the
            // same list.
            this.descriptors = loadDescriptors();
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        protected void init() {
            int dialogWidth = 360;
            // 250 pixels in list mode and 210 in raw mode, shared with render through
            // dialogHeight().
            int dialogHeight = dialogHeight();
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;

            filterBox = null;
            rawInputBox = null;
            selectedList = null;
            pickerButton = null;

            Button modeButton = Button.builder(
                    getModeButtonLabel(),
                    btn -> toggleRawMode()
            ).pos(left + dialogWidth - 98, top + 32).size(82, 20).build();
            addRenderableWidget(modeButton);

            if (!rawMode) {
                int addButtonSize = 20;
                int modeButtonWidth = 82;
                // The filter box shrinks to leave room for the "+" button and the mode button: 360
                // - 32 - 20 - 82 - 8 = 218 pixels.
                int searchWidth = dialogWidth - 32 - addButtonSize - modeButtonWidth - 8;
                filterBox = new EditBox(font, left + 16, top + 34, searchWidth, 18, Component.translatable(translationPrefix + ".search_hint"));
                filterBox.setHint(Component.translatable(translationPrefix + ".search_hint"));
                filterBox.setValue(filterText);
                filterBox.setResponder(text -> {
                    filterText = text == null ? "" : text;
                    refreshSelectedList();
                });
                addRenderableWidget(filterBox);

                pickerButton = Button.builder(
                        Component.literal("+"),
                        btn -> openPicker()
                ).pos(left + 16 + searchWidth + 4, top + 33).size(addButtonSize, 20).build();
                // The "+" button is inactive once every registry biome is already selected.
                pickerButton.active = hasAvailableBiomes();
                addRenderableWidget(pickerButton);

                // With the 250-pixel list-mode dialog this gives 140 pixels, with 26-pixel rows.
                int listHeight = Math.max(120, dialogHeight - 110);
                selectedList = new SelectedBiomeList(this.minecraft, dialogWidth - 32, listHeight, top + 70, top + 70 + listHeight, 26);
                selectedList.setLeftPos(left + 16);
                addRenderableWidget(selectedList);
            } else {
                // As in the tag editor, the draft is seeded only when empty so uncommitted raw
                // text survives a resize.
                if (rawDraft.isEmpty()) {
                    rawDraft = serialiseWorkingBiomes();
                }
                rawInputBox = new EditBox(font, left + 16, top + 78, dialogWidth - 32, 18, Component.empty());
                rawInputBox.setMaxLength(4096);
                rawInputBox.setValue(rawDraft);
                rawInputBox.setResponder(text -> rawDraft = text == null ? "" : text);
                addRenderableWidget(rawInputBox);
            }

            Button saveButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.save"),
                    btn -> applyChanges()
            ).pos(left + dialogWidth - 120, top + dialogHeight - 28).size(52, 20).build();
            addRenderableWidget(saveButton);

            Button cancelButton = Button.builder(
                    Component.translatable("gui.hundred_years_war.common.cancel"),
                    btn -> onClose()
            ).pos(left + dialogWidth - 64, top + dialogHeight - 28).size(52, 20).build();
            addRenderableWidget(cancelButton);

            refreshSelectedList();
        }

        @Override
        public void tick() {
            if (rawMode) {
                if (rawInputBox != null) {
                }
            } else if (filterBox != null) {
            }
        }

        /**
         * Shows the working biomes in their current order, hiding those that do not match the
         * filter, and updates the "+" button, since the selection may have changed.
         */
        private void refreshSelectedList() {
            if (selectedList == null) {
                return;
            }
            String filter = filterText == null ? "" : filterText.trim().toLowerCase(Locale.ROOT);
            List<SelectedBiomeEntry> entries = new ArrayList<>();
            for (ResourceLocation id : workingBiomes) {
                if (!filter.isEmpty() && !matches(id, filter)) {
                    continue;
                }
                entries.add(new SelectedBiomeEntry(id));
            }
            selectedList.setEntries(entries);
            updatePickerAvailability();
        }

        private boolean matches(ResourceLocation id, String filter) {
            if (filter == null || filter.isEmpty()) {
                return true;
            }
            Component name = displayNameFor(id);
            return id.toString().toLowerCase(Locale.ROOT).contains(filter)
                    || name.getString().toLowerCase(Locale.ROOT).contains(filter);
        }

        /**
         * A duplicate id gives a yellow warning. A new biome is appended, and in proportion mode
         * it starts at 0.05 (5%). The total is not checked here, so several additions can push it
         * to 1 or more until Save or a share change reports it.
         */
        private void addBiome(ResourceLocation id) {
            if (id == null) {
                return;
            }
            if (workingBiomes.contains(id)) {
                feedback = Component.translatable(translationPrefix + ".duplicate", id.toString());
                feedbackColor = 0xFFFFFF55;
                return;
            }
            workingBiomes.add(id);
            if (proportionMode) {
                workingProportions.put(id, 0.05D);
            }
            refreshSelectedList();
            feedback = Component.translatable(translationPrefix + ".added", displayNameFor(id));
            feedbackColor = 0xFF55FF55;
        }

        /**
         * Removing a biome also drops its share, so it does not count toward the total any more.
         */
        private void removeBiome(ResourceLocation id) {
            if (id == null) {
                return;
            }
            if (workingBiomes.remove(id)) {
                workingProportions.remove(id);
                refreshSelectedList();
                feedback = Component.translatable(translationPrefix + ".removed", displayNameFor(id));
                feedbackColor = 0xFFFFFF55;
            }
        }

        /**
         * The picker's parent is this dialog, so confirming or cancelling comes back here and init
         * rebuilds the list.
         */
        private void openPicker() {
            if (descriptors.isEmpty() || !hasAvailableBiomes()) {
                return;
            }
            this.minecraft.setScreen(new BiomePickerScreen(this, descriptors));
        }

        /**
         * Raw mode must parse first. In proportion mode the shares must add up to less than 1: ten
         * biomes at 0.1 each reach 1.0 and are rejected. The result is stored as an object or an
         * array in selection order, normalised for the key, and the parent refreshes.
         */
        private void applyChanges() {
            if (rawMode && !commitRawInput()) {
                return;
            }
            JsonElement value;
            if (proportionMode) {
                if (totalProportion() >= 1.0D) {
                    feedback = Component.translatable(translationPrefix + ".total_error");
                    feedbackColor = 0xFFFF5555;
                    return;
                }
                JsonObject object = new JsonObject();
                workingBiomes.forEach(id -> object.addProperty(id.toString(), workingProportions.getOrDefault(id, 0.05D)));
                value = object;
            } else {
                JsonArray array = new JsonArray();
                workingBiomes.forEach(id -> array.add(id.toString()));
                value = array;
            }
            parent.customAttributes.put(attributeKey, TemplateAttributes.normaliseValue(attributeKey, value));
            parent.onCustomAttributesChanged();
            onClose();
        }

        /**
         * Uses the translation "biome.<namespace>.<path>" when it exists, for example
         * biome.minecraft.plains, otherwise the id text. Results are cached by id.
         */
        private Component displayNameFor(ResourceLocation id) {
            return nameCache.computeIfAbsent(id, key -> {
                String translationKey = "biome." + key.getNamespace() + "." + key.getPath();
                if (I18n.exists(translationKey)) {
                    return Component.translatable(translationKey);
                }
                return Component.literal(key.toString());
            });
        }

        private int dialogHeight() {
            return rawMode ? 210 : 250;
        }

        private void updatePickerAvailability() {
            if (pickerButton != null) {
                pickerButton.active = hasAvailableBiomes();
            }
        }

        /**
         * True while at least one registry biome is not yet in the working list.
         */
        private boolean hasAvailableBiomes() {
            for (BiomeDescriptor descriptor : descriptors) {
                if (!workingBiomes.contains(descriptor.id())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Biomes without a stored share count as 0.05, the same default used when adding and
         * saving.
         */
        private double totalProportion() {
            double total = 0.0D;
            for (ResourceLocation id : workingBiomes) {
                total += workingProportions.getOrDefault(id, 0.05D);
            }
            return total;
        }

        /**
         * Steps a share by plus or minus 0.05 within 0.01 to 0.99, and refuses the change if the
         * new total would reach 1. For example, with others at 0.5 and this biome at 0.49, adding
         * 0.05 gives 0.54 and a total of 1.04, so it is refused. With others at 0.8 and this at
         * 0.1, it becomes 0.15 and the message shows a total of 95%.
         */
        private void adjustProportion(ResourceLocation id, double delta) {
            if (!proportionMode || id == null) {
                return;
            }
            double previous = workingProportions.getOrDefault(id, 0.05D);
            double updated = Mth.clamp(previous + delta, 0.01D, 0.99D);
            if (totalProportion() - previous + updated >= 1.0D) {
                feedback = Component.translatable(translationPrefix + ".total_error");
                feedbackColor = 0xFFFF5555;
                return;
            }
            workingProportions.put(id, updated);
            feedback = Component.translatable(translationPrefix + ".total", String.format(Locale.ROOT, "%.0f%%", totalProportion() * 100.0D));
            feedbackColor = 0xFF55FF55;
        }

        /**
         * Lower-cased name and id are stored with each descriptor so filtering in the picker needs
         * no extra lookups.
         */
        private List<BiomeDescriptor> loadDescriptors() {
            List<BiomeDescriptor> list = new ArrayList<>();
            Registry<Biome> registry = resolveBiomeRegistry();
            for (ResourceLocation id : registry.keySet()) {
                Component name = displayNameFor(id);
                list.add(new BiomeDescriptor(
                        id,
                        name,
                        name.getString().toLowerCase(Locale.ROOT),
                        id.toString().toLowerCase(Locale.ROOT)
                ));
            }
            list.sort(Comparator.comparing(descriptor -> descriptor.displayName().getString()));
            return list;
        }

        /**
         * Prefers the loaded level's registry, then the server connection's, then the built-in
         * registry set. registryOrThrow throws when the chosen source has no biome registry.
         */
        private Registry<Biome> resolveBiomeRegistry() {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.level != null) {
                return mc.level.registryAccess().registryOrThrow(Registries.BIOME);
            }
            if (mc != null) {
                ClientPacketListener connection = mc.getConnection();
                if (connection != null) {
                    return connection.registryAccess().registryOrThrow(Registries.BIOME);
                }
            }
            return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
                    .registryOrThrow(Registries.BIOME);
        }

        private Component getModeButtonLabel() {
            return Component.translatable(rawMode
                    ? "gui.hundred_years_war.template_properties.input_mode.list"
                    : "gui.hundred_years_war.template_properties.input_mode.raw");
        }

        /**
         * Same rules as the tag editor: leaving raw mode needs a valid draft, entering raw mode
         * rebuilds it from the working list, and init rebuilds the widgets.
         */
        private void toggleRawMode() {
            if (rawMode && !commitRawInput()) {
                return;
            }
            rawMode = !rawMode;
            if (rawMode) {
                rawFeedback = null;
                rawDraft = serialiseWorkingBiomes();
            }
            if (this.minecraft != null) {
                init(this.minecraft, this.width, this.height);
            }
        }

        /**
         * Writes the same shape that applyChanges saves, so the raw text matches what will be
         * stored.
         */
        private String serialiseWorkingBiomes() {
            if (proportionMode) {
                JsonObject object = new JsonObject();
                workingBiomes.forEach(id -> object.addProperty(id.toString(), workingProportions.getOrDefault(id, 0.05D)));
                return GSON.toJson(object);
            }
            JsonArray array = new JsonArray();
            workingBiomes.forEach(id -> array.add(id.toString()));
            return GSON.toJson(array);
        }

        /**
         * Blank text counts as an empty object or array to match the mode, and the wrong top-level
         * shape is rejected. In array mode each element must be a string id, and repeated ids are
         * dropped. In proportion mode numeric values must be finite and strictly between 0 and 1,
         * and their sum must stay below 1; for example, plains at 0.3 and desert at 0.2 give 0.5
         * and pass. Working state changes only when every entry passes.
         */
        private boolean commitRawInput() {
            if (rawInputBox == null) {
                return true;
            }
            String value = rawInputBox.getValue();
            if (value == null || value.isBlank()) {
                value = proportionMode ? "{}" : "[]";
            }
            JsonElement parsed = parseFlexibleJson(value);
            if (parsed == null || (proportionMode ? !parsed.isJsonObject() : !parsed.isJsonArray())) {
                rawFeedback = Component.translatable("gui.hundred_years_war.template_properties.raw_input_error_format");
                rawFeedbackColor = 0xFFFF5555;
                return false;
            }
            List<ResourceLocation> updated = new ArrayList<>();
            Map<ResourceLocation, Double> updatedProportions = new LinkedHashMap<>();
            // Array input is viewed as entries keyed by the element's string form.
            Iterable<Map.Entry<String, JsonElement>> entries = proportionMode
                    ? parsed.getAsJsonObject().entrySet()
                    : () -> new Iterator<>() {
                        // Wraps array elements as entries whose key is the element's text, so one
                        // loop below handles both input shapes.
                        private final Iterator<JsonElement> delegate = parsed.getAsJsonArray().iterator();

                        @Override
                        public boolean hasNext() {
                            return delegate.hasNext();
                        }

                        @Override
                        public Map.Entry<String, JsonElement> next() {
                            JsonElement next = delegate.next();
                            return Map.entry(next != null && next.isJsonPrimitive() ? next.getAsString() : "", next);
                        }
                    };

            double sum = 0.0D;
            for (Map.Entry<String, JsonElement> entry : entries) {
                JsonElement element = entry.getValue();
                if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    if (proportionMode) {
                        ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                        if (id == null || element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                            rawFeedback = Component.translatable("gui.hundred_years_war.template_properties.raw_input_error_entry");
                            rawFeedbackColor = 0xFFFF5555;
                            return false;
                        }
                        double ratio = element.getAsDouble();
                        if (!Double.isFinite(ratio) || ratio <= 0.0D || ratio >= 1.0D) {
                            rawFeedback = Component.translatable(translationPrefix + ".ratio_error");
                            rawFeedbackColor = 0xFFFF5555;
                            return false;
                        }
                        updated.add(id);
                        updatedProportions.put(id, ratio);
                        sum += ratio;
                        continue;
                    }
                    rawFeedback = Component.translatable("gui.hundred_years_war.template_properties.raw_input_error_entry");
                    rawFeedbackColor = 0xFFFF5555;
                    return false;
                }
                ResourceLocation id = ResourceLocation.tryParse(element.getAsString());
                if (id == null) {
                    rawFeedback = Component.translatable("gui.hundred_years_war.template_properties.raw_input_error_entry");
                    rawFeedbackColor = 0xFFFF5555;
                    return false;
                }
                if (!updated.contains(id)) {
                    updated.add(id);
                }
            }
            if (proportionMode && sum >= 1.0D) {
                rawFeedback = Component.translatable(translationPrefix + ".total_error");
                rawFeedbackColor = 0xFFFF5555;
                return false;
            }
            workingBiomes.clear();
            workingBiomes.addAll(updated);
            if (proportionMode) {
                workingProportions.clear();
                workingProportions.putAll(updatedProportions);
            }
            // The draft is rewritten in compact JSON from the parsed input, and the selected list
            // refreshes to show the new working state.
            rawDraft = GSON.toJson(parsed);
            rawFeedback = Component.translatable("gui.hundred_years_war.template_properties.raw_input_applied");
            rawFeedbackColor = 0xFF55FF55;
            refreshSelectedList();
            return true;
        }

        @Override
        public void onClose() {
            this.minecraft.setScreen(parent);
        }

        /**
         * In raw mode Enter commits without closing. In list mode the filter box gets keys first
         * and Enter has no special action.
         */
        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (rawMode) {
                if (rawInputBox != null && rawInputBox.keyPressed(keyCode, scanCode, modifiers)) {
                    return true;
                }
                if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                    commitRawInput();
                    return true;
                }
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            if (filterBox != null && filterBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean charTyped(char chr, int modifiers) {
            if (rawMode) {
                if (rawInputBox != null && rawInputBox.charTyped(chr, modifiers)) {
                    return true;
                }
                return super.charTyped(chr, modifiers);
            }
            if (filterBox != null && filterBox.charTyped(chr, modifiers)) {
                return true;
            }
            return super.charTyped(chr, modifiers);
        }

        @Override
        public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            int dialogWidth = 360;
            int dialogHeight = dialogHeight();
            int left = (width - dialogWidth) / 2;
            int top = (height - dialogHeight) / 2;
            graphics.fill(left - 4, top - 4, left + dialogWidth + 4, top + dialogHeight + 4, 0xFF000000);
            graphics.fill(left, top, left + dialogWidth, top + dialogHeight, 0xFF202020);
            graphics.drawCenteredString(font, Component.translatable(translationPrefix + ".title"), width / 2, top + 8, 0xFFFFFF);
            if (rawMode) {
                graphics.drawString(font, Component.translatable("gui.hundred_years_war.template_properties.raw_input_label"), left + 16, top + 60, 0xFFBBBBBB);
                if (rawFeedback != null) {
                    graphics.drawString(font, rawFeedback, left + 16, top + dialogHeight - 46, rawFeedbackColor);
                }
            } else {
                graphics.drawString(font, Component.translatable(translationPrefix + ".selected"), left + 16, top + 57, 0xFFAAAAAA);
                if (feedback != null) {
                    graphics.drawString(font, feedback, left + 16, top + dialogHeight - 46, feedbackColor);
                }
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }

        /**
         * Precomputed search data for one registry biome. matches expects a filter that is already
         * lower-cased.
         */
        private record BiomeDescriptor(ResourceLocation id,
                                       Component displayName,
                                       String lowerName,
                                       String lowerId) {
            boolean matches(String filter) {
                if (filter == null || filter.isEmpty()) {
                    return true;
                }
                return lowerName.contains(filter) || lowerId.contains(filter);
            }
        }

        /**
         * Scrolling list of the chosen biomes, with the same layout rules as the other lists in
         * this class.
         */
        private class SelectedBiomeList extends ContainerObjectSelectionList<SelectedBiomeEntry> {
            SelectedBiomeList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
                super(minecraft, width, bottom - top, top, itemHeight);
            }

            void setLeftPos(int leftPos) {
                setX(leftPos);
            }

            @Override
            protected int getScrollbarPosition() {
                return getX() + width - 6;
            }

            @Override
            public int getRowWidth() {
                return width - 8;
            }

            void setEntries(List<SelectedBiomeEntry> entries) {
                replaceEntries(entries);
            }
        }

        /**
         * Row for a selected biome. Its buttons are built once per entry. In proportion mode it
         * also shows the share as a whole percent with -5 and +5 buttons. The children depend on
         * the mode, so the -5 and +5 buttons do not exist as children in list mode.
         */
        private class SelectedBiomeEntry extends ContainerObjectSelectionList.Entry<SelectedBiomeEntry> {
            private final ResourceLocation id;
            private final Component displayName;
            private final Button removeButton;
            private final Button decreaseButton;
            private final Button increaseButton;

            private SelectedBiomeEntry(ResourceLocation id) {
                this.id = id;
                this.displayName = displayNameFor(id);
                this.removeButton = Button.builder(
                        Component.literal("\u00d7"),
                        btn -> removeBiome(id)
                ).size(20, 20).build();
                this.decreaseButton = Button.builder(
                        Component.literal("-5"),
                        btn -> adjustProportion(id, -0.05D)
                ).size(24, 20).build();
                this.increaseButton = Button.builder(
                        Component.literal("+5"),
                        btn -> adjustProportion(id, 0.05D)
                ).size(24, 20).build();
            }

            @Override
            public List<? extends GuiEventListener> children() {
                return proportionMode
                        ? List.of(decreaseButton, increaseButton, removeButton)
                        : List.of(removeButton);
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return proportionMode
                        ? List.of(decreaseButton, increaseButton, removeButton)
                        : List.of(removeButton);
            }

            @Override
            public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                graphics.fill(left, top, left + width, top + height, hovered ? 0xFF3A3A3A : 0xFF2A2A2A);
                graphics.drawString(font, displayName, left + 6, top + 6, 0xFFFFFF);
                graphics.drawString(font, Component.literal(id.toString()).withStyle(ChatFormatting.DARK_GRAY),
                        left + 6, top + 16, 0xFFB0B0B0);
                if (proportionMode) {
                    int controlsLeft = left + width - 82;
                    // The percent label sits 30 pixels left of the step buttons. The buttons
                    // themselves take the 82 pixels before the right edge, ahead of the remove
                    // button.
                    graphics.drawString(font, Component.literal(String.format(Locale.ROOT, "%.0f%%", workingProportions.getOrDefault(id, 0.05D) * 100.0D)),
                            controlsLeft - 30, top + 7, 0xFFFFFF);
                    decreaseButton.setPosition(controlsLeft, top + 3);
                    increaseButton.setPosition(controlsLeft + 26, top + 3);
                    decreaseButton.render(graphics, mouseX, mouseY, partialTick);
                    increaseButton.render(graphics, mouseX, mouseY, partialTick);
                }
                removeButton.setPosition(left + width - 24, top + 3);
                removeButton.render(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Step buttons get the click first, and only in proportion mode. The remove button
                // is tried next, then the default entry handling.
                if (proportionMode && (decreaseButton.mouseClicked(mouseX, mouseY, button)
                        || increaseButton.mouseClicked(mouseX, mouseY, button))) {
                    return true;
                }
                return removeButton.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
            }
        }

        /**
         * Multi-select list of registry biomes that are not yet in the parent's working list.
         * Clicks toggle a selection set. Add passes each selected id to the parent's addBiome and
         * returns, and cancel returns with no change.
         */
        private class BiomePickerScreen extends Screen {
            private final BiomeListScreen parent;
            private final List<BiomeDescriptor> descriptors;
            private final List<BiomeDescriptor> working = new ArrayList<>();
            private final Set<ResourceLocation> selectedBiomes = new LinkedHashSet<>();

            private EditBox searchBox;
            private BiomeSelectionList selectionList;
            private Button confirmButton;
            private String searchFilter = "";

            protected BiomePickerScreen(BiomeListScreen parent, List<BiomeDescriptor> descriptors) {
                super(Component.translatable("gui.hundred_years_war.template_properties.biome_picker.title"));
                this.parent = parent;
                this.descriptors = descriptors;
            }

            @Override
            public boolean isPauseScreen() {
                return false;
            }

            @Override
            protected void init() {
                int dialogWidth = 360;
                int dialogHeight = 240;
                int left = (width - dialogWidth) / 2;
                int top = (height - dialogHeight) / 2;

                searchBox = new EditBox(font, left + 16, top + 34, dialogWidth - 32, 18,
                        Component.translatable("gui.hundred_years_war.template_properties.biome_picker.search_hint"));
                searchBox.setValue(searchFilter);
                searchBox.setResponder(text -> {
                    searchFilter = text == null ? "" : text;
                    refreshEntries();
                });
                addRenderableWidget(searchBox);

                selectionList = new BiomeSelectionList(this.minecraft, dialogWidth - 32, 150, top + 64, top + 64 + 150, 26);
                selectionList.setLeftPos(left + 16);
                addRenderableWidget(selectionList);

                confirmButton = Button.builder(
                        Component.translatable("gui.hundred_years_war.common.add"),
                        btn -> confirmSelection()
                ).pos(left + dialogWidth - 120, top + dialogHeight - 28).size(52, 20).build();
                addRenderableWidget(confirmButton);

                Button cancelButton = Button.builder(
                        Component.translatable("gui.hundred_years_war.common.cancel"),
                        btn -> onClose()
                ).pos(left + dialogWidth - 64, top + dialogHeight - 28).size(52, 20).build();
                addRenderableWidget(cancelButton);

                refreshEntries();
            }

            /**
             * Rebuilt on every keystroke. Selections hidden by the filter stay in selectedBiomes
             * and are still added on confirm.
             */
            private void refreshEntries() {
                if (selectionList == null) {
                    return;
                }
                String filter = searchFilter == null ? "" : searchFilter.trim().toLowerCase(Locale.ROOT);
                working.clear();
                for (BiomeDescriptor descriptor : descriptors) {
                    if (parent.workingBiomes.contains(descriptor.id())) {
                        continue;
                    }
                    if (!descriptor.matches(filter)) {
                        continue;
                    }
                    working.add(descriptor);
                }
                List<BiomeSelectionEntry> entries = new ArrayList<>();
                for (BiomeDescriptor descriptor : working) {
                    entries.add(new BiomeSelectionEntry(descriptor));
                }
                selectionList.setEntries(entries);
                updateConfirmState();
            }

            /**
             * Ids are copied and the set cleared before adding. The parent's feedback line ends up
             * showing the result for the last id added.
             */
            private void confirmSelection() {
                if (selectedBiomes.isEmpty()) {
                    return;
                }
                List<ResourceLocation> ids = new ArrayList<>(selectedBiomes);
                selectedBiomes.clear();
                for (ResourceLocation id : ids) {
                    parent.addBiome(id);
                }
                this.minecraft.setScreen(parent);
            }

            private void toggleSelection(ResourceLocation id) {
                if (selectedBiomes.contains(id)) {
                    selectedBiomes.remove(id);
                } else {
                    selectedBiomes.add(id);
                }
                updateConfirmState();
            }

            private void updateConfirmState() {
                if (confirmButton != null) {
                    confirmButton.active = !selectedBiomes.isEmpty();
                }
            }

            /**
             * The confirm button state is updated after any click the list handles, so Add is
             * active exactly when something is selected.
             */
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                if (selectionList != null && selectionList.mouseClicked(mouseX, mouseY, button)) {
                    updateConfirmState();
                    return true;
                }
                return super.mouseClicked(mouseX, mouseY, button);
            }

            @Override
            public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                renderBackground(graphics, mouseX, mouseY, partialTick);
                int dialogWidth = 360;
                int dialogHeight = 240;
                int left = (width - dialogWidth) / 2;
                int top = (height - dialogHeight) / 2;
                graphics.fill(left - 4, top - 4, left + dialogWidth + 4, top + dialogHeight + 4, 0xFF000000);
                graphics.fill(left, top, left + dialogWidth, top + dialogHeight, 0xFF202020);
                graphics.drawCenteredString(font, Component.translatable("gui.hundred_years_war.template_properties.biome_picker.title"),
                        width / 2, top + 8, 0xFFFFFF);
                super.render(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public void onClose() {
                this.minecraft.setScreen(parent);
            }

            private class BiomeSelectionList extends ContainerObjectSelectionList<BiomeSelectionEntry> {
                BiomeSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
                    super(minecraft, width, bottom - top, top, itemHeight);
                }

                void setLeftPos(int leftPos) {
                    setX(leftPos);
                }

                @Override
                protected int getScrollbarPosition() {
                    return getX() + width - 6;
                }

                @Override
                public int getRowWidth() {
                    return width - 8;
                }

                void setEntries(List<BiomeSelectionEntry> entries) {
                    replaceEntries(entries);
                }
            }

            /**
             * Row in the picker. The last rendered bounds are used for hit-testing, and a left
             * click toggles the biome in the selection. Selected rows are tinted green, and turn a
             * red tint while hovered.
             */
            private class BiomeSelectionEntry extends ContainerObjectSelectionList.Entry<BiomeSelectionEntry> {
                private final BiomeDescriptor descriptor;
                private int lastLeft;
                private int lastTop;
                private int lastRight;
                private int lastBottom;

                private BiomeSelectionEntry(BiomeDescriptor descriptor) {
                    this.descriptor = descriptor;
                }

                @Override
                public List<? extends GuiEventListener> children() {
                    return List.of();
                }

                @Override
                public List<? extends NarratableEntry> narratables() {
                    return List.of();
                }

                @Override
                public void render(@NotNull GuiGraphics graphics, int index, int top, int left, int width, int height,
                                   int mouseX, int mouseY, boolean hovered, float partialTick) {
                    lastLeft = left;
                    lastTop = top;
                    lastRight = left + width;
                    lastBottom = top + height;
                    boolean selected = selectedBiomes.contains(descriptor.id());
                    int color = selected
                            ? (hovered ? 0xFF4B2F2F : 0xFF2F4B2F)
                            : (hovered ? 0xFF3A3A3A : 0xFF2A2A2A);
                    graphics.fill(left, top, left + width, top + height, color);
                    graphics.drawString(font, descriptor.displayName(), left + 6, top + 6, 0xFFFFFF);
                    graphics.drawString(font, Component.literal(descriptor.id().toString()).withStyle(ChatFormatting.DARK_GRAY),
                            left + 6, top + 16, 0xFFB0B0B0);
                }

                @Override
                public boolean mouseClicked(double mouseX, double mouseY, int button) {
                    if (button != 0) {
                        return false;
                    }
                    if (mouseX >= lastLeft && mouseX <= lastRight && mouseY >= lastTop && mouseY <= lastBottom) {
                        toggleSelection(descriptor.id());
                        return true;
                    }
                    return false;
                }
            }
        }
    }

    /**
     * The subclass exists only so the static render method can reach AbstractWidget's protected
     * renderScrollingString, which clips text to the given box and scrolls it when it is too wide.
     * Its own widget methods draw and narrate nothing.
     */
    private static class ScrollingTextRenderer extends AbstractWidget {
        private ScrollingTextRenderer() {
            super(0, 0, 0, 0, Component.empty());
        }

        static void render(GuiGraphics graphics, Font font, Component text, int left, int top, int right, int bottom, int color) {
            renderScrollingString(graphics, font, text, left, top, right, bottom, color);
        }

        @Override
        protected void renderWidget(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // no-op
        }

        @Override
        protected void updateWidgetNarration(@NotNull NarrationElementOutput narrationElementOutput) {
            // no-op
        }
    }
}
