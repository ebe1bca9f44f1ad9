/*
 * Builds an indented, multi-line text report that describes a module layer. The report has a
 * header line with the layer name, a parents line, then a modularized-jars section and a
 * non-modularized-jars section. Three entry points write into one StringBuilder through shared
 * private append helpers, and the name-only variant stops after the header. Entries within a
 * section are sorted and joined with a newline plus eight spaces, so each entry sits on its own
 * indented line. An empty set prints the Messages.no() label instead of a list.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nullable;
import static com.e1c.chassis.app.layers.internal.IMessagesList.Messages;

import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class LayerInfoCreator
{

    /**
     * Full report for a layer built from module references and a class path. The sections come in
     * this order: name, parents, modularized jars (followed by root modules when any references
     * exist), then non-modularized jars.
     */
    static String createLayerInfo(final String                name,
                                  final List<String>          parents,
                                  final Set<ModuleReference>  moduleReferences,
                                  final Set<String>           rootModules,
                                  final boolean               useAllAsRoots,
                                  final Set<Path>             classPath)
    {
        final StringBuilder builder = new StringBuilder();

        appendName(name, builder);
        appendParentsDescription(parents, builder);
        // The parents line already ends with a newline, so this append leaves a blank line before
        // the next section.
        builder.append("\n");
        appendModularizedJarsDescriptionForReferences(moduleReferences, rootModules, useAllAsRoots, builder);
        // The modularized section also ends with a newline, so this append again leaves a blank
        // line between sections.
        builder.append("\n");
        appendNonModularizedJarsDescription(classPath, builder);
        // The class path list has no trailing newline, so this append only ends its last line.
        builder.append("\n");

        return builder.toString();
    }

    /**
     * Variant for layers known only by descriptors, so no module locations or root modules are
     * printed.
     */
    static String createLayerInfo(final String                name,
                                  final List<String>          parents,
                                  final Set<ModuleDescriptor> moduleDescriptors)
    {
        final StringBuilder builder = new StringBuilder();

        appendName(name, builder);
        appendParentsDescription(parents, builder);
        builder.append("\n");
        appendModularizedJarsDescriptionForDescriptors(moduleDescriptors, builder);
        builder.append("\n");
        // Passing null selects the Messages.unavailable() branch, which differs from the
        // Messages.no() text printed for an empty class path.
        appendNonModularizedJarsDescription(null, builder);
        builder.append("\n");

        return builder.toString();
    }

    /**
     * Header only, used where nothing beyond the name is reported.
     */
    static String createLayerInfo(final String name)
    {
        final StringBuilder builder = new StringBuilder();
        appendName(name, builder);
        return builder.toString();
    }

    /**
     * The name is wrapped in quotes but not escaped, e.g. name app gives the label followed by "
     * \"app\"" and a newline.
     */
    private static void appendName(final String name, final StringBuilder builder)
    {
        builder.append(Messages.layer())
                .append(" \"").append(name).append("\"\n");
    }

    private static void appendNonModularizedJarsDescription(@Nullable final Set<Path> classPath,
                                                            final StringBuilder builder)
    {
        builder.append("    ").append(Messages.nonModularizedJars()).append(":\n");

        // Null means the class path is not known, while an empty set means it is known to contain
        // nothing.
        if (classPath != null) {
            // The leading spaces indent the first entry, and the padding string indents every
            // later entry to the same column.
            builder.append("        ").append(LayerInfoCreator.getNonModularizedModulesDescription("\n        ", classPath));
        }
        else {
            builder.append("        ").append(Messages.unavailable());
        }
    }

    private static void appendModularizedJarsDescriptionForReferences(final Set<ModuleReference> moduleReferences,
                                                                      final Set<String> rootModules,
                                                                      final boolean useAllAsRoots,
                                                                      final StringBuilder builder)
    {
        builder.append("    ").append(Messages.modularizedJars()).append(":\n");
        builder.append("        ").append(LayerInfoCreator.getModularizedJarsDescriptionForReference("\n        ", moduleReferences)).append("\n");

        // The root-modules line appears only when there is at least one reference, so an empty
        // layer shows just the Messages.no() label.
        if (!moduleReferences.isEmpty()) {
            builder.append("    ").append(Messages.rootModules()).append(": ")
                    .append(LayerInfoCreator.getRootModulesDescription(rootModules, useAllAsRoots)).append("\n");
        }
    }

    private static void appendModularizedJarsDescriptionForDescriptors(final Set<ModuleDescriptor> moduleDescriptors,
                                                                       final StringBuilder builder)
    {
        builder.append("    ").append(Messages.modularizedJars()).append(":\n");
        builder.append("        ").append(LayerInfoCreator.getModularizedJarsDescriptionForDescriptor("\n        ", moduleDescriptors)).append("\n");
    }

    private static void appendParentsDescription(final List<String> parents, final StringBuilder builder)
    {
        builder.append("    ").append(Messages.parents()).append(": ")
                .append(LayerInfoCreator.getParentsCsv(parents)).append("\n");
    }

    /**
     * Paths become URI strings and are sorted, so the output does not depend on set iteration
     * order; for example, b.jar and a.jar print a.jar's URI first.
     */
    private static String getNonModularizedModulesDescription(final String padding, final Set<Path> classPaths)
    {
        if (classPaths.isEmpty()) {
            return Messages.no();
        }
        final List<String> jarsInfo = classPaths.stream()
                                                .map(cp -> cp.toUri().toString())
                                                .sorted()
                                                .collect(Collectors.toList());
        return String.join(padding, jarsInfo);
    }

    private static String getRootModulesDescription(final Set<String> rootModules, final boolean useAllAsRoots)
    {
        // When this flag is set, rootModules is ignored. When it is not set and rootModules is
        // empty, the result is an empty string.
        if (useAllAsRoots) {
            return Messages.allAreRoots();
        }
        // The names are quoted and comma-separated in set iteration order, without sorting.
        return String.join(", ", rootModules.stream()
                                            .map(p -> "\"" + p + "\"")
                                            .collect(Collectors.toList()));
    }

    /**
     * Each entry is the quoted name@version, then the modifier set in parentheses if it is
     * non-empty, then the location URI or the locationUnknown label. Because every entry starts
     * with a quote, the sort orders entries by module name.
     */
    private static String getModularizedJarsDescriptionForReference(final String padding,
                                                                    final Set<ModuleReference> moduleReferences)
    {
        if (moduleReferences.isEmpty()) {
            return Messages.no();
        }
        final List<String> modulesInfo = moduleReferences.stream()
                .map(mr -> "\"" + mr.descriptor().toNameAndVersion() + "\""
                        + (mr.descriptor().modifiers().isEmpty() ? "" : " (" + mr.descriptor().modifiers() + ")") + " " +
                        mr.location().map(URI::toString).orElse(Messages.locationUnknown()))
                .sorted()
                .collect(Collectors.toList());

        return String.join(padding, modulesInfo);
    }

    /**
     * Same entry format as the reference variant, minus the location, because descriptors carry
     * none.
     */
    private static String getModularizedJarsDescriptionForDescriptor(final String padding,
                                                                     final Set<ModuleDescriptor> moduleDescriptors)
    {
        if (moduleDescriptors.isEmpty()) {
            return Messages.no();
        }
        final List<String> modulesInfo = moduleDescriptors.stream()
                .map(d -> "\"" + d.toNameAndVersion() + "\""
                        + (d.modifiers().isEmpty() ? "" : " (" + d.modifiers() + ")"))
                .sorted()
                .collect(Collectors.toList());

        return String.join(padding, modulesInfo);
    }

    /**
     * Keeps the list order, and an empty list yields an empty string after the label.
     */
    private static String getParentsCsv(final List<String> parents)
    {
        return String.join(", ", parents.stream().map(p -> "\"" + p + "\"").collect(Collectors.toList()));
    }

    /**
     * Only static helpers are used, so the constructor is private and instantiation is blocked.
     */
    private LayerInfoCreator()
    {
        // Do nothing
    }

}
