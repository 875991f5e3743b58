// Stand-in for Minecraft 1.21.1 net.minecraft.commands.arguments.coordinates.ColumnPosArgument: only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.phys.Vec3;

/** A column given as x z; either may be relative to the source with ~. */
public class ColumnPosArgument implements ArgumentType<Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(Component.translatable("argument.pos2d.incomplete"));

    public static ColumnPosArgument columnPos() {
        return new ColumnPosArgument();
    }

    public static ColumnPos getColumnPos(CommandContext<CommandSourceStack> context, String name) {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        return new ColumnPos(pos.getX(), pos.getZ());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead()) {
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        double[] x = readCoordinate(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        double[] z = readCoordinate(reader);
        return source -> {
            Vec3 origin = source.getPosition();
            // The y is fixed at 0 in this stub, where the game's column coordinates take the
            // source's own y.
            return new Vec3(x[0] != 0 ? origin.x + x[1] : x[1], 0.0, z[0] != 0 ? origin.z + z[1] : z[1]);
        };
    }

    /** Reads one value: { 1 if relative else 0, the number }. A whole absolute number means the block's centre. */
    private static double[] readCoordinate(StringReader reader) throws CommandSyntaxException {
        boolean relative = reader.canRead() && reader.peek() == '~';
        if (relative) {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                return new double[] {1, 0.0};
            }
            return new double[] {1, reader.readDouble()};
        }
        int start = reader.getCursor();
        // An absolute value may have a fraction in this stub, which the game's column argument
        // rejects because it reads whole numbers there.
        double value = reader.readDouble();
        String text = reader.getString().substring(start, reader.getCursor());
        if (!text.contains(".")) {
            value += 0.5;
        }
        return new double[] {0, value};
    }
}
