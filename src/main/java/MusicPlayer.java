import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Music and sound effects. Sounds 0 to tracks - 1 are music (/soundN.mid), the rest effects
 * (/soundN.wav). A failing Player leaves the game silent and running.
 */
public final class MusicPlayer {

   private static final int maxVolume = 4;
   // Option 0 plays music in a game, 1 keeps games to effects only, 2 means no game is running.
   private static final int effectsOnly = 1;

   private static MIDlet midlet = null;
   private static int tracks = 0;
   private static Player[] players = null;
   private static int volume = 0;
   private static int option = 2;
   private static boolean muted = false;
   // The music that plays while sound is on, or -1.
   private static int music = -1;
   private static boolean musicLoops = false;

   public static void init (MIDlet midlet, int tracks, int effects) {
      MusicPlayer.midlet = midlet;
      MusicPlayer.tracks = tracks;
      players = new Player[tracks + effects];
   }

   /**
    * Makes sound n ready to play.
    */
   public static void load (int n) {
      try {
         final boolean track = n < tracks;
         InputStream in = midlet.getClass().getResourceAsStream("/sound" + n + (track ? ".mid" : ".wav"));
         Player player = Manager.createPlayer(in, track ? "audio/midi" : "audio/x-wav");
         player.realize();
         player.prefetch();
         players[n] = player;
      } catch(Exception exception) {
      }
   }

   /**
    * Starts sound n as the music, stopping the music before it.
    */
   public static void play (int n, boolean loop) {
      stop();
      music = n;
      musicLoops = loop;
      start(n);
   }

   /**
    * The in-game music: one of the tracks first to last, unless the option keeps games silent.
    */
   public static void playTrack (int first, int last) {
      if(option != effectsOnly) {
         play(first + (int)(System.currentTimeMillis() % (last - first + 1)), true);
      }
   }

   public static void playEffect (int n) {
      start(n);
   }

   private static void start (int n) {
      if(volume == 0 || muted || players[n] == null) {
         return;
      }
      try {
         // A player that has played to its end may be closed: it is made anew.
         if(players[n].getState() == Player.CLOSED) {
            load(n);
         }
         if(n == music) {
            players[n].setLoopCount(musicLoops ? -1 : 1);
         }
         VolumeControl control = (VolumeControl)players[n].getControl("VolumeControl");
         if(control != null) {
            control.setLevel(volume * 100 / maxVolume);
         }
         players[n].setMediaTime(0L);
         players[n].start();
      } catch(Exception exception) {
      }
   }

   public static void stop () {
      halt();
      music = -1;
   }

   private static void halt () {
      if(music != -1 && players[music] != null) {
         try {
            players[music].stop();
         } catch(Exception exception) {
         }
      }
   }

   public static void setOption (int option) {
      MusicPlayer.option = option;
   }

   /**
    * Turns all sound off, or on again with the music that was playing.
    */
   public static void toggle () {
      muted = !muted;
      restart();
   }

   private static void restart () {
      halt();
      if(music != -1) {
         start(music);
      }
   }

   public static int getVolume () {
      return volume;
   }

   public static void setVolume (int volume) {
      MusicPlayer.volume = volume;
      restart();
   }

   public static int getMaxVolume () {
      return maxVolume;
   }

   public static void volumeUp () {
      if(volume < maxVolume) {
         setVolume(volume + 1);
      }
   }

   public static void volumeDown () {
      if(volume > 0) {
         setVolume(volume - 1);
      }
   }
}
