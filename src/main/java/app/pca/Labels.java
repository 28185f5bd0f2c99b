/*
 * Five public string constants, each set once when the class is initialized from a
 * StringDecrypter.decrypt call with its own numeric argument.
 */
package app.pca;

import de.daltatec.chemlab.app.StringDecrypter;

/**
 * Strings decrypted at class initialization.
 */
public final class Labels {

    public static final String labelOne = StringDecrypter.decrypt("", 53);
    public static final String labelTwo = StringDecrypter.decrypt("", 101);
    public static final String labelThree = StringDecrypter.decrypt("", 149);
    public static final String labelFour = StringDecrypter.decrypt("", 71);
    public static final String labelFive = StringDecrypter.decrypt("", 199);
}
