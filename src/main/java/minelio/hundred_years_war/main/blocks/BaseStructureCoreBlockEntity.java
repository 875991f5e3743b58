/*
 * Stores the settings of one structure build (template name, size, rotation, mirror, placement
 * position) and its saved progress in a block entity. The same fields are written to disk and to
 * client sync data, so a reloaded or synced entity carries the same state. On load, an unfinished
 * task is queued with ConstructionManager so that restoreTask can later rebuild a ConstructionTask
 * from the saved block index. From the size, rotation and placement position it derives a bounding
 * box relative to the entity's own position, which getAbsoluteBoundingBox shifts into world
 * coordinates.
 */
package minelio.hundred_years_war.main.blocks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.structure.ConstructionManager;
import minelio.hundred_years_war.main.structure.ConstructionTask;

public class BaseStructureCoreBlockEntity extends BlockEntity {

    /**
     * The template path inside the hundred_years_war namespace, used by restoreTask to look the
     * template up again.
     */
    private String templateName = "";
    /**
     * Unrotated template dimensions; while any component is zero or less, updateBoundingBox leaves
     * the box unchanged.
     */
    private Vec3i size = Vec3i.ZERO;
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private BlockPos placementPos = BlockPos.ZERO;
    private boolean taskComplete = false;
    private int currentBlockIndex = 0; // 当前处理到的方块索引
    /**
     * Saved with the other progress fields; on load, a value of 1 stops the entity from being
     * queued for restoration.
     */
    private int currentBatchIndex = 0;

    /**
     * Relative to this entity's block position and null until updateBoundingBox first sees a
     * positive size.
     */
    private AABB boundingBox;

    private boolean selected;

    public BaseStructureCoreBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) ModBlockEntities.BASE_STRUCTURE_CORE.get(), pos, state);
    }

    // 添加方法以设置模板数据
    public void setTemplateData(String templateName, Vec3i size, Rotation rotation, Mirror mirror, BlockPos placementPos) {
        this.templateName = templateName;
        this.size = size;
        this.rotation = rotation;
        this.mirror = mirror;
        this.placementPos = placementPos;

    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Builds the sync packet from saveAdditional, so the client gets exactly the fields saved
        // to disk, including progress counters.
        return ClientboundBlockEntityDataPacket.create(this, (blockEntity, registries) -> {
            CompoundTag tag = new CompoundTag();
            this.saveAdditional(tag, registries);
            return tag;
        });
    }

    @Override
    public @NotNull CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        this.saveAdditional(tag, registries);
        return tag;
    }

    public void setTaskComplete(boolean taskComplete) {
        this.taskComplete = taskComplete;
    }

    public boolean isTaskComplete() {
        return taskComplete;
    }

    public void setCurrentBlockIndex(int currentBlockIndex) {
        this.currentBlockIndex = currentBlockIndex;
    }

    public int getCurrentBlockIndex() {
        return currentBlockIndex;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("TemplateName", templateName);
        tag.putIntArray("Size", new int[]{size.getX(), size.getY(), size.getZ()});
        tag.putString("Rotation", rotation.name());
        tag.putString("Mirror", mirror.name());
        tag.putIntArray("PlacementPos", new int[]{placementPos.getX(), placementPos.getY(), placementPos.getZ()});
        tag.putBoolean("TaskComplete", taskComplete);
        tag.putInt("CurrentBlockIndex", currentBlockIndex);
        tag.putInt("CurrentBatchIndex", currentBatchIndex);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        templateName = tag.getString("TemplateName");
        int[] sizeArray = tag.getIntArray("Size");
        // Arrays of any other length, for example a missing key, keep the current value instead of
        // failing.
        if (sizeArray.length == 3) {
            size = new Vec3i(sizeArray[0], sizeArray[1], sizeArray[2]);
        }
        rotation = Rotation.valueOf(tag.getString("Rotation"));
        mirror = Mirror.valueOf(tag.getString("Mirror"));
        int[] posArray = tag.getIntArray("PlacementPos");
        if (posArray.length == 3) {
            placementPos = new BlockPos(posArray[0], posArray[1], posArray[2]);
        }
        taskComplete = tag.getBoolean("TaskComplete");
        currentBlockIndex = tag.getInt("CurrentBlockIndex");
        currentBatchIndex = tag.getInt("CurrentBatchIndex");

        // 检查 currentBatchIndex 是否为 1，不恢复这种类型的任务
        if (currentBatchIndex != 1 && !taskComplete) {
            ConstructionManager.addBlockEntityToRestore(this);
        }

        // 更新包围盒
        updateBoundingBox();
    }

    /**
     * Recreates the construction from saved state, resuming at currentBlockIndex and passing this
     * entity so the task can report back to it; if the template cannot be found, nothing is
     * queued.
     */
    public void restoreTask(ServerLevel serverLevel) {
        StructureTemplateManager structureTemplateManager = serverLevel.getStructureManager();
        ResourceLocation structureLocation = ResourceLocation.fromNamespaceAndPath("hundred_years_war", templateName);
        Optional<StructureTemplate> structureTemplateOptional = structureTemplateManager.get(structureLocation);
        if (structureTemplateOptional.isPresent()) {
            StructureTemplate structureTemplate = structureTemplateOptional.get();
            // 重新恢复未完成的任务
            StructurePlaceSettings placeSettings = new StructurePlaceSettings();
            placeSettings.setRotation(rotation);
            placeSettings.setMirror(mirror);
            ConstructionTask task = new ConstructionTask(
                    serverLevel,
                    structureTemplate,
                    placeSettings,
                    placementPos,
                    1200,
                    templateName,
                    currentBlockIndex,
                    this
            );
            ConstructionManager.addTask(task);
        }
    }

    public Vec3i getSize() {
        return size;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public BlockPos getPlacementPos() {
        return placementPos;
    }

    public void setCurrentBatchIndex(int currentBatchIndex) {
        this.currentBatchIndex = currentBatchIndex;
    }

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public AABB getBoundingBox() {
        return boundingBox;
    }


    /**
     * Result in entity-relative coordinates, worked example: size (3,2,5) at CLOCKWISE_90 gives
     * rotated (-5,2,3) and offset (1,0,0); with placement 2 blocks east and 1 north of the entity
     * (dx 2, dz -1), the corners are (3,0,-1) and (-2,2,2), which AABB orders into min (-2,0,-1)
     * and max (3,2,2).
     */
    public void updateBoundingBox() {
        Vec3i structureSize = this.size;
        Rotation rotation = this.rotation;
        BlockPos placementPos = this.placementPos;
        BlockPos entityPos = this.getBlockPos();

        // A zero or negative size skips the update, so an entity that never got template data
        // keeps a null box.
        if (structureSize != null && structureSize.getX() > 0 && structureSize.getY() > 0 && structureSize.getZ() > 0) {
            Vec3i rotatedSize = rotateVec3i(structureSize, rotation);
            BlockPos offset = calculateOffset(structureSize, rotation);

            double dx = placementPos.getX() - entityPos.getX();
            double dy = placementPos.getY() - entityPos.getY();
            double dz = placementPos.getZ() - entityPos.getZ();

            double startX = offset.getX() + dx;
            double startY = offset.getY() + dy;
            double startZ = offset.getZ() + dz;
            double endX = startX + rotatedSize.getX();
            double endY = startY + rotatedSize.getY();
            double endZ = startZ + rotatedSize.getZ();

            this.boundingBox = new AABB(startX, startY, startZ, endX, endY, endZ);
        }
    }

    /**
     * Turns the footprint about the Y axis; X or Z may become negative, which is acceptable
     * because AABB sorts each corner pair.
     */
    private Vec3i rotateVec3i(Vec3i vec, Rotation rotation) {
        switch (rotation) {
            case CLOCKWISE_90:
                return new Vec3i(-vec.getZ(), vec.getY(), vec.getX());
            case CLOCKWISE_180:
                return new Vec3i(-vec.getX(), vec.getY(), -vec.getZ());
            case COUNTERCLOCKWISE_90:
                return new Vec3i(vec.getZ(), vec.getY(), -vec.getX());
            case NONE:
            default:
                return vec;
        }
    }

    /**
     * Shift of one block on the axes that the rotation flips, so the box covers whole block cells
     * rather than ending one block short.
     */
    private BlockPos calculateOffset(Vec3i vec, Rotation rotation) {
        switch (rotation) {
            case CLOCKWISE_90:
                return new BlockPos(1, 0, 0);
            case CLOCKWISE_180:
                return new BlockPos(1, 0, 1);
            case COUNTERCLOCKWISE_90:
                return new BlockPos(0, 0, 1);
            case NONE:
            default:
                return BlockPos.ZERO;
        }
    }

    /**
     * Returns null while no box has been computed; otherwise shifts the relative box by this
     * entity's block coordinates into world space.
     */
    public AABB getAbsoluteBoundingBox() {
        if (boundingBox == null) {
            return null;
        }
        BlockPos entityPos = this.getBlockPos();
        return boundingBox.move(entityPos.getX(), entityPos.getY(), entityPos.getZ());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


}
