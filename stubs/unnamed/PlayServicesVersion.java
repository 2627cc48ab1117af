// Stand-in for Play services' version constant: the lowest Play services version the app accepts.
package unnamed;

public final class PlayServicesVersion {
    public static final int MINIMUM = 12451000;
}
