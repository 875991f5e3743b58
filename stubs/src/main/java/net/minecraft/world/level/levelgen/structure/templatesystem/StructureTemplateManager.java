// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** The server's vanilla structure templates by id; the stand-in has only those made through getOrCreate. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> structureRepository = new HashMap<>();

    public StructureTemplateManager() {
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return Optional.ofNullable(structureRepository.get(id));
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, k -> new StructureTemplate());
    }

    public void remove(ResourceLocation id) {
        structureRepository.remove(id);
    }
}
