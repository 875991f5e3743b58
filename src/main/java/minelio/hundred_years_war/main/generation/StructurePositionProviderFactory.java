package minelio.hundred_years_war.main.generation;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * 为指定世界创建 provider。
 * 返回 null 表示该工厂在当前世界不激活。
 */
@FunctionalInterface
public interface StructurePositionProviderFactory {

    /**
     * @param level 世界
     * @return provider 实例；或 null 表示在当前世界不激活
     */
    @Nullable
    StructurePositionProvider create(ServerLevel level);
}
