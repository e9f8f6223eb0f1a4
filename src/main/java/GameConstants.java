/*
 * Holds the game's shared static state (screen size, current level, fonts, key codes and the
 * looping background music player) and tests for box collisions between the hero and other actors.
 * The four collision methods read GameCanvas.hero slot 0 and add each sprite's world position to
 * the per-frame box offsets from the SpriteTable accessors, and they count touching edges as
 * overlap. startMusic and stopMusic share the music and musicPlaying fields. startMusic does
 * nothing while musicPlaying is true, so stopMusic must run before another track can be loaded.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameConstants extends com.syribex.engine.act.SpriteAccess {
   /**
    * MenuScreen.paint uses these as the clip and fill area and to centre the menu.
    */
   public static int screenWidth = 240;
   public static Player music;
   public static int screenHeight = 320;
   /**
    * Picks the MIDI track in startMusic while in game. MenuScreen sets it to 1 for a new game, and
    * treats a value still 0 after loading save data as having no saved progress.
    */
   public static byte level = 0;
   public static byte musicLevel = 0;
   public static boolean musicPlaying = false;
   /**
    * Limits startMusic to one nested retry, so a repeated failure cannot recurse again.
    */
   private static boolean musicRetrying = false;
   public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static int actionUp = 1;
   public static int actionDown = 2;
   public static int actionLeft = 3;
   public static int actionRight = 4;
   public static int actionFire = 5;
   public static int menuKeyA = 9;
   public static int menuKeyB = 10;
   public static int menuKeyC = 11;
   public static int menuKeyD = 12;
   /**
    * These equal the character codes that MIDP reports for the number, star and hash keys: 48 is
    * '0', 50 is '2', 53 is '5', 42 is '*' and 35 is '#'.
    */
   public static int key0 = 48;
   public static int keyUp = 50;
   public static int keyLeft = 52;
   public static int keyFire = 53;
   public static int keyRight = 54;
   public static int key7 = 55;
   public static int keyDown = 56;
   public static int key9 = 57;
   public static int keyStar = 42;
   public static int keyHash = 35;
   public static int softLeft = -11;
   public static int softRight = -12;
   public static int keyClear = -13;
   public static int keyBack = -14;
   public static int keyMenu = -15;

   /**
    * Returns true only when the hero's attack box overlaps the actor's body box and the hero is in
    * animation 5. Each box spans world position plus offset to that sum plus width. The
    * comparisons are inclusive, so a hero box ending at x=100 meets a body box starting at x=100.
    */
   public static boolean isStomped(ActorLogic actor, int index) {
      if (GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getAttackX(0) + GameCanvas.hero.getAttackWidth(0) >= actor.getWorldX(index) + actor.getBodyX(index) && GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getAttackX(0) <= actor.getWorldX(index) + actor.getBodyX(index) + actor.getBodyWidth(index) && GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getAttackY(0) + GameCanvas.hero.getAttackHeight(0) >= actor.getWorldY(index) + actor.getBodyY(index) && GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getAttackY(0) <= actor.getWorldY(index) + actor.getBodyY(index) + actor.getBodyHeight(index)) {
         if (GameCanvas.hero.getAnimType(0) == 5) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Uses the same inclusive test with the roles swapped, putting the actor's attack box against
    * the hero's body box. It checks neither the animation nor the free flag.
    */
   public static boolean overlapsPlayer(ActorLogic actor, int index) {
      if (actor.getWorldX(index) + actor.getAttackX(index) + actor.getAttackWidth(index) >= GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) && actor.getWorldX(index) + actor.getAttackX(index) <= GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) + GameCanvas.hero.getBodyWidth(0) && actor.getWorldY(index) + actor.getAttackY(index) + actor.getAttackHeight(index) >= GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getBodyY(0) && actor.getWorldY(index) + actor.getAttackY(index) <= GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getBodyY(0) + GameCanvas.hero.getBodyHeight(0)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Tests body box against body box, and a free slot never touches. It returns false only when
    * one axis shows a strict gap, so boxes that share an edge still count as touching.
    */
   public static boolean touchesPlayer(ActorLogic actor, int index) {
      if (actor.isFree(index)) {
         return false;
      } else {
         return GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) + GameCanvas.hero.getBodyWidth(0) < actor.getWorldX(index) + actor.getBodyX(index) || GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) > actor.getWorldX(index) + actor.getBodyX(index) + actor.getBodyWidth(index) || GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getBodyY(0) + GameCanvas.hero.getBodyHeight(0) < actor.getWorldY(index) + actor.getBodyY(index) || GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getBodyY(0) > actor.getWorldY(index) + actor.getBodyY(index) + actor.getBodyHeight(index) ? false : true;
      }
   }

   /**
    * Uses the same body test, but against the groupUpper slot chosen by ActorLogic.linkedIndex,
    * which must already point at a valid slot.
    */
   public static boolean touchesBox(ActorLogic actor, int index) {
      if (actor.isFree(index)) {
         return false;
      } else {
         return GameCanvas.groupUpper.getWorldX(ActorLogic.linkedIndex) + GameCanvas.groupUpper.getBodyX(ActorLogic.linkedIndex) + GameCanvas.groupUpper.getBodyWidth(ActorLogic.linkedIndex) < actor.getWorldX(index) + actor.getBodyX(index) || GameCanvas.groupUpper.getWorldX(ActorLogic.linkedIndex) + GameCanvas.groupUpper.getBodyX(ActorLogic.linkedIndex) > actor.getWorldX(index) + actor.getBodyX(index) + actor.getBodyWidth(index) || GameCanvas.groupUpper.getWorldY(ActorLogic.linkedIndex) + GameCanvas.groupUpper.getBodyY(ActorLogic.linkedIndex) + GameCanvas.groupUpper.getBodyHeight(ActorLogic.linkedIndex) < actor.getWorldY(index) + actor.getBodyY(index) || GameCanvas.groupUpper.getWorldY(ActorLogic.linkedIndex) + GameCanvas.groupUpper.getBodyY(ActorLogic.linkedIndex) > actor.getWorldY(index) + actor.getBodyY(index) + actor.getBodyHeight(index) ? false : true;
      }
   }

   /**
    * Opens and starts a looping MIDI track, but only when sound is enabled and nothing is flagged
    * as playing. In game, levels 1 to 4 each use their own file and level 5 reuses track 4.
    * Outside the game the start track plays. Any level outside 1..5 leaves the stream null, so no
    * track is chosen.
    */
   public static void startMusic() {
      InputStream stream = null;
      // The Object only supplies a Class for getResourceAsStream. Paths starting with "/" resolve
      // from the root of the application jar.
      Object resourceOwner = new Object();

      try {
         if (MenuScreen.soundEnabled && !musicPlaying) {
            if (GameCanvas.inGame) {
               switch(level) {
               case 1:
                  stream = resourceOwner.getClass().getResourceAsStream("/1.mid");
                  break;
               case 2:
                  stream = resourceOwner.getClass().getResourceAsStream("/2.mid");
                  break;
               case 3:
                  stream = resourceOwner.getClass().getResourceAsStream("/3.mid");
                  break;
               case 4:
                  stream = resourceOwner.getClass().getResourceAsStream("/4.mid");
                  break;
               case 5:
                  stream = resourceOwner.getClass().getResourceAsStream("/4.mid");
                  break;
               }
            } else {
               stream = resourceOwner.getClass().getResourceAsStream("/start.mid");
            }

            music = Manager.createPlayer(stream, "audio/midi");
            // A loop count of -1 repeats the track indefinitely. prefetch acquires resources
            // before start, and VolumeControl uses a 0..100 scale, so 30 is below a third of full
            // volume.
            music.setLoopCount(-1);
            music.prefetch();
            ((VolumeControl)music.getControl("VolumeControl")).setLevel(30);
            music.start();
            // Set only after start returns, so a throw anywhere above leaves musicPlaying false
            // and a later call tries again.
            musicPlaying = true;
         }
      } catch (Exception e) {
         System.out.println("Open mid Err " + e);
         // On one specific MediaException message, stopMusic is called and the start is attempted
         // once more. musicRetrying stops the nested call from retrying, so each outer call makes
         // at most two attempts.
         if (e.toString().equals("javax.microedition.media.MediaException: -18") && !musicRetrying) {
            musicRetrying = true;
            stopMusic();
            startMusic();
            musicRetrying = false;
         }
      }

   }

   /**
    * Realizes and then closes the player, but only while it is flagged as playing. musicPlaying is
    * cleared only after close returns, so if either call throws the flag stays true and startMusic
    * keeps skipping.
    */
   public static void stopMusic() {
      try {
         if (musicPlaying) {
            music.realize();
            music.close();
            musicPlaying = false;
         }
      } catch (Exception e) {
         System.out.println("Close Mid Err " + e);
      }

   }
}
