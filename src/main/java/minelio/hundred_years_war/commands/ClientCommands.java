/*
 * Client-only command hook: register receives a dispatcher and adds no nodes to it.
 */
package minelio.hundred_years_war.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2168;

@Environment(EnvType.CLIENT)
public class ClientCommands {


    public static void register(CommandDispatcher<class_2168> dispatcher) {
    }

}
