/*
 * Collects exploration methods, classifiers and regressors from every discoverable analysis
 * plugin. Each public method calls discoverPlugins afresh, so the folder scan and its class loader
 * are redone on every call. Plugins come from the classpath first, then from jars in the plugins
 * folder. Plugins whose API version is not 1 are skipped, and contributions are deduplicated by id
 * in discovery order. Each plugin's failure is logged to standard error and does not stop the
 * others.
 */
package de.daltatec.chemlab.plugin;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.regress.RegressorSpec;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import app.pca.AnalysisSession;

/**
 * Discovers {@link AnalysisPlugin} contributions via two paths:
 * <ol>
 *   <li>{@link ServiceLoader} on the application classpath.</li>
 *   <li>Filesystem folder scan: any <code>*.jar</code> in a
 *       <code>plugins/</code> directory under the working directory. Each jar must declare its
 *       {@code META-INF/services/de.daltatec.chemlab.plugin.AnalysisPlugin}. A jar plugin
 *       with the same name as an already found plugin is skipped.</li>
 * </ol>
 *
 * <p>Each plugin contributes any combination of {@link AnalysisMethod},
 * {@link Classifier}, and {@link de.daltatec.chemlab.regress.RegressorSpec}
 * contributions. Duplicates by id are logged and dropped.</p>
 */
public final class PluginLoader {

    /**
     * Relative path, so it is resolved against the JVM working directory each time it is checked.
     * If it is missing or not a directory, only classpath plugins are found.
     */
    private static final File pluginDir = new File("plugins");

    private PluginLoader() { }

    public static List<AnalysisMethod> explorations(AnalysisSession session) {
        List<AnalysisMethod> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (AnalysisPlugin plugin : discoverPlugins()) {
            try {
                // The version check sits inside the try, so a plugin whose apiVersion or name
                // throws is logged and skipped instead of aborting the loop over the remaining
                // plugins.
                if (plugin.apiVersion() != 1) {
                    System.err.printf("Plugin '%s' skipped: API version %d, expected %d.%n",
                        plugin.name(), plugin.apiVersion(), 1);
                    continue;
                }
                for (AnalysisMethod m : plugin.explorations(session)) {
                    // The first id wins because classpath plugins are listed before folder
                    // plugins. For example, if a classpath plugin and a jar plugin both offer id
                    // "pca", the jar's method is logged and dropped.
                    if (seen.add(m.getId())) out.add(m);
                    else System.err.printf("Plugin '%s': method id '%s' already registered — ignored.%n",
                        plugin.name(), m.getId());
                }
            } catch (Throwable t) {
                // Contributions this plugin added before the failure stay in the result, since out
                // is not rolled back.
                System.err.printf("Plugin '%s' failed to load: %s%n", plugin.name(), t.getMessage());
            }
        }
        return out;
    }

    /**
     * Same flow as explorations, but with a separate id set, so a classifier may share an id with
     * an exploration method.
     */
    public static List<Classifier> classifiers(AnalysisSession session) {
        List<Classifier> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (AnalysisPlugin plugin : discoverPlugins()) {
            try {
                if (plugin.apiVersion() != 1) {
                    System.err.printf("Plugin '%s' skipped: API version %d, expected %d.%n",
                        plugin.name(), plugin.apiVersion(), 1);
                    continue;
                }
                for (Classifier c : plugin.classifiers(session)) {
                    if (seen.add(c.getId())) out.add(c);
                    else System.err.printf("Plugin '%s': classifier id '%s' already registered — ignored.%n",
                        plugin.name(), c.getId());
                }
            } catch (Throwable t) {
                System.err.printf("Plugin '%s' failed to load: %s%n", plugin.name(), t.getMessage());
            }
        }
        return out;
    }

    /**
     * Same flow again for regressors, with its own id set.
     */
    public static List<de.daltatec.chemlab.regress.RegressorSpec> regressors(AnalysisSession session) {
        List<de.daltatec.chemlab.regress.RegressorSpec> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (AnalysisPlugin plugin : discoverPlugins()) {
            try {
                if (plugin.apiVersion() != 1) {
                    System.err.printf("Plugin '%s' skipped: API version %d, expected %d.%n",
                        plugin.name(), plugin.apiVersion(), 1);
                    continue;
                }
                for (de.daltatec.chemlab.regress.RegressorSpec r : plugin.regressors(session)) {
                    if (seen.add(r.getId())) out.add(r);
                    else System.err.printf("Plugin '%s': regressor id '%s' already registered — ignored.%n",
                        plugin.name(), r.getId());
                }
            } catch (Throwable t) {
                System.err.printf("Plugin '%s' failed to load: %s%n", plugin.name(), t.getMessage());
            }
        }
        return out;
    }

    private static List<AnalysisPlugin> discoverPlugins() {
        ArrayList<AnalysisPlugin> found = new ArrayList<>();
        // Classpath providers are added without any name check, and they come first so that they
        // shadow same-named jar plugins.
        ServiceLoader.load(AnalysisPlugin.class).forEach(found::add);

        // The filter ignores case, so "X.JAR" also counts. listFiles can still return null on an
        // I/O error, which the null check below covers.
        File[] jars = pluginDir.isDirectory()
            ? pluginDir.listFiles(f -> f.getName().toLowerCase().endsWith(".jar"))
            : null;
        if (jars != null && jars.length > 0) {
            try {
                URL[] urls = new URL[jars.length];
                for (int i = 0; i < jars.length; i++) urls[i] = jars[i].toURI().toURL();
                // The host's loader is the parent, so plugin jars see the host API types. The
                // loader stays open when it contributes a plugin, because plugins loaded through
                // it may still load classes from these jars.
                URLClassLoader cl = new URLClassLoader(urls, PluginLoader.class.getClassLoader());
                int before = found.size();
                // The iterator is lazy: hasNext and next may throw ServiceConfigurationError for a
                // bad provider entry, which is logged before the loop asks for the next provider.
                Iterator<AnalysisPlugin> it = ServiceLoader.load(AnalysisPlugin.class, cl).iterator();
                while (true) {
                    AnalysisPlugin p;
                    try {
                        if (!it.hasNext()) break;
                        p = it.next();
                    } catch (ServiceConfigurationError e) {
                        System.err.println("Plugin provider skipped: " + e.getMessage());
                        continue;
                    }
                    // Names are compared against every plugin found so far, including jar plugins
                    // accepted earlier in this loop.
                    if (found.stream().noneMatch(known -> known.name().equals(p.name()))) found.add(p);
                }
                // The loader is closed only if no jar plugin was kept; once one is added, it must
                // stay open for the classes that plugin loads later.
                if (found.size() == before) cl.close();
            } catch (Throwable t) {
                System.err.println("Plugin folder scan failed: " + t.getMessage());
            }
        }
        return found;
    }
}
