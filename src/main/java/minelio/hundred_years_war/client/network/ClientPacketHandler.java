/*
 * Bridges this mod's client and server. Static on* handlers take packets decoded elsewhere, cache
 * the newest response data in static fields and pass screen, renderer or selection updates to the
 * client thread through Minecraft.execute. Static send*, request* and save* methods build a packet
 * and hand it to ServerPacketHandler.sendToServer. Screens read the cached responses through the
 * getters, so a screen opened after a reply can still use the data. Several command senders first
 * change SelectionHandler's client-side markers and then send the packet, so the selection shows
 * the order at once. Entity lookups by UUID scan the loaded client level and give null when there
 * is no level or no match.
 */
package minelio.hundred_years_war.client.network;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.BannerEditorUI;
import minelio.hundred_years_war.client.freecam.ui.RelationUI;
import minelio.hundred_years_war.client.freecam.ui.TeamApplicationsUI;
import minelio.hundred_years_war.client.freecam.ui.TeamCreateUI;
import minelio.hundred_years_war.client.freecam.ui.TeamInfoUI;
import minelio.hundred_years_war.client.freecam.ui.TeamJoinUI;
import minelio.hundred_years_war.client.freecam.ui.TeamMembersUI;
import minelio.hundred_years_war.client.freecam.ui.TeamRelationUI;
import minelio.hundred_years_war.client.freecam.ui.TeamUI;
import minelio.hundred_years_war.client.freecam.ui.manual.ManualUI;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelUI;
import minelio.hundred_years_war.client.freecam.util.FreecamRangeLimiter;
import minelio.hundred_years_war.client.gui.BuildingPlaceScreen;
import minelio.hundred_years_war.client.gui.LootTableDetailScreen;
import minelio.hundred_years_war.client.gui.LootTableToolScreen;
import minelio.hundred_years_war.client.render.BuildingPreviewRenderer;
import minelio.hundred_years_war.client.render.GroupPathDebugRenderer;
import minelio.hundred_years_war.client.render.HiddenChunkClientState;
import minelio.hundred_years_war.client.render.PlacedBuildingRenderer;
import minelio.hundred_years_war.client.render.RoadDebugRenderer;
import minelio.hundred_years_war.client.render.StructureAttemptDebugRenderer;
import minelio.hundred_years_war.client.render.skin.EntitySkinSyncClientManager;
import minelio.hundred_years_war.client.renderer.LootTableToolRenderer;
import minelio.hundred_years_war.client.screen.EntityControlScreen;
import minelio.hundred_years_war.client.screen.RecruitmentCartScreen;
import minelio.hundred_years_war.client.screen.RecruitmentFlagScreen;
import minelio.hundred_years_war.client.screen.RecruitmentUnavailableScreen;
import minelio.hundred_years_war.client.screen.ScrollSummonConfigScreen;
import minelio.hundred_years_war.client.screen.WarehouseControlScreen;
import minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks;
import minelio.hundred_years_war.client.utils.BetterCombatClientCompatBridge;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.CommandPickSanitizer;
import minelio.hundred_years_war.client.utils.EquipmentReplacementClientHelper;
import minelio.hundred_years_war.client.utils.IronSpellVisualSyncAnimationBridge;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.CombatFormMode;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.entity.utils.ShieldUseMode;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArcherAttackModeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.AttackStrategyUpdatePacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackAnimationPacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackParticlePacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatAttackSoundPacket;
import minelio.hundred_years_war.main.network.packets.BetterCombatComboSyncPacket;
import minelio.hundred_years_war.main.network.packets.BombardPositionPacket;
import minelio.hundred_years_war.main.network.packets.BreedingWorkstationRangePacket;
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
import minelio.hundred_years_war.main.network.packets.TemplateListRequestPacket;
import minelio.hundred_years_war.main.network.packets.TransportActionPacket;
import minelio.hundred_years_war.main.network.packets.TransportDataUpdatePacket;
import minelio.hundred_years_war.main.network.packets.UnbindTransportOrderPacket;
import minelio.hundred_years_war.main.network.packets.UnloadPassengersPacket;
import minelio.hundred_years_war.main.network.packets.UpdateTemplatePropertiesPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseDataSyncPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemDepositPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemRequestPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseRangeUpdatePacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseSortPacket;
import minelio.hundred_years_war.main.spawn.SpawnPointScreenHandler;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.BlockTargetingHelper;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

/**
 * 客户端网络包处理器，处理发送到客户端的网络包。
 */
public class ClientPacketHandler {
    /**
     * Channel identifier in the mod's "hundred_years_war" namespace with path "transport_action",
     * exposed as a public constant.
     */
    public static final ResourceLocation TRANSPORT_ACTION_PACKET = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "transport_action");

    // 缓存最新的关系和团队数据
    private static RelationResponsePacket latestRelationData = null;
    /**
     * Each response cache below starts as null until its packet first arrives, so the getters can
     * return null and callers have to check. Each handler replaces its cache outright with the
     * newest packet before it notifies any screen.
     */
    private static TeamInfoResponsePacket latestTeamData = null;
    private static TeamListResponsePacket latestTeamListData = null;
    private static TeamApplicationsResponsePacket latestTeamApplicationsData = null;
    private static TeamMembersResponsePacket latestTeamMembersData = null;
    private static TeamRelationResponsePacket latestTeamRelationData = null;

    // 缓存编队数量数据
    private static Map<Integer, Integer> latestSquadCounts = new HashMap<>();
    /**
     * Set by onLootTableToolState and onLootTableToolDetails whenever a packet arrives, whatever
     * target it is for and whether or not a matching screen is open. A screen that opens later can
     * therefore read the last state or details through the getters and compare the target itself.
     */
    private static LootTableToolStatePacket latestLootTableToolState = null;
    private static LootTableToolDetailsPacket latestLootTableToolDetails = null;
    /**
     * Starts as a plain white banner, so getLatestPlayerBanner never returns null before the first
     * sync. onPlayerBannerSync replaces it on the client thread with a copy of the synced stack.
     */
    private static ItemStack latestPlayerBanner = new ItemStack(Items.WHITE_BANNER);

    // 获取最新的关系数据
    public static RelationResponsePacket getLatestRelationData() {
        return latestRelationData;
    }

    // 获取最新的团队数据
    public static TeamInfoResponsePacket getLatestTeamData() {
        return latestTeamData;
    }

    // 获取最新的团队列表数据
    public static TeamListResponsePacket getLatestTeamListData() {
        return latestTeamListData;
    }

    // 获取最新的团队申请数据
    public static TeamApplicationsResponsePacket getLatestTeamApplicationsData() {
        return latestTeamApplicationsData;
    }

    // 获取最新的团队成员数据
    public static TeamMembersResponsePacket getLatestTeamMembersData() {
        return latestTeamMembersData;
    }

    // 获取最新的团队关系数据
    public static TeamRelationResponsePacket getLatestTeamRelationData() {
        return latestTeamRelationData;
    }

    // 获取指定编队的单位数量
    public static int getSquadUnitCount(int squadNumber) {
        // Squads that are missing from the last synced map read as 0. For example, after a sync of
        // {1=4, 3=2}, squad 1 returns 4, squad 3 returns 2 and squad 2 returns 0.
        return latestSquadCounts.getOrDefault(squadNumber, 0);
    }

    public static LootTableToolStatePacket getLatestLootTableToolState() {
        return latestLootTableToolState;
    }

    public static LootTableToolDetailsPacket getLatestLootTableToolDetails() {
        return latestLootTableToolDetails;
    }

    public static ItemStack getLatestPlayerBanner() {
        // Returns a fresh copy each call, so a caller such as the banner editor can change the
        // stack without touching the cached banner.
        return latestPlayerBanner.copy();
    }

    // 缓存招募数据
    private static Map<String, RecruitmentDataResponsePacket> latestRecruitmentData = new HashMap<>();

    // 获取最新的招募类别数据
    public static RecruitmentDataResponsePacket getLatestRecruitmentData(String categoryId) {
        // Keyed by category id. Returns null for a category that has not arrived yet, and for
        // every category after requestRecruitmentData(null) has cleared the cache.
        return latestRecruitmentData.get(categoryId);
    }

    // 获取所有类别的招募数据
    public static Map<String, RecruitmentDataResponsePacket> getAllRecruitmentData() {
        // Returns the live cache map, not a copy, so what a caller sees through it changes when
        // new responses are put in or the cache is cleared.
        return latestRecruitmentData;
    }

    // 处理从服务端接收到的关系数据响应包
    public static void onRelationResponse(RelationResponsePacket packet) {
        // The packet is cached at once, outside the client-thread task, so getLatestRelationData
        // already holds it even when no relation screen is open to be notified.
        latestRelationData = packet; // 缓存最新数据
        // The log reads Minecraft.screen when the packet is handled, so the screen class it
        // reports is the one open at arrival, which may differ from the screen checked when the
        // queued task runs.
        HywLogger.relationUiInfo(HywLogger.LOGGER,
                "Client received RelationResponsePacket: players={}, teams={}, currentScreen={}",
                packet.getRelationInfoMap().size(),
                packet.getTeamInfoMap().size(),
                Minecraft.getInstance().screen == null ? "null" : Minecraft.getInstance().screen.getClass().getName());
        Minecraft mc = Minecraft.getInstance();
        // Only a RelationUI receives the packet itself. A ScrollSummonConfigScreen gets a call
        // with no arguments, and any other screen gets nothing. The if/else means at most one
        // screen is told.
        mc.execute(() -> {
            if (mc.screen instanceof RelationUI ui) {
                ui.onRelationDataUpdate(packet);
            } else if (mc.screen instanceof ScrollSummonConfigScreen scrollSummonConfigScreen) {
                scrollSummonConfigScreen.onRelationDataUpdate();
            }
        });
    }

    // 处理服务端返回的团队信息响应
    public static void onTeamInfoResponse(TeamInfoResponsePacket packet) {
        // Cache first, then notify. If the open screen is not a TeamUI, the data only waits in the
        // cache for the next getLatestTeamData call.
        latestTeamData = packet; // 缓存最新数据
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.screen instanceof TeamUI ui) {
                // 通知当前打开的 TeamUI 界面刷新内容
                ui.onTeamDataUpdate(packet);
            }
        });
    }

    // 处理服务端返回的创建团队响应
    public static void onTeamCreateResponse(TeamCreateResponsePacket packet) {
        // 通知当前的创建团队界面处理结果
        Minecraft mc = Minecraft.getInstance();
        // Create responses are not cached. If the TeamCreateUI was closed before the reply
        // arrived, the result is dropped without any trace.
        mc.execute(() -> {
            if (mc.screen instanceof TeamCreateUI ui) {
                ui.onTeamCreateResponse(packet);
            }
        });
    }

    // 处理服务端返回的关系同步数据包，更新客户端敌对和共享控制关系
    public static void onRelationSync(RelationSyncPacket packet) {
        // 确保在客户端主线程中执行
        Minecraft.getInstance().execute(() -> {
            // Enemy UUIDs are applied before shared-control UUIDs, both inside one client-thread
            // task. Other client-thread code therefore never runs between the two updates and sees
            // one set changed without the other.
            ClientRelationHelper.getInstance().updateEnemyRelations(packet.getEnemyUUIDs());
            ClientRelationHelper.getInstance().updateSharedControlRelations(packet.getSharedControlUUIDs());
        });
    }

    // 处理服务端返回的团队列表响应
    public static void onTeamListResponse(TeamListResponsePacket packet) {
        // The list is cached for later reads, and only an open TeamJoinUI is refreshed with it at
        // once.
        latestTeamListData = packet;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.screen instanceof TeamJoinUI ui) {
                ui.onTeamListUpdate(packet);
            }
        });
    }

    // 处理服务端返回的团队申请响应
    public static void onTeamApplicationsResponse(TeamApplicationsResponsePacket packet) {
        // Applications are cached, and only an open TeamApplicationsUI receives them right away
        // through onApplicationsDataUpdate.
        latestTeamApplicationsData = packet;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.screen instanceof TeamApplicationsUI ui) {
                ui.onApplicationsDataUpdate(packet);
            }
        });
    }

    // 处理服务端返回的团队成员响应
    public static void onTeamMembersResponse(TeamMembersResponsePacket packet) {
        // After caching, prints the team name and member count, then one line per member with name
        // and role, to standard output on every response. A TeamInfoUI and a TeamMembersUI both
        // take member lists, through different callbacks, and the if/else updates at most the one
        // that is open.
        latestTeamMembersData = packet;
        // 调试日志
        System.out.println("收到团队成员响应包：" + packet.getTeamName() + ", 成员数量: " + packet.getMembers().size());
        packet.getMembers().forEach(m -> System.out.println("成员: " + m.getPlayerName() + ", 角色: " + m.getRole()));
        
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.screen instanceof TeamInfoUI ui) {
                ui.onMembersDataUpdate(packet);
            } else if (mc.screen instanceof TeamMembersUI ui) {
                ui.updateMembersFromResponse(packet);
            }
        });
    }

    // 处理服务端返回的团队关系响应
    public static void onTeamRelationResponse(TeamRelationResponsePacket packet) {
        // Cached, then handed to an open TeamRelationUI. Any other screen leaves the data in the
        // cache only.
        latestTeamRelationData = packet;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.screen instanceof TeamRelationUI ui) {
                ui.onTeamRelationDataUpdate(packet);
            }
        });
    }

    // 处理服务端返回的玩家设置同步数据包
    public static void onPlayerSettingsSync(PlayerSettingsSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // The server's current formation and its last non-none formation go to the command wheel
        // handler together in one call on the client thread.
        mc.execute(() -> CommandWheelHandler.getInstance()
                .applyServerFormation(packet.getCurrentFormation(), packet.getLastNonNoneFormation()));
    }

    public static void onFreecamSettingsSync(FreecamSettingsSyncPacket packet) {
        // The survival range and boundary warning distance go to FreecamRangeLimiter first, and
        // then the RTS freecam permission flag goes to Freecam, both in the same client-thread
        // task.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            FreecamRangeLimiter.applyServerSettings(packet.getSurvivalRange(), packet.getBoundaryWarningDistance());
            Freecam.applyServerPermission(packet.isRtsFreecamAllowed());
        });
    }

    public static void onPlayerBannerSync(PlayerBannerSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // The stack is read from the packet before scheduling. The cache and the banner editor
        // each get their own copy, so no two of packet, cache and editor share one ItemStack
        // instance.
        ItemStack syncedBanner = packet.getBannerStack();
        mc.execute(() -> {
            latestPlayerBanner = syncedBanner.copy();
            if (mc.screen instanceof BannerEditorUI bannerEditorUI) {
                bannerEditorUI.onPlayerBannerSync(syncedBanner.copy());
            }
        });
    }

    /**
     * The Better Combat packets are forwarded on the calling thread without Minecraft.execute.
     * Every packet field is passed to BetterCombatClientCompatBridge unchanged, including the stop
     * flag that marks stop requests.
     */
    public static void onBetterCombatAttackAnimation(BetterCombatAttackAnimationPacket packet) {
        BetterCombatClientCompatBridge.handleAttackAnimation(
                packet.getEntityId(),
                packet.isStop(),
                packet.getAnimatedHandId(),
                packet.getAnimationName(),
                packet.getLength(),
                packet.getUpswing());
    }

    /**
     * The sound's world position, sound id, volume, pitch and seed are passed unchanged together
     * with the source entity id.
     */
    public static void onBetterCombatAttackSound(BetterCombatAttackSoundPacket packet) {
        BetterCombatClientCompatBridge.handleAttackSound(
                packet.getEntityId(),
                packet.getX(),
                packet.getY(),
                packet.getZ(),
                packet.getSoundId(),
                packet.getVolume(),
                packet.getPitch(),
                packet.getSeed());
    }

    /**
     * Particle data, meaning the hand, animation name, weapon range, light flag and two colour hex
     * values, is forwarded as received for the given entity id.
     */
    public static void onBetterCombatAttackParticle(BetterCombatAttackParticlePacket packet) {
        BetterCombatClientCompatBridge.handleAttackParticle(
                packet.getEntityId(),
                packet.getAnimatedHandId(),
                packet.getAnimationName(),
                packet.getWeaponRange(),
                packet.isLight(),
                packet.getColorHex(),
                packet.getColorHexSec());
    }

    public static void onIronMageCastVisualSync(IronMageCastVisualSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // Returns at once when no client level is loaded, for example while disconnecting,
            // because there is no entity to update.
            ClientLevel level = mc.level;
            if (level == null) {
                return;
            }

            // Resolves the packet's network entity id in the client level. If this client does not
            // track that entity, or it is not an IronMageEntity, the packet has no effect.
            var entity = level.getEntity(packet.getEntityId());
            if (entity instanceof IronMageEntity ironMageEntity) {
                // Stores the casting flag, spell id, spell level, spell slot and cast sequence on
                // the client-side mage in one call.
                ironMageEntity.applyClientIronSpellVisualSync(
                        packet.isCasting(),
                        packet.getSpellId(),
                        packet.getSpellLevel(),
                        packet.getSpellSlot(),
                        packet.getCastSequence());
                // After the visual state is stored, entities that also implement the animation
                // bridge are told about the change, with the source tag "packet".
                if (ironMageEntity instanceof IronSpellVisualSyncAnimationBridge animationBridge) {
                    animationBridge.hyw$onIronSpellVisualSyncUpdated("packet");
                }
            }
        });
    }

    public static void onBetterCombatComboSync(BetterCombatComboSyncPacket packet) {
        // Forwards only the entity id and combo count, on the calling thread.
        BetterCombatClientCompatBridge.handleComboSync(packet.getEntityId(), packet.getComboCount());
    }

    public static void onRoadNodeDebug(RoadNodeDebugPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Hands the enabled flag and the node list to RoadDebugRenderer together on the client
        // thread.
        mc.execute(() -> RoadDebugRenderer.updateNodes(packet.isEnabled(), packet.getNodes()));
    }

    public static void onGroupPathDebug(GroupPathDebugPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Same pattern for the group path debug view: the enabled flag and nodes reach
        // GroupPathDebugRenderer on the client thread.
        mc.execute(() -> GroupPathDebugRenderer.updateNodes(packet.isEnabled(), packet.getNodes()));
    }

    public static void onStructureAttemptDebug(StructureAttemptDebugPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Structure attempt debug data also carries the dimension, which
        // StructureAttemptDebugRenderer receives along with the enabled flag and the attempts
        // list.
        mc.execute(() -> StructureAttemptDebugRenderer.update(packet.isEnabled(), packet.dimension(), packet.attempts()));
    }

    // 处理服务端返回的招募数据响应包
    public static void onRecruitmentDataResponse(RecruitmentDataResponsePacket packet) {
        // Cached per category id, so responses for different categories build up side by side, and
        // a repeat for the same category replaces the older entry.
        latestRecruitmentData.put(packet.getCategoryId(), packet);
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // An open RecruitmentCartScreen is notified without the packet, so the cache entry
            // stored above is where the new data is held.
            if (mc.screen instanceof RecruitmentCartScreen recruitmentScreen) {
                // 通知当前打开的招募界面刷新内容
                recruitmentScreen.onRecruitmentDataUpdate();
            }
        });
    }

    // 处理服务端发来的编队数量同步包
    public static void onSquadCountSync(SquadCountSyncPacket packet) {
        // 更新缓存数据
        latestSquadCounts = new HashMap<>(packet.getSquadCounts());

        // 刷新轮盘UI
        Minecraft mc = Minecraft.getInstance();
        // The map above is replaced by a new HashMap copy, not updated in place, so squads the
        // server leaves out fall back to 0 in getSquadUnitCount. The command wheel is then told to
        // redraw on the client thread if it is open.
        mc.execute(() -> {
            if (mc.screen instanceof CommandWheelUI wheelUI) {
                wheelUI.refreshUI();
            }
        });
    }

    // 处理服务端返回的SquadPacket，仅用于客户端选择显示
    public static void onSquad(SquadPacket packet) {
        // This handler does its work directly, not through Minecraft.execute. With no level loaded
        // it returns before the selection is touched.
        if (Minecraft.getInstance().level == null) return;

        // 转换服务端选定的实体UUIDs为客户端实体实例
        List<Entity> selectedEntities = new ArrayList<>();
        // UUIDs that getEntityByUUID cannot find in the client level are dropped, so the client
        // selection can hold fewer entities than the server's list. The resulting list then
        // replaces the selection handler's selection.
        for (UUID uuid : packet.getEntityUUIDs()) {
            Entity entity = getEntityByUUID(uuid);
            if (entity != null) {
                selectedEntities.add(entity);
            }
        }

        // 更新客户端选择处理器
        SelectionHandler.getInstance().setSelectedEntities(selectedEntities);
    }

    // 处理巡逻点同步包
    public static void onPatrolPoints(PatrolPointsPacket packet) {
        if (Minecraft.getInstance().level == null) return;

        // Also runs without Minecraft.execute. If the entity is not found, the points are
        // discarded.
        Entity entity = getEntityByUUID(packet.getEntityUUID());
        if (entity != null) {
            // Stored as a CopyOnWriteArrayList copy of the packet's points, keyed by the entity
            // instance, so a later packet for the same entity replaces the whole list.
            SelectionHandler.getInstance().getPatrolPointsMap().put(
                    entity,
                    new CopyOnWriteArrayList<>(packet.getPatrolPoints())
            );
        }
    }

    // 处理手册打开请求（服务端发包到客户端）
    public static void onOpenManual() {
        Minecraft mc = Minecraft.getInstance();
        // A new ManualUI is built on the client thread and replaces whatever screen is open.
        mc.execute(() -> mc.setScreen(new ManualUI()));
    }

    // 处理服务端通知的打开招募界面请求
    public static void onOpenRecruitment() {
        // The no-argument form treats the recruit system as enabled and so always opens the cart
        // screen.
        onOpenRecruitment(true);
    }

    /**
     * Chooses the screen inside the client-thread task from the flag captured at the call.
     */
    public static void onOpenRecruitment(boolean recruitSystemEnabled) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (recruitSystemEnabled) {
                mc.setScreen(new RecruitmentCartScreen());
            } else {
                // The unavailable notice gets the current screen as its parent, except when that
                // screen is a RecruitmentCartScreen, where null is passed instead. With no screen
                // open, null is passed as well.
                mc.setScreen(new RecruitmentUnavailableScreen(
                        mc.screen instanceof RecruitmentCartScreen ? null : mc.screen
                ));
            }
        });
    }

    // 由客户端请求服务端打开招募界面
    public static void requestOpenRecruitment() {
        // Sends only an empty request. No screen opens here; opening happens in onOpenRecruitment.
        ServerPacketHandler.sendToServer(new OpenRecruitmentPacket());
    }

    public static void onOpenRecruitmentFlagScreen(RecruitmentFlagScreenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // The whole packet is passed to the new flag screen's constructor, and that screen
        // replaces the current one.
        mc.execute(() -> mc.setScreen(new RecruitmentFlagScreen(packet)));
    }

    // 处理实体数据界面打开请求
    public static void onEntityControlScreen(EntityControlScreenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // If an EntityControlScreen is already open for the same entity id, it is refreshed in
            // place. Otherwise a new screen opens only when the packet asks for it, so update-only
            // packets for other entities are ignored.
            if (mc.screen instanceof EntityControlScreen screen && screen.getEntityId() == packet.getEntityId()) {
                screen.updateFromPacket(packet);
            } else if (packet.shouldOpenScreen()){
                // 打开实体数据界面
                mc.setScreen(new EntityControlScreen(packet));
            }
        });
    }

    // 处理清除跟随目标包
    public static void onClearFollowTarget(ClearFollowTargetPacket packet) {
        Minecraft.getInstance().execute(() -> {
            // The lookup runs inside the client-thread task. If the entity is not in the client
            // level, no follow targets are cleared.
            Entity entity = getEntityByUUID(packet.getEntityUUID());
            if (entity != null) {
                SelectionHandler.getInstance().clearAllFollowTargets(entity);
            }
        });
    }

    // 处理清除选中实体包
    public static void onClearSelection(ClearSelectionPacket packet) {
        Minecraft.getInstance().execute(() -> {
            Entity entity = getEntityByUUID(packet.getEntityUUID());
            if (entity != null) {
                // 清除选择、目标位置和巡逻点
                SelectionHandler.getInstance().getSelectedEntities().remove(entity);
                // Besides removing the entity from the selection, its combined target entry and
                // patrol points are removed from the handler's maps. This leaves no per-entity
                // markers for an entity the server has deselected.
                SelectionHandler.getInstance().getCombinedTargetMap().remove(entity);
                SelectionHandler.getInstance().getPatrolPointsMap().remove(entity);
            }
        });
    }

    public static void onOpenTransportOrderSync(OpenTransportOrderSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The item stack goes into the screen handler's static client slot before the
            // acknowledgement is sent. The client therefore already holds the data when the ack
            // carrying the same request id leaves.
            TransportOrderScreenHandler.setClientItemStack(packet.getItemStack());
            ServerPacketHandler.sendToServer(new OpenTransportOrderAckPacket(packet.getRequestId()));
        });
    }

    public static void onWarehouseDataSync(WarehouseDataSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // Data is applied only when the open screen is a WarehouseControlScreen whose menu
            // exists and sits at the packet's block position. Data for another warehouse, or with
            // no warehouse screen open, is dropped, not cached.
            if (mc.screen instanceof WarehouseControlScreen warehouseScreen) {
                // 仅在打开的是同一仓库时更新
                if (warehouseScreen.getMenu() != null) {
                    if (warehouseScreen.getMenu().getBlockPos().equals(packet.getBlockPos())) {
                        // Item list, total capacity and used capacity are applied first, then the
                        // sort type and direction, all from the same packet.
                        warehouseScreen.updateItemData(packet.getDisplayItems(), packet.getTotalCapacity(), packet.getUsedCapacity());
                        warehouseScreen.updateSortState(packet.getSortType(), packet.isSortAscending());
                    }
                }
            }
        });
    }

    public static void onEntitySkinUploadRequest(EntitySkinUploadRequestPacket packet) {
        // Skin transfer requests and chunks go straight to EntitySkinSyncClientManager on the
        // calling thread, without a client-thread hop here.
        EntitySkinSyncClientManager.handleUploadRequest(packet);
    }

    public static void onEntitySkinDownloadChunk(EntitySkinDownloadChunkPacket packet) {
        EntitySkinSyncClientManager.handleDownloadChunk(packet);
    }

    /**
     * 处理服务端返回的模版数据
     */
    public static void onTemplateDataResponse(String templateId, BlockPos size, BlockPos entrance, Map<BlockPos, BlockState> blocks, float playerYaw) {
        // Size, entrance, block map and the player's yaw all go to the preview renderer in one
        // call on the client thread.
        Minecraft.getInstance().execute(() -> {
            // 将数据传递给预览渲染器
            BuildingPreviewRenderer.receiveTemplateData(templateId, size, entrance, blocks, playerYaw);
        });
    }

    /**
     * 处理服务端返回的模板元数据列表
     */
    public static void onTemplateListResponse(List<TemplateMetadata> metadataList) {
        // Delegates with an empty preferred template id.
        onTemplateListResponse(metadataList, "");
    }

    public static void onTemplateListResponse(List<TemplateMetadata> metadataList, String preferredTemplateId) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            TemplateManager manager = TemplateManager.getInstance();
            // The shared TemplateManager is overwritten from the server's list only when there is
            // no integrated singleplayer server and a manager instance exists. Otherwise only the
            // screen notification below happens.
            if (manager != null && !mc.hasSingleplayerServer()) {
                manager.replaceMetadataFromServer(metadataList);
            }
            
            // 通知建筑放置界面更新模板列表
            if (mc.screen instanceof BuildingPlaceScreen) {
                BuildingPlaceScreen buildingScreen =
                    (BuildingPlaceScreen) mc.screen;
                // The preferred id, which may be empty, is passed to the building screen along
                // with the notice that the list changed.
                buildingScreen.onTemplateListUpdated(preferredTemplateId);
            }
        });
    }

    public static void onLootTableToolState(LootTableToolStatePacket packet) {
        latestLootTableToolState = packet;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The open tool screen is updated only when it targets the same block position as the
            // packet. Packets for other positions still replace the cache above.
            if (mc.screen instanceof LootTableToolScreen screen && screen.getTargetPos().equals(packet.getTargetPos())) {
                screen.onStateUpdated(packet);
            }
        });
    }

    public static void onLootTableToolDetails(LootTableToolDetailsPacket packet) {
        latestLootTableToolDetails = packet;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The detail screen accepts the packet only when both the target position and the loot
            // table id match its own, so details for another table at the same block are ignored.
            if (mc.screen instanceof LootTableDetailScreen screen
                    && screen.getTargetPos().equals(packet.getTargetPos())
                    && screen.getLootTableId().equals(packet.getLootTableId())) {
                screen.onDetailsUpdated(packet);
            }
        });
    }

    public static void onLootTableToolRenderData(LootTableToolRenderDataPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Render targets are not cached here. They go straight to LootTableToolRenderer on the
        // client thread.
        mc.execute(() -> LootTableToolRenderer.updateRenderTargets(packet.getRenderTargets()));
    }

    /**
     * 处理放置建筑同步包
     */
    public static void onPlacedBuildingSync(PlacedBuildingSyncPacket packet) {
        // Exceptions while the packet is read on the calling thread are printed to stderr and not
        // rethrown. The scheduled renderer tasks run later, outside this try block.
        try {
            long chunkOrFlag = packet.getChunkOrFlag();
            // A chunkOrFlag of -1 marks a single-building message, which is either a removal (only
            // the id is used) or an add/update. Any other value is a chunk batch whose buildings
            // are all added. Every path ends with forceRefresh.
            if (chunkOrFlag == -1L) {
                // 单个建筑更新或移除
                boolean isRemoval = packet.isRemoval();
                if (isRemoval) {
                    // 移除建筑
                    UUID buildingId = packet.getRemovalBuildingId();
                    // The id is read from the packet before scheduling, so the task captures only
                    // the UUID. Removal is followed by a forced refresh.
                    Minecraft.getInstance().execute(() -> {
                        PlacedBuildingRenderer.getInstance().removeBuilding(buildingId);
                        PlacedBuildingRenderer.getInstance().forceRefresh();
                    });
                } else {
                    // 添加/更新建筑
                    List<PlacedBuildingSyncPacket.BuildingData> singleBuilding = packet.getBuildings();
                    // An add/update carries its building in the same list form as a chunk batch,
                    // so both paths call addBuilding for each entry and then refresh once.
                    Minecraft.getInstance().execute(() -> {
                        for (PlacedBuildingSyncPacket.BuildingData building : singleBuilding) {
                            PlacedBuildingRenderer.getInstance().addBuilding(building);
                        }
                        PlacedBuildingRenderer.getInstance().forceRefresh();
                    });
                }
            } else {
                // 区块数据同步
                List<PlacedBuildingSyncPacket.BuildingData> buildings = packet.getBuildings();
                // Chunk batch: each building in the list is passed to addBuilding, and the
                // renderer is refreshed once after the loop, not after each building.
                Minecraft.getInstance().execute(() -> {
                    for (PlacedBuildingSyncPacket.BuildingData building : buildings) {
                        PlacedBuildingRenderer.getInstance().addBuilding(building);
                    }
                    PlacedBuildingRenderer.getInstance().forceRefresh();
                });
            }
            
        } catch (Exception e) {
            // 记录错误后继续
            System.err.println("Error handling PlacedBuildingSyncPacket: " + e.getMessage());
            // The stack trace goes to stderr after the message line. The handler then returns
            // normally.
            e.printStackTrace();
        }
    }

    /**
     * 处理建筑状态同步包
     */
    public static void onBuildingStatusSync(BuildingStatusSyncPacket packet) {
        // Completion and status for the same building id are set inside one client-thread task,
        // completion first.
        Minecraft.getInstance().execute(() -> {
            // 直接更新建筑状态
            PlacedBuildingRenderer.getInstance().updateBuildingCompletion(packet.getBuildingId(), packet.getCompletion());
            PlacedBuildingRenderer.getInstance().updateBuildingStatus(packet.getBuildingId(), packet.getStatus());
        });
    }

    public static void onHywHiddenChunkSync(HywHiddenChunkSyncPacket packet) {
        // The whole packet goes to HiddenChunkClientState on the client thread. The removal
        // handler further down follows the same pattern.
        Minecraft.getInstance().execute(() -> HiddenChunkClientState.getInstance().applySync(packet));
    }

    public static void onHywNaturalGenerationLightComplete(HywNaturalGenerationLightCompletePacket packet) {
        Minecraft.getInstance().execute(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;
            // Ignored unless a level is loaded and its dimension equals the packet's. In that case
            // no acknowledgement is sent either.
            if (level == null || !level.dimension().equals(packet.dimension())) {
                return;
            }
            // Bounds are put in order with min and max, so a packet whose corners arrive swapped
            // still covers the region. For example, minChunkX=5 and maxChunkX=2 iterate X from 2
            // to 5.
            int minChunkX = Math.min(packet.minChunkX(), packet.maxChunkX());
            int maxChunkX = Math.max(packet.minChunkX(), packet.maxChunkX());
            int minChunkZ = Math.min(packet.minChunkZ(), packet.maxChunkZ());
            int maxChunkZ = Math.max(packet.minChunkZ(), packet.maxChunkZ());
            try {
                for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        // Marks every section from getMinSection up to, but not including,
                        // getMaxSection in each chunk column as dirty, so the renderer rebuilds
                        // them. For example, a 3 by 3 chunk region in a level with 24 sections
                        // marks 216 sections.
                        for (int sectionY = level.getMinSection(); sectionY < level.getMaxSection(); sectionY++) {
                            minecraft.levelRenderer.setSectionDirty(chunkX, sectionY, chunkZ);
                        }
                    }
                }
            } catch (RuntimeException error) {
                // A runtime failure while marking sections is logged as a warning with the region
                // id and the exception. It does not stop the acknowledgement below.
                HywLogger.LOGGER.warn("Failed to invalidate natural-generation render sections for region {}",
                        packet.regionId(), error);
            }
            // The ready acknowledgement repeats the packet's region id and is sent whether or not
            // marking succeeded, but only after the dimension check passed.
            ServerPacketHandler.sendToServer(new HywNaturalGenerationLightReadyAckPacket(packet.regionId()));
        });
    }

    public static void onHywHiddenChunkRemove(HywHiddenChunkRemovePacket packet) {
        Minecraft.getInstance().execute(() -> HiddenChunkClientState.getInstance().applyRemove(packet));
    }

    public static void onOpenWorkstationSync(OpenWorkstationSyncPacket packet) {
        Minecraft.getInstance().execute(() -> {
            // The packet type selects which screen handler's static client position is set.
            // CRAFTING sets both the recipe handler and the inventory handler to the same
            // position. A type with no case sets nothing, but the acknowledgement is still sent.
            switch (packet.getType()) {
                case FARMING:
                    FarmingWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                    break;
                case MINING:
                    MiningWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                    break;
                case TRANSPORT:
                    TransportWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                    break;
                case FISHING:
                    FishingWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                    break;
                case LUMBER:
                    LumberWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                    break;
                case CRAFTING:
                    CraftingWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                    CraftingWorkstationInventoryScreenHandler.setClientBlockPos(packet.getPos());
                    break;
                case BREEDING:
                    BreedingWorkstationScreenHandler.setClientBlockPos(packet.getPos());
                    break;
                case SPAWN_POINT:
                    SpawnPointScreenHandler.setClientBlockPos(packet.getPos());
                    break;
            }
            // The ack repeats the request id and is sent after the position is stored, so the
            // client already holds the position when the ack leaves.
            OpenWorkstationAckPacket ackPacket = new OpenWorkstationAckPacket(packet.getRequestId());
            ServerPacketHandler.sendToServer(ackPacket);
        });
    }

    public static void onCreativeSettingsSync(boolean summonFriendly, boolean controlAllUnits, ScrollSummonConfig config) {
        Minecraft.getInstance().execute(() -> {
            // New creative flags and the scroll summon config are applied first. The cached scroll
            // recall hints are then invalidated so hints computed under the old settings are not
            // reused.
            ClientCreativeModeSettings.applySync(summonFriendly, controlAllUnits, config);
            EquipmentReplacementClientHelper.invalidateScrollRecallHintCache();
        });
    }

    public static void onScrollSummonConfigOpen(ScrollSummonConfigOpenPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The config is stored in the client settings before the screen is opened with the
            // same config object.
            ClientCreativeModeSettings.setScrollSummonConfig(packet.getConfig());
            mc.setScreen(new ScrollSummonConfigScreen(packet.getConfig()));
        });
    }

    public static void onScrollRecallHintResponse(ScrollRecallHintResponsePacket packet) {
        // Forwarded to EquipmentReplacementClientHelper on the calling thread, without
        // Minecraft.execute.
        EquipmentReplacementClientHelper.onScrollRecallHintResponse(packet);
    }

    public static void onNoSupplyDamageHint(NoSupplyDamageHintPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            // Skipped when there is no local player, since the hint can only be shown to one.
            if (minecraft.player == null) {
                return;
            }

            // Puts the command wheel key's localised name into the hint, or "?" when no key
            // mapping is returned. Passing true to displayClientMessage shows the text above the
            // hotbar instead of in chat.
            var keyName = HotKeyManager.getCommandWheelKey() != null
                    ? HotKeyManager.getCommandWheelKey().getTranslatedKeyMessage()
                    : Component.literal("?");
            minecraft.player.displayClientMessage(
                    Component.translatable("message.hundred_years_war.no_supply_damage_hint", keyName),
                    true
            );
        });
    }

    public static void onSpoilerUnlock(SpoilerUnlockPacket packet) {
        // Unlocks the key named by the packet in ClientSpoilerUnlocks on the client thread.
        Minecraft.getInstance().execute(() -> ClientSpoilerUnlocks.unlock(packet.getUnlockKey()));
    }

    /**
     * 发送选择数据包到服务端
     */
    public static void sendSelectionPacket(List<UUID> selectedEntityIds) {
        // Sends the UUID list as given, without checking it or changing any client state.
        SelectionPacket packet = new SelectionPacket(selectedEntityIds);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendEquipmentReplaceRequest(UUID targetEntityUUID) {
        EquipmentReplaceRequestPacket packet = new EquipmentReplaceRequestPacket(targetEntityUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendScrollSummonConfigUpdate(ScrollSummonConfig config) {
        ServerPacketHandler.sendToServer(new ScrollSummonConfigUpdatePacket(config));
    }

    /**
     * 发送卷轴召回提示请求包到服务端
     */
    public static void sendScrollRecallHintRequest(UUID targetEntityUUID) {
        ScrollRecallHintRequestPacket packet = new ScrollRecallHintRequestPacket(targetEntityUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送命令数据包到服务端
     */
    public static void sendCommandPacket(String command, boolean queueMode) {
        // Markers and patrol points are cleared before the command packet is built, the same
        // preparation the move, target and follow senders do.
        SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();
        CommandPacket packet = new CommandPacket(command, queueMode);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送移动命令数据包到服务端
     */
    public static void sendMoveCommandPacket(HitResult result, boolean queueMode) {
        // The hit is checked by CommandPickSanitizer with a limit of 200.0. A null result aborts
        // before any client state is cleared, so a rejected pick leaves the current markers as
        // they were.
        result = CommandPickSanitizer.sanitizeCommandHitResult(result, 200.0D);
        if (result == null) {
            return;
        }
        SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();

        // The selection list is read once and used both for the group counts and for the marker
        // loop below.
        List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
        // Formation group sizes are counted over the whole selection once, so each entity's check
        // in the loop is a map lookup.
        Map<UUID, Integer> formationCounts = countFormationGroups(selectedEntities);
        // Only block hits produce markers and a packet. Any other sanitized hit type still clears
        // markers above but sends nothing.
        if (result instanceof BlockHitResult blockHitResult) {
            // The marker position comes from BlockTargetingHelper, which turns the hit into the
            // block units should go to, using the client level.
            BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(Minecraft.getInstance().level, blockHitResult);
            for (Entity selectedEntity : selectedEntities) {
                // Combat units that move as a formation get a formation target marker. Every other
                // selected entity gets a plain target marker at the same resolved position.
                if (selectedEntity instanceof BaseCombatEntity combatEntity
                        && shouldUseFormationTarget(combatEntity, formationCounts)) {
                    SelectionHandler.getInstance().updateFormTargetPos(selectedEntity, targetPos);
                } else {
                    SelectionHandler.getInstance().updateTargetPos(selectedEntity, targetPos);
                }
            }
            // The packet carries the sanitized block hit, not targetPos, with the formation flag
            // false and the type "loose". The resolved position is used only for the client
            // markers.
            MoveCommandPacket packet = new MoveCommandPacket(blockHitResult, queueMode, false, "loose");
            ServerPacketHandler.sendToServer(packet);
        }
    }

    /**
     * 发送初始队形移动命令数据包到服务端
     */
    public static void sendInitialFormationMovePacket(BlockHitResult blockHitResult) {
        // A null hit is rejected before sanitizing.
        if (blockHitResult == null) {
            return;
        }
        // If the sanitized result is no longer a block hit, including null, nothing is cleared or
        // sent.
        HitResult sanitizedResult = CommandPickSanitizer.sanitizeCommandHitResult(blockHitResult, 200.0D);
        if (!(sanitizedResult instanceof BlockHitResult sanitizedBlockHitResult)) {
            return;
        }
        blockHitResult = sanitizedBlockHitResult;

        // 清除所有状态
        SelectionHandler.ClearAllRendering();

        // 发送移动命令包到服务端
        MoveCommandPacket packet = new MoveCommandPacket(blockHitResult, false, true, "loose");
        // This calls ClearAllRendering with no condition and sets no new markers. The packet is
        // sent unqueued, with the formation flag true and the type "loose".
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendMoveCommandPacket(HitResult result, boolean queueMode, boolean formationMode) {
        // Delegates to the two-argument version with the same hit and queue flag.
        sendMoveCommandPacket(result, queueMode);
    }

    /**
     * 发送目标更新数据包到服务端
     */
    public static void sendTargetUpdatePacket(HitResult result, boolean queueMode) {
        // Markers are cleared before the hit type is checked, so a non-entity hit clears markers
        // and sends nothing. No distance check is done for target updates.
        SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();
        if (result instanceof EntityHitResult ehr) {
            Entity target = ehr.getEntity();
            UUID targetUUID = target.getUUID();

            // 为每个选中实体设置目标
            List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
            for (Entity e : selected) {
                // Every selected entity gets a client attack-target marker on the hit entity.
                SelectionHandler.getInstance().updateTarget(e, target);
            }

            // The packet carries only the target's UUID and the queue flag, not the list of
            // attackers.
            TargetUpdatePacket packet = new TargetUpdatePacket(targetUUID, queueMode);
            ServerPacketHandler.sendToServer(packet);
        }
    }

    /**
     * 发送移动攻击命令数据包到服务端
     */
    public static void sendMoveAttackCommandPacket(HitResult result, boolean queueMode) {
        // Same sanitizing and early exit as sendMoveCommandPacket: a hit rejected by the 200.0
        // check returns before markers are cleared.
        result = CommandPickSanitizer.sanitizeCommandHitResult(result, 200.0D);
        if (result == null) {
            return;
        }
        SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();

        List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
        Map<UUID, Integer> formationCounts = countFormationGroups(selectedEntities);
        // Follows the move command's rules for choosing formation or plain markers, but records
        // attack-target positions through updateFormAttackTargetPos and updateAttackTargetPos.
        if (result instanceof BlockHitResult blockHitResult) {
            BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(Minecraft.getInstance().level, blockHitResult);
            for (Entity selectedEntity : selectedEntities) {
                if (selectedEntity instanceof BaseCombatEntity combatEntity
                        && shouldUseFormationTarget(combatEntity, formationCounts)) {
                    SelectionHandler.getInstance().updateFormAttackTargetPos(selectedEntity, targetPos);
                } else {
                    SelectionHandler.getInstance().updateAttackTargetPos(selectedEntity, targetPos);
                }
            }
            // Sends the sanitized block hit with the formation flag false and the type "loose", as
            // the move command does.
            MoveAttackCommandPacket packet = new MoveAttackCommandPacket(blockHitResult, queueMode, false, "loose");
            ServerPacketHandler.sendToServer(packet);
        }
    }

    public static void sendMoveAttackCommandPacket(HitResult result, boolean queueMode, boolean formationMode) {
        // Delegates to the two-argument version with the same hit and queue flag.
        sendMoveAttackCommandPacket(result, queueMode);
    }

    /**
     * 发送巡逻命令数据包到服务端
     */
    public static void sendPatrolPointPacket(BlockHitResult hitResult, boolean queueMode) {
        // Sanitized with the same 200.0 limit. A result that is not a block hit, including null,
        // aborts before any state changes.
        HitResult sanitizedResult = CommandPickSanitizer.sanitizeCommandHitResult(hitResult, 200.0D);
        if (!(sanitizedResult instanceof BlockHitResult sanitizedBlockHitResult)) {
            return;
        }
        hitResult = sanitizedBlockHitResult;

        // In queue mode clearAllRenderingIfNotQueued is skipped and clearSelectedNonPatrolTargets
        // runs instead. Unlike the other command senders, clearPatrolPoints is never called here,
        // so existing patrol markers stay.
        if (!queueMode) {
            SelectionHandler.clearAllRenderingIfNotQueued();
        } else {
            SelectionHandler.getInstance().clearSelectedNonPatrolTargets();
        }

        List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
        // The target position is resolved once from the sanitized hit, and each selected entity
        // gets a patrol point marker there.
        BlockPos targetPos = BlockTargetingHelper.resolveCommandTargetPos(Minecraft.getInstance().level, hitResult);
        for (Entity e : selected) {
            SelectionHandler.getInstance().updatePatrolPoint(e, targetPos);
        }

        // The packet carries the sanitized block hit and the queue flag, not the resolved
        // position.
        PatrolPointPacket packet = new PatrolPointPacket(hitResult, queueMode);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送跟随命令数据包到服务端
     */
    public static void sendFollowTargetPacket(EntityHitResult hitResult, boolean queueMode) {
        // Follow commands are not sanitized. Markers and patrol points are cleared, then each
        // selected entity gets the hit entity as its follow marker.
        SelectionHandler.clearAllRenderingIfNotQueued();
        SelectionHandler.clearPatrolPoints();

        List<Entity> selected = SelectionHandler.getInstance().getSelectedEntities();
        for (Entity e : selected) {
            SelectionHandler.getInstance().updateFollowTarget(e, hitResult.getEntity());
        }

        // Only the followed entity's UUID and the queue flag are sent.
        FollowTargetPacket packet = new FollowTargetPacket(hitResult.getEntity().getUUID(), queueMode);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送实体自定义名字更新数据包到服务端
     *
     * @param entityId 实体ID
     * @param customName 新的自定义名字
     */
    public static void sendEntityNameUpdatePacket(int entityId, String customName) {
        // The entity is named by its network id, not its UUID, as in the other per-entity control
        // packets below.
        EntityNameUpdatePacket packet = new EntityNameUpdatePacket(entityId, customName);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送实体跟随切换数据包到服务端
     *
     * @param entityId 实体ID
     */
    public static void sendEntityFollowTogglePacket(int entityId) {
        // Sends only the id. The packet carries no new state, so the on or off value is not chosen
        // by this client.
        EntityFollowTogglePacket packet = new EntityFollowTogglePacket(entityId);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送设置实体跟随骑乘数据包到服务端
     *
     * @param entityId 实体ID
     * @param horseEnabled 是否跟随骑乘
     */
    public static void sendEntityHorseTogglePacket(int entityId, boolean horseEnabled) {
        // Unlike the follow toggle, the horse setting is sent as an explicit boolean.
        EntityHorseTogglePacket packet = new EntityHorseTogglePacket(entityId, horseEnabled);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送实体下马数据包到服务端
     *
     * @param entityId 实体ID
     */
    public static void sendEntityDismountPacket(int entityId) {
        // Asks for a single entity to dismount, by network id. The selection-wide form is
        // sendDismountSelectedPacket.
        EntityDismountPacket packet = new EntityDismountPacket(entityId);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送实体攻击策略更新数据包到服务端
     *
     * @param entityId 实体ID
     * @param strategy 攻击策略
     */
    public static void sendEntityAttackStrategyUpdatePacket(int entityId, AttackStrategy strategy) {
        // The strategy is sent as the id returned by getId, not as the enum itself.
        EntityAttackStrategyUpdatePacket packet = new EntityAttackStrategyUpdatePacket(entityId, strategy.getId());
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendEntitySkinUpdatePacket(int entityId, String skinId, boolean slimModel, boolean hideArmor, boolean preserveCurrentSkin) {
        // Carries the target entity id, skin id and three model flags in one packet.
        ServerPacketHandler.sendToServer(new EntitySkinUpdatePacket(entityId, skinId, slimModel, hideArmor, preserveCurrentSkin));
    }

    public static void sendEntitySkinBatchUpdatePacket(String skinId, boolean slimModel, boolean hideArmor) {
        // The batch form has no entity id and no preserve flag. It carries only the skin id and
        // the two model flags.
        ServerPacketHandler.sendToServer(new EntitySkinBatchUpdatePacket(skinId, slimModel, hideArmor));
    }

    public static void sendEntitySkinPackAssignmentPacket(List<EntitySkinPackAssignmentPacket.Assignment> assignments) {
        // The list of assignments is put into one packet as given.
        ServerPacketHandler.sendToServer(new EntitySkinPackAssignmentPacket(assignments));
    }

    public static void sendEntitySkinSyncRequestPacket(int entityId, String skinId) {
        // Asks for the skin named by skinId for the given entity id.
        ServerPacketHandler.sendToServer(new EntitySkinSyncRequestPacket(entityId, skinId));
    }

    public static void sendEntitySkinUploadChunkPacket(EntitySkinUploadChunkPacket packet) {
        // The chunk packet is built by the caller and sent unchanged.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送上马请求数据包到服务端
     *
     * @param entityId 实体ID
     */
    public static void sendEntityMountRequestPacket(int entityId) {
        // Asks for the entity with this network id to mount.
        EntityMountRequestPacket packet = new EntityMountRequestPacket(entityId);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送巡逻点请求包到服务端
     */
    public static void sendPatrolPointsRequestPacket(Entity selectedEntity) {
        // The request names the entity by UUID, not by network id, matching the PatrolPointsPacket
        // handled in onPatrolPoints.
        PatrolPointsRequestPacket packet = new PatrolPointsRequestPacket(selectedEntity.getUUID());
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送创建编队请求包到服务端
     */
    public static void sendSquadCreatePacket(int numberPressed) {
        // The number key that was pressed is sent as the squad number to create.
        SquadCreatePacket packet = new SquadCreatePacket(numberPressed);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送选择编队请求包到服务端
     */
    public static void sendSelectSquadPacket(int numberPressed) {
        // Uses the same number-key convention as squad creation, but asks for the squad to be
        // selected.
        SquadSelectPacket packet = new SquadSelectPacket(numberPressed);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送编队信息请求包到服务端
     */
    public static void sendSquadCountRequestPacket() {
        // An empty request for the squad counts that onSquadCountSync stores.
        ServerPacketHandler.sendToServer(new SquadCountRequestPacket());
    }

    /**
     * 发送命令杖添加单位包到服务端
     */
    public static void sendCommandStaffAddEntityPacket(UUID staffUUID, UUID entityUUID, boolean isAdding) {
        // One packet type covers both adding and removing an entity on the staff, chosen by
        // isAdding.
        CommandStaffAddEntityPacket packet = new CommandStaffAddEntityPacket(staffUUID, entityUUID, isAdding);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送命令杖移动命令包到服务端
     */
    public static void sendCommandStaffMovePacket(UUID staffUUID, BlockPos targetPos, int priority) {
        // Defaults to no direct formation placement, which sends the type "loose".
        sendCommandStaffMovePacket(staffUUID, targetPos, priority, false);
    }

    /**
     * 发送命令杖移动命令包到服务端，并指定是否直接按编队摆放。
     */
    public static void sendCommandStaffMovePacket(UUID staffUUID, BlockPos targetPos, int priority, boolean directFormationPlacement) {
        // With direct placement the formation type comes from the command wheel's preferred type.
        // Otherwise it is fixed to "loose".
        String formationType = directFormationPlacement
                ? CommandWheelHandler.getInstance().getPreferredFormationType()
                : "loose";
        CommandStaffMovePacket packet = new CommandStaffMovePacket(
                staffUUID,
                targetPos,
                priority,
                directFormationPlacement,
                formationType
        );
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * Counts selected combat units per formation group id. Units without a group, and entities
     * that are not BaseCombatEntity, are skipped. For example, a selection A(g1), B(g1), C(none),
     * D(g2) gives {g1=2, g2=1}.
     */
    private static Map<UUID, Integer> countFormationGroups(List<Entity> selectedEntities) {
        Map<UUID, Integer> counts = new HashMap<>();
        for (Entity entity : selectedEntities) {
            if (entity instanceof BaseCombatEntity combatEntity) {
                UUID formationGroupId = combatEntity.getFormationGroupId();
                if (formationGroupId == null) {
                    continue;
                }
                // merge starts a group at 1 and adds 1 for each further member.
                counts.merge(formationGroupId, 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * A unit uses a formation marker only if it has a group and either at least two selected units
     * share that group or its formation type is "dragged".
     */
    private static boolean shouldUseFormationTarget(BaseCombatEntity entity, Map<UUID, Integer> formationCounts) {
        UUID formationGroupId = entity.getFormationGroupId();
        if (formationGroupId == null) {
            return false;
        }
        // With the example counts, A and B qualify because g1 has 2, D qualifies only if its type
        // is "dragged", and C never does. A group missing from the map counts as 0.
        return formationCounts.getOrDefault(formationGroupId, 0) > 1 || "dragged".equals(entity.getFormationType());
    }

    /**
     * 发送命令杖跟随命令包到服务端
     */
    public static void sendCommandStaffFollowPacket(UUID staffUUID) {
        CommandStaffFollowPacket packet = new CommandStaffFollowPacket(staffUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送命令杖攻击命令包到服务端
     */
    public static void sendCommandStaffAttackPacket(UUID staffUUID, UUID targetEntityUUID) {
        CommandStaffAttackPacket packet = new CommandStaffAttackPacket(staffUUID, targetEntityUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送关系数据请求到服务端
    public static void requestRelationData() {
        // Asks for the relation data that onRelationResponse caches. Nothing is cleared before the
        // request.
        RelationRequestPacket packet = new RelationRequestPacket();
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送团队数据请求到服务端
    public static void requestTeamData() {
        // Asks for the team info that onTeamInfoResponse caches.
        TeamInfoRequestPacket packet = new TeamInfoRequestPacket();
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendRelationUpdate(RelationUpdatePacket updatePacket) {
        // The update packet is built by the caller and sent unchanged.
        ServerPacketHandler.sendToServer(updatePacket);
    }

    // 发送团队列表请求到服务端
    public static void requestTeamList() {
        TeamListRequestPacket packet = new TeamListRequestPacket();
        // Asks for the team list that onTeamListResponse caches.
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送团队申请请求到服务端
    public static void requestTeamApplications() {
        TeamApplicationsRequestPacket packet = new TeamApplicationsRequestPacket();
        // Asks for the applications that onTeamApplicationsResponse caches.
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送团队成员请求到服务端
    public static void requestTeamMembers(UUID teamUUID) {
        // Members are requested for one team UUID. The reply is handled by onTeamMembersResponse.
        TeamMembersRequestPacket packet = new TeamMembersRequestPacket(teamUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送团队关系数据请求到服务端
    public static void requestTeamRelationData(UUID teamUUID) {
        // Relation data is requested for a single team UUID.
        TeamRelationRequestPacket packet = new TeamRelationRequestPacket(teamUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送团队关系更新请求到服务端
    public static void sendTeamRelationUpdate(TeamRelationUpdatePacket updatePacket) {
        ServerPacketHandler.sendToServer(updatePacket);
    }

    // 发送创建团队请求到服务端
    public static void requestCreateTeam(String name) {
        // The team name is sent as typed. The result comes back through onTeamCreateResponse and
        // is not cached.
        TeamCreateRequestPacket packet = new TeamCreateRequestPacket(name);
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送加入团队请求到服务端
    public static void requestJoinTeam(UUID teamUUID) {
        TeamJoinRequestPacket packet = new TeamJoinRequestPacket(teamUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送离开团队请求到服务端
    public static void requestLeaveTeam(UUID teamUUID) {
        TeamLeaveRequestPacket packet = new TeamLeaveRequestPacket(teamUUID);
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送团队管理操作请求到服务端
    public static void requestTeamManage(UUID teamUUID, String action, UUID targetPlayerUUID) {
        TeamManageRequestPacket packet = new TeamManageRequestPacket(teamUUID, action, targetPlayerUUID);
        // The action is a free-form string. sendTeamMemberRolesUpdate below uses "set_owner",
        // "promote" and "demote".
        ServerPacketHandler.sendToServer(packet);
    }

    // 发送角色变更请求
    public static void sendTeamMemberRolesUpdate(UUID teamUUID, Map<UUID, TeamMembersResponsePacket.Member.Role> changes) {
        changes.forEach((uuid, role) -> {
            // Each changed member becomes a separate manage request: OWNER maps to "set_owner",
            // ADMIN to "promote", MEMBER to "demote". The switch expression has no default, so it
            // must cover every Role constant to compile. An empty map sends nothing.
            String action = switch (role) {
                case OWNER -> "set_owner";
                case ADMIN -> "promote";
                case MEMBER -> "demote";
            };
            requestTeamManage(teamUUID, action, uuid);
        });
    }

    /**
     * 发送攻城模式切换包到服务端
     */
    public static void sendSiegeModeTogglePacket(boolean newState) {
        // 清除巡逻点显示
        SelectionHandler.clearPatrolPoints();
        // Only patrol points are cleared here, not the other command markers, before the new siege
        // state is sent.
        SiegeModeTogglePacket packet = new SiegeModeTogglePacket(newState);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送实体跟随骑乘模式切换包到服务端
     */
    public static void sendHorseModeTogglePacket(boolean newState) {
        // Sends the new horse-following state for the selection with no client-side marker
        // changes.
        HorseModeTogglePacket packet = new HorseModeTogglePacket(newState);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送下马请求包到服务端
     */
    public static void sendDismountSelectedPacket() {
        // An empty packet that applies to the current selection as the server knows it.
        DismountSelectedPacket packet = new DismountSelectedPacket();
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送盾牌模式更新包到服务端
     */
    public static void sendShieldModeUpdatePacket(ShieldUseMode mode) {
        // The shield mode, archer attack mode and combat form senders each wrap a single enum
        // value in a packet and change no client state.
        ServerPacketHandler.sendToServer(new ShieldModeUpdatePacket(mode));
    }

    public static void sendArcherAttackModeUpdatePacket(RangedAttackMode mode) {
        ServerPacketHandler.sendToServer(new ArcherAttackModeUpdatePacket(mode));
    }

    /**
     * 发送实体形态更新包到服务端
     */
    public static void sendCombatFormUpdatePacket(CombatFormMode mode) {
        ServerPacketHandler.sendToServer(new CombatFormUpdatePacket(mode));
    }

    /**
     * 发送设置炮击位置包
     */
    public static void sendBombardPositionPacket(Vec3 pos) {
        // Queue state is read from HotKeyManager instead of passed in. A null position means
        // cancel: it skips the range check, clears the selected units' bombard markers and sends
        // the packet with its cancel flag true.
        boolean queue = HotKeyManager.getQueueMode();
        // A non-null position past the sanitizer's 200.0 limit aborts before any markers change.
        if (pos != null && !CommandPickSanitizer.isCommandPositionValid(pos, 200.0D)) {
            return;
        }
        // Without queue mode, the earlier command markers are cleared. Patrol points are cleared
        // in both modes.
        if (!queue) {
            SelectionHandler.clearAllRenderingIfNotQueued();
        }
        SelectionHandler.clearPatrolPoints();
        if (pos != null) {
            List<Entity> sel = SelectionHandler.getInstance().getSelectedEntities();
            for (Entity e : sel) {
                // Only selected units that implement PositionAttackable get a bombard marker. The
                // marker is at the block containing the position, so (10.7, 64.2, -3.5) becomes
                // block (10, 64, -4).
                if (e instanceof PositionAttackable) {
                    BlockPos bp = BlockPos.containing(pos);
                    SelectionHandler.getInstance().updateBombardTarget(e, bp);
                }
            }
        } else {
            SelectionHandler.getInstance().clearSelectedBombardTargets();
        }
        // The packet keeps the exact Vec3 rather than the floored block, and sets its cancel flag
        // from pos == null.
        ServerPacketHandler.sendToServer(new BombardPositionPacket(pos, pos == null, queue));
    }

    public static void sendFormationFacingUpdatePacket(Vec3 targetPosition, boolean queueMode) {
        // A null target is ignored before any marker is cleared.
        if (targetPosition == null) {
            return;
        }
        // Queued facing changes keep existing markers. Patrol points are cleared either way.
        if (!queueMode) {
            SelectionHandler.clearAllRenderingIfNotQueued();
        }
        SelectionHandler.clearPatrolPoints();
        ServerPacketHandler.sendToServer(new FormationFacingUpdatePacket(targetPosition, queueMode));
    }

    /**
     * The yaw overload has no null case and always sends the given angle after the same clearing
     * steps.
     */
    public static void sendFormationFacingUpdatePacket(float facingYaw, boolean queueMode) {
        if (!queueMode) {
            SelectionHandler.clearAllRenderingIfNotQueued();
        }
        SelectionHandler.clearPatrolPoints();
        ServerPacketHandler.sendToServer(new FormationFacingUpdatePacket(facingYaw, queueMode));
    }

    /**
     * 发送卸载乘客命令包
     */
    public static void sendUnloadPassengersPacket(Vec3 position) {
        // Built like sendBombardPositionPacket: the queue state comes from HotKeyManager, a null
        // position means cancel, and a non-null position must pass the 200.0 range check before
        // anything changes.
        boolean queueMode = HotKeyManager.getQueueMode();

        if (position != null && !CommandPickSanitizer.isCommandPositionValid(position, 200.0D)) {
            return;
        }

        // 如果不是队列模式，清除所有选中实体的其他命令
        if (!queueMode) {
            SelectionHandler.clearAllRenderingIfNotQueued();
        }

        // 清除巡逻点显示
        SelectionHandler.clearPatrolPoints();

        // 为选中的单位设置卸载目标位置
        if (position != null) {
            List<Entity> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
            for (Entity entity : selectedEntities) {
                // Only selected units that implement UnloadPassengerable get an unload marker, at
                // the block containing the position.
                if (entity instanceof UnloadPassengerable) {
                    // 设置卸载目标位置
                    BlockPos unloadTarget = BlockPos.containing(position);
                    // The floored block is only for the marker. The packet below keeps the exact
                    // position.
                    SelectionHandler.getInstance().updateUnloadTarget(entity, unloadTarget);
                }
            }
        } else {
            // 取消卸载，清除选中单位的卸载目标
            SelectionHandler.getInstance().clearSelectedUnloadTargets();
        }

        // The cancel flag is true exactly when position is null, and the queue flag is the value
        // read at the start.
        UnloadPassengersPacket packet = new UnloadPassengersPacket(position, position == null, queueMode);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送请求招募数据包到服务端
     */
    public static void requestRecruitmentData(String categoryId) {
        // A null category means all categories: the whole recruitment cache is cleared first and
        // the request is sent without a category id. A named category leaves the other cached
        // categories as they are.
        if (categoryId == null) {
            latestRecruitmentData.clear();
        }
        RecruitmentDataRequestPacket packet = categoryId != null ?
                new RecruitmentDataRequestPacket(categoryId) :
                new RecruitmentDataRequestPacket();
        ServerPacketHandler.sendToServer(packet);
    }

    public static void requestPlayerBanner() {
        // Asks for the stored banner. The reply arrives through onPlayerBannerSync, which updates
        // latestPlayerBanner.
        ServerPacketHandler.sendToServer(new PlayerBannerRequestPacket());
    }

    public static void savePlayerBanner(ItemStack bannerStack) {
        // The caller's stack is put into the save packet. latestPlayerBanner is not changed until
        // a sync comes back.
        ServerPacketHandler.sendToServer(new PlayerBannerSavePacket(bannerStack));
    }

    /**
     * 发送招募配置更新包到服务端
     */
    public static void sendRecruitmentConfigUpdate(String categoryId, String unitTypeId, int level) {
        // Sets the level for one unit type within a recruitment category.
        RecruitmentConfigUpdatePacket packet = new RecruitmentConfigUpdatePacket(categoryId, unitTypeId, level);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送招募订单包到服务端
     */
    public static void sendRecruitmentOrder(List<RecruitmentOrderPacket.RecruitmentEntry> entries) {
        // The whole order list goes in one packet.
        RecruitmentOrderPacket packet = new RecruitmentOrderPacket(entries);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendRecruitmentFlagCancel(UUID orderId) {
        // Cancels by order UUID only.
        ServerPacketHandler.sendToServer(new RecruitmentFlagCancelPacket(orderId));
    }

    /**
     * 发送队形选择更新包到服务端
     */
    public static void sendFormationSelectionUpdate(String currentFormation, String lastNonNoneFormation) {
        FormationSelectionUpdatePacket packet = new FormationSelectionUpdatePacket(currentFormation, lastNonNoneFormation);
        // Sends the same formation pair that onPlayerSettingsSync receives from the server.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送队形单位组更新包到服务端
     */
    public static void sendFormationGroupUpdate(List<UUID> entityIds, UUID formationGroupId, String formationType) {
        // The four-argument overload passes a null initial facing yaw.
        sendFormationGroupUpdate(entityIds, formationGroupId, formationType, null);
    }

    public static void sendFormationGroupUpdate(List<UUID> entityIds, UUID formationGroupId, String formationType, Float initialFacingYaw) {
        // A null or empty id list sends nothing.
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }
        FormationGroupUpdatePacket packet = new FormationGroupUpdatePacket(entityIds, formationGroupId, formationType, initialFacingYaw);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送拖拽队形数据包到服务端
     */
    public static void sendDraggedFormationPacket(BlockPos start, BlockPos end, int spacingMultiplier) {
        // Defaults to not keeping the combined layout, with a source yaw of 0.0.
        sendDraggedFormationPacket(start, end, spacingMultiplier, false, 0.0f);
    }

    public static void sendDraggedFormationPacket(BlockPos start, BlockPos end, int spacingMultiplier, boolean preserveCombinedLayout, float sourceFacingYaw) {
        // A drag with either endpoint null is dropped without sending.
        if (start == null || end == null) {
            return;
        }

        DraggedFormationPacket packet = new DraggedFormationPacket(start, end, spacingMultiplier, preserveCombinedLayout, sourceFacingYaw);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送队形间距更新包到服务端
     */
    public static void sendFormationSpacingUpdate(int spacingMultiplier) {
        FormationSpacingUpdatePacket packet = new FormationSpacingUpdatePacket(spacingMultiplier);
        // Sends only the spacing multiplier, without any entity list.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送阵型合并更新到服务端
     */
    public static void sendCombinedFormationUpdate(boolean combine, float facingYaw) {
        CombinedFormationUpdatePacket packet = new CombinedFormationUpdatePacket(combine, facingYaw);
        // The combine flag and facing yaw go to the server together in one packet.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送攻击策略更新包到服务端
     */
    public static void sendAttackStrategyUpdate(AttackStrategy strategy) {
        // Like the per-entity version, the strategy is sent as its id, with no entity id.
        AttackStrategyUpdatePacket packet = new AttackStrategyUpdatePacket(strategy.getId());
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送创造模式设置更新包到服务端
     */
    public static void sendCreativeSettingsUpdate(boolean summonFriendly, boolean controlAllUnits) {
        CreativeSettingsUpdatePacket packet = new CreativeSettingsUpdatePacket(summonFriendly, controlAllUnits);
        // Sends the two creative flags. The client copy is updated when onCreativeSettingsSync
        // arrives, not here.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送伐木工作站范围配置包到服务端
     */
    public static void sendLumberWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange) {
        LumberWorkstationRangePacket packet = new LumberWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, showRange);
        // The lumber and farming range packets take left, right and up extents. Mining, fishing
        // and the warehouse also take a down extent, and breeding adds a maximum animal count.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送种田工作站范围配置包到服务端
     */
    public static void sendFarmingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange) {
        FarmingWorkstationRangePacket packet = new FarmingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, showRange);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送挖矿工作站范围配置包到服务端
     */
    public static void sendMiningWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, int rangeDown, boolean showRange) {
        MiningWorkstationRangePacket packet = new MiningWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, rangeDown, showRange);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送动物繁殖站范围配置包到服务端
     */
    public static void sendBreedingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange, int maxAnimals) {
        BreedingWorkstationRangePacket packet = new BreedingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, showRange, maxAnimals);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送钓鱼工作站范围配置包到服务端
     */
    public static void sendFishingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, int rangeDown, boolean showRange) {
        FishingWorkstationRangePacket packet = new FishingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, rangeDown, showRange);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送运送动作包到服务端
     */
    public static void sendTransportActionPacket(boolean isMainHand) {
        TransportActionPacket packet = new TransportActionPacket(isMainHand);
        // Sends only which hand triggered the transport action.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送运送数据更新包到服务端
     */
    public static void sendTransportDataUpdate(BlockPos pos, TransportData transportData) {
        TransportDataUpdatePacket packet = new TransportDataUpdatePacket(pos, transportData);
        // The whole TransportData for the workstation at pos goes in one packet.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送解除运输订单绑定包到服务端
     */
    public static void sendUnbindTransportOrder() {
        UnbindTransportOrderPacket packet = new UnbindTransportOrderPacket();
        // Unbinding carries no data of its own.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送打开合成工作站库存包到服务端
     */
    public static void sendOpenCraftingInventory(BlockPos pos) {
        OpenCraftingInventoryPacket packet = new OpenCraftingInventoryPacket(pos);
        // Opening the crafting inventory and opening the recipe view send the workstation position
        // only. The position the screen handlers use on the client is set later by
        // onOpenWorkstationSync.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送打开合成工作站配方包到服务端
     */
    public static void sendOpenCraftingRecipe(BlockPos pos) {
        OpenCraftingRecipePacket packet = new OpenCraftingRecipePacket(pos);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送合成配方更新包到服务端
     */
    public static void sendCraftingRecipeUpdate(BlockPos pos, ItemStack[] recipeTemplate, ItemStack expectedOutput) {
        CraftingRecipeUpdatePacket packet = new CraftingRecipeUpdatePacket(pos, recipeTemplate, expectedOutput);
        // The recipe template array and the expected output are sent together with the workstation
        // position.
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendWarehouseItemRequest(BlockPos warehousePos, ItemStack requestItem, boolean shiftClick, boolean rightClick) {
        // The shift and right-click flags are passed along so the request matches the click the
        // player made.
        WarehouseItemRequestPacket packet = new WarehouseItemRequestPacket(warehousePos, requestItem, shiftClick, rightClick);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendWarehouseSortChange(BlockPos warehousePos, boolean changeSortType, boolean changeSortOrder) {
        // Each flag asks for one change: changeSortType for the sort key and changeSortOrder for
        // the direction. The new state comes back through onWarehouseDataSync.
        WarehouseSortPacket packet = new WarehouseSortPacket(warehousePos, changeSortType, changeSortOrder);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendWarehouseRangeUpdate(BlockPos blockPos, int left, int right, int up, int down, boolean showRange) {
        WarehouseRangeUpdatePacket packet = new WarehouseRangeUpdatePacket(blockPos, left, right, up, down, showRange);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendWarehouseItemDeposit(BlockPos warehousePos) {
        // Deposit names only the warehouse position.
        WarehouseItemDepositPacket packet = new WarehouseItemDepositPacket(warehousePos);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送军需存取包到服务端
     */
    public static void sendSupplyTransferPacket(BlockPos blockPos, double amount, boolean isDeposit) {
        // The amount is a double, and isDeposit chooses the direction of the transfer.
        SupplyTransferPacket packet = new SupplyTransferPacket(blockPos, amount, isDeposit);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送物品到军需转换包到服务端
     */
    public static void sendPlayerSupplyConvertPacket() {
        PlayerSupplyConvertPacket packet = new PlayerSupplyConvertPacket();
        // Conversion and opening the supply screen are empty packets.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送打开玩家军需界面包到服务端
     */
    public static void sendOpenPlayerSupplyPacket() {
        OpenPlayerSupplyPacket packet = new OpenPlayerSupplyPacket();
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送军需箱范围配置包到服务端
     */
    public static void sendSupplyRangeConfigPacket(BlockPos blockPos, int supplyRange, boolean showRange) {
        SupplyRangeTogglePacket packet = new SupplyRangeTogglePacket(blockPos, supplyRange, showRange);
        // The supply range is a single radius value plus the show flag.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具切换模式动作包到服务器
     */
    public static void sendBuildingToolSwitchMode() {
        // BuildingToolActionPacket takes an action, an optional position and an optional string.
        // Switching mode uses neither of the last two.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SWITCH_MODE, null, null);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendBuildingActionPacket(UUID buildingId, BuildingActionPacket.Action action) {
        // Defaults restoreTerrain to false.
        sendBuildingActionPacket(buildingId, action, false);
    }

    public static void sendBuildingActionPacket(UUID buildingId, BuildingActionPacket.Action action,
                                                boolean restoreTerrain) {
        BuildingActionPacket packet =
            new BuildingActionPacket(buildingId, action, restoreTerrain);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendBuildingStatusRequest(UUID buildingId) {
        // A null building id sends nothing.
        if (buildingId == null) {
            return;
        }
        BuildingStatusRequestPacket packet =
            new BuildingStatusRequestPacket(buildingId);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具设置位置动作包到服务器
     */
    public static void sendBuildingToolSetPos(BuildingToolActionPacket.Action action, BlockPos pos) {
        // The caller chooses which set-position action this is.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(action, pos, null);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具撤销动作包到服务器
     */
    public static void sendBuildingToolUndo(BuildingToolActionPacket.Action action) {
        // The caller chooses which undo action is sent. No position or string is included.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(action, null, null);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具保存建筑动作包到服务器
     * @param buildingName 建筑名称
     * @param settings 模板设置字符串
     */
    public static void sendBuildingToolSaveBuilding(String buildingName, String settings) {
        // Name and settings are joined with "|" into the packet's single string field. For
        // example, "Keep" and "a=1" become "Keep|a=1".
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SAVE_BUILDING, null, buildingName + "|" + settings);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具覆盖建筑动作包到服务器
     * @param templateId 要覆盖的模版ID
     */
    public static void sendBuildingToolOverwriteBuilding(String templateId) {
        // The string field carries the template id to overwrite.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.OVERWRITE_BUILDING, null, templateId);
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendTemplateListRequest() {
        // Asks for the template list that onTemplateListResponse receives.
        ServerPacketHandler.sendToServer(new TemplateListRequestPacket());
    }

    public static void sendLootTableToolInspectRequest(BlockPos targetPos) {
        // The loot table tool's inspect, details, render and action requests wrap their arguments
        // directly. Replies come through the onLootTableTool* handlers.
        ServerPacketHandler.sendToServer(new LootTableToolInspectRequestPacket(targetPos));
    }

    public static void sendLootTableToolDetailsRequest(BlockPos targetPos, ResourceLocation lootTableId) {
        ServerPacketHandler.sendToServer(new LootTableToolDetailsRequestPacket(targetPos, lootTableId));
    }

    public static void sendLootTableToolRenderRequest(int radius) {
        // The radius is sent as given.
        ServerPacketHandler.sendToServer(new LootTableToolRenderRequestPacket(radius));
    }

    /**
     * 发送请求模版数据包到服务端
     */
    public static void sendTemplateDataRequest(String templateId) {
        TemplateDataRequestPacket packet = new TemplateDataRequestPacket(templateId);
        // Asks for one template's block data, which onTemplateDataResponse hands to the preview
        // renderer.
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendLootTableToolAction(LootTableToolActionPacket.Action action, BlockPos targetPos, ResourceLocation lootTableId) {
        ServerPacketHandler.sendToServer(new LootTableToolActionPacket(action, targetPos, lootTableId));
    }

    /**
     * 发送建筑工具放置建筑动作包到服务器
     * @param pos 放置位置
     * @param templateName 模版名称
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName) {
        // 默认旋转角度为0度
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.PLACE_BUILDING, pos, templateName + "|0");
        // Adds rotation 0 to give the string "name|0", with no further fields.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具放置建筑动作包到服务器（带旋转角度）
     * @param pos 放置位置
     * @param templateName 模版名称
     * @param rotation 旋转角度
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation) {
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.PLACE_BUILDING, pos, templateName + "|" + rotation);
        // Gives "name|rotation", so this and the two-argument form send two fields, while the long
        // forms below send eleven.
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具放置建筑动作包到服务器（带旋转角度和建造时间）
     * @param pos 放置位置
     * @param templateName 模版名称
     * @param rotation 旋转角度
     * @param buildTime 建造时间
     */
    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime) {
        // Each shorter overload in this chain forwards with one more default. The defaults are
        // generateConnectionLayer false, terrainCheck false, pauseAllSpawnPoints false,
        // preserveAllPlaceholders false, useTemplateBuildTime false, generateRoads true,
        // enableBuildTime true and placementDebug false.
        sendBuildingToolPlaceBuilding(pos, templateName, rotation, buildTime, false);
    }

    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime, boolean generateConnectionLayer) {
        sendBuildingToolPlaceBuilding(pos, templateName, rotation, buildTime, generateConnectionLayer, false);
    }

    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime, boolean generateConnectionLayer, boolean terrainCheck) {
        sendBuildingToolPlaceBuilding(pos, templateName, rotation, buildTime, generateConnectionLayer, terrainCheck, false);
    }

    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime, boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints) {
        sendBuildingToolPlaceBuilding(pos, templateName, rotation, buildTime, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, false);
    }

    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime, boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders) {
        sendBuildingToolPlaceBuilding(pos, templateName, rotation, buildTime, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, false);
    }

    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime, boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean useTemplateBuildTime) {
        // Here useTemplateBuildTime is passed through and generateRoads defaults to true.
        sendBuildingToolPlaceBuilding(pos, templateName, rotation, buildTime, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, useTemplateBuildTime, true);
    }

    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime, boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean useTemplateBuildTime, boolean generateRoads) {
        // Here enableBuildTime defaults to true.
        sendBuildingToolPlaceBuilding(pos, templateName, rotation, buildTime, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, useTemplateBuildTime, generateRoads, true);
    }

    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime, boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean useTemplateBuildTime, boolean generateRoads, boolean enableBuildTime) {
        // Here placementDebug defaults to false.
        sendBuildingToolPlaceBuilding(pos, templateName, rotation, buildTime, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, useTemplateBuildTime, generateRoads, enableBuildTime, false);
    }

    public static void sendBuildingToolPlaceBuilding(BlockPos pos, String templateName, int rotation, long buildTime, boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean useTemplateBuildTime, boolean generateRoads, boolean enableBuildTime, boolean placementDebug) {
        // All options are joined into one "|"-separated string in a fixed order. For example,
        // template "hut", rotation 90, build time 1200 and the defaults give
        // "hut|90|1200|false|false|false|false|false|true|true|false". Reordering the fields
        // changes what each position means to the receiver.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.PLACE_BUILDING, pos, templateName + "|" + rotation + "|" + buildTime + "|" + generateConnectionLayer + "|" + terrainCheck + "|" + pauseAllSpawnPoints + "|" + preserveAllPlaceholders + "|" + useTemplateBuildTime + "|" + generateRoads + "|" + enableBuildTime + "|" + placementDebug);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具占位符操作包到服务端
     */
    public static void sendBuildingToolPlaceholderOperation(boolean fill) {
        // The operation travels as the string "fill" or "clear", with no position.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.APPLY_PLACEHOLDER_OPERATION, null, fill ? "fill" : "clear");
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送建筑工具占位符操作包到服务端（带中心坐标）
     */
    public static void sendBuildingToolPlaceholderOperation(BlockPos centerPos, boolean fill) {
        // Same encoding, plus the center position in the packet's position slot.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.APPLY_PLACEHOLDER_OPERATION, centerPos, fill ? "fill" : "clear");
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送设置填充模式包
     */
    public static void sendBuildingToolSetFillMode(BuildingToolItem.FillMode fillMode) {
        // Fill mode and shape type are sent as their enum constant names from name().
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_FILL_MODE, null, fillMode.name());
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送设置形状类型包
     */
    public static void sendBuildingToolSetShapeType(BuildingToolItem.ShapeType shapeType) {
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_SHAPE_TYPE, null, shapeType.name());
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送设置形状半径包
     */
    public static void sendBuildingToolSetShapeRadius(int radius) {
        // The radius is sent as its decimal string, so 7 becomes "7".
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_SHAPE_RADIUS, null, String.valueOf(radius));
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送设置形状识别已有方块包
     */
    public static void sendBuildingToolSetShapeRecognizeExisting(boolean recognizeExisting) {
        // The boolean settings are sent as "true" or "false" through String.valueOf.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_SHAPE_RECOGNIZE_EXISTING, null, String.valueOf(recognizeExisting));
        ServerPacketHandler.sendToServer(packet);
    }

    public static void sendBuildingToolSetShapeClearMode(boolean clearMode) {
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.SET_SHAPE_CLEAR_MODE, null, String.valueOf(clearMode));
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送撤销填充选区包
     */
    public static void sendBuildingToolUndoFillSelection() {
        // Undo and reset of the fill selection carry no position or string.
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.UNDO_FILL_SELECTION, null, null);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送重生点配置包
     */
    public static void sendSpawnPointConfig(BlockPos pos, SpawnPointConfigPacket.ConfigData data) {
        // Uses the SpawnPointConfigPacket constructor that takes full config data.
        SpawnPointConfigPacket packet = new SpawnPointConfigPacket(pos, data);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送重生点命令包
     */
    public static void sendSpawnPointConfigCommand(BlockPos pos, SpawnPointConfigPacket.Mode mode) {
        // Uses the constructor that takes only a Mode, for command-style requests about the same
        // spawn point.
        SpawnPointConfigPacket packet = new SpawnPointConfigPacket(pos, mode);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送重置填充选区包
     */
    public static void sendBuildingToolResetFillSelection() {
        BuildingToolActionPacket packet = new BuildingToolActionPacket(BuildingToolActionPacket.Action.RESET_FILL_SELECTION, null, null);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送模板生成属性更新包到服务端
     */
    public static void sendUpdateTemplateProperties(String templateId, String requestedTemplateId, String requestedTemplateName,
                                                  boolean enableGeneration, int generationWeight, int connectionLayerDepth,
                                                  int minGenerationHeight, int maxGenerationHeight, boolean generateOnSurface,
                                                  Map<String, JsonElement> customAttributes) {
        // Starts from TemplateMetadata's default attributes and adds the caller's custom ones on
        // top. A custom key replaces the default of the same name, defaults the caller leaves out
        // are still sent, and null custom attributes send the defaults alone.
        Map<String, JsonElement> attributes = TemplateMetadata.createDefaultAttributes();
        if (customAttributes != null) {
            attributes.putAll(customAttributes);
        }

        // Both the existing template id and the requested new id and name are sent, together with
        // the generation settings.
        UpdateTemplatePropertiesPacket packet = new UpdateTemplatePropertiesPacket(templateId, requestedTemplateId,
                requestedTemplateName, enableGeneration, generationWeight, connectionLayerDepth,
                minGenerationHeight, maxGenerationHeight, generateOnSurface, attributes);
        ServerPacketHandler.sendToServer(packet);
    }

    /**
     * 发送自由视角切换包到服务端
     */
    public static void sendFreecamTogglePacket(boolean enabled) {
        // 检查网络连接状态，避免在断开时发送数据包
        Minecraft mc = Minecraft.getInstance();
        // Returns without sending when there is no client connection, for example after
        // disconnecting.
        if (mc.getConnection() == null) {
            return; // 快速返回，避免错误
        }

        // Exceptions from building or sending the packet are printed to stderr and not rethrown,
        // so a failed toggle never propagates to the caller.
        try {
            FreecamTogglePacket packet = new FreecamTogglePacket(enabled);
            ServerPacketHandler.sendToServer(packet);
        } catch (Exception e) {
            System.err.println("Failed to send freecam toggle packet: " + e.getMessage());
        }
    }

    /**
     * 发送自由视角位置更新包到服务端
     */
    public static void sendFreecamPositionPacket(Vec3 position) {
        // 检查网络连接状态，避免在断开时发送数据包
        Minecraft mc = Minecraft.getInstance();
        // Same connection guard and error handling as the toggle. Position updates are dropped
        // while there is no connection.
        if (mc.getConnection() == null) {
            return; // 快速返回，避免错误
        }

        try {
            FreecamPositionPacket packet = new FreecamPositionPacket(position);
            ServerPacketHandler.sendToServer(packet);
        } catch (Exception e) {
            System.err.println("Failed to send freecam position packet: " + e.getMessage());
        }
    }

    /**
     * 根据UUID获取客户端实体
     */
    public static Entity getEntityByUUID(UUID uuid) {
        // A linear scan over entitiesForRendering, so the cost grows with the number of loaded
        // entities. Returns null when no level is loaded or nothing matches, and the callers in
        // this class treat null as "skip".
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            for (Entity e : level.entitiesForRendering()) {
                // The first entity whose UUID equals the argument is returned at once.
                if (e.getUUID().equals(uuid)) return e;
            }
        }
        return null;
    }
}
