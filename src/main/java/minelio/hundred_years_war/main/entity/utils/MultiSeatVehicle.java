/*
 * Describes a vehicle entity with typed seats, where each Seat pairs a role, a position, a pose
 * and at most one recorded occupant. Implementations supply the seat list, the capacity, seat
 * assignment and release. The default methods build on these: canEntityMount combines
 * getPassengerCount, getMaxPassengers and assignSeat. getPreferredSeatTypes and
 * shouldDisablePassengerAi decide seat order and AI suppression from the entity's type and the
 * seat's role.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 多座位载具实体接口
 */
public interface MultiSeatVehicle {
    
    /**
     * 座位类型
     */
    enum SeatType {
        PLAYER,
        RANGED,
        ENGINEER,
        INTERNAL
    }
    
    /**
     * 乘客姿势类型
     */
    enum SeatPose {
        STANDING,  // 站立
        SITTING    // 坐下
    }
    
    /**
     * 座位信息类
     */
    class Seat {
        private final SeatType type;
        private final Vec3 position;
        private final boolean allowMultiple;
        private final SeatPose pose;
        /**
         * The only mutable field, and it holds a single entity reference, so a seat that allows
         * several riders still records just the last entity passed to setOccupant.
         */
        private Entity occupant;
        
        public Seat(SeatType type, Vec3 position, boolean allowMultiple, SeatPose pose) {
            this.type = type;
            this.position = position;
            this.allowMultiple = allowMultiple;
            this.pose = pose;
        }
        
        /**
         * Seats built without a pose default to SITTING.
         */
        public Seat(SeatType type, Vec3 position, boolean allowMultiple) {
            this(type, position, allowMultiple, SeatPose.SITTING);
        }
        
        public SeatType getType() {
            return type;
        }
        
        public Vec3 getPosition() {
            return position;
        }
        
        public boolean isAllowMultiple() {
            return allowMultiple;
        }
        
        public SeatPose getPose() {
            return pose;
        }
        
        public Entity getOccupant() {
            return occupant;
        }
        
        public void setOccupant(Entity entity) {
            this.occupant = entity;
        }
        
        public boolean isOccupied() {
            return occupant != null;
        }
        
        /**
         * A shared seat accepts any entity whatever its occupant; an exclusive seat accepts only
         * while occupant is null.
         */
        public boolean canAccept(Entity entity) {
            if (allowMultiple) {
                return true;
            }
            return !isOccupied();
        }
    }
    
    /**
     * 获取所有可用座位列表
     */
    List<Seat> getAllSeats();
    
    /**
     * 获取实体数量上限
     */
    int getMaxPassengers();
    
    /**
     * 分配座位给实体
     */
    Optional<Seat> assignSeat(Entity passenger);
    
    /**
     * 释放座位
     */
    void releaseSeat(Entity passenger);
    
    /**
     * 获取实体的座位
     */
    Optional<Seat> getSeatForEntity(Entity entity);
    
    /**
     * 检查实体是否可以搭乘
     */
    default boolean canEntityMount(Entity entity) {
        // The capacity check comes first, so a full vehicle refuses without calling assignSeat;
        // otherwise the answer is whether assignSeat returns a seat for this entity.
        if (getPassengerCount() >= getMaxPassengers()) {
            return false;
        }
        return assignSeat(entity).isPresent();
    }
    
    /**
     * 获取当前搭乘数量
     */
    int getPassengerCount();
    
    /**
     * 获取优先座位类型
     */
    default SeatType[] getPreferredSeatTypes(Entity entity) {
        // Checks run in order, so an entity that is both a SiegeEngineer and a Player gets the
        // engineer list. A RangedAttackMob that is neither gets RANGED then INTERNAL, and anything
        // else gets only INTERNAL.
        if (entity instanceof SiegeEngineer) {
            return new SeatType[]{SeatType.ENGINEER, SeatType.PLAYER, SeatType.RANGED, SeatType.INTERNAL};
        } else if (entity instanceof Player) {
            return new SeatType[]{SeatType.PLAYER, SeatType.INTERNAL};
        } else if (entity instanceof LivingEntity livingEntity && isRangedUnit(livingEntity)) {
            return new SeatType[]{SeatType.RANGED, SeatType.INTERNAL};
        }
        return new SeatType[]{SeatType.INTERNAL};
    }
    
    /**
     * 检查是否需要禁用实体AI
     */
    default boolean shouldDisablePassengerAi(Entity entity, Seat seat) {
        // Only INTERNAL seats report that the passenger's AI should be disabled.
        return seat.getType() == SeatType.INTERNAL;
    }
    
    /**
     * 检查是否是远程单位
     */
    default boolean isRangedUnit(LivingEntity entity) {
        return entity instanceof RangedAttackMob;
    }
}
