package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1496;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;

/**
 * Entity selection information HUD
 * Displays information about selected entities in the screen's top-left corner
 */
@Environment(EnvType.CLIENT)
public class SelectionHUD {
    // HUD rendering parameters
    private static final int MARGIN_LEFT = 5;
    /**
     * Rows start 5 pixels from the top and are 10 pixels apart, e.g. the third line is at y = 25.
     */
    private static final int MARGIN_TOP = 5;
    private static final int LINE_HEIGHT = 10;
    
    
    /**
     * Render selection information HUD
     * 
     * @param guiGraphics Graphics renderer
     */
    public static void render(class_332 guiGraphics) {
        // Only render in freecam mode
        if (!Freecam.isEnabled()) {
            // Nothing is drawn outside freecam, even if entities are still selected.
            return;
        }
        
        // Get selectable entity list
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        // The list itself is returned and used as the lock, so copying under it keeps other users
        // of that lock from changing it mid-copy.
        List<class_1297> selectedEntitiesWithDuplicates = selectionHandler.getSelectedEntities();
        
        // Create safe copy to avoid ConcurrentModificationException
        List<class_1297> safeCopy;
        synchronized (selectedEntitiesWithDuplicates) {
            safeCopy = new ArrayList<>(selectedEntitiesWithDuplicates);
        }
        
        // Use Set to remove duplicate entities to ensure display accuracy
        List<class_1297> selectedEntities = new ArrayList<>(new HashSet<>(safeCopy));
        
        // If no selected entities, don't render
        if (selectedEntities.isEmpty()) {
            // An empty selection draws nothing, not even a zero count.
            return;
        }
        
        // Only show unit information, ignore buildings and other entities
        // If only one entity, show detailed information
        if (selectedEntities.size() == 1) {
            // Checked after duplicates are removed, so the same entity selected twice still counts
            // as one.
            renderSingleEntityInfo(guiGraphics, selectedEntities.get(0));
        } else {
            // Multiple entities display total count
            renderMultipleEntitiesInfo(guiGraphics, selectedEntities);
        }
    }
    
    /**
     * Get the real selected entity: if it's a horse carrying passengers, return its first passenger
     * 
     * @param entity Original entity
     * @return Effective entity
     */
    private static class_1297 getEffectiveEntity(class_1297 entity) {
        // If it's a ridden horse, return the rider
        if (entity instanceof class_1496 && !entity.method_5685().isEmpty()) {
            // Only the first passenger is shown; other riders are not counted.
            return entity.method_5685().get(0);
        }
        return entity;
    }
    
    /**
     * Render single entity information
     * 
     * @param guiGraphics Graphics renderer
     * @param entity Entity
     */
    private static void renderSingleEntityInfo(class_332 guiGraphics, class_1297 entity) {
        class_1297 effectiveEntity = getEffectiveEntity(entity);
        
        // Check if it's a Minecraft vanilla unit, if so, don't display
        if (!(effectiveEntity instanceof BaseCombatEntity)) {
            // A single selection that is not a BaseCombatEntity, even after the horse check, draws
            // nothing.
            return;
        }
        
        // Initialize Y coordinate in top-left corner
        int y = MARGIN_TOP;
        
        // Get entity type translation key
        String entityType = effectiveEntity.method_5864().method_5882(); // Gets the translation key directly
        
        // Create single translation component to ensure proper display
        class_2561 typeText = class_2561.method_43471("hud.hundred_years_war.unit_type")
            .method_27693(": ")
            .method_10852(class_2561.method_43471(entityType));
        
        guiGraphics.method_27535(class_310.method_1551().field_1772, typeText, MARGIN_LEFT, y, 0xFFFFFF);
        // The rows after this one use the same x and move down one LINE_HEIGHT each.
        y += LINE_HEIGHT;
        
        // If it's a living entity, display health
        if (effectiveEntity instanceof class_1309 livingEntity) {
            // HP: x/x
            class_2561 healthText = class_2561.method_43470(String.format("%.1f/%.1f", 
                    livingEntity.method_6032(), livingEntity.method_6063()));
            
            guiGraphics.method_27535(class_310.method_1551().field_1772, healthText, MARGIN_LEFT, y, 0xFFFFFF);
            // Health has one decimal place, e.g. 17.5/20.0.
            y += LINE_HEIGHT; // Move to next line position
            
            // Only display level and kills for combat units, not for puppets
            if (effectiveEntity instanceof BaseCombatEntity combatEntity && !(effectiveEntity instanceof IPuppet)) {
                // Level: x
                class_2561 levelText = class_2561.method_43471("hud.hundred_years_war.level")
                    .method_27693(": ")
                    .method_27693(String.valueOf(combatEntity.getLevel()));
                guiGraphics.method_27535(class_310.method_1551().field_1772, levelText, MARGIN_LEFT, y, 0xFFFFFF);
                y += LINE_HEIGHT;
                
                // Kills: x
                class_2561 killsText = class_2561.method_43471("hud.hundred_years_war.kills")
                    .method_27693(": ")
                    .method_27693(String.valueOf(combatEntity.getKillCount()));
                guiGraphics.method_27535(class_310.method_1551().field_1772, killsText, MARGIN_LEFT, y, 0xFFFFFF);
            }
        }
    }
    
    /**
     * Render multiple entities information
     * 
     * @param guiGraphics Graphics renderer
     * @param entities Entity list
     */
    private static void renderMultipleEntitiesInfo(class_332 guiGraphics, List<class_1297> entities) {
        // Initialize Y coordinate in top-left corner
        int y = MARGIN_TOP;
        
        // Statistics unit count
        Map<String, Integer> entityCounts = new HashMap<>();
        // Counts only combat units after the rider check, so it can be less than the number
        // selected; a rider on a horse counts once.
        int totalEffectiveUnits = 0;
        
        // Only count units, ignore all other entities
        for (class_1297 entity : entities) {
            class_1297 effectiveEntity = getEffectiveEntity(entity);
            
            // Only count BaseCombatEntity instances, ignore everything else
            if (effectiveEntity instanceof BaseCombatEntity) {
                String entityType = effectiveEntity.method_5864().method_5882();
                // The key is the translation key, so units of one type are counted together, e.g.
                // three of one type gives a count of 3.
                entityCounts.merge(entityType, 1, Integer::sum);
                totalEffectiveUnits++;
            }
        }
        
        // Unit count
        class_2561 totalText = class_2561.method_43471("hud.hundred_years_war.selected_units_count")
            .method_27693(": ")
            .method_27693(String.valueOf(totalEffectiveUnits));
        
        guiGraphics.method_27535(class_310.method_1551().field_1772, totalText, MARGIN_LEFT, y, 0xFFFFFF);
        y += LINE_HEIGHT;
        
        // Display distribution of each unit type
        for (Map.Entry<String, Integer> entry : entityCounts.entrySet()) {
            // Type lines follow HashMap order, so they may change position from frame to frame.
            class_2561 unitText = class_2561.method_43471(entry.getKey())
                .method_27693(": ")
                .method_27693(String.valueOf(entry.getValue()));
            
            guiGraphics.method_27535(class_310.method_1551().field_1772, unitText, MARGIN_LEFT, y, 0xFFFFFF);
            y += LINE_HEIGHT; // Move to next line
        }
    }
}
