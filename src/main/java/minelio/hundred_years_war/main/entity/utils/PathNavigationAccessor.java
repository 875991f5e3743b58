package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.level.pathfinder.Path;

/**
 * 访问PathNavigation私有字段的accessor接口
 */
public interface PathNavigationAccessor {
    /**
     * 设置导航器的当前路径
     * @param path 路径对象
     */
    void setPath(Path path);
    
    /**
     * 获取导航器的当前路径
     * @return 路径对象，如果没有则返回null
     */
    Path getPath();
}
