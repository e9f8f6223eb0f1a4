/*
 * Draws and drives the title screen and the main menu. Until GameCanvas.titlePassed is set, paint
 * shows the background with a blinking prompt and any key press in handleKey leaves the title.
 * After that, paint draws five framed rows over the background, and handleKey moves a wrapping
 * selection and acts on the fire key. Each menu action sets GameCanvas flags and screenState
 * instead of switching screens itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
   /**
    * Null when the image failed to load or after releaseBackground.
    */
   private Image background = null;
   /**
    * Counts title-screen paints to time the prompt blink.
    */
   private int blinkTick;
   /**
    * Index 0..4 into menuItems; up and down wrap at both ends.
    */
   private byte selectedItem;
   public static boolean soundEnabled = true;
   public static String[] menuItems = new String[]{"\u0418\u0433\u0440\u0430\u0442\u044c", "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u041f\u043e\u043c\u043e\u0449\u044c", "\u0411\u043e\u043b\u044c\u0448\u0435 \u0438\u0433\u0440", "\u0412\u044b\u0445\u043e\u0434"};

   public MenuScreen() {
      this.loadBackground();
   }

   /**
    * Load errors are swallowed, leaving background null.
    */
   private void loadBackground() {
      try {
         this.background = Image.createImage("/fengmian.png");
      } catch (Exception ignored) {
      }

   }

   /**
    * Drops the image reference so it can be garbage collected.
    */
   public void releaseBackground() {
      if (this.background != null) {
         this.background = null;
      }

   }

   public void paint(Graphics graphics) {
      graphics.setFont(GameConstants.smallFont);
      graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      if (GameCanvas.titlePassed) {
         graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
         graphics.drawImage(this.background, 0, 0, 0);

         int index;
         for (index = 0; index < menuItems.length; ++index) {
            // The selected row is filled gray (0x888888) and other rows black. Every row gets a
            // white frame.
            if (this.selectedItem == index) {
               graphics.setColor(8947848);
            } else {
               graphics.setColor(0);
            }

            // Row 2 is centred vertically and each row steps by lineHeight+6, which is also the
            // box height, so the boxes stack without gaps. With screenHeight 320 and lineHeight
            // 12, the step is 18 and row 0's box top is 160 - 36 - 6 - 2 = 116. The text is drawn
            // 2 pixels below the box top.
            graphics.fillRect((GameConstants.screenWidth - (GameCanvas.charWidth * 4 + 20)) / 2, GameConstants.screenHeight / 2 + (GameCanvas.lineHeight + 6) * (index - 2) - GameCanvas.lineHeight / 2 - 2, GameCanvas.charWidth * 4 + 20, GameCanvas.lineHeight + 6);
            graphics.setColor(16777215);
            graphics.drawRect((GameConstants.screenWidth - (GameCanvas.charWidth * 4 + 20)) / 2, GameConstants.screenHeight / 2 + (GameCanvas.lineHeight + 6) * (index - 2) - GameCanvas.lineHeight / 2 - 2, GameCanvas.charWidth * 4 + 20, GameCanvas.lineHeight + 6);
            // Row 3's text is drawn red (0xFF0000); the others are white.
            if (index == 3) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(16777215);
            }

            graphics.drawString(menuItems[index], GameConstants.screenWidth / 2, GameConstants.screenHeight / 2 + (GameCanvas.lineHeight + 6) * (index - 2) - GameCanvas.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
         }
      } else {
         ++this.blinkTick;
         graphics.drawImage(this.background, 0, 0, 0);
         graphics.setColor(2237183);
         // blinkTick is incremented before this test, so the prompt shows when the count mod 4 is
         // 0, 1 or 2 and hides on every fourth paint.
         if (this.blinkTick % 4 <= 2) {
            graphics.drawString("\u041d\u0430\u0436\u043c\u0438 5", (GameConstants.screenWidth - GameCanvas.charWidth * 6) / 2, GameConstants.screenHeight - GameCanvas.lineHeight - 19, 0);
         }
      }

   }

   public void handleKey(int keyCode) {
      if (GameCanvas.titlePassed) {
         // Up keys go to the else branch. Down and fire are handled here, and any other key does
         // nothing.
         if (keyCode != GameConstants.actionUp && keyCode != GameConstants.keyUp) {
            if (keyCode == GameConstants.actionDown || keyCode == GameConstants.keyDown) {
               ++this.selectedItem;
               if (this.selectedItem > 4) {
                  this.selectedItem = 0;
               }
            } else if (keyCode == GameConstants.actionFire || keyCode == GameConstants.keyFire) {
               // Row 0 starts at level 1. Row 1 loads save data, and a level still 0 afterwards
               // means nothing was saved, so scoreBase is reset and level 1 used. Both rows set
               // loadPending, inGame and screenState 5. Row 2 sets screenState 6, row 3 calls
               // Midlet.instance.openForum, and row 4 opens popup mode 0.
               if (this.selectedItem == 0) {
                  GameConstants.level = 1;
                  GameCanvas.loadPending = true;
                  GameCanvas.inGame = true;
                  GameCanvas.screenState = 5;
               } else if (this.selectedItem == 1) {
                  GameCanvas.loadSaveData();
                  if (GameConstants.level == 0) {
                     GameCanvas.scoreBase = 0;
                     GameConstants.level = 1;
                  }

                  GameCanvas.loadPending = true;
                  GameCanvas.inGame = true;
                  GameCanvas.screenState = 5;
               } else if (this.selectedItem == 2) {
                  GameCanvas.screenState = 6;
               } else if (this.selectedItem == 3) {
                  Midlet.instance.openForum();
               } else if (this.selectedItem == 4) {
                  GameCanvas.inPopup = true;
                  GameCanvas.popupMode = 0;
               }
            }
         } else {
            --this.selectedItem;
            if (this.selectedItem < 0) {
               this.selectedItem = 4;
            }
         }
      } else {
         // The first key press of any kind leaves the title screen without acting on the menu.
         GameCanvas.titlePassed = true;
      }

   }
}
