/*
 * Runs or calls code only when the loaded distribution matches the requested side. The outer
 * supplier is invoked only on a match, so the inner code is never reached otherwise.
 */
package minelio.hundred_years_war.main.utils;

import java.util.function.Supplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * 当当前运行侧与给定侧一致时执行传入的逻辑。
 */
public final class NeoForgeDistExecutor {
    private NeoForgeDistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> runnableSupplier) {
        if (FMLEnvironment.dist == dist) {
            runnableSupplier.get().run();
        }
    }

    /**
     * Returns null when the side does not match, so callers must handle a null result.
     */
    public static <T> T unsafeCallWhenOn(Dist dist, Supplier<Supplier<T>> callableSupplier) {
        if (FMLEnvironment.dist == dist) {
            return callableSupplier.get().get();
        }
        return null;
    }
}
