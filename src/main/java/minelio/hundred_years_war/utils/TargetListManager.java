/*
 * Keeps a static list of entity id strings read from config/hundredyearswar/target_list.json5 and
 * answers whether a living entity's type id is in it. loadTargetList makes the directory, writes a
 * default file if none exists, then reads the whole file, strips "//" comments and parses a JSON
 * string array with Gson. isInTargetList turns the entity's type into an id string and checks it
 * against the shared list. add and remove change only the in-memory list, and getTargetList hands
 * out a copy.
 */
package minelio.hundred_years_war.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_7923;

/**
 * 目标列表管理器
 * 管理生物是否在target_list.json5中
 */
public class TargetListManager {
    /**
     * Starts empty, so isInTargetList returns false for everything until loadTargetList has run;
     * each load replaces the list rather than merging into it.
     */
    private static List<String> targetList = new ArrayList<>();

    /**
     * 加载 target_list.json5 文件（支持JSON5格式，包含注释）
     */
    public static void loadTargetList() {
        // 确保配置目录存在
        File configDir = new File("config/hundredyearswar");
        if (!configDir.exists()) {
            configDir.mkdirs();
            System.out.println("创建目录: config/hundredyearswar");
        }

        File targetListFile = new File("config/hundredyearswar/target_list.json5");

        if (!targetListFile.exists()) {
            System.out.println("target_list.json5不存在，创建默认目标列表");
            // createDefaultTargetList already sets targetList, but the read below still runs and
            // replaces it with the parsed content of the file just written.
            createDefaultTargetList(targetListFile);
        } else {
            System.out.println("找到现有target_list.json5");
        }

        try (Reader reader = new FileReader(targetListFile)) {
            // 由于Gson不直接支持JSON5的注释，我们需要先移除注释行
            // 读取整个文件内容
            StringBuilder content = new StringBuilder();
            char[] buffer = new char[1024];
            int length;
            // Reads the file whole in 1024-char chunks so the regex can run over the full text;
            // '.' stops at line ends, so each "//" removes only the rest of its own line.
            while ((length = reader.read(buffer)) != -1) {
                content.append(buffer, 0, length);
            }

            // 移除单行注释（//到行尾）
            String jsonContent = content.toString()
                .replaceAll("//.*", "");

            // 解析JSON
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // Malformed JSON throws Gson's unchecked JsonSyntaxException, which the catch below
            // also handles.
            targetList = gson.fromJson(jsonContent, new TypeToken<List<String>>(){}.getType());
            // 文件内容为空时 Gson 返回 null
            if (targetList == null) {
                // Guarantees the field is never null after a load, even for an empty or
                // comment-only file.
                targetList = new ArrayList<>();
            }
            System.out.println("成功加载目标列表: " + targetList);

        } catch (IOException | JsonParseException e) {
            System.err.println("加载target_list.json5时出错: " + e.getMessage());
            e.printStackTrace();
            // On a read or parse error the list is emptied, so no entity counts as a target until
            // a later successful load.
            targetList = new ArrayList<>();
        }
    }

    /**
     * 创建默认的目标列表文件
     */
    private static void createDefaultTargetList(File targetListFile) {
        try {
            // 创建默认列表
            List<String> defaultTargets = new ArrayList<>();

            // 添加一些默认目标（僵尸、骷髅和蜘蛛）
            defaultTargets.add("minecraft:zombie");
            defaultTargets.add("minecraft:skeleton");
            defaultTargets.add("minecraft:spider");

            // 手动写入带注释的JSON文件
            try (Writer writer = new FileWriter(targetListFile)) {
                // The header lines start with "//" so that the stripping in loadTargetList removes
                // them before Gson parses the array.
                writer.write("// Target list - BaseCombatEntity will actively attack these entities\n");
                writer.write("// Format: \"namespace:entity_id\"\n");
                writer.write("// In addition to this list, soldiers will also attack enemy players, enemy soldiers, and some monsters\n");
                writer.write("[\n");

                // 写入默认目标
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }

                writer.write("]\n");
            }

            // If writing fails, the catch leaves an empty list instead of these defaults.
            targetList = defaultTargets;
            System.out.println("已创建默认目标列表: " + defaultTargets);

        } catch (IOException e) {
            e.printStackTrace();
            targetList = new ArrayList<>();
        }
    }

    /**
     * 检查生物是否在目标列表中
     */
    public static boolean isInTargetList(class_1309 entity) {
        // A null entity is never a target.
        if (entity == null) {
            return false;
        }
        String entityIdString = class_7923.field_41177.method_10221(entity.method_5864()).toString();
        return targetList.contains(entityIdString);
    }

    /**
     * 获取当前目标列表
     */
    public static List<String> getTargetList() {
        // A copy, so callers cannot change the shared list through the returned value.
        return new ArrayList<>(targetList);
    }

    /**
     * 添加生物到目标列表
     */
    public static void addToTargetList(String entityId) {
        // Skips duplicates, so each id appears at most once when added this way; nothing is
        // written back to the file.
        if (!targetList.contains(entityId)) {
            targetList.add(entityId);
        }
    }

    /**
     * 从目标列表中移除生物
     */
    public static void removeFromTargetList(String entityId) {
        // No effect if the id is absent.
        targetList.remove(entityId);
    }
}
