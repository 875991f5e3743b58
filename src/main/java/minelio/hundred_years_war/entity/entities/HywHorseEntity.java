package minelio.hundred_years_war.entity.entities;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1341;
import net.minecraft.class_1353;
import net.minecraft.class_1361;
import net.minecraft.class_1374;
import net.minecraft.class_1376;
import net.minecraft.class_1496;
import net.minecraft.class_1498;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1924;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4059;
import net.minecraft.class_5132;
import net.minecraft.class_5148;
import net.minecraft.class_5149;
import net.minecraft.class_5819;
import net.minecraft.class_7688;
import net.minecraft.class_7923;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.entity.utils.json.EnchantmentData;
import minelio.hundred_years_war.entity.utils.json.EquipmentData;
import minelio.hundred_years_war.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.item.BaseScrollItem;
import minelio.hundred_years_war.registry.HywItemRegistry;
import minelio.hundred_years_war.utils.ServerRelationHelper;

/**
 * Horse ridden or owned by the mod's soldiers; NPC horses refuse players as passengers, and recall
 * turns the horse back into a scroll item carrying its saved data.
 */
public class HywHorseEntity extends class_1498 implements BaseCombatSupport {
    private UUID ownerUUID;
    private BaseCombatEntity riderEntity;
    private int equipmentLevel = 1;
    private class_2338 homePosition;
    /**
     * Both flags are registered as tracked data so clients see them; they default to false in
     * method_5693.
     */
    private static final class_2940<Boolean> IS_NPC_HORSE = class_2945.method_12791(HywHorseEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAS_RANDOMIZED_APPEARANCE = class_2945.method_12791(HywHorseEntity.class, class_2943.field_13323);
    /**
     * Set on the server at construction and cleared after the first server tick that puts a saddle
     * in slot 0; it is saved so a horse unloaded before that tick still gets its saddle.
     */
    private boolean deferredSaddleEquip = false;
    /**
     * Static, so one loaded file is shared by every horse; each setEquipment call reloads it and
     * replaces the shared value.
     */
    private static EquipmentData equipmentData;
    
    private final Random random = new Random();
    
    private void setDeferredSaddleEquip(boolean defer) {
        this.deferredSaddleEquip = defer;
    }
    
    public HywHorseEntity(class_1299<? extends class_1498> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0F);

        this.method_5971();
        this.method_6766(true);
        this.method_6749(this.method_6755());
        
        // The saddle is not placed here but on the first server tick, through the deferred flag.
        if (!world.field_9236) {
            this.setDeferredSaddleEquip(true);
        }

        // Runs only on the server and only once per horse, because the flag is saved and restored.
        this.randomizeIfNeeded();
    }
    
    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(IS_NPC_HORSE, false);
        this.field_6011.method_12784(HAS_RANDOMIZED_APPEARANCE, false);
    }
    
    public static class_5132.class_5133 createHorseAttributes() {
        return class_1498.method_26899();
    }
    
    /**
     * Equips the saddle on the server tick after construction; slot 0 of the horse inventory holds
     * the saddle.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        if (!this.method_37908().field_9236 && this.deferredSaddleEquip) {
            this.field_6962.method_5447(0, new class_1799(class_1802.field_8175));
            this.method_6731();
            this.deferredSaddleEquip = false;
        }
    }
    
    public void setRiderEntity(BaseCombatEntity rider) {
        this.riderEntity = rider;
    }
    
    public BaseCombatEntity getRiderEntity() {
        return this.riderEntity;
    }

    /**
     * A sneaking player who controls the horse and hits it while holding horse armor swaps that
     * armor into slot 1 instead of dealing damage. Equipment change must be allowed in the server
     * config.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (this.method_37908().field_9236) {
            return super.method_5643(source, amount);
        }
        if (source.method_5529() instanceof class_1657 player) {
            if (player.method_5715() && ServerRelationHelper.hasControlOver(player, this) && ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
                class_1799 playerItem = player.method_5998(class_1268.field_5808);
                if (isHorseArmor(playerItem)) {
                    // Read the old armor before overwriting slot 1, so it can be handed back to
                    // the player.
                    class_1799 currentArmor = this.field_6962 != null ? this.field_6962.method_5438(1) : class_1799.field_8037;
                    if (this.field_6962 != null) {
                        this.field_6962.method_5447(1, playerItem.method_7972());
                        this.method_6731();
                        
                        // The hand is cleared first so that, with no old armor, the player keeps
                        // nothing; otherwise the old armor takes the hand's place.
                        player.method_6122(class_1268.field_5808, class_1799.field_8037);
                        
                        if (!currentArmor.method_7960()) {
                            player.method_6122(class_1268.field_5808, currentArmor);
                        }
                    }
                    // Returning false means the hit did no damage, even when the inventory was
                    // missing and nothing was swapped.
                    return false;
                }
            }
        }
        
        return super.method_5643(source, amount);
    }

    /**
     * On the server, clicks on an NPC horse go to its soldier rider or are passed. A sneaking
     * click recalls the horse into a scroll; creative players may always do so, others need the
     * config option and control over the horse.
     */
    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        if (!this.method_37908().field_9236) {
            if(this.isNpcHorse() && this.method_31483() instanceof BaseCombatEntity rider){
                return rider.method_5992(player, hand);
            }else if(this.isNpcHorse()){
                return class_1269.field_5811;
            }
            if (player.method_5715()){
                if (this.getScrollType() != null) {
                    boolean canRecall = false;
                    if (player.method_7337()) {
                        canRecall = true;
                    } else {
                        canRecall = ServerModConfig.INSTANCE.isAllowSoldierRecall() && 
                                    ServerRelationHelper.hasControlOver(player, this);
                    }
                    if (canRecall) {
                        class_1799 stack = new class_1799(this.getScrollType());
                        class_2487 entityData = new class_2487();
                        // The full save data goes into the scroll, so a horse made from it later
                        // gets its owner, level, home and flags back.
                        this.method_5647(entityData);
                        ((BaseScrollItem)stack.method_7909()).saveEntityDataToItem(stack, entityData);
                        // If the inventory is full, the scroll is dropped at the player instead.
                        if (!player.method_31548().method_7394(stack)) {
                            player.method_7328(stack, false);
                        }
                        spawnParticles(this.method_37908(), this.method_23317(), this.method_23318(), this.method_23321());
                        this.method_31472();
                    }
                }
                // A sneaking click counts as handled even when no recall happened, so the vanilla
                // mount or inventory action does not run.
                return class_1269.field_5812;
            }
        }
        return super.method_5992(player, hand);
    }
    
    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        if (this.ownerUUID != null) {
            compound.method_25927("OwnerUUID", this.ownerUUID);
        }
        compound.method_10556("DeferredSaddleEquip", this.deferredSaddleEquip);
        compound.method_10556("IsNpcHorse", this.isNpcHorse());
        compound.method_10556("HasRandomizedAppearance", this.hasRandomizedAppearance());
        compound.method_10569("EquipmentLevel", this.equipmentLevel);
        if (this.homePosition != null) {
            // The position is saved packed into a long and unpacked again by
            // class_2338.method_10092 on load.
            compound.method_10544("HomePosition", this.homePosition.method_10063());
        }
    }
    
    /**
     * Each key is read only when present, so older saves keep the field defaults, such as
     * equipment level 1.
     */
    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        if (compound.method_25928("OwnerUUID")) {
            this.ownerUUID = compound.method_25926("OwnerUUID");
        }
        if (compound.method_10545("DeferredSaddleEquip")) {
            this.deferredSaddleEquip = compound.method_10577("DeferredSaddleEquip");
        }
        if (compound.method_10545("IsNpcHorse")) {
            this.setNpcHorse(compound.method_10577("IsNpcHorse"));
        }
        if (compound.method_10545("HasRandomizedAppearance")) {
            this.setHasRandomizedAppearance(compound.method_10577("HasRandomizedAppearance"));
        }
        if (compound.method_10545("EquipmentLevel")) {
            this.equipmentLevel = compound.method_10550("EquipmentLevel");
        }
        if (compound.method_10545("HomePosition")) {
            this.homePosition = class_2338.method_10092(compound.method_10537("HomePosition"));
        }
    }

    public boolean isNpcHorse() {
        return this.field_6011.method_12789(IS_NPC_HORSE);
    }

    public void setNpcHorse(boolean isNpcHorse) {
        this.field_6011.method_12778(IS_NPC_HORSE, isNpcHorse);
    }

    @Override
    public boolean method_5810() {
        return true;
    }

    /**
     * An NPC horse accepts only BaseCombatEntity passengers and never players.
     */
    @Override
    protected boolean method_5860(class_1297 entity) {
        if (isNpcHorse()) {
            if (entity instanceof class_1657) {
                return false;
            }
            return entity instanceof BaseCombatEntity;
        }
        return super.method_5860(entity);
    }
    
    @Override
    public boolean method_5873(class_1297 entity, boolean force) {
        // Blocks other entities from mounting while a player is on an NPC horse.
        if (isNpcHorse() && this.method_31483() instanceof class_1657) {
            return false;
        }
        return super.method_5873(entity, force);
    }
    
    @Override
    protected void method_5627(class_1297 passenger) {
        if (isNpcHorse() && passenger instanceof class_1657) {
            return;
        }
        // This check is covered by the one above it, so it never returns on its own.
        if (isNpcHorse() && !this.method_5685().isEmpty() && passenger instanceof class_1657) {
            return;
        }
        super.method_5627(passenger);
    }

    /**
     * Level numbers are looked up as string keys in the JSON levels map, so level 2 reads key "2".
     * If the key is missing or the data failed to load, the default equipment is used and the
     * stored level is left unchanged.
     */
    @Override
    public void setEquipment(int level) {
        loadEquipmentData();

        if (equipmentData != null) {
            EquipmentLevelData levelData = equipmentData.getLevels().get(String.valueOf(level));
            if (levelData == null) {
                setDefaultEquipment();
                return;
            }
            setEquipmentFromLevelData(levelData);
            setEquipmentLevel(level);
        } else {
            setDefaultEquipment();
        }
    }

    @Override
    public int getEquipmentLevel() {
        return this.equipmentLevel;
    }

    @Override
    public void setEquipmentLevel(int equipmentLevel) {
        this.equipmentLevel = equipmentLevel;
    }

    @Override
    public void method_6732(UUID uuid) {
        this.ownerUUID = uuid;
    }

    @Override
    public UUID method_6139() {
        return this.ownerUUID;
    }
    
    @Override
    public void setHomePosition(class_2338 homePosition) {
        this.homePosition = homePosition;
    }
    
    @Override
    public class_2338 getHomePosition() {
        return this.homePosition;
    }

    /**
     * Levels 1 to 4 map to the four horse scrolls; any other level gives null, and then a sneaking
     * click cannot recall the horse.
     */
    @Override
    public class_1792 getScrollType() {
        class_1792 scrollType;
        switch (getEquipmentLevel()) {
            case 1:
                scrollType = HywItemRegistry.SCROLL_HORSE;
                break;
            case 2:
                scrollType = HywItemRegistry.SCROLL_HORSE_1;
                break;
            case 3:
                scrollType = HywItemRegistry.SCROLL_HORSE_2;
                break;
            case 4:
                scrollType = HywItemRegistry.SCROLL_HORSE_3;
                break;
            default:
                scrollType = null;
                break;
        }
        return scrollType;
    }
    
    @Override
    public class_1309 asLivingEntity() { return this; }
    
    /**
     * Builds "hundred_years_war:hyw/npc/<entity path>/<config file>", which loadEquipmentData
     * turns into a classpath resource under /assets.
     */
    protected String getEquipmentJsonPath() {
        class_2960 entityId = class_7923.field_41177.method_10221(this.method_5864());
        if (entityId == null) return null;

        String entityName = entityId.method_12832();

        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();

        return "hundred_years_war:hyw/npc/" + entityName + "/" + equipmentFile;
    }
    
    protected void loadEquipmentData() {
        String configResourcePath = getEquipmentJsonPath();
        if (configResourcePath == null) return;

        // A path holding any further ':' gives more than two parts, and the load is skipped.
        String[] parts = configResourcePath.split(":");
        if (parts.length != 2) return;

        String namespace = parts[0];
        String path = parts[1];

        String fullPath = "/assets/" + namespace + "/" + path;
        InputStream is = this.getClass().getResourceAsStream(fullPath);

        // A missing resource leaves the last loaded shared data in place.
        if (is == null) {
            return;
        }

        try (InputStream inputStream = is;
             Reader reader = new InputStreamReader(inputStream)) {
            Gson gson = new Gson();
            equipmentData = gson.fromJson(reader, EquipmentData.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Weighted pick where the weights need not sum to 1. For example, weights 2 and 1 give a total
     * of 3, and a roll of 2.4 picks the second option. Returns null when the list is empty, and
     * also when every weight is zero and the roll lands above the total.
     */
    protected EquipmentOption selectRandomItem(List<EquipmentOption> options) {
        if (options == null || options.isEmpty()) return null;

        double totalProbability = 0;
        for (EquipmentOption option : options) {
            totalProbability += option.getProbability();
        }

        double randomValue = random.nextDouble() * totalProbability;
        double cumulativeProbability = 0;

        for (EquipmentOption option : options) {
            cumulativeProbability += option.getProbability();
            if (randomValue <= cumulativeProbability) {
                return option;
            }
        }

        return null;
    }

    protected class_1799 createItemStack(EquipmentOption option) {
        if (option == null || option.getItem() == null) return class_1799.field_8037;

        class_2960 itemId = new class_2960(option.getItem());
        class_1792 item = class_7923.field_41178.method_10223(itemId);

        // An unknown id resolves to the default item, which is matched here and turned into an
        // empty stack instead of an air item.
        if (item == class_1802.field_8162) {
            System.err.println("missing\uff1a" + option.getItem());
            return class_1799.field_8037;
        }

        class_1799 itemStack = new class_1799(item);

        if (option.getEnchantments() != null) {
            for (EnchantmentData enchantmentData : option.getEnchantments()) {
                class_2960 enchantmentId = new class_2960(enchantmentData.getEnchantment());
                class_1887 enchantment = class_7923.field_41176.method_10223(enchantmentId);

                if (enchantment != null) {
                    itemStack.method_7978(enchantment, enchantmentData.getLevel());
                } else {
                    System.err.println("missing\uff1a" + enchantmentData.getEnchantment());
                }
            }
        }

        return itemStack;
    }

    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        if (levelData.getHorseArmor() != null && !levelData.getHorseArmor().isEmpty()) {
            EquipmentOption horseArmorOption = selectRandomItem(levelData.getHorseArmor());
            class_1799 horseArmor = createItemStack(horseArmorOption);
            // Slot 1 keeps its current armor when the chosen option gives nothing.
            if (!horseArmor.method_7960() && this.field_6962 != null) {
                this.field_6962.method_5447(1, horseArmor);
                this.method_6731();
            }
        }
    }

    protected void setDefaultEquipment() {
    }
    
    private boolean isHorseArmor(class_1799 itemStack) {
        if (itemStack.method_7960()) {
            return false;
        }
        
        class_1792 item = itemStack.method_7909();
        return item instanceof class_4059;
    }
    
    private void spawnParticles(class_1937 world, double x, double y, double z) {
        int particleCount = 40;
        // Particles are sent only from a server world; the offsets spread them about a point half
        // a block above the horse.
        if (!(world instanceof class_3218 serverLevel)) return;
        for(int i = 0; i < particleCount; i++) {
            double offsetX = (world.field_9229.method_43058() - 0.5) * 1.0;
            double offsetY = world.field_9229.method_43058() * 0.5 + 0.5;
            double offsetZ = (world.field_9229.method_43058() - 0.5) * 1.0;
            serverLevel.method_14199(class_2398.field_11204, x, y + 0.5, z, 1, offsetX, offsetY, offsetZ, 0.0);
        }
    }

    /**
     * Inventory drops on death happen only when the server config allows equipment to drop.
     */
    @Override
    protected void method_16078() {
        if (ServerModConfig.INSTANCE.isAllowEquipmentDrop()) {
            super.method_16078();
        }
    }
    
    public void randomizeIfNeeded() {
        if (!this.method_37908().field_9236 && !this.hasRandomizedAppearance()) {
            class_5819 randomSource = this.method_37908().method_8409();

            class_5149[] variants = class_5149.values();
            class_5149 variant = variants[randomSource.method_43048(variants.length)];

            class_5148[] markingsArray = class_5148.values();
            class_5148 markings = markingsArray[randomSource.method_43048(markingsArray.length)];

            // The variant is set first so it still applies if the reflective call fails. The
            // reflection looks up a method by name on class_1498; if it is not found, only the
            // variant changes and the markings keep their default.
            this.method_47873(variant);
            try {
                Method setVariantAndMarkingsMethod = 
                    class_1498.class.getDeclaredMethod("setVariantAndMarkings", class_5149.class, class_5148.class);
                setVariantAndMarkingsMethod.setAccessible(true);
                setVariantAndMarkingsMethod.invoke(this, variant, markings);
            } catch (Exception e) {
                this.method_47873(variant);
            }

            // Calls method_6001 with the value of method_6051 after setting the appearance.
            this.method_6001(this.method_6051());

            this.setHasRandomizedAppearance(true);
        }
    }

    public boolean hasRandomizedAppearance() {
        return this.field_6011.method_12789(HAS_RANDOMIZED_APPEARANCE);
    }

    public void setHasRandomizedAppearance(boolean hasRandomized) {
        this.field_6011.method_12778(HAS_RANDOMIZED_APPEARANCE, hasRandomized);
    }

    /**
     * Replaces the goal list without adding a breeding-temptation goal or a bucking goal for
     * players; the last goal is added only when method_45349 is true.
     */
    protected void method_5959() {
        this.field_6201.method_6277(1, new class_1374((class_1314)(Object)this, 1.2d));
        this.field_6201.method_6277(2, new class_1341(this, 1.0, class_1496.class));
        this.field_6201.method_6277(4, new class_1353(this, 1.0D));
        this.field_6201.method_6277(7, new class_1361((class_1308) this, class_1657.class, 6.0F));
        this.field_6201.method_6277(8, new class_1376((class_1308) this));
        if (this.method_45349()) {
            this.field_6201.method_6277(9, new class_7688(this));
        }

        this.method_6764();
    }

    public Object method_47827() {
        return super.method_27077();
    }
    public class_1924 method_48926() {
        return super.method_37908();
    }
    
}
