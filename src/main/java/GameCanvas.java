/*
 * Runs the game on one canvas. A thread ticks the shared static state about every 60 ms and
 * repaints, while key events and paint dispatch on screenState: 3 menu, 5 load pending, 6 help, 31
 * credits and 12 playing. Entering state 5 with loadPending set makes the next tick either load
 * GameConstants.level through MapLoader, SpriteManager and MapView and save it, or reset lives and
 * score and return to the menu. While playing, a tick updates the hero and the actor groups, runs
 * the screen-closing transition and scrolls the camera; paint draws the groups in a different
 * order, then the hero, the status bar and the transition bars.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import com.syribex.engine.act.MapLoader;
import com.syribex.engine.act.MapView;
import com.syribex.engine.act.SpriteManager;

public class GameCanvas extends Canvas implements Runnable {
   /**
    * loadLevel passes resourcePack to MapLoader, and objectList to both SpriteManager and MapView.
    */
   public static final String resourcePack = "game.dat";
   public static final String objectList = "objects";
   public static final String saveStore = "save";
   public static final int startLives = 3;
   /**
    * The hero is slot 0 of its own group. loadLevel fills groupTop, groupUpper and groupMiddle
    * from the level's "a" map, and groupLower, the hero and effectsA from its "b" map.
    */
   public static Hero hero = new Hero(false);
   public static ActorLogic groupTop = new ActorLogic(false);
   public static ActorLogic groupUpper = new ActorLogic(false);
   public static ActorLogic groupMiddle = new ActorLogic(false);
   public static ActorLogic groupLower = new ActorLogic(false);
   public static ActorLogic effectsA = new ActorLogic(false);
   public static ActorLogic effectsB = new ActorLogic(false);
   /**
    * Updates run from groupTop down, while drawOrder reverses the four map groups so groupLower is
    * painted first and groupTop last; the effects come last in both orders.
    */
   private static final ActorLogic[] updateOrder = new ActorLogic[]{groupTop, groupUpper, groupMiddle, groupLower, effectsA, effectsB};
   private static final ActorLogic[] drawOrder = new ActorLogic[]{groupLower, groupMiddle, groupUpper, groupTop, effectsA, effectsB};
   /**
    * Empty until loadLevel sizes it to effectsB's capacity.
    */
   public static int[] spriteTimers = new int[0];
   public static int screenState = 3;
   public static boolean inGame = false;
   public static boolean loadPending = false;
   public static boolean titlePassed = false;
   public static boolean inPopup = false;
   public static int popupMode = 0;
   /**
    * Measured once, when the class loads; lineHeight sizes the status bar and places the popup
    * text.
    */
   public static int charWidth = GameConstants.smallFont.charWidth('\u0428');
   public static int lineHeight = GameConstants.smallFont.getHeight();
   public static int selectedAction = 0;
   public static int scoreBase = 0;
   public static int scoreDelta = 0;
   public static int lives = startLives;
   /**
    * Zero means not hurt; tick counts any positive value up and clears it after 40, and paintGame
    * blinks the hero on it.
    */
   public static int hurtTimer = 0;
   /**
    * Height in pixels of each black bar; while it is nonzero the transition replaces the world
    * update.
    */
   public static int transitionSize = 0;
   public static boolean hasTreasure1;
   public static boolean hasTreasure2;
   public static boolean hasTreasure3;
   public static boolean hasTreasure4;
   public static boolean hasKey;
   private MenuScreen menu = new MenuScreen();
   private Thread thread;
   private boolean paused = false;
   private boolean transitionOpening = false;
   /**
    * Set by followCamera on every playing tick; the bars do not start shrinking while the camera
    * is still scrolling.
    */
   private boolean cameraMoved = false;

   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   /**
    * Only the first call starts a thread; later calls do nothing.
    */
   public void startThread() {
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   public void showNotify() {
      this.paused = false;
      GameConstants.startMusic();
   }

   /**
    * The loop keeps running while paused, but it skips ticks and paints.
    */
   public void hideNotify() {
      this.paused = true;
      GameConstants.stopMusic();
   }

   /**
    * Each pass aims at 60 ms: if a tick and paint take 45 ms the loop sleeps 15; if they take 70
    * it still sleeps 10. An interrupt ends the thread.
    */
   public void run() {
      while (true) {
         long started = System.currentTimeMillis();
         if (!this.paused) {
            this.tick();
            this.repaint();
            // Blocks until the paint is done, so the next tick never runs during it.
            this.serviceRepaints();
         }
         try {
            Thread.sleep(Math.max(10, 60 - (System.currentTimeMillis() - started)));
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /** One step of the game: loading, or the world while playing. */
   public void tick() {
      if (screenState == 5) {
         // The load runs once per request, because the flag is cleared first.
         if (loadPending) {
            loadPending = false;
            GameConstants.stopMusic();
            // With inGame set the level is loaded and play starts; otherwise lives and score are
            // reset and the menu is shown.
            if (inGame) {
               this.loadLevel();
               screenState = 12;
            } else {
               lives = startLives;
               scoreBase = 0;
               scoreDelta = 0;
               this.showMenu();
            }
            GameConstants.startMusic();
         }
      } else if (screenState == 12 && !inPopup) {
         if (this.menu != null) {
            this.menu.releaseBackground();
            this.menu = null;
         }
         // During a transition no actor moves; only the bars and the camera change.
         if (transitionSize == 0) {
            this.updateWorld();
            // If an update switched to state 5, scoreDelta is folded into scoreBase here, because
            // loadLevel zeroes scoreDelta and saves scoreBase.
            if (screenState == 5 && inGame) {
               scoreBase += scoreDelta;
               scoreDelta = 0;
            }
         } else {
            this.updateTransition();
         }
         this.followCamera();
         // A timer set to 1 reaches 41 on the 40th tick and is cleared.
         if (hurtTimer > 0 && ++hurtTimer > 40) {
            hurtTimer = 0;
         }
      }
   }

   private void showMenu() {
      if (this.menu == null) {
         this.menu = new MenuScreen();
      }
      screenState = 3;
   }

   private void loadLevel() {
      // Only level 1 clears the score, so later levels keep the score carried over or read by
      // loadSaveData.
      if (GameConstants.level == 1) {
         scoreBase = 0;
      }
      scoreDelta = 0;
      hasTreasure1 = hasTreasure2 = hasTreasure3 = hasTreasure4 = false;
      hasKey = false;
      hurtTimer = 0;
      transitionSize = 0;
      this.transitionOpening = false;
      selectedAction = 0;
      ActorLogic.touchedIndex = -1;
      ActorLogic.targetIndex = -1;
      ActorLogic.linkedIndex = -1;
      ActorLogic.animStep = 0;
      ActorLogic.chainState = 0;
      ActorLogic.pendingRelease = false;
      // The order matters: sprites need the loaded pack, and each loadEntities call places the
      // objects of the map loaded just before it.
      MapLoader.loadResource(resourcePack);
      SpriteManager.loadSprites(objectList);
      new MapView(GameConstants.screenWidth, GameConstants.screenHeight, 16);
      MapView.loadMap("l" + GameConstants.level + "a.map");
      MapView.loadEntities(objectList, groupTop, groupUpper, groupMiddle);
      MapView.loadMap("l" + GameConstants.level + "b.map");
      MapView.loadEntities(objectList, groupLower, hero, effectsA);
      hero.setVisible(0, false);
      hero.setOnScreen(0, true);
      effectsA.allocate(4);
      effectsB.allocate(16);
      spriteTimers = new int[effectsB.capacity()];
      // Saving after the load records the level just started together with the score brought into
      // it.
      saveProgress();
   }

   private void updateWorld() {
      hero.animate(0);
      hero.update(0);
      ActorLogic[] groups = updateOrder;
      // screenState is checked only between groups, so a load triggered by an actor skips the
      // remaining groups but finishes the current one.
      for (int g = 0; g < groups.length && screenState == 12; ++g) {
         for (int i = 0; i < groups[g].capacity(); ++i) {
            // Only occupied slots near the screen are animated and updated.
            if (!groups[g].isFree(i) && groups[g].isNearScreen(groups[g], i)) {
               groups[g].animate(i);
               groups[g].update(i);
            }
         }
      }
   }

   /** Closes the screen, moves the hero to the other pipe of the same layer and opens it again. */
   private void updateTransition() {
      if (!this.transitionOpening) {
         transitionSize += 20;
         // On a 320-pixel screen the bars meet at 160 after 8 ticks of 20.
         if (transitionSize >= GameConstants.screenHeight / 2) {
            int from = ActorLogic.touchedIndex;
            for (int i = 0; i < groupUpper.capacity(); ++i) {
               // Every other live object of type 111 or 112 on the same layer as the touched one
               // moves the hero; if several match, the last one wins.
               if (i != from && !groupUpper.isFree(i) && (groupUpper.getTypeId(i) == 111 || groupUpper.getTypeId(i) == 112) && groupUpper.getLayer(i) == groupUpper.getLayer(from)) {
                  hero.setPosition(0, groupUpper.getWorldX(i), groupUpper.getWorldY(i));
               }
            }
            ActorLogic.animStep = -1;
            this.transitionOpening = true;
         }
      } else if (!this.cameraMoved) {
         // The bars shrink only on ticks when the camera stood still, so the screen opens once the
         // view has settled on the hero's new place.
         transitionSize -= 20;
         if (transitionSize <= 0) {
            transitionSize = 0;
            this.transitionOpening = false;
         }
      }
   }

   /** Scrolls the map towards the hero, at most one tile a tick. */
   private void followCamera() {
      int x = MapView.getOffsetX();
      int y = MapView.getOffsetY();
      // The target keeps the hero centred horizontally and three fifths of the way down. Hero x
      // 500, screen width 240, offset 300: 500 - 120 - 300 = 80, clamped to 16.
      MapView.setScrollDeltaX(Math.max(-16, Math.min(16, hero.getWorldX(0) - GameConstants.screenWidth / 2 - x)));
      MapView.setScrollDeltaY(Math.max(-16, Math.min(16, hero.getWorldY(0) - GameConstants.screenHeight * 3 / 5 - y)));
      MapView.updateScroll();
      this.cameraMoved = x != MapView.getOffsetX() || y != MapView.getOffsetY();
   }

   /**
    * The record holds one byte of level followed by a four-byte score. A new store gets its first
    * record added, later saves overwrite record 1, and errors are printed, not thrown.
    */
   private static void saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(GameConstants.level);
         out.writeInt(scoreBase);
         RecordStore store = RecordStore.openRecordStore(saveStore, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
         } else {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
         }
         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Save Err " + e);
      }
   }

   /** Reads the saved level and score; level 0 when nothing is saved. */
   public static void loadSaveData() {
      // Level is zeroed first, so an empty store or a failure leaves 0; scoreBase changes only
      // when a record is read.
      GameConstants.level = 0;
      try {
         RecordStore store = RecordStore.openRecordStore(saveStore, true);
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            GameConstants.level = in.readByte();
            scoreBase = in.readInt();
         }
         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Load Err " + e);
      }
   }

   /** Maps a key to the codes that the screens test: 1..5 for the directions and fire, 6 and 7 for the soft keys. */
   private int translateKey(int keyCode) {
      // Number keys are matched before getGameAction, so they work on any device. Codes that match
      // nothing come back unchanged; for example KEY_STAR stays 42.
      switch (keyCode) {
      case -6: return 6;
      case -7: return 7;
      case KEY_NUM2: return GameConstants.actionUp;
      case KEY_NUM8: return GameConstants.actionDown;
      case KEY_NUM4: return GameConstants.actionLeft;
      case KEY_NUM6: return GameConstants.actionRight;
      case KEY_NUM5: return GameConstants.actionFire;
      }
      int action = 0;
      try {
         action = this.getGameAction(keyCode);
      } catch (IllegalArgumentException ignored) {
      }
      switch (action) {
      case UP: return GameConstants.actionUp;
      case DOWN: return GameConstants.actionDown;
      case LEFT: return GameConstants.actionLeft;
      case RIGHT: return GameConstants.actionRight;
      case FIRE: return GameConstants.actionFire;
      }
      return keyCode;
   }

   public void keyPressed(int keyCode) {
      int key = this.translateKey(keyCode);
      // The popup takes every key: the left soft key or fire quits, the right soft key closes it,
      // and anything else is ignored.
      if (inPopup) {
         if (key == 6 || key == GameConstants.actionFire) {
            Midlet.instance.quit();
         } else if (key == 7) {
            inPopup = false;
         }
      } else if (screenState == 3) {
         this.menu.handleKey(key);
      } else if (screenState == 6 || screenState == 31) {
         OverlayScreen.onKey(key);
      } else if (screenState == 12) {
         if (key == 7) {
            selectedAction = 0;
            this.showMenu();
         } else {
            // The key stays in selectedAction until keyReleased clears it.
            selectedAction = key;
            if (key == GameConstants.actionDown && hero.isAtLedge()) {
               hero.dropThroughTimer = 1;
            } else if (key == GameConstants.actionUp && hero.isOnLadder()) {
               hero.setAnimation(0, 10, 0);
            }
         }
      }
   }

   public void keyReleased(int keyCode) {
      // Any release clears the action, even while another key is still held.
      selectedAction = 0;
   }

   protected void paint(Graphics g) {
      g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      if (screenState == 3) {
         this.menu.paint(g);
      } else if (screenState == 6) {
         OverlayScreen.drawHelp(g);
      } else if (screenState == 31) {
         OverlayScreen.drawCredits(g);
      } else if (screenState == 12) {
         this.paintGame(g);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
         g.setColor(16777215);
         g.setFont(GameConstants.smallFont);
         g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
      }
      if (inPopup) {
         // The clip is reset because the screen painter above may have narrowed it.
         g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
         g.setFont(GameConstants.smallFont);
         g.setColor(0);
         g.fillRect(20, GameConstants.screenHeight / 2 - 30, GameConstants.screenWidth - 40, 60);
         g.setColor(16777215);
         g.drawRect(20, GameConstants.screenHeight / 2 - 30, GameConstants.screenWidth - 40, 60);
         g.drawString("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
         // The labels sit over the soft keys: left quits and right closes, as keyPressed handles
         // them.
         g.drawString("\u0414\u0430", 5, GameConstants.screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
         g.drawString("\u041d\u0435\u0442", GameConstants.screenWidth - 5, GameConstants.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   private void paintGame(Graphics g) {
      MapView.paint(g);
      // The clip is reset after the map, before the actors are drawn.
      g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      ActorLogic[] groups = drawOrder;
      for (int j = 0; j < groups.length; ++j) {
         for (int i = 0; i < groups[j].capacity(); ++i) {
            if (!groups[j].isFree(i) && groups[j].isNearScreen(groups[j], i)) {
               groups[j].draw(g, i);
            }
         }
      }
      // The hero is drawn after every group, so it appears on top. While hurt it blinks: timer
      // values 1, 4, 5, 8 and 9 draw it, 2, 3, 6 and 7 hide it, and 0 always draws.
      if (hurtTimer % 4 < 2) {
         hero.draw(g, 0);
      }
      g.setColor(0);
      g.fillRect(0, 0, GameConstants.screenWidth, lineHeight + 4);
      g.setColor(16777215);
      g.setFont(GameConstants.smallFont);
      g.drawString("" + (scoreBase + scoreDelta), 4, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("\u2665" + lives, GameConstants.screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
      // There are five slots at x = 70, 86, 102, 118 and 134. A missing treasure is outlined,
      // while the key slot, drawn in its own colour, shows only once the key is held.
      boolean[] treasures = new boolean[]{hasTreasure1, hasTreasure2, hasTreasure3, hasTreasure4, hasKey};
      for (int i = 0; i < treasures.length; ++i) {
         g.setColor(i == 4 ? 16776960 : 16750848);
         if (treasures[i]) {
            g.fillRect(70 + i * 16, 3, 10, lineHeight - 2);
         } else if (i < 4) {
            g.drawRect(70 + i * 16, 3, 10, lineHeight - 2);
         }
      }
      // The bars are drawn last, covering the status bar too.
      if (transitionSize > 0) {
         g.setColor(0);
         g.fillRect(0, 0, GameConstants.screenWidth, transitionSize);
         g.fillRect(0, GameConstants.screenHeight - transitionSize, GameConstants.screenWidth, transitionSize);
      }
   }
}
