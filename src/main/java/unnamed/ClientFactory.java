package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;
import java.util.function.Supplier;

// Makes the activity's nearby connections client on first use.
public final class ClientFactory implements Supplier<ProximityClient> {
    public ClientFactory(MainActivity activity, int kind) {
    }

    @Override
    public ProximityClient get() {
        return new ProximityClient();
    }
}
