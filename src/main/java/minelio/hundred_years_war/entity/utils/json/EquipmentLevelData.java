/*
 * Groups, per equipment slot of one level, a list of EquipmentOption candidates; a slot that is
 * never set stays null.
 */
package minelio.hundred_years_war.entity.utils.json;

import java.util.List;

public class EquipmentLevelData {
    private List<EquipmentOption> main_hand;
    private List<EquipmentOption> off_hand;
    private List<EquipmentOption> head;
    private List<EquipmentOption> chest;
    private List<EquipmentOption> legs;
    private List<EquipmentOption> feet;
    /**
     * Besides the armor slots, separate lists exist for horse armor and for lance, main, ranged
     * and melee weapons, apart from main_hand and off_hand.
     */
    private List<EquipmentOption> horse_armor;
    private List<EquipmentOption> lance_weapon;
    private List<EquipmentOption> main_weapon;
    private List<EquipmentOption> ranged_weapon;
    private List<EquipmentOption> melee_weapon;
    
    /**
     * Getters return the stored list itself, so a caller that modifies it changes this object;
     * check for null before iterating an unset slot.
     */
    public List<EquipmentOption> getMainHand() { return main_hand; }
    public List<EquipmentOption> getOffHand() { return off_hand; }
    public List<EquipmentOption> getHead() { return head; }
    public List<EquipmentOption> getChest() { return chest; }
    public List<EquipmentOption> getLegs() { return legs; }
    public List<EquipmentOption> getFeet() { return feet; }
    public List<EquipmentOption> getHorseArmor() { return horse_armor; }
    public List<EquipmentOption> getLanceWeapon() { return lance_weapon; }
    public List<EquipmentOption> getMainWeapon() { return main_weapon; }
    public List<EquipmentOption> getRangedWeapon() { return ranged_weapon; }
    public List<EquipmentOption> getMeleeWeapon() { return melee_weapon; }
}
