/*
 * Reads a mod's mixin configs and rewrites the mod's own classes as they load, applying accessor
 * interfaces and interface-adding mixin classes the way the class comment describes. read finds
 * the config files through neoforge.mods.toml, loads each listed mixin class with ASM and files it
 * in byTarget under every class it targets. MixinClassLoader defines each class of the mod folder
 * child first and, when isTarget names it, first passes its bytes through apply. apply merges each
 * mixin class into the target, or adds a generated body for each @Accessor and @Invoker method of
 * an accessor interface, and records a warning for each member the target lacks. byTarget is
 * filled only while read runs; the loader's warnings list is shared across threads under a lock.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The accessor mixins of the mod's mixin configs, applied as the loader's mixin system applies them:
 * each target class is made to implement the accessor interface, each {@code @Accessor} method
 * reading or writing the named field and each {@code @Invoker} method calling the named method. So
 * are the mixin classes that add an interface: the target implements it, and the mixin's fields and
 * methods are merged in, its references to itself and its {@code @Shadow} members now the target's,
 * also when it injects. The injections into game code (its handlers, and the mod's other mixins) are
 * left out: the stand-ins are not the game's code.
 */
final class AccessorMixins {
    /**
     * Descriptors of the mixin annotations as ASM reports them, compared exactly against
     * AnnotationNode.desc.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String MUTABLE = "Lorg/spongepowered/asm/mixin/Mutable;";
    /**
     * Captures the quoted value of every config = "..." in the toml text, e.g. config =
     * "mod.mixins.json" yields mod.mixins.json; it is a regex search, not a TOML parser, so any
     * text of that shape counts wherever it stands.
     */
    private static final Pattern MIXIN_CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");

    /** The accessor interfaces and interface-adding mixin classes to apply, by target class (binary name). */
    private final Map<String, List<ClassNode>> byTarget = new LinkedHashMap<>();

    /** The folder the classes are read from: the classes folder itself, or the root of the jar. */
    static Path classesRoot(Path codeSource) throws IOException {
        // A folder is used as it is; any other path is opened as a zip file system whose root "/"
        // is the jar's top level, and that file system stays open so the loader can keep reading
        // classes from it.
        return Files.isDirectory(codeSource) ? codeSource : FileSystems.newFileSystem(codeSource).getPath("/");
    }

    /** Reads the mixin configs named by the mod's neoforge.mods.toml from the mod's classes folder. */
    static AccessorMixins read(Path root, boolean client) throws IOException {
        AccessorMixins mixins = new AccessorMixins();
        Path modsToml = root.resolve("META-INF/neoforge.mods.toml");
        // Without a mods.toml the result has no targets, so isTarget is false for every class.
        if (!Files.exists(modsToml)) {
            return mixins;
        }
        // Configs are taken in file order; each name is resolved against root, so "x.mixins.json"
        // must sit at the top of the classes folder or jar.
        Matcher configs = MIXIN_CONFIG.matcher(Files.readString(modsToml));
        while (configs.find()) {
            Path configFile = root.resolve(configs.group(1));
            if (!Files.exists(configFile)) {
                continue;
            }
            JsonObject config;
            try (InputStream in = Files.newInputStream(configFile)) {
                // The top level must be a JSON object, since getAsJsonObject throws on anything
                // else.
                config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // The package that every listed mixin name is relative to.
            String pkg = config.get("package").getAsString();
            // The common "mixins" list is always read, plus "client" on a client or "server"
            // otherwise.
            for (String list : client ? List.of("mixins", "client") : List.of("mixins", "server")) {
                // A list that is absent or is not an array is skipped.
                if (config.get(list) instanceof JsonArray names) {
                    for (JsonElement name : names) {
                        // Example: package a.mixin and name client.FooAccessor give
                        // a/mixin/client/FooAccessor.class, since every dot becomes a slash.
                        mixins.add(root.resolve((pkg + "." + name.getAsString()).replace('.', '/') + ".class"));
                    }
                }
            }
        }
        return mixins;
    }

    private void add(Path mixinClass) throws IOException {
        // A listed class that is not present in the folder is ignored without a warning.
        if (!Files.exists(mixinClass)) {
            return;
        }
        ClassNode node = new ClassNode(Opcodes.ASM9);
        // Flag 0 keeps debug information and stack map frames, which merged methods carry into the
        // target unchanged.
        new ClassReader(Files.readAllBytes(mixinClass)).accept(node, 0);
        AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN);
        // Only @Mixin classes are kept, and of those only interfaces and classes that declare at
        // least one interface; && binds before ||, so a mixin class with no interfaces is dropped.
        if (mixin == null || (node.access & Opcodes.ACC_INTERFACE) == 0 && node.interfaces.isEmpty()) {
            return;
        }
        // Methods with any annotation from the mixin injection package, or with @Overwrite, are
        // removed once here, so neither merge nor apply ever sees them.
        node.methods.removeIf(method -> Stream.of(method.visibleAnnotations, method.invisibleAnnotations)
                .filter(Objects::nonNull).flatMap(List::stream)
                .anyMatch(a -> a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/") || a.desc.endsWith("/Overwrite;")));
        // The same node goes under each of its targets, so a mixin with two targets is applied to
        // both.
        for (String target : targets(mixin)) {
            byTarget.computeIfAbsent(target, name -> new ArrayList<>()).add(node);
        }
    }

    int size() {
        // Counts target and mixin pairs, so a mixin listed under two targets adds 2.
        return byTarget.values().stream().mapToInt(List::size).sum();
    }

    boolean isTarget(String className) {
        // Keys are dotted binary names, as targets builds them and as the loader passes them.
        return byTarget.containsKey(className);
    }

    /** The target class with its accessor interfaces implemented and mixin classes merged in; warnings for members it lacks. */
    byte[] apply(String className, byte[] classBytes, List<String> warnings) {
        // Precondition: isTarget(className) is true, as define checks before calling, because
        // byTarget.get gives null for any other name.
        ClassNode target = new ClassNode(Opcodes.ASM9);
        new ClassReader(classBytes).accept(target, 0);
        for (ClassNode accessor : byTarget.get(className)) {
            // A node that is not an interface is an interface-adding mixin class; it is merged,
            // and the accessor handling below is skipped for it.
            if ((accessor.access & Opcodes.ACC_INTERFACE) == 0) {
                merge(target, accessor, warnings);
                continue;
            }
            // The check keeps the same interface from being listed twice on the target.
            if (!target.interfaces.contains(accessor.name)) {
                target.interfaces.add(accessor.name);
            }
            for (MethodNode method : accessor.methods) {
                if ((method.access & Opcodes.ACC_STATIC) != 0
                        || target.methods.stream().anyMatch(m -> m.name.equals(method.name) && m.desc.equals(method.desc))) {
                    // a static accessor is not the target's, and a method the target has already implements it
                    continue;
                }
                AnnotationNode accessorAnnotation = annotation(method.visibleAnnotations, method.invisibleAnnotations, ACCESSOR);
                AnnotationNode invokerAnnotation = annotation(method.visibleAnnotations, method.invisibleAnnotations, INVOKER);
                MethodNode generated = null;
                if (accessorAnnotation != null) {
                    // For example, getHealth or isDead read the field health or dead, and
                    // setHealth writes health, unless the annotation names the field.
                    generated = fieldAccessor(target, method, memberName(accessorAnnotation, method.name, "get", "is", "set"));
                } else if (invokerAnnotation != null) {
                    // For example, invokeTick or callTick call tick, whose descriptor must equal
                    // the invoker's.
                    generated = invoker(target, method, memberName(invokerAnnotation, method.name, "invoke", "call"));
                }
                // When the member is missing, the target gets no implementation for that method
                // and a warning such as pkg.FooAccessor.getBar: no such member in pkg.Foo is
                // added; unannotated interface methods are passed over without a warning.
                if (generated != null) {
                    target.methods.add(generated);
                } else if (accessorAnnotation != null || invokerAnnotation != null) {
                    warnings.add(accessor.name.replace('/', '.') + "." + method.name + ": no such member in " + className);
                }
            }
        }
        // COMPUTE_MAXS fills in the stack and local sizes of the generated methods, which are
        // created without them; frames are not recomputed, and the generated bodies have no
        // branches, so they need none.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Merges a mixin class into the target: its interfaces, and its fields and methods (not its
     * constructors or static initialiser) with every reference to the mixin made a reference to the
     * target, so that its {@code @Shadow} members, which are not copied, are the target's own (so is a
     * field the target already has).
     */
    private static void merge(ClassNode target, ClassNode mixin, List<String> warnings) {
        ClassNode merged = new ClassNode(Opcodes.ASM9);
        // Remapping copies the mixin into a fresh node and turns every reference to its own name
        // into the target's, e.g. a GETFIELD on pkg/FooMixin becomes one on pkg/Foo; the stored
        // mixin node stays unchanged for its other targets.
        mixin.accept(new ClassRemapper(merged, new SimpleRemapper(mixin.name, target.name)));
        // Interfaces the target already lists are not added again.
        merged.interfaces.stream().filter(name -> !target.interfaces.contains(name)).forEach(target.interfaces::add);
        for (FieldNode field : merged.fields) {
            boolean targetHasIt = target.fields.stream().anyMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc));
            // A plain field is added unless the target already has one with that name and
            // descriptor, in which case the target's is kept without a warning; a @Shadow field is
            // never copied and is warned about only when the target lacks it.
            if (annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW) == null && !targetHasIt) {
                target.fields.add(field);
            } else if (!targetHasIt) {
                warnings.add(mixin.name.replace('/', '.') + "." + field.name + ": no such field in " + target.name.replace('/', '.'));
            }
        }
        for (MethodNode method : merged.methods) {
            Predicate<MethodNode> same = m -> m.name.equals(method.name) && m.desc.equals(method.desc);
            // Constructors and static initialisers, whose names start with "<", are not merged.
            if (method.name.startsWith("<")) {
                continue;
            } else if (annotation(method.visibleAnnotations, method.invisibleAnnotations, SHADOW) == null) {
                // A plain method replaces any target method with the same name and descriptor, so
                // the mixin's body wins.
                target.methods.removeIf(same);
                target.methods.add(method);
            } else if (target.methods.stream().noneMatch(same)) {
                warnings.add(mixin.name.replace('/', '.') + "." + method.name + ": no such method in " + target.name.replace('/', '.'));
            }
        }
    }

    private static MethodNode fieldAccessor(ClassNode target, MethodNode method, String fieldName) {
        // The field is matched by name alone and the first match is taken; its descriptor is not
        // compared with the accessor's.
        FieldNode field = target.fields.stream().filter(f -> f.name.equals(fieldName)).findFirst().orElse(null);
        if (field == null) {
            return null;
        }
        boolean isStatic = (field.access & Opcodes.ACC_STATIC) != 0;
        Type[] arguments = Type.getArgumentTypes(method.desc);
        Type returnType = Type.getReturnType(method.desc);
        // The generated method is always a public instance method, even for a static field; apply
        // never passes static interface methods here.
        MethodNode generated = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
        InsnList code = generated.instructions;
        // No arguments makes a getter; any argument makes a setter, which reads only the first
        // one.
        if (arguments.length == 0) {
            if (!isStatic) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            }
            code.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, field.name, field.desc));
            castIfNeeded(code, Type.getType(field.desc), returnType);
            // getOpcode maps IRETURN to the return type's own instruction, e.g. LRETURN for long
            // and ARETURN for any object.
            code.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
        } else {
            if (annotation(method.visibleAnnotations, method.invisibleAnnotations, MUTABLE) != null) {
                // a @Mutable setter may write a final field: the field loses its final flag
                field.access &= ~Opcodes.ACC_FINAL;
            }
            if (!isStatic) {
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            }
            // The value sits in slot 1, after this; ILOAD is mapped the same way, e.g. to LLOAD
            // for a long or ALOAD for an object.
            code.add(new VarInsnNode(arguments[0].getOpcode(Opcodes.ILOAD), 1));
            castIfNeeded(code, arguments[0], Type.getType(field.desc));
            code.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, field.name, field.desc));
            code.add(new InsnNode(Opcodes.RETURN));
        }
        return generated;
    }

    private static MethodNode invoker(ClassNode target, MethodNode method, String methodName) {
        // The target method must have exactly the invoker's descriptor, return type included.
        MethodNode called = target.methods.stream()
                .filter(m -> m.name.equals(methodName) && m.desc.equals(method.desc))
                .findFirst().orElse(null);
        if (called == null) {
            return null;
        }
        boolean isStatic = (called.access & Opcodes.ACC_STATIC) != 0;
        boolean isPrivate = (called.access & Opcodes.ACC_PRIVATE) != 0;
        MethodNode generated = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
        InsnList code = generated.instructions;
        // Slot 0 holds this in the generated instance method, so arguments start at slot 1 even
        // when the called method is static.
        int slot = 1;
        if (!isStatic) {
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        }
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            // long and double take two slots each: for (JI)V the long is loaded from slot 1 and
            // the int from slot 3.
            slot += argument.getSize();
        }
        // A private method is called with INVOKESPECIAL, because virtual dispatch does not apply
        // to private methods; a static one is called with INVOKESTATIC.
        int opcode = isStatic ? Opcodes.INVOKESTATIC : isPrivate ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        // The last argument tells whether the owner class is an interface.
        code.add(new MethodInsnNode(opcode, target.name, called.name, called.desc, (target.access & Opcodes.ACC_INTERFACE) != 0));
        code.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
        return generated;
    }

    private static void castIfNeeded(InsnList code, Type from, Type to) {
        // Sorts from ARRAY upward are arrays and objects, so primitives never get a cast; e.g. a
        // java/util/List field read through an accessor returning java/util/ArrayList gets
        // CHECKCAST java/util/ArrayList, while an Object return type or the field's exact type
        // needs none.
        if (to.getSort() >= Type.ARRAY && !from.equals(to) && !to.getInternalName().equals("java/lang/Object")) {
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, to.getInternalName()));
        }
    }

    /** The annotation's value, or the method's name without its prefix, first letter lowered. */
    private static String memberName(AnnotationNode annotation, String methodName, String... prefixes) {
        // A non-empty value wins, e.g. @Accessor("bar") on getFoo gives bar.
        Object value = value(annotation, "value");
        if (value instanceof String name && !name.isEmpty()) {
            return name;
        }
        for (String prefix : prefixes) {
            // Prefixes are tried in the order given and the first that fits is stripped; a name no
            // longer than the prefix, such as get itself, fits none.
            if (methodName.startsWith(prefix) && methodName.length() > prefix.length()) {
                String rest = methodName.substring(prefix.length());
                // For example, getMaxHealth gives maxHealth and isOpen gives open.
                return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        // When no prefix fits, the method's own name is used, e.g. tick.
        return methodName;
    }

    private static List<String> targets(AnnotationNode mixin) {
        List<String> targets = new ArrayList<>();
        // ASM gives an array attribute as a List; value holds class literals as Type objects, and
        // getClassName turns each into a dotted binary name.
        if (value(mixin, "value") instanceof List<?> types) {
            for (Object type : types) {
                targets.add(((Type) type).getClassName());
            }
        }
        if (value(mixin, "targets") instanceof List<?> names) {
            for (Object name : names) {
                // targets holds names as strings; slashes become dots so that both spellings match
                // the loader's names.
                targets.add(((String) name).replace('/', '.'));
            }
        }
        return targets;
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation.values != null) {
            // values alternates names and values, e.g. ["value", list, "remap", false], so names
            // sit at the even indices.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (name.equals(annotation.values.get(i))) {
                    return annotation.values.get(i + 1);
                }
            }
        }
        // Null when the attribute is absent, which includes an attribute left at its default,
        // since only explicitly given values appear in the class file.
        return null;
    }

    @SafeVarargs
    private static AnnotationNode annotation(String desc, List<AnnotationNode>... lists) {
        // Lists are searched in the order given, null lists (no annotations of that kind) are
        // skipped, and the first matching descriptor is returned.
        for (List<AnnotationNode> list : lists) {
            if (list != null) {
                for (AnnotationNode annotation : list) {
                    if (annotation.desc.equals(desc)) {
                        return annotation;
                    }
                }
            }
        }
        return null;
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        // Visible annotations are searched before invisible ones.
        return annotation(desc, visible, invisible);
    }

    /**
     * Loads the classes of the mod's classes folder itself (child first), with the accessor mixins
     * applied to their targets; everything else (the JDK, the libraries) comes from the parent.
     */
    static final class MixinClassLoader extends ClassLoader {
        static {
            // Being parallel capable makes getClassLoadingLock return a lock per class name
            // instead of the loader itself, so different classes can load at the same time.
            registerAsParallelCapable();
        }

        private final Path root;
        private final AccessorMixins mixins;
        private final ProtectionDomain domain;
        private final List<String> warnings = new ArrayList<>();

        /** @param codeSource the mod's classes folder or jar; root, the folder its classes are read from */
        MixinClassLoader(Path codeSource, Path root, AccessorMixins mixins, ClassLoader parent) throws IOException {
            super("hyw-mod", parent);
            this.root = root;
            this.mixins = mixins;
            // Every class defined here gets this domain, so its code source location is the mod's
            // folder or jar, with no certificates and no permissions of its own.
            this.domain = new ProtectionDomain(new CodeSource(codeSource.toUri().toURL(), (Certificate[]) null), null, this, null);
        }

        List<String> warnings() {
            return warnings;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // The per-name lock makes finding and defining one step, so two threads loading the
            // same name cannot both define it.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    // Child first: a class file in the mod folder is defined here even when the
                    // parent could also load that name.
                    Path file = root.resolve(name.replace('.', '/') + ".class");
                    if (Files.exists(file)) {
                        loaded = define(name, file);
                    } else {
                        // Any other name takes the standard delegation, which asks the parent
                        // first and handles resolve itself.
                        return super.loadClass(name, resolve);
                    }
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }

        private Class<?> define(String name, Path file) throws ClassNotFoundException {
            try {
                byte[] bytes = Files.readAllBytes(file);
                if (mixins.isTarget(name)) {
                    // warnings is a plain ArrayList shared by every thread that loads classes, so
                    // apply only adds to it while holding the list's lock.
                    synchronized (warnings) {
                        bytes = mixins.apply(name, bytes, warnings);
                    }
                }
                int dot = name.lastIndexOf('.');
                // A class in the default package (no dot, or a leading dot) gets no package; any
                // other package is defined once, with no specification, version or seal data.
                if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
                    try {
                        definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
                    } catch (IllegalArgumentException definedMeanwhile) {
                        // another thread defined the package first
                    }
                }
                return defineClass(name, bytes, 0, bytes.length, domain);
            } catch (IOException e) {
                // A failed read surfaces as ClassNotFoundException, with the IOException as its
                // cause.
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
