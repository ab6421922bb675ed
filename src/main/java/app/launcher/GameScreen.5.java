package app.launcher;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
  implements Runnable, PlayerListener {
  public int animTick = 0;
  public boolean dirty = false;
  public int cycle = 0;
  public int frameCounter = 0;
  public int attackPhase;
  public int actorIndex;
  public int animRow;
  public int groupIndex = 0;
  public int slotLoadIndex = 0;
  public int clipX;
  public int clipY;
  public int animationSpeed;
  public int animationTimer;
  public int carrySpeed;

  public StringBuffer[][] loadedStrings;
  public short[][] tileMap;
  public Image[] images;

  public short[] frameTable;
  public boolean paused = false;
  public StringBuffer hintText = null;
  public byte[] chunkData;
  public byte phase;
  public int loopIndex;
  public long elapsedTime;
  public int menuIndex;
  public byte coins3;
  public int effectCode;
  public int flags;
  public byte ammo;
  public byte[] actions;
  public byte saveMode;
  public short[] posX;
  public short[] posY;
  public short[] bulletDamage;
  public byte[] flags2;
  public byte[] bulletDir;
  public byte[] animFrame2;
  public int[] ammo2;
  public short[] boxW;
  public short[] boxH;
  public int energy;
  public short[] cellIds;
  public byte[] enemyDirs;
  public byte directionFlag;
  public int activeIndex;
  public int cellCount;
  public byte[] imageIndex;
  public byte[] blockIndex;
  public byte[] attrBytes;
  public int[] bulletStates;
  public int bestIndex;

  public byte[] paletteData;

  public int lastKey;
  public TiledLayer tileLayer;
  public Image tileImage;
  public int[] holdTimes;
  public int heldKeys;
  public int lastUpdate;
  public Random random;
  public static Font font;
  public StringBuffer hintText2 = null;
  public byte[] groupSlots;

  /**
   * Only actions with bit 0x100 set are handled. The low byte is the object index, and bit 512
   * changes the outcome for types 20 and 1. The object's type in enemyDirs picks the behaviour.
   */
  public void processAction(int action) {
    if ((action & 0x100) == 0) {
      return;
    }
    int index = action & 255;
    int chain = 2;
    if (this.enemyDirs[index] == 9) {
      this.actions[index] = (byte)(this.actions[index] + 1);
      this.flags2[index] = (byte)(this.flags2[index] | 0x8);
    } else if ((this.enemyDirs[index] == 7) || (this.enemyDirs[index] == 12) || (this.enemyDirs[index] == 8)) {
      this.flags2[index] = (byte)(this.flags2[index] | 0x1);
    } else if (this.enemyDirs[index] == 14) {
      this.actions[index] = 44;
      this.enemyDirs[index] = 27;
      this.animFrame2[index] = 0;
      this.posX[index] = (short)(this.posX[index] + 9);
      this.posY[index] = (short)(this.posY[index] + 42);
    } else if (this.enemyDirs[index] == 22) {
      if ((this.flags2[index] & 0x80) != 0) {
        // Growth per call is the third palette byte of bestIndex while bit 0x80 is set, and 1
        // otherwise. Reaching 10 turns the object into type 27.
        this.boxW[index] = (short)(this.boxW[index] + this.paletteData[(this.bestIndex * 3 + 2)]);
      } else {
        this.boxW[index] = (short)(this.boxW[index] + 1);
      }
      if (this.boxW[index] >= 10) {
        if ((this.flags2[index] & 0x80) == 0) {
          int speed = 8;
          if (this.actions[index] == 40) {
            speed = -speed;
          }
          addEffect(this.posX[index], this.posY[index],  speed, 6, 31);
          addEffect(this.posX[index], this.posY[index],  speed, 0, 31);
          addEffect(this.posX[index], this.posY[index],  speed, -6, 31);
        }
        this.actions[index] = 44;
        this.enemyDirs[index] = 27;
        this.animFrame2[index] = 0;
      }
      // Bit 0x80 is cleared on every call, so it must be set again before each call to keep the
      // faster growth.
      this.flags2[index] = (byte)(this.flags2[index] & 0xFFFFFF7F);
    } else if (this.enemyDirs[index] == 17) {
      if ((this.flags2[index] & 0x80) != 0) {
        this.boxW[index] = (short)(this.boxW[index] + this.paletteData[(this.bestIndex * 3 + 2)]);
      } else {
        this.boxW[index] = (short)(this.boxW[index] + 1);
      }
      if (this.boxW[index] >= 10) {
        // 131102 is slot 2, frame 30, since ids hold the slot in the high 16 bits. The object is
        // moved by half that frame's size.
        this.posX[index] = (short)(this.posX[index] + (getFrameWidth(131102) >> 1));
        this.posY[index] = (short)(this.posY[index] + (getFrameHeight(131102) >> 1));
        this.actions[index] = 44;
        this.enemyDirs[index] = 27;
        this.animFrame2[index] = 0;
      } else {
        // While the object is still growing, no linked operation or chain runs.
        chain = 0;
      }
      this.flags2[index] = (byte)(this.flags2[index] & 0xFFFFFF7F);
    } else if (this.enemyDirs[index] == 10) {
      this.flags2[index] = (byte)(this.flags2[index] | 0x2);
    } else if (this.enemyDirs[index] == 3) {
      this.actions[index] = 9;
      this.flags2[index] = (byte)(this.flags2[index] | 0x2);
    } else if (this.enemyDirs[index] == 2) {
      this.actions[index] = (byte)(this.actions[index] + 1);
      this.flags2[index] = (byte)(this.flags2[index] | 0x2);
    } else if (this.enemyDirs[index] == 19) {
      this.flags2[index] = (byte)(this.flags2[index] | 0x8);
    } else if (this.enemyDirs[index] == 16) {
      this.activeIndex = index;
      this.carrySpeed = 4;
      this.animFrame2[index] = 2;
    } else if (this.enemyDirs[index] == 15) {
      this.activeIndex = index;
      this.carrySpeed = 4;
      int target = this.bulletDamage[this.activeIndex] & 255;
      // target is the low byte of this object's link. The frame depends on which side of the
      // target's centre this object lies: vertically for target type 3, otherwise horizontally.
      if ((this.enemyDirs[target] & 0x7F) == 3) {
        this.animFrame2[index] = 4;
        if (this.posY[index] > this.posY[target] + (this.boxH[target] >> 1)) {
          this.animFrame2[index] = 3;
        }
      } else {
        this.animFrame2[index] = 2;
        if (this.posX[index] > this.posX[target] + (this.boxW[target] >> 1)) {
          this.animFrame2[index] = 1;
        }
      }
    } else if (this.enemyDirs[index] == 20) {
      if ((action & 512) == 0) {
        if ((this.flags2[index] & 0x8) == 0) {
          this.flags2[index] = (byte)(this.flags2[index] | 0x8);
          this.actions[index] = 34;
        } else {
          this.flags2[index] = (byte)(this.flags2[index] | 0x1);
        }
      } else {
        this.flags2[index] = (byte)(this.flags2[index] | 0x1);
      }
    } else if (this.enemyDirs[index] == 1) {
      this.flags2[index] = (byte)(this.flags2[index] | 0x1);
      if ((action & 512) != 0) {
        this.ammo = (byte)(this.ammo - 1);
      }
    } else if (this.enemyDirs[index] == 0) {
      // The first pickup of a slot sets its bit in flags and fills ammo2 to the cap
      // paletteData[slot*3+1]. Later pickups add paletteData[slot*3] and clamp to that cap.
      // bestIndex keeps the highest slot picked up.
      int slot = this.actions[index];
      if ((this.flags & (1 << slot)) == 0) {
        this.flags |= 1 << slot;
        this.ammo2[slot] = this.paletteData[(slot * 3 + 1)];
      } else {
        this.ammo2[slot] += this.paletteData[(slot * 3 + 0)];
        int limit = this.paletteData[(slot * 3 + 1)];
        if (this.ammo2[slot] > limit) {
          this.ammo2[slot] = limit;
        }
      }
      if (slot > this.bestIndex) {
        this.bestIndex = slot;
      }
      this.flags2[index] = (byte)(this.flags2[index] | 0x1);
    } else if (this.enemyDirs[index] == 6) {
      // Energy is capped at 127, so 100 becomes 127, not 132.
      this.energy += 32;
      if (this.energy > 127) {
        this.energy = 127;
      }
      this.flags2[index] = (byte)(this.flags2[index] | 0x1);
    } else if (this.enemyDirs[index] == 4) {
      this.coins3 = (byte)(this.coins3 + 1);
      this.flags2[index] = (byte)(this.flags2[index] | 0x1);
    } else if (this.enemyDirs[index] == 5) {
      this.ammo = (byte)(this.ammo + 1);
      this.flags2[index] = (byte)(this.flags2[index] | 0x1);
    } else if (this.enemyDirs[index] == 21) {
      this.flags2[index] = (byte)(this.flags2[index] | 0x8);
      this.animFrame2[index] = 40;
      this.actions[index] = 37;
    } else if ((this.enemyDirs[index] & 0x80) != 0) {
      if ((this.enemyDirs[index] & 0x7F) == 6) {
        // The counter runs down; only at zero does it set 0x2 and run the links.
        this.animFrame2[index] = (byte)(this.animFrame2[index] - 1);
        if (this.animFrame2[index] == 0) {
          this.flags2[index] = (byte)(this.flags2[index] | 0x2);
        } else {
          chain = 0;
        }
      } else if ((this.enemyDirs[index] & 0x7F) == 2) {
        this.actorIndex = index;
        this.attackPhase = 1;
        chain = 1;
        this.frameCounter = 0;
      } else if ((this.enemyDirs[index] & 0x7F) == 1) {
        // The low nibble goes to cycle and the high nibble to animRow.
        this.cycle = (this.animFrame2[index] & 0xF);
        this.animRow = (this.animFrame2[index] >> 4 & 0xF);
        this.animTick = 0;
      }
    }
    // A chain of 2 runs the linked operation and then triggers the object named in cellIds. A
    // chain of 1 runs only the linked operation, and 0 runs neither. Both steps call processAction
    // again, so links recurse.
    if (chain > 0) {
      // high byte selects the operation, low byte the linked object
      if (this.bulletDamage[index] != -1) {
        int op = this.bulletDamage[index] >> 8 & 255;
        int slot = this.bulletDamage[index] & 255;
        if (op == 0) {
          this.flags2[slot] = (byte)(this.flags2[slot] | 0x1);
        } else if (op == 1) {
          this.flags2[slot] = (byte)(this.flags2[slot] & 0xFFFFFFFE);
        } else if (op == 3) {
          this.flags2[slot] = (byte)(this.flags2[slot] | 0x2);
        } else if (op == 2) {
          this.flags2[slot] = (byte)(this.flags2[slot] & 0xFFFFFFFD);
        } else if (op == 4) {
          if ((this.flags2[slot] & 0x2) == 0) {
            processAction(slot | 0x100);
          }
        } else if (op == 7) {
          copyTile(this.animFrame2[index], this.actions[index], this.posX[index] >> 6, this.posY[index] >> 6);
        }
      }
      if ((chain == 2) && (this.cellIds[index] != -1)) {
        processAction(this.cellIds[index] | 0x100);
      }
    }

    // lastKey is reset after every handled action, including each recursive one.
    this.lastKey = -1;
  }

  // Splits a pixel position into block index, cell within the block and offset within the cell
  public void splitPosition(int x, int y, int[] OUT) {
    // Subtraction binds before the shift, so this is (x - 16) >> 4. Cells are 16 pixels, a block
    // holds 4 by 4 cells, and effectCode blocks make one row. For x=100, y=70: cellX 5, cellY 4,
    // block 1 + effectCode, blockX 1, blockY 0.
    int cellX = x - 16 >> 4;
    int cellY = y >> 4;
    int blockX = cellX & 0x3;
    int blockY = cellY & 0x3;
    int block = (cellX >> 2) + (cellY >> 2) * this.effectCode;

    // Because 16 is a whole cell, x & 0xF is also the offset of x - 16. For x=100, y=70 this gives
    // 4 and 6.
    int offX = x & 0xF;
    int offY = y & 0xF;
    OUT[0] = block;
    OUT[1] = blockX;
    OUT[2] = blockY;
    OUT[3] = offX;
    OUT[4] = offY;
  }

  public byte tileAt(int blockId, int lx, int ly) {
    byte blocked = 1;

    if (lx < 0) {
      blockId--;
      lx += 4;
    } else if (lx >= 4) {
      blockId++;
      lx -= 4;
    }

    if (ly < 0) {
      blockId -= this.effectCode;
      ly += 4;
    } else if (ly >= 4) {
      blockId += this.effectCode;
      ly -= 4;
    }

    // Positions outside the map count as blocked. Only one block step is taken each way, so lx and
    // ly must lie in -4..7.
    if (blockId < 0) {
      return blocked;
    }
    if (blockId >= this.cellCount) {
      return blocked;
    }
    // Each block owns 16 entries in imageIndex, 4 per row. The low nibble of the attribute byte is
    // the tile type, and 1 blocks movement.
    int index = (this.blockIndex[blockId] << 4) + lx + (ly << 2);
    return (byte)(this.attrBytes[this.imageIndex[index]] & 0xF);
  }

  public void computeMove(int[] position) {
    int moveX = 0;
    int moveY = 0;
    int block = position[0];
    int localX = position[1];
    int localY = position[2];
    int offX = position[3];
    int offY = position[4];

    int dx = 0;
    int dy = 0;

    // Key bits are 1 left, 2 right, 4 up and 8 down. rPerp is true when a horizontal and a
    // vertical key are held together.
    boolean rPerp = ((this.heldKeys & 0x5) == 5) || ((this.heldKeys & 0x6) == 6) || ((this.heldKeys & 0x9) == 9) || ((this.heldKeys & 0xA) == 10);
    boolean rCond1 = true;
    boolean rCond2 = true;
    boolean rCond3 = true;
    int gdy = 0;

    if ((this.heldKeys & 0x1) != 0) {
      dx = -1;
      if (offX == 0) {
        rCond1 = tileAt(block, localX - 1, localY) != 1;
        // When offY is not 8, the actor overlaps a second row, and that row must be free as well.
        if (offY != 8) {
          if (offY < 8) {
            gdy = -1;
          }
          else if (offY > 8) {
            gdy = 1;
          }
          rCond2 &= tileAt(block, localX - 1, localY + gdy) != 1;
        }
      }
    } else if ((this.heldKeys & 0x2) != 0) {
      dx = 1;
      if (offX == 0) {
        // The actor is two cells wide, so the cell ahead on the right is localX + 2. Walls are
        // tested only when offX is 0.
        rCond1 = tileAt(block, localX + 2, localY) != 1;
        if (offY != 8) {
          if (offY < 8) {
            gdy = -1;
          }
          else if (offY > 8) {
            gdy = 1;
          }
          rCond2 &= tileAt(block, localX + 2, localY + gdy) != 1;
        }
      }
    }
    // If blocked sideways with a single key held, dy nudges the actor toward the free row. With a
    // diagonal held, it just stops.
    if (!(rCond1 & rCond2)) {
      dx = 0;
      if (!rPerp) {
        if (rCond1) {
          dy = -gdy;
        } else if (rCond2) {
          dy = gdy;
        }
      }
    }

    boolean rCond4 = true;
    boolean rCond5 = true;
    if ((this.heldKeys & 0x4) != 0) {
      dy = -1;
      if (offY == 8) {
        rCond4 = tileAt(block, localX, localY - 1) != 1;
        rCond5 = tileAt(block, localX + 1, localY - 1) != 1;
        // When offX is not 0, the actor straddles a third column, which must also be free.
        if (offX != 0) {
          rCond3 = tileAt(block, localX + 2, localY - 1) != 1;
        }
      }
    } else if ((this.heldKeys & 0x8) != 0) {
      dy = 1;
      if (offY == 8) {
        rCond4 = tileAt(block, localX, localY + 1) != 1;
        rCond5 = tileAt(block, localX + 1, localY + 1) != 1;
        if (offX != 0) {
          rCond3 = tileAt(block, localX + 2, localY + 1) != 1;
        }
      }
    }
    if (!(rCond4 & rCond5 & rCond3)) {
      dy = 0;
      if (!rPerp) {
        if (offX == 0) {
          if (rCond4) {
            dx = -1;
          } else if (rCond5) {
            dx = 1;
          }
        } else if (rCond4 & rCond5) {
          dx = -1;
        } else if (rCond5 & rCond3) {
          dx = 1;
        }
      }
    } else if ((rPerp) && (offX == 0) && (offY == 8)) {
      // diagonal movement: check the corner tile
      boolean v;
      if ((this.heldKeys & 0x5) == 5) {
        v = tileAt(block, localX - 1, localY - 1) != 1;
      } else if ((this.heldKeys & 0x6) == 6) {
        v = tileAt(block, localX + 2, localY - 1) != 1;
      } else if ((this.heldKeys & 0x9) == 9) {
        v = tileAt(block, localX - 1, localY + 1) != 1;
      } else if ((this.heldKeys & 0xA) == 10) {
        v = tileAt(block, localX + 2, localY + 1) != 1;
      } else {
        v = true;
      }
      if (!v) {
        dx = 0;
      }
    }
    // Each result is -1, 0 or 1: the horizontal step goes to menuIndex and the vertical step to
    // loopIndex.
    this.menuIndex = (byte)dx;
    this.loopIndex = (byte)dy;
  }

  public byte matchesTileRegion(int blockId, int lx, int ly, int w, int h, int type) {
    if (blockId < 0) {
      return 0;
    }
    int index = 0;
    // Pre-decremented because the first column of each row increments it. The method returns 1
    // only if every cell of the w by h region has the given type, and 0 if the region passes
    // cellCount.
    blockId--;
    for (int i = h; i > 0; i--) {
      int tmpx = lx;
      if (ly == 4) {
        blockId += this.effectCode;
        ly = 0;
      }
      int tmpb = blockId;
      for (int j = 0; j < w; j++) {
        if ((j == 0) || (tmpx == 4)) {
          tmpb++;
          if (tmpb >= this.cellCount) {
            return 0;
          }
          tmpx &= 3;
          index = (this.blockIndex[tmpb] << 4) + (ly << 2);
        }
        if ((this.attrBytes[this.imageIndex[index]] & 0xF) != type) {
          return 0;
        }
        index++;
        tmpx++;
      }
      ly++;
    }

    return 1;
  }

  public int getSlotCount() {
    return 14;
  }

  public boolean loadNextSlot() {
    if (this.chunkData[this.slotLoadIndex] >= 0) {
      loadSlot(this.slotLoadIndex, this.chunkData[this.slotLoadIndex]);
    }
    this.slotLoadIndex += 1;
    // Loads one slot per call and returns true after the 14th call.
    return this.slotLoadIndex == 14;
  }

  public void clearSlots() {
    for (int i = 0; i < 14; i++) {
      this.images[i] = null;
      this.tileMap[i] = null;
      this.chunkData[i] = -1;
    }
    System.gc();
  }

  public int getSlotFor(int slotAndChunk) {
    int slot = slotAndChunk;
    // chunkData maps a slot to the cache entry holding it, with -1 meaning not loaded. A free
    // entry is searched from 1, and entry 0 is evicted when none is free.
    if (this.chunkData[slot] > 0) {
      return this.chunkData[slot];
    }
    for (int i = 1; i < 14; i++) {
      if (this.images[i] == null) {
        return loadSlot(slot, i);
      }
    }
    return loadSlot(slot, 0);
  }

  public int loadSlot(int slot, int chunk) {
    // Any slot that used this cache entry is marked unloaded, and the old data is collected before
    // the new image is allocated.
    for (int i = 0; i < 14; i++) {
      if (this.chunkData[i] == chunk) {
        this.chunkData[i] = -1;
      }
    }
    this.images[chunk] = null;
    this.tileMap[chunk] = null;
    System.gc();
    InputStream is = null;
    try {
      // frame tables follow a header with one 16-bit frame count per slot
      is = getClass().getResourceAsStream("D0");
      // Layout of D0: 820 bytes are skipped, then come 14 little-endian 16-bit frame counts, then
      // 12 bytes (six shorts) per frame for each slot in turn. For slot 2 with counts 5 and 3
      // before it, l is 8 and 96 bytes are skipped.
      is.skip(820L);
      int l = 0;
      int j;
      for (j = 0; j < slot; j++) {
        l += ((is.read() | is.read() << 8));
      }
      j = is.read() | is.read() << 8;
      for (int i = 0; i < (14 - slot - 1) * 2; i++) {
        is.read();
      }
      is.skip(l * 12);
      // Each frame has six shorts: source x, source y, width with bit 15 as the mirror flag,
      // height, and the x and y anchor offsets subtracted from the draw position.
      this.tileMap[chunk] = new short[j * 6];
      readShorts(is, this.tileMap[chunk], 0, j * 6);
      is.close();
      this.images[chunk] = Image.createImage(new StringBuffer("/Z/BS").append(slot).append(".png").toString());
    }
    catch (IOException e) {}
    this.chunkData[slot] = (byte)chunk;
    return chunk;
  }

  public int getOffsetX(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int idx = this.chunkData[slot];
    if (idx < 0) {
      idx = loadSlot(slot, 0);
    }
    return this.tileMap[idx][(frame * 6 + 4)];
  }

  public int getOffsetY(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int idx = this.chunkData[slot];
    if (idx < 0) {
      idx = loadSlot(slot, 0);
    }
    return this.tileMap[idx][(frame * 6 + 5)];
  }

  public int getFrameWidth(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int idx = this.chunkData[slot];
    if (idx < 0) {
      idx = loadSlot(slot, 0);
    }
    return this.tileMap[idx][(frame * 6 + 2)] & 0x7FFF;
  }

  public int isMirrored(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int idx = this.chunkData[slot];
    if (idx < 0) {
      idx = loadSlot(slot, 0);
    }
    return this.tileMap[idx][(frame * 6 + 2)] & 0x8000;
  }

  public int getFrameHeight(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int idx = this.chunkData[slot];
    if (idx < 0) {
      idx = loadSlot(slot, 0);
    }
    return this.tileMap[idx][(frame * 6 + 3)] & 0x7FFF;
  }

  public void setClip(int x_, int y_, int w_, int h_) {
    this.clipX = x_;
    this.clipY = y_;
    this.animationSpeed = w_;
    this.animationTimer = h_;
  }

  public void drawSpriteClipped(int x, int y, int id, Graphics g, Graphics temp, int cx, int cy, int cw, int ch) {
    // A negative clip size draws nothing, and negative cx or cy are treated as 0.
    if (cw < 0) {
      return;
    }
    if (ch < 0) {
      return;
    }
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int idx = this.chunkData[slot];
    if (idx < 0) {
      idx = loadSlot(slot, 0);
    }

    if (cx < 0) {
      cx = 0;
    }
    if (cy < 0) {
      cy = 0;
    }

    // temporarily narrow the frame rectangle, draw it, then restore it
    short[] m = this.tileMap[idx];
    int frame6 = frame * 6;
    int old0 = m[(frame6 + 0)];
    int old1 = m[(frame6 + 1)];
    int old2 = m[(frame6 + 2)];
    int old3 = m[(frame6 + 3)];
    // Bit 15 is kept while trimming width and height, so a mirrored frame stays mirrored. The
    // table is shared by every draw of this frame, so the four saved values must be written back
    // after drawSprite.
    m[(frame6 + 0)] = (short)(m[(frame6 + 0)] + cx);
    m[(frame6 + 1)] = (short)(m[(frame6 + 1)] + cy);
    m[(frame6 + 2)] = (short)(m[(frame6 + 2)] & 0x8000 | (m[(frame6 + 2)] & 0x7FFF) - cx);
    m[(frame6 + 3)] = (short)(m[(frame6 + 3)] & 0x8000 | (m[(frame6 + 3)] & 0x7FFF) - cy);
    if ((m[(frame6 + 2)] & 0x7FFF) > cw) {
      m[(frame6 + 2)] = (short)(m[(frame6 + 2)] & 0x8000 | cw);
    }
    if ((m[(frame6 + 3)] & 0x7FFF) > ch) {
      m[(frame6 + 3)] = (short)(m[(frame6 + 3)] & 0x8000 | ch);
    }
    drawSprite(x, y, id, g, temp);
    m[(frame6 + 0)] = (short)old0;
    m[(frame6 + 1)] = (short)old1;
    m[(frame6 + 2)] = (short)old2;
    m[(frame6 + 3)] = (short)old3;
  }

  public void drawSprite(int dx, int dy, int id, Graphics g, Graphics temp) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int idx = this.chunkData[slot];
    if (idx < 0) {
      idx = loadSlot(slot, 0);
    }

    short[] m = this.tileMap[idx];

    int transform = 0;

    if (((m[(frame * 6 + 2)] & 0x8000) != 0)) {
      transform = Sprite.TRANS_MIRROR;
    }

    dx -= m[(frame * 6 + 4)];
    dy -= m[(frame * 6 + 5)];

    int v3 = dx;
    int v4 = dy;
    int v5 = m[(frame * 6 + 2)] & 32767;
    int v2 = m[(frame * 6 + 3)] & 32767;

    // The clip rectangle from setClip uses animationSpeed as its width and animationTimer as its
    // height.
    if (v3 + v5 > this.clipX + this.animationSpeed) {
      v5 = this.clipX + this.animationSpeed - v3;
    }

    if (v4 + v2 > this.clipY + this.animationTimer) {
      v2 = this.clipY + this.animationTimer - v4;
    }

    if (v3 < this.clipX) {
      v5 -= (this.clipX - v3);
      v3 = this.clipX;
    }

    if (v4 < this.clipY) {
      v2 -= (this.clipY - v4);
      v4 = this.clipY;
    }

    if ((v5 > 0) && (v2 > 0)) {
      if (transform != 0) {
        // With mirroring, the source start is counted from the right edge of the frame. For width
        // 20 at source x 100, dx 10 and clipX 15: v3 15, v5 15, and source x 100. The trimmed left
        // side of the output is the rightmost 5 source columns.
        g.drawRegion(this.images[idx], m[(frame * 6 + 0)] + ((m[(frame * 6 + 2)] & 32767) - v3 + dx) - v5, m[(frame * 6 + 1)] + v4 - dy, v5, v2, transform, v3, v4, 0);
      } else {
        g.drawRegion(this.images[idx], m[(frame * 6 + 0)] + v3 - dx, m[(frame * 6 + 1)] + v4 - dy, v5, v2, transform, v3, v4, 0);
      }
    }
  }

  public int getGroupCount() {
    return 11;
  }

  public boolean loadNextGroup() {
    if (this.groupSlots[this.groupIndex] != -1) {
      loadStrings(this.groupIndex, this.groupSlots[this.groupIndex]);
    }
    // On group 0, -2 marks the special group.
    if ((this.groupIndex == 0) && (this.groupSlots[0] == -2)) {
      loadSpecialGroup();
    }
    this.groupIndex += 1;
    return this.groupIndex == 11;
  }

  public void releaseAllGroups() {
    if (this.loadedStrings == null) {
      return;
    }
    for (int i = 0; i < 11; i++) {
      if (this.loadedStrings[i] != null) {
        for (int j = 0; j < this.loadedStrings[i].length; j++) {
          this.loadedStrings[i][j] = null;
        }
        this.loadedStrings[i] = null;
      }
    }
    this.loadedStrings = null;
    System.gc();
  }

  public void loadAllGroups() {
    for (int i = 0; i < 11; i++) {
      if (this.groupSlots[i] != -1) {
        loadStrings(i, this.groupSlots[i]);
      }
    }
    if (this.groupSlots[0] == -2) {
      loadSpecialGroup();
    }
  }

  public void releaseGroup(int groupId) {
    int slotIdx = this.groupSlots[groupId];
    if (slotIdx != -1) {
      for (int i = 0; i < this.loadedStrings[slotIdx].length; i++) {
        this.loadedStrings[slotIdx][i] = null;
      }
      this.loadedStrings[slotIdx] = null;
      this.groupSlots[groupId] = -1;
    }

    System.gc();
  }

  public int loadSpecialGroup() {
    loadStrings(-2, 0);
    return 5;
  }

  public StringBuffer getText(int id) {
    int group = id >> 16;
    int slotIdx = this.groupSlots[group];
    if (slotIdx < 0) {
      slotIdx = loadStrings(group, 0);
    }
    // Text ids hold the group in the high 16 bits and the string index in the low 16 bits.
    return this.loadedStrings[slotIdx][(id & 0xFFFF)];
  }

  public int loadGroup(int groupId) {
    if (this.groupSlots[groupId] > 0) {
      return this.groupSlots[groupId];
    }
    for (int i = 1; i < 11; i++) {
      // Finds the first free slot from 1; slot 0 is reused when none is free.
      if ((this.loadedStrings == null) || (this.loadedStrings[i] == null)) {
        return loadStrings(groupId, i);
      }
    }
    return loadStrings(groupId, 0);
  }
}
