package minelio.hundred_years_war.main.generation;

import org.jetbrains.annotations.Nullable;

/**
 * 提供栅格结构位置。
 * 返回 null 表示该栅格点没有结构。
 */
@FunctionalInterface
public interface StructurePositionProvider {

    /**
     * @return (gridX, gridZ) 的结构位置；若不存在则返回 null
     */
    @Nullable
    StructurePosition getStructureAt(int gridX, int gridZ);
}
