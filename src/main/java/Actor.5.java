import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int active;
    public int frame;
    public int action;
    public int frame2;
    public int posX;
    public int posY;
    public int speed;
    public int baseAction;
    public int homeX;
    public int homeY;

    public Sprite sprite;

    public int[] params;

    public boolean needsRedraw;

    private void drawScene(Graphics g, Actor actor, Actor[] actors, int pass) {
        if (pass == 1) {
            Game.drawOverlay(g);
        } else {
            actor.needsRedraw = true;
            actor.drawSprite(g);
        }

        // Pass 2 always forces a redraw of actors[1] and actors[2], except in phases 0 and 4.
        if ((needsRedraw && pass != 1 || pass == 2) && Game.phase != 4 && Game.phase != 0) {
            actors[2].needsRedraw = true;
            actors[1].needsRedraw = true;
        }

        if (pass != 2 || Game.result != 0) {
            actors[0].needsRedraw = true;
        }

        if (needsRedraw && actors[3].active != 0) {
            actors[3].needsRedraw = true;
        }

        // Draw the links first when they lie to the right of the first actor.
        if (pass != 1 && params[4] == 0 && actors[2].posX > actors[0].posX) {
            actors[1].drawSprite(g);
            actors[2].drawSprite(g);
        }

        if (pass != 1 || Game.result == 0) {
            actors[0].drawSprite(g);
        }

        if (pass != 1) {
            actors[3].drawSprite(g);
            actors[1].drawSprite(g);
            actors[2].drawSprite(g);
        }
    }

    private static void animateLead(Actor[] actors) {
        actors[0].animate();
    }

    private void updateChain(Actor actor, Actor[] actors) {
        boolean first = Game.takeTrigger();
        actor.flush();

        if ((Engine.keysHeld & 4096) != 0 || (Engine.keysHeld & 16) != 0) {
            actor.posX -= 8;
        } else if ((Engine.keysHeld & 8192) != 0 || (Engine.keysHeld & 64) != 0) {
            actor.posX += 8;
        }

        // Keeps posX within the 240-pixel screen, 0 to 239.
        if (actor.posX < 0) {
            actor.posX = 0;
        } else if (actor.posX >= 240) {
            actor.posX = 239;
        }

        actor.animate();

        if (actor.active == 0) {
            actor.setCell(actor.baseAction);
            actor.setState(3);
        }

        for (int i = 0; i < params[0]; i++) {
            actors[i].animate();
        }

        int landed = 0;
        int lost = 0;

        for (int i = 0; i < params[0]; i++) {
            int k = actors[2].readCell(i, 2);
            int l = actors[2].readCell(i, 3);
            int i1 = actors[2].readCell(i, 4) - l;
            int j1 = actors[2].readCell(i, 5);
            int k1 = actors[2].readCell(i, 0);

            int l1, j2;
            if (k > 0) {
                k1 = arcValue(i1, j1, actors[i].posX - l + k1);
                k1 = actor.posY + actor.params[6] - k1;
                // While the delay counter k is above 0, the actor eases toward the arc height by
                // 1/(k + 1) of the gap and keeps its x. The divisor is at least 2, so it never
                // jumps the whole gap in one tick.
                l1 = actors[i].posY + (k1 - actors[i].posY) / (k + 1);
                j2 = actors[i].posX;
                actors[2].writeCell(i, 2, k - 1);
            } else {
                j2 = actors[i].posX + actors[2].readCell(i, 0);
                l1 = actor.posY + actor.params[6] - arcValue(i1, j1, j2 - l);
                // Once the delay counter reaches 0 the actor takes its horizontal step and the
                // delay is reloaded from cell 1.
                actors[2].writeCell(i, 2, actors[2].readCell(i, 1));
            }

            // An actor already below its halfway line can land only by going past actor.posY. An
            // actor above the line is clamped to it, so it cannot drop through in one step.
            if (actors[i].posY >= actor.posY + actor.params[6] - (actors[i].params[8] >> 1)) {
                if (l1 > actor.posY) {
                    l1 = actor.posY;
                    landed = 1;
                }
            } else if (l1 > actor.posY + actor.params[6] - (actors[i].params[8] >> 1)) {
                l1 = actor.posY + actor.params[6] - (actors[i].params[8] >> 1);
            }

            actors[i].setPosition(j2, l1);

            // lost stays set once any chained actor has left the screen during this pass.
            lost = lost == 0 && actors[i].isOnScreen() ? 0 : 1;
        }

        for (int i = 0; i < params[0]; i++) {
            int k2 = actors[2].readCell(i, 6);

            boolean flag = false;
            if (k2 != 1 && actors[i].posY + actors[i].params[6] < actor.posY + actor.params[6]) {
                flag = isColliding(actor, actors[i]);
            }

            if (flag) {
                int l2 = Engine.abs(actors[i].posX - actor.posX);
                // i3 is half the first actor's width plus the hit actor's width, divided by 3.
                // Example: widths 60 and 30 give (30 + 30) / 3 = 20.
                int i3 = ((actor.params[7] >> 1) + actors[i].params[7]) / 3;

                // Each hit adds 3 minus the horizontal offset over i3, so a dead-centre hit scores
                // 3 and the score drops as the offset grows; it can go negative once l2 is three
                // or more times i3.
                params[3] += 3 - l2 / i3;

                params[4]++;
                int j3 = actor.params[7] + actors[i].params[7] >> 1;
                // Wider hits give a longer arc and a lower peak. Example: with j3 = 45, a centred
                // hit (l2 = 0) gives span 25 and height 120, while l2 = 45 gives span 110 and
                // height 38.
                int k3 = 25 + (l2 * 85) / j3;
                int l3 = 120 - (l2 * 82) / j3;

                // A hit left of centre sends the actor leftward: the arc runs from posX - k3 to
                // posX, and k3 is negated so the step moves left.
                if (actors[i].posX - actor.posX < 0) {
                    actors[2].writeCell(i, 3, actors[i].posX - k3);
                    actors[2].writeCell(i, 4, actors[i].posX);
                    k3 = 0 - k3;
                } else {
                    actors[2].writeCell(i, 3, actors[i].posX);
                    actors[2].writeCell(i, 4, actors[i].posX + k3);
                }

                actors[2].writeCell(i, 5, l3);

                // Spreads the arc over steps scaled by params[1] against a base of 110. When the
                // step rounds to zero it moves one pixel every l4 ticks instead; (110 / params[1])
                // / k3 divides by zero if params[1] exceeds 110.
                int i4 = (params[1] * k3) / 110;
                int l4 = 1;
                if (i4 == 0) {
                    i4 = k3 > 0 ? 1 : -1;
                    l4 = Engine.abs((110 / params[1]) / k3);
                } else {
                    // Nudges a non-zero step one pixel further in its own direction, so it is
                    // never smaller than one pixel.
                    i4 += k3 > 0 ? 1 : -1;
                }

                actors[2].writeCell(i, 0, i4);
                actors[2].writeCell(i, 1, l4 - 1);
                actors[2].writeCell(i, 2, l4 - 1);
                // Cell 6 set to 1 blocks a repeat hit on the next tick; the else branch clears it
                // once the actors no longer collide.
                actors[2].writeCell(i, 6, 1);

                actor.setCell(actor.baseAction + 3);
                actor.setState(1);

                Game.playEffect();
            } else if (k2 == 1) {
                actors[2].writeCell(i, 6, 0);
            }
        }

        if (landed != 0 || lost != 0 || first) {
            if (first) {
                // Game.result is the integer average of params[3] over params[4], the collision
                // count; if the trigger fires before any collision, params[4] is still 0 from
                // arrangeChain and this divides by zero.
                Game.result = params[3] / params[4];
                actor.setData(9, 1);
            }

            endTurn(actor, true);
        }
    }

    private void moveChain(Actor actor, Actor[] actors) {
        for (int i = 0; i < params[0]; i++) {
            actors[i].animate();
        }

        for (int i = 0; i < params[0]; i++) {
            int j = actors[2].readCell(i, 2);
            int k = actors[2].readCell(i, 3);
            int l = actors[2].readCell(i, 4) - k;
            int i1 = actors[2].readCell(i, 5);
            int j1 = actors[2].readCell(i, 0);

            int l1, j2;
            if (j > 0) {
                j1 = arcValue(l, i1, actors[i].posX - k + j1);
                j1 = actor.posY + actor.params[6] - j1;
                l1 = actors[i].posY + (j1 - actors[i].posY) / (j + 1);
                j2 = actors[i].posX;
                actors[2].writeCell(i, 2, j - 1);
            } else {
                j2 = actors[i].posX + actors[2].readCell(i, 0);
                l1 = actor.posY + actor.params[6] - arcValue(l, i1, j2 - k);
                actors[2].writeCell(i, 2, actors[2].readCell(i, 1));
            }

            actors[i].setPosition(j2, l1);
        }
    }

    private void drawChain(Graphics g, Actor actor, Actor[] actors, int i) {
        if (i == 1) {
            Game.drawOverlay(g);
            return;
        }

        actor.needsRedraw = true;
        actor.drawSprite(g);

        for (int j = 0; j < params[0]; j++) {
            actors[j].needsRedraw = true;
            actors[j].drawSprite(g);
        }
    }

    private void arrangeChain(Actor actor, Actor[] actors) {
        actors[0].setPosition(actor.posX, actor.posY + actor.params[6] - 120);
        actors[1].setPosition(actor.posX, actor.posY + actor.params[6] - (actors[1].params[8] >> 1));

        for (int i = 0; i < params[0]; i++) {
            actors[i].setState(3);
            actors[2].writeCell(i, 3, actors[i].posX - 1);
            actors[2].writeCell(i, 4, actors[i].posX + 1);
            actors[2].writeCell(i, 5, 120);

            // The initial arc is 2 pixels wide, so span = 2 * params[1]. If params[1] is over 55,
            // j becomes 0 and the step falls back to 1 pixel every 110 / span ticks. If params[1]
            // is 0, span is 0 and 110 / span divides by zero.
            int span = params[1] * (actors[2].readCell(i, 4) - actors[2].readCell(i, 3));
            int j = span / 110;
            int k = 1;
            if (j == 0) {
                j = 1;
                k = 110 / span;
            }

            actors[2].writeCell(i, 0, j);
            actors[2].writeCell(i, 1, k - 1);
            actors[2].writeCell(i, 2, k - 1);
        }

        params[3] = 0;
        params[4] = 0;

        actor.setState(3);
        Game.playSound(actors[3].params[1], 3);
        Game.setTimer(params[2], false);
    }

    private void arrangeHead(Actor actor, Actor[] actors) {
        if (Engine.mode == 12) {
            // params[0] >> 1 must be non-zero or the modulo throws. The result lies in [posX +
            // params[0]/4, posX + 3*params[0]/4).
            params[15] = posX + (params[0] >> 2) + Engine.nextRandom() % (params[0] >> 1);
        }

        // The playfield of width params[0] is centred in the 240-pixel screen. Example: params[0]
        // = 160 gives a 40-pixel margin on each side.
        int margin = (240 - params[0]) >> 1;
        if (actors[0].posX < margin || actors[0].posX > 240 - margin) {
            actors[0].posX = posX + (params[0] >> 2) + Engine.nextRandom() % (params[0] >> 1);
        }

        actor.posX = posX + (params[0] >> 1);
        actors[1].setPosition(actors[0].posX, actors[0].posY);
        actors[2].setPosition(actor.posX, actor.posY);
        actors[2].setData(9, 0);

        params[6] = 0;
        params[9] = 0;
        params[10] = 0;
        params[11] = actors[0].posX;
        params[12] = actors[0].posX;
        params[13] = 0;
        params[14] = 0;

        actors[0].setState(3);
        actors[1].setState(3);
        actor.setState(3);
        Game.setTimer(params[2], false);
    }

    private void moveHead(Actor actor, Actor[] actors) {
        int i = actor.posX;

        boolean flag = Game.takeTrigger();
        actor.flush();

        actor.animate();
        actors[0].animate();
        actors[1].animate();

        if (actor.action == actor.baseAction + 5 && actor.active == 0) {
            actor.setCell(actor.baseAction + 0);
            actor.setState(3);
        }

        if (params[14] == 0 || actor.posY != actors[1].posY) {
            if ((Engine.keysHeld & 4096) != 0 || (Engine.keysHeld & 16) != 0) {
                if (actor.action != actor.baseAction + 3 && actor.action != actor.baseAction + 5) {
                    actor.setCell(actor.baseAction + 3);
                    actor.setState(3);
                }

                actor.flush();

                i -= 9;

                if (params[9] >= 0) {
                    params[9] = 0;
                    actors[2].setData(9, 1);
                    actors[2].setCell(actors[2].baseAction + 1);
                    actors[2].setState(1);
                }
            } else if ((Engine.keysHeld & 8192) != 0 || (Engine.keysHeld & 64) != 0) {
                if (actor.action != actor.baseAction + 4 && actor.action != actor.baseAction + 5) {
                    actor.setCell(actor.baseAction + 4);
                    actor.setState(3);
                }

                actor.flush();

                i += 9;

                if (params[9] <= 0) {
                    params[9] = 0;
                    actors[2].setData(9, 1);
                    actors[2].setCell(actors[2].baseAction + 0);
                    actors[2].setState(1);
                }
            }
        }

        // Keep the head inside the 240-pixel-wide screen.
        int k = frameCoord(actor.sprite, actor.baseAction, 0, i, actor.posY, 0);
        int l = frameCoord(actor.sprite, actor.baseAction, 0, i, actor.posY, 1);
        if (l > 240) {
            // Shifts by how far the frame's right edge overhangs the screen, so the frame ends
            // exactly at 240. The left case shifts by the left overhang.
            i = 240 - (l - i);
        } else if (k < 0) {
            i = 0 + (i - k);
        }

        if (i > actor.posX || i < actor.posX) {
            // params[9] counts ticks of travel in one direction and is capped at i1. actors[2]
            // advances a frame only when the run progress (k1 + 1)/i1 of its sequence length
            // passes its current frame.
            int i1 = (posX + params[0]) / 17;

            int k1 = Engine.abs(params[9]);
            if (k1 < i1) {
                if (i > actor.posX) {
                    params[9] += 1;
                } else {
                    params[9] -= 1;
                }

                int i2 = ((k1 + 1) * actors[2].sprite.sequenceLength(actors[2].action)) / i1;
                if (i2 > actors[2].frame2) {
                    actors[2].animate();
                }
            }
        } else {
            params[9] = 0;

            actors[2].flush();

            actors[2].setData(9, 0);

            if (actor.action == actor.baseAction + 3 || actor.action == actor.baseAction + 4) {
                actor.setCell(actor.baseAction + 0);
                actor.setState(3);
            }
        }

        actor.posX = i;

        if (i != actors[2].posX) {
            actors[2].flush();
            actors[2].posX = i;
        }

        if (actors[0].action == actors[0].baseAction + 4 && actors[0].active == 0) {
            actors[0].setCell(actors[0].baseAction + 0);
            actors[0].setState(3);
        }

        int l1 = actors[0].posY;
        int j2 = actor.posY;
        int i3 = 0;

        if (params[10] < 0) {
            if (params[7] >= 0 && params[14] == 0) {
                actors[0].flush();

                // Ticks until actors[1] reaches actors[0] at vertical speed params[3], compared
                // with the ticks needed to walk to the target at params[4] pixels per tick. Both
                // divide by zero if params[3] or params[4] is 0.
                int j3 = (actors[1].posY - actors[0].posY) / params[3];

                int k2 = Engine.abs(actors[0].posX - params[12]) / params[4];
                int l2 = actors[0].posX;

                if (j3 <= params[8]) {
                    if (j3 <= k2) {
                        l2 = params[12];
                    } else {
                        l2 = params[7];
                    }

                    int minX = posX - actors[0].params[5];
                    int maxX = posX + params[0] - (actors[0].params[7] + actors[0].params[5]);

                    if (l2 < minX) {
                        l2 = minX;
                    } else if (l2 > maxX) {
                        l2 = maxX;
                    }
                }

                if (l2 > actors[0].posX) {
                    // Snaps to the target only if it was already within one step before moving and
                    // still is after. This avoids oscillating around l2 when params[4] does not
                    // divide the distance.
                    boolean flag1 = Engine.abs(actors[0].posX - l2) < params[4];
                    actors[0].posX += params[4];
                    if (flag1 && Engine.abs(actors[0].posX - l2) < params[4]) {
                        actors[0].posX = l2;
                    }

                    i3 = params[6];

                    if (actors[0].action == actors[0].baseAction + 0) {
                        actors[0].setCell(actors[0].baseAction + 3);
                        actors[0].setState(3);
                    }
                } else if (l2 < actors[0].posX) {
                    boolean flag1 = Engine.abs(actors[0].posX - l2) < params[4];
                    actors[0].posX -= params[4];
                    if (flag1 && Engine.abs(actors[0].posX - l2) < params[4]) {
                        actors[0].posX = l2;
                    }

                    i3 = 0 - params[6];

                    if (actors[0].action == actors[0].baseAction + 0) {
                        actors[0].setCell(actors[0].baseAction + 3);
                        actors[0].setState(3);
                    }
                }
            }

            l1 = actor.posY;
            j2 = actors[0].posY;
        } else if (params[14] > 0 && actors[1].posY == actor.posY) {
            boolean flag1 = Engine.abs(actors[0].posX - actor.posX) < params[4];
            if (!flag1) {
                actors[0].flush();

                if (actors[0].posX > actor.posX) {
                    actors[0].posX -= params[4];
                    if (actors[0].action == actors[0].baseAction + 0) {
                        actors[0].setCell(actors[0].baseAction + 3);
                        actors[0].setState(3);
                    }
                } else if (actors[0].posX < actor.posX) {
                    actors[0].posX += params[4];
                    if (actors[0].action == actors[0].baseAction + 0) {
                        actors[0].setCell(actors[0].baseAction + 3);
                        actors[0].setState(3);
                    }
                }
            }
        } else if (actors[0].action == actors[0].baseAction + 3) {
            actors[0].setCell(actors[0].baseAction + 0);
            actors[0].setState(3);
        }

        int nextY = actors[1].posY + params[10];

        // The x of actors[1] is interpolated along the line from (params[11], l1) to (params[12],
        // j2) at the new y. This is why the endpoints are swapped while it travels upward
        // (params[10] < 0).
        int nextX = solveInterpolation(params[11], l1, params[12], j2, nextY);

        actors[1].flush();
        actors[1].setPosition(nextX, nextY);

        // params[13] is a 10-tick grace period after a press. The reset fires only once that has
        // run out and actors[1] is off screen. params[14] set to 1 re-serves from actors[0]; any
        // other value serves from actor and clears the target by setting params[7] = -1.
        if (params[14] > 0 && !actors[1].isOnScreen() && params[13] == 0) {
            actor.posX = 120;
            actors[0].posX = 120;

            if (params[14] == 1) {
                Game.playEffect();
                actors[1].setPosition(actors[0].posX, actors[0].posY);
                params[6] = 0;
                params[9] = 0;
                params[10] = 0;
                params[11] = actors[0].posX;
                params[12] = actors[0].posX;
                params[13] = 0;
                params[14] = 0;
            } else {
                actors[1].setPosition(actor.posX, actor.posY);
                params[6] = 0;
                params[9] = 0;
                params[10] = 0;
                params[7] = -1;
                params[11] = actor.posX;
                params[12] = actor.posX;
                params[13] = 0;
                params[14] = 0;
            }
        } else if (params[13] > 0) {
            params[13] -= 1;
        }

        if (params[14] == 0) {
            k = frameCoord(actors[1].sprite, actors[1].action, actors[1].frame2, actors[1].posX, actors[1].posY, 2);
            l = frameCoord(actors[1].sprite, actors[1].action, actors[1].frame2, actors[1].posX, actors[1].posY, 3);

            int outside = actors[1].posX < posX || actors[1].posX > posX + params[0] ? 1 : 0;

            // A direction check uses outside only when moving away from that edge, so an object
            // moving back toward the field is not judged out.
            if (k > posY && (params[10] <= 0 || outside == 0)) {
                if (l < posY + params[1] && (params[10] >= 0 || outside == 0)) {
                    if (params[14] == 0) {
                        boolean flag1 = isColliding(actor, actors[1]);
                        boolean flag2 = isColliding(actors[0], actors[1]);

                        if (params[10] >= 0 && flag1) {
                            // A hit by actor reverses actors[1] upward. The target x leads actor
                            // by 8 pixels for each tick of run, params[9]. params[7] = -1 forces a
                            // new prediction below.
                            params[10] = 0 - params[3];
                            params[11] = actors[1].posX;
                            params[12] = actor.posX + params[9] * 8;
                            params[7] = -1;
                            actor.setCell(actor.baseAction + 5);
                            actor.setState(1);
                        } else if (params[10] <= 0 && flag2) {
                            params[10] = params[3];
                            params[11] = actors[1].posX;
                            params[12] = actors[0].posX + i3 * 8;
                            actors[0].setCell(actors[0].baseAction + 4);
                            actors[0].setState(1);
                        }
                    }
                } else if (Game.isPressed()) {
                    params[14] = 2;
                    params[13] = 10;
                } else {
                    if (l >= posY + params[1]) {
                        // Pulls actors[1] back so its frame's bottom edge sits exactly on the
                        // playfield's lower bound.
                        actors[1].posY = posY + params[1] - (l - actors[1].posY);
                    }

                    actors[0].setCell(actors[0].baseAction + 1);
                    actors[0].setState(3);

                    endTurn(actor, true);
                }
            } else if (Game.isPressed()) {
                params[14] = 1;
                params[13] = 10;
            } else {
                Game.result = outside != 0 ? 2 : 3;
                actor.setData(9, 1);

                if (k <= posY) {
                    actors[1].posY = posY + (actors[1].posY - k);
                }

                actors[0].setCell(actors[0].baseAction + 2);
                actors[0].setState(3);

                endTurn(actor, true);
            }

            if (params[7] < 0) {
                // Percentage of the field height that actors[1] has climbed from the bottom. The
                // landing prediction is computed once this passes params[5], and not again until
                // params[7] is reset to -1.
                int k3 = ((posY + params[1]) - actors[1].posY) * 100 / params[1];
                if (k3 >= params[5]) {
                    int l3 = (actors[1].posY - actors[0].posY) / params[3];

                    int i4 = Engine.abs(actors[0].posX - params[12]) / params[4];

                    if (l3 < i4) {
                        params[7] = params[12];
                        params[8] = l3;
                        params[6] = l3;
                    } else {
                        int j4 = (posX + params[0] - params[12]) / params[4];

                        int l4 = l3 - i4 <= j4 ? l3 - i4 : j4;
                        // k5 and l5 are the reachable landing x to the left and right of
                        // params[12], kept 15 pixels inside the field. The candidate nearer actor
                        // is discarded, so the prediction favours the side away from actor.
                        int k5 = (params[12] - l4 * 8 >= posX + 15 ? params[12] - l4 * 8 : posX + 15);

                        j4 = (params[12] - posX) / params[4];

                        int i5 = l3 - i4 <= j4 ? l3 - i4 : j4;
                        int l5 = (params[12] + i5 * 8 <= posX + params[0] - 15 ? params[12] + i5 * 8 : posX + params[0] - 15);

                        if (Engine.abs(actor.posX - k5) >= Engine.abs(actor.posX - l5)) {
                            i5 = l4;
                            l5 = k5;
                        }

                        int i6 = (params[12] - l5) / 8;
                        if (Engine.abs(i6) > i5) {
                            i6 = i6 < 0 ? 0 - i5 : i5;
                        }

                        params[7] = params[12] + i6 * params[4];
                        // params[8] is the predicted tick budget: walk ticks to the target plus
                        // the offset steps plus one. The chase code above compares against it.
                        params[8] = Engine.abs(params[7] - actors[0].posX) / params[4] + Engine.abs(i6) + 1;
                        params[6] = Engine.abs(i6);
                    }
                }
            }
        }

        // If the trigger fires with no press pending, the turn ends with result 1. With a press
        // pending, actors[0] plays cell +1 or +2 depending on whether a result is already set.
        if (flag) {
            if (!Game.isPressed()) {
                Game.result = 1;
                actor.setData(9, 1);
            }

            endTurn(actor, true);

            if (Game.isPressed()) {
                if (Game.result == 0) {
                    actors[0].setCell(actors[0].baseAction + 1);
                } else {
                    actors[0].setCell(actors[0].baseAction + 2);
                }

                actors[0].setState(3);
            }
        }
    }
}
