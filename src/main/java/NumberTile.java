/*
 * Draws a number tile whose possible values are 1–9, 10–90 and 100–900, held together in one
 * 27-entry table. draw shows the animation frame whose index matches the current value's position
 * in that table.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class NumberTile extends RandomRangeValue
{
	private Animation		animation;
	
	public NumberTile( Animation a )
	{
		useRange = false;
		valueTable = new short[ 9 * 3 ];
		for( int i = 0; i < 9; ++i )
			valueTable[ i ] = ( short )( i + 1 );
		for( int i = 9; i < 9 * 2; ++i )
			valueTable[ i ] = ( short )( 10 * ( i - 9 + 1 ) );
		for( int i = 9 * 2; i < 9 * 3; ++i )
			valueTable[ i ] = ( short )( 100 * ( i - 9 * 2 + 1 ) );
		animation = a;
		height = ( short )animation.getHeight( 0 );
		width = ( short )animation.getWidth( 0 );
	}
	
	public final void draw( Graphics g )
	{
		int frameIndex = 0;
		// Linear search through the table. A value missing from the table falls back to frame 0,
		// and 40 gives frame 12.
		for( int i = 0; i < valueTable.length; i++ )
			if( valueTable[ i ] == currentValue )
			{
				frameIndex = i;
				break;
			}
		animation.setFrame( frameIndex );
		animation.draw( g, posX, posY );
	}

	public final void onRandomized( Random random )
	{
		scaleIndex = 2;
	}
};
