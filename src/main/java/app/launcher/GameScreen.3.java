package app.launcher;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;
    public long lastTime;
    public boolean running = false;
    public StringBuffer title = null;
    public StringBuffer hintText = null;
    public Graphics backGraphics2;
    public Graphics backGraphics;
    public byte soundId;
    public byte musicId;
    public byte[] resourceData;
    public static Font font;
    public static int bannerLock;
    public int width;
    public int idleCounter;
    public int heldKeys;
    public int key;
    public int[] values;
    public Random random;
    public int scrollX;
    public int scrollY;
    public int cellWidth;
    public int cellHeight;
    public int counter;
    public int counter2;
    public byte[] spriteData;
    public byte[] spriteData2;
    public Image image;
    public StringBuffer hintText2 = null;
    public int textBank = 3;
    public int currentWorld = 0;
    public int frameCounter = 0;
    public boolean dirty = false;
    public int mode;
    public int pageIndex;
    public byte[] worldTable;
    public int[] ammo;
    public byte[] weaponData;
    public int selectedSlot;
    public int skillTreeState;
    public int shotDx;
    public int shotDy;
    public int effectX;
    public int effectY;
    public int effectFrame;
    public int playerX;
    public int playerY;
    public int prevX;
    public int prevY;
    public int moveDx;
    public int moveDy;
    public byte speed;
    public byte direction;
    public byte playerAnim;
    public byte animFrame;
    public byte playerState;
    public int health;
    public int[] mapPos;
    public byte sinkDepth;
    public byte hurtTimer;
    public byte pendingDamage;
    public byte stateByte;
    public byte isLocked;
    public int[] animTable;
    public int[] directionTable;
    public int roundHits;
    public int trailStart = 0;
    public int trailCount;
    public int[] trailX;
    public int[] trailY;
    public byte[] trailFrame;
    public byte objectCount;
    public short[] objX;
    public short[] objY;
    public short[] objWidth;
    public short[] objHeight;
    public byte[] objType;
    public byte[] objFlags;
    public byte[] objSprite;
    public byte[] objParam;
    public short[] objArg1;
    public short[] objArg2;
    public int targetObject;
    public int movingObject;
    public int platformSpeed;
    public byte[] collisionMargins;
    public byte visibleCount;
    public byte[] visibleObjects;
    public byte actorCount;
    public byte[] actorType;
    public int[] actorX;
    public int[] actorY;
    public int[] actorHealth;
    public byte[] actorState;
    public int[] drawOrder;
    public int[] spawnDelay;
    public int[] actorSprite;
    public int effectMask;
    public int[] effectData;
    public int menuChoice;
    public long bannerTime;
    public int textScroll = 0;

    public void drawMenu() {

        backGraphics2.setColor(0);
        backGraphics2.fillRect(0, 0, 132, 176);

        drawScanline(0, 0, 132, 176);

        for (int i = 1; i < 4; i++) {
            if ((skillTreeState & 1 << i - 1) != 0) {
                // Slots sit at x = 12, 51 and 90.
                drawSlot(i - 1, i * 12 + (i - 1) * 27, 18);
            }
        }

        drawSprite(56, 50, 131083, backGraphics2, backGraphics);

        if (isLocked != 0) {
            drawSprite(55, 80, 131082, backGraphics2, backGraphics);
        }

        drawWrappedText(getText(131072), backGraphics2, 66, 125, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 15, 132, -1, 7105028, (menuChoice == 0) ? 1 : 0, -8388737);
        drawWrappedText(getText(131073), backGraphics2, 66, 158, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 15, 132, -1, 7105028, (menuChoice == 1) ? 1 : 0, -8388737);

        // skip slots the player does not own
        do {

            if (key == 1) {

                frameCounter = 0;
                selectedSlot--;
                if (selectedSlot < 0) {
                    selectedSlot = 2;
                }

            } else if (key == 2) {

                frameCounter = 0;

                selectedSlot++;
                if (selectedSlot == 3) {
                    selectedSlot = 0;
                }
            }

        } while ((skillTreeState & 1 << selectedSlot) == 0);

        if (key == 4) {
            menuChoice--;
            frameCounter = 0;
        } else if (key == 8) {
            menuChoice++;
            frameCounter = 0;
        }

        // Wraps the choice, so -1 becomes 1 and 2 becomes 0.
        menuChoice &= 1;

        // frameCounter > 1 makes the menu show for at least one frame before keys 0x10, 0x20 or
        // 0x80 confirm. Only a confirm without 0x80 on choice 1 leaves the menu.
        if (frameCounter > 1 && (key & 0xb0) != 0) {

            dirty = false;

            frameCounter = 0;
            trailCount = 0;

            if ((key & 0x80) == 0) {
                if (menuChoice == 1) {
                    mode = 4;
                }
            }

            idleCounter = 0;
        }
    }

    public void drawSlot(int slot, int x, int y) {

        // weaponData has 3 bytes per slot. Byte 1 is capacity and byte 2 is damage per hit.
        byte cnt = weaponData[slot * 3 + 1];

        // Blinks when ammo is under a fifth of capacity, toggling every 4 frames. Integer division
        // means a capacity below 5 never blinks.
        if (ammo[slot] < cnt / 5 && (frameCounter >> 2 & 1) == 1) {
            return;
        }

        // The fill sprite is shifted left in proportion to spent ammo and clipped to the frame.
        // With capacity 20, ammo 5 and a 24-pixel frame, kx = 15*24/20 = 18. Capacity must not be
        // 0.
        int kx = (cnt - ammo[slot]) * getFrameWidth(131124) / cnt;

        setClip(x, y, getFrameWidth(131124), getFrameHeight(131124));

        drawSprite(x - kx, y, 131126, backGraphics2, backGraphics);
        drawSprite(x, y, 131124 + ((selectedSlot == slot) ? 1 : 0), backGraphics2, backGraphics);
        drawSprite(x + 1, y + 1, 131072 + slot, backGraphics2, backGraphics);

        setClip(0, 0, 132, 176);
    }

    public void drawWorld() {

        int i;

        if (mode == 4) {
            return;
        }

        setClip(0, 0, 132, 176);

        if (sinkDepth == 0) {
            drawSprite(playerX - scrollX, playerY - scrollY, 0, backGraphics2, backGraphics);
        }

        int j = 0;

        for (i = 0; i < 10; i++) {

            if (actorType[i] != 0) {

                if (actorType[i] == 7 || actorType[i] == 1 || actorType[i] == 10 || actorType[i] == 8) {
                    // A negative index, -1 to -10, marks this extra paint pass for these types.
                    paintEntity(-i - 1);
                }

                // drawOrder holds (actor index, sort key) pairs. Keys of 5000 put types 7, 9 and 3
                // after everything else.
                drawOrder[j << 1] = i;

                if (actorType[i] != 7 && actorType[i] != 9 && actorType[i] != 3) {
                    drawOrder[(j << 1) + 1] = actorY[i];
                } else {
                    drawOrder[(j << 1) + 1] = 5000;
                }

                j++;
            }
        }

        // 127 marks the player in the draw order
        drawOrder[j << 1] = 127;
        drawOrder[(j << 1) + 1] = playerY;

        boolean sorted;

        // sort the (index, y) pairs by y
        do {

            sorted = false;

            // The pass reads pairs up to index 2*actorCount+1, so it only sorts every entry when
            // actorCount equals the number of live actors counted above, giving actorCount+1 pairs
            // with the player.
            for (i = 0; i < actorCount << 1; i += 2) {

                int k1 = drawOrder[i + 1];
                int k2 = drawOrder[i + 3];

                if (k1 > k2) {

                    drawOrder[i + 1] = k2;
                    drawOrder[i + 3] = k1;

                    k1 = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 2];
                    drawOrder[i + 2] = k1;

                    sorted = true;
                }
            }

        } while (sorted);

        for (i = 0; i < trailCount; i++) {

            // Entries age every fourth frame. Reaching frame 3 retires one entry from the start of
            // the ring.
            int k = i + trailStart & 7;

            drawSprite(trailX[k] - scrollX, trailY[k] - scrollY, 1 + trailFrame[k], backGraphics2, backGraphics);

            if ((frameCounter & 3) == 1) {

                trailFrame[k]++;

                if (trailFrame[k] == 3) {

                    trailCount--;

                    if (trailCount < 0) {

                        trailCount = 0;

                        trailStart = 0;

                    } else {

                        trailStart++;
                        trailStart &= (8 - 1);
                    }
                }
            }
        }

        for (i = 0; i < visibleCount; i++) {

            byte n = visibleObjects[i];

            // Drawing stops at the first zone entry, so objects after a zone in the object list
            // are not drawn in that frame.
            if ((objType[n] & 0x80) != 0) {
                break;
            }

            if ((objFlags[n] & 4) != 0) {
                paintObject(n);
            }
        }

        int k1 = 0;
        for (i = 0; i < visibleCount; i++) {

            byte n = visibleObjects[i];

            if ((objType[n] & 0x80) != 0) {
                break;
            }

            if ((objFlags[n] & 4) == 0) {

                int sprite = objSprite[n] + 131072;

                int l = 0;

                if (objType[n] != 21) {
                    l = getFrameHeight(sprite);
                }

                // Actors and the player whose sort key is at or above this object's bottom edge
                // are painted before it, so the object covers them. Type 21 compares against its
                // top y instead.
                while (k1 <= actorCount && objY[n] + l >= drawOrder[(k1 << 1) + 1]) {

                    if (drawOrder[k1 << 1] == 127) {
                        paintPlayer();
                    } else {
                        paintEntity(drawOrder[k1 << 1]);
                    }

                    k1++;
                }

                paintObject(n);
            }
        }

        while (k1 <= actorCount) {

            if (drawOrder[k1 << 1] == 127) {
                paintPlayer();
            } else {
                paintEntity(drawOrder[k1 << 1]);
            }

            k1++;
        }

        if (effectFrame != -1) {

            drawSprite(effectX, effectY, effectFrame, backGraphics2, backGraphics);

            effectFrame++;

            // Effects starting on an odd sprite id show for one frame, those starting on an even
            // id for two. effectX and effectY are already in screen space.
            if ((effectFrame & 1) == 0) {
                effectFrame = -1;
            }
        }

        int bit = 1;

        int k = 0;

        // 16 effect slots, 5 ints each: world x, world y and, at offset 4, a value that picks the
        // sprite.
        for (i = 0; i < 16; i++) {
            if ((effectMask & bit) != 0) {

                j = 196612;

                if (effectData[k + 4] < 5) {
                    j++;
                }

                drawSprite(effectData[k + 0] - scrollX, effectData[k + 1] - scrollY, j, backGraphics2, backGraphics);
            }

            k += 5;
            bit <<= 1;
        }

        if (playerState == 6) {
            return;
        }

        // Health is on a 0-127 scale. For health 64 and a 40-pixel bar, (63*40)>>7 = 19 pixels are
        // hidden.
        int k2 = (127 - health) * getFrameWidth(131120) >> 7;

        setClip(2, 2, getFrameWidth(131120), getFrameHeight(131120));

        drawSprite(2 - k2, 2, 131123, backGraphics2, backGraphics);

        j = 0;

        if (playerState == 4) {
            j = 1;
        } else {
            if (health < 16) {
                if ((frameCounter >> 2 & 1) == 1) {
                    j = 2;
                }
            }
        }

        drawSprite(2, 2, 131120 + j, backGraphics2, backGraphics);

        int l1 = 132 - getFrameWidth(131124) - 2;

        for (i = 2; i >= 0; i--) {

            if ((skillTreeState & 1 << i) != 0) {
                drawSlot(i, l1, 2);
            }

            // Unowned slots still take their space, so owned slots keep fixed right-aligned
            // positions.
            l1 -= getFrameWidth(131124) + 2;
        }

        if (targetObject != -1) {
            if (mode != 2) {

                j = 0;

                if ((targetObject & 0x100) == 0) {
                    j = 1;
                }

                // The target marker shows on 3 frames out of 4. Bit 0x100 of targetObject selects
                // the variant.
                if ((frameCounter & 3) != 0) {
                    drawSprite(playerX - scrollX, playerY - scrollY, 131127 + j, backGraphics2, backGraphics);
                    drawSprite(18, 174, 131129 + j, backGraphics2, backGraphics);
                }
            }
        }
    }

    public void drawLevelBanner(int i) {

        trailCount = 0;
        trailStart = 0;

        int k = getFrameHeight(131131) + 4;

        backGraphics2.setColor(7105028);
        backGraphics2.fillRect(0, 0, 132, k);

        backGraphics2.setColor(4474372);
        backGraphics2.fillRect(0, k, 132, 176 - k);

        backGraphics2.setColor(0);

        // worldTable[currentWorld] is an offset into the same table, and i indexes from there.
        int j = worldTable[currentWorld];
        j = worldTable[j + i];

        drawWrappedText(getText(131075 + j), backGraphics2, 66, k - 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 15, 132, -1, 0, 0, 0);
        drawWrappedText(getText(textBank << 16 | i), backGraphics2, 66, k + ((176 - k) >> 1), Graphics.TOP | Graphics.HCENTER, 0, 0, 0, 15, 132, (176 - k), 6815543, 6, 0);

        drawSprite(2, 2, 131131 + j, backGraphics2, backGraphics);
    }

    public void updateState() {

        if (mode == 4) {

            releaseData();

        } else if (mode == 2) {

            prevX = playerX = objArg1[targetObject];
            prevY = playerY = objArg2[targetObject];
            direction = objParam[targetObject];
            targetObject = -1;

            mode = 0;

            setScroll(playerX, playerY);
            // Mode is now 0, so this recursion runs the normal update once in the same frame and
            // goes no deeper.
            updateState();

        } else if (mode == 5) {

            // Drawing happens only when frameCounter is 1. Resetting it to 0 on a key is what lets
            // the next page draw once.
            if (frameCounter == 1) {

                if (pageIndex == 7) {

                    clearSlots();

                    backGraphics2.setColor(0);
                    backGraphics2.fillRect(0, 0, 132, 176);

                    drawSprite(66, 56, 655360, backGraphics2, backGraphics);

                } else {
                    drawLevelBanner(pageIndex);
                }
            }

            if ((key & 0x30) != 0) {

                frameCounter = 0;

                pageIndex++;

                if (pageIndex == 8) {
                    releaseData();
                }
            }

        } else if (mode == 1) {

            if (frameCounter == 1) {

                drawLevelBanner(objParam[pageIndex]);
                bannerTime = System.currentTimeMillis();
                textScroll = 0;
            }

            // Keys are ignored for a second after the banner is drawn, so a key still held from
            // before does not dismiss it.
            if ((key & 0x30) != 0 && System.currentTimeMillis() - bannerTime > 1000L) {

                if (bannerLock != 0) {

                    frameCounter = 0;

                } else {

                    short s = objArg2[pageIndex];

                    mode = 0;
                    pageIndex = -1;

                    // -1 in objArg2 means no follow-up action.
                    if (s != -1) {
                        processAction(s | 0x100);
                    }
                }

                idleCounter = 0;
            }

        } else if (mode == 0) {

            visibleCount = 0;

            for (byte n = 0; n < objectCount; n++) {

                if ((objType[n] & 0x80) == 0) {

                    if ((objFlags[n] & 1) == 0) {

                        int k = objSprite[n] + 131072;
                        int i = objX[n] - getOffsetX(k);

                        // Visibility test against a view of cellWidth by cellHeight at the scroll
                        // position. Touching edges count as visible.
                        if (i <= scrollX + cellWidth && i + getFrameWidth(k) >= scrollX) {

                            int j = objY[n] - getOffsetY(k);

                            if (j <= scrollY + cellHeight && j + getFrameHeight(k) >= scrollY) {

                                visibleObjects[visibleCount++] = n;
                            }
                        }
                    }

                } else {

                    int i = objType[n] & 0x7f;

                    // types above 8 are actor spawn zones
                    if (i > 8) {

                        // Zone types above 8 map to actor kind type-8. Flags 0x2 and 0x8 disable
                        // the zone, and spawnDelay counts down once per update while the player is
                        // inside.
                        if ((objFlags[n] & 0xa) == 0 && collidesPlayer(n) != 0) {

                            i -= 8;

                            if (spawnDelay[i] != 0) {
                                spawnDelay[i]--;
                            } else {
                                addActor(i, n);
                            }
                        }

                    } else {

                        if (collidesPlayer(n) != 0) {
                            visibleObjects[visibleCount++] = n;
                        }
                    }
                }
            }

            updateEffects();
            updateSprites();
            updatePlayer();
        }
    }

    public void addDamage(int i) {

        if (playerState == 6) {
            return;
        }

        if (hurtTimer != 0) {
            return;
        }

        // Hits arriving before the next updatePlayer add up here. pendingDamage is a byte, so
        // totals above 127 wrap negative.
        pendingDamage += i;
        playerState = 4;
    }

    public void updatePlayer() {

        roundHits = 0;

        if (hurtTimer != 0) {
            hurtTimer--;
        }

        splitPosition(playerX, playerY, mapPos);

        moveDy = 0;
        moveDx = 0;

        // While dead, health keeps falling past 0 as a timer. Death sets health to 0, so mode 4 is
        // reached 40 updates later.
        if (playerState == 6) {

            health--;

            if (health > -16) {
                playerAnim = 3;
            } else {
                playerAnim = 4;
            }

            if (health == -40) {
                mode = 4;
            }

        } else if (playerState == 4) {

            health -= pendingDamage;

            if (health <= 0) {

                health = 0;
                playerState = 6;

            } else {

                playerAnim = 3;
                playerState = 0;

                // Gives 16 updates of invulnerability, since addDamage ignores hits while
                // hurtTimer is non-zero.
                hurtTimer = 16;

                pendingDamage = 0;
            }

        } else {

            // carry the player along with a moving platform
            if (movingObject != -1) {

                int i = 0;
                int j = 0;

                // The low byte of objArg1 indexes the object whose box bounds this platform's
                // travel.
                int k = objArg1[movingObject] & 0xff;

                if (objParam[movingObject] == 2) {

                    i = platformSpeed;

                    // The clamp applies only once the platform is at or past the edge, so it can
                    // overshoot for one frame. With end 100, x 95 and speed 8, it moves to 103,
                    // then back by 3, then stops on the next zero step.
                    if (objX[movingObject] >= objX[k] + objWidth[k]) {
                        i = objX[k] + objWidth[k] - objX[movingObject];
                    }

                } else if (objParam[movingObject] == 1) {

                    i = -platformSpeed;

                    if (objX[movingObject] <= objX[k]) {
                        i = objX[k] - objX[movingObject];
                    }
                }

                if (objParam[movingObject] == 4) {

                    j = platformSpeed;

                    if (objY[movingObject] >= objY[k] + objHeight[k]) {
                        j = objY[k] + objHeight[k] - objY[movingObject];
                    }

                } else if (objParam[movingObject] == 3) {

                    j = -platformSpeed;

                    if (objY[movingObject] <= objY[k]) {
                        j = objY[k] - objY[movingObject];
                    }
                }

                objX[movingObject] += i;
                objY[movingObject] += j;

                playerX += i;
                playerY += j;

                splitPosition(playerX, playerY, mapPos);

                // A zero step means the platform reached its bound, so it is stopped and released.
                if (i == 0 && j == 0) {

                    objParam[movingObject] = 0;

                    movingObject = -1;
                    platformSpeed = 0;
                }
            }

            if ((heldKeys & 0x20) != 0) {

                if (targetObject != -1) {
                    processAction(targetObject | 0x200);
                }

                playerAnim = 0;
                playerState = 0;

            } else if ((heldKeys & 0x10) != 0) {

                playerState = 2;
                playerAnim = 1;

                if (ammo[selectedSlot] > 0) {

                    // Slot 0 never spends ammo, but it still needs ammo[0] above 0 to fire.
                    if (selectedSlot != 0) {
                        ammo[selectedSlot]--;
                    }

                    int k = direction * 3;

                    shotDx = directionTable[k++];
                    shotDy = directionTable[k++];
                    int l = directionTable[k];

                    int bestDist = 30976;

                    byte bestObject = -1;
                    byte bestActor = -1;

                    for (byte n3 = 0; n3 < visibleCount; n3++) {

                        byte n2 = visibleObjects[n3];

                        // Bit 0x80 is set on objects already hit (see below), so they cannot be
                        // chosen again.
                        if ((objFlags[n2] & 0x82) == 0) {

                            int k3 = objSprite[n2] + 131072;
                            int k2 = objX[n2];
                            short k1 = objY[n2];

                            if (isMirrored(k3) != 0) {
                                k2 -= getFrameWidth(k3);
                            }

                            int dist = scanDistance(k3, k2, k1, bestDist);

                            if (bestDist > dist) {

                                bestDist = dist;
                                bestObject = n2;
                            }
                        }
                    }

                    for (byte n2 = 0; n2 < 10; n2++) {

                        if (actorType[n2] != 0 && actorType[n2] != 7 && actorType[n2] != 10 && actorType[n2] != 8 && actorState[n2] != 6
                                && (actorType[n2] == 6 || actorState[n2] != 1) && (actorType[n2] != 9 || actorState[n2] != 4) && actorState[n2] != 0
                                && actorSprite[n2] != -1) {

                            int k2 = actorX[n2];
                            int k1 = actorY[n2];

                            if (actorType[n2] == 9) {
                                // Type 9 actors keep coordinates in sixteenths, so they are scaled
                                // to pixels here.
                                k2 >>= 4;
                                k1 >>= 4;
                            }

                            k1 = scanDistance(actorSprite[n2], k2, k1, bestDist);

                            // An actor replaces the object choice only when strictly closer.
                            if (bestDist > k1) {

                                bestDist = k1;
                                bestObject = -1;
                                bestActor = n2;
                            }
                        }
                    }

                    if (bestObject != -1) {
                        objFlags[bestObject] |= 0x80;
                    } else if (bestActor != -1) {

                        actorState[bestActor] = 5;
                        actorHealth[bestActor] -= weaponData[selectedSlot * 3 + 2];
                    }

                    if (effectFrame == -1) {

                        if (bestObject != -1) {

                            int k3 = objSprite[bestObject] + 131072;
                            effectX = objX[bestObject] + (getFrameWidth(k3) >> 1) - getOffsetX(k3);
                            effectY = objY[bestObject] + (getFrameHeight(k3) >> 1) - getOffsetY(k3);

                            if (isMirrored(k3) != 0) {
                                effectX -= getFrameWidth(k3);
                            }

                        } else if (bestActor != -1) {

                            effectX = actorX[bestActor];
                            effectY = actorY[bestActor];

                            if (actorType[bestActor] == 9) {
                                effectX >>= 4;
                                effectY >>= 4;
                            }

                        } else {

                            // A miss places the effect a full screen away along the shot
                            // direction.
                            effectX = playerX + shotDx * 132;
                            effectY = playerY + shotDy * 176 - 20;
                        }

                        effectX -= scrollX;
                        effectY -= scrollY;

                        // The & applies to the whole product, so the jitter is always 0..7. It is
                        // 0 whenever the perpendicular shot component is 0.
                        effectX += shotDy * random.nextInt() & 7;
                        effectY += shotDx * random.nextInt() & 7;

                        if (effectX < 0) {
                            effectX = 0;
                        }

                        if (effectX > 132) {
                            effectX = 132;
                        }

                        if (effectY < 0) {
                            effectY = 0;
                        }

                        if (effectY > 176) {
                            effectY = 176;
                        }

                        effectFrame = l;
                    }

                } else {

                    // With the slot empty, selection falls back to a lower slot, stopping at 0.
                    while (selectedSlot != 0 && ammo[selectedSlot] == 0) {
                        selectedSlot--;
                    }
                }

            } else if ((heldKeys & (1 | 2 | 4 | 8)) != 0) {

                // Direction is a 3x3 grid index with 4 as the centre: left/right is -1/+1 and
                // up/down is -3/+3. Left plus up gives 4-1-3 = 0.
                direction = 4;

                if ((heldKeys & 1) != 0) {
                    direction--;
                } else if ((heldKeys & 2) != 0) {
                    direction++;
                }

                if ((heldKeys & 4) != 0) {
                    direction -= 3;
                } else if ((heldKeys & 8) != 0) {
                    direction += 3;
                }

                // directionTable holds 3 ints per direction: dx, dy and the effect sprite used for
                // shots.
                moveDx = directionTable[direction * 3];
                moveDy = directionTable[direction * 3 + 1];

                playerAnim = 2;
                playerState = 1;

                if (movingObject == -1) {
                    computeMove(mapPos);
                }

            } else {

                playerAnim = 0;
                playerState = 0;
            }
        }

        updateKeyState();

        for (byte n = 0; n < 10 && (moveDx != 0 || moveDy != 0); n++) {

            if (actorType[n] == 1) {

                // Each axis is blocked separately by type 1 actors, so the player can slide along
                // them.
                if (moveDx != 0 && overlaps(playerX + moveDx * speed, playerY, actorX[n], actorY[n], 10, 10)) {
                    moveDx = 0;
                }

                if (moveDy != 0 && overlaps(playerX, playerY + moveDy * speed, actorX[n], actorY[n], 10, 10)) {
                    moveDy = 0;
                }
            }
        }

        prevX = playerX;
        prevY = playerY;

        playerX += moveDx * speed;
        playerY += moveDy * speed;

        // Snaps the position down to a multiple of speed, which must be a power of two. With speed
        // 4, x = 103 becomes 100.
        playerX &= ~(speed - 1);
        playerY &= ~(speed - 1);

        // Tiles are read at the position split before this frame's move, under the player and one
        // row below.
        byte k = tileAt(mapPos[0], mapPos[1], mapPos[2]);
        byte l = tileAt(mapPos[0], mapPos[1] + 1, mapPos[2]);

        if (k == 2 && l == 2) {

            if ((heldKeys & (1 | 2 | 4 | 8)) != 0) {

                if (tileAt(mapPos[0], mapPos[1] + moveDx, mapPos[2] + moveDy) == 0) {
                    if (sinkDepth > 0) {
                        sinkDepth--;
                    }
                } else if (sinkDepth < 10) {
                    sinkDepth++;
                }
            }

            if ((frameCounter & 3) == 0) {

                // Footprints go into the 8-entry ring buffer. Once 7 are held, the oldest is
                // overwritten, so at most 7 are live.
                int i = trailStart + trailCount & (8 - 1);

                trailX[i] = playerX;
                trailY[i] = playerY;
                trailFrame[i] = 0;

                if (trailCount == 7) {
                    trailStart++;
                    trailStart &= (8 - 1);
                } else {
                    trailCount++;
                }
            }

            speed = 2;

        } else {

            if ((k == 4 || l == 4)) {

                if (hurtTimer == 0) {
                    addDamage(10);
                }
            }

            sinkDepth = 0;

            speed = 4;
        }

        if ((frameCounter & 1) == 0) {
            animFrame++;
        }

        // animTable holds pairs per animation, and the second value is its frame count. Frames
        // advance every other update.
        if (animFrame >= animTable[(playerAnim << 1) + 1]) {
            animFrame = 0;
        }
    }

    public int collidesPlayer(int n) {

        int j = 0;

        int k2, k1;

        if ((objType[n] & 0x80) == 0) {

            int l = objSprite[n] + 131072;

            j = objType[n] << 2;

            k2 = objX[n];
            k1 = objY[n];

            k2 -= getOffsetX(l);
            k1 -= getOffsetY(l);

            // Sprite objects use their frame box, widened by four per-type margins (left, right,
            // top, bottom) at objType*4. The player box is ±16 by ±8.
            if ((k2 - collisionMargins[j + 0] > playerX + 16)
                    || (k2 + getFrameWidth(l) + collisionMargins[j + 1] < playerX - 16)) {
                return 0;
            }

            if (k1 - collisionMargins[j + 2] <= playerY + 8
                    && k1 + getFrameHeight(l) + collisionMargins[j + 3] >= playerY - 8) {
                return 1;
            }

        } else {

            k2 = objX[n];
            k1 = objY[n];

            if (k2 > playerX + 16 || k2 + objWidth[n] < playerX - 16) {
                return 0;
            }

            if (k1 <= playerY + 8 && k1 + objHeight[n] >= playerY - 8) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Point test of the player position against the same margin-widened box. It is stricter than
     * collidesPlayer because the player has no size here.
     */
    public int containsPlayer(int l) {

        int i1 = 0;

        int k1, j1;

        if ((objType[l] & 0x80) == 0) {

            int j = objSprite[l] + 131072;

            i1 = objType[l] << 2;

            k1 = playerX - (objX[l] - getOffsetX(j) - collisionMargins[i1 + 0]);

            if (k1 < 0 || k1 > getFrameWidth(j) + collisionMargins[i1 + 0] + collisionMargins[i1 + 1]) {
                return 0;
            }

            j1 = playerY - (objY[l] - getOffsetY(j) - collisionMargins[i1 + 2]);

            if (j1 < 0) {
                return 0;
            }

            if (j1 > getFrameHeight(j) + collisionMargins[i1 + 2] + collisionMargins[i1 + 3]) {
                return 0;
            }

        } else {

            k1 = playerX - objX[l];

            if (k1 < 0 || k1 > objWidth[l]) {
                return 0;
            }

            j1 = playerY - objY[l];

            if (j1 < 0) {
                return 0;
            }

            if (j1 > objHeight[l]) {
                return 0;
            }
        }

        return 1;
    }
}
