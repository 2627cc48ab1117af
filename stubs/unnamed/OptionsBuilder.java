// Stand-in for Play services' advertising options builder.
package unnamed;

public final class OptionsBuilder {
    public final AdvertiseOptions options = new AdvertiseOptions();

    public OptionsBuilder(int kind) {
    }

    public AdvertiseOptions build() {
        return options;
    }
}
