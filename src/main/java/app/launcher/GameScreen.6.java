package app.launcher;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public long mySet;

    public StringBuffer title = null;

    public Graphics backGraphics2;

    public Graphics backGraphics;

    public int tick_counter = 0;

    public int BETWEEN_LEVEL = 1;

    public short[] shortTable;

    public static Font font;

    public static int maxLabelWidth;

    public int heldKeys;

    public int inputKeys;

    public int keyCode;

    public int charIndex;

    public int[] activeTable;

    public int[] altTable;

    public int[] rootItemIds;

    public int viewpanPos;

    public byte[] currentChklsts;

    public int[] slotIds;

    public int[] extraValues;

    public int itemCount;

    public int scrollIndex;

    public byte mode;

    public byte[] flags;

    public int curEnemy;

    public short[][] shortTables;

    public byte languageIndex;

    public byte[] loadedSlots;

    public StringBuffer[][] stringGroups;

    public int[][] lookupTables;

    public int[] baseYs;

    public long lastBlinkTime;

    public Random random2;

    public byte difficultyLevel = 1;

    public byte animState2 = 0;

    public byte inTransition = 0;

    public byte savedSetting = 0;

    public int animFrame = 0;

    public int focusIndex = 1;

    public int leftMargin = 0;

    public int clickCount = 0;

    public int[] gateX;

    public int[] gateY;

    public Image[] bossImages;

    public int[] bounds;

    public int[] pageCounters;

    public int coins2 = 0;

    public int gems = 0;

    public int jumpsLeft = 3;

    public int[] cooldowns2;

    public int scrollY;

    public int scrollTarget;

    public int bossAlive = 0;

    public int backgroundColor = 851968;

    public int backgroundY;

    public StringBuffer debugText;

    public int lastSelected;

    public int lastDigitKey;

    public int[] animFrames;

    public byte[] saveData;

    public int recordsState = -1;

    public int[] animTimers;

    public int hintIndex = 0;

    public Image logoImage = null;

    public int menuSelected;

    public int menuIndexPrev;

    public int bounceX;

    public int bounceY;

    public int maxSpeed = 5;

    public int minSpeed = 2;

    public int loadStrings(int index, int slot) {
        if (stringGroups == null) {
            stringGroups = new StringBuffer[11][];
        }
        // any entry that pointed at this slot is unmapped before the slot is reloaded, so
        // loadedSlots never points at a slot holding another entry's strings
        for (int i = 0; i < 11; i++) {
            if (loadedSlots[i] == slot) {
                loadedSlots[i] = -1;
            }
        }
        if (stringGroups[slot] != null) {
            for (int i = 0; i < stringGroups[slot].length; i++) {
                stringGroups[slot][i] = null;
            }
            stringGroups[slot] = null;
            System.gc();
        }
        try {
            int offset = 0;
            int fileNo = 0;
            int count = 5;
            // the header after this offset holds one byte, then per entry a string count and five
            // 3-byte (file, little-endian offset) variants; reading variants 0..languageIndex
            // leaves the chosen one in fileNo and offset, e.g. bytes 0x34 0x12 give offset 0x1234
            InputStream in = getClass().getResourceAsStream("D1");
            in.skip(14819L);
            // index -2 reads only a file number, so offset stays 0 and five strings are read from
            // the start of that file
            if (index != -2) {
                in.read();
                // each entry: string count, then a (file, offset) pair for each of five variants
                for (int entry = 0; entry <= index; entry++) {
                    count = in.read();
                    int variant;
                    for (variant = 0; variant <= languageIndex; variant++) {
                        fileNo = in.read();
                        offset = in.read() | in.read() << 8;
                    }
                    for (; variant < 5; variant++) {
                        in.read();
                        in.read();
                        in.read();
                    }
                }
            } else {
                fileNo = in.read();
            }
            in.close();
            InputStream data = getClass()
                    .getResourceAsStream(new StringBuffer().append("D").append(Integer.toString(fileNo)).toString());
            data.skip(offset);
            stringGroups[slot] = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                stringGroups[slot][i] = new StringBuffer();
                // strings are zero-terminated
                for (int read = data.read(); read != 0; read = data.read()) {
                    stringGroups[slot][i].append((char) read);
                }
            }
            data.close();
        } catch (IOException e) {}
        // only entries with index >= 0 are mapped to their slot
        if (index >= 0) {
            loadedSlots[index] = (byte) slot;
        }
        return slot;
    }

    public int[] lookupTable(int idx) {
        // all 11 tables are read on the first call and kept for later calls
        if (lookupTables == null) {
            lookupTables = new int[11][];
            try {
                InputStream in = getClass().getResourceAsStream("D1");
                in.skip(14996L);
                for (int t = 0; t < 11; t++) {
                    int size = in.read() | in.read() << 8;
                    lookupTables[t] = new int[size];
                    for (int j = 0; j < size; j++) {
                        // e.g. bytes 0x05 0x0C give 0x0C05, stored as 0x30005
                        int packed = in.read() | in.read() << 8;
                        // upper 6 bits move up to bit 16, lower 10 bits stay
                        lookupTables[t][j] = (packed & 0xfc00) << 6 | packed & 0x3ff;
                    }
                }
                in.close();
            } catch (IOException e) {}
        }
        return lookupTables[idx];
    }

    public void initRecords() {
        if (recordsState == -1) {
            recordsState = 1;
            saveData = readRecord("S", 0);
            // a record is accepted only if its leading int equals its length of 125; anything else
            // is rebuilt from defaults
            if (saveData == null || readIntAt(saveData, 0) != 125) {
                saveData = new byte[125];
                BETWEEN_LEVEL = 1;
                savedSetting = 0;
                saveData[7] = 0;
                for (int i = 0; i < 9; i++) {
                    saveData[8 + i] = 65;
                }
                // slotIds[0] is also left at -1 as a side effect
                slotIds[0] = -1;
                // three 36-byte blocks start at 17, 53 and 89, ending exactly at byte 124; each
                // starts with the int -1
                for (int i = 0; i < 3; i++) {
                    writeInt(slotIds[0], saveData, 17 + i * 36);
                }
                saveRecords();
                return;
            }
            BETWEEN_LEVEL = saveData[5];
            savedSetting = saveData[6];
        }
    }

    public void saveRecords() {
        saveData[5] = (byte) BETWEEN_LEVEL;
        saveData[6] = savedSetting;
        // the length marker written here is what initRecords checks on the next start
        writeInt(125, saveData, 0);
        // if the write does not report all 125 bytes, a 4-byte record holding 0 replaces it, so
        // the next initRecords fails the check and starts from defaults
        if (writeRecord("S", 0, 125, saveData) != 125) {
            byte[] bs = new byte[4];
            writeInt(0, bs, 0);
            writeRecord("S", 0, 4, bs);
        }
    }

    public void releaseImages() {
        for (int i = 0; i < 15; i++) {
            bossImages[i] = null;
        }
        System.gc();
    }

    public void drawItem(int idx, Graphics gfx, int imageIdx, int y, int wrapWidth, int color) {
        drawWrappedText(getText(idx), gfx, this.bossImages[imageIdx].getWidth() >> 1, y + 1, 17, 0, 0, 0, 15, wrapWidth, -1, color, 0, -1);
    }

    public int buildItemImage(Graphics base, int idx, int posIdx, int y, int halign, int wrapWidth, int areaWidth) {
        // measuring pass with no graphics; 4 px of padding are added and split evenly, so t is 2
        int h = drawWrappedText(getText(idx), null, 66, 0, 17, 0, 0, 0, 15, wrapWidth, -1, -1, 0, 0) + 1;
        int nativeH = h;
        h += 4;
        int t = h - nativeH >> 1;
        // width is maxLabelWidth + 6 rounded up to a multiple of 8, at least 66; e.g. 70 gives 83
        // >> 3 << 3 = 80
        int w = maxLabelWidth + 6 + 7 >> 3 << 3;
        if (w < 66) {
            w = 66;
        }

        // gateX, cooldowns2 and bounds hold (x, y) or (w, h) pairs, so the index is doubled here
        // and halved again for bossImages
        posIdx <<= 1;
        if (halign == 0) {
            this.gateX[posIdx] = 21;
        } else if (halign == 2) {
            this.gateX[posIdx] = 130 - w - 5;
        } else {
            this.gateX[posIdx] = areaWidth - w >> 1;
        }

        this.gateX[posIdx + 1] = y;
        posIdx >>= 1;
        this.bossImages[posIdx] = Image.createImage(w, h);
        Graphics g = this.bossImages[posIdx].getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, this.bossImages[posIdx].getWidth(), this.bossImages[posIdx].getHeight());
        Image img = Image.createImage(w, h);
        Graphics ig = img.getGraphics();
        ig.setColor(0);
        ig.fillRect(0, 0, img.getWidth(), img.getHeight());
        this.drawItem(idx, g, posIdx, t, wrapWidth, 6815543);
        this.drawItem(idx, ig, posIdx, t, wrapWidth, 5347365);
        // every other row is copied from the darker rendering
        for (int i = 1; i < this.bossImages[posIdx].getHeight() - 2; i += 2) {
            ig.setClip(0, i, this.bossImages[posIdx].getWidth(), 1);
            g.setClip(0, i, this.bossImages[posIdx].getWidth(), 1);
            g.drawImage(img, 0, 0, 0);
        }

        ig = null;
        img = null;
        System.gc();
        posIdx <<= 1;
        this.cooldowns2[posIdx] = this.gateX[posIdx];
        this.cooldowns2[posIdx + 1] = this.gateX[posIdx + 1];
        // the slide-in start depends on jumpsLeft: 3 from the right edge, 2 from left of the
        // screen, 0 from above, 1 from below
        if (this.jumpsLeft == 3) {
            this.cooldowns2[posIdx] = 10 + areaWidth;
        } else if (this.jumpsLeft == 2) {
            this.cooldowns2[posIdx] = -w;
        } else if (this.jumpsLeft == 0) {
            this.cooldowns2[posIdx + 1] = -h;
        } else if (this.jumpsLeft == 1) {
            this.cooldowns2[posIdx + 1] = 157;
        }

        this.bounds[posIdx] = w;
        this.bounds[posIdx + 1] = h;
        return h;
    }

    public void drawItemAt(int i) {
        int p = i << 1;
        int x = this.gateX[p];
        int y = this.gateX[p + 1];
        int x2 = this.cooldowns2[p];
        int y2 = this.cooldowns2[p + 1];
        if (this.animState2 == 0) {
            // slides in from the cooldowns2 start to the gateX rest position over 10 frames, e.g.
            // start 142, rest 21, frame 5 gives 142 + 5 * -121 / 10 = 82
            x = x2 + this.animFrame * (x - x2) / 10;
            y = y2 + this.animFrame * (y - y2) / 10;
        } else if (this.animState2 == 2) {
            // state 2 slides back out towards the start position over 5 frames; other states draw
            // at rest
            x += this.animFrame * (x2 - x) / 5;
            y += this.animFrame * (y2 - y) / 5;
        }

        this.backGraphics2.drawImage(this.bossImages[i], x, y + this.scrollY, 0);
        // gateY keeps the drawn position without scrollY
        this.gateY[p] = x;
        this.gateY[p + 1] = y;
        if ((this.bossAlive & 8192) != 0) {
            drawSprite(x, y + this.scrollY + 2, 851990, this.backGraphics2, this.backGraphics);
            drawSprite(x + this.bossImages[i].getWidth() - 1, y + this.bossImages[i].getHeight() - 1 + this.scrollY - 2, 851991, this.backGraphics2, this.backGraphics);
        }

        if ((this.bossAlive & 4096) != 0) {
            int markX = 12;
            int markY = y + (this.bossImages[i].getHeight() / 2 + this.scrollY);
            if (i == this.focusIndex) {
                drawSprite(markX, markY, 851989, this.backGraphics2, this.backGraphics);
            }

            // with flag 16, item 0 gets no index marker and the others use one marker lower
            if ((this.bossAlive & 16) != 0) {
                if (i == 0) {
                    return;
                }

                --i;
            }

            drawSprite(markX, markY, this.backgroundColor + i, this.backGraphics2, this.backGraphics);
        }

    }

    public int updateMenu(Graphics g, int[] itms, int itmStart, int numItems, int halign) {
        // while inTransition is 0 one item image is built per call and 128 is returned until all
        // numItems exist
        if (this.inTransition == 0) {
            if (this.animFrame == 0) {
                for (int i = 0; i < 15; ++i) {
                    this.bossImages[i] = null;
                }

                this.clickCount = 0;
                this.coins2 = 0;
                System.gc();
                this.leftMargin = 6;
            }

            int y = this.leftMargin + 6;
            if (this.clickCount != 0) {
                y = this.gateX[1 + (this.clickCount - 1 << 1)] + this.bounds[1 + (this.clickCount - 1 << 1)] + 8;
            }

            // coins2 gets a bit per item with a non-negative text id; only those items can take
            // focus, and an int limits this to 32 items
            if (itms[this.clickCount + itmStart] >= 0) {
                this.coins2 |= 1 << this.clickCount;
            }

            this.buildItemImage(g, itms[this.clickCount + itmStart], this.clickCount, y, halign, 122, 132);
            ++this.clickCount;
            if (this.clickCount != numItems) {
                return 128;
            }

            this.inTransition = 1;
            // flag 16 excludes item 0 from focus, so the stored focus is raised to at least 1
            if ((this.bossAlive & 16) != 0) {
                this.coins2 &= ~1;
                if (this.pageCounters[this.difficultyLevel] == 0) {
                    this.pageCounters[this.difficultyLevel] = 1;
                }
            }

            if ((this.bossAlive & 32) != 0) {
                int bottom = 152;
                int last = 1 + (this.clickCount - 1 << 1);
                if (this.gateX[last] + this.bounds[last] < bottom) {
                    int n = 0;
                    if ((this.bossAlive & 16) != 0) {
                        ++n;
                    }

                    // centre the items vertically in the remaining space
                    int gap = bottom - (this.gateX[last] + this.bounds[last]);
                    for (; n < this.clickCount; ++n) {
                        int p = 1 + (n << 1);
                        this.gateX[p] += gap >> 1;
                        // vertical slides start off screen, so only horizontal slide starts follow
                        // the centring shift
                        if (this.jumpsLeft == 2 || this.jumpsLeft == 3) {
                            this.cooldowns2[p] += gap >> 1;
                        }
                    }
                }
            }

            this.animFrame = 0;
            this.focusIndex = this.pageCounters[this.difficultyLevel];
            this.scrollY = 0;
            this.scrollTarget = 0;
        }

        if (this.animState2 == 1) {
            if ((this.bossAlive & 64) == 0) {
                this.scrollTarget = 0;
                // keeps the bottom of the focused item at or above y 152; the scroll then closes
                // half the gap each frame
                int p = (this.focusIndex << 1) + 1;
                if (this.gateX[p] + this.bounds[p] > 152) {
                    this.scrollTarget = 152 - (this.gateX[p] + this.bounds[p]);
                }
            }

            int d = this.scrollY - this.scrollTarget;
            if (d != 0) {
                this.scrollY -= d >> 1;
            }
        }

        for (int i = 0; i < this.clickCount; ++i) {
            this.drawItemAt(i);
        }

        if ((this.bossAlive & 64) == 0) {
            int step = 0;
            if ((this.inputKeys & 128) != 0) {
                return -1;
            }
            // key bit 8 moves focus down one item and bit 4 up one, wrapping at both ends
            if ((this.inputKeys & 8) != 0) {
                step++;
            } else if ((this.inputKeys & 4) != 0) {
                step--;
            } else if ((this.inputKeys & 16) != 0) {
                return this.focusIndex;
            }

            // skip items that are not selectable
            for (int i = 0; i < numItems; ++i) {
                this.focusIndex += step;
                if (this.focusIndex < 0) {
                    this.focusIndex = numItems - 1;
                } else if (this.focusIndex == numItems) {
                    this.focusIndex = 0;
                }

                if ((this.coins2 & 1 << this.focusIndex) != 0) {
                    break;
                }
            }

            // bit 128 marks "no choice yet"; the caller can mask it off to read the focused item;
            // -1 means back
            return this.focusIndex | 128;
        }

        // with flag 64 the menu scrolls one tall item instead: a press moves 8 px, a held key 2
        // px, and select returns 1
        if ((this.inputKeys & 4) != 0) {
            this.scrollTarget += 8;
        } else if ((this.inputKeys & 8) != 0) {
            this.scrollTarget -= 8;
        } else if ((this.heldKeys & 4) != 0) {
            this.scrollTarget += 2;
        } else if ((this.heldKeys & 8) != 0) {
            this.scrollTarget -= 2;
        } else {
            if ((this.inputKeys & 128) != 0) {
                return -1;
            }

            if ((this.inputKeys & 16) != 0) {
                return 1;
            }
        }

        // scrolling is allowed only when item 0 is taller than the visible area; the bottom limit
        // lines its lower edge up with y 152 and the top limit is 0
        if (this.bounds[1] > 157 - this.leftMargin - 5) {
            if (this.scrollTarget + this.gateX[1] + this.bounds[1] + 5 < 157) {
                this.scrollTarget = 152 - this.gateX[1] - this.bounds[1];
            }

            if (this.scrollTarget > 0) {
                this.scrollTarget = 0;
            }
        } else {
            this.scrollTarget = 0;
        }

        return 128;
    }

    public int updateTextInput(char[] defText, int numFields) {
        // the first call copies the default text and swaps the active table for rootItemIds; it is
        // put back on accept or cancel
        if (this.animFrame == 0 && this.animState2 == 0) {
            this.lastSelected = 0;
            this.backgroundY = 0;
            this.debugText = new StringBuffer().append(defText);
            if (this.activeTable != this.rootItemIds) {
                this.resetState();
                this.animFrames = this.activeTable;
                this.activeTable = this.rootItemIds;
            }

            return 0;
        }

        if (this.inputKeys != 0) {
            this.lastSelected = this.animFrame;
            // key codes 48 to 57 are the '0' to '9' keys; pressing a different digit first moves
            // the cursor one field right
            if (this.keyCode >= 48 && this.keyCode <= 57) {
                // digit keys cycle through the letters assigned to them
                StringBuffer lst = this.getText(this.keyCode - 48 + 65544);
                if (this.lastDigitKey != this.keyCode) {
                    if (this.lastDigitKey != 0 && this.backgroundY < numFields - 1) {
                        ++this.backgroundY;
                    }

                    this.charIndex = 0;
                    this.lastDigitKey = this.keyCode;
                }

                this.debugText.setCharAt(this.backgroundY, lst.charAt(this.charIndex % lst.length()));
                return 0;
            }

            this.lastDigitKey = 0;
            if ((this.inputKeys & 128) != 0) {
                this.resetState();
                this.activeTable = this.animFrames;
                return -1;
            }

            if ((this.inputKeys & 16) != 0) {
                this.resetState();
                this.activeTable = this.animFrames;
                return 1;
            }

            if (this.backgroundY > 0 && (this.inputKeys & 1) != 0) {
                --this.backgroundY;
            }

            if (this.backgroundY < numFields - 1 && (this.inputKeys & 2) != 0) {
                ++this.backgroundY;
            }

            if ((this.inputKeys & 12) != 0) {
                String lst = this.getText(65543).toString();
                // a character not in the list gives index -1, so a step forward lands on the first
                // entry and a step back wraps to the last
                int idx = lst.indexOf(this.debugText.charAt(this.backgroundY));
                ++idx;
                // an exact value of 4 steps back one entry; if both bits are set it steps forward
                if (this.inputKeys == 4) {
                    idx -= 2;
                }

                if (idx >= lst.length()) {
                    idx = 0;
                }

                if (idx < 0) {
                    idx = lst.length() - 1;
                }

                this.debugText.setCharAt(this.backgroundY, lst.charAt(idx));
                return 0;
            }
        } else if (this.animFrame - this.lastSelected > 15 && this.backgroundY < numFields - 1 && this.lastDigitKey != 0) {
            this.lastDigitKey = 0;
            this.charIndex = 0;
            ++this.backgroundY;
        }

        return 128;
    }

    public void drawRevealText() {
        font = Font.getFont(0, 0, 0);
        if (this.backGraphics2 != null) {
            this.backGraphics2.setFont(font);
        }

        int numchars = this.getText(131074).length();
        int t = font.stringWidth(this.getText(131074).toString());
        // per-character width is rounded up, e.g. 50 px over 7 characters gives 8
        int maxX = t / numchars;
        if (t % numchars > 0) {
            ++maxX;
        }

        if (this.gems > 0) {
            int w = this.gems * maxX;
            if (this.gems >= numchars - 1) {
                w = this.gateX[0] + (this.bounds[0] - t) / 2 + t + 1;
            }

            this.backGraphics2.setClip(this.gateX[0] + (this.bounds[0] - t) / 2, this.gateX[1], w, this.bossImages[0].getHeight());
            this.drawItemAt(0);
        }

        this.backGraphics2.setClip(0, 0, 132, 157);
        // one more character is revealed every 300 ms, stopping at numchars - 1
        if (System.currentTimeMillis() - this.lastBlinkTime >= 300L && this.gems < numchars - 1) {
            this.gems = (this.gems + 1) % numchars;
            this.lastBlinkTime = System.currentTimeMillis();
        }

        int cursorX = this.gateX[0] + (this.bounds[0] - t) / 2 + this.gems * maxX;
        if (this.gems >= numchars - 1) {
            cursorX = this.gateX[0] + (this.bounds[0] - t) / 2 + t + 1;
        }

        // the cursor block shows for two frames out of every four
        if ((this.animFrame & 2) == 2) {
            this.backGraphics2.setColor(6815543);
            this.backGraphics2.fillRect(cursorX, this.gateX[1] + 2, maxX, 15);
        }

    }

    public void updateParticles() {
        for (int i = 0; i < 2; ++i) {
            int p = i * 6;
            // each particle uses 6 ints: three trail y values, x, start y and speed; it respawns
            // once the slowest trail part, index 2, passes y 176
            if (this.animFrame == 0 || this.animTimers[2 + p] >= 176) {
                int s = Math.abs(this.random2.nextInt() % 7);
                this.animTimers[3 + p] = Math.abs(this.random2.nextInt() % 117);
                // start y comes from one of the first seven odd entries of baseYs; the second
                // particle starts 18 px higher
                this.animTimers[4 + p] = 30 + this.baseYs[s * 2 + 1] - i * 18;
                this.animTimers[2 + p] = this.animTimers[1 + p] = this.animTimers[0 + p] = this.animTimers[4 + p];
            }

            drawSprite(this.animTimers[3 + p], this.animTimers[2 + p], 851994, this.backGraphics2, this.backGraphics);
            if (this.animTimers[1 + p] <= 176) {
                drawSprite(this.animTimers[3 + p], this.animTimers[1 + p], 851993, this.backGraphics2, this.backGraphics);
            }

            if (this.animTimers[0 + p] <= 176) {
                drawSprite(this.animTimers[3 + p], this.animTimers[0 + p], 851992, this.backGraphics2, this.backGraphics);
            }

            this.animTimers[0 + p] += this.animTimers[5 + p];
            // part 0 moves every frame, part 1 three frames in four and part 2 two in four, so the
            // trail spreads out as it falls
            if ((this.animFrame & 3) != 3) {
                this.animTimers[1 + p] += this.animTimers[5 + p];
            }

            if ((this.animFrame & 3) > 1) {
                this.animTimers[2 + p] += this.animTimers[5 + p];
            }
        }

    }

    public void drawScanline(int x, int y, int w, int h) {
        // the caller's clip is saved and restored around the band
        int ch = this.backGraphics2.getClipHeight();
        int cw = this.backGraphics2.getClipWidth();
        int cx = this.backGraphics2.getClipX();
        int cy = this.backGraphics2.getClipY();
        this.backGraphics2.setClip(x, y, w, h);
        if (this.logoImage == null) {
            this.logoImage = Image.createImage(132, 13);
            Graphics g = this.logoImage.getGraphics();
            g.setColor(1851920);
            g.fillRect(0, 0, 132, 8);
            g.setColor(2380820);
            g.fillRect(0, 8, 132, 4);
            g.setColor(4170272);
            g.drawLine(0, 12, 132, 12);
            this.hintIndex = -13;
        }

        // the band moves down 1 px per call and restarts fully above the area once it is 12 px
        // past the bottom, e.g. h 20 gives offsets -12 to 32
        if (this.hintIndex >= h + 4 + 8) {
            this.hintIndex = -13;
        }

        ++this.hintIndex;
        this.backGraphics2.drawImage(this.logoImage, 0, y + this.hintIndex, 0);
        this.backGraphics2.setClip(cx, cy, cw, ch);
    }

    /**
     * maxSpeed is the x step and minSpeed the y step; hitting a side wall sets x speed to 2 and y
     * speed to 5 keeping its sign, top and bottom do the reverse
     */
    public void updateBounce() {
        this.bounceX += this.maxSpeed;
        this.bounceY += this.minSpeed;

        if (this.bounceX > 132) {
            this.bounceX = 132;
            this.maxSpeed = -2;
            if (this.minSpeed < 0) {
                this.minSpeed = -5;
            } else {
                this.minSpeed = 5;
            }
        } else if (this.bounceX < 0) {
            this.bounceX = 0;
            this.maxSpeed = 2;
            if (this.minSpeed < 0) {
                this.minSpeed = -5;
            } else {
                this.minSpeed = 5;
            }
        }

        if (this.bounceY > 157) {
            this.bounceY = 157;
            if (this.maxSpeed < 0) {
                this.maxSpeed = -5;
            } else {
                this.maxSpeed = 5;
            }

            this.minSpeed = -2;
        } else if (this.bounceY < 0) {
            this.bounceY = 0;
            if (this.maxSpeed < 0) {
                this.maxSpeed = -5;
            } else {
                this.maxSpeed = 5;
            }

            this.minSpeed = 2;
        }

        // smoothed follower in 1/16 pixel units
        this.menuSelected += ((this.bounceX << 4) - this.menuSelected) / 33;
        this.menuIndexPrev += ((this.bounceY << 4) - this.menuIndexPrev) / 33;
        if (this.animFrame > 1) {
            drawSprite(this.menuSelected >> 4, this.menuIndexPrev >> 4, 786433, this.backGraphics2, this.backGraphics);
        }

    }
}
