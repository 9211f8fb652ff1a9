/**
 * Each slot picks uniformly among the choices still open: empty while fewer than emptyLimit slots
 * are empty, and each type still below its itemCapacities entry. With emptyLimit 1 and capacities
 * {1,1}, the first slot has three choices.
 */
class Slot extends SizedSprite {
	protected short slotItems[], slotX, slotY, capacity;
	protected short phase, emptyCount;
	protected Animation icon, image; // for animation
	protected int itemCounts[];
	protected short rowSpan, columnSpan;

	public Slot(Animation anim, Animation iconAnim, int capacity, int emptyValue,
			int nonEmptyValues[], int emptyLimit, int itemCapacities[], int size, RandomSource rand,
			int y, int x) {
		image = anim;
		icon = iconAnim;
		this.capacity = (short) capacity;
		slotItems = new short[size];
		if (nonEmptyValues != null) {
			itemCounts = new int[nonEmptyValues.length];
			int itemTypes[] = new int[nonEmptyValues.length + 1];
			for (int i = 0; i < slotItems.length; i++) {
				int counter = 0;
				if (emptyCount < emptyLimit) {
					counter++;
					itemTypes[0] = 0;
				}
				for (int typ = 0; typ < itemCapacities.length; typ++) {
					if (itemCounts[typ] < itemCapacities[typ]) {
						itemTypes[counter++] = typ + 1;
					}
				}
				// This happens when size exceeds emptyLimit plus the sum of itemCapacities, and
				// the return leaves position and phase unset.
				if (counter < 1) {
					System.out.println("Error! counter < 1!");
					return;
				}
				int rnd = rand.nextInRange(0, counter - 1);
				if (0 == itemTypes[rnd]) {
					slotItems[i] = (short) emptyValue;
					emptyCount++;
				} else {
					slotItems[i] = (short) nonEmptyValues[itemTypes[rnd] - 1];
					itemCounts[itemTypes[rnd] - 1]++;
				}
			}
		} else {
			for (int i = 0; i < slotItems.length; i++) {
				slotItems[i] = (short) emptyValue;
				emptyCount = (short) slotItems.length;
			}
		}
		this.slotY = (short) y;
		this.slotX = (short) x;
		phase = (short) rand.nextInRange(0, 1);
	}

	public Slot() {
	}

	public void update(RandomSource rand) {
	}

	public final int getRowSpan() {
		return rowSpan;
	}

	public final int getColumnSpan() {
		return columnSpan;
	}

	public final int getEmptyCount() {
		return emptyCount;
	}

	public final int[] getItemCounts() {
		return itemCounts;
	}
}
