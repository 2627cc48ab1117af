// Stand-in for Play services' executors.
package unnamed;

public final class MainExecutors {
    public static final UiExecutor MAIN = new UiExecutor();
}
