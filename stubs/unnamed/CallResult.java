// Stand-in for the cross-platform UI engine's answer to one method call.
package unnamed;

public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
