import java.io.IOException;
import java.io.InputStream;

class RingBufferStream
  extends InputStream {
  byte[] buffer;
  volatile int writePos, readPos, available;
  int capacity;
  volatile boolean eof, paused, held;
  int mode;
  StreamPlayer player;
  private final StreamPlayer owner;

  static final int SLEEP_MS = 50;
  public static int openCount;

  public RingBufferStream(StreamPlayer owner, StreamPlayer player, int mode, int capacity) {
    this.owner = owner;
    eof = false;
    paused = false;
    this.mode = mode;
    this.player = player;
    this.capacity = capacity;
    buffer = new byte[capacity];
    reset();
  }

  public synchronized void reset() {
    readPos = 0;
    writePos = 0;
    available = 0;
    eof = false;
  }

  public synchronized void restart() {
    readPos = 0;
    writePos = readPos; 
    available = capacity; eof = true;
  }


  public void setEOF() { 
    eof = true; 
  } 

  public void write(byte buff[], int len) {
    while(true) {
      if(available + len > capacity && !eof && (this.eof || !player.stopped))
	try {
	  Thread.sleep(SLEEP_MS);
	} catch (InterruptedException e) {
	  // keep waiting for free space
	}
      else {
	synchronized (this) {
	  if (writePos + len > capacity) {
	    int firstPieceLen = capacity - writePos;
	    System.arraycopy(buff, 0, buffer, writePos, firstPieceLen);
	    System.arraycopy(buff, firstPieceLen, buffer, 0, len-firstPieceLen);
	  } else 
	    System.arraycopy(buff, 0, buffer, writePos, len);
	  available += len;
	}

	writePos += len;

	if (writePos >= capacity)
	  writePos -= capacity;
	return;
      }
    }
  }
  
  public int read() throws IOException
  {    
    if (available == 0)
      // block until next data block is received
      while ((available == 0) && !eof 
        && !player.stopped) {
	    try {
	        Thread.sleep(SLEEP_MS);
	    } catch (InterruptedException e) {
	        // keep waiting
	    }
      }

    // A stopped player is an error in mode 0
    if (player.stopped && mode == 0)
      throw new IOException();

    // Wait while the stream is held back
    while (held) {
      try {
	Thread.sleep(SLEEP_MS);
      } catch (InterruptedException e) {
	// keep waiting
      }
    }

    // End of stream reached ...
    if (eof) {
      // ... but no data left in the buffer
      if (available == 0) {
	if (mode == 0) {
	  player.endOfVoice(unscramble(""));
	}
	return -1; // stream end
      }
    }

    int value = 0;
    // Retrieve the data from the current read position 
    synchronized(this) {
      try {
	value = buffer[readPos];
      } catch (ArrayIndexOutOfBoundsException e) {
	System.out.println(readPos);
      }
      --available;
    }

    value &= 0xFF;
    
    if (++readPos >= capacity) 
      readPos -= capacity;
    return value;
  }


  // Only works in mode 1; any other mode skips nothing
  public long skipTo(long pos) 
  {
    int delay = 0;
    if (mode != 1) {
      return 0;
    }
    else {
      delay = readPos % AppletConfig.FRAME_SIZE;
      readPos /= AppletConfig.FRAME_SIZE;
      readPos *= AppletConfig.FRAME_SIZE;

      if (available != 0 || !eof)
	available -= pos - this.readPos - delay;
      else {
	available = capacity - (int)pos;
      }
      if (eof && available < 0)
	available = 0; // a start past the end of the data plays nothing
      this.readPos = (int)pos;
      return pos;
    }
  }

  // XOR-decodes an obfuscated string literal
  private static String unscramble(String str) {
    char[] oa = str.toCharArray();
    if (oa.length == 0) return str;
    int r = 0;
    do {
      int key;
      switch (r % 5) {
        case 0: key = 70; break;
        case 1: key = 122; break;
        case 2: key = 69; break;
        case 3: key = 79; break;
        default: key = 26; break;
      }
      oa[r] ^= key;
      r++;
    } while (r < oa.length);
    return new String(oa);
  }
}
