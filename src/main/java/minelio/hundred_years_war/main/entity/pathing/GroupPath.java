/*
 * Extends the vanilla Path with two helpers for group movement: a copy that keeps the current
 * next-node index, and a conversion from a node index to a world position sized to the entity's
 * footprint. The footprint width comes from the collision-size target when the entity is a
 * BaseCombatEntity that has one, otherwise from its own bounding box. The floor height comes from
 * PathNodeSurfaceHelper.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class GroupPath extends Path {
    public GroupPath(List<Node> nodes, BlockPos target, boolean reached) {
        super(nodes, target, reached);
    }

    /**
     * Copies the node list into a fresh list and carries over the next-node index, so the copy
     * resumes where this path is; the Node objects themselves are shared with this path.
     */
    public GroupPath copyWithProgress() {
        List<Node> copied = new ArrayList<>(this.getNodeCount());
        for (int i = 0; i < this.getNodeCount(); i++) {
            copied.add(this.getNode(i));
        }
        GroupPath path = new GroupPath(copied, this.getTarget(), this.canReach());
        path.setNextNodeIndex(this.getNextNodeIndex());
        return path;
    }

    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = this.getNode(index);
        double width = entity.getBbWidth();
        if (entity instanceof BaseCombatEntity combatEntity) {
            Entity target = combatEntity.getCollisionSizeTarget();
            if (target != null) {
                width = target.getBbWidth();
            }
        }
        // Adds one to the width, truncates to whole blocks, then halves: width 0.6 gives (int)1.6
        // = 1 and offset 0.5, the block centre; width 1.4 gives (int)2.4 = 2 and offset 1.0, the
        // centre of a 2x2 footprint whose corner is the node.
        double sizeOffset = (int) (width + 1.0) * 0.5;
        double offsetX = node.x + sizeOffset;
        double offsetZ = node.z + sizeOffset;
        double y = PathNodeSurfaceHelper.getFloorLevel(entity.level(), node.asBlockPos());
        return new Vec3(offsetX, y, offsetZ);
    }
}
