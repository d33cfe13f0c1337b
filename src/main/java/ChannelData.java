/**
 * Holds a count and a four-entry int array for its owning Layout.
 */
public class ChannelData {
  int[] values;
  short count;
  private final Layout owner;
  ChannelData(Layout owner) {
    this.owner = owner;
    values = new int[4];
  }
}
