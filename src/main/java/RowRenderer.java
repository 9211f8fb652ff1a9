/*
 * Draws one column of a SoundPatternPlayer grid: row selects a bounds box and a list of cell
 * types, and each type maps through frameIds to a frame.
 */
import javax.microedition.lcdui.Graphics;

final class RowRenderer extends Actor {

	public RowRenderer(SoundPatternPlayer level, Animation sprite,int[][] grid1,
			int[][] grid2,Animation renderer,int[] activeFrames,int which){
		this.level=level;
		this.sheet=sprite;
		this.cellTypes=grid1;
		this.cellBounds=grid2;
		this.frameIds=activeFrames;
		this.row=which;
		
		
	}
	public RowRenderer(){
	}
	
	
	public final void draw(Graphics g) {
		int row=this.row;
		// The box height is split into beatCount+tailCount equal steps, and each frame is centred
		// in its step. A height of 100 over 10 cells gives vStep 10, with centres at y+5, y+15 and
		// so on.
		int vStep = (cellBounds[row][3]) / (level.beatCount + level.tailCount);
		for (int j=0;j<level.beatCount+level.tailCount;j++){
			// cell type 3 is left empty
			if (3!=cellTypes[row][j]){
				sheet.setFrame(frameIds[cellTypes[row][j]]);
				sheet.draw(g, cellBounds[row][0] + (cellBounds[row][2]/2),
						cellBounds[row][1] + (j*vStep)+(vStep/2));
				
			}
		}
	}
	int[] frameIds;
	int row;
	
	SoundPatternPlayer level;
	Animation sheet;
	int[][] cellTypes;
	int[][] cellBounds;
}
