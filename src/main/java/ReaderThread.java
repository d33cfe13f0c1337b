/*
 * Background thread that copies the network stream into the stream ring buffer in 300-byte chunks,
 * advancing progress in slider units and moving the player's indicator as it goes. It ends at end
 * of stream, on any exception, once the byte cap is reached, or at the next outer-loop check after
 * abort() sets the flag. While paused it sleeps in 10 ms steps. The finally block always marks the
 * buffer at EOF, so readers of the buffer stop waiting.
 */
import java.io.InputStream;

class ReaderThread extends Thread {
  private StreamPlayer player;
  private InputStream source;
  private RingBufferStream buffer;
  private volatile boolean paused;
  private volatile boolean abortRequested;
  private final int chunkSize = 300;
  volatile double progress;
  private int limit;
  private final StreamPlayer parent;

  public ReaderThread(StreamPlayer parent, String name, StreamPlayer player, InputStream source, RingBufferStream buffer) {
    super(name);
    this.parent = parent;
    progress = 0.0D;
    this.player     = player;
    this.source     = source;
    this.buffer     = buffer;
    paused          = false;
    abortRequested  = false;
    // Byte cap matching the frame cap StreamPlayer applies to trackFrames, so the buffer never
    // receives more than the track length it was sized for.
    limit = AppletConfig.FRAME_SIZE * AppletConfig.FRAMES_PER_SECOND * AppletConfig.BUFFER_SECONDS;
  }

  public void run () {
    // The first chunk is filled before the loop; a short stream leaves n below chunkSize, and an
    // empty one leaves n at 0 and skips the loop.
    byte [] b = new byte[chunkSize]; 
    int n = 0;
    double pos = progress;
    try {
      while (n < chunkSize) {
        int rd = source.read(b, n, chunkSize - n); 
        if (rd == -1)
          break;
        n += rd;
      }
      int bytes = n;
      int total = bytes;
      while (n > 0 && !abortRequested) {
        // calculate how much of the wave is downloaded, in slider units
        progress += (double) bytes * player.player.sliderWidth / player.player.streamLength;
        // pos lags progress and steps by one each time, so the indicator is repainted at most once
        // per chunk.
        if (progress - pos > 1.0) {   
          player.player.setIndicatorPosition((int) progress);
          pos++;
        }
        buffer.write(b, bytes);
        n = 0;
        while (n < chunkSize) {
          int rd = source.read(b, n, chunkSize - n); 
          if (rd != -1)
            n += rd;
          // Crossing the cap forces both rd and n to -1, which ends the inner loop and then the
          // outer one.
          if (total + n >= limit)
          {
            // write only what still fits below the limit, then finish
            buffer.write(b, limit - total);
            progress += (double) (limit - total) * player.player.sliderWidth / player.player.streamLength;
            player.player.setIndicatorPosition((int) progress);
            rd = -1;
            n = -1;
          } 
          if (n == chunkSize)
            total += n; // a chunk is counted once, when it is whole
          // Pausing blocks between reads only, so a partly filled chunk is held until resumed or
          // aborted.
          while (paused && !abortRequested) {
            try {
              Thread.sleep(10L);
            } catch(InterruptedException e) { }
          }
          if (rd == -1)
            break;
        }
        bytes = n;
      }
    } catch(Exception exception) {
      // a failed read ends the stream
    } finally {
      buffer.setEOF();
      // Clearing the flag lets a later abort() call start from a known state.
      abortRequested = false;
    }
  }

  public void abort() {
    abortRequested = true;
  }

  public void setPaused(boolean flag)
  {
      paused = flag;
  }
}
