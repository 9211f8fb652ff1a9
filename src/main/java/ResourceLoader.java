/*
 * Checks a fixed eight-byte signature, then reads two tagged blocks into strings and tables. Every
 * integer is a four-byte little-endian value. Each table gets reference values split by
 * RecordTable into an index and a type, plus a slot array keyed from minKey.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 *	Reads an ".eld" resource: an 8-byte signature followed by two data blocks
 *	(a string block and a table block).
 */

public final class ResourceLoader {
	/**
	 * Lowest byte first: the bytes 01 02 00 00 give 513.
	 */
	private final int readInt(DataInputStream input) throws IOException {
		int result = 0;
		byte[] buffer = new byte[4];
		input.readFully(buffer);
		result |= buffer[0] & 0xff;
		result |= (buffer[1] & 0xff) << 8;
		result |= (buffer[2] & 0xff) << 16;
		result |= (buffer[3] & 0xff) << 24;
		return result;
	}

	/**
	 * The four-byte tag picks the block kind, so the two blocks can come in either order; an
	 * unknown tag is printed and nothing more is read for it.
	 */
	private final void readBlock(DataInputStream input) throws IOException {
		byte[] blockNameBuffer = new byte[4];
		input.readFully(blockNameBuffer);
		if (0x53 == blockNameBuffer[0] && 0x54 == blockNameBuffer[1]
			&& 0x52 == blockNameBuffer[2] && 0x53 == blockNameBuffer[3]) {
			int stringCount = readInt(input);
			strings = new String[stringCount];
			for (int i = 0; i < stringCount; ++i) {
				// Each string is a length followed by that many bytes, decoded with the platform
				// default charset.
				byte[] stringBuffer = new byte[readInt(input)];
				input.readFully(stringBuffer);
				strings[i] = new String(stringBuffer);
			}
		} else if (0x54 == blockNameBuffer[0] && 0x41 == blockNameBuffer[1] 
			&& 0x42 == blockNameBuffer[2] && 0x4c == blockNameBuffer[3]) {
			int tableCount = readInt(input);
			tables = new RecordTable[tableCount];
			for (int i = 0; i < tableCount; ++i) {
				int refCount = readInt(input);
				tables[i] = new RecordTable();
				// A table with no references keeps refIndices and typeFlags null.
				if (refCount != 0) {
					tables[i].refIndices = new int[refCount];
					tables[i].typeFlags = new int[refCount];
					for (int j = 0; j < refCount; ++j) {
						int value = readInt(input);
						tables[i].refIndices[j] = tables[i].signExtend(value);
						tables[i].typeFlags[j] = tables[i].typeOf(value);
					}
				}
				int minKey = readInt(input);
				int maxKey = readInt(input);
				// Slots cover the keys minKey to maxKey inclusive: -20 to 0 gives 21 slots.
				tables[i].slotIndices = 
					new int[maxKey - minKey + 1];
				for (int j = 0; j <= maxKey - minKey; ++j) {
					tables[i].slotIndices[j] = readInt(input);
				}
				tables[i].base = minKey;
				tables[i].archive = this;
			}
		} else {
			System.out.println(
				"Error! Unknown block data!");
		}
	}

	public ResourceLoader(String name) 
		throws IOException {
		DataInputStream input = new DataInputStream(
				this.getClass().getResourceAsStream(name)
			);
		byte[] signBuffer = new byte[8];
		input.readFully(signBuffer);
		if ((byte) 0xdb == signBuffer[0] && 0x0d == signBuffer[1] 
			&& 0x3b == signBuffer[2] && (byte) 0xcf == signBuffer[3]
			&& 0x67 == signBuffer[4] && (byte) 0x98 == signBuffer[5]
			&& 0x4a == signBuffer[6] && (byte) 0xd2 == signBuffer[7]) {
		
		} else {
			input.close();
			throw new IOException("IOException: file signature error!");
		}
		// The stream is closed whether or not the blocks read.
		try {
			readBlock(input);
			readBlock(input);
		} finally {
			input.close();
		}
	}

	/**
	 * Needs a table block to have been read.
	 */
	public final RecordTable getFirstTable() {
		return tables[0];
	}

	public String[] strings;

	public RecordTable[] tables;
}
