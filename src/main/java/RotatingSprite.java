/*
 * Draws another Actor turned by a fixed angle. Each draw renders sourceImage and then the wrapped
 * actor, centred, into the static sharedImage, then draws that image centred on the wrapped
 * actor's anchor with a DirectGraphics rotation. The angle is picked at random from the given list
 * at construction: 180, 90 and -90 rotate, and any other value draws unrotated.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RotatingSprite extends Actor {
   private Image buffer;
   /**
    * Static and shared by every instance; it must be set before draw, and each draw repaints it.
    */
   public static Image sharedImage;
   private Image sourceImage;
   private Actor anchor;
   private int angle;

   public RotatingSprite(Actor anchor, int[] angles, Image sourceImage, RandomUtil random) {
      this.anchor = anchor;
      this.sourceImage = sourceImage;
      this.angle = angles[random.randomInRange(0, angles.length - 1)];
   }

   public final void draw(Graphics g) {
      this.renderToBuffer(sharedImage);
      int rotation = 0;
      g.setClip(this.anchor.anchorX - this.buffer.getWidth() / 2, this.anchor.anchorY - this.buffer.getHeight() / 2, this.buffer.getWidth(), this.buffer.getHeight());
      if (180 == this.angle) {
         rotation = DirectGraphics.ROTATE_180;
      } else if (90 == this.angle) {
         rotation = DirectGraphics.ROTATE_90;
      } else if (-90 == this.angle) {
         rotation = DirectGraphics.ROTATE_270;
      }

      DirectUtils.getDirectGraphics(g).drawImage(this.buffer, this.anchor.anchorX, this.anchor.anchorY, Graphics.HCENTER | Graphics.VCENTER, rotation);
   }

   public final void renderToBuffer(Image target) {
      this.buffer = target;
      Graphics bufferGraphics = this.buffer.getGraphics();
      bufferGraphics.drawImage(this.sourceImage, 0, 0, 0);
      this.anchor.drawAt(bufferGraphics, this.buffer.getWidth() / 2, this.buffer.getHeight() / 2);
   }
}
