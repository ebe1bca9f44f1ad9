/*
 * Declares the localizable texts of this package. Each method is bound to its @DefaultString
 * pattern, whose {0} and {1} placeholders match the parameters in order. Messages holds one shared
 * implementation, which LocalizableFactory creates when the interface is initialized.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

@Localizable
interface IMessagesList {

    /**
     * CompositeApplicationLayerClassLoader calls failedToLoadClass through this field, passing the
     * class name and a comma-joined list of loader names.
     */
    IMessagesList Messages = (IMessagesList) LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Failed to load class \"{0}\" by the following classloaders: {1}.")
    String failedToLoadClass(String className, String classLoaderNames);

    @DefaultString("Failed to dispose layer \"{0}\".")
    String failedToDisposeLayer(String layerName);

    @DefaultString("Unexpected situation: managed classloader has type \"{0}\". It can not have been created by \"{1}\".")
    String wrongClassloader(String typeName, String creatorName);

    @DefaultString("The following application layer was not disposed: \"{0}\".")
    String layerNotClosed(String layerName);

    @DefaultString("Cannot get install directory. Unexpected exception occured.")
    String cannotGetInstallDirectory();

    @DefaultString("Cannot create custom layer {0}. Custom layer directory \"{1}\" does not exist.")
    String customLayerDirectoryDoesnotExist(String layerName, Path directory);

    /**
     * The two literals are joined into one pattern at compile time, so both placeholders belong to
     * the same message.
     */
    @DefaultString("Cannot create custom layer {0}. Neither \"modules\" directory, nor \"unnamed\" exist under custom "
            + "layer directory \"{1}\".")
    String noneOfModulesOrUnnamedExist(String layerName, Path directory);

    @DefaultString("Layer")
    String layer();

    @DefaultString("Parent layers")
    String parents();

    @DefaultString("Non modularized jars")
    String nonModularizedJars();

    @DefaultString("JPMS modules")
    String modularizedJars();

    @DefaultString("Root modules")
    String rootModules();

    @DefaultString("no")
    String no();

    @DefaultString("location unknown")
    String locationUnknown();

    @DefaultString("information unavailable")
    String unavailable();

    @DefaultString("all")
    String allAreRoots();

    @DefaultString("Cannot find a service to access component runtime layout.")
    String cannotLookupRuntimeLayout();

    @DefaultString("Multiple implementations of an runtime layout service found.")
    String multipleImplementationsOfRuntimeLayout();

} // interface IMessagesList
