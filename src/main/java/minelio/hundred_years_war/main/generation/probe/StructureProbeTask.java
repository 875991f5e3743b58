/*
 * Immutable record of one probe task's lifecycle. A task is created PENDING, moved to RUNNING,
 * then to PASSED or FAILED by complete. Each transition returns a new record that keeps the id,
 * building id, context and createdAt, and sets updatedAt to the given time. save and load
 * round-trip the task through an NBT CompoundTag, falling back to defaults for fields that are
 * missing or unreadable.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record StructureProbeTask(
    UUID taskId,
    UUID simulationBuildingId,
    ProbeContext context,
    TaskState taskState,
    ProbeResult lastResult,
    long createdAt,
    long updatedAt
) {
    public enum TaskState {
        PENDING,
        RUNNING,
        PASSED,
        FAILED
    }

    /**
     * A null id becomes a random UUID, a null context becomes the defaults from
     * ProbeContext.load(null), and a null state becomes PENDING; simulationBuildingId and
     * lastResult may stay null.
     */
    public StructureProbeTask {
        taskId = taskId == null ? UUID.randomUUID() : taskId;
        context = context == null ? ProbeContext.load(null) : context;
        taskState = taskState == null ? TaskState.PENDING : taskState;
    }

    public static StructureProbeTask create(UUID simulationBuildingId, ProbeContext context, long now) {
        return new StructureProbeTask(
            UUID.randomUUID(),
            simulationBuildingId,
            context,
            TaskState.PENDING,
            null,
            now,
            now
        );
    }

    /**
     * Keeps lastResult, so a task rerun after completion still carries its previous result while
     * RUNNING.
     */
    public StructureProbeTask markRunning(long now) {
        return new StructureProbeTask(
            taskId,
            simulationBuildingId,
            context,
            TaskState.RUNNING,
            lastResult,
            createdAt,
            now
        );
    }

    public StructureProbeTask complete(ProbeResult result, long now) {
        // A null result counts as a failure.
        TaskState nextState = result != null && result.passed() ? TaskState.PASSED : TaskState.FAILED;
        return new StructureProbeTask(
            taskId,
            simulationBuildingId,
            context,
            nextState,
            result,
            createdAt,
            now
        );
    }

    /**
     * Optional fields are left out when null, and load reads absent ones back as null.
     * context.save is always reachable because the constructor never leaves context null.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("taskId", taskId);
        if (simulationBuildingId != null) {
            tag.putUUID("simulationBuildingId", simulationBuildingId);
        }
        tag.put("context", context.save());
        tag.putString("taskState", taskState.name());
        if (lastResult != null) {
            tag.put("lastResult", lastResult.save());
        }
        tag.putLong("createdAt", createdAt);
        tag.putLong("updatedAt", updatedAt);
        return tag;
    }

    /**
     * Missing numeric keys read as 0 from CompoundTag.getLong. A missing taskId gets a new random
     * id, so the reloaded task no longer matches ids held elsewhere.
     */
    public static StructureProbeTask load(CompoundTag tag) {
        if (tag == null) {
            // A null tag yields a new pending task with a random id and both timestamps set to 0.
            return create(null, ProbeContext.load(null), 0L);
        }

        return new StructureProbeTask(
            tag.hasUUID("taskId") ? tag.getUUID("taskId") : UUID.randomUUID(),
            tag.hasUUID("simulationBuildingId") ? tag.getUUID("simulationBuildingId") : null,
            ProbeContext.load(tag.getCompound("context")),
            readEnum(tag.getString("taskState"), TaskState.class, TaskState.PENDING),
            tag.contains("lastResult", Tag.TAG_COMPOUND) ? ProbeResult.load(tag.getCompound("lastResult")) : null,
            tag.getLong("createdAt"),
            tag.getLong("updatedAt")
        );
    }

    /**
     * A null, empty or unrecognized name yields the fallback; for example, "DONE" loads as
     * PENDING, because Enum.valueOf throws on it.
     */
    private static <E extends Enum<E>> E readEnum(String name, Class<E> enumClass, E fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }

        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
