/*
 * Writes a throwaway jar into ./plugins whose service file names OutsidePlugin, then checks how
 * PluginLoader merges it with the built-in plugin. For the repeated "lda" id the built-in
 * classifier is kept, and the new "outside" id is added, giving 21 classifiers in all. The jar is
 * always deleted afterwards, and the plugins directory too if this test created it.
 */
package de.daltatec.chemlab.plugin;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.methods.LdaFactory;
import de.daltatec.chemlab.explore.AnalysisMethod;

import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import app.pca.AnalysisSession;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Plugins found on the class path and in {@code ./plugins}, with duplicate ids dropped. */
class PluginLoaderTest {

    /** An outside plugin that repeats the built-in "lda" id and adds one classifier of its own. */
    public static final class OutsidePlugin implements AnalysisPlugin {
        @Override
        public String name() {
            return "Outside test plugin";
        }

        @Override
        public int apiVersion() {
            return 1;
        }

        @Override
        public List<AnalysisMethod> explorations(AnalysisSession session) {
            return List.of();
        }

        @Override
        public List<Classifier> classifiers(AnalysisSession session) {
            // Both entries reuse the built-in LDA family and trainer, so they differ from the
            // built-in only in id and name.
            Classifier lda = LdaFactory.create();
            return List.of(
                    Classifier.builder("lda", "Outside LDA", lda.getFamily()).trainer(lda.getTrainer()).build(),
                    Classifier.builder("outside", "Outside classifier", lda.getFamily()).trainer(lda.getTrainer()).build());
        }
    }

    @Test
    void builtInPluginIsFoundAndAJarPluginsDuplicateIdIsDropped() throws Exception {
        Path dir = Path.of("plugins");
        // Notes whether the directory already existed, so cleanup never deletes one it did not
        // create.
        boolean created = !Files.isDirectory(dir);
        Files.createDirectories(dir);
        Path jar = dir.resolve("outside-test-plugin.jar");
        try {
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
                // This is a ServiceLoader provider file: the entry is named after the service
                // interface and lists the implementing class. OutsidePlugin is already on the test
                // class path, so the jar needs only this entry.
                out.putNextEntry(new JarEntry("META-INF/services/" + AnalysisPlugin.class.getName()));
                out.write(OutsidePlugin.class.getName().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            List<Classifier> classifiers = PluginLoader.classifiers(new AnalysisSession());
            List<String> ids = classifiers.stream().map(Classifier::getId).toList();
            // The built-in plugin wins the clash: there is a single "lda", and it still has the
            // built-in name.
            assertEquals(1, ids.stream().filter("lda"::equals).count());
            assertEquals("Linear Discriminant Analysis",
                    classifiers.get(ids.indexOf("lda")).getName(), "the built-in plugin keeps its id");
            assertEquals(1, ids.stream().filter("outside"::equals).count());
            // The 20 built-in ids plus "outside".
            assertEquals(21, ids.size());
        } finally {
            Files.deleteIfExists(jar);
            if (created) Files.deleteIfExists(dir);
        }
    }
}
