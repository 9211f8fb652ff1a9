/*
 * Static helpers that draw a nine-frame border around a pane given as {x, y, width, height} and
 * draw integers as digit frames. Frames 0, 2, 6 and 8 are the corners, 1 and 7 the top and bottom
 * edges, and 3 and 5 the left and right sides.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Painter {
	public static final void paintFrame(Graphics g,Animation renderer,int[] pane,Image[] backdrop){
		// Without backdrop images, the edges are tiled from whole frames. A width of 100 with
		// 16-pixel tiles gives 100/16 = 6 tiles, spanning x to x+96. With backdrops, backdrop[0]
		// fills the top and bottom strips and backdrop[1] the sides, each clipped to its strip.
		if (null==backdrop){
			for (int i=0;i<pane[2]/renderer.getWidth(1);i++){
				renderer.setFrame(1);
				renderer.draw(g,pane[0]+(i*renderer.getWidth(1)), pane[1]-renderer.getHeight(1));
				renderer.setFrame(7);
				renderer.draw(g,pane[0]+(i*renderer.getWidth(1)), pane[1]+pane[3]);
			}
			for (int i=0;i<pane[3]/renderer.getHeight(3);i++){
				renderer.setFrame(3);
				renderer.draw(g,pane[0]-renderer.getWidth(3), pane[1]+(i*renderer.getHeight(3)));
				renderer.setFrame(5);
				renderer.draw(g,pane[0]+pane[2], pane[1]+(i*renderer.getHeight(3)));
			}
		} else {
			g.setClip(pane[0],pane[1]-backdrop[0].getHeight(),pane[2],backdrop[0].getHeight());
			g.drawImage(backdrop[0],pane[0], pane[1]-backdrop[0].getHeight(),0);	
			g.setClip(pane[0],pane[1]+pane[3],pane[2],backdrop[0].getHeight());
			g.drawImage(backdrop[0],pane[0], pane[1]+pane[3],0);
			g.setClip(pane[0]-backdrop[1].getWidth(),pane[1],backdrop[1].getWidth(),pane[3]);
			g.drawImage(backdrop[1],pane[0]-backdrop[1].getWidth(), pane[1],0);	
			g.setClip(pane[0]+pane[2],pane[1],backdrop[1].getWidth(),pane[3]);
			g.drawImage(backdrop[1],pane[0]+pane[2], pane[1],0);
		}
		
		// The side frames are drawn once more with their bottom on the pane's bottom edge, which
		// covers the lower end of each side in both branches.
		renderer.setFrame(3);
		renderer.draw(g,pane[0]-renderer.getWidth(3), pane[1]+pane[3]-renderer.getHeight(3));
		renderer.setFrame(5);
		renderer.draw(g,pane[0]+pane[2], pane[1]+pane[3]-renderer.getHeight(3));
		
		// Corners are drawn last so they sit over the ends of the edges.
		renderer.setFrame(0);
		renderer.draw(g,pane[0], pane[1]);
		renderer.setFrame(2);
		renderer.draw(g,pane[0]+pane[2], pane[1]);
		renderer.setFrame(6);
		renderer.draw(g,pane[0], pane[1]+pane[3]);
		renderer.setFrame(8);
		renderer.draw(g,pane[0]+pane[2], pane[1]+pane[3]);
	}
	/**
	 * Draws the number with no zero padding.
	 */
	public static final void paintNumber(Graphics g,Animation sheet,int value,int padding,int x,int y){
		paintNumberPadded(g,sheet,value,padding,x,y,0);
	}
	
	/**
	 * Each decimal digit picks the frame of the same number, and x advances by that frame's width,
	 * so digits are spaced by their own widths. For example, value 7 with length 3 draws frames 0,
	 * 0 and 7. The value must not be negative, because parseInt throws NumberFormatException on
	 * the '-' character.
	 */
	public static final void paintNumberPadded(Graphics g,Animation sheet,int value,int padding,int x,int y,int length){
		int xPos=0;
		String digits=Integer.toString(value);
		if (digits.length()<length){
			while (digits.length()<length){digits="0"+digits;}
		}
		for (int i=0;i<digits.length();i++){
			int frame=Integer.parseInt(digits.substring(i,i+1));
			sheet.setFrame(frame);
			sheet.draw(g,x+xPos+padding, y);
			xPos+=sheet.getWidth(frame);
		}
	}
}
