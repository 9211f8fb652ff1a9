/*
 * A sprite with one animation frame, an optional random flip transform, and bounds used for random
 * placement. The constructor fixes the frame and size and keeps the RandomSource that moveRandomly
 * and placeRandomly draw from. placeRandomly picks offsets within the bounds, and moveRandomly
 * applies them in random directions.
 */
import javax.microedition.lcdui.Graphics;

final class WanderingSprite extends SizedSprite
{
	private Animation		animation;
	private short			transform;
	private short			animIndex;
	private short			boundHeight, boundWidth;
	private RandomSource	random;

	public WanderingSprite( Animation a, int startAnimation, boolean randomTransform, RandomSource rand, int maxHeight, int maxWidth )
	{
		super( a.getHeight( startAnimation ), a.getWidth( startAnimation ) );
		if( randomTransform )
		{
			// Results 0, 1 and 2 map to transforms 2, 1 and 3. Any other result, or no random
			// transform, leaves the field at Java's default 0.
			int randomTransformNum = rand.nextInt( 0, 3 );
			if( 0 == randomTransformNum )
				transform = 2;
			else if( 1 == randomTransformNum )
				transform = 1;
			else if( 2 == randomTransformNum )
				transform = 3;
			else
				transform = 0;
		}
		animation = a;
		animIndex = ( short )startAnimation;
		random = rand;
		boundHeight = ( short )maxHeight;
		boundWidth = ( short )maxWidth;
		height = ( short )animation.getHeight( animIndex );
		width = ( short )animation.getWidth( animIndex );
	}

	public final void draw( Graphics g )
	{
		animation.setFrame( animIndex );
		animation.drawFlipped( g, posX, posY, transform );
	}

	public final int getTransform()
	{
		return transform;
	}

	public final void setTransform( int val )
	{
		transform = ( short )val;
	}

	public final void moveRandomly( int dx, int dy )
	{
		int dirX, dirY;

		// Each axis gets its own coin flip: a result of 0 adds the step and anything else
		// subtracts it.
		dirX = random.nextInt( 0, 1 );
		dirY = random.nextInt( 0, 1 );
		if( 0 == dirX )
			posX += dx;
		else
			posX -= dx;
		if( 0 == dirY )
			posY += dy;
		else
			posY -= dy;
	}

	public final void placeRandomly()
	{
		// Each offset comes from at most half the room left beside the frame. The slack from
		// boundWidth moves posX, and the slack from boundHeight moves posY.
		moveRandomly( random.nextInt( 0, ( boundWidth - animation.getWidth( animIndex ) ) / 2 ),
				random.nextInt( 0, ( boundHeight - animation.getHeight( animIndex ) ) / 2 ) );
	}
};
