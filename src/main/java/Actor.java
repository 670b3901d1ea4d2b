import javax.microedition.lcdui.Graphics;

public final class Actor
{
    // Resource files indexed by params[0] when loading a tile
    public static final String[] spriteNames = { "m3_0", "m1_0", "m2_0", "m0", "m7", "m3_1", "m1_1", "m2_1", "m3_2", null,
            "m2_2", null, null, "m2_3" };

    public Sprite sprite;
    public int    posX, posY, homeX, homeY;
    public int    action, baseAction;
    public int    frame, frame2;
    public int    speed;
    public int    active;
    public int    kind;
    public boolean needsRedraw = true;

    public int params[];


    public Actor( int type, int x, int y, int values[] )
    {
        kind = type;
        posX = x;
        posY = y;

        params = values;
        sprite = null;
        frame = -1;
        action = -1;

        if( kind == 23 )
        {
            // Kind 23 grows params by params[0]*params[1] extra slots after the given values. For
            // example, 9 values with 3 and 4 give a length of 21.
            int temp[] = new int[params.length + (params[0] * params[1])];
            System.arraycopy( params, 0, temp, 0, params.length );
            params = temp;
        }
        else if( kind == 25 )
        {
            // Kind 25 grows params by params[1]*params[2] cells. reset() refills them from index
            // 4, and the added length keeps that range inside the array.
            int temp[] = new int[params.length + (params[1] * params[2])];
            System.arraycopy( params, 0, temp, 0, params.length );
            params = temp;
        }
        else if( params[0] >= 0 )
        {
            // Kinds 37 and 100 keep frame and action at -1 whatever params hold.
            if( kind != 37 && kind != 100 )
            {
                if( params.length > 3 )
                {
                    frame = params[3];
                    // Kind 38 takes its frame from params but never its action.
                    if( kind != 38 && params.length > 4 )
                        action = params[4];
                }
            }
        }

        // The home values and baseAction are captured after the branches above, so reset()
        // restores these results and not the raw arguments.
        homeX = x;
        homeY = y;
        baseAction = action;
    }

    public Actor( int x, int y, int face, Sprite spr )
    {
        kind = 35;
        posX = x;

        posY = y;
        params = new int[4];
        params[0] = 0;
        params[1] = 0;
        params[2] = -1;
        params[3] = face;
        sprite = spr;

        frame = -1;
        // For this kind the action starts as the facing value, also kept in params[3].
        action = face;

        homeX = x;
        homeY = y;
        baseAction = action;
    }

    public final void release()
    {
        sprite = null;
        params = null;
    }

    public final int claimCell( int grid[][], int mode, int current )
    {
        int claimed = 0;
        int cell;
        // Only rows with params[0] >= 0 take part. They are written only when params[1] is 1 or
        // the caller's mode equals current.
        if( params[0] >= 0 && (params[1] == 1 || mode == current) )
        {
            cell = grid[params[0]][params[2]];
            // Cells holding 1 or 25 and above are never overwritten. The result is 1 only when an
            // empty (-1) cell gets a non -1 value, so summing the results counts new claims.
            if( cell != 1 && cell < 25 )
            {
                grid[params[0]][params[2]] = params[1];
                if( cell == -1 && params[1] != -1 )
                    claimed = 1;
            }
        }
        return claimed;
    }

    public final void updateSprite( Sprite sprites[], int grid[][], int i, int j )
    {
        int mode = 0;
        int index = -1;
        int cell;
        if( params[0] >= 0 )
        {
            cell = grid[params[0]][params[2]];
            // Cell values of 25 and above encode a sprite index plus 25 in mode 1. For example, 27
            // selects sprites[2] with mode 1.
            if( cell >= 25 )
            {
                index = cell - 25;
                mode = 1;
            }
            else if( cell > -1 && i == j )
            {
                index = cell;
                mode = 0;
            }
            if( index >= 0 )
            {
                sprite = sprites[index];
                params[1] = mode;
                if( kind == 37 )
                {
                    // Subtraction binds before the shift, so the sprite is centred below y 48. For
                    // example, a first data byte of 178 gives (242 - 178) >> 1 = 32, so homeY is
                    // 80.
                    homeY = 48 + (0xf2 - (sprite.moduleData[0] & 0xff) >> 1);
                    posY = homeY;
                    layoutText();
                }
            }
        }
    }

    public final void loadTile( int idx )
    {
        GameScreen.loadResource( "/" + spriteNames[params[0]] );
        // Each tile uses two consecutive resources: the mask at params[2] + 2*params[3] + 1 and
        // the image right after it. For example, 0 and 2 give resources 5 and 6.
        byte[] mask = GameScreen.readResource( params[2] + (params[3] << 1) + 1 );
        byte[] image = GameScreen.readResource( params[2] + (params[3] << 1) + 2 );
        GameScreen.closeResource();
        Game.loadTileBlock( idx, image, mask );
    }

    public final void reset()
    {
        posX = homeX;
        posY = homeY;
        action = baseAction;
        needsRedraw = true;
        frame2 = 0;
        speed = 0;
        active = 0;

        switch( kind )
        {
        case 21:
            params[9] = 1;
            break;

        case 10:
            params[9] = 0;
            break;

        case 36:
            // For kind 36, a non-negative params[8] suppresses redraws, and flush() and refresh()
            // then leave it alone.
            params[8] = params[7];
            if( params[8] >= 0 )
                needsRedraw = false;
            break;

        case 37:
            params[12] = 0;
            // Kind 37 starts half of params[7] to the left of x 0.
            posX = 0 - (params[7] >> 1);
            break;

        case 25:
            // Every grid cell goes back to the fill value in params[3].
            for( int i = 4; i < 4 + (params[1] * params[2]); i++ )
                params[i] = params[3];
            break;
        }
    }

    private void attachTo( Actor other )
    {
        if( params[1] == 0 )
            params[4] = other.homeX;
        else
            params[4] = other.homeY;
        params[5] = 1;
        params[3] = 0;
    }

    public final void setCell( int i )
    {
        flush();
        action = i;
    }

    public final void setState( int newState )
    {
        flush();
        // States up to 3 play forward from frame 0. Higher states play backward, so they start on
        // the last frame.
        if( newState <= 3 )
            frame2 = 0;
        else
            frame2 = sprite.getFrameCount( action ) - 1;
        speed = 0;
        active = newState;
    }

    public final void refresh()
    {
        if( action >= 0 )
            if( kind != 36 || params[8] < 0 )
                setState( params[5] );
    }

    public final void finishState()
    {
        // The redraw flag survives only when a one-shot state (1 or 4) finishes.
        needsRedraw = active == 1 || active == 4;
        active = 0;
    }

    private void setFrame( int frame )
    {
        flush();
        this.frame2 = frame;
    }

    private int frameCount()
    {
        return sprite.getFrameCount( action );
    }

    // States 1-3 play forward (3 loops), states 4-6 play backward (6 loops)
    public final void animate()
    {
        if( active > 0 )
        {
            int i = sprite.getFrameDelay( action, frame2 );
            // A delay of 0 freezes the animation on this frame without counting ticks.
            if( i == 0 )
            {
                return;
            }
            speed++;
            // speed counts calls, and the frame steps when it reaches the delay. A delay of 3
            // advances every third call.
            if( i > speed )
            {
                needsRedraw = true;
                return;
            }
            // flush() runs before frame2 changes so the old frame's area is marked dirty.
            flush();
            speed = 0;

            if( active <= 3 )
                frame2++;
            else
                frame2--;

            i = sprite.getFrameCount( action );
            if( frame2 >= i )
            {
                if( active == 3 )
                {
                    frame2 = 0;
                    return;
                }
                finishState();
                // A finished forward one-shot stays on its last frame.
                frame2--;
            }
            else if( frame2 < 0 )
            {
                if( active == 6 )
                {
                    frame2 = i - 1;
                    return;
                }
                finishState();
                // A finished backward one-shot stays on frame 0.
                frame2 = 0;
            }
        }
    }

    private boolean isAtLastFrame()
    {
        int c;
        if( active <= 3 )
            c = sprite.getFrameCount( action ) - 1;
        else
            c = 0;
        if( frame2 == c )
            return true;
        return false;
    }

    public final void paint( Graphics g )
    {
        sprite.draw( g, action, frame2, posX, posY, 0, 0, 0 );
    }

    public final boolean isVisible()
    {
        if( action < 0 && kind != 36 && kind != 37 )
            return false;
        return true;
    }

    public final void flush()
    {
        // flush() marks an actor at most once until needsRedraw is cleared. Kind 36 with params[8]
        // >= 0 is never marked.
        if( !needsRedraw )
            if( kind != 36 || params[8] < 0 )
            {
                needsRedraw = true;
                if( Game.renderMode == 1 && isVisible() )
                    if( kind == 37 )
                        Game.addClipRect( 0, posY + params[9], 320, params[8] );
                    else
                        Game.addFrameClip( sprite, action, frame2, posX, posY );
            }
    }

    public final void setPosition( int x, int y )
    {
        posX = x;
        posY = y;
    }

    public final void setData( int i, int j )
    {
        params[i] = j;
    }

    private int readGrid( int i, int j )
    {
        return params[9 + (i * j) + j];
    }

    private void writeGrid( int i, int j, int k )
    {
        params[9 + (j * k) + k] = i;
    }

    private int readCell( int i, int j )
    {
        // Cells are row-major from index 4 with params[2] columns. For example, 5 columns put (1,
        // 2) at index 11.
        return params[4 + (i * params[2]) + j];
    }

    private void writeCell( int i, int j, int k )
    {
        params[4 + (i * params[2]) + j] = k;
    }

    public final void update( Actor player, Actor actors[], int records[], int i, int j )
    {
        applyRecords( records, i, j );
        needsRedraw = true;

        switch( kind )
        {
        default:
            break;

        case 75:
            resetGame( player, actors );
            break;

        case 76:
            initTitle( player, actors );
            break;

        case 67:
            initLevel( player, actors );
            break;

        case 66:
            startRound( player, actors );
            break;

        case 68:
            startGame( player, actors );
            break;

        case 80:
            resetTossRound( player, actors );
            break;

        case 60:
            arrangeHead( player, actors );
            break;

        case 72:
            resetJumpRound( player, actors );
            break;

        case 81:
            setupScroll( player, actors );
            break;

        case 70:
            initCatchGame( player, actors );
            break;

        case 63:
            setupLayout( player, actors );
            break;

        case 65:
            resetRace( player, actors );
            break;

        case 74:
            resetPhase( player, actors );
            break;

        case 71:
            initLaneGame( player, actors );
            break;

        case 73:
            initTargetGame( player, actors );
            break;

        case 77:
            initClimbLevel( player, actors );
            break;

        case 62:
            resetScene( player, actors );
            break;

        case 69:
            scanNeighbours( player, actors );
            break;

        case 61:
            resetActor( player );
            break;

        case 79:
            setupBoard( actors );
            break;

        case 53:
            startLevel( player, actors );
            break;

        case 54:
            startSequence( player, actors );
            break;

        case 55:
            resetBoard( player, actors );
            break;

        case 56:
            chooseTarget( player, actors );
            break;

        case 57:
            initHoleRound( player, actors );
            break;

        case 58:
            startPhase( player, actors );
            break;

        case 59:
            arrangeChain( player, actors );
            break;

        case 78:
            prepareRound( actors );
            break;

        case 50:
            startMove( player, actors );
            break;

        case 64:
            resetAll( actors );
            break;

        case 51:
            initSwatLevel( player, actors );
            break;

        case 52:
            setupBonus( player, actors );
            break;
        }
    }

    // Intro, once a frame while Game.state is 4 (0 for kind 67). An intro ends with Game.state
    // 7; a timed round without one starts once Game has measured its frames (updateTiming).
    public final void update( Actor player, Actor actors[] )
    {
        switch( kind )
        {
        default:
            if( !Game.timed )
                Game.setState( 7 );
            break;

        case 54:
            updateSequence( player, actors );
            // The sequence ends in Game.state 0; the round is untimed, so nothing else would
            // start play from there.
            if( Game.state == 0 )
                Game.setState( 7 );
            break;

        case 65:
            slideStart( player, actors );
            break;

        case 67:
            updateTraffic( actors );
            break;
        }
    }

    // Play, once a frame while Game.state is 1. A round ends through endTurn().
    public final void updateState( Actor player, Actor actors[] )
    {
        switch( kind )
        {
        default:
            break;

        case 50:
            advanceScroll( player, actors );
            break;

        case 51:
            stepEnemies( player, actors );
            break;

        case 52:
            updateRace( player, actors );
            break;

        case 53:
            moveCharacters( player, actors );
            break;

        case 54:
            planMove( player, actors );
            break;

        case 55:
            planPath( player, actors );
            break;

        case 56:
            updateAi( player, actors );
            break;

        case 57:
            updateTargets( player, actors );
            break;

        case 58:
            advance( player, actors );
            break;

        case 59:
            updateChain( player, actors );
            break;

        case 60:
            moveHead( player, actors );
            break;

        case 61:
            updateAnimation( player, actors );
            break;

        case 62:
            updateMovement( player, actors );
            break;

        case 63:
            updateLayout( player, actors );
            break;

        case 64:
            handleFire( player, actors );
            break;

        case 65:
            moveCar( player, actors );
            break;

        case 66:
            updateRound( player, actors );
            break;

        case 67:
            advanceTrack( player, actors );
            break;

        case 68:
            updateCar( player, actors );
            break;

        case 69:
            updateHopGame( player, actors );
            break;

        case 70:
            updateCatchGame( player, actors );
            break;

        case 71:
            updateLaneGame( player, actors );
            break;

        case 72:
            updateJumpRound( player, actors );
            break;

        case 73:
            updateStates( player, actors );
            break;

        case 74:
            updateChase( player, actors );
            break;

        case 75:
            updateScene( player, actors );
            break;

        case 76:
            updatePlayerSprite( player, actors );
            break;

        case 77:
            updateSprites( player, actors );
            break;

        case 78:
            updateStack( player, actors );
            break;

        case 79:
            updateBalance( player, actors );
            break;

        case 80:
            updateToss( player, actors );
            break;

        case 81:
            scrollDungeon( player, actors );
            break;
        }
    }

    // Ends the round with the result already in Game.moveDir (0 fail, 1-3 grade; always 0 in
    // move mode). showPanel true shows the result panel now, so Game also plays the body's
    // result animation; false leaves the panel to the outro (prepareFrame or applyKind).
    public final void endTurn( Actor player, boolean showPanel )
    {
        if( Game.isMoveMode() )
            Game.moveDir = 0;
        Game.updatePanels();
        if( showPanel )
            Game.showPanel();
        Game.setState( Game.moveDir > 0 ? 2 : 3 );
    }

    // Applies block number block, of count (index, value) pairs, to params
    private void applyRecords( int records[], int count, int block )
    {
        // records is a flat list of (index, value) pairs. A block of count pairs starts at
        // 2*count*block; for example, count=3 and block=2 covers indices 12 to 17.
        int start = (count * block) << 1;
        int end = start + (count << 1);
        for( int pos = start; pos < end; pos += 2 )
            params[records[pos]] = records[pos + 1];
    }

    private void startMove( Actor player, Actor actors[] )
    {
        params[4] = 0;
        params[5] = 0;
        params[8] = -1;
        if( GameScreen.screenState == 12 )
        {
            // This maps params[6] to 2 + 2*(3 - params[6]); for example, 1 gives 6, then 0 or 1 is
            // added. The modulo branch needs params[0] - params[6] - 1 to be positive.
            params[6] = 2 + ((3 - params[6]) << 1);
            if( params[6] > 1 )
                params[6] += GameScreen.nextRandom() % 2;
            else
                params[6] += GameScreen.nextRandom() % ((params[0] - params[6]) - 1);
            // This needs params[1] >= 2 and yields a row from 1 to params[1]-1.
            params[7] = 1 + (GameScreen.nextRandom() % (params[1] - 1));
            // params[12] keeps the chosen column, so later calls outside state 12 reuse it.
            params[12] = params[6];
        }
        params[6] = params[12];
        player.setPosition( actors[params[6]].posX, posY + (params[7] * params[3]) );
        Game.setTimer( params[11] * (params[10] + params[0]), true );
    }

    private void advanceScroll( Actor player, Actor actors[] )
    {
        int head = params[4];
        int tick = params[5];
        int count = params[0];
        int window = params[10];
        if( GameScreen.keysPressed != 0 && player.params[9] != 1 )
        {
            player.setCell( player.baseAction + (params[10] == 3 ? 3 : 4) );
            player.setState( 1 );
            player.setData( 9, 1 );
            params[8] = params[5];
            // A press scores only when params[6] lies in the last params[10] positions up to head.
            // Distance 0 rates 3, 1 rates 2, and 2 or more rates 1.
            if( params[6] > head - params[10] && params[6] <= head )
            {
                int d = head - params[6];
                Game.moveDir = 3 - (d >= 3 ? 2 : d);
            }
            else
            {
                Game.moveDir = 0;
                endTurn( player, true );
            }
            return;
        }
        // The window moves once every params[11] ticks. The first tick (tick == 0) redraws without
        // advancing.
        if( tick % params[11] == 0 )
        {
            if( tick > 0 )
                params[4]++;
            head = params[4];
            int n = head;
            // This walks back over params[10]+1 actors from head. The oldest returns home on frame
            // 0, head drops 6*(window/2), the newer half rises 6 and the older half sinks 6.
            for( ; n >= 0 && n >= head - window; n-- )
            {
                if( n < count )
                {
                    actors[n].flush();
                    if( n == head - window )
                    {
                        actors[n].frame2 = 0;
                        actors[n].posY = actors[n].homeY;
                    }
                    else
                    {
                        actors[n].frame2 = 1;
                        if( head == n )
                            actors[n].posY = actors[n].homeY + (6 * (window >> 1));
                        else if( (head - n) <= (window >> 1) )
                            actors[n].posY -= 6;
                        else
                            actors[n].posY += 6;
                    }
                }
            }
            player.animate();
            // The turn ends once the window's tail has passed the last actor.
            if( head - window >= count )
            {
                endTurn( player, true );
                return;
            }
        }
        else if( player.params[9] == 0 )
            player.animate();
        params[5]++;
    }

    private void drawRow( Graphics g, Actor player, Actor actors[], int pass )
    {
        // The clip runs from y 48 to the bottom of the params[1] rows of height params[3].
        g.setClip( 0, 48, 240, (posY + (params[1] * params[3])) - 48 );
        for( int j = 0; j < params[0]; j++ )
        {
            if( pass == 1 || Game.renderMode == 0 || needsRedraw )
                actors[j].needsRedraw = true;
            if( actors[j].needsRedraw || (needsRedraw && pass == 0) || (player.needsRedraw && j == params[6]) )
            {
                if( needsRedraw )
                    actors[j].needsRedraw = true;
                // Frame 0 draws in mode 1, any other frame in mode 0.
                actors[j].sprite.variant = actors[j].frame2 == 0 ? 1 : 0;
                if( j == params[6] )
                {
                    // The player fills row params[7] of the chosen column. Other rows use actions
                    // from 4 upward, skipping one number, so they stay contiguous around the
                    // player.
                    for( int k = 0; k < params[1]; k++ )
                        if( params[7] == k )
                        {
                            if( pass != 1 )
                            {
                                player.needsRedraw = true;
                                player.drawSprite( g );
                            }
                        }
                        else
                            actors[j].sprite.draw( g, params[7] <= k ? 4 + k - 1 : 4 + k, actors[j].frame2, actors[j].posX, actors[j].posY + (k * params[3]),
                                            0, 0, 0 );

                }
                else
                    actors[j].drawSprite( g );
                actors[j].needsRedraw = false;
            }
        }
    }

    private void initSwatLevel( Actor player, Actor actors[] )
    {
        params[0] = 0;
        params[1] = 10 + (GameScreen.nextRandom() % 20);
        params[5] = 0;
        params[10] = params[7] + 0;
        params[11] = params[8] + 48;
        player.setPosition( actors[2 + params[3]].posX, actors[2 + params[3]].posY );
        actors[actors.length - 2].drawSprite( Game.backGraphics );
        actors[actors.length - 1].drawSprite( Game.backGraphics );
        actors[1].setState( 3 );
        actors[0].needsRedraw = false;
        // The time limit is the random wait params[1] plus 240 divided by the step params[6],
        // which must be non-zero.
        Game.setTimer( params[1] + (240 / params[6]), true );
    }

    private void stepEnemies( Actor player, Actor actors[] )
    {
        boolean hit = false;
        int runnerX = actors[1].posX;
        if( GameScreen.keysPressed != 0 && player.params[9] != 1 )
        {
            if( player.params[9] == 0 )
            {
                player.setCell( player.baseAction + 3 );
                player.setState( 1 );
                player.setData( 9, 2 );
            }
        }
        else if( params[0] >= params[1] )
        {
            if( params[0] == params[1] )
                actors[0].setState( 2 );
            else
                actors[0].animate();
            if( runnerX >= params[10] )
            {
                actors[1].animate();
                int j = actors[1].posX + (params[9] * params[6]);
                int k = interpolate( actors[1].homeX, actors[1].homeY, params[10], params[11], j );
                actors[1].setPosition( j, k );
            }
            else
                actors[1].needsRedraw = true;
        }
        player.animate();
        for( int k = 2; k < actors.length - 2; k++ )
            if( k != 2 + params[3] )
            {
                // overlapsInLane() runs for every actor; the state changes only for those still holding
                // params[9] > 0.
                if( overlapsInLane( actors[k], actors[1], runnerX ) && actors[k].params[9] > 0 )
                {
                    if( k == 2 || (GameScreen.nextRandom() % 2) == 0 )
                        actors[k].setState( 1 );
                    actors[k].params[9] = 0;
                }
                actors[k].animate();
            }

        if( player.params[9] == 2 && (player.active == 0 || player.isAtLastFrame()) )
            if( params[5] < params[4] )
            {
                params[5]++;
                hit = overlapsInLane( player, actors[1], runnerX );
            }
            else
            {
                player.setState( 4 );
                player.setData( 9, 1 );
            }
        if( hit || Game.moveDir > 0 || actors[1].posX < params[10] )
        {
            if( hit )
            {
                // This needs params[4] >= 3. The thirds remaining, from 0 to 3, rate 1, 2, 3 and
                // 3. For example, 9 and 2 give 7/3 = 2, so the rating is 3.
                int thirds = (params[4] - params[5]) / (params[4] / 3);
                Game.moveDir = 1 + (thirds == 3 ? 2 : thirds);
                actors[1].action++;
                actors[1].setState( 1 );
            }
            // The turn ends only after the player's animation settles and either a rating exists
            // or actors[2] is idle.
            if( (player.params[9] == 0 || player.active == 0 || player.isAtLastFrame()) && (Game.moveDir > 0 || actors[2].active == 0) )
                endTurn( player, true );
        }
        params[0]++;
    }

    private void drawBoard( Graphics g, Actor player, Actor actors[], int pass )
    {
        if( pass == 1 )
        {
            actors[actors.length - 2].needsRedraw = true;
            actors[actors.length - 2].drawSprite( g );
        }
        // When the player moves, its neighbouring columns are marked for redraw.
        if( player.needsRedraw && (params[3] < params[2] - 1) )
            actors[1 + params[3] + 2].needsRedraw = true;
        if( player.needsRedraw && params[3] > 0 )
            actors[1 + params[3]].needsRedraw = true;
        if( actors[2].needsRedraw && params[3] > 1 )
            actors[3].needsRedraw = true;
        for( int j = 0; j < actors.length - 2; j++ )
        {
            // On a full pass (pass == 1) board actors are reset; otherwise they are only flagged. The
            // player's column is left to the player.
            if( pass == 1 || needsRedraw || Game.renderMode == 0 )
                if( j > 1 && j != 2 + params[3] )
                {
                    if( pass == 1 )
                        actors[j].reset();
                    else
                        actors[j].needsRedraw = true;
                }
                else if( j > 1 )
                    actors[j].needsRedraw = false;
            boolean flag = j > 1 && actors[j].needsRedraw;
            actors[j].drawSprite( g );
            if( flag && pass != 1 )
            {
                // The last actor is redrawn clipped to each repainted frame so it stays on top.
                setClipForFrame( g, actors[j].sprite, actors[j].action, actors[j].frame2, actors[j].posX, actors[j].posY );

                actors[actors.length - 1].needsRedraw = true;
                actors[actors.length - 1].drawSprite( g );
                Game.setStageClip( g );
            }
        }

        if( pass != 1 )
        {
            player.needsRedraw = true;
            player.drawSprite( g );
            setClipForFrame( g, player.sprite, player.action, player.frame2, player.posX, player.posY );
        }
        actors[actors.length - 1].needsRedraw = true;
        actors[actors.length - 1].drawSprite( g );
    }

    private void setupBonus( Actor player, Actor actors[] )
    {
        params[4] = 0;
        player.reset();
        params[12] = GameScreen.nextRandom() % params[16];
        actors[3].action = params[12] + params[15];
        // params[13] always differs from params[12] when params[16] >= 2. With 3 or more, the
        // offset is random from 1 to params[16]-2.
        if( params[16] < 3 )
            params[13] = (params[12] + 1) % params[16];
        else
            params[13] = (params[12] + 1 + (GameScreen.nextRandom() % (params[16] - 2))) % params[16];
        actors[1].action = params[13] + params[15];
        params[14] = -1;

        int itemWidth = frameWidth( actors[1].sprite, actors[1].action, actors[1].frame2 );
        int itemHeight = frameHeight( actors[1].sprite, actors[1].action, actors[1].frame2 );

        int wantedWidth = frameWidth( actors[3].sprite, actors[3].action, actors[3].frame2 );
        int wantedHeight = frameHeight( actors[3].sprite, actors[3].action, actors[3].frame2 );

        if( (GameScreen.nextRandom() % 2) == 0 )
        {
            params[11] = -1;
            actors[0].action = 4;
            // The mover starts 3 pixels beyond the left edge and travels in direction params[11].
            actors[0].posX = -(3 + frameWidth( actors[0].sprite, actors[0].action, actors[0].frame2 ));
            // (0x20 - w) >> 1 centres a frame in a 32-wide slot, and 24 - h does the same
            // vertically.
            actors[1].posX = (actors[0].posX + 20) + (0x20 - itemWidth >> 1);
        }
        else
        {
            params[11] = 1;
            actors[0].action = 5;
            // 243 puts the mover just past the 240-wide screen.
            actors[0].posX = 243;
            actors[1].posX = actors[0].posX + (0x20 - itemWidth >> 1);
        }
        actors[1].posY = actors[0].posY + (24 - itemHeight >> 1);
        for( int j = 4; j < actors.length; j++ )
            if( j != params[5] + 3 + 1 )
            {
                Game.backGraphics.setClip( (j - 4) * params[2], posY, params[2], params[1] * params[3] );
                actors[j].sprite.variant = 1;
                actors[j].drawSprite( Game.backGraphics );
            }

        player.setPosition( actors[params[5] + 3 + 1].posX, actors[params[5] + 3 + 1].posY + (params[6] * params[3]) );
        actors[2].action = 8;
        actors[2].setPosition( params[2] * (params[5] + 1), (posY - actors[3].sprite.heightOf( 0 ) + (params[3] * params[6])) - 5 );
        actors[3].setPosition( actors[2].posX + (0x20 - wantedWidth >> 1), actors[2].posY + (24 - wantedHeight >> 1) );
        actors[0].setState( 3 );
        actors[1].setState( 3 );
        actors[2].needsRedraw = false;
        actors[3].needsRedraw = false;

        int k = frameWidth( actors[0].sprite, actors[0].action, actors[0].frame2 );
        // The time limit covers travel over frame width + 3 + 240 + params[7], scaled by params[9]
        // / params[7]. For example, 2, 30 and 4 give 2*277/4 = 138, and then 2*params[10] - 2 is
        // added.
        int l = params[9] * (k + 3 + 240 + params[7]) / params[7];
        int m = l + ((params[9] * params[10]) - params[9]);
        Game.setTimer( m, true );
    }

    // Kind 53: the slot attachTo() tied to other keeps in params[4] other's x (params[1] 0) or
    // y (1), moved with the view scroll d. True when other has moved along that axis and is not
    // already playing its step animation (baseAction + 1).
    public final boolean pushBy( Actor other, int d )
    {
        int p = params[1] == 0 ? other.posX : other.posY;
        if( params[1] != 0 )
            params[4] -= d;
        boolean moved = p != params[4];
        params[4] = p;
        return moved && (other.action != other.baseAction + 1 || other.active == 0);
    }

    // Kind 37 result panel: its centre slides in from the left by params[13] a step to x 120 and
    // stays; done after params[11] steps (params[12] counts them). A done panel moves Game to
    // state params[10] (6: next round; -1: none) when b is set.
    public final boolean moveToCenter( boolean b )
    {
        params[12]++;
        if( posX < 120 )
        {
            flush();
            posX += params[13];
            if( posX > 120 )
                posX = 120;
        }
        else
            needsRedraw = true;
        if( params[12] < params[11] )
            return false;
        if( b && params[10] >= 0 )
            Game.setState( params[10] );
        return true;
    }

    // Kind 78: a block (actors[0]) slides along the top, turning at the screen edges, and any
    // key drops it. It must land on the stack top (actors[1], hit boxes) params[2] times before the
    // time runs out; a miss ends the round. params[6] counts the blocks landed, params[7] is 1
    // while the block falls.
    private void prepareRound( Actor actors[] )
    {
        params[6] = 0;
        params[7] = 0;
        actors[0].setState( 3 );
        actors[1].setState( 3 );
        Game.setTileFrame( actors[2].params[1], 2 );
        Game.setTimer( params[0], true );
    }

    private void updateStack( Actor player, Actor actors[] )
    {
        Actor block = actors[0];
        Actor stack = actors[1];
        player.animate();
        block.animate();
        stack.animate();
        if( player.active == 0 )
        {
            player.setCell( player.baseAction );
            player.setState( 3 );
        }
        if( params[7] == 0 )
        {
            block.posX += params[1];
            if( block.posX + block.params[5] < 0 || block.posX + block.params[5] + block.params[7] > 240 )
            {
                params[1] = -params[1];
                block.posX += params[1];
            }
            if( GameScreen.keysPressed != 0 )
            {
                params[7] = 1;
                player.setCell( player.baseAction + 3 );
                player.setState( 1 );
            }
        }
        else
        {
            block.posY += params[3];
            // The block reaches the stack once its bottom passes the top of the stack's box; the
            // stack then grows by the block's height and the block goes back to the top.
            if( block.posY + block.params[6] + block.params[8] >= stack.posY + stack.params[6] )
            {
                if( !overlapsBox( block, stack ) )
                {
                    Game.moveDir = 0;
                    endTurn( player, true );
                    return;
                }
                params[6]++;
                params[7] = 0;
                stack.posY -= block.params[8];
                block.setPosition( block.homeX, block.homeY );
                if( params[6] >= params[2] )
                {
                    Game.moveDir = Game.computeTimeBand( params[4], params[5] );
                    endTurn( player, true );
                    return;
                }
            }
        }
        if( Game.isDeadlinePassed() )
        {
            Game.moveDir = 0;
            endTurn( player, true );
        }
    }

    // Kind 79: the player walks to the goal (actors[2]) while a marker (actors[1]) leans
    // params[2] a step away from the middle of the balance bar (actors[0]); L and R push it
    // params[4]. The walk (params[1]) stops while the marker is more than params[5] off the
    // middle, and the player falls once the marker leaves the bar (hit boxes). params[6] is the
    // lean.
    private void setupBoard( Actor actors[] )
    {
        params[6] = (GameScreen.nextRandom() % 2) == 0 ? -params[2] : params[2];
        actors[0].setState( 3 );
        actors[1].setState( 3 );
        actors[2].setState( 3 );
        Game.setTileFrame( actors[3].params[1], 3 );
        Game.setTimer( params[0], true );
    }

    private void updateBalance( Actor player, Actor actors[] )
    {
        Actor marker = actors[1];
        player.animate();
        marker.animate();
        actors[2].animate();
        marker.posX += params[6];
        if( (GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0 )
            marker.posX -= params[4];
        if( (GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0 )
            marker.posX += params[4];
        if( marker.posX < marker.homeX )
            params[6] = -params[2];
        else if( marker.posX > marker.homeX )
            params[6] = params[2];
        if( GameScreen.abs( marker.posX - marker.homeX ) <= params[5] )
            player.posX += params[1];
        if( !overlapsBox( marker, actors[0] ) || Game.isDeadlinePassed() )
        {
            Game.moveDir = 0;
            endTurn( player, true );
        }
        else if( overlapsBox( player, actors[2] ) )
        {
            Game.moveDir = Game.computeTimeBand( params[7], params[8] );
            endTurn( player, true );
        }
    }

    // Kind 80: the player moves along the bottom with L and R, and fire throws the ring
    // (actors[0]) straight up at params[3] a step. It rings the peg (actors[1], sliding params[4]
    // a step and turning at the screen edges) when their hit boxes meet at the peg's height.
    // params[2] rings make a round; params[5] counts the throws, params[6] the ringers (the
    // grade, up to 3) and params[7] is 1 while the ring flies.
    private void resetTossRound( Actor player, Actor actors[] )
    {
        params[5] = 0;
        params[6] = 0;
        params[7] = 0;
        actors[0].setState( 3 );
        actors[1].setState( 3 );
        Game.setTileFrame( actors[2].params[1], 2 );
        Game.setTimer( params[0], true );
    }

    private void updateToss( Actor player, Actor actors[] )
    {
        Actor ring = actors[0];
        Actor peg = actors[1];
        player.animate();
        ring.animate();
        peg.animate();
        if( player.active == 0 )
        {
            player.setCell( player.baseAction );
            player.setState( 3 );
        }
        peg.posX += params[4];
        if( peg.posX + peg.params[5] < 0 || peg.posX + peg.params[5] + peg.params[7] > 240 )
            params[4] = -params[4];
        if( params[7] == 0 )
        {
            if( (GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0 )
                player.posX -= params[1];
            if( (GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0 )
                player.posX += params[1];
            if( player.posX + player.params[5] < 0 )
                player.posX = -player.params[5];
            else if( player.posX + player.params[5] + player.params[7] > 240 )
                player.posX = 240 - player.params[5] - player.params[7];
            ring.setPosition( player.posX, ring.homeY );
            if( (GameScreen.keysPressed & 0x20) != 0 || (GameScreen.keysPressed & 0x4000) != 0 )
            {
                params[5]++;
                params[7] = 1;
                player.setCell( player.baseAction + 3 );
                player.setState( 1 );
            }
        }
        else
        {
            ring.posY -= params[3];
            if( ring.posY <= peg.posY )
            {
                if( overlapsBox( ring, peg ) )
                    params[6]++;
                params[7] = 0;
                ring.setPosition( player.posX, ring.homeY );
            }
        }
        if( (params[5] >= params[2] && params[7] == 0) || Game.isDeadlinePassed() )
        {
            Game.moveDir = params[6] > 3 ? 3 : params[6];
            endTurn( player, true );
        }
    }

    // Kind 78 draws the stack from its top (actors[1]) down to its base, one block a step, under
    // what kinds 79 and 80 draw.
    private void drawStart( Graphics g, Actor player, Actor actors[], int pass )
    {
        if( pass != 1 )
            for( int k = 1; k <= params[6]; k++ )
                actors[1].sprite.draw( g, actors[1].action, actors[1].frame2, actors[1].posX, actors[1].posY + (k * actors[0].params[8]), 0, 0, 0 );
        drawFrame( g, player, actors, pass );
    }

    // The backdrop on a full pass (i == 1); otherwise the player and actors 0 to 2 (kind 101
    // links have no sprite and draw nothing).
    private void drawFrame( Graphics g, Actor player, Actor actors[], int pass )
    {
        if( pass == 1 )
        {
            Game.drawTiles( g );
            return;
        }
        player.needsRedraw = true;
        player.drawSprite( g );
        for( int j = 0; j < 3; j++ )
        {
            actors[j].needsRedraw = true;
            actors[j].drawSprite( g );
        }
    }

    private void drawBackground( Graphics g, Actor player, Actor actors[], int pass )
    {
        drawFrame( g, player, actors, pass );
    }

	private final void startLevel(Actor player, Actor[] actors) {
		final int numberOfLevels = params[0];
		int levelIndex = 1;

		// Step over the entries of the earlier levels to reach this level's entry
		for (int i = 0; i != numberOfLevels; i++) {
			// Each level entry occupies its own slot plus params[2] foe slots after it, so the
			// walk adds params[2] + 1 per earlier level. With params[0] = 0 the loop is skipped
			// and the first entry at index 1 is used.
			levelIndex += actors[levelIndex].params[2] + 1;
		}

		params[1] = levelIndex;
		params[6] = 0;

		// params[2] holds the entry's slot count minus one; startLevel's foe loop and the later
		// loops bounded by params[1] + 2 + params[2] all depend on this count.
		params[2] = actors[levelIndex].params[2] - 1;
		Game.moveTileRun(actors[levelIndex].params[1],
				actors[levelIndex].posX, actors[levelIndex].posY,
				1, params[0]);
		Game.repositionSprite(player);

		Game.repositionSprite(actors[0]);

		// The slot right after the level entry is the one attached to player; foes start at
		// params[1] + 2, so this offset must match the foe loops.
		Game.repositionSprite(actors[params[1] + 1]);
		actors[params[1] + 1].attachTo(player);

		final int numberOfFoes = params[2];
		for (int i = params[1] + 2; i < params[1] + 2 + numberOfFoes; i++) {
			Game.repositionSprite(actors[i]);
			actors[i].setState(3);
		}

		player.posY = 290;
		params[8] = 0;
		params[7] = player.posX;

		final int deltaY = 48 - Game.scrollY;
		// The starting scroll distance to 48 is divided by params[5], so params[5] must be nonzero
		// here.
		Game.setTimer(deltaY / params[5], true);

	}

	private final void moveCharacters(Actor player, Actor[] actors) {
		int xTarget = player.posX;
		int yTarget = player.posY;
		// The line player may rise to: its home y measured from the current scroll offset.
		int movement = player.homeY - Game.scrollY;
		int dy = 0;
		boolean playerMoving = false;

		if (player.action == player.baseAction + 3) {
			if (player.active == 0) {
				player.setCell(player.baseAction + 4);
				player.setState(3);
				endTurn(player, false);
				params[8] = -1;
			} else {
				dy = 5;
				Game.scrollTo(0, dy, false);
				yTarget -= dy;
				actors[0].setPosition(actors[0].posX, actors[0].posY - dy);
			}
			playerMoving = true;
		} else {
			// While player is below its line it climbs by params[5] per tick and is clamped at the
			// line. After that the view scrolls down to 48 instead, and only then does player climb
			// freely toward this actor's y.
			if (player.posY > movement) {
				yTarget += params[5];
				if (yTarget < movement) {
					yTarget = movement;
				}
			} else if (Game.scrollY > 48) {
				dy = params[5];
				Game.scrollTo(0, dy, false);
				// Scrolling by params[5] can overshoot 48; the absolute scroll snaps it back so
				// the view never rests above 48.
				if (Game.scrollY < 48) {
					Game.scrollTo(0, 48, true);
				}
				actors[0].setPosition(actors[0].posX, actors[0].posY - dy);
			} else {
				yTarget += params[5];
				if (player.posY <= this.posY) {

					player.setData(9, 2);

					if (params[6] > 1) {
						Game.moveDir = 3;
					} else {
						// params[6] counts foes caught this level, which sets cursorPos here.
						// Example: 0 caught gives 1, 1 gives 2, and 2 or more gives 3.
						Game.moveDir = 1 + params[6];
					}

					actors[0].setCell(actors[0].baseAction + 2);
					actors[0].setState(3);

					endTurn(player, true);
				}
			}

			if ((GameScreen.keysHeld & 0x1000) != 0
					|| (GameScreen.keysHeld & 0x10) != 0) {
				xTarget -= 8;
				final int left = frameCoord(player.sprite, player.action, player.frame,
						xTarget, player.posY, 0);
				if (left < 0) {
					// Mirror of the left clamp: right is the frame's right edge at the proposed x,
					// so shifting by (right - 240) keeps the frame inside the 240-wide screen.
					// Example: right 250 at xTarget 200 gives 190.
					xTarget = 0 + (xTarget - left);
				}
			} else if ((GameScreen.keysHeld & 0x2000) != 0
					|| (GameScreen.keysHeld & 0x40) != 0) {
				xTarget += 8;
				final int right = frameCoord(player.sprite, player.action, player.frame,
						xTarget, player.posY, 1);
				if (right > 240) {
					xTarget = 240 - (right - xTarget);
				}
			}
		}

		player.animate();
		player.setPosition(xTarget, yTarget);

		if (!playerMoving) {
			if (actors[params[1] + 1].pushBy(player, dy)) {
				player.setCell(player.baseAction + 1);
				player.setState(1);
			} else if (player.active == 0) {
				player.setCell(player.baseAction);
				player.setState(3);
			}
		}

		int foeStart = params[1] + 2;
		// Only the first params[2] - params[3] foes chase and can hit player; the remaining
		// params[3] slots can only be picked up, which raises params[6].
		int canMove = params[2] - params[3]; // Can move
		for (int foeLoop = foeStart; foeLoop < foeStart + params[2]; foeLoop++) {
			// Moving foes drift toward the remembered x of player
			xTarget = actors[foeLoop].posX;
			if (!playerMoving) {
				if (params[4] > 0 && player.posY - actors[foeLoop].posY < 242) {
					if (foeLoop - foeStart < canMove) {
						if (xTarget > params[7]) {
							xTarget -= params[4];
						} else {
							xTarget += params[4];
						}
					}
				}
				// params[8] counts ticks, so the x the foes chase is refreshed every fifth tick
				// and they lag behind player.
				if (params[8] % 5 == 0) {
					params[7] = player.posX;
				}
			}
			actors[foeLoop].animate();
			actors[foeLoop].setPosition(xTarget,
					actors[foeLoop].posY - dy);

			if (playerMoving) {
				continue;
			}

			boolean collision = overlapsBox(player, actors[foeLoop]);
			if (foeLoop - foeStart < canMove) {
				if (collision) {
					player.setCell(player.baseAction + 3);
					player.setState(1);
					actors[foeLoop].setCell(actors[foeLoop].baseAction + 1);
					actors[foeLoop].setState(1);
				}
			} else if (collision && actors[foeLoop].params[9] > 0) {
				params[6]++;
				// Clearing params[9] keeps the same foe from being counted again on later ticks.
				actors[foeLoop].params[9] = 0;
				actors[foeLoop].finishState();
			}
		}
		params[8]++;
	}

	private static void animateAll(Actor[] actors) {
		for (int i = 0; i < actors.length; i++) {
			actors[i].animate();
		}
		Game.repaintNeeded = true;
	}

	private final void gatherFoes(Actor player, Actor[] actors) {
		final int foeStart = params[1] + 2;
		final int foeEnd = foeStart + (params[2] - params[3]);
		// params[8] == 0 means the gather has not started. Placement then sets it to 6, and the
		// else branch counts it down to 1, dividing the remaining distance by the steps still
		// left, params[8] - 1.
		if (params[8] == 0) {
			int visible = 0;
			for (int i = foeStart; i < foeEnd; i++) {
				if (actors[i].action == actors[i].baseAction && actors[i].isOnScreen()) {
					visible++;
				}
			}
			// Bring hidden foes in until four are shown, one per screen edge, or the chasing foes
			// run out
			int i = foeStart;
			while (visible < 4 && i < foeEnd) {
				if (actors[i].action == actors[i].baseAction && !actors[i].isOnScreen()) {
					visible++;
					final int w = frameWidth(actors[i].sprite, actors[i].action, actors[i].frame);
					final int h = frameHeight(actors[i].sprite, actors[i].action, actors[i].frame);
					int x;
					int y;
					switch (visible) {
						case 1:
							// Edge by count: 1 top, 2 right, 3 bottom, default left. Positions are
							// random along the edge and kept inside 240 x 242 from y 48. The
							// random modulus needs w < 240 and h < 242.
							x = 0 + GameScreen.nextRandom() % (240 - w);
							y = 48 - (h >> 1);
							break;
						case 2:
							x = 240 - w;
							y = 48 + GameScreen.nextRandom() % (242 - h);
							break;
						case 3:
							x = 0 + GameScreen.nextRandom() % (240 - w);
							y = 290 - (h >> 1);
							break;
						default:
							x = 0;
							y = 48 + GameScreen.nextRandom() % (242 - h);
							break;
					}
					actors[i].setPosition(x, y);
				}
				i++;
			}
			Game.frameSprites[Game.currentLayer][3][0].setPosition(player.posX, player.posY);
			Game.repaintNeeded = true;
			params[8] = 6;
		} else if (params[8] > 1) {
			// Move each shown foe a step closer to player
			for (int i = foeStart; i < foeEnd; i++) {
				if (actors[i].action == actors[i].baseAction && actors[i].isOnScreen()) {
					// Integer division truncates, so after the last step a small remainder of the
					// distance may be left. When stepY is 0 the x is stepped directly, because the
					// line solver has no vertical change to work with.
					final int stepY = (player.posY - actors[i].posY) / (params[8] - 1);
					int x;
					if (stepY == 0) {
						x = actors[i].posX + (player.posX - actors[i].posX) / (params[8] - 1);
					} else {
						x = solveInterpolation(actors[i].posX, actors[i].posY,
								player.posX, player.posY, actors[i].posY + stepY);
					}
					actors[i].flush();
					actors[i].setPosition(x, actors[i].posY + stepY);
				}
			}
			params[8]--;
		}
		if (Game.frameSprites[Game.currentLayer][3][0].action == Game.frameSprites[Game.currentLayer][3][0].baseAction
				&& Game.frameSprites[Game.currentLayer][3][0].isAtLastFrame()) {
			Game.frameSprites[Game.currentLayer][3][0].setCell(Game.frameSprites[Game.currentLayer][3][0].baseAction + 1);
			Game.frameSprites[Game.currentLayer][3][0].setState(3);
		}
		for (int i = foeStart; i < foeEnd + params[3]; i++) {
			actors[i].animate();
		}
	}

	private final void drawChase(Graphics g, Actor player, Actor[] actors, int pass) {
		if (pass == 1) {
			Game.drawTiles(g);
			return;
		}
		if (pass != 2 || Game.moveDir == 0) {
			player.needsRedraw = true;
			player.drawSprite(g);
		}
		if (actors[0].isOnScreen()) {
			actors[0].needsRedraw = true;
			actors[0].drawSprite(g);
		}
		final int last = params[1] + 2 + params[2] - 1;
		// Foes are drawn back to front. Only the chasing ones, those above last - params[3], are
		// forced to redraw.
		for (int i = last; i >= params[1] + 2; i--) {
			if (actors[i].isOnScreen()) {
				if (i <= last - params[3]) {
					actors[i].needsRedraw = true;
				}
				actors[i].drawSprite(g);
			}
		}
	}

	private final void startSequence(Actor player, Actor[] actors) {
		params[9] = 0;
		// Sequence actors are laid out in blocks of params[5] per row. The index formula must stay
		// the same as the one in updateSequence.
		final int first = 1 + params[5] * (params[1] + (params[0] - 2));
		actors[first].setState(1);
		actors[first].sprite.variant = 0;
		if (params[3] == 0) {
			for (int i = 1; i < params[0] - 1; i++) {
				actors[first + i].setState(1);
			}
		}
		final int x = actors[first + params[3]].posX;
		final int last = first + params[3] + params[2] - 1;
		player.setPosition(x, params[4] + frameCoord(actors[last].sprite, actors[last].action,
				actors[last].frame, actors[last].posX, actors[last].posY, 3));
		params[6] = GameScreen.nextRandom() % 2;
		actors[0].setCell(params[6]);
		actors[0].posY = 242;
		Game.setTimer(params[8], false);
	}

	private final void updateSequence(Actor player, Actor[] actors) {
		final int first = 1 + params[5] * (params[1] + (params[0] - 2));
		int current = first + params[9];
		// Once past step params[3], params[0] - 2 extra actors lie between steps and are skipped.
		// At step params[3] those extras run together with it.
		if (params[9] > params[3]) {
			current += params[0] - 2;
		}
		if (actors[current].isAtLastFrame()) {
			if (params[9] + 1 < params[1]) {
				if (params[9] == params[3]) {
					current += params[0] - 2;
					player.setCell(player.baseAction + 3);
					player.setState(1);
				}
				params[9]++;
				actors[current + 1].setState(1);
				if (params[3] == params[9]) {
					for (int i = 1; i < params[0] - 1; i++) {
						actors[current + 1 + i].setState(1);
					}
				}
			} else {
				needsRedraw = true;
				drawLampRow(Game.backGraphics, player, actors, 1);
				player.setCell(player.baseAction + 4);
				player.setState(3);
				actors[0].setState(3);
				Game.setState(0);
				params[9] = 0;
			}
		} else {
			actors[current].animate();
			if (params[3] == params[9]) {
				for (int i = 1; i < params[0] - 1; i++) {
					actors[current + i].animate();
				}
			}
		}
		if (player.active == 0) {
			player.needsRedraw = true;
		}
	}

	private final void updateRace(Actor player, Actor[] actors) {
		player.animate();

		actors[2].animate();
		actors[3].animate();
		actors[0].animate();
		actors[1].animate();

		if (GameScreen.keysPressed != 0 && player.params[9] != 1) {
			player.setCell(player.baseAction + 3);
			player.setState(2);

			player.setData(9, 1);

			actors[2].action = 6;

			// Rate the timing by how far across the screen actor 0 has come
			if (params[13] == params[12] && actors[0].posX <= 240
					&& actors[0].posX >= -(frameWidth(actors[0].sprite, actors[0].action, actors[0].frame))) {
				int distanceA = 100 * (240 - (actors[0].posX
						+ (frameWidth(actors[0].sprite, actors[0].action, actors[0].frame) >> 1))) / 240;
				if (params[11] < 0) {
					distanceA = 100 - distanceA;
				}
				if (distanceA < 45) {
					Game.moveDir = 3;
				} else if (distanceA < 75) {
					Game.moveDir = 2;
				} else {
					Game.moveDir = 1;
				}
			} else {
				Game.moveDir = 0;
			}

			if (actors[0].isOnScreen()) {
				final int itemWidth = frameWidth(actors[1].sprite, actors[1].action, actors[1].frame);
				final int carrierWidth = frameWidth(actors[0].sprite, actors[0].action, actors[0].frame);
				if (params[11] < 0) {
					if (actors[0].posX > 43) {
						params[11] = 1;
						if (actors[0].posX > 240 - carrierWidth) {
							actors[0].posX = 240 - carrierWidth;
						}
						if (actors[0].posX < 0) {
							actors[0].posX = 0;
						}
						actors[0].action = 5;
						actors[1].posX = actors[0].posX + (32 - itemWidth >> 1);
					} else {
						actors[0].action = 4;
					}
				} else if (params[11] > 0) {
					if (actors[0].posX < 43) {
						params[11] = -1;
						actors[0].action = 4;
						if (actors[0].posX > 240 - carrierWidth) {
							actors[0].posX = 240 - carrierWidth;
						}
						if (actors[0].posX < 0) {
							actors[0].posX = 0;
						}
						actors[1].posX = actors[0].posX + 20 + (32 - itemWidth >> 1);
					} else {
						actors[0].action = 5;
					}
				}
			}

			int size = frameWidth(actors[1].sprite, actors[1].action, actors[1].frame);

			if (Game.moveDir == 0) {
				final int targetWidth = frameWidth(actors[0].sprite, actors[0].action, actors[0].frame);
				Game.frameSprites[Game.currentLayer][3][0].posX = (actors[0].posX);
				if (params[11] > 0) {
					Game.frameSprites[Game.currentLayer][3][0].posX += (targetWidth);
				} else if (params[11] < 0) {
					Game.frameSprites[Game.currentLayer][3][0].posX += (targetWidth);
				}
				Game.frameSprites[Game.currentLayer][3][0].posY = 230;
				if (params[11] > 0) {
					actors[0].action = 11;
					actors[1].posX = (actors[0].posX + 5 + (32 - size >> 1));
				} else if (params[11] < 0) {
					actors[0].action = 10;
					actors[1].posX = (actors[0].posX + 20 + (32 - size >> 1));
				}
				// Setting params[4] to 1000 starts the miss flicker. It runs until params[4]
				// reaches 1024 and then ends the turn.
				params[4] = (1000);
			} else {
				if (params[11] > 0) {
					actors[0].setCell(1);
				} else if (params[11] < 0) {
					actors[0].setCell(0);
				}
				actors[1].finishState();
				actors[3].posX = (actors[0].posX);
				size = (frameHeight(actors[3].sprite, actors[3].action, actors[3].frame));
				actors[3].posY = (Game.layerSprites[Game.currentLayer][1].posY - size);
				actors[2].finishState();
			}
			actors[0].setState(3);
			params[17] = (actors[3].posX);
			params[18] = (actors[3].posY);
		} else {
			if (params[4] == 1) {
				actors[2].setState(3);
				actors[3].setState(3);
			}

			if (player.params[9] == 1
					&& (actors[0].isOnScreen()
							|| actors[1].isOnScreen())) {
				if (Game.moveDir != 0) {
					int dy = 0;
					final int deltaY = actors[3].posY;
					// Move actor 3 up along a line toward its end point
					if (deltaY > player.posY + 20) {
						actors[3].posY -= 7;
						dy = solveInterpolation(params[17], params[18],
								115 - (frameWidth(actors[3].sprite, actors[3].action, actors[3].frame)),
								(player.posY + 20), actors[3].posY);
						actors[3].posX = dy;
						if (actors[3].posY < player.posY + 20) {
							actors[3].posY = (player.posY + 20);
							actors[3].posX = 115 - (frameWidth(actors[3].sprite, actors[3].action, actors[3].frame));
						}
					} else {
						actors[3].needsRedraw = true;
						endTurn(player, true);
					}
				} else if (params[4] < 1024) {
					// Flicker between two frames
					if (params[4] % 6 < 2) {
						actors[3].needsRedraw = false;
						actors[2].needsRedraw = false;
						actors[1].needsRedraw = false;
						if (params[11] < 0) {
							actors[0].action = 0;
						} else if (params[11] > 0) {
							actors[0].action = 1;
						}
						actors[0].needsRedraw = true;
					} else {
						if (params[11] < 0) {
							actors[0].action = 10;
						} else if (params[11] > 0) {
							actors[0].action = 11;
						}
						actors[0].needsRedraw = true;
					}
				} else {
					actors[3].finishState();
					actors[2].finishState();
					actors[1].finishState();
					if (params[11] < 0) {
						actors[0].action = 0;
					} else if (params[11] > 0) {
						actors[0].action = 1;
					}
					actors[0].needsRedraw = true;
					endTurn(player, true);
				}
			} else if (player.params[9] == 1
					&& player.isAtLastFrame()
					&& player.action == player.baseAction + 3) {
				endTurn(player, true);
			}

			if (params[4] >= params[10] - 1
					&& player.params[9] != 1) {
				int step = (params[11] < 0 ? (params[7])
							: (-params[7]));
				actors[0].posX += step;
				actors[1].posX += step;
			}

			if (!actors[0].isOnScreen()
					&& params[4] >= params[10] - 1
					&& player.params[9] != 1) {

				// params[4] becomes 0 after the ++ at the end of this method, which restarts the
				// wait for the next pass. params[9] counts the passes that remain.
				params[4] = -1;
				params[9]--;

				if (params[9] <= 0) {
					Game.setTimer(0, true);
					endTurn(player, true);
				}

				final int random = GameScreen.nextRandom();
				// params[8] is the percent chance of showing the correct slot. Otherwise a
				// different slot is picked, always offset by 1 to params[16] - 2, so it never
				// equals params[12]. params[16] must be nonzero.
				if (random % 100 > params[8]
						&& (params[14] >= 0 || params[9] != 1)) {
					if (params[16] < 3) {
						params[13] = (params[12] + 1) % params[16];
					} else {
						params[13] = (params[12] + 1 + GameScreen.nextRandom() % (params[16] - 2)) % params[16];
					}
				} else {
					params[13] = (params[12]);
					params[14] = 1;
				}

				actors[1].action = (params[13] + params[15]);
				int itemWidth = frameWidth(actors[1].sprite, actors[1].action, actors[1].frame);
				final int itemHeight = frameHeight(actors[1].sprite, actors[1].action, actors[1].frame);

				if (params[11] > 0) {
					params[11] = (-1);
					actors[0].action = (4);
					actors[0].setState(3);
					// The carrier is respawned just off the far side, 3 px past its own width on the
					// left or at 243 on the right, so it enters moving toward the other edge.
					actors[0].posX = (-(frameWidth(actors[0].sprite, actors[0].action, actors[0].frame) + 3));
					actors[1].posX = (actors[0].posX + 20 + (32 - itemWidth >> 1));
					actors[1].posY = (actors[0].posY + (24 - itemHeight >> 1));
					actors[1].setState(3);
				} else {
					params[11] = (1);
					actors[0].action = (5);
					actors[0].setState(3);
					actors[0].posX = (243);
					actors[1].posX = (actors[0].posX + (32 - itemWidth >> 1));
					actors[1].posY = (actors[0].posY + (24 - itemHeight >> 1));
					actors[1].setState(3);
				}
			}
		}

		params[4]++;
	}

	private final void drawLevel(Graphics g, Actor player, Actor[] actors, int pass) {
		if (pass == 2) {
			if (!actors[0].isOnScreen()) {
				Game.frameSprites[Game.currentLayer][3][0].needsRedraw = false;
			}
		} else if (pass == 1) {
			for (int i = 0; i < actors.length; i++) {
				// Slots 0 to 3 and the current column's slot are not forced to redraw. Each other
				// slot is clipped to its own column, params[2] wide.
				if (i <= 3 || i == 4 + params[5]) {
					actors[i].needsRedraw = false;
				} else {
					actors[i].needsRedraw = true;
				}
				int X = params[2] * (i - 4);
				g.setClip(X, posY, params[2],
						params[1] * params[3]);
				actors[i].drawSprite(g);
			}
		}

		g.setClip(params[2] * params[5], posY,
				params[2], params[3] * params[1]);
		for (int i = 0; i < params[1]; i++) {
			// Row params[6] draws the movable player. The other rows are painted from frames 4 to 7,
			// cycling every four rows.
			if (params[6] == i) {
				if (pass != 1) {
					player.flush();
					player.drawSprite(g);
				}
			} else {
				actors[params[5] + 3 + 1].sprite.draw(g, 4 + (i % 4), 0,
						(params[2] * params[5]), actors[params[5] + 3 + 1].posY + (params[3] * i),
						0, 0, 0);
			}
		}
		if (Game.moveDir != 0
				&& pass == 1) {
			actors[3].needsRedraw = true;
		}
		g.setClip(0, 0, 240, 320);
		actors[2].drawSprite(g);
		actors[3].drawSprite(g);
		if (needsRedraw) {
			actors[0].needsRedraw = true;
		}
		actors[0].drawSprite(g);
		actors[1].drawSprite(g);
	}

    public int step;

    private void planMove(Actor player, Actor[] actors) {
        boolean busy;
        // Any held direction or a busy game ends the move this frame; otherwise both actors just
        // keep animating.
        if ((busy = Game.isDeadlinePassed()) || (GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0
                || (GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0) {
            player.setData(9, 1);
            // The two key-pair tests pick three outcomes: no keys held, the 0x2000/0x40 pair, or
            // the 0x1000/0x10 pair, each with its own actors[0] cell.
            if ((GameScreen.keysHeld & 0x1000) == 0 && (GameScreen.keysHeld & 0x10) == 0) {
                if ((GameScreen.keysHeld & 0x2000) == 0 && (GameScreen.keysHeld & 0x40) == 0) {
                    actors[0].setCell(6 + params[6]);
                    player.setCell(player.baseAction + 3 + 0);
                    player.setState(4);
                } else {
                    // The two key branches compare params[6] and params[7] the opposite way before
                    // choosing a frame, so swapping them swaps when a frame is picked.
                    if (params[6] != params[7]) {
                        Game.moveDir = Game.computeTimeBand(params[10], params[11]);
                    } else {
                        Game.moveDir = 0;
                    }
                    actors[0].setCell(4 + params[6]);
                    player.setCell(player.baseAction + 3 + 2 + (1 - params[6]));
                    player.setState(1);
                }
            } else {
                if (params[6] == params[7]) {
                    Game.moveDir = Game.computeTimeBand(params[10], params[11]);
                } else {
                    Game.moveDir = 0;
                }

                actors[0].setCell(params[6] + 2);
                player.setCell(player.baseAction + 3 + 2 + params[6]);
                player.setState(1);
            }
            // actors[0] is snapped back to its rest height before endTurn, whichever branch ran.
            actors[0].posY = actors[0].homeY;
            actors[0].setState(1);
            endTurn(player, false);
        } else {
            actors[0].animate();
            player.animate();
        }
    }

    private void planStepCycle(Actor player, Actor[] actors) {
        int start;
        int end;
        if (Game.panelActive) {
            return;
        }

        actors[0].animate();
        // Same indexing as in drawLampRow: one group of params[1] + params[0] - 2 actors per
        // params[5], offset by 1 because actors[0] sits outside every group.
        start = params[5] * (params[1] + (params[0] - 2)) + 1;
        end = start + params[1] + (params[0] - 2);
        for (int y = start; y < end; ++y) {
            actors[y].animate();
            actors[y].needsRedraw = true;
        }

        if (player.active != 0) {
            return;
        }

        if (player.action < (player.baseAction + 3 + 4)) {
            player.setCell(player.action + 2);
        }

        // params[9] counts the blink steps; states alternate between 1 and 4 for four calls, and
        // the fifth ends the round and redraws the row.
        if ((++params[9]) <= 4) {
            for (int y = start; y < end; ++y) {
                actors[y].setState(1 + params[9] % 2 * 3);
            }
            player.setState(1 + params[9] % 2 * 3);
        } else {
            Game.showPanel();
            needsRedraw = true;
            drawLampRow(Game.backGraphics, player, actors, 1);
        }
    }

    private void planBlock(Actor player, Actor[] actors) {
        int offset;
        int cur;
        offset = params[5] * (params[1] + (params[0] - 2)) + 1;
        if (!Game.panelActive) {
            actors[0].animate();
            cur = offset + params[1] + (params[0] - 2);
            for (int y = offset; y < cur; ++y) {
                actors[y].animate();
                actors[y].needsRedraw = true;
            }

            // Only moves on once both the slider and the first actor of the group have stopped
            // animating.
            if (player.active == 0 && actors[offset].active == 0) {
                if (player.action < (player.baseAction + 3 + 6) && params[9] == 0) {
                    if (player.action >= (player.baseAction + 3 + 2)) {
                        player.setCell(player.action + 4);
                        player.setState(1);
                    }

                    for (int y = offset; y < cur; ++y) {
                        actors[y].setState(4);
                    }

                    params[9]++;
                } else {
                    Game.showPanel();
                    needsRedraw = true;
                    drawLampRow(Game.backGraphics, player, actors, 1);
                    player.setCell(player.baseAction + 2);
                    player.setState(3);
                    // params[3] + params[2] - 1 is used as an offset inside the group, picking the
                    // actor that receives the final cell.
                    actors[offset + params[3] + params[2] - 1].setCell(actors[offset + params[3] +
                                                                                    params[2] -
                                                                                    1].baseAction +
                                                                      1);
                    actors[offset + params[3] + params[2] - 1].setState(3);
                }
            }
        } else {
            actors[offset + params[3] + params[2] - 1].animate();
        }
    }

    private void drawLampRow(Graphics g, Actor player, Actor[] actors, int pass) {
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
                    actors[y].needsRedraw = true;
                }

                actors[y].drawSprite(g);
                continue;
            }

            // In pass 1 the row holding the sliding piece is left out
            if (pass != 1) {
                // Actors before the slider are drawn first and those after it second, so
                // player is painted between them and keeps their stacking order.
                int count = 0;
                while (count < params[2]) {
                    actors[y + count].needsRedraw = true;
                    actors[y + count].drawSprite(g);
                    ++count;
                }

                player.needsRedraw = true;
                player.drawSprite(g);
                for (count = params[2]; count < params[0] - 1; ++count) {
                    actors[y + count].needsRedraw = true;
                    actors[y + count].drawSprite(g);
                }

                if ((Game.renderMode == 1) && (player.frame % 2 == 0)) {
                    g.setColor(0xffffff);
                    // Outline flashes on every other frame, since only even frame values draw it.
                    g.drawRect(player.posX, 31 + actors[y + params[2] - 1].posY, 24, 24);
                }
            }

            // Skip the params[0] - 2 extra actors just drawn together with the sliding row, so
            // with the loop's ++y the next pass lands past them.
            y += params[0] - 2;
        }

        Game.setStageClip(g);
        if (Game.renderMode == 1 || pass == 2) {
            if (Game.renderMode == 1 && actors[0].posY > actors[0].homeY) {
                Game.addFrameClip(actors[0].sprite, actors[0].action, actors[0].frame2, actors[0].posX,
                                 actors[0].posY);
                Game.flushClips(g);
                // Drops actors[0] back by 10 a call and clamps at homeY, so from homeY+25 it takes
                // three calls: +15, +5, then homeY.
                actors[0].posY -= 10;
                if (actors[0].posY < actors[0].homeY) {
                    actors[0].posY = actors[0].homeY;
                }
            }

            actors[0].needsRedraw = true;
            actors[0].drawSprite(g);
        }
    }

    private void resetBoard(Actor player, Actor[] actors) {
        int cellWidth;
        int cellHeight;
        // Group stride is params[1] + params[0] - 2, so with params[0]=4, params[1]=6 and
        // params[5]=1 the group runs from actors[9] to actors[16], exclusive.
        int startX;
        player.reset();
        Game.setTileFrame(actors[0].params[1], 0);
        if (params[11] == 0) {
            Game.setTimer(params[8], true);
        } else {
            Game.setTimer(0, true);
        }

        params[5] = 0;
        params[1] = params[9];
        params[2] = params[10];
        params[13] = -1;
        for (int y = 0; y < params[0]; ++y) {
            actors[5 + 3 * params[12] + y].params[5] = 0;
            actors[5 + 3 * params[12] + y].params[6] = -1;
            actors[5 + 3 * params[12] + y].params[7] = -1;
            actors[5 + 3 * params[12] + y].params[8] = -1;
        }

        cellWidth = actors[1].sprite.moduleData[2] & 0xff;
        cellHeight = actors[1].sprite.moduleData[3] & 0xff;
        // Centres the columns on the 240-wide screen: 3 columns of 32 give startX = (240 - 96) / 2
        // = 72.
        startX = 240 - params[0] * cellWidth >> 1;
        for (int y = 0; y < params[0]; ++y) {
            actors[1 + y].posX = startX + y * cellWidth;
            actors[1 + y].posY = -cellHeight + actors[5 + 3 * params[12] +
                                                    y].posY + actors[5 + 3 * params[12] +
                                                                    y].params[2] * params[4];
        }

        for (int y = 0; y < params[0]; ++y) {
            Actor srcActor;
            srcActor = actors[5 + 3 * params[12] + y];
            // Subtraction binds tighter than &, so the mask applies to cellWidth minus the byte,
            // not to the byte alone.
            srcActor.posX = actors[1 + y].posX + ((cellWidth - actors[4].sprite.moduleData[2] & 0xff) >>
                                                 1);
            srcActor.posY = actors[1 + y].homeY;
            actors[1 + y].posX = startX + y * cellWidth;
            actors[1 + y].posY = actors[1 + y].homeY + (srcActor.params[2] - 1) * params[4];
            // Fills the column from homeY down to posY in 11-pixel steps before the cap is drawn
            // at posY.
            for (int yy = actors[1 + y].homeY; yy < actors[1 + y].posY; yy += 11) {
                actors[1 + y].sprite.paintFrame(Game.backGraphics, 0, actors[1 + y].posX, yy, 0, 0, 0);
            }

            actors[1 + y].sprite.paintFrame(Game.backGraphics, 0, actors[1 + y].posX, actors[1 + y].posY, 0, 0, 0);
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
            // params[2], and player is moved onto that cell.
            if (y == params[1]) {
                srcActor.writeGrid(-1, 0, params[2]);
                player.posX = srcActor.posX;
                player.posY = srcActor.posY + params[2] * params[4];
            }
        }
    }

    private void planPath(Actor player, Actor[] actors) {
        int i;
        boolean busy;
        int count;
        int counter;
        busy = Game.isDeadlinePassed();

        boolean skipRest = false;
        player.animate();
        // With params[11] == 0 each column is scored by how many filled cells lie from its top
        // down to the slider or the bottom; params[13] ends up as the lowest-scoring column.
        if (params[11] == 0) {
            count = 0;
            counter = params[3];
            for (i = 0; i < params[0]; ++i) {
                int acc = 0;
                Actor srcActor;
                srcActor = actors[5 + 3 * params[12] + i];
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
                Game.moveDir = Game.timeBand();
                params[13] = params[1];
                skipRest = true;
            } else {
                if (busy) {
                    player.action = 6;
                    player.setState(3);
                }
            }
        }

        if (((GameScreen.keysHeld & 0x1010) != 0 || (GameScreen.keysHeld & 0x2040) != 0) && ((!busy || params[11] ==
                                                                                  1) && player.params[9] !=
                                                                                        1) &&
                player.action != 1 && !skipRest) {
            if ((GameScreen.keysHeld & 0x1010) != 0) {
                if (params[1] > 0) {
                    // A neighbour whose top row is at or below the slider's row blocks the slide,
                    // and the key press is ignored.
                    if (actors[5 + 3 * params[12] + params[1] - 1].params[2] >= params[2]) {
                        return;
                    }

                    player.setData(9, 1);
                    int idx = --params[1];
                    if (actors[5 + 3 * params[12] + idx].readGrid(0, params[2]) == -2 &&
                            actors[5 + 3 * params[12] + idx].params[8] != params[2] +
                                                                          1) { // If this tile is empty and nothing is falling into it
                        actors[5 + 3 * params[12] + (idx + 1)].writeGrid(-2, 0, params[2]);
                        actors[5 + 3 * params[12] + idx].writeGrid(-1, 0, params[2]);
                        // Actions 2/3 mean the slide succeeded; 4/5 mean it bumped into something,
                        // and only those end the turn when the animation finishes.
                        player.action = 3;
                    } else {
                        player.action = 5;
                    }

                    player.setState(2);
                }
            } else {
                if ((GameScreen.keysHeld & 0x2040) != 0) {
                    if (params[1] < params[0] - 1) {
                        if (actors[5 + 3 * params[12] + params[1] + 1].params[2] >= params[2]) {
                            return;
                        }

                        player.setData(9, 1);
                        int idx = ++params[1];

                        if (actors[5 + 3 * params[12] + idx].readGrid(0, params[2]) ==
                                -2 && actors[5 + 3 * params[12] + idx].params[8] != params[2] +
                                                                                  1) { // If this tile is empty and nothing is falling into it
                            actors[5 + 3 * params[12] + (idx - 1)].writeGrid(-2, 0, params[2]);
                            actors[5 + 3 * params[12] + idx].writeGrid(-1, 0, params[2]);
                            player.action = 2;
                        } else {
                            player.action = 4;
                        }

                        player.setState(2);
                    }
                }
            }
        }

        // Slide results are only acted on once the slide animation reaches its last frame.
        if (player.params[9] == 1) {

            if (!player.isAtLastFrame()) {
                return;
            }

            switch (player.action) {
                case 2:
                case 3:
                    player.posX = actors[5 + 3 * params[12] + params[1]].posX;
                    player.setData(9, 2);
                    player.action = 0;
                    player.setState(3);
                    break;
                case 4:
                case 5:
                    Game.moveDir = 0;
                    endTurn(player, false);
                    if (player.action == 4) {
                        player.action = 7;
                        player.setState(3);
                    } else {
                        player.action = 8;
                        player.setState(3);
                    }

                    break;
            }
        }

        if (!busy || params[11] == 1 || params[13] == params[1] && params[11] == 0) {
            for (i = 0; i < params[0]; ++i) {
                Actor srcActor = actors[5 + 3 * params[12] + i];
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
                                                player.action = 1;
                                                player.setState(3);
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
                                        player.posY = srcActor.params[6];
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
                                        player.action = 0;
                                        player.setState(3);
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
        --actors[5 + 3 * params[12]].params[3];
        --actors[5 + 3 * params[12] + 1].params[3];
        --actors[5 + 3 * params[12] + 2].params[3];

        // Compaction below only runs for the chosen column while busy, or always when params[11]
        // is 1.
        if ((!busy || params[11] != 0) && (params[13] != params[1] || params[11] != 0) &&
                params[11] != 1) {
            return;
        }

        Actor srcActor;
        if (params[11] == 0) {
            srcActor = actors[5 + 3 * params[12] + params[13]];
        } else {
            srcActor = actors[5 + 3 * params[12] + params[1]];
        }

        boolean flag = true;
        // Shifts every cell up one row; when the -1 piece moves, player and params[2] follow
        // it, one params[4] step per row.
        for (int j = srcActor.params[2]; j < params[3] - 1; ++j) {
            if (params[11] != 1) {
                int tileId = srcActor.readGrid(0, j + 1);
                srcActor.writeGrid(tileId, 0, j);
                srcActor.writeGrid(-2, 0, j + 1);
                if (tileId == -1) {
                    player.posY -= params[4];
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

        player.setData(9, 1);
        if (params[11] != 1) {
            if (Game.moveDir == 0) {
                endTurn(player, false);
                player.action = 6;
                player.setState(3);
                return;
            }
        } else {
            Game.moveDir = Game.timeBand();
        }

        endTurn(player, true);
    }

    private static void unloadIfIdle() {
        if (!Game.panelActive) {
            Game.showPanel();
        }
    }

    private void drawLane(Graphics g, Actor player, Actor[] actors, int pass) {
        if (pass == 1) {
            Game.drawTiles(g);
        }

        Actor templateActor = actors[4];
        for (int y = 0; y < params[0]; ++y) {
            Actor srcActor;
            srcActor = actors[5 + 3 * params[12] + y];
            int baseX = srcActor.posX;
            int baseY = srcActor.posY;
            if (pass == 1) {
                for (int yy = actors[1 + y].homeY; yy < actors[1 + y].posY; yy += 11) {
                    actors[1 + y].sprite.paintFrame(Game.backGraphics, 0, actors[1 + y].posX, yy, 0, 0, 0);
                }

                actors[1 + y].sprite.paintFrame(Game.backGraphics, 0, actors[1 + y].posX, actors[1 + y].posY, 0, 0, 0);
            }

            // Bit y of params[5] picks sprite frame 0 for passable columns and 1 for the others.
            if ((params[5] & (1 << y)) != 0) {
                actors[1 + y].sprite.paintFrame(Game.backGraphics, 0, actors[1 + y].posX, actors[1 + y].posY, 0, 0, 0);
            } else {
                actors[1 + y].sprite.paintFrame(Game.backGraphics, 1, actors[1 + y].posX, actors[1 + y].posY, 0, 0, 0);
            }

            // Starts one row above the column top so a tile in mid-rise above it is still drawn.
            for (int x = srcActor.params[2] - 1; x < params[3]; ++x) {
                int tile = srcActor.readGrid(0, x);
                if (tile != -2) {
                    if (tile == -1) {
                        if (needsRedraw) {
                            player.needsRedraw = true;
                        }
                        player.drawSprite(g);
                    } else if (x == srcActor.params[8]) {
                        templateActor.sprite.draw(g, tile, srcActor.params[7], baseX, srcActor.params[6], 0, 0, 0);
                    } else {
                        templateActor.sprite.draw(g, tile, 0, baseX, baseY + params[4] * x, 0, 0, 0);
                    }
                }
            }
        }
    }

    private void chooseTarget(Actor player, Actor[] actors) {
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
            int l = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame, actors[params[9]].posX, actors[params[9]].posY, 0);
            int r = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame, actors[params[9]].posX, actors[params[9]].posY, 1);
            // actors[5] is placed at the midpoint of the two horizontal bounds of the chosen
            // actor's frame.
            midX = (l + r) >> 1;
        }

        actors[5].posX = midX;
        actors[5].posY = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame, actors[params[9]].posX, actors[params[9]].posY, 2);
        actors[5].setState(2);
        actors[5].needsRedraw = false;
        actors[0].setPosition(actors[params[8]].posX, actors[params[8]].posY);
        // The sign of params[3] is set so it points from the target toward the chosen actor:
        // negative when that actor is to the left.
        params[3] = GameScreen.abs(params[3]);
        if (actors[params[9]].posX < actors[params[8]].posX) {
            params[3] = 0 - params[3];
        }

        // Resets actors[0] through actors[4] to state 3 before the target's own state is set to 1.
        for (int i = 0; i < 5; ++i) {
            actors[i].setState(3);
        }

        player.setState(3);
        actors[params[8]].setCell(actors[params[8]].baseAction + 1);
        actors[params[8]].setState(1);
        Game.setTileFrame(actors[6].params[1], 6);
        Game.setTimer(params[2], false);
    }

	private void updateAi(Actor self, Actor[] actors) {
		int startX = 0;
		int startY = 0;
		boolean moved = false;
		boolean collided = false;
		int prevAction = 0;
		boolean roundOver = false;
		roundOver = Game.isDeadlinePassed();
		prevAction = self.action;
		for (int i = 0; i < 5; i++) {
			actors[i].animate();
			if (actors[i].active == 0) {
				actors[i].setCell(actors[i].baseAction);
				actors[i].setState(3);
			}
		}
		if (GameScreen.keysHeld != 0) {
			startX = self.posX;
			startY = self.posY;
			if ((GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0 || (GameScreen.keysHeld & 2) != 0 || (GameScreen.keysHeld & 0x80) != 0) {
				startX -= 8;
				moved = true;
				prevAction = self.baseAction + 3 + 2;
			}
			if ((GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0 || (GameScreen.keysHeld & 8) != 0 || (GameScreen.keysHeld & 0x200) != 0) {
				startX += 8;
				moved = true;
				prevAction = self.baseAction + 3 + 3;
			}
			if ((GameScreen.keysHeld & 0x400) != 0 || (GameScreen.keysHeld & 4) != 0 || (GameScreen.keysHeld & 2) != 0 || (GameScreen.keysHeld & 8) != 0) {
				startY -= 8;
				moved = true;
				prevAction = self.baseAction + 3 + 1;
			}
			if ((GameScreen.keysHeld & 0x800) != 0 || (GameScreen.keysHeld & 0x100) != 0 || (GameScreen.keysHeld & 0x80) != 0 || (GameScreen.keysHeld & 0x200) != 0) {
				startY += 8;
				moved = true;
				prevAction = self.baseAction + 3 + 0;
			}
			if (moved) {
				// Keep the moved actor inside this actor's area (params[0] wide, params[1] high).
				if (startX < posX) {
					startX = posX;
				} else if (startX > posX + params[0]) {
					startX = posX + params[0];
				}
				if (startY < posY) {
					startY = posY;
				} else if (startY > posY + params[1]) {
					startY = posY + params[1];
				}
				if (self.action != prevAction) {
					self.setCell(prevAction);
					self.setState(3);
				} else {
					self.animate();
				}
				self.setPosition(startX, startY);
			}
		}
		// With no movement the actor is reset to its current state so a walking animation does not
		// keep running.
		if (!moved && self.action != self.baseAction) {
			self.setState(3);
		}
		// params[8] equal to params[9] means the previous target was reached, so a new target is
		// chosen; otherwise actors[0] keeps travelling from params[8] toward params[9].
		if (params[8] == params[9]) {
			int idx1 = 0;
			int idx2 = 0;
			int idx3 = 0;
			int dist1 = -1;
			int dist2 = -1;
			int lastIdx = params[8];
			for (int i = 0; i < 3; i++) {
				// Cycles through indices 1..4 only, wrapping 4 back to 1, so with params[8] in
				// 1..4 the three passes visit every other actor once.
				lastIdx = lastIdx >= 4 ? 1 : lastIdx + 1;
				// Rank the three other path actors (indices 1..4 excluding the current one) by
				// lineDistance from self to the line from actors[params[8]] to each candidate;
				// idx1 gets the largest, idx3 the smallest.
				int dist = lineDistance(self.posX, self.posY, actors[params[8]].posX, actors[params[8]].posY, actors[lastIdx].posX, actors[lastIdx].posY);
				if (dist > dist1) {
					idx3 = idx2;
					idx2 = idx1;
					dist2 = dist1;
					idx1 = lastIdx;
					dist1 = dist;
				} else if (dist > dist2) {
					idx3 = idx2;
					idx2 = lastIdx;
					dist2 = dist;
				} else {
					idx3 = lastIdx;
				}
			}
			// params[4] and params[5] are percent weights: e.g. params[4]=50, params[5]=30 picks
			// idx1 for rolls 0..49, idx2 for 50..79 and idx3 for 80..99.
			int roll = GameScreen.nextRandom() % 100;
			if (roll < params[4]) {
				params[9] = idx1;
			} else if (roll < params[4] + params[5]) {
				params[9] = idx2;
			} else {
				params[9] = idx3;
			}
			// The speed in params[3] is stored unsigned first and then negated when the target
			// lies left of the source, so the sign always follows the travel direction.
			params[3] = GameScreen.abs(params[3]);
			if (actors[params[9]].posX < actors[params[8]].posX) {
				params[3] = 0 - params[3];
			}
			int x1 = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame2, actors[params[9]].posX, actors[params[9]].posY, 0);
			int x2 = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame2, actors[params[9]].posX, actors[params[9]].posY, 1);
			int y = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame2, actors[params[9]].posX, actors[params[9]].posY, 2);
			actors[5].flush();
			// actors[5] is centred horizontally between the two frame x coordinates, e.g. 10 and
			// 30 give 20.
			actors[5].posX = x1 + x2 >> 1;
			actors[5].posY = y;
			actors[5].setState(2);
			actors[params[8]].setCell(actors[params[8]].baseAction + 1);
			actors[params[8]].setState(1);
		} else {
			// A vertical segment has no slope to interpolate on, so y advances by the unsigned
			// speed, signed toward the target.
			if (actors[params[8]].posX == actors[params[9]].posX) {
				startX = actors[0].posX;
				int m = GameScreen.abs(params[3]);
				if (actors[params[9]].posY < actors[params[8]].posY) {
					m = 0 - m;
				}
				startY = actors[0].posY + m;
			} else {
				startX = actors[0].posX + params[3];
				startY = interpolate(actors[params[8]].posX, actors[params[8]].posY, actors[params[9]].posX, actors[params[9]].posY, startX);
			}
			boolean atCeiling = false;
			// Each target index has its own arrival test on one axis, so arrival means reaching or
			// passing the target along its approach side.
			if (params[9] == 2) {
				atCeiling = startY <= actors[2].posY;
			} else if (params[9] == 3) {
				atCeiling = startX <= actors[3].posX;
			} else if (params[9] == 4) {
				atCeiling = startY >= actors[4].posY;
			} else {
				atCeiling = startX >= actors[1].posX;
			}
			if (atCeiling) {
				startX = actors[params[9]].posX;
				startY = actors[params[9]].posY;
				int targetDist = squaredDistance(actors[params[8]].posX, actors[params[8]].posY, actors[params[9]].posX, actors[params[9]].posY);
				int ownerDist = squaredDistance(actors[params[9]].posX, actors[params[9]].posY, self.posX, self.posY);
				// Switching source to the target needs self within 48 percent of the squared
				// source-target distance; as squared values, that is about 0.69 of the straight
				// distance.
				int threshold = 48 * targetDist / 100;
				if (ownerDist <= threshold) {
					params[8] = params[9];
				}
			}
			actors[0].setPosition(startX, startY);
			// On contact the stage is drawn from params[6]..params[7] and actors[0] snaps back
			// onto self.
			if ((collided = overlapsBox(self, actors[0])) != false) {
				Game.moveDir = Game.computeTimeBand(params[6], params[7]);
				self.setData(9, 1);
				actors[0].setPosition(self.posX, self.posY);
			}
		}
		actors[5].animate();
		if (roundOver || collided) {
			endTurn(self, true);
		}
	}

	private void paintFrame(Graphics g, Actor self, Actor[] actors, int pass) {
		boolean drawProjAfter = false;
		self.needsRedraw = true;
		if (pass == 1) {
			Game.drawTiles(g);
		}
		for (int i = 1; i < 5; i++) {
			if (needsRedraw || pass == 1 || Game.renderMode == 0) {
				actors[i].needsRedraw = true;
			}
			if (i < 4) {
				boolean collide = false;
				// Self is drawn before an actor it can pass that lies lower on screen, so the
				// lower sprite overlaps it; index 2 is excluded from this ordering.
				if (self.needsRedraw && pass != 1 && i != 2 && (collide = overlapsPath(self, actors[i])) && self.posY < actors[i].posY) {
					self.drawSprite(g);
					actors[i].needsRedraw = true;
				}
				actors[i].drawSprite(g);
			}
		}
		if (Game.renderMode == 0 || pass == 0 || pass == 1 && Game.moveDir == 0) {
			actors[0].needsRedraw = true;
		}
		if (self.posY + self.params[6] > actors[0].posY + actors[0].params[6] + (actors[0].params[8] >> 1)) {
			actors[0].drawSprite(g);
		}
		if (pass != 1) {
			self.drawSprite(g);
			// When self extends below actors[4], actors[4] is drawn after self with the clip set
			// to self's frame.
			if (frameCoord(self.sprite, self.action, self.frame2, self.posX, self.posY, 3) > frameCoord(actors[4].sprite, actors[4].action, actors[4].frame2, actors[4].posX, actors[4].posY, 2) && !actors[4].needsRedraw) {
				drawProjAfter = true;
				actors[4].needsRedraw = true;
			}
			if (needsRedraw && actors[5].active != 0 && Game.renderMode == 1) {
				actors[5].needsRedraw = true;
			}
			actors[5].drawSprite(g);
		}
		actors[0].drawSprite(g);
		if (drawProjAfter && pass != 2) {
			setClipForFrame(g, self.sprite, self.action, self.frame2, self.posX, self.posY);
		}
		actors[4].drawSprite(g);
	}

	private void initHoleRound(Actor self, Actor[] actors) {
		params[6] = params[4];
		params[7] = params[5];
		params[10] = 0;
		params[9] = -1;
		params[11] = -1;
		self.setData(9, 2);
		for (int i = 0; i <= 3; i++) {
			actors[4].writeCell(i, 0, 0);
		}
		int idx = GameScreen.nextRandom() % 4;
		actors[idx].setCell(actors[idx].baseAction + 5);
		actors[idx].setState(1);
		Game.setTileFrame(actors[6].params[1], 6);
		Game.setTimer(params[2], false);
	}

	private void updateTargets(Actor self, Actor[] actors) {
		boolean roundOver = false;
		roundOver = Game.isDeadlinePassed();
		boolean destroyed = false;
		int timer = Game.elapsedTime();
		int aliveCount = 0;
		for (int i = 0; i <= 3; i++) {
			int cellVal = actors[4].readCell(i, 0);
			if (cellVal != 0) {
				// A target expires once the elapsed timer reaches its stored duration; its slot
				// then holds the despawn animation length as a cooldown.
				if (timer - actors[4].readCell(i, 1) >= actors[4].readCell(i, 2)) {
					cellVal = 0;
					actors[4].writeCell(i, 0, cellVal);
					actors[4].writeCell(i, 2, totalLength(actors[i].sprite, actors[i].action) + 0);
					actors[i].setState(4);
				}
			}
			if (cellVal == 0) {
				aliveCount++;
			}
		}
		if (params[11] == -1) {
			int maxResources = params[4] + params[5];
			int availRes = params[6] + params[7];
			int timeLeft = params[2] - (params[0] + (totalLength(actors[0].sprite, 1) << 1));
			// Spawns only while fewer than params[3] targets are shown and remaining resources
			// exceed the share that time still allows, e.g. 10 total, half time left, spawn while
			// more than 5 remain.
			if (4 - aliveCount < params[3] && timer < timeLeft && availRes > (timeLeft - timer) * maxResources / timeLeft) {
				int startSlot = GameScreen.nextRandom() % 4;
				int scanIdx = startSlot;
				// Scans all four slots once from a random start, wrapping 3 to 0, and stops at the
				// first successful spawn.
				for (int j = 4; j > 0; j--) {
					if (actors[4].readCell(scanIdx, 0) == 0 && actors[4].readCell(scanIdx, 2) == 0) {
						// Chance rises with both remaining resources (up to 75) and elapsed time
						// (up to 25).
						int spawnChance = availRes * 75 / maxResources + timer * 25 / timeLeft;
						int spawnRoll = GameScreen.nextRandom() % 100;
						if (spawnRoll < spawnChance) {
							int goodPct = 0;
							if (params[4] > 0) {
								goodPct = params[6] * 100 / params[4];
							}
							int badPct = 0;
							if (params[5] > 0) {
								badPct = params[7] * 100 / params[5];
							}
							// The type whose remaining fraction is larger spawns, good winning
							// ties; nothing spawns once both are used up.
							int spawnType = goodPct >= badPct ? 1 : 2;
							if (goodPct > 0 || badPct > 0) {
								actors[4].writeCell(scanIdx, 0, spawnType);
								actors[scanIdx].setCell(actors[scanIdx].baseAction + spawnType);
								actors[scanIdx].setState(1);
								actors[4].writeCell(scanIdx, 1, timer);
								// Lifetime shrinks linearly from params[1] at the start to
								// params[0] at timeLeft.
								int duration = params[0] + (timeLeft - timer) * (params[1] - params[0]) / timeLeft;
								actors[4].writeCell(scanIdx, 2, duration);
								if (spawnType == 1) {
									params[6]--;
								} else {
									params[7]--;
								}
								break;
							}
						}
					}
					scanIdx = scanIdx >= 3 ? 0 : scanIdx + 1;
				}
			}
		}
		for (int i = 0; i <= 3; i++) {
			actors[i].animate();
			int ttype = actors[4].readCell(i, 0);
			int tdur = actors[4].readCell(i, 2);
			// The cooldown counts down one per frame only in empty slots, so a slot cannot respawn
			// straight after a target leaves.
			if (ttype == 0 && tdur > 0) {
				actors[4].writeCell(i, 2, tdur - 1);
			}
		}
		actors[5].animate();
		if (params[11] == -1) {
			if (self.params[9] == 2) {
				boolean moved = false;
				if ((GameScreen.keysPressed & 0x1000) != 0 || (GameScreen.keysPressed & 0x10) != 0) {
					params[9] = 3;
					moved = true;
				} else if ((GameScreen.keysPressed & 0x2000) != 0 || (GameScreen.keysPressed & 0x40) != 0) {
					params[9] = 1;
					moved = true;
				} else if ((GameScreen.keysPressed & 0x400) != 0 || (GameScreen.keysPressed & 4) != 0) {
					params[9] = 0;
					moved = true;
				} else if ((GameScreen.keysPressed & 0x800) != 0 || (GameScreen.keysPressed & 0x100) != 0) {
					params[9] = 2;
					moved = true;
				}
				if (moved) {
					// params[8] counts the remaining movement steps; 2 means two frames to reach
					// the chosen hole.
					params[8] = 2;
					self.setData(9, 1);
				}
			} else {
				int startX = self.posX;
				int startY = self.posY;
				self.animate();
				if (params[8] == 1) {
					Actor ref = null;
					if (params[9] < 0) {
						ref = self;
						startX = ref.homeX;
						startY = ref.homeY;
						self.setData(9, 2);
					} else {
						ref = actors[params[9]];
						startX = ref.posX;
						startY = ref.posY;
						int val = actors[4].readCell(params[9], 0);
						// Type 1 scores; type 2 or an empty hole ends the round through
						// params[11].
						if (val == 1) {
							params[10]++;
						} else if (val == 2) {
							params[11] = params[9];
						}
						if (val != 0) {
							actors[4].writeCell(params[9], 0, 0);
							actors[params[9]].setCell(actors[params[9]].baseAction + 3 + val - 1);
							actors[params[9]].setState(1);
							actors[4].writeCell(params[9], 2, totalLength(actors[params[9]].sprite, actors[params[9]].action) + 0);
						} else {
							actors[params[9]].setCell(10);
							actors[params[9]].setState(1);
							params[11] = params[9];
						}
						params[9] = -1;
						params[8] = 2;
					}
				} else {
					Actor ref = params[9] < 0 ? self : actors[params[9]];
					// Moves a 1/params[8] share of the remaining vertical distance each frame, so
					// the last step lands exactly.
					startY += (ref.homeY - self.posY) / params[8];
					if (ref.homeX != self.posX) {
						startX = solveInterpolation(self.posX, self.posY, ref.homeX, ref.homeY, startY);
					}
					params[8]--;
				}
				self.setPosition(startX, startY);
			}
		}
		int t = actors[5].baseAction + (params[10] >= 1 ? 1 : 2);
		if (t != actors[5].action) {
			actors[5].setCell(t);
			actors[5].setState(3);
		}
		if (params[11] != -1 && actors[params[11]].active == 0) {
			destroyed = true;
		}
		if (roundOver || destroyed) {
			// Score thresholds map hits to stage 1, 2 or 3, and zero hits show the failure cell.
			if (roundOver && params[11] == -1) {
				if (params[10] >= 1) {
					Game.moveDir = 1;
					if (params[10] >= 3) {
						Game.moveDir = 3;
					} else if (params[10] >= 2) {
						Game.moveDir = 2;
					}
					actors[5].setCell(actors[5].baseAction + 1);
					int idx = GameScreen.nextRandom() % 4;
					actors[idx].setCell(actors[idx].baseAction + 9);
					actors[idx].setState(1);
				} else {
					actors[5].setCell(actors[5].baseAction + 2);
				}
			}
			endTurn(self, true);
			if (Game.moveDir == 0 && actors[5].action != actors[5].baseAction + 2) {
				actors[5].setCell(actors[5].baseAction + 2);
				actors[5].setState(3);
			}
		}
	}

	private void paintAll(Graphics g, Actor self, Actor[] actors, int pass) {
		if (pass == 1) {
			Game.drawTiles(g);
		}
		for (int i = 0; i < actors.length; i++) {
			actors[i].needsRedraw = pass != 1;
			actors[i].drawSprite(g);
		}
		if (pass == 0) {
			if (needsRedraw) {
				self.needsRedraw = true;
			}
			self.drawSprite(g);
		}
	}

	private static void checkWin(Actor[] actors) {
		int defeated = 0;
		for (int i = 0; i <= 3; i++) {
			actors[i].animate();
			if (actors[i].active == 0) {
				defeated++;
			}
		}
		actors[5].animate();
		if (defeated == 4) {
			Game.transitionFlag = false;
		}
	}

	private void startPhase(Actor self, Actor[] actors) {
		int arcHeight = params[2];
		params[4] = params[3];
		params[5] = params[0];
		params[7] = 0;
		params[8] = 0;
		params[9] = actors[0].posX;
		actors[3].needsRedraw = false;
		actors[0].setState(3);
		actors[2].setState(3);
		actors[2].needsRedraw = false;
		int range = actors[0].posX - self.posX;
		int startX = self.posX + (range >> 1);
		actors[2].setPosition(startX, params[5]);
		params[6] = 0 - arcHeight;
		actors[1].posX = actors[2].posX;
		actors[1].needsRedraw = false;
		Game.setTileFrame(actors[4].params[1], 4);
		int totalTime = 0;
		for (int i = 0; i < params[3]; i++) {
			// Estimated duration sums two crossings per round, each step being one unit slower as
			// the divisor grows.
			totalTime += ((actors[0].posX - self.posX) / arcHeight) << 1;
			arcHeight++;
		}
		Game.setTimer(totalTime, true);
	}

	private void advance(Actor self, Actor[] actors) {
		boolean hitTile = false;
		boolean hitRecoil = false;
		boolean blocked = false;
		// A negative params[6] on the first round starts with a fixed -6 step; positive steps use
		// 25 on the last round and 20 otherwise.
		int incX = params[6] < 0 && params[4] == params[3] ? -6 : params[6];
		if (params[6] > 0) {
			incX = params[4] <= 1 ? 25 : 20;
		}
		self.animate();
		if (self.active == 0 && self.action == self.baseAction + 3) {
			self.setCell(self.baseAction);
			self.setState(3);
		}
		actors[2].animate();
		if (actors[2].active == 0) {
			if (actors[2].action == actors[2].baseAction + 1) {
				actors[2].setCell(actors[2].baseAction + 2);
			}
			if (actors[2].action == actors[2].baseAction + 3) {
				actors[2].setCell(actors[2].baseAction + 0);
			}
			actors[2].setState(3);
		}
		actors[3].animate();
		int nx = actors[2].posX + incX;
		int ny = 0;
		if (incX < 0) {
			int arcH = params[9] - self.posX;
			int dy = self.posY - arcValue(arcH, self.posY - params[5], nx - self.posX);
			ny = dy;
		} else {
			ny = interpolate(actors[2].posX, actors[2].posY, actors[0].posX, params[10], nx);
		}
		actors[2].setPosition(nx, ny);
		if (params[4] > 0) {
			if (incX > 0) {
				if (nx >= actors[0].posX) {
					hitTile = true;
					actors[2].setPosition(actors[0].posX, actors[2].posY);
					params[4]--;
					if (params[4] == 0) {
						actors[0].setCell(actors[0].baseAction + 1);
						actors[0].setState(1);
						hitTile = false;
					} else {
						actors[0].animate();
						self.setData(9, 0);
						params[5] += params[1] / params[3];
						if (params[5] >= actors[2].posY) {
							// When the new height is at or above the projectile, the turn point
							// lies as far past the target as self stands before it.
							params[9] = (actors[0].posX << 1) - self.posX;
						} else {
							int offsetX = actors[0].posX - self.posX;
							int offsetY = self.posY - actors[2].posY;
							int rangeY = self.posY - params[5];
							params[9] = actors[0].posX + offsetY * offsetX / (rangeY << 1);
						}
						actors[2].setCell(actors[2].baseAction + 3);
						actors[2].setState(1);
						actors[3].setPosition(actors[2].posX, actors[2].posY);
						actors[3].setState(2);
					}
					// track is a third of the reach height; distLeft is clamped below 3*track so
					// pct stays under 100.
					int track = (self.posY - (self.posY + self.params[6] - actors[2].params[8] - actors[2].params[6])) / 3;
					int distLeft = actors[0].posY <= actors[2].posY ? 1 : actors[0].posY - actors[2].posY;
					if (distLeft >= track * 3) {
						distLeft = track * 3 - 1;
					}
					int pct = distLeft * 100 / (track * 3);
					// Both first tests use 75, so the +2 branch is never reached: under 75 adds 3,
					// otherwise 1.
					if (pct < 75) {
						params[8] += 3;
					} else if (pct < 75) {
						params[8] += 2;
					} else {
						params[8]++;
					}
				}
			} else {
				if (GameScreen.keysPressed != 0) {
					if (self.params[9] == 0) {
						if (params[4] == 1) {
							self.setCell(self.baseAction + 3 + 1);
						} else {
							self.setCell(self.baseAction + 3);
						}
						self.setState(1);
						self.setData(9, 2);
						params[7] = 3;
					}
				}
				if (params[7] > 0) {
					hitRecoil = overlapsBox(self, actors[2]);
					params[7]--;
				}
				// Reaching self's x without a hit ends the turn; a hit inside the 3-frame window
				// reverses the projectile.
				blocked = nx <= self.posX;
				if (blocked && !hitRecoil) {
					endTurn(self, true);
				} else if (hitRecoil) {
					params[7] = 0;
					params[6]--;
					params[10] = self.posY - actors[2].posY <= 0 ? actors[0].posY : actors[0].posY + (actors[2].posY - self.posY);
					actors[2].setCell(actors[2].baseAction + 1);
					actors[2].setState(1);
				}
				if (blocked) {
					actors[2].setPosition(self.posX, self.posY);
				}
			}
		} else {
			actors[0].animate();
			// The projectile must pass 240 pixels beyond its frame origin before the stage is
			// scored.
			int boundary = actors[2].posX - frameCoord(actors[2].sprite, actors[2].action, actors[2].frame2, actors[2].posX, actors[2].posY, 0) + 240;
			if (nx > boundary) {
				// The stage is the average score per round.
				int nextStage = params[8] / params[3];
				Game.moveDir = nextStage;
				self.setData(9, 1);
				endTurn(self, true);
			}
		}
		actors[1].flush();
		actors[1].posX = actors[2].posX;
		// Any bounce reverses the horizontal step for the next frame.
		if (hitTile || hitRecoil) {
			params[6] *= -1;
		}
	}

    private void drawScene(Graphics g, Actor actor, Actor[] actors, int pass) {
        if (pass == 1) {
            Game.drawTiles(g);
        } else {
            actor.needsRedraw = true;
            actor.drawSprite(g);
        }

        // Pass 2 always forces a redraw of actors[1] and actors[2], except in phases 0 and 4.
        if ((needsRedraw && pass != 1 || pass == 2) && Game.state != 4 && Game.state != 0) {
            actors[2].needsRedraw = true;
            actors[1].needsRedraw = true;
        }

        if (pass != 2 || Game.moveDir != 0) {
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

        if (pass != 1 || Game.moveDir == 0) {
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
        boolean first = Game.isDeadlinePassed();
        actor.flush();

        if ((GameScreen.keysHeld & 4096) != 0 || (GameScreen.keysHeld & 16) != 0) {
            actor.posX -= 8;
        } else if ((GameScreen.keysHeld & 8192) != 0 || (GameScreen.keysHeld & 64) != 0) {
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
            int delay = actors[2].readCell(i, 2);
            int arcStart = actors[2].readCell(i, 3);
            int arcSpan = actors[2].readCell(i, 4) - arcStart;
            int arcHeight = actors[2].readCell(i, 5);
            int value = actors[2].readCell(i, 0);

            int newY, newX;
            if (delay > 0) {
                value = arcValue(arcSpan, arcHeight, actors[i].posX - arcStart + value);
                value = actor.posY + actor.params[6] - value;
                // While delay is above 0, the actor eases toward the arc height by
                // 1/(delay + 1) of the gap and keeps its x. The divisor is at least 2, so it never
                // jumps the whole gap in one tick.
                newY = actors[i].posY + (value - actors[i].posY) / (delay + 1);
                newX = actors[i].posX;
                actors[2].writeCell(i, 2, delay - 1);
            } else {
                newX = actors[i].posX + actors[2].readCell(i, 0);
                newY = actor.posY + actor.params[6] - arcValue(arcSpan, arcHeight, newX - arcStart);
                // Once the delay counter reaches 0 the actor takes its horizontal step and the
                // delay is reloaded from cell 1.
                actors[2].writeCell(i, 2, actors[2].readCell(i, 1));
            }

            // An actor already below its halfway line can land only by going past actor.posY. An
            // actor above the line is clamped to it, so it cannot drop through in one step.
            if (actors[i].posY >= actor.posY + actor.params[6] - (actors[i].params[8] >> 1)) {
                if (newY > actor.posY) {
                    newY = actor.posY;
                    landed = 1;
                }
            } else if (newY > actor.posY + actor.params[6] - (actors[i].params[8] >> 1)) {
                newY = actor.posY + actor.params[6] - (actors[i].params[8] >> 1);
            }

            actors[i].setPosition(newX, newY);

            // lost stays set once any chained actor has left the screen during this pass.
            lost = lost == 0 && actors[i].isOnScreen() ? 0 : 1;
        }

        for (int i = 0; i < params[0]; i++) {
            int hitLatch = actors[2].readCell(i, 6);

            boolean flag = false;
            if (hitLatch != 1 && actors[i].posY + actors[i].params[6] < actor.posY + actor.params[6]) {
                flag = overlapsBox(actor, actors[i]);
            }

            if (flag) {
                int offset = GameScreen.abs(actors[i].posX - actor.posX);
                // band is half the first actor's width plus the hit actor's width, divided by 3.
                // Example: widths 60 and 30 give (30 + 30) / 3 = 20.
                int band = ((actor.params[7] >> 1) + actors[i].params[7]) / 3;

                // Each hit adds 3 minus the horizontal offset over band, so a dead-centre hit scores
                // 3 and the score drops as the offset grows; it can go negative once offset is three
                // or more times band.
                params[3] += 3 - offset / band;

                params[4]++;
                int halfWidths = actor.params[7] + actors[i].params[7] >> 1;
                // Wider hits give a longer arc and a lower peak. Example: with halfWidths = 45, a centred
                // hit (offset = 0) gives span 25 and height 120, while offset = 45 gives span 110 and
                // height 38.
                int span = 25 + (offset * 85) / halfWidths;
                int height = 120 - (offset * 82) / halfWidths;

                // A hit left of centre sends the actor leftward: the arc runs from posX - span to
                // posX, and span is negated so the step moves left.
                if (actors[i].posX - actor.posX < 0) {
                    actors[2].writeCell(i, 3, actors[i].posX - span);
                    actors[2].writeCell(i, 4, actors[i].posX);
                    span = 0 - span;
                } else {
                    actors[2].writeCell(i, 3, actors[i].posX);
                    actors[2].writeCell(i, 4, actors[i].posX + span);
                }

                actors[2].writeCell(i, 5, height);

                // Spreads the arc over steps scaled by params[1] against a base of 110. When the
                // step rounds to zero it moves one pixel every ticksPerStep ticks instead; (110 / params[1])
                // / span divides by zero if params[1] exceeds 110.
                int step = (params[1] * span) / 110;
                int ticksPerStep = 1;
                if (step == 0) {
                    step = span > 0 ? 1 : -1;
                    ticksPerStep = GameScreen.abs((110 / params[1]) / span);
                } else {
                    // Nudges a non-zero step one pixel further in its own direction, so it is
                    // never smaller than one pixel.
                    step += span > 0 ? 1 : -1;
                }

                actors[2].writeCell(i, 0, step);
                actors[2].writeCell(i, 1, ticksPerStep - 1);
                actors[2].writeCell(i, 2, ticksPerStep - 1);
                // Cell 6 set to 1 blocks a repeat hit on the next tick; the else branch clears it
                // once the actors no longer collide.
                actors[2].writeCell(i, 6, 1);

                actor.setCell(actor.baseAction + 3);
                actor.setState(1);

                Game.bonusGain();
            } else if (hitLatch == 1) {
                actors[2].writeCell(i, 6, 0);
            }
        }

        if (landed != 0 || lost != 0 || first) {
            if (first) {
                // Game.moveDir is the integer average of params[3] over params[4], the collision
                // count; with no collision yet the round is lost.
                Game.moveDir = params[4] == 0 ? 0 : params[3] / params[4];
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
            int delay = actors[2].readCell(i, 2);
            int arcStart = actors[2].readCell(i, 3);
            int arcSpan = actors[2].readCell(i, 4) - arcStart;
            int arcHeight = actors[2].readCell(i, 5);
            int value = actors[2].readCell(i, 0);

            int newY, newX;
            if (delay > 0) {
                value = arcValue(arcSpan, arcHeight, actors[i].posX - arcStart + value);
                value = actor.posY + actor.params[6] - value;
                newY = actors[i].posY + (value - actors[i].posY) / (delay + 1);
                newX = actors[i].posX;
                actors[2].writeCell(i, 2, delay - 1);
            } else {
                newX = actors[i].posX + actors[2].readCell(i, 0);
                newY = actor.posY + actor.params[6] - arcValue(arcSpan, arcHeight, newX - arcStart);
                actors[2].writeCell(i, 2, actors[2].readCell(i, 1));
            }

            actors[i].setPosition(newX, newY);
        }
    }

    private void drawChain(Graphics g, Actor actor, Actor[] actors, int pass) {
        if (pass == 1) {
            Game.drawTiles(g);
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
            // step becomes 0 and the step falls back to 1 pixel every 110 / span ticks. If params[1]
            // is 0, span is 0 and 110 / span divides by zero.
            int span = params[1] * (actors[2].readCell(i, 4) - actors[2].readCell(i, 3));
            int step = span / 110;
            int ticksPerStep = 1;
            if (step == 0) {
                step = 1;
                ticksPerStep = 110 / span;
            }

            actors[2].writeCell(i, 0, step);
            actors[2].writeCell(i, 1, ticksPerStep - 1);
            actors[2].writeCell(i, 2, ticksPerStep - 1);
        }

        params[3] = 0;
        params[4] = 0;

        actor.setState(3);
        Game.setTileFrame(actors[3].params[1], 3);
        Game.setTimer(params[2], false);
    }

    private void arrangeHead(Actor actor, Actor[] actors) {
        if (GameScreen.screenState == 12) {
            // params[0] >> 1 must be non-zero or the modulo throws. The result lies in [posX +
            // params[0]/4, posX + 3*params[0]/4).
            params[15] = posX + (params[0] >> 2) + GameScreen.nextRandom() % (params[0] >> 1);
        }

        // The playfield of width params[0] is centred in the 240-pixel screen. Example: params[0]
        // = 160 gives a 40-pixel margin on each side.
        int margin = (240 - params[0]) >> 1;
        if (actors[0].posX < margin || actors[0].posX > 240 - margin) {
            actors[0].posX = posX + (params[0] >> 2) + GameScreen.nextRandom() % (params[0] >> 1);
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
        int headX = actor.posX;

        boolean timeUp = Game.isDeadlinePassed();
        actor.flush();

        actor.animate();
        actors[0].animate();
        actors[1].animate();

        if (actor.action == actor.baseAction + 5 && actor.active == 0) {
            actor.setCell(actor.baseAction + 0);
            actor.setState(3);
        }

        if (params[14] == 0 || actor.posY != actors[1].posY) {
            if ((GameScreen.keysHeld & 4096) != 0 || (GameScreen.keysHeld & 16) != 0) {
                if (actor.action != actor.baseAction + 3 && actor.action != actor.baseAction + 5) {
                    actor.setCell(actor.baseAction + 3);
                    actor.setState(3);
                }

                actor.flush();

                headX -= 9;

                if (params[9] >= 0) {
                    params[9] = 0;
                    actors[2].setData(9, 1);
                    actors[2].setCell(actors[2].baseAction + 1);
                    actors[2].setState(1);
                }
            } else if ((GameScreen.keysHeld & 8192) != 0 || (GameScreen.keysHeld & 64) != 0) {
                if (actor.action != actor.baseAction + 4 && actor.action != actor.baseAction + 5) {
                    actor.setCell(actor.baseAction + 4);
                    actor.setState(3);
                }

                actor.flush();

                headX += 9;

                if (params[9] <= 0) {
                    params[9] = 0;
                    actors[2].setData(9, 1);
                    actors[2].setCell(actors[2].baseAction + 0);
                    actors[2].setState(1);
                }
            }
        }

        // Keep the head inside the 240-pixel-wide screen.
        int minEdge = frameCoord(actor.sprite, actor.baseAction, 0, headX, actor.posY, 0);
        int maxEdge = frameCoord(actor.sprite, actor.baseAction, 0, headX, actor.posY, 1);
        if (maxEdge > 240) {
            // Shifts by how far the frame's right edge overhangs the screen, so the frame ends
            // exactly at 240. The left case shifts by the left overhang.
            headX = 240 - (maxEdge - headX);
        } else if (minEdge < 0) {
            headX = 0 + (headX - minEdge);
        }

        if (headX > actor.posX || headX < actor.posX) {
            // params[9] counts ticks of travel in one direction and is capped at maxRun.
            // actors[2] advances a frame only when the run progress (run + 1)/maxRun of its
            // sequence length passes its current frame.
            int maxRun = (posX + params[0]) / 17;

            int run = GameScreen.abs(params[9]);
            if (run < maxRun) {
                if (headX > actor.posX) {
                    params[9] += 1;
                } else {
                    params[9] -= 1;
                }

                int runFrame = ((run + 1) * actors[2].sprite.getFrameCount(actors[2].action)) / maxRun;
                if (runFrame > actors[2].frame2) {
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

        actor.posX = headX;

        if (headX != actors[2].posX) {
            actors[2].flush();
            actors[2].posX = headX;
        }

        if (actors[0].action == actors[0].baseAction + 4 && actors[0].active == 0) {
            actors[0].setCell(actors[0].baseAction + 0);
            actors[0].setState(3);
        }

        int lineStartY = actors[0].posY;
        int lineEndY = actor.posY;
        int opponentLead = 0;

        if (params[10] < 0) {
            if (params[7] >= 0 && params[14] == 0) {
                actors[0].flush();

                // Ticks until actors[1] reaches actors[0] at vertical speed params[3], compared
                // with the ticks needed to walk to the target at params[4] pixels per tick. Both
                // divide by zero if params[3] or params[4] is 0.
                int ticksToReach = (actors[1].posY - actors[0].posY) / params[3];

                int walkTicks = GameScreen.abs(actors[0].posX - params[12]) / params[4];
                int targetX = actors[0].posX;

                if (ticksToReach <= params[8]) {
                    if (ticksToReach <= walkTicks) {
                        targetX = params[12];
                    } else {
                        targetX = params[7];
                    }

                    int minX = posX - actors[0].params[5];
                    int maxX = posX + params[0] - (actors[0].params[7] + actors[0].params[5]);

                    if (targetX < minX) {
                        targetX = minX;
                    } else if (targetX > maxX) {
                        targetX = maxX;
                    }
                }

                if (targetX > actors[0].posX) {
                    // Snaps to the target only if it was already within one step before moving
                    // and still is after. This avoids oscillating around targetX when params[4]
                    // does not divide the distance.
                    boolean near = GameScreen.abs(actors[0].posX - targetX) < params[4];
                    actors[0].posX += params[4];
                    if (near && GameScreen.abs(actors[0].posX - targetX) < params[4]) {
                        actors[0].posX = targetX;
                    }

                    opponentLead = params[6];

                    if (actors[0].action == actors[0].baseAction + 0) {
                        actors[0].setCell(actors[0].baseAction + 3);
                        actors[0].setState(3);
                    }
                } else if (targetX < actors[0].posX) {
                    boolean near = GameScreen.abs(actors[0].posX - targetX) < params[4];
                    actors[0].posX -= params[4];
                    if (near && GameScreen.abs(actors[0].posX - targetX) < params[4]) {
                        actors[0].posX = targetX;
                    }

                    opponentLead = 0 - params[6];

                    if (actors[0].action == actors[0].baseAction + 0) {
                        actors[0].setCell(actors[0].baseAction + 3);
                        actors[0].setState(3);
                    }
                }
            }

            lineStartY = actor.posY;
            lineEndY = actors[0].posY;
        } else if (params[14] > 0 && actors[1].posY == actor.posY) {
            boolean near = GameScreen.abs(actors[0].posX - actor.posX) < params[4];
            if (!near) {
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

        // The x of actors[1] is interpolated along the line from (params[11], lineStartY) to
        // (params[12], lineEndY) at the new y. This is why the endpoints are swapped while it
        // travels upward (params[10] < 0).
        int nextX = solveInterpolation(params[11], lineStartY, params[12], lineEndY, nextY);

        actors[1].flush();
        actors[1].setPosition(nextX, nextY);

        // params[13] is a 10-tick grace period after a press. The reset fires only once that has
        // run out and actors[1] is off screen. params[14] set to 1 re-serves from actors[0]; any
        // other value serves from actor and clears the target by setting params[7] = -1.
        if (params[14] > 0 && !actors[1].isOnScreen() && params[13] == 0) {
            actor.posX = 120;
            actors[0].posX = 120;

            if (params[14] == 1) {
                Game.bonusGain();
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
            minEdge = frameCoord(actors[1].sprite, actors[1].action, actors[1].frame2, actors[1].posX, actors[1].posY, 2);
            maxEdge = frameCoord(actors[1].sprite, actors[1].action, actors[1].frame2, actors[1].posX, actors[1].posY, 3);

            int outside = actors[1].posX < posX || actors[1].posX > posX + params[0] ? 1 : 0;

            // A direction check uses outside only when moving away from that edge, so an object
            // moving back toward the field is not judged out.
            if (minEdge > posY && (params[10] <= 0 || outside == 0)) {
                if (maxEdge < posY + params[1] && (params[10] >= 0 || outside == 0)) {
                    if (params[14] == 0) {
                        boolean headHit = overlapsBox(actor, actors[1]);
                        boolean opponentHit = overlapsBox(actors[0], actors[1]);

                        if (params[10] >= 0 && headHit) {
                            // A hit by actor reverses actors[1] upward. The target x leads actor
                            // by 8 pixels for each tick of run, params[9]. params[7] = -1 forces a
                            // new prediction below.
                            params[10] = 0 - params[3];
                            params[11] = actors[1].posX;
                            params[12] = actor.posX + params[9] * 8;
                            params[7] = -1;
                            actor.setCell(actor.baseAction + 5);
                            actor.setState(1);
                        } else if (params[10] <= 0 && opponentHit) {
                            params[10] = params[3];
                            params[11] = actors[1].posX;
                            params[12] = actors[0].posX + opponentLead * 8;
                            actors[0].setCell(actors[0].baseAction + 4);
                            actors[0].setState(1);
                        }
                    }
                } else if (Game.isMoveMode()) {
                    params[14] = 2;
                    params[13] = 10;
                } else {
                    if (maxEdge >= posY + params[1]) {
                        // Pulls actors[1] back so its frame's bottom edge sits exactly on the
                        // playfield's lower bound.
                        actors[1].posY = posY + params[1] - (maxEdge - actors[1].posY);
                    }

                    actors[0].setCell(actors[0].baseAction + 1);
                    actors[0].setState(3);

                    endTurn(actor, true);
                }
            } else if (Game.isMoveMode()) {
                params[14] = 1;
                params[13] = 10;
            } else {
                Game.moveDir = outside != 0 ? 2 : 3;
                actor.setData(9, 1);

                if (minEdge <= posY) {
                    actors[1].posY = posY + (actors[1].posY - minEdge);
                }

                actors[0].setCell(actors[0].baseAction + 2);
                actors[0].setState(3);

                endTurn(actor, true);
            }

            if (params[7] < 0) {
                // Percentage of the field height that actors[1] has climbed from the bottom. The
                // landing prediction is computed once this passes params[5], and not again until
                // params[7] is reset to -1.
                int climbPercent = ((posY + params[1]) - actors[1].posY) * 100 / params[1];
                if (climbPercent >= params[5]) {
                    int ticksToReach = (actors[1].posY - actors[0].posY) / params[3];

                    int walkTicks = GameScreen.abs(actors[0].posX - params[12]) / params[4];

                    if (ticksToReach < walkTicks) {
                        params[7] = params[12];
                        params[8] = ticksToReach;
                        params[6] = ticksToReach;
                    } else {
                        int stepsToEdge = (posX + params[0] - params[12]) / params[4];

                        int leftSteps = ticksToReach - walkTicks <= stepsToEdge ? ticksToReach - walkTicks : stepsToEdge;
                        // leftX and landingX start as the reachable landing x to the left and
                        // right of params[12], kept 15 pixels inside the field. landingX ends as
                        // the candidate farther from actor, so the prediction favours that side.
                        int leftX = (params[12] - leftSteps * 8 >= posX + 15 ? params[12] - leftSteps * 8 : posX + 15);

                        stepsToEdge = (params[12] - posX) / params[4];

                        int steps = ticksToReach - walkTicks <= stepsToEdge ? ticksToReach - walkTicks : stepsToEdge;
                        int landingX = (params[12] + steps * 8 <= posX + params[0] - 15 ? params[12] + steps * 8 : posX + params[0] - 15);

                        if (GameScreen.abs(actor.posX - leftX) >= GameScreen.abs(actor.posX - landingX)) {
                            steps = leftSteps;
                            landingX = leftX;
                        }

                        int shift = (params[12] - landingX) / 8;
                        if (GameScreen.abs(shift) > steps) {
                            shift = shift < 0 ? 0 - steps : steps;
                        }

                        params[7] = params[12] + shift * params[4];
                        // params[8] is the predicted tick budget: walk ticks to the target plus
                        // the offset steps plus one. The chase code above compares against it.
                        params[8] = GameScreen.abs(params[7] - actors[0].posX) / params[4] + GameScreen.abs(shift) + 1;
                        params[6] = GameScreen.abs(shift);
                    }
                }
            }
        }

        // If the trigger fires with no press pending, the turn ends with result 1. With a press
        // pending, actors[0] plays cell +1 or +2 depending on whether a result is already set.
        if (timeUp) {
            if (!Game.isMoveMode()) {
                Game.moveDir = 1;
                actor.setData(9, 1);
            }

            endTurn(actor, true);

            if (Game.isMoveMode()) {
                if (Game.moveDir == 0) {
                    actors[0].setCell(actors[0].baseAction + 1);
                } else {
                    actors[0].setCell(actors[0].baseAction + 2);
                }

                actors[0].setState(3);
            }
        }
    }

	public int timer;

	/** Draws the other actors, with actors 0 and 1 ordered by height, then the player. */
	private void drawGroup(Graphics g, Actor player, Actor[] allActors, int pass) {
		if (pass != 1) {
			for (int i = 0; i < allActors.length; i++) {
				// The flag read here is this actor's own needsRedraw, not the looped actor's. It
				// forces a full redraw of the group, as does redrawMode 0.
				if (needsRedraw || Game.renderMode == 0)
					allActors[i].needsRedraw = true;
			}
			
			// Actor 1 is drawn before actor 0 only when it is higher on screen, so the lower actor
			// overlaps it. It is then drawn again after actor 0, so in that case it is drawn
			// twice.
			if (allActors[1].posY < allActors[0].posY)
				allActors[1].drawSprite(g);
			allActors[0].drawSprite(g);
			allActors[1].drawSprite(g);
			
			if (allActors[2].params[9] == 1)
				allActors[2].drawSprite(g);
			
			player.needsRedraw = true;
			player.drawSprite(g);
		}
	}

	/** Moves actor 1 vertically and places it on the line between actor 0 and the player. */
	private void updateFollower(Actor player, Actor[] allActors) {
		int fromY = allActors[0].posY;
		int toY = player.posY;
		// A negative step reverses the segment ends so that solveInterpolation still runs from the
		// start height toward the end height.
		if (params[10] < 0) {
			fromY = player.posY;
			toY = allActors[0].posY;
		}
		
		int y = allActors[1].posY + params[10];
		// This maps the new y onto the line from (p[11], fromY) to (p[12], toY) to get x.
		int x = solveInterpolation(params[11], fromY, params[12], toY, y);
		allActors[1].flush();
		allActors[1].setPosition(x, y);
		
		allActors[0].animate();
		allActors[1].animate();
	}

	/** Prepares the tapping phase that moves actor 0 toward actor 2. */
	private void setupScroll(Actor player, Actor[] allActors) {
		Game.setTimer(params[0], false);
		params[4] = 0;
		
		allActors[0].setCell(baseAction + Game.stepCount);
		allActors[0].setState(3);
		player.setState(3);
		
		GameScreen.enableKeyLog();
		Game.setTileFrame(allActors[3].params[1], 3);
	}

	/** Moves actor 0 toward actor 2 for each queued key press; ends the turn when done or when time is up. */
	private void scrollDungeon(Actor player, Actor[] actors) {
		actors[0].animate();
		player.animate();

		int presses = 0;
		
		// count queued presses of the two action keys
		int len = GameScreen.getQueueSize();
		for (int i = 0; i < len; i++) {
			int key = GameScreen.getQueuedKey(i);
			if (key == 16384 || key == 32)
				++presses;
		}
		
		GameScreen.clearKeyQueue();
		
		// each press covers an equal share of the remaining distance
		if (presses > 0 && !Game.isDeadlinePassed()) {
			// Each press covers an equal share of the distance that is left. With a 200 px gap,
			// p[1]=10 and p[4]=6, one press moves 200/4=50 px. p[4] must stay below p[1] or the
			// divisor is zero. Integer division drops the remainder, so the snap below closes any
			// gap that is left.
			int delta = (actors[0].posY - actors[2].posY) / (params[1] - params[4]) * presses;
			actors[0].flush();
			actors[0].posY -= delta;
			params[4] += presses;
		}
		
		// p[4] can pass p[1] when several presses come in one frame. The test is >= so an
		// overshoot still ends the phase.
		boolean done = (params[4] >= params[1]);
		if (done) {
			// This snap hides the rounding loss of the per-press steps.
			actors[0].posY = actors[2].posY;
			Game.moveDir = Game.computeTimeBand(params[2], params[3]);
			
			player.setData(9, 1);
			player.flush();
		}
		
		if (Game.isDeadlinePassed() || done) {
			if (Game.isDeadlinePassed()) {
				// A result already rolled means the target was reached before time ran out, so the
				// fall-back animation is skipped.
				if (Game.moveDir != 0)
					return;
				
				if (player.action != player.baseAction + 3 + 0) {
					player.setCell(player.baseAction + 3 + 0);
					player.setState(3);
				}
				
				// let actor 0 fall back down before the turn ends
				if (actors[0].posY < 320) {
					actors[0].posY += 40;
					return;
				}
				actors[0].flush();
				actors[0].posY = 320;
			}
			
			endTurn(player, true);
		}
	}

	/** Draws the player (or the overlay in pass 1) and actor 0. */
	private static void drawStage(Graphics g, Actor player, Actor[] allActors, int pass) {
		if (pass == 1)
			Game.drawTiles(g);
		else {
			player.needsRedraw = true;
			player.drawSprite(g);
		}
		
		if (pass == 0 || (pass == 2 && Game.moveDir == 0)) {
			allActors[0].needsRedraw = true;
			allActors[0].drawSprite(g);
		}
	}

	/** Puts the actor back into its idle animation and clears the meter. */
	private void resetActor(Actor player) {
		player.setCell(player.baseAction + 0);
		player.setState(3);
		
		params[5] = 0;
		params[6] = 0;
		
		Game.setTimer(params[0], false);
		
		if (params[2] == 0)
			GameScreen.enableKeyLog();
	}

	/** Fills the meter (p[6]) from queued presses or alternating key holds; ends the turn when full or when time is up. */
	private void updateAnimation(Actor player, Actor[] allActors) {
		int presses = 0;
		
		// The switch to the active animation runs once. Stale key presses are dropped at that
		// moment so earlier input does not count.
		if (player.action != player.baseAction + 3 + 0) {
			player.setCell(player.baseAction + 3 + 0);
			player.setState(3);
			
			if (params[2] == 0)
				GameScreen.clearKeyQueue();
		}
		
		if (params[2] == 0) {
			int len = GameScreen.getQueueSize();
			
			// count queued presses of the two action keys
			for (int i = 0; i < len; i++) {
				int key = GameScreen.getQueuedKey(i);
				
				if (key == 16384 || key == 32)
					++presses;
			}
			
			GameScreen.clearKeyQueue();
		} else {
			// the two key groups have to be held in turn
			if (params[5] == 0) {
				if (((GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0) &&
					((GameScreen.keysHeld & 0x2000) == 0 && (GameScreen.keysHeld & 0x40) == 0)
				) {
					presses += 1;
					params[5] = 1;
				}
			} else {
				if (((GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0) &&
					((GameScreen.keysHeld & 0x1000) == 0 && (GameScreen.keysHeld & 0x10) == 0)
				) {
					presses += 1;
					params[5] = 0;
				}
			}
		}
		
		if (presses > 0) {
			player.animate();
			
			params[6] += presses;
			// The meter is clamped so drawWipe never reveals more than the full height.
			if (params[6] > params[1])
				params[6] = params[1];
		}
		
		boolean done = false;
		if (params[6] >= params[1]) {
			Game.moveDir = Game.computeTimeBand(params[3], params[4]);
			done = true;
			
			player.setData(9, 1);
			
			allActors[1].setCell(allActors[1].baseAction + 2);
			allActors[1].setState(3);
		} else if (Game.isDeadlinePassed()) {
			done = true;
			
			allActors[1].setCell(allActors[1].baseAction + 3);
			allActors[1].setState(3);
		}
		
		if (done) {
			if (params[2] == 0)
				GameScreen.disableKeyLog();
			
			endTurn(player, true);
		}
	}

	/** Draws the player and actor 1, then reveals actor 0 in proportion to the meter. */
	private void drawWipe(Graphics g, Actor player, Actor[] allActors, int pass) {
		if (pass != 1) {
			player.needsRedraw = true;
			player.drawSprite(g);
			
			allActors[1].needsRedraw = true;
			allActors[1].drawSprite(g);
		}
		
		if (pass == 0) {
			Actor t = allActors[0];
			
			g.setColor(0xffffff);
			g.fillRect(t.posX + t.params[5], t.posY + t.params[6], t.params[7], t.params[8]);
			
			// clip away the part that the meter has not filled yet
			int extent = t.params[8] * (params[1] - params[6]) / params[1];
			g.setClip(t.posX + t.params[5], t.posY + extent, t.params[7], t.params[8] - extent);
			
			t.needsRedraw = true;
			t.drawSprite(g);
			
			// The clip is reset to the full 240x320 screen so later drawing is not cut.
			g.setClip(0, 0, 240, 320);
		}
	}

	/** Sets up the arc of actor 1 that starts at the player. */
	private void setupLayout(Actor player, Actor[] allActors) {
		allActors[1].posX = 120;
		
		// arc: left x, base y, width, height
		params[5] = 60;
		params[6] = player.posY + player.params[6];
		params[7] = 120;
		params[8] = params[6] - allActors[1].posY;
		
		params[9] = allActors[1].posY;
		
		// direction of flight
		params[10] = 1;
		
		params[11] = 5;
		params[12] = 5;
		
		params[13] = 0;
		
		// The player's hit box is centred on its x.
		player.params[5] = 0 - (player.params[7] >> 1);
		player.params[9] = 2;
		
		allActors[0].setState(3);
		allActors[1].setState(3);
		player.setState(3);
		
		Game.setTileFrame(allActors[2].params[1], 2);
		Game.setTimer(params[0], false);
	}

	/** Moves the player and actor 0, flies actor 1 along its arc and handles hits and landings. */
	private void updateLayout(Actor player, Actor[] allActors) {
		boolean done = Game.isDeadlinePassed();
		
		int posX = player.posX;
		int action = player.action;
		
		if ((GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0) {
			player.flush();
			posX -= 5;
			
			params[11] = 0;
			
			params[12]++;
			// p[12] counts the frames since the last left input. The swing animation is only
			// chosen within 5 frames of it; after that the walk is shown.
			if (params[12] < 5 && player.action != player.baseAction + 3 + 2)
				action = player.baseAction + 3 + 2;
			else if (player.action != player.baseAction + 3 + 2 || player.isAtLastFrame())
				action = player.baseAction + 3 + 0;
		} else if ((GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0) {
			player.flush();
			posX += 5;
			
			if (player.action != player.baseAction + 3 + 2 || player.isAtLastFrame())
				action = player.baseAction + 3 + 1;
			
			params[11]++;
			params[12] = 0;
		} else {
			// A swing that is running is never cut short. Its action changes only at the last
			// frame.
			if (player.action != player.baseAction + 3 + 2 || player.isAtLastFrame())
				action = player.baseAction;
			
			params[11]++;
			params[12]++;
		}
		
		boolean sheetChanged = (player.action != action);
		if (sheetChanged) {
			player.setCell(action);
			
			if (action == player.baseAction + 3 + 2)
				player.setState(1);
			else
				player.setState(3);
		}
		
		int movL = frameCoord(player.sprite, player.action, player.frame2, posX, player.posY, 0);
		int movR = frameCoord(player.sprite, player.action, player.frame2, posX, player.posY, 1);
		int movB = frameCoord(player.sprite, player.action, player.frame2, posX, player.posY, 2);
		
		// The hit box is recomputed from the frame edges only when the sheet changes, so it stays
		// fixed during an animation.
		if (sheetChanged) {
			player.params[5] = 0 - (player.params[7] >> 1);
			
			if (player.action == player.baseAction + 3 + 0)
				player.params[5] = movL - posX;
			else if (player.action == player.baseAction + 3 + 1)
				player.params[5] = movR - player.params[7] - posX;
			
			player.params[6] = movB - player.posY;
		}
		
		// keep the player on the right half of the screen
		if (movR > 240)
			posX = 240 - (movR - posX);
		else if (movL < 120)
			posX = 120 + (posX - movL);
		
		player.posX = posX;
		
		// delayed start of a new arc
		if (params[13] > 0) {
			--params[13];
			if (params[13] == 0) {
				allActors[1].flush();
				allActors[1].setPosition(params[5], params[6]);
				params[9] = allActors[1].posY;
				
				params[5] = allActors[0].posX;
				params[7] = GameScreen.abs(player.posX - allActors[0].posX);
			}
		}
		
		// action0 starts at baseAction, so actor 0 falls back to idle unless it moves this frame.
		int action0 = allActors[0].baseAction;
		
		if (allActors[0].action < allActors[0].baseAction + 3 + 2 || allActors[0].isAtLastFrame()) {
			// x where actor 1 is going to land
			int dodgeX;
			if (params[10] < 0)
				dodgeX = params[5];
			else
				dodgeX = params[5] + params[7];
			
			// Actor 0 only chases landings in x 0..179 and stops at 120.
			if (dodgeX >= 0 && dodgeX < 180) {
				if (dodgeX >= 120)
					dodgeX = 120;
				
				int lost = 0;
				if (params[10] > 0)
					lost = allActors[1].posX - params[5];
				else
					lost = params[5] + params[7] - allActors[1].posX;
				
				// actor 0 only reacts once the flight has covered p[3] percent
				if (lost * 100 / params[7] >= params[3]) {
					allActors[0].flush();
					
					// Snap is decided before the move. The actor lands exactly on dodgeX only if
					// it was within one step both before and after, which stops it from jittering
					// around the target.
					boolean snap = (GameScreen.abs(allActors[0].posX - dodgeX) < params[2]);
					
					if (dodgeX > allActors[0].posX) {
						allActors[0].posX += params[2];
						action0 = allActors[0].baseAction + 3 + 0;
					} else if (dodgeX < allActors[0].posX) {
						allActors[0].posX -= params[2];
						action0 = allActors[0].baseAction + 3 + 1;
					}
					
					if (snap && GameScreen.abs(allActors[0].posX - dodgeX) < params[2])
						allActors[0].posX = dodgeX;
				}
			}
			
			if (allActors[0].action != action0) {
				allActors[0].setCell(action0);
				allActors[0].setState(3);
				
				int dMovL = frameCoord(allActors[0].sprite, allActors[0].action, allActors[0].frame2, allActors[0].posX, allActors[0].posY, 0);
				int dMovR = frameCoord(allActors[0].sprite, allActors[0].action, allActors[0].frame2, allActors[0].posX, allActors[0].posY, 1);
				int dMovB = frameCoord(allActors[0].sprite, allActors[0].action, allActors[0].frame2, allActors[0].posX, allActors[0].posY, 2);
				
				// actor 0's box follows its new sheet, as the player's does
				allActors[0].params[5] = 0 - (allActors[0].params[7] >> 1);
				
				if (allActors[0].action == allActors[0].baseAction + 3 + 0)
					allActors[0].params[5] = dMovL - allActors[0].posX;
				else if (allActors[0].action == allActors[0].baseAction + 3 + 1)
					allActors[0].params[5] = dMovR - allActors[0].params[7] - allActors[0].posX;
				
				allActors[0].params[6] = dMovB - allActors[0].posY;
			}
		}
		
		// move actor 1 along its arc
		if (params[13] == 0) {
			int loc = params[9];
			int x;
			// The arc is split at its peak. On each half the stored y in p[9] steps by p[1] in the
			// flight direction, and x is solved from the line between that half's base and the
			// peak.
			if (allActors[1].posX >= params[5] + (params[7] >> 1)) {
				int pathPos = loc + params[1] * params[10];
				x = solveInterpolation(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], pathPos);
				
				// passed the top of the arc
				if (pathPos < params[6] - params[8]) {
					pathPos = interpolate(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], x);
					
					player.setData(9, 2);
					allActors[0].setData(9, 1);
				}
				
				loc = pathPos;
				params[9] = loc;
			} else {
				int pathPos = loc - params[1] * params[10];
				x = solveInterpolation(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], pathPos);
				
				// passed the top of the arc
				if (pathPos <= params[6] - params[8]) {
					pathPos = interpolate(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], x);
					
					player.setData(9, 2);
					allActors[0].setData(9, 1);
				}
				
				loc = pathPos;
				params[9] = loc;
			}
			
			int y = params[6] - arcValue(params[7], params[8], x - params[5]);
			allActors[1].flush();
			allActors[1].setPosition(x, y);
		}
		
		player.animate();
		allActors[0].animate();
		allActors[1].animate();
		
		// the player sends actor 1 back
		if (player.params[9] == 2) {
			// A return can only happen once actor 1 is above a line 25% of the way down the
			// hitter's box.
			if (allActors[1].posY + allActors[1].params[6] <= player.posY + player.params[6] + player.params[8] * 25 / 100) {
				boolean hit = overlapsBox(player, allActors[1]);
				if (hit) {
					int arcWidthPct = 40, arcHeightPct = 47;
					
					if (player.action == player.baseAction + 3 + 2) {
				        arcWidthPct = 60;
				        arcHeightPct = 32;
					} else if (player.action == player.baseAction + 3 + 1 && params[11] < 5) {
				        arcWidthPct = 23;
				        arcHeightPct = 32;
					} else if (allActors[1].posX <= player.posX + player.params[5] + 40 * player.params[7] / 100) {
				        arcWidthPct = 50;
				        arcHeightPct = 35;
					}
					
					// new arc size as a percentage of the screen
					params[7] = arcWidthPct * 240 / 100;
					params[8] = arcHeightPct * 242 / 100;
					
					params[5] = player.posX - params[7];
					params[6] = player.posY + player.params[6];
					
					allActors[1].posY = player.posY + player.params[6];
					params[10] = -1;
					
					player.setData(9, 1);
				}
			}
		}
		
		// actor 0 sends actor 1 back
		if (allActors[0].params[9] == 1) {
			if (allActors[1].posY + allActors[1].params[6] <= allActors[0].posY + allActors[0].params[6] + allActors[0].params[8] * 25 / 100) {
				boolean hit = overlapsBox(allActors[0], allActors[1]);
				if (hit) {
					// shot type: random below p[4], else chosen by distance
					int shot = 0;
					
		            // When the roll is below p[4], the shot is random (0..2). Otherwise, -1 picks
		            // the shot whose landing spot is farthest from the player. Offsets outside x
		            // 121..240 count as distance 0.
		            int roll = GameScreen.nextRandom() % 100;
		            if (roll < params[4])
		                shot = roll % 3;
					else
		                shot = -1;
					
					int arcWidthPct = 40, arcHeightPct = 47, shotAction = allActors[0].action;
					
					// distance from the landing spot of each shot to the player
		            int distFar = 0;
					int baseX = allActors[0].posX + 144;
					if (baseX > 120 && baseX <= 240)
						distFar = GameScreen.abs(baseX - player.posX);
					
					int distNear = 0;
					baseX = allActors[0].posX + 55;
					if (baseX > 120 && baseX <= 240)
						distNear = GameScreen.abs(baseX - player.posX);
					
					int distMid = 0;
					baseX = allActors[0].posX + 96;
					if (baseX > 120 && baseX <= 240)
						distMid = GameScreen.abs(baseX - player.posX);
					
		            if (shot == 0 || (shot < 0 && distFar >= distNear && distFar >= distMid)) {
				        arcWidthPct = 60;
				        arcHeightPct = 32;
				        shotAction = allActors[0].baseAction + 3 + 2;
					} else if (shot == 1 || (shot < 0 && distNear >= distMid)) {
				        arcWidthPct = 23;
				        arcHeightPct = 32;
				        shotAction = allActors[0].baseAction + 3 + 3;
					}
		            
					// new arc size as a percentage of the screen
					params[7] = arcWidthPct * 240 / 100;
					params[8] = arcHeightPct * 242 / 100;
					
		            params[5] = allActors[0].posX;
					params[6] = allActors[0].posY + allActors[0].params[6];
					
					allActors[1].posY = allActors[0].posY + allActors[0].params[6];
					params[10] = 1;
					
					allActors[0].setData(9, 0);
					
					if (shotAction != allActors[0].action) {
						allActors[0].setCell(shotAction);
						allActors[0].setState(1);
					}
				}
			}
		}
        
		// actor 1 has landed
		if (params[13] == 0 && allActors[1].posY > player.posY) {
            // && binds tighter than ||, so the test is (p[5]>0 and x<120) or the arc ends past
            // 240.
            if (params[5] > 0 && allActors[1].posX < 120 || params[5] + params[7] > 240) {
                if (Game.isMoveMode()) {
					Game.bonusGain();
					
					params[7] = GameScreen.abs(player.posX - allActors[0].posX);
					params[8] = 77;
					
					params[5] = allActors[0].posX;
					params[6] = allActors[0].posY + allActors[0].params[6];
					
					params[10] = 1;
					
					allActors[0].setData(9, 0);
					// The next arc starts after 10 frames.
					params[13] = 10;
                } else {
					Game.moveDir = Game.computeTimeBand(50, 50);
					allActors[0].setCell(allActors[0].baseAction + 2);
                }
			} else if (Game.isMoveMode()) {
				params[7] = GameScreen.abs(player.posX - allActors[0].posX);
				params[8] = 77;
				
				params[5] = player.posX;
				params[6] = player.posY + player.params[6];
				
				params[10] = -1;
				player.setData(9, 1);
				
				params[13] = 10;
			} else
				allActors[0].setCell(allActors[0].baseAction + 1);
			
			allActors[1].posY = player.posY;
			
			if (!Game.isMoveMode()) {
				allActors[0].setState(3);
				
				endTurn(player, true);
				return;
			}
		} else if (done) {
			Game.moveDir = 1;
			allActors[0].setCell(allActors[0].baseAction + 2);
			
			endTurn(player, true);
			
			// endTurn may clear Game.moveDir, and the action is changed after that.
			if (Game.isMoveMode() && Game.moveDir == 0)
				allActors[0].setCell(allActors[0].baseAction + 1);
		}
	}

	/** Draws the player (or the overlay in pass 1) and then every other actor. */
	private void drawAll(Graphics g, Actor player, Actor[] allActors, int pass) {
		if (pass == 1) {
			Game.drawTiles(g);
			return;
		}
		
		player.needsRedraw = true;
		player.drawSprite(g);
		
		for (int i = 0; i < allActors.length; i++) {
			if (needsRedraw || Game.renderMode == 0)
				allActors[i].needsRedraw = true;
			
	        allActors[i].drawSprite(g);
		}
	}

	/** Advances actor 1 one step along the arc described by p[5]..p[10]. */
	private void recomputeSlot(Actor[] allActors) {
		int loc = params[9];
		int x;
        if (allActors[1].posX >= params[5] + (params[7] >> 1)) {
            int pathPos = loc + params[1] * params[10];
            x = solveInterpolation(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], pathPos);
            
            // passed the top of the arc
            if (pathPos < params[6] - params[8])
	            pathPos = interpolate(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], x);
			
			loc = pathPos;
            params[9] = loc;
		} else {
            int pathPos = loc - params[1] * params[10];
            x = solveInterpolation(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], pathPos);
            
            // passed the top of the arc
            if (pathPos <= params[6] - params[8])
	            pathPos = interpolate(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], x);
			
			loc = pathPos;
            params[9] = loc;
        }
		
        int y = params[6] - arcValue(params[7], params[8], x - params[5]);
        allActors[1].flush();
        allActors[1].setPosition(x, y);
		
		allActors[1].animate();
        allActors[0].animate();
	}

	/** Resets the scene state and marks the selected pair among actors 6 to 17. */
	private void resetScene(Actor player, Actor[] allActors) {
		player.setState(3);
		
		params[4] = -1;
		params[5] = 0;
		params[6] = -1;
		
		params[8] = 0;
		params[15] = -1200;
		params[19] = 0;
		params[18] = 0;
		
        for (int loc = 0; loc < 12; loc++) {
            // Actors 6..17 are six pairs. The pair numbered stepCount is flagged, but never in
            // rally mode.
            boolean opt = loc / 2 == Game.stepCount && !Game.isMoveMode();
            allActors[6 + loc].setData(9, opt ? 1 : 0);
        }
        
		Game.setTileFrame(allActors[5].params[1], 5);
		
		// The timer covers p[1]+p[2] units of p[0] each.
		int tempo = params[0] * (params[1] + params[2]);
		Game.setTimer(tempo, false);
	}

	private void updateMovement(Actor player, Actor[] actors) {
		int x = player.posX;
		int y = player.posY;
		int newAction = player.action;
		boolean moved = false;
		boolean hit = false;

		if (((GameScreen.keysHeld & 4096) != 0) || ((GameScreen.keysHeld & 16) != 0)) {
			x -= 9;
			newAction = player.baseAction + 3 + 3;
			moved = true;
		} else if (((GameScreen.keysHeld & 8192) != 0) || ((GameScreen.keysHeld & 64) != 0)) {
			x += 9;
			newAction = player.baseAction + 3 + 1;
			moved = true;
		}

		if (((GameScreen.keysHeld & 1024) != 0) || ((GameScreen.keysHeld & 4) != 0)) {
			y -= 9;
			newAction = player.baseAction + 3 + 2;
			moved = true;
		} else if (((GameScreen.keysHeld & 2048) != 0) || ((GameScreen.keysHeld & 256) != 0)) {
			y += 9;
			newAction = player.baseAction + 3 + 0;
			moved = true;
		}

		int time;
		boolean bonusActive = Game.isMoveMode();
		if (bonusActive) {
			this.params[19] += 100;
			time = this.params[19];
		} else {
			time = Game.elapsedTime();
		}
		// start the next wave once none is running and its start time has come
		if (this.params[6] == -1 && time >= this.params[5] && this.params[4] < this.params[0] - 1) {
			if (!bonusActive) {
				this.params[4]++;
			}
			this.params[5] = time;
			this.params[6] = GameScreen.nextRandom() % 3;
			this.params[8] = 1;
			if (this.params[4] >= this.params[0] - 1) {
				this.params[8] = this.params[3];
				if (this.params[8] == 4) {
					this.params[6] = 2;
				}
			} else if (this.params[4] == this.params[0] - 2 && this.params[3] == 4) {
				this.params[8] = 2;
			}
			if (this.params[8] == 2 && this.params[6] == 2) {
				this.params[6] = GameScreen.nextRandom() % 2;
			}
			this.params[7] = GameScreen.nextRandom() % 2;
			this.params[9] = this.params[1];
			if (this.params[8] > 1) {
				this.params[9] /= 2;
			}
			this.params[12] = 1;
			switch (this.params[6]) {
				case 0:
					this.params[11] = y;
					this.params[13] = frameCoord(actors[0].sprite, 0, actors[0].frame2, 0, 0, 0);
					this.params[14] = frameCoord(actors[0].sprite, 0, actors[0].frame2, 0, 0, 1);
					break;

				case 1:
					this.params[11] = x;
					this.params[13] = frameCoord(actors[0].sprite, 2, actors[0].frame2, 0, 0, 2);
					this.params[14] = frameCoord(actors[0].sprite, 2, actors[0].frame2, 0, 0, 3);
					break;

				case 2: {
					// The diagonal target row lies at least 48 pixels from the player, picked from
					// whichever side of the 48..290 field has more room. With y=100, above=52 and
					// below=190, so the offset is drawn from 0..189 and raised to 48 if smaller.
					int above = y - 48;
					int below = 290 - y;
					int range = above > below ? above : below;
					int offset = GameScreen.nextRandom() % range;
					if (offset < 48) {
						offset = 48;
					}
					if (this.params[8] < 4) {
						this.params[10] = y + (GameScreen.nextRandom() % 2 == 0 ? offset : -offset);
					} else {
						this.params[10] = y - offset;
					}
					// params[11] is the row the line from (0, params[10]) through the player
					// reaches at x=240, so the diagonal passes exactly through the player's
					// position at launch.
					this.params[11] = interpolate(0, this.params[10], x, y, 240);
					this.params[16] = x;
					this.params[17] = y;
					this.params[13] = frameCoord(actors[0].sprite, 7, actors[0].frame2, 0, 0, 2);
					this.params[14] = frameCoord(actors[0].sprite, 7, actors[0].frame2, 0, 0, 3);
				}
				break;
			}
		}
		// Elapsed time since launch drives every position below, so positions are recomputed from
		// scratch each frame rather than stepped.
		int elapsed = time - this.params[5];
		int count = this.params[8];

		// Every actor in the wave is flushed before being moved so its previous screen area is
		// redrawn.
		for (int l = 0; l < count; ++l) {
			actors[0 + l].flush();
		}
		if (elapsed < this.params[9]) {
			switch (this.params[6]) {
				case 0: {
					if (count == 1) {
						// Moves from just off the left edge (-params[14]) to just past the right;
						// with params[9]=1000 and elapsed=500 it sits about halfway. params[7]==0
						// mirrors it to run right to left.
						int posA = (240 - this.params[13] + this.params[14]) * elapsed / this.params[9] - this.params[14];

						if (this.params[7] == 0) {
							posA = 240 - posA;
						}

						actors[0].setPosition(posA, this.params[11]);
					} else {
						// With two actors, each crosses only half the width in the doubled
						// duration, so they move toward each other from opposite edges and meet in
						// the middle.
						int posA = (240 + this.params[14]) * elapsed / (2 * this.params[9]) - this.params[14];
						actors[0].setPosition(posA, this.params[11]);
						actors[1].setPosition(240 - posA, this.params[11]);
					}
					// params[12] is a one-shot flag set at launch so the animation cell and state
					// are assigned only on the first frame of a wave.
					if (this.params[12] == 1) {
						if (count == 1) {
							actors[0].setCell(this.params[7] == 1 ? 0 : 1);
							actors[0].setState(3);
						} else {
							actors[0].setCell(0);
							actors[1].setCell(1);
							actors[0].setState(3);
							actors[1].setState(3);
						}
						this.params[12] = 0;
					}
				}

				break;
				case 1: {
					if (count == 1) {
						int posB = (242 - this.params[13] + this.params[14]) * elapsed / this.params[9] - this.params[14];

						if (this.params[7] == 0) {
							posB = 290 - posB;
						}
						actors[0].setPosition(this.params[11], posB);
					} else {
						int posB = (242 + this.params[14]) * elapsed / (2 * this.params[9]) - this.params[14];
						actors[0].setPosition(this.params[11], posB);
						actors[1].setPosition(this.params[11], 290 - posB);
					}
					if (this.params[12] == 1) {
						if (count == 1) {
							actors[0].setCell(this.params[7] == 1 ? 2 : 3);
							actors[0].setState(3);
						} else {
							actors[0].setCell(2);
							actors[1].setCell(3);
							actors[0].setState(3);
							actors[1].setState(3);
						}
						this.params[12] = 0;
					}
				}

				break;
				case 2: {
					if (count == 1) {
						int px = (240 + this.params[14]) * elapsed / this.params[9] - this.params[14];
						int py = interpolate(0, this.params[10], 240, this.params[11], px);
						if (this.params[7] == 0) {
							px = 240 - px;
						}
						actors[0].setPosition(px, py);
					} else if (count == 4) {
						// In the four-actor wave, travel is measured from the stored start point
						// params[16], so the lead actor converges on where the player stood at
						// launch.
						int px = (this.params[16] + this.params[14]) * elapsed / this.params[9] - this.params[14];
						int py = interpolate(0, this.params[10], 240, this.params[11], px);
						actors[0].setPosition(px, py);
						// the other three mirror the first one around the start point
						int mirrorX = this.params[16] + (240 - this.params[16]) * (this.params[16] - px) / this.params[16];
						int mirrorY = this.params[17] + (242 - this.params[17]) * (this.params[17] - py) / this.params[17];
						actors[1].setPosition(mirrorX, py);
						actors[2].setPosition(px, mirrorY);
						actors[3].setPosition(mirrorX, mirrorY);
					}

					if (this.params[12] == 1) {
						if (count == 1) {
							int cell = this.params[7] == 1 ? this.params[10] < this.params[11] ? 6 : 4 : this.params[10] < this.params[11] ? 7 : 5;
							actors[0].setCell(cell);
							actors[0].setState(3);
						} else if (count == 4) {
							actors[0].setCell(6);
							actors[1].setCell(7);
							actors[2].setCell(4);
							actors[3].setCell(5);

							for (int l = 0; l <= 3; ++l) {
								actors[l].setState(3);
							}
						}
						this.params[12] = 0;
					}
				}
				break;
			}

			for (int l = 0; l < count; ++l) {
				Actor actor = actors[0 + l];
				actor.animate();
				if (overlapsBox(player, actors[l])) {
					hit = true;
				}
			}
		} else {
			// When the wave's duration has run out, the next wave is scheduled params[2] after
			// now, and params[6]=-1 marks that no wave is running.
			Game.bonusGain();
			this.params[6] = -1;
			this.params[5] = time + this.params[2];
			if (count > 1) {
				// A multi-actor wave leaves a smoke effect in slot 4 at the first actor's last
				// position; cell 8 is used for pairs and 9 for the four-actor wave.
				this.params[15] = elapsed;

				Actor smoke = actors[4];
				if (smoke.active != 0) {
					smoke.flush();
				}

				smoke.setPosition(actors[0].posX, actors[0].posY);
				smoke.setCell(count == 2 ? 8 : 9);
				smoke.setState(2);
			}
			for (int l = 0; l < count; ++l) {
				Actor actor = actors[0 + l];
				actor.flush();
				// Finished wave actors are parked off screen at (-100,-100) so later overlap
				// checks cannot hit them.
				actor.setPosition(-100, -100);
				actor.animate();
			}
			this.params[8] = 0;
		}

		if (actors[4].active != 0) {
			actors[4].animate();
		}
		if (moved) {
			player.flush();

			int lx1 = frameCoord(player.sprite, player.action, player.frame2, x, y, 0);
			int lx2 = frameCoord(player.sprite, player.action, player.frame2, x, y, 1);

			// Clamps x so the player's frame stays inside the 240-wide area starting at this
			// actor's posX; the shift uses the frame extent, not the anchor.
			if (lx2 > this.posX + 0 + 240) {
				x = this.posX + 0 + 240 - (lx2 - x);
			} else if (lx1 < this.posX + 0) {
				x = this.posX + 0 + (x - lx1);
			}

			player.posX = x;
			lx1 = frameCoord(player.sprite, player.action, player.frame2, x, y, 2);
			lx2 = frameCoord(player.sprite, player.action, player.frame2, x, y, 3);

			// The vertical play area runs from 28 to 290, clamped by frame extent in the same way.
			if (lx2 > 290) {
				y = 290 - (lx2 - y);
			} else if (lx1 < 28) {
				y = 28 + (y - lx1);
			}

			player.posY = y;
			player.setPosition(x, y);

			if (!Game.isMoveMode()) {
				for (int l = 0; l < 2; ++l) {
					// Only the two pickups in the current lane's slots are checked. Collecting one
					// counts in params[18] and clears its data flag so it is neither drawn nor
					// counted again.
					Actor enemy = actors[6 + Game.stepCount * 2 + l];
					if (enemy.params[9] == 1 && overlapsBox(player, enemy)) {
						this.params[18]++;
						enemy.setData(9, 0);
						enemy.flush();
					}
				}
			}
			if (player.action != newAction) {
				player.setCell(newAction);
				player.setState(3);
			} else {
				player.animate();
			}
		}

		// A hit ends the turn at once. Otherwise the turn ends only after the last wave has
		// finished and the timer is done, with the result graded by pickups: one gives 2, two give
		// 3, any other count gives 1.
		if (hit || this.params[4] >= this.params[0] - 1 && this.params[6] == -1 && Game.isDeadlinePassed()) {
			if (!hit) {
				player.setData(9, 1);
				if (this.params[18] == 1) {
					Game.moveDir = 2;
				} else if (this.params[18] == 2) {
					Game.moveDir = 3;
				} else {
					Game.moveDir = 1;
				}
			}
			endTurn(player, true);
		}
	}

	private void drawWaveGroup(Graphics g, Actor player, Actor[] actors, int pass) {
		if (pass == 1) {
			Game.drawTiles(g);
			return;
		}

		int count = this.params[8];
		for (int i = 0; i < count; ++i) {
			Actor actor = actors[i];
			actor.needsRedraw = true;
			actor.drawSprite(g);
		}
		if (actors[4].active != 0) {
			Actor actor = actors[4];
			actor.needsRedraw = true;
			actor.drawSprite(g);
		}
		for (int l = 0; l < 2; ++l) {
			Actor actor = actors[6 + Game.stepCount * 2 + l];
			if (actor.params[9] == 1) {
				actor.needsRedraw = true;
				actor.drawSprite(g);
			}
		}

		player.needsRedraw = true;
		player.drawSprite(g);
	}

	private void resetAll(Actor[] actors) {
		this.params[7] = 0;
		this.params[8] = 0;
		this.params[9] = -1;
		this.params[10] = -1;
		this.params[11] = -1;
		this.params[12] = this.params[3];

		actors[1].setState(3);
		Game.setTimer(this.params[1], false);
		GameScreen.enableKeyLog();
	}

	private void handleFire(Actor player, Actor[] actors) {
		boolean pressed = false;

		if (player.action < player.baseAction + 3) {
			player.setCell(player.baseAction + 3 + 0);
			player.finishState();
			GameScreen.clearKeyQueue();
			if (this.params[2] > 0) {
				// The first press deadline is one interval of the total duration split into
				// params[2]+1 parts, pulled earlier by a lead time.
				this.params[9] = this.params[1] / (this.params[2] + 1) - this.params[3] / (2 * this.params[2]);
			}
		}
		actors[1].animate();
		int queueSize = GameScreen.getQueueSize();
		for (int l = 0; l < queueSize; ++l) {
			int queuedKey = GameScreen.getQueuedKey(l);
			if (queuedKey == 32 || queuedKey == 16384) {
				if (this.params[7] < this.params[0]) {
					++this.params[7];
					if (this.params[7] == 1) {
						actors[1].setCell(2);
						actors[1].setState(3);
					}
				}
				pressed = true;
			}
		}
		GameScreen.clearKeyQueue();
		int time = Game.elapsedTime();

		if (time >= this.params[9] && this.params[8] < this.params[2]) {
			int share;
			++this.params[8];
			this.params[10] = time;
			// The next deadline is the following equal slice of params[1]. With params[1]=3000 and
			// params[2]=2, the deadlines fall at 1000, 2000 and 3000.
			this.params[9] = (this.params[8] + 1) * this.params[1] / (this.params[2] + 1);

			actors[0].setCell(0);
			actors[0].setState(1);
			if (this.params[8] == this.params[2]) {
				share = this.params[12];
			} else {
				int slice;
				// The remaining budget in params[12] is split across the windows still to come. A
				// random share between half and one and a half of a slice is capped by what
				// remains, and the last window takes the rest. If slice is 0, the modulo throws.
				slice = this.params[12] / (this.params[2] - this.params[8] + 1);

				share = slice / 2 + GameScreen.nextRandom() % slice;
				if (share > this.params[12]) {
					share = this.params[12];
				}
			}

			this.params[12] -= share;
			this.params[11] = time + share;
		}

		if (this.params[9] >= 0 && this.params[9] < this.params[1] && this.params[9] - time < this.params[4]) {
			if (actors[0].action != actors[0].baseAction + 3) {
				actors[0].setCell(3);
				actors[0].setState(1);
			}
		} else if (time >= this.params[10] && time < this.params[11]) {
			if (actors[0].action != actors[0].baseAction + 4) {
				actors[0].setCell(4);
				actors[0].setState(1);
			}
		} else if (actors[0].action != actors[0].baseAction + 0) {
			actors[0].setCell(0);
			actors[0].setState(1);
		}

		actors[0].animate();
		if (actors[1].action == 2) {
			// Maps the press count onto the meter's frames, so reaching params[0] presses shows
			// the last frame.
			int frameIndex = (actors[1].frameCount() - 1) * this.params[7] / this.params[0];
			actors[1].setFrame(frameIndex);
		}

		if (pressed) {
			if (this.params[7] > this.params[0]>>1 && player.action != player.baseAction + 3 + 1) {
				player.setCell(player.baseAction + 3 + 1);
			}
			player.setState(1);
		}

		player.animate();
		boolean done = false;

		// A press inside the open window ends the turn with the success cell. Reaching the full
		// press count instead resolves the outcome through Game.
		if (time >= this.params[10] && time < this.params[11] && pressed) {
			actors[0].setCell(1);
			actors[0].setState(1);
			done = true;
		} else if (this.params[7] == this.params[0]) {
			actors[1].setCell(5);
			actors[1].setState(3);
			actors[1].posY = actors[1].homeY;

			Game.moveDir = Game.computeTimeBand(this.params[5], this.params[6]);
			player.setData(9, 1);
			done = true;
		}

		if (done || Game.isDeadlinePassed()) {
			GameScreen.disableKeyLog();
			endTurn(player, true);
		}
	}

	private static void drawPair(Graphics g, Actor player, Actor[] actors, int pass) {
		if (pass == 1) {
			return;
		}

		Actor actor = actors[0];
		actor.needsRedraw = true;
		actor.drawSprite(g);
		actor = actors[1];
		actor.needsRedraw = true;
		// Clips to the meter's rectangle stored in its params 5..8 so only the filled part is
		// drawn, then restores the full 240x320 screen clip.
		g.setClip(actor.posX + actor.params[5], actor.homeY + actor.params[6], actor.params[7], actor.params[8]);
		actor.drawSprite(g);
		g.setClip(0, 0, 240, 320);
		player.needsRedraw = true;
		player.drawSprite(g);
	}

	private static void refreshFirst(Actor[] actors) {
		Actor actor = actors[1];
		actor.animate();
	}

	private void startRound(Actor player, Actor[] actors) {
		Game.setTileFrame(actors[0].params[1], 0);
		Game.setTimer(this.params[0], false);
		this.params[7] = 1;
		this.params[9] = 0;
		this.params[8] = this.params[1];

		actors[7].setState(3);
		actors[4].setState(3);
		actors[5].setState(3);
		actors[6].setState(3);

		player.setCell(player.baseAction + 3 + 0);
		player.setState(3);
	}

	private void updateRound(Actor player, Actor[] actors) {
		boolean c = false;
		player.animate();

		actors[7].animate();
		actors[4].animate();
		actors[5].animate();
		actors[6].animate();

		if (GameScreen.keysPressed != 0 && this.params[9] == 0) {
			this.params[9] = -1;
			player.setCell(player.baseAction + 3 + 1);
			player.setState(1);
		}
		actors[7].flush();

		if (this.params[9] == 0) {
			// swing back and forth around the home position
			player.flush();
			player.posX += this.params[7] * this.params[3];
			// The swing reverses at params[6] pixels either side of homeX and is clamped there so
			// it never overshoots.
			if (player.posX - player.homeX >= this.params[6]) {
				player.posX = player.homeX + this.params[6];
				this.params[7] = -1;
			}
			if (player.homeX - player.posX >= this.params[6]) {
				player.posX = player.homeX - this.params[6];
				this.params[7] = 1;
			}
			actors[7].posX = player.posX;
		} else {
			// params[9] is the drop direction: 0 means held, 1 means moving down, -1 means moving
			// up, 25 pixels per frame.
			actors[7].posY += this.params[9] * 25;
			boolean c2 = false;
			for (int l = 0; l < this.params[1]; ++l) {
				if (overlapsBox(actors[7], actors[4 + l])) {
					c2 = true;
					if (actors[4 + l].params[9] > 0) {
						this.params[9] = 1;
						actors[4 + l].setCell(actors[4 + l].baseAction + 1);
						actors[4 + l].setState(1);
						actors[4 + l].flush();
					} else if (actors[7].posY <= actors[4].posY + 22) {
						c = true;
						actors[7].setData(9, 0);
					}
				}
			}
			if (!c2 && actors[7].posY <= actors[4].posY + actors[4].sprite.heightOf(0)) {
				this.params[9] = 1;
			}
			if (overlapsBox(actors[7], player)) {
				this.params[9] = 0;
				player.setCell(player.baseAction + 3 + 0);
				player.setState(3);
			}
		}
		// Each target is counted down only once, because its data flag is cleared as soon as it
		// has become inactive.
		if (actors[4].active == 0 && actors[4].params[9] > 0) {
			actors[4].setData(9, 0);
			--this.params[8];
		}
		if (actors[5].active == 0 && actors[5].params[9] > 0) {
			actors[5].setData(9, 0);
			--this.params[8];
		}
		if (actors[6].active == 0 && actors[6].params[9] > 0) {
			actors[6].setData(9, 0);
			--this.params[8];
		}
		if (this.params[8] == 0) {
			c = true;
			Game.moveDir = Game.computeTimeBand(this.params[4], this.params[5]);
			player.params[9] = 2;
			for (int l = 8; l < 14; ++l) {
				actors[l].setState(3);
			}
		}
		if (c || Game.isDeadlinePassed()) {
			endTurn(player, true);
		}
	}

	private static void moveTowardTargets(Actor[] actors) {
		for (int l = 8; l < 14; ++l) {
			int dist;
			actors[l].animate();
			int dx = actors[l + 6].posX - actors[l].posX;
			int dy = actors[l + 6].posY - actors[l].posY;
			if (dx != 0) {
				dist = GameScreen.abs(dx);
				// Steps 3 pixels toward the paired target in slot l+6 and snaps the last 2 or
				// fewer, so it never oscillates around the target.
				if (dist <= 2) {
					actors[l].posX = actors[l + 6].posX;
				} else if (dx < 0) {
					actors[l].posX -= 3;
				} else {
					actors[l].posX += 3;
				}
			}
			if (dy != 0) {
				dist = GameScreen.abs(dy);
				if (dist <= 2) {
					actors[l].posY = actors[l + 6].posY;
				} else if (dy < 0) {
					actors[l].posY -= 3;
				} else {
					actors[l].posY += 3;
				}
			}
		}
	}

	private void drawCraneScene(Graphics g, Actor player, Actor[] actors, int pass) {
		if (pass == 1) {
			Game.drawTiles(g);
		}

		if (pass != 2) {
			for (int l = 0; l < 8; ++l) {
				// Kind-21 actors are drawn only while their data flag is set. Slot 7 is drawn only
				// while it is in flight (params[9] != 0).
				if (actors[l].kind != 21 || actors[l].kind == 21 && actors[l].params[9] > 0) {
					if (l != 7 || l == 7 && this.params[9] != 0) {
						Actor actor = actors[l];
						actor.needsRedraw = true;
						actor.drawSprite(g);
					}
				}
			}
		}

		if (pass != 1) {
			player.needsRedraw = true;
			player.drawSprite(g);
		}
		if (pass == 2 && Game.moveDir > 0) {
			for (int l = 8; l < 14; ++l) {
				Actor actor = actors[l];
				actor.needsRedraw = true;
				actor.drawSprite(g);
			}
		}
	}

	private void startGame(Actor player, Actor[] actors) {
		// The positions are stored shifted left by 4, a fixed-point form with 16 units per pixel.
		this.params[2] = actors[10].posX << 4;
		this.params[3] = actors[10].posY << 4;
		this.params[7] = 0;
		this.params[8] = 0;
		this.params[4] = 0;
		this.params[9] = 0;
		// Both timestamps start one full params[0] in the past, so the first checks against them
		// are already satisfied.
		this.params[5] = -this.params[0];
		this.params[6] = -this.params[0];
		this.params[10] = -1;
		this.params[11] = 0 + Game.stepCount;
		actors[this.params[11]].setState(3);
		actors[7].setCell(1);
		actors[7].finishState();
		Game.setTimer(1900, false);

		paintScene(Game.backGraphics, player, actors, 1);
	}

	/**
	 * While params[10] is -1, speeds up while either key is held, moves the
	 * head scene[10] with its trail scene[9] and scene[8], and grades a
	 * landing between scene[6] and scene[7]. Afterwards plays scene[12] or
	 * ends the turn.
	 */
	private void updateCar(Actor car, Actor[] scene) {
		Actor player = scene[6];
		int playerFront = player.posY + player.params[6];
		int playerRear = playerFront + player.params[8];
		if (params[10] == -1) {
			if ((GameScreen.keysHeld & 8192) == 0 && (GameScreen.keysHeld & 64) == 0) {
				// Releasing both keys lowers the step by 3 each tick, and holding either key
				// raises it by 3.
				params[7] -= 3;
			} else {
				params[7] += 3;
				params[8] = 1;
			}
			// The step never drops below 2, so params[5] keeps growing by at least 2 each tick.
			if (params[7] < 2) { params[7] = 2; }
			params[5] += params[7];
			params[2] += params[5];
			params[3] += params[6];
			Actor head = scene[10];
			Actor trail = scene[9];
			Actor tail = scene[8];
			// The trail moves back to front, so the tail takes the trail's old place and the trail
			// takes the head's old place before the head moves on.
			tail.flush(); tail.posX = trail.posX; tail.posY = trail.posY; tail.animate();
			trail.flush(); trail.posX = head.posX; trail.posY = head.posY; trail.animate();
			// params[2] and params[3] hold the head position in sixteenths of a pixel, so shifting
			// right by 4 gives pixels; for example 1600 becomes 100.
			head.flush(); head.posX = params[2] >> 4; head.posY = params[3] >> 4; head.animate();
			scene[params[11]].animate();
			Actor opp = scene[7];
			opp.flush();
			int lowerY = playerRear + 20;
			// params[9] latches on, so scene[7] is switched to state 1 only the first time the
			// head rises above lowerY.
			if (head.posY < lowerY && params[9] == 0) {
				opp.setState(1);
				params[9] = 1;
			}
			if (params[9] != 0) {
				// dy is clamped at -20, which limits how far scene[7] can move from its home for a
				// given params[1].
				int dy = head.posY - lowerY; if (dy < -20) { dy = -20; }
				// The divisor is playerRear - lowerY, which is always -20, so the offset is dy *
				// params[1] / -20. The offset grows as the head climbs above lowerY, up to
				// params[1] at dy = -20.
				opp.posX = opp.homeX - dy * params[1] / (playerRear - lowerY);
			}
			opp.animate();
			if (overlapsBox(head, opp)) {
				params[4] = 1;
				opp.setCell(2);
				opp.setState(3);
			}
			boolean collided = overlapsBox(head, scene[params[11]]);
			if (!collided && params[4] == 0 && head.posY > playerFront && head.posY <= playerRear) {
				// grade the landing by its position across the zone
				int zx = player.posX + player.params[5];
				int zr = opp.posX + opp.params[5];
				int zw = zr + opp.params[7];
				// The bounds keep zw - zx positive before the division.
				if (head.posX > zx && head.posX <= zw) {
					// bar is the landing's place across the zone in percent; for example, with zx
					// 100, zw 300 and a head x of 150, bar is 25, which gives mode 3.
					int bar = (head.posX - zx) * 100 / (zw - zx);
					if (bar <= 25) { Game.moveDir = 3; } else if (bar <= 50) { Game.moveDir = 2; } else { Game.moveDir = 1; }
					car.setData(9, 1);
					params[10] = 1;
					scene[12].setState(1);
				}
			}
			// Once the head is at or below the player's rear edge, or the tail is still on screen,
			// the turn ends only on a collision; otherwise the head has left, and the turn ends.
			if (head.posY >= playerRear || tail.isOnScreen()) {
				if (collided) { params[10] = 0; }
			} else {
				params[10] = 0;
			}
		}
		if (params[10] > 0) {
			scene[12].animate();
			if (scene[12].isAtLastFrame()) { params[10] = 0; return; }
		} else if (params[10] == 0) { endTurn(car, true); }
	}

	/**
	 * Draws this mode's sprites; pass 1 draws only scene[6].
	 */
	private void paintScene(Graphics graphics, Actor car, Actor[] scene, int pass) {
		if (pass == 1) {
		Actor track = scene[6];
		track.needsRedraw = true;
		track.drawSprite(graphics);
		} else {
		if (params[10] > 0) { scene[12].needsRedraw = true; scene[12].drawSprite(graphics); }
		scene[7].needsRedraw = true; scene[7].drawSprite(graphics);
		Actor obstacle = scene[params[11]];
		obstacle.needsRedraw = true; obstacle.drawSprite(graphics);
		// The trail is hidden once the head hits scene[7], once a landing is graded, or while a
		// mode is set.
		if (params[4] == 0 && params[10] <= 0 && Game.moveDir == 0) {
			scene[8].needsRedraw = true; scene[8].drawSprite(graphics);
			scene[9].needsRedraw = true; scene[9].drawSprite(graphics);
			scene[10].needsRedraw = true; scene[10].drawSprite(graphics);
		}
		scene[11].needsRedraw = true; scene[11].drawSprite(graphics);
		car.needsRedraw = true; car.drawSprite(graphics);
		}
	}

	/**
	 * Resets this mode: places the car at scene[3], moves scene[1] and
	 * scene[2] to x 480, hides scene[5], and sets the view and the scroll.
	 */
	private void resetRace(Actor car, Actor[] scene) {
		scene[3].posX = 0; car.setPosition(scene[3].posX, scene[3].posY);
		params[8] = 0;
		// When the engine reports that it is finished, the run count is forced to 27 before it is
		// copied into params[11].
		if (Game.isMoveMode()) { params[0] = 27; }
		params[11] = params[0];
		scene[1].posX = 480; scene[2].posX = 480;
		scene[5].setData(9, 0);
		params[12] = 0;
		car.setState(3);
		for (int i = 1; i < scene.length; i++) { scene[i].setState(3); }
		Game.moveTileRun(scene[0].params[1], scene[0].posX, scene[0].posY, 0, 0);
		// rowD and rowA are the midpoints of the ranges params[3..4] and params[1..2]. The scroll
		// is 25 plus rowD scaled by params[0] / rowA.
		int rowD = 240 + params[3] + ((params[4] - params[3]) >> 1);
		int rowA = params[1] + ((params[2] - params[1]) >> 1);
		Game.setTimer(25 + rowD * params[0] / rowA, true);
	}



	/**
	 * Moves the car between the rows of scene[3] and scene[4] on a key press,
	 * sends scene[1] and scene[2] in again once both have left the screen,
	 * collects scene[5], and ends the turn on a hit or when the count in
	 * params[11] runs out.
	 */
	private void moveCar(Actor car, Actor[] scene) {
		if (GameScreen.keysPressed != 0) {
			// A key press only starts a move when the car sits exactly on a row, so presses made
			// while moving are ignored.
			if (car.posY == scene[3].posY) { params[8] = 15; }
			else if (car.posY == scene[4].posY) { params[8] = -15; }
		}
		if (params[8] != 0) {
			car.posY += params[8];
			// Each move is clamped to the two rows, and params[8] is zeroed when the car arrives.
			if (car.posY < scene[3].posY) { car.posY = scene[3].posY; params[8] = 0; }
			else if (car.posY > scene[4].posY) { car.posY = scene[4].posY; params[8] = 0; }
		}

		boolean runnersOffscreen = !scene[1].isOnScreen() && !scene[2].isOnScreen();
		if (runnersOffscreen) {
			// New runners are sent only after both have left the screen. When the count is used
			// up, the win waits for the car to stop between rows.
			if (params[11] <= 0 && !Game.isMoveMode()) {
				if (params[8] == 0) {
					car.setData(9, 1);
					Game.moveDir = 1 + params[12];
					int armIndex = 3 + (scene[3].posY == car.posY ? 1 : 0);
					scene[armIndex].setCell(scene[armIndex].baseAction + 1);
					scene[armIndex].setState(3);
					endTurn(car, true);
				}
			} else {
				// segment grows from params[3] toward params[4], and chainD shrinks from params[2]
				// toward params[1], as params[11] rises against params[0]. Each is linear in that
				// ratio.
				int segment = params[3] + (params[4] - params[3]) * params[11] / params[0] + scene[1].params[7];
				int chainD = params[2] - (params[2] - params[1]) * params[11] / params[0];
				// pick one of four patterns by the weights in params[5..7]
				int kind = GameScreen.nextRandom() % 100;
				if (kind < params[5]) {
					kind = 1;
				} else if ((kind -= params[5]) < params[6]) {
					kind = 2;
				} else if ((kind -= params[6]) < params[7]) {
					kind = 3;
				} else {
					kind = 4;
				}
				if (kind < 3) {
					// Patterns 1 and 2 swap which runner leads when the car is in, or heading to,
					// the matching row.
					if (!((params[8] > 0 || car.posY == scene[4].posY) && kind == 1) && !((params[8] < 0 || car.posY == scene[3].posY) && kind == 2)) {
						scene[2].posX = 240; scene[1].posX = scene[2].posX + segment;
					} else {
						scene[1].posX = 240; scene[2].posX = scene[1].posX + segment;
					}
					params[9] = params[10] = chainD;
				} else {
					int pull = chainD + 5, overlap = segment;
					// approach is clamped at 0, so the trailing runner never starts left of x 240.
					int approach = pull * (240 - scene[3].posX - overlap) / chainD + scene[3].posX - 0 - 240;
					if (approach < 0) { approach = 0; }
					if (!((params[8] < 0 || car.posY == scene[3].posY) && kind == 3) && !((params[8] > 0 || car.posY == scene[4].posY) && kind == 4)) {
						scene[2].posX = 240; params[10] = chainD; scene[1].posX = scene[2].posX + approach; params[9] = pull;
					} else {
						scene[1].posX = 240; params[9] = chainD; scene[2].posX = scene[1].posX + approach; params[10] = pull;
					}
				}
				// In the last two rounds, scene[5] is placed just before or after the runner that
				// is further right.
				if (params[11] <= 2) {
					int idx = (scene[1].posX > scene[2].posX ? 1 : 2), bar = frameWidth(scene[5].sprite, scene[5].action, scene[5].frame2);
					if (kind < 3) { scene[5].posX = frameCoord(scene[idx].sprite, scene[idx].action, scene[idx].frame2, scene[idx].posX, scene[idx].posY, 0) - bar; }
					else { scene[5].posX = frameCoord(scene[idx].sprite, scene[idx].action, scene[idx].frame2, scene[idx].posX, scene[idx].posY, 1) + bar; }
					scene[5].setData(9, 1);
				}
				if (params[11] < params[0]) { Game.bonusGain(); }
				if (params[11] > 0) { params[11]--; }
			}
		}

		scene[1].posX -= params[9]; scene[2].posX -= params[10];
		if (scene[5].params[9] == 1) {
			// scene[5] moves with the faster of the two runner speeds.
			scene[5].posX -= params[9] > params[10] ? params[9] : params[10];
			boolean hit = overlapsBox(car, scene[5]);
			if (hit) { params[12]++; scene[5].setData(9, 0); }
		}
		Game.scrollTo(params[1], 0, false);

		boolean collided = overlapsBox(car, scene[1]) || overlapsBox(car, scene[2]);
		if (collided) {
			// The hit row follows where the car is, or where it is heading: scene[3] for the lower
			// row or an upward move, and scene[4] otherwise. This is the reverse of the choice in
			// scrollLanes.
			int actId = 3 + (params[8] == 0 && scene[4].posY == car.posY || params[8] < 0 ? 0 : 1);
			scene[actId].setCell(scene[actId].baseAction + 2);
			scene[actId].setState(3);
			endTurn(car, true);
		}
		car.animate();
		for (int i = 1; i < scene.length; i++) { scene[i].animate(); }

	}

	/**
	 * Draws this mode's scene; pass 1 draws the background and, when shown,
	 * scene[5] only.
	 */
	private static void paintIntro(Graphics graphics, Actor car, Actor[] scene, int pass) {
		if (pass == 1) { Game.drawTiles(graphics); }
		for (int i = 1; i < scene.length; i++) { scene[i].needsRedraw = true; }
		if (pass != 1) {
		scene[3].drawSprite(graphics);
		scene[1].drawSprite(graphics);
		scene[2].drawSprite(graphics);
		scene[4].drawSprite(graphics);
		}
		if (scene[5].params[9] == 1) { scene[5].drawSprite(graphics); }
		if (pass != 1) { car.needsRedraw = true; car.drawSprite(graphics); }
	}

	/**
	 * Slides scene[3] and the car right until scene[3] reaches scene[4],
	 * then moves the car down to the row of scene[4].
	 */
	private void slideStart(Actor car, Actor[] scene) {
		if (scene[3].posX < scene[4].posX) {
			scene[3].flush();
			car.flush();
			scene[3].posX += 6; car.posX += 6;
			// Reaching scene[4] snaps scene[3] to it and starts the car's downward move of 15 per
			// tick.
			if (scene[3].posX >= scene[4].posX) { scene[3].posX = scene[4].posX; params[8] = 15; }
		} else {
			car.posY += params[8];
			if (car.posY > scene[4].posY) { car.posY = scene[4].posY; params[8] = 0; }
		}
		Game.scrollTo(params[1], 0, false);
		car.animate();
		scene[3].animate();
		scene[4].animate();
	}

	/**
	 * Pushes scene[3] or scene[4] right until it is 40 pixels past its home,
	 * then switches it to its last action, while the car and scene[1] and
	 * scene[2] move left by params[9].
	 */
	private void scrollLanes(Actor car, Actor[] scene) {
		int actId = 3 + (params[8] == 0 && scene[4].posY == car.posY || params[8] < 0 ? 1 : 0);
		car.flush();
		for (int i = 1; i < scene.length; i++) { scene[i].flush(); }
		// The lane piece advances 5 per tick until it is 40 past home, then switches to its last
		// action once.
		if (scene[actId].posX - scene[actId].homeX < 40) { scene[actId].posX += 5; }
		else if (scene[actId].action != scene[actId].baseAction + 3) {
			scene[actId].setCell(scene[actId].baseAction + 3);
			scene[actId].setState(1);
		}
		scene[1].posX -= params[9]; scene[2].posX -= params[9];
		car.posX -= params[9];
		car.animate();
		for (int i = 1; i < scene.length; i++) { scene[i].animate(); }
	}

	/**
	 * Moves the car and the one of scene[3] and scene[4] in its row right by 5.
	 */
	private static void shiftPlayer(Actor car, Actor[] scene) {
		int actId = 3 + (scene[3].posY == car.posY ? 0 : 1);
		scene[actId].flush();
		car.flush();
		scene[actId].posX += 5; car.posX += 5;
		car.animate();
		scene[3].animate();
		scene[4].animate();
	}

	/**
	 * Sets up this mode: scroll, view and course length, hides scene[5..8],
	 * and lowers the first row of the level map from the column of scene[1] on.
	 */
	private void initLevel(Actor car, Actor[] scene) {
		Game.setTimer(params[4], false);
		params[3] = params[1];
		params[6] = 0;
		car.setState(3);
		Game.moveTileRun(scene[0].params[1], scene[0].posX, scene[0].posY, 0, 0);
		params[8] = 176;
		// The map is 32 pixels per column and the screen is 240 wide, so the scroll limit leaves
		// the last screen in view.
		params[7] = Game.tileBlocks[Game.mapIndex][0].length * 32 - 240;
		Game.scrollX = 0;
		scene[1].posX = (Game.tileBlocks[Game.mapIndex][0].length - 2) * 32 - params[0];
		for (int i = 0; i < 4; i++) { scene[5 + i].posY = -20; }
		// The first map row is first flattened to its column 0 value. It then drops by 2 at
		// scene[1]'s column and by 1 after it.
		for (int i = 0; i < Game.tileBlocks[Game.mapIndex][0].length; i++) { Game.tileBlocks[Game.mapIndex][0][i] = Game.tileBlocks[Game.mapIndex][0][0]; }
		int lineColumn = scene[1].posX / 32; Game.tileBlocks[Game.mapIndex][0][lineColumn] -= 2;
		for (int i = lineColumn + 1; i < Game.tileBlocks[Game.mapIndex][0].length; i++) { Game.tileBlocks[Game.mapIndex][0][i]--; }
		for (int i = 0; i < 3; i++) { scene[2 + i].setState(3); }
	}

	/**
	 * Moves the car right by its speed params[3], which decays over time and
	 * is cut further while a key is held; when the car stops or reaches
	 * params[8], grades the stop and ends the turn.
	 */
	private void advanceTrack(Actor car, Actor[] scene) {
		int outcome = 0;
		car.animate();
		car.setPosition(car.posX + params[3], car.posY);
		if (car.posX >= params[8]) {
			car.setPosition(params[8], car.posY); outcome = 2;
			scene[9].posX = car.posX; scene[9].posY = car.posY;
			scene[9].setState(1);
		}
		else {
			// The speed drops by 1 every params[5] ticks.
			params[6]++; if (params[6] == params[5]) { params[6] = 0; params[3]--; }
			if (params[3] > 0) {
				if (GameScreen.keysHeld != 0) { params[3] -= params[2]; car.setCell(car.baseAction + 3); car.setState(3); }
				else { car.setCell(car.baseAction + 0); car.setState(3); }
			}
			else {
				params[3] = 0;
				// A stop within params[0] of params[8] is graded; stopping short gives mode 0 and
				// shows scene[5..8].
				if (car.posX > params[8] - params[0]) { outcome = 1; }
				else { outcome = 2; for (int i = 0; i < 4; i++) { scene[5 + i].posY = scene[5 + i].homeY; scene[5 + i].setState(1); if (i > 0) { scene[5 + i].posX = scene[5].posX + (scene[1].posX - scene[5].posX) / 4 * i; } } }
			}
		}
		if (outcome != 0) {
			if (outcome == 2) { Game.moveDir = 0; }
			else {
				int bar = params[8] - car.posX;
				// For example, with params[0] at 100, a gap under 20 gives mode 3, and a gap under
				// 50 gives mode 2.
				if (bar < params[0] / 5) { Game.moveDir = 3; }
				else if (bar < params[0] / 2) { Game.moveDir = 2; }
				else { Game.moveDir = 1; }
			}
			car.params[9] = 2; endTurn(car, true);
		}
	}

	/**
	 * Draws this mode's sprites, or only the background in pass 1.
	 */
	private static void paintRoad(Graphics graphics, Actor car, Actor[] scene, int pass) {
		if (pass != 1) {
		Actor record = scene[1];
		record.needsRedraw = true; record.drawSprite(graphics);
		Actor start = scene[2];
		for (int i = 0; i < 3; i++) { start = scene[2 + i]; start.needsRedraw = true; start.drawSprite(graphics); }
		for (int i = 0; i < 4; i++) { Actor fan = scene[5 + i]; fan.needsRedraw = true; fan.drawSprite(graphics); }
		Actor player = car; player.needsRedraw = true; player.drawSprite(graphics);
		Actor landing = scene[9]; landing.needsRedraw = true; landing.drawSprite(graphics);
		}
		else { Game.drawTiles(graphics); }
	}

	/**
	 * Scrolls the level, keeps scene[1] at its place on the map, animates
	 * scene[2..4], and calls Game.setState(7) once the scroll reaches params[7].
	 */
	private void updateTraffic(Actor[] scene) {
		Game.scrollTo(15, 0, false);
		scene[1].posX = (Game.tileBlocks[Game.mapIndex][0].length - 2) * 32 - params[0] - Game.scrollX;
		if (scene[3].action != scene[3].baseAction - 1) {
			for (int i = 0; i < 3; i++) { scene[2 + i].animate(); }
			if (Game.scrollX >= 200) { scene[3].setCell(scene[3].baseAction - 1); scene[3].setState(1); }
		}
		else {
			for (int i = 0; i < 3; i++) {
				if (i != 1) { scene[2 + i].posX -= 4; }
				// The middle piece jumps 10 only on the last frame of scene[3]'s action.
				if (scene[3].frame2 == scene[3].frameCount() - 1 && i == 1) { scene[2 + i].posX -= 10; }
				scene[2 + i].animate();
			}
		}
		if (Game.scrollX >= params[7]) {
			Game.scrollX = params[7]; scene[1].posX = (Game.tileBlocks[Game.mapIndex][0].length - 2) * 32 - params[0] - Game.scrollX; Game.setState(7);
		}
	}

	/**
	 * Shows the status unless autoPlay is set, and animates scene[5..9].
	 */
	private static void updateBackdrop(Actor[] scene) {
		if (!Game.panelActive) { Game.showPanel(); }
		for (int i = 0; i < 4; i++) { scene[5 + i].animate(); }
		scene[9].animate();
	}

	/**
	 * Finds block params[10] in scene, puts the car into it, and marks every
	 * piece in line with the centre piece by the side it lies on, keeping the
	 * nearest one in each of the four directions in params[6..9].
	 */
	private void scanNeighbours(Actor car, Actor[] scene) {
		params[11] = 0;
		// Blocks are laid out one after another, each taking params[2] + 4 slots, so this walks to
		// the start of block params[10].
		for (int i = 0; i < params[10]; i++) { params[11] += scene[params[11]].params[2] + 4; }
		params[12] = params[11] + 3;
		int limit = scene[params[11]].params[2];
		params[13] = params[12] + limit;
		params[4] = 0;
		car.setPosition(scene[params[11] + 1].params[1], scene[params[11] + 1].params[2] + 48);
		// The car replaces slot 2 of the block.
		scene[params[11] + 2] = car;
		params[12]--; limit++; int max = params[13], center = params[12];
		car.setState(3);
		for (int i = 0; i < limit; i++) {
			scene[center].setState(3);
			// The piece that shares max's position becomes the centre in params[5].
			if (scene[center].posX == scene[max].posX && scene[center].posY == scene[max].posY) { params[5] = center; }
			if (scene[center].action == 6) { scene[center].params[9] = scene[center].posX - params[3] / 2; }
			if (scene[center].action == 7) { scene[center].params[9] = scene[center].posY - params[3] / 2; }
			center++;
		}
		int base = params[5], index = params[12];
		// clear the nearest pieces found by the previous scan
		for (int i = 6; i <= 9; i++) {
			if (params[i] != -1) { scene[params[i]].setCell(0); params[i] = -1; }
		}
		for (int i = 0; i < limit; i++) {
			while (true) {
				// The skip loop has no bound; it relies on a later slot holding an action other
				// than 6 or 7 that is not the centre.
				if (scene[index].action != 6 && scene[index].action != 7 && index != base) { break; }
				index++;
			}
			if (index == max) { break; }
			// Pieces within params[17] across count as in line; only those exactly aligned can
			// become the nearest one in a direction.
			if (scene[index].posX > scene[base].posX - params[17] && scene[index].posX < scene[base].posX + params[17]) {
				if (scene[base].posY > scene[index].posY) {
					if (scene[index] != car) { scene[index].setCell(3); }
					if (params[6] == -1) { if (scene[index].posX == scene[base].posX) { params[6] = index; } }
					else if (scene[index].posX == scene[base].posX && scene[index].posY > scene[params[6]].posY) { params[6] = index; }
				}
				else {
					if (scene[index] != car) { scene[index].setCell(2); }
					if (params[7] == -1) { if (scene[index].posX == scene[base].posX) { params[7] = index; } }
					else if (scene[index].posX == scene[base].posX && scene[index].posY < scene[params[7]].posY) { params[7] = index; }
				}
			}
			if (scene[index].posY > scene[base].posY - params[17] && scene[index].posY < scene[base].posY + params[17]) {
				if (scene[base].posX > scene[index].posX) {
					if (scene[index] != car) { scene[index].setCell(5); }
					if (params[8] == -1) { if (scene[index].posY == scene[base].posY) { params[8] = index; } }
					else if (scene[index].posY == scene[base].posY && scene[index].posX > scene[params[8]].posX) { params[8] = index; }
				}
				else {
					if (scene[index] != car) { scene[index].setCell(4); }
					if (params[9] == -1) { if (scene[index].posY == scene[base].posY) { params[9] = index; } }
					else if (scene[index].posY == scene[base].posY && scene[index].posX < scene[params[9]].posX) { params[9] = index; }
				}
			}
			index++;
		}
		Game.moveTileRun(scene[params[11]].params[1], scene[params[11]].posX, scene[params[11]].posY, params[11], 0);
		Game.setTimer(params[0], false);
	}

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
            if (((GameScreen.keysHeld & 0x100) != 0 || (GameScreen.keysHeld & 0x800) != 0) && params[4] == 0) {
                params[5] = params[7];
                params[4] = 2;
            }
            if (((GameScreen.keysHeld & 4) != 0 || (GameScreen.keysHeld & 0x400) != 0) && params[4] == 0) {
                params[5] = params[6];
                params[4] = 1;
            }
            if (((GameScreen.keysHeld & 0x10) != 0 || (GameScreen.keysHeld & 0x1000) != 0) && params[4] == 0) {
                params[5] = params[8];
                params[4] = 3;
            }
            if (((GameScreen.keysHeld & 0x40) != 0 || (GameScreen.keysHeld & 0x2000) != 0) && params[4] == 0) {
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
                    actors[n].setCell(0);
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
                                actors[index].setCell(3);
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
                                actors[index].setCell(2);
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
                                actors[index].setCell(5);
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
                                actors[index].setCell(4);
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
        int wave = (phase = (Game.elapsedTime() + params[2] / 4) % params[2]) > params[2] / 2 ? params[2] - phase : phase;
        for (int n = 0; n < count; n++) {
            if (actors[params[12] + n].action == 6) {
                if (overlapsBox(actors[hopper], actors[params[12] + n])) {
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
                if (overlapsBox(actors[hopper], actors[params[12] + n])) {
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
            player.setCell(player.baseAction + 3);
        }
        player.animate();
        // Start at 1: actor params[12] itself is neither animated nor painted here.
        for (int n = 1; n < count; n++) {
            actors[params[12] + n].animate();
        }
        actors[hopper].animate();
        Game.scrollTo(0, -params[14], false);
        if (params[5] != -1) {
            // Reaching the player ends with a climb: the player and hopper rise 6 pixels a frame
            // until posY drops to -25 or less. Only then is the result scored.
            if (actors[params[5]] == player && actors[hopper].posX == player.posX && actors[hopper].posY == player.posY) {
                if (player.posY > -25) {
                    if (player.action != player.baseAction + 1) {
                        player.setCell(player.baseAction + 1);
                    }
                    player.posY -= 6;
                    actors[hopper].posY = player.posY;
                    return;
                }
                Game.moveDir = Game.computeTimeBand(params[15], params[16]);
                player.params[9] = 2;
                endTurn(player, true);
                return;
            }
            // Time-up or a platform hit scores zero.
            if (Game.isDeadlinePassed() || failed != 0) {
                Game.moveDir = 0;
                player.params[9] = 2;
                endTurn(player, true);
                return;
            }
        } else if (Game.isDeadlinePassed() || failed != 0) {
            Game.moveDir = 0;
            player.params[9] = 2;
            endTurn(player, true);
        }
    }

    private void paintHopGame(Graphics graphics, Actor player, Actor[] actors, int pass) {
        int count = actors[params[11]].params[2] + 1;
        if (pass != 1) {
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
            Game.drawTiles(graphics);
        }
    }

    // ------------------------------ Catch game ------------------------------

    private void initCatchGame(Actor player, Actor[] actors) {
        // The round time is 12000 per catch round. params[1] is the number of rounds to play.
        Game.setTimer(params[1] * 12000, false);
        actors[1].setCell(actors[1].baseAction + 4);
        actors[1].setState(3);
        params[13] = 0;
        params[14] = 1;
        params[16] = 0;
        params[15] = 0;
        params[17] = Game.elapsedTime();
        params[18] = 0;
        // Actors 1 and 2 alternate as the falling actor. params[14] is the active one and
        // params[19] the spare.
        params[19] = 2;
        actors[params[14]].posX = player.posX;
        Game.moveTileRun(actors[0].params[1], actors[0].posX, actors[0].posY, 0, 0);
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
            player.setCell(player.baseAction + 3 + 2);
            player.setState(3);
        }
        Game.scrollTo(0, -params[0], false);
        actors[params[14]].posY += params[0];
        // Vertical distance between the falling actor's bottom edge and the player's top. It is
        // smaller when the actor is closer.
        int gap = player.posY - (actors[params[14]].posY + actors[params[14]].sprite.heightOf(0));
        if (GameScreen.keysPressed != 0) {
            // Time since the previous key press. params[17] always records the last press.
            int elapsed = Game.elapsedTime() - params[17];
            params[17] = Game.elapsedTime();
            int left = player.posX - player.sprite.widthOf(0);
            int right = player.posX + (player.sprite.widthOf(0) << 1);
            int targetX;
            int targetRight = (targetX = actors[params[14]].posX) + actors[params[14]].sprite.widthOf(0);
            // Alternating left and right presses quickly enough counts as a swing.
            if ((GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0) {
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
            if ((GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0) {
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
            if ((GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0) {
                player.posX -= params[6];
                if (player.posX < 0) {
                    player.posX = 0;
                }
            }
            if ((GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0) {
                player.posX += params[6];
                if (player.posX >= 240 - player.sprite.widthOf(0)) {
                    player.posX = 240 - player.sprite.widthOf(0);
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
            actors[params[14]].setCell(newTargetAction);
            actors[params[14]].setState(3);
        } else {
            actors[params[14]].animate();
        }
        if (oldAction != newAction) {
            player.setCell(newAction);
            player.setState(1);
        } else {
            player.animate();
            // When the one-shot swing animation ends, go back to the looping idle pose.
            if (player.active == 0) {
                player.setCell(player.baseAction + 3 + 2);
                player.setState(3);
            }
        }
        // The drop is over when the falling actor's animation stops. An ungraded drop counts as
        // the lowest grade.
        // Its actions all loop (state 3), so it stops only on a frame of 0 ticks.
        if (actors[params[14]].sprite.getFrameDelay(actors[params[14]].action, actors[params[14]].frame2) == 0) {
            Game.bonusGain();
            // Bonus rounds do not count toward the params[1] rounds needed to finish.
            if (!Game.isMoveMode()) {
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
            actors[params[19]].setCell(actors[params[14]].baseAction + 4);
            actors[params[14]].setState(3);
            params[19] = previous;
            actors[params[19]].posY = actors[params[19]].homeY;
            actors[params[19]].posX = player.posX;
            params[23] = 0;
            params[16] = 0;
            if (params[13] == params[1]) {
                finished = 1;
                Game.moveDir = Game.timeBand();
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
                Game.moveDir = grade;
                player.params[9] = 2;
            }
        }
        // Touching the falling actor scores zero. This overrides any grade set this frame.
        if (overlapsBox(player, actors[params[14]])) {
            Game.moveDir = 0;
            finished = 1;
        }
        if (finished != 0) {
            endTurn(player, true);
        }
    }

    private void paintCatchGame(Graphics graphics, Actor player, Actor[] actors, int pass) {
        needsRedraw = true;
        if (pass != 1) {
            for (int n = 0; n < actors.length; n++) {
                actors[n].needsRedraw = true;
                actors[n].paint(graphics);
            }
            player.needsRedraw = true;
            player.paint(graphics);
            return;
        }
        Game.drawTiles(graphics);
    }

    /**
     * Advance one tick and move up 3 pixels.
     */
    private static void stepUp(Actor actor) {
        actor.animate();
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
        player.setState(3);
        for (int n = 0; n < actors.length; n++) {
            actors[n].setState(3);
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
        paintLaneGame(Game.backGraphics, player, actors, 1);
        Game.setTimer(params[0], false);
    }

    private void updateLaneGame(Actor player, Actor[] actors) {
        int first = params[16];
        int end = params[16] + params[15] * params[1];
        player.animate();
        player.animate();
        actors[0].animate();
        actors[0].animate();
        actors[2].animate();
        actors[2].animate();
        for (int n = first; n < end; n++) {
            actors[n].animate();
            actors[n].animate();
        }
        // Any key starts the throw once. It cannot restart while the player is already in that
        // animation.
        if (GameScreen.keysHeld != 0 && player.action != player.baseAction + 3) {
            player.setCell(player.baseAction + 3);
            player.setState(1);
            actors[0].setCell(actors[0].baseAction + 1);
            actors[0].setState(1);
        }
        // The projectile (actor 2) is released when the throw animation has wrapped back to frame
        // 0.
        if (player.action == player.baseAction + 3 && player.frame2 == 0) {
            params[17] = 1;
            actors[2].setCell(4);
            actors[2].setState(1);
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
            if (overlapsBox(actors[0], actors[2])) {
                params[17] = 2;
                actors[2].setCell(actors[2].baseAction + 2);
                actors[2].setState(1);
                actors[0].setCell(actors[0].baseAction + 2);
                actors[0].setState(1);
                Game.moveDir = Game.computeTimeBand(params[10], params[11]);
                player.params[9] = 2;
            } else {
                for (int n = first; n < end; n++) {
                    if (overlapsBox(actors[n], actors[2])) {
                        params[17] = 2;
                        actors[2].setCell(actors[2].baseAction + 2);
                        actors[2].setState(1);
                        Game.moveDir = 0;
                        player.params[9] = 2;
                    }
                }
            }
        }
        // The round ends only after the hit animation reaches its last frame, so the hit is shown
        // in full.
        if (actors[0].action == actors[0].baseAction + 2) {
            if (actors[0].frame2 == actors[0].frameCount() - 1) {
                endTurn(player, true);
                return;
            }
        } else if (actors[2].action == actors[2].baseAction + 2) {
            if (actors[2].frame2 == actors[2].frameCount() - 1) {
                endTurn(player, true);
                return;
            }
        } else if (Game.isDeadlinePassed()) {
            Game.moveDir = 0;
            player.params[9] = 2;
            endTurn(player, true);
        }
    }

    private void paintLaneGame(Graphics graphics, Actor player, Actor[] actors, int pass) {
        if (pass != 1) {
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
        player.setState(3);
        actors[2].setState(1);
        actors[1].setState(1);
        params[2] = 0;
        params[1] = 0;
        params[4] = 0;
        drawDuelScene(Game.backGraphics, player, actors, 1);
        Game.setTimer(5000, false);
        // -1 presumably marks that nothing is selected yet.
        params[5] = -1;
    }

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
                    if (actor.frame2 <= actor.sprite.getFrameCount(actor.baseAction + 3) / 2 + params[3]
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
                    Game.moveDir = i;
                    actor.params[9] = 2;
                    endTurn(actor, true);
                } else {
                    Game.moveDir = 0;
                    actor.params[9] = 2;
                    endTurn(actor, true);
                }
            }
        }
        // A positive params[5] suspends normal animation: odd counts do nothing, even counts mark
        // the screen dirty so drawDuelScene blanks it, giving a flicker.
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
            Game.repaintNeeded = true;
            return;
        }
        if (params[5] % 2 == 0) {
            Game.repaintNeeded = true;
        }
        params[5]--;
    }

    private void drawDuelScene(Graphics graphics, Actor actor, Actor[] actors, int pass) {
        if (pass != 1) {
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

    private void resetJumpRound(Actor actor, Actor[] actors) {
        // Resets every slot updateJumpRound reads, so this must run before the first update of the
        // round.
        Game.setTimer(17000, false);
        params[8] = 0;
        params[7] = 0;
        params[9] = 0;
        params[10] = 1;
        params[11] = 18;
        params[12] = 290;
        params[14] = 0;
        actor.setCell(actor.baseAction + 3 + 1);
        actor.setState(3);
        // Cell -1 marks the two side actors as idle; updateJumpRound tests action == -1 to decide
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
        Game.backGraphics.setClip(0, 0, Game.backBuffer.getWidth(), Game.backBuffer.getHeight());
        Game.fillScreen(Game.layerColors[Game.currentLayer][0]);
        // The backdrop sprite and actors 1 and 2 are drawn at the tile-data height, one buffer
        // below, so later scrolling reveals them.
        Game.layerSprites[Game.currentLayer][0].sprite.paintFrame(Game.backGraphics,
                Game.layerSprites[Game.currentLayer][0].frame,
                Game.layerSprites[Game.currentLayer][0].posX,
                Game.backBuffer.getHeight(), 0, 0, 0);
        actors[1].posY = Game.backBuffer.getHeight();
        actors[1].drawSprite(Game.backGraphics);
        actors[2].posY = Game.backBuffer.getHeight();
        actors[2].drawSprite(Game.backGraphics);
        params[13] = 0;
        actors[0].setState(3);
    }

    private void updateJumpRound(Actor actor, Actor[] actors) {
        boolean roundOver = false;
        int scroll;
        // While actor 1 plays its action, the update is held for five calls.
        if (actors[1].action == actors[1].baseAction + 1 && params[14] < 5) {
            params[14]++;
            return;
        }
        // Maps elapsed time onto a scroll offset of 0 to 110 over 12000 time units; at 6000, 110 *
        // 6000 / 12000 gives 55. The multiply comes first to keep integer precision, which limits
        // scaledTime to about 19.5 million before the int overflows.
        int scaledTime = 110 * Game.elapsedTime();
        if (scaledTime / 12000 > 110) {
            scroll = 0 + 110;
        } else {
            scroll = 0 + (scaledTime / 12000);
        }
        if (scroll < 0) {
            scroll = 0;
        }
        // params[11] is the backdrop scroll and params[12] the vertical anchor; with scroll = 55
        // they are 73 and 247.
        params[11] = scroll + 30 - 12;
        params[12] = (290 - scroll) + 12;
        Game.layerSprites[Game.currentLayer][0].posY = params[12];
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
            roundOver = true;
        }
        actors[2].animate();
        actors[5].animate();
        actors[0].animate();
        int top = actors[5].posY + actors[5].params[6];
        int bottom = top + actors[5].params[8];
        int firstEdge = actors[6].posY;
        int secondEdge = actors[7].posY;
        int zoneTop = actors[8].posY;
        int zoneBottom = zoneTop + actors[8].params[4];
        // top and bottom are the falling object's edges; actors 6, 7 and 8 give zone edges that
        // grade the hit from 0 to 3.
        if (top >= firstEdge && params[9] == 1 && params[8] == 0) {
            actors[5].setCell(actors[5].baseAction + 1);
            actors[5].setState(3);
        }
        if (top >= zoneBottom && params[9] == 1) {
            actors[5].setCell(actors[5].baseAction + 0);
            actors[5].setState(3);
        }
        if (GameScreen.keysPressed != 0) {
            int elapsed = Game.elapsedTime();
            // Scoring is only accepted after 12000 time units and while neither side actor is in
            // flight; an earlier press instead starts the jump below.
            if (elapsed >= 12000 && actors[3].action == -1 && actors[4].action == -1) {
                if (params[8] == 0 && params[9] == 1) {
                    params[8] = 1;
                    if (params[9] == 1) {
                        int grade = 0;
                        // A bottom above the first edge misses (0), then 1 and 2 for the deeper
                        // zones, and 3 only when the object overlaps the zone at actor 8 without
                        // being fully past it.
                        if (bottom < firstEdge) {
                            grade = 0;
                        } else if (bottom < secondEdge) {
                            grade = 1;
                        } else if (bottom > zoneTop) {
                            if (top > zoneBottom) {
                                grade = 0;
                            } else {
                                grade = 3;
                            }
                        } else {
                            grade = 2;
                        }
                        if (grade != 0) {
                            actor.setCell(actor.baseAction + 3 + 0);
                            actor.setState(1);
                            actors[2].setCell(actors[2].baseAction + 1);
                            actors[2].setState(1);
                            actors[1].setCell(actors[1].baseAction + 1);
                            actors[1].setState(1);
                            params[9] = 0;
                            Game.layerSprites[Game.currentLayer][0].sprite.paintFrame(Game.backGraphics,
                                    Game.layerSprites[Game.currentLayer][0].frame,
                                    Game.layerSprites[Game.currentLayer][0].posX,
                                    Game.backBuffer.getHeight(), 0, 0, 0);
                            params[9] = 0;
                            actor.params[9] = 2;
                        } else {
                            actor.setCell(actor.baseAction + 3 + 4);
                            actor.setState(1);
                        }
                        Game.moveDir = grade;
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
            if (nextRandom2 < params[1] && Game.elapsedTime() < 11000 && nextRandom == 0 && actors[4].action == -1) {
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
            if (nextRandom2 < params[1] && Game.elapsedTime() < 11000 && nextRandom == 1 && actors[3].action == -1) {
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
                    && Game.elapsedTime() > 12000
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
            int floorY = actor.homeY + frameHeight(actor.sprite, 0, 0);
            if (bottom >= floorY) {
                actors[5].posY = floorY;
                roundOver = true;
                actors[5].setCell(actors[5].baseAction + 2);
                actors[5].setState(1);
                params[9] = 0;
            }
        }
        if (params[9] == -1) {
            actors[5].posY -= params[2];
            // At y 135 the rising object waits; the first arrival plays the effect once, guarded
            // by params[13], and it only falls again after Game.pollPanel().
            if (actors[5].posY < 135) {
                actors[5].posY = 135;
                if (params[13] == 0) {
                    params[13] = 1;
                    Game.resetPanel(params[6]);
                    Game.showPanel();
                    actors[5].setCell(actors[5].baseAction + 1);
                    actors[5].setState(3);
                } else if (Game.pollPanel()) {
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
            if (overlapsBox(actor, actors[3]) || overlapsBox(actor, actors[4])) {
                roundOver = true;
                actors[5].posY = actors[5].homeY;
                actors[5].setCell(actors[5].baseAction + 2);
                actors[5].setState(1);
            }
        }
        if (roundOver) {
            actor.params[9] = 2;
            endTurn(actor, true);
        }
    }

    private void drawLayers(Graphics graphics, Actor actor, Actor[] actors, int pass) {
        // clipHeight is the clip height for the foreground layers, taken from the anchor less the
        // backdrop span and the 48-pixel top band; a negative value is turned positive.
        int gap = (params[12] - Game.layerSprites[Game.currentLayer][0].sprite.frameSpan(
                Game.layerSprites[Game.currentLayer][0].frame))
                - 48;
        int clipHeight = gap + 1;
        if (clipHeight < 0) {
            clipHeight = clipHeight * -1;
        }
        // Pass 0 draws background layers, pass 1 the midground, pass 2 the foreground; the clip is
        // reset to the 240 by 242 play area after each narrowed draw.
        if (pass == 0) {
            graphics.setClip(0, 48, 240, 144);
            Game.drawBackBufferAt(graphics, 0, -params[11]);
            graphics.setClip(0, 48, 240, 242);
            if (actor.params[9] == 2) {
                actors[1].needsRedraw = true;
                actors[1].drawSprite(graphics);
                actors[2].needsRedraw = true;
                actors[2].drawSprite(graphics);
            }
            graphics.setClip(0, 48, 240, clipHeight);
            for (int i = 9; i < 12; i++) {
                actors[i].needsRedraw = true;
                actors[i].drawSprite(graphics);
            }
            graphics.setClip(0, 48, 240, 242);
            if (params[13] == 1) {
                Game.paintPanel(graphics);
            }
        }
        if (pass == 1) {
            actors[1].needsRedraw = true;
            actors[1].drawSprite(graphics);
            actors[2].needsRedraw = true;
            actors[2].drawSprite(graphics);
        }
        if (pass != 2) {
            graphics.setClip(0, 192, 240, 98);
            actors[0].needsRedraw = true;
            actors[0].drawSprite(graphics);
            graphics.setClip(0, 48, 240, 242);
            needsRedraw = true;
            for (int i = 3; i < 5; i++) {
                actors[i].needsRedraw = true;
                actors[i].drawSprite(graphics);
            }
        }
        if (pass != 1) {
            // On a scored hit the play area goes black on even frames, giving a flash.
            if (params[8] == 1
                    && actor.action == actor.baseAction + 3 + 0
                    && actor.active != 0
                    && Game.moveDir != 0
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
        if (pass == 2) {
            if (Game.moveDir == 0) {
                actors[5].needsRedraw = true;
                actors[5].drawSprite(graphics);
            }
            graphics.setClip(0, 48, 240, clipHeight);
            for (int i = 9; i < 12; i++) {
                actors[i].needsRedraw = true;
                actors[i].drawSprite(graphics);
            }
            graphics.setClip(0, 48, 240, 242);
        }
    }

    private void updateJumpAnimation(Actor actor, Actor[] actors) {
        if (params[8] == 1) {
            // After scoring, the action is held on its last frame.
            actor.frame2 = actor.sprite.getFrameCount(actor.action) - 1;
        } else {
            int elapsedOf = Game.elapsedTime();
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
        Game.setTimer(params[0], false);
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
        Game.setTileFrame(actors[8].params[1], 8);
    }

    private void updateChase(Actor actor, Actor[] actors) {
        boolean roundOver = false;
        int grade = 0;
        actor.animate();
        actors[2].animate();
        actors[3].animate();
        actors[4].animate();
        actors[7].animate();
        int nextAction = actor.action;
        // A press only counts while the actor is idle and the object is low enough; reaching actor
        // 0's line gives a strong push that is counted.
        if (GameScreen.keysPressed != 0 && actor.action == actor.baseAction) {
            if (actors[2].posY + actors[2].params[8] >= actors[1].posY) {
                if (actors[2].posY + actors[2].params[8] >= actors[0].posY) {
                    params[4] = 1;
                    nextAction = actor.baseAction + 3 + 1;
                    params[3]++;
                } else {
                    params[4] = 2;
                    nextAction = actor.baseAction + 3 + 0;
                }
                actors[7].params[9] = 0;
                actors[7].flush();
            } else {
                nextAction = actor.baseAction + 3 + 0;
            }
        }
        if (nextAction != actor.action) {
            actor.setCell(nextAction);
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
                roundOver = true;
                grade = 3;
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
            grade = 0;
            roundOver = true;
        }
        if (Game.isDeadlinePassed()) {
            // When the turn ends by selection, half the needed pushes score 2, fewer score 1.
            if (params[3] > 0 && params[3] >= (params[2] >> 1)) {
                grade = 2;
            } else {
                grade = 1;
            }
            roundOver = true;
        }
        if (roundOver) {
            Game.moveDir = grade;
            if (grade == 0) {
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

    private static void drawMain(Graphics graphics, Actor actor, Actor[] actors, int pass) {
        if (pass == 1) {
            Game.drawTiles(graphics);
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

    public int value;

    /**
     * Sets up the climbing level: light 0-3 and 4-7 are the row pairs that warn, light 8-11 and
     * 12-15 the bars that close in, 16 and 17 the side walls and 18 the backdrop sprite.
     */
    private void initClimbLevel(Actor player, Actor[] actors)
    {
        // e.g. a params[2] of 2 gives 121 cells across and 363 down, and the scroll is set to half
        // of that.
        int CELLS_X = 242 / params[2];
        int CELLS_Y = CELLS_X * 3;
        Game.setTimer(CELLS_Y / 2, true);
        // Obstacle groups are chained from slot 20: each header's params[2] is its member count,
        // so stepping count + 1 skips header and members; params[5] picks which group is used.
        params[8] = 20;
        for (int i = 0; i < params[5]; i++)
            params[8] += actors[params[8]].params[2] + 1;
        for (int i = 0; i < 4; i++) {
            actors[0 + i].setState(3);
            actors[4 + i].setState(3);
            actors[8 + i].setState(3);
            actors[12 + i].setState(3);
        }
        // The chosen group's members follow its header at params[8] + 1 onward; the same range is
        // used by the update and paint code.
        for (int i = params[8] + 1; i < params[8] + 1 + actors[params[8]].params[2]; i++)
            actors[i].setState(3);
        player.setCell(player.baseAction + 3 + 0);
        player.setState(3);
        // params[9] wave start tick, params[10] closing flag, params[11] wave phase 0/1/2,
        // params[12] hit flag, params[13] current row, params[14] tick count for the shake.
        params[9] = 0;
        params[10] = -1;
        params[11] = 0;
        params[12] = -1;
        params[13] = 0;
        params[14] = 0;
        Game.setTileFrame(actors[19].params[1], 19);
        paintSprites(Game.backGraphics, player, actors, 1);
    }

    private void updateSprites(Actor player, Actor[] actors)
    {
        boolean die = false;

        params[14]++;
        for (int i = 0; i < 4; i++) {
            actors[0 + i].animate();
            actors[4 + i].animate();
            actors[8 + i].animate();
            actors[12 + i].animate();
        }
        for (int i = params[8] + 1; i < params[8] + 1 + actors[params[8]].params[2]; i++)
            actors[i].animate();
        player.animate();
        
        // Movement is read only while params[12] is -1; once set to 1 by a hit, input is ignored
        // until the turn ends.
        if (params[12] == -1) {
            int oldX = player.posX;
            int oldY = player.posY;
            int newX = oldX;
            int newY = oldY;
            if ((GameScreen.keysHeld & 0x1000) != 0 ||
                    (GameScreen.keysHeld & 0x10) != 0) {
                newX -= params[1];
                // The test uses the position before this step, so the player can end up to one
                // step past actors[16] before being clamped to its edge.
                if (player.posX + player.params[5] <= actors[16].posX)
                    newX = actors[16].posX - player.params[5];
            }
            if ((GameScreen.keysHeld & 0x2000) != 0 ||
                    (GameScreen.keysHeld & 0x40) != 0) {
                newX += params[1];
                if (player.posX + player.params[7] >= actors[17].posX)
                    newX = actors[17].posX - player.params[7];
            }
            // The player climbs params[2] pixels every update. Y is moved and tested before X, so
            // a blocked climb still lets the sideways move through and a blocked side step still
            // keeps the climb.
            player.posY = newY - params[2];
            for (int i = params[8] + 1; i < params[8] + 1 + actors[params[8]].params[2]; i++)
                if (overlapsBox(player, actors[i]))
                    player.posY = oldY;
            player.posX = newX;
            for (int i = params[8] + 1; i < params[8] + 1 + actors[params[8]].params[2]; i++)
                if (overlapsBox(player, actors[i]))
                    player.posX = oldX;
        }

        if (params[11] == 0) {
            // Alternating +3 and -3 on even and odd ticks makes the pair shake in place without
            // drifting, since each two ticks sum to zero.
            if (params[14] % 2 == 0) {
                actors[0 + params[13]].posX += 3;
                actors[4 + params[13]].posX -= 3;
            } else {
                actors[0 + params[13]].posX -= 3;
                actors[4 + params[13]].posX += 3;
            }
            // params[9] holds the tick the current wave began and params[3] its warning length;
            // e.g. start 100, length 30 gives the switch to state 1 at tick 130.
            if (Game.elapsedTime() >= params[9] + params[3]) {
                params[11] = 1;
                // The shake may leave the sprites 3 pixels off, so both are snapped back to homeX
                // before the firing animation starts.
                actors[0 + params[13]].posX = actors[0 + params[13]].homeX;
                actors[4 + params[13]].posX = actors[4 + params[13]].homeX;
                actors[0 + params[13]].setCell(actors[0 + params[13]].baseAction + 1);
                actors[4 + params[13]].setCell(actors[4 + params[13]].baseAction + 1);
                actors[0 + params[13]].setState(1);
                actors[4 + params[13]].setState(1);
            }
        }
        if (params[11] == 1) {
            // active dropping to 0 means the one-shot state 1 set on the row above has played out;
            // only then is the player tested against the pair in that row.
            if (actors[0 + params[13]].active == 0) {
                params[11] = 2;
                if (!overlapsBox(player, actors[0 + params[13]])
                        && !overlapsBox(player, actors[4 + params[13]])) {
                    params[9] = Game.elapsedTime();
                } else {
                    params[12] = 1;
                    player.setCell(player.baseAction + 3 + 1);
                    player.setState(1);
                }
                params[10] = 1;
            }
        }
        // While one row fires, the next row (params[13] + 1) already shakes as a warning; the
        // bound of 3 keeps the index inside the four slots of each group.
        if (params[11] == 2 && params[13] < 3) {
            if (params[14] % 2 == 0) {
                actors[0 + params[13] + 1].posX += 3;
                actors[4 + params[13] + 1].posX -= 3;
            } else {
                actors[0 + params[13] + 1].posX -= 3;
                actors[4 + params[13] + 1].posX += 3;
            }
        }
        if (params[10] == 1) {
            actors[8 + params[13]].posX += params[4];
            actors[12 + params[13]].posX -= params[4];
            if (overlapsBox(player, actors[8 + params[13]])
                    || overlapsBox(player, actors[12 + params[13]])) {
                params[12] = 1;
                player.setCell(player.baseAction + 3 + 1);
                player.setState(1);
            }
            // Once the left bar's right edge (posX + params[7]) reaches x = 120 the closing pair
            // has met in the middle; the wave ends, the timer restarts and params[13] moves on to
            // the next of the four rows.
            if (actors[8 + params[13]].posX + actors[8 + params[13]].params[7] >= 120) {
                params[10] = -1;
                params[11] = 0;
                params[9] = Game.elapsedTime();
                params[13]++;
                // A hit while the bars were closing is only resolved here, when they meet, so the
                // death waits until the sweep finishes rather than cutting it short.
                if (params[12] == 1)
                    die = true;
            }
        }

        // Reaching y = 48 counts as getting through; this also sets die so the turn ends through
        // the shared branch below.
        if (player.posY <= 48) {
            die = true;
            Game.moveDir = Game.computeTimeBand(params[6], params[7]);
        }
        if (die || Game.isDeadlinePassed()) {
            player.params[9] = 2;
            endTurn(player, true);
        }
    }

    private void paintSprites(Graphics g, Actor player, Actor[] actors, int pass)
    {
        boolean drawCursor = false;

        if (pass == 1) {
            Game.drawTiles(g);
            actors[18].needsRedraw = true;
            actors[18].drawSprite(g);
        }
        // Obstacles are drawn in list order and the player is slotted in before the first obstacle
        // whose base lies below its own, giving depth ordering. This assumes the list is sorted by
        // posY.
        for (int i = params[8] + 1; i < params[8] + 1 + actors[params[8]].params[2]; i++) {
            if (!drawCursor && player.posY + player.params[6] + player.params[8]
                    < actors[i].posY + actors[i].params[6]) {
                drawCursor = true;
                if (pass != 1) {
                    player.needsRedraw = true;
                    player.drawSprite(g);
                }
            }
            actors[i].needsRedraw = true;
            actors[i].drawSprite(g);
        }
        if (!drawCursor && pass != 1) {
            player.needsRedraw = true;
            player.drawSprite(g);
        }

        for (int i = 3; i >= 0; i--) {
            actors[0 + i].needsRedraw = true;
            actors[0 + i].drawSprite(g);
            actors[4 + i].needsRedraw = true;
            actors[4 + i].drawSprite(g);
        }

        // Each bar sprite is tiled outward to the screen edges from its current spot; the left
        // tile runs until it leaves x = 0, the right one until x = 240, and posX is restored
        // afterwards.
        for (int i = 3; i >= 0; i--) {
            int origLeft = actors[8 + i].posX;
            int left = origLeft;
            int dX = actors[8 + i].params[7];
            while (left > -dX) {
                actors[8 + i].posX = left;
                left -= dX;
                actors[8 + i].needsRedraw = true;
                actors[8 + i].drawSprite(g);
            }
            actors[8 + i].posX = origLeft;

            int origRight = actors[12 + i].posX;
            int right = origRight;
            dX = actors[12 + i].params[7];
            while (right < 240) {
                actors[12 + i].posX = right;
                right += dX;
                actors[12 + i].needsRedraw = true;
                actors[12 + i].drawSprite(g);
            }
            actors[12 + i].posX = origRight;
        }
    }

    private void initTitle(Actor player, Actor[] actors)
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
            params[10] += actors[params[10]].params[2] + 1;

        // The track, actors[1], starts off the left edge by half its width, with its left inset
        // params[5] also taken into account.
        actors[1].posX = 0 - actors[1].params[5] - (actors[1].params[7] >> 1);
        player.posX = actors[1].params[7] >> 2;
        player.setState(3);
        actors[1].setState(3);

        Game.setTileFrame(actors[0].params[1], 0);
        Game.setTimer((240 - (actors[1].params[7] >> 2) - (actors[1].posX
                + actors[1].params[5])) / oX, true);
    }

    private void updatePlayerSprite(Actor player, Actor[] actors)
    {
        boolean finish = false;

        actors[1].flush();
        actors[1].posX += params[0];
        player.flush();
        player.posX += params[0];

        if ((GameScreen.keysHeld & 0x1000) == 0 &&
                (GameScreen.keysHeld & 0x10) == 0) {
            if ((GameScreen.keysHeld & 0x2000) == 0 &&
                    (GameScreen.keysHeld & 0x40) == 0) {
                player.setCell(player.baseAction);
                player.setState(3);
            } else {
                if (player.action == player.baseAction) {
                    player.setCell(player.baseAction + 3 + 1);
                    player.setState(3);
                }
                player.posX += params[1];
            }
        } else {
            if (player.action == player.baseAction) {
                player.setCell(player.baseAction + 3 + 1);
                player.setState(3);
            }
            player.posX -= params[1];
        }

        int left = player.posX + player.params[5];
        // The player's left and right edges are clamped to the track first and then to the screen
        // 0..240.
        int right = left + player.params[7];

        if (left < actors[1].posX + actors[1].params[5])
            player.posX = actors[1].posX + actors[1].params[5] - player.params[5];
        else if (left < 0)
            player.posX = 0 - player.params[5];
        if (right > actors[1].posX + actors[1].params[5] + actors[1].params[7])
            player.posX = actors[1].posX + actors[1].params[5] + actors[1].params[7]
                    - (player.params[5] + player.params[7]);
        else if (right > 240)
            player.posX = 240 - (player.params[5] + player.params[7]);

        // Slots 8 and 9 each hold the index of an active falling item or -1; slot 8 uses actors[2]
        // and slot 9 uses actors[3] as its sprite (j = 2 + i - 8).
        for (int i = 8; i <= 9; i++) {
            int j = 2 + i - 8;
            if (params[i] >= 0) {
                if (actors[j].params[9] == 1) {
                    int nextState = actors[params[i]].params[12]
                            + params[2];
                    // The item only starts to fall once the tick count params[12] reaches its
                    // start tick plus the delay params[2]; at exactly that tick it switches to its
                    // falling cell.
                    if (nextState <= params[12]) {
                        if (nextState == params[12]) {
                            actors[j].setCell(actors[j].baseAction
                                    + (actors[params[i]].params[10] << 1));
                            actors[j].setState(3);
                        }
                        actors[j].flush();
                        actors[j].posY += actors[params[i]].params[11];
                        boolean collidePlayer;
                        if (collidePlayer = overlapsPath(player, actors[j])) {
                            // Items with params[10] of 0 are caught and counted in params[7]; any
                            // other type ends the run at once.
                            if (actors[params[i]].params[10] == 0) {
                                params[7]++;
                                player.setCell(player.baseAction + 3);
                                player.setState(1);
                                actors[j].params[9] = 0;
                            } else {
                                finish = true;
                                actors[j].setCell(actors[j].baseAction
                                        + (actors[params[i]].params[10] << 1) + 2);
                                actors[j].setState(2);
                            }
                        }
                        if (!actors[j].isOnScreen() || actors[j].params[9] == 0) {
                            actors[params[i]].flush();
                            params[i] = -1;
                            actors[j].params[9] = 0;
                        }
                    }
                    if (params[i] >= 0) {
                        actors[params[i]].animate();
                        actors[j].animate();
                    }
                }
            }
        }

        // The next item in the group is spawned when its scheduled tick params[9] has come, but
        // only if a slot is free; otherwise it waits until the next update.
        if (params[11] < actors[params[10]].params[2]
                && params[12] >= actors[params[10] + params[11] + 1].params[9]) {
            int newSlot = -1;
            if (params[8] < 0)
                newSlot = 8;
            else if (params[9] < 0)
                newSlot = 9;
            if (newSlot >= 0) {
                params[newSlot] = params[10] + params[11] + 1;
                actors[params[newSlot]].params[12] = params[12];
                actors[params[newSlot]].setState(3);
                int j = 2 + newSlot - 8;
                actors[j].setPosition(actors[params[newSlot]].posX,
                        actors[params[newSlot]].posY);
                actors[j].params[9] = 1;
                actors[j].setCell(actors[j].baseAction + 1
                        + (actors[params[newSlot]].params[10] << 1));
                actors[j].setState(3);
                params[11]++;
            }
        }

        actors[1].animate();

        left = actors[1].posX + actors[1].params[5];
        if (finish || left >= 240 - (actors[1].params[7] >> 2)) {
            if (!finish) {
                // Thresholds params[6] down to params[4] are checked highest first, so the best
                // reached grade sets pendingEvent (3, 2 or 1), and the first one found stops the
                // loop.
                for (int i = 6; i >= 4; i--) {
                    if (Game.moveDir != 0)
                        break;
                    if (params[7] >= params[i]) {
                        Game.moveDir = i - 4 + 1;
                        player.setData(9, 1);
                    }
                }
            }
            endTurn(player, true);
        }

        if (player.active == 0) {
            player.setCell(player.baseAction);
            player.setState(3);
        } else {
            player.animate();
        }
        params[12]++;
    }

    private void paintLevel(Graphics g, Actor player, Actor[] actors, int pass)
    {
        if (pass == 1) {
            Game.drawTiles(g);
            for (int i = 8; i <= 9; i++)
                if (params[i] >= 0) {
                    actors[params[i]].needsRedraw = true;
                    actors[params[i]].drawSprite(g);
                }
        }
        actors[1].needsRedraw = true;
        actors[1].drawSprite(g);
        for (int i = 8; i <= 9; i++) {
            if (params[i] >= 0) {
                // needsRedraw here is this actor's own flag; it forces the children to repaint
                // with it.
                if (needsRedraw)
                    actors[params[i]].needsRedraw = true;
                actors[params[i]].drawSprite(g);
                int j = 2 + i - 8;
                if (actors[j].params[9] == 1 && pass != 1) {
                    if (needsRedraw)
                        actors[j].needsRedraw = true;
                    actors[j].drawSprite(g);
                }
            }
        }
        if (pass != 1) {
            if (needsRedraw)
                player.needsRedraw = true;
            player.drawSprite(g);
        }
        // At pass 2 the falling items are repainted after the player so they stay on top.
        if (pass == 2)
            for (int i = 8; i <= 9; i++)
                if (params[i] >= 0)
                    if (actors[2 + i - 8].params[9] == 1) {
                        actors[2 + i - 8].needsRedraw = true;
                        actors[2 + i - 8].drawSprite(g);
                    }
    }

    private void updateLinkedSprites(Actor[] actors)
    {
        for (int i = 8; i <= 9; i++) {
            if (params[i] >= 0) {
                int j = 2 + i - 8;
                // A sprite whose animation has ended is retired by clearing its visible flag
                // params[9].
                if (actors[j].active == 0)
                    actors[j].params[9] = 0;
                if (actors[j].params[9] == 1) {
                    actors[j].flush();
                    // A sprite showing the caught/hit cell (offset + 2) no longer falls.
                    if (actors[j].action != actors[j].baseAction
                        + (actors[params[i]].params[10] << 1)
                                + 2)
                        actors[j].posY += actors[params[i]].params[11];
                    actors[j].animate();
                }
            }
        }
    }

    private void resetGame(Actor player, Actor[] actors)
    {
        player.setState(3);
        actors[0].setState(3);
        actors[1].setState(3);
        actors[3].finishState();

        params[4] = -1;
        params[8] = -2;
        params[11] = actors[0].posX;
        params[10] = actors[1].posX;
        params[9] = 0;
        params[13] = 0;

        Game.setTileFrame(actors[2].params[1], 2);
        actors[3].params[9] = 0;

        Game.setTimer(params[6] * 6, true);
    }

    private void updateScene(Actor player, Actor[] actors)
    {
        player.flush();
        player.animate();
        actors[0].flush();
        actors[0].animate();
        actors[1].flush();
        actors[1].animate();
        actors[3].flush();
        actors[3].animate();

        // params[8]: -2 slides actors[1] in, 0 and up counts the hold time, -3 sends it back off;
        // params[13] counts round units, each whole round adding 10.
        switch (params[8]) {
            case -3:
                if (actors[1].action == actors[1].baseAction + 1) {
                    if (actors[1].posX > params[10])
                        actors[1].posX   -= params[12] / 3;
                    if (actors[1].posX <= params[10]
                            && (actors[0].posX >= 240 - params[11]
                                    || params[4] == -1)) {
                        actors[1].posX = params[10];
                        params[8] = -2;
                        actors[1].setCell(actors[1].baseAction + 0);
                        actors[1].setState(3);
                        params[13] += 10;
                    }
                } else {
                    if (actors[3].active == 0) {
                        actors[3].params[9] = 1;
                        actors[3].setState(1);
                    }
                    if (actors[1].posX < 240 - params[10])
                        actors[1].posX   += params[12] / 3;
                    if (!actors[1].isOnScreen()) {
                        actors[3].params[9] = 0;
                        actors[3].finishState();
                        actors[1].posX = params[10];
                        params[8] = -2;
                        actors[1].setCell(actors[1].baseAction + 0);
                        actors[1].setState(3);
                        params[13] += 10;
                    }
                }
                break;
            case -2:
                if (actors[1].posX < 0) {
                    actors[1].posX   += params[12] / 3;
                    if (actors[1].posX >= 0) {
                        actors[1].posX = 0;
                        params[8] = 0;
                    }
                }
                break;
            default:
                params[8]++;
                if (params[8] >= params[6] / 2) {
                    if (actors[1].action != actors[1].baseAction + 1) {
                        actors[1].setCell(actors[1].baseAction + 1);
                        actors[1].setState(3);
                    }
                    if (params[8] >= params[6]) {
                        params[9] = 0;
                        params[8] = -3;
                    }
                }
                break;
        }

        // params[4]: -2 slides actors[0] in, 0 and up counts to the random delay params[5], -3
        // slides it out, -1 waits.
        switch (params[4]) {
            case -3:
                if (actors[0].posX < 240) {
                    actors[0].posX   += params[12];
                } else {
                    actors[0].posX = params[11];
                    params[4] = -1;
                }
                break;
            case -2:
                if (actors[0].posX < 0) {
                    actors[0].posX   += params[12];
                    if (actors[0].posX >= 0) {
                        actors[0].posX = 0;
                        params[5] = GameScreen.nextRandom() % params[3];
                        params[4] = 0;
                    }
                }
                break;
            case -1:
                // params[13] / 10 is the round number, indexing params[0..2]; values 1 and 2 start
                // a new pass only while actors[1] is holding.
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
                    if (actors[0].action != actors[0].baseAction + 1) {
                        actors[0].setCell(actors[0].baseAction + 1);
                        actors[0].setState(1);
                    } else if (actors[0].frame2
                            == actors[0].frameCount() - 1) {
                        // If the player is still holding its action cell when actors[0] finishes
                        // its animation, the turn is lost with event 0.
                        if (player.action == player.baseAction + 3) {
                            Game.moveDir = 0;
                            player.params[9] = 2;
                            endTurn(player, true);
                        }
                        actors[0].setCell(actors[0].baseAction + 0);
                        actors[0].setState(3);
                        params[4] = -3;
                    }
                }
                break;
        }

        if ((GameScreen.keysHeld & 0x20) != 0
                || (GameScreen.keysHeld & 0x4000) != 0) {
            if (player.action != player.baseAction + 3) {
                player.setCell(player.baseAction + 3);
                player.setState(3);
            } else if (params[8] >= 0) {
                // Holding for params[7] ticks while actors[1] is in place ends that cycle early and
                // gives one extra unit to params[13].
                params[9]++;
                if (params[9] >= params[7]) {
                    if (actors[1].action != actors[1].baseAction + 0) {
                        actors[1].setCell(actors[1].baseAction + 0);
                        actors[1].setState(3);
                    }
                    params[9] = 0;
                    params[8] = -3;
                    params[13]++;
                }
            }
        } else {
            if (actors[0].action == actors[0].baseAction + 1) {
                if (player.action != player.baseAction + 4) {
                    player.setCell(player.baseAction + 4);
                    player.setState(3);
                }
            } else {
                if (player.action != player.baseAction + 0) {
                    player.setCell(player.baseAction + 0);
                    player.setState(3);
                }
            }
        }

        // Three rounds reach 30; any leftover units become the event value.
        if (params[13] >= 30) {
            Game.moveDir = params[13] - 30;
            player.params[9] = 2;
            endTurn(player, true);
        }
    }


    /**
     * bg = 1 - draws only the backdrop
     * otherwise draws light 0, the cursor and light 1 (the cursor last
     * while it shows action baseAction + 3) and light 3 when it is shown
     */
    private static void paintMainSprites(Graphics g, Actor player, Actor[] actors, int pass)
    {
        if (pass == 1) {
            Game.drawTiles(g);
            return;
        }
        actors[0].needsRedraw = true;
        actors[0].drawSprite(g);
        if (player.action == player.baseAction + 3) {
            actors[1].needsRedraw = true;
            actors[1].drawSprite(g);
            player.needsRedraw = true;
            player.drawSprite(g);
        } else {
            player.needsRedraw = true;
            player.drawSprite(g);
            actors[1].needsRedraw = true;
            actors[1].drawSprite(g);
        }
        if (actors[3].params[9] == 1) {
            actors[3].needsRedraw = true;
            actors[3].drawSprite(g);
        }
    }

  public int state;
  public int counter;
  public int offsetX;
  public int offsetY;

  // Outro of a won round (Game.state 2); every other kind, and every lost round, takes
  // applyKind's.
  public final void prepareFrame(Actor target, Actor[] actors)
  {
  	switch (kind)
  	{
  		case 54:
  			planStepCycle(target, actors);
  			break;

  		case 57:
  			checkWin(actors);
  			break;

  		case 58:
  			animateLead(actors);
  			break;

  		case 63:
  			recomputeSlot(actors);
  			break;

  		case 64:
  			refreshFirst(actors);
  			break;

  		case 65:
  			shiftPlayer(target, actors);
  			break;

  		default:
  			applyKind(target, actors);
  			break;
  	}
  }

  public final void applyKind(Actor target, Actor[] actors)
  {
  	switch (kind)
  	{
  		case 53:
  			gatherFoes(target, actors);
  			// Nothing else shows the panel after a fail (endTurn(roads, false)): it comes once
  			// the foes have gathered.
  			if (params[8] == 1)
  				Game.showPanel();
  			break;

  		case 54:
  			planBlock(target, actors);
  			break;

  		case 55:
  			unloadIfIdle();
  			break;

  		case 59:
  			moveChain(target, actors);
  			break;

  		case 60:
  			updateFollower(target, actors);
  			break;

  		case 65:
  			scrollLanes(target, actors);
  			break;

  		case 66:
  			moveTowardTargets(actors);
  			break;

  		case 67:
  			updateBackdrop(actors);
  			break;

  		case 72:
  			updateJumpAnimation(target, actors);
  			break;

  		case 76:
  			updateLinkedSprites(actors);
  			break;

  		case 52:
  		case 57:
  		case 63:
  		case 74:
  			animateAll(actors);
  			break;

  		// Any kind without an update case stops animation globally rather than only for this
  		// actor.
  		default:
  			Game.transitionFlag = false;
  			break;
  	}
  }

  public final void drawSprite(Graphics graphics)
  {
  	if (sprite == null) return;

  	// Drawing happens once per needsRedraw; the flag is cleared afterwards, so nothing repaints
  	// until it is set again. A null sprite returns early and leaves the flag set.
  	if (needsRedraw)
  	{
  		// A non-negative frame takes priority over action; kind 37 labels draw only when both are
  		// negative.
  		if (frame >= 0)
  		{
  			sprite.paintFrame(graphics, frame, posX, posY, 0, 0, 0);
  		}
  		else if (action >= 0)
  		{
  			paint(graphics);
  		}
  		else
  		{
  			if (kind == 37)
  			{
  				drawLabel(graphics);
  			}
  		}
  		needsRedraw = false;
  	}
  }

  public final void paintByKind(Graphics graphics, Actor target, Actor[] actors, int pass)
  {
  	Game.setStageClip(graphics);
  	switch (kind)
  	{
  		case 50:
  			drawRow(graphics, target, actors, pass);
  			break;

  		case 51:
  			drawBoard(graphics, target, actors, pass);
  			break;

  		case 52:
  			drawLevel(graphics, target, actors, pass);
  			break;

  		case 53:
  			drawChase(graphics, target, actors, pass);
  			break;

  		case 54:
  			drawLampRow(graphics, target, actors, pass);
  			break;

  		case 55:
  			drawLane(graphics, target, actors, pass);
  			break;

  		case 56:
  			paintFrame(graphics, target, actors, pass);
  			break;

  		case 57:
  			paintAll(graphics, target, actors, pass);
  			break;

  		case 58:
  			drawScene(graphics, target, actors, pass);
  			break;

  		case 59:
  			drawChain(graphics, target, actors, pass);
  			break;

  		case 60:
  			drawGroup(graphics, target, actors, pass);
  			break;

  		case 61:
  			drawWipe(graphics, target, actors, pass);
  			break;

  		case 62:
  			drawWaveGroup(graphics, target, actors, pass);
  			break;

  		case 63:
  			drawAll(graphics, target, actors, pass);
  			break;

  		case 64:
  			drawPair(graphics, target, actors, pass);
  			break;

  		case 65:
  			paintIntro(graphics, target, actors, pass);
  			break;

  		case 66:
  			drawCraneScene(graphics, target, actors, pass);
  			break;

  		case 67:
  			paintRoad(graphics, target, actors, pass);
  			break;

  		case 68:
  			paintScene(graphics, target, actors, pass);
  			break;

  		case 69:
  			paintHopGame(graphics, target, actors, pass);
  			break;

  		case 70:
  			paintCatchGame(graphics, target, actors, pass);
  			break;

  		case 71:
  			paintLaneGame(graphics, target, actors, pass);
  			break;

  		case 72:
  			drawLayers(graphics, target, actors, pass);
  			break;

  		case 73:
  			drawDuelScene(graphics, target, actors, pass);
  			break;

  		case 74:
  			drawMain(graphics, target, actors, pass);
  			break;

  		case 75:
  			paintMainSprites(graphics, target, actors, pass);
  			break;

  		case 76:
  			paintLevel(graphics, target, actors, pass);
  			break;

  		case 77:
  			paintSprites(graphics, target, actors, pass);
  			break;

  		case 78:
  			drawStart(graphics, target, actors, pass);
  			break;

  		case 79:
  			drawFrame(graphics, target, actors, pass);
  			break;

  		case 80:
  			drawBackground(graphics, target, actors, pass);
  			break;

  		case 81:
  			drawStage(graphics, target, actors, pass);
  			break;
  	}
  	// Cleared after any kind, including kinds with no case, so an unknown kind still counts as
  	// painted.
  	needsRedraw = false;
  }

  private void drawLabel(Graphics graphics)
  {
  	// Mode 3 toggles the palette on every redraw
  	if (params[4] == 3)
  	{
  		// Mode 3 flips params[5] between 0 and 1 on each call, so the palette alternates only
  		// while something keeps setting needsRedraw; any value above 0 counts as "on" and drops to
  		// 0.
  		params[5] = (params[5] > 0) ? 0 : 1;
  	}

  	sprite.variant = params[5];
  	GameScreen.drawTextSimple(graphics, sprite, params[3], params[4], posX, posY, 1);

  	// The dirty width is always 120 pixels regardless of the text, and the height is module 0's
  	// height, so longer or multi-line labels are only partly invalidated.
  	Game.addClipRect(posX, posY, 120, sprite.moduleHeights[0]);
  }

  public static int interpolate(int x1, int y1, int x2, int y2, int x)
  {
      int dy = y2 - y1;
      int dx = x2 - x1;
      // A vertical line (equal x values) has no slope; the second y value is returned instead of
      // dividing by zero.
      if (dx == 0) return y2;
      // Integer division truncates at each step, so the result can drift by one. With (0,0)-(10,5)
      // and x=4 the intercept is 0 and the result is 5*4/10 = 2.
      int b = y1 - dy * x1 / dx;
      return dy * x / dx + b;
  }

  /** Inverse of interpolate(): given a point on the line through (x1,y1)-(x2,y2), return x for a given y. */
  public static int solveInterpolation(int x1, int y1, int x2, int y2, int y)
  {
    int dy = y2 - y1;
    int dx = x2 - x1;
    // Both a vertical and a horizontal line fall back to x2, since x cannot be solved for either.
    if (dx == 0) return x2;
    int b = y1 - (dy * x1) / dx;
    if (dy == 0) return x2;
    // With (0,0)-(10,5) and y=2 the intercept is 0 and the result is 2*10/5 = 4, matching
    // interpolate in reverse.
    return ((y - b) * dx) / dy;
  }

  /** Arc value: 4*h*(l*x - x*x) / (l*l) — parabola shape. */
  private static int arcValue(int l, int h, int x)
  {
    // l must not be 0. With l=10, h=8 and x=5 the result is 32*25/100 = 8, the peak; x=0 or x=l
    // gives 0. Large arguments can overflow int before the division.
    return ((4 * h) * (l * x - x * x)) / (l * l);
  }

  /**
   * Squared distance from point (px,py) to the line through (x1,y1)-(x2,y2).
   * Returns (d*d)/(k*k+m*m) where d = k*px + m*py + c for the implicit line equation.
   */
  private static int lineDistance(int px, int py, int x1, int y1, int x2, int y2)
  {
    int k;
    int m;
    int c;
    if (x1 == x2)
    {
      k = 1;
      m = 0;
      c = -x1;
    }
    else if (y1 == y2)
    {
      k = 0;
      m = 1;
      c = -y2;
    }
    else
    {
      // The slope is scaled by 100 and truncated so it stays in integer math, which makes the
      // result approximate. It is also negated, so the line reads as k*x + 100*y + c = 0.
      k = 100 * (y2 - y1) / (x1 - x2);
      m = 100;
      c = -(k * x1 + m * y1);
    }
    int d = k * px + m * py + c;
    // The result is squared, so it compares against a squared threshold. d*d overflows int once d
    // passes about 46340.
    return (d * d) / (k * k + m * m);
  }

  /** Squared Euclidean distance from point (ax,ay) to (bx,by). */
  private static int squaredDistance(int ax, int ay, int bx, int by)
  {
      int dx = ax - bx;
      int dy = ay - by;
      return dx * dx + dy * dy;
  }

  /** Returns true if the collision boxes of two actors overlap. Uses params[5..8] as (x,y,w,h). */
  private static boolean overlapsBox(Actor a, Actor b)
  {
    return rectsOverlap(a.posX + a.params[5], a.posY + a.params[6],
        a.params[7], a.params[8],
        b.posX + b.params[5], b.posY + b.params[6],
        b.params[7], b.params[8]);
  }

  /** Returns true if the frame bounding boxes of two actors overlap. */
  private static boolean overlapsPath(Actor a, Actor b)
  {
    int ax = frameCoord(a.sprite, a.action, a.frame2, a.posX, a.posY, 0);
    int ay = frameCoord(a.sprite, a.action, a.frame2, a.posX, a.posY, 2);
    int aw = frameCoord(a.sprite, a.action, a.frame2, a.posX, a.posY, 1) - ax;
    int ah = frameCoord(a.sprite, a.action, a.frame2, a.posX, a.posY, 3) - ay;
    int bx = frameCoord(b.sprite, b.action, b.frame2, b.posX, b.posY, 0);
    int by = frameCoord(b.sprite, b.action, b.frame2, b.posX, b.posY, 2);
    int bw = frameCoord(b.sprite, b.action, b.frame2, b.posX, b.posY, 1) - bx;
    int bh = frameCoord(b.sprite, b.action, b.frame2, b.posX, b.posY, 3) - by;
    return rectsOverlap(ax, ay, aw, ah, bx, by, bw, bh);
  }

  /** Returns true if two axis-aligned rectangles (x,y,w,h) overlap. */
  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // Edges that only touch count as overlapping, because the tests use >=.
    return y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2;
  }

  /**
   * Checks whether two actors' collision boxes overlap horizontally, using x in place of the
   * second actor's own x for one of its edges. Collision boxes use params[5] and params[7] as (x,w).
   */
  private static boolean overlapsInLane(Actor first, Actor second, int x)
  {
    int leftA;
    int rightB;
    int rightA;
    int leftB;
    // One edge of second's box is taken from x and the other from second.posX. This covers the
    // horizontal span between the old and new position, so a fast move cannot jump past first.
    if (second.posX >= x)
    {
      leftA = x + second.params[5];
      rightB = first.posX + first.params[5] + first.params[7];
      rightA = second.posX + second.params[5] + second.params[7];
      leftB = first.posX + first.params[5];
    }
    else
    {
      leftA = first.posX + first.params[5];
      rightB = x + second.params[5] + second.params[7];
      rightA = first.posX + first.params[5] + first.params[7];
      leftB = second.posX + second.params[5];
    }

    return leftA <= rightB && rightA >= leftB;
  }

  /** Sets a clip rectangle using the frame's bounding box (from tile tables). */
  public static void setClipForFrame(Graphics graphics, Sprite sprite, int spriteId, int frame, int originX, int originY)
  {
    int offset = (sprite.animStart[spriteId] + frame) * 5;
    byte xOffset = sprite.frameData[offset + 2];
    byte yOffset = sprite.frameData[offset + 3];
    // Each frame record is 5 bytes: byte 0 is a module index (unsigned), and bytes 2 and 3 are
    // signed x and y offsets. Each module record is 4 bytes: x, y, then unsigned width and height.
    int dataIndex = (sprite.frameData[offset] & 255) << 2;
    int clipX = xOffset + sprite.moduleData[dataIndex + 0];
    int clipY = yOffset + sprite.moduleData[dataIndex + 1];
    int clipW = sprite.moduleData[dataIndex + 2] & 255;
    int clipH = sprite.moduleData[dataIndex + 3] & 255;
    graphics.setClip(originX + clipX, originY + clipY, clipW, clipH);
  }

  // Frame bounding-box edges: 0 = left, 1 = right, 2 = top, 3 = bottom
  private static int frameCoord(Sprite sprite, int spriteId, int frame, int originX, int originY, int component)
  {
    int offset = (sprite.animStart[spriteId] + frame) * 5;
    byte xOffset = sprite.frameData[offset + 2];
    byte yOffset = sprite.frameData[offset + 3];
    int dataIndex = (sprite.frameData[offset] & 255) << 2;
    int clipX = xOffset + sprite.moduleData[dataIndex + 0];
    int clipY = yOffset + sprite.moduleData[dataIndex + 1];
    int clipW = sprite.moduleData[dataIndex + 2] & 255;
    int clipH = sprite.moduleData[dataIndex + 3] & 255;

    switch (component)
    {
      case 0: return originX + clipX;
      case 1: return originX + clipX + clipW;
      case 2: return originY + clipY;
      case 3: return originY + clipY + clipH;
    }
    // Any component outside 0..3 returns 0 rather than an edge.
    return 0;
  }

  private static int frameWidth(Sprite sprite, int spriteId, int frame)
  {
    return frameCoord(sprite, spriteId, frame, 0, 0, 1) - frameCoord(sprite, spriteId, frame, 0, 0, 0);
  }

  public static int frameHeight(Sprite sprite, int spriteId, int frame)
  {
    return frameCoord(sprite, spriteId, frame, 0, 0, 3) - frameCoord(sprite, spriteId, frame, 0, 0, 2);
  }

  /**
   * Measures the current text (up to the first line break, unless the entry marker is -1) using
   * the sprite's glyph tables. Stores the widest line width in params[7], the smallest glyph top
   * offset in params[9] and the text height in params[8].
   */
  public final void layoutText()
  {
  	byte[] stringData = GameScreen.textData[this.params[3]];
  	int marker = GameScreen.getTextEntry(this.params[3], this.params[4]);
  	int length = GameScreen.getTextSpan(this.params[3], this.params[4], marker);
  	int offset = marker;
  	int end = offset + length;
  	boolean lineBreak = false;
  	int maxWidth = 0;
  	int lineWidth = 0;
  	int glyphTop = 0;
  	// 320 works as a starting minimum and assumes no glyph top offset reaches it. Empty text
  	// leaves params[9] at 320 and params[8] at -320.
  	int minTop = 320;
  	int maxBottom = 0;
  	for (int i = offset; i < end && !lineBreak; i++)
  	{
  		int c = stringData[i] & 255;
  		if (c > 32)
  		{
  			// c comes from a byte masked with 255, so it can never exceed 'ÿ' (255). This branch
  			// never maps to 0.
  			c = (c > 'ÿ') ? 0 : c;
  			c = Sprite.index[c] & 255;
  		}
  		else
  		{
  			if (c == 32)
  			{
  				// Space character width = moduleWidths[0] + spacing
  				lineWidth += this.sprite.moduleWidths[0] & 255;
  				// fontData[1] acts as a spacing value, and the -1 is applied per character.
  				lineWidth += this.sprite.fontData[1] - 1;
  				continue;
  			}
  			else if (c == 10)
  			{
  				lineBreak = true;
  			}
  		}

  		if (lineBreak)
  		{
  			// With marker -1, line breaks reset the line width but measuring continues through all
  			// lines; otherwise measuring stops at the first break.
  			if (marker == -1)
  			{
  				lineBreak = false;
  			}
  			lineWidth = 0;
  		}
  		else
  		{
  			// Char advance = moduleWidths[module] - fontData[c*4+1] + fontData[1] - 1
  			int advIdx = this.sprite.fontData[c << 2] & 255;
  			lineWidth += (this.sprite.moduleWidths[advIdx] & 255)
  					- this.sprite.fontData[(c << 2) + 1]
  					+ this.sprite.fontData[1]
  					- 1;
  			int glyphHeight = this.sprite.moduleHeights[advIdx] & 255;
  			glyphTop = this.sprite.fontData[(c << 2) + 2];
  			if (glyphTop < minTop)
  			{
  				minTop = glyphTop;
  			}

  			if (glyphTop + glyphHeight > maxBottom)
  			{
  				maxBottom = glyphTop + glyphHeight;
  			}

  			if (lineWidth > maxWidth)
  			{
  				maxWidth = lineWidth;
  			}
  		}
  	}

  	this.params[7] = maxWidth + 1;
  	// This value and the height below depend on the glyph offsets in fontData, not on the line
  	// count.
  	this.params[9] = minTop;
  	this.params[8] = maxBottom - minTop;
  }

  private static int totalLength(Sprite sprite, int spriteId)
  {
    int sum = 0;
    int numParts = sprite.getFrameCount(spriteId);

    // Sums the durations of every frame in the animation, giving its full length in ticks.
    for (int part = 0; part < numParts; part += 1)
    {
      sum += sprite.getFrameDelay(spriteId, part);
    }

    return sum;
  }

  /** Checks if the actor's frame bounding box overlaps the viewport (0,48,240,242). */
  public final boolean isOnScreen()
  {
    // The same frame lookup as frameCoord, using action as the animation and frame2 as the frame
    // inside it.
    int clipStart = (sprite.animStart[action] + frame2) * 5;
    byte xOffset = sprite.frameData[clipStart + 2];
    byte yOffset = sprite.frameData[clipStart + 3];
    int clipData = (sprite.frameData[clipStart] & 255) << 2;
    int clipX = xOffset + sprite.moduleData[clipData + 0];
    int clipY = yOffset + sprite.moduleData[clipData + 1];
    int clipW = sprite.moduleData[clipData + 2] & 255;
    int clipH = sprite.moduleData[clipData + 3] & 255;

    // The viewport starts 48 pixels down and is 240x242, so it spans y 48..290. Touching an edge
    // still counts as visible.
    return rectsOverlap(posX + clipX, posY + clipY, clipW, clipH, 0, 48, 240, 242);
  }

  /** Checks if the actor's bounding box is visible in the viewport (0,48,240,242), using 'frame'. */
  public final boolean isVisibleAt()
  {
    // Here frame indexes moduleData directly, as a module with no frame offset, unlike isOnScreen.
    int clipStart = frame << 2;
    byte xOffset = sprite.moduleData[clipStart + 0];
    byte yOffset = sprite.moduleData[clipStart + 1];
    int clipW = sprite.moduleData[clipStart + 2] & 255;
    int clipH = sprite.moduleData[clipStart + 3] & 255;

    return rectsOverlap(posX + xOffset, posY + yOffset, clipW, clipH, 0, 48, 240, 242);
  }

}
