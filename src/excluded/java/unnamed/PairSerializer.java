/*
 * Writes a two-part value to a ProtoWriter: the first value under field number 1 with the first
 * Block, then the second under field 2 with the second Block, both read from a FragmentHolder.
 */
package unnamed;

public final class PairSerializer {
    public final FragmentHolder serializer;

    public PairSerializer(Block firstBlock, Block secondBlock, Config config) {
        this.serializer = new FragmentHolder(firstBlock, secondBlock, config, 19, false);
    }

    public static void writePair(ProtoWriter protoWriter, FragmentHolder serializer, Object firstValue, Object secondValue) {
        Block firstBlock = (Block) serializer.firstBlock;
        int fieldNumber = 1;
        Serializer.writeElement(protoWriter, firstBlock, fieldNumber, firstValue);
        Serializer.writeElement(protoWriter, ((Block) serializer.secondBlock), 2, secondValue);
    }
}
