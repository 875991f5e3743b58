/*
 * Casts a block ray from the client camera's eye along its look direction for maxDist blocks and
 * returns the block hit. When nothing is hit, it builds a miss result at the ray's end instead of
 * using the one from the world. It returns null only when there is no local player.
 */
package minelio.hundred_years_war.utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;

/**
 * 沿摄像机视线做方块射线检测。
 */
@Environment(EnvType.CLIENT)
public class TraceHelper
{
	/** 准星射线：未命中时返回射线末端处的未命中结果 */

	public static class_239 blockRayTrace(double maxDist)
	{
		class_310 minecraft              = class_310.method_1551();
		class_1657 player              = minecraft.field_1724;
		// With a player but no world or renderer, it returns a miss result at the player's
		// position.
		if (player == null || minecraft.field_1687 == null || minecraft.field_1773 == null) { return player == null ? null : class_3965.method_17778(player.method_19538(), class_2350.field_11036, player.method_24515()); }

		/* 1. 视线起点 & 方向 */
		class_4184 cam = minecraft.field_1773.method_19418();
		class_243 eye = cam.method_19326();
		class_243 look = class_243.method_1030(cam.method_19329(), cam.method_19330());
		// target = eye + look × maxDist; for example, an eye at (0, 64, 0) looking along +X with
		// maxDist 5 gives (5, 64, 0).
		class_243 target = eye.method_1019(look.method_1021(maxDist));                // + 射线长度

		/* 2. 方块射线 */
		class_3965 block = minecraft.field_1687.method_17742(new class_3959(eye, target, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348,
				player));
		// Any result other than a miss is returned as the world produced it.
		if (block.method_17783() != class_239.class_240.field_1333) return block;                                 // 命中方块

		/* 3. 没命中 —— 返回射线末端处的未命中结果 */
		class_2338 pos = class_2338.method_49637(target.field_1352, target.field_1351, target.field_1350);
		// The position is the block holding the ray's end point, and the face is the one whose
		// axis is closest to the look vector.
		return class_3965.method_17778(target, class_2350.method_10142(look.field_1352, look.field_1351, look.field_1350),    // 面=最接近视线方向的那一轴
				pos);
	}
}
