// Stand-in for Play services' payload: an id, a type (1: bytes) and its bytes.
package unnamed;

public final class Packet {
    public final long id;
    public final int type;
    public final byte[] bytes;

    public Packet(long id, int type, byte[] bytes, Object file, Object stream) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
    }
}
