import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
// Actor
//
// A single animated game object. The mini-game routines below move, animate
// and paint a player actor together with the other actors of the scene.
// ---------------------------------------------------------------------------
public final class Actor
{
    // ------------------------------ Fields ------------------------------

    // Actor kind selector.
    public int kind;

    // Raised right before the actor is painted.
    public boolean needsRedraw;

    // Sprite sheet driving this actor.
    public Sprite sprite;

    public int frame;

    // Current animation.
    public int action;

    // Horizontal position in pixels.
    public int posX;

    // Vertical position in pixels.
    public int posY;

    // Per-actor scratchpad, slot semantics depend on the mini-game.
    public int[] params;

    // Current frame within the running animation.
    public int frame2;

    public int speed;

    // Animation playback mode set through setActive(); zero once the animation is over.
    public int active;

    // First animation index of this actor's animation set.
    public int baseAction;

    // Starting vertical position.
    public int homeY;

    // ------------------------------ Hop game ------------------------------

    private void updateHopGame(Actor player, Actor[] actors) {
        // Number of actors in the hop set, taken from the counter in the referenced actor's
        // params[2] plus one. The hop actors run from params[12] up to hopper.
        int count = actors[params[11]].params[2] + 1;
        // Directions are read only while the hopper stands on a stepping actor (params[4] == 0)
        // that is not the player. Once the goal is reached, input is ignored. A slot holding -1
        // becomes the target, and the hop then never lands.
        if (params[5] != -1 && actors[params[5]] != player) {
            // Each key pair maps to one direction: 2 down, 1 up, 3 left, 4 right. The params[4] ==
            // 0 test means the first matching pair wins for this frame.
            if (((Input.keysHeld & 0x100) != 0 || (Input.keysHeld & 0x800) != 0) && params[4] == 0) {
                params[5] = params[7];
                params[4] = 2;
            }
            if (((Input.keysHeld & 4) != 0 || (Input.keysHeld & 0x400) != 0) && params[4] == 0) {
                params[5] = params[6];
                params[4] = 1;
            }
            if (((Input.keysHeld & 0x10) != 0 || (Input.keysHeld & 0x1000) != 0) && params[4] == 0) {
                params[5] = params[8];
                params[4] = 3;
            }
            if (((Input.keysHeld & 0x40) != 0 || (Input.keysHeld & 0x2000) != 0) && params[4] == 0) {
                params[5] = params[9];
                params[4] = 4;
            }
        }
        int target = params[5];
        int hopper = params[13];
        int landed = 0;
        // Move the hopper by params[1] per frame. It snaps onto the target when it passes it,
        // which ends the hop.
        switch (params[4]) {
            case 1:
                actors[hopper].posY -= params[1];
                // With no target (-1) the hopper keeps moving until the bounds check below fails
                // the round.
                if (target != -1 && actors[hopper].posY < actors[target].posY) {
                    actors[hopper].posY = actors[target].posY;
                    params[4] = 0;
                    landed = 1;
                }
                break;
            case 2:
                actors[hopper].posY += params[1];
                if (target != -1 && actors[hopper].posY > actors[target].posY) {
                    actors[hopper].posY = actors[target].posY;
                    params[4] = 0;
                    landed = 1;
                }
                break;
            case 3:
                actors[hopper].posX -= params[1];
                if (target != -1 && actors[hopper].posX < actors[target].posX) {
                    actors[hopper].posX = actors[target].posX;
                    params[4] = 0;
                    landed = 1;
                }
                break;
            case 4:
                actors[hopper].posX += params[1];
                if (target != -1 && actors[hopper].posX > actors[target].posX) {
                    actors[hopper].posX = actors[target].posX;
                    params[4] = 0;
                    landed = 1;
                }
                break;
            default:
                break;
        }
        if (landed != 0) {
            int current = params[5];
            int index = params[12];
            // Clear all four neighbour slots (6 up, 7 down, 8 left, 9 right) before recomputing
            // them. -1 means no hop in that direction.
            for (int slot = 6; slot <= 9; slot++) {
                if (params[slot] != -1) {
                    params[slot] = -1;
                }
            }
            // Reset every stationary hop actor to its idle animation before the aligned ones are
            // highlighted again.
            for (int n = index; n < hopper; n++) {
                if (actors[n].action != 6 && actors[n].action != 7) {
                    actors[n].setAction(0);
                }
            }
            // Find the nearest aligned neighbour in each direction from the actor just landed on.
            if (actors[current] != player) {
                for (int n = 0; n < count; n++) {
                    // Skip moving platforms (actions 6 and 7) and the actor just landed on. The
                    // loop stops at hopper, the slot right after the hop actors, and that index
                    // ends the scan.
                    for (; actors[index].action == 6 || actors[index].action == 7 || index == current; index++) {}
                    if (index == hopper) {
                        break;
                    }
                    // Column check: params[17] is the half-width of the alignment band. Only an
                    // exact X match can become the up or down target.
                    if (actors[index].posX > actors[current].posX - params[17] && actors[index].posX < actors[current].posX + params[17]) {
                        if (actors[current].posY > actors[index].posY) {
                            if (actors[index] != player) {
                                actors[index].setAction(3);
                            }
                            // Keep the closest actor above: the one with the largest posY that is
                            // still smaller than current's.
                            if (params[6] == -1) {
                                if (actors[index].posX == actors[current].posX) {
                                    params[6] = index;
                                }
                            } else if (actors[index].posX == actors[current].posX && actors[index].posY > actors[params[6]].posY) {
                                params[6] = index;
                            }
                        } else {
                            if (actors[index] != player) {
                                actors[index].setAction(2);
                            }
                            // Keep the closest actor below: the one with the smallest posY that is
                            // still larger than current's.
                            if (params[7] == -1) {
                                if (actors[index].posX == actors[current].posX) {
                                    params[7] = index;
                                }
                            } else if (actors[index].posX == actors[current].posX && actors[index].posY < actors[params[7]].posY) {
                                params[7] = index;
                            }
                        }
                    }
                    // Row check with the same band. Only an exact Y match can become the left or
                    // right target.
                    if (actors[index].posY > actors[current].posY - params[17] && actors[index].posY < actors[current].posY + params[17]) {
                        if (actors[current].posX > actors[index].posX) {
                            if (actors[index] != player) {
                                actors[index].setAction(5);
                            }
                            if (params[8] == -1) {
                                if (actors[index].posY == actors[current].posY) {
                                    params[8] = index;
                                }
                            } else if (actors[index].posY == actors[current].posY && actors[index].posX > actors[params[8]].posX) {
                                params[8] = index;
                            }
                        } else {
                            if (actors[index] != player) {
                                actors[index].setAction(4);
                            }
                            if (params[9] == -1) {
                                if (actors[index].posY == actors[current].posY) {
                                    params[9] = index;
                                }
                            } else if (actors[index].posY == actors[current].posY && actors[index].posX < actors[params[9]].posX) {
                                params[9] = index;
                            }
                        }
                    }
                    index++;
                }
            }
        }
        int failed = 0;
        int phase;
        // Triangle wave used to swing the moving platforms back and forth.
        int wave = (phase = (Game.currentTime() + params[2] / 4) % params[2]) > params[2] / 2 ? params[2] - phase : phase;
        for (int n = 0; n < count; n++) {
            if (actors[params[12] + n].action == 6) {
                if (collides(actors[hopper], actors[params[12] + n])) {
                    actors[hopper].posX = actors[params[12] + n].posX;
                    actors[hopper].posY = actors[params[12] + n].posY;
                    failed = 1;
                }
                // Horizontal platform: it swings around its rest X in params[9]. With wave at most
                // params[2]/2 the swing covers 0..params[3]. It is moved only after the collision
                // test, so the hit check uses last frame's position.
                actors[params[12] + n].posX = actors[params[12] + n].params[9] + wave * params[3] * 2 / params[2];
            }
            if (actors[params[12] + n].action == 7) {
                if (collides(actors[hopper], actors[params[12] + n])) {
                    actors[hopper].posX = actors[params[12] + n].posX;
                    actors[hopper].posY = actors[params[12] + n].posY;
                    failed = 1;
                }
                // Vertical platform: same swing as the horizontal one, but around its rest Y.
                actors[params[12] + n].posY = actors[params[12] + n].params[9] + wave * params[3] * 2 / params[2];
            }
        }
        // Leaving the 240x290 play area counts as a failure.
        if (actors[hopper].posX < 0 || actors[hopper].posX > 240 || actors[hopper].posY < 0 || actors[hopper].posY > 290) {
            failed = 1;
        }
        // The player only ever holds idle-wait (+3) or climb (+1).
        if (player.action != player.baseAction + 1 && player.action != player.baseAction + 3) {
            player.setAction(player.baseAction + 3);
        }
        player.animate();
        // Start at 1: actor params[12] itself is neither animated nor painted here.
        for (int n = 1; n < count; n++) {
            actors[params[12] + n].animate();
        }
        actors[hopper].animate();
        Game.scroll(0, -params[14], false);
        if (params[5] != -1) {
            // Reaching the player ends with a climb: the player and hopper rise 6 pixels a frame
            // until posY drops to -25 or less. Only then is the result scored.
            if (actors[params[5]] == player && actors[hopper].posX == player.posX && actors[hopper].posY == player.posY) {
                if (player.posY > -25) {
                    if (player.action != player.baseAction + 1) {
                        player.setAction(player.baseAction + 1);
                    }
                    player.posY -= 6;
                    actors[hopper].posY = player.posY;
                    return;
                }
                Game.result = Game.evaluateResult(params[15], params[16]);
                player.params[9] = 2;
                finish(player, true);
                return;
            }
            // Time-up or a platform hit scores zero.
            if (Game.isTimeUp() || failed != 0) {
                Game.result = 0;
                player.params[9] = 2;
                finish(player, true);
                return;
            }
        } else if (Game.isTimeUp() || failed != 0) {
            Game.result = 0;
            player.params[9] = 2;
            finish(player, true);
        }
    }

    private void paintHopGame(Graphics graphics, Actor player, Actor[] actors, int mode) {
        int count = actors[params[11]].params[2] + 1;
        if (mode != 1) {
            int hopper = params[13];
            int playerDrawn = 0;
            int hopperDrawn = 0;
            // Paint back to front, slipping the hopper and the player in by their vertical position.
            for (int n = 1; n < count; n++) {
                int index = params[12] + n;
                // Actors are painted in order of falling posY. The hopper and player are drawn
                // just before the first actor at or above them, so they are painted behind it.
                // Each is drawn at most once.
                if (actors[index].posY <= actors[hopper].posY && hopperDrawn == 0) {
                    hopperDrawn = 1;
                    actors[hopper].needsRedraw = true;
                    actors[hopper].paint(graphics);
                }
                if (actors[index].posY <= player.posY && playerDrawn == 0) {
                    playerDrawn = 1;
                    player.needsRedraw = true;
                    player.paint(graphics);
                }
                actors[index].needsRedraw = true;
                actors[index].paint(graphics);
            }
            if (hopperDrawn == 0) {
                actors[hopper].needsRedraw = true;
                actors[hopper].paint(graphics);
            }
            // Draw leftovers last, when no actor was at or above them.
            if (playerDrawn == 0) {
                player.needsRedraw = true;
                player.paint(graphics);
                return;
            }
        } else {
            Game.paintStage(graphics);
        }
    }

    // ------------------------------ Catch game ------------------------------

    private void initCatchGame(Actor player, Actor[] actors) {
        // The round time is 12000 per catch round. params[1] is the number of rounds to play.
        Game.startTimer(params[1] * 12000, false);
        actors[1].setAction(actors[1].baseAction + 4);
        actors[1].setActive(3);
        params[13] = 0;
        params[14] = 1;
        params[16] = 0;
        params[15] = 0;
        params[17] = Game.currentTime();
        params[18] = 0;
        // Actors 1 and 2 alternate as the falling actor. params[14] is the active one and
        // params[19] the spare.
        params[19] = 2;
        actors[params[14]].posX = player.posX;
        Game.initScroll(actors[0].params[1], actors[0].posX, actors[0].posY, 0, 0);
        params[23] = 0;
        params[20] = 0;
        params[21] = 0;
        params[22] = 0;
    }

    private void updateCatchGame(Actor player, Actor[] actors) {
        int finished = 0;
        int oldAction = player.action;
        int oldTargetAction = actors[params[14]].action;
        int newAction = oldAction;
        int newTargetAction = oldTargetAction;
        if (player.action == player.baseAction) {
            player.setAction(player.baseAction + 3 + 2);
            player.setActive(3);
        }
        Game.scroll(0, -params[0], false);
        actors[params[14]].posY += params[0];
        // Vertical distance between the falling actor's bottom edge and the player's top. It is
        // smaller when the actor is closer.
        int gap = player.posY - (actors[params[14]].posY + actors[params[14]].sprite.getHeight(0));
        if (Input.keysPressed != 0) {
            // Time since the previous key press. params[17] always records the last press.
            int elapsed = Game.currentTime() - params[17];
            params[17] = Game.currentTime();
            int left = player.posX - player.sprite.getWidth(0);
            int right = player.posX + (player.sprite.getWidth(0) << 1);
            int targetX;
            int targetRight = (targetX = actors[params[14]].posX) + actors[params[14]].sprite.getWidth(0);
            // Alternating left and right presses quickly enough counts as a swing.
            if ((Input.keysHeld & 0x1000) != 0 || (Input.keysHeld & 0x10) != 0) {
                if (params[15] == 1 && elapsed <= params[2]) {
                    newAction = player.baseAction + 3 + 0;
                    // The hit box is widened: the player's width on the left, twice it on the
                    // right. It counts only when the actor is within params[5].
                    if (targetX <= right && targetRight >= left && gap <= params[5]) {
                        // Each hit pushes the falling actor's follow pause up by params[11],
                        // capped at params[12]. While it is nonzero the actor stops tracking the
                        // player.
                        params[23] += params[11];
                        if (params[23] > params[12]) {
                            params[23] = params[12];
                        }
                        // params[18] is set once this drop has been graded. After that, hits no
                        // longer change the actor or the count.
                        if (params[18] == 0) {
                            newTargetAction = actors[params[14]].baseAction + 2;
                            params[16]++;
                        }
                    }
                } else {
                    params[16] = 1;
                }
                params[15] = -1;
            }
            if ((Input.keysHeld & 0x2000) != 0 || (Input.keysHeld & 0x40) != 0) {
                if (params[15] == -1 && elapsed <= params[2]) {
                    newAction = player.baseAction + 3 + 1;
                    if (targetX <= right && targetRight >= left && gap <= params[5]) {
                        params[23] += params[11];
                        if (params[23] > params[12]) {
                            params[23] = params[12];
                        }
                        if (params[18] == 0) {
                            newTargetAction = actors[params[14]].baseAction + 2;
                            params[16]++;
                        }
                    }
                } else {
                    params[16] = 1;
                }
                params[15] = 1;
            }
        } else {
            if ((Input.keysHeld & 0x1000) != 0 || (Input.keysHeld & 0x10) != 0) {
                player.posX -= params[6];
                if (player.posX < 0) {
                    player.posX = 0;
                }
            }
            if ((Input.keysHeld & 0x2000) != 0 || (Input.keysHeld & 0x40) != 0) {
                player.posX += params[6];
                if (player.posX >= 240 - player.sprite.getWidth(0)) {
                    player.posX = 240 - player.sprite.getWidth(0);
                }
            }
        }
        // Once the pause counter is zero, the actor chases the player's X at params[6] per frame
        // without overshooting.
        if (params[18] == 0) {
            if (params[23] == 0) {
                if (actors[params[14]].posX < player.posX) {
                    actors[params[14]].posX += params[6];
                    if (actors[params[14]].posX > player.posX) {
                        actors[params[14]].posX = player.posX;
                    }
                    if (gap <= params[5] && params[18] == 0) {
                        newTargetAction = actors[params[14]].baseAction + 0;
                    }
                } else {
                    actors[params[14]].posX -= params[6];
                    if (actors[params[14]].posX < player.posX) {
                        actors[params[14]].posX = player.posX;
                    }
                    if (gap <= params[5] && params[18] == 0) {
                        newTargetAction = actors[params[14]].baseAction + 1;
                    }
                }
            } else {
                params[23]--;
            }
        }
        // Enough swings (params[3]) grade the drop by closeness: params[7] or less is best, then
        // params[8]. Anything farther counts as the lowest grade.
        if (params[16] >= params[3]) {
            if (gap <= params[5] && params[18] == 0) {
                newTargetAction = actors[params[14]].baseAction + 3;
                params[18] = 1;
                int grade = 1;
                if (gap <= params[7]) {
                    grade = 3;
                } else if (gap <= params[8]) {
                    grade = 2;
                } else if (gap <= params[9]) {
                    grade = 1;
                }
                if (grade == 3) {
                    params[22]++;
                }
                if (grade == 2) {
                    params[21]++;
                }
                if (grade == 1) {
                    params[20]++;
                }
            }
            params[16] = 0;
        }
        if (oldTargetAction != newTargetAction) {
            actors[params[14]].setAction(newTargetAction);
            actors[params[14]].setActive(3);
        } else {
            actors[params[14]].animate();
        }
        if (oldAction != newAction) {
            player.setAction(newAction);
            player.setActive(1);
        } else {
            player.animate();
            // When the one-shot swing animation ends, go back to the looping idle pose.
            if (player.active == 0) {
                player.setAction(player.baseAction + 3 + 2);
                player.setActive(3);
            }
        }
        // The drop is over when the falling actor's animation stops. An ungraded drop counts as
        // the lowest grade.
        if (!actors[params[14]].isAnimating()) {
            Game.endRound();
            // Bonus rounds do not count toward the params[1] rounds needed to finish.
            if (!Game.isBonusRound()) {
                params[13]++;
            }
            if (params[18] == 0) {
                params[20]++;
            }
            params[18] = 0;
            // Swap in the spare falling actor and send the used one back to its start.
            int previous = params[14];
            params[14] = params[19];
            actors[params[14]].posX = player.posX;
            actors[params[19]].setAction(actors[params[14]].baseAction + 4);
            actors[params[14]].setActive(3);
            params[19] = previous;
            actors[params[19]].posY = actors[params[19]].homeY;
            actors[params[19]].posX = player.posX;
            params[23] = 0;
            params[16] = 0;
            if (params[13] == params[1]) {
                finished = 1;
                Game.result = Game.defaultResult();
                int grade;
                // Final grade: 3 only if every round got the top grade. 1 if low grades outnumber
                // both others. Otherwise 2.
                if (params[22] == params[1]) {
                    grade = 3;
                } else if (params[20] > params[21] && params[20] > params[22]) {
                    grade = 1;
                } else {
                    grade = 2;
                }
                Game.result = grade;
                player.params[9] = 2;
            }
        }
        // Touching the falling actor scores zero. This overrides any grade set this frame.
        if (collides(player, actors[params[14]])) {
            Game.result = 0;
            finished = 1;
        }
        if (finished != 0) {
            finish(player, true);
        }
    }

    private void paintCatchGame(Graphics graphics, Actor player, Actor[] actors, int mode) {
        needsRedraw = true;
        if (mode != 1) {
            for (int n = 0; n < actors.length; n++) {
                actors[n].needsRedraw = true;
                actors[n].paint(graphics);
            }
            player.needsRedraw = true;
            player.paint(graphics);
            return;
        }
        Game.paintStage(graphics);
    }

    /**
     * Advance one tick and move up 3 pixels.
     */
    private static void stepUp(Actor actor) {
        actor.tick();
        actor.posY -= 3;
    }

    // ------------------------------ Lane game ------------------------------

    private void initLaneGame(Actor player, Actor[] actors) {
        // Lane actors start after the fixed actors: index 3 for one lane, with a gap of params[15]
        // or 3*params[15] for two or three lanes. Lane L holds params[15] actors starting at
        // params[16] + L*params[15].
        switch (params[1]) {
            case 1:
                params[16] = 3;
                break;
            case 2:
                params[16] = 3 + params[15];
                break;
            case 3:
                params[16] = 3 + params[15] * 3;
                break;
            default:
                break;
        }
        player.setActive(3);
        for (int n = 0; n < actors.length; n++) {
            actors[n].setActive(3);
        }
        // Line up the actors of each lane one after another; params[12 + lane] ends as the lane length.
        for (int lane = 0; lane < params[1]; lane++) {
            params[12 + lane] = 0;
            for (int n = 0; n < params[15]; n++) {
                int index = params[16] + lane * params[15] + n;
                actors[index].posX = params[12 + lane];
                // Each next actor starts after the previous one's frame width plus the lane's
                // spacing params[2+lane]. The final sum is the wrap distance.
                params[12 + lane] += frameWidth(actors[index].sprite, actors[index].action, actors[index].frame2) + params[2 + lane];
            }
        }
        params[17] = 0;
        // Paint the scene in mode 1 once before the timer starts.
        paintLaneGame(Game.graphics, player, actors, 1);
        Game.startTimer(params[0], false);
    }

    private void updateLaneGame(Actor player, Actor[] actors) {
        int first = params[16];
        int end = params[16] + params[15] * params[1];
        player.tick();
        player.animate();
        actors[0].tick();
        actors[0].animate();
        actors[2].tick();
        actors[2].animate();
        for (int n = first; n < end; n++) {
            actors[n].tick();
            actors[n].animate();
        }
        // Any key starts the throw once. It cannot restart while the player is already in that
        // animation.
        if (Input.keysHeld != 0 && player.action != player.baseAction + 3) {
            player.setAction(3);
            player.setActive(1);
            actors[0].setAction(1);
            actors[0].setActive(1);
        }
        // The projectile (actor 2) is released when the throw animation has wrapped back to frame
        // 0.
        if (player.action == player.baseAction + 3 && player.frame2 == 0) {
            params[17] = 1;
            actors[2].setAction(4);
            actors[2].setActive(1);
        }
        // Scroll every lane, wrapping actors that left the screen to the end of their lane.
        for (int lane = 0; lane < params[1]; lane++) {
            for (int n = 0; n < params[15]; n++) {
                int index = params[16] + lane * params[15] + n;
                actors[index].posX -= params[5 + lane];
                // An actor wholly off the left edge is moved forward by the lane length. This
                // keeps the lane a seamless loop.
                if (actors[index].posX < -frameWidth(actors[index].sprite, actors[index].action, actors[index].frame2)) {
                    actors[index].posX += params[12 + lane];
                }
            }
        }
        // params[17]: 0 before the throw, 1 while actor 2 flies up by params[8] a frame, 2 after
        // it hits something.
        if (params[17] == 1) {
            actors[2].posY -= params[8];
            // Hitting actor 0 scores the round. Hitting any lane actor scores zero.
            if (collides(actors[0], actors[2])) {
                params[17] = 2;
                actors[2].setAction(actors[2].baseAction + 2);
                actors[2].setActive(1);
                actors[0].setAction(actors[0].baseAction + 2);
                actors[0].setActive(1);
                Game.result = Game.evaluateResult(params[10], params[11]);
                player.params[9] = 2;
            } else {
                for (int n = first; n < end; n++) {
                    if (collides(actors[n], actors[2])) {
                        params[17] = 2;
                        actors[2].setAction(actors[2].baseAction + 2);
                        actors[2].setActive(1);
                        Game.result = 0;
                        player.params[9] = 2;
                    }
                }
            }
        }
        // The round ends only after the hit animation reaches its last frame, so the hit is shown
        // in full.
        if (actors[0].action == actors[0].baseAction + 2) {
            if (actors[0].frame2 == actors[0].frameCount() - 1) {
                finish(player, true);
                return;
            }
        } else if (actors[2].action == actors[2].baseAction + 2) {
            if (actors[2].frame2 == actors[2].frameCount() - 1) {
                finish(player, true);
                return;
            }
        } else if (Game.isTimeUp()) {
            Game.result = 0;
            player.params[9] = 2;
            finish(player, true);
        }
    }

    private void paintLaneGame(Graphics graphics, Actor player, Actor[] actors, int mode) {
        if (mode != 1) {
            int first = params[16];
            int end = params[16] + params[15] * params[1];
            for (int n = first; n < end; n++) {
                actors[n].needsRedraw = true;
                actors[n].paint(graphics);
            }
            // Paint order: lanes, then actor 1, actor 0, the projectile and the player on top.
            actors[1].needsRedraw = true;
            actors[1].paint(graphics);
            actors[0].needsRedraw = true;
            actors[0].paint(graphics);
            actors[2].needsRedraw = true;
            actors[2].paint(graphics);
            player.needsRedraw = true;
            player.paint(graphics);
        }
    }

    // ------------------------------ Target game ------------------------------

    private void initTargetGame(Actor player, Actor[] actors) {
        player.setActive(3);
        actors[2].setActive(1);
        actors[1].setActive(1);
        params[2] = 0;
        params[1] = 0;
        params[4] = 0;
        paintTargetGame(Game.graphics, player, actors, 1);
        Game.startTimer(5000, false);
        // -1 presumably marks that nothing is selected yet.
        params[5] = -1;
    }
}
