import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files to src/main/resources (placeholder art, font, texts, sounds, maps).
 * Run from the project root: java tools/GenData.java
 */
public class GenData {

    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        new java.io.File(OUT).mkdirs();
        writeD1();
        writeS0();
        writeS2();
        writeD2();
        writeTiles();
        writeMaps();
    }

    // ---- little-endian byte output

    static class Out extends ByteArrayOutputStream {
        Out b(int v) {
            write(v & 0xff);
            return this;
        }

        Out s(int v) {
            return b(v).b(v >> 8);
        }

        Out i(int v) {
            return s(v).s(v >> 16);
        }

        Out all(byte[] d) {
            write(d, 0, d.length);
            return this;
        }
    }

    /** Container: 2-byte count (entries + 1), count offsets from the end of the header, data. */
    static void container(String name, List<byte[]> entries) throws IOException {
        Out o = new Out();
        o.s(entries.size() + 1);
        int off = 0;
        for (byte[] e : entries) {
            o.i(off);
            off += e.length;
        }
        o.i(off);
        for (byte[] e : entries) {
            o.all(e);
        }
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(o.toByteArray());
        }
    }

    // ---- sprite sheets (the format SpriteSheet.load reads)

    static final int RLE = 10225, BITS1 = 512, BITS4 = 5632;

    static class Sheet {
        List<int[]> modules = new ArrayList<>(); // w, h
        List<byte[]> pixels = new ArrayList<>();
        List<int[]> parts = new ArrayList<>(); // module, x, y
        List<int[]> groups = new ArrayList<>(); // first part, count
        List<int[]> frames = new ArrayList<>(); // group, duration, dx, dy
        List<int[]> seqs = new ArrayList<>(); // first frame, count
        List<int[]> palettes = new ArrayList<>(); // ARGB colours
        int format = RLE;

        /** Adds a module of w x h palette indexes (one per pixel) and returns its index. */
        int module(int w, int h, int[] px) {
            modules.add(new int[] {w, h});
            pixels.add(encode(format, px));
            return modules.size() - 1;
        }

        int box(int w, int h, int color) {
            int[] px = new int[w * h];
            java.util.Arrays.fill(px, color);
            return module(w, h, px);
        }

        /** Adds a frame (group) made of parts {module, x, y}, ... and returns its index. */
        int group(int... p) {
            groups.add(new int[] {parts.size(), p.length / 3});
            for (int k = 0; k < p.length; k += 3) {
                parts.add(new int[] {p[k], p[k + 1], p[k + 2]});
            }
            return groups.size() - 1;
        }

        /** Adds an animation sequence of the given groups, each shown for 2 ticks. */
        int seq(int... g) {
            seqs.add(new int[] {frames.size(), g.length});
            for (int x : g) {
                frames.add(new int[] {x, 2, 0, 0});
            }
            return seqs.size() - 1;
        }

        /** Gives the frames of the last sequence a dx, dy: how far a cutscene actor moves a tick (px). */
        void move(int dx, int dy) {
            int[] q = seqs.get(seqs.size() - 1);
            for (int k = q[0]; k < q[0] + q[1]; k++) {
                frames.get(k)[2] = dx;
                frames.get(k)[3] = dy;
            }
        }

        /** A box of w x h in colour c drawn above and centred on its anchor point (feet). */
        int feet(int w, int h, int c) {
            return group(box(w, h, c), -w / 2, -h);
        }

        byte[] bytes() {
            Out o = new Out();
            o.i(0).s(0); // header, skipped by the loader
            o.s(modules.size());
            for (int[] m : modules) {
                o.b(m[0]).b(m[1]);
            }
            o.s(parts.size());
            for (int[] p : parts) {
                o.b(p[0]).b(p[1]).b(p[2]).b((p[0] >> 8) << 6);
            }
            o.s(groups.size());
            for (int[] g : groups) {
                o.b(g[1]).b(0).s(g[0]);
            }
            for (int[] g : groups) { // anchor box: the bounds of the group's parts
                int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
                for (int k = g[0]; k < g[0] + g[1]; k++) {
                    int[] p = parts.get(k);
                    int[] m = modules.get(p[0]);
                    x0 = k == g[0] ? p[1] : Math.min(x0, p[1]);
                    y0 = k == g[0] ? p[2] : Math.min(y0, p[2]);
                    x1 = k == g[0] ? p[1] + m[0] : Math.max(x1, p[1] + m[0]);
                    y1 = k == g[0] ? p[2] + m[1] : Math.max(y1, p[2] + m[1]);
                }
                o.b(x0).b(y0).b(x1 - x0).b(y1 - y0);
            }
            o.s(frames.size());
            for (int[] f : frames) {
                o.b(f[0]).b(f[1]).b(f[2]).b(f[3]).b((f[0] >> 8) << 6);
            }
            o.s(seqs.size());
            for (int[] q : seqs) {
                o.b(q[1]).b(0).s(q[0]);
            }
            if (modules.isEmpty()) {
                return o.toByteArray();
            }
            o.s(0x8888).b(palettes.size()).b(palettes.get(0).length);
            for (int[] pal : palettes) {
                for (int c : pal) {
                    o.b(c).b(c >> 8).b(c >> 16).b(c >>> 24); // B, G, R, A
                }
            }
            o.s(format);
            for (byte[] d : pixels) {
                o.s(d.length).all(d);
            }
            return o.toByteArray();
        }
    }

    static byte[] encode(int format, int[] px) {
        Out o = new Out();
        if (format == BITS1) {
            for (int k = 0; k < px.length; k += 8) {
                int v = 0;
                for (int j = 0; j < 8; j++) {
                    v = v << 1 | (k + j < px.length ? px[k + j] : 0);
                }
                o.b(v);
            }
        } else if (format == BITS4) {
            for (int k = 0; k < px.length; k += 2) {
                o.b(px[k] << 4 | px[k + 1]);
            }
        } else { // RLE: 128 + n then the index repeats it n times; a byte below 128 is one pixel
            for (int k = 0; k < px.length;) {
                int n = 1;
                while (k + n < px.length && px[k + n] == px[k] && n < 127) {
                    n++;
                }
                if (n > 1) {
                    o.b(128 + n);
                }
                o.b(px[k]);
                k += n;
            }
        }
        return o.toByteArray();
    }

    /** A sheet of flat boxes in one opaque colour. */
    static Sheet boxes(int rgb) {
        Sheet s = new Sheet();
        s.palettes.add(new int[] {0xff000000 | rgb});
        return s;
    }

    // ---- /d1: character map, intro logo, splash logo, font

    static void writeD1() throws IOException {
        Sheet intro = boxes(0xd08030);
        intro.group(intro.box(100, 24, 0), -50, -12);
        Sheet splash = boxes(0xc0a060);
        splash.group(splash.box(64, 40, 0), -32, -40);

        // Font: part i of group 0 is module i; part 0 is a blank as wide as a space (the fallback),
        // parts 1..94 are the characters 33..126. All glyphs are one cell high, top at the text y.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        BufferedImage img = new BufferedImage(32, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        boolean[][][] glyph = new boolean[127][][];
        int top = 40, bottom = 0;
        for (char c = 33; c < 127; c++) {
            g.clearRect(0, 0, 32, 40);
            g.drawString("" + c, 0, 25);
            glyph[c] = new boolean[40][32];
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 32; x++) {
                    if ((img.getRGB(x, y) & 0xffffff) != 0) {
                        glyph[c][y][x] = true;
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        int h = bottom - top + 1;
        Sheet fnt = new Sheet();
        fnt.format = BITS1;
        int[] colors = {0xffffff, 0xffd040, 0xffa050, 0xe0e0e0, 0x80e0ff, 0x80ff80, 0xffc850, 0x909090,
                0xd0d0e0, 0xffff40, 0xff80c0, 0xc0a0ff, 0xff9030, 0xb0ff70};
        for (int rgb : colors) {
            fnt.palettes.add(new int[] {0, 0xff000000 | rgb});
        }
        int[] p = new int[3 * 95];
        fnt.box(fm.charWidth(' '), h, 0);
        for (char c = 33; c < 127; c++) {
            int w = fm.charWidth(c);
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = glyph[c][top + y][x] ? 1 : 0;
                }
            }
            p[3 * (c - 32)] = fnt.module(w, h, px);
        }
        fnt.group(p);
        byte[] charMap = new byte[256];
        for (int c = 33; c < 127; c++) {
            charMap[c] = (byte) (c - 32);
        }
        container("d1", List.of(charMap, intro.bytes(), splash.bytes(), fnt.bytes()));
    }

    // ---- /s0: title logo, HUD, screen frames, ending pictures

    static void writeS0() throws IOException {
        Sheet logo = boxes(0xc8a040);
        logo.group(logo.box(128, 36, 0), -64, 0);

        // HUD colours: 0 panel, 1 light (bar caps, power on, tip marker), 2 dark (slots, lines,
        // power off). Frames are drawn at (64, 0) on top and (64, 220) at the bottom.
        Sheet hud = new Sheet();
        hud.palettes.add(new int[] {0xff2b2b0f, 0xfff0e0a0, 0xff151508});
        int bar = hud.box(176, 14, 0);
        hud.box(16, 13, 2); // module 1: slot back
        int cap = hud.box(2, 3, 1);
        int line = hud.box(176, 1, 2);
        int on = hud.box(12, 10, 1);
        int off = hud.box(12, 10, 2);
        while (hud.modules.size() < 18) {
            hud.box(1, 1, 0);
        }
        hud.box(4, 4, 1); // module 18: tip marker
        hud.group(line, -64, 13); // 0 top overlay
        hud.group(bar, -64, 0); // 1 top bar
        hud.group(line, -64, -14); // 2 bottom overlay
        hud.group(bar, -64, -14); // 3 bottom panel
        hud.group(); // 4
        hud.group(cap, 0, 0); // 5 health-bar cap
        hud.group(); // 6
        hud.group(cap, 0, 0); // 7 sand-bar cap
        hud.group(on, 88, -12); // 8 power on
        hud.group(off, 88, -12); // 9 power off

        // Frames: 0 top border at (88, 0), 1 bottom border at (88, 220), 3 pause panel outline
        // around the menu box (23, 54, 130, 112) at (88, 110).
        Sheet frm = boxes(0x703018);
        int edge = frm.box(176, 8, 0);
        int hb = frm.box(137, 3, 0);
        int vb = frm.box(3, 112, 0);
        frm.group(edge, -88, 0);
        frm.group(edge, -88, -8);
        frm.group();
        frm.group(hb, -68, -59, hb, -68, 56, vb, -68, -56, vb, 65, -56);

        // Ending pictures 0..4: 160x128 centred at (88, 94), built of four 80x64 quarters.
        Sheet end = boxes(0x4a3c6e);
        int q = end.box(80, 64, 0);
        for (int k = 0; k < 5; k++) {
            end.group(q, -80, -64, q, 0, -64, q, -80, 0, q, 0, 0);
        }
        container("s0", List.of(logo.bytes(), hud.bytes(), frm.bytes(), end.bytes()));
    }

    // ---- /s2: object sheets 0..17 and the enemy colours 18..25

    static void writeS2() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        int[] colors = {0xe0e0ff, 0x909090, 0x909090, 0xc0c0d0, 0xa08040, 0xe0e0f0, 0x909090, 0x909090, 0x909090,
                0xffe070, 0x806040, 0xa08868, 0x909090, 0x909090, 0x909090, 0xffe070, 0x507050, 0xf0c040};
        for (int k = 0; k < 18; k++) {
            Sheet s = boxes(colors[k]);
            switch (k) {
                case 0: // people: one 12x32 box anchored at the feet, 120 sequences of 2 frames; cutscene
                    // actors move by them: 1 run, 2 jump, 3 fall, 5 roll, 7 climb, 9 drop, 10 step back
                    int body = s.feet(12, 32, 0);
                    for (int n = 0; n < 120; n++) {
                        s.seq(body, body);
                        s.move(n == 1 || n == 2 || n == 3 ? 4 : n == 5 ? 6 : n == 7 ? 3 : n == 10 ? -4 : 0,
                                n == 2 || n == 7 ? -8 : n == 3 || n == 9 ? 8 : 0);
                    }
                    break;
                case 3: // spikes: 0 down, 1 up, 2 moving
                    s.seq(s.feet(16, 2, 0));
                    s.seq(s.feet(16, 10, 0));
                    s.seq(s.feet(16, 6, 0));
                    break;
                case 4: // floor switch: 0 up, 1 pressed
                    s.seq(s.feet(16, 4, 0));
                    s.seq(s.feet(16, 2, 0));
                    break;
                case 5: { // blade: 0 in, 1 out, 2 a swing
                    int in = s.feet(4, 6, 0), out = s.feet(4, 32, 0);
                    s.seq(in);
                    s.seq(out);
                    s.seq(in, out, out, in);
                    break;
                }
                case 9: { // icons 0..8 centred (keys: arrows at 45 degree steps, 8 fire), 9 flask
                    int b = s.box(8, 8, 0);
                    for (int n = 0; n < 9; n++) {
                        int dx = n < 8 ? (int) Math.round(4 * Math.cos(n * Math.PI / 4)) : 0;
                        int dy = n < 8 ? (int) Math.round(-4 * Math.sin(n * Math.PI / 4)) : 0;
                        s.seq(s.group(b, dx - 4, dy - 4));
                    }
                    s.seq(s.feet(8, 12, 0));
                    break;
                }
                case 10: // gate
                    s.seq(s.feet(16, 48, 0));
                    break;
                case 11: { // loose floor: 0 still, 1 shaking
                    int f = s.feet(16, 8, 0);
                    s.seq(f);
                    s.seq(f, f);
                    break;
                }
                case 15: // animated icon, frames 0..2
                    s.seq(s.group(s.box(6, 6, 0), -3, -3), s.group(s.box(8, 8, 0), -4, -4),
                            s.group(s.box(10, 10, 0), -5, -5));
                    break;
                case 16: // scenery 0..3
                    s.seq(s.feet(16, 16, 0));
                    s.seq(s.feet(16, 32, 0));
                    s.seq(s.feet(32, 16, 0));
                    s.seq(s.feet(32, 48, 0));
                    break;
                case 17: { // sand
                    int g = s.feet(8, 8, 0);
                    s.seq(g, g);
                    break;
                }
                default: // unused sheets: one 8x8 box
                    s.seq(s.feet(8, 8, 0));
                    break;
            }
            entries.add(s.bytes());
        }
        int[] enemy = {0xc03030, 0x30a030, 0x3050d0, 0xc0a020, 0xa030c0, 0x30b0b0, 0xd07020, 0x606060};
        for (int c : enemy) {
            entries.add(new Out().b(c).b(c >> 8).b(c >> 16).b(0xff).toByteArray());
        }
        container("s2", entries);
    }

    // ---- /d2: trig table, texts, tile attributes, sounds

    static final String[] BANK0 = {"Main menu", "Play", "Time attack", "Options", "Records", "Extras", "Credits",
            "Exit", "Select level", "Continue", "New run", "Continue run", "Sound: on", "Sound: off",
            "Vibration: on", "Vibration: off", "Hints: on", "Hints: off", "Scenes", "Bonus scenes", "Help", "Pause",
            "Resume", "Restart", "Quit", "Exit the game?", "Yes", "No", "Enable sound?", "Yes", "No", "Back",
            "Select", "OK", "Next", "Skip", "Menu", "Retry", "Restart level?", "Yes", "No", "Quit to menu?", "Yes",
            "No", ""};

    static final String[] BANK1 = {
            // 0..19 chapters and levels
            "Select a chapter", "Chapter 1", "Chapter 2", "Chapter 3", "Chapter 4", "The Harbour", "The Fortress",
            "The Depths", "The Throne", "Select a level", "The Docks", "Stormy Walls", "The Armoury",
            "The Watchtower", "The Fountain Hall", "The Library", "The Vaults", "The Deep Well", "The Clock Hall",
            "The Last Gate",
            // 20, 21 notices
            "Enemy defeated", "Combo!",
            // 22..42 ending pages
            "The docks lie quiet now.", "Beyond the walls\na storm is gathering.", "The fortress waits\non the cliffs.",
            "The climb begins.", "The storm has passed.", "The armoury gate\nstands open.",
            "Armed at last,\nthe hero moves on.", "The watchtower\nrises ahead.", "The fountain\nruns clear again.",
            "Somewhere below,\nthe library waits.", "Old books tell\nof a hidden vault.", "Its sand holds\nthe power of time.",
            "Many went down there.", "None came back.", "The great clock stops.", "Time itself\nholds its breath.",
            "One gate remains.", "Behind it, the throne.", "The last gate falls.", "The sand is safe\nat last.",
            "The journey is over.",
            // 43 notice
            "Sand +25",
            // 44..64 screens
            "Time attack", "Stage", "Level complete", "Level bonus", "Combos: ", "Kills: ", "Time: ", " s",
            "Retries: ", "Total", "New best score!", "Best run: ", "Score", "Stage ", " cleared!", "Stage bonus",
            "Time left: ", "Extra time: +", "Fight!", "You have fallen.\nStart the run again?",
            "Time is up!\nStart the run again?",
            // 65..67 notices
            "Health +50", "Checkpoint", "Time stopped",
            // 68..86 screens
            "Loading...", "Finish the story\nto unlock more stages.", "All time attack stages\nare now unlocked!",
            "Congratulations!\nYou have finished\nthe story.", "All stages cleared!", "Cheat mode on",
            "Cheat mode off", "Back to the menu", "You have fallen.\nTry again?",
            "Controls\n\n4 / 6: run\n2: jump\n8: crouch, let go\n5: attack\n0: sand power\nRight key: pause",
            "Moves\n\n2 with 4 or 6: long jump\nTap 4 or 6 twice: roll\nTap 2 twice: high jump\n"
                    + "Jump at a ledge to grab it\n2 climbs up, 8 lets go",
            "Tips\n\nThree quick attacks\nmake a combo.\nWith 25 sand, press 0\nto stop time.\n"
                    + "Watch for spikes and blades.",
            "Arrival", "The Storm", "The Armoury", "The Fountain", "The Library", "The Vault", "The Last Gate",
            // 87..95 notices
            "Not enough sand", "Gate opened", "Switch pressed", "Sand full", "Health full", "Loose floor!", "Ouch!",
            "Super combo!", "Well done!",
            // 96..109 bonus pages, locked, new scene, ratings
            "Bonus 1\nTraining", "Bonus 2\nThe Docks", "Bonus 3\nStormy Walls", "Bonus 4\nThe Armoury",
            "Bonus 5\nThe Watchtower", "Bonus 6\nThe Fountain Hall", "Bonus 7\nThe Library", "Bonus 8\nThe Vaults",
            "Bonus 9\nTime Attack", "Locked\nKeep playing to unlock it", "New scene unlocked!", "Novice", "Warrior",
            "Master",
            // 110..136 credits (line 2 gets the version appended); 137..190 spacing; 191
            "*", "Credits", "Version ", "", "Game design", "The design team", "", "Programming",
            "The programming team", "", "Graphics", "The art team", "", "Music and sound", "The sound team", "",
            "Level design", "The level team", "", "Testing", "The test team", "", "Production",
            "The production team", "*", "Thanks for playing", "*"};

    static byte[][] bank(String... texts) {
        Out d = new Out(), o = new Out();
        o.s(texts.length);
        for (String t : texts) {
            d.all(t.getBytes(java.nio.charset.StandardCharsets.US_ASCII)).b(0);
            o.s(d.size());
        }
        return new byte[][] {d.toByteArray(), o.toByteArray()};
    }

    static void writeD2() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        Out trig = new Out();
        for (int a = 0; a <= 180; a++) {
            trig.s((int) Math.round(256 * Math.sin(Math.toRadians(a))));
        }
        entries.add(trig.toByteArray());
        entries.addAll(List.of(bank(BANK0)));
        List<String> bank1 = new ArrayList<>(List.of(BANK1));
        while (bank1.size() < 191) {
            bank1.add("-");
        }
        bank1.add("Press any key");
        entries.addAll(List.of(bank(bank1.toArray(new String[0]))));
        entries.add(new byte[] {0, 1, 2, 1}); // tile attributes: empty, floor, deadly, wall
        // Sounds 0..21: program and notes. 0 fanfare, 1..3 level music, 4 death, 5 new scene,
        // 8 kill, 20 select, 21 move; the rest are short effects.
        int[][] sounds = {{56, 60, 64, 67, 72}, {48, 57, 60, 64, 62, 60, 57, 55, 57}, {48, 62, 65, 69, 67, 65, 62, 60, 62},
                {48, 52, 55, 59, 57, 55, 52, 50, 52}, {0, 67, 63, 60, 55}, {11, 72, 76, 79, 84}, {115, 45},
                {115, 50}, {117, 40, 36}, {115, 55}, {115, 60}, {115, 65}, {116, 43}, {116, 48}, {10, 79, 84},
                {10, 72, 79}, {115, 52, 57}, {115, 57, 52}, {116, 38, 41}, {10, 84}, {11, 76, 83}, {11, 88}};
        for (int[] s : sounds) {
            entries.add(midi(s));
        }
        container("d2", entries);
    }

    /** A format-0 MIDI file: program s[0], then notes s[1..] of 48 ticks each (96 ticks a beat, 120 bpm). */
    static byte[] midi(int[] s) {
        Out t = new Out();
        t.b(0).b(0xff).b(0x51).b(3).b(0x07).b(0xa1).b(0x20); // tempo 500000 us a beat
        t.b(0).b(0xc0).b(s[0]);
        for (int k = 1; k < s.length; k++) {
            t.b(0).b(0x90).b(s[k]).b(100);
            t.b(48).b(0x80).b(s[k]).b(64);
        }
        t.b(0).b(0xff).b(0x2f).b(0);
        Out m = new Out();
        m.all("MThd".getBytes()).b(0).b(0).b(0).b(6).b(0).b(0).b(0).b(1).b(0).b(96);
        int n = t.size();
        m.all("MTrk".getBytes()).b(n >> 24).b(n >> 16).b(n >> 8).b(n).all(t.toByteArray());
        return m.toByteArray();
    }

    // ---- /s1sk back tiles, /s1bk layer-A tiles, /s1lm light frames

    static void writeTiles() throws IOException {
        Sheet back = new Sheet();
        back.palettes.add(new int[] {0xff463c32, 0xff3a322c});
        back.box(16, 16, 0);
        back.box(16, 16, 1);
        container("s1sk", List.of(back.bytes()));

        // Layer-A tiles: 0 empty, 1 floor, 2 deadly (spikes in the lower half), 3 wall.
        Sheet layerA = new Sheet();
        layerA.palettes.add(new int[] {0, 0xff967858, 0xffc82828, 0xff6e5a46});
        layerA.box(16, 16, 0);
        layerA.box(16, 16, 1);
        int[] px = new int[256];
        java.util.Arrays.fill(px, 128, 256, 2);
        layerA.module(16, 16, px);
        layerA.box(16, 16, 3);
        container("s1bk", List.of(layerA.bytes()));

        // Light: palette 0 holds 16 levels (0 leaves a colour as it is); frame 0 plain, 1 bright,
        // 2 brighter towards the top.
        Sheet light = new Sheet();
        light.format = BITS4;
        int[] levels = new int[16];
        for (int k = 0; k < 16; k++) {
            levels[k] = 0xff000000 | k * 12 * 0x010101;
        }
        light.palettes.add(levels);
        light.box(16, 16, 0);
        light.box(16, 16, 4);
        for (int k = 0; k < 256; k++) {
            px[k] = Math.max(0, 7 - k / 32);
        }
        light.module(16, 16, px);
        container("s1lm", List.of(light.bytes()));
    }

    // ---- /l0a, /l0b maps 0..11

    static byte[][] l0a = new byte[72][], l0b = new byte[48][];
    static int[] ownTextCount = new int[12]; // each map's ownTextCount bank-3 text count; its hints (hints(i)) follow them

    /** Actor record: a count byte, then kind, x, y and params as little-endian shorts. */
    static void rec(Out script, int... v) {
        script.b(v.length);
        for (int x : v) {
            script.s(x);
        }
    }

    /** Run-length code of the map bytes: a count (1..127) then the byte it repeats. */
    static byte[] rle(byte[] b) {
        Out o = new Out();
        for (int k = 0; k < b.length;) {
            int n = 1;
            while (k + n < b.length && b[k + n] == b[k] && n < 127) {
                n++;
            }
            o.b(n).b(b[k]);
            k += n;
        }
        return o.toByteArray();
    }

    static byte[] ids(int w, int h, int... id) {
        Out o = new Out().b(w).b(h).b(id.length);
        for (int x : id) {
            o.s(x);
        }
        return o.toByteArray();
    }

    /**
     * Lays out map i from rows of layer-A tiles ('.' empty, '#' floor, '^' deadly, 'W' wall); the
     * back layer is a checkerboard of the two back tiles and every cell has light frame 0. texts
     * is the map's bank 3 (tips); the texts of its cutscene hints (hints(i)) follow them.
     */
    static void map(int i, Out script, Out cutscene, String[] texts, String... rows) {
        int w = rows[0].length(), h = rows.length;
        byte[] back = new byte[w * h], layerA = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                back[y * w + x] = (byte) ((x + y) & 1);
                layerA[y * w + x] = (byte) ".#^W".indexOf(rows[y].charAt(x));
            }
        }
        l0a[i] = ids(w, h, 0, 1);
        l0a[12 + i] = rle(back);
        l0a[24 + i] = ids(w, h, 0, 1, 2, 3);
        l0a[36 + i] = rle(layerA);
        l0a[48 + i] = ids(w, h, 0);
        l0a[60 + i] = rle(new byte[w * h]);
        ownTextCount[i] = texts.length;
        byte[][] tips = bank(java.util.stream.Stream.concat(java.util.Arrays.stream(texts),
                java.util.Arrays.stream(hints(i))).toArray(String[]::new));
        l0b[i] = script.toByteArray();
        l0b[12 + i] = cutscene.toByteArray();
        l0b[24 + i] = tips[0];
        l0b[36 + i] = tips[1];
    }

    /**
     * Cutscene entry: a leading byte (the block count, skipped by the code), then per block a
     * 2-byte length and its commands.
     */
    static Out cutscenes(byte[]... blocks) {
        Out o = new Out().b(blocks.length);
        for (byte[] b : blocks) {
            o.s(b.length).all(b);
        }
        return o;
    }

    /** A cutscene block: commands of stepReplay for actors of sheet 0 (people); positions in map px. */
    static class Scene extends Out {
        /** Actor in a slot: palette 0 is the player's stand-in, 1..8 enemies. */
        Scene actor(int slot, int palette, int x, int y, boolean left) {
            b(21).b(slot).b(0).b(palette).s(x).s(y).b(left ? 1 : 0);
            return this;
        }

        /** Plays sequence a over and over (animMode 0). */
        Scene seq(int slot, int a) {
            b(25).b(slot).b(255).b(255).b(26).b(slot).b(a);
            return this;
        }

        /** Plays sequence a once, holds its last frame and waits for it. */
        Scene once(int slot, int a) {
            b(26).b(slot).b(a).b(25).b(slot).b(a).b(255).b(41).b(slot);
            return this;
        }

        Scene face(int slot, boolean left) {
            b(left ? 23 : 24).b(slot).i(1);
            return this;
        }

        Scene hide(int slot) {
            b(23).b(slot).i(0x20000000);
            return this;
        }

        /** Drops 32 px, stopped by the end of its sequence (flag 0x8000000), then goes. */
        Scene fall(int slot) {
            b(23).b(slot).i(0x8000000);
            return seq(slot, 9).wait(5).hide(slot);
        }

        Scene place(int slot, int x, int y) {
            b(30).b(slot).s(x).s(y);
            return this;
        }

        Scene stop(int slot) {
            b(29).b(slot);
            return this;
        }

        Scene remove(int slot) {
            b(22).b(slot);
            return this;
        }

        /** The view's top left moves to x, y in that many ticks. */
        Scene cam(int x, int y, int steps) {
            b(11).s(x).s(y).b(steps);
            return this;
        }

        /** Bank-3 text under the scene, a pointer at screen x (255: none) and a timeout (0: none). */
        Scene hint(int pointer, int time, int text) {
            b(43).b(1).b(pointer).b(43).b(2).b(time).b(43).b(3).b(text);
            return this;
        }

        Scene wait(int ticks) {
            b(42).b(ticks);
            return this;
        }

        /** Command 255 finishes the level. */
        Scene end() {
            b(43).b(255).b(0);
            return this;
        }
    }

    /**
     * Cutscene blocks (cues 0..2) of map i. Cue 0 opens levels 0, 2 and 8 (the stand-in, slot 0,
     * ends where the player takes over) and ends levels 1, 3 and 9 (command 255), as cue 2 does level
     * 4; level 9's cue 1 is a hint after a second retry. The sequences of sheet 0 move an actor a
     * tick: 1 run 4 px, 2 jump 4 and 8 up, 3 fall 4 and 8 down, 5 roll 6, 9 drop 8 down, 10 step back
     * 4, so once() moves 4 times that.
     */
    static Out scenes(int i) {
        int firstHint = ownTextCount[i];
        Scene[] cues = {new Scene(), new Scene(), new Scene()};
        if (i == 0) {
            // The docks: the view runs to the way out on the far wall and back; at the start the
            // stand-in hops and stays for the player.
            cues[0].actor(0, 0, 40, 192, false).cam(0, 32, 0).cam(464, 32, 12).wait(12).hint(600 - 464, 24, firstHint)
                    .wait(22).cam(0, 32, 10).wait(10).once(0, 2).once(0, 3).seq(0, 0).wait(4);
        } else if (i == 1) {
            // At the gate: a guard leaps down from the tower behind, is struck down, and the stand-in
            // walks out; the level ends.
            cues[0].actor(0, 0, 672, 192, false).cam(528, 32, 6).actor(1, 2, 592, 144, false).wait(6)
                    .hint(592 - 528, 30, firstHint).face(0, true).once(1, 2).seq(1, 3).wait(10)
                    .seq(1, 47).seq(0, 47).wait(4).once(1, 6).once(0, 6).once(0, 6).once(1, 10).once(1, 10)
                    .fall(1).face(0, false).seq(0, 1).wait(2).hide(0).wait(4).end();
        } else if (i == 2) {
            // The armoury: the stand-in runs to the low ledge (marker 112,160) and grabs it; the player
            // takes over hanging (sequence 63) while a guard paces on the block above.
            cues[0].actor(0, 0, 40, 192, false).cam(0, 32, 0).actor(1, 2, 200, 160, true)
                    .seq(0, 1).seq(1, 1).wait(8).seq(1, 47).wait(8)
                    .place(0, 106, 192).once(0, 65).once(0, 63).hint(112, 0, firstHint)
                    .face(1, false).seq(1, 1).wait(8).seq(1, 0).wait(6);
        } else if (i == 3) {
            // The top of the tower: a watchman climbs up behind, is struck and falls off the edge.
            cues[0].actor(0, 0, 432, 160, false).cam(304, 64, 6).actor(1, 4, 362, 192, false).seq(1, 63)
                    .wait(6).hint(368 - 304, 30, firstHint).face(0, true).once(1, 7).seq(1, 1).wait(8)
                    .seq(1, 47).seq(0, 47).wait(4).once(0, 6).once(1, 6).once(0, 6).once(1, 10).once(1, 10)
                    .face(1, true).once(1, 3).once(1, 3).hide(1).face(0, false).seq(0, 0).wait(8).end();
        } else if (i == 4) {
            // The fountain (800,110): the stand-in kneels at it; a guard drops down and is struck down.
            cues[2].actor(0, 0, 848, 144, false).cam(720, 32, 6).wait(4).face(0, true).seq(0, 1).wait(10)
                    .seq(0, 4).hint(800 - 720, 30, firstHint).wait(8).actor(1, 5, 840, 80, true).seq(1, 9).wait(8)
                    .seq(1, 47).seq(0, 47).face(0, false).wait(4).once(1, 6).once(0, 6).once(0, 6)
                    .once(1, 10).fall(1).seq(0, 0).wait(4).end();
        } else if (i == 8) {
            // The clock hall: the view runs to the high ledge (208,128) and back; the stand-in steps up
            // and takes its stance.
            cues[0].actor(0, 0, 40, 192, false).cam(0, 32, 0).cam(160, 32, 12).wait(12).hint(208 - 160, 30, firstHint)
                    .wait(20).cam(0, 32, 10).wait(10).seq(0, 1).wait(6).seq(0, 47).wait(6).seq(0, 0);
        } else if (i == 9) {
            // The last gate: the gatekeeper drops down, strikes, the stand-in leaps in and strikes it
            // down, then walks through the gate; the level ends.
            cues[0].actor(0, 0, 648, 192, false).cam(528, 32, 6).wait(4).actor(1, 8, 680, 48, true)
                    .seq(1, 9).wait(18).seq(1, 47).seq(0, 47).once(1, 6).once(0, 10).once(0, 2).once(0, 3)
                    .once(0, 6).once(0, 6).fall(1).hint(162, 0, firstHint).seq(0, 1).wait(3).hide(0).wait(6).end();
            // Cue 1, the hint: the view runs to the pit, where a stand-in (slot 1) runs and leaps it;
            // slot 0 goes at the end, so the player stays where the retry put him.
            cues[1].actor(0, 0, 40, 192, false).cam(200, 32, 10).actor(1, 0, 224, 128, false).wait(10)
                    .hint(304 - 200, 0, firstHint + 1).seq(1, 1).wait(15).once(1, 2).seq(1, 3).wait(6)
                    .seq(1, 1).wait(4).seq(1, 0).wait(8).cam(0, 32, 10).wait(10).remove(0);
        }
        return cutscenes(cues[0].toByteArray(), cues[1].toByteArray(), cues[2].toByteArray());
    }

    /** Bank-3 texts of map i's cutscene hints, after its own texts. */
    static String[] hints(int i) {
        return i == 0 ? new String[] {"The way out is at the\ntop of the far wall."}
                : i == 1 ? new String[] {"Behind you! A guard\nleaps from the tower."}
                : i == 2 ? new String[] {"Hanging: press 2 to\nclimb up, 8 to let go."}
                : i == 3 ? new String[] {"The watchman guards\nthe top of the tower."}
                : i == 4 ? new String[] {"The fountain runs\nclear again."}
                : i == 8 ? new String[] {"Tap 2 twice at the wall\nto reach the high ledge."}
                : i == 9 ? new String[] {"The last gate is open!", "Run and press 2 before\nthe edge to leap the pit."}
                : new String[0];
    }

    // Levels 0..9. Records: start (0, feet, par0 1 faces left); zones (4 command, 11 checkpoint,
    // 12 tip) are boxes centred on x, y with par0 x par1 px; ledge markers (10) sit at the top
    // corner of the ledge tile. Every level has one tip text per tip zone after text 0.

    /**
     * Level 0, the docks: a switch, a step ending in a loose floor, spikes at a pit, a blade, a gate, a
     * ledge up to a guard, an action spot and a second gate before the exit.
     */
    static void level0() {
        Out s = new Out();
        rec(s, 0, 40, 192, 0);
        rec(s, 4, 40, 176, 32, 32, 251, 0); // opening scene
        rec(s, 12, 64, 176, 32, 32, 1);
        rec(s, 12, 128, 176, 48, 32, 2);
        rec(s, 12, 304, 176, 32, 32, 3);
        rec(s, 12, 432, 176, 48, 32, 4);
        rec(s, 11, 392, 176, 16, 32, 0);
        rec(s, 10, 464, 144);
        rec(s, 4, 600, 128, 24, 32, 255, 0);
        rec(s, 15, 208, 176);
        rec(s, 8, 248, 184); // loose floor: the end of the step
        rec(s, 5, 328, 192, 0, 0, 20); // spikes before the pit
        rec(s, 6, 384, 192, 16, 8, 101, 1); // floor switch: opens gate 101
        rec(s, 7, 408, 192, 26, 0, 15);
        rec(s, 9, 440, 192, 101, 0);
        rec(s, 13, 504, 128, 16, 32, 102, 1, 8); // action spot, fire: opens gate 102
        rec(s, 1, 544, 144, 1, 3, 10, 20);
        rec(s, 14, 560, 144);
        rec(s, 9, 584, 144, 102, 0);
        String e = "W......................................W", b = "W............................##########W";
        map(0, s, scenes(0), new String[] {"Press 5 to attack.", "Hold 6 to run.",
                "Run and press 2\nto jump onto a step.", "Spikes! Run and press 2\nto jump over them.",
                "Jump at a ledge to grab it.\n2 climbs up, 8 lets go."},
                e, e, e, e, e, e, e, e, e, b, b,
                "W.........#####..............##########W",
                "#####################^^#################",
                "########################################");
    }

    /** Level 1, the walls in the rain: a spike pit, a step, a ledge up a tower, a jump between towers. */
    static void level1() {
        Out s = new Out();
        rec(s, 0, 40, 192, 0);
        rec(s, 12, 88, 176, 48, 32, 1);
        rec(s, 12, 376, 176, 32, 32, 2);
        rec(s, 12, 464, 128, 48, 32, 3);
        rec(s, 11, 360, 176, 16, 32, 0);
        rec(s, 10, 400, 144);
        rec(s, 4, 672, 176, 16, 32, 251, 0); // closing scene, ends the level
        rec(s, 1, 456, 144, 1, 3, 10, 20);
        rec(s, 8, 520, 152); // loose floors over the gap between the towers
        rec(s, 8, 536, 152);
        rec(s, 15, 592, 144);
        String e = "W..........................................W", t = "W........................#######..#####....W";
        map(1, s, scenes(1), new String[] {"Press 5 to attack.", "Spikes! Run and press 2\nto jump over them.",
                "Jump at the tower to grab\nit, then press 2 to climb.", "Run and jump across\nto the next tower."},
                e, e, e, e, e, e, e, e, e, t, t,
                "W...............#####....#######..#####....W",
                "########^^^#####################^^##########",
                "############################################");
    }

    /** Level 2, the armoury: a low ledge, two drops, a wide spike pit, a long hall and a step. */
    static void level2() {
        Out s = new Out();
        rec(s, 0, 40, 192, 0);
        rec(s, 4, 40, 176, 32, 32, 251, 0); // opening scene
        rec(s, 12, 88, 176, 32, 32, 1);
        rec(s, 12, 184, 144, 32, 32, 2);
        rec(s, 12, 304, 176, 32, 32, 3);
        rec(s, 12, 464, 176, 32, 32, 4);
        rec(s, 11, 408, 176, 16, 32, 0);
        rec(s, 10, 112, 160);
        rec(s, 4, 600, 160, 24, 32, 255, 0);
        rec(s, 15, 160, 160);
        rec(s, 14, 200, 160);
        rec(s, 1, 448, 192, 2, 3, 10, 20);
        rec(s, 1, 488, 192, 2, 3, 10, 20);
        String e = "W......................................W";
        map(2, s, scenes(2), new String[] {"Press 5 to attack.", "Jump at the ledge,\nthen press 2 to climb.",
                "Walk off an edge\nto drop down.", "Spikes! Run and press 2\nto jump over them.",
                "Run and press 2\nto jump onto the step."},
                "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", e, e, e, e, e, e, e, e, e,
                "W......#######.........................W",
                "W......##########...............#######W",
                "#####################^^^################",
                "########################################");
    }

    /** Level 3, the watchtower: a spike pit, then four ledges up to the top. */
    static void level3() {
        Out s = new Out();
        rec(s, 0, 40, 352, 0);
        rec(s, 12, 72, 336, 16, 32, 1);
        rec(s, 12, 152, 336, 32, 32, 2);
        rec(s, 12, 216, 288, 32, 32, 3);
        rec(s, 11, 264, 240, 16, 32, 0);
        rec(s, 10, 176, 304);
        rec(s, 10, 240, 256);
        rec(s, 10, 304, 208);
        rec(s, 10, 368, 160);
        rec(s, 4, 440, 144, 24, 32, 251, 0); // closing scene, ends the level
        rec(s, 15, 272, 256);
        rec(s, 1, 410, 160, 4, 3, 15, 18);
        String e = "W............................W", t4 = "W......................######W",
                t3 = "W..................##########W", t2 = "W..............##############W",
                t1 = "W..........##################W";
        map(3, s, scenes(3), new String[] {"Press 5 to attack.", "Spikes! Run and press 2\nto jump over them.",
                "Jump at the wall's top to\ngrab it, press 2 to climb.", "Climb to the top\nof the tower."},
                e, e, e, e, e, e, e, e, e, e, t4, t4, t4, t3, t3, t3, t2, t2, t2, t1, t1, t1,
                "######^^######################",
                "##############################");
    }

    /** Level 4, the fountain hall: a step, two spike pits and a ledge up to the fountain (800, 110). */
    static void level4() {
        Out s = new Out();
        rec(s, 0, 40, 192, 0);
        rec(s, 12, 88, 176, 32, 32, 1);
        rec(s, 12, 280, 176, 32, 32, 2);
        rec(s, 12, 680, 176, 32, 32, 3);
        rec(s, 11, 408, 176, 16, 32, 0);
        rec(s, 10, 704, 144);
        rec(s, 4, 856, 128, 24, 32, 251, 2); // closing scene (cue 2), ends the level
        rec(s, 15, 192, 176);
        rec(s, 1, 464, 192, 3, 3, 10, 20);
        rec(s, 1, 512, 192, 3, 6, 10, 20);
        rec(s, 8, 584, 200); // loose floors over pit 2, whose spikes lie a tile deeper
        rec(s, 8, 600, 200);
        rec(s, 7, 664, 192, 26, 0, 15);
        rec(s, 1, 760, 144, 5, 6, 15, 18);
        rec(s, 16, 800, 144, -1, 2); // the fountain's basin
        String e = "W......................................................W",
                d = "W...........................................###########W";
        map(4, s, scenes(4), new String[] {"Press 5 to attack.", "Run and press 2\nto jump onto the step.",
                "Two spike pits ahead.\nRun and jump over both.", "Climb up to\nthe fountain."},
                "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", e, e, e, e, e, e, e, e, d, d,
                "W........######.............................###########W",
                "####################^^^#############..##################",
                "####################################^^##################");
    }

    /**
     * Level 5, the library: up a shelf, across a spike pit, up a higher shelf, down again to an action
     * spot that opens the gate to the exit, past spikes.
     */
    static void level5() {
        Out s = new Out();
        rec(s, 0, 40, 192, 0);
        rec(s, 12, 80, 176, 16, 32, 1);
        rec(s, 12, 160, 128, 32, 32, 2);
        rec(s, 12, 424, 80, 32, 32, 3);
        rec(s, 11, 296, 128, 16, 32, 0);
        rec(s, 10, 96, 144);
        rec(s, 10, 368, 96);
        rec(s, 4, 600, 176, 24, 32, 255, 0);
        rec(s, 15, 150, 144);
        rec(s, 1, 320, 144, 2, 3, 10, 20);
        rec(s, 1, 416, 96, 6, 3, 15, 18);
        rec(s, 13, 536, 176, 16, 32, 103, 1, 8); // action spot, fire: opens gate 103
        rec(s, 5, 568, 192, 0, 0, 20);
        rec(s, 9, 592, 192, 103, 0);
        String e = "W......................................W", h = "W......................######..........W",
                b = "W.....#######...###############........W";
        map(5, s, scenes(5), new String[] {"Press 5 to attack.",
                "Jump at the shelf to grab\nit, then press 2 to climb.", "Run and jump from\nshelf to shelf.",
                "Walk off an edge\nto drop down."},
                "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", e, e, e, e, e, h, h, h, b, b, b,
                "#############^^^########################",
                "########################################");
    }

    /** Level 6, the vaults: three drops down, a spike pit, and two ledges up and out. */
    static void level6() {
        Out s = new Out();
        rec(s, 0, 40, 128, 0);
        rec(s, 12, 104, 112, 32, 32, 1);
        rec(s, 12, 352, 256, 16, 32, 2);
        rec(s, 12, 472, 256, 32, 32, 3);
        rec(s, 11, 328, 256, 16, 32, 0);
        rec(s, 10, 496, 224);
        rec(s, 10, 560, 176);
        rec(s, 4, 600, 160, 24, 32, 255, 0);
        rec(s, 15, 176, 176);
        rec(s, 14, 296, 272);
        rec(s, 1, 432, 272, 7, 6, 15, 18);
        rec(s, 5, 464, 272, 0, 0, 20);
        String c = "W................WWWWWWWWWWWWWW........W", u = "W########........WWWWWWWWWWWWWW........W",
                m = "W############......................####W", l = "W################..............########W",
                f = "########################################";
        map(6, s, scenes(6), new String[] {"Press 5 to attack.", "Walk off an edge\nto drop down.",
                "Spikes! Run and press 2\nto jump over them.", "Climb out of the vault:\njump, grab, press 2."},
                "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", c, c, c, c, c, c, c, u, u, u, m, m, m, l, l, l,
                "W######################^^##############W", f, f);
    }

    /** Level 7, the deep well: drops from ledge to ledge down to a spike pit and the fountain (36, 1154). */
    static void level7() {
        Out s = new Out();
        rec(s, 0, 208, 80, 1);
        rec(s, 12, 176, 64, 32, 32, 1);
        rec(s, 12, 168, 1168, 32, 32, 2);
        rec(s, 11, 72, 592, 64, 32, 0);
        rec(s, 4, 24, 1168, 16, 32, 255, 0);
        rec(s, 1, 24, 320, 1, 3, 10, 20);
        rec(s, 15, 100, 416);
        rec(s, 1, 224, 656, 3, 6, 10, 20);
        rec(s, 1, 224, 1184, 8, 6, 15, 18);
        String[] rows = new String[76];
        for (int y = 0; y < 76; y++) {
            rows[y] = y == 0 ? "WWWWWWWWWWWWWWWW" : y < 74 ? "W..............W" : "################";
        }
        // Ledges 3 rows apart, by turns on the right and the left; the last drop is 6 rows.
        for (int j = 1; j < 23; j++) {
            rows[71 - 3 * j] = j % 2 == 0 ? "W.......#######W" : "W#######.......W";
        }
        rows[74] = "#####^^#########";
        map(7, s, scenes(7), new String[] {"Press 5 to attack.", "Walk off an edge\nto drop down.",
                "Jump over the spikes\nto reach the fountain."}, rows);
    }

    /** Level 8, the clock hall: a spike pit, a high ledge (a double tap of 2), a jump between blocks, drops. */
    static void level8() {
        Out s = new Out();
        rec(s, 0, 40, 192, 0);
        rec(s, 4, 40, 176, 32, 32, 251, 0); // opening scene
        rec(s, 12, 184, 176, 32, 32, 1);
        rec(s, 12, 312, 112, 32, 32, 2);
        rec(s, 11, 408, 112, 16, 32, 0);
        rec(s, 10, 208, 128);
        rec(s, 4, 600, 176, 24, 32, 255, 0);
        rec(s, 15, 160, 192);
        rec(s, 7, 184, 192, 26, 13, 15);
        rec(s, 1, 288, 128, 3, 6, 10, 20);
        rec(s, 1, 440, 128, 4, 6, 15, 18);
        rec(s, 1, 576, 192, 7, 6, 15, 18);
        String e = "W......................................W", b = "W............########...#####..........W",
                c = "W............########...#########......W";
        map(8, s, scenes(8), new String[] {"Press 5 to attack.",
                "A high ledge: tap 2 twice\nto jump higher and grab it.", "Run and jump across\nto the next block."},
                "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", e, e, e, e, e, e, e, b, b, c, c,
                "######^^#############^^^################",
                "########################################");
    }

    /**
     * Level 9, the last gate: a step, a ledge, a jump over a pit and a long hall of guards to a switch and
     * the gate before the exit.
     */
    static void level9() {
        Out s = new Out();
        rec(s, 0, 40, 192, 0);
        rec(s, 12, 72, 176, 32, 32, 1);
        rec(s, 12, 168, 160, 32, 32, 2);
        rec(s, 12, 264, 112, 32, 32, 3);
        rec(s, 11, 392, 176, 16, 32, 0);
        rec(s, 10, 192, 128);
        rec(s, 4, 664, 176, 24, 32, 251, 0); // closing scene, ends the level
        rec(s, 15, 232, 128);
        rec(s, 14, 416, 192);
        rec(s, 1, 480, 192, 6, 3, 10, 20);
        rec(s, 1, 528, 192, 7, 3, 10, 20);
        rec(s, 1, 576, 192, 8, 3, 10, 20);
        rec(s, 6, 592, 192, 16, 8, 104, 1); // floor switch: opens gate 104
        rec(s, 9, 624, 192, 104, 0);
        String e = "W..........................................W";
        map(9, s, scenes(9), new String[] {"Press 5 to attack.", "Run and press 2\nto jump onto the step.",
                "Jump at the wall's top to\ngrab it, press 2 to climb.", "Run and jump\nover the pit."},
                "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", e, e, e, e, e, e, e,
                "W...........######.........................W",
                "W...........######..###....................W",
                "W...........######..###....................W",
                "W......###########..###....................W",
                "##################^^########################",
                "############################################");
    }

    /**
     * Map 10, time attack: an arena two screens wide with a platform (top y 144) on each side, reached
     * by the ledge markers at its corners. Stage 0 (shared) holds the player start and the markers;
     * then a kind-17 record (par0 = stage) opens each of stages 1..15, whose enemies and sand are to
     * be cleared (a few flasks help the health that carries over).
     */
    static void map10() {
        String wall = "W......................W", floor = "########################";
        Out s = new Out();
        rec(s, 0, 184, 192, 0); // player start at the feet, facing right
        rec(s, 10, 48, 144);
        rec(s, 10, 128, 144);
        rec(s, 10, 256, 144);
        rec(s, 10, 336, 144);
        rec(s, 17, 0, 0, 1);
        rec(s, 1, 296, 192, 1, 2, 5, 24);
        rec(s, 15, 72, 192);
        rec(s, 17, 0, 0, 2);
        rec(s, 1, 64, 192, 2, 2, 5, 22);
        rec(s, 1, 312, 192, 2, 2, 5, 22);
        rec(s, 17, 0, 0, 3); // sand on both platforms
        rec(s, 15, 80, 144);
        rec(s, 15, 296, 144);
        rec(s, 1, 248, 192, 3, 3, 8, 22);
        rec(s, 17, 0, 0, 4); // a guard on each platform
        rec(s, 1, 88, 144, 4, 3, 8, 20);
        rec(s, 1, 296, 144, 4, 3, 8, 20);
        rec(s, 17, 0, 0, 5);
        rec(s, 1, 40, 192, 5, 2, 8, 20);
        rec(s, 1, 120, 192, 5, 2, 8, 20);
        rec(s, 1, 328, 192, 5, 2, 8, 20);
        rec(s, 14, 296, 144);
        rec(s, 17, 0, 0, 6);
        rec(s, 15, 64, 144);
        rec(s, 15, 320, 144);
        rec(s, 15, 40, 192);
        rec(s, 1, 312, 192, 6, 4, 10, 20);
        rec(s, 17, 0, 0, 7);
        rec(s, 1, 72, 144, 7, 3, 10, 18);
        rec(s, 1, 312, 144, 7, 3, 10, 18);
        rec(s, 1, 344, 192, 7, 3, 10, 18);
        rec(s, 17, 0, 0, 8); // one strong guard
        rec(s, 1, 280, 192, 8, 6, 12, 18);
        rec(s, 15, 88, 144);
        rec(s, 15, 296, 144);
        rec(s, 17, 0, 0, 9);
        rec(s, 1, 48, 192, 1, 3, 10, 18);
        rec(s, 1, 320, 192, 2, 3, 10, 18);
        rec(s, 1, 120, 144, 3, 4, 10, 18);
        rec(s, 1, 280, 144, 4, 4, 10, 18);
        rec(s, 17, 0, 0, 10);
        rec(s, 14, 64, 144);
        rec(s, 1, 40, 192, 6, 5, 12, 16);
        rec(s, 1, 320, 192, 5, 5, 12, 16);
        rec(s, 15, 312, 144);
        rec(s, 17, 0, 0, 11);
        rec(s, 1, 96, 144, 7, 4, 12, 16);
        rec(s, 1, 296, 144, 7, 4, 12, 16);
        rec(s, 1, 336, 192, 8, 4, 12, 16);
        rec(s, 15, 40, 192);
        rec(s, 17, 0, 0, 12); // sand all over the platforms
        rec(s, 15, 56, 144);
        rec(s, 15, 112, 144);
        rec(s, 15, 272, 144);
        rec(s, 15, 328, 144);
        rec(s, 1, 64, 192, 1, 6, 12, 16);
        rec(s, 1, 304, 192, 2, 6, 12, 16);
        rec(s, 17, 0, 0, 13);
        rec(s, 1, 40, 192, 3, 4, 12, 16);
        rec(s, 1, 120, 192, 4, 4, 12, 16);
        rec(s, 1, 248, 192, 5, 4, 12, 16);
        rec(s, 1, 336, 192, 6, 4, 12, 16);
        rec(s, 14, 296, 144);
        rec(s, 17, 0, 0, 14);
        rec(s, 1, 88, 144, 7, 6, 14, 16);
        rec(s, 1, 296, 144, 8, 6, 14, 16);
        rec(s, 15, 40, 192);
        rec(s, 15, 336, 192);
        rec(s, 17, 0, 0, 15); // the last stage: the hardest-hitting guards, on the floor and both platforms
        rec(s, 1, 56, 192, 7, 3, 15, 14);
        rec(s, 1, 312, 192, 8, 4, 15, 14);
        rec(s, 1, 96, 144, 6, 3, 15, 14);
        rec(s, 1, 280, 144, 5, 3, 15, 14);
        rec(s, 15, 120, 144);
        rec(s, 15, 264, 144);
        map(10, s, scenes(10), new String[] {"Press 5 to attack."},
                "WWWWWWWWWWWWWWWWWWWWWWWW", wall, wall, wall, wall, wall, wall, wall, wall,
                "W..#####........#####..W", wall, wall, floor, floor);
    }

    static void writeMaps() throws IOException {
        level0();
        level1();
        level2();
        level3();
        level4();
        level5();
        level6();
        level7();
        level8();
        level9();
        map10();
        // Again, now that map() has counted each level's own bank-3 texts, which its hint ids follow.
        for (int i = 0; i < 10; i++) {
            l0b[12 + i] = scenes(i).toByteArray();
        }
        // Map 11, the menu background and the 16 gallery scenes (pages 0..6 story, 7..15 bonus): the
        // player stand-in (slot 0) and enemies on the floor (feet at y 176) between the pillars; the
        // viewer plays each page over and over. Page 12 draws sparks after 30 commands (stop(2)).
        Scene[] pages = new Scene[16];
        for (int k = 0; k < 16; k++) {
            pages[k] = new Scene();
        }
        pages[0].actor(0, 0, 24, 176, false).actor(1, 1, 152, 176, true).seq(0, 1).wait(14).seq(0, 0)
                .face(0, true).wait(3).face(0, false).wait(3).seq(1, 1).wait(10).seq(1, 47).seq(0, 47).wait(3)
                .once(0, 6).once(1, 10).once(0, 6).once(1, 10).fall(1).seq(0, 0).wait(6);
        pages[1].actor(0, 0, 24, 176, false).seq(0, 1).wait(6).once(0, 2).once(0, 3).seq(0, 47)
                .actor(1, 2, 120, 80, true).seq(1, 9).wait(12).seq(1, 47).wait(3).once(1, 6).once(0, 5).once(0, 5)
                .face(0, true).face(1, false).once(0, 6).once(0, 6).fall(1).wait(4);
        pages[2].actor(0, 0, 96, 176, false).seq(0, 47).actor(1, 3, 24, 176, false).actor(2, 4, 168, 176, true)
                .seq(1, 1).seq(2, 1).wait(10).seq(1, 47).seq(2, 47).wait(3).once(0, 6).once(2, 10).fall(2)
                .face(0, true).once(0, 6).once(1, 10).fall(1).face(0, false).seq(0, 0).wait(6);
        pages[3].actor(0, 0, 24, 176, false).seq(0, 1).wait(14).seq(0, 4).wait(10).seq(0, 0)
                .actor(1, 5, 152, 176, true).seq(1, 1).wait(8).seq(1, 47).seq(0, 47).wait(3)
                .once(1, 6).once(0, 6).once(1, 10).once(0, 6).fall(1).wait(4);
        pages[4].actor(0, 0, 40, 176, false).seq(0, 4).actor(1, 6, 152, 176, true).seq(1, 1).wait(12).seq(1, 0)
                .wait(4).face(1, false).seq(1, 1).wait(6).seq(1, 0).seq(0, 1).wait(14).seq(0, 47).once(0, 6)
                .fall(1).seq(0, 0).wait(6);
        pages[5].actor(0, 0, 88, 80, false).seq(0, 9).wait(12).seq(0, 47).actor(1, 7, 152, 176, true).seq(1, 1)
                .wait(10).seq(1, 47).wait(2).once(1, 6).once(0, 6).once(0, 6).once(1, 10).fall(1).wait(4);
        pages[6].actor(0, 0, 40, 176, false).actor(1, 8, 136, 176, true).seq(0, 1).seq(1, 1).wait(6).seq(0, 47)
                .seq(1, 47).wait(3).once(1, 6).once(0, 10).once(0, 2).once(0, 3).once(0, 6).once(1, 10)
                .once(0, 6).once(1, 10).fall(1).seq(0, 1).wait(8).seq(0, 0).wait(4);
        pages[7].actor(0, 0, 64, 176, false).actor(1, 1, 96, 176, true).seq(0, 47).wait(4).once(0, 6).once(0, 6)
                .once(0, 6).once(1, 10).once(1, 1).seq(1, 0).wait(6);
        pages[8].actor(0, 0, 24, 176, false).seq(0, 1).wait(6).once(0, 2).once(0, 3).seq(0, 1).wait(4).seq(0, 47)
                .actor(1, 2, 152, 176, true).seq(1, 1).wait(6).seq(1, 47).once(0, 6).once(1, 10).fall(1).wait(4);
        pages[9].actor(0, 0, 120, 176, false).actor(1, 3, 40, 176, false).wait(4).once(0, 2).once(0, 2)
                .place(0, 154, 112).once(0, 65).once(0, 63).wait(6).once(0, 7).seq(0, 0).seq(1, 1).wait(12)
                .seq(1, 0).wait(6);
        pages[10].actor(0, 0, 40, 176, false).actor(1, 4, 120, 176, true).seq(1, 47).seq(0, 1).wait(6)
                .once(0, 5).once(0, 5).once(0, 5).face(0, true).once(0, 6).fall(1).seq(0, 0).wait(6);
        pages[11].actor(0, 0, 64, 176, false).wait(4).actor(1, 5, 96, 80, true).seq(1, 9).wait(12).once(0, 10)
                .seq(0, 47).seq(1, 1).wait(3).seq(1, 47).once(1, 6).once(0, 6).once(0, 6).once(1, 10).fall(1)
                .wait(4);
        // At the fountain, the stand-in (at 98, where the sparks are drawn) stops time: commands 30 and
        // 31 stop both guards, and the sparks show from then on.
        pages[12].actor(0, 0, 98, 176, false).seq(0, 4).actor(1, 6, 24, 176, false).actor(2, 7, 168, 176, true)
                .seq(1, 1).seq(2, 1).wait(8).seq(0, 0).face(0, true).wait(3).face(0, false).wait(3)
                .seq(1, 47).seq(2, 47).wait(2).seq(1, 1).seq(2, 1).wait(4).seq(0, 47).wait(2).stop(1).stop(2)
                .face(0, true).once(0, 6).face(0, false).once(0, 6).wait(6).fall(1).fall(2).wait(4);
        pages[13].actor(0, 0, 24, 176, false).actor(1, 7, 128, 176, true).seq(0, 4).wait(4).seq(0, 1).wait(6)
                .once(0, 5).once(0, 5).seq(0, 47).wait(2).once(1, 6).once(0, 10).once(0, 6).once(0, 6).fall(1)
                .wait(4);
        pages[14].actor(0, 0, 96, 80, false).seq(0, 9).wait(12).actor(1, 8, 40, 176, false)
                .actor(2, 1, 152, 176, true).seq(1, 1).seq(2, 1).wait(6).seq(1, 47).seq(2, 47).seq(0, 47)
                .once(0, 6).fall(2).face(0, true).once(0, 6).fall(1).wait(4);
        pages[15].actor(0, 0, 64, 176, false).seq(0, 47);
        for (int n = 1; n <= 3; n++) {
            pages[15].actor(n, 1 + n, 136, 176, true).seq(n, 1).wait(9).once(0, 6).fall(n);
        }
        pages[15].seq(0, 0).wait(4);
        byte[][] scenes = new byte[16][];
        for (int k = 0; k < 16; k++) {
            scenes[k] = pages[k].toByteArray();
        }
        Out script = new Out();
        rec(script, 0, 88, 176, 0);
        map(11, script, cutscenes(scenes), new String[] {""},
                "............",
                "............",
                "............",
                "............",
                "............",
                ".W........W.",
                ".W........W.",
                ".W........W.",
                ".W........W.",
                ".W........W.",
                ".W........W.",
                "############",
                "WWWWWWWWWWWW",
                "WWWWWWWWWWWW");
        container("l0a", List.of(l0a));
        container("l0b", List.of(l0b));
    }
}
