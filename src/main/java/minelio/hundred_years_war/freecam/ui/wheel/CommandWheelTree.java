/*
 * Builds and runs the client-side command wheel as a tree of CommandWheelNode menus, with eleven
 * root entries for unit orders, selection management, squads and recruitment. Several entries open
 * submenus whose first child is a back entry. currentNode is the single piece of navigation state:
 * a node's action either moves it with navigateTo or runs a command that sends a packet through
 * ClientPacketHandler, records the command time and closes the wheel through the
 * CommandWheelHandler singleton. Dynamic nodes carry a state string that updateDynamicNodes
 * recomputes for the visible level, while updateNodesOnTick refreshes only the attack entry.
 * Recruitment submenus start as loading placeholders, request their data on click and are rebuilt
 * by refreshRecruitmentMenu once ClientPacketHandler holds the response.
 */
package minelio.hundred_years_war.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3966;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.network.packets.RecruitmentDataResponsePacket;
import minelio.hundred_years_war.recruitment.PlayerRecruitmentData;
import minelio.hundred_years_war.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.utils.ClientRelationHelper;
import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TraceHelper;

/**
 * Restricted to the client environment, which matches its reliance on class_310.method_1551() for
 * the local player and world in almost every command.
 */
@Environment(EnvType.CLIENT)
public class CommandWheelTree {
    /**
     * Fixed for the tree's lifetime; every top-level back entry, the formation and recruitment
     * actions and the lookups in getRecruitmentConfigNode and updateRecruitmentConfigNodeDisplay
     * start from it.
     */
    private final CommandWheelNode root;
    /**
     * The menu whose children are shown. It starts at root and changes only through navigateTo and
     * navigateBack, so every submenu-opening lambda passes its own node in.
     */
    private CommandWheelNode currentNode;

    /**
     * Kept as a field because executeFormationChange writes the chosen shape into this node's
     * state from lambdas attached to its child nodes.
     */
    private CommandWheelNode formationNode;
    private CommandWheelNode followNode;
    /**
     * Held directly so updateNodesOnTick can refresh the attack label every tick without scanning
     * the root's children by title key.
     */
    private CommandWheelNode attackNode; // attack节点的引用

    /**
     * root and currentNode are assigned before initCommands runs, because the back lambdas it
     * creates capture root. initCommands also reads CommandWheelHandler state and performs a ray
     * trace, so the initial labels reflect the moment of construction.
     */
    public CommandWheelTree() {
        this.root = new CommandWheelNode("wheel.hundred_years_war.root");
        this.currentNode = root;
        initCommands();
    }

    /**
     * Adds the root entries in a fixed order that decides where they fall on the wheel pages:
     * move, attack, hold, follow, formation mode, formation, entity management, dismiss, select
     * squad, create squad, recruitment config.
     */
    private void initCommands() {
        // 移动节点
        CommandWheelNode moveNode = new CommandWheelNode(
                "wheel.hundred_years_war.move",
                node -> executeMove());
        root.addChild(moveNode);

        // 攻击节点
        this.attackNode = new CommandWheelNode(
                "wheel.hundred_years_war.attack",
                node -> executeAttack());
        // Dynamic so the label can switch between attack and attack_entity. The initial attack
        // state stands only until determineAttackState runs on the next tick or refresh.
        attackNode.setDynamic(true);
        attackNode.setState("attack"); // 初始状态为普通攻击
        root.addChild(attackNode);

        // 顿步节点
        CommandWheelNode holdNode = new CommandWheelNode(
                "wheel.hundred_years_war.hold",
                node -> executeHold());
        root.addChild(holdNode);

        // 跟随节点
        CommandWheelNode followNode = new CommandWheelNode(
                "wheel.hundred_years_war.follow",
                node -> executeFollow());
        root.addChild(followNode);

        // 编队模式切换节点
        CommandWheelNode formationModeNode = new CommandWheelNode(
                "wheel.hundred_years_war.formation_mode",
                node -> toggleFormationMode(node));
        // The toggle action rewrites this node's state and does not close the wheel, so the player
        // sees on and off flip in place.
        formationModeNode.setDynamic(true);
        // 根据当前编队模式设置初始状态
        formationModeNode.setState(CommandWheelHandler.getInstance().isFormationMode() ? "on" : "off");
        root.addChild(formationModeNode);

        // 编队节点
        String currentFormation = CommandWheelHandler.getInstance().getCurrentFormation();
        // Clicking this entry passes itself to navigateTo, opening its six children: back followed
        // by the five shapes.
        this.formationNode = new CommandWheelNode(
                "wheel.hundred_years_war.formation",
                node -> navigateTo(node));

        // 只有存在当前编队时才设置动态状态和显示当前编队
        if (currentFormation != null && !currentFormation.isEmpty()) {
            formationNode.setDynamic(true);
            formationNode.setState(currentFormation);
        }
        // 否则不设置动态状态，这样就不会显示空值
        root.addChild(formationNode);

        // 编队子节点
        CommandWheelNode backToRootNode = new CommandWheelNode(
                "wheel.hundred_years_war.back",
                node -> navigateTo(root));
        // Back is added first so it sits at index 0 and always lands on the first page of the
        // submenu.
        formationNode.addChild(backToRootNode);

        formationNode.addChild(new CommandWheelNode(
                "wheel.hundred_years_war.formation.loose",
                node -> executeFormationChange("loose")));

        formationNode.addChild(new CommandWheelNode(
                "wheel.hundred_years_war.formation.tight",
                node -> executeFormationChange("tight")));

        formationNode.addChild(new CommandWheelNode(
                "wheel.hundred_years_war.formation.line",
                node -> executeFormationChange("line")));

        formationNode.addChild(new CommandWheelNode(
                "wheel.hundred_years_war.formation.circle",
                node -> executeFormationChange("circle")));

        formationNode.addChild(new CommandWheelNode(
                "wheel.hundred_years_war.formation.wedge",
                node -> executeFormationChange("wedge")));

        // 实体管理节点（动态）
        CommandWheelNode entityManageNode = new CommandWheelNode(
                "wheel.hundred_years_war.entity_manage",
                node -> executeEntityManagement());
        // The state is computed once here from a live ray trace. Later values come from
        // updateDynamicNodeState while root is the current node.
        entityManageNode.setDynamic(true);
        // 根据当前瞄准的实体设置初始状态
        entityManageNode.setState(determineEntityManagementState());
        root.addChild(entityManageNode);

        // 解散节点
        CommandWheelNode dismissNode = new CommandWheelNode(
                "wheel.hundred_years_war.dismiss",
                node -> executeDismiss());
        root.addChild(dismissNode);

        // 选择小队节点（二级目录）
        CommandWheelNode selectSquadRootNode = new CommandWheelNode(
                "wheel.hundred_years_war.select_squad");
        root.addChild(selectSquadRootNode);

        // 将选择小队根节点设置为导航节点，点击时导航而不是执行动作
        selectSquadRootNode.setAction(node -> navigateTo(node));

        // 设置返回节点（总是显示）
        CommandWheelNode backFromSelectSquad = new CommandWheelNode(
                "wheel.hundred_years_war.back",
                node -> navigateTo(root));
        selectSquadRootNode.addChild(backFromSelectSquad);

        // 添加小队编号节点（1-7）
        for (int i = 1; i <= 7; i++) {
            // A per-iteration copy is needed because the lambda may capture only an effectively
            // final variable, which the loop counter i is not.
            final int squadNum = i;
            CommandWheelNode numNode = new CommandWheelNode(
                    "wheel.hundred_years_war.squad_number." + squadNum,
                    node -> {
                        // Each numbered entry sends its number, 1 to 7, records the command time
                        // and closes the wheel. The navigation entries, by contrast, leave the
                        // wheel open.
                        ClientPacketHandler.sendSelectSquadPacket(squadNum);
                        // 记录命令执行时间
                        CommandWheelHandler.getInstance().recordCommandTime();
                        CommandWheelHandler.getInstance().closeCommandWheel();
                    });
            selectSquadRootNode.addChild(numNode);
        }

        // 创建小队节点（二级目录）
        CommandWheelNode createSquadRootNode = new CommandWheelNode(
                "wheel.hundred_years_war.create_squad");
        root.addChild(createSquadRootNode);

        // 将创建小队根节点设置为导航节点，点击时导航而不是执行动作
        createSquadRootNode.setAction(node -> navigateTo(node));

        // 设置返回节点（总是显示）
        CommandWheelNode backFromCreateSquad = new CommandWheelNode(
                "wheel.hundred_years_war.back",
                node -> navigateTo(root));
        createSquadRootNode.addChild(backFromCreateSquad);

        // 添加小队编号节点（1-7）
        for (int i = 1; i <= 7; i++) {
            final int squadNum = i;
            CommandWheelNode numNode = new CommandWheelNode(
                    "wheel.hundred_years_war.squad_number." + squadNum,
                    node -> {
                        // Same shape as the selection entries, but the packet asks for squad
                        // creation with the number from 1 to 7.
                        ClientPacketHandler.sendSquadCreatePacket(squadNum);
                        // 记录命令执行时间
                        CommandWheelHandler.getInstance().recordCommandTime();
                        CommandWheelHandler.getInstance().closeCommandWheel();
                    });
            createSquadRootNode.addChild(numNode);
        }

        // 兵种选择节点
        CommandWheelNode recruitmentConfigNode = new CommandWheelNode(
                "wheel.hundred_years_war.recruitment_config",
                node -> navigateTo(node));
        // Dynamic so its label shows the player's current recruitment selection;
        // getCurrentRecruitmentDisplayKey falls back to militia_i when none can be read.
        recruitmentConfigNode.setDynamic(true);

        // 设置当前选择的显示状态
        String currentDisplayKey = getCurrentRecruitmentDisplayKey();
        recruitmentConfigNode.setState(currentDisplayKey);

        root.addChild(recruitmentConfigNode);

        // 构建兵种选择类别菜单
        buildRecruitmentCategoryMenu(recruitmentConfigNode);
    }

    public CommandWheelNode getRoot() {
        return root;
    }

    public CommandWheelNode getCurrentNode() {
        return currentNode;
    }

    /**
     * No check is made that the node belongs to this tree or has children, so callers decide what
     * a valid destination is.
     */
    public void navigateTo(CommandWheelNode node) {
        this.currentNode = node;
    }

    /**
     * Returns false, leaving currentNode unchanged, when the current node has no parent (the
     * root). Callers can use the result to tell whether anything moved.
     */
    public boolean navigateBack() {
        if (currentNode.hasParent()) {
            currentNode = currentNode.getParent();
            return true;
        }
        return false;
    }

    /**
     * 获取当前页面的节点
     */
    public List<CommandWheelNode> getCurrentPageNodes(int pageIndex, int pageSize) {
        // Pages are slices of the current node's children. With 9 children and pageSize 4, page 2
        // starts at 8 and ends at min(12, 9) = 9, giving one node.
        List<CommandWheelNode> allNodes = currentNode.getChildren();
        // pageIndex must be non-negative; a negative start would reach subList with a negative
        // index.
        int startIndex = pageIndex * pageSize;
        int endIndex = Math.min(startIndex + pageSize, allNodes.size());

        // A page past the end, such as page 3 of 9 children at size 4 (start 12), yields an empty
        // list instead of an exception.
        if (startIndex >= allNodes.size()) {
            return new ArrayList<>();
        }

        return allNodes.subList(startIndex, endIndex);
    }

    /**
     * 获取总页数
     */
    public int getTotalPages(int pageSize) {
        int totalNodes = currentNode.getChildren().size();
        // Rounds up, so 9 children at pageSize 4 give ceil(2.25) = 3 pages, and 0 children give 0.
        // pageSize is expected to be positive.
        return (int) Math.ceil((double) totalNodes / pageSize);
    }

    // 命令执行方法
    private void executeMove() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();

        // Uses the hit result already cached by the handler rather than tracing again.
        class_239 hitResult = handler.getLastHitResult();
        // A move needs a position on the ground, so an entity hit is replaced by a block trace
        // with argument 200.0.
        if (hitResult != null && hitResult.method_17783() == class_239.class_240.field_1331) {
            // 如果是实体，则改用方块射线追踪
            hitResult = TraceHelper.blockRayTrace(200.0);
        }

        // If no target exists, or the block trace returns null, nothing is sent and no time is
        // recorded, but the wheel still closes below.
        if (hitResult != null) {
            // Orders from the wheel are never queued; queueMode is always false here.
            boolean queueMode = false;
            boolean formationMode = CommandWheelHandler.getInstance().isFormationMode();
            ClientPacketHandler.sendMoveCommandPacket(hitResult, queueMode, formationMode);
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    private void executeAttack() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();

        // 非创造模式下忽略可控实体
        class_310 minecraft = class_310.method_1551();
        // True only when a player exists and method_7337 returns false, the case the comment above
        // ties to non-creative play.
        boolean ignoreControlledEntities = minecraft.field_1724 != null && !minecraft.field_1724.method_7337();

        // 使用攻击命令的实体检测逻辑，需要区分实体和方块
        class_239 hitResult = handler.performWheelRayTrace(ignoreControlledEntities);

        if (hitResult != null) {
            boolean queueMode = false;

            // An entity hit becomes a direct target update. Any other hit becomes a move-attack
            // order that also carries the formation flag.
            if (hitResult.method_17783() == class_239.class_240.field_1331) {
                // 实体使用目标更新包
                ClientPacketHandler.sendTargetUpdatePacket(hitResult, queueMode);
            } else {
                // 其他情况使用moveAttack命令
                boolean formationMode = CommandWheelHandler.getInstance().isFormationMode();
                ClientPacketHandler.sendMoveAttackCommandPacket(hitResult, queueMode, formationMode);
            }
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    private void executeHold() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();

        // 顿步命令无需目标，直接发送命令包
        ClientPacketHandler.sendCommandPacket("hold", false);
        handler.recordCommandTime();

        handler.closeCommandWheel();
    }

    private void executeFollow() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        class_310 minecraft = class_310.method_1551();

        // Without a player nothing is sent and setFollowing is not called; the wheel closes either
        // way.
        if (minecraft.field_1724 != null) {
            // 跟随命令选择自己作为目标
            class_3966 selfHitResult = new class_3966(
                    minecraft.field_1724,
                    minecraft.field_1724.method_19538());

            boolean queueMode = false;
            ClientPacketHandler.sendFollowTargetPacket(selfHitResult, queueMode);
            // The following flag is set only after the packet has gone out.
            handler.setFollowing(true);
            handler.recordCommandTime();
        }

        handler.closeCommandWheel();
    }

    private void toggleFormationMode(CommandWheelNode node) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();

        // The handler is toggled first and then read back, so the label always matches the
        // handler's actual mode rather than a locally flipped value.
        handler.toggleFormationMode();
        node.setState(handler.isFormationMode() ? "on" : "off");
    }

    /**
     * Only stores the shape on the handler and in the formation label; no packet is sent here. The
     * wheel stays open and returns to root.
     */
    private void executeFormationChange(String formationType) {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        handler.setCurrentFormation(formationType);
        formationNode.setState(formationType);
        navigateTo(root);
    }

    /**
     * 确定实体管理节点的当前状态
     */
    private String determineEntityManagementState() {
        // Traces with the no-argument variant, unlike executeAttack, which passes
        // ignoreControlledEntities.
        class_239 hitResult = CommandWheelHandler.getInstance().performWheelRayTrace();

        if (hitResult != null && hitResult.method_17783() == class_239.class_240.field_1331) {
            class_1297 entity = ((class_3966) hitResult).method_17782();

            // 检查是否是可控制的BaseCombatEntity
            if (entity instanceof BaseCombatEntity &&
                    SelectionHandler.getInstance().hasControl(entity)) {

                List<class_1297> selectedEntities = SelectionHandler.getInstance().getSelectedEntities();
                // Membership is by list contains, that is equals, against the SelectionHandler's
                // current list.
                if (selectedEntities.contains(entity)) {
                    return "remove_entity"; // 已选中，显示移除entity
                } else {
                    return "add_entity"; // 未选中，显示加入entity
                }
            }
        }

        // Covers a null trace, a block hit, and entity hits that are not controlled
        // BaseCombatEntity instances.
        return "add_nearby"; // 默认状态：加入附近
    }

    private void executeEntityManagement() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();

        // 确定当前状态，决定执行什么操作
        String state = determineEntityManagementState();

        if ("add_nearby".equals(state)) {
            // 加入附近：20格内可控实体
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                // Radius 20 around the player's block position; see addNearbyEntities for the
                // resulting box.
                addNearbyEntities(mc.field_1724.method_24515(), 20);
            }
        } else if ("add_entity".equals(state)) {
            // 加入entity：仅选中的实体
            class_239 hitResult = handler.performWheelRayTrace();
            if (hitResult != null && hitResult.method_17783() == class_239.class_240.field_1331) {
                class_1297 entity = ((class_3966) hitResult).method_17782();

                // 过滤条件：必须是BaseCombatEntity、有控制权、未骑乘在BaseCombatEntity上
                if (entity instanceof BaseCombatEntity &&
                        SelectionHandler.getInstance().hasControl(entity) &&
                        !isEntityOnBaseCombatEntityVehicle(entity)) {

                    SelectionHandler selectionHandler = SelectionHandler.getInstance();
                    // Edits a copy and hands the whole new list back through setSelectedEntities,
                    // so the handler's list is not modified in place here.
                    List<class_1297> selectedEntities = new ArrayList<>(selectionHandler.getSelectedEntities());

                    if (!selectedEntities.contains(entity)) {
                        selectedEntities.add(entity);
                        selectionHandler.setSelectedEntities(selectedEntities);

                        // 发送更新后的选择数据包
                        List<UUID> selectedEntityIds = selectedEntities.stream()
                                .map(class_1297::method_5667)
                                .collect(Collectors.toList());
                        ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
                    }
                }
            }
        } else if ("remove_entity".equals(state)) {
            // 移除实体：从选中列表中移除
            class_239 hitResult = handler.performWheelRayTrace();
            if (hitResult != null && hitResult.method_17783() == class_239.class_240.field_1331) {
                class_1297 entity = ((class_3966) hitResult).method_17782();
                SelectionHandler selectionHandler = SelectionHandler.getInstance();
                List<class_1297> selectedEntities = new ArrayList<>(selectionHandler.getSelectedEntities());

                if (selectedEntities.contains(entity)) {
                    // Removes by object, the first element equal to the entity, since the argument
                    // is an entity and not an index.
                    selectedEntities.remove(entity);
                    selectionHandler.setSelectedEntities(selectedEntities);

                    // 发送更新后的选择数据包
                    List<UUID> selectedEntityIds = selectedEntities.stream()
                            .map(class_1297::method_5667)
                            .collect(Collectors.toList());
                    ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
                }
            }
        }

        // 记录命令执行时间
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }

    /**
     * 检查实体是否骑乘在BaseCombatEntity上
     */
    private boolean isEntityOnBaseCombatEntityVehicle(class_1297 entity) {
        // An entity with no vehicle gives null, and null instanceof is false, so unmounted
        // entities pass the filter.
        class_1297 vehicle = entity.method_5854();
        return vehicle instanceof BaseCombatEntity;
    }

    /**
     * 添加附近的可控实体
     */
    private void addNearbyEntities(class_2338 centerPos, int radius) {
        class_310 mc = class_310.method_1551();
        // Both the world and the player are required; without them the selection is left untouched
        // and no packet is sent.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }

        // 在指定范围内查找所有实体
        class_243 center = new class_243(centerPos.method_10263(), centerPos.method_10264(), centerPos.method_10260());
        class_238 box = new class_238(center.field_1352 - radius, center.field_1351 - radius, center.field_1350 - radius,
                center.field_1352 + radius, center.field_1351 + radius, center.field_1350 + radius);

        // The same three filters as the single-entity add: BaseCombatEntity type, control by this
        // player, and not mounted on another BaseCombatEntity.
        List<class_1297> entitiesInRange = mc.field_1687.method_8390(class_1297.class, box,
                entity -> entity instanceof BaseCombatEntity &&
                        SelectionHandler.getInstance().hasControl(entity) &&
                        !isEntityOnBaseCombatEntityVehicle(entity));

        // When nothing qualifies, no selection update or packet occurs; the caller still records
        // the command time.
        if (!entitiesInRange.isEmpty()) {
            SelectionHandler selectionHandler = SelectionHandler.getInstance();
            List<class_1297> currentSelection = new ArrayList<>(selectionHandler.getSelectedEntities());

            // 添加新的实体到选择列表
            for (class_1297 entity : entitiesInRange) {
                // Existing selections keep their order; newly found entities are appended only if
                // not already present.
                if (!currentSelection.contains(entity)) {
                    currentSelection.add(entity);
                }
            }

            selectionHandler.setSelectedEntities(currentSelection);

            // 发送更新后的选择数据包
            List<UUID> selectedEntityIds = currentSelection.stream()
                    .map(class_1297::method_5667)
                    .collect(Collectors.toList());
            ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
        }
    }

    private void executeDismiss() {
        CommandWheelHandler handler = CommandWheelHandler.getInstance();
        SelectionHandler selectionHandler = SelectionHandler.getInstance();

        selectionHandler.getSelectedEntities().size();

        // 清空选择列表
        selectionHandler.setSelectedEntities(new ArrayList<>());

        // 发送空的选择数据包来通知服务器清空选择
        ClientPacketHandler.sendSelectionPacket(new ArrayList<>());

        // 记录命令执行时间
        handler.recordCommandTime();
        handler.closeCommandWheel();
    }

    /**
     * 更新当前节点下动态子节点的状态
     */
    public void updateDynamicNodes() {
        // Only children of the current node are refreshed, so dynamic nodes on other levels keep
        // their last state until their level is shown.
        for (CommandWheelNode node : currentNode.getChildren()) {
            if (node.isDynamic()) {
                updateDynamicNodeState(node);
            }
        }
    }

    private void updateDynamicNodeState(CommandWheelNode node) {
        String titleKey = node.getTitleKey();

        // Dispatch is by title key. Recruitment level nodes are dynamic but match no branch, so
        // their experience-cost state stays as built.
        if ("wheel.hundred_years_war.formation_mode".equals(titleKey)) {
            node.setState(CommandWheelHandler.getInstance().isFormationMode() ? "on" : "off");
        } else if ("wheel.hundred_years_war.formation".equals(titleKey)) {
            String currentFormation = CommandWheelHandler.getInstance().getCurrentFormation();
            // An empty or null formation leaves the previous label in place rather than blanking
            // it.
            if (currentFormation != null && !currentFormation.isEmpty()) {
                node.setState(currentFormation);
            }
            // 没有当前编队时不更新状态
        } else if ("wheel.hundred_years_war.entity_manage".equals(titleKey)) {
            String state = determineEntityManagementState();
            node.setState(state);
        } else if ("wheel.hundred_years_war.attack".equals(titleKey)) {
            // 动态检测攻击状态：是否会攻击实体
            String state = determineAttackState();
            node.setState(state);
        } else if ("wheel.hundred_years_war.recruitment_config".equals(titleKey)) {
            String currentDisplayKey = getCurrentRecruitmentDisplayKey();
            node.setState(currentDisplayKey);
        }
    }

    /**
     * 确定攻击命令的状态
     */
    private String determineAttackState() {
        // 使用已获取的lastHitResult判断状态
        class_239 hitResult = CommandWheelHandler.getInstance().getLastHitResult();

        if (hitResult != null && hitResult.method_17783() == class_239.class_240.field_1331) {
            class_1297 entity = ((class_3966) hitResult).method_17782();

            // 非创造模式下检查是否是可控实体
            class_310 minecraft = class_310.method_1551();
            // This mirrors executeAttack's condition for ignoring controlled entities, so the
            // label falls back to plain attack for the same targets.
            if (minecraft.field_1724 != null && !minecraft.field_1724.method_7337() &&
                    shouldIgnoreControlledEntity(entity)) {
                // 可控实体，显示普通攻击
                return "attack";
            }

            // 正常攻击，显示"attack entity"
            return "attack_entity";
        }

        // 默认显示普通攻击
        return "attack";
    }

    /**
     * 检查是否应该忽略可控实体
     */
    private boolean shouldIgnoreControlledEntity(class_1297 entity) {
        // Only BaseCombatEntity targets are checked against the relation system; any other entity
        // is never ignored.
        if (entity instanceof BaseCombatEntity) {
            RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
            return relation == RelationSystem.RelationType.CONTROL;
        }
        return false;
    }

    /**
     * 获取攻击节点的引用
     */
    public CommandWheelNode getAttackNode() {
        return attackNode;
    }

    /**
     * 每tick更新攻击节点的状态
     */
    public void updateNodesOnTick() {
        // 只更新attack节点的状态
        if (attackNode != null && attackNode.isDynamic()) {
            String state = determineAttackState();
            attackNode.setState(state);
        }
    }

    /**
     * 获取当前兵种选择的显示键值
     */
    private String getCurrentRecruitmentDisplayKey() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null) {
            // Any exception while reading the selection, not just a missing one, yields the
            // militia_i fallback.
            try {
                PlayerRecruitmentData.RecruitmentSelection selection = PlayerRecruitmentData
                        .getPlayerSelection(minecraft.field_1724);
                return selection.getDisplayTranslationKey();
            } catch (Exception e) {
                // 如果无法获取选择状态，返回默认值
                return "militia_i";
            }
        }
        return "militia_i";
    }

    /**
     * 构建兵种选择类别菜单结构
     */
    private void buildRecruitmentCategoryMenu(CommandWheelNode recruitmentNode) {
        // 添加返回节点
        CommandWheelNode backFromRecruitment = new CommandWheelNode(
                "wheel.hundred_years_war.back",
                node -> navigateTo(root));
        // The top-level back entry returns straight to root; back entries one level deeper return
        // to this recruitment node instead.
        recruitmentNode.addChild(backFromRecruitment);

        // 初始状态只添加类别节点，子节点为空菜单（在玩家点击时动态加载）
        // 冷兵器步兵
        CommandWheelNode meleeInfantryNode = new CommandWheelNode(
                "recruitment.hundred_years_war.category.melee_infantry",
                node -> {
                    // 玩家点击时，请求对应类别的数据
                    ClientPacketHandler.requestRecruitmentData("melee_infantry");
                    navigateTo(node);
                });
        recruitmentNode.addChild(meleeInfantryNode);
        // 添加空的子菜单结构（点击时会被动态填充）
        buildEmptyRecruitmentSubMenu(meleeInfantryNode, "melee_infantry", recruitmentNode);

        // 冷兵器骑兵
        CommandWheelNode meleeCavalryNode = new CommandWheelNode(
                "recruitment.hundred_years_war.category.melee_cavalry",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("melee_cavalry");
                    navigateTo(node);
                });
        recruitmentNode.addChild(meleeCavalryNode);
        buildEmptyRecruitmentSubMenu(meleeCavalryNode, "melee_cavalry", recruitmentNode);

        // 远程步兵
        CommandWheelNode rangedInfantryNode = new CommandWheelNode(
                "recruitment.hundred_years_war.category.ranged_infantry",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("ranged_infantry");
                    navigateTo(node);
                });
        recruitmentNode.addChild(rangedInfantryNode);
        buildEmptyRecruitmentSubMenu(rangedInfantryNode, "ranged_infantry", recruitmentNode);

        // 远程骑兵
        CommandWheelNode rangedCavalryNode = new CommandWheelNode(
                "recruitment.hundred_years_war.category.ranged_cavalry",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("ranged_cavalry");
                    navigateTo(node);
                });
        recruitmentNode.addChild(rangedCavalryNode);
        buildEmptyRecruitmentSubMenu(rangedCavalryNode, "ranged_cavalry", recruitmentNode);

        // 攻城
        CommandWheelNode siegeNode = new CommandWheelNode(
                "recruitment.hundred_years_war.category.siege",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("siege");
                    navigateTo(node);
                });
        recruitmentNode.addChild(siegeNode);
        buildEmptyRecruitmentSubMenu(siegeNode, "siege", recruitmentNode);

        // 特殊兵种
        CommandWheelNode specialNode = new CommandWheelNode(
                "recruitment.hundred_years_war.category.special",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("special");
                    navigateTo(node);
                });
        recruitmentNode.addChild(specialNode);
        buildEmptyRecruitmentSubMenu(specialNode, "special", recruitmentNode);

        // 预设
        CommandWheelNode presetsNode = new CommandWheelNode(
                "recruitment.hundred_years_war.category.presets",
                node -> {
                    ClientPacketHandler.requestRecruitmentData("presets");
                    navigateTo(node);
                });
        recruitmentNode.addChild(presetsNode);
        buildEmptyRecruitmentSubMenu(presetsNode, "presets", recruitmentNode);
    }

    /**
     * 构建空的兵种选择子菜单结构（初始状态）
     */
    private void buildEmptyRecruitmentSubMenu(CommandWheelNode categoryNode, String categoryId,
            CommandWheelNode parentNode) {
        // 添加返回节点
        CommandWheelNode backToCategory = new CommandWheelNode(
                "wheel.hundred_years_war.back",
                node -> navigateTo(parentNode));
        // parentNode is the recruitment node, so back leads one level up rather than to root.
        categoryNode.addChild(backToCategory);

        // 添加加载中节点作为占位符
        CommandWheelNode loadingNode = new CommandWheelNode(
                "wheel.hundred_years_war.loading",
                node -> {
                    // 重新请求数据
                    ClientPacketHandler.requestRecruitmentData(categoryId);
                });
        categoryNode.addChild(loadingNode);
    }

    /**
     * 刷新兵种选择菜单（当数据更新时调用）
     */
    public void refreshRecruitmentMenu(String categoryId) {
        // An unknown category id finds no node, and the refresh is then a no-op.
        CommandWheelNode categoryNode = findRecruitmentCategoryNode(categoryId);
        if (categoryNode != null) {
            updateRecruitmentCategoryMenu(categoryNode, categoryId);
        }
    }

    /**
     * 查找招募类别节点
     */
    private CommandWheelNode findRecruitmentCategoryNode(String categoryId) {
        CommandWheelNode recruitmentNode = getRecruitmentConfigNode();
        if (recruitmentNode != null) {
            // For example, the id siege becomes recruitment.hundred_years_war.category.siege, the
            // same key used when the category node was built.
            String translationKey = "recruitment.hundred_years_war.category." + categoryId;
            for (CommandWheelNode child : recruitmentNode.getChildren()) {
                if (translationKey.equals(child.getTitleKey())) {
                    return child;
                }
            }
        }
        return null;
    }

    public CommandWheelNode getRecruitmentConfigNode() {
        // A linear scan of root's children by title key; returns null if no child carries the
        // recruitment key.
        for (CommandWheelNode child : root.getChildren()) {
            if ("wheel.hundred_years_war.recruitment_config".equals(child.getTitleKey())) {
                return child;
            }
        }
        return null;
    }

    public void updateRecruitmentCategoryMenu(CommandWheelNode categoryNode, String categoryId) {
        // 清除现有子节点
        categoryNode.getChildren().clear();

        // 重新添加返回节点
        CommandWheelNode backToRecruitment = new CommandWheelNode(
                "wheel.hundred_years_war.back",
                node -> navigateTo(categoryNode.getParent()));
        categoryNode.addChild(backToRecruitment);

        // 添加此类别下的兵种
        Map<String, RecruitmentDataResponsePacket> allData = ClientPacketHandler.getAllRecruitmentData();
        // The cache is keyed by category id; a missing entry means the response has not arrived.
        RecruitmentDataResponsePacket data = allData.get(categoryId);

        // Three outcomes: no data gives a loading entry that retries, empty data gives a no-units
        // entry, and otherwise one entry per unit type is built.
        if (data != null) {
            System.out.println("收到招募类别数据，类别：" + categoryId + ", 兵种数量：" + data.getUnitTypes().size());

            // 检查是否有实际数据
            if (!data.getUnitTypes().isEmpty()) {
                for (RecruitmentConfig.UnitTypeConfig unitType : data.getUnitTypes()) {
                    CommandWheelNode unitTypeNode = new CommandWheelNode(
                            unitType.getTranslationKey(),
                            node -> navigateTo(node));
                    categoryNode.addChild(unitTypeNode);

                    // 添加此兵种下的等级
                    buildUnitTypeMenu(unitTypeNode, categoryId, unitType);

                    System.out.println("构建兵种菜单: " + unitType.getTranslationKey() + ", 等级数量: "
                            + unitType.getLevels().size());
                }
            } else {
                // 数据为空，显示无可用兵种
                CommandWheelNode noUnitsNode = new CommandWheelNode(
                        "ui.hundred_years_war.no_units_available",
                        node -> {});
                categoryNode.addChild(noUnitsNode);
                System.out.println("类别 " + categoryId + " 没有可用兵种");
            }
        } else {
            // 数据未到达，显示加载中，点击时重新请求数据
            CommandWheelNode loadingNode = new CommandWheelNode(
                    "wheel.hundred_years_war.loading",
                    node -> {
                        // 重新请求数据
                        ClientPacketHandler.requestRecruitmentData(categoryId);
                    });
            categoryNode.addChild(loadingNode);
            System.out.println("类别 " + categoryId + " 数据未到达，显示加载中");
        }
    }

    /**
     * 构建兵种菜单
     */
    private void buildUnitTypeMenu(CommandWheelNode unitTypeNode, String categoryId,
            RecruitmentConfig.UnitTypeConfig unitType) {
        // 添加返回节点
        CommandWheelNode backToCategory = new CommandWheelNode(
                "wheel.hundred_years_war.back",
                node -> navigateTo(unitTypeNode.getParent()));
        // Back resolves the unit type's parent, the category node, at click time.
        unitTypeNode.addChild(backToCategory);

        // 添加等级节点
        for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
            // Each lambda captures this iteration's level together with categoryId and unitType,
            // so every entry selects its own level.
            CommandWheelNode levelNode = new CommandWheelNode(
                    level.getTranslationKey(),
                    node -> {
                        // 直接执行选择兵种确认逻辑和关闭轮盘
                        selectRecruitmentConfig(categoryId, unitType.getId(),
                                level.getLevel());
                        // 导航回主菜单
                        navigateTo(root);
                    });
            levelNode.setDynamic(true);
            // The label shows the experience cost as text; a cost of 150 displays as "150".
            levelNode.setState(String.valueOf(level.getExpCost()));
            unitTypeNode.addChild(levelNode);
        }
    }

    /**
     * 选择兵种配置（直接执行确认逻辑）
     */
    private void selectRecruitmentConfig(String categoryId, String unitTypeId, int level) {
        // 发送选择数据包到服务器
        ClientPacketHandler.sendRecruitmentConfigUpdate(categoryId, unitTypeId, level);

        // 更新客户端的本地数据
        class_310 minecraft = class_310.method_1551();
        // The local selection is stored only when a player exists, so the label updates at once
        // instead of waiting for the server. The wheel is closed whether or not that happens.
        if (minecraft.field_1724 != null) {
            PlayerRecruitmentData.RecruitmentSelection selection = new PlayerRecruitmentData.RecruitmentSelection();
            selection.setCategoryId(categoryId);
            selection.setUnitTypeId(unitTypeId);
            selection.setLevel(level);
            // Stored before updateRecruitmentConfigNodeDisplay runs, because that method reads the
            // selection back through getCurrentRecruitmentDisplayKey.
            PlayerRecruitmentData.setPlayerSelection(minecraft.field_1724, selection);

            // 更新UI显示
            updateRecruitmentConfigNodeDisplay();
        }

        // 关闭轮盘
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    /**
     * 更新兵种配置节点的显示状态
     */
    private void updateRecruitmentConfigNodeDisplay() {
        // 查找兵种配置节点并更新状态
        for (CommandWheelNode child : root.getChildren()) {
            // The same title-key scan as getRecruitmentConfigNode. The loop stops at the first
            // match, so only one node is updated.
            if ("wheel.hundred_years_war.recruitment_config".equals(child.getTitleKey())) {
                String currentDisplayKey = getCurrentRecruitmentDisplayKey();
                child.setState(currentDisplayKey);
                break;
            }
        }
    }
}
