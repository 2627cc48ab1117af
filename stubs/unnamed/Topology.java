// Stand-in for Play services' connection strategies: one host, many guests.
package unnamed;

public enum Topology {
    HOSTED
}
