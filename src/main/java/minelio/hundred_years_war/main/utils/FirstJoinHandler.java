/*
 * Keeps the set of player UUIDs that have already been given the conqueror's manual and mirrors it
 * to a compressed NBT file, first_join_players.dat, in the world root. loadFirstJoinData clears
 * the set and refills it from that file; until it runs, the set holds nothing from earlier
 * sessions, so every joining player looks new. handlePlayerFirstJoin gives the manual only when
 * the UUID is newly added, then rewrites the whole file. Each UUID is stored as four consecutive
 * ints in one int array, highest 32 bits first.
 */
package minelio.hundred_years_war.main.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * 首次入服处理器
 * 负责处理玩家首次入服时的征服者手册给予和数据持久化管理
 */
public class FirstJoinHandler {

    private static final Logger LOGGER = HywLogger.LOGGER;

    // 开服期间在内存里的缓存
    private static final Set<UUID> firstJoinPlayers = new HashSet<>();

    /**
     * 处理玩家加入服务器事件
     * @param player 加入的玩家
     */
    public static void handlePlayerFirstJoin(ServerPlayer player) {
        // 未启用首次入服手册时直接返回
        if (!ServerModConfig.INSTANCE.isEnableFirstJoinManual()) {
            // Nothing is recorded while the option is off, so a player who joined then still
            // receives the manual on a later join once it is turned on.
            return;
        }

        UUID playerUUID = player.getUUID();

        // 检查是否首次加入
        if (firstJoinPlayers.add(playerUUID)) {
            // 给予征服者手册
            ItemStack conquerorManual = new ItemStack(HywItemRegistry.CONQUERORS_MANUAL.get());
            // Inventory.add returns false when the stack could not be stored; the same stack is
            // then dropped at the player's feet.
            if (!player.getInventory().add(conquerorManual)) {
                // 背包满时掉落在脚下
                player.drop(conquerorManual, false);
            }

            // 保存首次加入记录到文件
            saveFirstJoinData(player.server.getWorldPath(LevelResource.ROOT));
        }
    }

    /**
     * 从存档加载首次加入的玩家名单
     * @param worldPath 世界存档路径
     */
    public static void loadFirstJoinData(Path worldPath) {
        try {
            // 清空当前数据
            clearFirstJoinData();

            // 读取存档文件
            File file = worldPath.resolve("first_join_players.dat").toFile();
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    CompoundTag tag = NbtIo.readCompressed(fis, NbtAccounter.unlimitedHeap());
                    if (tag.contains("players")) {
                        int[] uuidArray = tag.getIntArray("players");
                        // 将int数组转换回UUID集合，每4个int组成一个UUID
                        for (int i = 0; i < uuidArray.length; i += 4) {
                            // A trailing group of fewer than four ints is skipped, so a 10-int
                            // array yields two UUIDs and ignores its last two ints.
                            if (i + 3 < uuidArray.length) {
                                // The low int is masked to 32 unsigned bits because widening a
                                // negative int sets every upper bit; -1 would otherwise become
                                // 0xFFFFFFFFFFFFFFFF and overwrite the high half.
                                long mostSigBits = ((long) uuidArray[i] << 32) | (uuidArray[i + 1] & 0xFFFFFFFFL);
                                long leastSigBits = ((long) uuidArray[i + 2] << 32) | (uuidArray[i + 3] & 0xFFFFFFFFL);
                                UUID uuid = new UUID(mostSigBits, leastSigBits);
                                firstJoinPlayers.add(uuid);
                            }
                        }
                    }
                }
                LOGGER.info("Loaded {} first-join player records", firstJoinPlayers.size());
            }
        } catch (IOException e) {
            // The set was cleared before reading, so a read failure leaves it empty and players
            // already recorded would get the manual again on their next join.
            LOGGER.error("Failed to load first-join player data: {}", e.getMessage(), e);
        }
    }

    /**
     * 保存首次加入的玩家名单到存档
     * @param worldPath 世界存档路径
     */
    public static void saveFirstJoinData(Path worldPath) {
        try {
            File file = worldPath.resolve("first_join_players.dat").toFile();
            CompoundTag tag = new CompoundTag();

            // 将UUID集合转换为int数组，每个UUID占用4个int
            int[] uuidArray = new int[firstJoinPlayers.size() * 4];
            int index = 0;
            for (UUID uuid : firstJoinPlayers) {
                long mostSigBits = uuid.getMostSignificantBits();
                long leastSigBits = uuid.getLeastSignificantBits();
                // The arithmetic shift and int cast keep bits 63 to 32, and the plain cast on the
                // next line keeps bits 31 to 0, the inverse of the masking in loadFirstJoinData.
                uuidArray[index++] = (int) (mostSigBits >> 32);
                uuidArray[index++] = (int) mostSigBits;
                uuidArray[index++] = (int) (leastSigBits >> 32);
                uuidArray[index++] = (int) leastSigBits;
            }
            tag.putIntArray("players", uuidArray);

            // FileOutputStream replaces any existing contents, so each save writes the full set
            // rather than appending.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                NbtIo.writeCompressed(tag, fos);
            }
            LOGGER.info("Saved {} first-join player records", firstJoinPlayers.size());
        } catch (IOException e) {
            LOGGER.error("Failed to save first-join player data: {}", e.getMessage(), e);
        }
    }

    /**
     * 清空首次加入记录
     */
    public static void clearFirstJoinData() {
        firstJoinPlayers.clear();
    }

    /**
     * 获取首次加入的玩家数量
     * @return 首次加入的玩家数量
     */
    public static int getFirstJoinPlayerCount() {
        return firstJoinPlayers.size();
    }
}
