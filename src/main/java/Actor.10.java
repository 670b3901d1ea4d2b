import javax.microedition.lcdui.Graphics;

/**
 * One on-screen object of a mini-game; params is a per-kind scratch array whose slots mean
 * different things in each routine, and the routines below read sibling actors by fixed index in
 * the actors array.
 */
public final class Actor {
    public int kind;
    public Sprite sprite;
    public int[] params;
    public int active;
    public int homeX;
    public int homeY;
    public int posX;
    public int posY;
    public int action;
    public int frame;
    public int frame2;
    public int baseAction;
    public boolean needsRedraw;

    private void updateStates(Actor actor, Actor[] actors) {
        if (GameScreen.keysHeld != 0) {
            if (params[2] == 0) {
                actor.setCell(actor.baseAction + 3);
                actor.setState(1);
                // Records the frame counter at the moment of the press; params[2] staying non-zero
                // means only the first press of a turn is scored.
                params[2] = params[4];
            }
        }
        params[4]++;
        // Once the counter passes the delay in params[0], the actor at index 0 starts its action
        // exactly once, guarded by params[1].
        if (params[4] > params[0]) {
            if (params[1] == 0) {
                if (actors[2].action != actors[2].baseAction + 2) {
                    actors[0].setCell(actors[0].baseAction + 1);
                    actors[0].setState(1);
                    params[1] = 1;
                }
            }
        }
        if (actors[2].action == actors[2].baseAction + 0
                && actors[2].frame2 > actors[2].frameCount() - params[3]) {
            if (actor.frame2 > actors[0].frame2) {
                if (actor.action == actor.baseAction + 3) {
                    if (actor.frame2 <= actor.sprite.sequenceLength(actor.baseAction + 3) / 2 + params[3]
                            || (actors[0].frame2 == 0 && actor.frame2 != actor.frameCount() - 1)) {
                        // params[5] at -1 means no flash is running; 5 starts a countdown that the
                        // flash branch below steps down.
                        if (params[5] == -1) {
                            params[5] = 5;
                        }
                    }
                }
            }
        } else {
            if (actors[2].frame2 == actors[2].frameCount() - 1) {
                if (actors[2].action == actors[2].baseAction + 1) {
                    int i = 3;
                    // The switch compares how late the key press was with the window that opens
                    // frameCount - params[3] frames before the end; params[3] = 4 on a 20-frame
                    // sequence makes the window start at frame 16, so a press recorded at 16
                    // scores 3, at 17 or 18 scores 2, and later scores 1.
                    switch (params[2] - (actors[2].frameCount() - params[3])) {
                        case 0:
                            i = 3;
                            break;
                        case 1:
                        case 2:
                            i = 2;
                            break;
                        default:
                            i = 1;
                            break;
                    }
                    Game.turnResult = i;
                    actor.params[9] = 2;
                    endTurn(actor, true);
                } else {
                    Game.turnResult = 0;
                    actor.params[9] = 2;
                    endTurn(actor, true);
                }
            }
        }
        // A positive params[5] suspends normal animation: odd counts do nothing, even counts mark
        // the screen dirty so drawAll3 blanks it, giving a flicker.
        if (params[5] <= 0) {
            if (actors[0].action == actors[0].baseAction + 1) {
                if (actors[0].frame2 == actors[0].frameCount() >> 1
                        && actors[2].action != actors[2].baseAction + 1) {
                    actors[2].setCell(actors[2].baseAction + 2);
                    actors[2].setState(1);
                }
            }
            if (actors[2].action == actors[2].baseAction + 0
                    && actors[2].frame2 == actors[2].frameCount() - 1) {
                if (actors[0].action != actors[0].baseAction + 4) {
                    if (actors[0].action != actors[0].baseAction + 1
                            || (actors[0].action == actors[0].baseAction + 1 && actors[0].frame2 < 9)) {
                        actors[0].setCell(actors[0].baseAction + 4);
                        actors[0].setState(1);
                    }
                }
            }
            if (actors[0].action == actors[0].baseAction + 4
                    && actors[2].action == actors[2].baseAction + 0
                    && actors[0].frame2 >= 1) {
                actors[2].setCell(actors[2].baseAction + 3);
                actors[2].setState(1);
            }
            // Every actor is flushed before it animates so the old image is cleared before the new
            // frame is placed.
            actor.flush();
            actor.animate();
            actors[0].flush();
            actors[0].animate();
            actors[1].flush();
            actors[1].animate();
            actors[2].flush();
            actors[2].animate();
            return;
        }
        // The last flash step moves the actor at index 2 90 pixels right and plays its hit action;
        // params[5] ends at 0, not -1, so the flash is not started again this turn.
        if (params[5] == 1) {
            actors[2].flush();
            actors[2].posX += 90;
            actors[2].setCell(actors[2].baseAction + 1);
            actors[2].setState(1);
            params[5] = 0;
            Game.dirty = true;
            return;
        }
        if (params[5] % 2 == 0) {
            Game.dirty = true;
        }
        params[5]--;
    }

    private void drawAll3(Graphics graphics, Actor actor, Actor[] actors, int i) {
        if (i != 1) {
            // During the flash, even counts draw only two sprites on a black field.
            if (params[5] > 0 && params[5] % 2 == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 48, 240, 242);
                actor.needsRedraw = true;
                actor.drawSprite(graphics);
                actors[2].needsRedraw = true;
                actors[2].drawSprite(graphics);
                return;
            }
            actors[0].needsRedraw = true;
            actors[0].drawSprite(graphics);
            actors[1].needsRedraw = true;
            actors[1].drawSprite(graphics);
            actor.needsRedraw = true;
            actor.drawSprite(graphics);
            actors[2].needsRedraw = true;
            actors[2].drawSprite(graphics);
            actors[3].needsRedraw = true;
            actors[3].drawSprite(graphics);
        }
    }

    private void resetRound2(Actor actor, Actor[] actors) {
        // Resets every slot updateRound2 reads, so this must run before the first update of the
        // round.
        Game.playTone(17000, false);
        params[8] = 0;
        params[7] = 0;
        params[9] = 0;
        params[10] = 1;
        params[11] = 18;
        params[12] = 290;
        params[14] = 0;
        actor.setCell(actor.baseAction + 3 + 1);
        actor.setState(3);
        // Cell -1 marks the two side actors as idle; updateRound2 tests action == -1 to decide
        // whether to launch them.
        actors[3].setCell(-1);
        actors[4].setCell(-1);
        actors[3].posY = actors[3].homeY;
        actors[4].posY = actors[4].homeY;
        actors[3].posX = actors[3].homeX;
        actors[4].posX = actors[4].homeX;
        actors[5].setState(3);
        actors[1].setCell(actors[1].baseAction + 0);
        actors[1].setState(3);
        Game.graphics.setClip(0, 0, Game.tileData.getWidth(), Game.tileData.getHeight());
        Game.loadPage(Game.pageStyle[Game.stackTop][0]);
        // The backdrop sprite and actors 1 and 2 are drawn at the tile-data height, one buffer
        // below, so later scrolling reveals them.
        Game.menuTable[Game.stackTop][0].sprite.draw(Game.graphics,
                Game.menuTable[Game.stackTop][0].frame,
                Game.menuTable[Game.stackTop][0].posX,
                Game.tileData.getHeight(), 0, 0, 0);
        actors[1].posY = Game.tileData.getHeight();
        actors[1].drawSprite(Game.graphics);
        actors[2].posY = Game.tileData.getHeight();
        actors[2].drawSprite(Game.graphics);
        params[13] = 0;
        actors[0].setState(3);
    }

    private void updateRound2(Actor actor, Actor[] actors) {
        boolean z = false;
        int i;
        // While actor 1 plays its action, the update is held for five calls.
        if (actors[1].action == actors[1].baseAction + 1 && params[14] < 5) {
            params[14]++;
            return;
        }
        // Maps elapsed time onto a scroll offset of 0 to 110 over 12000 time units; at 6000, 110 *
        // 6000 / 12000 gives 55. The multiply comes first to keep integer precision, which limits
        // elapsedOf to about 19.5 million before the int overflows.
        int elapsedOf = 110 * Game.elapsedOf();
        if (elapsedOf / 12000 > 110) {
            i = 0 + 110;
        } else {
            i = 0 + (elapsedOf / 12000);
        }
        if (i < 0) {
            i = 0;
        }
        // params[11] is the backdrop scroll and params[12] the vertical anchor; with i = 55 they
        // are 73 and 247.
        params[11] = i + 30 - 12;
        params[12] = (290 - i) - -12;
        Game.menuTable[Game.stackTop][0].posY = params[12];
        actors[1].posY = params[12];
        actors[2].posY = params[12];
        actor.animate();
        if (actor.action == actor.baseAction + 3 + 4 && actor.active == 0) {
            actor.setCell(actor.baseAction + 2);
            actor.setState(1);
        }
        if (actors[3].action != -1) {
            actors[3].animate();
        }
        if (actors[4].action != -1) {
            actors[4].animate();
        }
        actors[1].animate();
        if (actors[1].active == 0) {
            z = true;
        }
        actors[2].animate();
        actors[5].animate();
        actors[0].animate();
        int i2 = actors[5].posY + actors[5].params[6];
        int i3 = i2 + actors[5].params[8];
        int i4 = actors[6].posY;
        int i5 = actors[7].posY;
        int i6 = actors[8].posY;
        int i7 = i6 + actors[8].params[4];
        // i2 is the top and i3 the bottom of the falling object; actors 6, 7 and 8 give zone edges
        // that grade the hit from 0 to 3.
        if (i2 >= i4 && params[9] == 1 && params[8] == 0) {
            actors[5].setCell(actors[5].baseAction + 1);
            actors[5].setState(3);
        }
        if (i2 >= i7 && params[9] == 1) {
            actors[5].setCell(actors[5].baseAction + 0);
            actors[5].setState(3);
        }
        if (GameScreen.keysPressed != 0) {
            int elapsedOf2 = Game.elapsedOf();
            // Scoring is only accepted after 12000 time units and while neither side actor is in
            // flight; an earlier press instead starts the jump below.
            if (elapsedOf2 >= 12000 && actors[3].action == -1 && actors[4].action == -1) {
                if (params[8] == 0 && params[9] == 1) {
                    params[8] = 1;
                    if (params[9] == 1) {
                        int i8 = 0;
                        // A bottom above the first edge misses (0), then 1 and 2 for the deeper
                        // zones, and 3 only when the object overlaps the zone at actor 8 without
                        // being fully past it.
                        if (i3 < i4) {
                            i8 = 0;
                        } else if (i3 < i5) {
                            i8 = 1;
                        } else if (i3 > i6) {
                            if (i2 > i7) {
                                i8 = 0;
                            } else {
                                i8 = 3;
                            }
                        } else {
                            i8 = 2;
                        }
                        if (i8 != 0) {
                            actor.setCell(actor.baseAction + 3 + 0);
                            actor.setState(1);
                            actors[2].setCell(actors[2].baseAction + 1);
                            actors[2].setState(1);
                            actors[1].setCell(actors[1].baseAction + 1);
                            actors[1].setState(1);
                            params[9] = 0;
                            Game.menuTable[Game.stackTop][0].sprite.draw(Game.graphics,
                                    Game.menuTable[Game.stackTop][0].frame,
                                    Game.menuTable[Game.stackTop][0].posX,
                                    Game.tileData.getHeight(), 0, 0, 0);
                            params[9] = 0;
                            actor.params[9] = 2;
                        } else {
                            actor.setCell(actor.baseAction + 3 + 4);
                            actor.setState(1);
                        }
                        Game.turnResult = i8;
                    }
                }
            } else if (actor.action == actor.baseAction + 3 + 1) {
                params[10] = 0;
                params[7] = -1;
                actor.setCell(actor.baseAction + 3 + 2);
                actor.setState(3);
                actors[12].params[9] = 1;
                actors[12].posY = actor.posY;
            }
        }
        if (actor.action == actor.baseAction + 3 + 2) {
            // params[7] is the jump direction (-1 up, 1 down, 0 idle) and params[4] its speed; the
            // jump peaks params[3] pixels above homeY and lands exactly on homeY.
            actor.posY = actor.posY + (params[7] * params[4]);
            if (params[7] == -1) {
                if (actor.posY <= actor.homeY - params[3]) {
                    actor.posY = actor.homeY - params[3];
                    params[7] = 1;
                }
            } else if (actor.posY >= actor.homeY) {
                params[10] = 1;
                actor.posY = actor.homeY;
                params[7] = 0;
                actor.setCell(actor.baseAction + 3 + 1);
                actors[12].params[9] = 0;
            }
        }
        // Both random draws happen on every call, whether or not a launch is possible.
        int nextRandom = GameScreen.nextRandom() % 2;
        int nextRandom2 = GameScreen.nextRandom() % 100;
        if (actors[3].action == -1) {
            // A side actor launches only with chance params[1] percent, before time 11000, and
            // only when the other one is idle, so at most one crosses the screen at a time.
            if (nextRandom2 < params[1] && Game.elapsedOf() < 11000 && nextRandom == 0 && actors[4].action == -1) {
                actors[3].action = actors[3].baseAction + 0;
                actors[3].setState(3);
            }
        } else {
            actors[3].posX += params[0];
            // Past the player's x the crossing actor drifts one pixel down per step.
            if (actors[3].posX > actor.posX) {
                actors[3].posY++;
            }
            if (!actors[3].isOnScreen()) {
                actors[3].posX = actors[3].homeX;
                actors[3].posY = actors[3].homeY;
                actors[3].action = -1;
            }
        }
        if (actors[4].action == -1) {
            if (nextRandom2 < params[1] && Game.elapsedOf() < 11000 && nextRandom == 1 && actors[3].action == -1) {
                actors[4].action = actors[4].baseAction + 0;
                actors[4].setState(3);
            }
        } else {
            actors[4].posX -= params[0];
            if (actors[4].posX < actor.posX) {
                actors[4].posY++;
            }
            if (!actors[4].isOnScreen()) {
                actors[4].posX = actors[4].homeX;
                actors[4].posY = actors[4].homeY;
                actors[4].action = -1;
            }
        }
        if (params[9] == 0) {
            if (actors[3].action == -1 && actors[4].action == -1
                    && Game.elapsedOf() > 12000
                    && params[8] == 0
                    && actor.action != actor.baseAction + 3 + 5
                    && actor.posY <= actor.homeY) {
                actor.posY = actor.homeY;
                actors[12].params[9] = 0;
                actors[0].finishState();
                actor.setCell(actor.baseAction + 3 + 5);
                actor.setState(1);
            }
        }
        if (actor.action == actor.baseAction + 3 + 5 && actor.frame2 == 2) {
            params[9] = -1;
        }
        // params[9] is the object's motion: 1 falling, -1 rising, 0 stopped, and 2 in
        // actor.params[9] marks the turn as finished.
        if (params[9] == 1) {
            actors[5].posY += params[2];
            int sprite_frameHeight = actor.homeY + sprite_frameHeight(actor.sprite, 0, 0);
            if (i3 >= sprite_frameHeight) {
                actors[5].posY = sprite_frameHeight;
                z = true;
                actors[5].setCell(actors[5].baseAction + 2);
                actors[5].setState(1);
                params[9] = 0;
            }
        }
        if (params[9] == -1) {
            actors[5].posY -= params[2];
            // At y 135 the rising object waits; the first arrival plays the effect once, guarded
            // by params[13], and it only falls again after Game.isReady().
            if (actors[5].posY < 135) {
                actors[5].posY = 135;
                if (params[13] == 0) {
                    params[13] = 1;
                    Game.playEffect(params[6]);
                    Game.resetBlock();
                    actors[5].setCell(actors[5].baseAction + 1);
                    actors[5].setState(3);
                } else if (Game.isReady()) {
                    actors[5].setCell(actors[5].baseAction + 0);
                    actors[5].setState(3);
                    params[9] = 1;
                    params[13] = 0;
                }
            }
        }
        // Collision counts only when params[10] is 1, which is cleared during a jump, so jumping
        // avoids the side actors.
        if (params[10] == 1) {
            if (overlaps(actor, actors[3]) || overlaps(actor, actors[4])) {
                z = true;
                actors[5].posY = actors[5].homeY;
                actors[5].setCell(actors[5].baseAction + 2);
                actors[5].setState(1);
            }
        }
        if (z) {
            actor.params[9] = 2;
            endTurn(actor, true);
        }
    }

    private void drawLayers(Graphics graphics, Actor actor, Actor[] actors, int i) {
        // i3 is the clip height for the foreground layers, taken from the anchor less the backdrop
        // span and the 48-pixel top band; a negative value is turned positive.
        int i2 = (params[12] - Game.menuTable[Game.stackTop][0].sprite.frameSpan(
                Game.menuTable[Game.stackTop][0].frame))
                - 48;
        int i3 = i2 + 1;
        int i4 = i2 + 1;
        if (i4 < 0) {
            i3 = i4 * -1;
        }
        // Pass 0 draws background layers, pass 1 the midground, pass 2 the foreground; the clip is
        // reset to the 240 by 242 play area after each narrowed draw.
        if (i == 0) {
            graphics.setClip(0, 48, 240, 144);
            Game.drawBackdrop(graphics, 0, -params[11]);
            graphics.setClip(0, 48, 240, 242);
            if (actor.params[9] == 2) {
                actors[1].needsRedraw = true;
                actors[1].drawSprite(graphics);
                actors[2].needsRedraw = true;
                actors[2].drawSprite(graphics);
            }
            graphics.setClip(0, 48, 240, i3);
            for (int i5 = 9; i5 < 12; i5++) {
                actors[i5].needsRedraw = true;
                actors[i5].drawSprite(graphics);
            }
            graphics.setClip(0, 48, 240, 242);
            if (params[13] == 1) {
                Game.drawEffect(graphics);
            }
        }
        if (i == 1) {
            actors[1].needsRedraw = true;
            actors[1].drawSprite(graphics);
            actors[2].needsRedraw = true;
            actors[2].drawSprite(graphics);
        }
        if (i != 2) {
            graphics.setClip(0, 192, 240, 98);
            actors[0].needsRedraw = true;
            actors[0].drawSprite(graphics);
            graphics.setClip(0, 48, 240, 242);
            needsRedraw = true;
            for (int i6 = 3; i6 < 5; i6++) {
                actors[i6].needsRedraw = true;
                actors[i6].drawSprite(graphics);
            }
        }
        if (i != 1) {
            // On a scored hit the play area goes black on even frames, giving a flash.
            if (params[8] == 1
                    && actor.action == actor.baseAction + 3 + 0
                    && actor.active != 0
                    && Game.turnResult != 0
                    && actor.frame2 % 2 == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 48, 240, 242);
            }
            if (actors[12].params[9] > 0) {
                actors[12].needsRedraw = true;
                actors[12].drawSprite(graphics);
            }
            actor.needsRedraw = true;
            actor.drawSprite(graphics);
            if (params[9] != 0) {
                actors[5].needsRedraw = true;
                actors[5].drawSprite(graphics);
            }
        }
        if (i == 2) {
            if (Game.turnResult == 0) {
                actors[5].needsRedraw = true;
                actors[5].drawSprite(graphics);
            }
            graphics.setClip(0, 48, 240, i3);
            for (int i7 = 9; i7 < 12; i7++) {
                actors[i7].needsRedraw = true;
                actors[i7].drawSprite(graphics);
            }
            graphics.setClip(0, 48, 240, 242);
        }
    }

    private void updateAnimation2(Actor actor, Actor[] actors) {
        if (params[8] == 1) {
            // After scoring, the action is held on its last frame.
            actor.frame2 = actor.sprite.sequenceLength(actor.action) - 1;
        } else {
            int elapsedOf = Game.elapsedOf();
            if (elapsedOf >= 12000) {
                if (actor.action != actor.baseAction + 4 && actor.active == 3) {
                    actor.setCell(actor.baseAction + 3 + 4);
                    actor.setState(1);
                } else if (actor.active == 0) {
                    actor.setCell(actor.baseAction + 2);
                    actor.setState(1);
                }
            }
        }
        actors[5].animate();
    }

    private void resetPhase(Actor actor, Actor[] actors) {
        Game.playTone(params[0], false);
        actors[2].setState(3);
        actors[3].setState(3);
        actors[4].setState(3);
        actor.setState(3);
        params[3] = 0;
        params[4] = 0;
        // params[5] is the object's speed, starting at the maximum in params[1]; params[4] is the
        // push direction (0 falling, 1 strong, 2 weak) and params[3] counts strong pushes.
        params[5] = params[1];
        params[6] = 0;
        actors[7].params[9] = 0;
        Game.playPattern(actors[8].params[1], 8);
    }

    private void updateChase(Actor actor, Actor[] actors) {
        boolean z = false;
        int i = 0;
        actor.animate();
        actors[2].animate();
        actors[3].animate();
        actors[4].animate();
        actors[7].animate();
        int i2 = actor.action;
        // A press only counts while the actor is idle and the object is low enough; reaching actor
        // 0's line gives a strong push that is counted.
        if (GameScreen.keysPressed != 0 && actor.action == actor.baseAction) {
            if (actors[2].posY + actors[2].params[8] >= actors[1].posY) {
                if (actors[2].posY + actors[2].params[8] >= actors[0].posY) {
                    params[4] = 1;
                    i2 = actor.baseAction + 3 + 1;
                    params[3]++;
                } else {
                    params[4] = 2;
                    i2 = actor.baseAction + 3 + 0;
                }
                actors[7].params[9] = 0;
                actors[7].flush();
            } else {
                i2 = actor.baseAction + 3 + 0;
            }
        }
        if (i2 != actor.action) {
            actor.setCell(i2);
            actor.setState(1);
        }
        if (actor.active == 0) {
            actor.setCell(actor.baseAction);
            actor.setState(3);
        }
        if (params[4] == 0) {
            actors[2].flush();
            if (params[5] < params[1]) {
                params[5] += 2;
            } else {
                params[5] = params[1];
            }
            if (params[6] == 1) {
                // After a strong push the fall is 1.5 times faster; speed 6 gives 9 pixels per
                // step.
                actors[2].posY = actors[2].posY + ((params[5] * 3) / 2);
            } else {
                actors[2].posY = actors[2].posY + params[5];
            }
        } else {
            if (params[4] == 2) {
                actors[2].posY = actors[2].posY - params[5];
            } else {
                actors[2].posY = actors[2].posY - ((params[5] * 3) / 2);
            }
            // Until params[2] strong pushes are reached, a rising object slows by 2 per step past
            // its mark and turns back at speed 0 or at the top edge; the last push sends it off
            // the top and scores 3.
            if (params[3] != params[2]) {
                if ((params[4] == 1 && actors[2].posY <= actors[5].posY)
                        || (params[4] == 2 && actors[2].posY <= actors[6].posY)) {
                    params[5] -= 2;
                    if (params[5] <= 0 || actors[2].posY <= 48 - (actors[2].params[8] >> 1)) {
                        if (actors[2].posY <= 48 - (actors[2].params[8] >> 1)) {
                            actors[2].posY = 48 - (actors[2].params[8] >> 1);
                        }
                        params[5] = 0;
                        params[6] = params[4];
                        params[4] = 0;
                    }
                }
            } else if (actors[2].posY <= 0 - (actors[2].params[8] >> 1)) {
                actors[2].posY = actors[2].homeY - (actors[2].params[8] >> 1);
                z = true;
                i = 3;
                actors[2].setCell(actors[2].baseAction + 2);
                actors[2].setState(1);
            }
        }
        if ((params[4] == 1 && actors[2].posY <= actors[5].posY)
                && actors[2].action == actors[2].baseAction + 0) {
            actors[2].setCell(actors[2].baseAction + 1);
            actors[2].setState(3);
        }
        if ((params[4] == 0 && actors[2].posY >= actors[5].posY)
                && actors[2].action == actors[2].baseAction + 1) {
            actors[2].setCell(actors[2].baseAction + 0);
            actors[2].setState(3);
        }
        if (params[4] == 0) {
            if ((actors[2].posY + actors[2].params[8] >= actors[0].posY) && actors[7].params[9] != 1) {
                actors[7].params[9] = 1;
            }
        }
        // Reaching y 290 ends the turn as a miss.
        if (actors[2].posY + actors[2].params[8] >= 290) {
            actors[7].params[9] = 0;
            actors[7].flush();
            actors[2].setCell(actors[2].baseAction + 3);
            actors[2].setState(1);
            i = 0;
            z = true;
        }
        if (Game.getSelectedIndex2()) {
            // When the turn ends by selection, half the needed pushes score 2, fewer score 1.
            if (params[3] > 0 && params[3] >= (params[2] >> 1)) {
                i = 2;
            } else {
                i = 1;
            }
            z = true;
        }
        if (z) {
            Game.turnResult = i;
            if (i == 0) {
                actors[3].setCell(actors[3].baseAction + 2);
                actors[3].setState(3);
                actors[4].setCell(actors[4].baseAction + 2);
                actors[4].setState(3);
            } else {
                actors[3].setCell(actors[3].baseAction + 1);
                actors[3].setState(3);
                actors[4].setCell(actors[4].baseAction + 1);
                actors[4].setState(3);
            }
            actor.params[9] = 2;
            endTurn(actor, true);
        }
    }

    private static void drawMain(Graphics graphics, Actor actor, Actor[] actors, int i) {
        if (i == 1) {
            Game.drawHud(graphics);
            return;
        }
        actors[2].needsRedraw = true;
        actors[2].drawSprite(graphics);
        if (actors[7].params[9] > 0) {
            actors[7].needsRedraw = true;
            actors[7].drawSprite(graphics);
        }
        actors[3].needsRedraw = true;
        actors[4].needsRedraw = true;
        actors[3].drawSprite(graphics);
        actors[4].drawSprite(graphics);
        actor.needsRedraw = true;
        actor.drawSprite(graphics);
    }
}
