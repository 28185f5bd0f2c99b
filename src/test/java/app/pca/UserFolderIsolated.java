package app.pca;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the test classes that point {@code user.home} at a temporary folder for their run: no
 * licence of this computer is read, and nothing is stored in the real user folder.
 */
public abstract class UserFolderIsolated {

    @TempDir
    static Path home;
    private static String realHome;

    @BeforeAll
    protected static void isolateUserFolder() {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    protected static void restoreUserFolder() {
        System.setProperty("user.home", realHome);
    }
}
