/*
 * Draws full-screen help and credits pages, white small-font text on black, and handles their keys
 * by changing GameCanvas.screenState. Both pages flow their text through drawWrappedText, which
 * sets maxScroll when text continues past the visible page. onKey keeps scroll between 0 and
 * maxScroll and clears both when a page is entered or left.
 */
import javax.microedition.lcdui.Graphics;

public class OverlayScreen
{
    public static String creditsText = "Перевёл Alex Sample ";
    public static String helpText = "Для движения персонажа используй клавиши 2,4,6,8. Что бы убить врага,прыгни на него.Не забывай собирать драгоценные камни.";

	/**
	 * scroll is the current page and maxScroll the furthest page allowed; drawWrappedText writes
	 * maxScroll and onKey clamps scroll to it.
	 */
	public static byte scroll = 0;
	public static byte maxScroll = 0;
    public static int textOffset = -GameConstants.screenHeight + 60;



	public static void drawHelp(Graphics g)
	{
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setColor(0xffffff);
        g.setFont(GameConstants.smallFont);
		g.setColor(0xffffff);
		g.drawString("Дальше", 5, GameConstants.screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("Назад", GameConstants.screenWidth - 5, GameConstants.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
		// The text box is inset 20 pixels on each side and gives up 60 pixels of height to margins
		// and the soft-key labels.
		drawWrappedText(g, helpText, 20, 20, GameConstants.screenWidth - 40, GameConstants.screenHeight - 60);
	}

	public static void drawCredits(Graphics g)
	{
		g.setClip(0, 0, GameConstants.screenWidth,  GameConstants.screenHeight);
		g.setColor(0x000000);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setColor(0xffffff);

        g.setFont(GameConstants.smallFont);
		g.setColor(0xffffff);
		g.drawString("Назад", GameConstants.screenWidth - 5, GameConstants.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
		drawWrappedText(g, creditsText, 20, 20, GameConstants.screenWidth - 40, GameConstants.screenHeight - 60);
	}

	// Draws text char by char; '|' forces a line break, '&' marks a point that enables one more scroll page
	public static void drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int maxHeight)
	{
		char[] chars = text.toCharArray();
		int curX = 0;
        int curY = y;
        // Line pitch is the canvas line height plus 8 pixels of spacing.
        int lineH = GameCanvas.lineHeight + 8;

        g.setFont(GameConstants.smallFont);
		// The clip height is trimmed to whole lines, and the same amount is one scroll page: with
		// maxHeight 100 and lineH 18 it is 5 * 18 = 90.
		g.setClip(x, y, maxWidth, (maxHeight / lineH) * lineH);
		for (int i = 0; i < chars.length; i++)
		{
			// Wrapping is per character with a fixed GameCanvas.charWidth, so words can split
			// across lines.
			if (curX + GameCanvas.charWidth > maxWidth)
			{
				curX = 0;
				curY += lineH;
			}
			if (chars[i] == '|')
			{
				// A '|' at the start of a line adds no blank line.
				if (curX != 0) curY += lineH;
				curX = 0;
			}
			else if (chars[i] == '&')
			{
				// A '&' that falls below the current page sets maxScroll to scroll + 1, which
				// allows exactly one more page.
				if(curY- scroll*((maxHeight / lineH) * lineH) > maxHeight)
				maxScroll = (byte) (scroll +1);
			}
			else
			{
                // A glyph is drawn only when its shifted top is above 0 and its bottom stays short
                // of y + maxHeight. curX still advances for hidden glyphs, so line breaks match on
                // every page.
                if (curY- scroll*((maxHeight / lineH) * lineH) + GameCanvas.lineHeight < y + maxHeight && curY- scroll*((maxHeight / lineH) * lineH) > 0)
                g.drawChar(chars[i], x + curX, curY- scroll*((maxHeight / lineH) * lineH), 0);
				curX += GameCanvas.charWidth;
			}
		}
	}

	public static void onKey(int k)
	{
		// Key 7 toggles the help page: from state 6 it returns to 12 in a game or to 3 otherwise,
		// and from any other state it opens 6.
		if (k == 7)
		{
			if (GameCanvas.screenState == 6)
			{
				if (GameCanvas.inGame) GameCanvas.screenState = 12;
                else GameCanvas.screenState = 3;
            }
            else GameCanvas.screenState = 6;
            scroll = 0;
            maxScroll = 0;
        }
        else if (k == 6)
        {
            // Key 6 acts only on state 6, moving to 31 with scrolling reset.
            if (GameCanvas.screenState == 6)
            {
				GameCanvas.screenState = 31;
                scroll = 0;
                maxScroll = 0;
            }
        }
        else if (k == GameConstants.actionUp || k == GameConstants.keyUp)
        {
            System.out.println("up");
            // scroll is a byte and is clamped to the range 0 to maxScroll, so it cannot pass the
            // last page that drawWrappedText has allowed.
            scroll--;
            if (scroll < 0)
            {
                scroll = 0;
            }
        }
        else if (k == GameConstants.actionDown || k == GameConstants.keyDown)
	   {
            System.out.println("down");
            scroll++;
            if (scroll > maxScroll)
            {
                scroll = maxScroll;
            }
        }
    }
}
