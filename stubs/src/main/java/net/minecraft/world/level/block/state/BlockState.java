// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.state.BlockState: only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one value for each of its properties. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() { return owner; }

    public Holder<Block> getBlockHolder() { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(owner); }

    public boolean is(Block block) { return owner == block; }

    public boolean is(Holder<Block> holder) { return holder.value() == owner; }

    public boolean is(TagKey<Block> tag) { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }

    public boolean isAir() { return owner.properties().isAir; }

    public boolean liquid() { return owner.properties().liquid; }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public boolean isSolid() { return !isAir() && !liquid() && owner.properties().hasCollision && !owner.properties().replaceable; }

    public boolean blocksMotion() { return !isAir() && !liquid() && owner.properties().hasCollision; }

    public boolean canBeReplaced() { return owner.properties().replaceable || isAir() || liquid(); }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    public SoundType getSoundType() { return owner.properties().soundType; }

    public PushReaction getPistonPushReaction() { return owner.properties().pushReaction; }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape shape = getCollisionShape(level, pos);
        // Compares only bounding boxes, so any non-empty shape that spans the whole cube counts as
        // full; the game tests the whole shape.
        return !shape.isEmpty() && shape.bounds().equals(Shapes.block().bounds());
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }

    /**
     * Ignores the face and needs a full collision box; the game checks only the given face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }

    /**
     * Ignores the entity; the game takes the collision shape in that entity's context.
     */
    public boolean entityCanStandOn(BlockGetter level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        return isFaceSturdy(level, pos, Direction.UP);
    }

    public boolean canSurvive(net.minecraft.world.level.LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    /**
     * Returns this unchanged; the game passes the update to the block's own updateShape.
     */
    public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return this;
    }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        java.util.LinkedHashMap<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
        next.put(property, value);
        return owner.getStateDefinition().stateFor(next);
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        java.util.List<T> all = java.util.List.copyOf(property.getPossibleValues());
        int i = all.indexOf(getValue(property));
        return setValue(property, all.get((i + 1) % all.size()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Block{").append(owner).append('}');
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(e.getValue());
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
