package game;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class MainScreen extends GameCanvas implements Runnable, PlayerListener {
    public boolean paused = false;
    public StringBuffer title = null;
    public StringBuffer hintText = null;
    public byte[] levelData;
    public byte[][] levelTiles;
    public static Font font;
    public Random random;
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    public int tick = 0;
    public int gameState;
    public int stateParam;
    public int flags;
    public int playerX;
    public int playerY;
    public int moveX;
    public int moveY;
    public byte speed;
    public byte playerAction;
    public byte objectCount;
    public short[] objX;
    public short[] objY;
    public short[] objW;
    public short[] objH;
    public byte[] objKind;
    public byte[] objFlags;
    public byte[] objSprite;
    public byte[] objParam;
    public byte actorCount;
    public byte flyersLeft;
    public byte trucksLeft;
    public byte chasersLeft;
    public byte turretsLeft;
    public byte[] actorTypes;
    public int[] actorX;
    public int[] actorY;
    public int[] actorVelX;
    public int[] actorVelY;
    public int[] actorHP;
    public byte[] actorStates;
    public int[] actorTimers;
    public byte[] actorOwners;
    public int[] typeCooldowns;
    public int[] tilePos;
    public byte[] typeCooldownBase;
    public int stageTimer;
    public int curType;
    public int curX;
    public int curY;
    public int curVelX;
    public int curVelY;
    public int curHealth;
    public int curOwner;
    public int curTimer;
    public int curState;

    public void updateSprites() {
        int lastBlocker = -1;
        // A point 66 right and 88 below the camera, used as the centre for culling distances.
        int centerX = cameraX + 66;
        int centerY = cameraY + 88;
        // Ten fixed slots; a type of 0 means the slot is empty and is skipped.
        for (int idx = 0; idx < 10; idx++) {
            if (actorTypes[idx] != 0) {
                curType = actorTypes[idx];
                curX = actorX[idx];
                curY = actorY[idx];
                curVelX = actorVelX[idx];
                curVelY = actorVelY[idx];
                curHealth = actorHP[idx];
                curOwner = actorOwners[idx];
                curTimer = actorTimers[idx];
                curState = actorStates[idx];

                // Actors that leave the area around the view are killed
                if (curType != 9 && curType != 3 && curState != 0) {
                    if (curType == 5) {
                        if (objX[curOwner] > cameraX + viewWidth || objY[curOwner] > cameraY + viewHeight
                                || objX[curOwner] + objW[curOwner] < cameraX || objY[curOwner] + objH[curOwner] < cameraY) {
                            curHealth = 0;
                        }
                    } else if (curType == 7) {
                        int tx = curX >> 4;
                        // Type 7 works in 1/16-pixel units, so it is shifted back to pixels. It is
                        // culled only when moving outward past 128, because it spawns exactly 128
                        // from the centre moving inward and would otherwise die at once.
                        if (curVelX > 0 && tx > centerX + 128 || curVelX < 0 && tx < centerX - 128) {
                            curHealth = 0;
                        }
                        int ty = curY >> 4;
                        if (curVelY > 0 && ty > centerY + 128 || curVelY < 0 && ty < centerY - 128) {
                            curHealth = 0;
                        }
                    } else if (!overlaps(curX, curY, centerX, centerY, 128, 128)) {
                        curHealth = 0;
                    }
                }

                if (curType == 1) {
                    if (curState == 0) {
                        int owner = curOwner;
                        curHealth = 20;
                        if (findFreeSpot(40, 40, 127, -524294, 0, 1) == 1) {
                            curVelX = playerX - curX;
                            curVelY = playerY - curY;
                            curState = 1;
                            curTimer = 12;
                        }
                        objFlags[owner] &= ~8;
                    } else if (curState == 1) {
                        curTimer -= 2;
                        // State 1 takes 14 frames, counting down from 12 by 2 until -16.
                        if (curTimer < 0 && curTimer == -16) {
                            curState = 2;
                            curTimer = 0;
                        }
                    } else if (curState == 2) {
                        curVelX = playerX - curX;
                        curVelY = playerY - curY;
                        if (overlaps(curX, curY, playerX, playerY, 20, 20)) {
                            curTimer = 0;
                            curState = 3;
                        } else {
                            if (curVelX < -2) {
                                curVelX = -2;
                            } else if (curVelX > 2) {
                                curVelX = 2;
                            }
                            if (curVelY < -2) {
                                curVelY = -2;
                            } else if (curVelY > 2) {
                                curVelY = 2;
                            }
                            // Steer around the previously processed chaser
                            if ((curVelX != 0 || curVelY != 0) && lastBlocker != -1
                                    && overlaps(curX + curVelX, curY + curVelY, actorX[lastBlocker], actorY[lastBlocker], 16, 16)) {
                                // The step is backed off before the side-step, so the tile-checked
                                // moves below use the adjusted velocity.
                                curX -= curVelX;
                                curY -= curVelY;
                                if (curVelX != 0) {
                                    if (curX - actorX[lastBlocker] < 0) {
                                        curVelY -= 2;
                                    } else {
                                        curVelY += 2;
                                    }
                                } else if (curY - actorY[lastBlocker] < 0) {
                                    curVelX -= 2;
                                } else {
                                    curVelX += 2;
                                }
                            }
                            // The X and Y axes are tested separately, so a blocked axis does not
                            // stop movement along the other and the chaser slides along walls.
                            if (curVelX != 0) {
                                splitPosition(curX + curVelX, curY, tilePos);
                                if (matchesTileRegion(tilePos[0], tilePos[1], tilePos[2], 2, 1, 0) == 1) {
                                    curX += curVelX;
                                }
                            }
                            if (curVelY != 0) {
                                splitPosition(curX, curY + curVelY, tilePos);
                                if (matchesTileRegion(tilePos[0], tilePos[1], tilePos[2], 2, 1, 0) == 1) {
                                    curY += curVelY;
                                }
                            }
                        }
                    } else if (curState == 3) {
                        curTimer++;
                        if (curTimer == 7) {
                            int hits = 0;
                            if (overlaps(curX, curY, playerX, playerY, 20, 20)) {
                                addDamage(14);
                            }
                            curTimer = 0;
                            curState = 2;
                        }
                    } else if (curState == 5) {
                        curState = 2;
                        curTimer = 0;
                        if (curHealth <= 0) {
                            // Chance of leaving a pickup behind
                            int roll = random.nextInt() & 0xff;
                            // 180 of the 256 rolls may drop something. Only the last object slot
                            // is used, and only when its flag bit 1 is set, so objectCount must be
                            // at least 1.
                            if (roll < 180) {
                                int obj = objectCount - 1;
                                if ((objFlags[obj] & 1) != 0) {
                                    objKind[obj] = -1;
                                    if (roll < 30) {
                                        objKind[obj] = 6;
                                        objSprite[obj] = 12;
                                    } else if (roll < 120 && (flags & 4) != 0) {
                                        objKind[obj] = 0;
                                        objSprite[obj] = 2;
                                    } else if (roll < 180 && (flags & 2) != 0) {
                                        objKind[obj] = 0;
                                        objSprite[obj] = 1;
                                    }
                                    if (objKind[obj] != -1) {
                                        objFlags[obj] = 0;
                                        // The drop snaps to the 16-pixel grid: 37 becomes 32.
                                        objX[obj] = (short) (curX & ~0xf);
                                        objY[obj] = (short) (curY & ~0xf);
                                        objParam[obj] = 60;
                                    }
                                }
                            }
                        }
                    } else if (curState == 6) {
                        curTimer++;
                        if (curTimer == 3) {
                            chasersLeft--;
                            curState = 7;
                        }
                    }
                    // Every type-1 slot, and type-6 slots in state 2, become the blocker for the
                    // next chaser in slot order.
                    lastBlocker = idx;
                } else if (curType == 3) {
                    if (curState == 0) {
                        // Tick bits 0 and 2 pick one of the four view corners.
                        curX = cameraX + (tick & 1) * viewWidth;
                        curY = cameraY + (tick >> 2 & 1) * viewHeight;
                        curHealth = 30;
                        curState = 1;
                    } else if (curState == 1) {
                        curVelX = curX;
                        curVelY = curY;
                        findFreeSpot(40, 40, 255, -1, 0, 0);
                        // Swap old and new position, then step towards the new one in 25 frames
                        curVelX ^= curX;
                        curX ^= curVelX;
                        curVelX ^= curX;
                        curVelX -= curX;
                        curVelX /= 25;
                        curVelY ^= curY;
                        curY ^= curVelY;
                        curVelY ^= curY;
                        curVelY -= curY;
                        curVelY /= 25;
                        curTimer = 25;
                        curState = 2;
                    } else if (curState == 2) {
                        // It moves for 25 frames, then pauses until the timer passes -10 before
                        // bursting.
                        curTimer--;
                        if (curTimer < 0) {
                            if (curTimer < -10) {
                                curState = 3;
                            }
                        } else {
                            curX += curVelX;
                            curY += curVelY;
                        }
                    } else if (curState == 3) {
                        addEffect(curX, curY, -2, -2, 31);
                        addEffect(curX, curY, -2, 2, 31);
                        addEffect(curX, curY, 2, -2, 31);
                        addEffect(curX, curY, 2, 2, 31);
                        curState = 1;
                    } else if (curState == 5) {
                        curState = 2;
                    } else if (curState == 6) {
                        flyersLeft--;
                        curState = 7;
                    }
                } else if (curType == 7) {
                    if (curState == 0) {
                        curHealth = 1;
                        // Values 4..7 of 0..7 make each spawn side 50%.
                        if ((random.nextInt() & 7) > 3) {
                            // Java's % keeps the dividend's sign, giving -15..15, pushed to
                            // -47..-32 or 32..47 so it never starts right on the player's line.
                            curX = random.nextInt() % 16;
                            if (curX < 0) {
                                curX -= 32;
                            } else {
                                curX += 32;
                            }
                            curY = centerY - 128;
                            curTimer = 0;
                            curVelY = random.nextInt() & 1;
                            if (curVelY == 0) {
                                curY += 256;
                                curVelY = -1;
                                curTimer = 2;
                            }
                            curVelY *= 96;
                            // The step covers the offset in about 21 frames, so it crosses the
                            // player's line as it nears the centre row: 96/16 = 6 px per frame
                            // times 21 is about 126 of the 128. With an offset of 40, 640/21 = 30
                            // units per frame. The player's own motion is added on top.
                            curVelX = (curX << 4) / 21;
                            curVelX += moveX * speed << 4;
                            curX = playerX - curX;
                        } else {
                            curX = centerX - 128;
                            curY = random.nextInt() % 16;
                            if (curY < 0) {
                                curY -= 32;
                            } else {
                                curY += 32;
                            }
                            curTimer = -4;
                            curVelX = random.nextInt() & 1;
                            if (curVelX == 0) {
                                curX += 256;
                                curVelX = -1;
                                curTimer = -2;
                            }
                            curVelX *= 96;
                            curVelY = (curY << 4) / 21;
                            curVelY += moveY * speed << 4;
                            curY = playerY - curY;
                        }
                        curState = 2;
                        // Positions become 1/16-pixel units here; the velocities above are already
                        // in those units, so this must come after they are computed.
                        curX <<= 4;
                        curY <<= 4;
                    } else if (curState == 2) {
                        curX += curVelX;
                        curY += curVelY;
                        // Health 1 marks that the bomb has not dropped yet; the increment makes
                        // the drop happen once.
                        if (curHealth == 1 && overlaps(curX >> 4, curY >> 4, playerX, playerY, 16, 16)) {
                            int spawned = addActor(10, -1);
                            if (spawned != -1) {
                                actorX[spawned] = curX >> 4;
                                actorY[spawned] = curY >> 4;
                                // It loses 8 per frame, so it explodes on the eighth frame. The
                                // generic check below then moves it to state 6.
                                actorHP[spawned] = 64;
                                actorStates[spawned] = 2;
                                actorOwners[spawned] = -1;
                            }
                            curHealth++;
                        }
                    } else if (curState == 6) {
                        curState = 7;
                        flyersLeft--;
                    }
                } else if (curType == 10) {
                    if (curState == 2) {
                        curHealth -= 8;
                        if (curHealth <= 0) {
                            if (overlaps(curX, curY, playerX, playerY, 16, 16)) {
                                addDamage(25);
                            }
                            // Explosions reuse the second-to-last object slot, so objectCount must
                            // be at least 2.
                            int obj = objectCount - 2;
                            objFlags[obj] = 0;
                            objKind[obj] = 27;
                            objX[obj] = (short) curX;
                            objY[obj] = (short) curY;
                            objSprite[obj] = 44;
                            objParam[obj] = 0;
                        }
                    } else if (curState == 6) {
                        curState = 7;
                    }
                } else if (curType == 5) {
                    int owner = curOwner;
                    int dx = playerX - curX;
                    if (curState == 0) {
                        curVelX = 4;
                        // The owner's width must be nonzero or the modulo throws. The walker
                        // starts on the bottom edge and walks toward the farther side.
                        curX = Math.abs(random.nextInt() % objW[owner]);
                        if (curX > objW[owner] >> 1) {
                            curVelX = -4;
                        }
                        curX += objX[owner];
                        curY = objY[owner] + objH[owner];
                        curState = 2;
                        curHealth = 20;
                        curTimer = 24;
                    } else if (curState == 2) {
                        curX += curVelX;
                        if (curX < objX[owner] && curVelX < 0) {
                            curVelX = 4;
                        }
                        if (curX > objX[owner] + objW[owner] && curVelX > 0) {
                            curVelX = -4;
                        }
                        if (curTimer != 0) {
                            curTimer--;
                        } else if ((moveX != 0 || moveY != 0 || playerAction == 2) && dx != 0 && (dx ^ curVelX) >> 31 == 0) {
                            if (dx < 0) {
                                dx = -dx;
                            }
                            if (dx < 64) {
                                curState = 3;
                                // curVelY is reused as the lunge countdown: 15 frames at double
                                // speed, and then the speed is halved back.
                                curVelY = 15;
                                curVelX <<= 1;
                            }
                        }
                    } else if (curState == 3) {
                        curVelY--;
                        if (curVelY == 0) {
                            curState = 2;
                            curVelX >>= 1;
                        }
                        if (curX < objX[owner] && curVelX < 0) {
                            curVelX = 8;
                        }
                        if (curX > objX[owner] + objW[owner] && curVelX > 0) {
                            curVelX = -8;
                        }
                        curX += curVelX;
                        if (overlaps(playerX, playerY, curX, curY - 6, 40, 27)) {
                            addDamage(30);
                        }
                    } else if (curState == 5) {
                        curX += curVelX;
                        curState = 3;
                    } else if (curState == 6) {
                        curState = 7;
                    }
                } else if (curType == 6) {
                    if (curState == 0) {
                        int owner = curOwner;
                        curHealth = 20;
                        if (findFreeSpot(70, 70, 20, 393217, 2, 6) == 1) {
                            curState = 1;
                            curTimer = 23;
                        }
                        objFlags[owner] &= ~8;
                    } else if (curState == 1) {
                        if (curTimer != 0) {
                            curTimer--;
                        } else if (overlaps(playerX, playerY, curX, curY, 50, 50)) {
                            curState = 2;
                        }
                    } else if (curState == 2) {
                        if (overlaps(playerX, playerY, curX, curY, 10, 10)) {
                            addDamage(30);
                            curState = 6;
                        } else {
                            curVelX = playerX - curX;
                            curVelY = playerY - curY;
                            // Each axis is always ±2, never 0, so the truck moves diagonally every
                            // frame.
                            if (curVelX < 0) {
                                curVelX = -2;
                            } else {
                                curVelX = 2;
                            }
                            if (curVelY < 0) {
                                curVelY = -2;
                            } else {
                                curVelY = 2;
                            }
                            if ((curVelX != 0 || curVelY != 0) && lastBlocker != -1
                                    && overlaps(curX + curVelX, curY + curVelX, actorX[lastBlocker], actorY[lastBlocker], 28, 28)) {
                                curX -= curVelX;
                                curY -= curVelY;
                                if (curVelX != 0) {
                                    if (curY - actorY[lastBlocker] < 0) {
                                        curVelY -= 2;
                                    } else {
                                        curVelY += 2;
                                    }
                                } else if (curX - actorX[lastBlocker] < 0) {
                                    curVelX -= 2;
                                } else {
                                    curVelX += 2;
                                }
                            }
                            curX += curVelX;
                            curY += curVelY;
                            splitPosition(curX, curY, tilePos);
                            // Leaving tiles of type 2 destroys the truck.
                            if (tileAt(tilePos[0], tilePos[1], tilePos[2]) != 2) {
                                curState = 6;
                            }
                        }
                        lastBlocker = idx;
                    } else if (curState == 5) {
                        curState = 1;
                        if (curHealth <= 0) {
                            addEffect(curX, curY, -2, 0, 31);
                            addEffect(curX, curY, 2, 0, 31);
                            addEffect(curX, curY, 0, -2, 31);
                            addEffect(curX, curY, 0, 2, 31);
                        }
                    } else if (curState == 6) {
                        curTimer++;
                        if (curTimer == 2) {
                            curState = 7;
                            trucksLeft--;
                        }
                    }
                } else if (curType == 8) {
                    if (curState == 0) {
                        int owner = curOwner;
                        curHealth = 1;
                        if (findFreeSpot(40, 40, 127, 458752, 0, 8) == 1) {
                            curState = 1;
                        }
                        objFlags[owner] &= ~8;
                    } else if (curState == 1) {
                        // For turrets health is a timer: it rises to 10 and jumps to 50. The
                        // turret hurts only while health is above 10, which is 40 frames, and dies
                        // when health reaches 0.
                        curHealth++;
                        if (curHealth == 10) {
                            curHealth += 40;
                            curState = 2;
                        }
                    } else if (curState == 2) {
                        curHealth--;
                        if (curHealth > 10 && overlaps(playerX, playerY, curX, curY, 23, 15)) {
                            addDamage(10);
                        }
                    } else if (curState == 6) {
                        curState = 7;
                        turretsLeft--;
                    }
                } else if (curType == 9) {
                    // Count the switches that have been triggered
                    int triggered = 0;
                    for (int j = 0; j < 4; j++) {
                        if ((objFlags[j] & 1) != 0) {
                            triggered++;
                        }
                    }
                    // Bit 8 on object 3 latches this block so it runs only once. Other actors are
                    // set to state 7 directly; slots already processed this frame are removed on
                    // the next pass.
                    if (triggered == 4 && (objFlags[3] & 8) == 0) {
                        objParam[curOwner] = 5;
                        stateParam = 3;
                        objParam[3] = 0;
                        objFlags[3] |= 8;
                        gameState = 1;
                        tick = 0;
                        stageTimer = 0;
                        for (int j = 0; j < 10; j++) {
                            if (actorTypes[j] != 0 && actorTypes[j] != 9) {
                                actorHP[j] = 0;
                                actorStates[j] = 7;
                            }
                        }
                        for (int j = 9; j < 13; j++) {
                            objFlags[j] |= 2;
                        }
                    }
                    if (curState == 0) {
                        // Addition binds tighter than shift, so this is the centre of the owner
                        // object in 1/16-pixel units.
                        curX = objX[curOwner] + (objW[curOwner] >> 1) << 4;
                        curY = objY[curOwner] + (objH[curOwner] >> 1) << 4;
                        curState = 1;
                        curHealth = 100;
                        curTimer = 0;
                        objParam[curOwner] = 0;
                        objFlags[curOwner] |= 2;
                    } else if (curState == 1) {
                        curTimer++;
                        if (curTimer == 30) {
                            objFlags[curOwner] &= ~0x80;
                            curState = 2;
                            curTimer = 0;
                            if (objParam[curOwner] != 0 && triggered != 4) {
                                // objParam[curOwner] counts retreats (1..4 here), which maps to
                                // objects 9..12, the same range flagged above.
                                objFlags[objParam[curOwner] + 8] &= ~2;
                            }
                        }
                    } else if (curState != 2 && curState != 5) {
                        if (curState == 4) {
                            curX += curVelX;
                            curY += curVelY;
                            curTimer++;
                            if (curTimer == 60) {
                                curTimer = 0;
                                curState = 1;
                            }
                        } else if (curState == 6) {
                            // Jitters for 63 frames before the stage ends; curOwner -1 stops
                            // further owner flag writes.
                            curX += random.nextInt() % 10;
                            curTimer++;
                            if (curTimer > 62) {
                                gameState = 5;
                                curState = 7;
                                stateParam = 1;
                                tick = 0;
                                curOwner = -1;
                            }
                        }
                    } else if (curHealth <= 0) {
                        if (triggered != 4) {
                            // Retreat to a corner of its area over 60 frames
                            curHealth = 100;
                            // The corner is the owner's side away from the player, 54 px in from
                            // that side edge and 54 px up from the bottom. The distance is split
                            // over 60 frames of state 4: 600 units gives 10 per frame.
                            curVelX = objX[curOwner] + (objW[curOwner] >> 1);
                            if (curVelX - playerX < 0) {
                                curVelX = objX[curOwner] + 54;
                            } else {
                                curVelX = objX[curOwner] - 54 + objW[curOwner];
                            }
                            curVelX <<= 4;
                            curVelX -= curX;
                            curVelX /= 60;
                            curVelY = objY[curOwner] - 54 + objH[curOwner];
                            curVelY <<= 4;
                            curVelY -= curY;
                            curVelY /= 60;
                            curState = 4;
                            // At most four retreats each fire a trigger from 260 upward and
                            // advance the counter.
                            if (objParam[curOwner] != 4) {
                                processTrigger(260 + objParam[curOwner]);
                                objFlags[objParam[curOwner]] &= ~2;
                                objParam[curOwner]++;
                            }
                        } else {
                            curHealth = 0;
                            curState = 6;
                        }
                        curTimer = 0;
                    } else {
                        int targetX = playerX;
                        int targetY = playerY - 17;
                        if (triggered == 4) {
                            targetX = objX[curOwner] + (objW[curOwner] >> 1);
                            targetY = objY[curOwner] + (objH[curOwner] >> 1);
                        }
                        int dx = (targetX << 4) - curX;
                        // Movement is capped at 24 units (1.5 px) per axis per frame.
                        if (dx < -24) {
                            curX -= 24;
                        } else if (dx > 24) {
                            curX += 24;
                        }
                        int dy = (targetY << 4) - curY;
                        if (dy < -24) {
                            curY -= 24;
                        } else if (dy > 24) {
                            curY += 24;
                        }
                        if (triggered != 4) {
                            if (overlaps(playerX, playerY, curX >> 4, curY >> 4, 27, 23)) {
                                addDamage(25);
                            }
                        } else {
                            // Shift binds looser than minus, so this is (100 - health) / 2. Health
                            // 100 gives shake 1, which means no jitter. Health 20 gives 41, a
                            // jitter of up to 40 units (2.5 px). The +1 keeps the modulus above
                            // zero while health stays at or below 100.
                            int shake = 100 - curHealth >> 1;
                            shake++;
                            curX += random.nextInt() % shake;
                            curY += random.nextInt() % shake;
                        }
                        // This also returns a hit (state 5) to the chase state.
                        curState = 2;
                        objFlags[curOwner] |= 0x80;
                    }
                    // The burst rate rises as health falls: every 30 ticks at health 100 and every
                    // 5 at health 0.
                    if (triggered == 4 && tick % ((curHealth >> 2) + 5) == 0) {
                        objFlags[5] = 0;
                        objKind[5] = 27;
                        objX[5] = (short) ((curX >> 4) + random.nextInt() % 27);
                        objY[5] = (short) ((curY >> 4) + random.nextInt() % 23);
                        objSprite[5] = 44;
                        objParam[5] = 0;
                    }
                }

                // States 0, 6 and 7 are left alone: state 0 has not set its health yet, and 6 and
                // 7 are already dying.
                if (curHealth <= 0 && curState != 7 && curState != 6 && curState != 0) {
                    curHealth = 0;
                    curState = 6;
                    curTimer = 0;
                }
                if (curState == 6) {
                    if (curOwner != -1) {
                        objFlags[curOwner] &= ~8;
                    }
                    // Cooldowns are indexed by type but the base table by type - 1. The value is
                    // reset on every frame spent in state 6.
                    typeCooldowns[curType] = typeCooldownBase[curType - 1];
                }
                // Type 0 marks the slot free once it is written back.
                if (curState == 7) {
                    actorCount--;
                    curType = 0;
                }
                // Helpers and branches work on the cur* copies, so without this write-back every
                // change this frame is lost. The casts hold only while state, type and owner fit
                // in a byte, with owner -1 meaning no owner.
                actorTypes[idx] = (byte) curType;
                actorX[idx] = curX;
                actorY[idx] = curY;
                actorVelX[idx] = curVelX;
                actorVelY[idx] = curVelY;
                actorHP[idx] = curHealth;
                actorOwners[idx] = (byte) curOwner;
                actorTimers[idx] = curTimer;
                actorStates[idx] = (byte) curState;
            }
        }
    }
}
