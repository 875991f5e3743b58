/*
 * Holds one immutable road segment linking two node UUIDs, with its width, clearance height and an
 * array of road block positions, and converts it to and from an NBT compound. save writes each
 * field under a fixed key and load reads the same keys back through the constructor, so the two
 * methods must change together.
 */
package minelio.hundred_years_war.main.road;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;

/**
 * 道路段类
 * 描述两个节点之间的道路
 */
public class RoadSegment {

    private final UUID segmentId;
    private final UUID nodeA; // 起始节点 UUID
    private final UUID nodeB; // 结束节点 UUID
    private final int roadWidth; // 道路宽度（格数）
    private final int clearanceHeight; // 净空高度（格数）
    private final long[] blockPositions; // 道路方块位置

    public RoadSegment(UUID segmentId, UUID nodeA, UUID nodeB, int roadWidth,
                      int clearanceHeight, long[] blockPositions) {
        this.segmentId = segmentId;
        this.nodeA = nodeA;
        this.nodeB = nodeB;
        this.roadWidth = roadWidth;
        this.clearanceHeight = clearanceHeight;
        // A null array becomes an empty one, so save always writes a blocks tag and
        // getBlockPositions never returns null.
        this.blockPositions = blockPositions != null ? blockPositions : new long[0];
    }

    public UUID getSegmentId() {
        return segmentId;
    }

    public UUID getNodeA() {
        return nodeA;
    }

    public UUID getNodeB() {
        return nodeB;
    }

    public int getRoadWidth() {
        return roadWidth;
    }

    public int getClearanceHeight() {
        return clearanceHeight;
    }

    public long[] getBlockPositions() {
        return blockPositions;
    }

    /**
     * 持久化序列化
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("segmentId", segmentId);
        tag.putUUID("nodeA", nodeA);
        tag.putUUID("nodeB", nodeB);
        tag.putInt("roadWidth", roadWidth);
        tag.putInt("clearanceHeight", clearanceHeight);
        // All block positions go into one long array tag, which load reads back with getLongArray.
        tag.put("blocks", new LongArrayTag(blockPositions));
        return tag;
    }

    /**
     * 持久化反序列化
     */
    public static RoadSegment load(CompoundTag tag) {
        UUID segmentId = tag.getUUID("segmentId");
        UUID nodeA = tag.getUUID("nodeA");
        UUID nodeB = tag.getUUID("nodeB");
        int roadWidth = tag.getInt("roadWidth");
        int clearanceHeight = tag.getInt("clearanceHeight");
        // A missing blocks key yields an empty array here.
        long[] blocks = tag.getLongArray("blocks");
        return new RoadSegment(segmentId, nodeA, nodeB, roadWidth, clearanceHeight, blocks);
    }
}
