package minelio.hundred_years_war.main.blocks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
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

    private String templateName = "";
    private Vec3i size = Vec3i.f_123288_;
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private BlockPos placementPos = BlockPos.f_121853_;
    private boolean taskComplete = false;
    private int currentBlockIndex = 0; // 当前处理到的方块索引
    private int currentBatchIndex = 0;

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
    public Packet<ClientGamePacketListener> m_58483_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return ClientboundBlockEntityDataPacket.m_195642_(this, blockEntity -> tag);
    }

    @Override
    public @NotNull CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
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
    public void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("TemplateName", templateName);
        tag.m_128385_("Size", new int[]{size.m_123341_(), size.m_123342_(), size.m_123343_()});
        tag.m_128359_("Rotation", rotation.name());
        tag.m_128359_("Mirror", mirror.name());
        tag.m_128385_("PlacementPos", new int[]{placementPos.m_123341_(), placementPos.m_123342_(), placementPos.m_123343_()});
        tag.m_128379_("TaskComplete", taskComplete);
        tag.m_128405_("CurrentBlockIndex", currentBlockIndex);
        tag.m_128405_("CurrentBatchIndex", currentBatchIndex);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        templateName = tag.m_128461_("TemplateName");
        int[] sizeArray = tag.m_128465_("Size");
        if (sizeArray.length == 3) {
            size = new Vec3i(sizeArray[0], sizeArray[1], sizeArray[2]);
        }
        rotation = Rotation.valueOf(tag.m_128461_("Rotation"));
        mirror = Mirror.valueOf(tag.m_128461_("Mirror"));
        int[] posArray = tag.m_128465_("PlacementPos");
        if (posArray.length == 3) {
            placementPos = new BlockPos(posArray[0], posArray[1], posArray[2]);
        }
        taskComplete = tag.m_128471_("TaskComplete");
        currentBlockIndex = tag.m_128451_("CurrentBlockIndex");
        currentBatchIndex = tag.m_128451_("CurrentBatchIndex");

        // 检查 currentBatchIndex 是否为 1，不恢复这种类型的任务
        if (currentBatchIndex != 1 && !taskComplete) {
            ConstructionManager.addBlockEntityToRestore(this);
        }

        // 更新包围盒
        updateBoundingBox();
    }

    public void restoreTask(ServerLevel serverLevel) {
        StructureTemplateManager structureTemplateManager = serverLevel.m_215082_();
        ResourceLocation structureLocation = new ResourceLocation("hundred_years_war", templateName);
        Optional<StructureTemplate> structureTemplateOptional = structureTemplateManager.m_230407_(structureLocation);
        if (structureTemplateOptional.isPresent()) {
            StructureTemplate structureTemplate = structureTemplateOptional.get();
            // 重新恢复未完成的任务
            StructurePlaceSettings placeSettings = new StructurePlaceSettings();
            placeSettings.m_74379_(rotation);
            placeSettings.m_74377_(mirror);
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


    public void updateBoundingBox() {
        Vec3i structureSize = this.size;
        Rotation rotation = this.rotation;
        BlockPos placementPos = this.placementPos;
        BlockPos entityPos = this.m_58899_();

        if (structureSize != null && structureSize.m_123341_() > 0 && structureSize.m_123342_() > 0 && structureSize.m_123343_() > 0) {
            Vec3i rotatedSize = rotateVec3i(structureSize, rotation);
            BlockPos offset = calculateOffset(structureSize, rotation);

            double dx = placementPos.m_123341_() - entityPos.m_123341_();
            double dy = placementPos.m_123342_() - entityPos.m_123342_();
            double dz = placementPos.m_123343_() - entityPos.m_123343_();

            double startX = offset.m_123341_() + dx;
            double startY = offset.m_123342_() + dy;
            double startZ = offset.m_123343_() + dz;
            double endX = startX + rotatedSize.m_123341_();
            double endY = startY + rotatedSize.m_123342_();
            double endZ = startZ + rotatedSize.m_123343_();

            this.boundingBox = new AABB(startX, startY, startZ, endX, endY, endZ);
        }
    }

    private Vec3i rotateVec3i(Vec3i vec, Rotation rotation) {
        switch (rotation) {
            case CLOCKWISE_90:
                return new Vec3i(-vec.m_123343_(), vec.m_123342_(), vec.m_123341_());
            case CLOCKWISE_180:
                return new Vec3i(-vec.m_123341_(), vec.m_123342_(), -vec.m_123343_());
            case COUNTERCLOCKWISE_90:
                return new Vec3i(vec.m_123343_(), vec.m_123342_(), -vec.m_123341_());
            case NONE:
            default:
                return vec;
        }
    }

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
                return BlockPos.f_121853_;
        }
    }

    public AABB getAbsoluteBoundingBox() {
        if (boundingBox == null) {
            return null;
        }
        BlockPos entityPos = this.m_58899_();
        return boundingBox.m_82386_(entityPos.m_123341_(), entityPos.m_123342_(), entityPos.m_123343_());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


}
