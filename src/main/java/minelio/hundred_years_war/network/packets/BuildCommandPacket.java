/*
 * Sends a build request (block position, template name, rotation) to the server. There, handle
 * looks the template up by name in the hundred_years_war namespace and hands a ConstructionTask
 * for it to ConstructionManager, or tells the player the structure was not found. The buffer
 * constructor reads the three fields in the same order encode writes them.
 */
package minelio.hundred_years_war.network.packets;

import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3485;
import net.minecraft.class_3492;
import net.minecraft.class_3499;

import minelio.hundred_years_war.mixins.EntityAccessor;
import minelio.hundred_years_war.structure.ConstructionManager;
import minelio.hundred_years_war.structure.ConstructionTask;

public class BuildCommandPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war",
            "build_command_packet");
    private final class_2338 buildPos;
    private final String templateName;
    private final class_2470 rotation;

    public BuildCommandPacket(class_2338 buildPos, String templateName,
                              class_2470 rotation) {
        this.buildPos = buildPos;
        this.templateName = templateName;
        this.rotation = rotation;
    }

    /**
     * Order must mirror encode: position, then string, then the enum; reordering either side
     * misreads every later field.
     */
    public BuildCommandPacket(class_2540 buf) {
        this.buildPos = buf.method_10811();
        this.templateName = buf.method_10800(32767);
        this.rotation = buf.method_10818(class_2470.class);
    }

    public void encode(class_2540 buf) {
        buf.method_10807(buildPos);
        buf.method_10814(templateName);
        buf.method_10817(rotation);
    }

    public static BuildCommandPacket decode(class_2540 buf) {
        return new BuildCommandPacket(buf);
    }

    public static void handle(class_3222 player,
                              BuildCommandPacket packet) {
	    class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();
	    class_3485 structureTemplateManager = world.method_14183();

	    // 1. 在本模组命名空间下查找结构模板
	    class_2960 structureLocation = new class_2960("hundred_years_war", packet.templateName);
	    Optional<class_3499> structureTemplateOptional = structureTemplateManager.method_15094(structureLocation);

	    if (structureTemplateOptional.isPresent()) {
		class_3499 structureTemplate = structureTemplateOptional.get();

		class_2338 blockPos = packet.buildPos;

		// 2. 旋转设置
		class_3492 placeSettings = new class_3492();
		// Only rotation is configured on the placement settings.
		placeSettings.method_15123(packet.rotation);

		// 3. 实例化并添加构建任务
		class_2338 startPos = blockPos;
		int totalTicks = 1200;  // 总共1200刻（60秒）完成构建
		int buildInterval = 20;

		// Receives the world, template, settings, start position, the 1200-tick duration and the
		// template name; the task is only queued here, and this method places no blocks itself.
		ConstructionTask task =
				new ConstructionTask(world, structureTemplate, placeSettings, startPos,
						totalTicks, packet.templateName, 0, null);

		ConstructionManager.addTask(task);

	    } else {
		// Sent only to the requesting player, and no task is created on this path.
		player.method_7353(class_2561.method_43470("structure not found: " + packet.templateName), false);
	    }
    }

}
