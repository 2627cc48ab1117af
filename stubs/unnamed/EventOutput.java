// Stand-in for the cross-platform UI engine's event sink: each event goes to the UI side.
package unnamed;

public interface EventOutput {
    void success(Object event);
}
