/*
 * Plays the real levels through the emulator one tick at a time and checks movement, pickups,
 * enemies, blocks, boxes, pipes, the door and game over against the static state in GameCanvas and
 * its ActorLogic groups. Most tests begin with at(x), which loads level 1 afresh, puts the hero on
 * the floor at x and ticks until the camera stops moving, so positions and the view are
 * predictable. Objects are found in their group with Emulator.near or Emulator.find and then
 * watched through the group's getters. The game state is static, so each test reloads before
 * reading it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.syribex.engine.act.MapView;

/** Playing the real levels: loading, the loop, the controls, every object's job and the level's end. */
public class PlayTest {
    /**
     * World y of the ground the hero stands on in these levels; comparing getWorldY(0) with it
     * tells standing from jumping, climbing or riding something.
     */
    static final int FLOOR = 288;
    /**
     * Read once when the class loads; at reads GameCanvas.hero again after each level load.
     */
    static Hero hero = GameCanvas.hero;

    /** Puts the hero on the floor of level 1 at x and lets the camera settle. */
    static GameCanvas at(int x) throws Exception {
        // Loading level 1 again resets the flags, score and objects that earlier tests changed.
        GameCanvas canvas = Emulator.play(1);
        hero = GameCanvas.hero;
        hero.setPosition(0, x, FLOOR);
        // last starts at -1, so at least one tick always runs. The loop stops once a tick leaves
        // the offset unchanged, or after 100 ticks; at 16 pixels a tick that cap allows 1600
        // pixels of scrolling.
        for (int i = 0, last = -1; i < 100 && last != MapView.getOffsetX(); i++) {
            last = MapView.getOffsetX();
            canvas.tick();
        }
        return canvas;
    }

    /**
     * Holds KEY_NUM2 for a single tick and then lets the arc play out with no key held; away from
     * a ladder this press starts a jump.
     */
    static void jump(GameCanvas canvas, int ticks) {
        Emulator.hold(canvas, Canvas.KEY_NUM2, 1);
        Emulator.ticks(canvas, ticks);
    }

    @Test
    public void playLoadsLevelOneWithItsStateReset() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        // Both values are set before starting, so the checks below prove that starting play resets
        // them.
        GameCanvas.scoreBase = 500;
        GameCanvas.hasTreasure2 = true;
        Emulator.press(canvas, Canvas.KEY_NUM1, Canvas.KEY_NUM5);
        // The key presses only choose the entry; this tick performs the load and reaches state 12.
        canvas.tick();
        assertEquals(12, GameCanvas.screenState);
        assertEquals(1, GameConstants.level);
        assertEquals(0, GameCanvas.scoreBase);
        assertFalse(GameCanvas.hasTreasure2);
        assertEquals(40, GameCanvas.hero.getWorldX(0));
        assertEquals(4, GameCanvas.effectsA.capacity());
        // There is one sprite timer for each slot of effectsB.
        assertEquals(GameCanvas.effectsB.capacity(), GameCanvas.spriteTimers.length);
        assertTrue(GameCanvas.groupTop.capacity() > 0 && GameCanvas.groupUpper.capacity() > 0 && GameCanvas.groupMiddle.capacity() > 0 && GameCanvas.groupLower.capacity() > 0);
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // World y becomes screen y by subtracting the camera's y offset; the x read assumes the
        // view has not scrolled at the start.
        screen.getRGB(pixel, 0, 1, 40 - 3, FLOOR - 10 - MapView.getOffsetY(), 1, 1);
        assertEquals("the hero is drawn", 0xe02020, pixel[0] & 0xffffff);
    }

    @Test
    public void walkingPicksUpGemsAndTheCameraFollows() throws Exception {
        GameCanvas canvas = Emulator.play(1);
        Emulator.hold(canvas, Canvas.KEY_NUM6, 10);
        // The first gem picked up is worth 10.
        assertEquals(10, GameCanvas.scoreDelta);
        assertTrue("a sparkle", Emulator.find(GameCanvas.effectsB, 98) >= 0);
        Emulator.hold(canvas, Canvas.KEY_NUM6, 20);
        assertTrue(hero.getWorldX(0) > 104);
        assertEquals(FLOOR, hero.getWorldY(0));
        assertEquals(110, GameCanvas.scoreDelta);
        Emulator.hold(canvas, Canvas.KEY_NUM4, 10);
        assertTrue(hero.isVisible(0));
        // Moving the hero far ahead of the camera shows the camera's speed limit on the next tick.
        hero.setPosition(0, 424, FLOOR);
        int x = MapView.getOffsetX();
        canvas.tick();
        assertEquals("at most one tile a tick", x + 16, MapView.getOffsetX());
        Emulator.ticks(canvas, 40);
        // The camera keeps the hero 120 pixels from the left edge: for x = 424 that is an offset
        // of 304, at most 19 ticks of 16 pixels, well within 40.
        assertEquals(hero.getWorldX(0) - 120, MapView.getOffsetX());
        assertEquals("the view stays within the map", 0, MapView.getOffsetY());
        // The reload puts the first gem back in place.
        canvas = at(40);
        // Every effectsB slot is filled, so no sparkle can be spawned for the gem.
        for (int i = 0; i < GameCanvas.effectsB.capacity(); i++) {
            GameCanvas.effectsB.spawn(0, 0, (short) 99, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }
        Emulator.hold(canvas, Canvas.KEY_NUM6, 10);
        assertEquals("a gem counts when every effect slot is taken", 10, GameCanvas.scoreDelta);
    }

    @Test
    public void jumpRisesAndLandsOnTiles() throws Exception {
        GameCanvas canvas = at(40);
        Emulator.hold(canvas, Canvas.KEY_NUM2, 1);
        // y grows downward, so the smallest y seen marks the top of the jump.
        int top = FLOOR;
        for (int i = 0; i < 30; i++) {
            canvas.tick();
            top = Math.min(top, hero.getWorldY(0));
        }
        // More than 36 pixels is higher than two 16-pixel tiles.
        assertTrue("clears two tiles", top < FLOOR - 36);
        assertEquals(FLOOR, hero.getWorldY(0));
        assertEquals(0, hero.getAnimType(0));
        canvas = at(1020);
        // The hero is placed in mid-air and set to animation 14 so that it starts falling from
        // there.
        hero.setPosition(0, 1020, 200);
        hero.setAnimation(0, 14, 0);
        Emulator.hold(canvas, Canvas.KEY_NUM4, 20);
        assertEquals("falling left past a block's corner slides down its side", FLOOR, hero.getWorldY(0));
    }

    @Test
    public void climbsTheLadderAndDropsThroughThePlatform() throws Exception {
        // 68 * 16 + 8 is 1096, the middle of tile column 68.
        GameCanvas canvas = at(68 * 16 + 8);
        // keyPressed without keyReleased keeps up held across the 40 ticks below.
        canvas.keyPressed(Canvas.KEY_NUM2);
        canvas.tick();
        assertEquals(10, hero.getAnimType(0));
        Emulator.ticks(canvas, 40);
        canvas.keyReleased(Canvas.KEY_NUM2);
        Emulator.ticks(canvas, 20);
        // 240 is 48 pixels, three tiles, above the floor.
        assertEquals("up the ladder onto the platform", 240, hero.getWorldY(0));
        assertTrue(hero.getWorldX(0) > 68 * 16 + 16);
        // One tick of down starts the drop; the 30 ticks after it let the fall finish.
        Emulator.hold(canvas, Canvas.KEY_NUM8, 1);
        Emulator.ticks(canvas, 30);
        assertEquals("down through the platform", FLOOR, hero.getWorldY(0));
    }

    @Test
    public void rightSoftKeyKeepsTheGameAndHelpReturnsToIt() throws Exception {
        GameCanvas canvas = at(40);
        // Key code -7 is used here as the right soft key.
        Emulator.press(canvas, -7);
        assertEquals(3, GameCanvas.screenState);
        assertTrue(GameCanvas.inGame);
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        // From the screen the soft key opens, two presses of 8 and a 5 lead to state 6.
        assertEquals(6, GameCanvas.screenState);
        Emulator.press(canvas, -7);
        assertEquals(12, GameCanvas.screenState);
        // The hero is where it was left, so the level was kept rather than reloaded.
        assertEquals(40, hero.getWorldX(0));
    }

    @Test
    public void stompedChestGivesItsTreasure() throws Exception {
        GameCanvas canvas = at(136);
        int chest = Emulator.near(GameCanvas.groupLower, 104, 184);
        // Jumping from x 136 lands the hero on the chest.
        jump(canvas, 20);
        assertEquals("opened", 1, GameCanvas.groupLower.getAnimType(chest));
        assertEquals(2, GameCanvas.groupLower.getLayer(chest));
        assertTrue("its treasure collected", GameCanvas.hasTreasure2);
        assertEquals(50, GameCanvas.scoreDelta);
        // Walking left for 12 ticks takes the hero over the open chest, and it falls through to
        // the floor.
        Emulator.hold(canvas, Canvas.KEY_NUM4, 12);
        assertEquals("the open chest no longer holds the hero up", FLOOR, hero.getWorldY(0));
    }

    @Test
    public void keyFollowsTheHero() throws Exception {
        GameCanvas canvas = at(110);
        Emulator.hold(canvas, Canvas.KEY_NUM6, 10);
        assertTrue(GameCanvas.hasKey);
        // Looked up after the pickup, so the index belongs to the key that now follows the hero.
        int key = Emulator.find(GameCanvas.groupUpper, 109);
        Emulator.hold(canvas, Canvas.KEY_NUM4, 20);
        // After 20 ticks of walking left the key is still within 30 pixels of the hero.
        assertTrue(Math.abs(GameCanvas.groupUpper.getWorldX(key) - hero.getWorldX(0)) < 30);
    }

    @Test
    public void stompedWalkerDiesAndLeavesABonus() throws Exception {
        GameCanvas canvas = at(170);
        int walker = Emulator.near(GameCanvas.groupTop, 113, 232);
        jump(canvas, 18);
        assertEquals("dying", 1, GameCanvas.groupTop.getAnimType(walker));
        assertEquals(16, hero.getAnimType(0));
        int bonus = Emulator.find(GameCanvas.effectsB, 99);
        assertTrue(bonus >= 0);
        // Putting the hero on the bonus collects it on the next tick.
        hero.setPosition(0, GameCanvas.effectsB.getWorldX(bonus), FLOOR);
        canvas.tick();
        assertEquals(10, GameCanvas.scoreDelta);
    }

    @Test
    public void touchingAWalkerKnocksTheHeroBack() throws Exception {
        GameCanvas canvas = at(400);
        ActorLogic top = GameCanvas.groupTop;
        int walker = Emulator.near(top, 115, 568);
        // The hero starts 14 pixels left of the walker; at most 40 ticks wait for animation 22.
        hero.setPosition(0, top.getWorldX(walker) - 14, FLOOR);
        for (int i = 0; i < 40 && hero.getAnimType(0) != 22; i++) {
            canvas.tick();
        }
        assertEquals(22, hero.getAnimType(0));
        int x = hero.getWorldX(0);
        Emulator.ticks(canvas, 5);
        // The hero is knocked left, away from the walker to its right.
        assertTrue("away from the walker", hero.getWorldX(0) < x);
        assertEquals(GameCanvas.startLives, GameCanvas.lives);
    }

    @Test
    public void attackerStrikeCostsALifeThenGraceTime() throws Exception {
        GameCanvas canvas = at(680);
        // Teleported within the attacker's reach; the loop waits up to 40 ticks for the first
        // strike.
        hero.setPosition(0, 768, FLOOR);
        for (int i = 0; i < 40 && GameCanvas.lives == GameCanvas.startLives; i++) {
            canvas.tick();
        }
        assertEquals(GameCanvas.startLives - 1, GameCanvas.lives);
        assertTrue(GameCanvas.hurtTimer > 0);
        Emulator.ticks(canvas, 20);
        // hurtTimer protects the hero for at least these 20 ticks.
        assertEquals("no second loss while blinking", GameCanvas.startLives - 1, GameCanvas.lives);
        Emulator.ticks(canvas, 60);
        // With the hero left in place, a second strike lands within 80 ticks of the first.
        assertEquals("struck again after it", GameCanvas.startLives - 2, GameCanvas.lives);
    }

    @Test
    public void dropperSquashesTheHeroBelow() throws Exception {
        GameCanvas canvas = at(400);
        hero.setPosition(0, 888, FLOOR);
        for (int i = 0; i < 40 && hero.getAnimType(0) != 8; i++) {
            canvas.tick();
        }
        assertEquals(8, hero.getAnimType(0));
        // The dropper near x 888 is in animation 1 once it has squashed the hero.
        assertEquals(1, GameCanvas.groupTop.getAnimType(Emulator.near(GameCanvas.groupTop, 114, 888)));
        Emulator.ticks(canvas, 30);
        assertEquals("gets up again", 0, hero.getAnimType(0));
    }

    @Test
    public void stompBreaksABlockButNotTheWall() throws Exception {
        GameCanvas canvas = at(280);
        ActorLogic middle = GameCanvas.groupMiddle;
        int block = Emulator.near(middle, 106, 328);
        jump(canvas, 30);
        // isFree reports that the broken block's slot is empty.
        assertTrue("broken", middle.isFree(block));
        assertEquals("the hero falls where it stood", FLOOR, hero.getWorldY(0));
        assertEquals("onto its bonus", 10, GameCanvas.scoreDelta);
        canvas = at(440);
        int wall = Emulator.near(middle, 108, 472);
        Emulator.hold(canvas, Canvas.KEY_NUM6, 20);
        // The hero stops short of x 464 while walking right at the wall.
        assertTrue("the wall stops the hero", hero.getWorldX(0) < 464);
        // A jump beside the wall neither breaks it nor lets the hero get past.
        jump(canvas, 30);
        assertFalse(middle.isFree(wall));
        assertTrue(hero.getWorldX(0) < 464);
    }

    @Test
    public void boxIsCarriedAndThrownAtTheWallAndTheStone() throws Exception {
        GameCanvas canvas = at(380);
        ActorLogic upper = GameCanvas.groupUpper, middle = GameCanvas.groupMiddle;
        int box = Emulator.near(upper, 110, 408);
        Emulator.hold(canvas, Canvas.KEY_NUM6, 8);
        assertEquals("walking into the box picks it up", 18, hero.getAnimType(0));
        // From here on no key is held; carrying, the throw and the landing follow from ticks
        // alone.
        Emulator.ticks(canvas, 3);
        assertTrue("carried over the head", upper.getWorldY(box) < FLOOR - 10);
        Emulator.ticks(canvas, 30);
        // find returns -1 once no object of that kind is left in the group.
        assertEquals("thrown at the wall, which breaks", -1, Emulator.find(middle, 108));
        Emulator.ticks(canvas, 30);
        assertEquals("the box lands", FLOOR, upper.getWorldY(box));
        assertEquals(0, upper.getAnimType(box));
        // Placed 20 pixels to the right so that walking left meets the box again; the loop stops
        // once x is at most 410 or after 60 ticks.
        hero.setPosition(0, upper.getWorldX(box) + 20, FLOOR);
        canvas.keyPressed(Canvas.KEY_NUM4);
        for (int i = 0; i < 60 && hero.getWorldX(0) > 410; i++) {
            canvas.tick();
        }
        canvas.keyReleased(Canvas.KEY_NUM4);
        assertEquals(18, hero.getAnimType(0));
        int stone = Emulator.near(middle, 107, 360);
        Emulator.ticks(canvas, 40);
        assertTrue("thrown left at the stone, which breaks", middle.isFree(stone));
    }

    /**
     * Presses keyCode for one tick, then waits up to 60 ticks while x still equals from. The hero
     * jumps straight to to, with no steps in between.
     */
    static void throughPipe(GameCanvas canvas, int keyCode, int from, int to) {
        Emulator.hold(canvas, keyCode, 1);
        for (int i = 0; i < 60 && hero.getWorldX(0) == from; i++) {
            canvas.tick();
        }
        assertEquals(to, hero.getWorldX(0));
        Emulator.ticks(canvas, 60);
        assertEquals("out on the floor", FLOOR, hero.getWorldY(0));
        // Once the exit has finished, the transition size and the shared ActorLogic.animStep are
        // both back at zero.
        assertEquals(0, GameCanvas.transitionSize);
        assertEquals(0, ActorLogic.animStep);
    }

    @Test
    public void pipesLeadToEachOther() throws Exception {
        GameCanvas canvas = at(520);
        throughPipe(canvas, Canvas.KEY_NUM8, 520, 968);
        throughPipe(canvas, Canvas.KEY_NUM2, 968, 520);
    }

    @Test
    public void doorWithKeyAndTreasuresLeadsToTheNextLevel() throws Exception {
        GameCanvas canvas = at(1210);
        // Every flag the door checks is set at once so that only the door itself is being tested.
        GameCanvas.hasKey = GameCanvas.hasTreasure1 = GameCanvas.hasTreasure2 = GameCanvas.hasTreasure3 = GameCanvas.hasTreasure4 = true;
        GameCanvas.scoreDelta = 300;
        jump(canvas, 30);
        assertEquals(12, GameCanvas.screenState);
        assertEquals(2, GameConstants.level);
        // The level's scoreDelta is added into scoreBase, and scoreDelta starts again at 0.
        assertEquals("the score is carried", 300, GameCanvas.scoreBase);
        assertEquals(0, GameCanvas.scoreDelta);
        assertFalse(GameCanvas.hasKey);
        // Reloading level 1 clears the key and treasures, so the same jump must leave the door
        // closed.
        canvas = at(1210);
        jump(canvas, 30);
        assertEquals("closed without them", 1, GameConstants.level);
    }

    @Test
    public void lastLifeLostEndsTheGame() throws Exception {
        GameCanvas canvas = at(680);
        // With one life left, the first strike from the attacker at 768 ends the game.
        GameCanvas.lives = 1;
        GameCanvas.scoreBase = 70;
        hero.setPosition(0, 768, FLOOR);
        Emulator.ticks(canvas, 30);
        assertEquals(3, GameCanvas.screenState);
        assertFalse(GameCanvas.inGame);
        assertEquals(GameCanvas.startLives, GameCanvas.lives);
        // Base score and level score both return to 0, along with the lives.
        assertEquals(0, GameCanvas.scoreBase + GameCanvas.scoreDelta);
    }

    @Test
    public void doorOfLevelFourWinsTheGame() throws Exception {
        GameCanvas canvas = Emulator.play(4);
        GameCanvas.hasKey = GameCanvas.hasTreasure1 = GameCanvas.hasTreasure2 = GameCanvas.hasTreasure3 = GameCanvas.hasTreasure4 = true;
        // 21 * 16 + 8 - 46 is 298, which is 46 pixels left of the middle of column 21, the
        // take-off point for jumping to the door.
        hero.setPosition(0, 21 * 16 + 8 - 46, FLOOR);
        jump(canvas, 30);
        // Winning sets the level to 0 and leaves the game for state 3.
        assertEquals(0, GameConstants.level);
        assertFalse(GameCanvas.inGame);
        assertEquals(3, GameCanvas.screenState);
    }
}
