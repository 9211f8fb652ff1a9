import java.util.Random;

final class RandomUtil {
	
	/** Generator used for all randomness of this helper. */
	private Random random = new Random();

	/*
	 * Builds a shuffled sequence of the numbers from min to max and
	 * returns its first entry that is not excludeNumber.
	 */
	public final int pickFromSequence(final int min, final int max, final int excludeNumber) {
		
		/* Test that the current operation cannot carry on. */
		if (max - min < 1) {
			// Only prints a message, then carries on.
			System.out.println("Error! max_num - min_num < 1 in RandNum!");
		}
		
		/* Declare temporary holder for index offset. */
		int index = 0;
		
		/* Generate the sequence for the valid numbers. */
		int[] validSequence = randomSequence(min, max - min + 1);
		
		if (validSequence.length < 2) {
			System.out.println("Error! rseq.length < 2 in RandNum!");
		}
		
		/* Skip past entries equal to the excluded value. */
		for (index = 0; index < validSequence.length && validSequence[index] == excludeNumber; index++) {
		}
		
		// Values in the sequence are distinct, so at most one entry is skipped. Example: range 1
		// to 3 excluding 2, with sequence {2, 3, 1}, returns 3.
		return validSequence[index];
	}
	
	/**
	 * Generates a random integer in a certain range.
	 * 
	 * @param min
	 * @param max
	 * @return A random number between min and max inclusive.
	 */
	public final int randomInRange(int min, int max) {
		int temp;
		
		if (min > max) {
			temp = min;
			min = max;
			max = temp;
		}
		
		// The swap above makes argument order irrelevant. randomInRange(3, 0) returns a value from
		// 0 to 3.
		return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
	}
	
	/**
	 * Generates an array of numbers with distinct values in it,
	 * starting from start value and increase.
	 * @param startvalue the value the sequence starts at, such as 0 or 1.
	 * @param size the size of the array returned
	 * @return shuffled array
	 */
	public final int[] randomSequence(int startvalue, int size) {
		
		if (size < 1) {
			System.out.println("Error! Size is too small in RandSeq!");
		}
		
		int[] array = new int[size];
		for (int i = 0; i < array.length; i++) {
			array[i] = i + startvalue;
		}
		
		return shuffle(array);
	}

	/**
	 * Shuffles a sequence of numbers in place.
	 * @param array
	 * @return the same array, shuffled
	 */
	public final int[] shuffle(int[] array) {
		
		if (null == array || array.length == 0) {
			System.out.println("Error! Argument num_array can't be empty in function RandSeq!");
		}
		
		// Each position j swaps with a random index from 0 to j, working from the end of the array
		// toward the start.
		for (int j = array.length-1; j > 0; j--) {
			int num = Math.abs(random.nextInt()) % (j + 1);
			
			// swap
			int tmp 		= array[j];
			array[j] = array[num];
			array[num] = tmp;
		}
		
		return array;
	}
}
