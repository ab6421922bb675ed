package app.launcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long frameTime;
    public long elapsedTime;
    public boolean paused = false;
    public static boolean frameDone = false;
    public StringBuffer hintText = null;
    public StringBuffer title = null;
    public int frameCounter2 = 0;
    public Graphics backGraphics2;
    public Graphics backGraphics;
    public int scrollOffset = 0;
    public int menuIndex = 0;
    public int gameSpeed = 1;
    public byte currentLevel;
    public byte mode = 0;
    public byte phase;
    public byte[] levelData;
    public byte soundState;
    public byte[] byteData;
    public StringBuffer[] mimeTypes;
    public short[] frameTable;
    public int soundLoadIndex = 0;
    public Player currentPlayer;
    public ByteArrayInputStream[] soundStreams;
    public byte[][] levelTiles;
    public int playingSound;
    public int soundCount = 0;
    public int keyQueueStart;
    public int cursorEnd;
    public int deathCounter;
    public int keyRepeat;
    public int[] keyPressQueue;
    public int[] holdTimes;
    public int heldKeys;
    public int keyStatePrev;
    public int inputKeys;
    public int[] activeTable;
    public int[] itemX;
    public int[] itemY;
    public Random random;
    public int actorCount;
    public int fallCount;
    public int flags;
    public int prevX;
    public int carrySpeed;
    public int clickCount;
    public int effectCode;
    public int actorIndex;
    public int prevY;
    public int scrollX;
    public int scrollY;
    public byte[] posX;
    public byte[] posY;
    public byte[] boxW;
    public int mapWidth;
    public int mapHeight;
    public TiledLayer tiledLayer;
    public Image tileImage;
    public StringBuffer hintText2 = null;
    public StringBuffer hintText3 = null;
    public int energy = 100;
    public int score = 0;
    public int lives = 3;
    public int hitCount = 0;
    public int missCount = 0;
    public int cursorX;
    public int cursorY;
    public boolean initialized = false;
    public int[] counters;
    public int[] activeList;
    public int viewX;
    public int viewY;
    public int[] activeIndex;
    public int difficulty;
    public int ammo;
    public int focusIndex;
    public byte[] attrBytes;
    public int[] actorX;
    public byte[] actorOwner;
    public int spriteCounter;
    public int directionFlag;
    public int initFlag;
    public int jumpHeight;
    public int jumpSpeed;
    public int gravity;
    public int playerX;
    public int playerY;
    public int playerSpeedX;
    public int playerSpeedY;
    public int playerFrame;
    public int playerState;
    public int playerTimer;
    public byte colorIndex;
    public byte activeCount;
    public byte playerDirection;
    public byte weaponType;
    public byte bonusType;
    public int hitTimer;
    public int[] actorTypes;
    public byte stageIndex;
    public byte worldIndex;
    public byte menuState;
    public byte menuSelection;
    public byte subState;
    public int[] actorY;
    public int[] actorSpeed;
    public int enemyCount;
    public int bonusCount = 0;
    public int bulletCount;
    public int[] bulletX;
    public int[] bulletY;
    public byte[] bulletType;
    public byte gameType;
    public short[] frameX;
    public short[] frameY;
    public short[] frameWidth;
    public short[] frameHeight;
    public byte[] animStart;
    public byte[] animLength;
    public byte[] animSpeed;
    public byte[] animFlags;
    public short[] moduleX;
    public short[] moduleY;
    public int frameCount;
    public int animCount;
    public int moduleCount;
    public byte[] animFrames;
    public byte animIndex;
    public byte[] spriteIds;
    public byte soundEnabled;
    public byte vibraEnabled;
    public byte languageIndex;
    public byte selectedItem;
    public byte itemCount;
    public byte menuDepth;
    public byte[] menuStack;
    public int[] particleX;
    public int[] particleY;
    public int[] particleSpeedX;
    public int[] particleSpeedY;
    public int[] particleLife;
    public byte[] particleType;
    public int[] particleColor;
    public byte[] tileFlags;
    public int[] itemTypes;
    public int[] itemTimers;
    public int[] itemValues;
    public int[] itemStates;
    public byte[] itemVisible;
    public int pickupCount;
    public int[] highScores;
    public int timeLeft;
    public int timeLimit;
    public int bonusScore;
    public int comboCount;
    public int shakeTimer;
    public int flashTimer;
    public int fadeLevel;
    public int fadeStep;
    public int messageTimer;
    public int messageIndex;
    public byte[] collisionMap;
    public short[][] spriteFrameData;
    public Image[] spriteSheets;
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int loadStep = 0;
    public byte animKind;
    public byte[] textIndices;
    public StringBuffer[][] texts;
    public int textCount = 0;
    public int[][] levelLayout;
    public byte inputMode = 0;
    public char[] nameChars;
    public int nameLength;
    public int[] nameScores;
    public long randomSeed;
    public Random levelRandom;
    public byte difficultyLevel = 1;
    public byte musicFlag = 0;
    public byte soundFlag = 1;
    public byte vibrationFlag;
    public int levelNumber = 1;
    public byte cheatFlag = 0;
    public byte demoFlag = 0;
    public byte tutorialFlag = 0;
    public int totalScore = 0;
    public int bestScore = 0;
    public int stageNumber = 1;
    public int worldNumber = 1;
    public int bonusTimer = 0;
    public int bonusPoints = 0;
    public int[] starX;
    public int[] starY;
    public Image[] backgroundImages;
    public int[] layerX;
    public int[] layerY;
    public int menuScroll = 0;
    public int menuOffset = 0;
    public int menuTimer = 0;
    public int continues = 3;
    public int[] keyMap;
    public int softKeyLeft;
    public int softKeyRight;
    public int vibrateTime = 0;
    public int[] colors;
    public int fixedSpeed = 851968;
    public int[] sinTable;
    public int angle;
    public StringBuffer debugText;
    public int textX;
    public int textY;
    public int[] digitWidths;
    public byte[] fontWidths;
    public int selectedSlot = -1;
    public int[] slotScores;
    public int splashTimer = 0;
    public Image splashImage = null;
    public int popupX;
    public int popupY;
    public int popupWidth;
    public int popupHeight;
    public int maxLives = 5;
    public int bombCount = 2;
    public long lastFrameTime = 0L;
    public int frameSkip = 0;
    private AppMidlet gameHost;
    public boolean loaded = false;

    /**
     * Main loop: start a frame, wait for it to be drawn, then wait out the rest of frameTime
     * milliseconds. It exits once gameHost.state is 0 and then shuts the MIDlet down.
     */
    public void run()
    {
        setFullScreenMode(true);
        Thread.currentThread();

        while (this.gameHost.state != 0)
        {
            if (!this.paused)
            {
                elapsedTime = System.currentTimeMillis();
                // Cleared before repaint so that a frame finishing early cannot be mistaken for
                // this one.
                frameDone = false;

                repaint(); // repaint triggers paint(g) asynchronously

                // Nothing in this method sets frameDone, so the drawing side must set it true or
                // this loop never ends.
                while (!frameDone)
                {
                    Thread.yield();
                }
                try
                {
                    // Frame pacing: with frameTime 50 and a 20 ms draw, this spins about 30 ms
                    // more. A draw slower than frameTime skips the wait entirely.
                    while (System.currentTimeMillis() - elapsedTime < frameTime)
                    {
                        Thread.yield();
                    }
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
            else
            {
                Thread.yield();
            }
        }
        this.gameHost.destroyApp(false);
        this.gameHost.notifyDestroyed();
    }

    public void setStrings(StringBuffer sb, StringBuffer sb2)
    {
        this.title = sb;
        this.hintText = sb2;
    }

    public void setScene(int scene)
    {
        // Setting the same scene again is a no-op, so groups are not reloaded.
        if (animKind != scene)
        {
            // The release runs while animKind still holds the old scene, and the load runs after
            // it holds the new one.
            releaseAllGroups();
            animKind = (byte) scene;
            loadAllGroups();
        }
    }

    public synchronized void playerUpdate(Player player, String str, Object obj)
    {
        // Clearing playingSound at the end of playback makes setVolume ignore the finished player.
        if (str.compareTo("endOfMedia") == 0)
        {
            playingSound = -1;
        }
    }

    // number of sounds in the current sound group
    public int getFrame()
    {
        if (currentLevel == -1)
        {
            return 0;
        }
        // levelData starts with a table of two-byte offsets, low byte first, one entry per group.
        // Bytes 10 and 1 give 10 + 256 = 266. The entry at that offset is a sound count followed
        // by that many sound ids.
        int ioffset = levelData[currentLevel << 1] + (levelData[(currentLevel << 1) + 1] << 8);
        return levelData[ioffset];
    }

    /**
     * Loads one sound of the current group per call, so loading can be spread over several frames.
     * It returns true once the whole group is in, and also when no group is selected.
     */
    public boolean loadNextSound()
    {
        if (currentLevel == -1)
        {
            return true;
        }
        int iOffset = levelData[currentLevel << 1] + (levelData[(currentLevel << 1) + 1] << 8);
        int maxSounds = 0;
        maxSounds = levelData[iOffset + 1 + soundLoadIndex];
        try
        {
            // The sound resource is reopened for every sound because skip can only move forward.
            InputStream stream = getClass().getResourceAsStream("S0");

            // frameTable holds two shorts per sound: the byte offset inside the resource, then the
            // length.
            stream.skip(frameTable[maxSounds << 1]);

            loadSound(maxSounds, stream, frameTable[(maxSounds << 1) + 1]);
            // This is reached only when loading succeeds, so a failed load is retried on the next
            // call.
            soundLoadIndex++;
        }
        catch (Exception e)
        {
        }
        return (soundLoadIndex == getFrame());
    }

    public void loadLevel(int level)
    {
        if (currentLevel == level)
        {
            return;
        }
        // phase is the number of groups; indices at or beyond it are ignored.
        if (level >= phase)
        {
            return;
        }
        // Only one group's sounds are kept at a time, so the old group is dropped before the new
        // one loads.
        if (currentLevel != -1)
        {
            unloadLevel(false);
        }
        int iOffset = levelData[level << 1] + (levelData[(level << 1) + 1] << 8);

        try
        {
            int maxLevels = levelData[iOffset++];
            int stream = 0;
            while (maxLevels > 0)
            {
                stream = levelData[iOffset++];
                InputStream inStream = getClass().getResourceAsStream("S0");
                inStream.skip(frameTable[stream << 1]);
                loadSound(stream, inStream, frameTable[(stream << 1) + 1]);
                maxLevels--;
            }
        }
        catch (Exception e)
        {
        }
        // The group counts as loaded even if a sound failed to load, because errors are swallowed
        // above.
        currentLevel = (byte) level;
    }

    /**
     * With hasMoreLevels true the group stays selected and soundLoadIndex restarts. loadNextSound
     * can then bring the same sounds back one at a time.
     */
    public void unloadLevel(boolean hasMoreLevels)
    {
        if (currentLevel == -1)
        {
            return; // no sounds loaded
        }
        // Mutes whatever is playing before its data is dropped.
        setVolume(0, 0);
        setVolume(1, 0);
        playingSound = -1;
        playingSound = -1;
        int iOffset = levelData[currentLevel << 1] + (levelData[(currentLevel << 1) + 1] << 8);
        int maxLevels = levelData[iOffset++];

        while (maxLevels != 0)
        {
            int stream = levelData[iOffset++];
            releaseSound(stream);
            maxLevels--;
        }
        if (!hasMoreLevels)
        {
            currentLevel = -1;
        }
        else
        {
            soundLoadIndex = 0;
        }
    }

    public void initSounds(int frameCount, int soundCount0)
    {
        // A count of zero or less leaves any earlier arrays in place.
        if (soundCount0 <= 0)
        {
            return;
        }
        soundStreams = new ByteArrayInputStream[soundCount0];
        levelTiles = new byte[soundCount0][];
        this.soundCount = soundCount0;
        playingSound = -1;
        int i = 0;
        for (i = 0; i < this.soundCount; i++)
        {
            soundStreams[i] = null;
        }
    }

    /**
     * Reads soundSize bytes into a private buffer and builds a player over it. The raw bytes are
     * kept in levelTiles so the stream can be rebuilt later.
     */
    public void loadSound(int sound, InputStream soundStream, int soundSize) throws Exception
    {
        // A sound that is already loaded is left as is, so repeated calls are cheap.
        if (soundStreams[sound] == null)
        {
            byte[] tmpBuffer = new byte[soundSize];
            soundStream.read(tmpBuffer, 0, soundSize);
            levelTiles[sound] = tmpBuffer;
            soundStreams[sound] = new ByteArrayInputStream(tmpBuffer);
            currentPlayer = Manager.createPlayer(soundStreams[sound], mimeTypes[byteData[sound]].toString());
        }
    }

    public void playSound(int sound, int duration, int volume, int loops)
    {
        // Volume 0 means the sound is not played at all, and the current player keeps running.
        if (volume == 0)
        {
            return;
        }
        if (sound > soundCount)
        {
            return;
        }
        try
        {
            // Only one Player exists at a time; the previous one is stopped and closed before a
            // new one is made.
            if (currentPlayer != null)
            {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
            }

            if (soundStreams[sound] == null)
            {
                soundStreams[sound] = new ByteArrayInputStream(levelTiles[sound]);
            }

            // Rewinds the byte stream to its start so a replay plays from the beginning.
            soundStreams[sound].reset();
            currentPlayer = Manager.createPlayer(soundStreams[sound], mimeTypes[byteData[sound]].toString());
            currentPlayer.realize();
            // realize and start may complete asynchronously, so the code waits until the player
            // reports each state.
            while (currentPlayer.getState() != Player.REALIZED)
            {
                Thread.currentThread();
                Thread.yield();
            }
            currentPlayer.setLoopCount(loops);
            currentPlayer.start();

            while (currentPlayer.getState() != Player.STARTED)
            {
                Thread.currentThread();
                Thread.yield();
            }

            VolumeControl cntrl;

            playingSound = sound;
            cntrl = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
            cntrl.setMute(false);
            // VolumeControl levels run from 0 to 100; volume 1 becomes 99.
            cntrl.setLevel(volume * 99);

        }
        catch (Exception e)
        {
            playingSound = -1;
        }
        // Set whether or not playback started.
        mode = 1;
    }

    public void setVolume(int sound, int volume)
    {
        if (currentPlayer == null)
        {
            return;
        }
        if (playingSound == -1)
        {
            return;
        }

        try
        {
            if (currentPlayer.getState() == Player.STARTED)
            {
                VolumeControl cntrl = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
                // Level 0 mutes; any other level unmutes and is passed straight through on the
                // 0..100 scale, not multiplied as in playSound.
                if (volume == 0)
                {
                    cntrl.setMute(true);
                }
                else
                {
                    cntrl.setMute(false);
                }
                cntrl.setLevel(volume);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Drops both the stream and the raw bytes; the sound must go through loadSound again before it
     * can be played.
     */
    public void releaseSound(int sound)
    {
        if (soundStreams[sound] != null)
        {
            soundStreams[sound] = null;
        }

        if (levelTiles[sound] != null)
        {
            levelTiles[sound] = null;
        }
    }

    public static int toUnsigned(byte n)
    {
        if (n < 0)
        {
            // -1 becomes 255, -128 becomes 128.
            return (0x100 + n) & 0xff;
        }
        return n;
    }

    /**
     * Reads four bytes, low byte first. The lower three are taken unsigned, and the top byte
     * carries the sign. Bytes 01 02 03 04 give 0x04030201.
     */
    public static int readIntAt(byte[] data, int offset)
    {
        int i = data[offset++];
        if (i < 0)
        {
            i = 0x100 + i;
        }
        int i2 = data[offset++];
        if (i2 < 0)
        {
            i2 = 0x100 + i2;
        }
        i |= i2 << 8;
        i2 = data[offset++];
        if (i2 < 0)
        {
            i2 = 0x100 + i2;
        }
        i |= i2 << 16;
        i |= data[offset] << 24;
        return i;
    }

    /**
     * Stores four bytes, low byte first, the layout readIntAt reads. It returns the offset just
     * past them.
     */
    public static int writeInt(int i, byte[] data, int offset)
    {
        data[offset++] = (byte) (i & 0xff);
        i >>= 8;
        data[offset++] = (byte) (i & 0xff);
        i >>= 8;
        data[offset++] = (byte) (i & 0xff);
        i >>= 8;
        data[offset++] = (byte) (i & 0xff);
        return offset;
    }

    public InputStream openResource(String path)
    {
        return getClass().getResourceAsStream(path);
    }

    public static byte readByte(InputStream inputStream)
    {
        try
        {
            return (byte) inputStream.read();
        }
        catch (Exception exception)
        {
            // End of stream also yields (byte) -1, so neither case can be told from a stored 0xFF
            // byte.
            return (byte) -1;
        }
    }

    public static short readShort(InputStream inputStream)
    {
        short s = 0;
        try
        {
            // Low byte first.
            s = (short) inputStream.read();
            s = (short) (s | inputStream.read() << 8);
        }
        catch (Exception exception)
        {
        }
        return s;
    }

    public static int readInt(InputStream inputStream)
    {
        int i = 0;
        try
        {
            i = (short) inputStream.read();
            i |= inputStream.read() << 8;
            i |= inputStream.read() << 16;
            i |= inputStream.read() << 24;
        }
        catch (Exception exception)
        {
        }
        return i;
    }

    public static void readBytes(InputStream inputStream, byte[] array, int off, int len)
    {
        try
        {
            for (int i = 0; i < len; i++)
            {
                array[off++] = readByte(inputStream);
            }
        }
        catch (Exception exception)
        {
        }
    }

    public static void readShorts(InputStream inputStream, short[] array, int off, int len)
    {
        try
        {
            for (int i = 0; i < len; i++)
            {
                array[off++] = readShort(inputStream);
            }
        }
        catch (Exception exception)
        {
        }
    }

    public static void readInts(InputStream inputStream, int[] array, int off, int len)
    {
        try
        {
            for (int i = 0; i < len; i++)
            {
                array[off++] = readInt(inputStream);
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * skip may move fewer than n bytes; the real count is returned, or -1 on an I/O error.
     */
    public static int skipBytes(InputStream inputStream, int n)
    {
        try
        {
            return (int) inputStream.skip(n);
        }
        catch (Exception exception)
        {
        }
        return -1;
    }

    public static void closeStream(InputStream inputStream)
    {
        try
        {
            inputStream.close();
        }
        catch (Exception exception)
        {
        }
    }

    public static int writeRecord(String recordStoreName, int id, int len, byte[] data)
    {
        RecordStore rs = null;
        int res = -1;
        // RMS record ids start at 1, so slot 0 is record 1.
        id++;
        try
        {
            rs = RecordStore.openRecordStore(recordStoreName, true);

            // create the missing records
            for (int i = rs.getNumRecords(); i < id; i++)
            {
                // Ids are handed out in order, so adding empty records until the count reaches id
                // makes that id exist, as long as none were deleted.
                rs.addRecord(null, 0, 0);
            }
            // The space the old record frees counts toward the new data. When it is still too
            // small, -1 is returned and nothing is written.
            if ((rs.getSizeAvailable() + rs.getRecordSize(id)) < len)
            {
                rs.closeRecordStore();
                return -1;
            }

            rs.setRecord(id, data, 0, len);
            res = len;
            // close the record store
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            res = -1;
        }
        return res;
    }

    public static byte[] readRecord(String recordStoreName, int id)
    {
        RecordStore rs = null;
        byte[] res = null;
        // Same slot-to-id mapping as writeRecord.
        id++;
        try
        {
            // A store that does not exist yet throws here, which yields null.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            if (rs.getNumRecords() < id)
            {
                return null;
            }
            // An empty padding record made by writeRecord reads back as null.
            res = rs.getRecord(id);
            // close the record store
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            res = null;
        }
        return res;
    }
    public static Font font;
    public static StringBuffer[] menuItems;
    public static int isLocked, imageWidth, imageHeight, maxLineWidth;

    /**
     * Draws the string at all nine one-pixel offsets, giving a border in the current color. The
     * caller then draws the text on top in its own color.
     */
    public static void drawOutlinedString(String str, Graphics g, int left, int top, int anchor)
    {
        for (int i = -1; i < 2; i++)
        {
            for (int j = -1; j < 2; j++)
            {
                g.drawString(str, left + i, top + j, anchor);
            }
        }
    }

    /**
     * Word-wraps str to width and draws it line by line; it returns y after the last line. Flag
     * 0x1 draws a shadowColor border. 0x2 measures first and then centres the block vertically on
     * y. 0x4 pages through the text, starting at isLocked and stopping once height is passed. A
     * null gClip only measures, leaving the widest line in maxLineWidth.
     */
    public static int drawWrappedText(StringBuffer str, Graphics gClip, int x, int y, int anchor, int face, int style, int size, int includeLeading, int width, int height, int color, int flags, int shadowColor)
    {
        String text = str.toString();

        font = Font.getFont(face, style, size);
        if (gClip != null)
        {
            gClip.setFont(font);
        }

        int w, h, wi, lineL, strLen, lineW, verTotalHeight;
        String tmpStr = "";
        verTotalHeight = includeLeading;

        if ((flags & 0x4) != 0)
        {
            // Paging resumes where the previous call stopped.
            text = text.substring(isLocked);
        }

        StringBuffer lineStr = new StringBuffer();
        strLen = text.length();
        maxLineWidth = 0;
        int nCharPlused = 0;
        wi = 0;
        int startY = y;
        if ((flags & 0x2) != 0)
        {
            y = 0;
        }
        while (nCharPlused < strLen)
        {
            lineL = text.indexOf(" ", wi);
            if (lineL == -1)
            {
                lineL = text.length() - 1;
            }

            tmpStr = text.substring(wi, lineL + 1);

            // An "@" forces a line break after the text before it.
            int brace = tmpStr.indexOf("@");
            if (brace != -1)
            {
                tmpStr = tmpStr.substring(0, brace);
                nCharPlused++;
            }
            else if (tmpStr.indexOf("&") != -1)
            {
                // a placeholder variable
                int nPlaceHolder = 0;
                int i;
                // "&" followed by digits is replaced with a menuItems entry, counted from 1: "&3"
                // becomes menuItems[2].
                for (i = 1; i < tmpStr.length(); i++)
                {
                    nPlaceHolder = (nPlaceHolder * 10) + (tmpStr.charAt(i) - 48); // 48 is ascii code for '0'
                }
                String replacement_str = menuItems[nPlaceHolder - 1].toString();
                text = text.substring(0, wi) + replacement_str + text.substring(wi + i);
                nCharPlused += i;
                strLen += replacement_str.length();
                tmpStr = "";
            }
            else
            {
                wi = wi + tmpStr.length();
            }

            lineW = font.stringWidth(tmpStr + lineStr.toString()) + (lineStr.length() * 0);
            if (lineW > width || (nCharPlused + lineStr.length()) >= strLen || brace != -1)
            {
                if (brace != -1)
                {
                    if (lineW < width)
                    {
                        lineStr.append(tmpStr);
                        wi += brace + 1;
                    }
                    tmpStr = "";
                }

                if ((flags & 0x2) == 0)
                {
                    // section signs keep words together and are drawn as spaces
                    String lineText = lineStr.toString().replace('\u00a7', ' ');

                    if (gClip != null)
                    {
                        h = 0;
                        if ((anchor & Graphics.HCENTER) != 0)
                        {
                            h = (lineText.length() * 0) >> 1;
                        }

                        if ((flags & 0x1) != 0)
                        {
                            gClip.setColor(shadowColor);
                            drawOutlinedString(lineText, gClip, x - h, y, anchor);
                        }
                        gClip.setColor(color);
                        gClip.drawString(lineText, x - h, y, anchor);
                    }

                    w = font.stringWidth(lineText) + (lineText.length() * 0);
                    if (w > maxLineWidth)
                    {
                        maxLineWidth = w;
                    }
                }
                nCharPlused += lineStr.length();
                lineStr.setLength(0);
                y = y + includeLeading;
                verTotalHeight += includeLeading;
                if ((flags & 0x4) != 0 && verTotalHeight > height)
                {
                    break;
                }
            }
            lineStr.append(tmpStr);
        }

        // The measuring pass leaves y at the block height. Three lines at leading 12 give y = 36,
        // so drawing starts 18 pixels above startY.
        if ((flags & 0x2) != 0)
        {
            return drawWrappedText(str, gClip, x, startY - (y >> 1), anchor, face, style, size, includeLeading, width, height, color, flags & (~0x2), shadowColor);
        }

        if ((flags & 0x4) != 0)
        {
            if (nCharPlused < strLen)
            {
                // Text is left over, so the next call continues from here. Once it is all shown,
                // paging starts again from the beginning.
                isLocked += nCharPlused;
            }
            else
            {
                isLocked = 0;
            }
        }
        return y;
    }

    /**
     * Images are looked up under /Z/. On success the size is stored in imageWidth and imageHeight;
     * on failure null is returned and both keep their old values.
     */
    public static Image loadImage(String imageName)
    {
        String imagePath = "/Z/" + imageName;
        try
        {
            Image img = Image.createImage(imagePath);

            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
            return img;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static void drawProgressBar(int x, int y, int length, int height, int value, int maX, int color1, int color2, Graphics g)
    {
        int len = length - 4;
        g.setColor(0xffffff);
        g.fillRect(x, y, length, height);
        g.setColor(color1);
        g.drawRect(x, y, length - 1, height - 1);
        // The bar fills the inner width, length - 4, in proportion to value/maX. With length 104,
        // value 50 and maX 100 it is 50 pixels. maX must not be zero, and value must lie in 0..maX
        // to stay inside the frame.
        value = (value * len) / maX;
        g.setColor(color2);
        g.fillRect(x + 2, y + 2, value, height - 4);
    }

    /**
     * Turns a raw key code into an index into activeTable: digits 0..9, '*' 10, '#' 11, fixed
     * device codes, then game actions 23..31, and 34 for anything else. activeTable therefore
     * needs at least 35 entries.
     */
    public int mapKeyCode(int k)
    {
        if (k == '0')
        {
            return 0;
        }
        if (k == '1')
        {
            return 1;
        }
        if (k == '2')
        {
            return 2;
        }
        if (k == '3')
        {
            return 3;
        }
        if (k == '4')
        {
            return 4;
        }
        if (k == '5')
        {
            return 5;
        }
        if (k == '6')
        {
            return 6;
        }
        if (k == '7')
        {
            return 7;
        }
        if (k == '8')
        {
            return 8;
        }
        if (k == '9')
        {
            return 9;
        }
        if (k == '*')
        {
            return 10;
        }
        if (k == '#')
        {
            return 11;
        }
        if (k == 32768)
        {
            return 32;
        }
        if (k == 32769)
        {
            return 33;
        }
        if (k == -61)
        {
            return 20;
        }
        if (k == -62)
        {
            return 21;
        }
        if (k == -59)
        {
            return 18;
        }
        if (k == -60)
        {
            return 19;
        }
        if (k == -1)
        {
            return 15;
        }
        if (k == -4)
        {
            return 16;
        }
        if (k == -11)
        {
            return 12;
        }
        if (k == -12)
        {
            return 14;
        }

        // Fixed codes are checked first, so they keep their own index even when the device also
        // maps them to a game action.
        int action = getGameAction(k);
        if (action == UP)
        {
            return 23;
        }
        if (action == DOWN)
        {
            return 24;
        }
        if (action == LEFT)
        {
            return 25;
        }
        if (action == RIGHT)
        {
            return 26;
        }
        if (action == FIRE)
        {
            return 27;
        }
        if (action == GAME_A)
        {
            return 28;
        }
        if (action == GAME_B)
        {
            return 29;
        }
        if (action == GAME_C)
        {
            return 30;
        }
        if (action == GAME_D)
        {
            return 31;
        }
        return 34;
    }

    protected void keyReleased(int keyCode)
    {
        if (paused)
        {
            return;
        }
        releaseKey(activeTable[mapKeyCode(keyCode)]);
    }
    public int keyCode, counter, charIndex;

    protected void keyPressed(int keyCode)
    {
        if (paused)
        {
            return;
        }

        counter = frameCounter2;
        // charIndex counts repeated presses of the same key, and a different key starts again at
        // 1. counter records the frame of the press.
        if (this.keyCode == keyCode)
        {
            charIndex++;
        }
        else
        {
            charIndex = 1;
        }
        this.keyCode = keyCode;
        pressKey(activeTable[mapKeyCode(keyCode)]);
    }

    /**
     * deathCounter holds the bits of keys currently down. Presses are also ORed into a 16-slot
     * ring that shares cursorEnd with releases.
     */
    public void pressKey(int code)
    {
        deathCounter |= code;
        keyPressQueue[cursorEnd++] |= code;
        // Wraps the cursor: after slot 15 comes slot 0.
        cursorEnd &= 15;
    }

    public void releaseKey(int code)
    {
        // -1 - code equals ~code, so only this key's bits are cleared.
        deathCounter &= -1 - code;
        holdTimes[cursorEnd++] |= code;
        cursorEnd &= 15;
    }

    public void updateKeyState()
    {
        heldKeys = deathCounter;
        // Keeps only the bits that are down now and were not down at the last call. Previous 01
        // and current 11 give 10.
        inputKeys = (heldKeys ^ keyStatePrev) & heldKeys;
        keyStatePrev = heldKeys;
    }

}
