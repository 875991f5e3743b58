package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * 通过注册的 provider 和默认的 StructureLocationGenerator 解析结构位置。
 *
 * <p>注册的 provider 按注册顺序线性查询。第一个返回非 null 位置的 provider 胜出。
 * 如果所有注册的 provider 都返回 null，默认的 StructureLocationGenerator
 * 作为兜底。</p>
 */
public final class StructurePositionResolver {
    private final StructureLocationGenerator defaultGenerator;
    private final List<StructurePositionProvider> customProviders;

    /**
     * Provider order is taken once at construction, so factories registered later do not affect
     * this resolver.
     */
    public StructurePositionResolver(ServerLevel level) {
        this.defaultGenerator = new StructureLocationGenerator(level);

        List<StructurePositionProvider> providerList = new ArrayList<>();
        providerList.addAll(StructurePositionProviderRegistry.createProviders(level));
        this.customProviders = List.copyOf(providerList);
    }

    /**
     * 解析栅格点的结构位置。
     *
     * @param gridX 栅格 X 坐标
     * @param gridZ 栅格 Z 坐标
     * @return 结构位置；若该栅格点没有结构则返回 null
     */
    @Nullable
    public StructurePosition getStructureAt(int gridX, int gridZ) {
        for (StructurePositionProvider provider : this.customProviders) {
            StructurePosition position = provider.getStructureAt(gridX, gridZ);
            if (position != null) {
                return position;
            }
        }
        return this.defaultGenerator.getStructureAt(gridX, gridZ);
    }

    /**
     * True whenever any custom provider exists, because custom providers cannot be pre-checked
     * cheaply. It may give false positives but never hides a default structure.
     */
    public boolean mayHaveStructureAt(int gridX, int gridZ) {
        return !this.customProviders.isEmpty() || this.defaultGenerator.mayHaveStructureAt(gridX, gridZ);
    }

    public StructureLocationGenerator getDefaultGenerator() {
        return this.defaultGenerator;
    }
}
