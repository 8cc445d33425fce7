package codec;

public final class PacketCodec {
}
