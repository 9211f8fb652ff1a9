/*
 * An actor that draws one fixed animation frame under a facing transform and moves by random
 * jumps. Its size and offsets come from that frame. wander picks step sizes up to half the room
 * left inside maxX by maxY, and move picks the sign of each axis at random.
 */
import javax.microedition.lcdui.Graphics;

final class MovingSprite extends Actor {
	private RandomUtil random;
	private Animation animation;
	private short maxY;
	private short maxX;
	private short index;	
		
	private short facing;
	
	public MovingSprite(Animation sprite, int spriteFrame, boolean isRandomFacing, RandomUtil rand, int mX, int mY) {
		super(sprite.getWidth(spriteFrame), sprite.getHeight(spriteFrame));
		// Without random facing, facing keeps its default of 0, so draw passes no transform bits.
		if(isRandomFacing) {
		    final int which = rand.randomInRange(0, 3);
		    if(0 == which) facing = 2;
		    else if(1 == which) facing = 1;
		    else if(2 == which) facing = 3;
		    else facing = 0;
		}			
		animation = sprite;
		index = (short)spriteFrame;
		random = rand;
		maxX = (short)mX;
		maxY = (short)mY;
		offsetX = (short)animation.getWidth(index);
		offsetY = (short)animation.getHeight(index);
	}
	
	public final void draw(Graphics g) {
		animation.setFrame(index);
		animation.draw(g, anchorX, anchorY, facing);
	}	

	
	public final int getFacing() {
		return facing;
	}

	public final void setFacing(int f) {
		facing = (short)f;
	}


	public final void move(int xStep, int yStep) {
	    int xSign = random.randomInRange(0, 1);
	    int ySign = random.randomInRange(0, 1);
	    	    
	    if(0 == xSign) anchorX += xStep;
	    else anchorX -= xStep;
	    	    
	    if(0 == ySign) anchorY += yStep;
	    else anchorY -= yStep;
	}
	

	public final void wander() {
		// With maxX 100 and a frame width of 20, the X step is drawn from the range 0 to 40.
		move(random.randomInRange(0, (maxX - animation.getWidth(index)) / 2), random.randomInRange(0, (maxY - animation.getHeight(index)) / 2));
	}
}
