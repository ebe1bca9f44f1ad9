/*
 * Collects the settings for a new application layer, and in build turns them into a module layer
 * plus class loaders. Parents are the boot layer, the empty layer, or layers made by the same
 * factory. The chosen case decides which configuration the module paths are resolved against, and
 * which loader becomes the parent of the single loader shared by the layer's modules. Class path
 * jars go into a composite loader that sits between the parents and that module loader. Each built
 * layer is wrapped in ApplicationLayer and registered with the owning factory before it is
 * returned.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.layers.api.IApplicationLayer;
import com.e1c.chassis.app.layers.api.IApplicationLayerBuilder;
import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * State is mutable and build does not reset it, so setters are called before build; the parent and
 * root checks depend on the order of calls.
 */
class ApplicationLayerBuilder implements IApplicationLayerBuilder {
  private static final String JAR_FILE_EXTENSION = ".jar";

  /**
   * Receives every layer this builder produces, through trackCreatedApplicationLayer.
   */
  private final ApplicationLayerFactory parentApplicationLayerFactory;
  /**
   * Set when the boot layer is added as a parent; the boot layer itself is never stored in
   * parentLayers.
   */
  private boolean useBootLayer = false;
  /**
   * Can only be set while no boot or user parent exists, and once it is set, both of those are
   * rejected.
   */
  private boolean useEmptyLayer = false;
  /**
   * Keeps insertion order and drops repeats; this order becomes the order of parent configurations
   * and parent layers after the boot layer.
   */
  private Set<ApplicationLayer> parentLayers = new LinkedHashSet<>();
  private String layerName;
  /**
   * Kept as sets, so a path added twice is used once.
   */
  private Set<Path> modulePaths = new HashSet<>();
  private Set<Path> classPaths = new HashSet<>();
  /**
   * Mutually exclusive with explicit roots; when true, build fills roots with every module name
   * found on the module paths.
   */
  private boolean useAllAsRoots = false;
  private Set<String> roots = new LinkedHashSet<>();
  /**
   * When null, build runs without a privileged block.
   */
  private AccessControlContext accessControlContext;

  ApplicationLayerBuilder(ApplicationLayerFactory parentApplicationLayerFactory) {
    this.parentApplicationLayerFactory = parentApplicationLayerFactory;
  }

  @Nonnull
  @Override
  public IApplicationLayerBuilder addParentLayer(@Nonnull IApplicationLayer layer) {
    LayersPreconditions.checkArgument(layer != null, "layer must not be null.");
    // Boot may be combined with user layers. Adding boot and then layer A leaves useBootLayer true
    // and parentLayers {A}, which builds on user layers, where the boot layer is always a parent
    // anyway.
    if (layer instanceof BootApplicationLayer) {
      LayersPreconditions.checkArgument(!useEmptyLayer,
              "new layer can not be based on bootLayer and emptyLayer simultaneously.");
      useBootLayer = true;
      return this;
    }
    if (layer instanceof EmptyApplicationLayer) {
      LayersPreconditions.checkArgument(!useBootLayer && parentLayers.isEmpty(),
              "empty layer can not be the parent if other layers were specified.");
      useEmptyLayer = true;
      return this;
    }
    // Any other implementation of the interface fails here, because the build needs this package's
    // layer class for its loader and module layer.
    LayersPreconditions.checkArgument(layer instanceof ApplicationLayer,
        "layer instance must be created by the same instance of "
            + IApplicationLayerFactory.class.getSimpleName() + ".");
    LayersPreconditions.checkArgument(!useEmptyLayer,
        "other layers can not be specified if empty layer is the parent.");
    parentLayers.add((ApplicationLayer) layer);
    return this;
  }

  @Nonnull
  @Override
  public IApplicationLayerBuilder addParentLayers(@Nonnull Collection<IApplicationLayer> layers) {
    LayersPreconditions.checkArgument(layers != null, "layers must not be null.");
    // Each element is checked as in addParentLayer, so a null element or a forbidden mix fails
    // partway, leaving the earlier elements added.
    layers.forEach(this::addParentLayer);
    return this;
  }

  @Nonnull
  @Override
  public IApplicationLayerBuilder addParentLayers(@Nonnull IApplicationLayer layer, @Nullable IApplicationLayer... layers) {
    LayersPreconditions.checkArgument(layer != null, "moduleLayer must not be null.");
    addParentLayer(layer);
    // A null varargs array is ignored, but a null element inside it fails the check in
    // addParentLayer.
    if (layers != null) {
      Arrays.stream(layers).forEach(this::addParentLayer);
    }
    return this;
  }


  @Nonnull
  @Override
  public ApplicationLayerBuilder layerName(@Nonnull String layerName) {
    LayersPreconditions.checkArgument((layerName != null) && !layerName.isEmpty(),
        "layerName must not be null or empty.");
    // The names boot, empty, base and chassis are all refused for callers of the public method.
    LayersPreconditions.checkArgument(!BootApplicationLayer.BOOT_APPLICATION_LAYER_NAME.equals(layerName), "layerName must not be equal to \"boot\".");
    LayersPreconditions.checkArgument(!EmptyApplicationLayer.EMPTY_APPLICATION_LAYER_NAME.equals(layerName), "layerName must not be equal to \"empty\".");
    LayersPreconditions.checkArgument(!ApplicationLayer.BASE_APPLICATION_LAYER_NAME.equals(layerName), "layerName must not be equal to \"base\".");
    LayersPreconditions.checkArgument(!ApplicationLayer.CHASSIS_APPLICATION_LAYER_NAME.equals(layerName), "layerName must not be equal to \"chassis\".");
    this.layerName = layerName;
    return this;
  }

  /**
   * Package-private variant of layerName that still refuses boot and empty but lets base and
   * chassis through.
   */
  @Nonnull
  ApplicationLayerBuilder standardLayerName(@Nonnull String layerName) {
    LayersPreconditions.checkArgument((layerName != null) && !layerName.isEmpty(),
        "layerName must not be null or empty.");
    LayersPreconditions.checkArgument(!BootApplicationLayer.BOOT_APPLICATION_LAYER_NAME.equals(layerName), "layerName must not be equal to \"boot\".");
    LayersPreconditions.checkArgument(!EmptyApplicationLayer.EMPTY_APPLICATION_LAYER_NAME.equals(layerName), "layerName must not be equal to \"empty\".");
    this.layerName = layerName;
    return this;
  }

  @Nonnull
  @Override
  public ApplicationLayerBuilder addModulePath(Path modulePath) {
    LayersPreconditions.checkArgument(modulePath != null, "modulePath must not be null.");
    modulePaths.add(modulePath);
    return this;
  }

  @Nonnull
  @Override
  public ApplicationLayerBuilder addClassPath(Path classPath) {
    LayersPreconditions.checkArgument(classPath != null, "classPath must not be null.");
    // A regular .jar file passes, and so does a directory whose entries are all regular .jar
    // files, including an empty directory; a subdirectory or any other file inside makes it fail.
    LayersPreconditions.checkArgument(isJarOrDirectoryWithJars(classPath), "classPath must refer to a jar or " +
            "to a directory with jars " +
            "(exploded jars are not supported).");
    classPaths.add(classPath);
    return this;
  }

  @Nonnull
  @Override
  public ApplicationLayerBuilder addRootModuleName(@Nonnull String rootModuleName) {
    LayersPreconditions.checkArgument(rootModuleName != null, "rootModuleName must not be null.");
    // Refused once useAllModulesAsRootModules was called; duplicate names are dropped by the set,
    // and insertion order is kept.
    LayersPreconditions.checkArgument(!useAllAsRoots, "Can not add root module name if " +
            "useAllModulesAsRootModules was called.");
    roots.add(rootModuleName);
    return this;
  }

  @Nonnull
  @Override
  public ApplicationLayerBuilder addRootModuleNames(@Nonnull Collection<String> rootModuleNames) {
    LayersPreconditions.checkArgument(rootModuleNames != null, "rootModuleNames must not be null.");
    rootModuleNames.forEach(this::addRootModuleName);
    return this;
  }

  @Nonnull
  @Override
  public ApplicationLayerBuilder addRootModuleNames(@Nonnull String rootModuleName, @Nullable String... rootModuleNames) {
    LayersPreconditions.checkArgument(rootModuleName != null, "rootModuleName must not be null.");
    addRootModuleName(rootModuleName);
    if (rootModuleNames != null) {
      Arrays.stream(rootModuleNames).forEach(this::addRootModuleName);
    }
    return this;
  }

  @Nonnull
  @Override
  public IApplicationLayerBuilder useAllModulesAsRootModules() {
    // Only allowed before any root was added; afterwards, addRootModuleName refuses new roots.
    LayersPreconditions.checkArgument(this.roots.isEmpty(), "Method useAllModulesAsRootModules can not be used "
            + "if addRootModuleName was called.");
    useAllAsRoots = true;
    return this;
  }

  @Nonnull
  @Override
  public IApplicationLayerBuilder accessControlContext(@Nonnull AccessControlContext accessControlContext) {
    // There is no null check here; passing null puts build back on the unprivileged path.
    this.accessControlContext = accessControlContext;
    return this;
  }

  @Nonnull
  @Override
  public IApplicationLayer build() {
    // Roots are extended only at build time, so module paths added after
    // useAllModulesAsRootModules are still scanned.
    if (useAllAsRoots) {
      roots.addAll(readAllModuleNames());
    }

    final ApplicationLayer newApplicationLayer;
    if (accessControlContext != null) {
      // The same three-way choice runs inside doPrivileged with the supplied context. The boot
      // check comes first: with no parent at all it is true, so that case builds on the boot
      // layer.
      newApplicationLayer = AccessController.doPrivileged((PrivilegedAction<ApplicationLayer>) () -> {
        if (shouldBaseOnBootLayerOnly()) {
          return buildOnBootLayer();
        } else if (shouldBaseOnEmptyLayer()) {
          return buildOnEmptyLayer();
        } else {
          return buildOnUserLayers();
        }
      }, accessControlContext);
    } else {
      if (shouldBaseOnBootLayerOnly()) {
        newApplicationLayer = buildOnBootLayer();
      } else if (shouldBaseOnEmptyLayer()) {
        newApplicationLayer = buildOnEmptyLayer();
      } else {
        newApplicationLayer = buildOnUserLayers();
      }
    }
    // Registered only after the layer is fully built; if any check or resolution throws, nothing
    // is tracked.
    parentApplicationLayerFactory.trackCreatedApplicationLayer(newApplicationLayer);
    return newApplicationLayer;
  }

  @Nonnull
  private Set<String> readAllModuleNames() {
    // With no module paths the composed finder is empty, and an empty set results.
    ModuleFinder allModulesFinder = ModuleFinder.compose(modulePaths.stream()
            .map(ModuleFinder::of).toArray(ModuleFinder[]::new));

    Set<ModuleReference> allModulesReferences = allModulesFinder.findAll();

    return allModulesReferences.stream().map(m -> m.descriptor().name()).collect(Collectors.toSet());
  }

  private boolean shouldBaseOnBootLayerOnly() {
    // True for an explicit boot parent without user layers, and also when no parent was given at
    // all.
    return (useBootLayer && parentLayers.isEmpty())
            || (!useEmptyLayer && !useBootLayer && parentLayers.isEmpty());
  }

  private boolean shouldBaseOnEmptyLayer() {
    return useEmptyLayer;
  }

  @Nonnull
  private ApplicationLayer buildOnBootLayer() {
    LayersPreconditions.checkArgument(shouldBaseOnBootLayerOnly(),
        "Developer error: method can be used with base layer as a parent only.");
    LayersPreconditions.checkArgument((layerName != null) && !layerName.isEmpty(),
        "layerName must be specified.");
    LayersPreconditions.checkArgument(!classPaths.isEmpty() || !modulePaths.isEmpty(),
        "Classpath or module path must not be empty.");

    ClassLoader layerClassLoaderParent;
    // In the else branch classPaths is empty, so the class path loader is created from an empty
    // set with the system loader as its parent.
    if (!classPaths.isEmpty()) {
      layerClassLoaderParent = new CompositeApplicationLayerClassLoader(
            layerName, classPaths, ClassLoader.getSystemClassLoader());
    } else {
      layerClassLoaderParent = ClassPathClassLoader.createClassPathClassLoader(
              layerName, classPaths, ClassLoader.getSystemClassLoader());
    }

    ModuleFinder modulesFinders = ModuleFinder.compose(modulePaths.stream()
        .map(ModuleFinder::of).toArray(ModuleFinder[]::new));

    // Resolution is against the boot configuration, and system modules are searched after the
    // module paths; binding also adds service providers that these finders offer.
    Configuration baseConf = ModuleLayer.boot().configuration()
        .resolveAndBind(modulesFinders, ModuleFinder.ofSystem(), roots);

    // Every module gets one shared loader whose parent is the loader above, so the first module's
    // loader stands for the whole layer.
    ModuleLayer.Controller moduleLayerController = ModuleLayer.defineModulesWithOneLoader(
            baseConf,
            List.of(ModuleLayer.boot()),
            layerClassLoaderParent);
    // With modules, closeParent is true, so close() shuts the parent loader. With none resolved
    // there is no module loader, so the parent becomes the layer loader and closeParent is false.
    if (moduleLayerController.layer().modules().size() > 0) {
      ClassLoader layerClassLoader =
              moduleLayerController.layer().modules().iterator().next().getClassLoader();
      return new ApplicationLayer(
              layerName,
              moduleLayerController,
              layerClassLoader,
              true,
              buildLayerToString());
    } else {
      return new ApplicationLayer(
              layerName,
              moduleLayerController,
              layerClassLoaderParent,
              false,
              buildLayerToString());
    }
  }

  @Nonnull
  private ApplicationLayer buildOnEmptyLayer() {
    LayersPreconditions.checkArgument(shouldBaseOnEmptyLayer(),
            "Developer error: method can be used with empty layer as a parent only.");
    LayersPreconditions.checkArgument((layerName != null) && !layerName.isEmpty(),
            "layerName must be specified.");
    LayersPreconditions.checkArgument(!classPaths.isEmpty() || !modulePaths.isEmpty(),
            "Classpath or module path must not be empty.");

    ClassLoader layerClassLoaderParent;
    // Mirrors the boot case, but the loaders chain to the empty layer's loader instead of the
    // system loader.
    if (!classPaths.isEmpty()) {
      layerClassLoaderParent = new CompositeApplicationLayerClassLoader(
              layerName,
              classPaths,
              EmptyApplicationLayer.getInstance().classLoader());
    } else {
      layerClassLoaderParent = ClassPathClassLoader.createClassPathClassLoader(
              layerName, classPaths,
              EmptyApplicationLayer.getInstance().classLoader());
    }

    ModuleFinder modulesFinders = ModuleFinder.compose(modulePaths.stream()
            .map(ModuleFinder::of).toArray(ModuleFinder[]::new));

    // Resolving on the empty configuration gives no boot modules as parents; only the module paths
    // and system modules can supply dependencies.
    Configuration baseConf = ModuleLayer.empty().configuration()
            .resolveAndBind(modulesFinders, ModuleFinder.ofSystem(), roots);

    ModuleLayer.Controller moduleLayerController = ModuleLayer.defineModulesWithOneLoader(
            baseConf,
            List.of(ModuleLayer.empty()),
            layerClassLoaderParent);
    if (moduleLayerController.layer().modules().size() > 0) {
      ClassLoader layerClassLoader =
              moduleLayerController.layer().modules().iterator().next().getClassLoader();
      return new ApplicationLayer(
              layerName,
              moduleLayerController,
              layerClassLoader,
              true,
              buildLayerToString());
    } else {
      return new ApplicationLayer(
              layerName,
              moduleLayerController,
              layerClassLoaderParent,
              false,
              buildLayerToString());
    }
  }

  @Nonnull
  private ApplicationLayer buildOnUserLayers() {
    LayersPreconditions.checkArgument((!shouldBaseOnBootLayerOnly()) && (!shouldBaseOnEmptyLayer()),
      "Developer error: method can not be used with base layer as a parent.");
    LayersPreconditions.checkArgument((!parentLayers.isEmpty()),
        "New layer can be based on the base layer or on other layers.");
    LayersPreconditions.checkArgument((layerName != null) && !layerName.isEmpty(),
        "layerName must be specified.");
    LayersPreconditions.checkArgument(!classPaths.isEmpty() || !modulePaths.isEmpty(),
        "Classpath or module path must not be empty.");

    // distinct collapses parents that share one loader: two parents built on the same loader give
    // a list of one, which uses the single-parent constructors.
    List<ClassLoader> classLoaders = parentLayers
        .stream()
        .map(ApplicationLayer::classLoader)
        .distinct()
        .collect(Collectors.toList());

    CompositeApplicationLayerClassLoader layerClassLoaderParent;
    if (classLoaders.size() == 1) {
      if (!classPaths.isEmpty()) {
        layerClassLoaderParent = new CompositeApplicationLayerClassLoader(
                layerName, classPaths, classLoaders.get(0));
      } else {
        layerClassLoaderParent = new CompositeApplicationLayerClassLoader(
                layerName, classLoaders.get(0));
      }

    } else {
      // With several distinct loaders, the composite gets the system loader as its parent and
      // receives the whole list of parent loaders as well.
      if (!classPaths.isEmpty()) {
        layerClassLoaderParent = new CompositeApplicationLayerClassLoader(
              layerName, classPaths, ClassLoader.getSystemClassLoader(),
                classLoaders);
      } else {
        layerClassLoaderParent = new CompositeApplicationLayerClassLoader(
              layerName, ClassLoader.getSystemClassLoader(), classLoaders);
      }
    }

    ModuleFinder layerModuleFinders = ModuleFinder.compose(modulePaths.stream()
        .map(ModuleFinder::of).toArray(ModuleFinder[]::new));

    // The boot configuration comes first, then each parent's configuration in insertion order. The
    // layers list below follows the same order, because defineModulesWithOneLoader requires the
    // parent layers to match the configuration's parents, including their order.
    List<Configuration> allParentConfigurations = new ArrayList<>();
    allParentConfigurations.add(ModuleLayer.boot().configuration());
    allParentConfigurations.addAll(parentLayers
        .stream().map(ApplicationLayer::moduleLayer)
        .map(ModuleLayer::configuration)
        .collect(Collectors.toList()));

    Configuration configuration = Configuration.resolveAndBind(
            layerModuleFinders,
            allParentConfigurations,
            ModuleFinder.ofSystem(),
            roots);

    List<ModuleLayer> allParentLayers = new ArrayList<>();
    allParentLayers.add(ModuleLayer.boot());
    allParentLayers.addAll(parentLayers
            .stream()
            .map(ApplicationLayer::moduleLayer)
            .collect(Collectors.toList()));
    ModuleLayer.Controller moduleLayerController = ModuleLayer.defineModulesWithOneLoader(
        configuration,
        allParentLayers,
        layerClassLoaderParent);

    // A module path may yield no resolved modules (e.g. no roots), so no module class loader exists then
    if (modulePaths.isEmpty() || moduleLayerController.layer().modules().isEmpty()) {
      return new ApplicationLayer(
          layerName,
          moduleLayerController,
          layerClassLoaderParent,
          false,
          buildLayerToString());
    } else {
      // Here closeParent is true, so ApplicationLayer links the composite's class path loader back
      // to this module loader and closes the composite on close().
      return new ApplicationLayer(
          layerName,
          moduleLayerController,
          moduleLayerController.layer().modules().iterator().next().getClassLoader(),
          true,
          buildLayerToString());
    }
  }

  /**
   * Called from each build path after roots may have been extended, so the description lists the
   * final roots; the module paths are scanned again to list the modules found there.
   */
  private String buildLayerToString() {
    final List<String> parentNames;
    // Parent names follow the same decision as build: boot, empty, or the user parents' names in
    // insertion order.
    if (shouldBaseOnBootLayerOnly()) {
      parentNames = List.of(BootApplicationLayer.BOOT_APPLICATION_LAYER_NAME);
    } else if (shouldBaseOnEmptyLayer()) {
      parentNames = List.of(EmptyApplicationLayer.EMPTY_APPLICATION_LAYER_NAME);
    } else {
      parentNames = parentLayers
      .stream()
      .map(ApplicationLayer::name)
      .collect(Collectors.toList());
    }
    ModuleFinder layerModuleFinders = ModuleFinder.compose(modulePaths.stream()
            .map(ModuleFinder::of).toArray(ModuleFinder[]::new));

    Set<ModuleReference> moduleReferences = layerModuleFinders.findAll();

    return LayerInfoCreator.createLayerInfo(
            layerName, parentNames, moduleReferences, roots, useAllAsRoots, classPaths);
  }

  private boolean isJarOrDirectoryWithJars(Path classPath) {
    if (Files.isRegularFile(classPath) && classPath.toString().endsWith(JAR_FILE_EXTENSION)) {
      return true;
    }
    if (Files.isDirectory(classPath)) {
      // try-with-resources closes the listing even when an early false returns; a listing failure
      // is rethrown unchecked.
      try (var paths = Files.newDirectoryStream(classPath)) {
        for (var path : paths) {
          if (!Files.isRegularFile(path) || !path.toString().endsWith(JAR_FILE_EXTENSION)) {
            return false;
          }
        }
        return true;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    // Anything else, such as a missing path or a file without the .jar suffix, is refused.
    return false;
  }

}
