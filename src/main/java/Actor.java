/**
 * Drives one game character through a per-tick state machine. update applies the state queued by
 * requestState, counts down the hit cooldown, then runs the tick method chosen by mode. Mode 0 is
 * steered by onKey and onKeyReleased; the other modes patrol and attack through aimAt and tryMove.
 * moveBy and tryMove resolve movement against the tile map in game.scene, and the size setters
 * give each mode a per-frame box and sprite offset that draw uses to place the sprite.
 * fireProjectile, fireWeapon, takeHit and takeDamage subtract health, start the cooldown and queue
 * recoil or death, while kills credit progress to game.player through accumulateProgress. The
 * counter x is advanced by the tick methods or by aimAt and reset by requestState, and it indexes
 * every animation table, so each state's steps count from its start.
 */
public final class Actor extends PlayerStats {
    /**
     * Static, so every Actor reads the reference stored by the most recent constructor call, even
     * though the constructor writes it through this.
     */
    public static GameData game;
    /**
     * Set true at the start of every moveBy call and set false by several tickMain states; being
     * static, one flag is shared by all actors.
     */
    public static boolean animating = false;

    public Actor(GameData game) {
        this.game = game;
    }

    /**
     * Named values for a few state codes. Most code below switches on raw numbers: 21 is the
     * moving loop, 17 the short recoil after damage, 7 the state entered when health runs out, 19
     * the state most death sequences end in, and 23 the wind-up before attack state 10.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_START = 1;
    public static final byte STATE_RUN = 2;
    public static final byte STATE_JUMP = 3;
    public static final byte STATE_CROUCH = 4;
    public static final byte STATE_LAND = 5;
    public static final byte STATE_HURT = 6;
    public static final byte STATE_DEAD = 7;
    public static final byte STATE_SHOOT = 8;
    public static final byte STATE_STAND = 9;
    public static final byte STATE_ATTACK = 10;
    public static final byte STATE_WAIT = 11;
    public static final byte STATE_FINISH = 12;
    /**
     * These equal STATE_DEAD, STATE_FINISH and STATE_ATTACK, so a switch cannot list an alias
     * beside its original.
     */
    public static final byte STATE_ALT_DEAD = 7;
    public static final byte STATE_ALT_FINISH = 12;
    public static final byte STATE_ALT_ATTACK = 10;
    /**
     * Four-value rows passed to Painter.drawSprite as the sprite rectangle for mode 9 frames 0 to
     * 4; frameHeightsB serves frames 5 to 8 at index frame − 5. updateSize also reads index 2 of
     * the row for the current frame.
     */
    static byte[][] frameHeightsA = {
            {0, 0, 62, 68}, {61, 11, 72, 57}, {0, 68, 71, 56}, {0, 125, 66, 61}, {72, 68, 61, 89}
    };
    static byte[][] frameHeightsB = {
            {0, 0, 81, 90}, {81, 0, 61, 89}, {0, 90, 58, 104}, {58, 89, 75, 81}
    };
    public byte lastFrame;
    /**
     * The state the next update will switch to. requestState writes it and resets x at once, but
     * state itself changes only at the start of update, so the tick that asked for a change still
     * finishes in the old state.
     */
    public byte nextState;
    public byte sheetRow;
    /**
     * Counts down by one per update. While it is positive, fireProjectile, fireWeapon and takeHit
     * return early and takeDamage applies no damage. draw also blinks mode 0 on even values and
     * shows the health bar for other modes.
     */
    byte cooldown;
    /**
     * Index into the current mode's frame and hitbox tables. The size setters and draw index their
     * tables with it, so a tick method must only assign frames that exist for its mode.
     */
    byte frame;
    /**
     * When true, tickMain states 5 and 6 drift 7 pixels sideways each tick; when false the jump or
     * fall is vertical. onKey sets it for running or diagonal jumps and for direction presses in
     * the air, and key release clears it.
     */
    boolean canTurn = true;
    byte slope = 0;
    /**
     * Per-tick tables that tick methods rebuild. update and animate reset them to null first, so
     * they never carry over between ticks.
     */
    byte[] deltaX = null;
    byte[] deltaY = null;
    byte[] frames = null;
    /**
     * Attack length for tickMain state 10: the attack ends when x reaches phase. onKey starts it
     * at 3 and raises it to 7, then 15, on repeated fire presses. At 15, x reaches the end of the
     * 11-entry table first, where a dropChance + 10 percent roll chooses follow-up state 41 or
     * idle.
     */
    byte phase;
    /**
     * When true, moveBy moves without tile collision and applies dy only in state 21, and onKey
     * maps the four directions to pushDir values 0 to 3 instead of walking, crouching and jumping.
     */
    boolean inWater;
    /**
     * Ticks left in tickAttack state 21 before the actor heads home; set to 20 after each attack
     * and decremented in states 21 and 17.
     */
    int waitTimer;
    /**
     * Special attack chosen by key 57: 0 requests state 12, 1 requests state 11 and fires a
     * projectile, 2 calls game.initHitboxes. Key 55 cycles it 0, 1, 2, 0.
     */
    int attackIndex = 0;
    /**
     * True after key −3 or 52, false after −4 or 54. When requestState turns an idle request into
     * walking while a key is held, it copies this into facingRight.
     */
    boolean pressedLeft;
    // -999 marks a slot with no key held
    int[] keyCodes = {-999, -999, -999};
    /**
     * Set by fireProjectile when health reaches 0; tickEntrance and spawnDust then queue death
     * state 7 and zero health on their next pass.
     */
    boolean defeated = false;
    int savedX;
    int prevY;
    int tilt;
    int lastDirection;
    int prevX;
    int stepSize;
    int bounceCount;
    int maxHealth;
    int spawnDelay;
    boolean flipped;
    /**
     * Read by dropItem: a value above 51 is dropped as that item on death instead of the random
     * roll; the initial −1 never qualifies.
     */
    int pendingEffect = -1;
    /**
     * Incremented by each checkHit and aimAt call made while health is above 0.
     */
    int hitChecks;
    /**
     * aimAt starts a wind-up only while this is true and clears it when it does. The patrol sets
     * it again on each step toward larger x and when turning at homeX. tickAttack reuses it to
     * choose ranged state 41 over close state 23.
     */
    boolean aimed;
    /**
     * Length in ticks of the aimAt pause state 42, rerolled with game.randomRange(15, 25) by
     * initFromData and after each pause.
     */
    int interval = 20;
    /**
     * While true, onKey ignores all input. It is set during death sequences and cleared when the
     * next stage or scene is entered.
     */
    boolean busy = false;
    /**
     * True while a direction key is held. requestState then turns a request for idle state 9 into
     * walking state 21, and tickMain landing state 39 picks walking over idle.
     */
    boolean buttonHeld;
    /**
     * Destination for approach: tickAttack sets it beside game.player or to homeX and homeY, and
     * animate walks toward it in state 21.
     */
    int targetX;
    int targetY;

    /**
     * Resets the actor to standing state 9 at x 10, y 287, with no cooldown, mode 0, and full
     * health and energy from game.dataStore.recalcStats. Stats are recalculated after the switch
     * for every payload, so only payload 13 changes the result, starting at y 150. Setting state
     * and nextState to the same value keeps the next update from resetting x again.
     */
    public void setState(int payload) {
        nextState = 9;
        state = STATE_STAND;
        x = 0;
        cooldown = 0;
        defeated = false;
        buttonHeld = false;
        mode = 0;
        posX = 10;
        posY = 287;
        switch (payload) {
            case 0:
                game.dataStore.recalcStats();
                health = healthCap;
                energy = energyMax;
                break;
            case 1:
            case STATE_STAND:
                game.dataStore.recalcStats();
                health = healthCap;
                energy = energyMax;
                break;
            case 13:
                posY = 150;
                break;
        }

        game.dataStore.recalcStats();
        health = healthCap;
        energy = energyMax;
        homeY = posY;
        busy = false;
        drawX = posX;
        drawY = posY + 10;
    }

    /**
     * Landing handler that moveBy calls whenever a downward step meets ground, a marked tile, a
     * slope or a map.checkBlocked contact. It acts only in states 15, 6, 29 and 17, so contact
     * while idle or walking is ignored. Mode 6 is pushed 6 pixels toward larger x when facingRight
     * through a nested, collision-checked moveBy, shakes the scene for 10 frames and enters
     * landing state 39. A defeated actor dies instead. Otherwise the actor takes frame 27 and
     * state 39. Both landing paths spawn two type-1 effects either side of posX.
     */
    private void spawnDust() {
        if (!((state == 15) || (state == 6) || (state == 29) || (state == 17))) {
            return;
        }
        if (mode == 6) {
            moveBy(facingRight ? 6 : -6, 0);
            game.scene.shakeFrames = 10;
            requestState((byte) 39);
            game.addEffect(posX - 12, posY + 3, (byte) 1, 0, 0, 0);
            game.addEffect(posX + (facingRight ? 40 : 35), posY + 3, (byte) 1, 1, 0, 0);
            return;
        }
        if (defeated) {
            requestState((byte) 7);
            health = 0;
            return;
        } else {
            frame = 27;
            requestState((byte) 39);
            game.addEffect(posX - 12, posY + 3, (byte) 1, 0, 0, 0);
            game.addEffect(posX + (facingRight ? 20 : 15), posY + 3, (byte) 1, 1, 0, 0);
        }
    }

    /**
     * Moves by dx and dy against the tile map, snapping to tile edges on contact. updateSizeByMode
     * runs first so width and height match the current frame before any probe. Sideways movement
     * is checked at foot and head height, downward movement at both lower corners inset 5 pixels,
     * and upward movement at both upper corners. A landing calls spawnDust, while an unexpected
     * drop or a ceiling sets hitWall so the actor falls in state 15.
     */
    public void moveBy(int dx, int dy) {
        animating = true;
        updateSizeByMode();
        TileMapView map = game.scene;
        int stepX;
        // Water movement skips every tile check. Vertical motion is applied only while swimming in
        // state 21, and the position is kept within x from 0 (or cameraX) to 176 − width and y
        // from height + 30 to 210.
        if (inWater) {
            posX += dx;
            if (state == 21) {
                posY += dy;
            }
            if (GameScreen.state == 7) {
                posX = (game.scene.scrollLocked) ? Math.max(game.scene.cameraX, posX) : Math.max(0, posX);
                posX = Math.min(posX, 176 - width);
                posY = Math.max(height + 30, posY);
                posY = Math.min(posY, 210);
            }
            return;
        }
        // stepX is the offset of the leading edge after the move: dx when moving left, dx + width
        // when moving right, and for dx 0 the left or right edge depending on facing. Example:
        // with width 19, dx 7 probes posX + 26 and dx −7 probes posX − 7.
        stepX = dx + (dx < 0 ? 0 : dx == 0 ? ((facingRight) ? 0 : width) : width);
        if (dx != 0) {
            if (map.isPassableSideways(posX + stepX, posY) && map.isPassableSideways(posX + stepX, posY - height)) {
                posX += dx;
            } else if (dx < 0) {
                // Blocked on the left: the left edge goes to the start of the column after the
                // blocking tile. With tile width t and a probe in column c, posX becomes (c + 1) ×
                // t.
                posX = (posX + stepX) / TileMapView.tileWidth * TileMapView.tileWidth + TileMapView.tileWidth;
            } else {
                // Blocked on the right: the right edge stops one pixel short of the blocking
                // column, posX = c × t − width − 1.
                posX = (posX + stepX) / TileMapView.tileWidth * TileMapView.tileWidth - width - 1;
            }
        }
        if (dy > 0) {
            // checkBlocked reports a landing through map.pendingOffsetX/Y and map.hitY; the actor
            // takes that offset and lands at hitY before the ordinary tile tests run.
            if (map.checkBlocked(posX + map.pendingOffsetX, posY + dy + map.pendingOffsetY)) {
                posX += map.pendingOffsetX;
                posY = map.hitY;
                spawnDust();
            } else if (map.isPassableDown(posX + 5, posY + dy) && map.isPassableDown(posX + width - 5, posY + dy)) {
                // A marked tile under the centre is landed on like solid ground even though both
                // corners are passable.
                if (map.isMarked(posX + width / 2, posY + dy)) {
                    spawnDust();
                    // Snaps to one pixel above the tile row reached: with tile height h, posY + dy
                    // = 5h + 3 gives posY = 5h − 1.
                    posY = (posY + dy) / TileMapView.tileHeight * TileMapView.tileHeight - 1;
                } else {
                    posY += dy;
                    // Open ground below, outside the fall, jump, recoil and death states, means
                    // the actor walked off an edge; hitWall then sends it to falling state 15
                    // below.
                    if ((!((state == 15) || (state == 6) || (state == 17) || (state == 7)))) {
                        hitWall = true;
                    }
                }
            } else {
                spawnDust();
                posY = (posY + dy) / TileMapView.tileHeight * TileMapView.tileHeight - 1;
            }
        } else if (dy < 0) {
            if (map.isPassableUp(posX, posY + dy - height) && map.isPassableUp(posX + width, posY + dy - height)) {
                posY += dy;
            } else {
                // Ceiling hit: the head is placed at the bottom of the blocking row, and hitWall
                // starts a fall.
                posY = (posY + dy - height) / TileMapView.tileHeight * TileMapView.tileHeight + TileMapView.tileHeight + height;
                hitWall = true;
            }
        }
        // Slope tiles are resolved only on downward steps, which is why idle and walking states
        // keep calling moveBy with a positive dy. On the alternate tile posY becomes 24·row + 23 −
        // (centre mod 24), and on the other it becomes 24·row + (centre mod 24) − 1. Example: posY
        // 100 with centre x 30 gives 96 + 24 − 6 − 1 = 113 on the first and 96 + 6 − 1 = 101 on
        // the second.
        if (map.isAltStartTile(posX + width / 2, posY) && dy > 0) {
            spawnDust();
            posY = posY / 24 * 24 + 24 - ((posX + width / 2) % 24) - 1;
            slope = -1;
        } else if (map.isStartTile(posX + width / 2, posY) && dy > 0) {
            spawnDust();
            posY = posY / 24 * 24 + ((posX + width / 2) % 24) - 1;
            slope = 1;
        } else {
            slope = 0;
            if (hitWall) {
                requestState((byte) 15);
            }
        }
        // hitWall carries information only within one call; clearing it here keeps a stale value
        // from sending a later call into state 15.
        hitWall = false;
        // Keeps the actor inside the map width (mapSize[0] tiles of 24 pixels) and at least 10
        // pixels down while GameScreen.state is 7.
        if (GameScreen.state == 7) {
            posX = (game.scene.scrollLocked) ? Math.max(game.scene.cameraX, posX) : Math.max(0, posX);
            posX = Math.min(posX, TileMapView.mapSize[0] * 24 - width);
            posY = Math.max(10, posY);
        }
    }

    /**
     * Reduced tick that handles only states 9 and 21 and sets state directly rather than through
     * requestState. In state 21 the actor walks toward targetX, targetY at 6 pixels per axis and
     * becomes idle on arrival. approach also increments x, so x advances twice per walking tick
     * and wraps at 8; this keeps approach's 30-step limit from ending the walk, so only arrival
     * does.
     */
    public void animate() {
        deltaX = null;
        deltaY = null;
        frames = null;
        drawX = 0;
        drawY = 0;
        switch (state) {
            case 9:
                frames = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    x = 0;
                }
                break;
            case 21:
                frames = new byte[]{4, 5, 6, 7, 8, 9, 10, 11};
                frame = frames[x];
                deltaY = new byte[]{0, -2, 0, 0, 0, -2, 0, 0};
                if (approach(this, targetX, targetY, 6, 6)) {
                    x = 0;
                    state = STATE_STAND;
                }
                x++;
                if (x >= frames.length) {
                    x = 0;
                }
                break;

        }
        drawX += posX;
        drawY += posY;
    }

    /**
     * Moves the actor one step toward the target on each axis, snapping to the target once the gap
     * is no larger than the step. Example: posX 100, target 110, step 6 gives 106, then 110. It
     * returns true on arrival, or after it has incremented the actor's x to 30. That bounds the
     * move to 30 calls when x starts at 0, as requestState leaves it.
     */
    public static boolean approach(Actor actor, int targetX, int targetY, int stepX, int stepY) {
        if (Math.abs(actor.posX - targetX) > stepX) {
            if (actor.posX < targetX) {
                actor.posX += stepX;
            } else {
                actor.posX -= stepX;
            }
        } else {
            actor.posX = targetX;
        }
        if (Math.abs(actor.posY - targetY) > stepY) {
            if (actor.posY < targetY) {
                actor.posY += stepY;
            } else {
                actor.posY -= stepY;
            }
        } else {
            actor.posY = targetY;
        }
        if ((actor.posX == targetX) && (actor.posY == targetY)) {
            return true;
        }
        actor.x++;
        if (actor.x >= 30) {
            return true;
        }
        return false;
    }

    /**
     * State machine for mode 10: idle 9 for 4 ticks, patrol 21, wind-up 23 for 6 ticks, then
     * attack 10 for 5 ticks and back to 21. In states 21 and 42 it only picks the frame; aimAt,
     * called right after by update, moves the actor and advances x. The attack spawns one type-9
     * hazard into game.hazards on its first tick, 20 pixels ahead of posX in the facing direction
     * and 20 above.
     */
    public void tickFrames() {
        switch (state) {
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 21:
                frames = new byte[]{1, 3, 1, 2};
                frame = frames[x % 4];
                return;
            case 10:
                frames = new byte[]{5, 5, 5, 5, 5};
                if (x == 0) {
                    game.addEffectTo((facingRight) ? (posX - 20) : (posX + 20), posY - 20, 9,
                            facingRight, 15, 0, 27, 8, 0, game.hazards);
                }
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            // Knockback from takeHit, lasting 6 ticks. The probe is 8 pixels toward larger x when
            // facingRight, the opposite of patrol movement, and 10 pixels below the feet. Only
            // over solid, non-slope ground is the actor pushed 8 pixels. Otherwise it stays put
            // and posY snaps to one above the 24-pixel row holding posY + 10; for example posY 95
            // gives 105 / 24 = 4 and 4 × 24 − 1 = 95.
            case 40:
                frames = new byte[]{6, 6, 6, 6, 6, 6};
                frame = frames[x];
                int dvX = (facingRight) ? 8 : (-8);
                int spawnX = posX + dvX + width / 2;
                int dvY = 10;
                if (!game.scene.isPassableDown(spawnX, posY + dvY)) {
                    if ((!(game.scene.isAltStartTile(spawnX, posY + dvY)))) {
                        if ((!(game.scene.isStartTile(spawnX, posY + dvY)))) {
                            posX += (facingRight) ? 8 : (-8);
                        } else {
                            posY = (posY + dvY) / 24 * 24 - 1;
                        }
                    } else {
                        posY = (posY + dvY) / 24 * 24 - 1;
                    }
                } else {
                    posY = (posY + dvY) / 24 * 24 - 1;
                }
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 23:
                frames = new byte[]{0, 4, 4, 4, 4, 4};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 10);
                }
                return;
            case 42:
                frame = 0;
                return;
            case 17:
                frames = new byte[]{6, 6};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            // Death: after 6 ticks dropItem may leave a pickup, and the actor moves to state 19.
            case 7:
                x++;
                if (x == 6) {
                    dropItem();
                    requestState((byte) 19);
                }
                return;
        }
    }

    /**
     * Mode 11 version of tickFrames with the same state flow; the parity of patrolRange picks
     * between two variants. Even values use wind-up frame 3 and attack frames 4 to 6 with no
     * hazard, and update then calls aimAt with range 60. Odd values use frame 9, spawn a type-10
     * hazard ahead of the actor on the attack's first tick, and aim with range 100.
     */
    public void tickFramesAlt() {
        switch (state) {
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 21:
                frames = new byte[]{0, 1, 0, 2};
                frame = frames[x % 4];
                return;
            case 10:
                if (patrolRange % 2 == 0) {
                    frames = new byte[]{4, 5, 6, 6, 6, 6, 6, 6, 6};
                } else {
                    frames = new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6};
                    if (x == 0) {
                        game.addEffectTo(facingRight ? posX - 50 : posX + 40, posY + 10, 10,
                                facingRight, 15, 0, 40, 35, 0, game.hazards);
                    }
                }
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 23:
                if (patrolRange % 2 == 0) {
                    frames = new byte[]{0, 3, 3, 3, 3, 3};
                } else {
                    frames = new byte[]{0, 9, 9, 9, 9, 9};
                }
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 10);
                }
                return;
            case 42:
                frame = 0;
                return;
            // Knockback without a frame table: it keeps whatever frame was last set and ends after
            // 6 ticks, the same length as the 6-entry tables of the other modes.
            case 40:
                int dX = (facingRight) ? 8 : (-8);
                int sX = posX + dX + width / 2;
                int dY = 10;
                if (!game.scene.isPassableDown(sX, posY + dY)) {
                    if ((!(game.scene.isAltStartTile(sX, posY + dY)))) {
                        if ((!(game.scene.isStartTile(sX, posY + dY)))) {
                            posX += (facingRight) ? 8 : (-8);
                        } else {
                            posY = (posY + dY) / 24 * 24 - 1;
                        }
                    } else {
                        posY = (posY + dY) / 24 * 24 - 1;
                    }
                } else {
                    posY = (posY + dY) / 24 * 24 - 1;
                }
                x++;
                if (x == 6) {
                    requestState((byte) 9);
                }
                return;
            case 17:
                frames = new byte[]{7, 7};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            case 7:
                x++;
                if (x == 6) {
                    dropItem();
                    requestState((byte) 19);
                }
                return;
        }
    }

    /**
     * Mode 3 has only two states. State 10 paces between homeX and homeX + patrolRange at 5 pixels
     * a tick, turning when past either bound. Example: homeX 100 and patrolRange 60 means that
     * past 160 facingRight becomes true and the actor moves −5 a tick until it is below 100.
     * deltaX and deltaY cycle drawX and drawY by x mod 3, which shifts only where it is drawn.
     * Death state 7 lasts 2 ticks.
     */
    public void tickBounce() {
        switch (state) {
            case 7:
                frame = 4;
                x++;
                if (x == 2) {
                    requestState((byte) 19);
                }
                return;
            case 10:
                frames = new byte[]{0, 1, 2};
                deltaY = new byte[]{0, -1, 1};
                drawY = deltaY[x % 3];
                deltaX = new byte[]{0, -3, 7};
                drawX = deltaX[x % 3];
                frame = frames[x % 3];
                if (posX > homeX + patrolRange) {
                    facingRight = true;
                }
                if (posX < homeX) {
                    facingRight = false;
                }
                posX += (facingRight) ? -5 : 5;
                x++;
                return;
        }
    }

    /**
     * Mode 12: state 10 paces like tickBounce, and recoil 17 lasts 2 ticks before returning to 10.
     * In death state 7 the actor rises 20 pixels on its first two ticks, then drops 10 a tick
     * until posY passes 320 and it moves to 19, which draw skips. From posY 200 that is 160 after
     * two ticks and 17 more ticks to exceed 320.
     */
    public void tickFlyer() {
        switch (state) {
            case 7:
                frame = 4;
                if (x < 2) {
                    posY -= 20;
                } else {
                    posY += 10;
                }
                if (posY > 320) {
                    requestState((byte) 19);
                }
                x++;
                return;
            case 10:
                frames = new byte[]{0, 1, 2};
                frame = frames[x % 3];
                if (posX > homeX + patrolRange) {
                    facingRight = true;
                }
                if (posX < homeX) {
                    facingRight = false;
                }
                posX += (facingRight) ? -5 : 5;
                x++;
                return;
            case 17:
                frames = new byte[]{3, 0};
                frame = frames[x];
                x++;
                if (x >= frames.length) {
                    requestState((byte) 10);
                }
                return;
        }
    }

    /**
     * One tick for every mode. The queued nextState is applied first, then cooldown counts down,
     * then the mode's tick method runs. Modes 2, 4, 5, 10 and 11 follow it with aimAt against
     * game.player using the given attack range. drawX and drawY start each tick at 0 so tick
     * methods can add sprite offsets, and posX and posY are added last to give the draw position.
     */
    public void update() {
        deltaX = null;
        deltaY = null;
        frames = null;
        drawX = 0;
        drawY = 0;
        if (nextState != state) {
            x = 0;
            state = nextState;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        switch (mode) {
            case 0:
                tickMain();
                break;
            case 1:
                tickSwing();
                break;
            case 2:
                tickClimb();
                aimAt(this, game.player, 60);
                break;
            case 3:
                tickBounce();
                break;
            case 4:
                tickHop();
                aimAt(this, game.player, 80);
                break;
            case 5:
                tickSwim();
                aimAt(this, game.player, 60);
                break;
            case 6:
                tickEntrance();
                break;
            case 7:
                tickCharge();
                break;
            case 8:
                tickAttack();
                break;
            case 9:
                tickRun();
                break;
            case 10:
                tickFrames();
                aimAt(this, game.player, 100);
                break;
            case 11:
                tickFramesAlt();
                if (patrolRange % 2 == 0) {
                    aimAt(this, game.player, 60);
                } else {
                    aimAt(this, game.player, 100);
                }
                break;
            case 12:
                tickFlyer();
                break;
        }
        drawX += posX;
        drawY += posY;
    }

    /**
     * Patrol state machine with a 3-pixel walk step: idle 9 for 3 ticks, walking 21 looping frames
     * 0 to 2, wind-up 23 for 4 ticks, lunge 10, and recoil 17 for 2 ticks with cooldown 2.
     */
    public void tickPatrol() {
        switch (state) {
            case 21:
                frames = new byte[]{0, 1, 2};
                tryMove(facingRight ? (-3) : 3, 1);
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    x = 0;
                }
                return;
            case 9:
                frames = new byte[]{0, 1, 2};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 17:
                frames = new byte[]{3, 3};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            // Lunge: from the third tick the actor moves 8 pixels a tick through tryMove in its
            // walking direction and is drawn 6, 12, then 16 pixels higher; after 5 ticks it
            // returns to idle 9.
            case 10:
                frames = new byte[]{1, 2, 3, 3, 3};
                deltaY = new byte[]{0, 0, -6, -12, -16};
                deltaX = new byte[]{0, 0, -8, -8, -8};
                drawY = deltaY[x];
                frame = frames[x];
                tryMove(facingRight ? deltaX[x] : (-deltaX[x]), 1);
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 23:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 10);
                }
                return;
        }
    }

    /**
     * Counts the call in hitChecks. While the first argument is in state 9, it turns this actor
     * toward the view: facingRight once posX passes cameraX + 176 − width − 5, and not facingRight
     * below cameraX + 30. A dead actor is skipped.
     */
    public void checkHit(PlayerStats player, PlayerStats target, int chaseRange) {
        int ownCenter;
        int targetCenter;
        if (health <= 0) {
            return;
        }
        ownCenter = player.posX + player.width / 2;
        targetCenter = target.posX + target.width / 2;
        hitChecks++;
        switch (player.state) {
            case 9:
                if (posX > game.scene.cameraX + 176 - width - 5) {
                    facingRight = true;
                } else if (posX < game.scene.cameraX + 30) {
                    facingRight = false;
                }
                return;
        }
    }

    /**
     * Mode 6 cycle: idle 9 turning inside the camera window, a jump (5), a fall (6) that lasts
     * until moveBy lands and spawnDust moves it to 39, and a 6-tick landing back to idle. Nothing
     * runs while game.scriptActive is set. Damage from fireProjectile only sets defeated, which
     * idle and landing turn into death 7 with health 0.
     */
    public void tickEntrance() {
        if (game.scriptActive) {
            return;
        }
        switch (state) {
            case 9:
                // Turns around near the camera edges: past cameraX + 156 it faces smaller x and
                // below cameraX + 40 larger x, so each jump heads back into view.
                if (posX > game.scene.cameraX + 176 - 20) {
                    facingRight = true;
                } else if (posX < game.scene.cameraX + 40) {
                    facingRight = false;
                }
                frames = new byte[]{0, 0, 2, 2, 0, 0, 0, 2, 2};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 5);
                }
                if (defeated) {
                    requestState((byte) 7);
                    health = 0;
                }
                return;
            case 39:
                frame = 3;
                x++;
                if (x == 6) {
                    requestState((byte) 9);
                }
                if (defeated) {
                    requestState((byte) 7);
                    health = 0;
                }
                return;
            case 7:
                // Death: the pickup is added once at x 0 and game.enterStage(9) runs at x 5. At x
                // 6 a type-15 effect is spawned, scrolling is unlocked and the actor moves to 19.
                busy = true;
                frame = 4;
                if (x == 0) {
                    byte[] dropTable = {0, 0, 0, 0, 0, 0, 0, 1, 1, 2};
                    // Pickup amount is level/5, plus 1 with a 15% chance below level 40, plus
                    // random(5) times 10. At level 12 the first part is 2.
                    game.addPickup(posX, posY, level / 5 + (game.randomPercent(15) && (level < 40) ? 1 : 0) + game.random(5) * 10,
                            game.randomPercent(60) ? 1 : 2);
                }
                x++;
                if (x == 5) {
                    game.enterStage(9);
                    busy = false;
                }
                if (x == 6) {
                    game.addEffect(posX, posY - 5, (byte) 15, facingRight ? 1 : (-1), 0, 0);
                    busy = false;
                    requestState((byte) 19);
                    game.scene.scrollLocked = false;
                }
                return;
            case 5:
                // Jump: no movement on the first tick, then seven ticks of 6 pixels sideways and
                // 12 up, 84 pixels in all, before falling state 6.
                frames = new byte[]{5, 1, 1, 1, 1, 1, 1, 1};
                deltaY = new byte[]{0, -12, -12, -12, -12, -12, -12, -12};
                frame = frames[x];
                if (x != 0) {
                    moveBy(facingRight ? (-6) : 6, deltaY[x]);
                }
                x++;
                if (x == frames.length) {
                    requestState((byte) 6);
                }
                return;
            // Falls 18 pixels a tick with the same sideways drift. There is no tick limit; only a
            // landing in moveBy ends it.
            case 6:
                frame = 3;
                x++;
                moveBy(facingRight ? (-6) : 6, 18);
                return;
        }
    }

    /**
     * Mode 9 loop: walking 21 holds frame 6 for 20 ticks, wind-up 23 lasts 10, and attack 10 lasts
     * 6 before returning to 21. State 35 plays frames 0 to 6 into 21. The attack spawns one type-6
     * hazard at posX, 30 pixels above or 10 below posY on a 50 percent roll. Death (7) adds a
     * pickup once and goes straight to 36, which plays the frames backwards into 40, where
     * game.enterStage(22) runs on the fifth tick.
     */
    public void tickRun() {
        switch (state) {
            case 35:
                frames = new byte[]{0, 1, 2, 3, 4, 6};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 9:
                frame = 0;
                return;
            case 17:
                frames = new byte[]{8, 8};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            case 21:
                frame = 6;
                x++;
                if (x == 20) {
                    requestState((byte) 23);
                }
                return;
            case 36:
                frames = new byte[]{6, 4, 3, 2, 1, 0};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 40);
                }
                return;
            case 40:
                frame = 0;
                x++;
                if (x == 5) {
                    game.enterStage(22);
                    busy = false;
                    game.scene.scrollLocked = false;
                }
                return;
            case 23:
                frame = 7;
                x++;
                if (x == 10) {
                    requestState((byte) 10);
                }
                return;
            case 10:
                frames = new byte[]{5, 5, 5, 5, 5, 5};
                if (x == 0) {
                    game.addEffectTo(posX, posY - (game.randomPercent(50) ? 30 : -10), 6, facingRight, -10, 0, 40, 28, 0, game.hazards);
                }
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 7:
                frame = 6;
                busy = true;
                game.addPickup(posX, posY, level / 5 + (game.randomPercent(15) && (level < 40) ? 1 : 0) + game.random(5) * 10,
                        game.randomPercent(60) ? 1 : 2);
                requestState((byte) 36);
                return;
        }
    }

    /**
     * Mode 8 cycle: idle 9 waits 20 ticks, then picks a spot at game.player.posX plus this actor's
     * width plus 60 or 30 on a 50 percent roll, and flies there in state 30 at 12 pixels per axis.
     * The far spot leads to ranged attack 41, the near one to wind-up 23 and close attack 10. Both
     * end in wait 21, which after 20 ticks returns home through state 40 to idle. posX is capped
     * at 176 − width after every tick.
     */
    public void tickAttack() {
        switch (state) {
            case 9:
                frame = 0;
                x++;
                if (x == 20) {
                    requestState((byte) 30);
                    if (game.randomPercent(50)) {
                        targetX = game.player.posX + width + 60;
                        targetY = game.player.posY;
                        aimed = true;
                        break;
                    }
                    aimed = false;
                    targetX = game.player.posX + width + 30;
                    targetY = game.player.posY;
                }
                break;
            case 10:
                frames = new byte[]{2, 3, 4, 4, 4};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                    waitTimer = 20;
                }
                break;
            case 17:
                // Recoil also spends wait time, so a hit during state 21 shortens the wait.
                waitTimer--;
                frame = 7;
                x++;
                if (x >= 2) {
                    requestState((byte) 21);
                    cooldown = 2;
                }
                break;
            case 21:
                frame = 0;
                waitTimer--;
                if (waitTimer <= 0) {
                    requestState((byte) 40);
                    targetX = homeX;
                    targetY = homeY;
                }
                break;
            case 30:
                frame = 0;
                if (approach(this, targetX, targetY, 12, 12)) {
                    if (aimed) {
                        requestState((byte) 41);
                    } else {
                        requestState((byte) 23);
                    }
                }
                break;
            case 23:
                frame = 1;
                x++;
                if (x == 3) {
                    requestState((byte) 10);
                }
                break;
            case 40:
                frame = 0;
                if (approach(this, targetX, targetY, 12, 12)) {
                    requestState((byte) 9);
                }
                break;
            case 41:
                frames = new byte[]{5, 6, 6, 6, 6, 6};
                // Spawns a type-7 hazard 40 pixels left of posX on the second tick of the ranged
                // attack.
                if (x == 1) {
                    game.addEffectTo(posX - 40, posY - 17, 7, facingRight, 0, 0, 10, 10, 0, game.hazards);
                }
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                    waitTimer = 20;
                }
                break;
            // Death: game.enterStage(30) runs at x 5. At x 6 the scene changes to 15, and
            // game.savedStage takes the current stage with savedTarget −1.
            case 7:
                frame = 0;
                busy = true;
                x++;
                if (x == 5) {
                    game.enterStage(30);
                    busy = false;
                }
                if (x == 6) {
                    busy = false;
                    requestState((byte) 19);
                    game.scene.scrollLocked = false;
                    GameScreen.changeScene((byte) 15);
                    game.savedStage = game.stage;
                    game.savedTarget = -1;
                }
                break;
        }
        posX = Math.min(posX, 176 - width);
    }

    /**
     * Mode 7 cycle: idle 9 for 8 ticks, then charge 10 for 14 ticks. The charge drops a type-5
     * hazard at game.player.posX and the camera top every fourth tick (x 0, 4, 8 and 12, four in
     * all) unless a script is running. Death adds a pickup at x 0, calls game.enterStage(20) at x
     * 5 and ends in 19 at x 6.
     */
    public void tickCharge() {
        switch (state) {
            case 17:
                frames = new byte[]{3, 3};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            case STATE_STAND:
                frames = new byte[]{0, 0, 5, 5, 0, 0, 5, 5};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 10);
                }
                return;
            case 10:
                frames = new byte[]{1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
                if (x % 4 == 0) {
                    if (!game.scriptActive) {
                        game.addEffectTo(game.player.posX, game.scene.cameraY, 5,
                                true, 0, 15, 20, 20, 0, game.hazards);
                    }
                }
                frame = frames[x];
                if (frame == 0) {
                    drawY = -1;
                }
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 7:
                frame = 4;
                busy = true;
                if (x == 0) {
                    game.addPickup(posX, posY, level / 5 + (game.randomPercent(15) && (level < 40) ? 1 : 0) + game.random(5) * 10, game.randomPercent(60) ? 1 : 2);
                }
                x++;
                if (x == 5) {
                    game.enterStage(20);
                    busy = false;
                }
                if (x == 6) {
                    game.addEffect(posX, posY - 5, (byte) 15, facingRight ? 1 : (-1), 0, 0);
                    requestState((byte) 19);
                    busy = false;
                    requestState((byte) 19);
                    game.scene.scrollLocked = false;
                }
                return;
        }
    }

    /**
     * Mode 5 patrol: walking 21 steps 2 pixels through tryMove and shows each of frames 5 to 8 for
     * two values of x, which aimAt advances. Lunge 10, wind-up 23, knockback 40 and recoil 17
     * follow the pattern of the other patrol modes, and death drops an item after 6 ticks.
     */
    public void tickSwim() {
        switch (state) {
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 21:
                frames = new byte[]{5, 6, 7, 8};
                tryMove(facingRight ? (-2) : 2, 1);
                frame = frames[x / 2 % 4];
                return;
            case 17:
                frames = new byte[]{4, 4};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            case 10:
                frames = new byte[]{1, 2, 3, 3, 3};
                deltaY = new byte[]{0, 0, -6, -12, -16};
                deltaX = new byte[]{0, 0, -8, -8, -8};
                drawY = deltaY[x];
                frame = frames[x];
                tryMove(facingRight ? deltaX[x] : (-deltaX[x]), 1);
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 23:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 10);
                }
                return;
            case 42:
                frame = 0;
                return;
            case 40:
                frames = new byte[]{4, 4, 4, 4, 4, 4};
                frame = frames[x];
                int dX = (facingRight) ? 8 : (-8);
                int sX = posX + dX + width / 2;
                int dY = 10;
                if (!game.scene.isPassableDown(sX, posY + dY)) {
                    if ((!(game.scene.isAltStartTile(sX, posY + dY)))) {
                        if ((!(game.scene.isStartTile(sX, posY + dY)))) {
                            posX += (facingRight) ? 8 : (-8);
                        } else {
                            posY = (posY + dY) / 24 * 24 - 1;
                        }
                    } else {
                        posY = (posY + dY) / 24 * 24 - 1;
                    }
                } else {
                    posY = (posY + dY) / 24 * 24 - 1;
                }
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 7:
                x++;
                if (x == 6) {
                    dropItem();
                    requestState((byte) 19);
                }
                return;
        }
    }

    /**
     * Mode 4 patrol: walking 21 steps 5 pixels and cycles five frames by x mod 5. Attack 10 is
     * three ticks of 10-pixel hops, drawn 6, 4 and 6 pixels higher, and goes straight back to
     * walking rather than idle.
     */
    public void tickHop() {
        switch (state) {
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 21:
                frames = new byte[]{3, 1, 2, 5, 6};
                tryMove(facingRight ? (-5) : 5, 1);
                frame = frames[x % 5];
                return;
            case 17:
                frames = new byte[]{9, 9};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            case 23:
                frames = new byte[]{0, 4, 4, 4, 4, 4};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 10);
                }
                return;
            case 10:
                frames = new byte[]{5, 7, 8};
                deltaY = new byte[]{-6, -4, -6};
                drawY = deltaY[x];
                frame = frames[x];
                tryMove(facingRight ? (-10) : 10, 1);
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 40:
                frames = new byte[]{9, 9, 9, 9, 9, 9};
                frame = frames[x];
                int dX = (facingRight) ? 8 : (-8);
                int sX = posX + dX + width / 2;
                int dY = 10;
                if (!game.scene.isPassableDown(sX, posY + dY)) {
                    if ((!(game.scene.isAltStartTile(sX, posY + dY)))) {
                        if ((!(game.scene.isStartTile(sX, posY + dY)))) {
                            posX += (facingRight) ? 8 : (-8);
                        } else {
                            posY = (posY + dY) / 24 * 24 - 1;
                        }
                    } else {
                        posY = (posY + dY) / 24 * 24 - 1;
                    }
                } else {
                    posY = (posY + dY) / 24 * 24 - 1;
                }
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 42:
                frame = 0;
                return;
            case 7:
                x++;
                if (x == 6) {
                    dropItem();
                    requestState((byte) 19);
                }
                return;
        }
    }

    /**
     * Mode 2 patrol: walking 21 only picks a frame and leaves movement to aimAt. Attack 10 draws
     * the sprite 5, 5, 4 and 4 pixels lower over its four ticks, and the wind-up 23 lasts 7 ticks.
     */
    public void tickClimb() {
        switch (state) {
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 21:
                frames = new byte[]{2, 3, 2, 1};
                frame = frames[x % 4];
                return;
            case 10:
                frames = new byte[]{7, 7, 8, 8};
                deltaY = new byte[]{5, 5, 4, 4};
                drawY = deltaY[x];
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 21);
                }
                return;
            case 17:
                frames = new byte[]{4, 4};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            case 23:
                frames = new byte[]{0, 6, 6, 6, 6, 6, 6};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 10);
                }
                return;
            case 40:
                frames = new byte[]{4, 4, 4, 4, 4, 4};
                frame = frames[x];
                int dX = (facingRight) ? 8 : (-8);
                int sX = posX + dX + width / 2;
                int dY = 10;
                if (!game.scene.isPassableDown(sX, posY + dY)) {
                    if ((!(game.scene.isAltStartTile(sX, posY + dY)))) {
                        if ((!(game.scene.isStartTile(sX, posY + dY)))) {
                            posX += (facingRight) ? 8 : (-8);
                        } else {
                            posY = (posY + dY) / 24 * 24 - 1;
                        }
                    } else {
                        posY = (posY + dY) / 24 * 24 - 1;
                    }
                } else {
                    posY = (posY + dY) / 24 * 24 - 1;
                }
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 42:
                frame = 0;
                return;
            case 7:
                x++;
                if (x == 6) {
                    dropItem();
                    requestState((byte) 19);
                }
                return;
        }
    }

    /**
     * Credits this actor's progress value, which initFromData sets from its level, to the given
     * actor; every call shown passes game.player. Reaching progressGoal raises the level, resets
     * progress to 0 without keeping the surplus, recalculates stats through game.dataStore and
     * refills health and energy before level-up state 18. Example: 18 of 20 plus 12 from a level-2
     * actor in modes 1 or 6 to 9 makes 30, so the level rises and progress restarts at 0. Mode 1
     * actors credit nothing.
     */
    public void accumulateProgress(Actor actor) {
        if (mode == 1) {
            return;
        }
        actor.progress += progress;
        if (actor.progress >= actor.progressGoal) {
            actor.level++;
            actor.progress = 0;
            game.dataStore.recalcStats();
            actor.health = actor.healthCap;
            actor.energy = actor.energyMax;
            actor.requestState((byte) 18);
        }
    }

    /**
     * On death, a pendingEffect above 51 is dropped as that item. Otherwise there is a 20 percent
     * chance of a pickup whose amount follows the death-sequence formula and whose kind comes from
     * dropTable: 0 for seven of ten entries, 1 for two and 2 for one.
     */
    public void dropItem() {
        if (pendingEffect > 51) {
            game.addPickup(posX, posY, pendingEffect, 0);
        } else if (game.randomPercent(20)) {
            byte[] dropTable = {0, 0, 0, 0, 0, 0, 0, 1, 1, 2};
            game.addPickup(posX, posY, level / 5 + (game.randomPercent(15) && (level < 40) ? 1 : 0) + game.random(5) * 10, dropTable[game.random(10)]);
        }
    }

    /**
     * Shape setters called by updateSizeByMode, one per mode. Each stores the current frame's pair
     * in hitX and hitY, which draw subtracts from drawX as the sprite offset for the active
     * facing, and fixes the collision box. This one serves mode 5 with a 27 by 45 box from
     * game.roleAction.
     */
    public void setSizeWide() {
        this.hitX = game.roleAction[frame][0];
        this.hitY = game.roleAction[frame][1];
        width = 27;
        height = 45;
    }

    /**
     * Mode 2: 22 by 39, with offsets from game.enemyOffsets.
     */
    public void setSizeSmall() {
        this.hitX = game.enemyOffsets[frame][0];
        this.hitY = game.enemyOffsets[frame][1];
        width = 22;
        height = 39;
    }

    /**
     * Mode 8: 30 by 49. The table has eight rows, so frame must stay within 0 to 7.
     */
    public void setSizeTall() {
        int[][] sizes = {
                {18, 18, 5, 1}, {4, 27, 12, 1}, {43, 12, 22, 1}, {43, 12, 4, 1}, {42, 12, 4, 1}, {9, 21, 10, 2}, {25, 13, 4, 1}, {7, 26, 7, 1}
        };
        hitX = sizes[frame][0];
        hitY = sizes[frame][1];
        width = 30;
        height = 49;
    }

    /**
     * Mode 4: 35 by 23, sharing game.enemyOffsets with mode 2.
     */
    public void setSizeMedium() {
        this.hitX = game.enemyOffsets[frame][0];
        this.hitY = game.enemyOffsets[frame][1];
        width = 35;
        height = 23;
    }

    /**
     * Mode 7: 35 by 63; eight rows, frames 0 to 7.
     */
    public void setSizeNarrow() {
        int[][] sizes = {
                {7, 4, 4, 0}, {8, 4, 3, 0}, {11, 4, 4, -1}, {-2, 12, 4, 0}, {5, 6, -10, 0}, {7, 4, 3, 0}, {7, 3, 3, 1}, {7, 4, 2, 0}
        };
        hitX = sizes[frame][0];
        hitY = sizes[frame][1];
        width = 35;
        height = 63;
    }

    /**
     * Mode 6: 37 by 40; six rows, frames 0 to 5.
     */
    public void setSizeBig() {
        int[][] sizes = {
                {12, 7, 11, 0}, {12, 7, 21, -2}, {12, 7, 12, 0}, {7, 8, 4, 0}, {3, 6, 6, 0}, {15, 14, 4, 0}
        };
        hitX = sizes[frame][0];
        hitY = sizes[frame][1];
        width = 37;
        height = 40;
    }

    /**
     * Mode 1 box; hitX and hitY keep whatever values they last had.
     */
    public void setBaseSize() {
        width = 45;
        height = 40;
    }

    /**
     * Mode 10: 31 by 45; seven rows, frames 0 to 6.
     */
    public void setSizeCrouch() {
        int[][] sizes = {
                {10, 5, 5, 0}, {6, 3, 10, 0}, {8, 2, 11, 0}, {6, 5, 10, 0}, {0, 7, 6, 0}, {3, 7, 3, 0}, {-2, 8, 5, 0}
        };
        hitX = sizes[frame][0];
        hitY = sizes[frame][1];
        width = 31;
        height = 45;
    }

    /**
     * Mode 11: 31 by 62; ten rows, frames 0 to 9.
     */
    public void setSizeJump() {
        int[][] sizes = {
                {12, 13, 17, 0}, {12, 20, 16, 0}, {12, 6, 16, 0}, {-4, 19, 27, 0}, {56, 2, 5, 0}, {56, 2, -11, 0}, {56, 2, -11, 0}, {12, 13, 17, 0}, {-4, 19, 27, 0}, {-4, 19, 27, 0}
        };
        hitX = sizes[frame][0];
        hitY = sizes[frame][1];
        width = 31;
        height = 62;
    }

    /**
     * Mode 1 cycle: idle 9 bobs through four frames and offsets. While no script runs it drops a
     * type-5 hazard at game.player.posX at x 15 and 30 and starts attack 10 at x 35. Attack 10
     * spawns a type-8 hazard on its second tick and leads to 21, which bobs for 20 ticks back to
     * idle. Death calls game.enterStage(32) at x 5 and unlocks scrolling at x 6, then keeps
     * bobbing in state 7.
     */
    public void tickSwing() {
        switch (state) {
            case STATE_STAND:
                frames = new byte[]{1, 0, 1, 2};
                deltaY = new byte[]{0, 1, 0, -2};
                deltaX = new byte[]{0, 1, 0, 2};
                drawY = deltaY[x % 4];
                drawX = deltaX[x % 4];
                frame = frames[x % 4];
                x++;
                if (!game.scriptActive) {
                    if (x % 15 == 0) {
                        game.addEffectTo(game.player.posX, game.scene.cameraY, 5,
                                true, 0, 15, 20, 20, 0, game.hazards);
                    }
                    if (x == 35) {
                        requestState((byte) 10);
                    }
                }
                return;
            case 17:
            case 40:
                frame = 3;
                x++;
                if (x == 2) {
                    requestState((byte) 9);
                    cooldown = 2;
                }
                return;
            case STATE_ATTACK:
                frame = 4;
                if (x == 1) {
                    game.addEffectTo(posX - 20, posY - 20, 8, true, -15, 0, 28, 11, 0, game.hazards);
                }
                x++;
                if (x == 5) {
                    requestState((byte) 21);
                }
                return;
            case 21:
                frames = new byte[]{1, 0, 1, 2};
                deltaY = new byte[]{0, 1, 0, -2};
                deltaX = new byte[]{0, 1, 0, 2};
                drawY = deltaY[x % 4];
                drawX = deltaX[x % 4];
                frame = frames[x % 4];
                x++;
                if (x == 20) {
                    requestState((byte) 9);
                }
                return;
            case 7:
                frames = new byte[]{1, 0, 1, 2};
                deltaY = new byte[]{0, 1, 0, -2};
                deltaX = new byte[]{0, 1, 0, 2};
                drawY = deltaY[x % 4];
                drawX = deltaX[x % 4];
                frame = frames[x % 4];
                x++;
                if (x == 5) {
                    game.enterStage(32);
                    busy = false;
                }
                if (x == 6) {
                    busy = false;
                    game.scene.scrollLocked = false;
                }
                return;
        }
    }

    /**
     * Mode 0 tick, driven by onKey. Before the state logic, any state but 7 turns health at or
     * below 0 into death state 7. Falling more than 40 pixels below the map's last row of 24-pixel
     * tiles ends the scene with change 15. Most states call moveBy every tick, idle included, so
     * ground contact, ledges and slopes are checked continuously.
     */
    public void tickMain() {
        if (state != 7) {
            if (health <= 0) {
                busy = true;
                health = 0;
                requestState((byte) 7);
            }
            if (posY > TileMapView.mapSize[1] * 24 + 40) {
                busy = true;
                health = 0;
                GameScreen.changeScene((byte) 15);
            }
        }
        switch (state) {
            case 4:
                frame = 3;
                return;
            // Jump: seven ticks, the first rising 1 pixel and the rest 12, 73 in total, then fall
            // state 6. Sideways drift of 7 pixels a tick applies only when canTurn is set, and
            // facingRight drifts toward smaller x. Two type-1 effects mark the take-off on the
            // second tick.
            case 5:
                frames = new byte[]{27, 25, 25, 25, 25, 25, 26};
                frame = frames[x];
                if (x == 1) {
                    game.addEffect(posX - 12, posY + 3, (byte) 1, 0, 0, 0);
                    game.addEffect(posX + (facingRight ? 20 : 15), posY + 3, (byte) 1, 1, 0, 0);
                }
                if (facingRight) {
                    moveBy(canTurn ? (-7) : 0, (x == 0) ? (-1) : (-12));
                } else {
                    moveBy(canTurn ? 7 : 0, (x == 0) ? (-1) : (-12));
                }
                x++;
                if (x >= frames.length) {
                    requestState((byte) 6);
                }
                return;
            // Landing, entered through spawnDust: a held direction key resumes walking at once;
            // otherwise the actor goes idle.
            case 39:
                frame = 0;
                if (buttonHeld) {
                    requestState((byte) 21);
                } else {
                    requestState((byte) 9);
                }
                return;
            // Fall after a jump: 12 pixels a tick after the first, with the same drift, until
            // moveBy lands and spawnDust moves on to 39.
            case 6:
                if (x == 0) {
                    frame = 26;
                } else {
                    frame = 28;
                }
                if (facingRight) {
                    moveBy(canTurn ? (-7) : 0, (x == 0) ? 0 : 12);
                } else {
                    moveBy(canTurn ? 7 : 0, (x == 0) ? 0 : 12);
                }
                x++;
                return;
            // Idle: a 5-pixel downward probe each tick keeps the actor on slopes and detects
            // walking off a ledge, which sets hitWall and drops into state 15. In water the actor
            // stays put.
            case 9:
                frames = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                frame = frames[x % 8];
                animating = false;
                if (inWater) {
                    moveBy(0, 0);
                } else {
                    moveBy(0, 5);
                }
                x++;
                if (x == frames.length) {
                    x = 0;
                }
                return;
            case 21:
                // Swimming moves 7 pixels sideways or 8 vertically by pushDir: 0 toward smaller x,
                // 1 toward larger x, 2 up, 3 down.
                if (inWater) {
                    frames = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                    frame = frames[x];
                    switch (pushDir) {
                        case 0:
                            moveBy(-7, 0);
                            break;
                        case 1:
                            moveBy(7, 0);
                            break;
                        case 2:
                            moveBy(0, -8);
                            break;
                        case 3:
                            moveBy(0, 8);
                            break;
                    }
                    x++;
                    if (x >= frames.length) {
                        x = 0;
                    }
                    return;
                } else {
                    // Walking on land: 7 pixels a tick, toward smaller x when facingRight, plus 10
                    // pixels down to follow slopes and ground. deltaY lifts the sprite 2 pixels on
                    // two of the eight frames.
                    frames = new byte[]{4, 5, 6, 7, 8, 9, 10, 11};
                    frame = frames[x];
                    deltaY = new byte[]{0, -2, 0, 0, 0, -2, 0, 0};
                    if (facingRight) {
                        moveBy(-7, 10);
                    } else {
                        moveBy(7, 10);
                    }
                    drawY += deltaY[x];
                    x++;
                    if (x >= frames.length) {
                        x = 0;
                    }
                    return;
                }
            // States 13, 12 and 11 play a fixed frame sequence in place under the 5-pixel ground
            // probe and return to idle. States 12 and 11 also refresh the shape for the new frame
            // and add its extraY to drawY.
            case 13:
                frames = new byte[]{39, 40, 41, 42, 39, 40, 41, 42, 43, 44, 45, 46, 46};
                frame = frames[x];
                animating = false;
                moveBy(0, 5);
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 12:
                frames = new byte[]{39, 40, 41, 42, 39, 40, 41, 42, 43, 44, 45, 46, 46};
                frame = frames[x];
                updateSizeByMode();
                drawY += extraY;
                animating = false;
                moveBy(0, 5);
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            case 11:
                frames = new byte[]{12, 13, 14, 15, 12, 13, 14, 15};
                frame = frames[x];
                updateSizeByMode();
                drawY += extraY;
                animating = false;
                moveBy(0, 5);
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                return;
            // Level-up, entered from accumulateProgress: a type-22 effect on the first tick, then
            // sprite 91 drawn directly from this tick, 2 pixels higher each time, for nine ticks
            // before idle.
            case 18:
                frame = 0;
                if (x == 0) {
                    game.addEffect(posX + width / 2, posY + 15, (byte) 22, 0, 0, 0);
                } else {
                    Painter.drawSprite(91, posX - 8, posY - 20 - 2 * x, 36, (byte) 0, 21);
                }
                x++;
                if (x == 10) {
                    requestState((byte) 9);
                }
                return;
            // The 1-pixel downward move keeps ground contact during the attack. The attack ends
            // early when x reaches phase; only a phase beyond the table length reaches the
            // follow-up roll.
            case 10:
                frames = new byte[]{16, 17, 18, 0, 16, 17, 18, 19, 20, 20, 20};
                frame = frames[x];
                x++;
                if (x == phase) {
                    requestState((byte) 9);
                }
                if (x == frames.length) {
                    if (game.randomPercent(dropChance + 10)) {
                        requestState((byte) 41);
                    } else {
                        requestState((byte) 9);
                    }
                }
                moveBy(0, 1);
                return;
            // Free fall after hitWall or a ceiling: 10 pixels a tick until spawnDust lands it.
            case 15:
                frame = 28;
                moveBy(0, 10);
                return;
            case 24:
                frame = 0;
                moveBy(facingRight ? (-7) : 7, 1);
                x++;
                if (x == 5) {
                    requestState((byte) 9);
                }
                return;
            // Death: the frame delay is raised to 300 while the actor is thrown 10 pixels a tick,
            // toward larger x when facingRight, with a hop of up to 10 pixels. On the last of five
            // ticks the final frame is drawn from this tick, then the scene changes to 15 and the
            // delay goes back to 100.
            case 7:
                frames = new byte[]{33, 34, 34, 35, 36};
                deltaY = new byte[]{0, -8, -10, -8, 0};
                frame = frames[x];
                GameMIDlet.frameDelay = 300;
                moveBy(facingRight ? 10 : (-10), 1);
                drawY = deltaY[x];
                x++;
                if (x == frames.length) {
                    this.drawX += posX;
                    drawY += posY;
                    Painter.drawSprite((byte) 73, this.drawX, drawY + 10, facingRight, game.roleClips, game.roleFrames[frame], 20);
                    GameScreen.changeScene((byte) 15);
                    GameMIDlet.frameDelay = 100;
                }
                return;
            // Recoil: three ticks pushed 5 pixels opposite the walking direction, with the sprite
            // lifted by 2, 4, then 2.
            case 17:
                frame = 33;
                deltaY = new byte[]{-2, -4, -2};
                drawY += deltaY[x];
                moveBy(facingRight ? 5 : (-5), 0);
                x++;
                if (x == deltaY.length) {
                    requestState((byte) 9);
                }
                return;
            // Air attack, requested by fire during a jump or fall: four frames, then falling state
            // 15.
            case 25:
                frames = new byte[]{29, 30, 31, 32};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 15);
                }
                return;
            // Follow-up attack after a full-length state 10: three frames and back to idle.
            case 41:
                frames = new byte[]{20, 22, 24};
                frame = frames[x];
                x++;
                if (x == frames.length) {
                    requestState((byte) 9);
                }
                moveBy(0, 1);
                return;
        }
    }

    /**
     * Draws a 40-pixel background bar, then a fill scaled by health over healthCap; example 150 of
     * 600 gives 10 pixels. The multiplication comes before the integer division, so small ratios
     * round down to 0.
     */
    public void drawHealthBar(int x, int y) {
        Painter.drawBar((byte) 1, x, y, 40, 5, true, 20, 15076904, 1000);
        Painter.drawBar((byte) 1, x, y, 40 * health / healthCap, 5, true, 20, 16247048, 1001);
    }

    /**
     * Drawn under mode 0 in water and under mode 8 always. One argument alternates between 25 and
     * 0 with the parity of game.frameCount, and the flip follows facing.
     */
    public void drawIcon(int x, int y) {
        Painter.drawSprite(19, x, y + 10, 0, (game.frameCount % 2 == 0) ? 25 : 0, 53,
                25, 36, facingRight ? (byte) 1 : (byte) 0, 20);
    }

    /**
     * Draws the sprite for the current mode at drawX, drawY + 10. While a script runs, only modes
     * 0, 1 and 6 to 9 are drawn. updateSizeByMode runs first so hitX and hitY match the current
     * frame, and one of them is subtracted from drawX as the offset for the active facing. Any
     * mode but 0 shows its health bar at the top right of the camera while cooldown is positive.
     */
    public void draw() {
        if (game.scriptActive && mode != 0 && mode != 6 && mode != 7 && mode != 9 && mode != 8 && mode != 1) {
            return;
        }
        updateSizeByMode();
        if (cooldown > 0 && mode != 0) {
            drawHealthBar(game.scene.cameraX + 176 - 40, game.scene.cameraY);
        }
        switch (mode) {
            case 0:
                // Mode 0 blinks after a hit: frames with an even positive cooldown are skipped.
                if (cooldown > 0 && cooldown % 2 == 0) {
                    return;
                }
                if (inWater) {
                    drawIcon(posX - 22, posY + 13);
                }
                Painter.drawSprite((byte) 73, this.drawX + (facingRight ? (-hitY) : (-hitX)), drawY + 10, facingRight,
                        game.roleClips, game.roleFrames[frame], 20);
                return;
            case 1:
                this.drawX += facingRight ? (-hitX) : (-hitY);
                Painter.drawSprite(33, this.drawX, drawY + 10, game.misc002Rects[frame], 36,
                        facingRight ? (byte) 0 : (byte) 1, 20);
                return;
            case 2:
                // These enemy modes stop drawing only once health goes below 0; at exactly 0 they
                // are still drawn.
                if (health < 0) {
                    return;
                }
                Painter.drawSprite((byte) 35, this.drawX + (facingRight ? (-hitX) : (-hitY)), drawY + 10,
                        !facingRight, game.enemy3Clips, game.enemy3Frames[frame], 20);
                return;
            case 3:
                Painter.drawSprite(11, this.drawX, drawY + 10, game.roleRects2[frame],
                        36, (!facingRight) ? (byte) 0 : (byte) 1, 20);
                return;
            case 4:
                if (health < 0) {
                    return;
                }
                Painter.drawSprite((byte) 39, this.drawX + (facingRight ? (-hitX) : (-hitY)), drawY + 10,
                        !facingRight, game.dogClips, game.dogFrames[frame], 20);
                return;
            case 5:
                if (health < 0) {
                    return;
                }
                Painter.drawSprite((byte) 38, this.drawX + (facingRight ? (-hitX) : (-hitY)), drawY + 10,
                        !facingRight, game.enemy5Clips, game.enemy5Frames[frame], 20);
                return;
            case 6:
                Painter.drawSprite(36, this.drawX + (facingRight ? (-hitY) : (-hitX)), drawY + 10, game.wolfRectsAlt[frame],
                        36, facingRight ? (byte) 0 : (byte) 1, 20);
                return;
            case 7:
                Painter.drawSprite(98, this.drawX + (!facingRight ? (-hitY) : (-hitX)), drawY + 10, game.enemy8Rects[frame],
                        36, facingRight ? (byte) 0 : (byte) 1, 20);
                return;
            case 8:
                drawIcon(posX - 7, posY + 13);
                Painter.drawSprite((byte) 14, this.drawX + (!facingRight ? (-hitY) : (-hitX)), drawY + 10,
                        !facingRight, game.birdClips, game.birdFrames[frame], 20);
                return;
            case 9:
                // Mode 9 frames 0 to 4 use sprite 26 and frameHeightsA; frames 5 and up use sprite
                // 27 and frameHeightsB.
                if (frame < 5) {
                    Painter.drawSprite(26, this.drawX + (facingRight ? (-hitY) : (-hitX)), drawY + 10,
                            frameHeightsA[frame], 36, facingRight ? (byte) 0 : (byte) 1, 19);
                } else {
                    Painter.drawSprite(27, this.drawX + (facingRight ? (-hitY) : (-hitX)), drawY + 10,
                            frameHeightsB[frame - 5], 36, facingRight ? (byte) 0 : (byte) 1, 19);
                }
                return;
            case 10:
                if (health < 0) {
                    return;
                }
                this.drawX += facingRight ? (-hitX) : (-hitY);
                Painter.drawSprite((byte) 92, this.drawX, drawY + 10,
                        !facingRight, game.enemy8Clips, game.enemy8Frames[frame], 20);
                return;
            case 11:
                if (health < 0) {
                    return;
                }
                Painter.drawSprite((byte) 34, this.drawX + (facingRight ? (-hitX) : (-hitY)), drawY + 10,
                        !facingRight, game.enemy2Clips, game.enemy2Frames[frame], 20);
                return;
            case 12:
                // Mode 12 is not drawn in state 19, and in death state 7 it is drawn with anchor 9
                // instead of 20.
                if (state == 19) {
                    return;
                }
                Painter.drawSprite(42, this.drawX, drawY + 10, game.enemyRects[frame],
                        36, facingRight ? (byte) 0 : (byte) 1, (state == 7) ? 9 : 20);
                return;
        }
    }

    /**
     * Mode 9 shape: a 60 by 80 box with hitX 0 and hitY equal to the frame's rectangle value at
     * index 2 minus the width. Example: frame 1 gives 72 − 60 = 12 and frame 5 gives 81 − 60 = 21.
     */
    public void updateSize() {
        width = 60;
        height = 80;
        hitX = 0;
        hitY = 0;
        if (frame < 5) {
            hitY = frameHeightsA[frame][2] - width;
        } else {
            hitY = frameHeightsB[frame - 5][2] - width;
        }
    }

    /**
     * Handles a key press for the key-driven actor; nothing happens while busy or while
     * game.scriptActive is set. Direction keys only queue states and set facing, canTurn, pushDir
     * and buttonHeld; the movement itself happens in tickMain.
     */
    public void onKey(int key) {
        if (busy) {
            return;
        }
        if (game.scriptActive) {
            return;
        }
        switch (key) {
            case -7:
                GameScreen.changeScene((byte) 3);
                game.effects.removeAllElements();
                break;
            case -6:
                game.effects.removeAllElements();
                GameScreen.changeScene((byte) 23);
                break;
            // Fire: when standing or walking, quest triggers are tried first, then other triggers,
            // destinations and item pickup in that order, and only if none applies does attack 10
            // start with phase 3. During attack 10, presses extend phase to 7 and then 15. In a
            // jump or fall they start air attack 25; otherwise they are ignored.
            case -5:
            case 53:
                if (state != STATE_STAND && state != 21) {
                    if (state == STATE_ATTACK && phase == 3) {
                        phase = 7;
                        break;
                    }
                    if (state == STATE_ATTACK && phase == 7) {
                        phase = 15;
                        break;
                    }
                    if (state != 6 && state != 5) {
                        break;
                    }
                    requestState((byte) 25);
                    break;
                }
                if (game.checkQuestTriggers()) {
                    game.onTriggerFired();
                    break;
                }
                if (game.checkTriggers() || game.checkDestinations() || game.tryCollectItem()) {
                    break;
                }
                requestState((byte) 10);
                phase = 3;
                break;
            // Move toward larger x (facingRight false): from idle this starts walking with pushDir
            // 1. During a jump or fall it only redirects the drift and enables it.
            case -4:
            case 54:
                keyCodes[1] = key;
                buttonHeld = true;
                pressedLeft = false;
                if (state == STATE_STAND) {
                    facingRight = false;
                    requestState((byte) 21);
                    pushDir = 1;
                    break;
                }
                if (state != 5 && state != 6) {
                    break;
                }
                facingRight = false;
                canTurn = true;
                break;
            // Move toward smaller x with pushDir 0. From idle in water the facing is left
            // unchanged.
            case -3:
            case 52:
                keyCodes[0] = key;
                buttonHeld = true;
                pressedLeft = true;
                if (state == STATE_STAND) {
                    if (!inWater) {
                        facingRight = true;
                    }
                    requestState((byte) 21);
                    pushDir = 0;
                    break;
                }
                if (state != 5 && state != 6) {
                    break;
                }
                facingRight = true;
                canTurn = true;
                break;
            // Down: crouch 4 from idle on land, or swim down with pushDir 3 in water.
            case -2:
            case 56:
                if (state == STATE_STAND) {
                    if (inWater) {
                        requestState((byte) 21);
                        pushDir = 3;
                        break;
                    }
                    requestState((byte) 4);
                }
                break;
            // Jump: from walking canTurn is set so the jump drifts; from idle it is cleared for a
            // vertical jump. In water this key swims up instead and returns at once.
            case -1:
            case 50:
                if (state != STATE_STAND && state != 21) {
                    break;
                }
                if (inWater) {
                    requestState((byte) 21);
                    pushDir = 2;
                    return;
                }
                if (state == 21) {
                    canTurn = true;
                } else {
                    canTurn = false;
                }
                requestState((byte) 5);
                break;
            // Keys 49 and 51 jump with drift toward smaller and larger x respectively, whatever
            // canTurn was before.
            case 49:
                if (state != STATE_STAND && state != 21) {
                    break;
                }
                canTurn = true;
                facingRight = true;
                requestState((byte) 5);
                break;
            case 51:
                if (state != STATE_STAND && state != 21) {
                    break;
                }
                canTurn = true;
                facingRight = false;
                requestState((byte) 5);
                break;
            case 55:
                keyCodes[2] = key;
                attackIndex++;
                if (attackIndex > 2) {
                    attackIndex = 0;
                }
                break;
            // Special attack: it needs energy above 30 in idle or walking and always costs 30,
            // including when option 2 finds spawning disabled. Example: energy 31 leaves 1.
            case 57:
                if ((state != STATE_STAND && state != 21) || energy <= 30) {
                    break;
                }
                switch (attackIndex) {
                    case 0:
                        requestState((byte) 12);
                        break;
                    case 1:
                        requestState((byte) 11);
                        game.addEffectTo(posX + (facingRight ? -30 : -8), posY + 18, 50,
                                facingRight, 10, 0, 56, 56, 0, game.projectiles);
                        break;
                    case 2:
                        if (game.spawnEnabled) {
                            game.initHitboxes();
                        }
                        break;
                }
                energy -= 30;
                break;
        }
    }

    /**
     * Ignored while a script runs. Releasing the special-selection key only clears slot 2.
     * Releasing either direction key clears its slot, buttonHeld and canTurn. After that, a
     * release during walking, wind-up 23 or crouch, or with walking queued, returns to idle and
     * probes 1 pixel down to settle on the ground.
     */
    public void onKeyReleased(int key) {
        if (game.scriptActive) {
            return;
        }
        if (keyCodes[2] == key) {
            keyCodes[2] = -999;
            return;
        }
        if (keyCodes[0] == key) {
            buttonHeld = false;
            keyCodes[0] = -999;
            canTurn = false;
        }
        if (keyCodes[1] == key) {
            buttonHeld = false;
            keyCodes[1] = -999;
            canTurn = false;
        }
        if (state == 21 || nextState == 21 || state == 23 || state == STATE_CROUCH) {
            requestState((byte) 9);
            moveBy(0, 1);
        }
    }

    /**
     * Draws one mode 0 frame piece by piece from game.roleFrames, five bytes per piece. Each piece
     * holds a clip index into game.roleClips, x offsets for the two facings at positions 1 and 3,
     * a y offset at 2, and a flip value at 4 that is XORed with 1 when facingRight. The clip's
     * four values are read as unsigned.
     */
    private void drawFrameSprites(int baseX, int baseY, int frameIndex, boolean facingRight) {
        byte[] spriteList = null;
        spriteList = game.roleFrames[frameIndex];
        for (int i = 0; i < spriteList.length; i += 5) {
            Painter.drawSprite(73, baseX + spriteList[i + (facingRight ? 3 : 1)], baseY + spriteList[i + 2], Painter.toUnsigned(game.roleClips[spriteList[i]][0]), Painter.toUnsigned(game.roleClips[spriteList[i]][1]), Painter.toUnsigned(game.roleClips[spriteList[i]][2]), Painter.toUnsigned(game.roleClips[spriteList[i]][3]), 36, facingRight ? (byte) (spriteList[i + 4] ^ 1) : spriteList[i + 4], 20);
        }
    }

    /**
     * Chooses the shape for the current mode and frame before any move or draw. Modes 3 and 12
     * take width and height from positions 2 and 3 of the same rectangle tables draw uses and
     * leave hitX and hitY unchanged.
     */
    public void updateSizeByMode() {
        switch (mode) {
            case 0:
                setShapeBasic();
                break;
            case 1:
                setBaseSize();
                break;
            case 2:
                setSizeSmall();
                break;
            case 3:
                width = game.roleRects2[frame][2];
                height = game.roleRects2[frame][3];
                break;
            case 4:
                setSizeMedium();
                break;
            case 5:
                setSizeWide();
                break;
            case 6:
                setSizeBig();
                break;
            case 7:
                setSizeNarrow();
                break;
            case 8:
                setSizeTall();
                break;
            case 9:
                updateSize();
                break;
            case 10:
                setSizeCrouch();
                break;
            case 11:
                setSizeJump();
                break;
            case 12:
                width = game.enemyRects[frame][2];
                height = game.enemyRects[frame][3];
                break;
        }
    }

    /**
     * Mode 0 shape: a fixed 19 by 29 box with per-frame hitX, hitY, extraX and extraY from
     * game.roleIndents; tickMain adds extraY to drawY in states 12 and 11.
     */
    public void setShapeBasic() {
        this.hitX = game.roleIndents[frame][0];
        this.hitY = game.roleIndents[frame][1];
        this.extraX = game.roleIndents[frame][2];
        this.extraY = game.roleIndents[frame][3];
        width = 19;
        height = 29;
    }

    /**
     * Queues a state for the next update and resets x now. A death request from any mode other
     * than 0 heals game.player by 5 health and 5 energy, capped at their maxima; example 98 of 100
     * becomes 100. A request for idle while a direction key is held, and the actor is not already
     * walking, becomes walking instead, with facingRight taken from pressedLeft. As a result,
     * recoil or an attack that ends under a held key resumes movement.
     */
    public void requestState(byte state) {
        if (state == 7 && mode != 0) {
            game.player.health += 5;
            game.player.energy += 5;
            if (game.player.health > game.player.healthCap) {
                game.player.health = game.player.healthCap;
            }
            if (game.player.energy > game.player.energyMax) {
                game.player.energy = game.player.energyMax;
            }
        }
        if ((state == 9) && (this.state != 21) && buttonHeld) {
            facingRight = pressedLeft;
            nextState = 21;
            x = 0;
            return;
        }
        x = 0;
        nextState = state;
    }

    /**
     * Mode 6 damage path, reached through fireWeapon. It lands only in idle 9 or landing 39,
     * outside cooldown and while alive. Damage is game.player's attack roll minus defense or, with
     * ignoreMiss, a roll around game.player.range minus reach within one eighth of range; range 80
     * and reach 15 give randomRange(55, 75). At least 1 is dealt, a type-21 effect receives the
     * amount, and cooldown 4 follows. A lethal hit only sets defeated and credits progress;
     * tickEntrance or spawnDust starts the death.
     */
    public void fireProjectile(boolean ignoreMiss) {
        if (cooldown > 0) {
            return;
        }
        if (health <= 0) {
            return;
        }
        if (!(state == STATE_STAND || state == 39)) {
            return;
        }
        int spread = 0;
        if (!ignoreMiss) {
            spread = (game.randomRange(game.player.minAttack, game.player.maxAttack) - defense);
        } else {
            spread = game.randomRange(game.player.range - reach - game.player.range / 8, game.player.range + game.player.range / 8 - reach);
        }
        if (spread < 1) {
            spread = 1;
        }
        game.addEffect(posX, posY - height, (byte) 21, 0, 0, spread);
        if (cooldown == 0) {
            health -= spread;
            cooldown = 4;
            if (health <= 0) {
                defeated = true;
                accumulateProgress(game.player);
            } else {
                game.addEffect(posX + (facingRight ? 7 : 10), posY - 7, (byte) 5, facingRight ? 1 : 0, 0, 0);
            }
        }
    }

    /**
     * Damage path for all modes; mode 6 is handed to fireProjectile. Hits are ignored during
     * cooldown, when dead, and in states 19, 7, 12, 13 and 11. The amount is computed as in
     * fireProjectile, at least 1, and sets cooldown 4. A lethal hit spawns a type-8 effect except
     * in modes 1, 12 and 3, queues death and credits progress. Otherwise a type-5 hit effect is
     * spawned, and the actor recoils into 17 unless it is attacking (10 or 23) or in modes 6, 7, 9
     * or 1.
     */
    public void fireWeapon(boolean ignoreMiss) {
        if (mode == 6) {
            fireProjectile(ignoreMiss);
            return;
        }
        if (cooldown > 0) {
            return;
        }
        if (state == 19 || state == 7 || state == 12 || state == 13 || state == 11) {
            return;
        }
        if (health <= 0) {
            return;
        }
        int spread = 0;
        if (!ignoreMiss) {
            spread = (game.randomRange(game.player.minAttack, game.player.maxAttack) - defense);
        } else {
            spread = game.randomRange(game.player.range - reach - game.player.range / 8, game.player.range + game.player.range / 8 - reach);
        }
        if (spread < 1) {
            spread = 1;
        }
        game.addEffect(posX, posY - height, (byte) 21, 0, 0, spread);
        if (cooldown == 0) {
            health -= spread;
            cooldown = 4;
            if (health <= 0) {
                if (mode != 1 && mode != 12 && mode != 3) {
                    game.addEffect(posX, posY + 10 + 5, (byte) 8, facingRight ? 1 : 0, 0, 0);
                }
                requestState((byte) 7);
                accumulateProgress(game.player);
            } else {
                if (state != 10 && state != 23 && mode != 6 && mode != 7 && mode != 9 && mode != 1) {
                    requestState((byte) 17);
                }
                System.out.println("bbbb");
                game.addEffect(posX + (facingRight ? 7 : 10), posY - 7, (byte) 5, facingRight ? 1 : 0, 0, 0);
            }
        }
    }

    /**
     * Applies cohesion minus friction, at least 1, with a longer cooldown of 15; example 12 − 20
     * gives 1. It sends every mode to recoil 17 or death 7 and credits no progress. It is ignored
     * in states 19, 7, 12 and 13 and, through the cooldown check, while an earlier hit is still
     * counting down.
     */
    public void takeDamage(int cohesion, int friction) {
        if (state == 19 || state == 7 || state == 12 || state == 13) {
            return;
        }
        int spread = cohesion - friction;
        if (spread < 1) {
            spread = 1;
        }
        if (cooldown == 0) {
            health -= spread;
            cooldown = 15;
            if (health <= 0) {
                requestState((byte) 7);
            } else {
                requestState((byte) 17);
                game.addEffect(posX + (facingRight ? 7 : 10), posY - 7, (byte) 5, facingRight ? 1 : 0, 0, 0);
            }
        }
    }

    public void takeHit() {
        if (cooldown > 0) {
            return;
        }
        if (state == 19 || state == 7 || state == 12 || state == 13) {
            return;
        }
        // The same roll as fireWeapon, but doubled before the floor of 1. Survivors are sent to
        // the knockback state 40 unless they are bosses or flyers (modes 3 and 12), which have no
        // such state.
        int spread = (game.randomRange(game.player.minAttack, game.player.maxAttack) - defense) * 2;
        // Example: a roll of 12 against defense 15 gives −6, which is raised to 1; a roll of 20
        // gives 10.
        if (spread < 1) {
            spread = 1;
        }
        if (cooldown == 0) {
            health -= spread;
            cooldown = 4;
            if (health <= 0) {
                if (mode != 12 && mode != 3) {
                    game.addEffect(posX, posY + 10, (byte) 8, facingRight ? 1 : 0, 0, 0);
                }
                requestState((byte) 7);
                accumulateProgress(game.player);
            } else {
                if ((mode != 6) && (mode != 7) && (mode != 9) && (mode != 1) && (mode != 3) && (mode != 12)) {
                    requestState((byte) 40);
                }
                game.addEffect(posX + (facingRight ? 7 : 10), posY - 7, (byte) 5, facingRight ? 1 : 0, 0, 0);
            }
        }
    }

    /**
     * Derives stats from a level; progressGoal grows with the square of the level. Example:
     * payload 3 gives healthCap and energyMax 120, attack 18, defense 15, range 80, reach 15 and
     * progressGoal 45.
     */
    public void applyLevel(int payload) {
        healthCap = 60 + payload * 20;
        energyMax = 60 + payload * 20;
        attack = payload * 6;
        defense = payload * 5;
        range = 20 + payload * 20;
        reach = payload * 5;
        progressGoal = 5 * payload * payload;
    }

    /**
     * Sets up an actor from a record of at least six values: x, y, mode, a facing flag (non-zero
     * faces right), patrolRange and level. state is set to 21 directly and requestState queues the
     * mode's starting state, so the first update switches to it. Modes 1 and 6 to 9 get larger
     * stats and return early; at level 2 that is healthCap 1400 and progress 12. Other modes at
     * level 2 get healthCap 100 and progress 8.
     */
    public void initFromData(short[] data) {
        interval = game.randomRange(15, 25);
        drawX = posX = data[0];
        posY = data[1];
        drawY = posY;
        mode = (byte) data[2];
        if (data[3] == 0) {
            facingRight = false;
        } else {
            facingRight = true;
        }
        patrolRange = data[4];
        state = 21;
        homeX = posX;
        homeY = posY;
        switch (mode) {
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
                requestState((byte) 9);
                moveSpeed = 6;
                facingRight = true;
                level = data[5];
                healthCap = 600 + level * 400;
                energyMax = 60 + level * 5;
                attack = level * 10;
                defense = level * 5;
                range = 50 + level * 10;
                reach = level * 5;
                progress = 6 * level;
                health = healthCap;
                buttonHeld = false;
                return;
            case 2:
            case 4:
            case 5:
                requestState((byte) 21);
                moveSpeed = 2;
                break;
            // Modes 3 and 12 start in their pacing state 10 at once, so the first update does not
            // reset x.
            case 3:
            case 12:
                state = 10;
                requestState((byte) 10);
                break;
            default:
                requestState((byte) 21);
                moveSpeed = 6;
                break;
        }
        level = data[5];
        healthCap = 60 + level * 20;
        energyMax = 60 + level * 5;
        attack = level * 8;
        defense = level * 5;
        range = 50 + level * 10;
        reach = level * 3;
        progress = 4 * level;
        health = healthCap;
        buttonHeld = false;
    }

    /**
     * Patrol and attack decisions for the enemy modes, called after their tick with this actor as
     * attacker; the third argument is the horizontal attack range. In walking state 21 it counts x
     * to 20, then pauses in 42 on a 50 percent roll. A wind-up 23 starts when aimed is set, the
     * target's centre lies between homeX − patrolRange and homeX + patrolRange + 30, the vertical
     * gap is under 30, and the centres are closer than the range. Example: with range 60, a target
     * 50 pixels away triggers it and one 70 away does not.
     */
    public void aimAt(PlayerStats attacker, PlayerStats target, int identifier) {
        if (health <= 0) {
            return;
        }
        int attackerX = attacker.posX + attacker.width / 2;
        int targetX = target.posX + target.width / 2;
        hitChecks++;
        switch (attacker.state) {
            default:
                return;
            case 21:
                x++;
                if (x == 20) {
                    x = 0;
                    if (game.randomPercent(50)) {
                        requestState((byte) 42);
                    }
                }
                if (targetX <= attacker.homeX + attacker.patrolRange + 30) {
                    if (targetX >= attacker.homeX - attacker.patrolRange) {
                        if (Math.abs(target.posY - attacker.posY) < 30) {
                            if (aimed) {
                                if (Math.abs(attackerX - targetX) < identifier) {
                                    if (attackerX > targetX) {
                                        facingRight = true;
                                        requestState((byte) 23);
                                        aimed = false;
                                        return;
                                    } else if (attackerX < targetX) {
                                        facingRight = false;
                                        aimed = false;
                                        requestState((byte) 23);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // Patrol: facingRight walks toward smaller x until the centre passes homeX, and
                // the other facing walks toward larger x until it passes homeX + patrolRange. Each
                // turn, and every step toward larger x, sets aimed.
                if (attacker.facingRight) {
                    if (attackerX < homeX) {
                        attacker.facingRight = false;
                        aimed = true;
                    } else {
                        tryMove(-attacker.moveSpeed, 1);
                    }
                } else {
                    aimed = true;
                    if (attackerX > homeX + patrolRange) {
                        attacker.facingRight = true;
                        return;
                    }
                    tryMove(attacker.moveSpeed, 1);
                    return;
                }
                break;
            // Pause: after interval ticks walking resumes, facing flips on a 50 percent roll, and
            // a new interval is drawn.
            case 42:
                x++;
                if (x == interval) {
                    requestState((byte) 21);
                    if (game.randomPercent(50)) {
                        facingRight = !facingRight;
                    }
                    interval = game.randomRange(15, 25);
                    return;
                }
                break;
        }
    }

    /**
     * Ground-following step for the patrol modes, probing the centre column after the step. Over
     * solid, non-slope ground the actor moves if the column is open 12 pixels above the feet;
     * otherwise it turns. Over open ground or a slope tile, posY first snaps to one pixel above
     * the 24-pixel row holding posY + stepY (posY 95, stepY 1: 96 / 24 = 4, 4 × 24 − 1 = 95). In
     * both turning cases a probe left of homeX sets facingRight false and applies stepX as given;
     * otherwise facingRight becomes true and stepX is reversed.
     */
    public void tryMove(int stepX, int stepY) {
        int dX = posX + stepX + width / 2;
        if (!game.scene.isPassableDown(dX, posY + stepY)) {
            if ((!(game.scene.isAltStartTile(dX, posY + stepY)))) {
                if ((!(game.scene.isStartTile(dX, posY + stepY)))) {
                    if ((!(game.scene.isAltStartTile(dX, posY + stepY - height)))) {
                        if ((!(game.scene.isStartTile(dX, posY + stepY - height)))) {
                            if (game.scene.isPassableSideways(dX, posY - 12)) {
                                posX += stepX;
                            } else if (dX < homeX) {
                                facingRight = false;
                                posX += stepX;
                            } else {
                                facingRight = true;
                                posX -= stepX;
                            }
                            return;
                        }
                    }
                }
            }
        }
        posY = (posY + stepY) / 24 * 24 - 1;
        if (dX < homeX) {
            facingRight = false;
            posX += stepX;
        } else {
            facingRight = true;
            posX -= stepX;
        }
    }

    /**
     * Set by moveBy when a downward step finds open ground outside the fall states or an upward
     * step meets a ceiling. It is read once to start falling state 15 and cleared at the end of
     * the same call.
     */
    boolean hitWall = false;

}
