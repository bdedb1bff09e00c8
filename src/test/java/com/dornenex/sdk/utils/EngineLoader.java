/*
 * Class loader for tests. Classes under com.dornenex. are defined again from the parent's class
 * files, so each loader has its own SpeedControl statics, and only the stub names given to the
 * constructor are read from target/stubs. call and kept let a test reach that SpeedControl and a
 * stub's recorded list through reflection.
 */
package com.dornenex.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Loads com.dornenex.* afresh, child first, so that a case starts from SpeedControl's first state,
 * and serves the chosen engine stand-ins from target/stubs; the other stand-ins stay unknown.
 */
final class EngineLoader extends ClassLoader {

    private static final File STUBS = new File("target/stubs");
    private final List<String> stubs;

    EngineLoader(String... stubs) {
        super(EngineLoader.class.getClassLoader());
        this.stubs = Arrays.asList(stubs);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The per-name lock together with the findLoadedClass check keeps one name from being
        // defined twice, which defineClass would reject.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            String path = name.replace('.', '/') + ".class";
            // Named stubs come first; com.dornenex. classes are read from the parent's resources
            // but defined here, which is what makes them fresh.
            try (InputStream in = stubs.contains(name) ? new FileInputStream(new File(STUBS, path))
                    : name.startsWith("com.dornenex.") ? getParent().getResourceAsStream(path) : null) {
                // Null means neither case, so the usual parent-first lookup applies; a missing
                // stub file throws FileNotFoundException, which becomes ClassNotFoundException
                // below.
                if (in == null) return super.loadClass(name, resolve);
                byte[] b = in.readAllBytes();
                return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    /** Calls the public static method of this loader's SpeedControl that has that name. */
    Object call(String method, Object... args) throws Exception {
        for (Method m : loadClass("com.dornenex.sdk.utils.SpeedControl").getMethods()) {
            // Matches by name and argument count only, so overloads with the same count go to
            // whichever one getMethods lists first.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        }
        throw new NoSuchMethodException(method);
    }

    /** What a stand-in kept: its public static field. */
    @SuppressWarnings("unchecked")
    <T> List<T> kept(String stub, String field) throws Exception {
        // Loaded through this loader, so the list belongs to the same stub class that SpeedControl
        // used; the cast takes the caller's element type on trust.
        return (List<T>) loadClass(stub).getField(field).get(null);
    }
}
