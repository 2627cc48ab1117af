// Stand-in for Play services' payload parcel creator; nothing here is parcelled.
package unnamed;

public final class PacketCreator {
}
