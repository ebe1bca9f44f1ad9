/*
 * Wraps a resolved module layer's controller together with the class loader that serves it.
 * Callers use it to add opens, exports, reads and uses to the layer's modules, and later to close
 * the loader. The builder in this package supplies the loader, whether its parent is the one to
 * close, and a prebuilt description that toString returns. When the parent is to be closed and is
 * a composite application loader, the constructor links that composite's class path loader back to
 * the layer loader.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.layers.api.ApplicationLayerException;
import com.e1c.chassis.app.layers.api.IApplicationLayer;

class ApplicationLayer implements IApplicationLayer {
  static final String BASE_APPLICATION_LAYER_NAME = "base";
  static final String CHASSIS_APPLICATION_LAYER_NAME = "chassis";

  private final String name;
  private final ModuleLayer.Controller moduleLayerController;
  private final ClassLoader classLoader;
  private final boolean closeParent;
  private final String layerToString;

  ApplicationLayer(
      String name,
      ModuleLayer.Controller moduleLayerController,
      ClassLoader classLoader,
      boolean closeParent,
      String layerToString) {
    this(name, moduleLayerController, classLoader, closeParent, layerToString, validateClassLoader(classLoader, closeParent));
  }

  private ApplicationLayer(
          String name,
          ModuleLayer.Controller moduleLayerController,
          ClassLoader classLoader,
          boolean closeParent,
          String layerToString,
          boolean valid) {
    this.name = name;
    this.moduleLayerController = moduleLayerController;
    this.classLoader = classLoader;
    this.closeParent = closeParent;

    // With closeParent set, the layer loader sits below the composite, so the composite's class
    // path loader is given that loader; if the composite has no class path loader, nothing is
    // linked.
    if (closeParent && classLoader.getParent() instanceof CompositeApplicationLayerClassLoader) {
      CompositeApplicationLayerClassLoader compositeApplicationLayerClassLoader
          = (CompositeApplicationLayerClassLoader) classLoader.getParent();
      if (compositeApplicationLayerClassLoader.getClassPathClassLoader() != null) {
        compositeApplicationLayerClassLoader.getClassPathClassLoader()
            .setJpmsClassLoaderBackReference(classLoader);
      }
    }

    this.layerToString = layerToString;
  }

  @Nonnull
  @Override
  public String name() {
    return name;
  }

  @Nonnull
  @Override
  public ClassLoader classLoader() {
    return classLoader;
  }

  @Override
  public void close() {
    try {
      // With closeParent set, the parent loader is closed instead of the layer loader. If that
      // parent is not AutoCloseable, the layer loader itself is closed when it can be; if neither
      // can be closed, nothing happens. Any failure is rethrown as ApplicationLayerException
      // naming this layer.
      if (closeParent && classLoader.getParent() instanceof AutoCloseable) {
        ((AutoCloseable) classLoader.getParent()).close();
      } else if (classLoader instanceof AutoCloseable) {
        ((AutoCloseable) classLoader).close();
      }
    } catch (Exception e) {
      throw new ApplicationLayerException(IMessagesList.Messages.failedToDisposeLayer(name), e);
    }
  }

  @Nonnull
  @Override
  public ModuleLayer moduleLayer() {
    return moduleLayerController.layer();
  }

  @Override
  public void addOpens(String moduleName, String packageName, Module otherModule) {
    // Each add* method changes a module of this layer only, looked up by name. An unknown name
    // gives IllegalArgumentException and no module is changed. Opens, exports and reads go through
    // the layer's controller, since a module may only change itself.
    moduleLayerController.addOpens(findModule(moduleName), packageName, otherModule);
  }

  @Override
  public void addExports(String moduleName, String packageName, Module otherModule) {
    moduleLayerController.addExports(findModule(moduleName), packageName, otherModule);
  }

  @Override
  public void addReads(String moduleName, Module otherModule) {
    moduleLayerController.addReads(findModule(moduleName), otherModule);
  }

  @Override
  public void addUses(String moduleName, Class<?> serviceClass) {
    // The controller offers no addUses, so the service dependence is added on the Module itself.
    findModule(moduleName).addUses(serviceClass);
  }

  /**
   * ModuleLayer.findModule also searches parent layers when the name is not in this layer, so only
   * a name unknown to the whole chain throws here.
   */
  private Module findModule(String moduleName) {
    return moduleLayer().findModule(moduleName)
        .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName));
  }

  boolean closeParent() {
    return closeParent;
  }

  @Override
  public String toString() {
    // The description is computed once by the builder before construction, so it does not change
    // after the layer is made.
    return layerToString;
  }

  private static boolean validateClassLoader(ClassLoader classLoader, boolean closeParent) {
    if (closeParent) {
      return !(classLoader instanceof AutoCloseable) && classLoader.getParent() != null
              && classLoader.getParent() instanceof AutoCloseable;
    } else {
      return classLoader instanceof AutoCloseable;
    }
  }

}
