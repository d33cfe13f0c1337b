/**
 * Reads frames of player.frameSize bytes from the input buffer, decodes each through one Layout so
 * each window's second half carries into the next frame, and writes its 240 u-law bytes to the
 * output buffer until a read comes up short, abort is called or an exception ends the loop.
 */
class PlaybackThread extends Thread {
  RingBufferStream input, output;
  /**
   * abort sets this from another thread, and the loop reads it once per frame, so decoding stops
   * only between frames.
   */
  private volatile boolean abortRequested;
  private final StreamPlayer player;
  private final Layout layout = new Layout();

  public PlaybackThread(StreamPlayer parent, String name, StreamPlayer player, RingBufferStream source, RingBufferStream buffer) {
    super(name);
    this.player  = player;
    input        = source;
    output       = buffer;
    abortRequested = false;
  }

  public void run () {
    RingBufferStream source = input, buffer = output;
    byte [] frame = new byte[player.frameSize];
    byte [] samples = new byte[Layout.samplesLength];
    try {
      while (!abortRequested) {
        if (source.readNBytes(frame, 0, frame.length) < frame.length) {
          // the stream has ended; a frame cut short is dropped
          buffer.setEOF();
          return;
        }
        layout.decode(frame, samples);
        buffer.write(samples, samples.length);
      }
    } catch(Exception exception) {
      // a closed stream ends the decoding
    }
  }

  public void abort() {
    abortRequested = true;
  }
}
