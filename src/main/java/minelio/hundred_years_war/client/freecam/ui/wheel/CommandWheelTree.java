/*
 * Builds and drives the menu tree behind the freecam command wheel: a root of top-level commands
 * plus submenus for attack strategy, formations and spacing, squad selection and creation, and
 * recruitment categories. currentNode marks the level being shown; navigateTo, navigateBack and
 * openFormationMenu move it, and getCurrentPageNodes and getTotalPages split its children into
 * pages. Most node actions send a packet through ClientPacketHandler or change the
 * SelectionHandler selection, show an action-bar message, then record command time and close the
 * wheel via the CommandWheelHandler singleton. Dynamic nodes refresh their state on each tick, and
 * the preview methods compute a would-be selection without applying it.
 */
package minelio.hundred_years_war.client.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.ui.CustomUI;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.main.recruitment.PlayerRecruitmentData;
import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

/**
 * 命令轮树结构管理器
 */
public class CommandWheelTree {
    /**
     * Fixed top of the tree. Every top-level node is added here, and several back buttons and the
     * recruitment level nodes jump straight back to it.
     */
    private final CommandWheelNode root;
    /**
     * The level whose children the wheel shows and pages through. It starts at root and changes
     * only through navigateTo, navigateBack and openFormationMenu, so the children it holds are
     * also the only nodes updateDynamicNodes refreshes.
     */
    private CommandWheelNode currentNode;
    /**
     * Kept as a field so openFormationMenu can jump to it directly and the spacing submenu's back
     * button can return to it instead of to root.
     */
    private CommandWheelNode formationNode;
    /**
     * The three spacing nodes are kept so updateFormationSpacingNodeBorders can move the highlight
     * between them after construction.
     */
    private CommandWheelNode formationSpacingOneNode;
    private CommandWheelNode formationSpacingTwoNode;
    private CommandWheelNode formationSpacingFourNode;
    /**
     * Packed ARGB border colour put on whichever spacing node matches the handler's current
     * multiplier; the other spacing nodes get a null border.
     */
    private static final int SELECTED_FORMATION_SPACING_BORDER_COLOR = 0xFF55FF55;
    private CommandWheelNode followNode;
    /**
     * Kept so getAttackNode can hand the attack node to callers outside this class.
     */
    private CommandWheelNode attackNode;
    /**
     * Its state, select_entity or nearby, decides at click time whether the looked-at unit alone
     * is added or every controllable unit near the look point.
     */
    private CommandWheelNode selectLookNearbyNode;
    private CommandWheelNode attackStrategyNode;
    private CommandWheelNode teamColorModeNode;

    /**
     * Upper bound for the squad number loop; each squad submenu gets numbers 1 to 9 followed by 0.
     */
    private static final int MAX_SQUAD_NUMBER = 9;
    /**
     * Half the side of the axis-aligned box used for look-nearby selection and its preview, so a
     * radius of 5 searches a 10-block cube centred on the looked-at point.
     */
    private static final int LOOK_NEARBY_SELECTION_RADIUS = 5;
    /**
     * Title-key prefix for squad number nodes. The squad number is appended, and parseSquadNumber
     * strips this prefix to recover it, so "...squad_number.7" maps back to squad 7.
     */
    private static final String SQUAD_NUMBER_PREFIX = "wheel.hundred_years_war.squad_number.";

    public CommandWheelTree() {
        // root and currentNode must be set before initCommands runs, since it adds every node
        // beneath root and its back-button lambdas capture root. Construction also calls into
        // CommandWheelHandler.getInstance(), for the spacing multiplier and a ray trace, so that
        // singleton must already be usable.
        this.root = new CommandWheelNode("wheel.hundred_years_war.root");
        this.currentNode = root;
        // 初始化所有预设命令
        initCommands();
    }

    /**
     * 打开阵型菜单
     */
    public void openFormationMenu() {
        // Jumps straight to the formation submenu without passing through root; its back button
        // still leads to root.
        currentNode = formationNode;
    }

    /**
     * 初始化预设命令
     */
    private void initCommands() {
        // 移动命令
        CommandWheelNode moveNode = new CommandWheelNode("wheel.hundred_years_war.move",
                node -> executeMove());
        // The order children are added to root sets their order on the wheel and which page each
        // falls on in getCurrentPageNodes.
        root.addChild(moveNode);

        // 攻击命令（动态节点）
        attackNode = new CommandWheelNode("wheel.hundred_years_war.attack",
                node -> executeAttack());
        // Marked dynamic with a starting state of "attack"; while root is the current level,
        // updateDynamicNodeState replaces it each tick with the result of determineAttackState.
        attackNode.setDynamic(true);
        attackNode.setState("attack");
        root.addChild(attackNode);

        // 取消命令
        CommandWheelNode cancelNode = new CommandWheelNode("wheel.hundred_years_war.cancel",
                node -> executeCancel());
        root.addChild(cancelNode);

        // 驻守命令
        CommandWheelNode holdNode = new CommandWheelNode("wheel.hundred_years_war.hold",
                node -> executeHold());
        root.addChild(holdNode);

        // 跟随命令
        CommandWheelNode followNode = new CommandWheelNode("wheel.hundred_years_war.follow",
                node -> executeFollow());
        root.addChild(followNode);

        // 攻击策略二级菜单
        attackStrategyNode = new CommandWheelNode("wheel.hundred_years_war.attack_strategy",
                node -> navigateTo(node));
        root.addChild(attackStrategyNode);

        // 添加攻击策略返回按钮
        CommandWheelNode attackStrategyBack = new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(root));
        attackStrategyNode.addChild(attackStrategyBack);

        // 添加具体的攻击策略选项
        for (AttackStrategy strategy : AttackStrategy.values()) {
            CommandWheelNode strategyNode = new CommandWheelNode(strategy.getTranslationKey(),
                    node -> applyAttackStrategy(strategy));
            attackStrategyNode.addChild(strategyNode);
        }

        // 阵型二级菜单
        formationNode = new CommandWheelNode("wheel.hundred_years_war.formation",
                node -> navigateTo(node));
        root.addChild(formationNode);

        // 添加formation返回按钮
        formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(root)));
        // The "none" entry dissolves the formations of the selected units rather than choosing a
        // formation type.
        formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.none",
                node -> executeFormationDissolve()));

        CommandWheelNode formationSpacingNode = new CommandWheelNode(
                "wheel.hundred_years_war.formation.spacing",
                node -> navigateTo(node));
        formationNode.addChild(formationSpacingNode);
        formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.combine",
                node -> executeCombinedFormationCreate()));
        formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.uncombine",
                node -> executeCombinedFormationDissolve()));
        // The string passed here is reused as a translation-key suffix in executeFormationChange's
        // success message, so it must match the wheel.hundred_years_war.formation.* keys.
        formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.tight",
                node -> executeFormationChange("tight")));
        formationNode.addChild(new CommandWheelNode("wheel.hundred_years_war.formation.line",
                node -> executeFormationChange("line")));

        // 添加formation_spacing返回按钮
        formationSpacingNode.addChild(new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(formationNode)));

        // Spacing nodes for multipliers 1, 2 and 4. They are stored in fields before
        // updateFormationSpacingNodeBorders runs, so the multiplier already held by the handler is
        // highlighted as soon as the tree is built.
        formationSpacingOneNode = createFormationSpacingNode(1);
        formationSpacingTwoNode = createFormationSpacingNode(2);
        formationSpacingFourNode = createFormationSpacingNode(4);
        formationSpacingNode.addChild(formationSpacingOneNode);
        formationSpacingNode.addChild(formationSpacingTwoNode);
        formationSpacingNode.addChild(formationSpacingFourNode);
        updateFormationSpacingNodeBorders();

        // 实体管理按钮（动态节点）
        CommandWheelNode entityManageNode = new CommandWheelNode("wheel.hundred_years_war.entity_manage",
                node -> executeEntityManagement());
        entityManageNode.setDynamic(true);
        // Seeded from determineEntityManagementState, which returns a fixed value, so the node
        // starts in the add_nearby state.
        entityManageNode.setState(determineEntityManagementState());
        root.addChild(entityManageNode);

        selectLookNearbyNode = new CommandWheelNode("wheel.hundred_years_war.select_look_nearby",
                node -> {
                    // The state is read from the clicked node at click time, so the branch follows
                    // the latest tick update rather than the state computed during construction.
                    if ("select_entity".equals(node.getState())) {
                        executeSelectLookedEntity();
                    } else {
                        executeSelectLookNearbyEntities();
                    }
                });
        selectLookNearbyNode.setDynamic(true);
        // The initial state comes from a ray trace during construction; it is recomputed on each
        // tick while root is the current level.
        selectLookNearbyNode.setState(determineLookNearbySelectionState());
        root.addChild(selectLookNearbyNode);

        // 解散命令
        CommandWheelNode dismissNode = new CommandWheelNode("wheel.hundred_years_war.dismiss",
                node -> executeDismiss());
        root.addChild(dismissNode);

        // 选择队伍 root 菜单，点击后请求服务器发送实际队伍数量
        CommandWheelNode selectSquadRootNode = new CommandWheelNode("wheel.hundred_years_war.select_squad");
        root.addChild(selectSquadRootNode);
        // The action is attached after construction. It asks the server for squad counts before
        // opening the submenu, so the number nodes can show fresh counts once the reply updates
        // what ClientPacketHandler.getSquadUnitCount returns.
        selectSquadRootNode.setAction(node -> {
            // 请求服务器发送实际队伍数量数据
            ClientPacketHandler.sendSquadCountRequestPacket();
            navigateTo(node);
        });

        // 添加select_squad返回按钮
        CommandWheelNode backFromSelectSquad = new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(root));
        selectSquadRootNode.addChild(backFromSelectSquad);

        // 添加队伍选择子菜单
        addSquadNumberNodes(selectSquadRootNode, false);

        // 新建队伍 root 菜单，点击后请求服务器发送实际队伍数量
        CommandWheelNode createSquadRootNode = new CommandWheelNode("wheel.hundred_years_war.create_squad");
        root.addChild(createSquadRootNode);
        createSquadRootNode.setAction(node -> {
            // 请求服务器发送实际队伍数量数据
            ClientPacketHandler.sendSquadCountRequestPacket();
            navigateTo(node);
        });

        // 添加create_squad返回按钮
        CommandWheelNode backFromCreateSquad = new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(root));
        createSquadRootNode.addChild(backFromCreateSquad);

        // 添加队伍创建子菜单
        addSquadNumberNodes(createSquadRootNode, true);

        // 打开玩家补给配置界面
        CommandWheelNode playerSupplyNode = new CommandWheelNode("wheel.hundred_years_war.player_supply", node -> {
            // 请求服务器打开玩家补给界面
            ClientPacketHandler.sendOpenPlayerSupplyPacket();
            CommandWheelHandler.getInstance().recordCommandTime();
            CommandWheelHandler.getInstance().closeCommandWheel();
        });
        root.addChild(playerSupplyNode);

        // 打开招募配置界面
        CommandWheelNode recruitmentConfigNode = new CommandWheelNode("wheel.hundred_years_war.recruitment", node -> {
            // Unlike most commands, this closes the wheel without recording command time.
            ClientPacketHandler.requestOpenRecruitment();
            CommandWheelHandler.getInstance().closeCommandWheel();
        });
        root.addChild(recruitmentConfigNode);

        // Toggles the team colour mode and records command time but leaves the wheel open. The
        // node's "on"/"off" state is refreshed on the next tick from getTeamColorModeState.
        teamColorModeNode = new CommandWheelNode("wheel.hundred_years_war.team_color_mode", node -> {
            HotKeyManager.toggleTeamColorMode();
            CommandWheelHandler.getInstance().recordCommandTime();
        });
        teamColorModeNode.setDynamic(true);
        teamColorModeNode.setState(getTeamColorModeState());
        root.addChild(teamColorModeNode);

        CommandWheelNode selectSameTypeNode = new CommandWheelNode("wheel.hundred_years_war.select_same_type",
                node -> executeSelectSameTypeEntities());
        root.addChild(selectSameTypeNode);

        CommandWheelNode formationFacingNode = new CommandWheelNode("wheel.hundred_years_war.formation_facing",
                node -> executeFormationFacing());
        root.addChild(formationFacingNode);

        CommandWheelNode openMenuNode = new CommandWheelNode("wheel.hundred_years_war.open_hyw_menu",
                node -> executeOpenHywMenu());
        root.addChild(openMenuNode);

        CommandWheelNode followTargetNode = new CommandWheelNode("wheel.hundred_years_war.follow_target",
                node -> executeFollowTarget());
        root.addChild(followTargetNode);

        CommandWheelNode dismountNode = new CommandWheelNode("wheel.hundred_years_war.dismount",
                node -> executeDismountSelected());
        root.addChild(dismountNode);
    }

    /**
     * Builds a spacing node whose key ends in the multiplier, so 2 gives "...formation.spacing.2".
     * Clicking stores the multiplier in the handler and moves the border highlight, without
     * closing the wheel, so the player can see the new choice.
     */
    private CommandWheelNode createFormationSpacingNode(int spacingMultiplier) {
        return new CommandWheelNode("wheel.hundred_years_war.formation.spacing." + spacingMultiplier,
                node -> {
                    CommandWheelHandler.getInstance().selectFormationSpacingMultiplier(spacingMultiplier);
                    updateFormationSpacingNodeBorders();
                });
    }

    private void updateFormationSpacingNodeBorders() {
        // Exactly one node is highlighted when the multiplier is 1, 2 or 4; any other value leaves
        // all three spacing nodes without a border.
        int selectedMultiplier = CommandWheelHandler.getInstance().getFormationSpacingMultiplier();

        updateFormationSpacingNodeBorder(formationSpacingOneNode, selectedMultiplier == 1);
        updateFormationSpacingNodeBorder(formationSpacingTwoNode, selectedMultiplier == 2);
        updateFormationSpacingNodeBorder(formationSpacingFourNode, selectedMultiplier == 4);
    }

    private void updateFormationSpacingNodeBorder(CommandWheelNode node, boolean selected) {
        // Skips a null node; a null border colour clears any earlier highlight.
        if (node != null) {
            node.setBorderColor(selected ? SELECTED_FORMATION_SPACING_BORDER_COLOR : null);
        }
    }

    /**
     * 添加队伍选择/创建子菜单
     */
    private void addSquadNumberNodes(CommandWheelNode rootNode, boolean createMode) {
        // Squads 1 to 9 are added first and squad 0 last, so after the back button each squad
        // submenu holds 11 children, with 0 placed after 9.
        for (int squadNum = 1; squadNum <= MAX_SQUAD_NUMBER; squadNum++) {
            rootNode.addChild(createSquadNumberNode(squadNum, createMode));
        }
        rootNode.addChild(createSquadNumberNode(0, createMode));
    }

    /**
     * Both squad submenus share this builder; createMode decides which packet the click sends. The
     * squad number is captured in the lambda and also encoded in the title key for later state
     * updates.
     */
    private CommandWheelNode createSquadNumberNode(int squadNum, boolean createMode) {
        CommandWheelNode numNode = new CommandWheelNode(SQUAD_NUMBER_PREFIX + squadNum, node -> {
            if (createMode) {
                // 创建队伍
                ClientPacketHandler.sendSquadCreatePacket(squadNum);
            } else {
                // 选择队伍
                ClientPacketHandler.sendSelectSquadPacket(squadNum);
            }

            CommandWheelHandler.getInstance().recordCommandTime();
            CommandWheelHandler.getInstance().closeCommandWheel();
        });
        numNode.setDynamic(true);
        // Dynamic so updateDynamicNodeState keeps the unit count current; a squad holding 3 units
        // shows state "3".
        numNode.setState(String.valueOf(getSquadUnitCount(squadNum)));
        return numNode;
    }

    /**
     * 获取根节点
     */
    public CommandWheelNode getRoot() {
        return root;
    }

    /**
     * 获取当前节点
     */
    public CommandWheelNode getCurrentNode() {
        return currentNode;
    }

    /**
     * 切换到指定节点
     */
    public void navigateTo(CommandWheelNode node) {
        // No check is made that the node belongs to this tree or has children; whatever node is
        // passed becomes the current level.
        this.currentNode = node;
    }

    /**
     * 返回上一级
     */
    public boolean navigateBack() {
        // At a node without a parent, such as root, nothing changes and false is returned, which
        // lets callers tell whether they actually moved up a level.
        if (currentNode.hasParent()) {
            currentNode = currentNode.getParent();
            return true;
        }
        return false;
    }

    /**
     * 获取当前页面的节点列表
     * @param pageIndex 页面索引（从0开始）
     * @param pageSize 每页大小
     * @return 当前页面的节点列表
     */
    public List<CommandWheelNode> getCurrentPageNodes(int pageIndex, int pageSize) {
        List<CommandWheelNode> allNodes = currentNode.getChildren();
        // Example with 19 children and pageSize 8: page 0 gives indices 0 to 8, page 1 gives 8 to
        // 16, page 2 gives 16 to 19 (3 nodes), and page 3 starts at 24, which is at least 19, so
        // it returns an empty list. pageIndex must not be negative, because a negative start makes
        // subList throw.
        int startIndex = pageIndex * pageSize;
        int endIndex = Math.min(startIndex + pageSize, allNodes.size());

        if (startIndex >= allNodes.size()) {
            return new ArrayList<>();
        }

        // subList returns a view backed by the children list, so callers should not hold the
        // result while that list is changed, as updateRecruitmentCategoryMenu does when it clears
        // a category.
        return allNodes.subList(startIndex, endIndex);
    }

    /**
     * 获取总页数
     * @param pageSize 每页大小
     * @return 总页数
     */
    public int getTotalPages(int pageSize) {
        int totalNodes = currentNode.getChildren().size();
        // Rounds up so a partly filled last page still counts: 19 children at 8 per page gives
        // ceil(2.375) = 3, and no children gives 0. pageSize must be positive.
        return (int) Math.ceil((double) totalNodes / pageSize);
    }

    // ==================== 命令执行方法 ====================

    /**
     * 执行移动命令
     */
    private void executeMove() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Starts from the hit result the handler already stored rather than tracing again.
        net.minecraft.world.phys.HitResult hitResult = handler.getLastHitResult();

        // A move order needs a place on the ground, so when the stored hit is an entity it is
        // replaced by a block ray trace reaching up to 200 blocks.
        if (hitResult != null && hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
            hitResult = TraceHelper.blockRayTrace(200.0);
        }

        // With no hit nothing is sent and no command time is recorded, but the wheel still closes
        // below.
        if (hitResult != null) {
            boolean queueMode = false;
            ClientPacketHandler.sendMoveCommandPacket(hitResult, queueMode);
            showSendCommandMessage("msg.hyw.move", ChatFormatting.GREEN);
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    /**
     * 执行攻击命令
     */
    private void executeAttack() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        Minecraft minecraft = Minecraft.getInstance();

        // True only when a player exists and either is not in creative mode or creative control of
        // all units is off; in that case the trace presumably skips controlled units. In creative
        // mode with full control, or with no player, the flag is false.
        boolean ignoreControlledEntities = minecraft.player != null &&
                (!minecraft.player.isCreative() || !ClientCreativeModeSettings.canControlAllUnits());

        // A fresh trace is done here instead of reusing the stored hit, with the same arguments as
        // determineAttackState, so the action matches the state the attack node showed.
        net.minecraft.world.phys.HitResult hitResult = handler.performWheelRayTrace(
                ignoreControlledEntities, false, true);

        if (hitResult != null) {
            boolean queueMode = false;

            // An entity hit becomes a direct target order; any other hit becomes a move-attack
            // toward the hit location.
            if (hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
                ClientPacketHandler.sendTargetUpdatePacket(hitResult, queueMode);
                showSendCommandMessage("msg.hyw.attackTarget", ChatFormatting.RED);
            } else {
                ClientPacketHandler.sendMoveAttackCommandPacket(hitResult, queueMode);
                showSendCommandMessage("msg.hyw.moveAttack", ChatFormatting.RED);
            }

            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    /**
     * 执行取消命令
     */
    private void executeCancel() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Cancel clears the active hotkey, sends the cancel command and clears selection rendering
        // before showing its grey action message. Command time is recorded even with no player to
        // message.
        HotKeyManager.setCurrentActive("");
        ClientPacketHandler.sendCommandPacket("cancel", false);
        SelectionHandler.ClearAllRendering();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable("msg.hyw.action").append(
                            Component.translatable("msg.hyw.cancel")
                                    .withStyle(ChatFormatting.GRAY)),
                    true
            );
        }

        handler.recordCommandTime();
        handler.closeCommandWheel();
    }

    /**
     * 执行驻守命令
     */
    private void executeHold() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Sent without checking the selection; the hold command and its message go out whatever is
        // selected.
        ClientPacketHandler.sendCommandPacket("hold", false);
        showSendCommandMessage("msg.hyw.hold", ChatFormatting.BLUE);
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }

    /**
     * 执行跟随命令（跟随玩家自己）
     */
    private void executeFollow() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.player != null) {
            // Wraps the player in a synthetic EntityHitResult at their own position, so following
            // the player reuses the same follow-target packet as following a looked-at entity.
            net.minecraft.world.phys.EntityHitResult selfHitResult =
                    new net.minecraft.world.phys.EntityHitResult(minecraft.player, minecraft.player.position());
            boolean queueMode = false;
            ClientPacketHandler.sendFollowTargetPacket(selfHitResult, queueMode);
            showSendCommandMessage("msg.hyw.followTarget", ChatFormatting.GREEN);
            handler.setFollowing(true);
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    /**
     * 执行跟随目标命令（跟随玩家准星对准的实体）
     */
    private void executeFollowTarget() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Only a trace that lands on an entity issues the follow order; a block hit or no hit just
        // closes the wheel.
        net.minecraft.world.phys.HitResult hitResult = handler.performWheelRayTrace(false, true, false);

        if (hitResult instanceof net.minecraft.world.phys.EntityHitResult entityHitResult) {
            ClientPacketHandler.sendFollowTargetPacket(entityHitResult, false);
            showSendCommandMessage("msg.hyw.followTarget", ChatFormatting.GREEN);
            handler.setFollowing(true);
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    /**
     * 执行下马命令（让选中的从属离开当前载具）
     */
    private void executeDismountSelected() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // No target or selection check is made here; the packet carries no entity list.
        ClientPacketHandler.sendDismountSelectedPacket();
        showSendCommandMessage("msg.hyw.dismount", ChatFormatting.YELLOW);
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }

    /**
     * 执行阵型变更命令
     */
    private void executeFormationChange(String formationType) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // selectFormation reports whether a formation was made. On success the message names the
        // formation through its key suffix, so "line" shows
        // "wheel.hundred_years_war.formation.line"; on failure it reports that no units are
        // selected. No command time is recorded.
        boolean created = handler.selectFormation(formationType);

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    created
                            ? Component.translatable("msg.hyw.formation_created",
                            Component.translatable("wheel.hundred_years_war.formation." + formationType))
                            : Component.translatable("msg.hyw.no_units_selected"),
                    true
            );
        }

        handler.closeCommandWheel();
    }

    private void executeFormationDissolve() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // The boolean picks the message: dissolved formations, or a note that no formation was
        // selected. No command time is recorded.
        boolean dissolved = handler.dissolveSelectedFormations();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable(dissolved
                            ? "msg.hyw.formation_dissolved"
                            : "msg.hyw.no_formation_selected"),
                    true
            );
        }

        handler.closeCommandWheel();
    }

    private void executeCombinedFormationCreate() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // false means the combined formation was not created, and the message says more than one
        // component is needed.
        boolean created = handler.createCombinedFormationForSelection();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable(created
                            ? "msg.hyw.combined_formation_created"
                            : "msg.hyw.combined_formation_requires_multiple_components"),
                    true
            );
        }

        handler.closeCommandWheel();
    }

    private void executeCombinedFormationDissolve() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Mirrors the combined create: the result chooses between a dissolved message and a
        // no-combined-formation message.
        boolean dissolved = handler.dissolveCombinedFormationsForSelection();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable(dissolved
                            ? "msg.hyw.combined_formation_dissolved"
                            : "msg.hyw.no_combined_formation_selected"),
                    true
            );
        }

        handler.closeCommandWheel();
    }

    /**
     * 执行阵型朝向命令
     */
    private void executeFormationFacing() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Only issued when at least one selected unit is a living BaseCombatEntity; otherwise the
        // wheel just closes.
        if (hasFacingSupport()) {
            Float facingYaw = getCurrentCameraYaw();
            // Without a camera yaw, the wheel closes early and no command time is recorded.
            if (facingYaw == null) {
                handler.closeCommandWheel();
                return;
            }
            // 发送阵型朝向更新数据包到服务器
            ClientPacketHandler.sendFormationFacingUpdatePacket(facingYaw, false);

            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.translatable("msg.hyw.action").append(
                                Component.translatable("msg.hyw.formationFacing")
                                        .withStyle(ChatFormatting.GOLD)
                        ),
                        true
                );
            }

            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    /**
     * 执行选择同类单位命令
     */
    private void executeSelectSameTypeEntities() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // The reference unit comes from a fresh trace and is resolved through
        // resolveReferenceEntity, so a rider and its mount both count as the mount's combat unit.
        // Nothing happens unless the player controls that unit.
        BaseCombatEntity referenceEntity = resolveReferenceEntity(handler.performWheelRayTrace());
        if (referenceEntity != null && SelectionHandler.getInstance().hasControl(referenceEntity)) {
            SelectionHandler selectionHandler = SelectionHandler.getInstance();
            selectionHandler.selectAllEntitiesOfSameType(referenceEntity, false);
            // The new selection is synced to the server and its total size is shown, not just the
            // number of units added.
            syncSelectionToServer(selectionHandler);
            showSelectionCount(selectionHandler.getSelectedEntities().size());
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    /**
     * 执行在玩家注视点附近选择实体的命令
     */
    private void executeSelectLookNearbyEntities() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Prefers the stored hit and traces only when none is stored; the same fallback is used by
        // the look-nearby state and preview methods.
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }

        if (hitResult != null) {
            // The hit location, whether on a block or an entity, is the centre of the search box;
            // the count shown is the size of the whole selection afterwards.
            int count = selectEntitiesNearPosition(hitResult.getLocation(), LOOK_NEARBY_SELECTION_RADIUS);
            showSelectionCount(count);
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    private void executeSelectLookedEntity() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }

        BaseCombatEntity referenceEntity = resolveReferenceEntity(hitResult);
        if (referenceEntity != null && SelectionHandler.getInstance().hasControl(referenceEntity)) {
            SelectionHandler selectionHandler = SelectionHandler.getInstance();
            // A copy of the current selection is extended with the reference unit and expanded by
            // formation, so picking one unit also brings in the rest of its formation.
            List<Entity> nextSelection = new ArrayList<>(selectionHandler.getSelectedEntities());
            nextSelection.add(referenceEntity);
            selectionHandler.setSelectedEntities(selectionHandler.collectSelectionExpandedByFormation(nextSelection));
            syncSelectionToServer(selectionHandler);
            showSelectionCount(selectionHandler.getSelectedEntities().size());
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    /**
     * 应用攻击策略
     */
    private void applyAttackStrategy(AttackStrategy strategy) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // The strategy packet is sent and the wheel closed before the message is built; the
        // message appends the strategy's translated name in yellow.
        ClientPacketHandler.sendAttackStrategyUpdate(strategy);
        handler.recordCommandTime();
        handler.closeCommandWheel();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            Component strategyName = Component.translatable(strategy.getTranslationKey())
                    .withStyle(ChatFormatting.YELLOW);
            minecraft.player.displayClientMessage(
                    Component.translatable("msg.hyw.attack_strategy_updated").append(strategyName),
                    true
            );
        }
    }

    private void executeOpenHywMenu() {
        // Opens the mod's own screen, then closes the wheel; no command time is recorded.
        Minecraft.getInstance().setScreen(new CustomUI());
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    /**
     * 确定实体管理按钮应该显示的状态
     */
    private String determineEntityManagementState() {
        // Always returns add_nearby, so the entity-management node's state and the branch chosen
        // in executeEntityManagement are both add_nearby.
        return "add_nearby";
    }

    private String determineLookNearbySelectionState() {
        // Uses the same hit fallback and reference-unit rule as executeSelectLookedEntity, so the
        // state shown matches what clicking will do: select_entity when a controlled unit is
        // looked at, otherwise nearby.
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }
        BaseCombatEntity referenceEntity = resolveReferenceEntity(hitResult);
        if (referenceEntity != null && SelectionHandler.getInstance().hasControl(referenceEntity)) {
            return "select_entity";
        }
        return "nearby";
    }

    /**
     * 执行智能实体管理
     */
    private void executeEntityManagement() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // The branch is picked by recomputing the state, not by reading the clicked node's stored
        // state.
        String state = determineEntityManagementState();

        if ("add_nearby".equals(state)) {
            // 添加玩家周围半径20格内的实体
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player != null) {
                // The search is centred on the player's block position with a radius of 20, giving
                // a 40-block cube.
                addNearbyEntities(mc.player.blockPosition(), 20);
            }
        } else if ("add_entity".equals(state)) {
            // 添加注视的单位
            net.minecraft.world.phys.HitResult hitResult = handler.performWheelRayTrace();
            if (hitResult != null && hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
                net.minecraft.world.entity.Entity entity = ((net.minecraft.world.phys.EntityHitResult) hitResult).getEntity();
                // Only a controlled combat unit not riding another combat unit can be added, which
                // keeps riders out of the selection as getControllableEntitiesInRange does.
                if (entity instanceof BaseCombatEntity && SelectionHandler.getInstance().hasControl(entity)
                        && !isEntityOnBaseCombatEntityVehicle(entity)) {
                    SelectionHandler selectionHandler = SelectionHandler.getInstance();
                    List<net.minecraft.world.entity.Entity> selectedEntities = selectionHandler.getSelectedEntities();
                    if (!selectedEntities.contains(entity)) {
                        // 使用SelectionHandler的智能添加方法
                        selectionHandler.addEntityWithFormation((BaseCombatEntity) entity);

                        // 将选中实体列表发送给服务器
                        List<java.util.UUID> selectedEntityIds = selectedEntities.stream()
                                .map(net.minecraft.world.entity.Entity::getUUID)
                                .collect(java.util.stream.Collectors.toList());
                        ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
                    }
                }
            }
        } else if ("remove_entity".equals(state)) {
            // 移除注视的单位
            net.minecraft.world.phys.HitResult hitResult = handler.performWheelRayTrace();
            if (hitResult != null && hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
                net.minecraft.world.entity.Entity entity = ((net.minecraft.world.phys.EntityHitResult) hitResult).getEntity();
                SelectionHandler selectionHandler = SelectionHandler.getInstance();
                List<net.minecraft.world.entity.Entity> selectedEntities = selectionHandler.getSelectedEntities();
                if (selectedEntities.contains(entity)) {
                    // When the config asks for it, a combat unit is removed together with its
                    // formation; otherwise only that entity is removed from the list returned by
                    // getSelectedEntities.
                    if (entity instanceof BaseCombatEntity combatEntity && shouldRemoveEntityWithFormation()) {
                        selectionHandler.removeEntityWithFormation(combatEntity);
                    } else {
                        selectedEntities.remove(entity);
                    }

                    // 将选中实体列表发送给服务器
                    List<java.util.UUID> selectedEntityIds = selectedEntities.stream()
                            .map(net.minecraft.world.entity.Entity::getUUID)
                            .collect(java.util.stream.Collectors.toList());
                    ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
                }
            }
        }

        // Command time is recorded and the wheel closed whichever branch ran, even if nothing
        // changed.
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }

    /**
     * True when the entity rides a BaseCombatEntity. Such riders are left out of range searches
     * and single adds, while resolveReferenceEntity maps them to their vehicle instead.
     */
    private boolean isEntityOnBaseCombatEntityVehicle(net.minecraft.world.entity.Entity entity) {
        net.minecraft.world.entity.Entity vehicle = entity.getVehicle();
        return vehicle instanceof BaseCombatEntity;
    }

    private boolean shouldRemoveEntityWithFormation() {
        // Reads the wheel setting that decides whether removing a unit also removes the rest of
        // its formation.
        return HywFreecamConfig.shouldWheelRemoveEntityWithFormation();
    }

    /**
     * 添加指定范围内的实体
     */
    private void addNearbyEntities(net.minecraft.core.BlockPos centerPos, int radius) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        // The block position becomes a Vec3 at the block's minimum corner, so the box is centred
        // on integer coordinates, not on the player's exact position.
        List<BaseCombatEntity> entitiesInRange = getControllableEntitiesInRange(
                new Vec3(centerPos.getX(), centerPos.getY(), centerPos.getZ()),
                radius
        );
        // When nothing is in range it returns before touching or syncing the selection.
        if (entitiesInRange.isEmpty()) {
            return;
        }

        List<Entity> nextSelection = new ArrayList<>(selectionHandler.getSelectedEntities());
        nextSelection.addAll(entitiesInRange);
        selectionHandler.setSelectedEntities(
                selectionHandler.collectSelectionExpandedByFormation(nextSelection));
        syncSelectionToServer(selectionHandler);
    }

    /**
     * Unlike addNearbyEntities, this sets and syncs the selection even when nothing is found. It
     * returns the size of the whole selection after formation expansion, not the number of units
     * found near the point.
     */
    private int selectEntitiesNearPosition(Vec3 centerPos, int radius) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return 0;
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<BaseCombatEntity> entitiesInRange = getControllableEntitiesInRange(centerPos, radius);
        List<Entity> nextSelection = new ArrayList<>(selectionHandler.getSelectedEntities());
        nextSelection.addAll(entitiesInRange);
        selectionHandler.setSelectedEntities(
                selectionHandler.collectSelectionExpandedByFormation(nextSelection));
        syncSelectionToServer(selectionHandler);
        return selectionHandler.getSelectedEntities().size();
    }

    public List<Entity> getSelectionPreviewEntities(CommandWheelNode node) {
        // Returns an immutable empty list for a null node or any node without a preview, so
        // callers can loop over the result without null checks.
        if (node == null) {
            return List.of();
        }

        String titleKey = node.getTitleKey();
        // Each branch matches a title key and calls the preview that mirrors that node's action;
        // entity management only previews in its add_nearby state.
        if ("wheel.hundred_years_war.entity_manage".equals(titleKey)) {
            return "add_nearby".equals(node.getState()) ? previewNearbySelection() : List.of();
        }

        if ("wheel.hundred_years_war.select_look_nearby".equals(titleKey)) {
            return "select_entity".equals(node.getState()) ? previewLookedEntitySelection() : previewLookNearbySelection();
        }

        if ("wheel.hundred_years_war.select_same_type".equals(titleKey)) {
            return previewSameTypeSelection();
        }

        return List.of();
    }

    /**
     * Kept in step with getSelectionPreviewEntities: entity management needs the add_nearby state,
     * while look-nearby and same-type nodes are supported in any state.
     */
    public boolean supportsSelectionPreview(CommandWheelNode node) {
        if (node == null) {
            return false;
        }

        String titleKey = node.getTitleKey();
        if ("wheel.hundred_years_war.entity_manage".equals(titleKey)) {
            return "add_nearby".equals(node.getState());
        }
        return "wheel.hundred_years_war.select_look_nearby".equals(titleKey)
                || "wheel.hundred_years_war.select_same_type".equals(titleKey);
    }

    private List<Entity> previewNearbySelection() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return List.of();
        }

        // Same 20-block radius around the player's block position as addNearbyEntities, but the
        // result is only merged for display and the real selection is left unchanged.
        List<BaseCombatEntity> nearbyEntities = getControllableEntitiesInRange(
                new Vec3(minecraft.player.blockPosition().getX(), minecraft.player.blockPosition().getY(), minecraft.player.blockPosition().getZ()),
                20.0
        );
        return mergeSelectionResult(nearbyEntities, true, true);
    }

    private List<Entity> previewLookNearbySelection() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        // Same hit fallback and radius as executeSelectLookNearbyEntities; with no hit at all the
        // preview is empty.
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }
        if (hitResult == null) {
            return List.of();
        }

        List<BaseCombatEntity> nearbyEntities = getControllableEntitiesInRange(
                hitResult.getLocation(),
                LOOK_NEARBY_SELECTION_RADIUS
        );
        return mergeSelectionResult(nearbyEntities, true, true);
    }

    private List<Entity> previewLookedEntitySelection() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        HitResult hitResult = handler.getLastHitResult();
        if (hitResult == null) {
            hitResult = handler.performWheelRayTrace();
        }

        BaseCombatEntity referenceEntity = resolveReferenceEntity(hitResult);
        // Empty unless the resolved unit is controlled, matching the checks done before
        // executeSelectLookedEntity changes anything.
        if (referenceEntity == null || !SelectionHandler.getInstance().hasControl(referenceEntity)) {
            return List.of();
        }

        return mergeSelectionResult(List.of(referenceEntity), true, true);
    }

    private List<Entity> previewSameTypeSelection() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        BaseCombatEntity referenceEntity = resolveReferenceEntity(handler.performWheelRayTrace());
        if (referenceEntity == null || !SelectionHandler.getInstance().hasControl(referenceEntity)) {
            return List.of();
        }

        // Same-type results are merged without formation expansion; mergeSelectionResult then
        // drops dead entries and removes duplicates by UUID.
        List<Entity> sameTypeEntities = SelectionHandler.getInstance()
                .collectEntitiesOfSameType(referenceEntity, false);
        return mergeSelectionResult(sameTypeEntities, true, false);
    }

    /**
     * Builds a combined list with the current selection first, then the new entities. With
     * expandByFormation the work is left to collectSelectionExpandedByFormation; otherwise
     * duplicates are removed here.
     */
    private List<Entity> mergeSelectionResult(
            List<? extends Entity> additionalEntities,
            boolean includeCurrentSelection,
            boolean expandByFormation
    ) {
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        List<Entity> mergedSelection = new ArrayList<>();
        if (includeCurrentSelection) {
            mergedSelection.addAll(selectionHandler.getSelectedEntities());
        }
        mergedSelection.addAll(additionalEntities);

        if (expandByFormation) {
            return selectionHandler.collectSelectionExpandedByFormation(mergedSelection);
        }

        // A LinkedHashMap keyed by UUID with putIfAbsent keeps the first copy of each entity in
        // insertion order, and null or dead entities are skipped. Example: selection [A, B] plus
        // [B, C] gives [A, B, C].
        LinkedHashMap<UUID, Entity> uniqueSelection = new LinkedHashMap<>();
        for (Entity entity : mergedSelection) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            uniqueSelection.putIfAbsent(entity.getUUID(), entity);
        }
        return new ArrayList<>(uniqueSelection.values());
    }

    private List<BaseCombatEntity> getControllableEntitiesInRange(Vec3 centerPos, double radius) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return List.of();
        }

        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        // An axis-aligned cube of side 2 times radius: centre (10, 64, 10) with radius 5 covers
        // (5, 59, 5) to (15, 69, 15). Being a cube, its corners reach farther than radius from the
        // centre.
        AABB box = new AABB(
                centerPos.x - radius, centerPos.y - radius, centerPos.z - radius,
                centerPos.x + radius, centerPos.y + radius, centerPos.z + radius
        );
        // Only living, controlled combat units that are not riding another combat unit are
        // returned; without a level the result is an empty immutable list.
        return minecraft.level.getEntitiesOfClass(BaseCombatEntity.class, box,
                entity -> entity.isAlive() && selectionHandler.hasControl(entity) && !isEntityOnBaseCombatEntityVehicle(entity));
    }

    private BaseCombatEntity resolveReferenceEntity(HitResult hitResult) {
        // Non-entity hits give null. A combat unit riding a combat vehicle resolves to that
        // vehicle, a combat unit otherwise to itself, and a horse to its first passenger when that
        // passenger is a combat unit. Anything else gives null.
        if (hitResult instanceof EntityHitResult entityHitResult) {
            Entity hitEntity = entityHitResult.getEntity();
            if (hitEntity instanceof BaseCombatEntity combatEntity) {
                if (hitEntity.getVehicle() instanceof BaseCombatEntity vehicleEntity) {
                    return vehicleEntity;
                }
                return combatEntity;
            }
            if (hitEntity instanceof AbstractHorse horseEntity) {
                Entity passenger = horseEntity.getFirstPassenger();
                if (passenger instanceof BaseCombatEntity combatPassenger) {
                    return combatPassenger;
                }
            }
            return null;
        }
        return null;
    }

    private void syncSelectionToServer(SelectionHandler selectionHandler) {
        // Only entities the player controls are sent, so the server list can be shorter than the
        // client-side selection.
        List<UUID> selectedEntityIds = selectionHandler.getSelectedEntities().stream()
                .filter(selectionHandler::hasControl)
                .map(Entity::getUUID)
                .collect(Collectors.toList());
        ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
    }

    private void showSelectionCount(int count) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // The count is passed as the translation argument, so the message shows the selection
            // size.
            minecraft.player.displayClientMessage(
                    Component.translatable(
                            "message.hundred_years_war.selection.select_all",
                            count
                    ),
                    true
            );
        }
    }

    /**
     * 显示发送命令消息
     */
    private void showSendCommandMessage(String actionKey, ChatFormatting actionColor) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // Message in three parts: the send prefix, the action name in the given colour, and
            // the command suffix.
            minecraft.player.displayClientMessage(
                    Component.translatable("msg.hyw.send")
                            .append(Component.translatable(actionKey).withStyle(actionColor))
                            .append(Component.translatable("msg.hyw.command")),
                    true
            );
        }
    }

    private boolean hasFacingSupport() {
        // Returns early when nothing is selected; otherwise one living combat unit in the
        // selection is enough.
        if (!SelectionHandler.getInstance().hasSelectedEntities()) {
            return false;
        }

        for (Entity entity : SelectionHandler.getInstance().getSelectedEntities()) {
            if (entity instanceof BaseCombatEntity combatEntity && combatEntity.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private Float getCurrentCameraYaw() {
        Minecraft minecraft = Minecraft.getInstance();
        // Either missing renderer or missing camera yields null, which executeFormationFacing
        // treats as a reason to abort.
        if (minecraft.gameRenderer == null) {
            return null;
        }

        net.minecraft.client.Camera camera = minecraft.gameRenderer.getMainCamera();
        if (camera == null) {
            return null;
        }

        return camera.getYRot();
    }

    /**
     * 执行解散命令（清空所有选中单位）
     */
    private void executeDismiss() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        SelectionHandler selectionHandler = SelectionHandler.getInstance();

        selectionHandler.getSelectedEntities().size();
        // The client selection is replaced with a new empty list and an empty list is sent, so
        // both sides agree that nothing is selected.
        selectionHandler.setSelectedEntities(new ArrayList<>());

        // 发送空的选择数据包到服务器
        ClientPacketHandler.sendSelectionPacket(new ArrayList<>());

        handler.recordCommandTime();
        handler.closeCommandWheel();
    }

    // ==================== 动态节点更新方法 ====================

    /**
     * 更新动态节点状态
     */
    public void updateDynamicNodes() {
        // 更新当前层级中所有动态节点的状态
        for (CommandWheelNode node : currentNode.getChildren()) {
            // Only children of the current level are refreshed, so dynamic nodes on other levels
            // keep their last state until their level is shown.
            if (node.isDynamic()) {
                updateDynamicNodeState(node);
            }
        }
    }

    /**
     * 更新单个动态节点的状态
     */
    private void updateDynamicNodeState(CommandWheelNode node) {
        // Dispatches on the title key; a dynamic node matching no branch keeps its current state.
        String titleKey = node.getTitleKey();

        if ("wheel.hundred_years_war.entity_manage".equals(titleKey)) {
            // 更新实体管理按钮的状态
            String state = determineEntityManagementState();
            node.setState(state);
        } else if ("wheel.hundred_years_war.select_look_nearby".equals(titleKey)) {
            node.setState(determineLookNearbySelectionState());
        } else if ("wheel.hundred_years_war.attack".equals(titleKey)) {
            // 更新攻击按钮的状态
            String state = determineAttackState();
            node.setState(state);
        } else if ("wheel.hundred_years_war.recruitment_config".equals(titleKey)) {
            // 更新招募配置按钮的状态
            String currentDisplayKey = getCurrentRecruitmentDisplayKey();
            node.setState(currentDisplayKey);
        } else if ("wheel.hundred_years_war.team_color_mode".equals(titleKey)) {
            node.setState(getTeamColorModeState());
        } else if (titleKey.startsWith(SQUAD_NUMBER_PREFIX)) {
            // Squad number nodes are recognised by prefix, and a negative parse result leaves the
            // state unchanged.
            int squadNumber = parseSquadNumber(titleKey);
            if (squadNumber >= 0) {
                node.setState(String.valueOf(getSquadUnitCount(squadNumber)));
            }
        }
    }

    private String getTeamColorModeState() {
        // Maps the hotkey manager's team colour flag to the state strings "on" and "off".
        return HotKeyManager.getTeamColorMode() ? "on" : "off";
    }

    /**
     * Parses whatever follows the prefix: "...squad_number.0" gives 0, and any non-numeric tail is
     * caught and gives -1.
     */
    private int parseSquadNumber(String titleKey) {
        try {
            return Integer.parseInt(titleKey.substring(SQUAD_NUMBER_PREFIX.length()));
        } catch (Exception e) {
            return -1;
        }
    }

    private int getSquadUnitCount(int squadNumber) {
        // Reads the count ClientPacketHandler holds for that squad.
        return ClientPacketHandler.getSquadUnitCount(squadNumber);
    }

    /**
     * 确定攻击按钮应该显示的状态
     * @return "attack_entity" 表示当前注视实体，"attack" 表示正常攻击
     */
    private String determineAttackState() {
        // Uses the same ignore flag and trace arguments as executeAttack, so "attack_entity" is
        // shown exactly when clicking would send a target order.
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        Minecraft minecraft = Minecraft.getInstance();

        boolean ignoreControlledEntities = minecraft.player != null &&
                (!minecraft.player.isCreative() || !ClientCreativeModeSettings.canControlAllUnits());

        net.minecraft.world.phys.HitResult hitResult = handler.performWheelRayTrace(
                ignoreControlledEntities, false, true);

        // 检查是否注视实体
        if (hitResult != null && hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
            return "attack_entity";
        }

        return "attack";
    }

    /**
     * 获取攻击节点引用
     */
    public CommandWheelNode getAttackNode() {
        // Returns the same node instance that initCommands added to root.
        return attackNode;
    }

    /**
     * 在tick时调用，更新需要实时状态的节点
     */
    public void updateNodesOnTick() {
        // 每tick更新动态节点状态
        updateDynamicNodes();
    }

    // ==================== 招募系统相关方法 ====================

    /**
     * 获取当前招募配置的显示键名
     */
    private String getCurrentRecruitmentDisplayKey() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // Any exception, including a null selection reaching getDisplayTranslationKey, falls
            // back to "militia_i", as does having no player.
            try {
                PlayerRecruitmentData.RecruitmentSelection selection = PlayerRecruitmentData.getPlayerSelection(minecraft.player);
                return selection.getDisplayTranslationKey();
            } catch (Exception e) {
                // 如果获取数据失败，返回默认显示
                return "militia_i";
            }
        }
        return "militia_i"; // 默认显示
    }

    /**
     * 动态构建兵种分类菜单
     */
    private void buildRecruitmentCategoryMenu(CommandWheelNode recruitmentNode) {
        // 添加返回按钮
        CommandWheelNode backFromRecruitment = new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(root));
        // Builds the category list for a recruitment node: a back button to root, then seven
        // categories. Each category is seeded with a back button and a loading placeholder until
        // its data arrives.
        recruitmentNode.addChild(backFromRecruitment);

        // 为每个分类创建节点
        CommandWheelNode meleeInfantryNode = new CommandWheelNode("recruitment.hundred_years_war.category.melee_infantry",
                node -> {
                    // The data request is sent before navigating, so the submenu first shows the
                    // placeholder and holds real entries only after refreshRecruitmentMenu
                    // rebuilds it.
                    ClientPacketHandler.requestRecruitmentData("melee_infantry");
                    navigateTo(node);
                });
        recruitmentNode.addChild(meleeInfantryNode);
        buildEmptyRecruitmentSubMenu(meleeInfantryNode, "melee_infantry", recruitmentNode);

        CommandWheelNode meleeCavalryNode = new CommandWheelNode("recruitment.hundred_years_war.category.melee_cavalry",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("melee_cavalry");
                    navigateTo(node);
                });
        recruitmentNode.addChild(meleeCavalryNode);
        buildEmptyRecruitmentSubMenu(meleeCavalryNode, "melee_cavalry", recruitmentNode);

        CommandWheelNode rangedInfantryNode = new CommandWheelNode("recruitment.hundred_years_war.category.ranged_infantry",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("ranged_infantry");
                    navigateTo(node);
                });
        recruitmentNode.addChild(rangedInfantryNode);
        buildEmptyRecruitmentSubMenu(rangedInfantryNode, "ranged_infantry", recruitmentNode);

        CommandWheelNode rangedCavalryNode = new CommandWheelNode("recruitment.hundred_years_war.category.ranged_cavalry",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("ranged_cavalry");
                    navigateTo(node);
                });
        recruitmentNode.addChild(rangedCavalryNode);
        buildEmptyRecruitmentSubMenu(rangedCavalryNode, "ranged_cavalry", recruitmentNode);

        CommandWheelNode siegeNode = new CommandWheelNode("recruitment.hundred_years_war.category.siege",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("siege");
                    navigateTo(node);
                });
        recruitmentNode.addChild(siegeNode);
        buildEmptyRecruitmentSubMenu(siegeNode, "siege", recruitmentNode);

        CommandWheelNode workerNode = new CommandWheelNode("recruitment.hundred_years_war.category.worker",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("worker");
                    navigateTo(node);
                });
        recruitmentNode.addChild(workerNode);
        buildEmptyRecruitmentSubMenu(workerNode, "worker", recruitmentNode);

        CommandWheelNode specialNode = new CommandWheelNode("recruitment.hundred_years_war.category.special",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("special");
                    navigateTo(node);
                });
        recruitmentNode.addChild(specialNode);
        buildEmptyRecruitmentSubMenu(specialNode, "special", recruitmentNode);
    }

    /**
     * 构建空的招募子菜单（占位符）
     */
    private void buildEmptyRecruitmentSubMenu(CommandWheelNode categoryNode, String categoryId, CommandWheelNode parentNode) {
        // 添加返回按钮
        CommandWheelNode backToCategory = new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(parentNode));
        // Back leads to the parent recruitment node passed in, not to root.
        categoryNode.addChild(backToCategory);

        // 添加加载中节点
        CommandWheelNode loadingNode = new CommandWheelNode("wheel.hundred_years_war.loading",
                node -> ClientPacketHandler.requestRecruitmentData(categoryId));
        // Clicking the placeholder asks the server for the same category again.
        categoryNode.addChild(loadingNode);
    }

    /**
     * 公共方法：刷新招募菜单
     */
    public void refreshRecruitmentMenu(String categoryId) {
        // Does nothing if the recruitment node or the category child cannot be found; otherwise
        // the category is rebuilt from the stored data.
        CommandWheelNode categoryNode = findRecruitmentCategoryNode(categoryId);
        if (categoryNode != null) {
            updateRecruitmentCategoryMenu(categoryNode, categoryId);
        }
    }

    /**
     * 查找招募分类节点
     */
    private CommandWheelNode findRecruitmentCategoryNode(String categoryId) {
        CommandWheelNode recruitmentNode = getRecruitmentConfigNode();
        if (recruitmentNode != null) {
            // Category children are matched by their full translation key, so categoryId "siege"
            // matches "recruitment.hundred_years_war.category.siege".
            String translationKey = "recruitment.hundred_years_war.category." + categoryId;
            for (CommandWheelNode child : recruitmentNode.getChildren()) {
                if (translationKey.equals(child.getTitleKey())) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * 获取招募配置节点
     */
    public CommandWheelNode getRecruitmentConfigNode() {
        // Scans only root's direct children and returns the first whose key matches, or null when
        // none does.
        for (CommandWheelNode child : root.getChildren()) {
            if ("wheel.hundred_years_war.recruitment_config".equals(child.getTitleKey())) {
                return child;
            }
        }
        return null;
    }

    /**
     * 更新招募分类菜单
     */
    public void updateRecruitmentCategoryMenu(CommandWheelNode categoryNode, String categoryId) {
        // Empties the list returned by getChildren before rebuilding, so any subList page taken
        // from it earlier must not be used again.
        categoryNode.getChildren().clear(); // 清除加载占位符

        // 添加返回按钮
        CommandWheelNode backToRecruitment = new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(categoryNode.getParent()));
        categoryNode.addChild(backToRecruitment);

        // 获取实际兵种数据
        Map<String, RecruitmentDataResponsePacket> allData = ClientPacketHandler.getAllRecruitmentData();
        // Three outcomes follow: a node per unit type when data has units, a no-op notice when it
        // has none, or a loading node that re-requests when no data has arrived yet.
        RecruitmentDataResponsePacket data = allData.get(categoryId);


        if (data != null) {
            // Progress is printed to standard output, not to a logger.
            System.out.println("收到招募类别数据，类别：" + categoryId + ", 兵种数量：" + data.getUnitTypes().size());
            // 如果有数据，构建完整的兵种菜单
            if (!data.getUnitTypes().isEmpty()) {
                for (RecruitmentConfig.UnitTypeConfig unitType : data.getUnitTypes()) {
                    // Each unit-type node opens its own submenu of levels built by
                    // buildUnitTypeMenu.
                    CommandWheelNode unitTypeNode = new CommandWheelNode(unitType.getTranslationKey(),
                            node -> navigateTo(node));
                    categoryNode.addChild(unitTypeNode);

                    // 为兵种添加等级菜单
                    buildUnitTypeMenu(unitTypeNode, categoryId, unitType);
                    System.out.println("构建兵种菜单: " + unitType.getTranslationKey() + ", 等级数量: " + unitType.getLevels().size());
                }
            } else {
                // 如果没有兵种，显示提示
                CommandWheelNode noUnitsNode = new CommandWheelNode("ui.hundred_years_war.no_units_available",
                        node -> {
                            // 空操作，显示提示
                        });
                categoryNode.addChild(noUnitsNode);
                System.out.println("类别 " + categoryId + " 没有可用兵种");
            }
        } else {
            // 如果数据还未到达，显示加载中
            CommandWheelNode loadingNode = new CommandWheelNode("wheel.hundred_years_war.loading",
                    node -> ClientPacketHandler.requestRecruitmentData(categoryId));
            categoryNode.addChild(loadingNode);
            System.out.println("类别 " + categoryId + " 数据未到达，显示加载中");
        }
    }

    /**
     * 构建兵种等级菜单
     */
    private void buildUnitTypeMenu(CommandWheelNode unitTypeNode, String categoryId, RecruitmentConfig.UnitTypeConfig unitType) {
        // 添加返回按钮
        CommandWheelNode backToCategory = new CommandWheelNode("wheel.hundred_years_war.back",
                node -> navigateTo(unitTypeNode.getParent()));
        // Back returns to the unit type's parent, which is the category node being rebuilt.
        unitTypeNode.addChild(backToCategory);

        // 为每个等级创建子项
        for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
            // Clicking a level saves the choice and closes the wheel inside
            // selectRecruitmentConfig, then resets the current level to root so the next view
            // starts at the top.
            CommandWheelNode levelNode = new CommandWheelNode(
                    level.getTranslationKey(),
                    node -> {
                        // 点击后选择该招募方案
                        selectRecruitmentConfig(categoryId, unitType.getId(), level.getLevel());
                        // 返回根菜单
                        navigateTo(root);
                    });
            levelNode.setDynamic(true);
            // The state holds the level's experience cost as text, so a cost of 50 shows "50".
            levelNode.setState(String.valueOf(level.getExpCost()));
            unitTypeNode.addChild(levelNode);
        }
    }

    /**
     * 选择招募配置
     */
    private void selectRecruitmentConfig(String categoryId, String unitTypeId, int level) {
        // 发送配置更新到服务器
        ClientPacketHandler.sendRecruitmentConfigUpdate(categoryId, unitTypeId, level);

        // 更新本地显示
        Minecraft minecraft = Minecraft.getInstance();
        // The selection is also stored locally, so getCurrentRecruitmentDisplayKey reflects it
        // without waiting for the server; with no player only the packet is sent.
        if (minecraft.player != null) {
            PlayerRecruitmentData.RecruitmentSelection selection = new PlayerRecruitmentData.RecruitmentSelection();
            selection.setCategoryId(categoryId);
            selection.setUnitTypeId(unitTypeId);
            selection.setLevel(level);
            PlayerRecruitmentData.setPlayerSelection(minecraft.player, selection);

            // 更新招募配置节点显示
            updateRecruitmentConfigNodeDisplay();
        }

        // 关闭轮盘
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    /**
     * 更新招募配置节点显示
     */
    private void updateRecruitmentConfigNodeDisplay() {
        // 找到招募配置根节点并更新状态显示
        for (CommandWheelNode child : root.getChildren()) {
            // Updates only the first root child with the recruitment-config key, then stops
            // scanning.
            if ("wheel.hundred_years_war.recruitment_config".equals(child.getTitleKey())) {
                String currentDisplayKey = getCurrentRecruitmentDisplayKey();
                child.setState(currentDisplayKey);
                break;
            }
        }
    }
}
