package example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

/**
 * Runs a part of a test in the start's class loader: the mod's classes with the mixins of its mixin
 * configs applied, as {@link ModLoader} loads them. The part is a class of the tests with a public
 * no-argument constructor that implements {@link Callable}; it and the test helpers it uses are
 * loaded in that loader too, so its result should be of the JDK's types.
 */
public final class StartHost {
    /**
     * Built on the first call and shared by every later one, so each part class is defined once
     * per run.
     */
    private static ClassLoader loader;

    private StartHost() {
    }

    /** Constructs the part in the start's class loader and calls it, with that loader as the thread's context loader. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Class<? extends Callable<T>> part) throws Exception {
        // Kept so the finally block can restore it, even when the part throws.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader start = loader();
        Thread.currentThread().setContextClassLoader(start);
        try {
            // Loads the part again by name through the start loader, so this is a different Class
            // than the argument; passing true runs its static initializers in that loader.
            var constructor = Class.forName(part.getName(), true, start).getDeclaredConstructor();
            // Lets the constructor be invoked even where the part class or its constructor is not
            // public.
            constructor.setAccessible(true);
            return ((Callable<T>) constructor.newInstance()).call();
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one loader.
     */
    private static synchronized ClassLoader loader() throws IOException, URISyntaxException {
        if (loader == null) {
            Path codeSource = Path.of(ModLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path root = AccessorMixins.classesRoot(codeSource);
            AccessorMixins.MixinClassLoader mod = new AccessorMixins.MixinClassLoader(
                    codeSource, root, AccessorMixins.read(root, false), StartHost.class.getClassLoader());
            // The test classes folder is taken from where this class itself was loaded.
            loader = new TestClassLoader(Path.of(StartHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()), mod);
        }
        return loader;
    }

    /** The test classes, child first, over the mod's loader. */
    private static final class TestClassLoader extends ClassLoader {
        private final Path testClasses;

        TestClassLoader(Path testClasses, ClassLoader mod) {
            super("hyw-tests", mod);
            this.testClasses = testClasses;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Uses the same per-name lock that ClassLoader.loadClass takes.
            synchronized (getClassLoadingLock(name)) {
                // Checked first because defining the same name twice in one loader throws a
                // LinkageError.
                Class<?> loaded = findLoadedClass(name);
                Path file = testClasses.resolve(name.replace('.', '/') + ".class");
                // StartHost goes to the parents, so no second copy with its own cached loader
                // field is defined here.
                if (loaded == null && Files.exists(file) && !name.equals(StartHost.class.getName())) {
                    try {
                        byte[] bytes = Files.readAllBytes(file);
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        // Wrapped because loadClass declares only ClassNotFoundException.
                        throw new UncheckedIOException(e);
                    }
                }
                if (loaded == null) {
                    return super.loadClass(name, resolve);
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }
    }
}
