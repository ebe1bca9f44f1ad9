/*
 * Gives out wrappers around one shared factory that keeps a registry of live application layers by
 * name and watches for layers whose class loaders were never closed. Each getInstance call returns
 * a new wrapper and records a phantom reference to it; registering into an empty list also starts
 * a leak detector thread and a shutdown thread. Tracked layers are held weakly and the loader to
 * close is held strongly, so after a layer is collected the detector checks that loader and closes
 * it if needed. Once every wrapper has been collected, the shutdown thread stops the detector.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.layers.api.ApplicationLayerException;
import com.e1c.chassis.app.layers.api.IApplicationLayer;
import com.e1c.chassis.app.layers.api.IApplicationLayerBuilder;
import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;
import com.e1c.chassis.app.runtime.api.IRuntimeLayout;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.WeakHashMap;

import net.jcip.annotations.GuardedBy;

/**
 * Standart application layer factory. Keeps track of created layers to avoid duplication of names.
 * Also tries to detect memory leaks..
 * <p>
 * Standart layers:
 * <ul>
 * <li>{@code empty} - empty and parentless layer.</li>
 * <li>{@code boot} - boot layer, which contains JDK modules. It will not contain anything else.</li>
 * <li>{@code base} - layer built from the base directory of the runtime layout, if that directory
 * contains modules or unnamed classes.</li>
 * <li>{@code chassis} - layer with chassis framework.</li>
 * </ul>
 */
final class ApplicationLayerFactory implements IApplicationLayerFactory {
    /**
     * The one real factory; every wrapper from getInstance delegates to it, so all callers share
     * one layer registry and one base/chassis layer.
     */
    private static final ApplicationLayerFactory INSTANCE = new ApplicationLayerFactory();

    private static final String LAYERS_LEAK_DETECTOR_THREAD_NAME = "module-layers-leak-detector";
    private static final String LAYERS_LEAK_DETECTOR_SHUTDOWN_THREAD_NAME = "module-layers-leak-detector-shutdown";

    /**
     * Guards the wrapper reference list, so the empty-check and thread start in getInstance cannot
     * interleave with the removal and stop decision in the shutdown thread.
     */
    private static final Object MANAGEMENT_LOCK = new Object();
    /**
     * One phantom reference per wrapper still in use. Keeping the reference objects in this list
     * keeps them reachable, which they must be for the collector to enqueue them; an empty list
     * means the detector threads must be started on the next getInstance call.
     */
    @GuardedBy("MANAGEMENT_LOCK")
    private static final ArrayList<Reference<? extends ApplicationLayerFactoryWrap>> EXISTENT_OBJECTS_REFERENCES =
        new ArrayList<>();
    /**
     * Receives a wrapper's phantom reference once callers drop that wrapper; only the shutdown
     * thread drains it.
     */
    private static final ReferenceQueue<ApplicationLayerFactoryWrap> CREATED_OBJECTS_REFERENCE_QUEUE =
        new ReferenceQueue<>();

    /**
     * Always builds a new wrapper around INSTANCE. Example: the first call finds the list empty,
     * adds its reference and starts both daemon threads; a second call finds one entry and only
     * adds. If both wrappers are later collected, the shutdown thread empties the list and stops
     * the detector, and the next call starts a fresh pair.
     */
    static IApplicationLayerFactory getInstance() {
        ApplicationLayerFactoryWrap applicationLayerFactoryWrap;
        synchronized (MANAGEMENT_LOCK) {
            applicationLayerFactoryWrap = new ApplicationLayerFactoryWrap(INSTANCE);
            if (EXISTENT_OBJECTS_REFERENCES.isEmpty()) {
                EXISTENT_OBJECTS_REFERENCES.add(new PhantomReference<>(applicationLayerFactoryWrap,
                    CREATED_OBJECTS_REFERENCE_QUEUE));
                ModuleLayersLeakDetectorThread leakDetectorThread = new ModuleLayersLeakDetectorThread(INSTANCE);
                leakDetectorThread.setName(LAYERS_LEAK_DETECTOR_THREAD_NAME);
                leakDetectorThread.setDaemon(true);
                leakDetectorThread.start();

                ModuleLayersLeakDetectorShutdownThread leakDetectorShutdownThread =
                    new ModuleLayersLeakDetectorShutdownThread(leakDetectorThread);
                leakDetectorShutdownThread.setName(LAYERS_LEAK_DETECTOR_SHUTDOWN_THREAD_NAME);
                leakDetectorShutdownThread.setDaemon(true);
                leakDetectorShutdownThread.start();
            } else {
                EXISTENT_OBJECTS_REFERENCES.add(new PhantomReference<>(applicationLayerFactoryWrap,
                    CREATED_OBJECTS_REFERENCE_QUEUE));
            }
        }
        return applicationLayerFactoryWrap;
    }

    private final Object layersLock = new Object();
    /**
     * Keyed weakly by module layer, with the value a weak reference to its ApplicationLayer, so
     * the registry never keeps a layer alive; lookups must skip references that were already
     * cleared.
     */
    @GuardedBy("layersLock")
    private final WeakHashMap<ModuleLayer, WeakReference<ApplicationLayer>> managedLayers = new WeakHashMap<>();
    /**
     * Volatile so baseLayer can test it without the lock. It is only ever set to true, so once the
     * layout is found to have no base directories, every later call returns null at once.
     */
    @GuardedBy("layersLock")
    private volatile boolean noBaseLayer = false;
    /**
     * Holds strongly the loader to check for each tracked layer: the parent loader when the layer
     * closes its parent, else its own. Keys are the weak references themselves, matched by
     * identity, so the detector finds the entry for whatever reference the queue returns.
     */
    @GuardedBy("layersLock")
    private final HashMap<Reference<? extends ApplicationLayer>, ClassLoader> managedLayersClassLoaders =
        new HashMap<>();
    /**
     * The weak references created in trackCreatedApplicationLayer land here once their layers are
     * collected; the detector thread drains it.
     */
    private final ReferenceQueue<ApplicationLayer> managedLayersQueue = new ReferenceQueue<>();

    /**
     * Creates new application layer factory.
     */
    private ApplicationLayerFactory() {}

    @Override
    @Nonnull
    public IApplicationLayer emptyLayer() {
        return EmptyApplicationLayer.getInstance();
    }

    @Override
    @Nonnull
    public IApplicationLayer bootLayer() {
        return BootApplicationLayer.getInstance();
    }

    @Override
    @Nullable
    public IApplicationLayer baseLayer() {
        // Cached negative answer from an earlier call, set only inside the locked section below.
        if (noBaseLayer) {
            return null;
        }

        IApplicationLayer baseLayer = findApplicationLayerByName(ApplicationLayer.BASE_APPLICATION_LAYER_NAME);
        if (baseLayer != null) {
            return baseLayer;
        }

        // Lookup is repeated under the lock because another thread may have built the base layer
        // between the first lookup and taking the lock.
        synchronized (layersLock) {
            baseLayer = findApplicationLayerByName(ApplicationLayer.BASE_APPLICATION_LAYER_NAME);
            if (baseLayer != null) {
                return baseLayer;
            }

            ApplicationLayerBuilder builder = applicationLayerBuilder();
            // Stays true only when neither the modules nor the unnamed directory exists. Example:
            // a layout with only an unnamed directory adds that class path, clears this flag and
            // builds a class-path-only base layer.
            boolean noBase = true;
            Path baseModulesDirectory = getLayout()
                .baseLayer()
                .modules();
            if (Files.isDirectory(baseModulesDirectory)) {
                builder.addModulePath(baseModulesDirectory);
                noBase = false;
            }

            Path baseClasspathDirectory = getLayout()
                .baseLayer()
                .unnamed();
            if (Files.isDirectory(baseClasspathDirectory)) {
                builder.addClassPath(baseClasspathDirectory);
                noBase = false;
            }

            if (noBase) {
                noBaseLayer = true;
                return null;
            }

            return builder.standardLayerName(ApplicationLayer.BASE_APPLICATION_LAYER_NAME)
                .useAllModulesAsRootModules()
                .build();
        }
    }

    @Override
    @Nonnull
    public IApplicationLayer chassisLayer() {
        // Same unlocked lookup, then locked re-check, as in baseLayer. Unlike customLayerBuilder,
        // missing directories are simply skipped here and raise no error.
        IApplicationLayer chassisLayer = findApplicationLayerByName(ApplicationLayer.CHASSIS_APPLICATION_LAYER_NAME);
        if (chassisLayer != null) {
            return chassisLayer;
        }

        synchronized (layersLock) {
            chassisLayer = findApplicationLayerByName(ApplicationLayer.CHASSIS_APPLICATION_LAYER_NAME);
            if (chassisLayer != null) {
                return chassisLayer;
            }

            Path chassisModulesDirectory = getLayout()
                .chassisLayer()
                .modules();
            Path chassisClasspathDirectory = getLayout()
                .chassisLayer()
                .unnamed();

            ApplicationLayerBuilder builder = applicationLayerBuilder();
            if (Files.isDirectory(chassisModulesDirectory)) {
                builder.addModulePath(chassisModulesDirectory);
            }
            if (Files.isDirectory(chassisClasspathDirectory)) {
                builder.addClassPath(chassisClasspathDirectory);
            }

            // Links to base, building it first when the layout has it; without base, chassis stays
            // on the boot layer. layersLock is reentrant, so baseLayer takes it again here.
            IApplicationLayer baseLayer = baseLayer();
            if (baseLayer != null) {
                builder.addParentLayer(baseLayer);
            }

            return builder.standardLayerName(ApplicationLayer.CHASSIS_APPLICATION_LAYER_NAME)
                .useAllModulesAsRootModules()
                .build();
        }
    }

    @Override
    @Nonnull
    public ApplicationLayerBuilder applicationLayerBuilder() {
        return new ApplicationLayerBuilder(this);
    }

    @Override
    @Nonnull
    public IApplicationLayerBuilder customLayerBuilder(String customDirectoryName) {
        // The directory name doubles as the layer name.
        return customLayerBuilder(customDirectoryName, customDirectoryName);
    }

    @Override
    @Nonnull
    public IApplicationLayerBuilder customLayerBuilder(String name, String customDirectoryName) {
        // Checks the layout before returning, so a caller gets an ApplicationLayerException here
        // rather than an empty builder. The name is not checked for uniqueness at this point.
        ApplicationLayerBuilder builder = new ApplicationLayerBuilder(this);
        builder.useAllModulesAsRootModules();
        builder.layerName(name);
        IRuntimeLayout.ILayerLayout customLayer = getLayout()
            .customLayer(customDirectoryName);
        // The custom layer directory itself must exist; then at least one of its modules or
        // unnamed subdirectories must, or the second exception below is thrown.
        if (!Files.isDirectory(customLayer.path())) {
            throw new ApplicationLayerException(
                IMessagesList.Messages.customLayerDirectoryDoesnotExist(name, customLayer.path()));
        }

        Path modules = customLayer.modules();
        Path unnamed = customLayer.unnamed();
        boolean hasModules = false;
        if (Files.isDirectory(modules)) {
            builder.addModulePath(modules);
            hasModules = true;
        }

        if (Files.isDirectory(unnamed)) {
            builder.addClassPath(unnamed);
            hasModules = true;
        }

        if (!hasModules) {
            throw new ApplicationLayerException(
                IMessagesList.Messages.noneOfModulesOrUnnamedExist(name, customLayer.path()));
        }

        return builder;
    }

    @Override
    @Nullable
    public IApplicationLayer findApplicationLayerByName(String layerName) {
        // The built-in empty and boot names are answered without the registry; any other name is a
        // linear scan of live layers under layersLock, returning null when none matches.
        LayersPreconditions.checkArgument(layerName != null && !layerName.isEmpty(),
            "layerName must not be null or empty.");
        if (EmptyApplicationLayer.EMPTY_APPLICATION_LAYER_NAME.equals(layerName)) {
            return emptyLayer();
        }
        if (BootApplicationLayer.BOOT_APPLICATION_LAYER_NAME.equals(layerName)) {
            return bootLayer();
        }

        synchronized (layersLock) {
            for (WeakReference<ApplicationLayer> applicationLayerWeakRef : managedLayers.values()) {
                ApplicationLayer applicationLayer = applicationLayerWeakRef.get();
                if (applicationLayer != null && applicationLayer.name().equals(layerName)) {
                    return applicationLayer;
                }
            }
        }

        return null;
    }

    /**
     * Under layersLock: rejects a duplicate name among live layers and a layer whose tracked
     * loader is not close-aware, closing the rejected layer and attaching any close failure as
     * suppressed to the thrown exception. Only a layer that passes both checks is entered into the
     * maps, so a rejected one is never watched by the detector.
     */
    void trackCreatedApplicationLayer(ApplicationLayer newApplicationLayer) {
        synchronized (layersLock) {
            if (!isUniqueApplicationLayerName(newApplicationLayer)) {
                IllegalArgumentException iae =
                    new IllegalArgumentException(newApplicationLayer.name() + " is not unique.");
                closeLayerQuietlyWithSuppressing(newApplicationLayer, iae);
                throw iae;
            }

            if (!hasCorrectClassLoader(newApplicationLayer)) {
                IllegalArgumentException iae = new IllegalArgumentException(
                    "Developer error: " + newApplicationLayer.name() + " must have "
                        + ICloseCallAwareAutoCloseableClassLoader.class.getSimpleName() + " as its parent.");
                closeLayerQuietlyWithSuppressing(newApplicationLayer, iae);
                throw iae;
            }

            WeakReference<ApplicationLayer> newApplicationLayerRef =
                new WeakReference<ApplicationLayer>(newApplicationLayer, managedLayersQueue);
            // Must pick the same loader that hasCorrectClassLoader checked, so the detector later
            // finds a close-aware loader.
            if (newApplicationLayer.closeParent()) {
                managedLayersClassLoaders.put(newApplicationLayerRef, newApplicationLayer.classLoader()
                    .getParent());
            } else {
                managedLayersClassLoaders.put(newApplicationLayerRef, newApplicationLayer.classLoader());
            }
            managedLayers.put(newApplicationLayer.moduleLayer(), newApplicationLayerRef);
        }
    }

    @Nonnull
    private IRuntimeLayout getLayout() {
        // A new ServiceLoader per call, searching the layer of this class's module. Exactly one
        // implementation is required: none or several throw IllegalStateException.
        ServiceLoader<IRuntimeLayout> loader = ServiceLoader.load(getClass().getModule()
            .getLayer(), IRuntimeLayout.class);
        Iterator<IRuntimeLayout> it = loader.iterator();
        if (!it.hasNext()) {
            throw new IllegalStateException(IMessagesList.Messages.cannotLookupRuntimeLayout());
        }

        IRuntimeLayout service = it.next();
        if (it.hasNext()) {
            throw new IllegalStateException(IMessagesList.Messages.multipleImplementationsOfRuntimeLayout());
        }

        return service;
    }

    private boolean hasCorrectClassLoader(ApplicationLayer applicationLayer) {
        if (applicationLayer.closeParent()) {
            return applicationLayer.classLoader()
                .getParent() instanceof ICloseCallAwareAutoCloseableClassLoader;
        } else {
            return applicationLayer.classLoader() instanceof ICloseCallAwareAutoCloseableClassLoader;
        }
    }

    /**
     * A failure while closing never replaces the caller's exception; it only rides along as
     * suppressed.
     */
    private void closeLayerQuietlyWithSuppressing(ApplicationLayer newApplicationLayer, Exception resultException) {
        try {
            newApplicationLayer.close();
        } catch (Exception e) {
            resultException.addSuppressed(e);
        }
    }

    /**
     * Caller must hold layersLock. Names match with equals, so case matters, and cleared
     * references are ignored, so a name frees up once its layer is collected.
     */
    private boolean isUniqueApplicationLayerName(ApplicationLayer newApplicationLayer) {
        for (WeakReference<ApplicationLayer> applicationLayerWeakRef : managedLayers.values()) {
            ApplicationLayer applicationLayer = applicationLayerWeakRef.get();
            if (applicationLayer != null && applicationLayer.name()
                .equals(newApplicationLayer.name())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Object actually handed to callers; it holds only the shared factory and forwards every call.
     * Its reachability, not the factory's, is what the phantom references watch, so dropping all
     * wrappers lets the threads stop.
     */
    private static final class ApplicationLayerFactoryWrap implements IApplicationLayerFactory {
        private final ApplicationLayerFactory factory;

        ApplicationLayerFactoryWrap(ApplicationLayerFactory factory) {
            this.factory = Objects.requireNonNull(factory, "factory must not be null.");
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public IApplicationLayer emptyLayer() {
            return factory.emptyLayer();
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public IApplicationLayer bootLayer() {
            return factory.bootLayer();
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        @Override
        public IApplicationLayer baseLayer() {
            return factory.baseLayer();
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public IApplicationLayer chassisLayer() {
            return factory.chassisLayer();
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public IApplicationLayerBuilder applicationLayerBuilder() {
            return factory.applicationLayerBuilder();
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public IApplicationLayerBuilder customLayerBuilder(String customDirectoryName) {
            return factory.customLayerBuilder(customDirectoryName);
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public IApplicationLayerBuilder customLayerBuilder(String name, String customDirectoryName) {
            return factory.customLayerBuilder(name, customDirectoryName);
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        @Override
        public IApplicationLayer findApplicationLayerByName(String name) {
            return factory.findApplicationLayerByName(name);
        }
    }

    /**
     * Blocks on managedLayersQueue; for each collected layer it takes the recorded loader out of
     * the map under the lock, then closes it with a message if it is still open, or reports a
     * loader of the wrong type. A null loader is skipped. It ends when interrupted while waiting.
     */
    private static class ModuleLayersLeakDetectorThread extends Thread {
        private final ApplicationLayerFactory factory;

        ModuleLayersLeakDetectorThread(ApplicationLayerFactory factory) {
            this.factory = Objects.requireNonNull(factory, "factory must not be null.");
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Reference<? extends ApplicationLayer> reference = factory.managedLayersQueue.remove();
                    ClassLoader classLoader;
                    synchronized (factory.layersLock) {
                        classLoader = factory.managedLayersClassLoaders.remove(reference);
                    }

                    // @formatter:off
                    /*
                     * The class loader is held strongly while the layer itself is only weakly referenced.
                     * If the layer's class loader is not closed even though garbage collector cleaned
                     * the layer, then the class loader leaked.
                     */
                    // @formatter:on

                    if (classLoader != null) {
                        if (classLoader instanceof ICloseCallAwareAutoCloseableClassLoader) {
                            if (!((ICloseCallAwareAutoCloseableClassLoader)classLoader).closed()) {
                                System.err.println(IMessagesList.Messages.layerNotClosed(classLoader.getName()));
                                try {
                                    ((AutoCloseable)classLoader).close();
                                } catch (Throwable e) {
                                    // The failure is printed and the loop goes on to the next
                                    // collected layer.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            System.err.println(IMessagesList.Messages.wrongClassloader(classLoader.getClass()
                                .getName(), ApplicationLayerFactory.class.getSimpleName()));
                        }
                    }
                }
            } catch (InterruptedException ignoredBecauseItsThread) {
                // Definitely happened because thread has been stopped.
                return;
            }
        }
    }

    /**
     * Drains the wrapper queue, removing each reference under MANAGEMENT_LOCK; when the list
     * becomes empty it interrupts the detector and ends, so a later getInstance sees the empty
     * list and starts a new pair.
     */
    private static class ModuleLayersLeakDetectorShutdownThread extends Thread {
        private final ModuleLayersLeakDetectorThread leakDetectorThread;

        ModuleLayersLeakDetectorShutdownThread(ModuleLayersLeakDetectorThread leakDetectorThread) {
            this.leakDetectorThread = Objects.requireNonNull(leakDetectorThread, "factory must not be null.");
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Reference<? extends ApplicationLayerFactoryWrap> ref =
                        CREATED_OBJECTS_REFERENCE_QUEUE.remove();
                    synchronized (MANAGEMENT_LOCK) {
                        EXISTENT_OBJECTS_REFERENCES.remove(ref);
                        if (EXISTENT_OBJECTS_REFERENCES.isEmpty()) {
                            leakDetectorThread.interrupt();
                            return;
                        }
                    }
                }
            } catch (InterruptedException ignoredBecauseItsThread) {
                // Definitely happened because thread has been stopped.
                return;
            }
        }
    }
}
