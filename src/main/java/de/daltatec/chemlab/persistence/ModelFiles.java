package de.daltatec.chemlab.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Lesen und Schreiben <em>trainierter</em> Modelle (ezIMS_PLSDA).
 *
 * <p>Modelldateien sind mit {@link FileIntegrity} versiegelt: gzip-komprimiert und mit
 * einem HMAC versehen, sodass eine veränderte oder beschädigte Datei vor dem Entpacken
 * zurückgewiesen wird. Die Nutzlast ist ein per Java-Serialisierung geschriebenes
 * {@link SavedModel}.
 */
public final class ModelFiles {

    /**
     * "CLABMDL" + ein Versionsbyte als Dateikennung.
     */
    private static final byte[] magicHeader = {
        'C', 'L', 'A', 'B', 'M', 'D', 'L', 0x01
    };

    /**
     * The classes a saved model is made of: the module's own, plus the collections, enums and
     * boxed values of {@code java.lang} and {@code java.util}. Everything else is refused.
     */
    private static final ObjectInputFilter modelClasses =
            ObjectInputFilter.Config.createFilter("de.daltatec.chemlab.**;java.lang.*;java.util.*;!*");

    /**
     * Saves {@code model} to {@code path} as a sealed file.
     *
     * @throws PersistenceException if the file cannot be written or the model cannot
     *         be serialised (e.g. an unsupported transformer)
     */
    public static void save(Path path, SavedModel model) throws PersistenceException {
        try {
            Files.write(path, FileIntegrity.seal(magicHeader, SavedModel.FORMAT_VERSION, serialize(model)));
        } catch (PersistenceException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PersistenceException("Could not save the model: " + e.getMessage(), e);
        }
    }

    /**
     * Loads a {@link SavedModel} from {@code path}, verifying the file is a model of a
     * supported format version before decoding.
     *
     * @throws PersistenceException if the file is not a model file, was packed by a
     *         different format version, or cannot be read
     */
    public static SavedModel load(Path path) throws PersistenceException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (Exception e) {
            throw new PersistenceException("Could not read the model file: " + e.getMessage(), e);
        }
        FileIntegrity.OpenedFile opened = FileIntegrity.open(magicHeader, bytes);
        if (opened.version() != SavedModel.FORMAT_VERSION) {
            throw new PersistenceException("This model file was written by a different version "
                    + "of the module (format " + opened.version() + ", expected "
                    + SavedModel.FORMAT_VERSION + "). Re-save the model with this version.");
        }
        try {
            Object obj = deserialize(opened.payload());
            if (!(obj instanceof SavedModel model)) {
                throw new PersistenceException("The model file does not contain a saved model.");
            }
            return model;
        } catch (PersistenceException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PersistenceException("The model file could not be read: " + e.getMessage(), e);
        }
    }

    private static byte[] serialize(SavedModel model) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
            out.writeObject(model);
        }
        return buf.toByteArray();
    }

    private static Object deserialize(byte[] data) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            in.setObjectInputFilter(modelClasses);
            return in.readObject();
        }
    }

}
