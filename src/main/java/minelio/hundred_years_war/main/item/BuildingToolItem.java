/*
 * Defines a single-stack Minecraft item whose whole working state lives in the stack's NBT
 * compound, read and written through ItemStackNbtCompat under fixed string keys. The static
 * getters fall back to a default or null when the tag or key is missing, and the setters write
 * enum names, packed block positions, strings, booleans or a clamped radius. A right click on the
 * client side is passed by reflection to a separately loaded handler class. switchMode cycles the
 * mode and wipes the selection keys, and the tooltip and enchant glint are built only from the
 * stored values. Callers must keep the state enums and the position keys consistent themselves,
 * because the setters write each key on its own.
 */
package minelio.hundred_years_war.main.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

/**
 * Carries no instance fields; every per-tool value is kept in the ItemStack's tag, so two tools
 * held at once never share a selection.
 */
public class BuildingToolItem extends Item {

    /**
     * Top-level working mode, persisted by name() and restored with valueOf, so renaming a
     * constant makes older stored values unreadable; the key and colour feed the tooltip's mode
     * line.
     */
    public enum Mode {
        SAVE("item.hundred_years_war.building_tool.mode.save", ChatFormatting.GREEN),
        PLACE("item.hundred_years_war.building_tool.mode.place", ChatFormatting.BLUE),
        FILL("item.hundred_years_war.building_tool.mode.fill", ChatFormatting.GOLD);
        
        private final String translationKey;
        private final ChatFormatting color;
        
        Mode(String translationKey, ChatFormatting color) {
            this.translationKey = translationKey;
            this.color = color;
        }
        
        public String getTranslationKey() {
            return translationKey;
        }
        
        public MutableComponent getDisplayName() {
            return Component.translatable(translationKey);
        }
        
        public ChatFormatting getColor() {
            return color;
        }
        
        /**
         * Cycles by declaration order and wraps with modulo: FILL has ordinal 2, (2 + 1) % 3 = 0,
         * so it goes back to SAVE, and adding a constant changes the cycle with no other edits.
         */
        public Mode next() {
            return values()[(this.ordinal() + 1) % values().length];
        }
    }

    /**
     * Progress of a save selection; nothing here enforces the order of steps, but READY_TO_SAVE is
     * the value that turns on the item glint and selects the entrance tooltip key.
     */
    public enum SaveState {
        NONE,
        FIRST_POS,
        SECOND_POS,
        READY_TO_SAVE
    }

    /**
     * Progress of a fill-area selection, kept under its own key so it never mixes with the save
     * selection.
     */
    public enum FillState {
        NONE,
        FIRST_POS,
        SECOND_POS
    }

    /**
     * How fill mode works; when nothing is stored, getFillMode returns SHAPE, the second constant,
     * and not the first.
     */
    public enum FillMode {
        AREA("item.hundred_years_war.building_tool.fill_mode.area", ChatFormatting.AQUA),
        SHAPE("item.hundred_years_war.building_tool.fill_mode.shape", ChatFormatting.GOLD);

        private final String translationKey;
        private final ChatFormatting color;

        FillMode(String translationKey, ChatFormatting color) {
            this.translationKey = translationKey;
            this.color = color;
        }

        public MutableComponent getDisplayName() {
            return Component.translatable(translationKey);
        }

        public ChatFormatting getColor() {
            return color;
        }
    }

    /**
     * With a single constant, getShapeType returns SPHERE whether or not the key is present,
     * unless an unknown name is stored.
     */
    public enum ShapeType {
        SPHERE("item.hundred_years_war.building_tool.shape_type.sphere", ChatFormatting.AQUA);

        private final String translationKey;
        private final ChatFormatting color;

        ShapeType(String translationKey, ChatFormatting color) {
            this.translationKey = translationKey;
            this.color = color;
        }

        public MutableComponent getDisplayName() {
            return Component.translatable(translationKey);
        }

        public ChatFormatting getColor() {
            return color;
        }
    }

    /**
     * Both getShapeRadius and setShapeRadius clamp to this range, so the tooltip and any reader
     * only ever see 1 to 64.
     */
    private static final int DEFAULT_SHAPE_RADIUS = 4;
    private static final int MIN_SHAPE_RADIUS = 1;
    private static final int MAX_SHAPE_RADIUS = 64;

    /**
     * A stack size of 1 keeps each selection tied to exactly one tool, because stacked items would
     * have to share one tag.
     */
    public BuildingToolItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // All handling happens on the client; the server side only returns the result below, with
        // no stack change.
        if (world.isClientSide) {
            // Client side: delegate right click to the client handler via reflection
            try {
                // The handler is looked up by its full class name so this common class has no
                // compile-time link to client code; handleRightClick must be a public static
                // method taking an ItemStack, because invoke is passed a null receiver.
                Class<?> handlerClass = Class.forName("minelio.hundred_years_war.client.handler.BuildingToolClientHandler");
                handlerClass.getMethod("handleRightClick", ItemStack.class)
                        .invoke(null, stack);
            } catch (Exception e) {
                // Handler unavailable; ignore
            }
        }

        // sidedSuccess reports SUCCESS on the client and CONSUME on the server, so the click
        // counts as handled on both sides even when the reflective call failed.
        return InteractionResultHolder.sidedSuccess(stack, world.isClientSide);
    }

    // ==================== NBT Getters/Setters ====================

    public static Mode getMode(ItemStack stack) {
        // valueOf throws IllegalArgumentException if the stored string is not a Mode constant
        // name; the same holds for the other enum getters below.
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("Mode")) {
            return Mode.valueOf(ItemStackNbtCompat.getTag(stack).getString("Mode"));
        }
        return Mode.SAVE;
    }

    public static void setMode(ItemStack stack, Mode mode) {
        // getOrCreateTag adds a tag to an untagged stack, so every setter that goes through it
        // also makes hasTag true from then on.
        ItemStackNbtCompat.getOrCreateTag(stack).putString("Mode", mode.name());
    }

    public static SaveState getSaveState(ItemStack stack) {
        // With no tag or no key, the result is NONE, which the tooltip shows with the "none" save
        // key.
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("SaveState")) {
            return SaveState.valueOf(ItemStackNbtCompat.getTag(stack).getString("SaveState"));
        }
        return SaveState.NONE;
    }

    public static void setSaveState(ItemStack stack, SaveState state) {
        ItemStackNbtCompat.getOrCreateTag(stack).putString("SaveState", state.name());
    }

    public static FillState getFillState(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("FillState")) {
            return FillState.valueOf(ItemStackNbtCompat.getTag(stack).getString("FillState"));
        }
        return FillState.NONE;
    }

    public static void setFillState(ItemStack stack, FillState state) {
        ItemStackNbtCompat.getOrCreateTag(stack).putString("FillState", state.name());
    }

    public static FillMode getFillMode(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("FillMode")) {
            return FillMode.valueOf(ItemStackNbtCompat.getTag(stack).getString("FillMode"));
        }
        return FillMode.SHAPE; // Default to shape
    }

    public static void setFillMode(ItemStack stack, FillMode mode) {
        ItemStackNbtCompat.getOrCreateTag(stack).putString("FillMode", mode.name());
    }

    public static ShapeType getShapeType(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("ShapeType")) {
            return ShapeType.valueOf(ItemStackNbtCompat.getTag(stack).getString("ShapeType"));
        }
        return ShapeType.SPHERE;
    }

    public static void setShapeType(ItemStack stack, ShapeType type) {
        ItemStackNbtCompat.getOrCreateTag(stack).putString("ShapeType", type.name());
    }

    /**
     * Missing values become 4, and stored values are clamped again on read, so a tag written some
     * other way with 100 reads as 64 and one with -3 reads as 1.
     */
    public static int getShapeRadius(ItemStack stack) {
        int radius = DEFAULT_SHAPE_RADIUS;
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("ShapeRadius")) {
            radius = ItemStackNbtCompat.getTag(stack).getInt("ShapeRadius");
        }
        return Math.max(MIN_SHAPE_RADIUS, Math.min(MAX_SHAPE_RADIUS, radius));
    }

    public static void setShapeRadius(ItemStack stack, int radius) {
        // Clamping before the write means a request for 0 stores 1 and a request for 500 stores
        // 64.
        ItemStackNbtCompat.getOrCreateTag(stack).putInt(
                "ShapeRadius",
                Math.max(MIN_SHAPE_RADIUS, Math.min(MAX_SHAPE_RADIUS, radius))
        );
    }

    /**
     * getBoolean yields false for a missing key, and the hasTag check covers stacks with no tag,
     * so the option defaults to off.
     */
    public static boolean shouldRecognizeExistingPlaceholders(ItemStack stack) {
        return ItemStackNbtCompat.hasTag(stack)
                && ItemStackNbtCompat.getTag(stack).getBoolean("ShapeRecognizeExisting");
    }

    public static void setRecognizeExistingPlaceholders(ItemStack stack, boolean recognizeExistingPlaceholders) {
        ItemStackNbtCompat.getOrCreateTag(stack).putBoolean("ShapeRecognizeExisting", recognizeExistingPlaceholders);
    }

    /**
     * Same rule as the option above: off unless the key was explicitly stored as true.
     */
    public static boolean isShapeClearMode(ItemStack stack) {
        return ItemStackNbtCompat.hasTag(stack)
                && ItemStackNbtCompat.getTag(stack).getBoolean("ShapeClearMode");
    }

    public static void setShapeClearMode(ItemStack stack, boolean clearMode) {
        ItemStackNbtCompat.getOrCreateTag(stack).putBoolean("ShapeClearMode", clearMode);
    }

    /**
     * Positions are packed into one long with BlockPos.asLong and decoded with BlockPos.of; null
     * means "not selected" and is what the tooltip tests for.
     */
    public static BlockPos getFirstPos(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("FirstPos")) {
            return BlockPos.of(ItemStackNbtCompat.getTag(stack).getLong("FirstPos"));
        }
        return null;
    }

    /**
     * Passing null removes the key rather than storing anything, and it does not create a tag on
     * an untagged stack just to remove something.
     */
    public static void setFirstPos(ItemStack stack, BlockPos pos) {
        if (pos != null) {
            ItemStackNbtCompat.getOrCreateTag(stack).putLong("FirstPos", pos.asLong());
        } else {
            CompoundTag tag = ItemStackNbtCompat.getTag(stack);
            if (tag != null) {
                tag.remove("FirstPos");
            }
        }
    }

    public static BlockPos getSecondPos(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("SecondPos")) {
            return BlockPos.of(ItemStackNbtCompat.getTag(stack).getLong("SecondPos"));
        }
        return null;
    }

    public static void setSecondPos(ItemStack stack, BlockPos pos) {
        if (pos != null) {
            ItemStackNbtCompat.getOrCreateTag(stack).putLong("SecondPos", pos.asLong());
        } else {
            CompoundTag tag = ItemStackNbtCompat.getTag(stack);
            if (tag != null) {
                tag.remove("SecondPos");
            }
        }
    }

    /**
     * The entrance is the third save-mode point; resetSaveState clears it together with both
     * corners.
     */
    public static BlockPos getEntrancePos(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("EntrancePos")) {
            return BlockPos.of(ItemStackNbtCompat.getTag(stack).getLong("EntrancePos"));
        }
        return null;
    }

    public static void setEntrancePos(ItemStack stack, BlockPos pos) {
        if (pos != null) {
            ItemStackNbtCompat.getOrCreateTag(stack).putLong("EntrancePos", pos.asLong());
        } else {
            CompoundTag tag = ItemStackNbtCompat.getTag(stack);
            if (tag != null) {
                tag.remove("EntrancePos");
            }
        }
    }

    /**
     * Fill corners use keys separate from FirstPos and SecondPos, so a fill selection and a save
     * selection can coexist and be reset independently.
     */
    public static BlockPos getFillFirstPos(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("FillFirstPos")) {
            return BlockPos.of(ItemStackNbtCompat.getTag(stack).getLong("FillFirstPos"));
        }
        return null;
    }

    public static void setFillFirstPos(ItemStack stack, BlockPos pos) {
        if (pos != null) {
            ItemStackNbtCompat.getOrCreateTag(stack).putLong("FillFirstPos", pos.asLong());
        } else {
            CompoundTag tag = ItemStackNbtCompat.getTag(stack);
            if (tag != null) {
                tag.remove("FillFirstPos");
            }
        }
    }

    public static BlockPos getFillSecondPos(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("FillSecondPos")) {
            return BlockPos.of(ItemStackNbtCompat.getTag(stack).getLong("FillSecondPos"));
        }
        return null;
    }

    public static void setFillSecondPos(ItemStack stack, BlockPos pos) {
        if (pos != null) {
            ItemStackNbtCompat.getOrCreateTag(stack).putLong("FillSecondPos", pos.asLong());
        } else {
            CompoundTag tag = ItemStackNbtCompat.getTag(stack);
            if (tag != null) {
                tag.remove("FillSecondPos");
            }
        }
    }

    /**
     * Returns null when no template is stored; an empty stored string is also possible, and the
     * tooltip treats it like no template.
     */
    public static String getSelectedTemplate(ItemStack stack) {
        if (ItemStackNbtCompat.hasTag(stack) && ItemStackNbtCompat.getTag(stack).contains("SelectedTemplate")) {
            return ItemStackNbtCompat.getTag(stack).getString("SelectedTemplate");
        }
        return null;
    }

    public static void setSelectedTemplate(ItemStack stack, String template) {
        ItemStackNbtCompat.getOrCreateTag(stack).putString("SelectedTemplate", template);
    }

    // ==================== Utility Methods ====================

    public static void switchMode(ItemStack stack) {
        // Anything other than a non-empty stack of this item is ignored, so callers may pass
        // whatever is in the hand.
        if (stack.isEmpty() || !(stack.getItem() instanceof BuildingToolItem)) {
            return;
        }

        // The new mode is written before the resets, which only remove their own keys and leave
        // Mode alone.
        Mode currentMode = getMode(stack);
        Mode newMode = currentMode.next();
        setMode(stack, newMode);

        // Reset states when switching modes
        if (newMode == Mode.SAVE) {
            // Entering SAVE or PLACE clears both selections and the chosen template, so a template
            // picked earlier never carries into a new placement.
            resetSaveState(stack);
            resetFillState(stack);
            CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
            tag.remove("SelectedTemplate");
        } else if (newMode == Mode.PLACE) {
            resetSaveState(stack);
            resetFillState(stack);
            CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
            tag.remove("SelectedTemplate");
        } else if (newMode == Mode.FILL) {
            // Entering FILL clears both selections but keeps SelectedTemplate; since FILL is
            // always followed by SAVE, the template is still dropped on the next switch.
            resetSaveState(stack);
            resetFillState(stack);
        }
    }

    /**
     * Removes the state together with all three of its positions, so getSaveState returns NONE and
     * every save position reads null afterwards; the call creates an empty tag if the stack had
     * none.
     */
    public static void resetSaveState(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
        tag.remove("SaveState");
        tag.remove("FirstPos");
        tag.remove("SecondPos");
        tag.remove("EntrancePos");
    }

    /**
     * Clears the fill state and both fill corners together, leaving FillMode, the shape settings
     * and the template untouched.
     */
    public static void resetFillState(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
        tag.remove("FillState");
        tag.remove("FillFirstPos");
        tag.remove("FillSecondPos");
    }

    /**
     * Steps back one point at a time: with both corners set, the first call drops the second and
     * sets FIRST_POS, the second call drops the first and sets NONE, and with neither set a full
     * reset clears any leftover FillState.
     */
    public static void undoFillSelection(ItemStack stack) {
        BlockPos firstPos = getFillFirstPos(stack);
        BlockPos secondPos = getFillSecondPos(stack);
        if (secondPos != null) {
            setFillSecondPos(stack, null);
            // If only a second corner was ever set, removing it leaves no corners, so the state
            // becomes NONE rather than FIRST_POS.
            setFillState(stack, firstPos != null ? FillState.FIRST_POS : FillState.NONE);
        } else if (firstPos != null) {
            setFillFirstPos(stack, null);
            setFillState(stack, FillState.NONE);
        } else {
            resetFillState(stack);
        }
    }

    /**
     * A selection with only one corner still counts, matching the partial cases the tooltip shows.
     */
    public static boolean hasFillSelection(ItemStack stack) {
        return getFillFirstPos(stack) != null || getFillSecondPos(stack) != null;
    }

    // ==================== Tooltip ====================

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Two lines are shared by all modes, namely the current mode and the middle-click hint,
        // and the remaining lines depend only on the stored mode.
        Mode mode = getMode(stack);

        // Show current mode
        tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.current_mode")
                .withStyle(ChatFormatting.GRAY)
                .append(mode.getDisplayName().withStyle(mode.getColor())));

        // Middle-click hint
        tooltip.add(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.middle_click").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.switch_mode_text").withStyle(ChatFormatting.DARK_GRAY)));

        // Save mode shows its key hints, then the progress line, then one coloured line for each
        // stored position; positions that are absent are skipped, not shown as empty.
        if (mode == Mode.SAVE) {
            tooltip.add(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.key_v").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.undo_action").withStyle(ChatFormatting.DARK_GRAY)));

            tooltip.add(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.right_click").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.use_save_text").withStyle(ChatFormatting.DARK_GRAY)));

            SaveState state = getSaveState(stack);
            // Mapping from state to translation key is kept in getSaveStateKey so the switch is
            // checked against every constant.
            String stateKey = getSaveStateKey(state);

            tooltip.add(Component.translatable(stateKey).withStyle(ChatFormatting.AQUA));

            BlockPos first = getFirstPos(stack);
            if (first != null) {
                tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.first_pos", first.toShortString())
                        .withStyle(ChatFormatting.GREEN));
            }
            BlockPos second = getSecondPos(stack);
            if (second != null) {
                tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.second_pos", second.toShortString())
                        .withStyle(ChatFormatting.RED));
            }
            BlockPos entrance = getEntrancePos(stack);
            if (entrance != null) {
                tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.entrance_pos", entrance.toShortString())
                        .withStyle(ChatFormatting.BLUE));
            }
        } else if (mode == Mode.PLACE) {
            tooltip.add(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.key_v").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.open_template_list").withStyle(ChatFormatting.DARK_GRAY)));

            tooltip.add(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.right_click").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.use_place_text").withStyle(ChatFormatting.DARK_GRAY)));

            // Only a non-null, non-empty template name produces a line, so clearing the key and
            // storing an empty string look the same here.
            String template = getSelectedTemplate(stack);
            if (template != null && !template.isEmpty()) {
                tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.selected_template", template)
                        .withStyle(ChatFormatting.GOLD));
            }
        } else if (mode == Mode.FILL) {
            tooltip.add(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.key_v").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.open_fill_ui").withStyle(ChatFormatting.DARK_GRAY)));

            // The fill mode line always appears, and the right-click hint and the details below
            // depend on AREA versus SHAPE.
            FillMode fillMode = getFillMode(stack);
            tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.fill_mode",
                    fillMode.getDisplayName().withStyle(fillMode.getColor())).withStyle(ChatFormatting.GRAY));

            if (fillMode == FillMode.AREA) {
                tooltip.add(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                        .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.right_click").withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.fill.area_use_text").withStyle(ChatFormatting.DARK_GRAY)));

                BlockPos firstFill = getFillFirstPos(stack);
                if (firstFill != null) {
                    tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.fill.area_first_pos", firstFill.toShortString())
                            .withStyle(ChatFormatting.YELLOW));
                }

                BlockPos secondFill = getFillSecondPos(stack);
                if (secondFill != null) {
                    tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.fill.area_second_pos", secondFill.toShortString())
                            .withStyle(ChatFormatting.YELLOW));
                }

                // All four corner combinations are handled, so the size calculation in the final
                // branch runs only when both corners are non-null.
                if (firstFill == null && secondFill == null) {
                    tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.fill.area_none")
                            .withStyle(ChatFormatting.DARK_GRAY));
                } else if (firstFill != null && secondFill == null) {
                    tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.fill.area_first_only")
                            .withStyle(ChatFormatting.GOLD));
                } else if (secondFill != null && firstFill == null) {
                    tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.fill.area_second_only")
                            .withStyle(ChatFormatting.GOLD));
                } else {
                    // Sizes are inclusive, so corners at x 10 and x 13 give 4; with sizes 4, 2 and
                    // 3 the volume line shows 24 blocks.
                    int sizeX = Math.abs(firstFill.getX() - secondFill.getX()) + 1;
                    int sizeY = Math.abs(firstFill.getY() - secondFill.getY()) + 1;
                    int sizeZ = Math.abs(firstFill.getZ() - secondFill.getZ()) + 1;
                    int volume = sizeX * sizeY * sizeZ;
                    tooltip.add(Component.translatable("gui.hundred_years_war.placeholder_fill.dimensions", sizeX, sizeY, sizeZ)
                            .withStyle(ChatFormatting.AQUA));
                    tooltip.add(Component.translatable("gui.hundred_years_war.placeholder_fill.volume", volume)
                            .withStyle(ChatFormatting.AQUA));
                }
            } else {
                tooltip.add(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                        .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.right_click").withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.translatable("item.hundred_years_war.building_tool.tooltip.fill.shape_use_text").withStyle(ChatFormatting.DARK_GRAY)));

                ShapeType shapeType = getShapeType(stack);
                tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.shape_type",
                        shapeType.getDisplayName().withStyle(shapeType.getColor())).withStyle(ChatFormatting.AQUA));
                // Uses the clamped getter, so the tooltip never shows a radius outside 1 to 64.
                tooltip.add(Component.translatable("item.hundred_years_war.building_tool.tooltip.shape_radius", getShapeRadius(stack))
                        .withStyle(ChatFormatting.AQUA));
                // The option is read twice, once to pick the on/off key and once to pick green or
                // red, so the text and the colour always agree.
                tooltip.add(Component.translatable(
                        "item.hundred_years_war.building_tool.tooltip.shape_recognize_existing",
                        Component.translatable(shouldRecognizeExistingPlaceholders(stack)
                                        ? "action.hundred_years_war.state.on"
                                        : "action.hundred_years_war.state.off")
                                .withStyle(shouldRecognizeExistingPlaceholders(stack)
                                        ? ChatFormatting.GREEN
                                        : ChatFormatting.RED))
                        .withStyle(ChatFormatting.AQUA));
                // Clear mode uses the same on/off pattern and colours as the option above it.
                tooltip.add(Component.translatable(
                        "item.hundred_years_war.building_tool.tooltip.shape_clear_mode",
                        Component.translatable(isShapeClearMode(stack)
                                        ? "action.hundred_years_war.state.on"
                                        : "action.hundred_years_war.state.off")
                                .withStyle(isShapeClearMode(stack)
                                        ? ChatFormatting.GREEN
                                        : ChatFormatting.RED))
                        .withStyle(ChatFormatting.AQUA));
            }
        }
    }

    private static String getSaveStateKey(SaveState state) {
        // The switch expression has no default branch and must cover every SaveState, so adding a
        // constant requires a key here; READY_TO_SAVE maps to the entrance prompt.
        return switch (state) {
            case NONE -> "item.hundred_years_war.building_tool.tooltip.save.none";
            case FIRST_POS -> "item.hundred_years_war.building_tool.tooltip.save.first_pos";
            case SECOND_POS -> "item.hundred_years_war.building_tool.tooltip.save.second_pos";
            case READY_TO_SAVE -> "item.hundred_years_war.building_tool.tooltip.save.entrance";
        };
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint depends only on SaveState, so it shows in any mode whenever the stored state
        // is READY_TO_SAVE, and switchMode removes it by clearing that state.
        return getSaveState(stack) == SaveState.READY_TO_SAVE;
    }
}
