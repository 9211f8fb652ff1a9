/**
 * A node of a loaded resource file. Each entry carries a kind: kind 1 is a
 * direct value, kind 3 a reference to another node of the file.
 */
public final class ResourceNode {
    // members
    public ResourceFile file;

    /**
     * Entries addressed by positive indices (1-based); kinds holds the kind
     * of each entry.
     */
    public int[] values;
    public int[] kinds;

    /**
     * Packed entries addressed by negative indices, starting at base. The top
     * two bits hold the kind, the lower 30 bits the value.
     */
    public int[] refs;
    public int base;

    // static implementation
    /**
     * Returns the direct value at the given index, or 0 if there is none.
     */
    public final int getValue(int index) {
        // positive values
        if (index > 0) {
            // Index 0 is not handled here. It falls to the negative branch, where it matches only
            // when base is 0.
            if (index <= kinds.length
                    && 1 == kinds[index - 1]) {
                return values[index - 1];
            }
        } // negative values
        else {
            int 
            // index array position
            i = base, 
            // lookup index
            l = -index;

            // With base 40 and 10 refs, indices -40 to -49 map to refs[0] to refs[9].
            if (l >= i && l < (i + refs.length)
                    && 1 == kindOf(refs[l - i])) {
                return toSigned(refs[l - i]);
            }
        }
        return 0;
    }

    /**
     * Sign-extends the 30-bit number held in the lower bits of vali.
     */
    public final int toSigned(int vali) {
        // sign bit of the 30-bit value
        int 
        fb = (vali >> 29) & 0x01, 
        // isolating value
        val = vali & 0x1FFFFFFF;

        // positive
        if (0 == fb) {
            // Bit 29 acts as the sign. For example, 0x3FFFFFFF becomes 0xFFFFFFFF, which is -1,
            // and 0x20000000 becomes -536870912.
            return val;
        }

        // negative
        return val | 0xE0000000;
    }

    /**
     * Returns the node referenced at the given index, or null if there is none.
     */
    public final ResourceNode getRef(int index) {
        // positive values
        if (index > 0) {
            if (index <= kinds.length
                    && 3 == kinds[index - 1]) {
                // The entry value is used directly as a block number in file.blocks.
                return file.blocks[values[index - 1]];
            }
        } // negative values
        else {
            int 
            // index array position
            i = base, 
            // lookup index
            l = -index;

            if (l >= i && l < (i + refs.length)
                    && 3 == kindOf(refs[l - i])) {
                return file.blocks[toSigned(refs[l - i])];
            }
        }
        return null;
    }

    public final int kindOf(int valOrBlock) {
        // The mask keeps the result within 0..3 even though >> copies the sign bit. For example,
        // 0xC0000005 gives 3.
        return valOrBlock >> 30 & 0x03;
    }
}
