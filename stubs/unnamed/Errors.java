// Stand-in for the Kotlin standard library's failed requirement.
package unnamed;

public final class Errors {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
