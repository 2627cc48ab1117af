// Stand-in for the cross-platform UI engine's method call: a method name and its arguments.
package unnamed;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    private final Map<String, ?> arguments;

    public ChannelCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
