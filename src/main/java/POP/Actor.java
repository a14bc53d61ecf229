package POP;

import javax.microedition.lcdui.Graphics;

/**
 * An object of the level: the player, enemies, traps, zones, scenery, cutscene actors and the
 * camera. Positions and speeds are in 1/256 px.
 */
class Actor {

    static Actor prince;
    static Actor camera; // x/y are the negated view offset
    static short[] trigTable; // 256 * sin(a) for a = 0..180 degrees
    static int unlockMask = 1;
    static boolean powerActive;
    static boolean timeStopped;
    static int[] slots = new int[3]; // keys of the last attacks
    static int lastSlot = -1; // last filled slot, -1 = empty
    static Actor hangTarget;
    static Actor hangLedge;

    int x;
    int y;
    int speedX;
    int speedY;
    int flags;
    int state;
    int health;
    int type;
    int layer;
    int serial;
    int triggerId;
    int[] vars = new int[16];

    SpriteSheet sheet; // null draws nothing
    int palette;
    int screenX;
    int screenY;

    int anim; // sequence
    int frame;
    int nextAnim = -1; // sequence that follows at the end, -1 loops
    int targetAnim; // sequence the actor is on or heading for
    int targetFrame;
    int animMode; // 0 plays, -1 plays targetAnim up to targetFrame and holds
    private int time; // ticks shown of the current frame
    private boolean done; // the sequence has reached its end
    private boolean stopped;

    /**
     * The camera
     */
    Actor() {
    }

    /**
     * A script actor at map pixel x, y; all but the player register themselves
     */
    Actor(int type, int sheet, int x, int y, int[] par) {
        this.type = type;
        if (sheet >= 0) {
            this.sheet = PrinceGameCanvas.objectSprites[sheet];
        }
        this.x = x << 8;
        this.y = y << 8;
        // Scenery takes its layer (-1, 0 or 3) from param 0; the player draws over the rest.
        layer = type == 15 ? par[0] : type == 262145 ? 2 : 1;
        updateScreenPos();
        if (type != 262145) {
            PrinceGameCanvas.registerActor(this);
        }
    }

    /**
     * A cutscene actor at map pixel x, y; not registered
     */
    Actor(int sheet, int palette, int x, int y, int flags) {
        this.sheet = PrinceGameCanvas.objectSprites[sheet];
        this.palette = palette;
        this.x = x << 8;
        this.y = y << 8;
        this.flags = flags;
    }

    void update() {
        // While time is stopped only the player acts.
        if (timeStopped && this != prince) {
            return;
        }
    }

    void setAnim(int a) {
        anim = a;
        targetAnim = a;
        frame = 0;
        time = 0;
        done = false;
        stopped = false;
    }

    void stop() {
        stopped = true;
    }

    boolean isAnimDone() {
        return done || stopped || animMode == -1 && frame == targetFrame && (targetAnim < 0 || anim == targetAnim);
    }

    void updateAnim() {
        x += speedX;
        y += speedY;
        if (sheet == null || stopped) {
            return;
        }
        if (animMode == -1) {
            if (targetAnim >= 0 && anim != targetAnim) {
                setAnim(targetAnim);
            }
            if (frame == targetFrame) {
                return;
            }
        }
        if (++time < sheet.getFrameDuration(anim, frame)) {
            return;
        }
        time = 0;
        if (frame + 1 < sheet.getSequenceLength(anim)) {
            frame++;
            return;
        }
        done = true;
        // animMode -1 and flag 0x8000000 hold the last frame.
        if (animMode == -1 || (flags & 0x8000000) != 0) {
            return;
        }
        if (nextAnim >= 0) {
            setAnim(nextAnim);
        } else {
            frame = 0;
        }
    }

    void updateScreenPos() {
        screenX = camera.x + x >> 8;
        screenY = 14 + (camera.y + y >> 8);
    }

    /**
     * @return whether the actor is inside the view widened by that many tiles
     */
    boolean inRange(int tiles) {
        int m = tiles << 4;
        return screenX >= -m && screenX < 176 + m && screenY >= 14 - m && screenY < 206 + m;
    }

    void draw(Graphics g) {
        if (sheet == null || (flags & 0x20000000) != 0) {
            return;
        }
        // Cutscene actors get no updateScreenPos from the canvas, so the position is taken here.
        updateScreenPos();
        sheet.setPalette(palette);
        sheet.drawFrame(g, anim, frame, screenX, screenY, flags & 1, 0, 0);
    }

    /**
     * Put the player at x, y (1/256 px), standing with full health
     */
    void place(int x, int y, boolean facingLeft) {
        this.x = x;
        this.y = y;
        speedX = 0;
        speedY = 0;
        // 0xc0000000: updated and drawn even out of range.
        flags = facingLeft ? 0xc0000001 : 0xc0000000;
        health = 100;
        state = 1;
        animMode = 0;
        nextAnim = -1;
        setAnim(0);
    }

    void trigger(int param) {
        vars[1] = param;
    }

    /**
     * @return serial, x, y, state, flags, health, sequence, then the vars
     */
    int[] saveState() {
        int[] s = new int[7 + vars.length];
        s[0] = serial;
        s[1] = x;
        s[2] = y;
        s[3] = state;
        s[4] = flags;
        s[5] = health;
        s[6] = anim;
        System.arraycopy(vars, 0, s, 7, vars.length);
        return s;
    }

    void loadState(int[] s) {
        x = s[1];
        y = s[2];
        state = s[3];
        flags = s[4];
        health = s[5];
        setAnim(s[6]);
        System.arraycopy(s, 7, vars, 0, vars.length);
    }

    static int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        return deg > 180 ? -trigTable[deg - 180] : trigTable[deg];
    }

    static int cos(int deg) {
        return sin(deg + 90);
    }
}
