/*
 * A node in a road graph: a block position, an ANCHOR or ROAD type, width and clearance values, an
 * optional building id, a retain flag, and the ids of the segments attached to it. save and load
 * round-trip all of these through a compound tag and write the optional parts only when they are
 * set.
 */
package minelio.hundred_years_war.main.road;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class RoadNode {
    public enum Type {
        ANCHOR,
        ROAD
    }

    private final UUID nodeId;
    private BlockPos pos;
    private Type type;
    private int roadWidth;
    private int clearanceHeight;
    private UUID buildingId;
    private boolean retainOnBuildingRemoval;
    /**
     * Because this is a set, adding the same segment id twice records it once.
     */
    private final Set<UUID> connectedSegments = new HashSet<>();

    public RoadNode(UUID nodeId, BlockPos pos, Type type, int roadWidth, int clearanceHeight, UUID buildingId) {
        this.nodeId = nodeId;
        this.pos = pos;
        this.type = type;
        this.roadWidth = roadWidth;
        this.clearanceHeight = clearanceHeight;
        this.buildingId = buildingId;
    }

    public UUID getNodeId() {
        return nodeId;
    }

    public BlockPos getPos() {
        return pos;
    }

    public void setPos(BlockPos pos) {
        this.pos = pos;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getRoadWidth() {
        return roadWidth;
    }

    public void setRoadWidth(int roadWidth) {
        this.roadWidth = roadWidth;
    }

    public int getClearanceHeight() {
        return clearanceHeight;
    }

    public void setClearanceHeight(int clearanceHeight) {
        this.clearanceHeight = clearanceHeight;
    }

    public UUID getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(UUID buildingId) {
        this.buildingId = buildingId;
    }

    public boolean isRetainOnBuildingRemoval() {
        return retainOnBuildingRemoval;
    }

    public void setRetainOnBuildingRemoval(boolean retainOnBuildingRemoval) {
        this.retainOnBuildingRemoval = retainOnBuildingRemoval;
    }

    /**
     * Returns a read-only view, so callers see later additions and removals but must go through
     * addSegment and removeSegment to change it.
     */
    public Set<UUID> getConnectedSegments() {
        return Collections.unmodifiableSet(connectedSegments);
    }

    /**
     * A null id is ignored instead of stored, so save never has to write a null UUID.
     */
    public void addSegment(UUID segmentId) {
        if (segmentId != null) {
            connectedSegments.add(segmentId);
        }
    }

    public void removeSegment(UUID segmentId) {
        if (segmentId != null) {
            connectedSegments.remove(segmentId);
        }
    }

    /**
     * Optional fields are written only when they differ from what load falls back to: a missing
     * buildingId means null, a missing retain key means false, and a missing segments list means
     * an empty set. The position is packed into one long with asLong and unpacked with BlockPos.of
     * in load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("nodeId", nodeId);
        tag.putLong("pos", pos.asLong());
        tag.putString("type", type.name());
        tag.putInt("roadWidth", roadWidth);
        tag.putInt("clearanceHeight", clearanceHeight);
        if (buildingId != null) {
            tag.putUUID("buildingId", buildingId);
        }
        if (retainOnBuildingRemoval) {
            tag.putBoolean("retainOnBuildingRemoval", true);
        }
        if (!connectedSegments.isEmpty()) {
            ListTag list = new ListTag();
            for (UUID segmentId : connectedSegments) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("segmentId", segmentId);
                list.add(entry);
            }
            tag.put("segments", list);
        }
        return tag;
    }

    public static RoadNode load(CompoundTag tag) {
        UUID nodeId = tag.getUUID("nodeId");
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        // valueOf throws if the stored name is not a Type constant, so renaming a constant makes
        // saved nodes that use the old name fail to load.
        Type type = Type.valueOf(tag.getString("type"));
        int roadWidth = tag.getInt("roadWidth");
        int clearanceHeight = tag.getInt("clearanceHeight");
        UUID buildingId = tag.contains("buildingId") ? tag.getUUID("buildingId") : null;
        RoadNode node = new RoadNode(nodeId, pos, type, roadWidth, clearanceHeight, buildingId);
        if (tag.contains("retainOnBuildingRemoval")) {
            node.retainOnBuildingRemoval = tag.getBoolean("retainOnBuildingRemoval");
        }
        if (tag.contains("segments")) {
            // 10 is the tag type id for compound tags, which matches the entries save writes.
            // Entries without a segmentId key are skipped.
            ListTag list = tag.getList("segments", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (entry.contains("segmentId")) {
                    node.connectedSegments.add(entry.getUUID("segmentId"));
                }
            }
        }
        return node;
    }
}
