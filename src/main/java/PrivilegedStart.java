/*
 * Hands a StreamPlayer's play buffer to the shared AudioPlayer, for use with
 * AccessController.doPrivileged.
 */
import java.security.PrivilegedAction;

import sun.audio.AudioPlayer;

class PrivilegedStart implements PrivilegedAction
{
  private final StreamPlayer player;

  PrivilegedStart(StreamPlayer streamplayer)
  {
      player = streamplayer;
  }

  public Object run()
  {
      AudioPlayer.player.start(player.playBuffer);
      return null;
   }
}
