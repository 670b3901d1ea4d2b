import javax.microedition.lcdui.Graphics;

public final class Actor {
    public boolean needsRedraw;
    public int baseAction;
    public Sprite sprite;
    public int step;
    public int action;
    public int posX;
    public int posY;
    public int homeY;
    public int[] params;
    public int active;
    public int frame;
    public int speed;

    private void planMove(Actor slideState, Actor[] world) {
        boolean busy;
        // Any held direction or a busy game ends the move this frame; otherwise both actors just
        // keep animating.
        if ((busy = Game.isBusy()) || (GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0
                || (GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0) {
            slideState.setData(9, 1);
            // The two key-pair tests pick three outcomes: no keys held, the 0x2000/0x40 pair, or
            // the 0x1000/0x10 pair, each with its own world[0] cell.
            if ((GameScreen.keysHeld & 0x1000) == 0 && (GameScreen.keysHeld & 0x10) == 0) {
                if ((GameScreen.keysHeld & 0x2000) == 0 && (GameScreen.keysHeld & 0x40) == 0) {
                    world[0].setCell(6 + params[6]);
                    slideState.setCell(slideState.baseAction + 3 + 0);
                    slideState.setState(4);
                } else {
                    // The two key branches compare params[6] and params[7] the opposite way before
                    // choosing a frame, so swapping them swaps when a frame is picked.
                    if (params[6] != params[7]) {
                        Game.selected = Game.pickFrame(params[10], params[11]);
                    } else {
                        Game.selected = 0;
                    }
                    world[0].setCell(4 + params[6]);
                    slideState.setCell(slideState.baseAction + 3 + 2 + (1 - params[6]));
                    slideState.setState(1);
                }
            } else {
                if (params[6] == params[7]) {
                    Game.selected = Game.pickFrame(params[10], params[11]);
                } else {
                    Game.selected = 0;
                }

                world[0].setCell(params[6] + 2);
                slideState.setCell(slideState.baseAction + 3 + 2 + params[6]);
                slideState.setState(1);
            }
            // world[0] is snapped back to its rest height before endTurn, whichever branch ran.
            world[0].posY = world[0].homeY;
            world[0].setState(1);
            endTurn(slideState, false);
        } else {
            world[0].animate();
            slideState.animate();
        }
    }

    private void planStepCycle(Actor slideState, Actor[] world) {
        int start;
        int end;
        if (Game.locked) {
            return;
        }

        world[0].animate();
        // Same indexing as in drawRow2: one group of params[1] + params[0] - 2 actors per
        // params[5], offset by 1 because world[0] sits outside every group.
        start = params[5] * (params[1] + (params[0] - 2)) + 1;
        end = start + params[1] + (params[0] - 2);
        for (int y = start; y < end; ++y) {
            world[y].animate();
            world[y].needsRedraw = true;
        }

        if (slideState.active != 0) {
            return;
        }

        if (slideState.action < (slideState.baseAction + 3 + 4)) {
            slideState.setCell(slideState.action + 2);
        }

        // params[9] counts the blink steps; states alternate between 1 and 4 for four calls, and
        // the fifth ends the round and redraws the row.
        if ((++params[9]) <= 4) {
            for (int y = start; y < end; ++y) {
                world[y].setState(1 + params[9] % 2 * 3);
            }
            slideState.setState(1 + params[9] % 2 * 3);
        } else {
            Game.endRound();
            needsRedraw = true;
            drawRow2(Game.screen, slideState, world, 1);
        }
    }

    private void planBlock(Actor slideState, Actor[] world) {
        int offset;
        int cur;
        offset = params[5] * (params[1] + (params[0] - 2)) + 1;
        if (!Game.locked) {
            world[0].animate();
            cur = offset + params[1] + (params[0] - 2);
            for (int y = offset; y < cur; ++y) {
                world[y].animate();
                world[y].needsRedraw = true;
            }

            // Only moves on once both the slider and the first actor of the group have stopped
            // animating.
            if (slideState.active == 0 && world[offset].active == 0) {
                if (slideState.action < (slideState.baseAction + 3 + 6) && params[9] == 0) {
                    if (slideState.action >= (slideState.baseAction + 3 + 2)) {
                        slideState.setCell(slideState.action + 4);
                        slideState.setState(1);
                    }

                    for (int y = offset; y < cur; ++y) {
                        world[y].setState(4);
                    }

                    params[9]++;
                } else {
                    Game.endRound();
                    needsRedraw = true;
                    drawRow2(Game.screen, slideState, world, 1);
                    slideState.setCell(slideState.baseAction + 2);
                    slideState.setState(3);
                    // params[3] + params[2] - 1 is used as an offset inside the group, picking the
                    // actor that receives the final cell.
                    world[offset + params[3] + params[2] - 1].setCell(world[offset + params[3] +
                                                                                    params[2] -
                                                                                    1].baseAction +
                                                                      1);
                    world[offset + params[3] + params[2] - 1].setState(3);
                }
            }
        } else {
            world[offset + params[3] + params[2] - 1].animate();
        }
    }

    private void drawRow2(Graphics g, Actor slideState, Actor[] world, int direction) {
        int end;
        int start;
        start = 1 + params[5] * (params[1] + (params[0] - 2));
        end = start + params[1] + (params[0] - 2);
        // The clip starts at y=48 and spans the full 240 width, so nothing above the board strip
        // is redrawn.
        g.setClip(0, 48, 240, posY - 48 + params[0] * params[4]);
        for (int y = start; y < end; ++y) {
            if (y != (start + params[3])) {
                if (this.needsRedraw) {
                    world[y].needsRedraw = true;
                }

                world[y].drawSprite(g);
                continue;
            }

            // In mode 1 the row holding the sliding piece is left out
            if (direction != 1) {
                // Actors before the slider are drawn first and those after it second, so
                // slideState is painted between them and keeps their stacking order.
                int count = 0;
                while (count < params[2]) {
                    world[y + count].needsRedraw = true;
                    world[y + count].drawSprite(g);
                    ++count;
                }

                slideState.needsRedraw = true;
                slideState.drawSprite(g);
                for (count = params[2]; count < params[0] - 1; ++count) {
                    world[y + count].needsRedraw = true;
                    world[y + count].drawSprite(g);
                }

                if ((Game.mode == 1) && (slideState.frame % 2 == 0)) {
                    g.setColor(0xffffff);
                    // Outline flashes on every other frame, since only even frame values draw it.
                    g.drawRect(slideState.posX, 31 + world[y + params[2] - 1].posY, 24, 24);
                }
            }

            // Skip the params[0] - 2 extra actors just drawn together with the sliding row, so
            // with the loop's ++y the next pass lands past them.
            y += params[0] - 2;
        }

        Game.drawOverlay(g);
        if (Game.mode == 1 || direction == 2) {
            if (Game.mode == 1 && world[0].posY > world[0].homeY) {
                Game.flashSprite(world[0].sprite, world[0].action, world[0].frame, world[0].posX,
                                 world[0].posY);
                Game.drawEffects(g);
                // Drops world[0] back by 10 a call and clamps at homeY, so from homeY+25 it takes
                // three calls: +15, +5, then homeY.
                world[0].posY -= 10;
                if (world[0].posY < world[0].homeY) {
                    world[0].posY = world[0].homeY;
                }
            }

            world[0].needsRedraw = true;
            world[0].drawSprite(g);
        }
    }

    private void resetBoard(Actor slideState, Actor[] world) {
        int cellWidth;
        int cellHeight;
        // Group stride is params[1] + params[0] - 2, so with params[0]=4, params[1]=6 and
        // params[5]=1 the group runs from world[9] to world[16], exclusive.
        int startX;
        slideState.reset();
        Game.setSpeed(world[0].params[1], 0);
        if (params[11] == 0) {
            Game.setLane(params[8], true);
        } else {
            Game.setLane(0, true);
        }

        params[5] = 0;
        params[1] = params[9];
        params[2] = params[10];
        params[13] = -1;
        // Every pass writes the same actor, world[5 + 3*params[12]], because y is not used in the
        // index.
        for (int y = 0; y < params[0]; ++y) {
            world[5 + 3 * params[12]].params[5] = 0;
            world[5 + 3 * params[12]].params[6] = -1;
            world[5 + 3 * params[12]].params[7] = -1;
            world[5 + 3 * params[12]].params[8] = -1;
        }

        cellWidth = world[1].sprite.data[2] & 0xff;
        cellHeight = world[1].sprite.data[3] & 0xff;
        // Centres the columns on the 240-wide screen: 3 columns of 32 give startX = (240 - 96) / 2
        // = 72.
        startX = 240 - params[0] * cellWidth >> 1;
        for (int y = 0; y < params[0]; ++y) {
            world[1 + y].posX = startX + y * cellWidth;
            world[1 + y].posY = -cellHeight + world[5 + 3 * params[12] +
                                                    y].posY + world[5 + 3 * params[12] +
                                                                    y].params[2] * params[4];
        }

        for (int y = 0; y < params[0]; ++y) {
            Actor srcActor;
            srcActor = world[5 + 3 * params[12] + y];
            // Subtraction binds tighter than &, so the mask applies to cellWidth minus the byte,
            // not to the byte alone.
            srcActor.posX = world[1 + y].posX + ((cellWidth - world[4].sprite.data[2] & 0xff) >>
                                                 1);
            srcActor.posY = world[1 + y].homeY;
            world[1 + y].posX = startX + y * cellWidth;
            world[1 + y].posY = world[1 + y].homeY + (srcActor.params[2] - 1) * params[4];
            // Fills the column from homeY down to posY in 11-pixel steps before the cap is drawn
            // at posY.
            for (int yy = world[1 + y].homeY; yy < world[1 + y].posY; yy += 11) {
                world[1 + y].sprite.drawAt(Game.screen, 0, world[1 + y].posX, yy, 0, 0, 0);
            }

            world[1 + y].sprite.drawAt(Game.screen, 0, world[1 + y].posX, world[1 + y].posY, 0, 0, 0);
            for (int x = 0; x < params[3]; ++x) {
                // Cells outside [params[2], params[2]+params[4]) are cleared to -2; the cells
                // inside only get random tiles 0..5 when screenState is 12.
                if (x < srcActor.params[2] || x >= srcActor.params[2] + srcActor.params[4]) {
                    srcActor.writeGrid(-2, 0, x);
                } else if (GameScreen.screenState == 12) {
                    srcActor.writeGrid(GameScreen.nextRandom() % 6, 0, x);
                }
            }

            // -1 in the grid marks the sliding piece; it is placed in column params[1] at row
            // params[2], and slideState is moved onto that cell.
            if (y == params[1]) {
                srcActor.writeGrid(-1, 0, params[2]);
                slideState.posX = srcActor.posX;
                slideState.posY = srcActor.posY + params[2] * params[4];
            }
        }
    }

    private void planPath(Actor slideState, Actor[] world) {
        int i;
        boolean busy;
        int count;
        int counter;
        busy = Game.isBusy();

        boolean skipRest = false;
        slideState.animate();
        // With params[11] == 0 each column is scored by how many filled cells lie from its top
        // down to the slider or the bottom; params[13] ends up as the lowest-scoring column.
        if (params[11] == 0) {
            count = 0;
            counter = params[3];
            for (i = 0; i < params[0]; ++i) {
                int acc = 0;
                Actor srcActor;
                srcActor = world[5 + 3 * params[12] + i];
                int j = srcActor.params[2];
                while (j < params[3]) {
                    // A column not yet marked passable counts as blocked
                    if ((params[5] & (1 << i)) == 0) {
                        // params[3] + 1 is above any real count, so a blocked column can never
                        // become the minimum.
                        acc = params[3] + 1;
                        break;
                    }

                    if (srcActor.readGrid(0, j) != -2) {
                        ++acc;
                    }

                    if (srcActor.readGrid(0, j) == -1 || acc > counter) {
                        break;
                    }

                    ++j;
                }

                if (acc < counter) {
                    params[13] = i;
                    counter = acc;
                }

                if (i == params[1]) {
                    count = acc;
                }
            }

            // If the slider's own column scores no worse than the best, the choice is taken at
            // once and the rest of the move handling is skipped.
            if (count <= counter) {
                Game.selected = Game.nextChoice();
                params[13] = params[1];
                skipRest = true;
            } else {
                if (busy) {
                    slideState.action = 6;
                    slideState.setState(3);
                }
            }
        }

        if (((GameScreen.keysHeld & 0x1010) != 0 || (GameScreen.keysHeld & 0x2040) != 0) && ((!busy || params[11] ==
                                                                                  1) && slideState.params[9] !=
                                                                                        1) &&
                slideState.action != 1 && !skipRest) {
            if ((GameScreen.keysHeld & 0x1010) != 0) {
                if (params[1] > 0) {
                    // A neighbour whose top row is at or below the slider's row blocks the slide,
                    // and the key press is ignored.
                    if (world[5 + 3 * params[12] + params[1] - 1].params[2] >= params[2]) {
                        return;
                    }

                    slideState.setData(9, 1);
                    int idx = --params[1];
                    if (world[5 + 3 * params[12] + idx].readGrid(0, params[2]) == -2 &&
                            world[5 + 3 * params[12] + idx].params[8] != params[2] +
                                                                          1) { // If this tile is empty and nothing is falling into it
                        world[5 + 3 * params[12] + (idx + 1)].writeGrid(-2, 0, params[2]);
                        world[5 + 3 * params[12] + idx].writeGrid(-1, 0, params[2]);
                        // Actions 2/3 mean the slide succeeded; 4/5 mean it bumped into something,
                        // and only those end the turn when the animation finishes.
                        slideState.action = 3;
                    } else {
                        slideState.action = 5;
                    }

                    slideState.setState(2);
                }
            } else {
                if ((GameScreen.keysHeld & 0x2040) != 0) {
                    if (params[1] < params[0] - 1) {
                        if (world[5 + 3 * params[12] + params[1] + 1].params[2] >= params[2]) {
                            return;
                        }

                        slideState.setData(9, 1);
                        int idx = ++params[1];

                        if (world[5 + 3 * params[12] + idx].readGrid(0, params[2]) ==
                                -2 && world[5 + 3 * params[12] + idx].params[8] != params[2] +
                                                                                  1) { // If this tile is empty and nothing is falling into it
                            world[5 + 3 * params[12] + (idx - 1)].writeGrid(-2, 0, params[2]);
                            world[5 + 3 * params[12] + idx].writeGrid(-1, 0, params[2]);
                            slideState.action = 2;
                        } else {
                            slideState.action = 4;
                        }

                        slideState.setState(2);
                    }
                }
            }
        }

        // Slide results are only acted on once the slide animation reaches its last frame.
        if (slideState.params[9] == 1) {

            if (!slideState.isAtLastFrame()) {
                return;
            }

            switch (slideState.action) {
                case 2:
                case 3:
                    slideState.posX = world[5 + 3 * params[12] + params[1]].posX;
                    slideState.setData(9, 2);
                    slideState.action = 0;
                    slideState.setState(3);
                    break;
                case 4:
                case 5:
                    Game.selected = 0;
                    endTurn(slideState, false);
                    if (slideState.action == 4) {
                        slideState.action = 7;
                        slideState.setState(3);
                    } else {
                        slideState.action = 8;
                        slideState.setState(3);
                    }

                    break;
            }
        }

        if (!busy || params[11] == 1 || params[13] == params[1] && params[11] == 0) {
            for (i = 0; i < params[0]; ++i) {
                Actor srcActor = world[5 + 3 * params[12] + i];
                if (params[13] == i || !busy || params[11] != 0) {
                    if (i != params[9] || params[7] != 0) {
                        // A column becomes passable once its timer params[3] has run down to 0 or
                        // below; the timer is then reset to 0.
                        if ((params[5] & (1 << i)) == 0 && srcActor.params[3] <= 0) {
                            params[5] |= (1 << i); // Set this column to passable
                            srcActor.params[3] = 0; // Clear column timer
                        }

                        for (int j = 0; j < srcActor.params[2]; ++j) {
                            srcActor.writeGrid(-2, 0, j); // Clear cells above the column's top
                        }

                        // params[5] on the column is a delay counter: each call lowers it, and
                        // cells only move once it has run out on a passable column.
                        if (srcActor.params[5] > 0 || (params[5] & (1 << i)) == 0) {
                            --srcActor.params[5];
                        } else {
                            if (srcActor.params[8] == -1) {
                                int j;
                                // Walks up from the bottom past empty cells; if the whole column
                                // is -2 this keeps going below index 0.
                                for (j = params[3] - 1; srcActor.readGrid(0, j) == -2; --j) {
                                }

                                for (; j >= srcActor.params[2]; --j) {
                                    if (j == srcActor.params[2]) {
                                        srcActor.writeGrid(-2, 0, j);
                                        break;
                                    }

                                    if (srcActor.readGrid(0, j - 1) == -2 && (j > srcActor.params[2] || (params[5] & (1 << i)) != 0)) {
                                        int tileId = srcActor.readGrid(0, j);
                                        if (srcActor.params[8] < 0) {
                                            // Starting a fall stores the pixel y in params[6], the
                                            // animation phase in params[7] and the cell index in
                                            // params[8]; -1 in params[8] means nothing is falling.
                                            srcActor.params[6] = srcActor.posY + j * params[4];
                                            srcActor.params[7] = 0;
                                            srcActor.params[8] = j;
                                            if (tileId == -1) {
                                                slideState.action = 1;
                                                slideState.setState(3);
                                                --params[2];
                                            }
                                        }

                                        break;
                                    }
                                }
                            } else {
                                int targetY;
                                int j = srcActor.params[8];
                                int tileId = srcActor.readGrid(0, j);
                                // The tile rises 10 px per call toward the cell above and is
                                // clamped there; once it arrives the grid is updated and the
                                // column delay restarts from params[6].
                                if ((targetY = srcActor.posY + (j - 1) * params[4]) < srcActor.params[6]) {
                                    srcActor.params[6] -= 10;
                                    srcActor.params[7] = (srcActor.params[7] + 1) % 4;
                                    if (srcActor.params[6] < targetY) {
                                        srcActor.params[6] = targetY;
                                    }

                                    if (tileId == -1) {
                                        slideState.posY = srcActor.params[6];
                                    }
                                } else {
                                    srcActor.params[6] = -1;
                                    srcActor.params[7] = -1;
                                    srcActor.params[8] = -1;
                                    srcActor.writeGrid(-2, 0, j);
                                    srcActor.writeGrid(tileId, 0, j - 1);
                                    if (params[13] != i || !busy || params[11] != 0) {
                                        srcActor.params[5] = params[6];
                                    }

                                    if (tileId == -1) {
                                        slideState.action = 0;
                                        slideState.setState(3);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only the first three columns of the block have their timers counted down, whatever
        // params[0] is.
        --world[5 + 3 * params[12]].params[3];
        --world[5 + 3 * params[12] + 1].params[3];
        --world[5 + 3 * params[12] + 2].params[3];

        // Compaction below only runs for the chosen column while busy, or always when params[11]
        // is 1.
        if ((!busy || params[11] != 0) && (params[13] != params[1] || params[11] != 0) &&
                params[11] != 1) {
            return;
        }

        Actor srcActor;
        if (params[11] == 0) {
            srcActor = world[5 + 3 * params[12] + params[13]];
        } else {
            srcActor = world[5 + 3 * params[12] + params[1]];
        }

        boolean flag = true;
        // Shifts every cell up one row; when the -1 piece moves, slideState and params[2] follow
        // it, one params[4] step per row.
        for (int j = srcActor.params[2]; j < params[3] - 1; ++j) {
            if (params[11] != 1) {
                int tileId = srcActor.readGrid(0, j + 1);
                srcActor.writeGrid(tileId, 0, j);
                srcActor.writeGrid(-2, 0, j + 1);
                if (tileId == -1) {
                    slideState.posY -= params[4];
                    --params[2];
                }
            }

            if (srcActor.readGrid(0, j) != -2) {
                flag = false;
            }
        }

        // The turn only ends once every checked cell is empty.
        if (!flag) {
            return;
        }

        slideState.setData(9, 1);
        if (params[11] != 1) {
            if (Game.selected == 0) {
                endTurn(slideState, false);
                slideState.action = 6;
                slideState.setState(3);
                return;
            }
        } else {
            Game.selected = Game.nextChoice();
        }

        endTurn(slideState, true);
    }

    private static void unloadIfIdle() {
        if (!Game.locked) {
            Game.endRound();
        }
    }

    private void drawLane(Graphics g, Actor slideState, Actor[] world, int direction) {
        if (direction == 1) {
            Game.drawHud(g);
        }

        Actor templateActor = world[4];
        for (int y = 0; y < params[0]; ++y) {
            Actor srcActor;
            srcActor = world[5 + 3 * params[12] + y];
            int baseX = srcActor.posX;
            int baseY = srcActor.posY;
            if (direction == 1) {
                for (int yy = world[1 + y].homeY; yy < world[1 + y].posY; yy += 11) {
                    world[1 + y].sprite.drawAt(Game.screen, 0, world[1 + y].posX, yy, 0, 0, 0);
                }

                world[1 + y].sprite.drawAt(Game.screen, 0, world[1 + y].posX, world[1 + y].posY, 0, 0, 0);
            }

            // Bit y of params[5] picks sprite frame 0 for passable columns and 1 for the others.
            if ((params[5] & (1 << y)) != 0) {
                world[1 + y].sprite.drawAt(Game.screen, 0, world[1 + y].posX, world[1 + y].posY, 0, 0, 0);
            } else {
                world[1 + y].sprite.drawAt(Game.screen, 1, world[1 + y].posX, world[1 + y].posY, 0, 0, 0);
            }

            // Starts one row above the column top so a tile in mid-rise above it is still drawn.
            for (int x = srcActor.params[2] - 1; x < params[3]; ++x) {
                int tile = srcActor.readGrid(0, x);
                if (tile != -2) {
                    if (tile == -1) {
                        if (needsRedraw) {
                            slideState.needsRedraw = true;
                        }
                        slideState.drawSprite(g);
                    } else if (x == srcActor.params[8]) {
                        templateActor.sprite.drawFrameAt(g, tile, srcActor.params[7], baseX, srcActor.params[6], 0, 0, 0);
                    } else {
                        templateActor.sprite.drawFrameAt(g, tile, 0, baseX, baseY + params[4] * x, 0, 0, 0);
                    }
                }
            }
        }
    }

    private void chooseTarget(Actor slideState, Actor[] world) {
        int midX;
        if (GameScreen.screenState == 12) {
            params[8] = 1 + GameScreen.nextRandom() % 4;
        }

        // Targets 2 and 4 pair with 1 or 3, and 1 and 3 pair with 2 or 4, so params[9] never
        // equals params[8].
        if (params[8] == 2 || params[8] == 4) {
            params[9] = GameScreen.nextRandom() % 2 == 0 ? 3 : 1;
        } else {
            params[9] = GameScreen.nextRandom() % 2 == 0 ? 2 : 4;
        }

        {
            int l = frameCoord(world[params[9]].sprite, world[params[9]].action, world[params[9]].frame, world[params[9]].posX, world[params[9]].posY, 0);
            int r = frameCoord(world[params[9]].sprite, world[params[9]].action, world[params[9]].frame, world[params[9]].posX, world[params[9]].posY, 1);
            // world[5] is placed at the midpoint of the two horizontal bounds of the chosen
            // actor's frame.
            midX = (l + r) >> 1;
        }

        world[5].posX = midX;
        world[5].posY = frameCoord(world[params[9]].sprite, world[params[9]].action, world[params[9]].frame, world[params[9]].posX, world[params[9]].posY, 2);
        world[5].setState(2);
        world[5].needsRedraw = false;
        world[0].setPosition(world[params[8]].posX, world[params[8]].posY);
        // The sign of params[3] is set so it points from the target toward the chosen actor:
        // negative when that actor is to the left.
        params[3] = GameScreen.abs(params[3]);
        if (world[params[9]].posX < world[params[8]].posX) {
            params[3] = 0 - params[3];
        }

        // Resets world[0] through world[4] to state 3 before the target's own state is set to 1.
        for (int i = 0; i < 5; ++i) {
            world[i].setState(3);
        }

        slideState.setState(3);
        world[params[8]].setCell(world[params[8]].baseAction + 1);
        world[params[8]].setState(1);
        Game.setSpeed(world[6].params[1], 6);
        Game.setLane(params[2], false);
    }

}
