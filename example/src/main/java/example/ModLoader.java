package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.IEventExceptionHandler;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The loader's part for the mod, which has no main of its own: what NeoForge does to start it, on
 * the stand-ins, and no more.
 *
 * <ol>
 * <li>loads the mod's classes with its accessor mixins and the mixins that add an interface applied
 * (AccessorMixins) and scans them for the {@code @Mod} class and the {@code @EventBusSubscriber} classes;</li>
 * <li>builds the mod bus on NeoForge's event bus library (the game bus is {@code NeoForge.EVENT_BUS}),
 * constructs the mod with its bus, and registers each subscriber for this side on the bus its
 * annotation names;</li>
 * <li>posts the mod-bus events in NeoForge's order: one RegisterEvent a registry (the deferred
 * registers fill the registries), attribute creation and modification, payload registration,
 * common setup, and with {@code --client} client setup, key mappings, reload listeners, item
 * colours, layer definitions, renderers, menu screens and the creative tabs' contents; then starts
 * the game bus;</li>
 * <li>starts a server on the world folder of {@code --world DIR} (made when missing, reused when
 * present) or on a fresh one, with one level, posts command registration and server start, and logs
 * one player in (with {@code --client}, the client's command registration follows);</li>
 * <li>runs each line of standard input as a command of that player, on the client's dispatcher when
 * its first word is a client command and on the server's otherwise, printing what the player is
 * sent, and ticks the server after each;</li>
 * <li>at end of input stops the server (stopping event: the mod saves), logs the player out, saves
 * the levels, posts the stopped event and exits.</li>
 * </ol>
 *
 * Run: {@code mvn -B -q compile exec:java} (add {@code -Dexec.args="--client --world DIR"} for the
 * client side and a world folder kept between runs).
 */
public final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String EVENT_BUS_SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String PLAYER_NAME = "Player";

    private ModLoader() {
    }

    /**
     * Runs the start in a class loader of its own that applies the mod's mixins (AccessorMixins), then
     * exits: 0 when it ran through, 1 when it failed (the mod may leave worker threads running; the
     * game exits here as well).
     */
    public static void main(String[] args) {
        int status = 0;
        AccessorMixins.MixinClassLoader loader = null;
        try {
            Path codeSource = modClassesRoot();
            Path root = AccessorMixins.classesRoot(codeSource);
            AccessorMixins mixins = AccessorMixins.read(root, Arrays.asList(args).contains("--client"));
            log("accessor and interface mixins: " + mixins.size());
            loader = new AccessorMixins.MixinClassLoader(codeSource, root, mixins, ModLoader.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Method run = loader.loadClass(ModLoader.class.getName()).getDeclaredMethod("run", String[].class);
            run.setAccessible(true);
            run.invoke(null, (Object) args);
        } catch (Throwable throwable) {
            Throwable cause = throwable instanceof InvocationTargetException ? throwable.getCause() : throwable;
            System.out.println("[start] failed: " + cause);
            cause.printStackTrace(System.out);
            status = 1;
        }
        if (loader != null) {
            for (String warning : loader.warnings()) {
                log("mixin member left out: " + warning);
            }
        }
        System.exit(status);
    }

    private static void run(String[] args) throws Exception {
        // The event bus logs through Log4j's API; with no Log4j backend, its simple logger prints to stderr.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        boolean client = Arrays.asList(args).contains("--client");
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLEnvironment.dist = dist;

        ModScan scan = ModScan.of(modClassesRoot());
        if (scan.mods.size() != 1) {
            throw new IllegalStateException("Expected one @Mod class in the mod's classes, found " + scan.mods);
        }
        String modClassName = scan.mods.keySet().iterator().next();
        String modId = scan.mods.get(modClassName);
        List<String> modIds = List.of("minecraft", "neoforge", modId);
        LoadingModList.of(modIds);
        ModList.of(modIds);
        log("side " + dist + ", mods " + modIds);

        // Construction: the mod with its bus, then its automatic subscribers for this side.
        IEventBus modBus = BusBuilder.builder()
                .setExceptionHandler(PRINT_FAILURE)
                .markerType(IModBusEvent.class)
                .allowPerPhasePost()
                .build();
        Object mod = construct(Class.forName(modClassName), modBus, dist);
        log("constructed " + mod.getClass().getName());
        int otherSide = 0;
        for (Subscriber subscriber : scan.subscribers) {
            if (!subscriber.modId.isEmpty() && !subscriber.modId.equals(modId)) {
                continue;
            }
            if (!subscriber.sides.contains(dist)) {
                otherSide++;
                continue;
            }
            IEventBus bus = subscriber.modBus ? modBus : NeoForge.EVENT_BUS;
            bus.register(Class.forName(subscriber.className));
            log("subscribed " + subscriber.className + " on the " + (subscriber.modBus ? "mod" : "game") + " bus");
        }
        if (otherSide > 0) {
            log("left out " + otherSide + " subscribers of the other side");
        }

        // Registration, one registry at a time in registry order.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry.key(), registry));
            long own = registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
            if (own > 0) {
                log("registered " + own + " entries in " + registry.key().location());
            }
        }

        // Default attributes: created, modified, then kept as each type's defaults.
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders = new LinkedHashMap<>();
        attributes.forEach((type, supplier) -> builders.put(type, new AttributeSupplier.Builder(supplier)));
        modBus.post(new EntityAttributeModificationEvent(builders));
        builders.forEach((type, builder) -> DefaultAttributes.put(type, builder.build()));
        log("default attributes for " + builders.size() + " entity types");

        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (client) {
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
            log("key mappings: " + Minecraft.getInstance().options.keyMappings.length);
            modBus.post(new RegisterClientReloadListenersEvent());
            modBus.post(new RegisterColorHandlersEvent.Item());
            modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterMenuScreensEvent());
            // Each creative tab's contents, as the creative screen builds them.
            CreativeModeTab.ItemDisplayParameters parameters =
                    new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), true, RegistryAccess.EMPTY);
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                tab.buildContents(parameters);
                modBus.post(new BuildCreativeModeTabContentsEvent(tab, new ArrayList<>(tab.getDisplayItems()),
                        new ArrayList<>(tab.getDisplayItems())));
            }
            log("client registration done");
        }
        NeoForge.EVENT_BUS.start();

        // The server: the world folder (--world DIR, made when missing and reused as it is, as a server
        // reuses its world; a fresh one otherwise), the overworld, and one player, an operator as in single player.
        int world = Arrays.asList(args).indexOf("--world");
        if (world >= 0 && world + 1 >= args.length) {
            throw new IllegalArgumentException("--world needs a folder");
        }
        Path worldFolder = world >= 0 ? Files.createDirectories(Path.of(args[world + 1])) : Files.createTempDirectory("hyw-world");
        MinecraftServer server = new MinecraftServer(worldFolder);
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, server.registryAccess(), 0L);
        server.addLevel(overworld);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        log("server started, world " + worldFolder + ", " + server.getCommands().getDispatcher().getRoot().getChildren().size()
                + " commands");

        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        server.getPlayerList().op(profile);
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        player.setMessageSink(ModLoader::printMessage);
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        log(PLAYER_NAME + " joined");
        // The client's own commands, registered when it joins.
        Commands clientCommands = new Commands();
        if (client) {
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.getDispatcher()));
            log("client commands: " + clientCommands.getDispatcher().getRoot().getChildren().size());
        }

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // As the client does: a line whose first word is one of its own commands runs there, the rest goes to the server.
            String first = line.replaceFirst("^/", "").split(" ", 2)[0];
            Commands commands = clientCommands.getDispatcher().getRoot().getChild(first) != null ? clientCommands : server.getCommands();
            try {
                commands.performPrefixedCommand(player.createCommandSourceStack(), line);
            } catch (RuntimeException | LinkageError e) {
                printFailure("command", e);
            }
            try {
                server.tickServer(() -> true);
            } catch (RuntimeException | LinkageError e) {
                printFailure("tick", e);
            }
        }

        // Stopping: NeoForge's stopping event (the mod saves here), players out, levels saved, then stopped.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer online : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(online));
            server.getPlayerList().remove(online);
        }
        server.saveEverything(false, true, true);
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        try (Stream<Path> saved = Files.walk(worldFolder)) {
            saved.filter(Files::isRegularFile).forEach(file -> log("saved " + worldFolder.relativize(file)));
        }
        log("server stopped");
    }

    /** Calls the mod's constructor, giving each parameter the mod bus or the side, as NeoForge does. */
    private static Object construct(Class<?> modClass, IEventBus modBus, Dist dist) throws ReflectiveOperationException {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException(modClass + " must have exactly one public constructor");
        }
        Constructor<?> constructor = constructors[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                values[i] = modBus;
            } else if (types[i] == Dist.class) {
                values[i] = dist;
            } else {
                throw new IllegalStateException(modClass + " has a constructor parameter the loader cannot give: " + types[i]);
            }
        }
        return constructor.newInstance(values);
    }

    /**
     * The class-path entry that holds the mod's compiled classes: the one this start is compiled into,
     * since one build compiles both.
     */
    private static Path modClassesRoot() throws URISyntaxException {
        return Path.of(ModLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static final IEventExceptionHandler PRINT_FAILURE = (bus, event, listeners, index, throwable) ->
            printFailure("listener for " + event.getClass().getName(), throwable);

    private static void printMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "  [action bar] " : "  ") + message.getString());
    }

    private static void printFailure(String where, Throwable throwable) {
        System.out.println("  ! " + where + " failed: " + throwable);
        throwable.printStackTrace(System.out);
    }

    private static void log(String message) {
        System.out.println("[start] " + message);
    }

    /** The annotated classes of the mod, read from the class files without loading them. */
    private static final class ModScan {
        final Map<String, String> mods = new LinkedHashMap<>();
        final List<Subscriber> subscribers = new ArrayList<>();

        static ModScan of(Path root) throws IOException {
            ModScan scan = new ModScan();
            if (Files.isDirectory(root)) {
                scan.scanTree(root);
            } else {
                try (FileSystem jar = FileSystems.newFileSystem(root)) {
                    scan.scanTree(jar.getPath("/"));
                }
            }
            scan.subscribers.sort((a, b) -> a.className.compareTo(b.className));
            return scan;
        }

        private void scanTree(Path root) throws IOException {
            List<Path> classFiles;
            try (Stream<Path> files = Files.walk(root)) {
                classFiles = files.filter(file -> file.toString().endsWith(".class")).sorted().toList();
            }
            for (Path file : classFiles) {
                try (InputStream in = Files.newInputStream(file)) {
                    read(in.readAllBytes());
                }
            }
        }

        private void read(byte[] classBytes) {
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(classBytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (node.visibleAnnotations == null) {
                return;
            }
            String className = node.name.replace('/', '.');
            for (AnnotationNode annotation : node.visibleAnnotations) {
                Map<String, Object> values = values(annotation);
                if (MOD.equals(annotation.desc)) {
                    mods.put(className, (String) values.get("value"));
                } else if (EVENT_BUS_SUBSCRIBER.equals(annotation.desc)) {
                    subscribers.add(Subscriber.of(className, values));
                }
            }
        }

        private static Map<String, Object> values(AnnotationNode annotation) {
            Map<String, Object> values = new LinkedHashMap<>();
            if (annotation.values != null) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
                }
            }
            return values;
        }
    }

    /** One {@code @EventBusSubscriber} class: its mod id, bus and sides, defaults as the annotation's. */
    private record Subscriber(String className, String modId, boolean modBus, List<Dist> sides) {
        static Subscriber of(String className, Map<String, Object> values) {
            String modId = (String) values.getOrDefault("modid", "");
            // Enum values come as {descriptor, constant name}.
            Object bus = values.get("bus");
            boolean modBus = bus != null && "MOD".equals(((String[]) bus)[1]);
            List<Dist> sides = new ArrayList<>();
            Object value = values.get("value");
            if (value == null) {
                sides.addAll(List.of(Dist.CLIENT, Dist.DEDICATED_SERVER));
            } else {
                for (Object side : (List<?>) value) {
                    sides.add(Dist.valueOf(((String[]) side)[1]));
                }
            }
            return new Subscriber(className, modId, modBus, sides);
        }
    }
}
