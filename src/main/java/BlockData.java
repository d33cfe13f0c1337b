/**
 * Per-block record holding mode and length plus six short arrays, codes sized half of
 * Layout.blockLength and the rest Layout.blockLength.
 */
public class BlockData {
  short mode;
  int length;
  short[] codes, tables, offsets, counts, signs, extras;
  private final Layout owner;
  BlockData(Layout owner) 
  {
    this.owner = owner;
    codes = new short[Layout.blockLength / 2];
    tables = new short[Layout.blockLength];
    offsets = new short[Layout.blockLength];
    counts = new short[Layout.blockLength];
    signs = new short[Layout.blockLength];
    extras = new short[Layout.blockLength];
  }
}
