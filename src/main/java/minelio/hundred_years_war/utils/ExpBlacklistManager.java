/*
 * Keeps a static list of entity id strings read from config/hundredyearswar/exp_blacklist.json5
 * and answers whether an entity's id is on it. loadExpBlacklist must run first: it creates the
 * directory, writes a default file when none exists, then parses the file into the list. Parsing
 * strips line comments and hands the rest to Gson as a list of strings; any read or parse failure
 * leaves an empty list. Add and remove change only the in-memory list; nothing here writes them
 * back to the file.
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

public class ExpBlacklistManager {
    private static List<String> expBlacklist = new ArrayList<>();
    
    public static void loadExpBlacklist() {
        // 确保配置目录存在
        File configDir = new File("config/hundredyearswar");
        if (!configDir.exists()) {
            configDir.mkdirs();
            System.out.println("创建目录: config/hundredyearswar");
        }
        
        // 加载经验黑名单
        File expBlacklistFile = new File("config/hundredyearswar/exp_blacklist.json5");
        
        if (!expBlacklistFile.exists()) {
            System.out.println("exp_blacklist.json5不存在，创建默认经验黑名单");
            // The default file is written here and then read back below, so the list ends up
            // parsed from disk either way; if writing failed, the reader throws and the catch
            // leaves an empty list.
            createDefaultExpBlacklist(expBlacklistFile);
        } else {
            System.out.println("找到现有exp_blacklist.json5");
        }
        
        try (Reader reader = new FileReader(expBlacklistFile)) {
            // 读取文件内容并移除JSON5注释
            StringBuilder content = new StringBuilder();
            char[] buffer = new char[1024];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                content.append(buffer, 0, length);
            }

            // Removes everything from each "//" to the end of its line, so the comment header that
            // createDefaultExpBlacklist writes never reaches Gson.
            String jsonContent = content.toString().replaceAll("//.*", "");

            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .create();
            
            // JSON syntax errors raise a Gson exception, not an IOException, which the catch below
            // also handles.
            expBlacklist = gson.fromJson(jsonContent, new TypeToken<List<String>>(){}.getType());
            // 空文件时Gson返回null
            if (expBlacklist == null) {
                expBlacklist = new ArrayList<>();
            }
            System.out.println("成功加载经验黑名单: " + expBlacklist);
        } catch (IOException | JsonParseException e) {
            System.err.println("加载exp_blacklist.json5时出错: " + e.getMessage());
            e.printStackTrace();
            expBlacklist = new ArrayList<>();
        }
    }
    
    private static void createDefaultExpBlacklist(File expBlacklistFile) {
        try {
            List<String> defaultBlacklist = new ArrayList<>();
            defaultBlacklist.add("minecraft:silverfish");
            
            try (Writer writer = new FileWriter(expBlacklistFile)) {
                writer.write("// Experience blacklist - these entities won't grant experience when killed by units\n");
                writer.write("// Format: \"namespace:entity_id\"\n");
                writer.write("// Example: \"minecraft:silverfish\" for silverfish\n");
                writer.write("[\n");
                // A comma follows every entry but the last, keeping the array valid JSON; with the
                // single default entry no comma is written.
                for (int i = 0; i < defaultBlacklist.size(); i++) {
                    writer.write("  \"" + defaultBlacklist.get(i) + "\"");
                    if (i < defaultBlacklist.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }
            
            expBlacklist = defaultBlacklist;
            System.out.println("已创建默认经验黑名单: " + defaultBlacklist);
        } catch (IOException e) {
            e.printStackTrace();
            expBlacklist = new ArrayList<>();
        }
    }
    
    public static boolean isInExpBlacklist(class_1309 entity) {
        if (entity == null) return false;
        
        // Builds the id string from class_7923.field_41177.method_10221 applied to the entity's
        // method_5864 and matches it exactly, so entries must use the same "namespace:entity_id"
        // form as the default.
        String entityIdString = class_7923.field_41177.method_10221(entity.method_5864()).toString();
        return expBlacklist.contains(entityIdString);
    }
    
    public static List<String> getExpBlacklist() {
        return new ArrayList<>(expBlacklist);
    }
    
    // 添加到经验黑名单
    public static void addToBlacklist(String entityId) {
        if (!expBlacklist.contains(entityId)) {
            expBlacklist.add(entityId);
        }
    }
    
    // 从经验黑名单移除
    public static void removeFromBlacklist(String entityId) {
        expBlacklist.remove(entityId);
    }
}
