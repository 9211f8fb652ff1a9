/*
 * Loads a binary resource into a table of nodes and a table of strings. The constructor checks an
 * eight-byte signature and then calls readBlock twice. Each call picks the table to fill from a
 * four-byte tag, so the two tables may come in either order. Each node keeps a reference back to
 * this file, and all integers are read little-endian through readInt.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceFile {

  public ResourceNode[] blocks;
  public String[] strings;

  public ResourceFile(String aName) throws IOException{
    // If the signature does not match, the stream is closed and an exception is thrown; if it
    // matches, the stream is closed in the finally block even when a block read fails.
    DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(aName));
    byte[] signature = new byte[8];
    dis.readFully(signature);
    if (signature[0] == (byte) 0xDB && signature[1] == (byte) 0x0D
      && signature[2] == (byte) 0x3B && signature[3] == (byte) 0xCF
      && signature[4] == (byte) 0x67 && signature[5] == (byte) 0x98
      && signature[6] == (byte) 0x4A && signature[7] == (byte) 0xD2){
      try{
        readBlock(dis);
        readBlock(dis);
      }finally{
        dis.close();
      }
    }else{
      dis.close();
      throw new IOException("IOException: file signature error!");
    }
  }

  public final ResourceNode getRootBlock(){
    // The first entry of the node table serves as the root.
    return blocks[0];
  }

  private void readBlock(DataInputStream dis) throws IOException{
    byte[] signature = new byte[4];
    dis.readFully(signature);
    if (0x53 == signature[0] && 0x54 == signature[1] && 0x52 == signature[2] &&
        0x53 == signature[3]){
      int strNum = readInt(dis);
      strings = new String[strNum];
      for (int i = 0; i < strNum; i++){
        // Each string is a run of bytes prefixed by its length, decoded with the platform's
        // default charset.
        int len = readInt(dis);
        byte[] str = new byte[len];
        dis.readFully(str);
        strings[i] = new String(str);
      }
    }else if (0x54 == signature[0] && 0x41 == signature[1] && 0x42 == signature[2] &&
        0x4C == signature[3]){
      int blockNum = readInt(dis);
      blocks = new ResourceNode[blockNum];
      for (int i = 0; i < blockNum; i++){
        int valueCount = readInt(dis);
        blocks[i] = new ResourceNode();
        if (0 != valueCount){
          blocks[i].values = new int[valueCount];
          blocks[i].kinds = new int[valueCount];
          for (int j = 0; j < valueCount; j++){
            int val = readInt(dis);
            blocks[i].values[j] = blocks[i].toSigned(val);
            blocks[i].kinds[j] = blocks[i].kindOf(val);
          }
        }
        // refs covers the key range including both ends, so minKey 5 and maxKey 8 give four
        // entries, stored with base 5.
        int minKey = readInt(dis);
        int maxKey = readInt(dis);
        int length = maxKey - minKey;
        blocks[i].refs = new int[length + 1];
        for (int j = 0; j <= length; j++){
          blocks[i].refs[j] = readInt(dis);
        }
        blocks[i].base = minKey;
        blocks[i].file = this;
      }
    }else{
      // An unknown tag consumes only its four tag bytes and leaves both tables unchanged.
      System.out.println("Error! Unknown block data!");
    }
  }

  // 读取小端序的32位整数
  private int readInt(DataInputStream dis) throws IOException{
    int value = 0;
    byte[] buf = new byte[4];
    dis.readFully(buf);
    // Bytes 01 02 00 00 assemble to 0x0201, which is 513; masking with 0xFF stops bytes above 0x7F
    // from being sign-extended.
    value |= buf[0] & 0xFF;
    value |= (buf[1] & 0xFF) << 8;
    value |= (buf[2] & 0xFF) << 16;
    value |= (buf[3] & 0xFF) << 24;
    return value;
  }

}
