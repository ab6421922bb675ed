package app.launcher;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   public long frameTime;
   public long elapsedTime;
   public boolean paused = false;
   public static boolean frameDone = false;
   public StringBuffer hintText = null;
   public StringBuffer title = null;
   public int frameCounter2 = 0;
   public Graphics backGraphics2;
   public Graphics backGraphics;
   public int paintFlags = 0;
   public int scrollOffset = 0;
   public int level = 1;
   public byte currentLevel;
   public byte phase = 0;
   public byte soundFormat;
   public byte[] levelData;
   public byte byteCount;
   public byte[] byteData;
   public StringBuffer[] mimeTypes;
   public short[] frameTable;
   public Player currentPlayer;
   public int playingSound;
   public static Font font;
   public static StringBuffer[] menuItems;
   public int[] keyPressQueue;
   public int[] holdTimes;
   public int heldKeys;
   public int inputKeys;
   public int charIndex;
   public int[] activeTable;
   public int[] counters;
   public int[] rootItemIds;
   public Random random;
   public int cameraX2;
   public int cameraY2;
   public int effectCode;
   public int cursorPos;
   public byte[] blockIndex;
   public byte[] attrBytes;
   public Image bufferImage;
   public int animTick = 0;
   public int lives = 3;
   public int cycle = 0;
   public int frameCounter = 0;
   public int hitCount;
   public int missCount;
   public boolean dirty = false;
   public int[] enemyX;
   public int[] enemyY;
   public int enemyCount;
   public int bulletCount;
   public int[] bulletX;
   public int attackPhase;
   public int[] mapLayer;
   public int mapOffset;
   public int playerX;
   public int playerY;
   public int tick;
   public byte directionFlag;
   public byte actionState;
   public int[] spriteFrames;
   public byte moveState;
   public int[] accelTable;
   public byte facing;
   public short[] shortData;
   public int textCount;
   public byte itemState;
   public byte[] tableData;
   public int fallCount;
   public int bonusScore;
   public byte[] chunkData;
   public short[][] tileMap;
   public Image[] images;
   public byte animKind;
   public byte[] groupSlots;
   public StringBuffer[][] loadedStrings;
   public byte menuCursor = 0;
   public char[] charBuffer;
   public int charCount;
   public int[] groupSizes;
   public long lastBlinkTime;
   public Random rand;
   /**
    * Screen shown now; 0 is play. initFlag is the screen to switch to, inputMode the one shown
    * before.
    */
   public byte difficultyLevel = 1;
   public byte musicFlag = 0;
   public byte initFlag = 1;
   public byte inputMode;
   public int levelCount = 1;
   public byte animState2 = 0;
   public byte inTransition = 0;
   public byte selectedChoice = 0;
   public int animFrame = 0;
   public int delay = 0;
   public int maxLevel = 1;
   public int prevMaxLevel = 1;
   public int leftMargin = 0;
   public int clickCount = 0;
   public int[] gateX;
   public int[] itemValues;
   public Image[] bossImages;
   public int[] bounds;
   public int[] pageCounters;
   public int gems = 0;
   public int keys = 0;
   public int jumpsLeft = 3;
   public int[] itemFlags;
   public int scrollY;
   public int bossAlive = 0;
   public int[] paletteIndex;
   public int backgroundColor = 851968;
   public int[] colorBuffer;
   public int backgroundY;
   public StringBuffer debugText;
   public byte[] animData;
   public int[] animTimers;
   public Image logoImage = null;
   public int menuSelected;
   public int menuIndexPrev;
   public int bounceX;
   public int bounceY;
   public long screenStart = 0L;
   /**
    * Draws every screen at 132 by 176 pixels. Menus run as a state machine in updateGame, while
    * loading and play run in paint.
    */
   private AppMidlet gameHost;
   public boolean initialized = false;

   // Menu screens state machine, driven once per painted frame
   public void updateGame() {
      int i = 0;
      frameTime = 40L;
      if (frameCounter2 == 0) {
         setScene(selectedChoice);
         animFrame = 0;
         inTransition = 0;
         animState2 = 0;
      }

      // animState2 is 0 while entering, 1 when shown and 2 while leaving. While entering, the
      // screen's flag word is reloaded every frame.
      if (animState2 == 0) {
         // Gameplay leaves 1024 here, and updateGame does not run during play. The mark therefore
         // reaches the first menu frame after it and triggers getSlotFor(13) once. It must be
         // checked before the reload below overwrites it.
         if (bossAlive == 1024) {
            getSlotFor(13);
            bossAlive = 0;
         }

         bossAlive = paletteIndex[difficultyLevel];
         // Screens that set inTransition play an intro. It ends after 10 frames, on any key, or at
         // once with flag 128.
         if (inTransition == 1 && (animFrame > 10 || inputKeys != 0 || (bossAlive & 128) != 0)) {
            resetState();
            animState2 = 1;
            inputKeys = 0;
         }
      } else if (animState2 == 2 && (animFrame == 5 || inputKeys != 0 || (bossAlive & 256) != 0)) {
         animFrame = 5;
         inputKeys = 0;
      }

      // The bottom 19 pixels hold the title bar unless flag 512 is set. Without 2048 or 512 the
      // clip stops at 176 - 19 = 157.
      int clipHeight = 176;
      if ((bossAlive & 2560) == 0) {
         clipHeight = 157;
      }

      setClip(0, 0, 132, clipHeight);
      backGraphics2.setClip(0, 0, 132, clipHeight);
      if ((bossAlive & 2) != 0) {
         backGraphics2.setColor(0);
         backGraphics2.fillRect(0, 0, 132, clipHeight);
      }

      // Flag 2048 ignores leftMargin; otherwise drawing starts leftMargin pixels down.
      if ((bossAlive & 2048) != 0) {
         int areaHeight = 176;
         if ((bossAlive & 512) == 0) {
            areaHeight -= 19;
         }

         backGraphics2.setClip(0, 0, 132, areaHeight);
         setClip(0, 0, 132, areaHeight);
      } else {
         int areaHeight = 176 - leftMargin;
         if ((bossAlive & 512) == 0) {
            areaHeight -= 19;
         }

         backGraphics2.setClip(0, leftMargin, 132, areaHeight);
         setClip(0, leftMargin, 132, areaHeight);
      }

      if (difficultyLevel == 1) {
         if (animFrame == 0) {
            getSlotFor(11);
         }

         // menuCursor counts splash images. Once it reaches 1, the splash ends and screen 10
         // follows.
         if (menuCursor == 1) {
            getSlotFor(12);
            menuCursor = 0;
            initFlag = 10;
         } else if (animFrame == 1 && animState2 == 0) {
            setTitles(null, null);
            backGraphics2.setColor(-1);
            backGraphics2.fillRect(0, 0, 132, 176);
            drawSprite(66, 88, 720896 + menuCursor, backGraphics2, backGraphics);
            lastBlinkTime = System.currentTimeMillis();
         } else if (animFrame > 0 && System.currentTimeMillis() - lastBlinkTime >= 2000L) {
            ++menuCursor;
            animFrame = 0;
         }
      } else if (difficultyLevel == 2) {
         if (animFrame == 0 && animState2 == 0) {
            inTransition = 1;
            menuSelected = 1056;
            menuIndexPrev = 1248;
            bounceX = 66;
            bounceY = 0;
            screenStart = System.currentTimeMillis();
         }

         if (animFrame == 1 && animState2 == 1) {
            setTitles(getText(1), null);
            if (levelCount == 1) {
               loadLevel(0);
               playSound(0, 0, level, 1);
            }
         }

         backGraphics2.setColor(0);
         backGraphics2.fillRect(0, 0, 132, 176);
         drawSprite(66, 78, 786432, backGraphics2, backGraphics);
         updateParticles();
         if (animData[7] == 1) {
            updateBounce();
         }

         if ((inputKeys & 16) != 0) {
            setVolume(0, 0);
            playingSound = -1;
            initFlag = 3;
            levelCount = 1;
         }
      } else if (difficultyLevel == 10) {
         if (animFrame == 0 && animState2 == 0) {
            backgroundColor = colorBuffer[6];
            pageCounters[difficultyLevel] = selectedChoice;
            loadSpecialGroup();

            for (int item = 0; item < 5; ++item) {
               menuItems[item] = new StringBuffer().append(loadedStrings[0][item]);
            }

            if (inputMode == 7) {
               setTitles(getText(3), getText(4));
            } else {
               setTitles(getText(3), null);
            }
         }

         // As used here, updateMenu returns -1 for back, and a value with bit 128 set while
         // nothing is chosen. Otherwise the low 7 bits hold the chosen index. -1 also has bit 128
         // set, so back never counts as a choice.
         int choice = updateMenu(backGraphics2, lookupTable(10), 0, 5, 2);
         // Back works only when opened from screen 7; on first start it is ignored.
         if (choice == -1 && inputMode == 7) {
            initFlag = 7;
         } else if ((choice & 128) == 0) {
            selectedChoice = (byte) (choice & 127);
            setScene(selectedChoice);
            if (inputMode == 7) {
               initFlag = 7;
            } else {
               initFlag = 17;
            }

            saveRecords();
         }
      } else if (difficultyLevel == 17) {
         if (animFrame == 0 && animState2 == 0) {
            backgroundColor = colorBuffer[7];
            setTitles(getText(3), null);
            // The cursor is seeded with level + 1 and read back as maxLevel - 1, so it stays one
            // above level. Screen 9 uses no offset.
            pageCounters[17] = level + 1;
         }

         if ((updateMenu(backGraphics2, lookupTable(5), 0, lookupTable(5).length, 2) & 128) == 0) {
            level = maxLevel - 1;
            initFlag = 2;
            saveRecords();
         }
      } else if (difficultyLevel == 3) {
         if (animFrame == 0 && animState2 == 0) {
            backgroundColor = colorBuffer[0];
            setTitles(getText(3), getText(4));
            lastBlinkTime = System.currentTimeMillis();
         }

         int choice = updateMenu(backGraphics2, lookupTable(0), 0, lookupTable(0).length, 2);
         if (choice == -1) {
            initFlag = 2;
         } else if (choice == 0) {
            initFlag = 11;
         } else if (choice == 1) {
            initFlag = 5;
         } else if (choice == 2) {
            initFlag = 7;
         } else if (choice == 3) {
            // keys picks the table shown on screen 12: 3 from here, 4 from the slot list.
            keys = 3;
            initFlag = 12;
         }
      } else if (difficultyLevel == 11) {
         if (animFrame == 0 && animState2 == 0) {
            backgroundColor = colorBuffer[4];
            setTitles(getText(3), getText(4));

            // Each save slot shows its three-letter name
            for (int slot = 0; slot < 3; ++slot) {
               menuItems[slot] = new StringBuffer();

               for (int letter = 0; letter < 3; ++letter) {
                  // Names take three bytes per slot from animData[8], ending at 16, just before
                  // the first slot record.
                  menuItems[slot].append((char) animData[8 + slot * 3 + letter]);
               }
            }
         }

         int choice = updateMenu(backGraphics2, lookupTable(10), 0, 3, 1);
         if (choice == -1) {
            initFlag = 3;
         } else if (0 <= choice && choice < 3) {
            if (charCount != choice) {
               charCount = choice;
            }

            // Slot records are 36 bytes apart from animData[17], so slot 1 starts at 53 and slot 2
            // at 89. A first int of -1 marks an empty slot, which goes straight to name entry.
            enemyX[0] = readIntAt(animData, 17 + charCount * 36);
            if (enemyX[0] != -1) {
               keys = 4;
               initFlag = 12;
            } else {
               initFlag = 13;
            }
         }
      } else if (difficultyLevel == 12) {
         if (animFrame == 0 && animState2 == 0) {
            if (inputMode == 11) {
               backgroundColor = colorBuffer[5];
            } else {
               backgroundColor = colorBuffer[3];
            }

            setTitles(getText(3), getText(4));
            pageCounters[difficultyLevel] = 0;
         }

         int choice = updateMenu(backGraphics2, lookupTable(keys), 0, lookupTable(keys).length, 1);
         // This confirm screen serves two callers, told apart by the previous screen in inputMode.
         if (inputMode == 3) {
            if (choice == 1) {
               gameHost.runState = 0;
            } else if (choice == 0 || choice == -1) {
               initFlag = 3;
            }
         } else if (inputMode == 11) {
            if (choice == -1) {
               initFlag = 11;
            } else if (choice == 0) {
               loadData();
            } else if (choice == 1) {
               initFlag = 13;
            }
         }
      } else if (difficultyLevel == 13) {
         if (animFrame == 0 && animState2 == 0) {
            for (int letter = 0; letter < 3; ++letter) {
               charBuffer[letter] = (char) animData[8 + 3 * charCount + letter];
            }
         }

         int inputResult = updateTextInput(charBuffer, 3);
         if ((inputResult & 128) == 0) {
            menuItems[0] = debugText;
            buildItemImage(backGraphics2, 65566, 0, 78, 1, 122, 132);
            inTransition = 1;
         }

         drawItemAt(0);
         // The cursor box blinks, shown two frames out of four. backgroundY is the cursor index
         // and must stay below the length of debugText.
         if (animState2 == 1 && (animFrame & 2) == 2) {
            font = Font.getFont(0, 0, 0);
            int stringWidth = font.stringWidth(debugText.toString());
            // The text is centred within bounds[0] from gateX[0]. The box starts after the width
            // of the characters before the cursor.
            int cursorX = font.stringWidth(debugText.toString().substring(0, backgroundY)) + ((bounds[0] - stringWidth >> 1) + gateX[0] - 1);
            backGraphics2.setColor(-1);
            backGraphics2.drawRect(cursorX, 78, font.stringWidth(debugText.toString().substring(backgroundY, backgroundY + 1)) + 2, bounds[1] - 2);
         }

         if (animFrame == 0) {
            setTitles(getText(3), getText(4));
         }

         // On 1 the name is written back and the record marked empty with -1, as the slot list
         // tests, before loadData. -1 returns to the slot list. debugText needs at least 3
         // characters.
         if (inputResult == 1) {
            for (int letter = 0; letter < 3; ++letter) {
               animData[8 + 3 * charCount + letter] = (byte) debugText.charAt(letter);
            }

            enemyX[0] = -1;
            loadData();
         } else if (inputResult == -1) {
            initFlag = 11;
         }
      } else if (difficultyLevel == 15) {
         if (animFrame == 0 && animState2 == 0) {
            setTitles(getText(3), null);
            buildItemImage(backGraphics2, 131074, 0, 78, 1, 122, 132);
            gems = 0;
            inTransition = 1;
            lastBlinkTime = System.currentTimeMillis();
         }

         backGraphics2.setClip(0, 0, 132, 157);
         backGraphics2.setColor(0);
         backGraphics2.fillRect(0, 0, 132, 176);
         drawRevealText();
         drawScanline(gateX[0] - 6, gateX[1] - 12, bossImages[0].getWidth() + 12, bossImages[0].getHeight() + 24);
         drawSprite(gateX[0], gateX[1] - 8, 851990, backGraphics2, backGraphics);
         drawSprite(gateX[0] + bossImages[0].getWidth(), gateX[1] + bossImages[0].getHeight() + 8, 851991, backGraphics2, backGraphics);
         if ((inputKeys & 16) != 0) {
            // Setting difficultyLevel too makes it equal initFlag, so no leaving animation starts.
            // paint then restarts the next screen itself.
            difficultyLevel = 3;
            initFlag = 3;
         }
      } else if (difficultyLevel == 16) {
         if (animFrame == 0 && animState2 == 0) {
            setTitles(getText(3), null);
            animData[7] = 1;
            saveRecords();
         }

         // The setting is saved in the entry frame and the title follows at once.
         initFlag = 2;
      } else if (difficultyLevel == 7) {
         if (animFrame == 0 && animState2 == 0) {
            backgroundColor = colorBuffer[2];
            setTitles(getText(3), getText(4));
         }

         int choice = updateMenu(backGraphics2, lookupTable(2), 0, lookupTable(2).length, 2);
         if (choice == -1) {
            initFlag = 3;
         } else if (choice == 0) {
            initFlag = 10;
         } else if (choice == 1) {
            initFlag = 9;
         } else if (choice == 2) {
            initFlag = 4;
         }
      } else if (difficultyLevel == 5) {
         if (animFrame == 0 && animState2 == 0) {
            backgroundColor = colorBuffer[1];
            setTitles(getText(3), getText(4));
         }

         int choice = updateMenu(backGraphics2, lookupTable(1), 0, lookupTable(1).length, 2);
         if (choice == -1) {
            initFlag = 3;
         } else if ((choice & 128) == 0) {
            // delay doubles as a table number. Entries 0, 1, ... show tables 6, 7, ..., and screen
            // 4 uses table 8.
            delay = 6 + (choice & 127);
            initFlag = 6;
         }
      } else if (difficultyLevel == 9) {
         if (animFrame == 0 && animState2 == 0) {
            backgroundColor = colorBuffer[3];
            setTitles(getText(3), getText(4));
            pageCounters[9] = level;
         }

         int choice = updateMenu(backGraphics2, lookupTable(9), 0, lookupTable(9).length, 2);
         if (choice == -1) {
            initFlag = 7;
         } else if ((choice & 128) == 0) {
            level = maxLevel;
            initFlag = 7;
            saveRecords();
         }
      } else if (difficultyLevel == 6 || difficultyLevel == 4) {
         if (animFrame == 0 && animState2 == 0) {
            if (difficultyLevel == 4) {
               delay = 8;
            }

            setTitles(null, getText(4));
         }

         // Both info pages close only on back, returning to the menu that opened them.
         if (updateMenu(backGraphics2, lookupTable(delay), 0, 1, 1) == -1) {
            if (difficultyLevel == 4) {
               initFlag = 7;
            } else {
               initFlag = 5;
            }
         }
      }

      if (animState2 == 2) {
         // scrollY halves on each leaving frame and is zeroed at the switch.
         scrollY >>= 1;
         if (animFrame == 5) {
            scrollY = 0;
            inTransition = 0;
            inputMode = difficultyLevel;
            difficultyLevel = initFlag;
            animFrame = 0;
            animState2 = 0;
            clickCount = 0;
            jumpsLeft = 3;
         }
      }

      // The bottom bar is painted only on a screen's first two frames and stays until overdrawn.
      if ((bossAlive & 512) == 0 && (animFrame == 0 || animFrame == 1)) {
         if (hintText != null || title != null) {
            backGraphics2.setColor(-1);
            backGraphics2.setClip(0, 157, 132, 176);
            backGraphics2.fillRect(0, 157, 132, 19);
            backGraphics2.setColor(0);
            font = Font.getFont(0, 0, 8);
            backGraphics2.setFont(font);
         }

         if (hintText != null) {
            // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so hintText sits at the right edge and
            // title at the left.
            backGraphics2.drawString(hintText.toString(), 130, 159, 24);
         }

         if (title != null) {
            backGraphics2.drawString(title.toString(), 2, 159, 20);
         }
      }

      ++animFrame;
      // Screen 0 is play. The full screen is opened for drawing, menu images and slots are freed,
      // and 1024 marks the later return.
      if (difficultyLevel == 0) {
         bossAlive = 1024;
         backGraphics2.setClip(0, 0, 132, 176);
         setClip(0, 0, 132, 176);
         playingSound = -1;
         releaseImages();
         clearSlots();
      } else if (initFlag != difficultyLevel) {
         pageCounters[difficultyLevel] = maxLevel;
         if (animState2 != 2) {
            animState2 = 2;
            animFrame = 0;
         }
      } else if (maxLevel != prevMaxLevel) {
         prevMaxLevel = maxLevel;
      }
   }

   public GameScreen(AppMidlet gameHost) {
      // false keeps the standard key event callbacks delivered next to the GameCanvas key state.
      super(false);
      this.gameHost = gameHost;
   }

   /**
    * Marks a resume as pending. frameCounter2 -1 becomes 0 once paint increments it, restarting
    * the current screen.
    */
   protected void hideNotify() {
      paused = true;
      scrollOffset = 0;
      initialized = true;
      frameCounter2 = -1;
   }

   protected void showNotify() {
      // Reuses hideNotify to set the resume flags, then lifts the pause.
      hideNotify();
      scrollOffset = 0;
      frameCounter2 = -1;
      paused = false;
   }

   public void loadResources() {
      currentLevel = -1;
      // Sound table: header byte, sample data, per-sound info and MIME type names
      try {
         InputStream resourceAsStream = getClass().getResourceAsStream("SB");
         soundFormat = (byte) resourceAsStream.read();
         short dataLength = readShort(resourceAsStream);
         levelData = new byte[dataLength];
         readBytes(resourceAsStream, levelData, 0, dataLength);
         byteCount = (byte) resourceAsStream.read();
         byteData = new byte[byteCount];
         readBytes(resourceAsStream, byteData, 0, byteCount);
         frameTable = new short[byteCount << 1];
         readShorts(resourceAsStream, frameTable, 0, byteCount << 1);
         int typeCount = resourceAsStream.read();
         mimeTypes = new StringBuffer[typeCount];
         for (int type = 0; type < typeCount; type++) {
            mimeTypes[type] = new StringBuffer();
            for (int ch = resourceAsStream.read(); ch != 0; ch = resourceAsStream.read()) {
               mimeTypes[type].append((char) ch);
            }
         }
         resourceAsStream.close();
      } catch (Exception e) {}
      prepareSounds(2, byteCount);
      counters = new int[35];
      rootItemIds = new int[35];
      InputStream stream = openResource("D0");
      // D0 layout: after 436 bytes come 35 counters, then 35 root item ids. That is 280 bytes,
      // ending at 716, where the palette read below starts.
      skipBytes(stream, 436);
      readInts(stream, counters, 0, 35);
      readInts(stream, rootItemIds, 0, 35);
      closeStream(stream);
      activeTable = counters;
      keyPressQueue = new int[16];
      holdTimes = new int[16];
      resetState();
      setClip(0, 0, 132, 176);
      chunkData = new byte[14];
      tileMap = new short[14][];
      images = new Image[14];
      int i = 0;
      while (i < 14) {
         chunkData[i++] = -1;
      }
      groupSlots = new byte[11];
      animKind = 0;
      int slot = 0;
      while (slot < 11) {
         groupSlots[slot++] = -1;
      }
      menuItems = new StringBuffer[20];
      pageCounters = new int[18];
      gateX = new int[30];
      itemFlags = new int[30];
      itemValues = new int[30];
      bounds = new int[30];
      bossImages = new Image[15];
      charBuffer = new char[3];
      enemyX = new int[9];
      resetKeys();
      animTimers = new int[12];
      for (int timer = 0; timer < 12; timer++) {
         animTimers[timer] = 0;
      }
      animTimers[5] = 2;
      animTimers[11] = 3;
      groupSizes = new int[14];
      Object o = null;
      try {
         InputStream resourceAsStream = getClass().getResourceAsStream("D7");
         resourceAsStream.skip(5156L);
         for (int group = 0; group < 14; group++) {
            groupSizes[group] = resourceAsStream.read();
         }
         resourceAsStream.close();
      } catch (IOException e) {}
      rand = new Random();
      rand.setSeed(System.currentTimeMillis());
      paletteIndex = new int[18];
      colorBuffer = new int[8];
      InputStream stream1 = openResource("D0");
      // Offset 716 follows the two 35-int tables. Next come 18 flag words, one per screen id 0 to
      // 17, then 8 background colours.
      skipBytes(stream1, 716);
      readInts(stream1, paletteIndex, 0, 18);
      readInts(stream1, colorBuffer, 0, 8);
      closeStream(stream1);
      random = new Random();
      InputStream stream2 = openResource("D7");
      // enemyY takes 40 ints from D7 offset 5633, five per gameplay cycle for cycles 0 to 7.
      skipBytes(stream2, 5633);
      enemyY = new int[40];
      readInts(stream2, enemyY, 0, 40);
      closeStream(stream2);
   }

   public void paint(Graphics graphics) {
      // Nothing is drawn while hidden. The Graphics passed in is used only within this call and
      // dropped at the end.
      if (graphics != null && !paused) {
         ++frameCounter2;
         backGraphics2 = graphics;
         backGraphics = graphics;
         backGraphics2.setClip(0, 0, 132, 176);
         // musicFlag is the screen seen last frame. On a change, the old screen becomes inputMode
         // and frameCounter2 restarts at 0 so updateGame runs the entry code.
         if (musicFlag != difficultyLevel) {
            resetState();
            inputMode = musicFlag;
            musicFlag = difficultyLevel;
            frameCounter2 = 0;
         }

         if (difficultyLevel == 0) {
            updateKeyState();
         } else {
            tickInput();
         }

         // paintFlags bit 1 marks sounds loaded, bit 2 slots and bit 4 groups. One step runs per
         // frame until all three (7) are set.
         if (paintFlags != 7) {
            // Loading phase: sounds, then slots, then groups, with a progress bar
            if (frameCounter2 == 0) {
               backGraphics2.setColor(-1);
               backGraphics2.fillRect(0, 0, 132, 176);
            }

            frameTime = 0L;
            // One bar spans all three stages, which start at 0, getFrame() and getFrame() +
            // getSlotCount(). With 5, 14 and 11 items that is 0, 5 and 19 out of 30. Each stage
            // first lifts scrollOffset to its start.
            int total = getSlotCount() + getGroupCount() + getFrame();
            if ((paintFlags & 1) == 0) {
               if (loadNextSound()) {
                  scrollOffset = getFrame() - 1;
                  paintFlags |= 1;
               }
            } else if ((paintFlags & 2) == 0) {
               if (scrollOffset < getFrame()) {
                  scrollOffset = getFrame();
               }

               if (loadNextSlot()) {
                  scrollOffset = getSlotCount() - 1;
                  scrollOffset += getFrame();
                  paintFlags |= 2;
               }
            } else if ((paintFlags & 4) == 0) {
               if (scrollOffset < getFrame() + getSlotCount()) {
                  scrollOffset = getFrame() + getSlotCount();
               }

               if (loadNextGroup()) {
                  paintFlags |= 4;
               }
            }

            // total - 1 plus the increment below shows a full bar. frameCounter2 -1 becomes 0 on
            // the next paint, so the first screen runs its entry code.
            if (paintFlags == 7) {
               scrollOffset = total - 1;
               frameCounter2 = -1;
               frameTime = 250L;
            }

            ++scrollOffset;
            drawProgressBar(0, 156, 132, 20, scrollOffset, total, 0, 0, backGraphics2);
         } else {
            // After a resume the whole screen is repainted white and the current screen restarts
            // from frame 0.
            if (initialized) {
               backGraphics2.setColor(-1);
               backGraphics2.fillRect(0, 0, 132, 176);
               resetState();
               frameCounter2 = 0;
            }

            if (difficultyLevel != 0) {
               updateGame();
            } else {
               activeTable = bulletX;
               if (animTick == 0) {
                  frameCounter = 0;
                  // enemyY holds five entries per cycle in 40 ints, so cycle is capped at 7. Cycle
                  // 7 reads entries 35 to 39.
                  if (cycle >= 8) {
                     cycle = 7;
                  }

                  hitCount = cycle * 5;
                  // lives still holds the previous cycle's group here. It becomes 3 + cycle only
                  // at tick 2, before the new group loads.
                  releaseGroup(lives);
                  // Entries cycle*5 and cycle*5+1 give the map file as "D" plus a number, and its
                  // argument. hitCount is only a scratch index here.
                  loadMap(new StringBuffer("D").append(enemyY[hitCount++]), enemyY[hitCount]);
                  animTick = 1;
               } else if (animTick == 1) {
                  hitCount = cycle * 5 + 2;
                  // Entries +2, +3 and +4 give two file numbers and an argument. loadAssets is
                  // called again each frame until it returns 100.
                  if (loadAssets(new StringBuffer("D").append(enemyY[hitCount++]), new StringBuffer("D").append(enemyY[hitCount++]), enemyY[hitCount])
                        == 100) {
                     animTick = 2;
                  }
               } else if (animTick == 2) {
                  hitCount = playerX - cameraX2;
                  missCount = playerY - cameraY2;
                  enemyCount = 0;
                  bulletCount = 0;
                  setScroll(hitCount, missCount);
                  animTick = 3;
                  lives = 3 + cycle;
                  loadGroup(lives);
                  loadGroup(2);
                  resetGame();
                  frameCounter = 0;
               } else if (animTick > 2) {
                  // Ticks 3 to 11 fetch slots 0 to 8, one per frame. At 12 loading ends and -1
                  // marks play. The bar below counts these 12 ticks.
                  getSlotFor(-3 + animTick);
                  ++animTick;
                  if (animTick == 12) {
                     animTick = -1;
                  }
               }

               if (initialized) {
                  frameCounter = 0;
               }

               if (animTick == -1) {
                  if (dirty) {
                     showPauseMenu();
                  } else if (attackPhase != 1 && attackPhase != 5 && attackPhase != 3) {
                     // Key bit 128, or the first frame after a resume, opens the pause menu
                     // instead of running the frame.
                     if ((inputKeys & 128) == 0 && !initialized) {
                        hitCount = playerX;
                        missCount = playerY;
                        if (actionState == 1 || actionState == 2) {
                           // accelTable holds three entries per direction; only the first two, x
                           // then y, are added.
                           int accelIndex = directionFlag * 3;
                           enemyCount += accelTable[accelIndex++];
                           bulletCount += accelTable[accelIndex];
                           // enemyCount and bulletCount act as a camera speed. It builds up only
                           // while actionState is 1 or 2 and otherwise keeps its value. Horizontal
                           // speed stays within -16 to 16.
                           if (enemyCount > 16) {
                              enemyCount = 16;
                           } else if (enemyCount < -16) {
                              enemyCount = -16;
                           }

                           // Vertical speed stays within -16 to 0, so the camera never gains
                           // downward speed here.
                           if (bulletCount > 0) {
                              bulletCount = 0;
                           } else if (bulletCount < -16) {
                              bulletCount = -16;
                           }
                        }

                        hitCount += enemyCount;
                        missCount += bulletCount;
                        centerOn(hitCount, missCount);
                        paintLayer();
                        updateState();
                        drawWorld();
                     } else {
                        fallCount = 0;
                        dirty = true;
                        frameCounter = 0;
                     }
                  } else {
                     updateState();
                  }

                  ++frameCounter;
               } else {
                  backGraphics2.setColor(0);
                  backGraphics2.fillRect(0, 0, 132, 159);
                  drawProgressBar(0, 159, 132, 17, animTick, 12, 0, 5347365, backGraphics2);
               }

               // If this frame left play for a menu, the menu table is restored and the logo image
               // dropped.
               if (difficultyLevel != 0) {
                  activeTable = counters;
                  logoImage = null;
               }

               frameTime = 66L;
            }

            // The resume flag lasts one frame only.
            initialized = false;
         }

         backGraphics2 = null;
         backGraphics = null;
         frameDone = true;
      }
   }
}
