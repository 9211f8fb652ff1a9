public final class RecordTable {
	
	public ResourceLoader archive;

	public int[] refIndices;
	public int[] typeFlags;
	public int base;
	public int[] slotIndices;
	
	public final int size() {
		return refIndices.length;
	}

	/**
	 * Positive slots read the plain columns, negative slots read the
	 * packed columns starting at base. Returns 0 if the slot is not an integer.
	 */
	public final int intAt(int slot) {
		// Positive slots are 1-based, so slot n reads column n - 1. Slot 0 and negative slots take
		// the packed branch.
		if (slot > 0) {
			if (slot <= typeFlags.length && 1 == typeFlags[slot-1]) {
				return refIndices[slot-1];
			}
		} else {
			slot = -slot;
			// A negative slot -k reads slotIndices[k - base]. With base 40, slot -48 reads index
			// 8.
			if (base > slot ||
					slot >= base + slotIndices.length) {
				return 0;
			} else if (1 == typeOf(slotIndices[slot-base])) {
				return signExtend(slotIndices[slot-base]);
			}
		}
		return 0;
	}
	
	/** Sign-extends the low 30 bits of a packed value. */
	public final int signExtend(final int data) {
		// Bit 29 is the sign and bits 0 to 28 hold the value. Example: 0x3fffffff becomes
		// 0xffffffff, which is -1.
		int s = (data>>29) & 1;
		int ret = data & 0x1fffffff;
		  
		if (0 == s)
			return ret;
		else
			return ret | 0xe0000000;
	}
	
	/** Like intAt, but resolves a nested table. Returns null if the slot is not a table. */
	public final RecordTable tableAt(int slot) {
		if (slot > 0) {
			if (slot <= typeFlags.length && 3 == typeFlags[slot-1]) {
				return archive.tables[refIndices[slot-1]];
			}
		} else {
			slot = -slot;
			if (base > slot ||
					slot >= base + slotIndices.length) {
				return null;
			} else if (3 == typeOf(slotIndices[slot-base])) {
				return archive.tables[signExtend(slotIndices[slot-base])];
			}
		}
		return null;
	}
	
	/** Type tag kept in the top two bits of a packed value. */
	public final int typeOf(final int data) {
		// Tag 1 marks an integer and tag 3 a table reference, as intAt and tableAt check.
		return ((data >> 30) & 3);
	}
}
