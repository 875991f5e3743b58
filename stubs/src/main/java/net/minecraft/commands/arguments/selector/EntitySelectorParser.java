// Stand-in for Minecraft 1.21.1 net.minecraft.commands.arguments.selector.EntitySelectorParser: only what this mod calls.
package net.minecraft.commands.arguments.selector;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Reads an entity target: @s, @p, @n, @a, @r or @e with options in brackets (limit, sort,
 * distance, type, name), a player name, or a UUID.
 */
public class EntitySelectorParser {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = new SimpleCommandExceptionType(Component.translatable("argument.entity.invalid"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE = new DynamicCommandExceptionType(type -> Component.translatable("argument.entity.selector.unknown", type));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(option -> Component.translatable("argument.entity.options.unknown", option));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS = new SimpleCommandExceptionType(Component.translatable("argument.entity.options.unterminated"));
    public static final DynamicCommandExceptionType ERROR_EXPECTED_OPTION_VALUE = new DynamicCommandExceptionType(option -> Component.translatable("argument.entity.options.valueless", option));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(Component.translatable("argument.entity.selector.not_allowed"));

    private final StringReader reader;
    private final boolean allowSelectors;
    private int maxResults = EntitySelector.INFINITE;
    private boolean includesEntities = true;
    private boolean worldLimited;
    private Predicate<Entity> predicate = entity -> true;
    private Double minDistance;
    private Double maxDistance;
    private EntitySelector.Order order = EntitySelector.Order.ARBITRARY;
    private boolean currentEntity;
    private String playerName;
    private UUID entityUUID;
    private boolean usesSelectors;

    public EntitySelectorParser(StringReader reader, boolean allowSelectors) {
        this.reader = reader;
        this.allowSelectors = allowSelectors;
    }

    public EntitySelector parse() throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            if (!allowSelectors) {
                throw ERROR_SELECTORS_NOT_ALLOWED.createWithContext(reader);
            }
            reader.skip();
            parseSelector();
        } else {
            parseNameOrUUID();
        }
        return new EntitySelector(maxResults, includesEntities, worldLimited, predicate, minDistance, maxDistance,
                order, currentEntity, playerName, entityUUID, usesSelectors);
    }

    private void parseNameOrUUID() throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readString();
        try {
            entityUUID = UUID.fromString(text);
            includesEntities = true;
        } catch (IllegalArgumentException e) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            includesEntities = false;
            playerName = text;
        }
        maxResults = 1;
    }

    private void parseSelector() throws CommandSyntaxException {
        usesSelectors = true;
        if (!reader.canRead()) {
            throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@");
        }
        int start = reader.getCursor();
        char type = reader.read();
        switch (type) {
            case 'p' -> { maxResults = 1; includesEntities = false; order = EntitySelector.Order.NEAREST; }
            case 'n' -> { maxResults = 1; includesEntities = true; order = EntitySelector.Order.NEAREST; }
            case 'a' -> includesEntities = false;
            case 'r' -> { maxResults = 1; includesEntities = false; order = EntitySelector.Order.RANDOM; }
            case 's' -> { maxResults = 1; includesEntities = true; currentEntity = true; }
            case 'e' -> { includesEntities = true; predicate = Entity::isAlive; }
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + type);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            parseOptions();
        }
    }

    private void parseOptions() throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String option = reader.readString();
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '=') {
                reader.setCursor(start);
                throw ERROR_EXPECTED_OPTION_VALUE.createWithContext(reader, option);
            }
            reader.skip();
            reader.skipWhitespace();
            boolean negated = reader.canRead() && reader.peek() == '!';
            if (negated) {
                reader.skip();
            }
            // An option may be given more than once in this stub: type and name filters stack, and
            // the last limit, sort or distance wins. The game rejects a repeated limit, sort or
            // distance.
            switch (option) {
                // A limit below 1 is raised to 1 in this stub, where the game rejects it with an
                // error.
                case "limit" -> maxResults = Math.max(1, reader.readInt());
                case "sort" -> {
                    String sort = reader.readUnquotedString();
                    order = switch (sort) {
                        case "nearest" -> EntitySelector.Order.NEAREST;
                        case "furthest" -> EntitySelector.Order.FURTHEST;
                        case "random" -> EntitySelector.Order.RANDOM;
                        case "arbitrary" -> EntitySelector.Order.ARBITRARY;
                        default -> {
                            reader.setCursor(start);
                            throw ERROR_UNKNOWN_OPTION.createWithContext(reader, "sort=" + sort);
                        }
                    };
                }
                case "distance" -> {
                    // A negative distance is accepted in this stub, where the game rejects it.
                    parseDistance();
                    worldLimited = true;
                }
                case "type" -> {
                    String id = readResourceText();
                    ResourceLocation location = ResourceLocation.parse(id);
                    // An id that no entity type is registered under is not rejected in this stub
                    // and simply matches no entity, where the game reports an invalid type.
                    Predicate<Entity> isType = entity -> location.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
                    predicate = predicate.and(negated ? isType.negate() : isType);
                    // A non-negated type=player leaves includesEntities as the selector set it. So
                    // @e[type=player] still counts as reaching other entities, and player-only
                    // arguments refuse it, which the game allows.
                    if (!negated && !location.equals(ResourceLocation.withDefaultNamespace("player"))) {
                        includesEntities = true;
                    }
                }
                case "name" -> {
                    String name = reader.readString();
                    Predicate<Entity> isNamed = entity -> entity.getName().getString().equals(name);
                    predicate = predicate.and(negated ? isNamed.negate() : isNamed);
                }
                // Only limit, sort, distance, type and name are known in this stub. Any other
                // option the game accepts, such as tag, team, gamemode or scores, fails here as
                // unknown.
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            } else if (reader.canRead() && reader.peek() != ']') {
                throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
            }
        }
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
        }
        reader.skip();
    }

    private String readResourceText() {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor()).toLowerCase(Locale.ROOT);
    }

    /** A distance as N, N.., ..M or N..M. */
    private void parseDistance() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedNumber(reader.peek()))) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            int dots = text.indexOf("..");
            if (dots < 0) {
                minDistance = maxDistance = Double.parseDouble(text);
            } else {
                String low = text.substring(0, dots);
                String high = text.substring(dots + 2);
                minDistance = low.isEmpty() ? null : Double.parseDouble(low);
                maxDistance = high.isEmpty() ? null : Double.parseDouble(high);
            }
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidDouble().createWithContext(reader, text);
        }
    }
}
