// Stand-in for Play services' advertising options.
package unnamed;

public final class AdvertiseOptions {
    public Topology strategy;
}
