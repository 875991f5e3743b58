/*
 * Gives each player one CONQUERORS_MANUAL stack the first time their UUID is seen, and persists
 * the set of seen UUIDs in first_join_players.dat under a world path. loadFirstJoinData clears and
 * refills the set, handlePlayerFirstJoin adds to it, and saveFirstJoinData writes it back, so the
 * file holds only what the set contained at the last save. UUIDs are stored as a flat int array,
 * four ints per UUID.
 */
package minelio.hundred_years_war.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_3222;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.registry.HywItemRegistry;

/**
 * 首次加入世界手册分发处理器
 * 记录所有玩家以防止重复发放
 */
public class FirstJoinHandler {
    
    // 记录所有加入过世界的玩家UUID
    private static final Set<UUID> firstJoinPlayers = new HashSet<>();
    
    /**
     * 处理玩家加入世界事件
     * @param player 加入世界的玩家
     */
    public static void handlePlayerFirstJoin(class_3222 player) {
        // 检查配置是否启用了首次加入手册功能
        if (!ServerModConfig.INSTANCE.isEnableFirstJoinManual()) {
            // While the option is off, joining players are not recorded, so they can still receive
            // the manual on a later join once it is turned on.
            return;
        }
        
        UUID playerUUID = player.method_5667();
        
        // 如果是首次加入，记录并发放手册
        if (firstJoinPlayers.add(playerUUID)) {
            // 创建征服者手册物品栈
            class_1799 manual = new class_1799(HywItemRegistry.CONQUERORS_MANUAL);
            
            // 尝试将手册添加到玩家物品栏
            if (!player.method_31548().method_7394(manual)) {
                // 如果物品栏满了，在玩家位置掉落物品
                player.method_7328(manual, false);
            }
        }
    }
    
    /**
     * 加载首次加入玩家数据
     * @param worldPath 世界路径
     */
    public static void loadFirstJoinData(Path worldPath) {
        // The set is cleared before reading, so a missing file leaves it empty and entries from a
        // previously loaded world never carry over; on an IOException the error is logged and the
        // set keeps whatever was added.
        try {
            // 清空当前数据
            clearFirstJoinData();
            
            // 数据文件路径
            File file = worldPath.resolve("first_join_players.dat").toFile();
            
            // 如果文件存在，从中读取数据
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    class_2487 tag = class_2507.method_10629(fis);
                    
                    if (tag.method_10545("players")) {
                        int[] uuidArray = tag.method_10561("players");
                        
                        // 每4个int组成一个UUID (128位)
                        for (int i = 0; i < uuidArray.length; i += 4) {
                            // A trailing group of fewer than four ints is skipped; for example, a
                            // length-6 array yields one UUID from ints 0 to 3 and ignores ints 4
                            // and 5.
                            if (i + 3 < uuidArray.length) {
                                // 将int数组转换为UUID
                                long mostSig = ((long) uuidArray[i] << 32) | ((long) uuidArray[i + 1] & 0xFFFFFFFFL);
                                // Each low int is masked with 0xFFFFFFFFL so its sign is not
                                // extended: for high int 1 and low int -1 the half is
                                // 0x00000001FFFFFFFF, whereas without the mask the cast -1 fills
                                // all 64 bits and the OR gives -1.
                                long leastSig = ((long) uuidArray[i + 2] << 32) | ((long) uuidArray[i + 3] & 0xFFFFFFFFL);
                                UUID uuid = new UUID(mostSig, leastSig);
                                firstJoinPlayers.add(uuid);
                            }
                        }
                    }
                }
                System.out.println("已加载 " + firstJoinPlayers.size() + " 个首次加入玩家记录");
            }
        } catch (IOException e) {
            System.err.println("加载首次加入玩家数据时出错: " + e.getMessage());
        }
    }
    
    /**
     * 保存首次加入玩家数据
     * @param worldPath 世界路径
     */
    public static void saveFirstJoinData(Path worldPath) {
        try {
            // 数据文件路径
            File file = worldPath.resolve("first_join_players.dat").toFile();
            
            class_2487 tag = new class_2487();
            
            // 将UUID集合转换为int数组
            int[] uuidArray = new int[firstJoinPlayers.size() * 4];
            int index = 0;
            for (UUID uuid : firstJoinPlayers) {
                long mostSig = uuid.getMostSignificantBits();
                long leastSig = uuid.getLeastSignificantBits();
                
                // Inverse of the load packing: shifting right by 32 then casting keeps the high
                // half and the plain cast keeps the low half, so each UUID's four ints stay
                // adjacent in high-to-low order.
                uuidArray[index++] = (int)(mostSig >> 32);
                uuidArray[index++] = (int)mostSig;
                uuidArray[index++] = (int)(leastSig >> 32);
                uuidArray[index++] = (int)leastSig;
            }
            
            tag.method_10539("players", uuidArray);
            
            // 写入文件
            try (FileOutputStream fos = new FileOutputStream(file)) {
                class_2507.method_10634(tag, fos);
            }
            System.out.println("已保存 " + firstJoinPlayers.size() + " 个首次加入玩家记录");
        } catch (IOException e) {
            System.err.println("保存首次加入玩家数据时出错: " + e.getMessage());
        }
    }
    
    /**
     * 清空所有首次加入玩家数据
     */
    public static void clearFirstJoinData() {
        firstJoinPlayers.clear();
    }
    
    /**
     * 获取首次加入玩家数量
     * @return 首次加入玩家数量
     */
    public static int getFirstJoinPlayerCount() {
        return firstJoinPlayers.size();
    }
}
