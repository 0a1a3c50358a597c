/*
 * Runs the player character as a state machine on a grid of 128-unit cells: it reads input, moves
 * the player and picks each animation. Each call to update steps the animation timer and carries
 * the player with the actor in groundIndex. It then runs the branch for baseState, which mostly
 * writes nextState, and finishes with a death check and a transition through setState. setState
 * loads the animation window from GameData.tileAttributes, advancePhase steps it, and isPhaseDone
 * reports and rewinds its end, which most branches wait for before choosing the next state. World
 * and input data are shared through static fields of GameCanvas such as actors, effects,
 * fallCount, doors and the key history, while render and hitsBox draw and test the current pose.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player actor, driven by a state machine.
 *
 * States come in pairs: the low bit (state & 1) is the facing direction,
 * the rest (state & ~1) selects the behaviour. The animation data of a
 * state is read from GameData.tileAttributes at (state >> 1) * 3.
 */
public final class Player2 {

    // Position in world units (128 units per cell)
    public int posX = 0, posY = 0;

    // State
    public int groundIndex  = -1;
    /**
     * Index into GameCanvas.actors of the object grabbed with fire, which the push and pull states
     * move. Like groundIndex, it is taken from GameCanvas.hitActor right after a hit test
     * succeeds, and -1 means none.
     */
    public int targetIndex  = -1;
    /**
     * Extra cells in the current stride: 0 moves one cell (walk, state 6) and 1 moves two (run,
     * state 8). Idle clears it on every update, so a stride started from standing scans only one
     * cell ahead.
     */
    public int stage        = 0;
    /**
     * Vertical step of the stride: -128, 0 or 128. A rise is applied on the first update of the
     * move and a drop only when the move completes, so the player goes up before stepping across
     * and steps across before going down.
     */
    public int slideOffset  = 0;
    /**
     * adjustHealth caps health at maxHealth but sets no floor, so a hard landing can take health
     * below zero. The death check after the switch catches that.
     */
    public int maxHealth    = 1024;
    public int health       = 1024;
    public int shownHealth  = 1024;
    /**
     * The full state in effect, facing bit included. Only setState and the mid-air death fallback
     * write it. update compares nextState with it to decide whether a transition runs.
     */
    public int prevState    = 0;
    public int baseState    = 0;
    public int facing       = 0;       // 0=right, 1=left
    /**
     * State requested during this update. Branches that only wait leave it unchanged, and when it
     * equals prevState no transition happens.
     */
    public int nextState    = 0;
    /**
     * Animation window loaded by setState. phaseTimer runs from phaseStart toward phaseEnd, up or
     * down depending on which is larger, and moves one frame each time phaseTick passes
     * phaseLength.
     */
    public int phaseStart   = 0;
    public int phaseEnd     = 4;
    public int phaseTimer   = 0;
    public int phaseLength  = 0;
    public int phaseTick    = 0;

    /**
     * Set when the two entries of GameCanvas.keySequence match during a walk, and used up by the
     * next stride, which it makes two cells long.
     */
    public boolean jumpQueued = false;
    /**
     * Updates of delay after turning on the spot. A turn sets 2, and each later update with the
     * facing key held counts it down before a stride may start.
     */
    private byte   cooldown   = 0;
    /**
     * With a shield, fire enters state 44 instead of throwing, and render draws a shield icon
     * above the player.
     */
    public boolean hasShield  = false;

    // ================================================================
    //  Initialization
    // ================================================================

    /** Places the player at the given position, standing with the given facing. */
    public final void spawn(int x, int y, int facing) {
        // Clears the links to actors and any leftover movement before standing, so nothing from
        // the previous placement carries over. nextState is given the same value as the new state,
        // so the first update finds no pending transition.
        this.posX        = x;
        this.posY        = y;
        this.groundIndex = -1;
        this.targetIndex = -1;
        this.stage       = 0;
        this.slideOffset = 0;
        this.jumpQueued  = false;
        this.cooldown    = 0;
        this.hasShield   = false;
        this.nextState   = 0 + facing;
        setState(0 + facing);
    }

    /** Returns to the standing state and snaps to the grid. */
    public final void restartState() {
        // nextState matches the new state, so update runs no transition. The snap uses groundIndex
        // as it stands, so it aligns to that actor's grid if one is still set.
        nextState = 0 + facing;
        setState(0 + facing);
        snapToGround();
    }

    // ================================================================
    //  Phase timer
    // ================================================================

    /** Advances the animation frame once the tick count exceeds the phase length. */
    public final void advancePhase() {
        // phaseTick counts updates, and once it passes phaseLength the frame moves one step toward
        // phaseEnd. With phaseLength 2 the frame moves on every third update, and with equal ends
        // it never moves. phaseTimer is allowed to run one step past phaseEnd; isPhaseDone detects
        // that and rewinds it.
        phaseTick++;
        if (phaseTick > phaseLength) {
            phaseTick = 0;
            if (phaseEnd > phaseStart) {
                phaseTimer++;
            } else if (phaseEnd < phaseStart) {
                phaseTimer--;
            }
        }
    }

    // ================================================================
    //  Update
    // ================================================================

    /** Main update: processes input, movement and animation for the current state. */
    public final void update() {
        // The animation steps before the state logic, so isPhaseDone can report the end of the
        // window during this same update.
        advancePhase();

        // Move along with the actor the player stands on
        if (groundIndex >= 0) {
            // Adds the supporting actor's difference between cellX and originX, and between cellY
            // and originY, to the position so the player shifts along with that actor.
            posX += GameCanvas.actors[groundIndex].cellX - GameCanvas.actors[groundIndex].originX;
            posY += GameCanvas.actors[groundIndex].cellY - GameCanvas.actors[groundIndex].originY;
        }

        // Cases mostly write nextState and leave the change to the transition block after the
        // switch. Only case 28 calls setState itself.
        switch (baseState) {

            // ─── CASE 0: IDLE — Input dispatcher ─────────────────────
            case 0:
                // Idle checks input in a fixed priority, and once a step sets handled the later
                // steps are skipped. Step 9 (walk) leaves handled false, so the fall, crouch or
                // fire checks below it can still override its choice.
                if (isPhaseDone()) snapToGround();
                stage = 0;
                boolean handled = false;

                // 1. Up: start climbing
                if ((GameCanvas.takeKeys() & 1) != 0) {
                    // 8 >> facing gives flag 8 when facing right and 4 when facing left. Hits 128
                    // and 256 above the feet must both match before the ladder hold state 38
                    // starts.
                    if (GameCanvas.hitTestAt(0, -128, 0, 8 >> facing) != -1
                            && GameCanvas.hitTestAt(0, -256, 0, 8 >> facing) != -1) {
                        nextState = 38 + facing;
                        groundIndex = GameCanvas.hitActor;
                        handled = true;
                    }
                }

                // 2. Climb up a one-step ledge
                if (!handled && ((GameCanvas.takeKeys() & 1) != 0
                        || (facing == 1 && (GameCanvas.takeKeys() & 4) != 0)
                        || (facing == 0 && (GameCanvas.takeKeys() & 8) != 0))) {
                    // Needs a step one cell up ahead: no ground tile one cell forward at 256 up,
                    // nothing with flag 2 at 384 up, and a flag 4 hit one cell forward at 256 up.
                    // The transition into 14 then moves the player 256 up and one cell forward at
                    // once.
                    if (GameCanvas.findGroundTile(128, -256, 4) == -1
                            && GameCanvas.hitTestAt(0, -384, 2, 1) == -1
                            && GameCanvas.hitTestAt(128, -256, 4, 1) != -1) {
                        nextState = 14 + facing;
                        groundIndex = GameCanvas.hitActor;
                        handled = true;
                    }
                }

                // 3. Grab a higher ledge
                if (!handled && (GameCanvas.takeKeys() & 1) != 0
                        && GameCanvas.hitTestAt(128, -512, 0, 1) == -1
                        && GameCanvas.findGroundTile(0, -256, 0) == -1
                        && GameCanvas.hitTestAt(128, -384, 0, 1) != -1) {
                    // The lift of one cell before hanging means the hang state 12 starts at the
                    // ledge height. State 12 keeps that height until the player climbs or drops.
                    posY -= 128;
                    nextState = 12 + facing;
                    groundIndex = GameCanvas.hitActor;
                    handled = true;
                }

                // 4. Climb onto the highest ledge
                if (!handled && (GameCanvas.takeKeys() & 1) != 0
                        && GameCanvas.hitTestAt(128, -640, 4, 1) == -1
                        && GameCanvas.findGroundTile(0, -256, 2) == -1
                        && GameCanvas.hitTestAt(0, -640, 2, 1) == -1
                        && GameCanvas.hitTestAt(128, -512, 4, 1) != -1) {
                    // State 10 raises the player 256 when its animation ends and then lines up
                    // with this actor, so the actor's index is kept in groundIndex.
                    nextState = 10 + facing;
                    groundIndex = GameCanvas.hitActor;
                    handled = true;
                }

                // 5. Room entry
                if (!handled && (GameCanvas.takeKeys() & 1) != 0
                        && GameCanvas.hitTestAt(0, -256, 0, 64) != -1
                        && GameCanvas.hitTestAt(0, -128, 0, 64) != -1) {
                    // doors holds records of five values: a position to match, a target
                    // position, and a last value where -1 means continue to the next level.
                    // Setting entry past the end stops the loop after the first match.
                    for (int entry = 0; entry < GameCanvas.doors.length - 1; entry += 5) {
                        // Door positions are compared in 256-unit steps: with doors[entry] 3, any
                        // posX from 768 to 1023 matches. The vertical test uses the point one cell
                        // above the feet.
                        if ((posX >> 8) == GameCanvas.doors[entry]
                                && ((posY - 128) >> 8) == GameCanvas.doors[entry + 1]) {
                            GameCanvas.pendingDelay = 20;
                            if (GameCanvas.doors[entry + 4] == -1) {
                                GameCanvas.continueToNext = true;
                                if (GameCanvas.level == 1) {
                                    GameCanvas.startScript(17);
                                }
                            } else {
                                // The target keeps the player's offset inside its current 128-unit
                                // cell, and the target row is one past doors[entry + 3]. With
                                // doors[entry + 2] 5 and posX 330, targetX is 1280 + 74 = 1354.
                                GameCanvas.targetX = (GameCanvas.doors[entry + 2] << 8) + (posX & 127);
                                GameCanvas.targetY = ((GameCanvas.doors[entry + 3] + 1) << 8) + (posY & 127);
                            }
                            nextState = 0 + facing;
                            entry = GameCanvas.doors.length;
                            handled = true;
                        }
                    }
                }

                // 6. Jump straight up
                if (!handled && (GameCanvas.takeKeys() & 1) != 0
                        && GameCanvas.findGroundTile(0, -256, 2) == -1) {
                    // Reached only when no ladder, ledge or door above matched. It needs no ground
                    // tile 256 above the feet.
                    nextState = 48 + facing;
                    handled = true;
                }

                // 7. Turn and climb down a ledge
                if (!handled && ((GameCanvas.takeKeys() & 2) != 0
                        || (facing == 1 && (GameCanvas.takeKeys() & 4) != 0)
                        || (facing == 0 && (GameCanvas.takeKeys() & 8) != 0))) {
                    // Needs an open drop ahead: nothing one cell forward at 128 up, no ground tile
                    // one cell forward and 256 down, and a flag 4 hit there. 17 - facing is state
                    // 16 with the opposite facing (facing right gives 17, facing left gives 16),
                    // so the player turns around to climb down.
                    if (GameCanvas.hitTestAt(128, -128, 4, 1) == -1
                            && GameCanvas.findGroundTile(128, 256, 4) == -1
                            && GameCanvas.hitTestAt(128, 256, 4, 1) != -1) {
                        nextState = 17 - facing;
                        groundIndex = GameCanvas.hitActor;
                        handled = true;
                    }
                }

                // 8. Down: climb down ahead or behind
                if (!handled && (GameCanvas.takeKeys() & 2) != 0) {
                    // Down alone needs the same open drop ahead but no hit, and it also turns
                    // around. Otherwise a clear cell behind, at feet level and 256 below, starts a
                    // climb down that keeps the current facing.
                    if (GameCanvas.hitTestAt(128, -128, 4, 1) == -1
                            && GameCanvas.findGroundTile(128, 256, 4) == -1) {
                        nextState = 17 - facing;
                        handled = true;
                    } else if (GameCanvas.findGroundTile(-128, 0, 4) == -1
                            && GameCanvas.findGroundTile(-128, 256, 4) == -1) {
                        nextState = 16 + facing;
                        handled = true;
                    }
                }

                // 9. Left/right: turn or walk
                if (!handled && ((GameCanvas.takeKeys() & 4) != 0 || (GameCanvas.takeKeys() & 8) != 0)) {
                    // Pressing against the facing turns on the spot into state 1 or 0 and arms
                    // cooldown. With the key held after the turn, two updates only count cooldown
                    // down to zero, and the stride starts on the third.
                    if ((GameCanvas.takeKeys() & 4) != 0 && facing == 0) {
                        cooldown = 2;
                        nextState = 1;
                    } else if ((GameCanvas.takeKeys() & 8) != 0 && facing == 1) {
                        cooldown = 2;
                        nextState = 0;
                    } else if (cooldown <= 0) {
                        int offsetY = 0;
                        boolean hasFloor = false;
                        int startStage = stage;
                        // Scans each cell of the stride ahead with flag 5. A hit 128 up is a step
                        // up (offsetY -128), a hit at feet level keeps 0, and a hit 128 down is a
                        // step down (offsetY 128). A step or a gap cuts the stride at that cell by
                        // setting stage to it, which also ends the loop, and the last cell scanned
                        // decides hasFloor.
                        for (int step = 0; step <= stage; step++) {
                            if (GameCanvas.hitTestAt((step + 1) * 128, -128, 5, 1) != -1) {
                                hasFloor = true; offsetY = -128; stage = step;
                            } else if (GameCanvas.hitTestAt((step + 1) * 128, 0, 5, 1) != -1) {
                                hasFloor = true;
                            } else if (GameCanvas.hitTestAt((step + 1) * 128, 128, 5, 1) != -1) {
                                hasFloor = true; offsetY = 128; stage = step;
                            } else {
                                hasFloor = false; stage = step;
                            }
                        }
                        // With no floor in a one-cell stride the player only faces the held way:
                        // the right key gives 0 and any other gives 1.
                        if (!hasFloor && startStage == 0) {
                            nextState = 0 + (((GameCanvas.takeKeys() & 8) != 0) ? 0 : 1);
                        } else {
                            int wallAt = -1;
                            // Looks for a ground tile in each stride cell at the chosen height. A
                            // tile in the first cell (wallAt 0) blocks the move. A tile further on
                            // shortens the stride to end just before it and cancels the height
                            // change, so stage 1 with a tile at step 1 becomes a one-cell walk
                            // (6).
                            for (int step = 0; step <= stage; step++) {
                                if (GameCanvas.findGroundTile((step + 1) * 128, offsetY, 5) != -1) {
                                    wallAt = step; step = stage + 1;
                                }
                            }
                            if (wallAt != 0) {
                                if (wallAt != -1) { stage = wallAt - 1; offsetY = 0; }
                                if (stage == 0) nextState = 6;
                                else nextState = 8;
                                nextState += facing;
                                slideOffset = offsetY;
                                // The actor under the landing cell becomes the new ground, so the
                                // snap at the end of the stride aligns to it.
                                if (GameCanvas.hitTestAt((stage + 1) * 128, offsetY, 5, 1) != -1) {
                                    groundIndex = GameCanvas.hitActor;
                                }
                            }
                        }
                    } else cooldown--;
                }

                // 10. Keys 1/3: face that way and leap
                if (!handled && (GameCanvas.pressedKeys == 49 || GameCanvas.pressedKeys == 51)) {
                    // pressedKeys is compared as a whole value, not as a bit mask. facing is set
                    // before the leap checks, so the later steps of this update use the new facing
                    // even when the leap is refused.
                    if (GameCanvas.pressedKeys == 49) facing = 1;
                    else if (GameCanvas.pressedKeys == 51) facing = 0;
                    if (GameCanvas.hitTestAt(128, -128, 1, 2) == -1
                            && GameCanvas.findGroundTile(128, 0, 3) == -1
                            && GameCanvas.findGroundTile(128, -128, 3) == -1) {
                        nextState = 28 + facing;
                        // An actor hit four cells (512 units) ahead becomes the ground before the
                        // leap starts. With no hit, groundIndex is cleared.
                        if (GameCanvas.hitTestAt(512, 0, 1, 7) != -1) groundIndex = GameCanvas.hitActor;
                        else groundIndex = -1;
                        handled = true;
                    }
                }

                // 11. Fall
                if (!handled && GameCanvas.hitTestAt(0, 0, 0, 1) == -1) {
                    nextState = 32 + facing;
                    // fallCount restarts at zero, so the transition turns this fall into the short
                    // fall 46.
                    GameCanvas.fallCount = 0;
                    groundIndex = -1;
                    handled = true;
                }

                // 12. Crouch, picking up items underfoot
                if (!handled && (GameCanvas.takeKeys() & 2) != 0) {
                    boolean pickedUp = false;
                    // Checks all 20 effect slots. An item counts when it is active, in state 3 and
                    // in the same 128-unit cell as the player, and every matching item is
                    // collected in the same crouch.
                    for (int slot = 0; slot < 20; slot++) {
                        if (GameCanvas.effects[slot].active
                                && (posX >> 7) == (GameCanvas.effects[slot].posX >> 7)
                                && (posY >> 7) == (GameCanvas.effects[slot].posY >> 7)
                                && GameCanvas.effects[slot].state == 3) {
                            if (GameCanvas.level == 1) {
                                if (GameCanvas.effects[slot].kind == 0) GameCanvas.startScript(14);
                                else if (GameCanvas.effects[slot].kind == 2) {
                                    // Kind 2 raises maxHealth by 73 on level 1 only, then heals by
                                    // the new maximum, which the cap turns into a full refill.
                                    // From 1024 of 1024 the result is 1097 of 1097.
                                    maxHealth += 73;
                                    adjustHealth(maxHealth);
                                    GameCanvas.startScript(15);
                                } else if (GameCanvas.effects[slot].kind == 3) GameCanvas.startScript(16);
                            }
                            if (GameCanvas.effects[slot].kind == 0 || GameCanvas.effects[slot].kind == 1) {
                                // Kinds 0 and 1 heal on every level: kind 0 by 256 and kind 1 by
                                // 1024, both capped at maxHealth.
                                adjustHealth(GameCanvas.effects[slot].kind == 0 ? 256 : 1024);
                            }
                            pickedUp = true;
                            GameCanvas.effects[slot].flags |= 4;
                            GameCanvas.releaseEffect(GameCanvas.effects[slot]);
                        }
                    }
                    // State 40 plays the pickup animation. With nothing collected, the player just
                    // crouches (state 2).
                    if (pickedUp) nextState = 40 + facing;
                    else nextState = 2 + facing;
                    handled = true;
                }

                // 13. Fire: grab an object, throw, or use the shield
                if (!handled && (GameCanvas.takeKeys() & 16) != 0) {
                    // Grabbing needs flag 2 hits one cell ahead at both 256 and 128 above the
                    // feet. The hit actor becomes both ground and target.
                    if (GameCanvas.hitTestAt(128, -256, 0, 2) != -1
                            && GameCanvas.hitTestAt(128, -128, 0, 2) != -1) {
                        nextState = 26 + facing;
                        groundIndex = GameCanvas.hitActor; targetIndex = GameCanvas.hitActor;
                        GameCanvas.resetInput();
                    } else if (!hasShield) {
                        boolean noThrowActive = true;
                        // Any active effect in state 0 among the 20 slots blocks a new throw.
                        for (int slot = 0; slot < 20; slot++) {
                            if (GameCanvas.effects[slot].active && GameCanvas.effects[slot].state == 0) { noThrowActive = false; break; }
                        }
                        if (noThrowActive) nextState = 4 + facing;
                    } else if (hasShield) nextState = 44 + facing;
                }
                break;

            // ─── CASE 2: Crouch ───────────────────────────────────
            case 2:
                if (isPhaseDone()) snapToGround();
                // The player stays crouched while down (bit 2) is held, and stands again on the
                // first update without it.
                if ((GameCanvas.takeKeys() & 2) != 0) break;
                nextState = 0 + facing;
                break;

            // ─── CASE 4: Throw ────────────────────────────────────
            case 4:
                if (isPhaseDone()) {
                    // The thrown effect appears when the animation ends, 32 units ahead of the
                    // player's centre and 160 above the feet.
                    GameCanvas.spawnEffect(0,
                        posX + (facing == 0 ? 32 : -32),
                        posY - 128 - 32,
                        facing, -1, -1, false);
                    snapToGround();
                    nextState = 0 + facing;
                }
                break;

            // ─── CASE 6: Walk ─────────────────────────────────────
            case 6:
                // Each update moves a share of the stride: stage 0 gives 128 / 3 = 42 units and
                // stage 1 gives 256 / 3 = 85. The factor 1 - 2 * facing makes the move positive
                // facing right and negative facing left.
                posX += 128 * (stage + 1) / 3 * (1 - (facing << 1));
                if (isPhaseDone()) {
                    if (slideOffset > 0) { posY += slideOffset; slideOffset = 0; }
                    nextState = 0 + facing;
                    // Holding the facing key when a stride ends chains straight into the next one,
                    // using the same floor and wall scans as idle.
                    if ((facing == 1 && (GameCanvas.takeKeys() & 4) != 0)
                            || (facing == 0 && (GameCanvas.takeKeys() & 8) != 0)) {
                        // A repeated direction key starts a longer stride
                        if (GameCanvas.keyIndex >= 1 && GameCanvas.keySequence[0] == GameCanvas.keySequence[1] && GameCanvas.keySequence[0] != 0) {
                            jumpQueued = true;
                            GameCanvas.keyIndex = 0;
                            GameCanvas.keySequence[0] = 0;
                            GameCanvas.keySequence[1] = 0;
                        }
                        // A queued double tap makes this stride two cells long.
                        if (jumpQueued) { stage = 1; jumpQueued = false; }
                        int offsetY = 0; boolean hasFloor = false; int startStage = stage;
                        for (int step = 0; step <= stage; step++) {
                            if (GameCanvas.hitTestAt((step+1)*128, -128, 5, 1) != -1) { hasFloor = true; offsetY = -128; stage = step; }
                            else if (GameCanvas.hitTestAt((step+1)*128, 0, 5, 1) != -1) hasFloor = true;
                            else if (GameCanvas.hitTestAt((step+1)*128, 128, 5, 1) != -1) { hasFloor = true; offsetY = 128; stage = step; }
                            else { hasFloor = false; stage = step; }
                        }
                        if (hasFloor || startStage != 0) {
                            int wallAt = -1;
                            for (int step = 0; step <= stage; step++) {
                                if (GameCanvas.findGroundTile((step+1)*128, offsetY, 5) != -1) { wallAt = step; step = stage + 1; }
                            }
                            if (wallAt != 0) {
                                if (wallAt != -1) { stage = wallAt - 1; offsetY = 0; }
                                if (stage == 0) nextState = 6; else nextState = 8;
                                nextState += facing;
                                // When the next stride stays in the same state, no transition
                                // runs, and this swaps between two halves of the cycle: frames 0
                                // to 2, then frames 3 to 5. If the state changes instead, setState
                                // reloads the window and overrides these values.
                                if (phaseEnd == 2) { phaseTimer = 3; phaseEnd = 5; }
                                else { phaseTimer = 0; phaseEnd = 2; }
                                slideOffset = offsetY;
                                if (GameCanvas.hitTestAt((stage+1)*128, offsetY, 5, 1) != -1) groundIndex = GameCanvas.hitActor;
                            }
                        } else nextState = 0 + (((GameCanvas.takeKeys() & 8) != 0) ? 0 : 1);
                    }
                    // The fall check comes last, so it overrides a chained stride whenever nothing
                    // is under the feet after the move.
                    if (GameCanvas.hitTestAt(0, 0, 0, 1) == -1) {
                        nextState = 32 + facing;
                        GameCanvas.fallCount = 0;
                        groundIndex = -1;
                    }
                    snapToGround();
                } else {
                    stage = 0;
                    if (slideOffset < 0) { posY += slideOffset; slideOffset = 0; }
                    // Clearing phaseTick after advancePhase restarts the count toward phaseLength
                    // on every update of the move. The same reset recurs in the other waiting
                    // states below.
                    phaseTick = 0;
                }
                break;

            // ─── CASE 8: Run ─────────────────────────────────────
            case 8:
                posX += 128 * (stage + 1) / 3 * (1 - (facing << 1));
                if (isPhaseDone()) {
                    // Each completed run stride leaves effect 29 at the feet, 32 units ahead of
                    // the centre.
                    GameCanvas.spawnEffect(29, posX + (facing == 0 ? 32 : -32), posY, facing, -1, -1, false);
                    if (slideOffset > 0) { posY += slideOffset; slideOffset = 0; }
                    nextState = 0 + facing;
                    if ((facing == 1 && (GameCanvas.takeKeys() & 4) != 0)
                            || (facing == 0 && (GameCanvas.takeKeys() & 8) != 0)) {
                        int offsetY = 0; boolean hasFloor = false; int startStage = stage;
                        for (int step = 0; step <= stage; step++) {
                            if (GameCanvas.hitTestAt((step+1)*128, -128, 5, 1) != -1) { hasFloor=true; offsetY=-128; stage=step; }
                            else if (GameCanvas.hitTestAt((step+1)*128, 0, 5, 1) != -1) hasFloor=true;
                            else if (GameCanvas.hitTestAt((step+1)*128, 128, 5, 1) != -1) { hasFloor=true; offsetY=128; stage=step; }
                            else { hasFloor=false; stage=step; }
                        }
                        if (hasFloor || startStage != 0) {
                            int wallAt = -1;
                            for (int step = 0; step <= stage; step++) {
                                if (GameCanvas.findGroundTile((step+1)*128, offsetY, 5) != -1) { wallAt = step; step = stage+1; }
                            }
                            if (wallAt != 0) {
                                if (wallAt != -1) { stage = wallAt-1; offsetY = 0; }
                                if (stage == 0) nextState = 6; else nextState = 8;
                                // A run does not change height. If the scan found a step, the next
                                // stride becomes a walk with offsetY cleared.
                                if (offsetY != 0 && nextState == 8) { nextState = 6; offsetY = 0; }
                                nextState += facing;
                                if (phaseEnd == 2) { phaseTimer = 3; phaseEnd = 5; }
                                else { phaseTimer = 0; phaseEnd = 2; }
                                slideOffset = offsetY;
                                if (GameCanvas.hitTestAt((stage+1)*128, offsetY, 5, 1) != -1) groundIndex = GameCanvas.hitActor;
                            }
                        } else nextState = 0 + (((GameCanvas.takeKeys() & 8) != 0) ? 0 : 1);
                    }
                    if (GameCanvas.hitTestAt(0, 0, 0, 1) == -1) {
                        nextState = 32 + facing; GameCanvas.fallCount = 0; groundIndex = -1;
                    }
                    snapToGround();
                } else {
                    if (slideOffset < 0) { posY += slideOffset; slideOffset = 0; }
                    phaseTick = 0;
                }
                break;

            // ─── CASE 10: Climb onto a high ledge ───────────────
            case 10:
                if (isPhaseDone()) {
                    // The climb ends 256 higher. With no ground tile at the new feet, the player
                    // hangs lined up with the ledge actor: 64 units left of its cellX when facing
                    // right, or 64 past its right side (columns of 256 units) when facing left. A
                    // ground tile there turns the climb into a fall.
                    posY -= 256;
                    if (GameCanvas.findGroundTile(0, 0, 0) == -1) {
                        nextState = 12 + facing;
                        if (groundIndex >= 0) {
                            posY = GameCanvas.actors[groundIndex].cellY + 256;
                            if (facing == 0) posX = GameCanvas.actors[groundIndex].cellX - 64;
                            else posX = GameCanvas.actors[groundIndex].cellX + GameCanvas.actors[groundIndex].columns * 256 + 64;
                        }
                    } else {
                        nextState = 32 + facing; GameCanvas.fallCount = 0; groundIndex = -1;
                    }
                    snapToGround();
                } else phaseTick = 0;
                break;

            // ─── CASE 12: Hanging from a ledge ──────────────────
            case 12:
                if (isPhaseDone()) {
                    // A flag 128 hit 128 above enters the moving hang 50. Otherwise, with neither
                    // up nor the facing key held, the player stands if something is underfoot, or
                    // drops on down or the backward key.
                    if (GameCanvas.hitTestAt(0, -128, 0, 128) != -1) nextState = 50 + facing;
                    else if (!((GameCanvas.takeKeys() & 1) != 0
                            || (facing == 1 && (GameCanvas.takeKeys() & 4) != 0)
                            || (facing == 0 && (GameCanvas.takeKeys() & 8) != 0))) {
                        if (GameCanvas.hitTestAt(0, 0, 0, 1) != -1) {
                            nextState = 0 + facing; groundIndex = GameCanvas.hitActor;
                        } else if ((GameCanvas.takeKeys() & 2) != 0
                                || (facing == 1 && (GameCanvas.takeKeys() & 8) != 0)
                                || (facing == 0 && (GameCanvas.takeKeys() & 4) != 0)) {
                            if (GameCanvas.hitTestAt(0, 128, 4, 1) != -1) {
                                // For a ledge one cell below, the 128 lift here plus the 256 drop
                                // that the transition adds for state 18 lands the player 128
                                // lower. A ledge two cells below lands them 256 lower.
                                posY -= 128; nextState = 18 + facing; groundIndex = GameCanvas.hitActor;
                            } else if (GameCanvas.hitTestAt(0, 256, 4, 1) != -1) {
                                nextState = 18 + facing; groundIndex = GameCanvas.hitActor;
                            } else { nextState = 32 + facing; GameCanvas.fallCount=0; groundIndex=-1; }
                        }
                    } else {
                        // Up or the facing key climbs over the ledge only when nothing with flag 4
                        // is 384 up and no ground tile is one cell forward at 256 up.
                        if (GameCanvas.hitTestAt(0, -384, 4, 1) == -1
                                && GameCanvas.findGroundTile(128, -256, 4) == -1) {
                            nextState = 14 + facing;
                        }
                    }
                    snapToGround();
                } else phaseTick = 0;
                break;

            // ─── CASE 14: Climb up a step ───────────────────────
            case 14:
                if (isPhaseDone()) { nextState = 0 + facing; snapToGround(); }
                else phaseTick = 0;
                break;

            // ─── CASE 16: Climb down ────────────────────────────
            case 16:
                if (isPhaseDone()) {
                    posY += 256;
                    // Ends one cell lower and one cell back: 256 down and 128 against the facing.
                    // A ladder there (flag 8 >> facing at 128 and 256 up) leads to the ladder
                    // hold; otherwise the player hangs.
                    posX += -128 * (1 - (facing << 1));
                    if (GameCanvas.hitTestAt(0, -128, 0, 8>>facing) != -1
                            && GameCanvas.hitTestAt(0, -256, 0, 8>>facing) != -1) {
                        nextState = 38 + facing;
                    } else nextState = 12 + facing;
                    snapToGround();
                } else phaseTick = 0;
                break;

            // ─── CASE 18: Drop down from a ledge ────────────────
            case 18:
                if (isPhaseDone()) { nextState = 0 + facing; snapToGround(); }
                else phaseTick = 0;
                break;

            // ─── CASE 20/22: Push/pull an object ────────────────
            case 20: case 22:
                // Called only to loop the animation back to phaseStart. The push ends when the
                // object's path runs out, not when the animation does.
                isPhaseDone();
                // The held object follows its path while path is set. Once it is null, the
                // object is aligned to the 128-unit grid and the player goes back to holding it.
                if (GameCanvas.actors[targetIndex].path == null) {
                    // For example, cellX 1000 becomes 896, the start of its 128-unit cell.
                    GameCanvas.actors[targetIndex].cellX = GameCanvas.actors[targetIndex].cellX >> 7 << 7;
                    GameCanvas.actors[targetIndex].cellY = GameCanvas.actors[targetIndex].cellY >> 7 << 7;
                    nextState = (baseState == 20 ? 24 : 26) + facing;
                    snapToGround();
                }
                break;

            // ─── CASE 24/26: Holding an object ──────────────────
            case 24: case 26:
                // Fire releases the object only when something is underfoot, and the input is
                // cleared as the player returns to standing.
                if (isPhaseDone()) snapToGround(); else phaseTick = 0;
                if ((GameCanvas.takeKeys() & 16) != 0) {
                    if (GameCanvas.hitTestAt(0, 0, 0, 1) != -1) {
                        groundIndex = GameCanvas.hitActor;
                        nextState = 0 + facing;
                        GameCanvas.resetInput();
                        GameCanvas.pressedActions = 0;
                    }
                } else {
                    if ((GameCanvas.takeKeys() & 4) != 0 || (GameCanvas.takeKeys() & 8) != 0) {
                        // Any move needs nothing with flag 24 at 384 up, both one and two cells
                        // ahead.
                        if (GameCanvas.hitTestAt(128, -384, 24, 2) == -1
                                && GameCanvas.hitTestAt(256, -384, 24, 2) == -1) {
                            int pushDir = 0;
                            // The facing key pushes: cells at 384 and 512 ahead must have no
                            // ground tile and a flag 24 hit. The opposite key pulls and needs the
                            // same at 128 and 256 behind.
                            if (facing == 1 ? (GameCanvas.takeKeys() & 4) != 0
                                    : (GameCanvas.takeKeys() & 8) != 0) {
                                if (GameCanvas.findGroundTile(384, 0, 12) == -1
                                        && GameCanvas.findGroundTile(512, 0, 24) == -1
                                        && GameCanvas.hitTestAt(384, 0, 24, 1) != -1
                                        && GameCanvas.hitTestAt(512, 0, 24, 1) != -1) {
                                    pushDir = 1; nextState = 20 + facing;
                                }
                            } else if ((facing == 1 ? (GameCanvas.takeKeys() & 8) != 0
                                    : (GameCanvas.takeKeys() & 4) != 0)) {
                                if (GameCanvas.findGroundTile(-128, 0, 12) == -1
                                        && GameCanvas.findGroundTile(-256, 0, 24) == -1
                                        && GameCanvas.hitTestAt(-128, 0, 24, 1) != -1
                                        && GameCanvas.hitTestAt(-256, 0, 24, 1) != -1) {
                                    pushDir = -1; nextState = 22 + facing;
                                }
                            }
                            if (pushDir != 0) {
                                // Build a 7-point path (5 bytes each) for the object to follow
                                GameCanvas.actors[targetIndex].path = new byte[35];
                                for (int point = 0; point < 7; point++) {
                                    // Byte 0 of each point is 0 for the first point and 3 for the
                                    // rest. Bytes 1 and 2 hold x, and bytes 3 and 4 hold y, each
                                    // split into high and low byte.
                                    GameCanvas.actors[targetIndex].path[point*5+0] = (byte)(point==0 ? 0:3);
                                    GameCanvas.actors[targetIndex].path[point*5+3] = (byte)(GameCanvas.actors[targetIndex].cellY >> 8);
                                    GameCanvas.actors[targetIndex].path[point*5+4] = (byte)(GameCanvas.actors[targetIndex].cellY & 255);
                                    // point >> 1 repeats each offset twice, giving x offsets 0, 0,
                                    // 85, 85, 170, 170 and 256, a move of two cells. The facing
                                    // factor flips the sign, so a push always moves away from the
                                    // player and a pull toward them.
                                    int pointX = GameCanvas.actors[targetIndex].cellX + pushDir*((point>>1)*256)/3 * (1-(facing<<1));
                                    GameCanvas.actors[targetIndex].path[point*5+1] = (byte)(pointX >> 8);
                                    GameCanvas.actors[targetIndex].path[point*5+2] = (byte)(pointX & 255);
                                }
                                // The path starts from its first frame, and the actor's bounds are
                                // recomputed before it moves.
                                GameCanvas.actors[targetIndex].pathFrame = 0;
                                GameCanvas.actors[targetIndex].onPath = true;
                                GameCanvas.initActorBounds(GameCanvas.actors[targetIndex]);
                            }
                        }
                    }
                }
                break;

            // ─── CASE 28: Prepare to leap ───────────────────────
            case 28:
                if (isPhaseDone()) {
                    // Case 28 enters the leap itself and starts it at frame 0. Since nextState
                    // then equals prevState, the transition block does nothing this update.
                    nextState = 30 + facing;
                    setState(nextState);
                    phaseTimer = 0;
                    snapToGround();
                } else phaseTick = 0;
                break;

            // ─── CASE 30: Leap forward ──────────────────────────
            case 30:
                // 515 * (1 - 2 * facing) / 5 moves the player 103 units forward on each update of
                // the leap.
                posX += 515 * (1 - (facing << 1)) / 5;
                if (isPhaseDone()) {
                    // At the end of the leap the player lands on anything underfoot, otherwise
                    // tries one cell lower before falling.
                    if (GameCanvas.hitTestAt(0, 0, 0, 1) == -1) {
                        posY += 128;
                        if (GameCanvas.hitTestAt(0, 0, 0, 1) == -1) {
                            // fallCount 2 starts the fall off a leap part-way. The transition still
                            // turns it into the short fall 46.
                            nextState = 32 + facing; GameCanvas.fallCount = 2; groundIndex = -1;
                        } else { groundIndex = GameCanvas.hitActor; nextState = 0+facing; }
                    } else { groundIndex = GameCanvas.hitActor; nextState = 0+facing; }
                    snapToGround();
                } else {
                    // A ground tile one cell ahead cuts the leap short; at frame 1 the check is
                    // 128 higher. At frame 2 the player is also lifted 128, then lands or falls.
                    if (GameCanvas.findGroundTile(128, phaseTimer==1 ? -128 : 0, 0) != -1) {
                        posY -= phaseTimer==2 ? 128 : 0;
                        if (GameCanvas.hitTestAt(0, 0, 0, 1) == -1) {
                            nextState = 32 + facing; GameCanvas.fallCount = 0; groundIndex = -1;
                        } else { nextState = 0+facing; groundIndex = GameCanvas.hitActor; }
                        snapToGround();
                    }
                    phaseTick = 0;
                }
                break;

            // ─── CASE 32: Fall ──────────────────────────────────
            case 32:
                // fallCount counts updates spent falling, at one cell (128 units) each.
                GameCanvas.fallCount++;
                // Falls one cell on every update, without waiting for the animation.
                posY += 128;
                if (GameCanvas.hitTestAt(0, 0, 0, 1) != -1) {
                    nextState = 0 + facing;
                    groundIndex = GameCanvas.hitActor;
                    // Damage grows with the square of cells fallen past two. Bonus 4 costs 100 and
                    // fallCount 6 costs 400, against a starting health of 1024.
                    if (GameCanvas.fallCount > 3) adjustHealth(-(25 * (GameCanvas.fallCount-2) * (GameCanvas.fallCount-2)));
                    // Landing puts the feet exactly on the actor's cellY.
                    if (groundIndex >= 0) posY = GameCanvas.actors[groundIndex].cellY;
                }
                break;

            // ─── CASE 34/36/38: Climbing up/down/holding ────────
            case 34: case 36: case 38:
                // Ladder climbing moves 32 units on each update, up in 34 and down in 36, while 38
                // holds still.
                if (baseState == 34) posY -= 32;
                else if (baseState == 36) posY += 32;
                if (isPhaseDone()) {
                    nextState = 38 + facing;
                    // At each animation end, up keeps climbing if the ladder goes on 384 up, or
                    // climbs off the top into 14 when clear. Down keeps climbing, steps onto
                    // something underfoot, or falls where the ladder ends; with neither key held
                    // the player holds on (38).
                    if ((GameCanvas.takeKeys() & 1) != 0) {
                        if (GameCanvas.hitTestAt(0, -384, 4, 8>>facing) != -1) {
                            nextState = 34 + facing;
                        } else if (GameCanvas.hitTestAt(0, -384, 2, 1) == -1
                                && GameCanvas.findGroundTile(128, -256, 4) == -1) {
                            nextState = 14 + facing;
                        }
                    } else if ((GameCanvas.takeKeys() & 2) != 0) {
                        if (GameCanvas.hitTestAt(0, 0, 4, 8>>facing) != -1) {
                            nextState = 36 + facing;
                        } else if (GameCanvas.hitTestAt(0, 0, 0, 1) != -1) {
                            nextState = 0 + facing; groundIndex = GameCanvas.hitActor;
                        } else if (GameCanvas.hitTestAt(0, -128, 4, 8>>facing) != -1) {
                            nextState = 36 + facing;
                        } else { nextState = 32 + facing; GameCanvas.fallCount=0; groundIndex=-1; }
                    }
                    snapToGround();
                } else phaseTick = 0;
                break;

            // ─── CASE 40: Item pickup ───────────────────────────
            case 40:
                if (isPhaseDone()) { snapToGround(); nextState = 0 + facing; }
                else phaseTick = 0;
                break;

            // ─── CASE 42: Death ─────────────────────────────────
            case 42:
                if (isPhaseDone()) {
                    if (!GameCanvas.showRetry) {
                        GameCanvas.showRetry = true;
                        GameCanvas.pendingDelay = 20;
                    }
                    phaseTimer = phaseEnd;
                    // Holds the animation on its last frame. showRetry makes sure pendingDelay is
                    // set only once.
                    snapToGround();
                } else phaseTick = 0;
                break;

            // ─── CASE 44: Return to idle ────────────────────────
            case 44:
                if (isPhaseDone()) { nextState = 0 + facing; snapToGround(); }
                else phaseTick = 0;
                break;

            // ─── CASE 46: Short fall, may still grab a ledge ────
            case 46:
                if (isPhaseDone()) {
                    // Each step of the short fall drops one cell. While fallCount is below 4 after
                    // the increment, the player can still catch a ledge ahead or a ladder. Later
                    // steps stop only on landing or on a flag 128 hit above.
                    GameCanvas.fallCount++;
                    posY += 128;
                    if (GameCanvas.fallCount < 4 && GameCanvas.hitTestAt(128, -384, 0, 1) == -1
                            && GameCanvas.hitTestAt(128, -256, 0, 1) != -1) {
                        nextState = 12 + facing; groundIndex = GameCanvas.hitActor;
                        if (groundIndex >= 0) {
                            posY = GameCanvas.actors[groundIndex].cellY + 256;
                            // Lines up with the ledge the same way as state 10: 64 units outside
                            // the actor's left or right edge.
                            if (facing == 0) posX = GameCanvas.actors[groundIndex].cellX - 64;
                            else posX = GameCanvas.actors[groundIndex].cellX + GameCanvas.actors[groundIndex].columns*256 + 64;
                        }
                    } else if (GameCanvas.fallCount < 4
                            && GameCanvas.hitTestAt(0, -384, 0, 8>>facing) != -1
                            && GameCanvas.hitTestAt(0, -256, 0, 8>>facing) != -1) {
                        nextState = 38 + facing; groundIndex = GameCanvas.hitActor;
                    } else if (GameCanvas.hitTestAt(0, 0, 0, 1) != -1) {
                        nextState = 0 + facing; groundIndex = GameCanvas.hitActor;
                        if (GameCanvas.fallCount > 3) adjustHealth(-(25 * (GameCanvas.fallCount-2) * (GameCanvas.fallCount-2)));
                        if (groundIndex >= 0) posY = GameCanvas.actors[groundIndex].cellY;
                    } else if (GameCanvas.hitTestAt(0, -256, 0, 128) != -1) {
                        // A flag 128 hit 256 up catches the player into the moving hang and clears
                        // the fall count.
                        nextState = 50 + facing; GameCanvas.fallCount = 0;
                    }
                } else phaseTick = 0;
                break;

            // ─── CASE 48: Jump straight up ──────────────────────
            case 48:
                if (isPhaseDone()) {
                    GameCanvas.fallCount = 0;
                    nextState = 46 + facing;
                    snapToGround();
                } else { posY -= 85; phaseTick = 0; }
                break;

            // ─── CASE 50/52: Hanging, moving along ──────────────
            case 50: case 52:
                // State 52 slides 32 units per update in the facing direction, and 50 hangs in
                // place.
                if (baseState == 52) posX += 32 * (1 - (facing << 1));
                if (isPhaseDone()) {
                    nextState = 50 + facing;
                    if ((GameCanvas.takeKeys() & 4) == 0 && (GameCanvas.takeKeys() & 8) == 0) {
                        if ((GameCanvas.takeKeys() & 1) != 0
                                && GameCanvas.hitTestAt(128, -128, 4, 128) == -1
                                && GameCanvas.hitTestAt(0, -384, 2, 1) == -1
                                && GameCanvas.findGroundTile(128, -256, 4) == -1) {
                            nextState = 14 + facing;
                        }
                    } else if ((GameCanvas.takeKeys() & 4) != 0 && facing == 0) {
                        // The opposite key turns on the spot: 51 faces left, 50 faces right.
                        nextState = 51;
                    } else if ((GameCanvas.takeKeys() & 8) != 0 && facing == 1) {
                        nextState = 50;
                    } else {
                        if (GameCanvas.hitTestAt(128, -128, 4, 128) != -1)
                            nextState = 52 + facing;
                        else if (GameCanvas.hitTestAt(0, -384, 2, 1) == -1
                                && GameCanvas.findGroundTile(128, -256, 4) == -1)
                            nextState = 14 + facing;
                    }
                    snapToGround();
                } else phaseTick = 0;
                break;
        }

        // ─── Post-switch: death check ──────────────────────────
        if (health <= 0) nextState = 42 + facing;

        // ─── Post-switch: state transition ──────────────────────
        if (nextState != prevState) {
            int oldState = prevState;
            int oldBase = oldState & -2;
            // Falls go through the short fall 46 while fallCount is under 4. Coming from idle with
            // fallCount 0, nextState stays 32 while prevState becomes 46, so later updates repeat
            // this redirect until fallCount reaches 4 and state 32 is entered.
            if ((nextState & -2) == 32 && GameCanvas.fallCount < 4) {
                setState(46 + (nextState & 1));
            } else {
                setState(nextState);
            }
            // The climb-up and drop states move the body as they start: 14 moves 256 up and one
            // cell forward, 18 moves 256 down, so their animations play from the new spot.
            if (baseState == 14) { posY -= 256; posX += 128 * (1 - (facing << 1)); }
            else if (baseState == 18) { posY += 256; }
            // Death in mid-air is put off: with nothing underfoot the player keeps falling, in 32
            // if already in the long fall and otherwise in 46. nextState stays 42, so death is
            // tried again on every update until the player lands.
            if (baseState == 42) {
                if (GameCanvas.hitTestAt(0, 0, 0, 1) == -1) {
                    setState((oldBase == 32 ? 32 : 46) + (nextState & 1));
                    this.prevState = (oldBase == 32 ? 32 : 46) + (nextState & 1);
                }
            }
            // Any transition other than into a walk clears the double-tap history.
            if (baseState != 6) {
                GameCanvas.keyIndex = 0;
                GameCanvas.keySequence[0] = 0;
                GameCanvas.keySequence[1] = 0;
            }
        }
    }

    // ================================================================
    //  Helpers
    // ================================================================

    /** Snaps the position to the cell grid, relative to the ground actor if any. */
    public final void snapToGround() {
        if (groundIndex >= 0) {
            // Snaps to the ground actor's grid and centres x in the cell. With cellX 40 and posX
            // 300, (260 >> 7 << 7) + 64 + 40 gives 360. With no actor, posX 300 becomes 256 + 64 =
            // 320.
            posX = ((posX - GameCanvas.actors[groundIndex].cellX) >> 7 << 7) + 64 + GameCanvas.actors[groundIndex].cellX;
            posY = ((posY - GameCanvas.actors[groundIndex].cellY) >> 7 << 7) + GameCanvas.actors[groundIndex].cellY;
        } else {
            posX = (posX >> 7) << 7;
            posY = (posY >> 7) << 7;
            posX += 64;
        }
    }

    /** Enters a state and loads its animation data. */
    public final void setState(int state) {
        // facing and baseState both come from the one state number, so callers pass the combined
        // value: 13 means base 12 facing left.
        prevState  = state;
        facing     = prevState & 1;
        baseState  = prevState & -2;
        // Both facings share one record of three values; state 13 reads entries 18 to 20.
        int index = (prevState >> 1) * 3;
        phaseStart  = GameData.tileAttributes[index + 0];
        phaseEnd    = GameData.tileAttributes[index + 1];
        phaseLength = GameData.tileAttributes[index + 2];
        // Walk and run start with phaseEnd 2 whatever the table holds; cases 6 and 8 then switch
        // it between 2 and 5.
        switch (baseState) {
    case 6:
        phaseEnd = 2;
        break;
    case 8:
        phaseEnd = 2;
        break;
    }
        // Every entry clears the tick count and starts phaseTimer at phaseStart, so the animation
        // plays from its first frame.
        phaseTick  = 0;
        phaseTimer = phaseStart;
    }

    /** Adds to health, capped at the maximum; negative amounts play a sound. */
    public final void adjustHealth(int amount) {
        // The sound plays for every loss, even when the cheat then skips the change. The cheat
        // also blocks healing and the refill after a maxHealth raise.
        if (amount < 0) GameCanvas.playSound(0, false);
        if (GameCanvas.cheatEnabled) return;
        health += amount;
        if (health > maxHealth) health = maxHealth;
    }

    /** Draws the player relative to the given screen offset. */
    public final void render(Graphics g, int sx, int sy) {
        // World units become pixels at 24/256, so one 128-unit cell is 12 pixels. posX 320 draws
        // 30 pixels right of sx.
        sx += (posX * 24) >> 8;
        sy += (posY * 24) >> 8;
        // The frame drawn is the state's base index from spriteIndices plus phaseTimer, so the
        // frame numbers in tileAttributes are offsets into that state's frames.
        short spriteBase = GameData.spriteIndices[baseState >> 1];
        GameData.drawSpriteFrames(g, spriteBase + phaseTimer, facing, sx, sy);
        if (hasShield) {
            // The clip is set to the whole screen before the icon is drawn. The icon sits 33
            // pixels above the feet and bobs by frameCounter & 3, from 0 to 3 pixels; anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.drawImage(GameCanvas.sceneImages[GameData.shieldIconSlot], sx - 4, sy - 24 - 9 - (GameCanvas.frameCounter & 3), 20);
        }
    }

    /** Returns true when the animation has run past its last frame (and rewinds it). */
    public final boolean isPhaseDone() {
        // For a window from 0 to 2, frames 0, 1 and 2 play. When advancePhase moves phaseTimer to
        // 3, this returns true and resets it to 0, and equal ends count as done on every call.
        if (phaseEnd > phaseStart) {
            if (phaseTimer > phaseEnd) { phaseTimer = phaseStart; return true; }
        } else if (phaseEnd < phaseStart) {
            if (phaseTimer < phaseEnd) { phaseTimer = phaseStart; return true; }
        } else return true;
        return false;
    }

    /** Tests whether the given box overlaps the player's current hit box. */
    public final boolean hitsBox(int otherLeft, int otherTop, int otherRight, int otherBottom) {
        // The box is 125 units wide around the centre and 253 tall above the feet.
        int left = posX - 63;
        int right = posX + 62;
        int top = posY - 255;
        int bottom = posY - 2;
        switch (baseState) {
            // Crouching lowers the top by one cell.
            case 2: top += 128; break;
            // The rising states 10 and 48 shift the box up 75 per frame, and 14 and 16 shift it
            // one cell up.
            case 10: case 48: top -= 75*phaseTimer; bottom -= 75*phaseTimer; break;
            case 14: case 16: top -= 128; bottom -= 128; break;
            // The leap follows an arc by frame: 0, 50, 100, 50 and 0 units up for frames 0 to 4.
            case 30: top -= phaseTimer<3 ? phaseTimer*50 : (4-phaseTimer)*50;
                     bottom -= phaseTimer<3 ? phaseTimer*50 : (4-phaseTimer)*50; break;
        }
        // The comparisons are strict, so boxes whose edges only touch do not overlap.
        return otherLeft < right && otherRight > left && otherTop < bottom && otherBottom > top;
    }
}
