/*
 * Carries every mod packet inside one bidirectional NeoForge payload type, keeping a table that
 * maps each packet class to a namespaced id plus its encoder, decoder and handler. The table has
 * to be filled by register() before anything is sent or received. Outgoing packets are looked up
 * by exact class, written into a byte array and sent as that payload. Incoming payloads are looked
 * up by id, decoded and handed to the packet's own handler. The class also runs two
 * request/acknowledge handshakes for opening transport-order and workstation menus, using
 * pending-request maps that a daemon scheduler prunes.
 */
package minelio.hundred_years_war.main.network;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import minelio.hundred_years_war.main.banner.PlayerBannerData;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;
import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.packets.ArcherAttackModeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.AttackStrategyUpdatePacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackAnimationPacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackParticlePacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackSoundPacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatComboSyncPacket;
import minelio.hundred_years_war.main.network.packets.BombardPositionPacket;
import minelio.hundred_years_war.main.network.packets.BreedingWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.BuildCommandPacket;
import minelio.hundred_years_war.main.network.packets.BuildingActionPacket;
import minelio.hundred_years_war.main.network.packets.BuildingStatusRequestPacket;
import minelio.hundred_years_war.main.network.packets.BuildingStatusSyncPacket;
import minelio.hundred_years_war.main.network.packets.BuildingToolActionPacket;
import minelio.hundred_years_war.main.network.packets.ClearFollowTargetPacket;
import minelio.hundred_years_war.main.network.packets.ClearSelectionPacket;
import minelio.hundred_years_war.main.network.packets.CombatFormUpdatePacket;
import minelio.hundred_years_war.main.network.packets.CombinedFormationUpdatePacket;
import minelio.hundred_years_war.main.network.packets.CommandPacket;
import minelio.hundred_years_war.main.network.packets.CommandStaffAddEntityPacket;
import minelio.hundred_years_war.main.network.packets.CommandStaffAttackPacket;
import minelio.hundred_years_war.main.network.packets.CommandStaffFollowPacket;
import minelio.hundred_years_war.main.network.packets.CommandStaffMovePacket;
import minelio.hundred_years_war.main.network.packets.CraftingRecipeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.CreativeSettingsSyncPacket;
import minelio.hundred_years_war.main.network.packets.CreativeSettingsUpdatePacket;
import minelio.hundred_years_war.main.network.packets.DismountSelectedPacket;
import minelio.hundred_years_war.main.network.packets.DraggedFormationPacket;
import minelio.hundred_years_war.main.network.packets.EntityAttackStrategyUpdatePacket;
import minelio.hundred_years_war.main.network.packets.EntityControlScreenPacket;
import minelio.hundred_years_war.main.network.packets.EntityDismountPacket;
import minelio.hundred_years_war.main.network.packets.EntityFollowTogglePacket;
import minelio.hundred_years_war.main.network.packets.EntityHorseTogglePacket;
import minelio.hundred_years_war.main.network.packets.EntityMountRequestPacket;
import minelio.hundred_years_war.main.network.packets.EntityNameUpdatePacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinBatchUpdatePacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinDownloadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinPackAssignmentPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinSyncRequestPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUpdatePacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadChunkPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUploadRequestPacket;
import minelio.hundred_years_war.main.network.packets.EquipmentReplaceRequestPacket;
import minelio.hundred_years_war.main.network.packets.FarmingWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.FishingWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.FollowTargetPacket;
import minelio.hundred_years_war.main.network.packets.FormationFacingUpdatePacket;
import minelio.hundred_years_war.main.network.packets.FormationGroupUpdatePacket;
import minelio.hundred_years_war.main.network.packets.FormationSelectionUpdatePacket;
import minelio.hundred_years_war.main.network.packets.FormationSpacingUpdatePacket;
import minelio.hundred_years_war.main.network.packets.FreecamPositionPacket;
import minelio.hundred_years_war.main.network.packets.FreecamSettingsSyncPacket;
import minelio.hundred_years_war.main.network.packets.FreecamTogglePacket;
import minelio.hundred_years_war.main.network.packets.GroupPathDebugPacket;
import minelio.hundred_years_war.main.network.packets.HorseModeTogglePacket;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkRemovePacket;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkSyncPacket;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightCompletePacket;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightReadyAckPacket;
import minelio.hundred_years_war.main.network.packets.IronMageCastVisualSyncPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolActionPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolDetailsPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolDetailsRequestPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolInspectRequestPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolRenderDataPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolRenderRequestPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolStatePacket;
import minelio.hundred_years_war.main.network.packets.LumberWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.MiningWorkstationRangePacket;
import minelio.hundred_years_war.main.network.packets.MoveAttackCommandPacket;
import minelio.hundred_years_war.main.network.packets.MoveCommandPacket;
import minelio.hundred_years_war.main.network.packets.NoSupplyDamageHintPacket;
import minelio.hundred_years_war.main.network.packets.OpenCraftingInventoryPacket;
import minelio.hundred_years_war.main.network.packets.OpenCraftingRecipePacket;
import minelio.hundred_years_war.main.network.packets.OpenManualPacket;
import minelio.hundred_years_war.main.network.packets.OpenPlayerSupplyPacket;
import minelio.hundred_years_war.main.network.packets.OpenRecruitmentPacket;
import minelio.hundred_years_war.main.network.packets.OpenTransportOrderAckPacket;
import minelio.hundred_years_war.main.network.packets.OpenTransportOrderSyncPacket;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationAckPacket;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;
import minelio.hundred_years_war.main.network.packets.PatrolPointPacket;
import minelio.hundred_years_war.main.network.packets.PatrolPointsPacket;
import minelio.hundred_years_war.main.network.packets.PatrolPointsRequestPacket;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlayerBannerRequestPacket;
import minelio.hundred_years_war.main.network.packets.PlayerBannerSavePacket;
import minelio.hundred_years_war.main.network.packets.PlayerBannerSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlayerSettingsSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlayerSupplyConvertPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentConfigUpdatePacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataRequestPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagCancelPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentFlagScreenPacket;
import minelio.hundred_years_war.main.network.packets.RecruitmentOrderPacket;
import minelio.hundred_years_war.main.network.packets.RelationRequestPacket;
import minelio.hundred_years_war.main.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.main.network.packets.RelationSyncPacket;
import minelio.hundred_years_war.main.network.packets.RelationUpdatePacket;
import minelio.hundred_years_war.main.network.packets.RequestTemplateSizePacket;
import minelio.hundred_years_war.main.network.packets.RoadNodeDebugPacket;
import minelio.hundred_years_war.main.network.packets.ScrollRecallHintRequestPacket;
import minelio.hundred_years_war.main.network.packets.ScrollRecallHintResponsePacket;
import minelio.hundred_years_war.main.network.packets.ScrollSummonConfigOpenPacket;
import minelio.hundred_years_war.main.network.packets.ScrollSummonConfigUpdatePacket;
import minelio.hundred_years_war.main.network.packets.SelectionPacket;
import minelio.hundred_years_war.main.network.packets.ShieldModeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.SiegeModeTogglePacket;
import minelio.hundred_years_war.main.network.packets.SpawnPointConfigPacket;
import minelio.hundred_years_war.main.network.packets.SpoilerUnlockPacket;
import minelio.hundred_years_war.main.network.packets.SquadCountRequestPacket;
import minelio.hundred_years_war.main.network.packets.SquadCountSyncPacket;
import minelio.hundred_years_war.main.network.packets.SquadCreatePacket;
import minelio.hundred_years_war.main.network.packets.SquadPacket;
import minelio.hundred_years_war.main.network.packets.SquadSelectPacket;
import minelio.hundred_years_war.main.network.packets.StructureAttemptDebugPacket;
import minelio.hundred_years_war.main.network.packets.StructureSizePacket;
import minelio.hundred_years_war.main.network.packets.SupplyRangeTogglePacket;
import minelio.hundred_years_war.main.network.packets.SupplyTransferPacket;
import minelio.hundred_years_war.main.network.packets.TargetUpdatePacket;
import minelio.hundred_years_war.main.network.packets.TeamApplicationsRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamApplicationsResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamCreateRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamCreateResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamInfoRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamInfoResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamJoinRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamLeaveRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamListRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamListResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamManageRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamMembersRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamMembersResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamRelationRequestPacket;
import minelio.hundred_years_war.main.network.packets.TeamRelationResponsePacket;
import minelio.hundred_years_war.main.network.packets.TeamRelationUpdatePacket;
import minelio.hundred_years_war.main.network.packets.TemplateDataRequestPacket;
import minelio.hundred_years_war.main.network.packets.TemplateDataResponsePacket;
import minelio.hundred_years_war.main.network.packets.TemplateListRequestPacket;
import minelio.hundred_years_war.main.network.packets.TemplateListResponsePacket;
import minelio.hundred_years_war.main.network.packets.TransportActionPacket;
import minelio.hundred_years_war.main.network.packets.TransportDataUpdatePacket;
import minelio.hundred_years_war.main.network.packets.UnbindTransportOrderPacket;
import minelio.hundred_years_war.main.network.packets.UnloadPassengersPacket;
import minelio.hundred_years_war.main.network.packets.UpdateTemplatePropertiesPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseDataSyncPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemData;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemDepositPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemRequestPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseRangeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseSortPacket;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;
import minelio.hundred_years_war.main.supply.SupplyPointScreenHandler;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.PlayerSettingsManager;
import minelio.hundred_years_war.main.utils.ServerManager;

/**
 * Holds only static state and methods. The two registration maps are shared by all send helpers
 * and by the receive path, so they must be populated before the first packet travels in either
 * direction.
 */
public class ServerPacketHandler {

    /**
     * Passed unchanged to the NeoForge payload registrar when the carrier payload is registered.
     */
    private static final String PROTOCOL_VERSION = "6";

    /**
     * Looked up on receive with the id carried in each payload. The LinkedHashMap keeps
     * registration order. A later registration whose id matches an earlier one replaces the
     * earlier entry here.
     */
    private static final Map<ResourceLocation, PacketRegistration<?>> REGISTRATIONS_BY_ID = new LinkedHashMap<>();
    /**
     * Looked up on send with the packet's exact runtime class, so each registered class resolves
     * to its own encoder and id.
     */
    private static final Map<Class<?>, PacketRegistration<?>> REGISTRATIONS_BY_CLASS = new ConcurrentHashMap<>();

    /**
     * Wires the transport only: it registers the single carrier payload with its stream codec. It
     * does not fill the packet table, which is the job of the no-argument overload.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        // The payload is bidirectional, so the same handler receives carrier payloads on whichever
        // side they arrive. Per-packet routing happens later, inside handleLegacyPayload, using
        // the id stored in the payload.
        registrar.playBidirectional(LegacyPacketPayload.TYPE, LegacyPacketPayload.STREAM_CODEC, ServerPacketHandler::handleLegacyPayload);
    }

    /**
     * Fills both lookup tables, one entry per packet class, with types sent in either direction.
     * Both sides decode from the same table, so each class sent across the wire needs an entry
     * here. A type left out makes sending throw in toPayload and makes receiving drop the payload
     * silently. Order in this list does not affect lookups because both maps are keyed.
     */
    public static void register() {
        registerPacket(SelectionPacket.class, SelectionPacket::encode, SelectionPacket::decode, SelectionPacket::handle);
        registerPacket(EquipmentReplaceRequestPacket.class, EquipmentReplaceRequestPacket::encode, EquipmentReplaceRequestPacket::decode, EquipmentReplaceRequestPacket::handle);
        registerPacket(ScrollRecallHintRequestPacket.class, ScrollRecallHintRequestPacket::encode, ScrollRecallHintRequestPacket::decode, ScrollRecallHintRequestPacket::handle);
        registerPacket(ScrollRecallHintResponsePacket.class, ScrollRecallHintResponsePacket::encode, ScrollRecallHintResponsePacket::decode, ScrollRecallHintResponsePacket::handle);
        registerPacket(ScrollSummonConfigOpenPacket.class, ScrollSummonConfigOpenPacket::encode, ScrollSummonConfigOpenPacket::decode, ScrollSummonConfigOpenPacket::handle);
        registerPacket(ScrollSummonConfigUpdatePacket.class, ScrollSummonConfigUpdatePacket::encode, ScrollSummonConfigUpdatePacket::decode, ScrollSummonConfigUpdatePacket::handle);
        registerPacket(NoSupplyDamageHintPacket.class, NoSupplyDamageHintPacket::encode, NoSupplyDamageHintPacket::decode, NoSupplyDamageHintPacket::handle);
        registerPacket(SpoilerUnlockPacket.class, SpoilerUnlockPacket::encode, SpoilerUnlockPacket::decode, SpoilerUnlockPacket::handle);
        registerPacket(FormationSelectionUpdatePacket.class, FormationSelectionUpdatePacket::encode, FormationSelectionUpdatePacket::decode, FormationSelectionUpdatePacket::handle);
        registerPacket(AttackStrategyUpdatePacket.class, AttackStrategyUpdatePacket::encode, AttackStrategyUpdatePacket::decode, AttackStrategyUpdatePacket::handle);
        registerPacket(CommandPacket.class, CommandPacket::encode, CommandPacket::decode, CommandPacket::handle);
        registerPacket(MoveCommandPacket.class, MoveCommandPacket::encode, MoveCommandPacket::decode, MoveCommandPacket::handle);
        registerPacket(TargetUpdatePacket.class, TargetUpdatePacket::encode, TargetUpdatePacket::decode, TargetUpdatePacket::handle);
        registerPacket(MoveAttackCommandPacket.class, MoveAttackCommandPacket::encode, MoveAttackCommandPacket::decode, MoveAttackCommandPacket::handle);
        registerPacket(PatrolPointPacket.class, PatrolPointPacket::encode, PatrolPointPacket::decode, PatrolPointPacket::handle);
        registerPacket(FollowTargetPacket.class, FollowTargetPacket::encode, FollowTargetPacket::decode, FollowTargetPacket::handle);
        registerPacket(EntityNameUpdatePacket.class, EntityNameUpdatePacket::encode, EntityNameUpdatePacket::decode, EntityNameUpdatePacket::handle);
        registerPacket(EntityFollowTogglePacket.class, EntityFollowTogglePacket::encode, EntityFollowTogglePacket::decode, EntityFollowTogglePacket::handle);
        registerPacket(EntityAttackStrategyUpdatePacket.class, EntityAttackStrategyUpdatePacket::encode, EntityAttackStrategyUpdatePacket::decode, EntityAttackStrategyUpdatePacket::handle);
        registerPacket(EntitySkinUpdatePacket.class, EntitySkinUpdatePacket::encode, EntitySkinUpdatePacket::decode, EntitySkinUpdatePacket::handle);
        registerPacket(EntitySkinBatchUpdatePacket.class, EntitySkinBatchUpdatePacket::encode, EntitySkinBatchUpdatePacket::decode, EntitySkinBatchUpdatePacket::handle);
        registerPacket(EntitySkinPackAssignmentPacket.class, EntitySkinPackAssignmentPacket::encode, EntitySkinPackAssignmentPacket::decode, EntitySkinPackAssignmentPacket::handle);
        registerPacket(EntitySkinSyncRequestPacket.class, EntitySkinSyncRequestPacket::encode, EntitySkinSyncRequestPacket::decode, EntitySkinSyncRequestPacket::handle);
        registerPacket(EntitySkinUploadRequestPacket.class, EntitySkinUploadRequestPacket::encode, EntitySkinUploadRequestPacket::decode, EntitySkinUploadRequestPacket::handle);
        registerPacket(EntitySkinUploadChunkPacket.class, EntitySkinUploadChunkPacket::encode, EntitySkinUploadChunkPacket::decode, EntitySkinUploadChunkPacket::handle);
        registerPacket(EntitySkinDownloadChunkPacket.class, EntitySkinDownloadChunkPacket::encode, EntitySkinDownloadChunkPacket::decode, EntitySkinDownloadChunkPacket::handle);
        registerPacket(EntityMountRequestPacket.class, EntityMountRequestPacket::encode, EntityMountRequestPacket::decode, EntityMountRequestPacket::handle);
        registerPacket(PatrolPointsRequestPacket.class, PatrolPointsRequestPacket::encode, PatrolPointsRequestPacket::decode, PatrolPointsRequestPacket::handle);
        registerPacket(PatrolPointsPacket.class, PatrolPointsPacket::encode, PatrolPointsPacket::decode, PatrolPointsPacket::handle);
        registerPacket(SquadPacket.class, SquadPacket::encode, SquadPacket::decode, SquadPacket::handle);
        registerPacket(SquadCreatePacket.class, SquadCreatePacket::encode, SquadCreatePacket::decode, SquadCreatePacket::handle);
        registerPacket(SquadSelectPacket.class, SquadSelectPacket::encode, SquadSelectPacket::decode, SquadSelectPacket::handle);
        registerPacket(SquadCountRequestPacket.class, SquadCountRequestPacket::encode, SquadCountRequestPacket::decode, SquadCountRequestPacket::handle);
        registerPacket(SquadCountSyncPacket.class, SquadCountSyncPacket::encode, SquadCountSyncPacket::decode, SquadCountSyncPacket::handle);
        registerPacket(CommandStaffAddEntityPacket.class, CommandStaffAddEntityPacket::encode, CommandStaffAddEntityPacket::decode, CommandStaffAddEntityPacket::handle);
        registerPacket(CommandStaffMovePacket.class, CommandStaffMovePacket::encode, CommandStaffMovePacket::decode, CommandStaffMovePacket::handle);
        registerPacket(CommandStaffFollowPacket.class, CommandStaffFollowPacket::encode, CommandStaffFollowPacket::decode, CommandStaffFollowPacket::handle);
        registerPacket(CommandStaffAttackPacket.class, CommandStaffAttackPacket::encode, CommandStaffAttackPacket::decode, CommandStaffAttackPacket::handle);
        registerPacket(TeamInfoResponsePacket.class, TeamInfoResponsePacket::encode, TeamInfoResponsePacket::decode, TeamInfoResponsePacket::handle);
        registerPacket(TeamJoinRequestPacket.class, TeamJoinRequestPacket::encode, TeamJoinRequestPacket::decode, TeamJoinRequestPacket::handle);
        registerPacket(TeamLeaveRequestPacket.class, TeamLeaveRequestPacket::encode, TeamLeaveRequestPacket::decode, TeamLeaveRequestPacket::handle);
        registerPacket(TeamListRequestPacket.class, TeamListRequestPacket::encode, TeamListRequestPacket::decode, TeamListRequestPacket::handle);
        registerPacket(TeamListResponsePacket.class, TeamListResponsePacket::encode, TeamListResponsePacket::decode, TeamListResponsePacket::handle);
        registerPacket(BombardPositionPacket.class, BombardPositionPacket::encode, BombardPositionPacket::decode, BombardPositionPacket::handle);
        // 关系系统网络部
        registerPacket(RelationRequestPacket.class, RelationRequestPacket::encode, RelationRequestPacket::decode, RelationRequestPacket::handle);
        registerPacket(RelationResponsePacket.class, RelationResponsePacket::encode, RelationResponsePacket::decode, RelationResponsePacket::handle);
        registerPacket(RelationSyncPacket.class, RelationSyncPacket::encode, RelationSyncPacket::decode, RelationSyncPacket::handle);
        registerPacket(RelationUpdatePacket.class, RelationUpdatePacket::encode, RelationUpdatePacket::decode, RelationUpdatePacket::handle);
        // 组队系统网络部
        registerPacket(TeamApplicationsRequestPacket.class, TeamApplicationsRequestPacket::encode, TeamApplicationsRequestPacket::decode, TeamApplicationsRequestPacket::handle);
        registerPacket(TeamApplicationsResponsePacket.class, TeamApplicationsResponsePacket::encode, TeamApplicationsResponsePacket::decode, TeamApplicationsResponsePacket::handle);
        registerPacket(TeamCreateRequestPacket.class, TeamCreateRequestPacket::encode, TeamCreateRequestPacket::decode, TeamCreateRequestPacket::handle);
        registerPacket(TeamCreateResponsePacket.class, TeamCreateResponsePacket::encode, TeamCreateResponsePacket::decode, TeamCreateResponsePacket::handle);
        registerPacket(TeamInfoRequestPacket.class, TeamInfoRequestPacket::encode, TeamInfoRequestPacket::decode, TeamInfoRequestPacket::handle);
        registerPacket(TeamManageRequestPacket.class, TeamManageRequestPacket::encode, TeamManageRequestPacket::decode, TeamManageRequestPacket::handle);
        registerPacket(TeamMembersRequestPacket.class, TeamMembersRequestPacket::encode, TeamMembersRequestPacket::decode, TeamMembersRequestPacket::handle);
        registerPacket(TeamMembersResponsePacket.class, TeamMembersResponsePacket::encode, TeamMembersResponsePacket::decode, TeamMembersResponsePacket::handle);
        registerPacket(TeamRelationRequestPacket.class, TeamRelationRequestPacket::encode, TeamRelationRequestPacket::decode, TeamRelationRequestPacket::handle);
        registerPacket(TeamRelationResponsePacket.class, TeamRelationResponsePacket::encode, TeamRelationResponsePacket::decode, TeamRelationResponsePacket::handle);
        registerPacket(TeamRelationUpdatePacket.class, TeamRelationUpdatePacket::encode, TeamRelationUpdatePacket::decode, TeamRelationUpdatePacket::handle);
        registerPacket(SiegeModeTogglePacket.class, SiegeModeTogglePacket::encode, SiegeModeTogglePacket::decode, SiegeModeTogglePacket::handle);
        registerPacket(HorseModeTogglePacket.class, HorseModeTogglePacket::encode, HorseModeTogglePacket::decode, HorseModeTogglePacket::handle);
        registerPacket(DismountSelectedPacket.class, DismountSelectedPacket::encode, DismountSelectedPacket::decode, DismountSelectedPacket::handle);
        registerPacket(OpenManualPacket.class, OpenManualPacket::encode, OpenManualPacket::decode, OpenManualPacket::handle);
        registerPacket(OpenRecruitmentPacket.class, OpenRecruitmentPacket::encode, OpenRecruitmentPacket::decode, OpenRecruitmentPacket::handle);
        registerPacket(EntityControlScreenPacket.class, EntityControlScreenPacket::encode, EntityControlScreenPacket::decode, EntityControlScreenPacket::handle);
        registerPacket(EntityHorseTogglePacket.class, EntityHorseTogglePacket::encode, EntityHorseTogglePacket::decode, EntityHorseTogglePacket::handle);
        registerPacket(EntityDismountPacket.class, EntityDismountPacket::encode, EntityDismountPacket::decode, EntityDismountPacket::handle);
        registerPacket(RecruitmentDataRequestPacket.class, RecruitmentDataRequestPacket::encode, RecruitmentDataRequestPacket::decode, RecruitmentDataRequestPacket::handle);
        registerPacket(RecruitmentDataResponsePacket.class, RecruitmentDataResponsePacket::encode, RecruitmentDataResponsePacket::decode, RecruitmentDataResponsePacket::handle);
        registerPacket(RecruitmentConfigUpdatePacket.class, RecruitmentConfigUpdatePacket::encode, RecruitmentConfigUpdatePacket::decode, RecruitmentConfigUpdatePacket::handle);
        registerPacket(PlayerBannerRequestPacket.class, PlayerBannerRequestPacket::encode, PlayerBannerRequestPacket::decode, PlayerBannerRequestPacket::handle);
        registerPacket(PlayerBannerSavePacket.class, PlayerBannerSavePacket::encode, PlayerBannerSavePacket::decode, PlayerBannerSavePacket::handle);
        registerPacket(PlayerBannerSyncPacket.class, PlayerBannerSyncPacket::encode, PlayerBannerSyncPacket::decode, PlayerBannerSyncPacket::handle);
        registerPacket(IronMageCastVisualSyncPacket.class, IronMageCastVisualSyncPacket::encode, IronMageCastVisualSyncPacket::decode, IronMageCastVisualSyncPacket::handle);
        registerPacket(BetterCombatAttackAnimationPacket.class, BetterCombatAttackAnimationPacket::encode, BetterCombatAttackAnimationPacket::decode, BetterCombatAttackAnimationPacket::handle);
        registerPacket(BetterCombatAttackSoundPacket.class, BetterCombatAttackSoundPacket::encode, BetterCombatAttackSoundPacket::decode, BetterCombatAttackSoundPacket::handle);
        registerPacket(BetterCombatAttackParticlePacket.class, BetterCombatAttackParticlePacket::encode, BetterCombatAttackParticlePacket::decode, BetterCombatAttackParticlePacket::handle);
        registerPacket(BetterCombatComboSyncPacket.class, BetterCombatComboSyncPacket::encode, BetterCombatComboSyncPacket::decode, BetterCombatComboSyncPacket::handle);
        registerPacket(RecruitmentOrderPacket.class, RecruitmentOrderPacket::encode, RecruitmentOrderPacket::decode, RecruitmentOrderPacket::handle);
        registerPacket(RecruitmentFlagScreenPacket.class, RecruitmentFlagScreenPacket::encode, RecruitmentFlagScreenPacket::decode, RecruitmentFlagScreenPacket::handle);
        registerPacket(RecruitmentFlagCancelPacket.class, RecruitmentFlagCancelPacket::encode, RecruitmentFlagCancelPacket::decode, RecruitmentFlagCancelPacket::handle);
        registerPacket(FreecamTogglePacket.class, FreecamTogglePacket::encode, FreecamTogglePacket::decode, FreecamTogglePacket::handle);
        registerPacket(ClearFollowTargetPacket.class, ClearFollowTargetPacket::encode, ClearFollowTargetPacket::decode, ClearFollowTargetPacket::handle);
        registerPacket(ClearSelectionPacket.class, ClearSelectionPacket::encode, ClearSelectionPacket::decode, ClearSelectionPacket::handle);
        registerPacket(UnloadPassengersPacket.class, UnloadPassengersPacket::encode, UnloadPassengersPacket::decode, UnloadPassengersPacket::handle);
        registerPacket(TransportActionPacket.class, TransportActionPacket::encode, TransportActionPacket::decode, TransportActionPacket::handle);
        registerPacket(LumberWorkstationRangePacket.class, LumberWorkstationRangePacket::encode, LumberWorkstationRangePacket::decode, LumberWorkstationRangePacket::handle);
        registerPacket(FarmingWorkstationRangePacket.class, FarmingWorkstationRangePacket::encode, FarmingWorkstationRangePacket::decode, FarmingWorkstationRangePacket::handle);
        registerPacket(MiningWorkstationRangePacket.class, MiningWorkstationRangePacket::encode, MiningWorkstationRangePacket::decode, MiningWorkstationRangePacket::handle);
        registerPacket(BreedingWorkstationRangePacket.class, BreedingWorkstationRangePacket::encode, BreedingWorkstationRangePacket::decode, BreedingWorkstationRangePacket::handle);
        registerPacket(FishingWorkstationRangePacket.class, FishingWorkstationRangePacket::encode, FishingWorkstationRangePacket::decode, FishingWorkstationRangePacket::handle);
        registerPacket(CraftingRecipeUpdatePacket.class, CraftingRecipeUpdatePacket::encode, CraftingRecipeUpdatePacket::decode, CraftingRecipeUpdatePacket::handle);
        registerPacket(TransportDataUpdatePacket.class, TransportDataUpdatePacket::encode, TransportDataUpdatePacket::decode, TransportDataUpdatePacket::handle);
        registerPacket(OpenTransportOrderSyncPacket.class, OpenTransportOrderSyncPacket::encode, OpenTransportOrderSyncPacket::decode, OpenTransportOrderSyncPacket::handle);
        registerPacket(OpenTransportOrderAckPacket.class, OpenTransportOrderAckPacket::encode, OpenTransportOrderAckPacket::decode, OpenTransportOrderAckPacket::handle);
        registerPacket(UnbindTransportOrderPacket.class, UnbindTransportOrderPacket::encode, UnbindTransportOrderPacket::decode, UnbindTransportOrderPacket::handle);
        registerPacket(OpenCraftingInventoryPacket.class, OpenCraftingInventoryPacket::encode, OpenCraftingInventoryPacket::decode, OpenCraftingInventoryPacket::handle);
        registerPacket(OpenCraftingRecipePacket.class, OpenCraftingRecipePacket::encode, OpenCraftingRecipePacket::decode, OpenCraftingRecipePacket::handle);
        registerPacket(CreativeSettingsUpdatePacket.class, CreativeSettingsUpdatePacket::encode, CreativeSettingsUpdatePacket::decode, CreativeSettingsUpdatePacket::handle);
        registerPacket(CreativeSettingsSyncPacket.class, CreativeSettingsSyncPacket::encode, CreativeSettingsSyncPacket::decode, CreativeSettingsSyncPacket::handle);
        registerPacket(PlayerSettingsSyncPacket.class, PlayerSettingsSyncPacket::encode, PlayerSettingsSyncPacket::decode, PlayerSettingsSyncPacket::handle);
        registerPacket(FreecamSettingsSyncPacket.class, FreecamSettingsSyncPacket::encode, FreecamSettingsSyncPacket::decode, FreecamSettingsSyncPacket::handle);
        registerPacket(WarehouseItemRequestPacket.class, WarehouseItemRequestPacket::encode, WarehouseItemRequestPacket::decode, WarehouseItemRequestPacket::handle);
        registerPacket(WarehouseSortPacket.class, WarehouseSortPacket::encode, WarehouseSortPacket::decode, WarehouseSortPacket::handle);
        registerPacket(WarehouseRangeUpdatePacket.class, WarehouseRangeUpdatePacket::encode, WarehouseRangeUpdatePacket::decode, WarehouseRangeUpdatePacket::handle);
        registerPacket(WarehouseItemDepositPacket.class, WarehouseItemDepositPacket::encode, WarehouseItemDepositPacket::decode, WarehouseItemDepositPacket::handle);
        registerPacket(SupplyTransferPacket.class, SupplyTransferPacket::encode, SupplyTransferPacket::decode, SupplyTransferPacket::handle);
        registerPacket(PlayerSupplyConvertPacket.class, PlayerSupplyConvertPacket::encode, PlayerSupplyConvertPacket::decode, PlayerSupplyConvertPacket::handle);
        registerPacket(OpenPlayerSupplyPacket.class, OpenPlayerSupplyPacket::encode, OpenPlayerSupplyPacket::decode, OpenPlayerSupplyPacket::handle);
        registerPacket(SupplyRangeTogglePacket.class, SupplyRangeTogglePacket::encode, SupplyRangeTogglePacket::decode, SupplyRangeTogglePacket::handle);
        registerPacket(BuildingToolActionPacket.class, BuildingToolActionPacket::encode, BuildingToolActionPacket::decode, BuildingToolActionPacket::handle);
        registerPacket(TemplateDataRequestPacket.class, TemplateDataRequestPacket::encode, TemplateDataRequestPacket::decode, TemplateDataRequestPacket::handle);
        registerPacket(TemplateDataResponsePacket.class, TemplateDataResponsePacket::encode, TemplateDataResponsePacket::decode, TemplateDataResponsePacket::handle);
        registerPacket(TemplateListRequestPacket.class, TemplateListRequestPacket::encode, TemplateListRequestPacket::decode, TemplateListRequestPacket::handle);
        registerPacket(TemplateListResponsePacket.class, TemplateListResponsePacket::encode, TemplateListResponsePacket::decode, TemplateListResponsePacket::handle);
        registerPacket(LootTableToolInspectRequestPacket.class, LootTableToolInspectRequestPacket::encode, LootTableToolInspectRequestPacket::decode, LootTableToolInspectRequestPacket::handle);
        registerPacket(LootTableToolActionPacket.class, LootTableToolActionPacket::encode, LootTableToolActionPacket::decode, LootTableToolActionPacket::handle);
        registerPacket(LootTableToolStatePacket.class, LootTableToolStatePacket::encode, LootTableToolStatePacket::decode, LootTableToolStatePacket::handle);
        registerPacket(LootTableToolDetailsRequestPacket.class, LootTableToolDetailsRequestPacket::encode, LootTableToolDetailsRequestPacket::decode, LootTableToolDetailsRequestPacket::handle);
        registerPacket(LootTableToolDetailsPacket.class, LootTableToolDetailsPacket::encode, LootTableToolDetailsPacket::decode, LootTableToolDetailsPacket::handle);
        registerPacket(LootTableToolRenderRequestPacket.class, LootTableToolRenderRequestPacket::encode, LootTableToolRenderRequestPacket::decode, LootTableToolRenderRequestPacket::handle);
        registerPacket(LootTableToolRenderDataPacket.class, LootTableToolRenderDataPacket::encode, LootTableToolRenderDataPacket::decode, LootTableToolRenderDataPacket::handle);
        registerPacket(UpdateTemplatePropertiesPacket.class, UpdateTemplatePropertiesPacket::encode, UpdateTemplatePropertiesPacket::decode, UpdateTemplatePropertiesPacket::handle);
        registerPacket(SpawnPointConfigPacket.class, SpawnPointConfigPacket::encode, SpawnPointConfigPacket::decode, SpawnPointConfigPacket::handle);
        registerPacket(OpenWorkstationSyncPacket.class, OpenWorkstationSyncPacket::encode, OpenWorkstationSyncPacket::decode, OpenWorkstationSyncPacket::handle);
        registerPacket(OpenWorkstationAckPacket.class, OpenWorkstationAckPacket::encode, OpenWorkstationAckPacket::decode, OpenWorkstationAckPacket::handle);
        registerPacket(WarehouseDataSyncPacket.class, WarehouseDataSyncPacket::encode, WarehouseDataSyncPacket::decode, WarehouseDataSyncPacket::handle);
        registerPacket(PlacedBuildingSyncPacket.class, PlacedBuildingSyncPacket::encode, PlacedBuildingSyncPacket::decode, PlacedBuildingSyncPacket::handle);
        registerPacket(BuildingActionPacket.class, BuildingActionPacket::encode, BuildingActionPacket::decode, BuildingActionPacket::handle);
        registerPacket(BuildingStatusRequestPacket.class, BuildingStatusRequestPacket::encode, BuildingStatusRequestPacket::decode, BuildingStatusRequestPacket::handle);
        registerPacket(BuildingStatusSyncPacket.class, BuildingStatusSyncPacket::encode, BuildingStatusSyncPacket::decode, BuildingStatusSyncPacket::handle);
        registerPacket(HywHiddenChunkSyncPacket.class, HywHiddenChunkSyncPacket::encode, HywHiddenChunkSyncPacket::decode, HywHiddenChunkSyncPacket::handle);
        registerPacket(HywHiddenChunkRemovePacket.class, HywHiddenChunkRemovePacket::encode, HywHiddenChunkRemovePacket::decode, HywHiddenChunkRemovePacket::handle);
        registerPacket(HywNaturalGenerationLightCompletePacket.class, HywNaturalGenerationLightCompletePacket::encode, HywNaturalGenerationLightCompletePacket::decode, HywNaturalGenerationLightCompletePacket::handle);
        registerPacket(HywNaturalGenerationLightReadyAckPacket.class, HywNaturalGenerationLightReadyAckPacket::encode, HywNaturalGenerationLightReadyAckPacket::decode, HywNaturalGenerationLightReadyAckPacket::handle);
        registerPacket(ArcherAttackModeUpdatePacket.class, ArcherAttackModeUpdatePacket::encode, ArcherAttackModeUpdatePacket::decode, ArcherAttackModeUpdatePacket::handle);
        registerPacket(CombatFormUpdatePacket.class, CombatFormUpdatePacket::encode, CombatFormUpdatePacket::decode, CombatFormUpdatePacket::handle);
        registerPacket(FormationGroupUpdatePacket.class, FormationGroupUpdatePacket::encode, FormationGroupUpdatePacket::decode, FormationGroupUpdatePacket::handle);
        registerPacket(DraggedFormationPacket.class, DraggedFormationPacket::encode, DraggedFormationPacket::decode, DraggedFormationPacket::handle);
        registerPacket(FormationSpacingUpdatePacket.class, FormationSpacingUpdatePacket::encode, FormationSpacingUpdatePacket::decode, FormationSpacingUpdatePacket::handle);
        registerPacket(CombinedFormationUpdatePacket.class, CombinedFormationUpdatePacket::encode, CombinedFormationUpdatePacket::decode, CombinedFormationUpdatePacket::handle);
        registerPacket(FormationFacingUpdatePacket.class, FormationFacingUpdatePacket::encode, FormationFacingUpdatePacket::decode, FormationFacingUpdatePacket::handle);
        registerPacket(ShieldModeUpdatePacket.class, ShieldModeUpdatePacket::encode, ShieldModeUpdatePacket::decode, ShieldModeUpdatePacket::handle);
        registerPacket(FreecamPositionPacket.class, FreecamPositionPacket::encode, FreecamPositionPacket::decode, FreecamPositionPacket::handle);
        registerPacket(RoadNodeDebugPacket.class, RoadNodeDebugPacket::encode, RoadNodeDebugPacket::decode, RoadNodeDebugPacket::handle);
        registerPacket(GroupPathDebugPacket.class, GroupPathDebugPacket::encode, GroupPathDebugPacket::decode, GroupPathDebugPacket::handle);
        registerPacket(StructureAttemptDebugPacket.class, StructureAttemptDebugPacket::encode, StructureAttemptDebugPacket::decode, StructureAttemptDebugPacket::handle);
        registerPacket(BuildCommandPacket.class, BuildCommandPacket::encode, BuildCommandPacket::decode, BuildCommandPacket::handle);
        registerPacket(RequestTemplateSizePacket.class, RequestTemplateSizePacket::encode, RequestTemplateSizePacket::decode, RequestTemplateSizePacket::handle);
        registerPacket(StructureSizePacket.class, StructureSizePacket::encode, StructureSizePacket::decode, StructureSizePacket::handle);
    }

    /**
     * Builds one registration and stores it under both its derived id and its class. Two classes
     * with the same simple name in different packages would produce the same id; the id map would
     * keep only the later one, while the class map keeps both.
     */
    private static <T> void registerPacket(
            Class<T> type,
            Encoder<T> encoder,
            Decoder<T> decoder,
            Handler<T> handler) {
        // The id is the class's simple name lower-cased with the root locale, under the mod
        // namespace. For example, EntitySkinUploadChunkPacket becomes
        // hundred_years_war:entityskinuploadchunkpacket. The root locale keeps the lower-casing
        // independent of the machine's default locale.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
                type.getSimpleName().toLowerCase(Locale.ROOT));
        PacketRegistration<T> registration = new PacketRegistration<>(id, type, encoder, decoder, handler);
        REGISTRATIONS_BY_ID.put(id, registration);
        REGISTRATIONS_BY_CLASS.put(type, registration);
    }

    /**
     * The receive path for every mod packet. It resolves the registration from the payload's id,
     * decodes a fresh packet object from the payload bytes, then runs the registered handler with
     * a wrapped context.
     */
    private static void handleLegacyPayload(LegacyPacketPayload payload, IPayloadContext context) {
        PacketRegistration<?> registration = REGISTRATIONS_BY_ID.get(payload.packetId());
        // An id with no registration, such as one from a peer that registered a type this side
        // lacks, is ignored without logging or an error.
        if (registration == null) {
            return;
        }
        // Netty's wrappedBuffer wraps the payload's byte array without copying it. The decoder
        // therefore reads the received bytes directly.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
        Object packet;
        try {
            packet = registration.decode(buffer);
        } finally {
            buffer.release();
        }
        // Runs only after the buffer has been released, so the handler works on the fully decoded
        // object and never on buffer contents.
        registration.handle(packet, context);
    }

    /**
     * Shared by every send helper. It converts a packet object into the carrier payload through
     * its registration.
     */
    private static LegacyPacketPayload toPayload(Object packet) {
        // Matched by exact class, so an instance of an unregistered subclass of a registered
        // packet type is not found and is rejected below.
        PacketRegistration<?> registration = REGISTRATIONS_BY_CLASS.get(packet.getClass());
        if (registration == null) {
            // Sending an unregistered type fails fast with the class name, instead of producing a
            // payload that the receiver would silently drop.
            throw new IllegalArgumentException("Unregistered packet type: " + packet.getClass().getName());
        }
        return registration.encode(packet);
    }

    /**
     * Encodes on every call. A loop that sends one packet object to many players therefore
     * serializes it once per player.
     */
    public static <T> void sendToPlayer(T packet, ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, toPayload(packet));
    }

    public static void sendHywNaturalGenerationLightComplete(ServerPlayer player, HywNaturalGenerationLightCompletePacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendRecruitmentFlagScreen(ServerPlayer player, RecruitmentFlagScreenPacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendEntitySkinUploadRequest(ServerPlayer player, EntitySkinUploadRequestPacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendEntitySkinDownloadChunk(ServerPlayer player, EntitySkinDownloadChunkPacket packet) {
        sendToPlayer(packet, player);
    }

    /**
     * Sends a start-of-attack animation to every player tracking the entity. The final flag is
     * false, in contrast to the stop variant below, which sets it to true.
     */
    public static void sendBetterCombatAttackAnimation(BaseCombatEntity entity, int animatedHandId, String animationName,
                                                       float length, float upswing) {
        sendToTracking(new BetterCombatAttackAnimationPacket(
                entity.getId(),
                animatedHandId,
                animationName,
                length,
                upswing,
                false
        ), entity);
    }

    /**
     * Reuses the animation packet with the final flag set to true. The hand id 0, empty animation
     * name and zero upswing are fixed fillers; only the entity id and length come from the caller.
     */
    public static void sendBetterCombatAttackAnimationStop(BaseCombatEntity entity, float length) {
        sendToTracking(new BetterCombatAttackAnimationPacket(entity.getId(), 0, "", length, 0.0f, true), entity);
    }

    public static void sendBetterCombatComboSync(BaseCombatEntity entity, int comboCount) {
        sendToTracking(new BetterCombatComboSyncPacket(entity.getId(), comboCount), entity);
    }

    /**
     * The packet records the entity's position at the moment of the call, so the sound is tied to
     * where the entity stood then. Only the entity's id, coordinates, sound id, volume, pitch and
     * seed go into the packet.
     */
    public static void sendBetterCombatAttackSound(net.minecraft.server.level.ServerLevel level,
                                                   BaseCombatEntity entity,
                                                   String soundId,
                                                   float volume,
                                                   float pitch,
                                                   long seed,
                                                   float distance) {
        sendToTracking(new BetterCombatAttackSoundPacket(
                entity.getId(),
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                soundId,
                volume,
                pitch,
                seed
        ), entity);
    }

    /**
     * Sends the attack-particle packet to trackers. The boolean and the two string arguments are
     * fixed constants here; only the entity id, hand id, animation name and range vary.
     */
    public static void sendBetterCombatAttackParticle(BaseCombatEntity entity, int animatedHandId,
                                                      String animationName, float weaponRange) {
        sendToTracking(new BetterCombatAttackParticlePacket(
                entity.getId(),
                animatedHandId,
                animationName,
                weaponRange,
                false,
                "FFFFFF",
                "D9D9D9"
        ), entity);
    }

    public static void sendIronMageCastVisualSync(BaseCombatEntity entity, IronMageCastVisualSyncPacket packet) {
        sendToTracking(packet, entity);
    }

    /**
     * Reaches only clients that NeoForge reports as tracking the entity, so players out of
     * tracking range get nothing.
     */
    public static <T> void sendToTracking(T packet, BaseCombatEntity entity) {
        PacketDistributor.sendToPlayersTrackingEntity(entity, toPayload(packet));
    }

    /**
     * Uses the same registration table as the server-bound helpers. The type must therefore be
     * registered on the sending client as well.
     */
    public static <T> void sendToServer(T packet) {
        PacketDistributor.sendToServer(toPayload(packet));
    }

    /**
     * Broadcasts to every online player on the server. When no server is available from
     * ServerManager, it sends nothing and does not fail.
     */
    public static void sendClearFollowTargetToAll(UUID entityUUID) {
        MinecraftServer server = ServerManager.getServer();
        if (server != null) {
            // A single packet object is built and reused. Each sendToPlayer call re-encodes it, so
            // with three players online it is encoded three times.
            ClearFollowTargetPacket packet = new ClearFollowTargetPacket(entityUUID);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                sendToPlayer(packet, player);
            }
        }
    }

    /**
     * Same shape as the follow-target broadcast: it does nothing without a server and otherwise
     * sends one shared packet object to each online player.
     */
    public static void sendClearSelectionToAll(UUID entityUUID) {
        MinecraftServer server = ServerManager.getServer();
        if (server != null) {
            ClearSelectionPacket packet = new ClearSelectionPacket(entityUUID);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                sendToPlayer(packet, player);
            }
        }
    }

    /**
     * Reads the player's creative settings at call time and sends a snapshot. Later changes reach
     * the client only if this is called again.
     */
    public static void sendCreativeSettingsSync(ServerPlayer player) {
        var settings = CreativeModeSettings.getSettings(player);
        // The scroll-summon config is looked up by the player's UUID from the same settings object
        // that supplies the two flags.
        CreativeSettingsSyncPacket packet = new CreativeSettingsSyncPacket(
                settings.isSummonFriendly(),
                settings.isControlAllUnits(),
                settings.getScrollSummonConfig(player.getUUID())
        );
        sendToPlayer(packet, player);
    }

    /**
     * Looks up the player's scroll-summon config and sends it, without the two creative flags
     * carried by the full settings sync.
     */
    public static void sendScrollSummonConfigOpen(ServerPlayer player) {
        sendToPlayer(new ScrollSummonConfigOpenPacket(CreativeModeSettings.getScrollSummonConfig(player)), player);
    }

    public static void sendScrollRecallHintResponse(ServerPlayer player, java.util.UUID targetEntityUUID, boolean canRecall) {
        sendToPlayer(new ScrollRecallHintResponsePacket(targetEntityUUID, canRecall), player);
    }

    public static void sendNoSupplyDamageHint(ServerPlayer player) {
        sendToPlayer(new NoSupplyDamageHintPacket(), player);
    }

    public static void sendSpoilerUnlock(ServerPlayer player, ResourceLocation unlockKey) {
        sendToPlayer(new SpoilerUnlockPacket(unlockKey), player);
    }

    /**
     * Only the current formation and the last non-none formation are copied from the settings
     * object into the packet.
     */
    public static void sendPlayerSettingsSync(ServerPlayer player, PlayerSettingsManager.PlayerSettings settings) {
        PlayerSettingsSyncPacket packet = new PlayerSettingsSyncPacket(
                settings.getCurrentFormation(),
                settings.getLastNonNoneFormation()
        );
        sendToPlayer(packet, player);
    }

    /**
     * Combines two values from the server config with a per-player permission check from
     * RtsFreecamServerConfig. The client therefore receives the limits together with whether this
     * player may use freecam.
     */
    public static void sendFreecamSettingsSync(ServerPlayer player) {
        FreecamSettingsSyncPacket packet = new FreecamSettingsSyncPacket(
                ServerModConfig.INSTANCE.freecamSurvivalRange,
                ServerModConfig.INSTANCE.freecamBoundaryWarningDistance,
                RtsFreecamServerConfig.canUse(player)
        );
        sendToPlayer(packet, player);
    }

    /**
     * Loads the banner stored for the player's UUID in the level's banner data, then delegates to
     * the overload that sends a given stack.
     */
    public static void sendPlayerBannerSync(ServerPlayer player) {
        sendPlayerBannerSync(player, PlayerBannerData.get(player.serverLevel()).getBanner(player.getUUID()));
    }

    public static void sendPlayerBannerSync(ServerPlayer player, net.minecraft.world.item.ItemStack bannerStack) {
        sendToPlayer(new PlayerBannerSyncPacket(bannerStack), player);
    }

    /**
     * First step of the transport-order handshake. It refreshes the order item from its bound
     * workstation, stores a pending request under a new request id and sends the client that id
     * with a copy of the stack. The menu opens only when a matching acknowledgement reaches
     * handleTransportOrderAck. Every call adds a new pending entry; earlier entries for the same
     * player are not replaced.
     */
    public static void sendOpenTransportOrderSync(ServerPlayer player, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        // Refreshing before the request is built means the client's copy and the logged route
        // count both reflect the workstation's current data.
        ItemStack syncedStack = refreshTransportOrderStack(player, stack);
        TransportOrderOpenRequest request = new TransportOrderOpenRequest(player, hand, syncedStack);
        // Stored before the packet is sent, so an acknowledgement cannot arrive before its request
        // is registered.
        pendingTransportOrderRequests.put(request.getRequestId(), request);
        HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=open_sync_send | player={} | hand={} | requestId={} | bound={} | routes={} | tag={}",
                player.getGameProfile().getName(),
                hand,
                request.getRequestId(),
                TransportOrderItem.getBoundWorkstation(syncedStack),
                TransportOrderItem.getTransportData(syncedStack).getRoutes().size(),
                TransportOrderItem.describeTransportTag(syncedStack));

        OpenTransportOrderSyncPacket packet = new OpenTransportOrderSyncPacket(request.getRequestId(), syncedStack);
        sendToPlayer(packet, player);

        // After 10 seconds the entry is removed only if it reports itself expired. An entry that
        // is not yet expired at that point stays in the map until an acknowledgement removes it.
        // The task runs on the cleanup thread, not the server thread.
        cleanupExecutor.schedule(() -> {
            var req = pendingTransportOrderRequests.get(request.getRequestId());
            if (req != null && req.isExpired()) {
                pendingTransportOrderRequests.remove(request.getRequestId());
            }
        }, 10L, TimeUnit.SECONDS);
    }

    /**
     * Returns a copy of the stack in every branch. Only when the item is a transport order bound
     * to a position holding a transport workstation is the original stack first overwritten with
     * the workstation's transport data. Non-order items, unbound orders and missing workstations
     * leave the original untouched and only log.
     */
    private static ItemStack refreshTransportOrderStack(ServerPlayer player, ItemStack stack) {
        if (!(stack.getItem() instanceof minelio.hundred_years_war.main.item.TransportOrderItem)) {
            HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=open_refresh_skip_non_transport | player={} | item={}",
                    player.getGameProfile().getName(),
                    stack.getItem());
            return stack.copy();
        }
        net.minecraft.core.BlockPos boundPos = minelio.hundred_years_war.main.item.TransportOrderItem.getBoundWorkstation(stack);
        if (boundPos == null) {
            HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=open_refresh_no_bound | player={} | routes={} | tag={}",
                    player.getGameProfile().getName(),
                    minelio.hundred_years_war.main.item.TransportOrderItem.getTransportData(stack).getRoutes().size(),
                    TransportOrderItem.describeTransportTag(stack));
            return stack.copy();
        }
        // The bound position is read in the player's current level, so a workstation in another
        // dimension is not found and takes the missing-workstation branch.
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = player.level().getBlockEntity(boundPos);
        if (blockEntity instanceof minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity workstation) {
            // Writes into the caller's stack itself, not a copy, so the item in the player's
            // inventory now carries the workstation's data.
            minelio.hundred_years_war.main.item.TransportOrderItem.setTransportData(stack, workstation.getTransportData());
            // Marks the inventory changed and pushes both the open container and the inventory
            // menu, so the client sees the rewritten stack wherever it is displayed.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
            minelio.hundred_years_war.main.item.TransportOrderItem.syncStackToClient(player);
            HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=open_refresh_from_workstation | player={} | bound={} | blockEntity={} | workstationRoutes={} | stackRoutes={} | tag={}",
                    player.getGameProfile().getName(),
                    boundPos,
                    blockEntity.getClass().getName(),
                    workstation.getTransportData().getRoutes().size(),
                    minelio.hundred_years_war.main.item.TransportOrderItem.getTransportData(stack).getRoutes().size(),
                    TransportOrderItem.describeTransportTag(stack));
        } else {
            HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=open_refresh_missing_workstation | player={} | bound={} | blockEntity={} | routes={} | tag={}",
                    player.getGameProfile().getName(),
                    boundPos,
                    blockEntity == null ? "null" : blockEntity.getClass().getName(),
                    minelio.hundred_years_war.main.item.TransportOrderItem.getTransportData(stack).getRoutes().size(),
                    TransportOrderItem.describeTransportTag(stack));
        }
        // The copy is taken after any rewrite, so it carries the refreshed data; later edits to
        // the live stack do not alter what was sent.
        return stack.copy();
    }

    /**
     * Maps a player's UUID to that player's single outstanding workstation request id. It lets a
     * new open request find and drop the previous one.
     */
    private static final Map<UUID, UUID> pendingRequestIdsByPlayer = new ConcurrentHashMap<>();
    /**
     * Workstation requests keyed by request id. Entries leave through an acknowledgement,
     * replacement by a newer request from the same player, or the delayed cleanup once expired.
     */
    private static final Map<UUID, WorkstationOpenRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Transport-order requests keyed by request id. Unlike workstation requests they are not
     * limited to one per player.
     */
    private static final Map<UUID, TransportOrderOpenRequest> pendingTransportOrderRequests = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs every delayed cleanup task, so pending timers never keep the JVM
     * alive at shutdown. Both pending maps are concurrent because these tasks touch them off the
     * server thread.
     */
    private static final java.util.concurrent.ScheduledExecutorService cleanupExecutor =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "WorkstationRequestCleanup");
                t.setDaemon(true);
                return t;
            });

    /**
     * The remove happens before the expiry check, so a duplicate or late acknowledgement finds
     * nothing. An expired request is also discarded here without opening a menu.
     */
    public static void handleTransportOrderAck(OpenTransportOrderAckPacket packet) {
        final UUID requestId = packet.getRequestId();
        TransportOrderOpenRequest request = pendingTransportOrderRequests.remove(requestId);
        if (request == null || request.isExpired()) {
            return;
        }

        openTransportOrderMenu(request);
    }

    /**
     * Opens the menu against whatever the player holds in the requested hand at acknowledgement
     * time, not the stack copy that was sent. If that hand is empty or holds another item by then,
     * nothing opens.
     */
    private static void openTransportOrderMenu(TransportOrderOpenRequest request) {
        ServerPlayer player = request.getPlayer();
        ItemStack stack = player.getItemInHand(request.getHand());
        if (stack.isEmpty() || !(stack.getItem() instanceof TransportOrderItem)) {
            return;
        }

        // The provider captures the live held stack. The screen handler is therefore built on the
        // same stack object the player is holding.
        net.minecraft.world.MenuProvider provider = new net.minecraft.world.MenuProvider() {
            @Override
            public net.minecraft.network.chat.Component getDisplayName() {
                return net.minecraft.network.chat.Component.translatable("screen.hundred_years_war.transport_order");
            }

            @Override
            public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int syncId,
                                                                                  net.minecraft.world.entity.player.Inventory playerInventory,
                                                                                  net.minecraft.world.entity.player.Player playerEntity) {
                return new TransportOrderScreenHandler(syncId, playerInventory, stack);
            }
        };

        // The writer callback supplies extra opening data that the client-side menu reads. It must
        // match what writeTransportOrderMenuData writes, field for field.
        player.openMenu(provider, buf -> writeTransportOrderMenuData(buf, stack));
    }

    /**
     * Writes, in order: the item stack, then a presence flag and the bound position, then a
     * presence flag and the transport data as NBT. The reader must consume the fields in exactly
     * this order, checking each flag before reading its value.
     */
    private static void writeTransportOrderMenuData(FriendlyByteBuf buf, ItemStack stack) {
        LegacyItemStackBuffer.writeItem(buf, stack);
        var boundPos = TransportOrderItem.getBoundWorkstation(stack);
        buf.writeBoolean(boundPos != null);
        if (boundPos != null) {
            buf.writeBlockPos(boundPos);
        }
        TransportData transportData = TransportOrderItem.getTransportData(stack);
        buf.writeBoolean(transportData != null);
        if (transportData != null) {
            buf.writeNbt(transportData.serializeNBT(LegacyItemStackBuffer.registryAccess()));
        }
    }

    /**
     * First step of the workstation handshake. It records a request and sends its id to the
     * client, replacing the player's previous outstanding request. For example, if a player opens
     * a farming workstation (request A) and then a mining one (request B) before acknowledging, A
     * is removed, and a late acknowledgement for A is ignored.
     */
    public static void sendOpenWorkstationSync(ServerPlayer player, BlockPos pos, OpenWorkstationSyncPacket.WorkstationType type) {
        WorkstationOpenRequest request = new WorkstationOpenRequest(player, pos, type);
        // put returns the id that was stored before, which lets the older request be dropped from
        // pendingRequests in the same step.
        var previousRequestId = pendingRequestIdsByPlayer.put(player.getUUID(), request.getRequestId());
        if (previousRequestId != null) {
            pendingRequests.remove(previousRequestId);
        }
        pendingRequests.put(request.getRequestId(), request);

        OpenWorkstationSyncPacket packet = new OpenWorkstationSyncPacket(request.getRequestId(), pos, type);
        sendToPlayer(packet, player);

        // Cleans up only if the request still exists and is expired. The two-argument remove
        // clears the player's mapping only while it still points at this request, so a newer
        // request registered meanwhile is kept.
        cleanupExecutor.schedule(() -> {
            var req = pendingRequests.get(request.getRequestId());
            if (req != null && req.isExpired()) {
                pendingRequests.remove(request.getRequestId());
                pendingRequestIdsByPlayer.remove(player.getUUID(), request.getRequestId());
            }
        }, 10L, TimeUnit.SECONDS);
    }

    /**
     * Removes the request first, so repeated acknowledgements for the same id do nothing. The
     * player mapping is cleared whether or not the request has expired, but a menu opens only for
     * an unexpired request.
     */
    public static void handleWorkstationAck(OpenWorkstationAckPacket packet) {
        final UUID requestId = packet.getRequestId();
        WorkstationOpenRequest request = pendingRequests.remove(requestId);
        if (request == null) {
            return;
        }

        // The conditional remove leaves the mapping alone if a newer request for this player has
        // already replaced it.
        pendingRequestIdsByPlayer.remove(request.getPlayer().getUUID(), requestId);
        if (!request.isExpired()) {
            openWorkstationMenu(request.getPlayer(), request.getPos(), request.getType());
        }
    }

    /**
     * Opens the menu that matches both the requested type and the actual block entity at the
     * position. If the position has no block entity, or the block entity is of the wrong class for
     * the type, no menu opens and no error is raised.
     */
    private static void openWorkstationMenu(ServerPlayer player, BlockPos pos, OpenWorkstationSyncPacket.WorkstationType type) {
        Level level = player.level();
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return;

        // Each case checks the block entity's class before building a provider, and yields null on
        // a mismatch. The requested type alone therefore never decides what opens.
        MenuProvider menuProvider = switch (type) {
            case FARMING -> {
                if (blockEntity instanceof FarmingWorkstationBlockEntity be) {
                    yield createMenuProvider("hundred_years_war.farming_workstation",
                            (syncId, inventory, p) -> new FarmingWorkstationScreenHandler(syncId, inventory, be));
                }
                yield null;
            }
            case MINING -> {
                if (blockEntity instanceof MiningWorkstationBlockEntity be) {
                    yield createMenuProvider("hundred_years_war.mining_workstation",
                            (syncId, inventory, p) -> new MiningWorkstationScreenHandler(syncId, inventory, be));
                }
                yield null;
            }
            case TRANSPORT -> {
                if (blockEntity instanceof TransportWorkstationBlockEntity be) {
                    yield createMenuProvider("hundred_years_war.transport_workstation",
                            (syncId, inventory, p) -> new TransportWorkstationScreenHandler(syncId, inventory, be));
                }
                yield null;
            }
            case FISHING -> {
                if (blockEntity instanceof FishingWorkstationBlockEntity be) {
                    yield createMenuProvider("hundred_years_war.fishing_workstation",
                            (syncId, inventory, p) -> new FishingWorkstationScreenHandler(syncId, inventory, be));
                }
                yield null;
            }
            case LUMBER -> {
                if (blockEntity instanceof LumberWorkstationBlockEntity be) {
                    yield createMenuProvider("hundred_years_war.lumber_workstation",
                            (syncId, inventory, p) -> new LumberWorkstationScreenHandler(syncId, inventory, be));
                }
                yield null;
            }
            case CRAFTING -> {
                if (blockEntity instanceof CraftingWorkstationBlockEntity be) {
                    yield createMenuProvider("hundred_years_war.crafting_workstation",
                            (syncId, inventory, p) -> new CraftingWorkstationScreenHandler(syncId, inventory, be));
                }
                yield null;
            }
            case BREEDING -> {
                if (blockEntity instanceof BreedingWorkstationBlockEntity be) {
                    yield createMenuProvider("hundred_years_war.breeding_workstation",
                            (syncId, inventory, p) -> new BreedingWorkstationScreenHandler(syncId, inventory, be));
                }
                yield null;
            }
            case WAREHOUSE -> {
                if (blockEntity instanceof WarehouseControlBlockEntity be) {
                    // The warehouse block entity serves as its own menu provider, unlike the other
                    // cases, which wrap a screen-handler factory.
                    yield be;
                }
                yield null;
            }
            case SUPPLY_POINT -> {
                if (blockEntity instanceof SupplyPointBlockEntity be) {
                    yield createMenuProvider("hundred_years_war.supply_point",
                            (syncId, inventory, p) -> new SupplyPointScreenHandler(syncId, inventory, be));
                }
                yield null;
            }
            case SPAWN_POINT -> {
                if (blockEntity instanceof SpawnPointBlockEntity be) {
                    // Synchronizes the spawn point before the menu is created. This spawn-point
                    // handler is given the player and the position rather than the block entity.
                    be.sync();
                    yield createMenuProvider("hundred_years_war.spawn_point",
                            (syncId, inventory, p) -> new SpawnPointScreenHandler(syncId, inventory, p, pos));
                }
                yield null;
            }
            // Any type without a case, including any constant added to the enum later, yields no
            // provider and so opens nothing.
            default -> null;
        };

        if (menuProvider != null) {
            // This openMenu overload also sends the block position to the client along with the
            // menu-open request.
            player.openMenu(menuProvider, pos);
            // The full warehouse data sync goes only to this player, and only after the menu has
            // been opened for them.
            if (blockEntity instanceof WarehouseControlBlockEntity warehouseBE) {
                warehouseBE.syncAllDataToClient(player);
            }
        }
    }

    /**
     * Lets each workstation case supply its screen-handler constructor as a lambda, without
     * writing a separate provider class for each.
     */
    private interface MenuFactory {
        AbstractContainerMenu create(int syncId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player);
    }

    /**
     * The title is resolved from the translation key on the client. The factory runs each time the
     * server asks the provider to create the menu.
     */
    private static MenuProvider createMenuProvider(String translationKey, MenuFactory factory) {
        return new MenuProvider() {
            @Override
            public net.minecraft.network.chat.Component getDisplayName() {
                return net.minecraft.network.chat.Component.translatable(translationKey);
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, net.minecraft.world.entity.player.Inventory playerInventory, net.minecraft.world.entity.player.Player player) {
                return factory.create(syncId, playerInventory, player);
            }
        };
    }

    /**
     * Sends nothing when the chunk holds no registered buildings, so an empty chunk produces no
     * packet.
     */
    public static void sendChunkBuildings(ServerPlayer player, ChunkPos chunkPos) {
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(player.serverLevel());
        List<PlacedBuilding> buildings = registry.getBuildingsInChunk(chunkPos);
        if (!buildings.isEmpty()) {
            PlacedBuildingSyncPacket packet = PlacedBuildingSyncPacket.createChunkPacket(chunkPos, buildings);
            sendToPlayer(packet, player);
        }
    }

    /**
     * Collects buildings around the center within the radius as the registry defines it. Like the
     * chunk variant, it sends nothing if the result is empty.
     */
    public static void sendNearbyBuildings(ServerPlayer player, BlockPos center, int radius) {
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(player.serverLevel());
        List<PlacedBuilding> buildings = registry.getBuildingsInArea(center, radius);
        if (!buildings.isEmpty()) {
            PlacedBuildingSyncPacket packet = PlacedBuildingSyncPacket.createAreaPacket(buildings);
            sendToPlayer(packet, player);
        }
    }

    /**
     * Always sends, whatever the building. The removal flag tells the client whether to add or
     * update the building, or to drop it.
     */
    public static void sendBuildingUpdate(ServerPlayer player, PlacedBuilding building, boolean isRemoval) {
        PlacedBuildingSyncPacket packet = PlacedBuildingSyncPacket.createUpdatePacket(building, isRemoval);
        sendToPlayer(packet, player);
    }

    /**
     * Reaches only the players in this level, not those in other dimensions, and encodes the
     * packet separately for each player.
     */
    public static void broadcastBuildingUpdate(ServerLevel level, PlacedBuilding building, boolean isRemoval) {
        for (ServerPlayer player : level.players()) {
            sendBuildingUpdate(player, building, isRemoval);
        }
    }

    /**
     * Passes the completion value and status through unchanged; no range check is applied here.
     */
    public static void sendBuildingStatus(ServerPlayer player, UUID buildingId, float completion, BuildingStatusSyncPacket.Status status) {
        BuildingStatusSyncPacket packet = new BuildingStatusSyncPacket(buildingId, completion, status);
        sendToPlayer(packet, player);
    }

    /**
     * The enabled flag travels with the node list, so a single packet both toggles the debug
     * display and replaces its nodes.
     */
    public static void sendRoadDebugNodes(ServerPlayer player, boolean enabled, java.util.List<BlockPos> nodes) {
        RoadNodeDebugPacket packet = new RoadNodeDebugPacket(enabled, nodes);
        sendToPlayer(packet, player);
    }

    public static void sendGroupPathDebugNodes(ServerPlayer player, boolean enabled, java.util.List<BlockPos> nodes) {
        GroupPathDebugPacket packet = new GroupPathDebugPacket(enabled, nodes);
        sendToPlayer(packet, player);
    }

    public static void sendStructureAttemptDebug(ServerPlayer player, StructureAttemptDebugPacket packet) {
        sendToPlayer(packet, player);
    }

    /**
     * The response packet is built by the packet's own factory from the template id and template
     * object.
     */
    public static void sendTemplateData(ServerPlayer player, String templateId, HywStructureTemplate template) {
        TemplateDataResponsePacket packet = TemplateDataResponsePacket.create(templateId, template);
        sendToPlayer(packet, player);
    }

    /**
     * Shorthand that delegates to the three-argument overload, passing an empty preferred template
     * id.
     */
    public static void sendTemplateList(ServerPlayer player, java.util.Collection<TemplateMetadata> metadataCollection) {
        sendTemplateList(player, metadataCollection, "");
    }

    public static void sendTemplateList(ServerPlayer player, java.util.Collection<TemplateMetadata> metadataCollection, String preferredTemplateId) {
        TemplateListResponsePacket packet = new TemplateListResponsePacket(metadataCollection, preferredTemplateId);
        sendToPlayer(packet, player);
    }

    public static void sendLootTableToolState(ServerPlayer player, LootTableToolStatePacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendLootTableToolDetails(ServerPlayer player, LootTableToolDetailsPacket packet) {
        sendToPlayer(packet, player);
    }

    public static void sendLootTableToolRenderData(ServerPlayer player, LootTableToolRenderDataPacket packet) {
        sendToPlayer(packet, player);
    }

    /**
     * Wraps the warehouse's item list, capacities and current sort settings into one packet for
     * one player. The values are passed through without checks.
     */
    public static void sendWarehouseDataSync(ServerPlayer player, BlockPos blockPos, List<WarehouseItemData> itemDataList,
                                            int totalCapacity, int usedCapacity, String sortType, boolean sortAscending) {
        WarehouseDataSyncPacket packet = new WarehouseDataSyncPacket(
                blockPos, itemDataList, totalCapacity, usedCapacity, sortType, sortAscending
        );
        sendToPlayer(packet, player);
    }

    /**
     * Has no body. Calling it still triggers class initialization, which creates the registration
     * maps, the pending-request maps and the cleanup executor.
     */
    public static void init() {}

    /**
     * Writes one packet's fields into a buffer. Whatever it writes must be read back in the same
     * order by the matching Decoder.
     */
    @FunctionalInterface
    private interface Encoder<T> {
        void encode(T packet, FriendlyByteBuf buffer);
    }

    /**
     * Builds a new packet instance by reading from the buffer, in the order the matching Encoder
     * wrote.
     */
    @FunctionalInterface
    private interface Decoder<T> {
        T decode(FriendlyByteBuf buffer);
    }

    /**
     * The signature every packet's handle method must match. The context comes through a Supplier
     * that always returns the same PacketContext.
     */
    @FunctionalInterface
    private interface Handler<T> {
        void handle(T packet, Supplier<PacketContext> context);
    }

    /**
     * Binds one packet class to its id and codecs. The same object serves both lookup maps, so the
     * send path and the receive path share identical codecs.
     */
    private static final class PacketRegistration<T> {
        private final ResourceLocation id;
        private final Class<T> type;
        private final Encoder<T> encoder;
        private final Decoder<T> decoder;
        private final Handler<T> handler;

        private PacketRegistration(ResourceLocation id, Class<T> type, Encoder<T> encoder, Decoder<T> decoder, Handler<T> handler) {
            this.id = id;
            this.type = type;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }

        /**
         * Each call serializes into a new unpooled buffer, copies exactly the written bytes into
         * an array, and releases the buffer in finally, even if the encoder throws.
         */
        private LegacyPacketPayload encode(Object packet) {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // The cast cannot fail on the normal path, because toPayload picks this
                // registration by the packet's exact class.
                encoder.encode(type.cast(packet), buffer);
                // The readable byte count equals the number of bytes the encoder wrote, so the
                // array holds no unused tail.
                byte[] bytes = new byte[buffer.readableBytes()];
                buffer.readBytes(bytes);
                return new LegacyPacketPayload(id, bytes);
            } finally {
                buffer.release();
            }
        }

        private Object decode(FriendlyByteBuf buffer) {
            return decoder.decode(buffer);
        }

        /**
         * Wraps the NeoForge context once per received packet. The supplier hands out that same
         * wrapper on every call, so the handler always sees one context.
         */
        private void handle(Object packet, IPayloadContext context) {
            PacketContext packetContext = new PacketContext(context);
            handler.handle(type.cast(packet), () -> packetContext);
        }
    }
}
