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
                    homeY = 48 + (0xf2 - (sprite.data[0] & 0xff) >> 1);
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
        Game.storeImage( idx, image, mask );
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

    public final void setState( int new_state )
    {
        flush();
        // States up to 3 play forward from frame 0. Higher states play backward, so they start on
        // the last frame.
        if( new_state <= 3 )
            frame2 = 0;
        else
            frame2 = sprite.getFrameCount( action ) - 1;
        speed = 0;
        active = new_state;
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
                if( Game.dirtyMode == 1 && isVisible() )
                    if( kind == 37 )
                        Game.markDirty( 0, posY + params[9], 320, params[8] );
                    else
                        Game.markDirtyFrame( sprite, action, frame2, posX, posY );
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
            resetRound3( player, actors );
            break;

        case 60:
            resetStage( player, actors );
            break;

        case 72:
            resetRound2( player, actors );
            break;

        case 81:
            resetRound( player, actors );
            break;

        case 70:
            initRound( player, actors );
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
            arrangeRows( player, actors );
            break;

        case 73:
            resetAll( player, actors );
            break;

        case 77:
            initLevel2( player, actors );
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
            startWave( player, actors );
            break;

        case 54:
            startWipe( player, actors );
            break;

        case 55:
            resetBoard( player, actors );
            break;

        case 56:
            chooseTarget( player, actors );
            break;

        case 57:
            initRound2( player, actors );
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
            resetActors( actors );
            break;

        case 51:
            initLevel3( player, actors );
            break;

        case 52:
            setupBonus( player, actors );
            break;
        }
    }

    // Applies the j-th block of i (index, value) pairs to params
    private void applyRecords( int records[], int i, int j )
    {
        // records is a flat list of (index, value) pairs. Block j of i pairs starts at 2*i*j; for
        // example, i=3 and j=2 covers indices 12 to 17.
        int k = (i * j) << 1;
        int l = k + (i << 1);
        for( int i1 = k; i1 < l; i1 += 2 )
            params[records[i1]] = records[i1 + 1];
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
        Game.setTimeLimit( params[11] * (params[10] + params[0]), true );
    }

    private void advanceScroll( Actor player, Actor actors[] )
    {
        int head = params[4];
        int l = params[5];
        int count = params[0];
        int i1 = params[10];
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
                Game.rating = 3 - (d >= 3 ? 2 : d);
            }
            else
            {
                Game.rating = 0;
                endTurn( player, true );
            }
            return;
        }
        // The window moves once every params[11] ticks. The first tick (l == 0) redraws without
        // advancing.
        if( l % params[11] == 0 )
        {
            if( l > 0 )
                params[4]++;
            head = params[4];
            int n = head;
            // This walks back over params[10]+1 actors from head. The oldest returns home on frame
            // 0, head drops 6*(i1/2), the newer half rises 6 and the older half sinks 6.
            for( ; n >= 0 && n >= head - i1; n-- )
            {
                if( n < count )
                {
                    actors[n].flush();
                    if( n == head - i1 )
                    {
                        actors[n].frame2 = 0;
                        actors[n].posY = actors[n].homeY;
                    }
                    else
                    {
                        actors[n].frame2 = 1;
                        if( head == n )
                            actors[n].posY = actors[n].homeY + (6 * (i1 >> 1));
                        else if( (head - n) <= (i1 >> 1) )
                            actors[n].posY -= 6;
                        else
                            actors[n].posY += 6;
                    }
                }
            }
            player.animate();
            // The turn ends once the window's tail has passed the last actor.
            if( head - i1 >= count )
            {
                endTurn( player, true );
                return;
            }
        }
        else if( player.params[9] == 0 )
            player.animate();
        params[5]++;
    }

    private void drawRow( Graphics g, Actor player, Actor actors[], int i )
    {
        // The clip runs from y 48 to the bottom of the params[1] rows of height params[3].
        g.setClip( 0, 48, 240, (posY + (params[1] * params[3])) - 48 );
        for( int j = 0; j < params[0]; j++ )
        {
            if( i == 1 || Game.redrawFlag == 0 || needsRedraw )
                actors[j].needsRedraw = true;
            if( actors[j].needsRedraw || (needsRedraw && i == 0) || (player.needsRedraw && j == params[6]) )
            {
                if( needsRedraw )
                    actors[j].needsRedraw = true;
                // Frame 0 draws in mode 1, any other frame in mode 0.
                actors[j].sprite.drawMode = actors[j].frame2 == 0 ? 1 : 0;
                if( j == params[6] )
                {
                    // The player fills row params[7] of the chosen column. Other rows use actions
                    // from 4 upward, skipping one number, so they stay contiguous around the
                    // player.
                    for( int k = 0; k < params[1]; k++ )
                        if( params[7] == k )
                        {
                            if( i != 1 )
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

    private void initLevel3( Actor player, Actor actors[] )
    {
        params[0] = 0;
        params[1] = 10 + (GameScreen.nextRandom() % 20);
        params[5] = 0;
        params[10] = params[7] + 0;
        params[11] = params[8] + 48;
        player.setPosition( actors[2 + params[3]].posX, actors[2 + params[3]].posY );
        actors[actors.length - 2].drawSprite( Game.buffer );
        actors[actors.length - 1].drawSprite( Game.buffer );
        actors[1].setState( 3 );
        actors[0].needsRedraw = false;
        // The time limit is the random wait params[1] plus 240 divided by the step params[6],
        // which must be non-zero.
        Game.setTimeLimit( params[1] + (240 / params[6]), true );
    }

    private void stepEnemies( Actor player, Actor actors[] )
    {
        boolean flag = false;
        int i = actors[1].posX;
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
            if( i >= params[10] )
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
        boolean flag1 = false;
        for( int k = 2; k < actors.length - 2; k++ )
            if( k != 2 + params[3] )
            {
                boolean flag2;
                // collides() runs for every actor; the state changes only for those still holding
                // params[9] > 0.
                if( (flag2 = collides( actors[k], actors[1], i )) && actors[k].params[9] > 0 )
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
                flag = collides( player, actors[1], i );
            }
            else
            {
                player.setState( 4 );
                player.setData( 9, 1 );
            }
        if( flag || Game.rating > 0 || actors[1].posX < params[10] )
        {
            if( flag )
            {
                // This needs params[4] >= 3. The thirds remaining give i1 from 0 to 3, which rates
                // 1, 2, 3 and 3. For example, 9 and 2 give 7/3 = 2, so the rating is 3.
                int i1 = (params[4] - params[5]) / (params[4] / 3);
                Game.rating = 1 + (i1 == 3 ? 2 : i1);
                actors[1].action++;
                actors[1].setState( 1 );
            }
            // The turn ends only after the player's animation settles and either a rating exists
            // or actors[2] is idle.
            if( (player.params[9] == 0 || player.active == 0 || player.isAtLastFrame()) && (Game.rating > 0 || actors[2].active == 0) )
                endTurn( player, true );
        }
        params[0]++;
    }

    private void drawBoard( Graphics g, Actor player, Actor actors[], int i )
    {
        if( i == 1 )
        {
            actors[actors.length - 2].needsRedraw = true;
            actors[actors.length - 2].drawSprite( g );
        }
        // When the player moves, its neighbouring columns are marked for redraw.
        if( player.needsRedraw && (params[3] < params[2] - 1) )
            actors[1 + params[3] + 2].needsRedraw = true;
        if( player.needsRedraw && (params[3] < params[2] - 1) )
            actors[1 + params[3]].needsRedraw = true;
        if( actors[2].needsRedraw && params[3] > 1 )
            actors[3].needsRedraw = true;
        for( int j = 0; j < actors.length - 2; j++ )
        {
            // On a full pass (i == 1) board actors are reset; otherwise they are only flagged. The
            // player's column is left to the player.
            if( i == 1 || needsRedraw || Game.redrawFlag == 0 )
                if( j > 1 && j != 2 + params[3] )
                {
                    if( i == 1 )
                        actors[j].reset();
                    else
                        actors[j].needsRedraw = true;
                }
                else if( j > 1 )
                    actors[j].needsRedraw = false;
            boolean flag = j > 1 && actors[j].needsRedraw;
            actors[j].drawSprite( g );
            if( flag && i != 1 )
            {
                // The last actor is redrawn clipped to each repainted frame so it stays on top.
                setClipForFrame( g, actors[j].sprite, actors[j].action, actors[j].frame2, actors[j].posX, actors[j].posY );

                actors[actors.length - 1].needsRedraw = true;
                actors[actors.length - 1].drawSprite( g );
                Game.restoreClip( g );
            }
        }

        if( i != 1 )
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

        int j1 = frameWidth( actors[1].sprite, actors[1].action, actors[1].frame2 );
        int i = frameHeight( actors[1].sprite, actors[1].action, actors[1].frame2 );

        int k1 = frameWidth( actors[3].sprite, actors[3].action, actors[3].frame2 );
        int i1 = frameHeight( actors[3].sprite, actors[3].action, actors[3].frame2 );

        if( (GameScreen.nextRandom() % 2) == 0 )
        {
            params[11] = -1;
            actors[0].action = 4;
            // The mover starts 3 pixels beyond the left edge and travels in direction params[11].
            actors[0].posX = -(3 + frameWidth( actors[0].sprite, actors[0].action, actors[0].frame2 ));
            // (0x20 - w) >> 1 centres a frame in a 32-wide slot, and 24 - h does the same
            // vertically.
            actors[1].posX = (actors[0].posX + 20) + (0x20 - j1 >> 1);
        }
        else
        {
            params[11] = 1;
            actors[0].action = 5;
            // 243 puts the mover just past the 240-wide screen.
            actors[0].posX = 243;
            actors[1].posX = actors[0].posX + (0x20 - j1 >> 1);
        }
        actors[1].posY = actors[0].posY + (24 - i >> 1);
        for( int j = 4; j < actors.length; j++ )
            if( j != params[5] + 3 + 1 )
            {
                Game.buffer.setClip( (j - 4) * params[2], posY, params[2], params[1] * params[3] );
                actors[j].sprite.drawMode = 1;
                actors[j].drawSprite( Game.buffer );
            }

        player.setPosition( actors[params[5] + 3 + 1].posX, actors[params[5] + 3 + 1].posY + (params[6] * params[3]) );
        actors[2].action = 8;
        actors[2].setPosition( params[2] * (params[5] + 1), (posY - actors[3].sprite.getCellHeight( 0 ) + (params[3] * params[6])) - 5 );
        actors[3].setPosition( actors[2].posX + (0x20 - k1 >> 1), actors[2].posY + (24 - i1 >> 1) );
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
        Game.setTimeLimit( m, true );
    }

}
