package minelio.hundred_years_war.entity.utils;

import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * Shared contract for combat units; asLivingEntity gives the entity itself so default methods
 * elsewhere can reach living-entity behaviour.
 */
public interface BaseCombatSupport {
    void setEquipment(int level);
    int getEquipmentLevel();
    void setEquipmentLevel(int level);
    void method_6732(UUID uuid);
    UUID method_6139();
    void setHomePosition(class_2338 pos);
    class_2338 getHomePosition();
    class_1792 getScrollType();
    void method_5652(class_2487 nbt);
    void method_5749(class_2487 nbt);
    class_1309 asLivingEntity();
}
