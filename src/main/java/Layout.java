// Decodes the frames of a voice stream into 8 kHz u-law samples. A frame is 18 bytes, 144 bits
// read most significant bit first: 8 gain codes of 8 bits, one for each subband, then 16 blocks
// of 5 bits, a 4-bit offset (15: no pulse) and a sign bit (1: negative). Each subband synthesises
// the pulses of its two blocks over a sine window of 480 samples and overlaps them with the last
// frame's, so a decoder is kept for a whole stream.
class Layout {
  static final int samplesLength = 240, windowLength = 480, blockLength = 16;

  private static final int BANDS = 8, NO_PULSE = 15, BLOCK_SIZE = 15;

  SubbandData[] subbands;
  BlockData block;

  Layout() {
    block = new BlockData(this);
    subbands = new SubbandData[BANDS];
    for (int b = 0; b < BANDS; b++) {
      SubbandData band = new SubbandData(this);
      band.index = b;
      band.startBlock = (short) (2 * b);
      band.endBlock = (short) (2 * b + 2);
      for (int n = 0; n < windowLength; n++)
        band.window[n] = (float) Math.sin(Math.PI * (n + 0.5) / windowLength);
      subbands[b] = band;
    }
  }

  // decodes one frame into samplesLength bytes of u-law
  void decode(byte[] frame, byte[] out) {
    int bit = 0;
    for (int b = 0; b < BANDS; b++, bit += 8)
      block.codes[b] = (short) bits(frame, bit, 8);
    for (int k = 0; k < blockLength; k++, bit += 5) {
      block.offsets[k] = (short) bits(frame, bit, 4);
      block.signs[k] = (short) bits(frame, bit + 4, 1);
    }
    float[] y = new float[windowLength];
    for (SubbandData band : subbands) {
      int code = block.codes[band.index];
      band.gain = code == 0 ? 0f : (float) Math.pow(2, code / 16.0);
      java.util.Arrays.fill(y, 0f);
      for (int j = band.startBlock; j < band.endBlock; j++) {
        if (block.offsets[j] == NO_PULSE || band.gain == 0f)
          continue;
        int k = BLOCK_SIZE * j + block.offsets[j];
        float amplitude = block.signs[j] == 1 ? -band.gain : band.gain;
        for (int n = 0; n < windowLength; n++)
          y[n] += amplitude * Math.cos(Math.PI / samplesLength * (n + 0.5 + samplesLength / 2) * (k + 0.5));
      }
      for (int n = 0; n < samplesLength; n++) {
        band.samples[n] = band.overlap[n] + band.window[n] * y[n];
        band.overlap[n] = band.window[samplesLength + n] * y[samplesLength + n];
      }
    }
    for (int n = 0; n < samplesLength; n++) {
      float sum = 0f;
      for (SubbandData band : subbands)
        sum += band.samples[n];
      int pcm = Math.round(sum * AppletConfig.volume / 100);
      out[n] = (byte) ulaw(Math.max(-32768, Math.min(32767, pcm)));
    }
  }

  private static int bits(byte[] frame, int from, int count) {
    int value = 0;
    for (int i = from; i < from + count; i++)
      value = value << 1 | (frame[i >> 3] >> (7 - (i & 7))) & 1;
    return value;
  }

  // G.711 u-law of a 16-bit sample
  private static int ulaw(int pcm) {
    int sign = pcm < 0 ? 0x80 : 0;
    int magnitude = Math.min(Math.abs(pcm), 32635) + 0x84;
    int exponent = 7;
    while (exponent > 0 && (magnitude & (0x80 << exponent)) == 0)
      exponent--;
    int mantissa = magnitude >> (exponent + 3) & 0x0F;
    return ~(sign | exponent << 4 | mantissa) & 0xFF;
  }
}
