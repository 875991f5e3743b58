/*
 * Keeps a workstation's clamped range values, turns them into a box in front of the block that
 * follows its facing, and keeps chunk loading in step with that box. The block's own chunks are
 * added through ChunkLoadingUtils when the entity gets a server level or is restored, and released
 * in setRemoved. The range box is added only while the station is activated and
 * shouldLoadWorkRange allows it. Each range setter clamps its value, marks the entity dirty, syncs
 * to the client and then calls updateRangeChunkLoading, which swaps the old box for the new one
 * only when a corner changes. The last added corners are stored so the same box can be removed
 * later.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.utils.ChunkLoadingUtils;

/**
 * 带边界工作范围的工作站基类
 * 提供工作范围边界 上/下/左/右 配置、工作面积计算、范围显示功能
 */
public abstract class BoundedWorkstationBlockEntity extends BaseWorkstationBlockEntity {

    // ==================== 工作范围边界配置 ====================

    /**
     * 工作范围边界 - 上
     */
    protected int workRangeUp = 2;

    /**
     * 工作范围边界 - 下
     */
    protected int workRangeDown = 0;

    /**
     * 工作范围边界 - 左
     */
    protected int workRangeLeft = 2;

    /**
     * 工作范围边界 - 右
     */
    protected int workRangeRight = 2;

    /**
     * 是否显示范围
     */
    protected boolean showRange = false;

    /**
     * 是否已加载工作站周围区块
     */
    private boolean chunkLoadingActive = false;

    /**
     * 是否已加载工作范围内区块
     */
    private boolean rangeChunkLoadingActive = false;

    /**
     * 上次加载的工作范围
     */
    private BlockPos lastRangeMin = null;
    /**
     * Both corners are null while no range load is registered; otherwise they hold the inclusive
     * corners given to the last add call, so removal uses those values even after the ranges
     * change.
     */
    private BlockPos lastRangeMax = null;

    /**
     * 当前工作范围中心 - 用于计算工作位置
     */
    protected BlockPos workCenter;

    public BoundedWorkstationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Adds the station's own chunk load once, and only on the server; the flag blocks a second
        // add if the level is set again. The range load is tried only when the station is already
        // activated.
        if (level instanceof ServerLevel serverLevel && !chunkLoadingActive) {
            ChunkLoadingUtils.addWorkstationChunkLoading(serverLevel, getBlockPos());
            chunkLoadingActive = true;
            // 如果需要加载工作范围，也更新区块加载
            if (shouldLoadWorkRange() && activated) {
                updateRangeChunkLoading();
            }
        }
    }

    @Override
    public void setRemoved() {
        // Both loads are released before the base removal runs, and the flags and corners are
        // reset so clearRemoved can add them again if the entity returns.
        if (level instanceof ServerLevel serverLevel) {
            // 移除工作站周围区块加载
            if (chunkLoadingActive) {
                ChunkLoadingUtils.removeWorkstationChunkLoading(serverLevel, getBlockPos());
                chunkLoadingActive = false;
            }
            // 移除工作范围内区块加载
            if (rangeChunkLoadingActive && lastRangeMin != null && lastRangeMax != null) {
                ChunkLoadingUtils.removeWorkstationRangeChunkLoading(serverLevel, lastRangeMin, lastRangeMax);
                rangeChunkLoadingActive = false;
                lastRangeMin = null;
                lastRangeMax = null;
            }
        }
        super.setRemoved();
    }

    /**
     * 当方块实体重新加载时调用
     */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (level instanceof ServerLevel serverLevel) {
            if (!chunkLoadingActive) {
                ChunkLoadingUtils.addWorkstationChunkLoading(serverLevel, getBlockPos());
                chunkLoadingActive = true;
            }
            // 如果需要加载工作范围，也更新区块加载
            if (shouldLoadWorkRange() && activated) {
                updateRangeChunkLoading();
            }
        }
    }

    // ==================== 工作范围边界访问器 ====================

    public int getWorkRangeLeft() {
        return workRangeLeft;
    }

    public void setWorkRangeLeft(int range) {
        // Clamps to 0..getMaxRangeLeft(), so a subclass maximum applies: with the default cap of
        // 8, a value of 12 stores 8 and -3 stores 0. The chunk-load update runs last so it reads
        // the new value.
        this.workRangeLeft = Math.max(0, Math.min(range, getMaxRangeLeft()));
        updateWorkCenter();
        setChanged();
        syncToClient();
        updateRangeChunkLoading();
    }

    public int getWorkRangeRight() {
        return workRangeRight;
    }

    public void setWorkRangeRight(int range) {
        this.workRangeRight = Math.max(0, Math.min(range, getMaxRangeRight()));
        updateWorkCenter();
        setChanged();
        syncToClient();
        updateRangeChunkLoading();
    }

    public int getWorkRangeUp() {
        return workRangeUp;
    }

    public void setWorkRangeUp(int range) {
        // In getWorkArea, up is the reach along the facing direction, not along the Y axis.
        this.workRangeUp = Math.max(0, Math.min(range, getMaxRangeUp()));
        updateWorkCenter();
        setChanged();
        syncToClient();
        updateRangeChunkLoading();
    }

    public int getWorkRangeDown() {
        return workRangeDown;
    }

    public void setWorkRangeDown(int range) {
        // 根据具体类型来确定最小值
        int minRange = 0;
        if (this instanceof MiningWorkstationBlockEntity) {
            minRange = -50;
        } else if (this instanceof FishingWorkstationBlockEntity) {
            minRange = -16;
        } else if (this instanceof minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity) {
            minRange = -10;
        }
        this.workRangeDown = Math.max(minRange, Math.min(range, getMaxRangeDown()));
        updateWorkCenter();
        setChanged();
        syncToClient();
        updateRangeChunkLoading();
    }

    public boolean isShowRange() {
        return showRange;
    }

    public void setShowRange(boolean showRange) {
        this.showRange = showRange;
        setChanged();
        syncToClient();
    }

    // ==================== 最大范围方法 ====================

    public int getMaxRangeLeft() {
        return 8;
    }

    public int getMaxRangeRight() {
        return 8;
    }

    public int getMaxRangeUp() {
        return 16;
    }

    public int getMaxRangeDown() {
        return 0;
    }

    /**
     * 获取方块朝向 - 需要子类实现
     */
    public abstract net.minecraft.core.Direction getFacing();

    // ==================== 工作位置方法 ====================

    /**
     * 计算工作中心位置 - 前方一格
     */
    protected void updateWorkCenter() {
        // getWorkArea does not read this field; it works out the same position itself.
        workCenter = getBlockPos().relative(getFacing(), 1);
    }

    /**
     * 获取工作区域 - 根据朝向动态调整
     * @return 工作区域AABB
     */
    public AABB getWorkArea() {
        // The box starts at the block in front of the station, so the station itself lies outside
        // it. Left and right are relative to the facing, and up reaches away from the station, so
        // each case maps them to a different world axis and sign.
        BlockPos currentWorkCenter = getBlockPos().relative(getFacing(), 1);
        net.minecraft.core.Direction facing = getFacing();

        int minX, maxX, minZ, maxZ;

        // 根据朝向调整左、右、上边界
        switch (facing) {
            // Example: facing NORTH with the station at (10,64,10), the center is (10,64,9). Left
            // 2, right 2 and up 2 give X 8..12 and Z 7..9 as inclusive block coordinates.
            case NORTH: // 朝北 (-Z)
                minX = currentWorkCenter.getX() - workRangeLeft;
                maxX = currentWorkCenter.getX() + workRangeRight;
                minZ = currentWorkCenter.getZ() - workRangeUp;
                maxZ = currentWorkCenter.getZ();
                break;
            case SOUTH: // 朝南 (+Z)
                minX = currentWorkCenter.getX() - workRangeRight;
                maxX = currentWorkCenter.getX() + workRangeLeft;
                minZ = currentWorkCenter.getZ();
                maxZ = currentWorkCenter.getZ() + workRangeUp;
                break;
            case WEST: // 朝西 (-X)
                minX = currentWorkCenter.getX() - workRangeUp;
                maxX = currentWorkCenter.getX();
                minZ = currentWorkCenter.getZ() - workRangeRight;
                maxZ = currentWorkCenter.getZ() + workRangeLeft;
                break;
            case EAST: // 朝东 (+X)
                minX = currentWorkCenter.getX();
                maxX = currentWorkCenter.getX() + workRangeUp;
                minZ = currentWorkCenter.getZ() - workRangeLeft;
                maxZ = currentWorkCenter.getZ() + workRangeRight;
                break;
            default:
                // 默认北方向
                minX = currentWorkCenter.getX() - workRangeLeft;
                maxX = currentWorkCenter.getX() + workRangeRight;
                minZ = currentWorkCenter.getZ() - workRangeUp;
                maxZ = currentWorkCenter.getZ();
                break;
        }

        // Y轴根据下边界正负调整方向
        int minY, maxY;
        // With a center at Y 64, down 3 spans Y 64..67, -3 spans Y 61..64, and 0 keeps one layer.
        if (workRangeDown >= 0) {
            // 正数向上：从当前Y到当前Y+下边界数值
            minY = currentWorkCenter.getY();
            maxY = currentWorkCenter.getY() + workRangeDown;
        } else {
            // 负数向下：从当前Y+下边界数值到当前Y
            minY = currentWorkCenter.getY() + workRangeDown;
            maxY = currentWorkCenter.getY();
        }

        // Adding 1 to each max corner makes the box cover whole blocks; the north example becomes
        // (8,64,7) to (13,65,10), which is 5 by 1 by 3 blocks.
        return new AABB(
                minX, minY, minZ,
                maxX + 1, maxY + 1, maxZ + 1
        );
    }
    /**
     * 获取工作范围最小坐标（用于显示框最小角落）
     */
    public BlockPos getWorkRangeMin() {
        AABB area = getWorkArea();
        return new BlockPos((int) Math.floor(area.minX), (int) Math.floor(area.minY), (int) Math.floor(area.minZ));
    }

    /**
     * 获取工作范围最大坐标（用于显示框最大角落）
     */
    public BlockPos getWorkRangeMax() {
        AABB area = getWorkArea();
        // Subtracting 0.01 before flooring turns the exclusive edge back into the last included
        // block, so 13.0 gives 12.
        return new BlockPos((int) Math.floor(area.maxX - 0.01), (int) Math.floor(area.maxY - 0.01), (int) Math.floor(area.maxZ - 0.01));
    }

    /**
     * 检查位置是否在工作区域内
     */
    public boolean isInWorkRange(BlockPos pos) {
        AABB area = getWorkArea();
        // This half-open test matches the +1 on the max corner: in the north example X 12 is
        // inside and X 13 is not.
        return pos.getX() >= area.minX && pos.getX() < area.maxX &&
                pos.getY() >= area.minY && pos.getY() < area.maxY &&
                pos.getZ() >= area.minZ && pos.getZ() < area.maxZ;
    }

    /**
     * 检查是否应该加载工作范围内的区块
     * 采矿站、运输站和合成站不使用此功能
     */
    protected boolean shouldLoadWorkRange() {
        // 采矿站使用专用的矿道管理逻辑，不需要常规范围加载
        if (this instanceof MiningWorkstationBlockEntity) {
            return false;
        }

        // 运输站不需要加载整个区域
        if (this instanceof TransportWorkstationBlockEntity) {
            return false;
        }

        // 合成站不需要加载工作范围
        if (this instanceof CraftingWorkstationBlockEntity) {
            // After the type checks, any nonzero range turns loading on. Down is tested with != 0
            // because it may be negative.
            return false;
        }

        // 只有当工作范围大于0时才加载
        return workRangeLeft > 0 || workRangeRight > 0 || workRangeUp > 0 || workRangeDown != 0;
    }

    /**
     * 更新工作范围内区块加载
     */
    protected void updateRangeChunkLoading() {
        // Returns without touching an existing registration on a client, when the type or ranges
        // skip range loading, or while inactive; removal on deactivation happens in setActivated.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // 如果不应该加载工作范围，直接返回
        if (!shouldLoadWorkRange()) {
            return;
        }

        // 如果工作站未激活，不加载工作范围
        if (!activated) {
            return;
        }

        // 计算新的工作范围
        BlockPos newMin = getWorkRangeMin();
        BlockPos newMax = getWorkRangeMax();

        // 检查范围是否发生变化
        if (newMin.equals(lastRangeMin) && newMax.equals(lastRangeMax)) {
            return; // 范围未变化，无需更新
        }

        // 移除旧的范围加载
        if (rangeChunkLoadingActive && lastRangeMin != null && lastRangeMax != null) {
            // The old load is removed using the stored corners, not recomputed ones.
            ChunkLoadingUtils.removeWorkstationRangeChunkLoading(serverLevel, lastRangeMin, lastRangeMax);
        }

        // 添加新的范围加载
        ChunkLoadingUtils.addWorkstationRangeChunkLoading(serverLevel, newMin, newMax);
        rangeChunkLoadingActive = true;
        lastRangeMin = newMin;
        lastRangeMax = newMax;
    }

    @Override
    public void setActivated(boolean activated) {
        // The old flag is read before super changes it, so the work runs only on a real change.
        // Turning on adds the range load; turning off removes it and clears the stored corners.
        boolean wasActivated = this.activated;
        super.setActivated(activated);

        // 状态变化时更新区块加载
        if (wasActivated != activated) {
            if (activated) {
                updateRangeChunkLoading();
            } else {
                // 停用时移除范围加载
                if (level instanceof ServerLevel serverLevel && rangeChunkLoadingActive) {
                    if (lastRangeMin != null && lastRangeMax != null) {
                        ChunkLoadingUtils.removeWorkstationRangeChunkLoading(serverLevel, lastRangeMin, lastRangeMax);
                    }
                    rangeChunkLoadingActive = false;
                    lastRangeMin = null;
                    lastRangeMax = null;
                }
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("workRangeLeft", workRangeLeft);
        tag.putInt("workRangeRight", workRangeRight);
        tag.putInt("workRangeUp", workRangeUp);
        tag.putInt("workRangeDown", workRangeDown);
        tag.putBoolean("showRange", showRange);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // Loaded values are clamped like the setters, and a missing key reads as 0. The lower
        // bounds for down below must match the ones in setWorkRangeDown.
        workRangeLeft = Math.max(0, Math.min(tag.getInt("workRangeLeft"), getMaxRangeLeft()));
        workRangeRight = Math.max(0, Math.min(tag.getInt("workRangeRight"), getMaxRangeRight()));
        workRangeUp = Math.max(0, Math.min(tag.getInt("workRangeUp"), getMaxRangeUp()));

        // 根据具体类型来确定最小值进行加载
        int loadedRangeDown = tag.getInt("workRangeDown");
        int minRange = 0;
        if (this instanceof MiningWorkstationBlockEntity) {
            minRange = -50;
        } else if (this instanceof FishingWorkstationBlockEntity) {
            minRange = -16;
        } else if (this instanceof minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity) {
            minRange = -10;
        }
        workRangeDown = Math.max(minRange, Math.min(loadedRangeDown, getMaxRangeDown()));

        showRange = tag.getBoolean("showRange");

        // 只在客户端重置工作中心，服务端保持当前值
        if (level != null && level.isClientSide()) {
            workCenter = null;
        }
    }
}
