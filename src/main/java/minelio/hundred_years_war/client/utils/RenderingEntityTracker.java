/*
 * Holds per-thread render context: the entity currently being rendered and two flags,
 * optimization-suppressed and preview-rendering, that render code can query. Each value lives in a
 * ThreadLocal, so renders on different threads don't see each other's context. The run-with
 * methods set a flag while a Runnable runs and restore the earlier value in a finally block, so
 * nested calls and thrown exceptions leave the outer state as it was.
 */
package minelio.hundred_years_war.client.utils;

public class RenderingEntityTracker {
    private static final ThreadLocal<Object> CURRENT_RENDERING_ENTITY = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> OPTIMIZATION_SUPPRESSED = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> PREVIEW_RENDERING = ThreadLocal.withInitial(() -> false);

    public static void setCurrentRenderingEntity(Object entity) {
        CURRENT_RENDERING_ENTITY.set(entity);
    }

    public static void clearCurrentRenderingEntity() {
        // Removing the entry rather than setting it means get returns the ThreadLocal's default,
        // null, again.
        CURRENT_RENDERING_ENTITY.remove();
    }

    public static Object getCurrentRenderingEntity() {
        return CURRENT_RENDERING_ENTITY.get();
    }

    public static boolean isOptimizationSuppressed() {
        return OPTIMIZATION_SUPPRESSED.get();
    }

    public static boolean isPreviewRendering() {
        return PREVIEW_RENDERING.get();
    }

    public static void runWithOptimizationSuppressed(Runnable runnable) {
        boolean previous = OPTIMIZATION_SUPPRESSED.get();
        OPTIMIZATION_SUPPRESSED.set(true);
        try {
            runnable.run();
        } finally {
            OPTIMIZATION_SUPPRESSED.set(previous);
        }
    }

    /**
     * Preview rendering also suppresses optimization, because the runnable is passed through
     * runWithOptimizationSuppressed.
     */
    public static void runWithPreviewRendering(Runnable runnable) {
        boolean previousPreview = PREVIEW_RENDERING.get();
        PREVIEW_RENDERING.set(true);
        try {
            runWithOptimizationSuppressed(runnable);
        } finally {
            PREVIEW_RENDERING.set(previousPreview);
        }
    }
}
