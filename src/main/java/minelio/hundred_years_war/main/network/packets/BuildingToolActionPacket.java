/*
 * Handles building-tool requests from the client on the server. A packet holds an action, an
 * optional block position and an optional string. It is encoded and decoded with presence flags,
 * and handle queues handlePacket for the sending player. handlePacket acts only while that player
 * holds a BuildingToolItem in the main hand. Each action either changes tool state stored on that
 * stack, edits placeholder blocks in the level directly, or starts asynchronous template capture
 * or placement. Every asynchronous result is posted back through player.getServer().execute, so
 * stack changes and chat messages happen on the server thread. handlePlacementResult turns each
 * placement outcome into one system message.
 */
package minelio.hundred_years_war.main.network.packets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.BuildTemplateService;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;

/**
 * Networking packet for building tool actions.
 */
public class BuildingToolActionPacket {

    /**
     * Identifier naming this packet type; its namespace matches the prefix of every translation
     * key used for the messages below.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "building_tool_action");
    /**
     * Flag value passed to every setBlock call in the placeholder sphere and box edits, so both
     * kinds of edit update blocks the same way.
     */
    private static final int STRUCTURE_EDIT_FLAGS = 50;

    /**
     * Actions travel as the enum written by writeEnum, which sends the constant's position in this
     * list. Client and server must therefore list the constants in the same order; inserting or
     * reordering one changes which branch an older sender reaches.
     */
    public enum Action {
        SWITCH_MODE, // Switch tool mode
        SET_FIRST_POS, // Save mode: Set first position
        SET_SECOND_POS, // Save mode: Set second position
        SET_ENTRANCE_POS, // Save mode: Set entrance position
        SET_FILL_FIRST_POS, // Fill mode: Set first corner
        SET_FILL_SECOND_POS, // Fill mode: Set second corner
        SET_FILL_MODE, // Fill mode: Set fill mode
        SET_SHAPE_TYPE, // Shape placeholder tool: Set shape type
        SET_SHAPE_RADIUS, // Shape placeholder tool: Set shape radius
        SET_SHAPE_RECOGNIZE_EXISTING, // Shape placeholder tool: Set recognize-existing flag
        SET_SHAPE_CLEAR_MODE, // Shape placeholder tool: Set shape clear mode
        SAVE_BUILDING, // Save building with name data
        PLACE_BUILDING, // Place building at position with template data
        UNDO_FIRST_POS, // Undo save mode first position
        UNDO_SECOND_POS, // Undo save mode second position
        UNDO_ENTRANCE_POS, // Undo save mode entrance position
        UNDO_FILL_SELECTION, // Undo fill mode selection
        APPLY_PLACEHOLDER_OPERATION, // Apply fill/clear operation
        RESET_FILL_SELECTION, // Reset fill mode selection
        OVERWRITE_BUILDING // Overwrite existing selected building
    }

    /**
     * Selects the branch in handlePacket. Each branch reads only the position or string it needs
     * and ignores the other, so unused fields may be null.
     */
    private final Action action;
    private final BlockPos pos; // Optional, used for position-based actions
    /**
     * For SAVE_BUILDING this is name|settings JSON, and for PLACE_BUILDING a '|'-separated list of
     * up to eleven fields. For the shape actions it is an integer or boolean string, and for
     * APPLY_PLACEHOLDER_OPERATION it is the word fill or clear.
     */
    private final String data; // Optional, used for templateId or mode enum

    public BuildingToolActionPacket(Action action, BlockPos pos, String data) {
        this.action = action;
        this.pos = pos;
        this.data = data;
    }

    /**
     * Writes the action first, then, for pos and for data in that order, a presence boolean
     * followed by the value only when it is present. decode must read in exactly this order or
     * every later field shifts.
     */
    public static void encode(BuildingToolActionPacket packet, FriendlyByteBuf buf) {
        buf.writeEnum(packet.action);
        buf.writeBoolean(packet.pos != null);
        if (packet.pos != null) {
            buf.writeBlockPos(packet.pos);
        }
        buf.writeBoolean(packet.data != null);
        if (packet.data != null) {
            buf.writeUtf(packet.data);
        }
    }

    /**
     * Mirrors encode field by field: a false presence flag yields null, so a packet sent with a
     * null pos or data arrives with that field null.
     */
    public static BuildingToolActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        BlockPos pos = buf.readBoolean() ? buf.readBlockPos() : null;
        String data = buf.readBoolean() ? buf.readUtf() : null;
        return new BuildingToolActionPacket(action, pos, data);
    }

    /**
     * Runs nothing on the calling thread except queueing: the real work goes through the context's
     * work queue, and the packet is marked handled at once. A context without a sender player is
     * dropped inside the queued task.
     */
    public static void handle(BuildingToolActionPacket packet, java.util.function.Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet.action, packet.pos, packet.data);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Dispatches one action against the stack in the player's main hand. If that hand doesn't hold
     * a BuildingToolItem when the packet is processed, the action is dropped with no message. Any
     * branch that needs a position or data which arrived null does nothing.
     */
    public static void handlePacket(ServerPlayer player, Action action, BlockPos pos, String data) {
        ItemStack mainHand = player.getMainHandItem();
        if (!(mainHand.getItem() instanceof BuildingToolItem)) {
            return;
        }

        switch (action) {
            case SWITCH_MODE -> {
                BuildingToolItem.switchMode(mainHand);
            }
            // Save-mode positions move the save state forward one stage each: first corner, then
            // second corner, then the entrance sets READY_TO_SAVE. The undo actions further down
            // step back through the same stages in reverse.
            case SET_FIRST_POS -> {
                if (pos != null) {
                    BuildingToolItem.setFirstPos(mainHand, pos);
                    BuildingToolItem.setSaveState(mainHand, BuildingToolItem.SaveState.FIRST_POS);
                }
            }
            case SET_SECOND_POS -> {
                if (pos != null) {
                    BuildingToolItem.setSecondPos(mainHand, pos);
                    BuildingToolItem.setSaveState(mainHand, BuildingToolItem.SaveState.SECOND_POS);
                }
            }
            case SET_ENTRANCE_POS -> {
                if (pos != null) {
                    BuildingToolItem.setEntrancePos(mainHand, pos);
                    BuildingToolItem.setSaveState(mainHand, BuildingToolItem.SaveState.READY_TO_SAVE);
                }
            }
            case SET_FILL_FIRST_POS -> {
                if (pos != null) {
                    BuildingToolItem.setFillFirstPos(mainHand, pos);
                    // Picking a new first fill corner clears any earlier second corner. This keeps
                    // an old box from being applied with only one corner changed.
                    BuildingToolItem.setFillSecondPos(mainHand, null);
                    BuildingToolItem.setFillState(mainHand, BuildingToolItem.FillState.FIRST_POS);
                }
            }
            case SET_FILL_SECOND_POS -> {
                if (pos != null) {
                    BuildingToolItem.setFillSecondPos(mainHand, pos);
                    BuildingToolItem.setFillState(mainHand, BuildingToolItem.FillState.SECOND_POS);
                }
            }
            case SET_FILL_MODE -> {
                if (data != null) {
                    try {
                        // valueOf is case-sensitive and must match a constant name exactly; an
                        // unknown name throws, is caught, and leaves the current mode as it was.
                        BuildingToolItem.setFillMode(mainHand, BuildingToolItem.FillMode.valueOf(data));
                    } catch (IllegalArgumentException ignored) {
                        // Invalid mode name, ignore
                    }
                }
            }
            case SET_SHAPE_TYPE -> {
                if (data != null) {
                    try {
                        BuildingToolItem.setShapeType(mainHand, BuildingToolItem.ShapeType.valueOf(data));
                    } catch (IllegalArgumentException ignored) {
                        // Invalid shape type, ignore
                    }
                }
            }
            case SET_SHAPE_RADIUS -> {
                if (data != null) {
                    try {
                        // A non-numeric radius is ignored. Any integer that parses, including zero
                        // or a negative value, is passed to the tool unchanged.
                        BuildingToolItem.setShapeRadius(mainHand, Integer.parseInt(data));
                    } catch (NumberFormatException ignored) {
                        // Invalid number, ignore
                    }
                }
            }
            case SET_SHAPE_RECOGNIZE_EXISTING -> {
                if (data != null) {
                    // Boolean.parseBoolean treats every text other than a case-insensitive "true"
                    // as false. Malformed data here turns the flag off rather than being ignored,
                    // unlike the enum and integer branches above.
                    BuildingToolItem.setRecognizeExistingPlaceholders(mainHand, Boolean.parseBoolean(data));
                }
            }
            case SET_SHAPE_CLEAR_MODE -> {
                if (data != null) {
                    BuildingToolItem.setShapeClearMode(mainHand, Boolean.parseBoolean(data));
                }
            }
            case SAVE_BUILDING -> {
                if (data != null && player.level() instanceof ServerLevel serverLevel) {
                    BlockPos firstPos = BuildingToolItem.getFirstPos(mainHand);
                    BlockPos secondPos = BuildingToolItem.getSecondPos(mainHand);
                    BlockPos entrancePos = BuildingToolItem.getEntrancePos(mainHand);

                    // Without both corners the request is dropped silently. The entrance position
                    // isn't checked here and is passed to the capture even when null; overwriting,
                    // by contrast, requires it.
                    if (firstPos != null && secondPos != null) {
                        // Split data to get the name and the settings JSON
                        String[] mainParts = data.split("\\|", 2);
                        String name = mainParts[0];

                        // --- Default Metadata Values ---
                        String category = "";
                        String description = "";
                        boolean includeEntities = true;
                        boolean includeBlockData = true;
                        boolean enableGeneration = false;
                        int generationWeight = 1;
                        int connectionLayerDepth = 10;
                        int minGenerationHeight = -64;
                        int maxGenerationHeight = 320;
                        boolean generateOnSurface = true;
                        Map<String, JsonElement> customAttributes = new LinkedHashMap<>(
                                TemplateMetadata.createDefaultAttributes());
                        // The author starts as the requesting player's name. Only a non-blank
                        // settings value replaces it, and that value is trimmed, so "  Ann "
                        // becomes "Ann" while "   " keeps the player's name.
                        String author = player.getName().getString();
                        // The template id is derived from the display name unless the settings
                        // supply their own templateId, which goes through the same normalization.
                        String requestedTemplateId = TemplateManager.normalizeTemplateId(name);

                        // --- Parse the settings JSON string if it exists ---
                        if (mainParts.length > 1 && !mainParts[1].isEmpty()) {
                            try {
                                JsonObject settingsJson = com.google.gson.JsonParser.parseString(mainParts[1])
                                        .getAsJsonObject();
                                // String fields are read only when their value is a JSON
                                // primitive, so an object or array value is skipped and the
                                // default stays.
                                if (settingsJson.has("templateId")
                                        && settingsJson.get("templateId").isJsonPrimitive()) {
                                    requestedTemplateId = TemplateManager.normalizeTemplateId(
                                            settingsJson.get("templateId").getAsString());
                                }
                                if (settingsJson.has("category") && settingsJson.get("category").isJsonPrimitive()) {
                                    category = settingsJson.get("category").getAsString();
                                }
                                if (settingsJson.has("author") && settingsJson.get("author").isJsonPrimitive()) {
                                    String providedAuthor = settingsJson.get("author").getAsString();
                                    if (providedAuthor != null && !providedAuthor.trim().isEmpty()) {
                                        author = providedAuthor.trim();
                                    }
                                }
                                if (settingsJson.has("description")
                                        && settingsJson.get("description").isJsonPrimitive()) {
                                    description = settingsJson.get("description").getAsString();
                                }
                                if (settingsJson.has("includeEntities")) {
                                    includeEntities = settingsJson.get("includeEntities").getAsBoolean();
                                }
                                if (settingsJson.has("includeBlockData")) {
                                    includeBlockData = settingsJson.get("includeBlockData").getAsBoolean();
                                }
                                if (settingsJson.has("enableGeneration")) {
                                    enableGeneration = settingsJson.get("enableGeneration").getAsBoolean();
                                }
                                // Integer fields go through safeGetInt, so an unreadable value
                                // falls back to the same default as the initializer above instead
                                // of ending the parse.
                                if (settingsJson.has("generationWeight")) {
                                    generationWeight = safeGetInt(settingsJson, "generationWeight", 1);
                                }
                                if (settingsJson.has("connectionLayerDepth")) {
                                    connectionLayerDepth = safeGetInt(settingsJson, "connectionLayerDepth", 10);
                                }
                                if (settingsJson.has("minGenerationHeight")) {
                                    minGenerationHeight = safeGetInt(settingsJson, "minGenerationHeight", -64);
                                }
                                if (settingsJson.has("maxGenerationHeight")) {
                                    maxGenerationHeight = safeGetInt(settingsJson, "maxGenerationHeight", 320);
                                }
                                if (settingsJson.has("generateOnSurface")) {
                                    generateOnSurface = settingsJson.get("generateOnSurface").getAsBoolean();
                                }
                                if (settingsJson.has("customAttributes")
                                        && settingsJson.get("customAttributes").isJsonObject()) {
                                    JsonObject attributesJson = settingsJson.getAsJsonObject("customAttributes");
                                    // Each attribute value is deep-copied into the map, overriding
                                    // any default with the same key. Iteration keeps insertion
                                    // order because the map is a LinkedHashMap: defaults first,
                                    // then new keys in request order.
                                    for (Map.Entry<String, JsonElement> entry : attributesJson.entrySet()) {
                                        customAttributes.put(entry.getKey(), entry.getValue().deepCopy());
                                    }
                                }
                            } catch (IllegalStateException | com.google.gson.JsonSyntaxException e) {
                                // JSON parsing failed, keep the values read so far
                            }
                        }

                        final String finalName = name;

                        // --- Start the async build with progress ---
                        float playerYaw = player.getYRot();

                        // Notify player that building process has started
                        player.displayClientMessage(
                                Component.translatable("message.hundred_years_war.building_save_started", name), true);

                        // Track last reported percentage to avoid spamming (report every 1%)
                        int[] lastPercentage = { -1 };

                        // Start the async build with progress callback
                        java.util.concurrent.CompletableFuture<HywStructureTemplate> templateFuture = BuildTemplateService
                                .buildTemplateWithProgress(
                                        serverLevel, firstPos, secondPos, entrancePos, name, category, description,
                                        author,
                                        playerYaw, includeEntities, includeBlockData, enableGeneration,
                                        generationWeight, connectionLayerDepth, minGenerationHeight,
                                        maxGenerationHeight,
                                        generateOnSurface, customAttributes,
                                        (current, total) -> {
                                            // Progress is mapped to a whole percent. For example,
                                            // 37 of 120 steps gives (int) 30.83 = 30. A message is
                                            // sent only when that integer changes, so repeated
                                            // callbacks within the same percent send nothing.
                                            int percentage = (int) (current * 100.0 / total);
                                            // Only update chat if percentage changed by at least 1%
                                            if (percentage != lastPercentage[0]) {
                                                // lastPercentage is a one-element array so the
                                                // lambda can update it. The comparison runs on
                                                // whichever thread invokes the callback, while the
                                                // message itself is posted to the server thread.
                                                lastPercentage[0] = percentage;
                                                player.getServer().execute(() -> {
                                                    player.displayClientMessage(
                                                            Component.translatable(
                                                                    "message.hundred_years_war.building_save_progress",
                                                                    finalName, percentage),
                                                            true);
                                                });
                                            }
                                        });

                        // requestedTemplateId may be reassigned inside the JSON block, so it isn't
                        // effectively final; this copy is what the completion lambda can capture.
                        final String finalRequestedTemplateId = requestedTemplateId;

                        // Handle completion on the server thread
                        templateFuture.thenAccept(template -> {
                            // Saving and resetting run on the server thread. The stack being reset
                            // is the mainHand captured when the request arrived, even if the
                            // player has since moved or swapped it.
                            player.getServer().execute(() -> {
                                // The template is stored under the requested id, either the
                                // normalized name or the settings' templateId, rather than under
                                // the display name.
                                boolean saved = TemplateManager.getInstance().saveTemplate(template,
                                        finalRequestedTemplateId);
                                if (saved) {
                                    player.displayClientMessage(
                                            Component.translatable("message.hundred_years_war.building_saved", finalName),
                                            true);
                                    // Reset state after save
                                    BuildingToolItem.setSaveState(mainHand, BuildingToolItem.SaveState.NONE);
                                    BuildingToolItem.setFirstPos(mainHand, null);
                                    BuildingToolItem.setSecondPos(mainHand, null);
                                    BuildingToolItem.setEntrancePos(mainHand, null);
                                } else {
                                    // On a false return the corners and entrance stay on the tool,
                                    // unlike the success branch, which clears them.
                                    player.displayClientMessage(
                                            Component.translatable("message.hundred_years_war.building_save_failed",
                                                    finalName),
                                            true);
                                }
                            });
                        }).exceptionally(e -> {
                            // This handler is attached to the thenAccept stage, so it sees both a
                            // failure of the capture future and an exception thrown by the
                            // thenAccept lambda itself. The later execute task runs separately and
                            // doesn't report here.
                            player.getServer().execute(() -> {
                                player.displayClientMessage(
                                        Component.translatable("message.hundred_years_war.building_save_error",
                                                e.getMessage()),
                                        true);
                            });
                            // Returning null completes the chain normally once the error has been
                            // reported.
                            return null;
                        });
                    }
                }
            }
            case PLACE_BUILDING -> {
                if (pos != null && data != null && player.level() instanceof ServerLevel serverLevel) {
                    // The fields are
                    // templateId|rotation|buildTime|connectionLayer|terrainCheck|pauseSpawns|preservePlaceholders|useTemplateTime|roads|enableBuildTime|debug.
                    // Missing trailing fields default to 0 or false, so keep|90 gives rotation 90,
                    // build time 0 and every flag false.
                    String[] parts = data.split("\\|");
                    String templateId = parts[0];
                    int rotation = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                    long buildTimeSeconds = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
                    boolean generateConnectionLayer = parts.length > 3 && Boolean.parseBoolean(parts[3]);
                    boolean terrainCheck = parts.length > 4 && Boolean.parseBoolean(parts[4]);
                    boolean pauseAllSpawnPoints = parts.length > 5 && Boolean.parseBoolean(parts[5]);
                    boolean preserveAllPlaceholders = parts.length > 6 && Boolean.parseBoolean(parts[6]);
                    boolean useTemplateBuildTime = parts.length > 7 && Boolean.parseBoolean(parts[7]);
                    boolean generateRoads = parts.length > 8 && Boolean.parseBoolean(parts[8]);
                    boolean enableBuildTime = parts.length > 9 && Boolean.parseBoolean(parts[9]);
                    boolean placementDebug = parts.length > 10 && Boolean.parseBoolean(parts[10]);

                    // The template's base_build_time replaces the sent time only when both the
                    // build-time flag and the template-time flag are set. An unreadable attribute
                    // uses 10 as the fallback, and a negative value is clamped to 0, e.g. -5
                    // becomes 0.
                    if (enableBuildTime && useTemplateBuildTime) {
                        // Use template's base_build_time attribute
                        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(templateId);
                        if (metadata != null && metadata.getCustomAttributes() != null) {
                            buildTimeSeconds = TemplateAttributes.getIntOrDefault(
                                    metadata.getCustomAttributes(), "base_build_time", 10);
                            buildTimeSeconds = Math.max(0L, buildTimeSeconds);
                        } else {

                            // No metadata or attributes available, use the default of 10
                            buildTimeSeconds = 10;
                        }
                    }

                    // Yaw and name are read now, while still on the server thread, and reused
                    // inside the asynchronous completion.
                    float currentPlayerYaw = player.getYRot();
                    String playerName = player.getName().getString();

                    // A missing template is reported through the same handlePlacementResult path
                    // as every other failure. template is passed as null there, so the message
                    // names the id.
                    HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(templateId);
                    if (template == null) {
                        handlePlacementResult(player, serverLevel, templateId, null, buildTimeSeconds,
                                enableBuildTime, placementDebug,
                                BuildTemplateService.BuildResult.failure(
                                        BuildTemplateService.BuildResult.FailureReason.TEMPLATE_NOT_FOUND,
                                        templateId));
                        return;
                    }

                    // The conflict check runs in two steps: this preparation runs synchronously,
                    // and the completion step below runs asynchronously. A null preparation is
                    // reported as an invalid position without any asynchronous work.
                    BuildTemplateService.ManualStructureConflictCheck conflictCheck = BuildTemplateService
                            .prepareManualStructureConflictCheck(
                                    serverLevel,
                                    template,
                                    templateId,
                                    pos,
                                    rotation,
                                    currentPlayerYaw);
                    if (conflictCheck == null) {
                        handlePlacementResult(player, serverLevel, templateId, template, buildTimeSeconds,
                                enableBuildTime, placementDebug,
                                BuildTemplateService.BuildResult.failure(
                                        BuildTemplateService.BuildResult.FailureReason.INVALID_POSITION,
                                        "Invalid building bounds"));
                        return;
                    }

                    // buildTimeSeconds may be reassigned above, so this effectively-final copy is
                    // what the completion lambda captures.
                    long resolvedBuildTimeSeconds = buildTimeSeconds;
                    // whenComplete fires whether the probe succeeds or fails. All of its work is
                    // posted back to the server thread before it touches the level or messages the
                    // player.
                    BuildTemplateService.completeManualStructureConflictCheckAsync(conflictCheck)
                            .whenComplete((structureConflicts, error) -> player.getServer().execute(() -> {
                                BuildTemplateService.BuildResult result;
                                // An error takes precedence over conflicts. A probe failure
                                // without a message gets a fixed fallback text, still under
                                // INVALID_POSITION.
                                if (error != null) {
                                    result = BuildTemplateService.BuildResult.failure(
                                            BuildTemplateService.BuildResult.FailureReason.INVALID_POSITION,
                                            error.getMessage() == null ? "Structure probe failed" : error.getMessage());
                                } else if (structureConflicts != null && !structureConflicts.isEmpty()) {
                                    // Any conflict blocks placement, and the names are joined into
                                    // the detail text; for example, mill and farm give
                                    // "structures: mill, farm".
                                    result = BuildTemplateService.BuildResult.failure(
                                            BuildTemplateService.BuildResult.FailureReason.BUILDING_COLLISION,
                                            "structures: " + String.join(", ", structureConflicts));
                                } else {
                                    // The building task is created only when there is no error and
                                    // no conflict, through the prevalidated entry point, once the
                                    // asynchronous structure probe has come back empty.
                                    result = BuildTemplateService.createStructurePrevalidatedBuildingTaskWithResult(
                                            serverLevel,
                                            template,
                                            templateId,
                                            pos,
                                            rotation,
                                            currentPlayerYaw,
                                            resolvedBuildTimeSeconds,
                                            playerName,
                                            generateConnectionLayer,
                                            terrainCheck,
                                            pauseAllSpawnPoints,
                                            preserveAllPlaceholders,
                                            generateRoads,
                                            enableBuildTime);
                                }

                                handlePlacementResult(player, serverLevel, templateId, template, resolvedBuildTimeSeconds,
                                        enableBuildTime, placementDebug, result);
                            }));
                }
            }
            // Each undo clears one position and sets the state one stage back: first corner to
            // NONE, second corner to FIRST_POS, entrance to SECOND_POS. The branches don't look at
            // the tool's current state before setting it.
            case UNDO_FIRST_POS -> {
                BuildingToolItem.setFirstPos(mainHand, null);
                BuildingToolItem.setSaveState(mainHand, BuildingToolItem.SaveState.NONE);
            }
            case UNDO_SECOND_POS -> {
                BuildingToolItem.setSecondPos(mainHand, null);
                BuildingToolItem.setSaveState(mainHand, BuildingToolItem.SaveState.FIRST_POS);
            }
            case UNDO_ENTRANCE_POS -> {
                BuildingToolItem.setEntrancePos(mainHand, null);
                BuildingToolItem.setSaveState(mainHand, BuildingToolItem.SaveState.SECOND_POS);
            }
            case UNDO_FILL_SELECTION -> {
                BuildingToolItem.undoFillSelection(mainHand);
            }
            case APPLY_PLACEHOLDER_OPERATION -> {
                if (player.level() instanceof ServerLevel serverLevel && data != null) {
                    // data selects the operation case-insensitively, and any other word ends the
                    // action. In the sphere branch below, the word only gates entry, because the
                    // tool's clear-mode flag decides between fill and clear there.
                    boolean fillOperation = "fill".equalsIgnoreCase(data);
                    boolean clearOperation = "clear".equalsIgnoreCase(data);
                    if (!fillOperation && !clearOperation) {
                        break;
                    }

                    // A position selects the sphere centred on it; without one, the stored fill
                    // box is used instead.
                    if (pos != null) {
                        int radius = BuildingToolItem.getShapeRadius(mainHand);
                        boolean clearMode = BuildingToolItem.isShapeClearMode(mainHand);
                        // The loop walks the bounding cube of side 2r+1 and keeps points whose
                        // squared distance is at most r squared. With r = 2 the cube has 125
                        // positions and 33 survive; (2,0,0) at 4 is kept while (2,1,0) at 5 is
                        // skipped.
                        int radiusSq = radius * radius;
                        int minX = pos.getX() - radius;
                        int maxX = pos.getX() + radius;
                        int minY = pos.getY() - radius;
                        int maxY = pos.getY() + radius;
                        int minZ = pos.getZ() - radius;
                        int maxZ = pos.getZ() + radius;

                        int affected = 0;
                        for (BlockPos target : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
                            int dx = target.getX() - pos.getX();
                            int dy = target.getY() - pos.getY();
                            int dz = target.getZ() - pos.getZ();
                            if ((dx * dx) + (dy * dy) + (dz * dz) > radiusSq) {
                                continue;
                            }

                            BlockState currentState = serverLevel.getBlockState(target);
                            // Clear mode removes only placeholder blocks, and fill mode writes
                            // only into air, so other blocks are left as they are. affected counts
                            // only the positions where setBlock reported a change.
                            if (clearMode) {
                                if (currentState.is(ModBlocks.PLACEHOLDER_BLOCK.get())
                                        && serverLevel.setBlock(target, Blocks.AIR.defaultBlockState(),
                                                STRUCTURE_EDIT_FLAGS)) {
                                    affected++;
                                }
                            } else if (currentState.isAir() && serverLevel.setBlock(target,
                                    ModBlocks.PLACEHOLDER_BLOCK.get().defaultBlockState(), STRUCTURE_EDIT_FLAGS)) {
                                affected++;
                            }
                        }

                        player.displayClientMessage(
                                Component.translatable(clearMode
                                        ? "message.hundred_years_war.building_tool.fill_shape_cleared"
                                        : "message.hundred_years_war.building_tool.fill_shape_applied", affected),
                                true);
                        // break leaves the switch so the box branch below doesn't also run on the
                        // same request.
                        break;
                    }

                    BlockPos firstPos = BuildingToolItem.getFillFirstPos(mainHand);
                    BlockPos secondPos = BuildingToolItem.getFillSecondPos(mainHand);
                    // Box mode needs both stored fill corners; if either is missing, the player is
                    // told and nothing changes.
                    if (firstPos == null || secondPos == null) {
                        player.displayClientMessage(
                                Component.translatable("message.hundred_years_war.building_tool.fill_missing_selection"),
                                true);
                        break;
                    }

                    // Corners are ordered per axis, so they can be picked in any order. For
                    // example, (5,70,-3) and (1,64,2) give min (1,64,-3) and max (5,70,2), a 5×7×6
                    // box of 210 positions.
                    int minX = Math.min(firstPos.getX(), secondPos.getX());
                    int minY = Math.min(firstPos.getY(), secondPos.getY());
                    int minZ = Math.min(firstPos.getZ(), secondPos.getZ());
                    int maxX = Math.max(firstPos.getX(), secondPos.getX());
                    int maxY = Math.max(firstPos.getY(), secondPos.getY());
                    int maxZ = Math.max(firstPos.getZ(), secondPos.getZ());

                    // hasChunksAt checks only the X/Z footprint. If any chunk in it isn't loaded,
                    // the whole edit is refused before any block changes.
                    if (!serverLevel.hasChunksAt(minX, minZ, maxX, maxZ)) {
                        player.displayClientMessage(
                                Component.translatable("message.hundred_years_war.invalid_position"),
                                true);
                        break;
                    }

                    int affected = 0;
                    for (BlockPos target : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
                        BlockState currentState = serverLevel.getBlockState(target);
                        // Here the data word, not the tool's clear-mode flag, decides between
                        // filling air and clearing placeholders.
                        if (fillOperation) {
                            if (currentState.isAir() && serverLevel.setBlock(target,
                                    ModBlocks.PLACEHOLDER_BLOCK.get().defaultBlockState(), STRUCTURE_EDIT_FLAGS)) {
                                affected++;
                            }
                        } else if (currentState.is(ModBlocks.PLACEHOLDER_BLOCK.get())
                                && serverLevel.setBlock(target, Blocks.AIR.defaultBlockState(),
                                        STRUCTURE_EDIT_FLAGS)) {
                            affected++;
                        }
                    }

                    // The fill selection is reset after the edit whether or not any block changed.
                    // The sphere branch leaves the tool state alone.
                    BuildingToolItem.resetFillState(mainHand);

                    String messageKey = fillOperation
                            ? "message.hundred_years_war.building_tool.fill_applied"
                            : "message.hundred_years_war.building_tool.fill_cleared";
                    player.displayClientMessage(
                            Component.translatable(messageKey, affected),
                            true);
                }
            }
            case RESET_FILL_SELECTION -> {
                BuildingToolItem.resetFillState(mainHand);
            }
            case OVERWRITE_BUILDING -> {
                if (data != null && player.level() instanceof ServerLevel serverLevel) {
                    BlockPos firstPos = BuildingToolItem.getFirstPos(mainHand);
                    BlockPos secondPos = BuildingToolItem.getSecondPos(mainHand);
                    BlockPos entrancePos = BuildingToolItem.getEntrancePos(mainHand);

                    // data names an existing template and is normalized the same way as new ids.
                    // Overwriting requires all three save positions, known metadata, a writable
                    // template and a loadable structure; any miss gives the same not-writable
                    // message.
                    String templateId = TemplateManager.normalizeTemplateId(data);
                    TemplateManager manager = TemplateManager.getInstance();
                    TemplateMetadata metadata = manager.getMetadata(templateId);
                    HywStructureTemplate existingTemplate = manager.loadTemplate(templateId);
                    if (firstPos == null || secondPos == null || entrancePos == null || metadata == null
                            || !manager.isTemplateWritable(templateId) || existingTemplate == null) {
                        player.displayClientMessage(
                                Component.translatable(
                                        "message.hundred_years_war.building_overwrite_not_writable",
                                        templateId),
                                true);
                        // return rather than break; both end handlePacket, since nothing follows
                        // the switch.
                        return;
                    }

                    // Progress and result messages use the stored display name. The capture reuses
                    // every setting of the existing template, including name, category, author and
                    // generation values, so only the selected region and the current yaw are new.
                    String displayName = metadata.getName();
                    float playerYaw = player.getYRot();
                    int[] lastPercentage = { -1 };

                    java.util.concurrent.CompletableFuture<HywStructureTemplate> templateFuture = BuildTemplateService
                            .buildTemplateWithProgress(
                                    serverLevel,
                                    firstPos,
                                    secondPos,
                                    entrancePos,
                                    existingTemplate.getName(),
                                    existingTemplate.getCategory(),
                                    existingTemplate.getDescription(),
                                    existingTemplate.getAuthor(),
                                    playerYaw,
                                    existingTemplate.includesEntities(),
                                    existingTemplate.includesBlockData(),
                                    existingTemplate.isGenerationEnabled(),
                                    existingTemplate.getGenerationWeight(),
                                    existingTemplate.getConnectionLayerDepth(),
                                    existingTemplate.getMinGenerationHeight(),
                                    existingTemplate.getMaxGenerationHeight(),
                                    existingTemplate.isGenerateOnSurface(),
                                    existingTemplate.getCustomAttributes(),
                                    (current, total) -> {
                                        // Same one-percent throttle as in saving, with a separate
                                        // counter for each request.
                                        int percentage = (int) (current * 100.0 / total);
                                        if (percentage != lastPercentage[0]) {
                                            lastPercentage[0] = percentage;
                                            player.getServer().execute(() -> player.displayClientMessage(
                                                    Component.translatable(
                                                            "message.hundred_years_war.building_save_progress",
                                                            displayName, percentage),
                                                    true));
                                        }
                                    });

                    templateFuture.thenAccept(template -> player.getServer().execute(() -> {
                        // Writes the new structure under the same id on the server thread. Success
                        // clears the save selection through resetSaveState on the stack captured
                        // when the request arrived.
                        boolean saved = manager.overwriteTemplateStructure(templateId, template);
                        if (saved) {
                            player.displayClientMessage(
                                    Component.translatable("message.hundred_years_war.building_overwritten",
                                            displayName),
                                    true);
                            BuildingToolItem.resetSaveState(mainHand);
                        } else {
                            player.displayClientMessage(
                                    Component.translatable("message.hundred_years_war.building_save_failed",
                                            displayName),
                                    true);
                        }
                    })).exceptionally(e -> {
                        // As in saving, this reports a failure of the capture or of the thenAccept
                        // lambda, then completes the chain with null.
                        player.getServer().execute(() -> player.displayClientMessage(
                                Component.translatable("message.hundred_years_war.building_save_error",
                                        e.getMessage()),
                                true));
                        return null;
                    });
                }
            }
        }
    }

    /**
     * Catches every exception from the read, so a missing, null, non-numeric or non-primitive
     * value yields defaultValue. For example, "generationWeight":"abc" gives 1.
     */
    private static int safeGetInt(JsonObject json, String key, int defaultValue) {
        try {
            return json.get(key).getAsInt();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reports one placement outcome to the player as a system message. It is called synchronously
     * for early failures and from the asynchronous conflict check for every later result.
     */
    private static void handlePlacementResult(ServerPlayer player, ServerLevel serverLevel, String templateId,
            HywStructureTemplate template, long buildTimeSeconds, boolean enableBuildTime, boolean placementDebug,
            BuildTemplateService.BuildResult result) {
        if (result.isSuccess()) {
            // Debug marking happens only on success, using the task id carried by the result.
            if (placementDebug) {
                BuildingTaskManager.get(serverLevel).setPlacementDebug(result.taskId);
            }

            // template is null when loading failed, so the id names the building instead.
            String templateName = template != null ? template.getName() : templateId;
            // With build time disabled the budgeted text is sent; when enabled, a time of 0 sends
            // the instant text and any other time includes the seconds. For example, enabled with
            // 10 seconds sends building_started with 10.
            if (!enableBuildTime) {
                player.sendSystemMessage(
                        Component.translatable("message.hundred_years_war.building_started_budgeted", templateName));
            } else if (buildTimeSeconds == 0) {
                player.sendSystemMessage(
                        Component.translatable("message.hundred_years_war.building_started_instant", templateName));
            } else {
                player.sendSystemMessage(Component.translatable("message.hundred_years_war.building_started",
                        templateName, buildTimeSeconds));
            }
            return;
        }

        // Only BUILDING_COLLISION shows result.details; INVALID_POSITION drops its detail, such as
        // "Invalid building bounds" or a probe error text. Of the reasons used in this class,
        // TERRAIN_TOO_UNEVEN comes only from the task-creation result.
        Component errorMessage = switch (result.failureReason) {
            case TEMPLATE_NOT_FOUND -> Component.translatable("message.hundred_years_war.template_not_found",
                    templateId);
            case BUILDING_COLLISION -> Component.translatable("message.hundred_years_war.building_collision",
                    result.details);
            case INVALID_POSITION -> Component.translatable("message.hundred_years_war.invalid_position");
            case TERRAIN_TOO_UNEVEN -> Component.translatable("message.hundred_years_war.terrain_too_uneven");
        };
        player.sendSystemMessage(errorMessage);
    }
}
