/*
 * Lays out and draws a group of items in one of three arrangements chosen by visType: two vertical
 * rows, two horizontal rows, or one diagonal fanned row. The constructor hands the base class
 * twice the card count, then derives the span factors and the pixel size from image's frames. draw
 * walks item_ids and picks each item's frame as three times its id plus 0, 1 or 2, with the
 * transform chosen by type. update then shifts the position by a random amount bounded by the
 * spans and that size.
 */
import javax.microedition.lcdui.Graphics;

final class StackRow extends Slot
{	
	public static final short stepSizes[] =
	{
		2,
		2,
		2
	};
	
	public static final short	sizeClasses[] =
	{
		5,
		3,
		3
	};
	
	public StackRow( Animation s, Animation a, int stackX, int stackY, int item_ids[], int visType, int order[], int cardsToDraw, RandomSource rnd, int x, int y )
	{
		super( s, a, stackX, stackY, item_ids, visType, order, 2 * cardsToDraw, rnd,x,y );
		// rowSpan and columnSpan scale x and y in update's random range. In layout 2, columnSpan
		// is 3 when more than two cards are drawn, otherwise 2.
		if( 0 == this.visType )
		{
			rowSpan = 2;
			columnSpan = ( short )cardsToDraw;
		}
		else if(  1 == this.visType )
		{	
			columnSpan = 2;
			rowSpan = ( short )cardsToDraw;
		}
		else if( 2 == this.visType )
		{
			if(cardsToDraw>2)	
			{
				columnSpan = 3;
			}
			else
			{
				columnSpan = 2;
			}
			rowSpan =  ( short )cardsToDraw;
		}
		if( 0 == this.visType )
		{
		 	// Layout 0 is two frame-1 widths across, with half the items stacked in frame-1
		 	// heights, so 6 items of height 40 give 120.
		 	width = ( short )( 2 * image.getWidth( 1 ) );
			height = ( short )( this.item_ids.length * image.getHeight( 1 ) / 2 );
		}
		else if( 1 == this.visType )
		{
			height = ( short )( 2 * image.getHeight( 1 ) );
			width = ( short )( this.item_ids.length * image.getWidth( 1 ) / 2 );
		}
		else if( 2 == this.visType )
		{
			// Layout 2 fans half the items diagonally at 3/5 of a frame apart, plus a fifth and a
			// half frame of margin. With 6 items and a frame-2 height of 50 this is 50 + 2*30 + 10
			// + 25 = 145.
			height = ( short )( image.getHeight( 2 ) + ( this.item_ids.length / 2 - 1 ) * image.getHeight( 2 ) * 3 / 5
					+ image.getHeight( 2 ) / 5 + image.getHeight( 2 ) / 2 );
			width =  ( short )( image.getWidth( 0 ) + ( this.item_ids.length / 2 - 1 ) * image.getWidth( 0 ) * 3 / 5
					+ image.getWidth( 0 ) / 5 + image.getWidth( 0 ) / 2 );
		}
	}

	public final void draw( Graphics g )
	{
		int _row,stackType, itemOffset, ox, oy, item_id, _3id;
		if( 0 == visType )
		{
			// Icon frame 2 is used by layout 0, while layouts 1 and 2 set frames 0 and 3.
			icon.setFrame( 2 );
			for( int gid = 0; gid < item_ids.length; gid++ )
			{
				ox = 0;
				oy = 0;
				itemOffset = 0;
				_3id = 3 * item_ids[ gid ];
				item_id = 1 + _3id;
				// 2 rows
				_row = gid % ( item_ids.length / 2 );
				if( gid < item_ids.length / 2 )
				{// upper stack1row
					stackType = 0;
					// In the upper row, type 0 uses transform 2 and any other type uses 3. The
					// lower row uses 0 or 1, so the two rows always get different transforms.
					if( 0 == type )
					{//draw face
						itemOffset = 2;
					}
					else
					{// draw back
						itemOffset = 3;
					}
				}
				else
				{// bottom stack1row					
					stackType = 1;
					if( 0 == type )
					{//draw back
						itemOffset = 0;
					}
					else
					{// draw face
						itemOffset = 1;
					}
				}
				// draw body
				image.setFrame( item_id );
				// Rows advance along x by the frame's height, and the stack index advances along y
				// by its width.
				image.drawFlipped( g, posX + image.getHeight( item_id ) / 2 + image.getHeight( item_id ) * _row,
						posY + image.getWidth( item_id ) / 2 + image.getWidth( item_id ) * stackType, itemOffset );
				if( gid < item_ids.length / 2 )
				{
					//draw icon
					itemOffset = 0;
					if( 0 == type )
					{// draw back
						itemOffset = 1;
					}
					// Icons are drawn only over the upper row, where gid equals _row. oy stays 0,
					// so every icon sits one frame width below posY.
					icon.drawFlipped( g, posX + image.getHeight( item_id ) / 2 + gid * image.getHeight( item_id ),
							posY + image.getWidth( item_id ) + oy * image.getWidth( item_id ), itemOffset );
				}// end draw face
			}// for gids
		}// end 2 vertical rows
		else if( 1 == visType )
		{
			icon.setFrame( 0 );
			// 2 rows
			for( int gid = 0; gid < item_ids.length; gid++ )
			{
				ox = 0;
				oy = 0;
				itemOffset = 0;
				_3id = 3 * item_ids[ gid ];
				item_id = 1 + _3id;
				_row = gid % ( item_ids.length / 2 );
				if( gid < item_ids.length / 2 )
				{// upper stack1row
					stackType = 0;
					oy = 0;
					itemOffset = 0;
				}
				else
				{// bottom stack1row
					stackType = 1;
					ox = 0;
					oy = 0;
					itemOffset = 1;
				}
				// draw body
				image.setFrame( item_id );
				// Layout 1 swaps the axes of layout 0: stackType moves x and _row moves y.
				image.drawFlipped( g, posX + image.getHeight( item_id ) / 2 + image.getHeight( item_id ) * stackType,
						posY + image.getWidth( item_id ) / 2 + image.getWidth( item_id ) * _row, itemOffset );
				if( gid < item_ids.length / 2 )
				{
					//draw icon
					icon.draw( g, posX + image.getHeight( item_id ) + ox * image.getHeight( item_id ),
							posY + image.getWidth( item_id ) / 2 + _row * image.getWidth( item_id ) );
				}// end draw face
			}// for gids
		}// end 2 horizontal rows
		else if( 2 == visType )
		{
			icon.setFrame( 3 );
			// draw 1 row of 3stacks
			if( 0 == type )
			{// draw face
				// Layout 2 draws only the first half of item_ids, with each step moving 3/5 of a
				// frame both right and down. Frame 2+3*id and frame 3*id are drawn at different
				// offsets so they overlap, with the icon on top.
				for( int gid = 0; gid < item_ids.length / 2; gid++ )
				{
					ox = gid;
					oy = gid;
					_3id = 3 * item_ids[ gid ];
					item_id = 2 + _3id;
					itemOffset = 1;
					// draw body
					image.setFrame( item_id );
					image.drawFlipped( g, posX + image.getHeight( 2 ) + ox * image.getHeight( 2 ) * 3 / 5 + image.getHeight( 2 ) / 5,
							posY + image.getWidth( 0 ) / 2 + oy * image.getWidth( 0 ) * 3 / 5, itemOffset );
					ox = gid;
					oy = gid;

					_3id = 3 * item_ids[ gid ];
					item_id = 0 + _3id;  //back image
					itemOffset = 0;
					// draw body
					image.setFrame( item_id );
					image.drawFlipped( g, posX + image.getHeight( 2 ) / 2 + ox * image.getHeight( 2 ) * 3 / 5,
							posY + image.getWidth( 0 ) + oy * image.getWidth( 0 ) * 3 / 5 + image.getWidth( 0 ) / 5, itemOffset );
					//draw icons
					ox = gid;
					oy = gid;
					itemOffset = 0;
					icon.draw( g, posX + image.getHeight( 2 ) + ox * image.getHeight( 2 ) * 3 / 5,
							posY + image.getWidth( 0 ) + oy * image.getWidth( 0 ) * 3 / 5 );
				}
			}// end face
			else
			{
				// This follows the face loop, but the x offsets are subtracted from the anchor,
				// and the icon is drawn with transform 1 instead of plainly.
				for( int gid = 0; gid < item_ids.length / 2; gid++ )
				{
					itemOffset = 0;
					_3id = 3 * item_ids[ gid ];
					item_id = 2 + _3id;
					ox = 0;
					oy = 0;
					// The back side is anchored at posX + y*columnSpan and steps leftwards,
					// mirroring the face layout.
					ox = y * columnSpan;
					ox = posX + ox;
					oy = posY;
					image.setFrame( item_id );
					image.drawFlipped( g, ox - image.getHeight( 2 ) - gid * image.getHeight( 2 ) * 3 / 5 - image.getHeight( 2 ) / 5,
							oy + image.getWidth( 0 ) / 2 + gid * image.getWidth( 0 ) * 3 / 5, itemOffset );

					itemOffset = 0;
					ox = posX + y * columnSpan;
					oy = posY;
					_3id = 3 * item_ids[ gid ];
					item_id = 0 + _3id;
					// draw body
					image.setFrame( item_id );
					image.drawFlipped( g, ox - image.getHeight( 2 ) / 2 - gid * image.getHeight( 2 ) * 3 / 5,
							oy + image.getWidth( 0 ) + gid * image.getWidth( 0 ) * 3 / 5 + image.getWidth( 0 ) / 5, itemOffset );
					//draw icon
					ox = posX + y * columnSpan;
					oy = posY;
					itemOffset = 1;
					icon.drawFlipped( g, ox - image.getHeight( 2 ) - gid * image.getHeight( 2 ) * 3 / 5,
							oy + image.getWidth( 0 ) + gid * image.getWidth( 0 ) * 3 / 5, itemOffset );
				}
			}// end back
		}// end  stackrow
	}// end draw

	
	public final void  update(RandomSource rnd)
	{
 	 	// For the back of layout 2 the x offset is subtracted, matching draw stepping leftwards.
 	 	// For example, y 40 and columnSpan 3 with height 100 bound it by rnd.nextInt(0, 20).
 	 	if(2==visType&&1==type)
		{
 	 	posX -= rnd.nextInt(0,y*columnSpan-height);
		posY += rnd.nextInt(0,x*rowSpan-width);
		}
		else
		{
  	  posX += rnd.nextInt(0,y*columnSpan-height);
		posY += rnd.nextInt(0,x*rowSpan-width);
		}
	}
};
