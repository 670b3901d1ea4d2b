import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int kind;
    public boolean needsRedraw;
    public int value;
    public int action;
    public int posX;
    public int posY;
    public int[] params;
    public int frame;
    public int active;
    public int baseAction;
    public int homeX;

    /**
     * Sets up the climbing level: light 0-3 and 4-7 are the row pairs that warn, light 8-11 and
     * 12-15 the bars that close in, 16 and 17 the side walls and 18 the backdrop sprite.
     */
    private void initLevel2(Actor cursor, Actor[] light)
    {
        // e.g. a params[2] of 2 gives 121 cells across and 363 down, and the scroll is set to half
        // of that.
        int CELLS_X = 242 / params[2];
        int CELLS_Y = CELLS_X * 3;
        Game.setScroll(CELLS_Y / 2, true);
        // Obstacle groups are chained from slot 20: each header's params[2] is its member count,
        // so stepping count + 1 skips header and members; params[5] picks which group is used.
        params[8] = 20;
        for (int i = 0; i < params[5]; i++)
            params[8] += light[params[8]].params[2] + 1;
        for (int i = 0; i < 4; i++) {
            light[0 + i].setState(3);
            light[4 + i].setState(3);
            light[8 + i].setState(3);
            light[12 + i].setState(3);
        }
        // The chosen group's members follow its header at params[8] + 1 onward; the same range is
        // used by the update and paint code.
        for (int i = params[8] + 1; i < params[8] + 1 + light[params[8]].params[2]; i++)
            light[i].setState(3);
        cursor.setCell(cursor.baseAction + 3 + 0);
        cursor.setState(3);
        // params[9] wave start tick, params[10] closing flag, params[11] wave phase 0/1/2,
        // params[12] hit flag, params[13] current row, params[14] tick count for the shake.
        params[9] = 0;
        params[10] = -1;
        params[11] = 0;
        params[12] = -1;
        params[13] = 0;
        params[14] = 0;
        Game.setCameraTarget(light[19].params[1], 19);
        paintSprites(Game.spawnX, cursor, light, 1);
    }

    private void updateSprites(Actor cursor, Actor[] light)
    {
        boolean die = false;

        params[14]++;
        for (int i = 0; i < 4; i++) {
            light[0 + i].animate();
            light[4 + i].animate();
            light[8 + i].animate();
            light[12 + i].animate();
        }
        for (int i = params[8] + 1; i < params[8] + 1 + light[params[8]].params[2]; i++)
            light[i].animate();
        cursor.animate();
        
        // Movement is read only while params[12] is -1; once set to 1 by a hit, input is ignored
        // until the turn ends.
        if (params[12] == -1) {
            int oldX = cursor.posX;
            int oldY = cursor.posY;
            int newX = oldX;
            int newY = oldY;
            if ((GameScreen.keysHeld & 0x1000) != 0 ||
                    (GameScreen.keysHeld & 0x10) != 0) {
                newX -= params[1];
                // The test uses the position before this step, so the cursor can end up to one
                // step past light[16] before being clamped to its edge.
                if (cursor.posX + cursor.params[5] <= light[16].posX)
                    newX = light[16].posX - cursor.params[5];
            }
            if ((GameScreen.keysHeld & 0x2000) != 0 ||
                    (GameScreen.keysHeld & 0x40) != 0) {
                newX += params[1];
                if (cursor.posX + cursor.params[7] >= light[17].posX)
                    newX = light[17].posX - cursor.params[7];
            }
            // The cursor climbs params[2] pixels every update. Y is moved and tested before X, so
            // a blocked climb still lets the sideways move through and a blocked side step still
            // keeps the climb.
            cursor.posY = newY - params[2];
            for (int i = params[8] + 1; i < params[8] + 1 + light[params[8]].params[2]; i++)
                if (collides(cursor, light[i]))
                    cursor.posY = oldY;
            cursor.posX = newX;
            for (int i = params[8] + 1; i < params[8] + 1 + light[params[8]].params[2]; i++)
                if (collides(cursor, light[i]))
                    cursor.posX = oldX;
        }

        if (params[11] == 0) {
            // Alternating +3 and -3 on even and odd ticks makes the pair shake in place without
            // drifting, since each two ticks sum to zero.
            if (params[14] % 2 == 0) {
                light[0 + params[13]].posX += 3;
                light[4 + params[13]].posX -= 3;
            } else {
                light[0 + params[13]].posX -= 3;
                light[4 + params[13]].posX += 3;
            }
            // params[9] holds the tick the current wave began and params[3] its warning length;
            // e.g. start 100, length 30 gives the switch to state 1 at tick 130.
            if (Game.getFrameTick() >= params[9] + params[3]) {
                params[11] = 1;
                // The shake may leave the sprites 3 pixels off, so both are snapped back to homeX
                // before the firing animation starts.
                light[0 + params[13]].posX = light[0 + params[13]].homeX;
                light[4 + params[13]].posX = light[4 + params[13]].homeX;
                light[0 + params[13]].setCell(light[0 + params[13]].baseAction + 1);
                light[4 + params[13]].setCell(light[4 + params[13]].baseAction + 1);
                light[0 + params[13]].setState(1);
                light[4 + params[13]].setState(1);
            }
        }
        if (params[11] == 1) {
            // active dropping to 0 means the one-shot state 1 set on the row above has played out;
            // only then is the cursor tested against the pair in that row.
            if (light[0 + params[13]].active == 0) {
                params[11] = 2;
                if (!collides(cursor, light[0 + params[13]])
                        && !collides(cursor, light[4 + params[13]])) {
                    params[9] = Game.getFrameTick();
                } else {
                    params[12] = 1;
                    cursor.setCell(cursor.baseAction + 3 + 1);
                    cursor.setState(1);
                }
                params[10] = 1;
            }
        }
        // While one row fires, the next row (params[13] + 1) already shakes as a warning; the
        // bound of 3 keeps the index inside the four slots of each group.
        if (params[11] == 2 && params[13] < 3) {
            if (params[14] % 2 == 0) {
                light[0 + params[13] + 1].posX += 3;
                light[4 + params[13] + 1].posX -= 3;
            } else {
                light[0 + params[13] + 1].posX -= 3;
                light[4 + params[13] + 1].posX += 3;
            }
        }
        if (params[10] == 1) {
            light[8 + params[13]].posX += params[4];
            light[12 + params[13]].posX -= params[4];
            if (collides(cursor, light[8 + params[13]])
                    || collides(cursor, light[12 + params[13]])) {
                params[12] = 1;
                cursor.setCell(cursor.baseAction + 3 + 1);
                cursor.setState(1);
            }
            // Once the left bar's right edge (posX + params[7]) reaches x = 120 the closing pair
            // has met in the middle; the wave ends, the timer restarts and params[13] moves on to
            // the next of the four rows.
            if (light[8 + params[13]].posX + light[8 + params[13]].params[7] >= 120) {
                params[10] = -1;
                params[11] = 0;
                params[9] = Game.getFrameTick();
                params[13]++;
                // A hit while the bars were closing is only resolved here, when they meet, so the
                // death waits until the sweep finishes rather than cutting it short.
                if (params[12] == 1)
                    die = true;
            }
        }

        // Reaching y = 48 counts as getting through; this also sets die so the turn ends through
        // the shared branch below.
        if (cursor.posY <= 48) {
            die = true;
            Game.pendingEvent = Game.chooseBranch(params[6], params[7]);
        }
        if (die || Game.isDone()) {
            cursor.params[9] = 2;
            endTurn(cursor, true);
        }
    }

    private void paintSprites(Graphics g, Actor cursor, Actor[] light, int bg)
    {
        boolean drawCursor = false;

        if (bg == 1) {
            Game.drawBackdrop(g);
            light[18].needsRedraw = true;
            light[18].drawSprite(g);
        }
        // Obstacles are drawn in list order and the cursor is slotted in before the first obstacle
        // whose base lies below its own, giving depth ordering. This assumes the list is sorted by
        // posY.
        for (int i = params[8] + 1; i < params[8] + 1 + light[params[8]].params[2]; i++) {
            if (!drawCursor && cursor.posY + cursor.params[6] + cursor.params[8]
                    < light[i].posY + light[i].params[6]) {
                drawCursor = true;
                if (bg != 1) {
                    cursor.needsRedraw = true;
                    cursor.drawSprite(g);
                }
            }
            light[i].needsRedraw = true;
            light[i].drawSprite(g);
        }
        if (!drawCursor && bg != 1) {
            cursor.needsRedraw = true;
            cursor.drawSprite(g);
        }

        for (int i = 3; i >= 0; i--) {
            light[0 + i].needsRedraw = true;
            light[0 + i].drawSprite(g);
            light[4 + i].needsRedraw = true;
            light[4 + i].drawSprite(g);
        }

        // Each bar sprite is tiled outward to the screen edges from its current spot; the left
        // tile runs until it leaves x = 0, the right one until x = 240, and posX is restored
        // afterwards.
        for (int i = 3; i >= 0; i--) {
            int origLeft = light[8 + i].posX;
            int left = origLeft;
            int dX = light[8 + i].params[7];
            while (left > -dX) {
                light[8 + i].posX = left;
                left -= dX;
                light[8 + i].needsRedraw = true;
                light[8 + i].drawSprite(g);
            }
            light[8 + i].posX = origLeft;

            int origRight = light[12 + i].posX;
            int right = origRight;
            dX = light[12 + i].params[7];
            while (right < 240) {
                light[12 + i].posX = right;
                right += dX;
                light[12 + i].needsRedraw = true;
                light[12 + i].drawSprite(g);
            }
            light[12 + i].posX = origRight;
        }
    }

    private void initTitle(Actor cursor, Actor[] light)
    {
        int oX = params[0];

        params[7] = 0;
        params[8] = -1;
        params[9] = -1;
        params[12] = 0;
        params[11] = 0;
        params[10] = 4;

        // Same chained group walk as the climbing level, starting at slot 4 and selected by
        // params[3].
        for (int i = 0; i < params[3]; i++)
            params[10] += light[params[10]].params[2] + 1;

        // The track, light[1], starts off the left edge by half its width, with its left inset
        // params[5] also taken into account.
        light[1].posX = 0 - light[1].params[5] - (light[1].params[7] >> 1);
        cursor.posX = light[1].params[7] >> 2;
        cursor.setState(3);
        light[1].setState(3);

        Game.setCameraTarget(light[0].params[1], 0);
        Game.setScroll((240 - (light[1].params[7] >> 2) - (light[1].posX
                + light[1].params[5])) / oX, true);
    }

    private void updatePlayerSprite(Actor cursor, Actor[] light)
    {
        boolean finish = false;

        light[1].flush();
        light[1].posX += params[0];
        cursor.flush();
        cursor.posX += params[0];

        if ((GameScreen.keysHeld & 0x1000) == 0 &&
                (GameScreen.keysHeld & 0x10) == 0) {
            if ((GameScreen.keysHeld & 0x2000) == 0 &&
                    (GameScreen.keysHeld & 0x40) == 0) {
                cursor.setCell(cursor.baseAction);
                cursor.setState(3);
            } else {
                if (cursor.action == cursor.baseAction) {
                    cursor.setCell(cursor.baseAction + 3 + 1);
                    cursor.setState(3);
                }
                cursor.posX += params[1];
            }
        } else {
            if (cursor.action == cursor.baseAction) {
                cursor.setCell(cursor.baseAction + 3 + 1);
                cursor.setState(3);
            }
            cursor.posX -= params[1];
        }

        int right = cursor.posX + cursor.params[5];
        // Despite the names, right is the cursor's left edge and left is its right edge; both are
        // clamped to the track first and then to the screen 0..240.
        int left = right + cursor.params[7];

        if (right < light[1].posX + light[1].params[5])
            cursor.posX = light[1].posX + light[1].params[5] - cursor.params[5];
        else if (right < 0)
            cursor.posX = 0 - cursor.params[5];
        if (left > light[1].posX + light[1].params[5] + light[1].params[7])
            cursor.posX = light[1].posX + light[1].params[5] + light[1].params[7]
                    - (cursor.params[5] + cursor.params[7]);
        else if (left > 240)
            cursor.posX = 240 - (cursor.params[5] + cursor.params[7]);

        // Slots 8 and 9 each hold the index of an active falling item or -1; slot 8 uses light[2]
        // and slot 9 uses light[3] as its sprite (j = 2 + i - 8).
        for (int i = 8; i <= 9; i++) {
            int j = 2 + i - 8;
            if (params[i] >= 0) {
                if (light[j].params[9] == 1) {
                    int nextState = light[params[i]].params[12]
                            + params[2];
                    // The item only starts to fall once the tick count params[12] reaches its
                    // start tick plus the delay params[2]; at exactly that tick it switches to its
                    // falling cell.
                    if (nextState <= params[12]) {
                        if (nextState == params[12]) {
                            light[j].setCell(light[j].baseAction
                                    + (light[params[i]].params[10] << 1));
                            light[j].setState(3);
                        }
                        light[j].flush();
                        light[j].posY += light[params[i]].params[11];
                        boolean collidePlayer;
                        if (collidePlayer = overlaps(cursor, light[j])) {
                            // Items with params[10] of 0 are caught and counted in params[7]; any
                            // other type ends the run at once.
                            if (light[params[i]].params[10] == 0) {
                                params[7]++;
                                cursor.setCell(cursor.baseAction + 3);
                                cursor.setState(1);
                                light[j].params[9] = 0;
                            } else {
                                finish = true;
                                light[j].setCell(light[j].baseAction
                                        + (light[params[i]].params[10] << 1) + 2);
                                light[j].setState(2);
                            }
                        }
                        if (!light[j].isOnScreen() || light[j].params[9] == 0) {
                            light[params[i]].flush();
                            params[i] = -1;
                            light[j].params[9] = 0;
                        }
                    }
                    if (params[i] >= 0) {
                        light[params[i]].animate();
                        light[j].animate();
                    }
                }
            }
        }

        // The next item in the group is spawned when its scheduled tick params[9] has come, but
        // only if a slot is free; otherwise it waits until the next update.
        if (params[11] < light[params[10]].params[2]
                && params[12] >= light[params[10] + params[11] + 1].params[9]) {
            int newSlot = -1;
            if (params[8] < 0)
                newSlot = 8;
            else if (params[9] < 0)
                newSlot = 9;
            if (newSlot >= 0) {
                params[newSlot] = params[10] + params[11] + 1;
                light[params[newSlot]].params[12] = params[12];
                light[params[newSlot]].setState(3);
                int j = 2 + newSlot - 8;
                light[j].setPosition(light[params[newSlot]].posX,
                        light[params[newSlot]].posY);
                light[j].params[9] = 1;
                light[j].setCell(light[j].baseAction + 1
                        + (light[params[newSlot]].params[10] << 1));
                light[j].setState(3);
                params[11]++;
            }
        }

        light[1].animate();

        right = light[1].posX + light[1].params[5];
        if (finish || right >= 240 - (light[1].params[7] >> 2)) {
            if (!finish) {
                // Thresholds params[6] down to params[4] are checked highest first, so the best
                // reached grade sets pendingEvent (3, 2 or 1), and the first one found stops the
                // loop.
                for (int i = 6; i >= 4; i--) {
                    if (Game.pendingEvent != 0)
                        break;
                    if (params[7] >= params[i]) {
                        Game.pendingEvent = i - 4 + 1;
                        cursor.setData(9, 1);
                    }
                }
            }
            endTurn(cursor, true);
        }

        if (cursor.active == 0) {
            cursor.setCell(cursor.baseAction);
            cursor.setState(3);
        } else {
            cursor.animate();
        }
        params[12]++;
    }

    private void paintLevel(Graphics g, Actor cursor, Actor[] light, int bg)
    {
        if (bg == 1) {
            Game.drawBackdrop(g);
            for (int i = 8; i <= 9; i++)
                if (params[i] >= 0) {
                    light[params[i]].needsRedraw = true;
                    light[params[i]].drawSprite(g);
                }
        }
        light[1].needsRedraw = true;
        light[1].drawSprite(g);
        for (int i = 8; i <= 9; i++) {
            if (params[i] >= 0) {
                // needsRedraw here is this actor's own flag; it forces the children to repaint
                // with it.
                if (needsRedraw)
                    light[params[i]].needsRedraw = true;
                light[params[i]].drawSprite(g);
                int j = 2 + i - 8;
                if (light[j].params[9] == 1 && bg != 1) {
                    if (needsRedraw)
                        light[j].needsRedraw = true;
                    light[j].drawSprite(g);
                }
            }
        }
        if (bg != 1) {
            if (needsRedraw)
                cursor.needsRedraw = true;
            cursor.drawSprite(g);
        }
        // At bg 2 the falling items are repainted after the cursor so they stay on top.
        if (bg == 2)
            for (int i = 8; i <= 9; i++)
                if (params[i] >= 0)
                    if (light[2 + i - 8].params[9] == 1) {
                        light[2 + i - 8].needsRedraw = true;
                        light[2 + i - 8].drawSprite(g);
                    }
    }

    private void updateLinkedSprites(Actor[] light)
    {
        for (int i = 8; i <= 9; i++) {
            if (params[i] >= 0) {
                int j = 2 + i - 8;
                // A sprite whose animation has ended is retired by clearing its visible flag
                // params[9].
                if (light[j].active == 0)
                    light[j].params[9] = 0;
                if (light[j].params[9] == 1) {
                    light[j].flush();
                    // A sprite showing the caught/hit cell (offset + 2) no longer falls.
                    if (light[j].action != light[j].baseAction
                        + (light[params[i]].params[10] << 1)
                                + 2)
                        light[j].posY += light[params[i]].params[11];
                    light[j].animate();
                }
            }
        }
    }

    private void resetGame(Actor cursor, Actor[] light)
    {
        cursor.setState(3);
        light[0].setState(3);
        light[1].setState(3);
        light[3].finishState();

        params[4] = -1;
        params[8] = -2;
        params[11] = light[0].posX;
        params[10] = light[1].posX;
        params[9] = 0;
        params[13] = 0;

        Game.setCameraTarget(light[2].params[1], 2);
        light[3].params[9] = 0;

        Game.setScroll(params[6] * 6, true);
    }

    private void updateScene(Actor cursor, Actor[] light)
    {
        cursor.flush();
        cursor.animate();
        light[0].flush();
        light[0].animate();
        light[1].flush();
        light[1].animate();
        light[3].flush();
        light[3].animate();

        // params[8]: -2 slides light[1] in, 0 and up counts the hold time, -3 sends it back off;
        // params[13] counts round units, each whole round adding 10.
        switch (params[8]) {
            case -3:
                if (light[1].action == light[1].baseAction + 1) {
                    if (light[1].posX > params[10])
                        light[1].posX   -= params[12] / 3;
                    if (light[1].posX <= params[10]
                            && (light[0].posX >= 240 - params[11]
                                    || params[4] == -1)) {
                        light[1].posX = params[10];
                        params[8] = -2;
                        light[1].setCell(light[1].baseAction + 0);
                        light[1].setState(3);
                        params[13] += 10;
                    }
                } else {
                    if (light[3].active == 0) {
                        light[3].params[9] = 1;
                        light[3].setState(1);
                    }
                    if (light[1].posX < 240 - params[10])
                        light[1].posX   += params[12] / 3;
                    if (!light[1].isOnScreen()) {
                        light[3].params[9] = 0;
                        light[3].finishState();
                        light[1].posX = params[10];
                        params[8] = -2;
                        light[1].setCell(light[1].baseAction + 0);
                        light[1].setState(3);
                        params[13] += 10;
                    }
                }
                break;
            case -2:
                if (light[1].posX < 0) {
                    light[1].posX   += params[12] / 3;
                    if (light[1].posX >= 0) {
                        light[1].posX = 0;
                        params[8] = 0;
                    }
                }
                break;
            default:
                params[8]++;
                if (params[8] >= params[6] / 2) {
                    if (light[1].action != light[1].baseAction + 1) {
                        light[1].setCell(light[1].baseAction + 1);
                        light[1].setState(3);
                    }
                    if (params[8] >= params[6]) {
                        params[9] = 0;
                        params[8] = -3;
                    }
                }
                break;
        }

        // params[4]: -2 slides light[0] in, 0 and up counts to the random delay params[5], -3
        // slides it out, -1 waits.
        switch (params[4]) {
            case -3:
                if (light[0].posX < 240) {
                    light[0].posX   += params[12];
                } else {
                    light[0].posX = params[11];
                    params[4] = -1;
                }
                break;
            case -2:
                if (light[0].posX < 0) {
                    light[0].posX   += params[12];
                    if (light[0].posX >= 0) {
                        light[0].posX = 0;
                        params[5] = GameScreen.nextRandom() % params[3];
                        params[4] = 0;
                    }
                }
                break;
            case -1:
                // params[13] / 10 is the round number, indexing params[0..2]; values 1 and 2 start
                // a new pass only while light[1] is holding.
                switch (params[0 + params[13] / 10]) {
                    case 1:
                    case 2:
                        if (params[8] >= 0) {
                            params[4] = -2;
                        }
                        break;
                }
                break;
            default:
                params[4]++;
                if (params[4] >= params[5]) {
                    if (light[0].action != light[0].baseAction + 1) {
                        light[0].setCell(light[0].baseAction + 1);
                        light[0].setState(1);
                    } else if (light[0].frame
                            == light[0].frameCount() - 1) {
                        // If the cursor is still holding its action cell when light[0] finishes
                        // its animation, the turn is lost with event 0.
                        if (cursor.action == cursor.baseAction + 3) {
                            Game.pendingEvent = 0;
                            cursor.params[9] = 2;
                            endTurn(cursor, true);
                        }
                        light[0].setCell(light[0].baseAction + 0);
                        light[0].setState(3);
                        params[4] = -3;
                    }
                }
                break;
        }

        if ((GameScreen.keysHeld & 0x20) != 0
                || (GameScreen.keysHeld & 0x4000) != 0) {
            if (cursor.action != cursor.baseAction + 3) {
                cursor.setCell(cursor.baseAction + 3);
                cursor.setState(3);
            } else if (params[8] >= 0) {
                // Holding for params[7] ticks while light[1] is in place ends that cycle early and
                // gives one extra unit to params[13].
                params[9]++;
                if (params[9] >= params[7]) {
                    if (light[1].action != light[1].baseAction + 0) {
                        light[1].setCell(light[1].baseAction + 0);
                        light[1].setState(3);
                    }
                    params[9] = 0;
                    params[8] = -3;
                    params[13]++;
                }
            }
        } else {
            if (light[0].action == light[0].baseAction + 1) {
                if (cursor.action != cursor.baseAction + 4) {
                    cursor.setCell(cursor.baseAction + 4);
                    cursor.setState(3);
                }
            } else {
                if (cursor.action != cursor.baseAction + 0) {
                    cursor.setCell(cursor.baseAction + 0);
                    cursor.setState(3);
                }
            }
        }

        // Three rounds reach 30; any leftover units become the event value.
        if (params[13] >= 30) {
            Game.pendingEvent = params[13] - 30;
            cursor.params[9] = 2;
            endTurn(cursor, true);
        }
    }


    /**
     * bg = 1 - draws only the backdrop
     * otherwise draws light 0, the cursor and light 1 (the cursor last
     * while it shows action baseAction + 3) and light 3 when it is shown
     */
    private static void paintMainSprites(Graphics g, Actor cursor, Actor[] light, int bg)
    {
        if (bg == 1) {
            Game.drawBackdrop(g);
            return;
        }
        light[0].needsRedraw = true;
        light[0].drawSprite(g);
        if (cursor.action == cursor.baseAction + 3) {
            light[1].needsRedraw = true;
            light[1].drawSprite(g);
            cursor.needsRedraw = true;
            cursor.drawSprite(g);
        } else {
            cursor.needsRedraw = true;
            cursor.drawSprite(g);
            light[1].needsRedraw = true;
            light[1].drawSprite(g);
        }
        if (light[3].params[9] == 1) {
            light[3].needsRedraw = true;
            light[3].drawSprite(g);
        }
    }
}
