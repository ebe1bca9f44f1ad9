/*
 * Gives one layer a single loader that searches in a fixed order: first an optional
 * ClassPathClassLoader over the layer's own paths, then each ancestor loader in list order, then
 * the direct parent through normal ClassLoader delegation. Resources follow the same order, and
 * getResources gathers from all of these places and drops duplicates by external form. With
 * several ancestors, the inner loader's parent is a nested composite over the system loader and
 * those ancestors, so the inner loader's own parent-first delegation reaches them too. close
 * releases only the inner loader.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nullable;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Class loader that composes class paths of more than one class loaders.
 * <p>
 */
class CompositeApplicationLayerClassLoader extends ClassLoader implements ICloseCallAwareAutoCloseableClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    /**
     * Holds null when the list given was null or empty, so every check tests only for null.
     */
    private final List<ClassLoader> multipleParentLayersClassLoaders;
    /**
     * Null for the constructors without class-path locations; every lookup checks it.
     */
    private final ClassPathClassLoader classPathClassLoader;
    /**
     * Names quoted in the not-found message, beginning with the layer name.
     */
    private final List<String> classLoadersNames;
    private boolean closed;

    CompositeApplicationLayerClassLoader(String layerName, ClassLoader directParent) {
        this(layerName, directParent, Collections.emptyList());
    }

    CompositeApplicationLayerClassLoader(String layerName, Set<Path> classPathLocations, ClassLoader directParent) {
        // With no ancestors, the inner class-path loader uses directParent as its parent.
        this(layerName, classPathLocations, directParent, Collections.emptyList());
    }

    CompositeApplicationLayerClassLoader(String layerName, ClassLoader directParent, List<ClassLoader> multipleParentLayersClassLoaders) {
        // directParent is the ClassLoader parent that super.loadClass and super.getResource fall
        // back to.
        super(layerName, Objects.requireNonNull(directParent, "directParent classloader must not be null"));
        this.multipleParentLayersClassLoaders = requireNullOrContainsNoNulls(multipleParentLayersClassLoaders);
        this.classPathClassLoader = null;

        this.classLoadersNames = new ArrayList<>();
        this.classLoadersNames.add(layerName);
        // With ancestors, only their non-empty names are listed, followed by the direct parent's
        // name when it is non-empty. For layer L, ancestors A and an unnamed B, and parent P, the
        // list is L, A, P. Without ancestors, the parent's name is added even when it is null.
        if (this.multipleParentLayersClassLoaders != null) {
            //@formatter:off
            this.multipleParentLayersClassLoaders
                .stream()
                .map(ClassLoader::getName)
                .filter(n -> n != null && !n.isEmpty())
                .forEachOrdered(this.classLoadersNames::add);
            //@formatter:on
            if (directParent.getName() != null && !directParent.getName().isEmpty()) {
                this.classLoadersNames.add(directParent.getName());
            }
        } else {
            this.classLoadersNames.add(directParent.getName());
        }
    }

    CompositeApplicationLayerClassLoader(String layerName, Set<Path> classPathLocations, ClassLoader directParent,
            List<ClassLoader> multipleParentLayersClassLoaders) {
        super(layerName, Objects.requireNonNull(directParent, "directParent classloader must not be null"));
        this.multipleParentLayersClassLoaders = requireNullOrContainsNoNulls(multipleParentLayersClassLoaders);
        // A class missing from the paths is then looked up in the ancestors and the system loader
        // by the inner loader's own delegation.
        this.classPathClassLoader = ClassPathClassLoader.createClassPathClassLoader(layerName,
                Objects.requireNonNull(classPathLocations, "classPathLocations classloader must not be null"),
                multipleParentLayersClassLoaders.isEmpty() ? directParent
                        : new CompositeApplicationLayerClassLoader(layerName, getSystemClassLoader(), multipleParentLayersClassLoaders));

        this.classLoadersNames = new ArrayList<>();
        this.classLoadersNames.add(layerName);
        // The inner loader is named after the layer. Layer L with ancestors A and B and parent P
        // lists L, A, B, P, L; without ancestors it lists L, L, P.
        if (this.multipleParentLayersClassLoaders != null) {
            //@formatter:off
            this.multipleParentLayersClassLoaders.stream()
                    .map(ClassLoader::getName)
                    .filter(n -> n != null && !n.isEmpty())
                    .forEachOrdered(this.classLoadersNames::add);
            //@formatter:on
            if (directParent.getName() != null && !directParent.getName().isEmpty()) {
                this.classLoadersNames.add(directParent.getName());
            }
            this.classLoadersNames.add(this.classPathClassLoader.getName());
        } else {
            this.classLoadersNames.add(this.classPathClassLoader.getName());
            this.classLoadersNames.add(directParent.getName());
        }
    }

    @Override
    public void close() throws IOException {
        // Ancestors and the direct parent are left open; only the inner loader is closed.
        closed = true;
        if (this.classPathClassLoader != null) {
            this.classPathClassLoader.close();
        }
    }

    @Override
    public boolean closed() {
        return this.closed;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (this.classPathClassLoader != null) {
            try {
                // The single-argument call reaches the inner loader's overridden loadClass, so its
                // back-reference fallback applies as well. A miss is swallowed so the search moves
                // on to the ancestors.
                Class<?> clazz = this.classPathClassLoader.loadClass(name);
                if (resolve) {
                    resolveClass(clazz);
                }
                return clazz;
            } catch (ClassNotFoundException e) {
                // Ignore
            }
        }

        // Ancestors are tried in list order, and the first one that finds the class wins.
        if (this.multipleParentLayersClassLoaders != null) {
            for (ClassLoader ancestor : this.multipleParentLayersClassLoaders) {
                try {
                    Class<?> clazz = ancestor.loadClass(name);
                    if (resolve) {
                        resolveClass(clazz);
                    }
                    return clazz;
                } catch (ClassNotFoundException e) {
                    // Ignore.
                }
            }
        }

        try {
            // As a last resort, directParent is asked parent-first, then this loader's findClass,
            // which ClassLoader leaves throwing.
            Class<?> clazz = super.loadClass(name, resolve);
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;

        } catch (ClassNotFoundException e) {
            // Every failure is replaced by one message listing all the names, for example class
            // x.Y with loaders L, A, P, L.
            throw new ClassNotFoundException(IMessagesList.Messages.failedToLoadClass(name, String.join(", ", classLoadersNames)));
        }
    }

    @Override
    public URL getResource(String name) {
        Objects.requireNonNull(name, "name must not be null");

        // Uses the same order as loadClass; the final super call asks directParent and then
        // findResource.
        if (this.classPathClassLoader != null) {
            URL url = this.classPathClassLoader.getResource(name);
            if (url != null) {
                return url;
            }
        }

        if (this.multipleParentLayersClassLoaders != null) {
            for (ClassLoader parent : this.multipleParentLayersClassLoaders) {
                URL url = parent.getResource(name);
                if (url != null) {
                    return url;
                }
            }
        }

        return super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Objects.requireNonNull(name, "name must not be null");

        // Duplicates are removed by external form; each URL stays in the place where it first
        // appears, so the order is the one in which the loaders are searched.
        LinkedHashMap<String, URL> urls = new LinkedHashMap<>();

        if (this.classPathClassLoader != null) {
            try {
                // Keeps the inner loader from consulting its back reference during this
                // collection. The flag is per thread, so it is cleared in finally; otherwise it
                // would stay set for this thread's later calls.
                this.classPathClassLoader.setSuppressJpmsClassLoaderBackReferenceCall(true);
                Enumeration<URL> resources = this.classPathClassLoader.getResources(name);
                while (resources.hasMoreElements()) {
                    URL url = resources.nextElement();
                    urls.put(url.toExternalForm(), url);
                }
            } finally {
                this.classPathClassLoader.setSuppressJpmsClassLoaderBackReferenceCall(false);
            }
        }

        if (this.multipleParentLayersClassLoaders != null) {
            for (ClassLoader parent : this.multipleParentLayersClassLoaders) {
                Enumeration<URL> resources = parent.getResources(name);
                while (resources.hasMoreElements()) {
                    URL url = resources.nextElement();
                    urls.put(url.toExternalForm(), url);
                }
            }
        }

        // Parent results come last, so a URL already found earlier keeps its earlier position.
        Enumeration<URL> resources = super.getResources(name);
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            urls.put(url.toExternalForm(), url);
        }

        return Collections.enumeration(urls.values());
    }

    @Nullable
    ClassPathClassLoader getClassPathClassLoader() {
        // Null unless a constructor with class-path locations was used.
        return this.classPathClassLoader;
    }

    @Nullable
    private static List<ClassLoader> requireNullOrContainsNoNulls(List<ClassLoader> classLoaders) {
        // Null and empty both become null. Any null element throws a NullPointerException with the
        // message below.
        if (classLoaders == null)
            return null;
        if (classLoaders.isEmpty())
            return null;
        // @formatter:off
        classLoaders.forEach(cl -> Objects.requireNonNull(
                        cl,
                        "Class loaders collections and arrays must not contain nulls as its elements." ));
        // @formatter:on
        return classLoaders;
    }

}
