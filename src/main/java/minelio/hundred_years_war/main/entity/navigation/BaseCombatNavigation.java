/*
 * Ground navigation for combat mobs that builds its path finder around a ladder-aware node
 * evaluator which may pass doors, and that decides when a path may be recomputed. canUpdatePath
 * always refuses while a siege engineer rides an engineer-operated siege entity. Otherwise it
 * allows updates on ground, in liquid, while riding, on a supported floor inside a Sable
 * sub-level, or beside a climbable block for unmounted non-siege mobs. The ladder case is
 * suppressed by a stricter safe-ground test and by the platform test. Every block and height
 * lookup uses the Sable pathing position, so all checks agree on where the mob stands.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.utils.PathNavigationAccessor;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class BaseCombatNavigation extends GroundPathNavigation implements PathNavigationAccessor {
    public BaseCombatNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** Sets the path followed, as PathfindingUtil hands it over; getPath is the navigation's own. */
    @Override
    public void setPath(Path path) {
        // Writes the inherited field directly, so whatever path was being followed is replaced by
        // the one handed in.
        this.path = path;
    }

    @Override
    protected PathFinder createPathFinder(int range) {
        // The evaluator is stored in the inherited field before the finder is built, so the
        // navigation's later evaluator settings reach the same instance the finder uses.
        this.nodeEvaluator = new LadderAwareNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, range);
    }

    @Override
    protected boolean canUpdatePath() {
        // Checked first, so an engineer operating its siege entity never gets path updates, even
        // when on ground.
        if (this.mob instanceof SiegeEngineer 
            && this.mob.getVehicle() instanceof EngineerOperatedSiegeEntity) {
            return false;
        }
        // Counts a Sable sub-level mob as grounded when the cell above its feet is air and a
        // support floor lies within 0.3 of its pathing height.
        boolean sablePlatformGround = SableEntityRotationCompat.isInSableSubLevel(this.mob) && isStandingOnSolidPlatform();
        // Siege units and anything riding a vehicle skip the ladder case entirely.
        boolean needsLadderLogic = !isSiegeOrMountedEntity() && isEntityOnClimbableBlock();
        // Any one condition suffices; a mob hanging on a ladder, off the ground, not in liquid and
        // not riding, can only pass through needsLadderLogic.
        return this.mob.onGround() || this.mob.isInLiquid() || this.mob.isPassenger() || sablePlatformGround || needsLadderLogic;
    }
    
    
    private boolean isSiegeOrMountedEntity() {
        return this.mob instanceof SiegeUnit || this.mob.getVehicle() != null;
    }
    
    
    private boolean isEntityOnClimbableBlock() {
        // Safe flat ground rules out the ladder case first, so a mob standing normally is never
        // treated as climbing.
        if (isOnSafeGroundForNavigation()) {
            return false;
        }
        
        if (isStandingOnSolidPlatform()) {
            return false;
        }
        
        // Only the feet cell and the cell below are checked, so a ladder beside the mob does not
        // count.
        return hasClimbableBlockNearby();
    }
    
    
    private boolean isStandingOnSolidPlatform() {
        BlockPos pos = getCurrentPathingBlockPos();
        
        // Headroom is air only, so any block above the feet cell, even a non-solid one, makes the
        // platform test fail.
        boolean hasHeadroom = TrapdoorPathingHelper.isPassableForNavigation(this.level.getBlockState(pos.above()));
        Vec3 entityPos = getCurrentPathingPosition();
        double floorY = PathSurfaceSupport.getNearestSupportFloorLevel(this.level, pos, entityPos.y);
        // NaN means no support floor was found. Example: pathing y 64.2 over a floor at 64.0
        // differs by 0.2, under 0.3, so it counts as near ground.
        boolean isNearGround = !Double.isNaN(floorY) && Math.abs(entityPos.y - floorY) < 0.3;
        
        if (hasHeadroom && isNearGround) {
            return true;
        }
        
        return false;
    }
    
    
    private boolean isAtLadderTopNearPlatform() {
        BlockPos pos = getCurrentPathingBlockPos();
        
        boolean hasLadderBelow = VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(pos)) 
            || VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(pos.below()));
        boolean noLadderAbove = !VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(pos.above()));
        
        if (hasLadderBelow && noLadderAbove) {
            Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
            
            for (Direction dir : directions) {
                BlockPos adjacentPos = pos.relative(dir);
                
                if (isPlatformAccessible(adjacentPos) || isPlatformAccessible(adjacentPos.above())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    private boolean hasClimbableBlockNearby() {
        BlockPos pos = getCurrentPathingBlockPos();
        return VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(pos)) 
            || VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(pos.below()));
    }
    
    
    private boolean isPlatformAccessible(BlockPos pos) {
        boolean isSolidBlock = PathSurfaceSupport.hasCenterSupport(this.level, pos);
        boolean hasSpace1 = TrapdoorPathingHelper.isPassableForNavigation(this.level.getBlockState(pos.above()));
        boolean hasSpace2 = TrapdoorPathingHelper.isPassableForNavigation(this.level.getBlockState(pos.above(2)));
        
        return isSolidBlock && hasSpace1 && hasSpace2;
    }
    
    
    private boolean isOnSafeGroundForNavigation() {
        BlockPos currentPos = getCurrentPathingBlockPos();
        BlockPos belowPos = currentPos.below();
        
        // Requires every check below to pass; the first failure returns false.
        if (!this.mob.onGround()) {
            return false;
        }
        
        if (Double.isNaN(PathSurfaceSupport.getNearestSupportFloorLevel(this.level, currentPos, getCurrentPathingPosition().y))) {
            return false;
        }
        
        if (VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(currentPos)) 
            || VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(belowPos))) {
            return false;
        }
        
        // Scans 1 to 3 cells out in each horizontal direction at three heights, so a climbable
        // block anywhere in that cross makes the ground unsafe.
        Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        
        for (Direction dir : directions) {
            for (int i = 1; i <= 3; i++) {
                BlockPos checkPos = currentPos.relative(dir, i);
                
                if (VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(checkPos)) 
                    || VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(checkPos.below()))
                    || VerticalTraversalHelper.isPathfindingClimbable(this.level.getBlockState(checkPos.above()))) {
                    return false;
                }
            }
        }
        
        Vec3 entityPos = getCurrentPathingPosition();
        double expectedY = PathSurfaceSupport.getNearestSupportFloorLevel(this.level, currentPos, entityPos.y);
        if (Double.isNaN(expectedY)) {
            return false;
        }
        
        // Tighter than the 0.3 platform tolerance: y 64.15 over a floor at 64.0 differs by 0.15
        // and fails here.
        if (Math.abs(entityPos.y - expectedY) > 0.1) {
            return false;
        }
        
        return true;
    }
    
    private Vec3 getCurrentPathingPosition() {
        return SableEntityRotationCompat.getLongDistancePathingPosition(this.mob);
    }

    private BlockPos getCurrentPathingBlockPos() {
        // BlockPos.containing floors each coordinate, so pathing y 64.2 maps to block y 64.
        return BlockPos.containing(getCurrentPathingPosition());
    }
}
