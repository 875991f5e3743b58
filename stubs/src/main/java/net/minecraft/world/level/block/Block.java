// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.Block: only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    /**
     * Gives null in this stub; Minecraft's Block returns a codec that builds a plain block from
     * properties.
     */
    @Override
    protected MapCodec<? extends Block> codec() { return null; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        for (Direction d : Direction.values()) {
            BlockPos neighbour = pos.relative(d);
            updated = updated.updateShape(d, level.getBlockState(neighbour), level, pos, neighbour);
        }
        return updated;
    }

    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighbourPos) {
        BlockState neighbour = level.getBlockState(neighbourPos);
        // Hides a face only behind a solid-render neighbour; Minecraft also compares occlusion
        // shapes and lets blocks skip faces against their own kind.
        return !neighbour.isSolidRender(level, neighbourPos);
    }

    /** Rolls the block's loot table at the position, with no tool. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        ResourceKey<LootTable> lootTable = state.getBlock().getLootTable();
        if (lootTable == null) {
            return List.of();
        }
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity)
                .create(LootContextParamSets.BLOCK);
        return level.getServer().reloadableRegistries().getLootTable(lootTable).getRandomItems(params);
    }

    /** Puts the stack into the level as an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Spawns at the exact centre with no game rule check; Minecraft jitters the position, sets
        // a pickup delay and drops nothing when block drops are off.
        if (!level.isClientSide && !stack.isEmpty()) {
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack));
        }
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** Called before a player breaks the block; returns the state being broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) {
        // Only returns the state here; Minecraft also spawns break particles and emits a game
        // event.
        return state;
    }

    /**
     * Empty in this stub; Minecraft's Block returns a stack of its own item.
     */
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return ItemStack.EMPTY; }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    /** The id the block is registered under ("minecraft:stone"), or null before registration. */
    @Nullable
    public String getRegistryId() {
        net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? null : key.toString();
    }

    public String getDescriptionId() {
        String id = getRegistryId();
        if (id == null) return "block.unregistered." + getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
        return "block." + id.replace(':', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override
    protected String lootTableOwnerId() { return getRegistryId(); }

    /** The block's own item: the item registered under the block's id, or air. */
    @Override
    public Item asItem() { return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this)); }

    @Override
    public String toString() {
        String id = getRegistryId();
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
