/*
 * Advances and draws one game object per instance. update() runs one tick by switching on state
 * and then on kind, and draw() picks a sprite from the same fields. overlaps(), isInPlayerTile(),
 * alignToTileCenter() and think() serve those branches. The branches read and write shared data in
 * GameCanvas (the player, the effects array, camera, scripts, portalData) and in GameData (sprite
 * indices, route records, view size). Route branches reload state and kind from five-byte records,
 * so an actor can take a different branch on its next tick. The constructor runs reset(), and the
 * branches rely on its defaults: health 1024, routeIndex -1 and targetX 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One actor whose fields are read differently for each state and kind. Positions use 128 units per
 * tile, and branches end the actor by setting flags bit 4 and calling GameCanvas.releaseEffect(this).
 */
public final class Actor
{
    /**
     * The projectile scan reads this flag and skips any slot in GameCanvas.effects where it is
     * false; reset() clears it.
     */
    public boolean active = false;
    
    public byte state;     // Tipo do ator
    public int posX;          // x (Fixed Point)
    public int posY;          // y (Fixed Point)
    public byte facing;        // Direção: 0=direita, 1=esquerda
    /**
     * Bit 4 is set just before every releaseEffect call in update except the off-screen releases;
     * the kind 3 and kind 4 death branches also clear bit 2.
     */
    public byte flags;         // Flags de estado
    /**
     * Besides choosing the sprite offset in draw, frame works as a step counter in the enemy modes
     * and as the started switch in state 10.
     */
    public int frame = 0;         // Frame de animação
    /**
     * In state 6 the values are 0 idle, 2 wait, 4 attack, 6 walk and 42 dying; state 11 kind 1
     * uses it as the open or close direction.
     */
    public int mode = 0;         // Estado de IA
    /**
     * The projectile subtracts from this per hit, and a value at or below 0 sends an enemy into
     * mode 42. From 1024, a kind 2 enemy dies on the third hit (640, 256, -128).
     */
    public int health = 1024;
    
    //portais data
    
    public byte tileX;         // Posição em tiles X
    /**
     * Both tile bytes are masked with 0xff when they index GameCanvas.portalData, so they are read
     * as 0 to 255, and the -1 from reset() becomes 255.
     */
    public byte tileY;         // Posição em tiles Y
    
    public byte kind;     // Subtipo do ator
    /**
     * Index of the current five-byte record in GameData.collisionMap; it starts at -1, so the
     * first forward step reads record 0.
     */
    public byte routeIndex; // Posição atual na sequência de rotas
    
    /**
     * draw() renders nothing while this is false; update ignores it.
     */
    public boolean visible;
    
    public int timer = 0;         // Timer genérico da FSM
    
    /**
     * In state 10, a targetX of 0 starts movement at once and makes the off-screen check ignore
     * the target; kind 3 enemies walk toward targetX when the player is not near.
     */
    public int targetX;           // Posição destino
    public int targetY;           // Posição destino
    
    public Actor()
    {
        reset();
    }
    
    /**
     * Leaves state, kind, facing, flags and the tile bytes' meaning to the caller; only positions,
     * timers, animation, AI mode and health go back to defaults.
     */
    public final void reset()
    {
        active = false;
        visible = false;
        tileX = -1;
        tileY = -1;
        routeIndex = -1;
        frame = 0;
        timer = 0;
        posX = 0;
        posY = 0;
        targetX = 0;
        targetY = 0;
        health = 1024;
        mode = 0;
    }
    
    
    /**
     * Runs one tick of the branch for state, which may move, animate, hurt the player or enemies,
     * start scripts, change state and kind, or release the actor. Afterwards the actor is released
     * if it lies outside the camera margin.
     */
    public final void update()
    {
        switch (state)
        {
            case 11:
                
                
                // Kind 0 stays at frame 4, so it always hurts; kind 1 cycles between 0 and 4.
                if( kind == 0 )
                {
                    
                    frame = 4;
                    
                }
                else if( kind == 1 )
                {
                    
                    timer++;
                    
                    // Trace for kind 1: timer passes 30 at frame 0, mode becomes 1, and frame
                    // climbs from 1 to 4 over four ticks, at which point timer resets. After 30
                    // more ticks, frame 4 flips mode to 0 and frame falls back to 0 the same way,
                    // so each end is held for 30 ticks.
                    if( timer > 30 )
                    {
                        
                        if( frame == 0 )
                            mode = 1;
                        
                        if( frame == 4 )
                            mode = 0;
                        
                        if( mode == 1 )
                        {
                         
                            frame++;
                            
                            if( frame >= 4 )
                            {
                                
                                frame  = 4;
                                timer = 0;
                                
                            }
                            
                        }
                        else
                        {
                            
                            frame--;
                            
                            if( frame <= 0 )
                            {
                                
                                frame  = 0;
                                timer = 0;
                                
                            }
                            
                        }
                        
                    }
                    
                }
                
                // Any frame above 0 is harmful. The box runs from half a tile left of posX to one
                // and a half tiles right, one tile tall above posY, and costs the player 64 health
                // on every tick of contact.
                if( frame > 0 )
                {
                    
                    if
                    (
                        
                        GameCanvas.player.hitsBox
                        (
                            
                            (posX - 64),
                            (posY - 128),
                            ((posX + 64) + 128),
                            (posY)
                            
                        )
                        
                    )
                    {
                        
                        GameCanvas.player.adjustHealth(-64);
                        
                    }
                    
                }
                
                break;
            
            case 0: // Projétil
                
                // Moves one whole tile per tick, so each tick's probe lands on the next tile;
                // frame toggles between two sprites.
                posX += facing == 0 ? 128 : -128;
                frame++;
                if (frame > 1) frame = 0;
                
                // The probe is half a tile above posY, and any hit ends the projectile. If the
                // struck actor slot has a non-negative animState, it becomes
                // GameCanvas.activeActor and sound 2 plays; otherwise sound 1 plays.
                if( GameCanvas.hitTest( posX, posY - 64, 0, 3 ) != -1 )
                {
                    
                    if( GameCanvas.hitActor != -1 && GameCanvas.actors[ GameCanvas.hitActor ].animState >= 0 )
                    {
                        
                        GameCanvas.activeActor = GameCanvas.hitActor;
                        GameCanvas.playSound( 2, false );
                        
                    }
                    else
                    {
                        
                        GameCanvas.playSound( 1, false );
                        
                    }
                    
                    // The impact effect is placed 96 units behind the travel direction and 64
                    // lower, and the break skips the enemy scan below.
                    GameCanvas.spawnEffect( 30, ( posX + ( facing == 0 ? -96 : 96 ) ), ( posY + 64 ), facing, -1, -1, false );
                    
                    this.flags |= 4;
                    
                    GameCanvas.releaseEffect( this );
                    
                    break;
                    
                }
                
                //Enemy
                for( int a = 0; a < 20; a++ )
                {
                    
                    // The loop does not stop after a hit, so every overlapping enemy in the first
                    // 20 slots of GameCanvas.effects is damaged on the same tick.
                    if
                    (
                        
                        GameCanvas.effects[ a ].active &&
                        GameCanvas.effects[ a ].state == 6 &&
                        GameCanvas.effects[ a ].kind >= 2 &&
                        GameCanvas.effects[ a ].mode != 42 &&
                        GameCanvas.effects[ a ].overlaps
                        (
                            
                            posX - 64,
                            posY - 64,
                            posX + 64,
                            posY
                            
                        )
                        
                    )
                    {
                        
                        int dmg = 0;
                        
                        // Damage depends on kind and mode. Kind 2 is immune in mode 4, kind 3 in
                        // modes 0 and 4, and kinds 4 and 6 take damage only in mode 0. Any other
                        // kind takes none but still ends the projectile. From 1024, kinds 3 and 4
                        // fall in two hits and kind 6 in seven (1024 - 7 * 153 = -47).
                        if( GameCanvas.effects[ a ].kind == 2 )
                        {
                            
                            if( GameCanvas.effects[ a ].mode != 4 )
                                GameCanvas.effects[ a ].health -= 384;
                            
                        }
                        else if( GameCanvas.effects[ a ].kind == 3 )
                        {
                            
                            if( GameCanvas.effects[ a ].mode != 4 && GameCanvas.effects[ a ].mode != 0 )
                                GameCanvas.effects[ a ].health -= 768;
                            
                        }
                        else if( GameCanvas.effects[ a ].kind == 4 )
                        {
                            
                            if( GameCanvas.effects[ a ].mode == 0 )
                                GameCanvas.effects[ a ].health -= 767;
                            
                        }
                        else if( GameCanvas.effects[ a ].kind == 6 )
                        {
                            
                            if( GameCanvas.effects[ a ].mode == 0 )
                                GameCanvas.effects[ a ].health -= 153;
                            
                        }
                        
                        this.flags |= 4;
                        
                        GameCanvas.releaseEffect( this );
                        
                        //Enemy death
                        if( GameCanvas.effects[ a ].health <= 0 )
                        {
                            
                            // Mode 42 starts the death animation in that enemy's own update and,
                            // through the mode != 42 test above, stops any further hits on it.
                            GameCanvas.effects[ a ].mode = 42;
                            GameCanvas.effects[ a ].frame = 0;
                            
                        }
                        
                    }
                    
                    
                }
                
                break;
                
            // The tile test uses >> 7, so any point inside the same 128-unit cell matches;
            // negative coordinates shift toward minus infinity.
            case 1:
                // Trigger script quando jogador pisa (tile)
                if ((posX >> 7) == (GameCanvas.player.posX >> 7) && (posY >> 7) == (GameCanvas.player.posY >> 7))
                {
                    // Fires on the first tick the player shares this tile, then starts script kind
                    // and releases the actor.
                    flags |= 4;
                    GameCanvas.startScript(kind);
                    GameCanvas.releaseEffect(this);
                }
                break;
                
            // Plain three-frame loop 0, 1, 2 with no other effect.
            case 2:
                frame++;
                if (frame > 2) frame = 0;
                break;
                
            case 8:
                // tickEffects clears the shield before the effects run, so it holds only while the
                // player shares the tile of one such actor, faces the other way and is in baseState 0.
                if (isInPlayerTile() && facing != GameCanvas.player.facing && GameCanvas.player.baseState == 0) {
                    GameCanvas.player.hasShield = true;
                }

                // Fires only on the tick when phaseTimer is 1 while the player is in baseState 44,
                // so the script and the route step run once per such phase. Input is reset and the
                // shield dropped first.
                if (GameCanvas.player.baseState == 44 && GameCanvas.player.phaseTimer == 1) {
                    GameCanvas.resetInput();
                    GameCanvas.player.hasShield = false;
                    GameCanvas.startScript(kind);
                    
                    // Avança na sequência de rotas
                    routeIndex++;
                    // Stores the new routeIndex at portalData[tileX][tileY + 1].
                    GameCanvas.portalData[(tileX & 0xff)][ (tileY & 0xff) + 1 ] = routeIndex;

                    // Byte 0 of the record is the next state and byte 4 the next kind; with
                    // routeIndex 2, bytes 10 and 14 are read. The new state takes its own branch
                    // from the next update.
                    state = GameData.collisionMap[ (routeIndex * 5) + 0];
                                    
                    kind = GameData.collisionMap[ (routeIndex * 5) + 4];
                }
                break;
                
            case 3:
                // Only kinds 0 to 2 animate, alternating frames 0 and 1; draw gives kinds 3 to 9 a
                // single sprite each.
                if (kind == 0 || kind == 1 || kind == 2) {
                    frame++;
                    if (frame > 1) frame = 0;
                }
                break;
                
            case 5:
                // Fires when nothing is hit one tile above, the player is off this tile and kind
                // is not -1. It then starts the script and steps routeIndex back one record, the
                // reverse of the state 4 branch.
                if( GameCanvas.hitTest( posX, posY - 128, 0, 2 ) == -1 && !isInPlayerTile() && kind != -1 )
                {
                
                    GameCanvas.startScript( kind );
                    
                    // Volta na sequência de rotas
                    routeIndex--;
                    
                    GameCanvas.portalData[(tileX & 0xff)][ (tileY & 0xff) + 1 ] = routeIndex;
                    
                    state = GameData.collisionMap[ (routeIndex * 5) + 0];
                                    
                    kind = GameData.collisionMap[ (routeIndex * 5) + 4];
                    
                }
                
                break;
                
            case 4:
                // Steps forward while something is hit one tile above or the player stands on the
                // tile, unless the player's baseState is 30. If the loaded record is state 4 again
                // and the condition still holds, it steps again on the next tick.
                if( GameCanvas.hitTest( posX, posY - 128, 0, 2 ) != -1 || ( ( posX >> 7 ) == ( GameCanvas.player.posX >> 7 ) && ( posY >> 7 ) == ( GameCanvas.player.posY >> 7 ) ) )
                {
                    if( GameCanvas.player.baseState != 30 )
                    {
                        
                        GameCanvas.startScript( kind );
                        
                        routeIndex++;
                        GameCanvas.portalData[(tileX & 0xff)][ (tileY & 0xff) + 1 ] = routeIndex;

                        state = GameData.collisionMap[ (routeIndex * 5) + 0];
                                        
                        kind = GameData.collisionMap[ (routeIndex * 5) + 4];
                        
                    }
                    
                }
                
                break;
                
            case 6: // Enemies
                if( kind == 0 )
                {
                    
                    // Kind 0 only redraws facing from randomRange(0, 2) each tick; it never moves
                    // or attacks.
                    facing = (byte)GameCanvas.randomRange( 0, 2 );
                    
                }
                else if( kind == 1 )
                {
                      
                    switch( mode )
                    {
                        
                        case 0: //Idle
                            
                            timer++;
                            
                            // Frame advances every third tick (timer reaches 3, then resets to 0),
                            // giving a two-frame idle loop.
                            if( timer > 2 )
                            {
                                
                                timer = 0;
                                frame++;
                                
                            }
                            
                            if( frame > 1 )
                                frame = 0;
                            
                            break;
                        
                    }
                    
                }
                else if( kind == 2 )
                {
                    
                    switch( mode )
                    {
                        
                        case 0: //Idle
                            
                            // Idle only counts ticks; the row check after this switch turns the
                            // count into an attack once it passes 30.
                            timer++;
                            
                            break;
                            
                        case 4: //Attack
                        
                            // An attack lasts three ticks: frame 1 fires, frame 2 holds, and frame
                            // 3 wraps to 0 and returns to idle with timer 0, so shots are at least
                            // 31 idle ticks apart.
                            frame++;
                            
                            if( frame > 2 )
                            {
                                
                                frame  = 0;
                                timer = 0;
                                mode = 0;
                                
                            }
                            
                            if( frame == 1 )
                            {
                                
                                // Shot type by level: 5 gives 7, 6 gives 17, 7 gives 5, 8 gives 2,
                                // and any other level leaves 0. The shot starts one tile above
                                // posY with this actor's facing.
                                int effectType = 0;
                                
                                // Tipo do disparo conforme o nível
                                if( GameCanvas.level == 5 )
                                    effectType = 7;
                                else if( GameCanvas.level == 6 )
                                    effectType = 17;
                                else if( GameCanvas.level == 7 )
                                    effectType = 5;
                                else if( GameCanvas.level == 8 )
                                    effectType = 2;
                                
                                GameCanvas.spawnEffect( effectType, posX, ( posY - 128 ), facing, -1, -1, false );
                                
                            }
                            
                            break;
                            
                        case 42: //Death
                        
                            // Dying shows frames 1 to 3 and releases the actor on the tick frame
                            // reaches 4.
                            frame++;
                            
                            if( frame > 3 )
                            {
                                
                                flags |= 4;
                                
                                GameCanvas.releaseEffect( this );
                                
                            }
                            
                            break;
                        
                    }
                    
                    //Check player X on same Y
                    if( ( posY >> 7 ) == ( GameCanvas.player.posY >> 7 ) )
                    {
                        
                        // Facing tracks the player in any mode, mode 42 included, while both share
                        // a tile row; only idle with timer above 30 switches to attack.
                        facing = (byte)( posX > GameCanvas.player.posX ? 1 : 0 );
                        
                        if( timer > 30 && mode == 0 )
                            mode = 4;
                        
                    }
                    
                }
                else if( kind == 3 )
                {
                    
                    int dist;
                    
                    switch( mode )
                    {
                        
                        case 0: //Idle
                            
                            // Kind 3 calls think() on every idle tick; frame is pinned to 0 while
                            // idle or waiting.
                            frame = 0;
                            
                            think();
                            
                            break;
                            
                        case 2: //Wait
                        
                            frame = 0;
                            timer++;
                            if( timer > 12 ) think();
                        
                            break;
                            
                        case 4: //Attack
                        
                            frame++;
                            
                            // After frame 3 the swing ends. think() may update facing, but mode is
                            // then forced to 2, so the actor always waits 13 ticks (timer 1 to 13)
                            // before planning again.
                            if( frame > 3 )
                            {
                                
                                frame = 0;
                                timer = 0;
                                
                                think();
                                
                                mode = 2;
                                
                            }
                            
                            // Damage lands once per swing, on frame 2, if the player is within 256
                            // units (two tiles) horizontally; the row is not rechecked here.
                            if( frame == 2 )
                            {
                                
                                if( ( ( dist = posX - GameCanvas.player.posX ) ) < 0 )
                                    dist = -dist;
                                
                                if( dist <= 256 )
                                    GameCanvas.player.adjustHealth( -256 );
                                
                            }
                            
                            break;
                            
                        case 6: //Walking
                            
                            // 42 * (1 - 2 * facing) is +42 facing right and -42 facing left. From
                            // a tile centre n*128+64 facing right, two ticks reach n*128+148,
                            // which alignToTileCenter snaps to (n+1)*128+64. If think() keeps mode
                            // 6, frame keeps running.
                            posX += 42 * ( 1 - ( facing << 1 ) );
                            frame++;
                            
                            // At frame 6 the actor has moved four more ticks (168 units). 64 + 168
                            // = 232 lies in the next tile, so it snaps to that centre, completing
                            // another one-tile step, and frame restarts at 0.
                            if( frame > 5 )
                            {
                                
                                alignToTileCenter();
                                
                                frame = 0;
                                
                                think();
                                
                            }
                            
                            if( frame == 2 )
                            {
                                
                                alignToTileCenter();
                                
                                think();
                                
                            }
                            
                            break;
                            
                        case 42: //Death
                        
                            frame++;
                            
                            if( frame > 3 )
                            {
                                
                                // Unlike the kind 2 death, this clears bit 2 as well as setting
                                // bit 4 before release.
                                this.flags &= ~2;
                                this.flags |= 4;
                                
                                GameCanvas.releaseEffect( this );
                                
                            }
                            
                            break;
                            
                        default:
                            
                            break;
                        
                    }
                    
                }
                else if( kind == 4 )
                {
                    
                    int dist;
                    
                    switch( mode )
                    {
                        
                        case 0: //Idle
                            
                            frame = 0;
                            timer++;
                            // Kind 4 stands still for 13 ticks before planning again, whereas kind
                            // 3 plans on every idle tick.
                            if( timer > 12 ) think();
                            
                            break;
                            
                        case 4: //Attack
                        
                            frame++;
                            
                            if( frame > 3 )
                            {
                                
                                frame = 0;
                                timer = 0;
                                
                                think();
                                
                                mode = 0;
                                
                            }
                            
                            if( frame == 3 )
                            {
                                
                                // Kind 4 hits on frame 3 rather than 2, within the same 256 units.
                                // Mode is then forced back to idle, so the 13-tick pause follows
                                // every swing.
                                if( ( ( dist = posX - GameCanvas.player.posX ) ) < 0 )
                                    dist = -dist;
                                
                                if( dist <= 256 )
                                    GameCanvas.player.adjustHealth( -256 );
                                
                            }
                            
                            break;
                            
                        case 6: //Walking
                            
                            // Same stepping as the kind 3 walk: one tile per segment, snapped at
                            // frames 2 and 6.
                            posX += 42 * ( 1 - ( facing << 1 ) );
                            frame++;
                            
                            if( frame > 5 )
                            {
                                
                                alignToTileCenter();
                                
                                frame = 0;
                                
                                think();
                                
                            }
                            
                            if( frame == 2 )
                            {
                                
                                alignToTileCenter();
                                
                                think();
                                
                            }
                            
                            break;
                            
                        case 42: //Death
                        
                            frame++;
                            
                            if( frame > 3 )
                            {
                                
                                this.flags &= ~2;
                                this.flags |= 4;
                                
                                GameCanvas.releaseEffect( this );
                                
                            }
                            
                            break;
                            
                        default:
                            
                            break;
                        
                    }
                    
                }
                else if( kind == 5 )
                {
                      
                    switch( mode )
                    {
                        
                        case 0: //Idle
                            
                            // Kind 5 only holds frame 0 while idle. The projectile scan still
                            // counts it as a target, though it takes no damage.
                            frame = 0;
                            
                            break;
                        
                    }
                    
                }
                else if( kind == 6 )
                {
                    
                    switch( mode )
                    {
                        
                        case 0: //Idle
                            
                            frame = 0;
                            timer++;
                            
                            // Every 13 ticks a roll from randomRange(0, 100) picks the next mode:
                            // below 50 gives mode 6, 50 to 79 an attack, and anything else another
                            // 13 idle ticks.
                            if( timer > 12 )
                            {
                                
                                timer = 0;
                                
                                int rand = GameCanvas.randomRange( 0, 100 );
                                
                                if( rand < 50 )
                                {
                                    
                                    mode = 6;
                                    
                                    break;
                                    
                                }
                                else if( rand < 80 )
                                {
                                    
                                    mode = 4;
                                    
                                }
                                
                            }
                            
                            break;
                            
                        case 4: //Attack
                        
                            frame++;
                            
                            if( frame > 2 )
                            {
                                
                                mode = 0;
                                
                                frame = 0;
                                timer = 0;
                                
                            }
                            
                            // On frame 2, effect 8 spawns at the player's current posX and at y =
                            // 3 << 8 = 768, a fixed height six tiles down, not relative to this
                            // actor.
                            if( frame == 2 )
                                GameCanvas.spawnEffect( 8, GameCanvas.player.posX, 3 << 8, facing, -1, -1, false );
                            
                            break;
                        
                        case 6:
                        
                            // Mode 6 here only animates frames 1 to 6 without moving, then returns
                            // to idle with timer 0.
                            frame++;
                            
                            if( frame > 6 )
                            {
                                
                                mode = 0;
                                
                                frame = 0;
                                timer = 0;
                                
                            }
                            
                            break;
                            
                        case 42: //Death
                        
                            // Death starts script 4 on its first tick, and at frame 2 sets
                            // continueToNext and 8 shake ticks. Frame then sticks at 3, so this
                            // branch never releases the actor.
                            if( frame == 0 )
                            {
                                
                                GameCanvas.startScript( 4 );
                                
                                frame++;
                                
                            }
                            else
                            {
                                
                                frame++;
                                
                            }
                            
                            if( frame == 2 )
                            {
                                
                                GameCanvas.continueToNext = true;
                                GameCanvas.shakeTicks = 8;
                                
                            }
                            
                            if( frame > 3 )
                            {
                                
                                frame = 3;
                                
                            }
                            
                            break;
                        
                    }
                    
                }
                
                break;
                
            case 10:
                // Movimento automático
                timer++;
                // Waits 31 ticks before moving unless targetX is 0, which starts movement on the
                // first tick. Nothing here sets frame back to 0, so it moves one tile per tick
                // until released.
                if( timer > 30 ) frame = 1;
                if( targetX == 0 ) frame = 1;
                    
                if( frame != 0 ) posX += facing == 0 ? 128 : -128;
                
                break;
                
            case 12:
                // Four-frame loop 0 to 3.
                frame++;
                if (frame > 3) frame = 0;
                break;
                
            case 13:
                timer++;
                // Frame advances every second tick. Kind 0 releases after frames 0 to 3 (eight
                // ticks) and kind 1 after frames 0 to 1 (four ticks).
                if (timer > 1) {
                    timer = 0;
                    frame++;
                    if(kind == 0 ) 
                    {
                        if (frame > 3) { frame = 0; 
                    
                            this.flags |= 4;
                            
                            GameCanvas.releaseEffect( this ); 
                            
                        }
                    }
                    else if( kind == 1 )
                    {
                        
                        if( frame > 1 ) { frame = 0;
                        
                            this.flags |= 4;
                            
                            GameCanvas.releaseEffect( this );
                            
                        }
                        
                    }
                }
                break;
                
            default:
                break;
        }
 // Libera o ator quando sai da área visível (com margem)
             if(posX < GameCanvas.cameraX - (768) || posX > GameCanvas.cameraX + ((GameData.tileColumns + 3) << 8) ||
             posY < GameCanvas.cameraY - (768) || posY > GameCanvas.cameraY + ((GameData.tileRows + 3) << 8)) {
                 // The margin is 768 units (six tiles) left of and above the camera. Right and
                 // below, it reaches (tileColumns + 3) or (tileRows + 3) times 256 units past the
                 // camera, so tileColumns 10 gives cameraX + 3328. A state 10 actor with a
                 // non-zero targetX survives while its target is still inside the same bounds.
                 if( state == 10 && targetX != 0 )
                 {
                     if
                     (
                         
                         targetX < GameCanvas.cameraX - (768) || targetX > GameCanvas.cameraX + ((GameData.tileColumns + 3) << 8) ||
                         targetY < GameCanvas.cameraY - (768) || targetY > GameCanvas.cameraY + ((GameData.tileRows + 3) << 8)
                         
                     )
                     {
                         
                         GameCanvas.releaseEffect( this );
                         
                         return;
                         
                     }
                     
                 }
                 else
                 {
                 
                 GameCanvas.releaseEffect(this);
                 
                 
                 }
                 
             }
    }
    
    //Render
    public final void draw(Graphics g, int x, int y)
    {
        // World units are scaled by 24/256, so one 128-unit tile becomes 12 pixels; posX 640 gives
        // 60 plus the x offset.
        int x1 = ( ( posX * 24 ) >> 8 ) + x;
        int y1 = ( ( posY * 24 ) >> 8 ) + y;
        
        int fshift = 0;
        
        if( visible )
        {
        
        switch (this.state)
        {
            case 11:
                
                // The hazard is drawn only for facing 1 and a non-zero frame, always with the
                // single sprite at index 4 whatever the frame.
                if( facing == 1 && frame != 0 )
                    GameData.drawItemFrames(g, GameData.itemSpriteIndices[4], 0, x1, y1);
                
                break;
            
            case 0:
                GameData.drawItemFrames(g, GameData.itemSpriteIndices[0] + frame, 0, x1, y1);
                break;
                
            case 1:
                // Script triggers draw nothing.
                break;
                
            case 13:
                
                if( kind == 0 )
                {
                     GameData.drawItemFrames( g, GameData.itemSpriteIndices[6] + frame, facing, x1, y1 );
                }
                else if( kind == 1 )
                {
                    // Kind 1 sprites start two after kind 0's, matching its two-frame lifetime in
                    // update.
                    GameData.drawItemFrames( g, GameData.itemSpriteIndices[6] + 2 + frame, facing, x1, y1 );
                }
            
                break;
            
            case 2:
                GameData.drawItemFrames(g, GameData.itemSpriteIndices[1] + frame, 0, x1, y1);
                break;
                
            case 3:
                // Kinds 0, 1 and 2 use sprite pairs at +0, +2 and +4. Kinds 3 to 9 use one sprite
                // each at kind + 3, so kind 5 uses +8, plus frame, which update leaves unchanged
                // for them.
                if(kind == 0 ) GameData.drawItemFrames(g, GameData.itemSpriteIndices[2] + frame, 0, x1, y1);
                else if( kind == 1 ) GameData.drawItemFrames(g, GameData.itemSpriteIndices[2] + 2 + frame, 0, x1, y1);
                else if( kind == 2 ) GameData.drawItemFrames(g, GameData.itemSpriteIndices[2] + 4 + frame, 0, x1, y1);
                else if( kind >= 3 && kind <= 9 ) GameData.drawItemFrames(g, GameData.itemSpriteIndices[2] + ( kind - 3 ) + 6 + frame, 0, x1, y1);
                break;
                
            case 8:
                GameData.drawItemFrames(g, GameData.itemSpriteIndices[3], 0, x1, y1);
                break;
                
            case 9:
                // State 9 has no update branch and draws the sprite just after state 8's.
                GameData.drawItemFrames(g, GameData.itemSpriteIndices[3] + 1, 0, x1, y1);
                break;
                
            case 12:
                GameData.drawItemFrames(g, GameData.itemSpriteIndices[5] + frame, 0, x1, y1);
                break;
                
            default:
                
                // Other states get a 12-pixel green square whose bottom centre sits at (x1, y1);
                // the clip is set to the same square before filling.
                g.setClip
                (
                    
                    x1 - ( 12 >> 1 ),
                    y1 - 12,
                    12,
                    12
                    
                );
                
                g.setColor( 0x00ff00 );
                g.fillRect
                (
                    
                    x1 - ( 12 >> 1 ),
                    y1 - 12,
                    12,
                    12
                    
                );
                
                break;
        }
        }
    }
    
    /**
     * The hitbox is about one tile wide around posX (-63 to +62) and two tiles tall above posY
     * (-255 to -2). The comparisons are strict, so a box whose right edge is exactly posX - 63
     * does not overlap.
     */
    public final boolean overlaps(int left, int top, int right, int bottom) {
        int x1 = posX - 63;
        int x2 = posX + 62;
        int y1 = posY - 255;
        int y2 = posY - 2;
        return left < x2 && right > x1 && top < y2 && bottom > y1;
    }
    
    public final boolean isInPlayerTile()
    {
        // Same cell test that cases 1 and 4 write inline.
        return (posX >> 7) == (GameCanvas.player.posX >> 7) && (posY >> 7) == (GameCanvas.player.posY >> 7);
    }
    
    public final void alignToTileCenter() {
        // Snaps posX to its tile centre and posY to the multiple of 128 at or below it, so 300 and
        // 300 become 320 and 256. The arithmetic shift floors negatives, so posX -10 becomes -64.
        posX = (posX >> 7 << 7) + 64;
        posY = posY >> 7 << 7;
    }
    
    /**
     * Picks the next mode for kinds 3 and 4 and leaves other kinds untouched. Frame resets only
     * when the mode changes, which lets a walk continue through repeated calls.
     */
    public final void think()
    {
        
        int dist, nextMode;
        
        if( kind == 3 )
        {
            
            dist = 0;
            
            if( ( dist = posX - GameCanvas.player.posX ) < 0 )
                dist = -dist;
            
            nextMode = 0;
            
            //Same Y
            if( ( posY >> 7 ) == ( GameCanvas.player.posY >> 7 ) && dist < 768 )
            {
                
                // Kind 3 engages only on the same tile row and within 768 units. Beyond 256 it
                // walks if the checkTile probe one tile ahead at posY returns a hit and the probe
                // one tile higher returns -1; otherwise it idles. Within 256 it attacks.
                facing = (byte)( posX > GameCanvas.player.posX ? 1 : 0 );
                
                if( dist > 256 )
                {
                    
                    // Andar 1 casa
                    
                    if( GameCanvas.checkTile( posX + ( facing == 0 ? 128 : -128 ), posY, 0, 1 ) != -1 )
                    {
                        
                        if( GameCanvas.checkTile( posX + ( facing == 0 ? 128 : -128 ), posY - 128, 0, 1 ) == -1 )
                        {
                            
                            nextMode = 6; //Walking mode
                            
                        }
                        
                    }
                    
                    
                }
                else
                {
                    
                    nextMode = 4; //Attack 1 hit
                    
                }
                
            }
            else
            {
                
                // Otherwise it heads for targetX and idles once in the same tile column; with the
                // reset targetX of 0, that is column 0.
                facing = (byte)( posX > targetX ? 1 : 0 );
                
                //Right spot?
                if( ( posX >> 7 ) == ( targetX >> 7 ) )
                    nextMode = 0;
                else //Walking.
                    nextMode = 6;
                
            }
            
            if( nextMode != mode )
            {
                
                mode = nextMode;
                
                frame = 0;
                
            }
            
        }
        else if( kind == 4 )
        {
            
            dist = 0;
            
            // Vira ao encontrar borda ou parede
            if
            (
                
                GameCanvas.checkTile( posX + ( facing == 0 ? 128 : -128 ), posY, 0, 1 ) == -1 ||
                GameCanvas.checkTile( posX + ( facing == 0 ? 128 : -128 ), posY - 128, 0, 1 ) != -1
                
            )
            {
                
                // Kind 4 turns round when the probe ahead at posY returns -1 or the probe one tile
                // higher returns a hit, then walks by default.
                facing = (byte)( 1 - facing );
                
            }
            
            nextMode = 6; //Walking
            
            //Same Y
            if( ( posY >> 7 ) == ( GameCanvas.player.posY >> 7 ) )
            {
                
                if( ( dist = posX - GameCanvas.player.posX ) < 0 )
                    dist = -dist;
                
                //Have player near
                if( dist < 1280 )
                {
                    
                    // On the same row within 1280 units (ten tiles), the player overrides the
                    // patrol: the actor walks toward the player beyond 256 units and attacks
                    // within, which may undo the turn made above.
                    facing = (byte)( posX > GameCanvas.player.posX ? 1 : 0 );
                    
                    if( dist > 256 )
                    {
                        
                        // Andar 1 casa
                        nextMode = 6; //Walking mode
                        
                    }
                    else
                    {
                        
                        nextMode = 4; //Attack 1 hit
                        
                    }
                    
                }
                
            }
            
            
            if( nextMode != mode )
            {
                
                mode = nextMode;
                frame = 0;
                
            }
            
        }
        
    }
}
