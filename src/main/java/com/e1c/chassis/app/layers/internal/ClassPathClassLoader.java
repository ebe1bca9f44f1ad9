/*
 * Builds a URLClassLoader for one layer from a set of paths and, when a class or resource is not
 * found through its own URLs and parent, asks a second loader that is set later through
 * setJpmsClassLoaderBackReference. Just before each such call a per-thread NotFoundContext is
 * stored, and it is removed after the call. If the second loader calls back into this one, the
 * nested call therefore returns nothing or rethrows the first exception instead of asking the
 * second loader again. getResources merges both loaders' results unless the calling thread has set
 * the suppress flag.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * This classloader is intended to provide loading and accessing to all resources
 * which are located on a classpath which was used in a particular loading context of
 * a certain application layer.
 */
final class ClassPathClassLoader extends URLClassLoader implements ICloseCallAwareAutoCloseableClassLoader {

    static {
        // Registration must happen in the static initializer, before any instance exists, so that
        // the JDK locks per class name instead of on the whole loader.
        ClassLoader.registerAsParallelCapable();
    }

    @Nonnull
    static ClassPathClassLoader createClassPathClassLoader(String layerName, Set<Path> classPathLocations, ClassLoader parent) {
        // Regular files such as jars are added first, in the set's iteration order. A directory is
        // not added itself; instead each of its direct entries is added, after all the files. For
        // {a.jar, lib} where lib holds b.jar, the order is a.jar, b.jar. Paths that are neither a
        // file nor a directory are dropped.
        List<URL> classPathLocationUrls = new ArrayList<>();
        classPathLocations.stream()
                .filter(cp -> Files.isRegularFile(cp))
                .forEach(cp -> {
                    try {
                        classPathLocationUrls.add(cp.toFile().toURI().toURL());
                    } catch (MalformedURLException e) {
                        // Lambdas cannot throw the checked exception, so one bad URL fails the
                        // whole creation as an unchecked exception.
                        throw new IllegalArgumentException(e);
                    }
                });
        classPathLocations.stream()
                .filter(cp -> Files.isDirectory(cp))
                .forEach(cp -> {
                    try (DirectoryStream<Path> paths = Files.newDirectoryStream(cp)) {
                        for (Path path : paths) {
                            classPathLocationUrls.add(path.toFile().toURI().toURL());
                        }
                    } catch (IOException e) {
                        // A directory that cannot be listed fails the whole creation.
                        throw new UncheckedIOException(e);
                    }
                });
        return new ClassPathClassLoader(layerName, classPathLocationUrls.toArray(new URL[0]), parent);
    }

    /**
     * Marks an outgoing call to the back reference on this thread: either a resource name with no
     * exception, or a class name with the ClassNotFoundException this loader already raised.
     */
    private final ThreadLocal<NotFoundContext> nfcBeforeJpmsClassLoaderBackReferenceCall = new ThreadLocal<>();
    /**
     * While true on a thread, getResources skips the back reference; getResource and loadClass
     * ignore this flag.
     */
    private final ThreadLocal<Boolean> suppressJpmsClassLoaderBackReferenceCall = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * While null, every lookup behaves like a plain URLClassLoader.
     */
    private ClassLoader jpmsClassLoaderBackReference;
    private boolean closed;

    void setJpmsClassLoaderBackReference(ClassLoader jpmsClassLoaderBackReference) {
        this.jpmsClassLoaderBackReference = jpmsClassLoaderBackReference;
    }

    void setSuppressJpmsClassLoaderBackReferenceCall(boolean value) {
        suppressJpmsClassLoaderBackReferenceCall.set(value);
    }

    private ClassPathClassLoader(String name, URL[] urls, ClassLoader parent) {
        super(name, urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // A context present on entry means this call is nested inside a back-reference call from
        // this thread. It is cleared in every branch, so it affects only the first nested call.
        NotFoundContext nfc = nfcBeforeJpmsClassLoaderBackReferenceCall.get();
        if (nfc != null) {
            if (nfc.isForResource()) {
                // We are here from getResource() or getResources()
                nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
            } else {
                // We are here from loadClass()
                if (nfc.getTargetName().equals(name)) {
                    nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
                    // A nested request for the same class that already failed here rethrows that
                    // first failure instead of asking the back reference again, which would
                    // recurse.
                    throw nfc.getException();
                } else {
                    nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
                }
            }
        }

        try {
            Class<?> loadedClass = super.loadClass(name, resolve);
            nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
            return loadedClass;
        } catch (ClassNotFoundException e) {
            if (jpmsClassLoaderBackReference == null) {
                throw e;
            }

            // The back reference is tried only after the parent and the own URLs fail.
            nfcBeforeJpmsClassLoaderBackReferenceCall.set(NotFoundContext.createForClass(name, e));
            try {
                return jpmsClassLoaderBackReference.loadClass(name);
            } catch (ClassNotFoundException ignored) {
                // The back reference's own failure is dropped, so callers see the exception from
                // this loader's search.
                throw e;
            } finally {
                // Removing the marker in finally keeps a thrown error from misrouting this
                // thread's next lookup.
                nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
            }
        }
    }

    @Override
    public URL getResource(String name) {
        NotFoundContext nfc = nfcBeforeJpmsClassLoaderBackReferenceCall.get();
        if (nfc != null) {
            // Any loadClass() call is always consequent in the call stack, that's
            // why non-null context defined here imperatively means that it
            // was put in getResources()/getResource().
            nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
            return null;
        }
        URL resource = super.getResource(name);
        if (resource != null) {
            return resource;
        }

        if (jpmsClassLoaderBackReference == null) {
            return null;
        }
        // The back reference is asked only after a miss, so a name found on both sides resolves
        // here.
        nfcBeforeJpmsClassLoaderBackReferenceCall.set(NotFoundContext.createForResource(name));
        try {
            resource = jpmsClassLoaderBackReference.getResource(name);
        } finally {
            nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
        }
        return resource;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        NotFoundContext nfc = nfcBeforeJpmsClassLoaderBackReferenceCall.get();
        if (nfc != null) {
            // Any loadClass() call is always consequent in the call stack, that's
            // why non-null context defined here imperatively means that it
            // was put in getResources()/getResource().
            nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
            return Collections.<URL>emptyEnumeration();
        }

        Enumeration<URL> resources = super.getResources(name);

        if (suppressJpmsClassLoaderBackReferenceCall.get()) {
            return resources;
        }
        if (jpmsClassLoaderBackReference == null) {
            return resources;
        }

        nfcBeforeJpmsClassLoaderBackReferenceCall.set(NotFoundContext.createForResource(name));
        Enumeration<URL> moreResources;
        try {
            moreResources = jpmsClassLoaderBackReference.getResources(name);
        } finally {
            nfcBeforeJpmsClassLoaderBackReferenceCall.remove();
        }
        // When the back reference adds nothing, the original enumeration is returned uncopied.
        if (!moreResources.hasMoreElements()) {
            return resources;
        }
        ArrayList<URL> resourcesList = Collections.list(resources);
        resourcesList.addAll(Collections.list(moreResources));
        // Deduplication by external form keeps each URL at its first occurrence, with own URLs
        // first: [x, y] plus [y, z] gives x, y, z.
        LinkedHashMap<String, URL> urls = new LinkedHashMap<>();
        for (URL url : resourcesList) {
            urls.put(url.toExternalForm(), url);
        }
        return Collections.enumeration(urls.values());
    }

    @Override
    public boolean closed() {
        return this.closed;
    }

    @Override
    public void close() throws IOException {
        // The flag is set first, so closed() reports true even if super.close() throws.
        this.closed = true;
        super.close();
    }

    /**
     * A null exception marks a resource lookup. createForClass demands a non-null one, so
     * isForResource and isForClass are always opposite.
     */
    private final static class NotFoundContext {
        private final String targetName;
        private final ClassNotFoundException exception;

        static NotFoundContext createForResource(String resourceName) {
            return new NotFoundContext(Objects.requireNonNull(resourceName), null);
        }

        static NotFoundContext createForClass(String className, ClassNotFoundException exception) {
            return new NotFoundContext(Objects.requireNonNull(className), Objects.requireNonNull(exception));
        }

        NotFoundContext(String targetName, ClassNotFoundException exception) {
            this.targetName = targetName;
            this.exception = exception;
        }

        @Nonnull
        public String getTargetName() {
            return this.targetName;
        }

        @Nullable
        public ClassNotFoundException getException() {
            return this.exception;
        }

        boolean isForResource() {
            return this.exception == null;
        }

        boolean isForClass() {
            return this.exception != null;
        }

    } // class NotFoundContext

}
