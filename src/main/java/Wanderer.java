import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Steps through groups of frames of a single Animation. The step field indexes stepSizes, choices
 * and stepCounts, which all have three entries, so step stays within 0 to 2.
 */
final class Wanderer extends Piece {

	/** The Animation instance with the needed frames. */
	private Animation screen;
	
	/**	The number of frames for each step of this animation. */
	private short[] stepCounts;
	
	public Wanderer(Animation screen) {
		
		// Flag this animation as inactive.
		fixedPosition = false;
		
		/** Step sizes for each step index. */
		valueTable = new short[3];
		valueTable[0] = 1;
		valueTable[1] = 2;
		valueTable[2] = 5;
		
		/**
		 * Defines the choices available to pick from for
		 * the randomize function.
		 */
		choices = new short[3];
		choices[0] = 0;
		choices[1] = 1;
		choices[2] = 2;
		
		// Frames used by each step. Steps 0 and 1 use three frames each and step 2 uses one, so
		// step 2 begins at frame 6.
		stepCounts = new short[3];
		stepCounts[0] = 3;
		stepCounts[1] = 3;
		stepCounts[2] = 1;
		
		this.screen = screen;
		offsetX = (short) this.screen.getWidth(0);
		offsetY = (short) this.screen.getHeight(0);
	}
	
	/**
	 * Advances this animation to the next step, unless the
	 * last step for the current phase has been reached, in
	 * which case false is returned.
	 * 
	 * @return Whether or not this animation could be advanced.
	 */
	public final boolean stepUp() {
		switch (value) {
		case 1:
			
			// Phase 1 stops at step 2.
			if (2 == mode) {
				return false;
			}
			break;
		
		default:
			
			// Other phases stop at step 1.
			if (1 == mode) {
				return false;
			}
			break;
		}
		
		// When super.stepUp() returns false, the step index moves on instead.
		if (!super.stepUp()) {
			mode++;
		}
		return true;
	}
	
	/**
	 * Draws the current step of this animation using the
	 * Animation object passed into the constructor.
	 * 
	 * @param g Graphics object to draw this animation on.
	 */
	public final void draw(Graphics g) {
		// Example: step 2 in phase 5 gives base = 3 + 3 + 2 = 8.
		int base = 0;
		
		// Sum up all of the frames that need to be skipped in the animation.
		for(int i = 0; i < mode; i++) {
			base += stepCounts[i];
		}
		
		// Phase 2 shifts the frame by one, phase 5 by two.
		switch (value) {
		case 2:
			base++;
			break;
			
		case 5:
			base += 2;
			break;
			
		default:
			break;
		}
		
		// Goto the frame that has to be drawn next.
		screen.setFrame(base);
		
		// Draw the current frame of this animation.
		screen.draw(g, anchorX, anchorY);
	}
	
	/**
	 * Retreats this animation to the previous step, unless
	 * it is already at step 0 with its lowest phase, in which
	 * case false is returned.
	 * 
	 * @return Whether or not this animation could be retreated.
	 */
	public final boolean stepDown() {
		if (0 == mode && value == minValue) {
			return false;
		}
		
		if (!super.stepDown()) {
			mode--;
		}
		return true;
	}
	
	/**
	 * Picks a random starting step. Phase 1 may pick any choice,
	 * other phases exclude the last one.
	 * 
	 * @param rnd The Random instance to be used.
	 */
	public final void randomize(Random rnd) {
		
		if (1 == value) {
			// Phase 1 picks step 0, 1 or 2. Other phases pick 0 or 1, which matches the last step
			// that stepUp() allows in each phase.
			mode = choices[Math.abs(rnd.nextInt()) % choices.length];
		} else {
			mode = choices[Math.abs(rnd.nextInt()) % (choices.length - 1)];
		}
	}
}
