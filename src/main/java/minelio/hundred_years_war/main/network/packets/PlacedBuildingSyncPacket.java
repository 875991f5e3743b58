/*
 * Carries placed-building records from server to client in one of three forms: one chunk's
 * building list, a full list, or a single building added, updated or removed. Each form is built
 * by one constructor or its matching static factory and serialised by encode. The buffer
 * constructor rebuilds the packet on the receiving side and must read fields in exactly the order
 * encode writes them. Every building travels as a BuildingData record. On receipt, handle queues a
 * call that passes the whole packet to ClientPacketHandler.onPlacedBuildingSync, which reads it
 * through the getters.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * 已放置建筑物同步数据包
 * 用于服务器向客户端同步已放置建筑物列表
 */
public class PlacedBuildingSyncPacket {
    
    /**
     * Channel identifier for this packet type in the hundred_years_war namespace.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "placed_buildings_sync");

    /**
     * Serves as the mode marker. -1 means a single-building update, the full-list constructor
     * stores 0, and the chunk constructor stores ChunkPos.toLong(). The decoder only tells -1
     * apart from every other value.
     */
    private final long chunkOrFlag; // chunk位置或标志位
    private final boolean isRemoval;
    /**
     * Set only for a single-building removal and null in every other form.
     */
    private final UUID removalBuildingId;
    /**
     * Never null. A removal carries an empty list, and a non-removal single update built on the
     * server carries exactly one entry.
     */
    private final List<BuildingData> buildings;
    
    /**
     * 建筑物数据结构体，用于网络传输
     */
    public static class BuildingData {
        public final UUID buildingId;
        public final String templateName;
        public final BlockPos minPos;
        public final BlockPos maxPos;
        public final BlockPos entrancePos;
        public final String placedBy;
        
        /**
         * Snapshot of the building's getters, taken when the packet is built on the server.
         */
        public BuildingData(PlacedBuilding building) {
            this.buildingId = building.getBuildingId();
            this.templateName = building.getTemplateName();
            this.minPos = building.getMinPos();
            this.maxPos = building.getMaxPos();
            this.entrancePos = building.getEntrancePos();
            this.placedBy = building.getPlacedBy();
        }
        
        /**
         * Reads the six fields in the same order that write emits them. readUtf caps each string
         * at 32767 characters.
         */
        public BuildingData(FriendlyByteBuf buf) {
            this.buildingId = buf.readUUID();
            this.templateName = buf.readUtf(32767);
            this.minPos = buf.readBlockPos();
            this.maxPos = buf.readBlockPos();
            this.entrancePos = buf.readBlockPos();
            this.placedBy = buf.readUtf(32767);
        }
        
        public void write(FriendlyByteBuf buf) {
            buf.writeUUID(buildingId);
            // A null name is sent as an empty string, so the receiver gets an empty string rather
            // than null for templateName and placedBy.
            buf.writeUtf(templateName != null ? templateName : "");
            buf.writeBlockPos(minPos);
            buf.writeBlockPos(maxPos);
            buf.writeBlockPos(entrancePos);
            buf.writeUtf(placedBy != null ? placedBy : "");
        }
    }

    // 用于区块同步
    public PlacedBuildingSyncPacket(ChunkPos chunkPos, List<PlacedBuilding> buildingList) {
        // The packed chunk coordinates become the leading long that encode writes. They are
        // exposed through getChunkOrFlag.
        this.chunkOrFlag = chunkPos.toLong();
        this.isRemoval = false;
        this.removalBuildingId = null;
        this.buildings = new ArrayList<>();
        
        // Each building is turned into a BuildingData snapshot, and the caller's list itself is
        // not kept.
        for (PlacedBuilding building : buildingList) {
            this.buildings.add(new BuildingData(building));
        }
    }
    
    // 用于完整区域同步
    public PlacedBuildingSyncPacket(List<PlacedBuilding> buildingList) {
        // Any value other than -1 sends the decoder down the batch branch, so this form is encoded
        // exactly like a chunk list.
        this.chunkOrFlag = 0L; // 完整同步标志
        this.isRemoval = false;
        this.removalBuildingId = null;
        this.buildings = new ArrayList<>();
        
        for (PlacedBuilding building : buildingList) {
            this.buildings.add(new BuildingData(building));
        }
    }
    
    // 用于单个建筑物更新
    public PlacedBuildingSyncPacket(PlacedBuilding building, boolean isRemoval) {
        this.chunkOrFlag = -1L; // 单个更新标志
        this.isRemoval = isRemoval;
        
        // A removal needs only the id, so the list stays empty and encode writes no records for
        // it.
        if (isRemoval) {
            this.removalBuildingId = building.getBuildingId();
            this.buildings = new ArrayList<>();
        } else {
            this.removalBuildingId = null;
            this.buildings = new ArrayList<>();
            this.buildings.add(new BuildingData(building));
        }
    }

    /**
     * Rebuilds a packet from the wire, reading in the same order encode writes. For example, a
     * single addition arrives as long -1, boolean false, int 1, then one BuildingData record.
     */
    public PlacedBuildingSyncPacket(FriendlyByteBuf buf) {
        this.chunkOrFlag = buf.readLong();
        
        if (this.chunkOrFlag == -1L) {
            // 单个建筑物更新
            this.isRemoval = buf.readBoolean();
            
            if (this.isRemoval) {
                this.removalBuildingId = buf.readUUID();
                this.buildings = new ArrayList<>();
            } else {
                this.removalBuildingId = null;
                // The count comes before the records, and the loop reads exactly that many.
                int size = buf.readInt();
                this.buildings = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    this.buildings.add(new BuildingData(buf));
                }
            }
        } else {
            // 批量同步（区块或完整区域）
            this.isRemoval = false;
            this.removalBuildingId = null;
            int size = buf.readInt();
            this.buildings = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                this.buildings.add(new BuildingData(buf));
            }
        }
    }

    /**
     * Layout: an 8-byte flag comes first. If the flag is -1, a 1-byte removal flag follows, then
     * either a 16-byte UUID or a 4-byte count and records. Otherwise a 4-byte count and the
     * records follow.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(this.chunkOrFlag);
        
        if (this.chunkOrFlag == -1L) {
            // 单个建筑物更新
            buf.writeBoolean(this.isRemoval);
            
            if (this.isRemoval) {
                buf.writeUUID(this.removalBuildingId);
            } else {
                buf.writeInt(this.buildings.size());
                for (BuildingData building : this.buildings) {
                    building.write(buf);
                }
            }
        } else {
            // 批量同步
            buf.writeInt(this.buildings.size());
            for (BuildingData building : this.buildings) {
                building.write(buf);
            }
        }
    }

    /**
     * Static form of the buffer constructor, for callers that need a decoder function.
     */
    public static PlacedBuildingSyncPacket decode(FriendlyByteBuf buf) {
        return new PlacedBuildingSyncPacket(buf);
    }
    
    public long getChunkOrFlag() {
        return chunkOrFlag;
    }
    
    public boolean isRemoval() {
        return isRemoval;
    }
    
    public UUID getRemovalBuildingId() {
        return removalBuildingId;
    }
    
    /**
     * Returns the packet's own list rather than a copy.
     */
    public List<BuildingData> getBuildings() {
        return buildings;
    }
    
    /**
     * 创建区块同步包
     */
    public static PlacedBuildingSyncPacket createChunkPacket(ChunkPos chunkPos, List<PlacedBuilding> buildings) {
        return new PlacedBuildingSyncPacket(chunkPos, buildings);
    }
    
    /**
     * 创建完整区域同步包
     */
    public static PlacedBuildingSyncPacket createAreaPacket(List<PlacedBuilding> buildings) {
        return new PlacedBuildingSyncPacket(buildings);
    }
    
    /**
     * 创建单个建筑物更新包
     */
    public static PlacedBuildingSyncPacket createUpdatePacket(PlacedBuilding building, boolean isRemoval) {
        return new PlacedBuildingSyncPacket(building, isRemoval);
    }

    /**
     * The client hook is queued with enqueueWork and called only when running on Dist.CLIENT. It
     * receives this whole packet.
     */
    public void handle(Supplier<PacketContext> context) {
        context.get().enqueueWork(() -> {
            // 仅在客户端执行处理逻辑
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandler.onPlacedBuildingSync(this);
            });
        });
        // Marked handled right after queuing, outside the queued task.
        context.get().setPacketHandled(true);
    }
}
