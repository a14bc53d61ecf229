package POP;

import javax.microedition.lcdui.Graphics;

/**
 * An object of the level: the player, enemies, traps, zones, scenery, cutscene actors and the
 * camera. Positions and speeds are in 1/256 px.
 */
class Actor {

    // Sequences of sheet 0 (people) the player plays; 0, 47, 63 and 65 are the canvas's.
    static final int SEQ_IDLE = 0;
    static final int SEQ_RUN = 1;
    static final int SEQ_JUMP = 2;
    static final int SEQ_FALL = 3;
    static final int SEQ_CROUCH = 4;
    static final int SEQ_ROLL = 5;
    static final int SEQ_ATTACK = 6; // strikes on its frame 1
    static final int SEQ_CLIMB = 7;
    static final int SEQ_DIE = 8;
    static final int SEQ_FIGHT = 47;
    static final int SEQ_HANG = 63;
    static final int SEQ_GRAB = 65;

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
    // Keys of an action spot by its icon (sheet 9 sequence): 0 right, 2 up, 4 left, 6 down, 8 fire
    private static final int[] SPOT_KEYS = {0x2040, 0, 0x404, 0, 0x1010, 0, 0x900, 0, 0x4020};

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
    int[] par; // script params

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
            this.par = new int[14];
            System.arraycopy(par, 0, this.par, 0, 14);
            if (type == 15) {
                setAnim(par[1]);
            }
            if (type == 19 || type == 524306) {
                // The flask's sequence; the action spot's key icon
                setAnim(type == 19 ? 9 : par[4]);
            }
            if (type == 458754) {
                palette = par[0];
                health = par[1];
            }
            if (type == 131079 || type == 10) {
                triggerId = par[0];
            }
            if (type == 5 || type == 524304 || type == 524305 || type == 10) {
                // Zones and gates act wherever the view is.
                flags = 0x40000000;
            }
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
        if (type == 262145) {
            updatePlayer();
        } else if (type == 5 || type == 524304 || type == 524305 || type == 6 || type == 524306) {
            updateZone();
        } else if (type == 458754) {
            updateEnemy();
        } else if (type == 131079 || type == 131080) {
            updateHazard();
        } else if (type == 10) {
            updateGate();
        } else if (type == 9) {
            updateLoose();
        } else if (type == 196621 || type == 19) {
            updatePickup();
        }
    }

    /**
     * Zones: params 0, 1 are the width and height (px) of a box centred on x, y; param 2 the
     * command (type 5, checkpoint: run on restart) or text (tip zone), param 3 the command's param.
     * vars[4] is 1 once used (inside, for the tip zone). The floor switch runs its command when
     * the player stands in it, the action spot when he presses the key of its icon (param 4).
     */
    private void updateZone() {
        boolean in = prince.x + 1536 > x - (par[0] << 7) && prince.x - 1536 < x + (par[0] << 7)
                && prince.y > y - (par[1] << 7) && prince.y - 8192 < y + (par[1] << 7);
        if (type == 524305) {
            if (in != (vars[4] != 0)) {
                vars[4] = in ? 1 : 0;
                if (in && PrinceGameCanvas.hintsOn) {
                    PrinceGameCanvas.setTip(par[2]);
                } else {
                    PrinceGameCanvas.clearTip();
                }
            }
        } else if (in && vars[4] == 0 && (type == 6 ? (prince.flags & 0x100000) != 0
                : type != 524306 || (PrinceGameCanvas.newlyPressed & SPOT_KEYS[par[4]]) != 0)) {
            vars[4] = 1;
            // The switch stays down; the used spot hides its key.
            if (type == 6) {
                setAnim(1);
                sound(12);
            } else if (type == 524306) {
                flags |= 0x20000000;
                sound(12);
            }
            if (type == 524304) {
                // The player restarts at the bottom centre of the zone, facing as now.
                PrinceGameCanvas.setCheckpoint(x >> 8, y + (par[1] << 7) >> 8, (prince.flags & 1) != 0, par[2]);
                return;
            }
            if (par[2] == 254) {
                // The view centred on the zone
                PrinceGameCanvas.camLockX = x - 22528;
                PrinceGameCanvas.camLockY = y - 24576;
            }
            if (par[2] == 251) {
                // The player stays put under the cutscene.
                prince.speedX = 0;
                prince.speedY = 0;
            }
            PrinceGameCanvas.applyCommand(par[2], par[3]);
        }
    }

    /**
     * An enemy (params 0 its palette, 1 its health in hits, 2 the damage of its strike, 3 the
     * frames between strikes): waits until the player is near on its floor, then faces him,
     * closes in to 20 px and strikes (state 6; vars[8] is 1 once it has struck, vars[9] counts
     * to the next strike, and a hit, vars[0], puts it back); dies in state 9.
     */
    private void updateEnemy() {
        speedX = 0;
        if (health <= 0) {
            if (state != 9) {
                state = 9;
                flags |= 0x8000000;
                nextAnim = -1;
                setAnim(SEQ_DIE);
            } else if (isAnimDone()) {
                PrinceGameCanvas.addScore(20);
                PrinceGameCanvas.unregisterActor(this);
            }
            return;
        }
        if ((flags & 0x800000) != 0) {
            return;
        }
        if (vars[0] != 0) {
            vars[9] = 0;
        }
        if (state == 6) {
            if (frame == 1 && vars[8] == 0) {
                vars[8] = 1;
                if (near(prince, 6144)) {
                    hurt(par[2]);
                }
            }
            if (isAnimDone()) {
                state = 0;
            }
            return;
        }
        if (prince.state == 9 || !near(prince, 24576)) {
            play(SEQ_IDLE);
            return;
        }
        int dir = prince.x < x ? -1 : 1;
        flags = dir < 0 ? flags | 1 : flags & ~1;
        // It walks on its floor only.
        if (Math.abs(prince.x - x) > 5120 && !wall(x + dir * 2560) && solid(x + dir * 2560, y)) {
            speedX = dir * 768;
            play(SEQ_RUN);
        } else {
            play(SEQ_FIGHT);
            if (near(prince, 6144) && ++vars[9] >= par[3]) {
                vars[8] = 0;
                vars[9] = 0;
                state = 6;
                nextAnim = -1;
                setAnim(SEQ_ATTACK);
            }
        }
    }

    /**
     * Spikes (param 0 the trigger id; trigger 1 retracts them, 0 raises them) and the blade
     * (param 0 its cycle in frames, param 1 its delay in it) hurt the player by param 2 while out.
     */
    private void updateHazard() {
        if (type == 131079) {
            int restAnim = vars[1] != 0 ? 0 : 1;
            if (anim != restAnim && anim != 2) {
                nextAnim = restAnim;
                setAnim(2);
            }
        } else if ((PrinceGameCanvas.ticks + par[1]) % par[0] == 0) {
            nextAnim = 0;
            setAnim(2);
        }
        // The swing's frames 1 and 2 are out.
        if ((type == 131079 ? anim == 1 : anim == 2 && (frame == 1 || frame == 2)) && touches()) {
            hurt(par[2]);
        }
    }

    /**
     * The gate (param 0 the trigger id, param 1 the frames it stays open, 0 for ever): vars[2] its
     * motion (negative opens), vars[3] the frames until it closes, vars[4] how far it is up.
     */
    private void updateGate() {
        if (vars[3] > 0 && --vars[3] == 0) {
            vars[2] = 512;
        }
        if (vars[2] != 0 && (vars[2] < 0 ? vars[4] < 12288 : vars[4] > 0)) {
            y += vars[2];
            vars[4] -= vars[2];
            return;
        }
        if (vars[2] < 0) {
            vars[3] = par[1];
        }
        vars[2] = 0;
        if (PrinceGameCanvas.focusActor == this) {
            PrinceGameCanvas.focusActor = null;
        }
    }

    /**
     * The loose floor (its top 8 px above its anchor) is solid in states 0 and 1; stood on, it
     * shakes for 10 frames (state 1, vars[9] counts), then falls (state 2) until it lands.
     */
    private void updateLoose() {
        if (state == 0 && (prince.flags & 0x100000) != 0 && prince.y == y - 2048 && Math.abs(prince.x - x) < 3328) {
            state = 1;
            setAnim(1);
            sound(7);
        } else if (state == 1 && ++vars[9] == 10) {
            // It falls out of view as well.
            state = 2;
            flags |= 0x40000000;
        } else if (state == 2) {
            speedY = speedY < 3328 ? speedY + 512 : 3840;
            int t = PrinceGameCanvas.tileAt(x >> 12, y + speedY >> 12);
            if (t < 0 || (t & 1) != 0) {
                PrinceGameCanvas.startShake(6);
                sound(13);
                PrinceGameCanvas.unregisterActor(this);
            }
        }
    }

    /**
     * Sand (+25) and the health flask (+50) go on touch.
     */
    private void updatePickup() {
        if (touches()) {
            if (type == 196621) {
                prince.vars[5] = Math.min(prince.vars[5] + 25, 100);
            } else {
                prince.health = Math.min(prince.health + 50, 100);
            }
            PrinceGameCanvas.showNotice(type == 196621 ? 43 : 65, 30);
            sound(type == 196621 ? 14 : 15);
            PrinceGameCanvas.unregisterActor(this);
        }
    }

    /**
     * The player: a 12 x 32 px box over its feet. States 1 on the ground, 2 in the air, 3 roll,
     * 4 attack, 9 dead, 27 hanging, 28 climbing up; vars[8] is 1 once the attack has struck,
     * vars[9] counts the frames left for the next attack of a combo, vars[10] those of the sand
     * power, vars[13] those until it can be hurt again.
     */
    private void updatePlayer() {
        int held = PrinceGameCanvas.prev;
        int pressed = PrinceGameCanvas.newlyPressed;
        int taps = PrinceGameCanvas.keyTapCount;
        int dir = (flags & 1) != 0 ? -1 : 1;
        if (vars[9] > 0 && --vars[9] == 0) {
            lastSlot = -1;
        }
        if (vars[10] > 0 && --vars[10] == 0) {
            powerActive = false;
            timeStopped = false;
            PrinceGameCanvas.curtainState = 3;
            sound(17);
        }
        if (vars[13] > 0) {
            vars[13]--;
        }
        // Key 0: the sand power stops time for 5 s.
        if ((pressed & 1) != 0 && vars[10] == 0 && vars[5] >= 25 && state != 9) {
            vars[5] -= 25;
            vars[10] = 65;
            powerActive = true;
            timeStopped = true;
            PrinceGameCanvas.curtainState = 1;
            sound(16);
        }
        // The fighting stance while a living enemy is near on its floor
        flags &= ~0x40000;
        for (int i = 0; i < PrinceGameCanvas.enemyCount; i++) {
            if (PrinceGameCanvas.enemies[i].state != 9 && near(PrinceGameCanvas.enemies[i], 24576)) {
                flags |= 0x40000;
            }
        }
        if (health <= 0 && state != 9) {
            die();
        }
        if (state == 27) {
            // vars 6, 7: where it hangs, 11, 12: where it climbs to; -1 finds the ledge.
            if (vars[6] == -1 && !grab()) {
                letGo();
            } else if ((pressed & 0x404) != 0) {
                state = 28;
                nextAnim = -1;
                setAnim(SEQ_CLIMB);
            } else if ((pressed & 0x900) != 0) {
                letGo();
                y += 1024;
            }
            return;
        }
        if (state == 28) {
            if (isAnimDone()) {
                x = vars[11];
                y = vars[12];
                letGo();
                state = 1;
            }
            return;
        }
        boolean ground = speedY >= 0 && (solid(x - 1280, y) || solid(x + 1280, y) || looseTop(x, y, y) >= 0);
        if (ground) {
            flags |= 0x100000;
            if (state == 2) {
                state = 1;
            }
        } else if (state != 9) {
            state = 2;
        }
        if (state == 1) {
            int run = speedX;
            speedX = 0;
            flags &= ~0x20000;
            if ((pressed & 0x4020) != 0) {
                // The key goes into the next slot, starting over when all three are full.
                lastSlot = lastSlot < 2 ? lastSlot + 1 : 0;
                slots[lastSlot] = (held & 0x404) != 0 ? 2 : (held & 0x900) != 0 ? 8
                        : (held & 0x1010) != 0 ? 4 : (held & 0x2040) != 0 ? 6 : 5;
                state = 4;
                vars[8] = 0;
                nextAnim = -1;
                setAnim(SEQ_ATTACK);
            } else if ((pressed & 0x404) != 0) {
                // Up while running is a long jump.
                state = 2;
                speedY = -2560;
                if (run != 0) {
                    speedX = dir * 2048;
                }
            } else if ((held & 0x900) != 0) {
                flags |= 0x20000;
                play(SEQ_CROUCH);
            } else if ((held & 0x3050) != 0) {
                flags = (held & 0x1010) != 0 ? flags | 1 : flags & ~1;
                dir = (flags & 1) != 0 ? -1 : 1;
                if ((pressed & 0x3050) != 0 && (taps == 4 || taps == 6)) {
                    state = 3;
                    nextAnim = -1;
                    setAnim(SEQ_ROLL);
                } else {
                    speedX = dir * 1280;
                    play(SEQ_RUN);
                }
            } else {
                play((flags & 0x40000) != 0 ? SEQ_FIGHT : SEQ_IDLE);
            }
        }
        if (state == 2) {
            if (grab()) {
                return;
            }
            // A double tap of up while rising (or taking off) lifts the jump.
            if ((pressed & 0x404) != 0 && taps == 2 && speedY < 0) {
                speedY -= 1024;
            }
            play(speedY < 0 ? SEQ_JUMP : SEQ_FALL);
        } else if (state == 3) {
            speedX = dir * 2048;
        } else if (state == 4) {
            speedX = 0;
            if (frame == 1 && vars[8] == 0) {
                vars[8] = 1;
                strike();
            }
        } else if (state == 9) {
            speedX = 0;
        }
        if ((state == 3 || state == 4) && isAnimDone()) {
            state = 1;
        }
        move();
    }

    /**
     * Gravity, then speedX/speedY cut so that updateAnim's move stops at walls, closed gates,
     * floors, loose floors and ceilings; a deadly tile or falling below the map kills.
     */
    private void move() {
        speedY = speedY < 3328 ? speedY + 512 : 3840;
        int nx = x + speedX;
        if (speedX > 0 && wall(nx + 1535)) {
            nx = (nx + 1535 >> 12 << 12) - 1536;
        }
        if (speedX < 0 && wall(nx - 1536)) {
            nx = ((nx - 1536 >> 12) + 1 << 12) + 1536;
        }
        for (int i = 0; i < PrinceGameCanvas.blockerCount; i++) {
            Actor gate = PrinceGameCanvas.blockers[i];
            int[] r = SpriteSheet.scratchRect;
            gate.sheet.computeFrameRect(r, gate.anim, gate.frame, gate.x, gate.y, gate.flags & 1, 0, 0);
            if (gate.isBlocking() && y > r[1] && y - 8192 < r[3]) {
                if (x + 1536 <= r[0] && nx + 1536 > r[0]) {
                    nx = r[0] - 1536;
                }
                if (x - 1536 >= r[2] && nx - 1536 < r[2]) {
                    nx = r[2] + 1536;
                }
            }
        }
        int ny = y + speedY;
        if (speedY > 0 && y <= (ny >> 12 << 12) && (solid(nx - 1280, ny) || solid(nx + 1280, ny))) {
            ny = ny >> 12 << 12;
            // Landing at full speed (a fall of about four tiles) shakes the view.
            if (speedY == 3840) {
                PrinceGameCanvas.startShake(6);
            }
        }
        int top = looseTop(nx, y, ny);
        if (speedY > 0 && top >= 0) {
            ny = top;
        }
        if (speedY < 0 && (solid(nx - 1280, ny - 8192) || solid(nx + 1280, ny - 8192))) {
            ny = ((ny - 8192 >> 12) + 1 << 12) + 8192;
        }
        speedX = nx - x;
        speedY = ny - y;
        // Outside the map only the bottom can be reached.
        int t = PrinceGameCanvas.tileAt(nx >> 12, ny >> 12);
        if (state != 9 && (t < 0 || (t & 2) != 0)) {
            die();
        }
    }

    /**
     * @return whether a solid tile is at the column of x beside the body
     */
    private boolean wall(int x) {
        return solid(x, y - 1) || solid(x, y - 4096) || solid(x, y - 8191);
    }

    /**
     * @return whether the tile at x, y (1/256 px) is solid; the map's sides and top are
     */
    private static boolean solid(int x, int y) {
        return (PrinceGameCanvas.tileAt(x >> 12, y >> 12) & 1) != 0 && y >> 12 < PrinceGameCanvas.mapH;
    }

    /**
     * Catch a ledge marker (the top corner of the ledge tile) up to 20 px in front, with the
     * hands up to 16 px above it: hang against the wall below it
     */
    private boolean grab() {
        int dir = (flags & 1) != 0 ? -1 : 1;
        for (int i = 0; i < PrinceGameCanvas.actorCount; i++) {
            Actor m = PrinceGameCanvas.actors[i];
            int dx = (m.x - x) * dir;
            int dy = m.y - y + 8192;
            if (m.type == 11 && dx >= 0 && dx <= 5120 && dy >= 0 && dy <= 4096) {
                vars[6] = m.x - dir * 1536;
                vars[7] = m.y + 8192;
                vars[11] = m.x + dir * 2048;
                vars[12] = m.y;
                x = vars[6];
                y = vars[7];
                speedX = 0;
                speedY = 0;
                state = 27;
                flags |= 0x80000;
                hangTarget = this;
                hangLedge = m;
                nextAnim = SEQ_HANG;
                setAnim(SEQ_GRAB);
                return true;
            }
        }
        return false;
    }

    private void letGo() {
        state = 2;
        flags &= ~0x80000;
        hangTarget = null;
        hangLedge = null;
    }

    private void die() {
        letGo();
        state = 9;
        health = 0;
        // 0x8000000 holds the last frame of the sequence.
        flags = flags & ~0x20000 | 0x8000000;
        nextAnim = -1;
        setAnim(SEQ_DIE);
        PrinceGameCanvas.delay = 2;
    }

    private void play(int a) {
        if (anim != a) {
            nextAnim = -1;
            setAnim(a);
        }
    }

    /**
     * The player's attack at its hit frame, once per swing: the third in quick succession is a
     * combo; the first living enemy in reach in front takes a hit.
     */
    void strike() {
        vars[9] = 13;
        if (lastSlot == 2) {
            PrinceGameCanvas.comboHits++;
            PrinceGameCanvas.showNotice(21, 30);
            lastSlot = -1;
            sound(19);
        }
        int dir = (flags & 1) != 0 ? -1 : 1;
        for (int i = 0; i < PrinceGameCanvas.enemyCount; i++) {
            Actor e = PrinceGameCanvas.enemies[i];
            if (e.state != 9 && (e.x - x) * dir >= 0 && near(e, 6144)) {
                e.health--;
                e.vars[0] = 1;
                sound(9);
                return;
            }
        }
    }

    /**
     * @return whether the gate is down, wholly or in part
     */
    boolean isBlocking() {
        return vars[4] < 12288;
    }

    /**
     * The player loses health, at most once in 13 frames
     */
    private static void hurt(int damage) {
        if (prince.vars[13] == 0 && prince.state != 9) {
            prince.health -= damage;
            prince.vars[0] = damage;
            prince.vars[13] = 13;
            sound(10);
        }
    }

    /**
     * @return whether the actor is less than dx (1/256 px) to the side and 16 px above or below
     */
    private boolean near(Actor a, int dx) {
        return Math.abs(a.x - x) < dx && Math.abs(a.y - y) < 4096;
    }

    /**
     * @return whether the player's body overlaps this actor's frame
     */
    private boolean touches() {
        int[] r = SpriteSheet.scratchRect;
        sheet.computeFrameRect(r, anim, frame, x, y, flags & 1, 0, 0);
        return prince.x + 1536 > r[0] && prince.x - 1536 < r[2] && prince.y > r[1] && prince.y - 8192 < r[3];
    }

    /**
     * @return the top of a loose floor still solid under feet at x with its top in y0..y1, or -1
     */
    private static int looseTop(int x, int y0, int y1) {
        for (int i = 0; i < PrinceGameCanvas.actorCount; i++) {
            Actor f = PrinceGameCanvas.actors[i];
            if (f.type == 9 && f.state < 2 && Math.abs(f.x - x) < 3328 && f.y - 2048 >= y0 && f.y - 2048 <= y1) {
                return f.y - 2048;
            }
        }
        return -1;
    }

    /**
     * A sound effect, only while nothing plays, so that the music is not cut
     */
    private static void sound(int id) {
        if (!PrinceGameCanvas.isSoundPlaying()) {
            PrinceGameCanvas.playSound(id);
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
        // In animMode -1 a sequence still to be switched to (targetAnim) is not done yet.
        return stopped
                || (animMode == -1 ? (targetAnim < 0 || anim == targetAnim) && (done || frame == targetFrame) : done);
    }

    void updateAnim() {
        if (type == 0 && sheet != null) {
            // A cutscene actor moves by its animation frame's dx, dy (px a tick, dx mirrored when it
            // faces left) and stands while it holds or is stopped.
            int p = (sheet.sequenceStart[anim] + frame) * 5;
            boolean held = isAnimDone() && (animMode == -1 || stopped || (flags & 0x8000000) != 0);
            speedX = held ? 0 : ((flags & 1) != 0 ? -sheet.frameData[p + 2] : sheet.frameData[p + 2]) << 8;
            speedY = held ? 0 : sheet.frameData[p + 3] << 8;
        }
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
        setAnim(SEQ_IDLE);
        // A start or restart ends the sand power along with its curtain (resetState).
        vars[10] = 0;
        powerActive = false;
        timeStopped = false;
    }

    void trigger(int param) {
        vars[1] = param;
        if (type == 10) {
            // The gate moves 2 px a frame, up to open, while the view shows it.
            vars[2] = param != 0 ? -512 : 512;
            vars[3] = 0;
            PrinceGameCanvas.focusActor = this;
            sound(18);
        }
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
