/** Plays the game through the keys, reading what the game holds, as a player looking at the screen would. */
public class Bot {
    static final int[] DIR_KEYS = { 50, 51, 54, 57, 56, 55, 52, 49 }; // up, up-right, right, ... clockwise
    /**
     * The key code now held down, or 0 for none; holdKey keeps at most one key down.
     */
    static int held = 0;
    // what the player saw: most enemies at once, allies, actor types, zone top rows
    static int maxEnemies, allies;
    static final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
    static final java.util.Set<Integer> zoneTops = new java.util.HashSet<Integer>();

    /**
     * A key already held is left alone, so the game sees one long press; otherwise the old key is
     * released before the new one goes down.
     */
    static void holdKey(int code) throws Exception {
        if (held == code) return;
        if (held != 0) org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
        held = code;
        if (code != 0) org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static int dirKey(int dx, int dy) {
        // The arguments measure the angle clockwise from up, since screen y grows downward: dx =
        // 1, dy = 0 gives π/2, d = 2, and key 54.
        double a = Math.atan2(dx, -dy); // 0 up, clockwise
        int d = (int) Math.round(a / (Math.PI / 4));
        // Adding 8 maps a negative d to its slot: -1 becomes 7, and both 4 and -4 give slot 4.
        return DIR_KEYS[(d + 8) % 8];
    }

    static int gs(String f, int i) throws Exception { return Emu.at("GameScreen", f, i); }

    /** Plays until the game leaves the level (gameState 1); returns GameMenu.screen then. */
    static int playLevel(long ms) throws Exception {
        // log holds the time of the next status line; starting at 0 makes the first pass print.
        long end = System.currentTimeMillis() + ms, log = 0;
        int lastX = -1, lastY = -1, stuck = 0;
        while (System.currentTimeMillis() < end) {
            // The key is released first, so no press carries over into the menus.
            if (Emu.num("GameScreen", "gameState") != 2) { holdKey(0); return Emu.num("GameMenu", "screen"); }
            if (Emu.num("GameScreen", "currentBanner") != -1) { holdKey(0); Emu.press(Emu.FIRE); continue; }
            int p = Emu.num("GameScreen", "playerActor");
            int px = gs("actorX", p), py = gs("actorY", p);
            // stuck counts passes in which a held key left the player where it was; any move, or
            // no key held, resets it.
            if (held != 0 && px == lastX && py == lastY) stuck++; else stuck = 0;
            lastX = px; lastY = py;
            // mid is column 7 in 12-bit fixed point. The player moves sideways until within 1536
            // of it (3/8 of a column), taking at most 30 steps of 70 ms, then walks up for 600 ms.
            if (stuck > 4) { // walk round what blocks the way
                int mid = 7 << 12;
                holdKey(px < mid ? 54 : 52);
                for (int i = 0; i < 30 && Math.abs(gs("actorX", p) - mid) > 1536; i++) Thread.sleep(70);
                holdKey(50); Thread.sleep(600); stuck = 0; continue;
            }
            if (System.currentTimeMillis() > log) {
                log = System.currentTimeMillis() + 3000;
                System.out.println("level " + Emu.num("GameScreen", "level") + " script " + Emu.num("GameScreen", "scriptPos")
                        + " player " + (px >> 12) + "," + (py >> 12) + " weapon " + Emu.num("GameScreen", "playerWeapon")
                        + " state " + gs("actorState", p) + " held " + held + " bounds " + (Emu.num("GameScreen", "minY") >> 12) + "-" + (Emu.num("GameScreen", "maxY") >> 12) + " zone " + Emu.get("GameScreen", "spawnActive") + " pending " + Emu.num("GameScreen", "pendingSpawns"));
            }
            int enemy = -1, goal = -1, enemyD = Integer.MAX_VALUE, goalD = Integer.MAX_VALUE, enemies = 0;
            int minY = Emu.num("GameScreen", "minY"), maxY = Emu.num("GameScreen", "maxY");
            // While spawnActive is 1, the top row of the bounds is recorded.
            if (Emu.num("GameScreen", "spawnActive") == 1) zoneTops.add(minY >> 12);
            for (int a = Emu.num("GameScreen", "actorHead"); a != -1; a = gs("actorNext", a)) {
                int t = gs("actorType", a), s = gs("actorState", a);
                seen.add(t);
                // maxEnemies is updated inside the list walk, so it holds the largest count of
                // type 50 actors not in state 3 seen in one pass.
                if (t == 50 && s != 3) enemies++;
                // This counts each sighting on each pass, not each different ally.
                if (t == 55 && a != p) allies++;
                int d = Math.abs(gs("actorX", a) - px) + Math.abs(gs("actorY", a) - py);
                // Only actors strictly between minY and maxY can become goals.
                boolean reachable = gs("actorY", a) > minY && gs("actorY", a) < maxY;
                // The target is the nearest by Manhattan distance below 12 columns: a type 50 in
                // state 1, 2 or 5, or any type 56.
                if (((t == 50 && (s == 1 || s == 2 || s == 5)) || t == 56) && d < enemyD && d < 12 << 12) { enemy = a; enemyD = d; }
                maxEnemies = Math.max(maxEnemies, enemies);
                if ((t <= 5 || t == 7 || t == 12 || t == 58) && reachable && d < goalD) { goal = a; goalD = d; }
            }
            if (enemy != -1) {
                int dx = gs("actorX", enemy) - px, dy = gs("actorY", enemy) - py;
                // Against type 56 the bot lines up within half a column (2048) and then fires
                // straight up, wherever the target is vertically.
                if (gs("actorType", enemy) == 56) {
                    if (Math.abs(dx) > 2048) { holdKey(dx > 0 ? 54 : 52); Thread.sleep(70); continue; }
                    dx = 0; dy = -1;
                } else if (enemyD > 6 << 12) { holdKey(dirKey(dx, dy)); Thread.sleep(70); continue; }
                holdKey(dirKey(dx, dy));
                Thread.sleep(60);
                holdKey(0);
                // FIRE is held 400 ms with weapon 1 and 160 ms with any other.
                Emu.hold(Emu.FIRE, Emu.num("GameScreen", "playerWeapon") == 1 ? 400 : 160);
                // The low three bits of the clock are zero on about one pass in eight.
                if ((System.currentTimeMillis() & 7) == 0) Emu.press(Emu.SOFT_LEFT); // a grenade now and then
                continue;
            }
            if (goal != -1) {
                int dx = gs("actorX", goal) - px, dy = gs("actorY", goal) - py;
                // Within 1024 on both axes the bot stands still; otherwise an offset under 512 on
                // one axis is dropped, so it moves straight instead of diagonally.
                if (Math.abs(dx) < 1024 && Math.abs(dy) < 1024) holdKey(0);
                else holdKey(dirKey(Math.abs(dx) < 512 ? 0 : dx, Math.abs(dy) < 512 ? 0 : dy));
                Thread.sleep(70);
                continue;
            }
            // With nothing to fight or reach, it walks up.
            holdKey(50);
            Thread.sleep(70);
        }
        holdKey(0);
        throw new AssertionError("level " + Emu.num("GameScreen", "level") + " not done; script at " + Emu.num("GameScreen", "scriptPos"));
    }
}
