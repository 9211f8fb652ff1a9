class Unit extends Actor {

	public final int getFilledSlots() {
		return filledSlots;
	}

	public final int[] getSlotCounts(){
		return slotCounts;
	}

	public Unit() {
	}

	/**
	 * The slots array has length slotCount. For each slot, a value is chosen at random among the
	 * default, offered while filledSlots is below defaultLimit, and every candidate whose count
	 * is below its limit in candidateLimits. candidateLimits must not be longer than candidates.
	 */
	public Unit(Animation sheet, Animation altSheet, int layout, int defaultSlot,
			int[] candidates, int defaultLimit, int[] candidateLimits,
			int slotCount, final RandomUtil random, int cellWidth, int cellHeight) {
		this.sheet = sheet;
		this.altSheet = altSheet;
		this.layout = (short) layout;
		this.slots = new short[slotCount];
		if (null != candidates) {
			this.slotCounts = new int[candidates.length];
			int[] availableIndices = new int[candidates.length + 1];
			for (int i = 0; i < slots.length; i++) {
				int counter = 0;
				if (filledSlots < defaultLimit) {
					// 0 stands for the default slot, and j+1 for candidate j.
					availableIndices[counter++] = 0;
				}
				for (int j = 0; j < candidateLimits.length; j++) {
					if (slotCounts[j] < candidateLimits[j]) {
						availableIndices[counter++] = j + 1;
					}
				}
				// If nothing is eligible the constructor returns early, so later slots stay 0 and
				// cellWidth, cellHeight and target are left unset.
				if (counter < 1) {
					 System.out.println("Error! counter < 1!");
					return;
				}
				int index = random.randomInRange(0, counter - 1);
				if (0 == availableIndices[index]) {
					slots[i] = (short) defaultSlot;
					filledSlots++;
				} else {
					slots[i] = (short) candidates[availableIndices[index] - 1];
					slotCounts[availableIndices[index] - 1]++;
				}
			}
		} else {
			for (int i = 0; i < slots.length; i++) {
				slots[i] = (short) defaultSlot;
				// Here filledSlots equals slots.length, while the branch above counts only default
				// picks.
				filledSlots = (short)slots.length;
			}
		}

		this.cellWidth = (short) cellWidth;

		this.cellHeight = (short) cellHeight;

		// target is always 0 or 1.
		this.target = (short) random.randomInRange(0, 1);
	}

	public final int getStartX() {
		return startX;
	}

	public final int getStartY() {
		return startY;
	}

	public void init(final RandomUtil random) {
	}

	protected short target;

	protected short startX;

	protected short startY;

	protected short filledSlots;

	protected int[] slotCounts;

	protected short cellWidth;

	protected short cellHeight;

	protected short[] slots;

	protected Animation sheet;

	protected Animation altSheet;
	
	protected short layout;
}
