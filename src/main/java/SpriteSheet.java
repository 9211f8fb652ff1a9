/*
 * Reads a packed sprite resource in two passes. The constructor reads only the header counts and
 * the group tables, and it sizes the arrays that hold each block. selectGroup then queues block
 * indices. loadPending reads the stream again, filling cell data only for queued blocks and
 * loading a PNG only for images that their cells reference. Loaded data stays cached until
 * releaseAll, so a later load skips anything already present.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {

  /**
   * One entry per image index; an entry stays null until its image is loaded.
   */
  protected ExImage2 frames[];
  /**
   * The cell arrays are indexed [block][cell], and a block's row stays null until loadSelected
   * fills it.
   */
  protected short cellIds[][];
  protected short cellFlags[][];
  protected short cellX[][];
  protected short cellY[][];
  protected short cellKinds[][];
  /**
   * For each group, these are parallel rows of values read in pairs with groupKeys; selectGroup
   * uses only the keys.
   */
  protected short groups[][];
  protected short groupKeys[][];

  private int blockCount;
  private String resourceName;
  /**
   * Holds the Integer block indices queued by selectGroup.
   */
  private Vector selected = new Vector();
  private int groupCount;
  private int imageCount;

  public SpriteSheet(String contactPath){
    resourceName = contactPath;
    loadHeader(contactPath);
  }

  public final Animation createCursor(int paletteIndex){
    return new Animation(this, paletteIndex);
  }

  private void loadHeader(String pathName){
    try{
      DataInputStream dis = new DataInputStream(getClass()
          .getResourceAsStream(new StringBuffer("/").append(pathName)
              .toString()));
      // The header is 8 skipped bytes, three counts and 2 padding bytes, 16 bytes in all, which
      // matches the skip at the start of loadSelected.
      dis.skip(8);
      blockCount = dis.readShort();
      groupCount = dis.readShort();
      imageCount = dis.readShort();
      dis.skip(2);
      cellIds = new short[blockCount][];
      cellFlags = new short[blockCount][];
      cellX = new short[blockCount][];
      cellY = new short[blockCount][];
      cellKinds = new short[blockCount][];
      for (int i = 0; i < blockCount; i++){
        // Each cell record is 8 bytes: an id short, a flag byte, a kind byte, and x and y shorts.
        // A block of 3 cells is therefore skipped as 24 bytes.
        dis.skip(dis.readShort() * 8);
      }
      groupKeys = new short[groupCount][];
      groups = new short[groupCount][];
      for (int i = 0; i < groupCount; i++){
        short itemSize = dis.readShort();
        groupKeys[i] = new short[itemSize];
        groups[i] = new short[itemSize];
        for (int j = 0; j < itemSize; j++){
          groupKeys[i][j] = dis.readShort();
          groups[i][j] = dis.readShort();
        }
      }
      frames = new ExImage2[imageCount];
      dis.close();
    }catch (Exception e){
      // On failure the arrays may stay null or only partly filled, and nothing is reported.
      System.gc();
    }
  }

  private void loadSelected(){
    try{
      DataInputStream dis = new DataInputStream(getClass()
          .getResourceAsStream(new StringBuffer("/").append(resourceName)
              .toString()));
      // 只读取选中的皮影块，减小占用
      dis.skip(16);
      int[] rseq = new int[selected.size()];
      for (int i = 0; i < rseq.length; i++){
        rseq[i] = ((Integer) selected.elementAt(i)).intValue();
      }
      // Sorting lets a single forward pass over the blocks match queued indices with one cursor,
      // j.
      sortAscending(rseq);
      for (int i = 0, j = 0; i < blockCount; i++){
        short itemSize = dis.readShort();
        // j is clamped at the last index. After the final match, rseq[j] holds the largest queued
        // index, which the later blocks no longer equal.
        if (rseq[j] == i){
          // A block that is already loaded is skipped rather than read again.
          if (null == cellIds[rseq[j]]){
            cellIds[i] = new short[itemSize];
            cellFlags[i] = new short[itemSize];
            cellX[i] = new short[itemSize];
            cellY[i] = new short[itemSize];
            cellKinds[i] = new short[itemSize];
            for (int k = 0; k < itemSize; k++){
              cellIds[i][k] = dis.readShort();
              cellFlags[i][k] = (short) dis.read();
              cellKinds[i][k] = (short) dis.read();
              cellX[i][k] = dis.readShort();
              cellY[i][k] = dis.readShort();
            }
          }else{
            dis.skip(itemSize * 8);
          }
          if (++j > rseq.length - 1){
            j = rseq.length - 1;
          }
        }else{
          dis.skip(itemSize * 8);
        }
      }
      // 将可能用到的图片id存放的rseq数组中。
      Vector element = new Vector();
      // Gathers the distinct image ids referenced by the cells of every queued block, checking for
      // duplicates by linear scan, so that only those images are loaded below.
      for (int i = 0; i < rseq.length; i++){
        int length = cellIds[((Integer) selected.elementAt(i)).intValue()]
            .length;
        for (int j = 0; j < length; j++){
          boolean exists = false;
          short id = cellIds[((Integer) selected.elementAt(i)).intValue()][j];
          for (int k = 0; k < element.size(); k++){
            if (((Integer) element.elementAt(k)).intValue() == id){
              exists = true;
            }
          }
          if (!exists){
            element.addElement(new Integer(cellIds[((Integer) selected
                .elementAt(i)).intValue()][j]));
          }
        }
      }
      rseq = new int[element.size()];
      for (int i = 0; i < element.size(); i++){
        rseq[i] = ((Integer) element.elementAt(i)).intValue();
      }
      sortAscending(rseq);
      int j = 0;
      // 分组头数据不保存。
      for (int i = 0; i < groupCount; i++){
        // loadHeader has already read the group rows; each entry is two shorts, hence 4 bytes per
        // entry.
        dis.skip(4 * dis.readShort());
      }
      // 跳过图片偏移表
      dis.skip(4 * imageCount);
      for (int i = 0; i < imageCount; i++){
        // Each image record begins with 16 fixed bytes, of which only the frame count at offset 10
        // is used.
        dis.skip(10);
        short frameCount = dis.readShort();
        dis.skip(4);
        if (rseq[j] == i){
          if (null == frames[i]){
            // The image is read from a resource named after its index, for example "/3.png" for
            // image 3.
            Image img = Image.createImage(new StringBuffer("/").append(i)
                .append(".png").toString());
            short frameArr[][] = null;
            // A single-frame image gets no rectangle table, so frameRects stays null. Only
            // multi-frame records carry the type word and its data.
            if (frameCount > 1){
              frameArr = new short[frameCount][4];
              int type = dis.readInt();
              dis.skip(4);
              switch (type){
              case 1146636614: // 固定尺寸的切片
                short direction = dis.readShort();
                short total = dis.readShort();
                if (0 == direction){ // horizontal
                  for (int k = 0; k < frameCount; k++){
                    // For example, with total 16, frame 2 starts at x=32 with width 16 and the
                    // full image height.
                    frameArr[k][0] = (short) (total * k);
                    frameArr[k][1] = 0;
                    frameArr[k][2] = total;
                    frameArr[k][3] = (short) img.getHeight();
                  }
                }else if (1 == direction){ // vertical
                  for (int k = 0; k < frameCount; k++){
                    frameArr[k][0] = 0;
                    frameArr[k][1] = (short) (total * k);
                    frameArr[k][2] = (short) img.getWidth();
                    frameArr[k][3] = total;
                  }
                }
                break;
              case 1162758476: // 按起始坐标给出的不等长切片
                short horizontal = dis.readShort();
                if (0 == horizontal){ // horizontal
                  for (int k = 0; k < frameCount; k++){
                    frameArr[k][0] = dis.readShort();
                    frameArr[k][1] = 0;
                    frameArr[k][3] = (short) img.getHeight();
                  }
                  // Each width comes from the next frame's start, and the last frame uses a
                  // trailing end coordinate. Starts 0, 10 and 25 with end 40 give widths 10, 15
                  // and 15.
                  for (int k = 0; k < frameCount; k++){
                    if (k == frameCount - 1){
                      frameArr[k][2] = (short) (dis.readShort() -
                          frameArr[k][0]);
                    }else{
                      frameArr[k][2] = (short) (frameArr[k + 1][0] -
                          frameArr[k][0]);
                    }
                  }
                }else if (1 == horizontal){ // vertical
                  for (int k = 0; k < frameCount; k++){
                    frameArr[k][0] = 0;
                    frameArr[k][1] = dis.readShort();
                    frameArr[k][2] = (short) img.getWidth();
                  }
                  for (int k = 0; k < frameCount; k++){
                    if (k == frameCount - 1){
                      frameArr[k][3] = (short) (dis.readShort() -
                          frameArr[k][1]);
                    }else{
                      frameArr[k][3] = (short) (frameArr[k + 1][1] -
                          frameArr[k][1]);
                    }
                  }
                }
                break;
              case 1413694802: // 逐帧给出矩形数据
                for (int k = 0; k < frameCount; k++){
                  for (int l = 0; l < 4; l++){
                    // Columns are read in the same x, y, width, height order that the other cases
                    // fill.
                    frameArr[k][l] = dis.readShort();
                  }
                }
                break;
              // An unrecognised type leaves every rectangle at zero.
              default:
                break;
              }
            }
            frames[i] = new ExImage2();
            frames[i].image = img;
            frames[i].frameRects = frameArr;
            frames[i].frameCount = frameCount;
          }else{
            // The skip sizes mirror the reads above. Fixed slices take two shorts. Variable slices
            // take the direction, one start per frame and the end short. Explicit rectangles take
            // four shorts per frame.
            if (frameCount > 1){
              int type = dis.readInt();
              dis.skip(4);
              switch (type){
              case 1146636614:
                dis.skip(4);
                break;
              case 1162758476:
                dis.skip(2 * frameCount + 4);
                break;
              case 1413694802:
                dis.skip(8 * frameCount);
                break;
              default:
                break;
              }
            }
          }
          if (++j > rseq.length - 1){
            j = rseq.length - 1;
          }
        }else{
          // Images that no queued block references are skipped in the same way.
          if (frameCount > 1){
            int type = dis.readInt();
            dis.skip(4);
            switch (type){
            case 1146636614:
              dis.skip(4);
              break;
            case 1162758476:
              dis.skip(2 * frameCount + 4);
              break;
            case 1413694802:
              dis.skip(8 * frameCount);
              break;
            default:
              break;
            }
          }
        }
      }
      dis.close();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * 选择某一组中的所有皮影块块为即将加载的模块，同时存入选择列表。
   */
  public final void selectGroup(int anInx){
    // Adds each block key of the group unless it is already queued; nothing is loaded until
    // loadPending.
    int length = groupKeys[anInx].length;
    for (int i = 0; i < length; i++){
      if (!selected.isEmpty()){
        boolean exists = false;
        short id = groupKeys[anInx][i];
        for (int j = 0; j < selected.size(); j++){
          if (((Integer) selected.elementAt(j)).intValue() == id){
            exists = true;
          }
        }
        if (!exists){
          selected.addElement(new Integer(id));
        }
      }else{
        selected.addElement(new Integer(groupKeys[anInx][i]));
      }
    }
  }

  /**
   * 加载选中的皮影
   */
  public final void loadPending(){
    if (selected.isEmpty()){
      return;
    }
    loadSelected();
    // Clearing the queue means the next load considers only newly selected groups, while cached
    // blocks and frames remain.
    selected.removeAllElements();
  }

  /**
   * 释放资源
   */
  public final void releaseAll(){
    // Drops every cell row and releases each loaded image. The header tables are kept, so
    // selecting groups again and calling loadPending can reload the data.
    for (int i = 0; i < blockCount; i++){
      cellIds[i] = null;
      cellFlags[i] = null;
      cellX[i] = null;
      cellY[i] = null;
      cellKinds[i] = null;
    }
    for (int i = 0; i < imageCount; i++){
      if (null != frames[i]){
        frames[i].release();
        frames[i] = null;
      }
    }
  }

  /**
   * An in-place bubble sort: each pass moves the largest remaining value to the end, so {3,1,2}
   * becomes {1,2,3}.
   */
  public static final void sortAscending(int[] array){
    int i = 0, j = 0;
    for (i = 0; i < array.length; i++){
      for (j = 0; j < array.length - i - 1; j++){
        if (array[j] > array[j + 1]){
          int temp = 0;
          temp = array[j];
          array[j] = array[j + 1];
          array[j + 1] = temp;
        }
      }
    }
  }

}
