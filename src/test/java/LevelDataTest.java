/*
 * Loads level 1 through Emulator.play and compares it with the level's text source, in which each
 * character of a line not starting with ';' is one 16-pixel tile. Each tile's collision value, and
 * each placed object's type, group and position, must appear in MapView and the actor groups. Two
 * more tests run actions from the pack through animate, checking velocities, chaining and frame
 * timing, and check that the mirror flag flips hit boxes and velocities.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.syribex.engine.act.MapView;

/** Level 1 and the sprites' actions, loaded from the real resource pack. */
public class LevelDataTest {
    /**
     * The two tables pair by index: the character at i stands for type id TYPES[i], so 'g' is 102.
     * 'P', at index 0, is the hero; it is checked separately and skipped by the indexOf > 0 test.
     */
    static final String OBJECTS = "PgGRCDbcWKXv^wxyads";
    static final int[] TYPES = {0, 102, 100, 101, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 115, 118, 116, 114, 117};

    static List<String> grid(int level) throws Exception {
        // Comment lines are dropped, so the row index counts only tile lines.
        List<String> grid = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("src/data/level" + level + ".txt"))) {
            if (!line.startsWith(";")) {
                grid.add(line);
            }
        }
        return grid;
    }

    /**
     * Characters in none of the three strings (g, G, R, C and D here) belong to groupLower.
     */
    static ActorLogic groupOf(char object) {
        if ("wxyads".indexOf(object) >= 0) return GameCanvas.groupTop;
        if ("KXv^".indexOf(object) >= 0) return GameCanvas.groupUpper;
        if ("bcW".indexOf(object) >= 0) return GameCanvas.groupMiddle;
        return GameCanvas.groupLower;
    }

    @Test
    public void levelOneFillsTheGroupsAndCollisionAsItsTextPlacesThem() throws Exception {
        Emulator.play(1);
        List<String> grid = grid(1);
        int objects = 0;
        for (int row = 0; row < grid.size(); row++) {
            for (int col = 0; col < grid.get(row).length(); col++) {
                char c = grid.get(row).charAt(col);
                // x is the centre of the column and y the bottom of the row: row 3, column 2 gives
                // x 40 and y 64, and collision is sampled at y - 8, the tile's centre.
                int x = col * 16 + 8, y = row * 16 + 16;
                // 'v' is both solid and an object in groupUpper.
                int expected = "#v".indexOf(c) >= 0 ? 1 : c == '=' ? 3 : c == 'H' ? 4 : 0;
                assertEquals("collision at " + row + "," + col, expected, MapView.getCollision(x, y - 8));
                if (c == 'P') {
                    assertEquals(x, GameCanvas.hero.getWorldX(0));
                    assertEquals(y, GameCanvas.hero.getWorldY(0));
                } else if (OBJECTS.indexOf(c) > 0) {
                    ActorLogic group = groupOf(c);
                    boolean found = false;
                    for (int i = 0; i < group.capacity(); i++) {
                        // Every slot is checked, free or not, for the type at exactly that
                        // position.
                        found |= group.getTypeId(i) == TYPES[OBJECTS.indexOf(c)] && group.getWorldX(i) == x && group.getWorldY(i) == y;
                    }
                    assertTrue("object " + c + " at " + row + "," + col, found);
                    objects++;
                }
            }
        }
        // One slot per placed object: the four map groups hold no spare slots, and the hero and
        // effects are not counted.
        assertEquals(objects, GameCanvas.groupTop.capacity() + GameCanvas.groupUpper.capacity() + GameCanvas.groupMiddle.capacity() + GameCanvas.groupLower.capacity());
    }

    @Test
    public void actionDataDrivesAnimate() throws Exception {
        Emulator.play(1);
        Hero hero = GameCanvas.hero;
        // The flag is cleared first so the velocities come out unmirrored.
        hero.setVisible(0, false);
        hero.setAnimation(0, 3, 0);
        hero.animate(0);
        assertEquals("the jump rises forward", -9, hero.getVelY(0));
        assertEquals(3, hero.getVelX(0));
        // Nine more calls carry the jump into the action it chains to.
        for (int i = 0; i < 9; i++) {
            hero.animate(0);
        }
        assertEquals("the jump chains to its fall", 5, hero.getAnimType(0));
        assertTrue(hero.getVelY(0) > 0);
        hero.setAnimation(0, 21, 0);
        // Eleven calls after setAnimation still show frame 36; the twelfth shows 38.
        for (int i = 0; i < 11; i++) {
            hero.animate(0);
            assertEquals("the carrying stand holds its first step for 12 ticks", 36, hero.getFrameId(0));
        }
        hero.animate(0);
        assertEquals("then shows the throw", 38, hero.getFrameId(0));
        ActorLogic top = GameCanvas.groupTop;
        int walker = Emulator.find(top, 113);
        top.setAnimation(walker, 0, 0);
        String frames = "";
        for (int i = 0; i < 6; i++) {
            top.animate(walker);
            frames += top.getFrameId(walker);
        }
        // The frame after each of six calls: the first step shows once, then the steps alternate
        // in pairs, and the action stays 0, so it loops rather than chains.
        assertEquals("two steps of two ticks, looping", "011001", frames);
        assertEquals(0, top.getAnimType(walker));
    }

    @Test
    public void hitBoxesMirrorWithTheFlag() throws Exception {
        Emulator.play(1);
        ActorLogic top = GameCanvas.groupTop;
        int attacker = Emulator.find(top, 116);
        top.setAnimation(attacker, 4, 0);
        top.setVisible(attacker, false);
        assertEquals(0, top.getBodyX(attacker));
        top.setVisible(attacker, true);
        // Mirroring reflects the box about the origin: x becomes -(0 + 36).
        assertEquals(-36, top.getBodyX(attacker));
        assertEquals(36, top.getBodyWidth(attacker));
        top.animate(attacker);
        assertEquals(0, top.getVelX(attacker));
        top.setAnimation(attacker, 0, 0);
        top.animate(attacker);
        // The same step's velocity flips sign with the flag: -1 mirrored, 1 not.
        assertEquals("a mirrored walker walks left", -1, top.getVelX(attacker));
        top.setVisible(attacker, false);
        top.animate(attacker);
        assertEquals(1, top.getVelX(attacker));
    }
}
