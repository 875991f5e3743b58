/*
 * Defines an invisible, walk-through block that carries a SpawnPointBlockEntity, whose tick runs
 * only on the server. Its outline appears only for creative players and for living entities
 * holding the spawn point item or a BuildingToolItem, and that outline is also what they can aim
 * at. Using the block on the server calls the block entity's sync and then sends the player an
 * open-workstation packet of type SPAWN_POINT. Pick-block passes the stack to the block entity's
 * saveToItem. The tooltip reads settings back from the item's block-entity tag, using defaults for
 * missing keys.
 */
package minelio.hundred_years_war.main.spawn;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class SpawnPointBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds the block through the Properties constructor.
     */
    public static final MapCodec<SpawnPointBlock> CODEC = simpleCodec(SpawnPointBlock::new);
    /**
     * Only horizontal directions, shared with vanilla horizontal blocks.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * A slab 2 pixels high across the full 16x16 footprint, used as both outline and visual shape
     * when the block is shown.
     */
    private static final VoxelShape FULL_BLOCK_SHAPE = Block.box(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D);

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Defaults: entities pass through it, placing another block can replace it, it breaks
     * instantly and drops nothing when broken; getCloneItemStack is what puts its data onto an
     * item.
     */
    public SpawnPointBlock() {
        this(BlockBehaviour.Properties.of()
                .noCollission()
                .noOcclusion()
                .replaceable()
                .instabreak()
                .strength(0.0F)
                .sound(SoundType.WOOL)
                .noLootTable());
    }

    public SpawnPointBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every state starts facing north until placement or rotation changes it.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places it facing south.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Structure rotation turns the facing, e.g. CLOCKWISE_90 turns NORTH into EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation for the current facing; LEFT_RIGHT turns NORTH into
        // SOUTH and leaves EAST unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No model is ever drawn; the only thing a viewer can see is the outline from getShape.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline shape is also what cursor ray traces hit, so anyone for whom it is empty can
        // neither see nor target the block.
        return shouldDisplay(context) ? FULL_BLOCK_SHAPE : Shapes.empty();
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
        return shouldDisplay(context) ? FULL_BLOCK_SHAPE : Shapes.empty();
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision stays empty even for viewers who see the outline, so no entity is ever blocked
        // by it.
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The work runs only on the server; the client side just returns success.
        if (!(level.isClientSide) && player instanceof ServerPlayer serverPlayer) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof SpawnPointBlockEntity spawnPoint) {
                // The block entity's sync is called before the open packet is sent, so whatever
                // sync pushes goes out first.
                spawnPoint.sync();

                ServerPacketHandler.sendOpenWorkstationSync(
                        serverPlayer,
                        pos,
                        OpenWorkstationSyncPacket.WorkstationType.SPAWN_POINT
                );
            }
        }
        // SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpawnPointBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // No ticker on the client; on the server createTickerHelper yields null for any block
        // entity type other than SPAWN_POINT.
        if (!level.isClientSide) {
            return createTickerHelper(
                    blockEntityType,
                    ModBlockEntities.SPAWN_POINT.get(),
                    (lvl, blockPos, blockState, blockEntity) -> blockEntity.serverTick()
            );
        }
        return null;
    }

    /**
     * The shape stays hidden unless the context names a living entity; a context with no entity,
     * or with a non-living one, gets the empty shape.
     */
    private boolean shouldDisplay(CollisionContext context) {
        if (!(context instanceof EntityCollisionContext entityContext)
                || !(entityContext.getEntity() instanceof LivingEntity living)) {
            return false;
        }

        // Creative players see it whatever they hold.
        if (living instanceof Player player && player.isCreative()) {
            return true;
        }

        // Either hand counts, e.g. a survival player with a BuildingToolItem in the off hand sees
        // it.
        return isHighlightStack(living.getMainHandItem()) || isHighlightStack(living.getOffhandItem());
    }

    private boolean isHighlightStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Matches this block's own item or any BuildingToolItem, whatever data the stack carries.
        return stack.is(this.asItem()) || stack.getItem() instanceof BuildingToolItem;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!state.is(newState.getBlock())) {
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // super gives the plain block item, and the block entity's saveToItem then writes its data
        // onto that stack; if no SpawnPointBlockEntity is at pos, the plain item is returned.
        ItemStack stack = super.getCloneItemStack(level, pos, state);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
            spawnPoint.saveToItem(stack, level.registryAccess());
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // A null tag and an empty tag both mean the stack has no saved settings: the tooltip gets
        // one grey line and nothing else.
        CompoundTag blockEntityTag = ItemStackNbtCompat.getBlockEntityTag(stack);
        if (blockEntityTag == null || blockEntityTag.isEmpty()) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.no_data")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }

        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.header")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        // Absent numeric and boolean keys read as 0 or false through the CompoundTag getters, so a
        // partial tag still renders.
        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.activation_distance",
                        formatDouble(blockEntityTag.getDouble("ActivationDistance")))
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        // MinimumActivationDuration alone falls back to 200 when no int is stored under it.
        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.minimum_activation_duration",
                        blockEntityTag.contains("MinimumActivationDuration", Tag.TAG_INT)
                                ? blockEntityTag.getInt("MinimumActivationDuration")
                                : 200)
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.range",
                        formatDouble(blockEntityTag.getDouble("HorizontalRange")),
                        formatDouble(blockEntityTag.getDouble("VerticalRange")))
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        if (blockEntityTag.getBoolean("SurvivalOrAdventureOnly")) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.survival_or_adventure_only")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        int perSpawn = blockEntityTag.getInt("PerSpawn");
        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.per_spawn", perSpawn)
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        // With Infinite set, the Remaining count is not shown at all.
        if (blockEntityTag.getBoolean("Infinite")) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.infinite")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.remaining",
                            blockEntityTag.getInt("Remaining"))
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        int maxActive = blockEntityTag.getInt("MaxActive");
        // A MaxActive that is zero, negative or missing adds no line.
        if (maxActive > 0) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.max_active", maxActive)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.interval",
                        blockEntityTag.getInt("MinInterval"),
                        blockEntityTag.getInt("MaxInterval"))
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        if (blockEntityTag.getBoolean("PeriodicReset")) {
            // The reset interval is listed only when PeriodicReset is set and the interval is
            // positive; a periodic reset with interval 0 shows nothing.
            long resetInterval = blockEntityTag.getLong("ResetInterval");
            if (resetInterval > 0L) {
                tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.periodic_reset", resetInterval)
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
        }
        // Exactly one of paused or running is always shown.
        tooltip.add(blockEntityTag.getBoolean("Paused")
                ? Component.translatable("item.hundred_years_war.spawn_point.state.paused").withStyle(net.minecraft.ChatFormatting.GRAY)
                : Component.translatable("item.hundred_years_war.spawn_point.state.running").withStyle(net.minecraft.ChatFormatting.GRAY));

        net.minecraft.nbt.ListTag entries = blockEntityTag.getList("SpawnEntries", Tag.TAG_COMPOUND);
        // An empty or missing entry list ends the tooltip with a red line.
        if (entries.isEmpty()) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.entries_empty")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }

        tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.entries", entries.size())
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        // At most three entries are listed: with 5 entries, 3 lines follow and entry_more reports
        // 2.
        int displayCount = Math.min(entries.size(), 3);
        for (int i = 0; i < displayCount; i++) {
            CompoundTag entry = entries.getCompound(i);
            ResourceLocation entityId = ResourceLocation.parse(entry.getString("id"));
            int weight = entry.getInt("weight");
            // Ids not found in the entity registry fall back to the raw id text as the name.
            Component name = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId)
                    .map(EntityType::getDescription)
                    .orElse(Component.literal(entityId.toString()));
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.entry", name, weight)
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        if (entries.size() > displayCount) {
            tooltip.add(Component.translatable("item.hundred_years_war.spawn_point.entry_more", entries.size() - displayCount)
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }

    private static String formatDouble(double value) {
        // Locale.ROOT keeps a '.' decimal separator on every system; one decimal place, so 12.345
        // shows as "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
