package app.launcher;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Per-object state is held in parallel arrays (flags2, enemyDirs, actions, animFrame2, posX/posY,
 * boxW/boxH) that share one index.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public int deathCounter;
    public byte[] levelTiles;
    public static Font font;
    public byte[] levelData;
    public byte[][] dataBlocks;

    public int[] ammo3;
    public int[] damageTable;
    public int prevX;

    public int[] actorLink;
    public int[] actorX;
    public int[] actorY;
    public int[] cooldowns;
    public int playerX;
    public int lastKey;

    /**
     * Effects are stored 5 ints per slot (x, y, dx, dy, remaining ticks), 16 slots, so at least 80
     * entries are needed.
     */
    public int[] effectData;
    public int frameCounter = 0;

    public short[] posX, posY;
    public short[] boxW, boxH;

    public byte actorCount;
    public int roundHits;

    public Random random;
    public StringBuffer hintText = null;
    public StringBuffer title = null;

    public byte entityCount;
    public byte attackFlag;
    public byte guardFlag;
    public byte bombs;
    public byte colorIndex;
    public byte alphaLevel;
    public byte coins;
    public byte ammo4;
    public byte speed;
    public byte actionState;
    public byte jumpOffset;
    public byte fireLock;
    public byte activeCount;

    public long timestamp;
    public int state;
    public int attackPhase;
    public int aimX, aimY;
    public int playerY;
    public int pauseTimer;
    public int menuIndex;
    public int loopIndex;
    public int heldKeys;
    public int activeIndex;
    /**
     * This is used as a bit mask of the 16 effect slots; bit n set means slot n is in use.
     */
    public int aimTime;
    public int curX, curY;

    public boolean modalShowing = false;

    public byte[] flags2;
    public byte[] enemyDirs;
    public byte[] actions;
    public byte[] animFrame2;
    public byte[] activeList;
    public byte[] actorTypes;
    public byte[] actorTimer;
    public byte[] actorOwner;
    public byte[] bonusTable;

    public void tick()
    {
        // -1 means nothing touched the player this tick. Otherwise the low bits hold the actor
        // index and 256 may be OR-ed in as an extra flag.
        lastKey=-1;
        // Only the entity at index entityCount-1 is counted down here. When its animFrame2 reaches
        // zero it gets bit 1 in flags2, and it is not counted again after that.
        for(int gg=entityCount-1; gg<entityCount; gg++)
        {
            if((flags2[gg]&1)==0)
            {
                animFrame2[gg]--;
                if(animFrame2[gg]==0)
                {
                    flags2[gg]|=1;
                }
            }
        }
        for(int gg=0; gg<activeCount; gg++)
        {
            byte ig=activeList[gg];
            boolean yy=false;
            if((enemyDirs[ig]&0x80)==0)
            {
                int ax=collidesPlayer(ig);
                if(enemyDirs[ig]==3)
                {
                    if((flags2[ig]&2)==0)
                    {
                        actions[ig]++;
                        if(actions[ig]>8)
                        {
                            actions[ig]=7;
                        }
                        if(ax!=0)
                        {
                            lastKey=(256|ig);
                        }
                    }
                }
                else if(enemyDirs[ig]==17)
                {
                    if((flags2[ig]&128)!=0)
                    {
                        yy=true;
                    }
                    if(ax!=0)
                    {
                        lastKey=ig;
                    }
                }
                else if(enemyDirs[ig]!=2 && enemyDirs[ig]!=10 && enemyDirs[ig]!=12)
                {
                    if(enemyDirs[ig]==15)
                    {
                        if(activeIndex==-1)
                        {
                            // The type is switched for the length of one check so the test runs as
                            // type 26, then put back. Any early exit between the two writes would
                            // leave the actor with the wrong type.
                            enemyDirs[ig]=26;
                            int ksg=containsPlayer(ig);
                            enemyDirs[ig]=15;
                            if(ksg!=0 && animFrame2[ig]==0)
                            {
                                lastKey=ig;
                                if((flags2[ig]&2)==0)
                                {
                                    lastKey|=256;
                                }
                            }
                            if(actionState!=2)
                            {
                                if(menuIndex==0)
                                {
                                    if((heldKeys&1)!=0)
                                    {
                                        menuIndex=-1;
                                    }
                                    else if((heldKeys&2)!=0)
                                    {
                                        menuIndex= 1;
                                    }
                                    if(menuIndex!=0)
                                    {
                                        // This is a trial move: shift the player, test, shift
                                        // back. The player never actually moves here; only the
                                        // direction in menuIndex survives, and only if the shifted
                                        // position still collides. With speed 4 and menuIndex -1
                                        // the probe is 20 px to the left.
                                        playerX+=(menuIndex*(speed+16));
                                        int hit=collidesPlayer(ig);
                                        playerX-=(menuIndex*(speed+16));
                                        if(hit==0)
                                        {
                                            menuIndex=0;
                                        }
                                    }
                                }
                                if(loopIndex==0)
                                {
                                    if((heldKeys&4)!=0)
                                    {
                                        loopIndex=-1;
                                    }
                                    else if((heldKeys&8)!=0)
                                    {
                                        loopIndex=1;
                                    }
                                    if(loopIndex!=0)
                                    {
                                        // The vertical probe uses an 8 px margin instead of the 16
                                        // px used horizontally.
                                        playerY+=(loopIndex*(speed+8));
                                        int hit=collidesPlayer(ig);
                                        playerY-=(loopIndex*(speed+8));
                                        if(hit==0)
                                        {
                                            loopIndex=0;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            loopIndex=0;
                            menuIndex=0;
                        }
                        enemyDirs[ig]=15;
                    }
                    else if(enemyDirs[ig]==16)
                    {
                        if(containsPlayer(ig)!=0)
                        {
                            if(actionState!=2)
                            {
                                if(tileAt(ammo3[0],ammo3[1],ammo3[2])==1)
                                {
                                    menuIndex=0;
                                    loopIndex=0;
                                }
                                if(animFrame2[ig]!=0)
                                {
                                    enemyDirs[ig]=25;
                                }
                                if(menuIndex==0)
                                {
                                    if((heldKeys&1)!=0)
                                    {
                                        menuIndex=-1;
                                    }
                                    else if((heldKeys&2)!=0)
                                    {
                                        menuIndex= 1;
                                    }
                                    if(menuIndex!=0)
                                    {
                                        // Type 16 probes with speed alone and uses containsPlayer,
                                        // so a direction is kept only while the moved player would
                                        // still be inside.
                                        playerX+=(menuIndex*speed);
                                        int ksg=containsPlayer(ig);
                                        playerX-=(menuIndex*speed);
                                        if(ksg==0)
                                        {
                                            menuIndex=0;
                                        }
                                    }
                                }
                                if(loopIndex==0)
                                {
                                    if((heldKeys&4)!=0)
                                    {
                                        loopIndex=-1;
                                    }
                                    else if((heldKeys&8)!=0)
                                    {
                                        loopIndex=1;
                                    }
                                    if(loopIndex!=0)
                                    {
                                        playerY+=(loopIndex*speed);
                                        int ksg=containsPlayer(ig);
                                        playerY-=(loopIndex*speed);
                                        if(ksg==0)
                                        {
                                            loopIndex=0;
                                        }
                                    }
                                }
                            }
                            // Whatever the type was set to above, it is checked as 25 here and
                            // always left as 16 afterwards.
                            enemyDirs[ig]=25;
                            int ksg=containsPlayer(ig);
                            enemyDirs[ig]=16;
                            if(ksg!=0 && animFrame2[ig]==0)
                            {
                                lastKey=ig;
                                if((flags2[ig]&2)==0)
                                {
                                    lastKey|=256;
                                }
                            }
                        }
                    }
                    else if(enemyDirs[ig]==1)
                    {
                        // The check runs as type 24. The result ljg drives damage, while ax
                        // (tested as type 1) drives lastKey.
                        enemyDirs[ig]=24;
                        int ljg=collidesPlayer(ig);
                        enemyDirs[ig]=1;
                        if((flags2[ig]&8)==0)
                        {
                            if(ljg==1)
                            {
                                menuIndex=0;
                                loopIndex=0;
                                playerX=prevX;
                                playerY=pauseTimer;
                                addDamage(25);
                            }
                            actions[ig]++;
                            if(actions[ig]>4)
                            {
                                actions[ig]=3;
                            }
                            // animFrame2 is the step and boxH bounces between -32 and 0. For
                            // example, boxH -30 with step -4 gives -34, which is clamped to -32,
                            // and the step becomes +4.
                            boxH[ig]+=animFrame2[ig];
                            if(boxH[ig]>0)
                            {
                                boxH[ig]=0;
                                animFrame2[ig]*=-1;
                            }
                            if(boxH[ig]<-32)
                            {
                                boxH[ig]=-32;
                                animFrame2[ig]*=-1;
                            }
                            flags2[ig]|=32;
                        }
                        if(ax==1)
                        {
                            lastKey=ig;
                            if(attackFlag!=0)
                            {
                                lastKey|=256;
                            }
                        }
                    }
                    else if(enemyDirs[ig]==22)
                    {
                        if((flags2[ig]&8)==0)
                        {
                            // This advances only on every fourth frame. actions alternates between
                            // a base and base+1: 40 goes to 41, then 42 is pulled back to 40.
                            if((frameCounter&3)==0)
                            {
                                actions[ig]++;
                                animFrame2[ig]++;
                                if(animFrame2[ig]>=2)
                                {
                                    actions[ig]-=animFrame2[ig];
                                    animFrame2[ig]=0;
                                }
                            }
                            if(Math.abs(posY[ig]-playerY)<64)
                            {
                                int sd=posX[ig]-playerX;
                                // The value of actions decides the facing, and so which side of
                                // the actor (up to 63 px away, within 64 px vertically) triggers
                                // it.
                                if(actions[ig]<41)
                                {
                                    if(sd>=0 && sd<64)
                                    {
                                        boxW[ig]=10;
                                        yy=true;
                                    }
                                }
                                else if(sd<=0 && sd>-64)
                                {
                                    boxW[ig]=10;
                                    yy=true;
                                }
                            }
                        }
                        if((flags2[ig]&128)!=0)
                        {
                            yy=true;
                        }
                        if(yy==true)
                        {
                            // The base frame is recovered first, then the frame is set to base+2.
                            // animFrame2=2 keeps the idle cycle from stepping further.
                            actions[ig]-=animFrame2[ig];
                            actions[ig]+=2;
                            animFrame2[ig]=2;
                        }
                    }
                    else if(enemyDirs[ig]==27)
                    {
                        animFrame2[ig]++;
                        // Integer division gives 44 for ticks 0-2, 45 for 3-4, 46 for 5-7 and 47
                        // at tick 8, which ends the effect. Damage repeats every tick the player
                        // is within 16 px.
                        actions[ig]=(byte)(44+(animFrame2[ig]*4/10));
                        if(overlaps(playerX,playerY,posX[ig],posY[ig],16,16))
                        {
                            addDamage(20);
                        }
                        if(actions[ig]==47)
                        {
                            flags2[ig]|=1;
                        }
                    }
                    else if(enemyDirs[ig]==14)
                    {
                        if((flags2[ig]&128)!=0)
                        {
                            yy=true;
                        }
                    }
                    else if(enemyDirs[ig]==9)
                    {
                        if((flags2[ig]&2)!=0)
                        {
                            if((flags2[ig]&32)==0)
                            {
                                if(ax==1)
                                {
                                    flags2[ig]|=32;
                                }
                                else
                                {
                                    flags2[ig]|=16;
                                }
                            }
                            else
                            {
                                boxH[ig]-=16;
                                if(boxH[ig]<=0)
                                {
                                    boxH[ig]=0;
                                    // 18 clears bits 2 and 16 together once boxH has shrunk back
                                    // to 0 in steps of 16.
                                    flags2[ig]&=(~18);
                                }
                            }
                        }
                        else if((flags2[ig]&(128|8))==128)
                        {
                            // This is reached only when bit 128 is set and bit 8 is clear.
                            // animFrame2 counts those hits and fires exactly on the fifth one.
                            animFrame2[ig]++;
                            if(animFrame2[ig]==5)
                            {
                                yy=true;
                            }
                            flags2[ig]&=(~128);
                        }
                    }
                    else if(enemyDirs[ig]==19)
                    {
                        if((flags2[ig]&2)==0)
                        {
                            if(loopIndex!=0)
                            {
                                playerY+=(loopIndex*speed);
                                int ljg=collidesPlayer(ig);
                                playerY-=(loopIndex*speed);
                                if(ljg==1)
                                {
                                    loopIndex=0;
                                }
                            }
                            if((flags2[ig]&8)!=0)
                            {
                                flags2[ig]|=16;
                                // animFrame2 1-4 selects the direction. boxW runs to ±32 and boxH
                                // to ±41, in steps of 2, and bit 1 is set on reaching the limit.
                                if(animFrame2[ig]==1)
                                {
                                    flags2[ig]|=64;
                                    boxW[ig]-=2;
                                    if(boxW[ig]<=-32)
                                    {
                                        boxW[ig]=-32;
                                        flags2[ig]|=1;
                                    }
                                }
                                else if(animFrame2[ig]==2)
                                {
                                    flags2[ig]|=32;
                                    boxW[ig]+=2;
                                    if(boxW[ig]>=32)
                                    {
                                        boxW[ig]=32;
                                        flags2[ig]|=1;
                                    }
                                }
                                else if(animFrame2[ig]==3)
                                {
                                    flags2[ig]|=64;
                                    boxH[ig]-=2;
                                    if(boxH[ig]<=-41)
                                    {
                                        boxH[ig]=-41;
                                        flags2[ig]|=1;
                                    }
                                }
                                else if(animFrame2[ig]==4)
                                {
                                    flags2[ig]|=32;
                                    boxH[ig]+=2;
                                    if(boxH[ig]>=41)
                                    {
                                        boxH[ig]=41;
                                        flags2[ig]|=1;
                                    }
                                }
                            }
                        }
                        flags2[ig]&=(~128);
                    }
                    else if(enemyDirs[ig]==20)
                    {
                        // This is a trial vertical move checked as type 23. With loopIndex 0 it
                        // tests the current position.
                        enemyDirs[ig]=23;
                        playerY+=(loopIndex*speed);
                        int ljg=collidesPlayer(ig);
                        playerY-=(loopIndex*speed);
                        enemyDirs[ig]=20;
                        if(ljg==1)
                        {
                            loopIndex=0;
                        }
                        if((flags2[ig]&8)==0)
                        {
                            if(ljg==1)
                            {
                                addDamage(1);
                            }
                            else if((random.nextInt()&15)>7)
                            {
                                continue;
                            }
                            actions[ig]++;
                            if(actions[ig]>35)
                            {
                                actions[ig]=34;
                            }
                        }
                        else if(ax==1)
                        {
                            lastKey=ig;
                            if(guardFlag!=0)
                            {
                                lastKey|=256;
                            }
                        }
                    }
                    else if(enemyDirs[ig]==21)
                    {
                        if((flags2[ig]&8)==0)
                        {
                            if((flags2[ig]&128)!=0)
                            {
                                yy=true;
                            }
                            else if(ax!=0)
                            {
                                addDamage(15);
                            }
                        }
                        else
                        {
                            animFrame2[ig]--;
                            if(animFrame2[ig]==0)
                            {
                                flags2[ig]&=(~(128|8));
                                // The countdown has ended, so bits 128 and 8 are cleared and the
                                // frame restarts at 36.
                                actions[ig]=36;
                            }
                        }
                    }
                    else if(enemyDirs[ig]==11)
                    {
                        if((flags2[ig]&2)==0 && ax!=0)
                        {
                            lastKey=(256|ig);
                        }
                    }
                    else if(ax!=0)
                    {
                        yy=true;
                    }
                }
                else if(ax!=0)
                {
                    lastKey=ig;
                    if((flags2[ig]&2)==0)
                    {
                        lastKey|=256;
                    }
                }
            }
            else if((enemyDirs[ig]&127)==5)
            {
                if(containsPlayer(ig)!=0)
                {
                    attackPhase=2;
                    lastKey=ig;
                    deathCounter=0;
                    // Touching type 5 ends the whole tick at once. Later actors are not processed
                    // and processAction is not reached.
                    return;
                }
            }
            else if((enemyDirs[ig]&127)==2)
            {
                if((flags2[ig]&2)==0)
                {
                    lastKey=(256|ig);
                }
            }
            else if((enemyDirs[ig]&127)==8)
            {
                if(containsPlayer(ig)!=0)
                {
                    roundHits=1;
                }
            }
            else
            {
                if((flags2[ig]&2)==0)
                {
                    yy=true;
                }
            }
            if(yy==true)
            {
                // 256 marks the index passed to processAction.
                processAction(ig|256);
            }
        }
    }

    public void addEffect(int bn,int dt,int me,int jy,int yh)
    {
        // All 16 bits are set, so every slot is in use and the new effect is dropped without
        // notice.
        if(aimTime==65535)
        {
            return;
        }
        //look for a free spot and use it
        int kk=1;
        for(int gg=0; gg<16; gg++,kk<<=1)
        {
            if((aimTime&kk)==0)
            {
                int bm=gg*5;
                effectData[bm++]=bn;
                effectData[bm++]=dt;
                // Velocity and lifetime are narrowed to byte, so values outside -128..127 wrap. A
                // lifetime of 200 is stored as -56 and freed on the first update.
                effectData[bm++]=(byte)me;
                effectData[bm++]=(byte)jy;
                effectData[bm++]=(byte)yh;
                //yeah we found one
                aimTime|=kk;
                return;
            }
        }
    }

    public void updateEffects()
    {
        for(int rr=0,gg=1; rr<80; rr+=5,gg<<=1)
        {
            if((aimTime&gg)!=0)
            {
                // The lifetime is decremented before moving. A slot with 1 tick left is freed
                // without moving again.
                effectData[rr+4]--;
                if(effectData[rr+4]<=0)
                {
                    aimTime&=(~gg);
                    continue;
                }
                effectData[rr+(0)]=effectData[rr+(0)]+effectData[rr+(2)];
                effectData[rr+(1)]=effectData[rr+(1)]+effectData[rr+(3)];
                // The hit box is ±11 by ±17 around the player, raised by jumpOffset. While
                // fireLock is non-zero, effects pass through.
                if(fireLock==0 && overlaps(playerX,playerY-jumpOffset,effectData[rr+(0)],effectData[rr+(1)],5+6,17))
                {
                    if(effectData[rr+(4)]<5)
                    {
                        addDamage(6);
                    }
                    else
                    {
                        addDamage(10);
                    }
                    // Dropping the lifetime to 1 frees the slot on the next update, so each effect
                    // can hit at most once.
                    effectData[rr+(4)]=1;
                }
            }
        }
    }

    public int addActor(int ek,int kk)
    {
        // -1 means no actor was added. The per-type counters below are raised only on success
        // paths.
        if(roundHits==1)
        {
            return(-1);
        }
        if(actorCount==10)
        {
            return(-1);
        }
        // Types 3 and 7 share one counter capped by colorIndex. Type 6 is capped at 2, type 1 at 2
        // and type 8 at 3.
        if(ek==3 || ek==7)
        {
            if(bombs==colorIndex)
            {
                return(-1);
            }
            bombs++;
        }
        if(ek==6)
        {
            if(alphaLevel==2)
            {
                return(-1);
            }
            alphaLevel++;
        }
        if(ek==1)
        {
            if(coins==2)
            {
                return(-1);
            }
            coins++;
        }
        if(ek==8)
        {
            if(ammo4==3)
            {
                return(-1);
            }
            ammo4++;
        }
        int bm=0;
        // This relies on actorCount matching the number of non-zero actorTypes entries. If they
        // differ, bm can reach 10 and the writes below throw.
        for(; bm<10; bm++)
        {
            if(actorTypes[bm]==0)
            {
                break;
            }
        }
        // Type 0 marks a free slot, so ek must be at least 1. bonusTable is read at ek-1 and
        // cooldowns at ek.
        actorTypes[bm]=(byte)ek;
        actorTimer[bm]=(0);
        actorOwner[bm]=(byte)kk;
        actorLink[bm]=(-1);
        cooldowns[ek]=(bonusTable[ek-1]);
        // kk of -1 means no owner. Otherwise the owner gets bit 8, which the tick logic tests to
        // change its behaviour.
        if(kk!=-1)
        {
            flags2[kk]|=(8);
        }
        actorCount++;
        return(bm);
    }

    public int scanDistance(int yh,int hj,int dt,int jk)
    {
        // This is the miss value. A hit returns a squared distance below jk instead.
        int kaa=30976;
        int halfW=getFrameWidth(yh)>>1;
        int halfH=getFrameHeight(yh)>>1;
        hj+=halfW;
        dt+=halfH;
        int bn=hj-getOffsetX(yh);
        int bm=dt-getOffsetY(yh);
        bn-=playerX;
        bm-=(playerY-20);
        // The dot product with the aim vector is negative when the target lies behind the aim
        // direction.
        int kkwe=(aimX*bn)+(aimY*bm);
        if(kkwe<0)
        {
            return(kaa);
        }
        // The cross product grows with the target's sideways distance from the aim line. It is
        // compared against the target's half size plus a margin, which is wider for diagonal aims.
        int cam=Math.abs((aimX*bm)-(aimY*bn));
        kkwe=Math.abs(aimX*halfH)+Math.abs(aimY*halfW);
        if(aimX!=0 && aimY!=0)
        {
            kkwe+=42;
        }
        else
        {
            kkwe+=30;
        }
        if(cam<kkwe)
        {
            // For example, aim (1,0), target 40 px ahead and 10 px off the line, halfH 8: cross is
            // 10, the margin is 38, and the squared distance is 1700.
            cam=((bn*bn)+(bm*bm));
            if(cam<jk)
            {
                return(cam);
            }
        }
        return(kaa);
    }

    public boolean overlaps(int n11,int n12,int n21,int n22,int m1,int m2)
    {
        // Both bounds are inclusive, so a distance of exactly m1 or m2 still counts.
        if(Math.abs(n11-n21)<=m1 && Math.abs(n12-n22)<=m2)
        {
            return(true);
        }
        return(false);
    }

    public int findFreeSpot(int yh,int kk,int dt,int me,int yrv,int ek)
    {
        int gg=(random.nextInt()&255);
        // Java's % keeps the sign of nextInt(), so curX lies in -(yh-1)..yh-1. yh and kk must not
        // be zero.
        curX=(random.nextInt()%yh);
        curY=(random.nextInt()%kk);
        // dt/256 is the chance of placing the spot ahead in the movement direction, between 2*yh
        // and 3*yh-1 away. For example, yh 64 gives 128..191.
        if(menuIndex!=0 && gg<dt)
        {
            curX=(menuIndex*((yh<<1)+Math.abs(curX)));
        }
        else
        {
            // Otherwise the offset is pushed at least yh/2 away from the player. For yh 64 that
            // gives -95..-32 or 32..95, with 0 going to +32.
            if(curX<0)
            {
                curX-=(yh>>1);
            }
            else
            {
                curX+=(yh>>1);
            }
        }
        if(loopIndex!=0 && gg<dt)
        {
            curY=(loopIndex*((kk<<1)+Math.abs(curY)));
        }
        else
        {
            if(curY<0)
            {
                curY-=(kk>>1);
            }
            else
            {
                curY+=(kk>>1);
            }
        }
        curX+=playerX;
        curY+=playerY;
        // -1 skips the map and actor checks, so any random spot is accepted.
        if(me!=-1)
        {
            int tyy=0;
            // A negative frame id means a mirrored frame when the spot is left of the player, so
            // the anchor is measured from the right edge.
            if(me<0)
            {
                me=-me;
                if(curX<playerX)
                {
                    tyy=(getFrameWidth(me)-(getOffsetX(me)));
                }
                else
                {
                    tyy=getOffsetX(me);
                }
            }
            else
            {
                tyy=getOffsetX(me);
            }
            int lm=getOffsetY(me);
            //get position relative to top left corner
            curX-=tyy;
            curY-=lm;
            //give offsets from tile start
            int jn=0;
            jn=(curX&15);
            int rows=0;
            rows=(curY&15);
            // This counts the 16 px tiles covered. With 10 px into a tile and a width of 20,
            // (10+20+15)>>4 gives 2.
            jn=((jn+(getFrameWidth(me)+16-1))>>4);
            rows=((rows+(getFrameHeight(me)+16-1))>>4);
            splitPosition(curX+16,curY,damageTable);
            // This restores the anchor point, so on success curX and curY hold the chosen
            // position. They are overwritten even when 0 is returned.
            curX+=tyy;
            curY+=lm;
            if(matchesTileRegion(damageTable[0],damageTable[1],damageTable[2],jn,rows,yrv)==0)
            {
                return(0);
            }
            for(int bm=0; bm<10; bm++)
            {
                if(actorTypes[bm]!=ek)
                {
                    continue;
                }
                //need to find elements that are overlapping
                if(overlaps(curX,curY,actorX[bm],actorY[bm],yh,kk))
                {
                    return(0);
                }
            }
        }
        return(1);
    }

}
