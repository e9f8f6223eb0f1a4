/*
 * Builds one in-memory resource table and then writes it out as a single pack file, plus a menu
 * image and five MIDI tunes. The sprite list from sprites.txt is read first, because its
 * type-to-name map is needed by every level's instance records. Each write step appends named byte
 * blobs to the shared static entries map, so writePack must run after all of them. All binary data
 * goes through the Bytes helper, which writes little-endian numbers and fixed 20-byte names.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources from the readable files beside it:
 * game.dat (the resource pack that MapLoader reads), the menu background fengmian.png
 * and the music start.mid, 1.mid .. 4.mid. The art is a plain placeholder.
 * Usage: java PackGenerator.java SOURCE_DIR OUTPUT_DIR
 *
 * Level text, one character a 16 px tile: '#' solid, '=' platform (stand on it, pass from below),
 * 'H' ladder, '.' air. Objects stand on the bottom of their tile: P hero, g G R gems 102 100 101,
 * C chest 104 (layers 1..4 in reading order), D door 105, b c blocks 106 107, W wall 108, K key 109,
 * X box 110, v pipe down 111 (a floor tile; the n-th v leads to the n-th ^), ^ pipe up 112 (three tiles
 * above the floor), w x y walkers 113 115 118, a attacker 116, d dropper 114, s 117; enemies patrol
 * around their own column.
 */
public class PackGenerator {
    static final int TILE = 16;
    /**
     * Colour k is used for tile id k+1, so the four level tile ids 1..4 map to the four 16 px
     * squares of tiles.png.
     */
    static final int[] TILE_COLOURS = {0x8b5a2b, 0xd0a060, 0xe0d040, 0x9cc8f0};
    /** level character -> object type id and the table it is loaded into: map part a (0 top, 1 upper, 2 middle) or b (0 lower, 1 hero) */
    static final String OBJECT_CHARS = "PgGRCDbcWKXv^wxyads";
    /**
     * Parallel to OBJECT_CHARS by index, so 'P' gets type 0 and, for example, 'K' at index 9 gets
     * 109.
     */
    static final int[] OBJECT_TYPES = {0, 102, 100, 101, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 115, 118, 116, 114, 117};
    /**
     * Characters whose instances go to map part a; every other object character goes to part b.
     */
    static final String PART_A = "bcWKXv^wxyads";
    /**
     * These characters take their own column as the layer byte and are placed in table 0 of part
     * a.
     */
    static final String ENEMIES = "wxyads";

    /**
     * modules holds {x, y, w, h} with x and y always 0. headers maps an action id to its 5 header
     * bytes. steps maps an action id to 12-int records: a frame id and one more byte-sized value,
     * then ten values written as shorts.
     */
    static class Sprite {
        String name;
        int type, start, halfWidth, halfHeight, colour;
        List<int[]> modules = new ArrayList<>();
        Map<Integer, Integer> frameModules = new LinkedHashMap<>();
        Map<Integer, int[]> headers = new LinkedHashMap<>();
        Map<Integer, List<int[]>> steps = new LinkedHashMap<>();
    }

    /**
     * Insertion order here is the order of both the pack index and the pack data.
     */
    static final Map<String, byte[]> entries = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File output = new File(args[1]);
        output.mkdirs();
        List<Sprite> sprites = readSprites(new File(source, "sprites.txt"));
        Map<Integer, String> names = new LinkedHashMap<>();
        Bytes objects = new Bytes();
        objects.b(sprites.size());
        for (Sprite s : sprites) {
            // Each object record is 27 bytes: type short, start short, two half-size bytes,
            // 20-byte name and a zero byte.
            objects.s(s.type).s(s.start).b(s.halfWidth).b(s.halfHeight).name(s.name).b(0);
            names.put(s.type, s.name);
        }
        entries.put("objects", objects.toArray());
        Bytes tiles = new Bytes().name("tiles.bmp").s(TILE_COLOURS.length);
        for (int i = 0; i < TILE_COLOURS.length; i++) {
            // Tile i is taken from x = i * 16 on the sheet, so the records line up with the colour
            // squares of tiles.png.
            tiles.b(0).s(i * TILE).s(0).b(0).b(0).b(0).b(0);
        }
        entries.put("tiles.inf", tiles.toArray());
        entries.put("tiles.png", png(TILE * TILE_COLOURS.length, TILE, TILE_COLOURS));
        for (int level = 1; level <= 4; level++) {
            writeLevel(level, Files.readAllLines(new File(source, "level" + level + ".txt").toPath()), names);
        }
        for (Sprite s : sprites) {
            writeSprite(s);
        }
        writePack(new File(output, "game.dat"));
        Files.write(new File(output, "fengmian.png").toPath(), png(240, 320, new int[]{0x203060}));
        // The first tune becomes start.mid and the rest become 1.mid to 4.mid.
        int[][] tunes = {{60, 64, 67, 72, 67, 64}, {60, 62, 64, 65, 67, 65, 64, 62}, {57, 60, 64, 60, 57, 55}, {64, 67, 71, 67, 64, 62}, {55, 59, 62, 67, 62, 59}};
        for (int i = 0; i < tunes.length; i++) {
            Files.write(new File(output, i == 0 ? "start.mid" : i + ".mid").toPath(), midi(tunes[i]));
        }
    }

    static List<Sprite> readSprites(File file) throws IOException {
        List<Sprite> sprites = new ArrayList<>();
        Sprite s = null;
        // The current hit boxes are copied into every step that follows. A new sprite line resets
        // both boxes to zeros.
        int[] boxA = new int[4], boxB = new int[4];
        int action = 0;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] w = line.trim().split("\\s+");
            // Blank lines and lines whose first word starts with '#' are comments. Module, frame,
            // box and step lines must follow a sprite line, or s is still null.
            if (line.trim().isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("sprite")) {
                s = new Sprite();
                s.name = w[1];
                s.type = n(w[2]);
                s.start = n(w[3]);
                s.halfWidth = n(w[4]);
                s.halfHeight = n(w[5]);
                s.colour = Integer.parseInt(w[6], 16);
                boxA = new int[4];
                boxB = new int[4];
                sprites.add(s);
            } else if (w[0].equals("module")) {
                s.modules.add(new int[]{0, 0, n(w[1]), n(w[2])});
            } else if (w[0].equals("frame")) {
                s.frameModules.put(n(w[1]), n(w[2]));
            } else if (w[0].equals("a") || w[0].equals("b")) {
                int[] box = w[0].equals("a") ? (boxA = new int[4]) : (boxB = new int[4]);
                for (int i = 0; i < 4; i++) {
                    box[i] = n(w[i + 1]);
                }
            } else if (w[0].equals("action")) {
                action = n(w[1]);
                s.headers.put(action, new int[]{n(w[2]), n(w[3]), n(w[4]), n(w[5]), 0});
                s.steps.put(action, new ArrayList<>());
            } else {
                // An optional fifth word such as "x3" repeats the step, here 3 times. Steps go to
                // the most recent action line, which must come first.
                int times = w.length > 4 ? n(w[4].substring(1)) : 1;
                for (int t = 0; t < times; t++) {
                    s.steps.get(action).add(new int[]{n(w[0]), n(w[1]), n(w[2]), n(w[3]),
                            boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3]});
                }
            }
        }
        return sprites;
    }

    static void writeSprite(Sprite s) throws IOException {
        Bytes modules = new Bytes().name(s.name).s(s.modules.size());
        // The image is as wide as the widest module and as tall as the tallest, with a minimum of
        // 1 by 1.
        int width = 1, height = 1;
        for (int[] m : s.modules) {
            modules.s(m[0]).s(m[1]).s(m[2]).s(m[3]);
            width = Math.max(width, m[2]);
            height = Math.max(height, m[3]);
        }
        entries.put(s.name + ".mod", modules.toArray());
        // The counts come from the highest ids used. Steps naming frames 0 and 5 give 6 frames,
        // and frames without a frame line use module 0.
        int frameCount = 1, actionCount = 1;
        for (int id : s.steps.keySet()) {
            actionCount = Math.max(actionCount, id + 1);
            for (int[] step : s.steps.get(id)) {
                frameCount = Math.max(frameCount, step[0] + 1);
            }
        }
        // a frame: its module count, then per module: index, unused, x and y of its top-left corner from the sprite origin
        Bytes frames = new Bytes().name(s.name).s(frameCount);
        for (int f = 0; f < frameCount; f++) {
            int module = s.frameModules.getOrDefault(f, 0);
            int[] m = s.modules.get(module);
            // The module is centred on the origin horizontally and its bottom sits on the origin.
            // A 16 by 24 module gets offsets (-8, -24).
            frames.b(1).b(module).b(0).s(-m[2] / 2).s(-m[3]);
        }
        entries.put(s.name + ".frm", frames.toArray());
        Bytes actions = new Bytes().name(s.name).s(actionCount);
        for (int id = 0; id < actionCount; id++) {
            // Action ids with no action line reuse action 0. With actions 0 and 3, ids 1 and 2 are
            // copies of 0, so action 0 must exist.
            int key = s.steps.containsKey(id) ? id : 0;
            List<int[]> steps = s.steps.get(key);
            // Each action record starts with a 20-byte name such as "hero2", then its step count
            // and 5 header bytes. Each step is then 22 bytes long.
            actions.name(s.name + id).b(steps.size());
            for (int h : s.headers.get(key)) {
                actions.b(h);
            }
            for (int[] step : steps) {
                actions.b(step[0]).b(step[1]);
                for (int i = 2; i < 12; i++) {
                    actions.s(step[i]);
                }
            }
        }
        entries.put(s.name + ".act", actions.toArray());
        entries.put(s.name + ".png", png(width, height, new int[]{s.colour}));
    }

    /**
     * A level is two map entries with the same layout: part a names the instance list of
     * groups top, upper and middle, part b that of group lower and the hero.
     */
    static void writeLevel(int level, List<String> lines, Map<Integer, String> names) {
        List<String> grid = new ArrayList<>();
        for (String line : lines) {
            // Empty lines and lines starting with ';' are not map rows. Every row must be at least
            // as long as the first row.
            if (!line.isEmpty() && !line.startsWith(";")) {
                grid.add(line);
            }
        }
        int rows = grid.size(), cols = grid.get(0).length();
        byte[] tiles = new byte[rows * cols], collision = new byte[rows * cols];
        List<List<int[]>> partA = new ArrayList<>(), partB = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            partA.add(new ArrayList<>());
            partB.add(new ArrayList<>());
        }
        int chests = 0, pipesDown = 0, pipesUp = 0, heroRow = 0, heroCol = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                char ch = grid.get(r).charAt(c);
                // 'v' is treated like '#', so a pipe entrance is drawn and collides as solid
                // ground. Tile ids are 1 for '#', 2 for '=', 3 for 'H' and 4 for everything else.
                // Collision values are 1, 3, 4 and 0 for the same cases.
                int k = ch == 'v' ? 0 : "#=H".indexOf(ch);
                tiles[r * cols + c] = (byte) (k >= 0 ? k + 1 : 4);
                if (k >= 0) {
                    collision[r * cols + c] = (byte) (k == 0 ? 1 : k + 2);
                }
                int o = OBJECT_CHARS.indexOf(ch);
                if (o < 0) {
                    continue;
                }
                int type = OBJECT_TYPES[o], layer = 0;
                if (ch == 'C') {
                    layer = ++chests;
                } else if (ch == 'v') {
                    layer = ++pipesDown;
                } else if (ch == '^') {
                    layer = ++pipesUp;
                } else if (ENEMIES.indexOf(ch) >= 0) {
                    layer = c;
                } else if (ch == 'P') {
                    heroRow = r;
                    heroCol = c;
                }
                // In part b, 'P' goes to table 1 and the other characters to table 0. In part a,
                // enemies go to table 0, K X v ^ to table 1, and b c W to table 2.
                int table = PART_A.indexOf(ch) < 0 ? (ch == 'P' ? 1 : 0) : ENEMIES.indexOf(ch) >= 0 ? 0 : "KXv^".indexOf(ch) >= 0 ? 1 : 2;
                (PART_A.indexOf(ch) < 0 ? partB : partA).get(table).add(new int[]{c * TILE + TILE / 2, (r + 1) * TILE, type, layer});
            }
        }
        // A hero at column 20, row 30 gives startCol 13 + 2 = 15 and startRow 20 + 19 = 39. Both
        // are written as single bytes.
        int startCol = Math.max(0, heroCol - 7) + 2, startRow = Math.max(0, heroRow - 10) + 19;
        for (String part : new String[]{"a", "b"}) {
            String map = "l" + level + part + ".map", instances = "l" + level + part + ".ins";
            // Both parts get identical map data and differ only in the name of the instance list.
            Bytes m = new Bytes().s(0).b(1).name("tiles.inf").name(instances).b(1).s(rows).s(cols).b(startRow).b(startCol);
            m.raw(tiles).raw(collision);
            entries.put(map, m.toArray());
            List<List<int[]>> tables = part.equals("a") ? partA : partB;
            Bytes ins = new Bytes().s(0).s(tables.get(0).size()).s(tables.get(1).size()).s(tables.get(2).size());
            for (int t = 0; t < 3; t++) {
                for (int[] o : tables.get(t)) {
                    // Each instance is 44 bytes. Its x is the tile centre and its y is the tile
                    // bottom, so column 3, row 5 gives (56, 96). Every object type used needs a
                    // sprite in sprites.txt, or names.get returns null.
                    ins.s(o[0]).s(o[1]).b(t).s(0).s(0).s(0).s(0).name(names.get(o[2])).s(o[2]).raw(new byte[7]).b(o[3]).b(0);
                }
            }
            entries.put(instances, ins.toArray());
        }
    }

    /** The index: entry count, then per entry its name (20 bytes), offset and size (little endian). */
    static void writePack(File file) throws IOException {
        Bytes pack = new Bytes().b(entries.size());
        // The data starts after the count byte and 28 index bytes per entry (name 20, offset 4,
        // size 4). For 3 entries the first offset is 85.
        int offset = 1 + 28 * entries.size();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            pack.name(e.getKey()).i(offset).i(e.getValue().length);
            offset += e.getValue().length;
        }
        for (byte[] data : entries.values()) {
            pack.raw(data);
        }
        Files.write(file.toPath(), pack.toArray());
    }

    /** A sheet of equal squares side by side, one colour each (one square fills the whole image). */
    static byte[] png(int width, int height, int[] colours) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Each stripe is width / colours columns wide, and Math.min gives leftover columns to the
        // last colour. A 64 px image with 4 colours gets 16 px stripes.
        int w = width / colours.length;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, new Color(colours[Math.min(x / w, colours.length - 1)]).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-track MIDI file playing the notes one after another. */
    static byte[] midi(int[] notes) {
        Bytes track = new Bytes();
        for (int note : notes) {
            // Each note is a note-on at delta 0 with velocity 100, then a note-off 0x60 ticks
            // later. That delay is one quarter note at the header's division of 96 ticks and fits
            // in one variable-length byte.
            track.b(0).b(0x90).b(note).b(100).b(0x60).b(0x80).b(note).b(0);
        }
        track.b(0).b(0xff).b(0x2f).b(0);
        byte[] events = track.toArray();
        // The header has length 6, format 0, one track and 96 ticks per quarter note. The track
        // length is written big-endian as MIDI requires.
        Bytes file = new Bytes().raw("MThd".getBytes()).be(6).b(0).b(0).b(0).b(1).b(0).b(0x60).raw("MTrk".getBytes()).be(events.length).raw(events);
        return file.toArray();
    }

    static int n(String s) {
        return Integer.parseInt(s);
    }

    static class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int v) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so s, i and be can pass
            // unmasked shifted values.
            out.write(v);
            return this;
        }

        Bytes s(int v) {
            return b(v).b(v >> 8);
        }

        Bytes i(int v) {
            return s(v).s(v >> 16);
        }

        Bytes be(int v) {
            return b(v >> 24).b(v >> 16).b(v >> 8).b(v);
        }

        Bytes name(String v) {
            byte[] name = new byte[20];
            // The name is zero-padded to 20 bytes. A name longer than 20 characters makes
            // arraycopy throw, so names must be short single-byte text.
            System.arraycopy(v.getBytes(), 0, name, 0, v.length());
            return raw(name);
        }

        Bytes raw(byte[] v) {
            out.write(v, 0, v.length);
            return this;
        }

        byte[] toArray() {
            return out.toByteArray();
        }
    }
}
