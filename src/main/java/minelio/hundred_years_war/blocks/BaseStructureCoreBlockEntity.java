/*
 * Keeps, per core block, which structure template is being built and how far its construction has
 * got, and turns that into a bounding box relative to the block. setTemplateData fills the
 * template fields. method_11007 writes them and the progress counters to NBT. method_11014 reads
 * them back, queues the entity with ConstructionManager while the build is unfinished, and
 * rebuilds the box. restoreTask is the second half of that restore: it reloads the named template
 * and hands a resumed ConstructionTask, carrying this entity, to ConstructionManager. Both client
 * sync methods send the same NBT, so the client receives every saved field.
 */
package minelio.hundred_years_war.blocks;

import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3485;
import net.minecraft.class_3492;
import net.minecraft.class_3499;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.structure.ConstructionManager;
import minelio.hundred_years_war.structure.ConstructionTask;

public class BaseStructureCoreBlockEntity extends class_2586 {
    private String templateName = "";
    private class_2382 size = class_2382.field_11176;
    private class_2470 rotation = class_2470.field_11467;
    private class_2415 mirror = class_2415.field_11302;
    private class_2338 placementPos = class_2338.field_10980;
    private boolean taskComplete = false;
    private int currentBlockIndex = 0;
    /**
     * Only stored, saved and compared; a saved value of exactly 1 stops method_11014 from queueing
     * a restore.
     */
    private int currentBatchIndex = 0;
    /**
     * Relative to this entity's own position; stays null until updateBoundingBox runs with a
     * positive size.
     */
    private class_238 boundingBox;
    /**
     * Never written to or read from NBT, unlike every other field except boundingBox.
     */
    private boolean selected;


    public BaseStructureCoreBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.BASE_STRUCTURE_CORE, pos, state);
    }

    /**
     * Only stores values; boundingBox keeps its old value until updateBoundingBox is called, which
     * method_11014 does after each read.
     */
    public void setTemplateData(String templateName, class_2382 size, class_2470 rotation, class_2415 mirror, class_2338 placementPos) {
        this.templateName = templateName;
        this.size = size;
        this.rotation = rotation;
        this.mirror = mirror;
        this.placementPos = placementPos;
    }

    // ---------------------- 网络同步部分 ----------------------
    // 方块更新时，生成发送给客户端的同步数据包
    @Override
    public class_2596<class_2602> method_38235() {
        // The tag is filled once here, and the lambda returns that same tag whatever entity it is
        // given, so the packet carries everything method_11007 writes.
        class_2487 tag = new class_2487();
        this.method_11007(tag);
        return class_2622.method_39026(this, be -> tag);
    }

    // 区块初次加载时发送给客户端的数据
    @NotNull
    @Override
    public class_2487 method_16887() {
        // Same contents as the save data, including the progress counters.
        class_2487 tag = new class_2487();
        this.method_11007(tag);
        return tag;
    }

    // ---------------------- NBT 数据保存与读取 ----------------------
    public void setTaskComplete(boolean complete) {
        this.taskComplete = complete;
    }

    public boolean isTaskComplete() {
        return taskComplete;
    }

    public void setCurrentBlockIndex(int index) {
        this.currentBlockIndex = index;
    }

    public int getCurrentBlockIndex() {
        return currentBlockIndex;
    }

    @Override
    public void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        // Vectors are stored as three-element int arrays in x, y, z order, and rotation and mirror
        // as enum constant names that method_11014 reads back with valueOf.
        nbt.method_10582("TemplateName", templateName);
        nbt.method_10539("Size", new int[]{size.method_10263(), size.method_10264(), size.method_10260()});
        nbt.method_10582("Rotation", rotation.name());
        nbt.method_10582("Mirror", mirror.name());
        nbt.method_10539("PlacementPos", new int[]{placementPos.method_10263(), placementPos.method_10264(), placementPos.method_10260()});
        nbt.method_10556("TaskComplete", taskComplete);
        nbt.method_10569("CurrentBlockIndex", currentBlockIndex);
        nbt.method_10569("CurrentBatchIndex", currentBatchIndex);
    }

    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        this.templateName = nbt.method_10558("TemplateName");
        int[] sizeArray = nbt.method_10561("Size");
        // An array of any other length leaves the current size unchanged.
        if (sizeArray.length == 3) {
            this.size = new class_2382(sizeArray[0], sizeArray[1], sizeArray[2]);
        }
        // valueOf needs the exact constant name written by method_11007; any other string throws
        // IllegalArgumentException, which this method does not catch.
        this.rotation = class_2470.valueOf(nbt.method_10558("Rotation"));
        this.mirror = class_2415.valueOf(nbt.method_10558("Mirror"));
        int[] posArray = nbt.method_10561("PlacementPos");
        if (posArray.length == 3) {
            this.placementPos = new class_2338(posArray[0], posArray[1], posArray[2]);
        }
        this.taskComplete = nbt.method_10577("TaskComplete");
        this.currentBlockIndex = nbt.method_10550("CurrentBlockIndex");
        this.currentBatchIndex = nbt.method_10550("CurrentBatchIndex");
        // Queues this entity for a later restoreTask call unless the saved batch index is exactly
        // 1 or the task is marked complete. For example, batch 0 with complete false is queued,
        // but batch 1 with complete false is not.
        if(this.currentBatchIndex != 1 && !this.taskComplete){
            ConstructionManager.addBlockEntityToRestore(this);
        }
        // The box itself is not saved, so it is rebuilt from the fields just read.
        updateBoundingBox();
    }

    // ---------------------- 任务恢复逻辑 ----------------------
    public void restoreTask(class_3218 world) {
        // Looks the template up under the hundred_years_war namespace with the saved name; if it
        // is absent, no task is created and taskComplete stays as it was.
        class_3485 manager = world.method_14183();
        class_2960 structureLocation = new class_2960("hundred_years_war", templateName);
        Optional<class_3499> structureTemplateOptional = manager.method_15094(structureLocation);
        if (structureTemplateOptional.isPresent()) {
            class_3499 structureTemplate = structureTemplateOptional.get();
            class_3492 placeSettings = new class_3492();
            placeSettings.method_15123(this.rotation);
            placeSettings.method_15125(this.mirror);
            // 这里只构造恢复任务，不重新设置任务完成状态
            ConstructionTask task = new ConstructionTask(world, structureTemplate, placeSettings, this.placementPos, 1200, templateName, currentBlockIndex, this);
            ConstructionManager.addTask(task);
        }
    }

    public class_2382 getSize() {
        return size;
    }

    public class_2470 getRotation() {
        return rotation;
    }

    public class_2338 getPlacementPos() {
        return placementPos;
    }

    public void setCurrentBatchIndex(int currentBatchIndex) {
        this.currentBatchIndex = currentBatchIndex;
    }

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public class_238 getBoundingBox() {
        return boundingBox;
    }

    public void updateBoundingBox() {
        class_2382 structureSize = this.size;
        class_2470 rotation = this.rotation;
        class_2338 placementPos = this.placementPos;
        class_2338 entityPos = this.method_11016();

        // Returns without touching boundingBox when any dimension is zero or negative, so the
        // previous box, or null, remains.
        if (structureSize == null || structureSize.method_10263() <= 0 || structureSize.method_10264() <= 0 || structureSize.method_10260() <= 0) {
            return;
        }

        // Worked example: size (3, 2, 5), rotation field_11463, placement (10, 64, 10) and entity
        // at (8, 64, 8) give rotatedSize (-5, 2, 3), offset (1, 0, 0) and deltas (2, 0, 2). The
        // box then runs from (3, 0, 2) to (-2, 2, 5), relative to the entity.
        class_2382 rotatedSize = rotateVec3i(structureSize, rotation);
        class_2338 offset = calculateOffset(structureSize, rotation);

        // Placement offset from this entity, which keeps the box in entity-relative coordinates.
        double dx = placementPos.method_10263() - entityPos.method_10263();
        double dy = placementPos.method_10264() - entityPos.method_10264();
        double dz = placementPos.method_10260() - entityPos.method_10260();

        double startX = offset.method_10263() + dx;
        double startY = offset.method_10264() + dy;
        double startZ = offset.method_10260() + dz;

        // Rotated extents can be negative, so an end coordinate can lie below its start on x or z.
        double endX = startX + rotatedSize.method_10263();
        double endY = startY + rotatedSize.method_10264();
        double endZ = startZ + rotatedSize.method_10260();

        boundingBox = new class_238(startX, startY, startZ, endX, endY, endZ);
    }

    // 辅助方法：根据旋转旋转Vec3i
    private class_2382 rotateVec3i(class_2382 vec, class_2470 rotation) {
        // Swaps and negates x and z depending on the rotation, and never changes y; the switch has
        // one case for each of the four constants and no default.
        return switch (rotation) {
            case field_11463 -> new class_2382(-vec.method_10260(), vec.method_10264(), vec.method_10263());
            case field_11464 -> new class_2382(-vec.method_10263(), vec.method_10264(), -vec.method_10260());
            case field_11465 -> new class_2382(vec.method_10260(), vec.method_10264(), -vec.method_10263());
            case field_11467 -> vec;
        };
    }

    // 辅助方法：计算偏移量
    private class_2338 calculateOffset(class_2382 vec, class_2470 rotation) {
        // The offset depends only on the rotation, and y is 0 in every case.
        return switch (rotation) {
            case field_11463 -> new class_2338(1, 0, 0);
            case field_11464 -> new class_2338(1, 0, 1);
            case field_11465 -> new class_2338(0, 0, 1);
            case field_11467 -> class_2338.field_10980;
        };
    }

    // 返回绝对位置的边界框
    public class_238 getAbsoluteBoundingBox() {
        if (boundingBox == null) {
            return null; // 尚未初始化
        }
        // Shifts the relative box by this entity's block position; for example, the relative
        // corner (3, 0, 2) becomes (11, 64, 10) for an entity at (8, 64, 8).
        class_2338 entityPos = this.method_11016();
        return boundingBox.method_989(entityPos.method_10263(), entityPos.method_10264(), entityPos.method_10260());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
