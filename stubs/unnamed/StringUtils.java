// Stand-in for the Kotlin standard library's string helpers, handing on to the JDK.
package unnamed;

public final class StringUtils {
    public static CharSequence trim(String text) {
        return text.strip();
    }
}
