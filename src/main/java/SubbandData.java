/**
 * Per-subband record with index, gain, block range and scales, plus sample, overlap and window
 * buffers sized from Layout.
 */
public class SubbandData {
  int index;
  float gain;
  short startBlock, endBlock;
  float scaleLow, scaleHigh;
  float[] samples, window, overlap;
  private final Layout owner;
  SubbandData(Layout owner) 
  {
    this.owner = owner;
    samples = new float[Layout.samplesLength];
    window = new float[Layout.windowLength];
    overlap = new float[Layout.samplesLength];
  }
}
