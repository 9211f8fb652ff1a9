/*
 * Loads page images on demand and caches them in slots keyed by page number. Each page's frame
 * rectangles come from the table passed to the constructor. getPage returns the cached ExImage2 or
 * loads /<page>.png into a slot. clear releases all cached pages.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {
	  
	private int[] slotKeys;
	private int slotCount = 0;
	private ExImage2[] slots;
	private short[][][] pages;
	private int nextSlot = 0;
	  
	/**
	 * Both slot arrays get one entry for each entry of fileList.
	 */
	public ImageCache(short[][][] fileList) {
		pages = fileList;
		slotKeys = new int[pages.length];
		slots = new ExImage2[pages.length];
	}
	  
	public final ExImage2 getPage(int page) {
		int freeSlot = -1;
		int slot;
		// The scan stops at the slot that holds the page. Along the way, a slot keyed -1 is
		// remembered as reusable.
		for (slot = 0; slot < slotCount && slotKeys[slot] != page; slot++) {
			if (slotKeys[slot] == -1)
				freeSlot = slot;
		} 

		// Page not found: a remembered -1 slot is reused if there is one; otherwise the page is
		// appended at the end.
		if (slot >= slotCount) {
			ExImage2 image = null;
			if (freeSlot >= 0) {
				image = loadPage(page);
				slots[freeSlot] = image;
				slotKeys[freeSlot] = page;
			} else {
				image = loadPage(page);
				slots[nextSlot++] = image;
				slotKeys[slotCount++] = page;
			} 
			return image;
		} 
		return slots[slot];
	}

	public final void clear() {
		for (int i = 0; i < slotCount; ++i) {
			if (slots[i] != null) {
				slots[i].release();
				slots[i] = null;
			} 
		} 

		// With the counts reset, every later getPage loads its page again.
		slotCount = 0;
		nextSlot = 0;
	}

	private final ExImage2 loadPage(int index) {
		try {
			ExImage2 image = new ExImage2();

            // The path is the page number; for example, page 12 loads /12.png.
            image.image = Image.createImage((new StringBuffer()).append("/").append(index).append(".png").toString());
            // The -1 and -2 markers are replaced inside the shared table itself, so later loads of
            // the same page find concrete sizes already there.
            image.frameRects = pages[index];
            if (image.frameRects != null) {
				// -1 and -2 stand for the full image width and height
				for(int i = 0; i < image.frameRects.length; ++i) {
					for(int j = 0; j < image.frameRects[i].length; ++j) {
						if (image.frameRects[i][j] == -1) {
							image.frameRects[i][j] = (short) image.image.getWidth();
						} else if (image.frameRects[i][j] == -2) {
							image.frameRects[i][j] = (short) image.image.getHeight();
						} 
					} 
				} 
			
				image.frameCount = image.frameRects.length;
            } else {
				// With no rectangle table, the whole image counts as one frame.
				image.frameCount = 1;
            } 

            return image;
        } catch (Exception e) {
        	// Any load error is printed and null is returned.
        	e.printStackTrace();
        } 

        return null;
    }
}
