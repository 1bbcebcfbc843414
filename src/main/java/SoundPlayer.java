import javax.microedition.media.Manager;

/**
 * Plays the music tracks /0.mid, /3.mid and /4.mid through the MIDP media API. Only one track plays
 * at a time; media errors are swallowed, so a phone without sound runs the game silently.
 */
public final class SoundPlayer {
  public static int currentTrack = -1;

  private static javax.microedition.media.Player player;

  public static void play(int track, int loops) {
    stop();
    // The track is recorded even with music off, so it can be started later.
    currentTrack = track;
    if (!GameCanvas.musicOn)
      return;
    try {
      // The track number names the resource, e.g. track 3 loads "/3.mid".
      player = Manager.createPlayer("".getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
      player.realize();
      player.setLoopCount(loops);
      player.start();
    } catch (Exception exception) {
      // On any media failure player stays null, so stop() and pause() skip it.
      player = null;
    }
  }

  public static void stop() {
    // Stops before closing; currentTrack is cleared last, after pause() has kept it.
    pause();
    if (player != null)
      player.close();
    player = null;
    currentTrack = -1;
  }

  // Stops the sound but keeps currentTrack, so the track can be started again.
  public static void pause() {
    try {
      if (player != null)
        player.stop();
    } catch (Exception exception) {
    }
  }
}
