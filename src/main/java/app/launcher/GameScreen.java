package app.launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long frameTime;
    public long frameStart;
    public boolean paused = false;
    public static boolean frameDone = false;
    public StringBuffer hintText = null;
    public StringBuffer title = null;
    public int framesOnScreen = 0;
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public int loadProgress = 0;
    public int playerStepX = 0;
    public int gameSpeed = 1;
    public byte soundGroup;
    public byte playSoundCalled = 0;
    public byte soundGroupCount;
    public byte[] soundGroupTable;
    public byte soundState;
    public byte[] soundMimeIndex;
    public StringBuffer[] mimeTypes;
    public short[] soundRanges;
    public int soundLoadIndex = 0;
    public Player currentPlayer;
    public ByteArrayInputStream[] soundStreams;
    public byte[][] soundBytes;
    public int playingSound;
    public int soundCount = 0;
    public int keyQueueStart;
    public int keyWriteIndex;
    public int keysDown;
    public int keyRepeat;
    public int[] keyPressQueue;
    public int[] keyReleaseQueue;
    public int heldKeys;
    public int keyPrevious;
    public int inputKeys;
    public int[] keyTable;
    public int[] itemX;
    public int[] itemY;
    public Random random;
    public int fallCount;
    public int ownedWeapons;
    public int prevX;
    public int carrySpeed;
    public int itemsBuilt;
    public int effectCode;
    public int actorIndex;
    public int prevY;
    public int scrollX;
    public int scrollY;
    public byte[] posX;
    public byte[] posY;
    public int mapWidth;
    public int mapHeight;
    public TiledLayer tiledLayer;
    public Image tileImage;
    public StringBuffer hintText2 = null;
    public StringBuffer hintText3 = null;
    public int energy = 100;
    public int score = 0;
    public int areaTextGroup = 3;
    public int scratchX = 0;
    public int scratchY = 0;
    public int cursorX;
    public int cursorY;
    public boolean justResumed = false;
    public int[] menuKeyTable;
    public int[] activeList;
    public int viewX;
    public int viewY;
    public int[] activeIndex;
    public int difficulty;
    public byte[] attrBytes;
    public int[] actorX;
    public byte[] actorOwner;
    public int spriteCounter;
    public int directionFlag;
    public int jumpHeight;
    public int jumpSpeed;
    public int gravity;
    public int playerX;
    public int playerY;
    public int playerSpeedX;
    public int playerSpeedY;
    public int playerTimer;
    public byte flyerLimit;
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
    public int cameraLeadX;
    public int bonusCount = 0;
    public int cameraLeadY;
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
    public byte loadedLanguage;
    public byte[] textIndices;
    public StringBuffer[][] texts;
    public int textCount = 0;
    public int[][] levelLayout;
    public byte previousScreen = 0;
    public char[] nameChars;
    public int nameLength;
    public int[] nameScores;
    public long randomSeed;
    public Random levelRandom;
    public byte lastPaintedScreen = 0;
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
    public StringBuffer inputText;
    public int textX;
    public int textY;
    public int[] digitWidths;
    public byte[] fontWidths;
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
    public boolean loaded = false;

    /**
     * Main loop: start a frame, wait for it to be drawn, then wait out the rest of frameTime
     * milliseconds. It exits once gameHost.state is 0 and then shuts the MIDlet down.
     */
    public void run()
    {
        setFullScreenMode(true);

        while (this.gameHost.state != 0)
        {
            if (!this.paused)
            {
                frameStart = System.currentTimeMillis();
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
                    while (System.currentTimeMillis() - frameStart < frameTime)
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

    public void setTitles(StringBuffer titleText, StringBuffer hint)
    {
        this.title = titleText;
        this.hintText = hint;
    }

    public void setLanguage(int language)
    {
        // Setting the same language again is a no-op, so groups are not reloaded.
        if (loadedLanguage != language)
        {
            // The release runs while loadedLanguage still holds the old language, and the load runs after
            // it holds the new one.
            releaseAllGroups();
            loadedLanguage = (byte) language;
            loadAllGroups();
        }
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData)
    {
        // Clearing playingSound at the end of playback makes setVolume ignore the finished player.
        if (event.compareTo("endOfMedia") == 0)
        {
            playingSound = -1;
        }
    }

    // number of sounds in the current sound group
    public int soundsInGroup()
    {
        if (soundGroup == -1)
        {
            return 0;
        }
        // soundGroupTable starts with a table of two-byte offsets, low byte first, one entry per group.
        // Bytes 10 and 1 give 10 + 256 = 266. The entry at that offset is a sound count followed
        // by that many sound ids.
        int groupOffset = (soundGroupTable[soundGroup << 1] & 0xFF) + (soundGroupTable[(soundGroup << 1) + 1] << 8);
        return soundGroupTable[groupOffset];
    }

    /**
     * Loads one sound of the current group per call, so loading can be spread over several frames.
     * It returns true once the whole group is in, and also when no group is selected.
     */
    public boolean loadNextSound()
    {
        if (soundGroup == -1)
        {
            return true;
        }
        int groupOffset = (soundGroupTable[soundGroup << 1] & 0xFF) + (soundGroupTable[(soundGroup << 1) + 1] << 8);
        int sound = soundGroupTable[groupOffset + 1 + soundLoadIndex];
        try
        {
            // The sound resource is reopened for every sound because skip can only move forward.
            InputStream stream = getClass().getResourceAsStream("S0");

            // soundRanges holds two shorts per sound: the byte offset inside the resource, then the
            // length.
            stream.skip(soundRanges[sound << 1]);

            loadSound(sound, stream, soundRanges[(sound << 1) + 1]);
            stream.close();
            // This is reached only when loading succeeds, so a failed load is retried on the next
            // call.
            soundLoadIndex++;
        }
        catch (Exception e)
        {
        }
        return (soundLoadIndex == soundsInGroup());
    }

    public void loadSoundGroup(int group)
    {
        if (soundGroup == group)
        {
            return;
        }
        // soundGroupCount is the number of groups; indices at or beyond it are ignored.
        if (group >= soundGroupCount)
        {
            return;
        }
        // Only one group's sounds are kept at a time, so the old group is dropped before the new
        // one loads.
        if (soundGroup != -1)
        {
            unloadSoundGroup(false);
        }
        int groupOffset = (soundGroupTable[group << 1] & 0xFF) + (soundGroupTable[(group << 1) + 1] << 8);

        try
        {
            int soundsLeft = soundGroupTable[groupOffset++];
            int sound = 0;
            while (soundsLeft > 0)
            {
                sound = soundGroupTable[groupOffset++];
                InputStream inStream = getClass().getResourceAsStream("S0");
                inStream.skip(soundRanges[sound << 1]);
                loadSound(sound, inStream, soundRanges[(sound << 1) + 1]);
                inStream.close();
                soundsLeft--;
            }
        }
        catch (Exception e)
        {
        }
        // The group counts as loaded even if a sound failed to load, because errors are swallowed
        // above.
        soundGroup = (byte) group;
    }

    /**
     * With keepGroup true the group stays selected and soundLoadIndex restarts. loadNextSound
     * can then bring the same sounds back one at a time.
     */
    public void unloadSoundGroup(boolean keepGroup)
    {
        if (soundGroup == -1)
        {
            return; // no sounds loaded
        }
        // Mutes whatever is playing before its data is dropped.
        setVolume(0, 0);
        setVolume(1, 0);
        playingSound = -1;
        int groupOffset = (soundGroupTable[soundGroup << 1] & 0xFF) + (soundGroupTable[(soundGroup << 1) + 1] << 8);
        int soundsLeft = soundGroupTable[groupOffset++];

        while (soundsLeft != 0)
        {
            releaseSound(soundGroupTable[groupOffset++]);
            soundsLeft--;
        }
        if (!keepGroup)
        {
            soundGroup = -1;
        }
        else
        {
            soundLoadIndex = 0;
        }
    }

    public void initSounds(int frameCount, int newSoundCount)
    {
        // A count of zero or less leaves any earlier arrays in place.
        if (newSoundCount <= 0)
        {
            return;
        }
        soundStreams = new ByteArrayInputStream[newSoundCount];
        soundBytes = new byte[newSoundCount][];
        this.soundCount = newSoundCount;
        playingSound = -1;
        for (int i = 0; i < this.soundCount; i++)
        {
            soundStreams[i] = null;
        }
    }

    /**
     * Reads soundSize bytes into a private buffer and builds a player over it. The raw bytes are
     * kept in soundBytes so the stream can be rebuilt later.
     */
    public void loadSound(int sound, InputStream soundStream, int soundSize) throws Exception
    {
        // A sound that is already loaded is left as is, so repeated calls are cheap.
        if (soundStreams[sound] == null)
        {
            byte[] tmpBuffer = new byte[soundSize];
            readBytes(soundStream, tmpBuffer, 0, soundSize);
            soundBytes[sound] = tmpBuffer;
            soundStreams[sound] = new ByteArrayInputStream(tmpBuffer);
            if (currentPlayer != null)
            {
                currentPlayer.close();
            }
            currentPlayer = Manager.createPlayer(soundStreams[sound], mimeTypes[soundMimeIndex[sound]].toString());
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
                soundStreams[sound] = new ByteArrayInputStream(soundBytes[sound]);
            }

            // Rewinds the byte stream to its start so a replay plays from the beginning.
            soundStreams[sound].reset();
            currentPlayer = Manager.createPlayer(soundStreams[sound], mimeTypes[soundMimeIndex[sound]].toString());
            currentPlayer.realize();
            // realize and start may complete asynchronously, so the code waits until the player
            // reports each state.
            while (currentPlayer.getState() != Player.REALIZED)
            {
                Thread.yield();
            }
            currentPlayer.setLoopCount(loops);
            currentPlayer.start();

            while (currentPlayer.getState() != Player.STARTED)
            {
                Thread.yield();
            }

            VolumeControl cntrl;

            playingSound = sound;
            cntrl = (VolumeControl) currentPlayer.getControl("VolumeControl");
            cntrl.setMute(false);
            // VolumeControl levels run from 0 to 100; volume 1 becomes 99.
            cntrl.setLevel(volume * 99);

        }
        catch (Exception e)
        {
            playingSound = -1;
        }
        // Set whether or not playback started.
        playSoundCalled = 1;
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
                VolumeControl cntrl = (VolumeControl) currentPlayer.getControl("VolumeControl");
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

        if (soundBytes[sound] != null)
        {
            soundBytes[sound] = null;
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
            i = inputStream.read();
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
                rs.closeRecordStore();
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
    public static int textPageStart, imageWidth, imageHeight, maxLineWidth;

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
     * y. 0x4 pages through the text, starting at textPageStart and stopping once height is passed. A
     * null g only measures, leaving the widest line in maxLineWidth.
     */
    public static int drawWrappedText(StringBuffer str, Graphics g, int x, int y, int anchor, int face, int style, int size, int lineHeight, int width, int height, int color, int textFlags, int shadowColor)
    {
        String text = str.toString();

        font = Font.getFont(face, style, size);
        if (g != null)
        {
            g.setFont(font);
        }

        int w, h, wordStart, wordEnd, strLen, lineW, totalHeight;
        String word = "";
        totalHeight = lineHeight;

        if ((textFlags & 0x4) != 0)
        {
            // Paging resumes where the previous call stopped.
            text = text.substring(textPageStart);
        }

        StringBuffer lineStr = new StringBuffer();
        strLen = text.length();
        maxLineWidth = 0;
        int charsDone = 0;
        wordStart = 0;
        int startY = y;
        if ((textFlags & 0x2) != 0)
        {
            y = 0;
        }
        while (charsDone < strLen)
        {
            wordEnd = text.indexOf(" ", wordStart);
            if (wordEnd == -1)
            {
                wordEnd = text.length() - 1;
            }

            word = text.substring(wordStart, wordEnd + 1);

            // An "@" forces a line break after the text before it.
            int breakAt = word.indexOf("@");
            if (breakAt != -1)
            {
                word = word.substring(0, breakAt);
                charsDone++;
            }
            else if (word.indexOf("&") != -1)
            {
                // a placeholder variable
                int placeholder = 0;
                int i;
                // "&" followed by digits is replaced with a menuItems entry, counted from 1: "&3"
                // becomes menuItems[2].
                for (i = 1; i < word.length() && word.charAt(i) != ' '; i++)
                {
                    placeholder = (placeholder * 10) + (word.charAt(i) - 48); // 48 is ascii code for '0'
                }
                String replacement = menuItems[placeholder - 1].toString();
                text = text.substring(0, wordStart) + replacement + text.substring(wordStart + i);
                charsDone += i;
                strLen += replacement.length();
                word = "";
            }
            else
            {
                wordStart = wordStart + word.length();
            }

            lineW = font.stringWidth(word + lineStr.toString());
            if (lineW > width || (charsDone + lineStr.length()) >= strLen || breakAt != -1)
            {
                if (breakAt != -1)
                {
                    if (lineW < width)
                    {
                        lineStr.append(word);
                        wordStart += breakAt + 1;
                    }
                    word = "";
                }

                if ((textFlags & 0x2) == 0)
                {
                    // section signs keep words together and are drawn as spaces
                    String lineText = lineStr.toString().replace('\u00a7', ' ');

                    if (g != null)
                    {
                        h = 0;
                        if ((anchor & Graphics.HCENTER) != 0)
                        {
                            h = (lineText.length() * 0) >> 1;
                        }

                        if ((textFlags & 0x1) != 0)
                        {
                            g.setColor(shadowColor);
                            drawOutlinedString(lineText, g, x - h, y, anchor);
                        }
                        g.setColor(color);
                        g.drawString(lineText, x - h, y, anchor);
                    }

                    w = font.stringWidth(lineText);
                    if (w > maxLineWidth)
                    {
                        maxLineWidth = w;
                    }
                }
                charsDone += lineStr.length();
                lineStr.setLength(0);
                y = y + lineHeight;
                totalHeight += lineHeight;
                if ((textFlags & 0x4) != 0 && totalHeight > height)
                {
                    break;
                }
            }
            lineStr.append(word);
        }

        // The measuring pass leaves y at the block height. Three lines at leading 12 give y = 36,
        // so drawing starts 18 pixels above startY.
        if ((textFlags & 0x2) != 0)
        {
            return drawWrappedText(str, g, x, startY - (y >> 1), anchor, face, style, size, lineHeight, width, height, color, textFlags & (~0x2), shadowColor);
        }

        if ((textFlags & 0x4) != 0)
        {
            if (charsDone < strLen)
            {
                // Text is left over, so the next call continues from here. Once it is all shown,
                // paging starts again from the beginning.
                textPageStart += charsDone;
            }
            else
            {
                textPageStart = 0;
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
        try
        {
            Image img = Image.createImage("/Z/" + imageName);

            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
            return img;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static void drawProgressBar(int x, int y, int barWidth, int height, int value, int maxValue, int borderColor, int fillColor, Graphics g)
    {
        int innerWidth = barWidth - 4;
        g.setColor(0xffffff);
        g.fillRect(x, y, barWidth, height);
        g.setColor(borderColor);
        g.drawRect(x, y, barWidth - 1, height - 1);
        // The bar fills the inner width, barWidth - 4, in proportion to value/maxValue. With
        // barWidth 104, value 50 and maxValue 100 it is 50 pixels. maxValue must not be zero, and
        // value must lie in 0..maxValue to stay inside the frame.
        value = (value * innerWidth) / maxValue;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, value, height - 4);
    }

    /**
     * Turns a raw key code into an index into keyTable: digits 0..9, '*' 10, '#' 11, fixed
     * device codes, then game actions 23..31, and 34 for anything else. keyTable therefore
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
        releaseKey(keyTable[mapKeyCode(keyCode)]);
    }
    public int lastKeyCode, pressFrame, charIndex;

    protected void keyPressed(int keyCode)
    {
        if (paused)
        {
            return;
        }

        pressFrame = framesOnScreen;
        // charIndex counts repeated presses of the same key, and a different key starts again at
        // 1. pressFrame records the frame of the press.
        if (this.lastKeyCode == keyCode)
        {
            charIndex++;
        }
        else
        {
            charIndex = 1;
        }
        this.lastKeyCode = keyCode;
        pressKey(keyTable[mapKeyCode(keyCode)]);
    }

    /**
     * keysDown holds the bits of keys currently down. Presses are also ORed into a 16-slot
     * ring that shares keyWriteIndex with releases.
     */
    public void pressKey(int keyBits)
    {
        keysDown |= keyBits;
        keyPressQueue[keyWriteIndex++] |= keyBits;
        // Wraps the cursor: after slot 15 comes slot 0.
        keyWriteIndex &= 15;
    }

    public void releaseKey(int keyBits)
    {
        // -1 - keyBits equals ~keyBits, so only this key's bits are cleared.
        keysDown &= -1 - keyBits;
        keyReleaseQueue[keyWriteIndex++] |= keyBits;
        keyWriteIndex &= 15;
    }

    public void updateKeyState()
    {
        heldKeys = keysDown;
        // Keeps only the bits that are down now and were not down at the last call. Previous 01
        // and current 11 give 10.
        inputKeys = (heldKeys ^ keyPrevious) & heldKeys;
        keyPrevious = heldKeys;
    }
    public long frameStartTime;
    public StringBuffer textBuffer = null;
    public int ringSlot = 0;
    public byte[] rotationMap;
    public Player musicPlayer;
    public ByteArrayInputStream[] waveData;
    public int keyReadIndex;
    public int keyState;
    public int mapScrollX;
    public int mapScrollY;
    public int layerColumns;
    public int layerRows;
    public int layerWidth;
    public int layerHeight;
    public int mapBlocksX;
    public int mapBlocksY;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int mapBlockCount;
    public byte[] tileData;
    public byte[] blockMap;
    public TiledLayer mappingLayer;
    public Image tileSheet;
    public StringBuffer loadedImageName = null;
    public StringBuffer loadedTileDataName = null;
    public int mapLoadStep = 100;
    public int areaLoadStep = 0;
    public int areaIndex = 0;
    public int frameCounter = 0;
    public int[] slotRecord;
    public int[] playKeyTable;
    public int mode;
    public int startPoint;
    public int pageIndex;
    public byte[] speakerTable;
    public int[] ammo;
    public byte[] weaponTable;
    public int selectedWeapon;
    public int stateTimer;
    public int effectFrame;
    public int spawnTimer;
    public byte speed;
    public byte direction;
    public byte playerAnim;
    public byte playerFrame;
    public byte playerState;
    public int health;
    public int[] mapPos;
    public byte sinkDepth;
    public byte hurtTimer;
    public byte consumableCount;
    public byte keyItemCount;
    public int[] playerAnimFrames;
    public int[] directionTable;
    public int trailStart = 0;
    public int trailCount;
    public int[] trailX;
    public int[] trailY;
    public byte[] trailFrame;
    public byte objectCount;
    public short[] objX;
    public short[] objY;
    public short[] boxW;
    public short[] boxH;
    public byte[] objectType;
    public byte[] objectFlags;
    public byte[] objectSprite;
    public byte[] objectParam;
    public short[] objectTargetX;
    public short[] objectTargetY;
    public int targetObject;
    public int movingObject;
    public byte[] collisionMargins;
    public byte[] visibleObjects;
    public byte actorCount;
    public byte flyersAlive;
    public byte trucksAlive;
    public byte chasersAlive;
    public byte turretsAlive;
    public byte[] enemyType;
    public int[] enemySpeedX;
    public int[] enemySpeedY;
    public int[] actorHP;
    public byte[] enemyState;
    public int[] actorTimer;
    public byte[] actorOwners;
    public int[] drawOrder;
    public int[] spawnDelay;
    public int[] tilePos;
    public int[] enemySprite;
    public byte[] baseSpawnDelay;
    public int chosenSlot;
    public byte nextScreen = 1;
    public byte[] recordBytes;

    // Takes the next queued key event and updates the held / newly pressed key bits.
    public void processKeyQueue() {
        // The release bits are cleared before the press bits are set, so a press and a release in
        // the same slot leave the key held. Each slot is zeroed after it is read so it cannot be
        // applied twice.
        keyState &= ~keyReleaseQueue[keyReadIndex];
        keyState |= keyPressQueue[keyReadIndex];
        keyPressQueue[keyReadIndex] = 0;
        keyReleaseQueue[keyReadIndex] = 0;
        // The read index only advances while it trails the write index, so an empty queue keeps
        // rereading an already zeroed slot. The queue has 16 slots and wraps via & 0xf.
        if (keyReadIndex != keyWriteIndex) {
            keyReadIndex = (keyReadIndex + 1) & 0xf;
        }
        heldKeys = keyState;
        // inputKeys holds only the bits that are set now but were not set on the previous call.
        inputKeys = (heldKeys ^ keyPrevious) & heldKeys;
        keyPrevious = heldKeys;
    }

    public void resetKeys() {
        ringSlot = 0;
        while (ringSlot < 16) {
            keyReleaseQueue[ringSlot] = 0;
            keyPressQueue[ringSlot] = 0;
            ringSlot++;
        }
        charIndex = 0;
        pressFrame = 0;
        lastKeyCode = 0;
        inputKeys = 0;
        keyPrevious = 0;
        heldKeys = 0;
        keyState = 0;
        keysDown = 0;
        keyWriteIndex = 0;
        // The read index starts one slot behind the write index (15 wraps to 0), so the first
        // processed slot is empty.
        keyReadIndex = 15;
    }

    public void createMapLayer() {
        layerColumns = 9;
        // There is one column more than the 132-pixel view can show at once (9 tiles), so the
        // incoming column can be written without overwriting a visible one.
        layerColumns++;
        layerWidth = layerColumns * 16;
        viewX = 0;
        layerRows = 12;
        layerHeight = layerRows * 16;
        viewY = 0;
        mappingLayer = new TiledLayer(layerColumns, layerRows, tileSheet, 16, 16);
    }

    public void clearMapCache() {
        loadedImageName = null;
        loadedTileDataName = null;
        mappingLayer = null;
        System.gc();
    }

    public void loadMap(StringBuffer mapFileName, int layoutOffset) {
        InputStream stream = openResource(mapFileName.toString());
        skipBytes(stream, layoutOffset);
        mapBlocksX = readByte(stream);
        mapBlocksY = readByte(stream);
        mapBlockCount = mapBlocksX * mapBlocksY;
        blockMap = new byte[mapBlockCount];
        readBytes(stream, blockMap, 0, mapBlockCount);
        initStage(stream);
        closeStream(stream);
        // Blocks are 4 x 4 tiles of 16 pixels, so 64 pixels per block; 10 blocks across gives 640
        // pixels.
        mapPixelWidth = mapBlocksX * 4 * 16;
        mapPixelHeight = mapBlocksY * 4 * 16;
        mapScrollX = 0;
        mapScrollY = 0;
    }

    // Loads the map in steps; returns 0, 20 or 40 while loading and 100 when done.
    public int loadMapTiles(StringBuffer tileImageName, StringBuffer tileDataFile, int tileDataOffset) {
        // The cached names are the caller's StringBuffer objects themselves, so editing those
        // buffers later changes what counts as already loaded.
        if (loadedImageName != null && loadedTileDataName != null && tileImageName.toString().compareTo(loadedImageName.toString()) == 0
                && tileDataFile.toString().compareTo(loadedTileDataName.toString()) == 0) {
            return 100;
        }
        if (mapLoadStep == 100) {
            clearMapCache();
            // If an old image is still held, this call only drops it and returns 0. The image is
            // loaded on the next call so the two are never in memory together.
            if (tileSheet != null) {
                tileSheet = null;
                System.gc();
                return 0;
            }
            tileSheet = loadImage(tileImageName.toString());
            mapLoadStep = 20;
            return 20;
        }
        if (mapLoadStep == 20) {
            InputStream stream = openResource(tileDataFile.toString());
            skipBytes(stream, tileDataOffset);
            byte blockTypeCount = readByte(stream);
            // Each tile-data entry is one map block of 4 x 4 tile ids, 16 bytes long.
            tileData = new byte[blockTypeCount * 4 * 4];
            for (int blockType = 0; blockType < blockTypeCount; blockType++) {
                readBytes(stream, tileData, blockType * 4 * 4, 16);
            }
            // The count byte is read unsigned plus one, giving 1 to 256 attribute bytes.
            int attrCount = toUnsigned(readByte(stream)) + 1;
            attrBytes = new byte[attrCount];
            readBytes(stream, attrBytes, 0, attrCount);
            closeStream(stream);
            mapLoadStep = 40;
            return 40;
        }
        // Recording the names last means an interrupted load is not mistaken for a finished one.
        loadedImageName = tileImageName;
        loadedTileDataName = tileDataFile;
        createMapLayer();
        mapLoadStep = 100;
        return 100;
    }

    public void setScroll(int pointX, int pointY) {
        // 66 and 88 are half of the 132 x 176 view, so the given point ends up centred.
        pointX -= 66;
        pointY -= 88;
        // The upper limit is applied before the lower one, so a map smaller than the view pins the
        // scroll at 0.
        if (pointX > mapPixelWidth - 132) {
            pointX = mapPixelWidth - 132;
        }
        if (pointY > mapPixelHeight - 176) {
            pointY = mapPixelHeight - 176;
        }
        if (pointX < 0) {
            pointX = 0;
        }
        if (pointY < 0) {
            pointY = 0;
        }
        mapScrollX = pointX;
        mapScrollY = pointY;
        redrawLayer();
    }

    public void centerOn(int pointX, int pointY) {
        scrollTo(pointX - 66, pointY - 88);
    }

    // Scrolls toward the given position by at most 16 pixels per axis and redraws the uncovered edges.
    public void scrollTo(int targetScrollX, int targetScrollY) {
        if (targetScrollX < 0) {
            targetScrollX = 0;
        }
        if (targetScrollY < 0) {
            targetScrollY = 0;
        }
        if (targetScrollX > mapPixelWidth - 132) {
            targetScrollX = mapPixelWidth - 132;
        }
        if (targetScrollY > mapPixelHeight - 176) {
            targetScrollY = mapPixelHeight - 176;
        }
        int refreshColumnX;
        if (mapScrollX <= targetScrollX) {
            // Moving more than 16 pixels (one tile) per call is held back because only one new
            // column and one new row are written per call; a bigger step would leave stale cells
            // in the wrapping layer. For example, at mapScrollX 100 with a target of 150, the
            // view moves to 116 and the column at 248 is written.
            if (mapScrollX + 16 < targetScrollX) {
                targetScrollX = mapScrollX + 16;
            }
            // The column to refresh is the leading edge: the right edge (x + 132) when moving
            // right or staying put, and the left edge when moving left.
            refreshColumnX = targetScrollX + 132;
        } else {
            if (mapScrollX - 16 > targetScrollX) {
                targetScrollX = mapScrollX - 16;
            }
            refreshColumnX = targetScrollX;
        }
        mapScrollX = targetScrollX;
        int refreshRowY;
        if (mapScrollY <= targetScrollY) {
            if (mapScrollY + 16 < targetScrollY) {
                targetScrollY = mapScrollY + 16;
            }
            refreshRowY = targetScrollY + 176;
        } else {
            if (mapScrollY - 16 > targetScrollY) {
                targetScrollY = mapScrollY - 16;
            }
            refreshRowY = targetScrollY;
        }
        mapScrollY = targetScrollY;
        writeLayerColumn(refreshColumnX, mapScrollY);
        writeLayerRow(mapScrollX, refreshRowY, -1);
    }

    // Copies one map block from (fromBlockX, fromBlockY) to (toBlockX, toBlockY) and redraws it.
    public void copyBlock(int fromBlockX, int fromBlockY, int toBlockX, int toBlockY) {
        // Blocks are stored row-major, mapBlocksX per row. The copied block is redrawn as 4 rows
        // of 4 tiles at its 64-pixel block origin.
        int fromBlock = fromBlockY * mapBlocksX + fromBlockX;
        int toBlock = toBlockX + toBlockY * mapBlocksX;
        blockMap[toBlock] = blockMap[fromBlock];
        int px = toBlockX << 6;
        int py = toBlockY << 6;
        for (int rowInBlock = 3; rowInBlock >= 0; rowInBlock--) {
            writeLayerRow(px, py + (rowInBlock << 4), 4);
        }
    }

    public void redrawLayer() {
        for (int layerRow = 0; layerRow < layerRows; layerRow++) {
            writeLayerRow(mapScrollX, mapScrollY + (layerRow << 4), -1);
        }
    }

    // Writes one column of tiles starting at the given map pixel position.
    public void writeLayerColumn(int mapX, int mapY) {
        if (mapX < 0) {
            mapX = -mapX;
        }
        if (mapY < 0) {
            mapY = -mapY;
        }
        if (mapX >= mapPixelWidth) {
            mapX = mapPixelWidth - 1;
        }
        int tileColumn = mapX >> 4;
        // Map tile coordinates map onto layer cells by modulo, matching the wrap used in
        // paintMapLayer.
        int cellColumn = tileColumn % layerColumns;
        int tileRow = mapY >> 4;
        int cellRow = tileRow % layerRows;
        int sub_x = tileColumn & 3;
        int sub_y = tileRow & 3;
        int blockIndexInMap = (tileColumn >> 2) + (tileRow >> 2) * mapBlocksX;
        // The tile id index is block id * 16 + sub_x + sub_y * 4, because each block holds 4 x 4
        // tile ids row by row.
        int tileIdIndex = (blockMap[blockIndexInMap] << 4) + sub_x + (sub_y << 2);
        // This is the number of tile rows left below mapY inside the map, capped at layerRows, so
        // the walk never leaves blockMap.
        int rowCount = (mapPixelHeight - 1 - mapY) >> 4;
        if (rowCount >= layerRows) {
            rowCount = layerRows;
        }
        for (int count = 0; count < rowCount; count++) {
            setTile(cellColumn, cellRow, tileData[tileIdIndex]);
            cellRow++;
            if (cellRow == layerRows) {
                cellRow = 0;
            }
            // After the fourth row of a block, the walk steps one block row down; otherwise it
            // moves 4 entries ahead to the next row of the same block.
            if (++sub_y == 4) {
                blockIndexInMap += mapBlocksX;
                sub_y = 0;
                tileIdIndex = (blockMap[blockIndexInMap] << 4) + sub_x + (sub_y << 2);
            } else {
                tileIdIndex += 4;
            }
        }
    }

    // Writes one row of tiles starting at the given map pixel position; -1 fills up to the layer width.
    public void writeLayerRow(int mapX, int mapY, int tileCount) {
        if (mapX < 0) {
            mapX = -mapX;
        }
        if (mapY < 0) {
            mapY = -mapY;
        }
        if (mapY >= mapPixelHeight) {
            mapY = mapPixelHeight - 1;
        }
        int tileColumn = mapX >> 4;
        int cellColumn = tileColumn % layerColumns;
        int tileRow = mapY >> 4;
        int cellRow = tileRow % layerRows;
        int sub_x = tileColumn & 3;
        // Unlike writeLayerColumn, sub_y is kept pre-multiplied by 4 here, so it is added directly
        // to the index.
        int sub_y = (tileRow & 3) << 2;
        int blockIndexInMap = (tileColumn >> 2) + (tileRow >> 2) * mapBlocksX;
        int tileIdIndex = (blockMap[blockIndexInMap] << 4) + sub_x + sub_y;
        int columnCount;
        if (tileCount == -1) {
            columnCount = (mapPixelWidth - 1 - mapX) >> 4;
            if (columnCount >= layerColumns) {
                columnCount = layerColumns;
            }
        } else {
            // An explicit count is used as given, without clamping to the layer or the map;
            // copyBlock passes 4.
            columnCount = tileCount;
        }
        for (int count = 0; count < columnCount; count++) {
            setTile(cellColumn, cellRow, tileData[tileIdIndex]);
            cellColumn++;
            if (cellColumn == layerColumns) {
                cellColumn = 0;
            }
            // After the fourth column of a block, the walk moves to the next block to the right,
            // unless that column was the last to write; otherwise it moves to the next tile id.
            if (++sub_x == 4 && count + 1 < columnCount) {
                blockIndexInMap++;
                sub_x = 0;
                tileIdIndex = (blockMap[blockIndexInMap] << 4) + sub_x + sub_y;
            } else {
                tileIdIndex++;
            }
        }
    }

    public void setTile(int col, int row, int tileId) {
        // Tile ids are stored as signed bytes, so they are brought back to 0..255. TiledLayer
        // cells are 1-based (0 means empty), hence the + 1.
        if (tileId < 0) {
            tileId += 256;
        }
        mappingLayer.setCell(col, row, tileId + 1);
    }

    // Paints the wrapping tile layer, repeating it where the view crosses the layer edge.
    public void paintMapLayer() {
        screenGraphics.setClip(viewX, viewY, 132, 176);
        // The tile layer is a wrapping buffer, so the view's origin inside it is the scroll
        // position modulo the layer size. With layerWidth 160 and mapScrollX 100, the offset is
        // 100, and since 160 - 100 < 132 a second copy is painted 160 pixels to the right.
        int layerOffsetX = mapScrollX % layerWidth;
        int layerOffsetY = mapScrollY % layerHeight;
        mappingLayer.setPosition(viewX - layerOffsetX, viewY - layerOffsetY);
        mappingLayer.paint(screenGraphics);
        if (layerWidth - layerOffsetX < 132) {
            mappingLayer.setPosition(viewX - layerOffsetX + layerWidth, viewY - layerOffsetY);
            mappingLayer.paint(screenGraphics);
        }
        // Up to four copies are painted: the base copy, the right copy, the bottom copy and the
        // bottom-right corner copy.
        if (layerHeight - layerOffsetY < 176) {
            mappingLayer.setPosition(viewX - layerOffsetX, viewY - layerOffsetY + layerHeight);
            mappingLayer.paint(screenGraphics);
            if (layerWidth - layerOffsetX < 132) {
                mappingLayer.setPosition(viewX - layerOffsetX + layerWidth, viewY - layerOffsetY + layerHeight);
                mappingLayer.paint(screenGraphics);
            }
        }
    }

    public void loadData() {
        trailX = new int[8];
        trailY = new int[8];
        trailFrame = new byte[8];
        enemyType = new byte[10];
        actorX = new int[10];
        actorY = new int[10];
        enemySpeedX = new int[10];
        enemySpeedY = new int[10];
        enemyState = new byte[10];
        actorHP = new int[10];
        actorTimer = new int[10];
        actorOwners = new byte[10];
        drawOrder = new int[22];
        tilePos = new int[5];
        spawnDelay = new int[11];
        enemySprite = new int[10];
        projectileData = new int[80];
        InputStream tableStream = openResource("D7");
        // The tables are read back to back from this offset, so their order and sizes here must
        // match the resource layout.
        skipBytes(tableStream, 5170);
        playKeyTable = new int[35];
        readInts(tableStream, playKeyTable, 0, 35);
        speakerTable = new byte[44];
        readBytes(tableStream, speakerTable, 0, 44);
        weaponTable = new byte[9];
        readBytes(tableStream, weaponTable, 0, 9);
        directionTable = new int[27];
        readInts(tableStream, directionTable, 0, 27);
        playerAnimFrames = new int[10];
        readInts(tableStream, playerAnimFrames, 0, 10);
        collisionMargins = new byte[112];
        readBytes(tableStream, collisionMargins, 0, 112);
        baseSpawnDelay = new byte[10];
        readBytes(tableStream, baseSpawnDelay, 0, 10);
        closeStream(tableStream);
        areaLoadStep = 0;
        mapPos = new int[5];
        ammo = new int[3];
        // A first save entry of -1 marks an empty slot; a new game then starts with defaults and
        // is saved straight away.
        if (slotRecord[0] != -1) {
            for (int slotEntry = 0; slotEntry < 9; slotEntry++) {
                // Each save slot is 9 ints (36 bytes) starting at byte 17; slot 2 starts at 17 +
                // 72 = 89. The field order must match saveData.
                slotRecord[slotEntry] = readIntAt(recordBytes, 17 + chosenSlot * 36 + (slotEntry << 2));
            }
            areaIndex = slotRecord[0];
            startPoint = slotRecord[1];
            health = slotRecord[2];
            consumableCount = (byte) slotRecord[3];
            keyItemCount = (byte) slotRecord[4];
            ammo[0] = slotRecord[5];
            ammo[1] = slotRecord[6];
            ammo[2] = slotRecord[7];
            ownedWeapons = slotRecord[8];
            // pick the highest owned weapon that still has ammo, falling back to 0
            selectedWeapon = 2;
            while (((ownedWeapons & 1 << selectedWeapon) == 0 || ammo[selectedWeapon] == 0) && selectedWeapon != 0) {
                selectedWeapon--;
            }
        } else {
            areaIndex = 0;
            startPoint = 0;
            health = 32;
            consumableCount = 0;
            keyItemCount = 0;
            ammo[0] = 0;
            ammo[1] = 0;
            ammo[2] = 0;
            ownedWeapons = 1;
            selectedWeapon = 0;
            saveData();
        }
        nextScreen = 0;
    }

    public void releaseResources() {
        clearSlots();
        clearMapCache();
        tileSheet = null;
    }

    public void releaseData() {
        releaseResources();
        mapPos = null;
        ammo = null;
        trailX = null;
        trailY = null;
        trailFrame = null;
        enemyType = null;
        actorX = null;
        actorY = null;
        enemySpeedX = null;
        enemySpeedY = null;
        enemyState = null;
        actorHP = null;
        actorTimer = null;
        actorOwners = null;
        drawOrder = null;
        tilePos = null;
        spawnDelay = null;
        enemySprite = null;
        projectileData = null;
        playKeyTable = null;
        speakerTable = null;
        weaponTable = null;
        directionTable = null;
        playerAnimFrames = null;
        collisionMargins = null;
        baseSpawnDelay = null;
        areaLoadStep = 0;
        System.gc();
        // A mode of 5 takes precedence over health when choosing the next scene.
        if (mode == 5) {
            nextScreen = 16;
        } else if (health > 0) {
            nextScreen = 3;
        } else {
            nextScreen = 15;
        }
        currentScreen = nextScreen;
    }

    public void saveData() {
        slotRecord[0] = areaIndex;
        slotRecord[1] = startPoint;
        slotRecord[2] = health;
        slotRecord[3] = consumableCount;
        slotRecord[4] = keyItemCount;
        slotRecord[5] = ammo[0];
        slotRecord[6] = ammo[1];
        slotRecord[7] = ammo[2];
        slotRecord[8] = ownedWeapons;
        for (int slotEntry = 0; slotEntry < 9; slotEntry++) {
            writeInt(slotRecord[slotEntry], recordBytes, 17 + chosenSlot * 36 + (slotEntry << 2));
        }
        saveRecords();
    }

    public void resetArea() {
        trailCount = 0;
        trailStart = 0;
        actorCount = 0;
        flyersAlive = 0;
        flyerLimit = 1;
        trucksAlive = 0;
        chasersAlive = 0;
        turretsAlive = 0;
        mode = 0;
        targetObject = -1;
        movingObject = -1;
        pageIndex = -1;
        effectFrame = -1;
        projectileMask = 0;
        pendingDamage = 0;
        sinkDepth = 0;
        hurtTimer = 0;
        for (int index = 0; index < 10; index++) {
            enemyType[index] = 0;
        }
        // spawnDelay[0] is not reset from the defaults; only entries 1 to 10 are taken from
        // baseSpawnDelay.
        for (int index = 1; index < 11; index++) {
            spawnDelay[index] = baseSpawnDelay[index - 1];
        }
        if (areaIndex != 0) {
            health = 127;
        }
        playerState = 0;
        speed = 4;
        // Saving here persists the reset stage state right away.
        saveData();
    }

    // Reads the start points and the object table of a level; two extra object slots are reserved at the end.
    public void initStage(InputStream mapStream) {
        byte entryCount = readByte(mapStream);
        for (byte index = 0; index < entryCount; index++) {
            // Only the start point selected by startPoint is read; every other 6-byte entry is
            // skipped. Its coordinates are snapped down to a multiple of 16.
            if (index == startPoint) {
                playerX = readShort(mapStream) & ~0xf;
                playerY = readShort(mapStream) & ~0xf;
                direction = (byte) readShort(mapStream);
            } else {
                skipBytes(mapStream, 6);
            }
        }
        objectCount = readByte(mapStream);
        objectCount += 2;
        objX = new short[objectCount];
        objY = new short[objectCount];
        boxW = new short[objectCount];
        boxH = new short[objectCount];
        objectType = new byte[objectCount];
        objectFlags = new byte[objectCount];
        objectSprite = new byte[objectCount];
        objectParam = new byte[objectCount];
        objectTargetX = new short[objectCount];
        objectTargetY = new short[objectCount];
        visibleObjects = new byte[objectCount];
        // Each object record is 16 bytes in this exact field order. The two reserved slots at the
        // end are never read from the stream.
        for (byte index = 0; index < objectCount - 2; index++) {
            objectType[index] = readByte(mapStream);
            objectFlags[index] = readByte(mapStream);
            objectSprite[index] = readByte(mapStream);
            objX[index] = readShort(mapStream);
            objY[index] = readShort(mapStream);
            boxW[index] = readShort(mapStream);
            boxH[index] = readShort(mapStream);
            objectParam[index] = readByte(mapStream);
            objectTargetX[index] = readShort(mapStream);
            objectTargetY[index] = readShort(mapStream);
        }
        // The reserved slots get flag 1, timer 0 and target -1; their type and position stay at
        // the array default of 0.
        for (byte index = 2; index > 0; index--) {
            objectFlags[objectCount - index] = 1;
            objectParam[objectCount - index] = 0;
            objectTargetX[objectCount - index] = -1;
            objectTargetY[objectCount - index] = -1;
        }
    }

    public void paintObject(int objectIndex) {
        // The last object slot blinks: it is skipped on even frames while its timer is below 20.
        if (objectIndex == objectCount - 1 && objectParam[objectIndex] < 20 && (frameCounter & 1) == 0) {
            return;
        }
        int sprite = objectSprite[objectIndex] + 131072;
        int screenX = objX[objectIndex] - mapScrollX;
        int screenY = objY[objectIndex] - mapScrollY;
        // Flag 0x20 shifts the drawing position by the object's offset. Flag 0x10 clips the frame
        // size by that offset, and flag 0x40 additionally passes the negated offset as the clip
        // origin.
        if ((objectFlags[objectIndex] & 0x20) != 0) {
            screenX += boxW[objectIndex];
            screenY += boxH[objectIndex];
        }
        if ((objectFlags[objectIndex] & 0x10) != 0) {
            int clipOffsetY = 0;
            int clipOffsetX = 0;
            if ((objectFlags[objectIndex] & 0x40) != 0) {
                clipOffsetX = -boxW[objectIndex];
                clipOffsetY = -boxH[objectIndex];
            }
            drawSpriteClipped(screenX, screenY, sprite, screenGraphics, backGraphics, clipOffsetX, clipOffsetY,
                    getFrameWidth(sprite) - boxW[objectIndex], getFrameHeight(sprite) - boxH[objectIndex]);
        } else {
            drawSprite(screenX, screenY, sprite, screenGraphics, backGraphics);
        }
    }

    public void paintPlayer() {
        // Bit 0 of hurtTimer hides the player for the whole frame.
        if ((hurtTimer & 1) != 0) {
            return;
        }
        boolean weaponPending = false;
        if (playerState == 2) {
            // Attacking with no ammo for the current weapon forces frame 0, so the weapon is drawn
            // only on frame 1 with ammo.
            if (ammo[selectedWeapon] == 0) {
                playerFrame = 0;
            } else if (playerFrame == 1) {
                weaponPending = true;
            }
        }
        // Each direction has 9 frames, and only the even entries of playerAnimFrames are used.
        // With a base of 20, frame 1 and direction 2, the result is 39.
        int bodySprite = playerAnimFrames[playerAnim << 1] + playerFrame + direction * 9;
        // the weapon is drawn behind the player for most directions and in front for directions 6 to 8
        if (weaponPending && direction != 7 && direction != 6 && direction != 8) {
            drawSprite(playerX - mapScrollX, playerY - mapScrollY + sinkDepth, 65544 + selectedWeapon * 9 + direction, screenGraphics, backGraphics);
            weaponPending = false;
        }
        // The body is moved down and cut at the bottom by sinkDepth so it appears sunk in place.
        drawSpriteClipped(playerX - mapScrollX, playerY - mapScrollY + sinkDepth, bodySprite, screenGraphics, backGraphics, 0, 0,
                getFrameWidth(bodySprite), getFrameHeight(bodySprite) - sinkDepth);
        if (weaponPending) {
            drawSprite(playerX - mapScrollX, playerY - mapScrollY + sinkDepth, 65544 + selectedWeapon * 9 + direction, screenGraphics, backGraphics);
        }
    }

    // A negative index (-actorSlot - 1) draws the enemy's second layer instead of its body.
    public void paintEntity(int actorSlot) {
        boolean secondLayer = false;
        if (actorSlot < 0) {
            // Index -1 maps to enemy 0 and -2 maps to enemy 1.
            actorSlot = -actorSlot - 1;
            secondLayer = true;
        }
        // State 0 marks an unused enemy slot.
        if (enemyState[actorSlot] == 0) {
            return;
        }
        int screenX = actorX[actorSlot] - mapScrollX;
        int screenY = actorY[actorSlot] - mapScrollY;
        if (enemyType[actorSlot] == 1) {
            if (secondLayer) {
                if (enemyState[actorSlot] != 1) {
                    drawSprite(screenX, screenY, 0, screenGraphics, backGraphics);
                }
            } else {
                int sprite = 524288;
                if (enemySpeedY[actorSlot] < 0) {
                    sprite = 524308;
                }
                if (enemySpeedX[actorSlot] < 0) {
                    sprite += 10;
                }
                if (enemyState[actorSlot] == 1) {
                    sprite += 7;
                    if (actorTimer[actorSlot] > 0) {
                        drawSpriteClipped(screenX, screenY + actorTimer[actorSlot], sprite, screenGraphics, backGraphics, 0, 0,
                                getFrameWidth(sprite), getFrameHeight(sprite) - actorTimer[actorSlot]);
                    } else {
                        // A zero or negative sink picks an earlier frame; a sink of -16 subtracts
                        // 2 from the frame number.
                        drawSprite(screenX, screenY, sprite - (actorTimer[actorSlot] >> 3), screenGraphics, backGraphics);
                    }
                } else {
                    if (enemyState[actorSlot] == 2) {
                        // This cycles through 3 frames, changing every second frame.
                        sprite += (frameCounter >> 1) % 3;
                    } else if (enemyState[actorSlot] == 3) {
                        sprite += 4;
                        sprite += actorTimer[actorSlot] >> 2;
                    } else if (enemyState[actorSlot] == 5) {
                        // In state 5, even frames show the flash frame (+3).
                        if ((frameCounter & 1) == 0) {
                            sprite += 3;
                        } else {
                            sprite += (frameCounter >> 1) % 3;
                        }
                    } else if (enemyState[actorSlot] == 6) {
                        sprite += 6;
                    }
                    // enemySprite keeps the last frame drawn for this enemy.
                    enemySprite[actorSlot] = sprite;
                    drawSprite(screenX, screenY, sprite, screenGraphics, backGraphics);
                }
            }
        } else if (enemyType[actorSlot] == 3) {
            if (enemyState[actorSlot] == 5 && (frameCounter & 1) == 0) {
                drawSprite(screenX, screenY, 196611, screenGraphics, backGraphics);
            } else {
                drawSprite(screenX, screenY, 196608, screenGraphics, backGraphics);
                drawSprite(screenX, screenY, 196609 + (frameCounter >> 1 & 1), screenGraphics, backGraphics);
            }
            enemySprite[actorSlot] = 196611;
        } else if (enemyType[actorSlot] == 7) {
            // position is kept in 1/16 pixel units
            int fx = (actorX[actorSlot] >> 4) - mapScrollX;
            int fy = (actorY[actorSlot] >> 4) - mapScrollY;
            int sprite = 262148 + actorTimer[actorSlot];
            if (secondLayer) {
                drawSprite(fx, fy, sprite + 1, screenGraphics, backGraphics);
            } else {
                drawSprite(fx, fy - 64, sprite, screenGraphics, backGraphics);
            }
        } else if (enemyType[actorSlot] == 10) {
            int sprite = 262152;
            if (secondLayer) {
                drawSprite(screenX, screenY, sprite + 1, screenGraphics, backGraphics);
            } else {
                drawSprite(screenX, screenY - actorHP[actorSlot], sprite, screenGraphics, backGraphics);
            }
        } else if (enemyType[actorSlot] == 5) {
            int sprite = 327680;
            if (enemySpeedX[actorSlot] < 0) {
                sprite += 3;
            }
            drawSpriteClipped(screenX, screenY + actorTimer[actorSlot], sprite, screenGraphics, backGraphics, 0, 0,
                    getFrameWidth(sprite), getFrameHeight(sprite) - actorTimer[actorSlot]);
            int overlay = -1;
            if (enemyState[actorSlot] == 5) {
                overlay = 327682;
                if ((frameCounter & 1) == 0) {
                    overlay = 327681;
                }
            } else if (enemyState[actorSlot] == 3) {
                overlay = 327681;
            }
            if (overlay != -1) {
                if (enemySpeedX[actorSlot] < 0) {
                    overlay += 3;
                }
                drawSprite(screenX, screenY + actorTimer[actorSlot], overlay, screenGraphics, backGraphics);
                enemySprite[actorSlot] = overlay;
            }
        } else if (enemyType[actorSlot] == 6) {
            int sprite = 393216;
            if (enemyState[actorSlot] == 5 && (frameCounter & 1) == 0) {
                sprite = 393217;
            } else if (enemyState[actorSlot] == 6) {
                sprite = 393218;
            }
            drawSpriteClipped(screenX, screenY + actorTimer[actorSlot], sprite, screenGraphics, backGraphics, 0, 0,
                    getFrameWidth(sprite), getFrameHeight(sprite) - actorTimer[actorSlot]);
            enemySprite[actorSlot] = 393216;
        } else if (enemyType[actorSlot] == 9) {
            // position is kept in 1/16 pixel units
            int fx = (actorX[actorSlot] >> 4) - mapScrollX;
            int fy = (actorY[actorSlot] >> 4) - mapScrollY;
            if (enemyState[actorSlot] == 6) {
                int clampedSink = actorTimer[actorSlot];
                // The sink is capped at the 47-pixel frame height so the clipped height never goes
                // negative.
                if (clampedSink > 47) {
                    clampedSink = 47;
                }
                drawSpriteClipped(fx, fy + clampedSink, 589824, screenGraphics, backGraphics, 0, 0, 54, 47 - clampedSink);
            } else {
                drawSprite(fx, fy, 589824, screenGraphics, backGraphics);
                if (enemyState[actorSlot] == 5) {
                    drawSprite(fx, fy, 589825 + (random.nextInt() & 3), screenGraphics, backGraphics);
                }
            }
            enemySprite[actorSlot] = 589824;
        } else if (enemyType[actorSlot] == 8 && secondLayer) {
            int sprite = 458752;
            if (actorHP[actorSlot] < 10) {
                sprite++;
            }
            drawSprite(screenX, screenY, sprite, screenGraphics, backGraphics);
        }
    }
    public long startTime;
    public long lastTime;
    public boolean running = false;
    public byte soundId;
    public byte musicId;
    public byte[] resourceData;
    public int width;
    public int idleCounter;
    public int[] values;
    public int viewWidth = 132;
    public int viewHeight = 176;
    public int counter2;
    public byte[] spriteData;
    public byte[] spriteData2;
    public Image image;
    public boolean pauseMenuOpen = false;
    public int aimX;
    public int aimY;
    public int effectX;
    public int effectY;
    public int playerStepY;
    public byte pendingDamage;
    public int inSafeZone;
    public int platformSpeed;
    public byte visibleCount;
    public int menuChoice;
    public long bannerTime;
    public int textScroll = 0;

    public void drawPauseMenu() {

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 132, 176);

        drawScanline(0, 0, 132, 176);

        for (int i = 1; i < 4; i++) {
            if ((ownedWeapons & 1 << i - 1) != 0) {
                // Slots sit at x = 12, 51 and 90.
                drawWeaponSlot(i - 1, i * 12 + (i - 1) * 27, 18);
            }
        }

        drawSprite(56, 50, 131083, screenGraphics, backGraphics);

        if (keyItemCount != 0) {
            drawSprite(55, 80, 131082, screenGraphics, backGraphics);
        }

        drawWrappedText(getText(131072), screenGraphics, 66, 125, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 15, 132, -1, 7105028, (menuChoice == 0) ? 1 : 0, -8388737);
        drawWrappedText(getText(131073), screenGraphics, 66, 158, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 15, 132, -1, 7105028, (menuChoice == 1) ? 1 : 0, -8388737);

        // skip slots the player does not own
        do {

            if (inputKeys == 1) {

                frameCounter = 0;
                selectedWeapon--;
                if (selectedWeapon < 0) {
                    selectedWeapon = 2;
                }

            } else if (inputKeys == 2) {

                frameCounter = 0;

                selectedWeapon++;
                if (selectedWeapon == 3) {
                    selectedWeapon = 0;
                }
            }

        } while ((ownedWeapons & 1 << selectedWeapon) == 0);

        if (inputKeys == 4) {
            menuChoice--;
            frameCounter = 0;
        } else if (inputKeys == 8) {
            menuChoice++;
            frameCounter = 0;
        }

        // Wraps the choice, so -1 becomes 1 and 2 becomes 0.
        menuChoice &= 1;

        // frameCounter > 1 makes the menu show for at least one frame before keys 0x10, 0x20 or
        // 0x80 confirm. Only a confirm without 0x80 on choice 1 leaves the menu.
        if (frameCounter > 1 && (inputKeys & 0xb0) != 0) {

            pauseMenuOpen = false;

            frameCounter = 0;
            trailCount = 0;

            if ((inputKeys & 0x80) == 0) {
                if (menuChoice == 1) {
                    mode = 4;
                }
            }

            idleCounter = 0;
        }
    }

    public void drawWeaponSlot(int slot, int x, int y) {

        // weaponTable has 3 bytes per slot. Byte 1 is capacity and byte 2 is damage per hit.
        byte capacity = weaponTable[slot * 3 + 1];

        // Blinks when ammo is under a fifth of capacity, toggling every 4 frames. Integer division
        // means a capacity below 5 never blinks.
        if (ammo[slot] < capacity / 5 && (frameCounter >> 2 & 1) == 1) {
            return;
        }

        // The fill sprite is shifted left in proportion to spent ammo and clipped to the frame.
        // With capacity 20, ammo 5 and a 24-pixel frame, hiddenWidth = 15*24/20 = 18. Capacity must not be
        // 0.
        int hiddenWidth = (capacity - ammo[slot]) * getFrameWidth(131124) / capacity;

        setClip(x, y, getFrameWidth(131124), getFrameHeight(131124));

        drawSprite(x - hiddenWidth, y, 131126, screenGraphics, backGraphics);
        drawSprite(x, y, 131124 + ((selectedWeapon == slot) ? 1 : 0), screenGraphics, backGraphics);
        drawSprite(x + 1, y + 1, 131072 + slot, screenGraphics, backGraphics);

        setClip(0, 0, 132, 176);
    }

    public void drawWorld() {

        int i;

        if (mode == 4) {
            return;
        }

        setClip(0, 0, 132, 176);

        if (sinkDepth == 0) {
            drawSprite(playerX - mapScrollX, playerY - mapScrollY, 0, screenGraphics, backGraphics);
        }

        int j = 0;

        for (i = 0; i < 10; i++) {

            if (enemyType[i] != 0) {

                if (enemyType[i] == 7 || enemyType[i] == 1 || enemyType[i] == 10 || enemyType[i] == 8) {
                    // A negative index, -1 to -10, marks this extra paint pass for these types.
                    paintEntity(-i - 1);
                }

                // drawOrder holds (actor index, sort key) pairs. Keys of 5000 put types 7, 9 and 3
                // after everything else.
                drawOrder[j << 1] = i;

                if (enemyType[i] != 7 && enemyType[i] != 9 && enemyType[i] != 3) {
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

        boolean swapped;

        // sort the (index, y) pairs by y
        do {

            swapped = false;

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

                    swapped = true;
                }
            }

        } while (swapped);

        for (i = 0; i < trailCount; i++) {

            // Entries age every fourth frame. Reaching frame 3 retires one entry from the start of
            // the ring.
            int k = i + trailStart & 7;

            drawSprite(trailX[k] - mapScrollX, trailY[k] - mapScrollY, 1 + trailFrame[k], screenGraphics, backGraphics);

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
            if ((objectType[n] & 0x80) != 0) {
                break;
            }

            if ((objectFlags[n] & 4) != 0) {
                paintObject(n);
            }
        }

        int nextDrawn = 0;
        for (i = 0; i < visibleCount; i++) {

            byte n = visibleObjects[i];

            if ((objectType[n] & 0x80) != 0) {
                break;
            }

            if ((objectFlags[n] & 4) == 0) {

                int sprite = objectSprite[n] + 131072;

                int objectHeight = 0;

                if (objectType[n] != 21) {
                    objectHeight = getFrameHeight(sprite);
                }

                // Actors and the player whose sort key is at or above this object's bottom edge
                // are painted before it, so the object covers them. Type 21 compares against its
                // top y instead.
                while (nextDrawn <= actorCount && objY[n] + objectHeight >= drawOrder[(nextDrawn << 1) + 1]) {

                    if (drawOrder[nextDrawn << 1] == 127) {
                        paintPlayer();
                    } else {
                        paintEntity(drawOrder[nextDrawn << 1]);
                    }

                    nextDrawn++;
                }

                paintObject(n);
            }
        }

        while (nextDrawn <= actorCount) {

            if (drawOrder[nextDrawn << 1] == 127) {
                paintPlayer();
            } else {
                paintEntity(drawOrder[nextDrawn << 1]);
            }

            nextDrawn++;
        }

        if (effectFrame != -1) {

            drawSprite(effectX, effectY, effectFrame, screenGraphics, backGraphics);

            effectFrame++;

            // Effects starting on an odd sprite id show for one frame, those starting on an even
            // id for two. effectX and effectY are already in screen space.
            if ((effectFrame & 1) == 0) {
                effectFrame = -1;
            }
        }

        int bit = 1;

        int k = 0;

        // 16 projectile slots, 5 ints each: world x, world y and, at offset 4, a value that picks the
        // sprite.
        for (i = 0; i < 16; i++) {
            if ((projectileMask & bit) != 0) {

                j = 196612;

                if (projectileData[k + 4] < 5) {
                    j++;
                }

                drawSprite(projectileData[k + 0] - mapScrollX, projectileData[k + 1] - mapScrollY, j, screenGraphics, backGraphics);
            }

            k += 5;
            bit <<= 1;
        }

        if (playerState == 6) {
            return;
        }

        // Health is on a 0-127 scale. For health 64 and a 40-pixel bar, (63*40)>>7 = 19 pixels are
        // hidden.
        int hiddenWidth = (127 - health) * getFrameWidth(131120) >> 7;

        setClip(2, 2, getFrameWidth(131120), getFrameHeight(131120));

        drawSprite(2 - hiddenWidth, 2, 131123, screenGraphics, backGraphics);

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

        drawSprite(2, 2, 131120 + j, screenGraphics, backGraphics);

        int slotX = 132 - getFrameWidth(131124) - 2;

        for (i = 2; i >= 0; i--) {

            if ((ownedWeapons & 1 << i) != 0) {
                drawWeaponSlot(i, slotX, 2);
            }

            // Unowned slots still take their space, so owned slots keep fixed right-aligned
            // positions.
            slotX -= getFrameWidth(131124) + 2;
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
                    drawSprite(playerX - mapScrollX, playerY - mapScrollY, 131127 + j, screenGraphics, backGraphics);
                    drawSprite(18, 174, 131129 + j, screenGraphics, backGraphics);
                }
            }
        }
    }

    public void drawBanner(int textIndex) {

        trailCount = 0;
        trailStart = 0;

        int barHeight = getFrameHeight(131131) + 4;

        screenGraphics.setColor(7105028);
        screenGraphics.fillRect(0, 0, 132, barHeight);

        screenGraphics.setColor(4474372);
        screenGraphics.fillRect(0, barHeight, 132, 176 - barHeight);

        screenGraphics.setColor(0);

        // speakerTable[areaIndex] is an offset into the same table, and textIndex indexes from there.
        int speaker = speakerTable[areaIndex];
        speaker = speakerTable[speaker + textIndex];

        drawWrappedText(getText(131075 + speaker), screenGraphics, 66, barHeight - 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 0, 0, 15, 132, -1, 0, 0, 0);
        drawWrappedText(getText(areaTextGroup << 16 | textIndex), screenGraphics, 66, barHeight + ((176 - barHeight) >> 1), Graphics.TOP | Graphics.HCENTER, 0, 0, 0, 15, 132, (176 - barHeight), 6815543, 6, 0);

        drawSprite(2, 2, 131131 + speaker, screenGraphics, backGraphics);
    }

    public void updateState() {

        if (mode == 4) {

            releaseData();

        } else if (mode == 2) {

            prevX = playerX = objectTargetX[targetObject];
            prevY = playerY = objectTargetY[targetObject];
            direction = objectParam[targetObject];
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

                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 132, 176);

                    drawSprite(66, 56, 655360, screenGraphics, backGraphics);

                } else {
                    drawBanner(pageIndex);
                }
            }

            if ((inputKeys & 0x30) != 0) {

                frameCounter = 0;

                pageIndex++;

                if (pageIndex == 8) {
                    releaseData();
                }
            }

        } else if (mode == 1) {

            if (frameCounter == 1) {

                drawBanner(objectParam[pageIndex]);
                bannerTime = System.currentTimeMillis();
                textScroll = 0;
            }

            // Keys are ignored for a second after the banner is drawn, so a key still held from
            // before does not dismiss it.
            if ((inputKeys & 0x30) != 0 && System.currentTimeMillis() - bannerTime > 1000L) {

                if (textPageStart != 0) {

                    frameCounter = 0;

                } else {

                    short s = objectTargetY[pageIndex];

                    mode = 0;
                    pageIndex = -1;
                    // A use key still held from closing the banner must not use the object again.
                    resetKeys();

                    // -1 in objectTargetY means no follow-up action.
                    if (s != -1) {
                        processAction(s | 0x100);
                    }
                }

                idleCounter = 0;
            }

        } else if (mode == 0) {

            visibleCount = 0;

            for (byte n = 0; n < objectCount; n++) {

                if ((objectType[n] & 0x80) == 0) {

                    if ((objectFlags[n] & 1) == 0) {

                        int k = objectSprite[n] + 131072;
                        int i = objX[n] - getOffsetX(k);

                        // Visibility test against a view of viewWidth by viewHeight at the scroll
                        // position. Touching edges count as visible.
                        if (i <= mapScrollX + viewWidth && i + getFrameWidth(k) >= mapScrollX) {

                            int j = objY[n] - getOffsetY(k);

                            if (j <= mapScrollY + viewHeight && j + getFrameHeight(k) >= mapScrollY) {

                                visibleObjects[visibleCount++] = n;
                            }
                        }
                    }

                } else {

                    int i = objectType[n] & 0x7f;

                    // types above 8 are actor spawn zones
                    if (i > 8) {

                        // Zone types above 8 map to actor kind type-8. Flags 0x2 and 0x8 disable
                        // the zone, and spawnDelay counts down once per update while the player is
                        // inside.
                        if ((objectFlags[n] & 0xa) == 0 && collidesPlayer(n) != 0) {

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

            updateProjectiles();
            updateActors();
            updatePlayer();
        }
    }

    public void addDamage(int amount) {

        if (playerState == 6) {
            return;
        }

        if (hurtTimer != 0) {
            return;
        }

        // Hits arriving before the next updatePlayer add up here. pendingDamage is a byte, so
        // totals above 127 wrap negative.
        pendingDamage += amount;
        playerState = 4;
    }

    public void updatePlayer() {

        inSafeZone = 0;

        if (hurtTimer != 0) {
            hurtTimer--;
        }

        splitPosition(playerX, playerY, mapPos);

        playerStepY = 0;
        playerStepX = 0;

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

                int platformStepX = 0;
                int platformStepY = 0;

                // The low byte of objectTargetX indexes the object whose box bounds this platform's
                // travel.
                int boundObject = objectTargetX[movingObject] & 0xff;

                if (objectParam[movingObject] == 2) {

                    platformStepX = platformSpeed;

                    // The clamp applies only once the platform is at or past the edge, so it can
                    // overshoot for one frame. With end 100, x 95 and speed 8, it moves to 103,
                    // then back by 3, then stops on the next zero step.
                    if (objX[movingObject] >= objX[boundObject] + boxW[boundObject]) {
                        platformStepX = objX[boundObject] + boxW[boundObject] - objX[movingObject];
                    }

                } else if (objectParam[movingObject] == 1) {

                    platformStepX = -platformSpeed;

                    if (objX[movingObject] <= objX[boundObject]) {
                        platformStepX = objX[boundObject] - objX[movingObject];
                    }
                }

                if (objectParam[movingObject] == 4) {

                    platformStepY = platformSpeed;

                    if (objY[movingObject] >= objY[boundObject] + boxH[boundObject]) {
                        platformStepY = objY[boundObject] + boxH[boundObject] - objY[movingObject];
                    }

                } else if (objectParam[movingObject] == 3) {

                    platformStepY = -platformSpeed;

                    if (objY[movingObject] <= objY[boundObject]) {
                        platformStepY = objY[boundObject] - objY[movingObject];
                    }
                }

                objX[movingObject] += platformStepX;
                objY[movingObject] += platformStepY;

                playerX += platformStepX;
                playerY += platformStepY;

                splitPosition(playerX, playerY, mapPos);

                // A zero step means the platform reached its bound, so it is stopped and released.
                if (platformStepX == 0 && platformStepY == 0) {

                    objectParam[movingObject] = 0;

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

                if (ammo[selectedWeapon] > 0) {

                    // Slot 0 never spends ammo, but it still needs ammo[0] above 0 to fire.
                    if (selectedWeapon != 0) {
                        ammo[selectedWeapon]--;
                    }

                    int entry = direction * 3;

                    aimX = directionTable[entry++];
                    aimY = directionTable[entry++];
                    int hitSprite = directionTable[entry];

                    int bestDist = 30976;

                    byte bestObject = -1;
                    byte bestActor = -1;

                    for (byte listIndex = 0; listIndex < visibleCount; listIndex++) {

                        byte obj = visibleObjects[listIndex];

                        // Bit 0x80 is set on objects already hit (see below), so they cannot be
                        // chosen again.
                        if ((objectFlags[obj] & 0x82) == 0) {

                            int sprite = objectSprite[obj] + 131072;
                            int x = objX[obj];
                            short y = objY[obj];

                            if (isMirrored(sprite) != 0) {
                                x -= getFrameWidth(sprite);
                            }

                            int dist = scanDistance(sprite, x, y, bestDist);

                            if (bestDist > dist) {

                                bestDist = dist;
                                bestObject = obj;
                            }
                        }
                    }

                    for (byte actor = 0; actor < 10; actor++) {

                        if (enemyType[actor] != 0 && enemyType[actor] != 7 && enemyType[actor] != 10 && enemyType[actor] != 8 && enemyState[actor] != 6
                                && (enemyType[actor] == 6 || enemyState[actor] != 1) && (enemyType[actor] != 9 || enemyState[actor] != 4) && enemyState[actor] != 0
                                && enemySprite[actor] != -1) {

                            int x = actorX[actor];
                            int y = actorY[actor];

                            if (enemyType[actor] == 9) {
                                // Type 9 actors keep coordinates in sixteenths, so they are scaled
                                // to pixels here.
                                x >>= 4;
                                y >>= 4;
                            }

                            int dist = scanDistance(enemySprite[actor], x, y, bestDist);

                            // An actor replaces the object choice only when strictly closer.
                            if (bestDist > dist) {

                                bestDist = dist;
                                bestObject = -1;
                                bestActor = actor;
                            }
                        }
                    }

                    if (bestObject != -1) {
                        objectFlags[bestObject] |= 0x80;
                    } else if (bestActor != -1) {

                        enemyState[bestActor] = 5;
                        actorHP[bestActor] -= weaponTable[selectedWeapon * 3 + 2];
                    }

                    if (effectFrame == -1) {

                        if (bestObject != -1) {

                            int sprite = objectSprite[bestObject] + 131072;
                            effectX = objX[bestObject] + (getFrameWidth(sprite) >> 1) - getOffsetX(sprite);
                            effectY = objY[bestObject] + (getFrameHeight(sprite) >> 1) - getOffsetY(sprite);

                            if (isMirrored(sprite) != 0) {
                                effectX -= getFrameWidth(sprite);
                            }

                        } else if (bestActor != -1) {

                            effectX = actorX[bestActor];
                            effectY = actorY[bestActor];

                            if (enemyType[bestActor] == 9) {
                                effectX >>= 4;
                                effectY >>= 4;
                            }

                        } else {

                            // A miss places the effect a full screen away along the shot
                            // direction.
                            effectX = playerX + aimX * 132;
                            effectY = playerY + aimY * 176 - 20;
                        }

                        effectX -= mapScrollX;
                        effectY -= mapScrollY;

                        // The & applies to the whole product, so the jitter is always 0..7. It is
                        // 0 whenever the perpendicular shot component is 0.
                        effectX += aimY * random.nextInt() & 7;
                        effectY += aimX * random.nextInt() & 7;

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

                        effectFrame = hitSprite;
                    }

                } else {

                    // With the slot empty, selection falls back to a lower slot, stopping at 0.
                    while (selectedWeapon != 0 && ammo[selectedWeapon] == 0) {
                        selectedWeapon--;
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
                playerStepX = directionTable[direction * 3];
                playerStepY = directionTable[direction * 3 + 1];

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

        tick();

        for (byte n = 0; n < 10 && (playerStepX != 0 || playerStepY != 0); n++) {

            if (enemyType[n] == 1) {

                // Each axis is blocked separately by type 1 actors, so the player can slide along
                // them.
                if (playerStepX != 0 && overlaps(playerX + playerStepX * speed, playerY, actorX[n], actorY[n], 10, 10)) {
                    playerStepX = 0;
                }

                if (playerStepY != 0 && overlaps(playerX, playerY + playerStepY * speed, actorX[n], actorY[n], 10, 10)) {
                    playerStepY = 0;
                }
            }
        }

        prevX = playerX;
        prevY = playerY;

        playerX += playerStepX * speed;
        playerY += playerStepY * speed;

        // Snaps the position down to a multiple of speed, which must be a power of two. With speed
        // 4, x = 103 becomes 100.
        playerX &= ~(speed - 1);
        playerY &= ~(speed - 1);

        // Tiles are read at the position split before this frame's move, under the player and one
        // column to the right.
        byte tileUnder = tileAt(mapPos[0], mapPos[1], mapPos[2]);
        byte tileRight = tileAt(mapPos[0], mapPos[1] + 1, mapPos[2]);

        if (tileUnder == 2 && tileRight == 2) {

            if ((heldKeys & (1 | 2 | 4 | 8)) != 0) {

                if (tileAt(mapPos[0], mapPos[1] + playerStepX, mapPos[2] + playerStepY) == 0) {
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

            if ((tileUnder == 4 || tileRight == 4)) {

                if (hurtTimer == 0) {
                    addDamage(10);
                }
            }

            sinkDepth = 0;

            speed = 4;
        }

        if ((frameCounter & 1) == 0) {
            playerFrame++;
        }

        // playerAnimFrames holds pairs per animation, and the second value is its frame count. Frames
        // advance every other update.
        if (playerFrame >= playerAnimFrames[(playerAnim << 1) + 1]) {
            playerFrame = 0;
        }
    }

    public int collidesPlayer(int obj) {

        int marginBase = 0;

        int left, top;

        if ((objectType[obj] & 0x80) == 0) {

            int sprite = objectSprite[obj] + 131072;

            marginBase = objectType[obj] << 2;

            left = objX[obj];
            top = objY[obj];

            left -= getOffsetX(sprite);
            top -= getOffsetY(sprite);

            // Sprite objects use their frame box, widened by four per-type margins (left, right,
            // top, bottom) at objectType*4. The player box is ±16 by ±8.
            if ((left - collisionMargins[marginBase + 0] > playerX + 16)
                    || (left + getFrameWidth(sprite) + collisionMargins[marginBase + 1] < playerX - 16)) {
                return 0;
            }

            if (top - collisionMargins[marginBase + 2] <= playerY + 8
                    && top + getFrameHeight(sprite) + collisionMargins[marginBase + 3] >= playerY - 8) {
                return 1;
            }

        } else {

            left = objX[obj];
            top = objY[obj];

            if (left > playerX + 16 || left + boxW[obj] < playerX - 16) {
                return 0;
            }

            if (top <= playerY + 8 && top + boxH[obj] >= playerY - 8) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Point test of the player position against the same margin-widened box. It is stricter than
     * collidesPlayer because the player has no size here.
     */
    public int containsPlayer(int obj) {

        int marginBase = 0;

        int dx, dy;

        if ((objectType[obj] & 0x80) == 0) {

            int sprite = objectSprite[obj] + 131072;

            marginBase = objectType[obj] << 2;

            dx = playerX - (objX[obj] - getOffsetX(sprite) - collisionMargins[marginBase + 0]);

            if (dx < 0 || dx > getFrameWidth(sprite) + collisionMargins[marginBase + 0] + collisionMargins[marginBase + 1]) {
                return 0;
            }

            dy = playerY - (objY[obj] - getOffsetY(sprite) - collisionMargins[marginBase + 2]);

            if (dy < 0) {
                return 0;
            }

            if (dy > getFrameHeight(sprite) + collisionMargins[marginBase + 2] + collisionMargins[marginBase + 3]) {
                return 0;
            }

        } else {

            dx = playerX - objX[obj];

            if (dx < 0 || dx > boxW[obj]) {
                return 0;
            }

            dy = playerY - objY[obj];

            if (dy < 0) {
                return 0;
            }

            if (dy > boxH[obj]) {
                return 0;
            }
        }

        return 1;
    }
/**
 * Per-object state is held in parallel arrays (objectFlags, objectType, objectSprite, objectParam, objX/objY,
 * boxW/boxH) that share one index.
 */
    public byte[][] dataBlocks;

    /**
     * Projectiles are stored 5 ints per slot (x, y, dx, dy, remaining ticks), 16 slots, so at least 80
     * entries are needed.
     */
    public int[] projectileData;

    public long timestamp;
    public int state;
    /**
     * This is used as a bit mask of the 16 projectile slots; bit n set means slot n is in use.
     */
    public int projectileMask;
    public int curX, curY;

    public boolean modalShowing = false;

    public void tick()
    {
        // -1 means nothing touched the player this tick. Otherwise the low bits hold the object
        // index and 256 may be OR-ed in as an extra flag.
        targetObject=-1;
        // Only the entity at index objectCount-1 is counted down here. When its objectParam reaches
        // zero it gets bit 1 in objectFlags, and it is not counted again after that.
        for(int i=objectCount-1; i<objectCount; i++)
        {
            if((objectFlags[i]&1)==0)
            {
                objectParam[i]--;
                if(objectParam[i]==0)
                {
                    objectFlags[i]|=1;
                }
            }
        }
        for(int i=0; i<visibleCount; i++)
        {
            byte obj=visibleObjects[i];
            boolean trigger=false;
            if((objectType[obj]&0x80)==0)
            {
                int touching=collidesPlayer(obj);
                if(objectType[obj]==3)
                {
                    if((objectFlags[obj]&2)==0)
                    {
                        objectSprite[obj]++;
                        if(objectSprite[obj]>8)
                        {
                            objectSprite[obj]=7;
                        }
                        if(touching!=0)
                        {
                            targetObject=(256|obj);
                        }
                    }
                }
                else if(objectType[obj]==17)
                {
                    if((objectFlags[obj]&128)!=0)
                    {
                        trigger=true;
                    }
                    if(touching!=0)
                    {
                        targetObject=obj;
                    }
                }
                else if(objectType[obj]!=2 && objectType[obj]!=10 && objectType[obj]!=12)
                {
                    if(objectType[obj]==15)
                    {
                        if(movingObject==-1)
                        {
                            // The type is switched for the length of one check so the test runs as
                            // type 26, then put back. Any early exit between the two writes would
                            // leave the actor with the wrong type.
                            objectType[obj]=26;
                            int inside=containsPlayer(obj);
                            objectType[obj]=15;
                            if(inside!=0 && objectParam[obj]==0)
                            {
                                targetObject=obj;
                                if((objectFlags[obj]&2)==0)
                                {
                                    targetObject|=256;
                                }
                            }
                            if(playerState!=2)
                            {
                                if(playerStepX==0)
                                {
                                    if((heldKeys&1)!=0)
                                    {
                                        playerStepX=-1;
                                    }
                                    else if((heldKeys&2)!=0)
                                    {
                                        playerStepX= 1;
                                    }
                                    if(playerStepX!=0)
                                    {
                                        // This is a trial move: shift the player, test, shift
                                        // back. The player never actually moves here; only the
                                        // direction in playerStepX survives, and only if the shifted
                                        // position still collides. With speed 4 and playerStepX -1
                                        // the probe is 20 px to the left.
                                        playerX+=(playerStepX*(speed+16));
                                        int hit=collidesPlayer(obj);
                                        playerX-=(playerStepX*(speed+16));
                                        if(hit==0)
                                        {
                                            playerStepX=0;
                                        }
                                    }
                                }
                                if(playerStepY==0)
                                {
                                    if((heldKeys&4)!=0)
                                    {
                                        playerStepY=-1;
                                    }
                                    else if((heldKeys&8)!=0)
                                    {
                                        playerStepY=1;
                                    }
                                    if(playerStepY!=0)
                                    {
                                        // The vertical probe uses an 8 px margin instead of the 16
                                        // px used horizontally.
                                        playerY+=(playerStepY*(speed+8));
                                        int hit=collidesPlayer(obj);
                                        playerY-=(playerStepY*(speed+8));
                                        if(hit==0)
                                        {
                                            playerStepY=0;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            playerStepY=0;
                            playerStepX=0;
                        }
                        objectType[obj]=15;
                    }
                    else if(objectType[obj]==16)
                    {
                        if(containsPlayer(obj)!=0)
                        {
                            if(playerState!=2)
                            {
                                if(tileAt(mapPos[0],mapPos[1],mapPos[2])==1)
                                {
                                    playerStepX=0;
                                    playerStepY=0;
                                }
                                if(objectParam[obj]!=0)
                                {
                                    objectType[obj]=25;
                                }
                                if(playerStepX==0)
                                {
                                    if((heldKeys&1)!=0)
                                    {
                                        playerStepX=-1;
                                    }
                                    else if((heldKeys&2)!=0)
                                    {
                                        playerStepX= 1;
                                    }
                                    if(playerStepX!=0)
                                    {
                                        // Type 16 probes with speed alone and uses containsPlayer,
                                        // so a direction is kept only while the moved player would
                                        // still be inside.
                                        playerX+=(playerStepX*speed);
                                        int inside=containsPlayer(obj);
                                        playerX-=(playerStepX*speed);
                                        if(inside==0)
                                        {
                                            playerStepX=0;
                                        }
                                    }
                                }
                                if(playerStepY==0)
                                {
                                    if((heldKeys&4)!=0)
                                    {
                                        playerStepY=-1;
                                    }
                                    else if((heldKeys&8)!=0)
                                    {
                                        playerStepY=1;
                                    }
                                    if(playerStepY!=0)
                                    {
                                        playerY+=(playerStepY*speed);
                                        int inside=containsPlayer(obj);
                                        playerY-=(playerStepY*speed);
                                        if(inside==0)
                                        {
                                            playerStepY=0;
                                        }
                                    }
                                }
                            }
                            // Whatever the type was set to above, it is checked as 25 here and
                            // always left as 16 afterwards.
                            objectType[obj]=25;
                            int inside=containsPlayer(obj);
                            objectType[obj]=16;
                            if(inside!=0 && objectParam[obj]==0)
                            {
                                targetObject=obj;
                                if((objectFlags[obj]&2)==0)
                                {
                                    targetObject|=256;
                                }
                            }
                        }
                    }
                    else if(objectType[obj]==1)
                    {
                        // The check runs as type 24. The result hit drives damage, while touching
                        // (tested as type 1) drives targetObject.
                        objectType[obj]=24;
                        int hit=collidesPlayer(obj);
                        objectType[obj]=1;
                        if((objectFlags[obj]&8)==0)
                        {
                            if(hit==1)
                            {
                                playerStepX=0;
                                playerStepY=0;
                                playerX=prevX;
                                playerY=prevY;
                                addDamage(25);
                            }
                            objectSprite[obj]++;
                            if(objectSprite[obj]>4)
                            {
                                objectSprite[obj]=3;
                            }
                            // objectParam is the step and boxH bounces between -32 and 0. For
                            // example, boxH -30 with step -4 gives -34, which is clamped to -32,
                            // and the step becomes +4.
                            boxH[obj]+=objectParam[obj];
                            if(boxH[obj]>0)
                            {
                                boxH[obj]=0;
                                objectParam[obj]*=-1;
                            }
                            if(boxH[obj]<-32)
                            {
                                boxH[obj]=-32;
                                objectParam[obj]*=-1;
                            }
                            objectFlags[obj]|=32;
                        }
                        if(touching==1)
                        {
                            targetObject=obj;
                            if(consumableCount!=0)
                            {
                                targetObject|=256;
                            }
                        }
                    }
                    else if(objectType[obj]==22)
                    {
                        if((objectFlags[obj]&8)==0)
                        {
                            // This advances only on every fourth frame. objectSprite alternates between
                            // a base and base+1: 40 goes to 41, then 42 is pulled back to 40.
                            if((frameCounter&3)==0)
                            {
                                objectSprite[obj]++;
                                objectParam[obj]++;
                                if(objectParam[obj]>=2)
                                {
                                    objectSprite[obj]-=objectParam[obj];
                                    objectParam[obj]=0;
                                }
                            }
                            if(Math.abs(objY[obj]-playerY)<64)
                            {
                                int dx=objX[obj]-playerX;
                                // The value of objectSprite decides the facing, and so which side of
                                // the actor (up to 63 px away, within 64 px vertically) triggers
                                // it.
                                if(objectSprite[obj]<41)
                                {
                                    if(dx>=0 && dx<64)
                                    {
                                        boxW[obj]=10;
                                        trigger=true;
                                    }
                                }
                                else if(dx<=0 && dx>-64)
                                {
                                    boxW[obj]=10;
                                    trigger=true;
                                }
                            }
                        }
                        if((objectFlags[obj]&128)!=0)
                        {
                            trigger=true;
                        }
                        if(trigger==true)
                        {
                            // The base frame is recovered first, then the frame is set to base+2.
                            // objectParam=2 keeps the idle cycle from stepping further.
                            objectSprite[obj]-=objectParam[obj];
                            objectSprite[obj]+=2;
                            objectParam[obj]=2;
                        }
                    }
                    else if(objectType[obj]==27)
                    {
                        objectParam[obj]++;
                        // Integer division gives 44 for ticks 0-2, 45 for 3-4, 46 for 5-7 and 47
                        // at tick 8, which ends the effect. Damage repeats every tick the player
                        // is within 16 px.
                        objectSprite[obj]=(byte)(44+(objectParam[obj]*4/10));
                        if(overlaps(playerX,playerY,objX[obj],objY[obj],16,16))
                        {
                            addDamage(20);
                        }
                        if(objectSprite[obj]==47)
                        {
                            objectFlags[obj]|=1;
                        }
                    }
                    else if(objectType[obj]==14)
                    {
                        if((objectFlags[obj]&128)!=0)
                        {
                            trigger=true;
                        }
                    }
                    else if(objectType[obj]==9)
                    {
                        if((objectFlags[obj]&2)!=0)
                        {
                            if((objectFlags[obj]&32)==0)
                            {
                                if(touching==1)
                                {
                                    objectFlags[obj]|=32;
                                }
                                else
                                {
                                    objectFlags[obj]|=16;
                                }
                            }
                            else
                            {
                                boxH[obj]-=16;
                                if(boxH[obj]<=0)
                                {
                                    boxH[obj]=0;
                                    // 18 clears bits 2 and 16 together once boxH has shrunk back
                                    // to 0 in steps of 16.
                                    objectFlags[obj]&=(~18);
                                }
                            }
                        }
                        else if((objectFlags[obj]&(128|8))==128)
                        {
                            // This is reached only when bit 128 is set and bit 8 is clear.
                            // objectParam counts those hits and fires exactly on the fifth one.
                            objectParam[obj]++;
                            if(objectParam[obj]==5)
                            {
                                trigger=true;
                            }
                            objectFlags[obj]&=(~128);
                        }
                    }
                    else if(objectType[obj]==19)
                    {
                        if((objectFlags[obj]&2)==0)
                        {
                            if(playerStepY!=0)
                            {
                                playerY+=(playerStepY*speed);
                                int hit=collidesPlayer(obj);
                                playerY-=(playerStepY*speed);
                                if(hit==1)
                                {
                                    playerStepY=0;
                                }
                            }
                            if((objectFlags[obj]&8)!=0)
                            {
                                objectFlags[obj]|=16;
                                // objectParam 1-4 selects the direction. boxW runs to ±32 and boxH
                                // to ±41, in steps of 2, and bit 1 is set on reaching the limit.
                                if(objectParam[obj]==1)
                                {
                                    objectFlags[obj]|=64;
                                    boxW[obj]-=2;
                                    if(boxW[obj]<=-32)
                                    {
                                        boxW[obj]=-32;
                                        objectFlags[obj]|=1;
                                    }
                                }
                                else if(objectParam[obj]==2)
                                {
                                    objectFlags[obj]|=32;
                                    boxW[obj]+=2;
                                    if(boxW[obj]>=32)
                                    {
                                        boxW[obj]=32;
                                        objectFlags[obj]|=1;
                                    }
                                }
                                else if(objectParam[obj]==3)
                                {
                                    objectFlags[obj]|=64;
                                    boxH[obj]-=2;
                                    if(boxH[obj]<=-41)
                                    {
                                        boxH[obj]=-41;
                                        objectFlags[obj]|=1;
                                    }
                                }
                                else if(objectParam[obj]==4)
                                {
                                    objectFlags[obj]|=32;
                                    boxH[obj]+=2;
                                    if(boxH[obj]>=41)
                                    {
                                        boxH[obj]=41;
                                        objectFlags[obj]|=1;
                                    }
                                }
                            }
                        }
                        objectFlags[obj]&=(~128);
                    }
                    else if(objectType[obj]==20)
                    {
                        // This is a trial vertical move checked as type 23. With playerStepY 0 it
                        // tests the current position.
                        objectType[obj]=23;
                        playerY+=(playerStepY*speed);
                        int hit=collidesPlayer(obj);
                        playerY-=(playerStepY*speed);
                        objectType[obj]=20;
                        if(hit==1)
                        {
                            playerStepY=0;
                        }
                        if((objectFlags[obj]&8)==0)
                        {
                            if(hit==1)
                            {
                                addDamage(1);
                            }
                            else if((random.nextInt()&15)>7)
                            {
                                continue;
                            }
                            objectSprite[obj]++;
                            if(objectSprite[obj]>35)
                            {
                                objectSprite[obj]=34;
                            }
                        }
                        else if(touching==1)
                        {
                            targetObject=obj;
                            if(keyItemCount!=0)
                            {
                                targetObject|=256;
                            }
                        }
                    }
                    else if(objectType[obj]==21)
                    {
                        if((objectFlags[obj]&8)==0)
                        {
                            if((objectFlags[obj]&128)!=0)
                            {
                                trigger=true;
                            }
                            else if(touching!=0)
                            {
                                addDamage(15);
                            }
                        }
                        else
                        {
                            objectParam[obj]--;
                            if(objectParam[obj]==0)
                            {
                                objectFlags[obj]&=(~(128|8));
                                // The countdown has ended, so bits 128 and 8 are cleared and the
                                // frame restarts at 36.
                                objectSprite[obj]=36;
                            }
                        }
                    }
                    else if(objectType[obj]==11)
                    {
                        if((objectFlags[obj]&2)==0 && touching!=0)
                        {
                            targetObject=(256|obj);
                        }
                    }
                    else if(touching!=0)
                    {
                        trigger=true;
                    }
                }
                else if(touching!=0)
                {
                    targetObject=obj;
                    if((objectFlags[obj]&2)==0)
                    {
                        targetObject|=256;
                    }
                }
            }
            else if((objectType[obj]&127)==5)
            {
                if(containsPlayer(obj)!=0)
                {
                    mode=2;
                    targetObject=obj;
                    keysDown=0;
                    // Touching type 5 ends the whole tick at once. Later actors are not processed
                    // and processAction is not reached.
                    return;
                }
            }
            else if((objectType[obj]&127)==2)
            {
                if((objectFlags[obj]&2)==0)
                {
                    targetObject=(256|obj);
                }
            }
            else if((objectType[obj]&127)==8)
            {
                if(containsPlayer(obj)!=0)
                {
                    inSafeZone=1;
                }
            }
            else
            {
                if((objectFlags[obj]&2)==0)
                {
                    trigger=true;
                }
            }
            if(trigger==true)
            {
                // 256 marks the index passed to processAction.
                processAction(obj|256);
            }
        }
    }

    public void addProjectile(int x,int y,int dx,int dy,int life)
    {
        // All 16 bits are set, so every slot is in use and the new projectile is dropped without
        // notice.
        if(projectileMask==65535)
        {
            return;
        }
        //look for a free spot and use it
        int bit=1;
        for(int slot=0; slot<16; slot++,bit<<=1)
        {
            if((projectileMask&bit)==0)
            {
                int k=slot*5;
                projectileData[k++]=x;
                projectileData[k++]=y;
                // Velocity and lifetime are narrowed to byte, so values outside -128..127 wrap. A
                // lifetime of 200 is stored as -56 and freed on the first update.
                projectileData[k++]=(byte)dx;
                projectileData[k++]=(byte)dy;
                projectileData[k++]=(byte)life;
                //yeah we found one
                projectileMask|=bit;
                return;
            }
        }
    }

    public void updateProjectiles()
    {
        for(int k=0,bit=1; k<80; k+=5,bit<<=1)
        {
            if((projectileMask&bit)!=0)
            {
                // The lifetime is decremented before moving. A slot with 1 tick left is freed
                // without moving again.
                projectileData[k+4]--;
                if(projectileData[k+4]<=0)
                {
                    projectileMask&=(~bit);
                    continue;
                }
                projectileData[k+(0)]=projectileData[k+(0)]+projectileData[k+(2)];
                projectileData[k+(1)]=projectileData[k+(1)]+projectileData[k+(3)];
                // The hit box is ±11 by ±17 around the player, raised by sinkDepth. While
                // hurtTimer is non-zero, projectiles pass through.
                if(hurtTimer==0 && overlaps(playerX,playerY-sinkDepth,projectileData[k+(0)],projectileData[k+(1)],5+6,17))
                {
                    if(projectileData[k+(4)]<5)
                    {
                        addDamage(6);
                    }
                    else
                    {
                        addDamage(10);
                    }
                    // Dropping the lifetime to 1 frees the slot on the next update, so each projectile
                    // can hit at most once.
                    projectileData[k+(4)]=1;
                }
            }
        }
    }

    public int addActor(int type,int owner)
    {
        // -1 means no actor was added. The per-type counters below are raised only on success
        // paths.
        if(inSafeZone==1)
        {
            return(-1);
        }
        if(actorCount==10)
        {
            return(-1);
        }
        // Types 3 and 7 share one counter capped by flyerLimit. Type 6 is capped at 2, type 1 at 2
        // and type 8 at 3.
        if(type==3 || type==7)
        {
            if(flyersAlive==flyerLimit)
            {
                return(-1);
            }
            flyersAlive++;
        }
        if(type==6)
        {
            if(trucksAlive==2)
            {
                return(-1);
            }
            trucksAlive++;
        }
        if(type==1)
        {
            if(chasersAlive==2)
            {
                return(-1);
            }
            chasersAlive++;
        }
        if(type==8)
        {
            if(turretsAlive==3)
            {
                return(-1);
            }
            turretsAlive++;
        }
        int slot=0;
        // This relies on actorCount matching the number of non-zero enemyType entries. If they
        // differ, slot can reach 10 and the writes below throw.
        for(; slot<10; slot++)
        {
            if(enemyType[slot]==0)
            {
                break;
            }
        }
        // Type 0 marks a free slot, so type must be at least 1. baseSpawnDelay is read at type-1 and
        // spawnDelay at type.
        enemyType[slot]=(byte)type;
        enemyState[slot]=(0);
        actorOwners[slot]=(byte)owner;
        enemySprite[slot]=(-1);
        spawnDelay[type]=(baseSpawnDelay[type-1]);
        // An owner of -1 means none. Otherwise the owner gets bit 8, which the tick logic tests to
        // change its behaviour.
        if(owner!=-1)
        {
            objectFlags[owner]|=(8);
        }
        actorCount++;
        return(slot);
    }

    public int scanDistance(int sprite,int x,int y,int limit)
    {
        // This is the miss value. A hit returns a squared distance below limit instead.
        int missDistance=30976;
        int halfW=getFrameWidth(sprite)>>1;
        int halfH=getFrameHeight(sprite)>>1;
        x+=halfW;
        y+=halfH;
        int dx=x-getOffsetX(sprite);
        int dy=y-getOffsetY(sprite);
        dx-=playerX;
        dy-=(playerY-20);
        // The dot product with the aim vector is negative when the target lies behind the aim
        // direction.
        int dot=(aimX*dx)+(aimY*dy);
        if(dot<0)
        {
            return(missDistance);
        }
        // The cross product grows with the target's sideways distance from the aim line. It is
        // compared against the target's half size plus a margin, which is wider for diagonal aims.
        int cross=Math.abs((aimX*dy)-(aimY*dx));
        int margin=Math.abs(aimX*halfH)+Math.abs(aimY*halfW);
        if(aimX!=0 && aimY!=0)
        {
            margin+=42;
        }
        else
        {
            margin+=30;
        }
        if(cross<margin)
        {
            // For example, aim (1,0), target 40 px ahead and 10 px off the line, halfH 8: cross is
            // 10, the margin is 38, and the squared distance is 1700.
            int distanceSquared=((dx*dx)+(dy*dy));
            if(distanceSquared<limit)
            {
                return(distanceSquared);
            }
        }
        return(missDistance);
    }

    public boolean overlaps(int x1,int y1,int x2,int y2,int rangeX,int rangeY)
    {
        // Both bounds are inclusive, so a distance of exactly rangeX or rangeY still counts.
        if(Math.abs(x1-x2)<=rangeX && Math.abs(y1-y2)<=rangeY)
        {
            return(true);
        }
        return(false);
    }

    public int findFreeSpot(int rangeX,int rangeY,int aheadChance,int frameId,int tileType,int actorType)
    {
        int roll=(random.nextInt()&255);
        // Java's % keeps the sign of nextInt(), so curX lies in -(rangeX-1)..rangeX-1. rangeX and
        // rangeY must not be zero.
        curX=(random.nextInt()%rangeX);
        curY=(random.nextInt()%rangeY);
        // aheadChance/256 is the chance of placing the spot ahead in the movement direction, between 2*rangeX
        // and 3*rangeX-1 away. For example, rangeX 64 gives 128..191.
        if(playerStepX!=0 && roll<aheadChance)
        {
            curX=(playerStepX*((rangeX<<1)+Math.abs(curX)));
        }
        else
        {
            // Otherwise the offset is pushed at least rangeX/2 away from the player. For rangeX 64 that
            // gives -95..-32 or 32..95, with 0 going to +32.
            if(curX<0)
            {
                curX-=(rangeX>>1);
            }
            else
            {
                curX+=(rangeX>>1);
            }
        }
        if(playerStepY!=0 && roll<aheadChance)
        {
            curY=(playerStepY*((rangeY<<1)+Math.abs(curY)));
        }
        else
        {
            if(curY<0)
            {
                curY-=(rangeY>>1);
            }
            else
            {
                curY+=(rangeY>>1);
            }
        }
        curX+=playerX;
        curY+=playerY;
        // -1 skips the map and actor checks, so any random spot is accepted.
        if(frameId!=-1)
        {
            int anchorX=0;
            // A negative frame id means a mirrored frame when the spot is left of the player, so
            // the anchor is measured from the right edge.
            if(frameId<0)
            {
                frameId=-frameId;
                if(curX<playerX)
                {
                    anchorX=(getFrameWidth(frameId)-(getOffsetX(frameId)));
                }
                else
                {
                    anchorX=getOffsetX(frameId);
                }
            }
            else
            {
                anchorX=getOffsetX(frameId);
            }
            int anchorY=getOffsetY(frameId);
            //get position relative to top left corner
            curX-=anchorX;
            curY-=anchorY;
            //give offsets from tile start
            int columns=(curX&15);
            int rows=(curY&15);
            // This counts the 16 px tiles covered. With 10 px into a tile and a width of 20,
            // (10+20+15)>>4 gives 2.
            columns=((columns+(getFrameWidth(frameId)+16-1))>>4);
            rows=((rows+(getFrameHeight(frameId)+16-1))>>4);
            splitPosition(curX+16,curY,tilePos);
            // This restores the anchor point, so on success curX and curY hold the chosen
            // position. They are overwritten even when 0 is returned.
            curX+=anchorX;
            curY+=anchorY;
            if(matchesTileRegion(tilePos[0],tilePos[1],tilePos[2],columns,rows,tileType)==0)
            {
                return(0);
            }
            for(int actor=0; actor<10; actor++)
            {
                if(enemyType[actor]!=actorType)
                {
                    continue;
                }
                //need to find elements that are overlapping
                if(overlaps(curX,curY,actorX[actor],actorY[actor],rangeX,rangeY))
                {
                    return(0);
                }
            }
        }
        return(1);
    }
  public int groupIndex = 0;
  public int slotLoadIndex = 0;
  public int clipX;
  public int clipY;
  public int clipW;
  public int clipH;

  public StringBuffer[][] loadedStrings;
  public short[][] entryFrames;
  public Image[] entryImages;
  public byte[] slotCacheEntry;
  public byte saveMode;
  public byte[] bulletDir;
  public int[] bulletStates;
  public TiledLayer tileLayer;
  public int lastUpdate;
  public byte[] groupSlots;

  /**
   * Only actions with bit 0x100 set are handled. The low byte is the object index, and bit 512
   * changes the outcome for types 20 and 1. The object's type in objectType picks the behaviour.
   */
  public void processAction(int action) {
    if ((action & 0x100) == 0) {
      return;
    }
    int index = action & 255;
    int chain = 2;
    if (this.objectType[index] == 9) {
      this.objectSprite[index] = (byte)(this.objectSprite[index] + 1);
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x8);
    } else if ((this.objectType[index] == 7) || (this.objectType[index] == 12) || (this.objectType[index] == 8)) {
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x1);
    } else if (this.objectType[index] == 14) {
      this.objectSprite[index] = 44;
      this.objectType[index] = 27;
      this.objectParam[index] = 0;
      this.objX[index] = (short)(this.objX[index] + 9);
      this.objY[index] = (short)(this.objY[index] + 42);
    } else if (this.objectType[index] == 22) {
      if ((this.objectFlags[index] & 0x80) != 0) {
        // Growth per call is the third weaponTable byte of selectedWeapon while bit 0x80 is set, and 1
        // otherwise. Reaching 10 turns the object into type 27.
        this.boxW[index] = (short)(this.boxW[index] + this.weaponTable[(this.selectedWeapon * 3 + 2)]);
      } else {
        this.boxW[index] = (short)(this.boxW[index] + 1);
      }
      if (this.boxW[index] >= 10) {
        if ((this.objectFlags[index] & 0x80) == 0) {
          int shotDx = 8;
          if (this.objectSprite[index] == 40) {
            shotDx = -shotDx;
          }
          addProjectile(this.objX[index], this.objY[index],  shotDx, 6, 31);
          addProjectile(this.objX[index], this.objY[index],  shotDx, 0, 31);
          addProjectile(this.objX[index], this.objY[index],  shotDx, -6, 31);
        }
        this.objectSprite[index] = 44;
        this.objectType[index] = 27;
        this.objectParam[index] = 0;
      }
      // Bit 0x80 is cleared on every call, so it must be set again before each call to keep the
      // faster growth.
      this.objectFlags[index] = (byte)(this.objectFlags[index] & 0xFFFFFF7F);
    } else if (this.objectType[index] == 17) {
      if ((this.objectFlags[index] & 0x80) != 0) {
        this.boxW[index] = (short)(this.boxW[index] + this.weaponTable[(this.selectedWeapon * 3 + 2)]);
      } else {
        this.boxW[index] = (short)(this.boxW[index] + 1);
      }
      if (this.boxW[index] >= 10) {
        // 131102 is slot 2, frame 30, since ids hold the slot in the high 16 bits. The object is
        // moved by half that frame's size.
        this.objX[index] = (short)(this.objX[index] + (getFrameWidth(131102) >> 1));
        this.objY[index] = (short)(this.objY[index] + (getFrameHeight(131102) >> 1));
        this.objectSprite[index] = 44;
        this.objectType[index] = 27;
        this.objectParam[index] = 0;
      } else {
        // While the object is still growing, no linked operation or chain runs.
        chain = 0;
      }
      this.objectFlags[index] = (byte)(this.objectFlags[index] & 0xFFFFFF7F);
    } else if (this.objectType[index] == 10) {
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x2);
    } else if (this.objectType[index] == 3) {
      this.objectSprite[index] = 9;
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x2);
    } else if (this.objectType[index] == 2) {
      this.objectSprite[index] = (byte)(this.objectSprite[index] + 1);
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x2);
    } else if (this.objectType[index] == 19) {
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x8);
    } else if (this.objectType[index] == 16) {
      this.movingObject = index;
      this.platformSpeed = 4;
      this.objectParam[index] = 2;
    } else if (this.objectType[index] == 15) {
      this.movingObject = index;
      this.platformSpeed = 4;
      int target = this.objectTargetX[this.movingObject] & 255;
      // target is the low byte of this object's link. The frame depends on which side of the
      // target's centre this object lies: vertically for target type 3, otherwise horizontally.
      if ((this.objectType[target] & 0x7F) == 3) {
        this.objectParam[index] = 4;
        if (this.objY[index] > this.objY[target] + (this.boxH[target] >> 1)) {
          this.objectParam[index] = 3;
        }
      } else {
        this.objectParam[index] = 2;
        if (this.objX[index] > this.objX[target] + (this.boxW[target] >> 1)) {
          this.objectParam[index] = 1;
        }
      }
    } else if (this.objectType[index] == 20) {
      if ((action & 512) == 0) {
        if ((this.objectFlags[index] & 0x8) == 0) {
          this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x8);
          this.objectSprite[index] = 34;
        } else {
          this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x1);
        }
      } else {
        this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x1);
      }
    } else if (this.objectType[index] == 1) {
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x1);
      if ((action & 512) != 0) {
        this.consumableCount = (byte)(this.consumableCount - 1);
      }
    } else if (this.objectType[index] == 0) {
      // The first pickup of a slot sets its bit in ownedWeapons and fills ammo to the cap
      // weaponTable[slot*3+1]. Later pickups add weaponTable[slot*3] and clamp to that cap.
      // selectedWeapon keeps the highest slot picked up.
      int slot = this.objectSprite[index];
      if ((this.ownedWeapons & (1 << slot)) == 0) {
        this.ownedWeapons |= 1 << slot;
        this.ammo[slot] = this.weaponTable[(slot * 3 + 1)];
      } else {
        this.ammo[slot] += this.weaponTable[(slot * 3 + 0)];
        int limit = this.weaponTable[(slot * 3 + 1)];
        if (this.ammo[slot] > limit) {
          this.ammo[slot] = limit;
        }
      }
      if (slot > this.selectedWeapon) {
        this.selectedWeapon = slot;
      }
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x1);
    } else if (this.objectType[index] == 6) {
      // Health is capped at 127, so 100 becomes 127, not 132.
      this.health += 32;
      if (this.health > 127) {
        this.health = 127;
      }
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x1);
    } else if (this.objectType[index] == 4) {
      this.keyItemCount = (byte)(this.keyItemCount + 1);
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x1);
    } else if (this.objectType[index] == 5) {
      this.consumableCount = (byte)(this.consumableCount + 1);
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x1);
    } else if (this.objectType[index] == 21) {
      this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x8);
      this.objectParam[index] = 40;
      this.objectSprite[index] = 37;
    } else if ((this.objectType[index] & 0x80) != 0) {
      if ((this.objectType[index] & 0x7F) == 6) {
        // The counter runs down; only at zero does it set 0x2 and run the links.
        this.objectParam[index] = (byte)(this.objectParam[index] - 1);
        if (this.objectParam[index] == 0) {
          this.objectFlags[index] = (byte)(this.objectFlags[index] | 0x2);
        } else {
          chain = 0;
        }
      } else if ((this.objectType[index] & 0x7F) == 2) {
        this.pageIndex = index;
        this.mode = 1;
        chain = 1;
        this.frameCounter = 0;
      } else if ((this.objectType[index] & 0x7F) == 1) {
        // The low nibble goes to areaIndex and the high nibble to startPoint.
        this.areaIndex = (this.objectParam[index] & 0xF);
        this.startPoint = (this.objectParam[index] >> 4 & 0xF);
        this.areaLoadStep = 0;
      }
    }
    // A chain of 2 runs the linked operation and then triggers the object named in objectTargetY. A
    // chain of 1 runs only the linked operation, and 0 runs neither. Both steps call processAction
    // again, so links recurse.
    if (chain > 0) {
      // high byte selects the operation, low byte the linked object
      if (this.objectTargetX[index] != -1) {
        int op = this.objectTargetX[index] >> 8 & 255;
        int linkedObject = this.objectTargetX[index] & 255;
        if (op == 0) {
          this.objectFlags[linkedObject] = (byte)(this.objectFlags[linkedObject] | 0x1);
        } else if (op == 1) {
          this.objectFlags[linkedObject] = (byte)(this.objectFlags[linkedObject] & 0xFFFFFFFE);
        } else if (op == 3) {
          this.objectFlags[linkedObject] = (byte)(this.objectFlags[linkedObject] | 0x2);
        } else if (op == 2) {
          this.objectFlags[linkedObject] = (byte)(this.objectFlags[linkedObject] & 0xFFFFFFFD);
        } else if (op == 4) {
          if ((this.objectFlags[linkedObject] & 0x2) == 0) {
            processAction(linkedObject | 0x100);
          }
        } else if (op == 7) {
          copyBlock(this.objectParam[index], this.objectSprite[index], this.objX[index] >> 6, this.objY[index] >> 6);
        }
      }
      if ((chain == 2) && (this.objectTargetY[index] != -1)) {
        processAction(this.objectTargetY[index] | 0x100);
      }
    }

    // targetObject is reset after every handled action, including each recursive one.
    this.targetObject = -1;
  }

  // Splits a pixel position into block index, cell within the block and offset within the cell
  public void splitPosition(int x, int y, int[] parts) {
    // Subtraction binds before the shift, so this is (x - 16) >> 4. Cells are 16 pixels, a block
    // holds 4 by 4 cells, and mapBlocksX blocks make one row. For x=100, y=70: cellX 5, cellY 4,
    // block 1 + mapBlocksX, cellInBlockX 1, cellInBlockY 0.
    int cellX = x - 16 >> 4;
    int cellY = y >> 4;
    int cellInBlockX = cellX & 0x3;
    int cellInBlockY = cellY & 0x3;
    int block = (cellX >> 2) + (cellY >> 2) * this.mapBlocksX;

    // Because 16 is a whole cell, x & 0xF is also the offset of x - 16. For x=100, y=70 this gives
    // 4 and 6.
    int offX = x & 0xF;
    int offY = y & 0xF;
    parts[0] = block;
    parts[1] = cellInBlockX;
    parts[2] = cellInBlockY;
    parts[3] = offX;
    parts[4] = offY;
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
      blockId -= this.mapBlocksX;
      ly += 4;
    } else if (ly >= 4) {
      blockId += this.mapBlocksX;
      ly -= 4;
    }

    // Positions outside the map count as blocked. Only one block step is taken each way, so lx and
    // ly must lie in -4..7.
    if (blockId < 0) {
      return blocked;
    }
    if (blockId >= this.mapBlockCount) {
      return blocked;
    }
    // Each block owns 16 entries in tileData, 4 per row. The low nibble of the attribute byte is
    // the tile type, and 1 blocks movement.
    int index = (this.blockMap[blockId] << 4) + lx + (ly << 2);
    return (byte)(this.attrBytes[this.tileData[index]] & 0xF);
  }

  public void computeMove(int[] position) {
    int block = position[0];
    int localX = position[1];
    int localY = position[2];
    int offX = position[3];
    int offY = position[4];

    int dx = 0;
    int dy = 0;

    // Key bits are 1 left, 2 right, 4 up and 8 down. diagonal is true when a horizontal and a
    // vertical key are held together.
    boolean diagonal = ((this.heldKeys & 0x5) == 5) || ((this.heldKeys & 0x6) == 6) || ((this.heldKeys & 0x9) == 9) || ((this.heldKeys & 0xA) == 10);
    boolean sideFree = true;
    boolean otherRowFree = true;
    boolean thirdColumnFree = true;
    int otherRow = 0;

    if ((this.heldKeys & 0x1) != 0) {
      dx = -1;
      if (offX == 0) {
        sideFree = tileAt(block, localX - 1, localY) != 1;
        // When offY is not 8, the actor overlaps a second row, and that row must be free as well.
        if (offY != 8) {
          if (offY < 8) {
            otherRow = -1;
          }
          else if (offY > 8) {
            otherRow = 1;
          }
          otherRowFree &= tileAt(block, localX - 1, localY + otherRow) != 1;
        }
      }
    } else if ((this.heldKeys & 0x2) != 0) {
      dx = 1;
      if (offX == 0) {
        // The actor is two cells wide, so the cell ahead on the right is localX + 2. Walls are
        // tested only when offX is 0.
        sideFree = tileAt(block, localX + 2, localY) != 1;
        if (offY != 8) {
          if (offY < 8) {
            otherRow = -1;
          }
          else if (offY > 8) {
            otherRow = 1;
          }
          otherRowFree &= tileAt(block, localX + 2, localY + otherRow) != 1;
        }
      }
    }
    // If blocked sideways with a single key held, dy nudges the actor toward the free row. With a
    // diagonal held, it just stops.
    if (!(sideFree & otherRowFree)) {
      dx = 0;
      if (!diagonal) {
        if (sideFree) {
          dy = -otherRow;
        } else if (otherRowFree) {
          dy = otherRow;
        }
      }
    }

    boolean leftColumnFree = true;
    boolean rightColumnFree = true;
    if ((this.heldKeys & 0x4) != 0) {
      dy = -1;
      if (offY == 8) {
        leftColumnFree = tileAt(block, localX, localY - 1) != 1;
        rightColumnFree = tileAt(block, localX + 1, localY - 1) != 1;
        // When offX is not 0, the actor straddles a third column, which must also be free.
        if (offX != 0) {
          thirdColumnFree = tileAt(block, localX + 2, localY - 1) != 1;
        }
      }
    } else if ((this.heldKeys & 0x8) != 0) {
      dy = 1;
      if (offY == 8) {
        leftColumnFree = tileAt(block, localX, localY + 1) != 1;
        rightColumnFree = tileAt(block, localX + 1, localY + 1) != 1;
        if (offX != 0) {
          thirdColumnFree = tileAt(block, localX + 2, localY + 1) != 1;
        }
      }
    }
    if (!(leftColumnFree & rightColumnFree & thirdColumnFree)) {
      dy = 0;
      if (!diagonal) {
        if (offX == 0) {
          if (leftColumnFree) {
            dx = -1;
          } else if (rightColumnFree) {
            dx = 1;
          }
        } else if (leftColumnFree & rightColumnFree) {
          dx = -1;
        } else if (rightColumnFree & thirdColumnFree) {
          dx = 1;
        }
      }
    } else if ((diagonal) && (offX == 0) && (offY == 8)) {
      // diagonal movement: check the corner tile
      boolean cornerFree;
      if ((this.heldKeys & 0x5) == 5) {
        cornerFree = tileAt(block, localX - 1, localY - 1) != 1;
      } else if ((this.heldKeys & 0x6) == 6) {
        cornerFree = tileAt(block, localX + 2, localY - 1) != 1;
      } else if ((this.heldKeys & 0x9) == 9) {
        cornerFree = tileAt(block, localX - 1, localY + 1) != 1;
      } else if ((this.heldKeys & 0xA) == 10) {
        cornerFree = tileAt(block, localX + 2, localY + 1) != 1;
      } else {
        cornerFree = true;
      }
      if (!cornerFree) {
        dx = 0;
      }
    }
    // Each result is -1, 0 or 1: the horizontal step goes to playerStepX and the vertical step to
    // playerStepY.
    this.playerStepX = dx;
    this.playerStepY = dy;
  }

  public byte matchesTileRegion(int blockId, int lx, int ly, int w, int h, int type) {
    if (blockId < 0) {
      return 0;
    }
    int index = 0;
    // Pre-decremented because the first column of each row increments it. The method returns 1
    // only if every cell of the w by h region has the given type, and 0 if the region passes
    // mapBlockCount.
    blockId--;
    for (int i = h; i > 0; i--) {
      int cellColumn = lx;
      if (ly == 4) {
        blockId += this.mapBlocksX;
        ly = 0;
      }
      int currentBlock = blockId;
      for (int j = 0; j < w; j++) {
        if ((j == 0) || (cellColumn == 4)) {
          currentBlock++;
          if (currentBlock >= this.mapBlockCount) {
            return 0;
          }
          cellColumn &= 3;
          index = (this.blockMap[currentBlock] << 4) + (ly << 2) + cellColumn;
        }
        if ((this.attrBytes[this.tileData[index]] & 0xF) != type) {
          return 0;
        }
        index++;
        cellColumn++;
      }
      ly++;
    }

    return 1;
  }

  public int getSlotCount() {
    return 14;
  }

  public boolean loadNextSlot() {
    if (this.slotCacheEntry[this.slotLoadIndex] >= 0) {
      loadSlot(this.slotLoadIndex, this.slotCacheEntry[this.slotLoadIndex]);
    }
    this.slotLoadIndex += 1;
    // Loads one slot per call and returns true after the 14th call.
    return this.slotLoadIndex == 14;
  }

  public void clearSlots() {
    for (int i = 0; i < 14; i++) {
      this.entryImages[i] = null;
      this.entryFrames[i] = null;
      this.slotCacheEntry[i] = -1;
    }
    System.gc();
  }

  public int getSlotFor(int slot) {
    // slotCacheEntry maps a slot to the cache entry holding it, with -1 meaning not loaded. A free
    // entry is searched from 1, and entry 0 is evicted when none is free.
    if (this.slotCacheEntry[slot] > 0) {
      return this.slotCacheEntry[slot];
    }
    for (int i = 1; i < 14; i++) {
      if (this.entryImages[i] == null) {
        return loadSlot(slot, i);
      }
    }
    return loadSlot(slot, 0);
  }

  public int loadSlot(int slot, int cacheEntry) {
    // Any slot that used this cache entry is marked unloaded, and the old data is collected before
    // the new image is allocated.
    for (int i = 0; i < 14; i++) {
      if (this.slotCacheEntry[i] == cacheEntry) {
        this.slotCacheEntry[i] = -1;
      }
    }
    this.entryImages[cacheEntry] = null;
    this.entryFrames[cacheEntry] = null;
    System.gc();
    InputStream is = null;
    try {
      // frame tables follow a header with one 16-bit frame count per slot
      is = getClass().getResourceAsStream("D0");
      // Layout of D0: 820 bytes are skipped, then come 14 little-endian 16-bit frame counts, then
      // 12 bytes (six shorts) per frame for each slot in turn. For slot 2 with counts 5 and 3
      // before it, framesBefore is 8 and 96 bytes are skipped.
      is.skip(820L);
      int framesBefore = 0;
      int j;
      for (j = 0; j < slot; j++) {
        framesBefore += ((is.read() | is.read() << 8));
      }
      j = is.read() | is.read() << 8;
      for (int i = 0; i < (14 - slot - 1) * 2; i++) {
        is.read();
      }
      is.skip(framesBefore * 12);
      // Each frame has six shorts: source x, source y, width with bit 15 as the mirror flag,
      // height, and the x and y anchor offsets subtracted from the draw position.
      this.entryFrames[cacheEntry] = new short[j * 6];
      readShorts(is, this.entryFrames[cacheEntry], 0, j * 6);
      is.close();
      this.entryImages[cacheEntry] = Image.createImage(new StringBuffer("/Z/BS").append(slot).append(".png").toString());
    }
    catch (IOException e) {}
    this.slotCacheEntry[slot] = (byte)cacheEntry;
    return cacheEntry;
  }

  public int getOffsetX(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int cacheEntry = this.slotCacheEntry[slot];
    if (cacheEntry < 0) {
      cacheEntry = loadSlot(slot, 0);
    }
    return this.entryFrames[cacheEntry][(frame * 6 + 4)];
  }

  public int getOffsetY(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int cacheEntry = this.slotCacheEntry[slot];
    if (cacheEntry < 0) {
      cacheEntry = loadSlot(slot, 0);
    }
    return this.entryFrames[cacheEntry][(frame * 6 + 5)];
  }

  public int getFrameWidth(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int cacheEntry = this.slotCacheEntry[slot];
    if (cacheEntry < 0) {
      cacheEntry = loadSlot(slot, 0);
    }
    return this.entryFrames[cacheEntry][(frame * 6 + 2)] & 0x7FFF;
  }

  public int isMirrored(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int cacheEntry = this.slotCacheEntry[slot];
    if (cacheEntry < 0) {
      cacheEntry = loadSlot(slot, 0);
    }
    return this.entryFrames[cacheEntry][(frame * 6 + 2)] & 0x8000;
  }

  public int getFrameHeight(int id) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int cacheEntry = this.slotCacheEntry[slot];
    if (cacheEntry < 0) {
      cacheEntry = loadSlot(slot, 0);
    }
    return this.entryFrames[cacheEntry][(frame * 6 + 3)] & 0x7FFF;
  }

  public void setClip(int x, int y, int w, int h) {
    this.clipX = x;
    this.clipY = y;
    this.clipW = w;
    this.clipH = h;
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
    int cacheEntry = this.slotCacheEntry[slot];
    if (cacheEntry < 0) {
      cacheEntry = loadSlot(slot, 0);
    }

    if (cx < 0) {
      cx = 0;
    }
    if (cy < 0) {
      cy = 0;
    }

    // temporarily narrow the frame rectangle, draw it, then restore it
    short[] geometry = this.entryFrames[cacheEntry];
    int frameOffset = frame * 6;
    int oldSourceX = geometry[(frameOffset + 0)];
    int oldSourceY = geometry[(frameOffset + 1)];
    int oldWidth = geometry[(frameOffset + 2)];
    int oldHeight = geometry[(frameOffset + 3)];
    // Bit 15 is kept while trimming width and height, so a mirrored frame stays mirrored. The
    // table is shared by every draw of this frame, so the four saved values must be written back
    // after drawSprite.
    geometry[(frameOffset + 0)] = (short)(geometry[(frameOffset + 0)] + cx);
    geometry[(frameOffset + 1)] = (short)(geometry[(frameOffset + 1)] + cy);
    geometry[(frameOffset + 2)] = (short)(geometry[(frameOffset + 2)] & 0x8000 | (geometry[(frameOffset + 2)] & 0x7FFF) - cx);
    geometry[(frameOffset + 3)] = (short)(geometry[(frameOffset + 3)] & 0x8000 | (geometry[(frameOffset + 3)] & 0x7FFF) - cy);
    if ((geometry[(frameOffset + 2)] & 0x7FFF) > cw) {
      geometry[(frameOffset + 2)] = (short)(geometry[(frameOffset + 2)] & 0x8000 | cw);
    }
    if ((geometry[(frameOffset + 3)] & 0x7FFF) > ch) {
      geometry[(frameOffset + 3)] = (short)(geometry[(frameOffset + 3)] & 0x8000 | ch);
    }
    drawSprite(x, y, id, g, temp);
    geometry[(frameOffset + 0)] = (short)oldSourceX;
    geometry[(frameOffset + 1)] = (short)oldSourceY;
    geometry[(frameOffset + 2)] = (short)oldWidth;
    geometry[(frameOffset + 3)] = (short)oldHeight;
  }

  public void drawSprite(int dx, int dy, int id, Graphics g, Graphics temp) {
    int slot = id >> 16;
    int frame = id & 0xFFFF;
    int cacheEntry = this.slotCacheEntry[slot];
    if (cacheEntry < 0) {
      cacheEntry = loadSlot(slot, 0);
    }

    short[] geometry = this.entryFrames[cacheEntry];

    int transform = 0;

    if (((geometry[(frame * 6 + 2)] & 0x8000) != 0)) {
      transform = Sprite.TRANS_MIRROR;
    }

    dx -= geometry[(frame * 6 + 4)];
    dy -= geometry[(frame * 6 + 5)];

    int drawX = dx;
    int drawY = dy;
    int drawW = geometry[(frame * 6 + 2)] & 32767;
    int drawH = geometry[(frame * 6 + 3)] & 32767;

    // The clip rectangle from setClip uses clipW as its width and clipH as its
    // height.
    if (drawX + drawW > this.clipX + this.clipW) {
      drawW = this.clipX + this.clipW - drawX;
    }

    if (drawY + drawH > this.clipY + this.clipH) {
      drawH = this.clipY + this.clipH - drawY;
    }

    if (drawX < this.clipX) {
      drawW -= (this.clipX - drawX);
      drawX = this.clipX;
    }

    if (drawY < this.clipY) {
      drawH -= (this.clipY - drawY);
      drawY = this.clipY;
    }

    if ((drawW > 0) && (drawH > 0)) {
      if (transform != 0) {
        // With mirroring, the source start is counted from the right edge of the frame. For width
        // 20 at source x 100, dx 10 and clipX 15: drawX 15, drawW 15, and source x 100. The trimmed left
        // side of the output is the rightmost 5 source columns.
        g.drawRegion(this.entryImages[cacheEntry], geometry[(frame * 6 + 0)] + ((geometry[(frame * 6 + 2)] & 32767) - drawX + dx) - drawW, geometry[(frame * 6 + 1)] + drawY - dy, drawW, drawH, transform, drawX, drawY, 0);
      } else {
        g.drawRegion(this.entryImages[cacheEntry], geometry[(frame * 6 + 0)] + drawX - dx, geometry[(frame * 6 + 1)] + drawY - dy, drawW, drawH, transform, drawX, drawY, 0);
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

    public long mySet;

    public int tick_counter = 0;

    public int soundOn = 1;

    public short[] shortTable;

    public int[] altTable;

    public int[] textKeyTable;

    public int viewpanPos;

    public byte[] currentChklsts;

    public int[] extraValues;

    public int scrollIndex;

    public int curEnemy;

    public short[][] shortTables;

    public int[][] lookupTables;

    public int[] baseYs;

    public long stepStartTime;

    public Random menuRandom;

    public byte screenPhase = 0;

    public byte screenReady = 0;

    public byte chosenLanguage = 0;

    public int animFrame = 0;

    public int focusIndex = 1;

    public int topMargin = 0;

    public int[] itemPositions;

    public int[] itemDrawnPositions;

    public Image[] itemImages;

    public int[] itemSizes;

    public int[] screenFocus;

    public int selectableItems = 0;

    public int revealedChars = 0;

    public int slideInSide = 3;

    public int[] itemStartPositions;

    public int scrollTarget;

    public int screenFlags = 0;

    public int markerBase = 851968;

    public int inputCursor;

    public int lastInputFrame;

    public int lastDigitKey;

    public int[] savedKeyTable;

    public int recordsState = -1;

    public int[] titleParticles;

    public int scanlineOffset = 0;

    public Image scanlineBand = null;

    public int followerX;

    public int followerY;

    public int bounceX;

    public int bounceY;

    public int bounceSpeedX = 5;

    public int bounceSpeedY = 2;

    public int loadStrings(int groupId, int slot) {
        if (loadedStrings == null) {
            loadedStrings = new StringBuffer[11][];
        }
        // any entry that pointed at this slot is unmapped before the slot is reloaded, so
        // groupSlots never points at a slot holding another entry's strings
        for (int i = 0; i < 11; i++) {
            if (groupSlots[i] == slot) {
                groupSlots[i] = -1;
            }
        }
        if (loadedStrings[slot] != null) {
            for (int i = 0; i < loadedStrings[slot].length; i++) {
                loadedStrings[slot][i] = null;
            }
            loadedStrings[slot] = null;
            System.gc();
        }
        try {
            int offset = 0;
            int fileNo = 0;
            int count = 5;
            // the header after this offset holds one byte, then per entry a string count and five
            // 3-byte (file, little-endian offset) variants; reading variants 0..loadedLanguage
            // leaves the chosen one in fileNo and offset, e.g. bytes 0x34 0x12 give offset 0x1234
            InputStream in = getClass().getResourceAsStream("D1");
            in.skip(14819L);
            // groupId -2 reads only a file number, so offset stays 0 and five strings are read from
            // the start of that file
            if (groupId != -2) {
                in.read();
                // each entry: string count, then a (file, offset) pair for each of five variants
                for (int entry = 0; entry <= groupId; entry++) {
                    count = in.read();
                    int variant;
                    for (variant = 0; variant <= loadedLanguage; variant++) {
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
            loadedStrings[slot] = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                loadedStrings[slot][i] = new StringBuffer();
                // strings are zero-terminated
                for (int read = data.read(); read != 0; read = data.read()) {
                    loadedStrings[slot][i].append((char) read);
                }
            }
            data.close();
        } catch (IOException e) {}
        // only entries with groupId >= 0 are mapped to their slot
        if (groupId >= 0) {
            groupSlots[groupId] = (byte) slot;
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
            recordBytes = readRecord("S", 0);
            // a record is accepted only if its leading int equals its length of 125; anything else
            // is rebuilt from defaults
            if (recordBytes == null || readIntAt(recordBytes, 0) != 125) {
                recordBytes = new byte[125];
                soundOn = 1;
                chosenLanguage = 0;
                recordBytes[7] = 0;
                for (int i = 0; i < 9; i++) {
                    recordBytes[8 + i] = 65;
                }
                // slotRecord[0] is also left at -1 as a side effect
                slotRecord[0] = -1;
                // three 36-byte blocks start at 17, 53 and 89, ending exactly at byte 124; each
                // starts with the int -1
                for (int i = 0; i < 3; i++) {
                    writeInt(slotRecord[0], recordBytes, 17 + i * 36);
                }
                saveRecords();
                return;
            }
            soundOn = recordBytes[5];
            chosenLanguage = recordBytes[6];
        }
    }

    public void saveRecords() {
        recordBytes[5] = (byte) soundOn;
        recordBytes[6] = chosenLanguage;
        // the length marker written here is what initRecords checks on the next start
        writeInt(125, recordBytes, 0);
        // if the write does not report all 125 bytes, a 4-byte record holding 0 replaces it, so
        // the next initRecords fails the check and starts from defaults
        if (writeRecord("S", 0, 125, recordBytes) != 125) {
            byte[] bs = new byte[4];
            writeInt(0, bs, 0);
            writeRecord("S", 0, 4, bs);
        }
    }

    public void releaseImages() {
        for (int i = 0; i < 15; i++) {
            itemImages[i] = null;
        }
        System.gc();
    }

    public void drawItem(int textId, Graphics gfx, int itemIndex, int y, int wrapWidth, int color) {
        drawWrappedText(getText(textId), gfx, this.itemImages[itemIndex].getWidth() >> 1, y + 1, 17, 0, 0, 0, 15, wrapWidth, -1, color, 0, -1);
    }

    public int buildItemImage(Graphics base, int textId, int itemIndex, int y, int halign, int wrapWidth, int areaWidth) {
        // measuring pass with no graphics; 4 px of padding are added and split evenly, so t is 2
        int h = drawWrappedText(getText(textId), null, 66, 0, 17, 0, 0, 0, 15, wrapWidth, -1, -1, 0, 0) + 1;
        int nativeH = h;
        h += 4;
        int t = h - nativeH >> 1;
        // width is maxLineWidth + 6 rounded up to a multiple of 8, at least 66; e.g. 70 gives 83
        // >> 3 << 3 = 80
        int w = maxLineWidth + 6 + 7 >> 3 << 3;
        if (w < 66) {
            w = 66;
        }

        // itemPositions, itemStartPositions and itemSizes hold (x, y) or (w, h) pairs, so the index
        // is doubled here and halved again for itemImages
        itemIndex <<= 1;
        if (halign == 0) {
            this.itemPositions[itemIndex] = 21;
        } else if (halign == 2) {
            this.itemPositions[itemIndex] = 130 - w - 5;
        } else {
            this.itemPositions[itemIndex] = areaWidth - w >> 1;
        }

        this.itemPositions[itemIndex + 1] = y;
        itemIndex >>= 1;
        this.itemImages[itemIndex] = Image.createImage(w, h);
        Graphics g = this.itemImages[itemIndex].getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, this.itemImages[itemIndex].getWidth(), this.itemImages[itemIndex].getHeight());
        Image img = Image.createImage(w, h);
        Graphics ig = img.getGraphics();
        ig.setColor(0);
        ig.fillRect(0, 0, img.getWidth(), img.getHeight());
        this.drawItem(textId, g, itemIndex, t, wrapWidth, 6815543);
        this.drawItem(textId, ig, itemIndex, t, wrapWidth, 5347365);
        // every other row is copied from the darker rendering
        for (int i = 1; i < this.itemImages[itemIndex].getHeight() - 2; i += 2) {
            ig.setClip(0, i, this.itemImages[itemIndex].getWidth(), 1);
            g.setClip(0, i, this.itemImages[itemIndex].getWidth(), 1);
            g.drawImage(img, 0, 0, 0);
        }

        ig = null;
        img = null;
        System.gc();
        itemIndex <<= 1;
        this.itemStartPositions[itemIndex] = this.itemPositions[itemIndex];
        this.itemStartPositions[itemIndex + 1] = this.itemPositions[itemIndex + 1];
        // the slide-in start depends on slideInSide: 3 from the right edge, 2 from left of the
        // screen, 0 from above, 1 from below
        if (this.slideInSide == 3) {
            this.itemStartPositions[itemIndex] = 10 + areaWidth;
        } else if (this.slideInSide == 2) {
            this.itemStartPositions[itemIndex] = -w;
        } else if (this.slideInSide == 0) {
            this.itemStartPositions[itemIndex + 1] = -h;
        } else if (this.slideInSide == 1) {
            this.itemStartPositions[itemIndex + 1] = 157;
        }

        this.itemSizes[itemIndex] = w;
        this.itemSizes[itemIndex + 1] = h;
        return h;
    }

    public void drawItemAt(int itemIndex) {
        int p = itemIndex << 1;
        int x = this.itemPositions[p];
        int y = this.itemPositions[p + 1];
        int x2 = this.itemStartPositions[p];
        int y2 = this.itemStartPositions[p + 1];
        if (this.screenPhase == 0) {
            // slides in from the itemStartPositions start to the itemPositions rest position over 10
            // frames, e.g. start 142, rest 21, frame 5 gives 142 + 5 * -121 / 10 = 82
            x = x2 + this.animFrame * (x - x2) / 10;
            y = y2 + this.animFrame * (y - y2) / 10;
        } else if (this.screenPhase == 2) {
            // state 2 slides back out towards the start position over 5 frames; other states draw
            // at rest
            x += this.animFrame * (x2 - x) / 5;
            y += this.animFrame * (y2 - y) / 5;
        }

        this.screenGraphics.drawImage(this.itemImages[itemIndex], x, y + this.scrollY, 0);
        // itemDrawnPositions keeps the drawn position without scrollY
        this.itemDrawnPositions[p] = x;
        this.itemDrawnPositions[p + 1] = y;
        if ((this.screenFlags & 8192) != 0) {
            drawSprite(x, y + this.scrollY + 2, 851990, this.screenGraphics, this.backGraphics);
            drawSprite(x + this.itemImages[itemIndex].getWidth() - 1, y + this.itemImages[itemIndex].getHeight() - 1 + this.scrollY - 2, 851991, this.screenGraphics, this.backGraphics);
        }

        if ((this.screenFlags & 4096) != 0) {
            int markX = 12;
            int markY = y + (this.itemImages[itemIndex].getHeight() / 2 + this.scrollY);
            if (itemIndex == this.focusIndex) {
                drawSprite(markX, markY, 851989, this.screenGraphics, this.backGraphics);
            }

            // with flag 16, item 0 gets no index marker and the others use one marker lower
            if ((this.screenFlags & 16) != 0) {
                if (itemIndex == 0) {
                    return;
                }

                --itemIndex;
            }

            drawSprite(markX, markY, this.markerBase + itemIndex, this.screenGraphics, this.backGraphics);
        }

    }

    public int updateMenu(Graphics g, int[] itemTextIds, int firstItem, int numItems, int halign) {
        // while screenReady is 0 one item image is built per call and 128 is returned until all
        // numItems exist
        if (this.screenReady == 0) {
            if (this.animFrame == 0) {
                for (int i = 0; i < 15; ++i) {
                    this.itemImages[i] = null;
                }

                this.itemsBuilt = 0;
                this.selectableItems = 0;
                System.gc();
                this.topMargin = 6;
            }

            int y = this.topMargin + 6;
            if (this.itemsBuilt != 0) {
                y = this.itemPositions[1 + (this.itemsBuilt - 1 << 1)] + this.itemSizes[1 + (this.itemsBuilt - 1 << 1)] + 8;
            }

            // selectableItems gets a bit per item with a non-negative text id; only those items can take
            // focus, and an int limits this to 32 items
            if (itemTextIds[this.itemsBuilt + firstItem] >= 0) {
                this.selectableItems |= 1 << this.itemsBuilt;
            }

            this.buildItemImage(g, itemTextIds[this.itemsBuilt + firstItem], this.itemsBuilt, y, halign, 122, 132);
            ++this.itemsBuilt;
            if (this.itemsBuilt != numItems) {
                return 128;
            }

            this.screenReady = 1;
            // flag 16 excludes item 0 from focus, so the stored focus is raised to at least 1
            if ((this.screenFlags & 16) != 0) {
                this.selectableItems &= ~1;
                if (this.screenFocus[this.currentScreen] == 0) {
                    this.screenFocus[this.currentScreen] = 1;
                }
            }

            if ((this.screenFlags & 32) != 0) {
                int bottom = 152;
                int last = 1 + (this.itemsBuilt - 1 << 1);
                if (this.itemPositions[last] + this.itemSizes[last] < bottom) {
                    int n = 0;
                    if ((this.screenFlags & 16) != 0) {
                        ++n;
                    }

                    // centre the items vertically in the remaining space
                    int gap = bottom - (this.itemPositions[last] + this.itemSizes[last]);
                    for (; n < this.itemsBuilt; ++n) {
                        int p = 1 + (n << 1);
                        this.itemPositions[p] += gap >> 1;
                        // vertical slides start off screen, so only horizontal slide starts follow
                        // the centring shift
                        if (this.slideInSide == 2 || this.slideInSide == 3) {
                            this.itemStartPositions[p] += gap >> 1;
                        }
                    }
                }
            }

            this.animFrame = 0;
            this.focusIndex = this.screenFocus[this.currentScreen];
            this.scrollY = 0;
            this.scrollTarget = 0;
        }

        if (this.screenPhase == 1) {
            if ((this.screenFlags & 64) == 0) {
                this.scrollTarget = 0;
                // keeps the bottom of the focused item at or above y 152; the scroll then closes
                // half the gap each frame
                int p = (this.focusIndex << 1) + 1;
                if (this.itemPositions[p] + this.itemSizes[p] > 152) {
                    this.scrollTarget = 152 - (this.itemPositions[p] + this.itemSizes[p]);
                }
            }

            int d = this.scrollY - this.scrollTarget;
            if (d != 0) {
                this.scrollY -= d >> 1;
            }
        }

        for (int i = 0; i < this.itemsBuilt; ++i) {
            this.drawItemAt(i);
        }

        if ((this.screenFlags & 64) == 0) {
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

                if ((this.selectableItems & 1 << this.focusIndex) != 0) {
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
        if (this.itemSizes[1] > 157 - this.topMargin - 5) {
            if (this.scrollTarget + this.itemPositions[1] + this.itemSizes[1] + 5 < 157) {
                this.scrollTarget = 152 - this.itemPositions[1] - this.itemSizes[1];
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
        // the first call copies the default text and swaps the active table for textKeyTable; it is
        // put back on accept or cancel
        if (this.animFrame == 0 && this.screenPhase == 0) {
            this.lastInputFrame = 0;
            this.inputCursor = 0;
            this.inputText = new StringBuffer().append(defText);
            if (this.keyTable != this.textKeyTable) {
                this.resetKeys();
                this.savedKeyTable = this.keyTable;
                this.keyTable = this.textKeyTable;
            }

            return 0;
        }

        if (this.inputKeys != 0) {
            this.lastInputFrame = this.animFrame;
            // key codes 48 to 57 are the '0' to '9' keys; pressing a different digit first moves
            // the cursor one field right
            if (this.lastKeyCode >= 48 && this.lastKeyCode <= 57) {
                // digit keys cycle through the letters assigned to them
                StringBuffer letters = this.getText(this.lastKeyCode - 48 + 65544);
                if (this.lastDigitKey != this.lastKeyCode) {
                    if (this.lastDigitKey != 0 && this.inputCursor < numFields - 1) {
                        ++this.inputCursor;
                    }

                    this.charIndex = 0;
                    this.lastDigitKey = this.lastKeyCode;
                }

                this.inputText.setCharAt(this.inputCursor, letters.charAt(this.charIndex % letters.length()));
                return 0;
            }

            this.lastDigitKey = 0;
            if ((this.inputKeys & 128) != 0) {
                this.resetKeys();
                this.keyTable = this.savedKeyTable;
                return -1;
            }

            if ((this.inputKeys & 16) != 0) {
                this.resetKeys();
                this.keyTable = this.savedKeyTable;
                return 1;
            }

            if (this.inputCursor > 0 && (this.inputKeys & 1) != 0) {
                --this.inputCursor;
            }

            if (this.inputCursor < numFields - 1 && (this.inputKeys & 2) != 0) {
                ++this.inputCursor;
            }

            if ((this.inputKeys & 12) != 0) {
                String letters = this.getText(65543).toString();
                // a character not in the list gives index -1, so a step forward lands on the first
                // entry and a step back wraps to the last
                int idx = letters.indexOf(this.inputText.charAt(this.inputCursor));
                ++idx;
                // an exact value of 4 steps back one entry; if both bits are set it steps forward
                if (this.inputKeys == 4) {
                    idx -= 2;
                }

                if (idx >= letters.length()) {
                    idx = 0;
                }

                if (idx < 0) {
                    idx = letters.length() - 1;
                }

                this.inputText.setCharAt(this.inputCursor, letters.charAt(idx));
                return 0;
            }
        } else if (this.animFrame - this.lastInputFrame > 15 && this.inputCursor < numFields - 1 && this.lastDigitKey != 0) {
            this.lastDigitKey = 0;
            this.charIndex = 0;
            ++this.inputCursor;
        }

        return 128;
    }

    public void drawRevealText() {
        font = Font.getFont(0, 0, 0);
        if (this.screenGraphics != null) {
            this.screenGraphics.setFont(font);
        }

        int numChars = this.getText(131074).length();
        int textWidth = font.stringWidth(this.getText(131074).toString());
        // per-character width is rounded up, e.g. 50 px over 7 characters gives 8
        int charWidth = textWidth / numChars;
        if (textWidth % numChars > 0) {
            ++charWidth;
        }

        if (this.revealedChars > 0) {
            int w = this.revealedChars * charWidth;
            if (this.revealedChars >= numChars - 1) {
                w = this.itemPositions[0] + (this.itemSizes[0] - textWidth) / 2 + textWidth + 1;
            }

            this.screenGraphics.setClip(this.itemPositions[0] + (this.itemSizes[0] - textWidth) / 2, this.itemPositions[1], w, this.itemImages[0].getHeight());
            this.drawItemAt(0);
        }

        this.screenGraphics.setClip(0, 0, 132, 157);
        // one more character is revealed every 300 ms, stopping at numChars - 1
        if (System.currentTimeMillis() - this.stepStartTime >= 300L && this.revealedChars < numChars - 1) {
            this.revealedChars = (this.revealedChars + 1) % numChars;
            this.stepStartTime = System.currentTimeMillis();
        }

        int cursorX = this.itemPositions[0] + (this.itemSizes[0] - textWidth) / 2 + this.revealedChars * charWidth;
        if (this.revealedChars >= numChars - 1) {
            cursorX = this.itemPositions[0] + (this.itemSizes[0] - textWidth) / 2 + textWidth + 1;
        }

        // the cursor block shows for two frames out of every four
        if ((this.animFrame & 2) == 2) {
            this.screenGraphics.setColor(6815543);
            this.screenGraphics.fillRect(cursorX, this.itemPositions[1] + 2, charWidth, 15);
        }

    }

    public void updateParticles() {
        for (int i = 0; i < 2; ++i) {
            int p = i * 6;
            // each particle uses 6 ints: three trail y values, x, start y and speed; it respawns
            // once the slowest trail part, index 2, passes y 176
            if (this.animFrame == 0 || this.titleParticles[2 + p] >= 176) {
                int s = Math.abs(this.menuRandom.nextInt() % 7);
                this.titleParticles[3 + p] = Math.abs(this.menuRandom.nextInt() % 117);
                // start y comes from one of the first seven odd entries of baseYs; the second
                // particle starts 18 px higher
                this.titleParticles[4 + p] = 30 + this.baseYs[s * 2 + 1] - i * 18;
                this.titleParticles[2 + p] = this.titleParticles[1 + p] = this.titleParticles[0 + p] = this.titleParticles[4 + p];
            }

            drawSprite(this.titleParticles[3 + p], this.titleParticles[2 + p], 851994, this.screenGraphics, this.backGraphics);
            if (this.titleParticles[1 + p] <= 176) {
                drawSprite(this.titleParticles[3 + p], this.titleParticles[1 + p], 851993, this.screenGraphics, this.backGraphics);
            }

            if (this.titleParticles[0 + p] <= 176) {
                drawSprite(this.titleParticles[3 + p], this.titleParticles[0 + p], 851992, this.screenGraphics, this.backGraphics);
            }

            this.titleParticles[0 + p] += this.titleParticles[5 + p];
            // part 0 moves every frame, part 1 three frames in four and part 2 two in four, so the
            // trail spreads out as it falls
            if ((this.animFrame & 3) != 3) {
                this.titleParticles[1 + p] += this.titleParticles[5 + p];
            }

            if ((this.animFrame & 3) > 1) {
                this.titleParticles[2 + p] += this.titleParticles[5 + p];
            }
        }

    }

    public void drawScanline(int x, int y, int w, int h) {
        // the caller's clip is saved and restored around the band
        int ch = this.screenGraphics.getClipHeight();
        int cw = this.screenGraphics.getClipWidth();
        int cx = this.screenGraphics.getClipX();
        int cy = this.screenGraphics.getClipY();
        this.screenGraphics.setClip(x, y, w, h);
        if (this.scanlineBand == null) {
            this.scanlineBand = Image.createImage(132, 13);
            Graphics g = this.scanlineBand.getGraphics();
            g.setColor(1851920);
            g.fillRect(0, 0, 132, 8);
            g.setColor(2380820);
            g.fillRect(0, 8, 132, 4);
            g.setColor(4170272);
            g.drawLine(0, 12, 132, 12);
            this.scanlineOffset = -13;
        }

        // the band moves down 1 px per call and restarts fully above the area once it is 12 px
        // past the bottom, e.g. h 20 gives offsets -12 to 32
        if (this.scanlineOffset >= h + 4 + 8) {
            this.scanlineOffset = -13;
        }

        ++this.scanlineOffset;
        this.screenGraphics.drawImage(this.scanlineBand, 0, y + this.scanlineOffset, 0);
        this.screenGraphics.setClip(cx, cy, cw, ch);
    }

    /**
     * bounceSpeedX is the x step and bounceSpeedY the y step; hitting a side wall sets x speed to 2 and y
     * speed to 5 keeping its sign, top and bottom do the reverse
     */
    public void updateBounce() {
        this.bounceX += this.bounceSpeedX;
        this.bounceY += this.bounceSpeedY;

        if (this.bounceX > 132) {
            this.bounceX = 132;
            this.bounceSpeedX = -2;
            if (this.bounceSpeedY < 0) {
                this.bounceSpeedY = -5;
            } else {
                this.bounceSpeedY = 5;
            }
        } else if (this.bounceX < 0) {
            this.bounceX = 0;
            this.bounceSpeedX = 2;
            if (this.bounceSpeedY < 0) {
                this.bounceSpeedY = -5;
            } else {
                this.bounceSpeedY = 5;
            }
        }

        if (this.bounceY > 157) {
            this.bounceY = 157;
            if (this.bounceSpeedX < 0) {
                this.bounceSpeedX = -5;
            } else {
                this.bounceSpeedX = 5;
            }

            this.bounceSpeedY = -2;
        } else if (this.bounceY < 0) {
            this.bounceY = 0;
            if (this.bounceSpeedX < 0) {
                this.bounceSpeedX = -5;
            } else {
                this.bounceSpeedX = 5;
            }

            this.bounceSpeedY = 2;
        }

        // smoothed follower in 1/16 pixel units
        this.followerX += ((this.bounceX << 4) - this.followerX) / 33;
        this.followerY += ((this.bounceY << 4) - this.followerY) / 33;
        if (this.animFrame > 1) {
            drawSprite(this.followerX >> 4, this.followerY >> 4, 786433, this.screenGraphics, this.backGraphics);
        }

    }
   public int loadedParts = 0;
   public byte tableSoundCount;
   public int cursorPos;
   public byte[] blockIndex;
   public Image bufferImage;
   public int[] areaTable;
   public int[] mapLayer;
   public int mapOffset;
   public int tick;
   public int[] spriteFrames;
   public byte moveState;
   public byte facing;
   public short[] shortData;
   public byte itemState;
   public byte[] tableData;
   public byte splashFrame = 0;
   public char[] slotName;
   /**
    * Screen shown now; 0 is play. nextScreen is the screen to switch to, previousScreen the one shown
    * before.
    */
   public byte currentScreen = 1;
   public int playTitleMusic = 1;
   public int infoTable = 0;
   public int prevFocusIndex = 1;
   public int confirmTable = 0;
   public int[] screenFlagTable;
   public int[] markerBases;
   public long screenStart = 0L;
   /**
    * Draws every screen at 132 by 176 pixels. Menus run as a state machine in updateMenuScreens, while
    * loading and play run in paint.
    */
   private AppMidlet gameHost;

   // Menu screens state machine, driven once per painted frame
   public void updateMenuScreens() {
      frameTime = 40L;
      if (framesOnScreen == 0) {
         setLanguage(chosenLanguage);
         animFrame = 0;
         screenReady = 0;
         screenPhase = 0;
      }

      // screenPhase is 0 while entering, 1 when shown and 2 while leaving. While entering, the
      // screen's flag word is reloaded every frame.
      if (screenPhase == 0) {
         // Gameplay leaves 1024 here, and updateMenuScreens does not run during play. The mark therefore
         // reaches the first menu frame after it and triggers getSlotFor(13) once. It must be
         // checked before the reload below overwrites it.
         if (screenFlags == 1024) {
            getSlotFor(13);
            screenFlags = 0;
         }

         screenFlags = screenFlagTable[currentScreen];
         // Screens that set screenReady play an intro. It ends after 10 frames, on any key, or at
         // once with flag 128.
         if (screenReady == 1 && (animFrame > 10 || inputKeys != 0 || (screenFlags & 128) != 0)) {
            resetKeys();
            screenPhase = 1;
            inputKeys = 0;
         }
      } else if (screenPhase == 2 && (animFrame == 5 || inputKeys != 0 || (screenFlags & 256) != 0)) {
         animFrame = 5;
         inputKeys = 0;
      }

      // The bottom 19 pixels hold the title bar unless flag 512 is set. Without 2048 or 512 the
      // clip stops at 176 - 19 = 157.
      int clipHeight = 176;
      if ((screenFlags & 2560) == 0) {
         clipHeight = 157;
      }

      setClip(0, 0, 132, clipHeight);
      screenGraphics.setClip(0, 0, 132, clipHeight);
      if ((screenFlags & 2) != 0) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 132, clipHeight);
      }

      // Flag 2048 ignores topMargin; otherwise drawing starts topMargin pixels down.
      if ((screenFlags & 2048) != 0) {
         int areaHeight = 176;
         if ((screenFlags & 512) == 0) {
            areaHeight -= 19;
         }

         screenGraphics.setClip(0, 0, 132, areaHeight);
         setClip(0, 0, 132, areaHeight);
      } else {
         int areaHeight = 176 - topMargin;
         if ((screenFlags & 512) == 0) {
            areaHeight -= 19;
         }

         screenGraphics.setClip(0, topMargin, 132, areaHeight);
         setClip(0, topMargin, 132, areaHeight);
      }

      if (currentScreen == 1) {
         if (animFrame == 0) {
            getSlotFor(11);
         }

         // splashFrame counts splash images. Once it reaches 1, the splash ends and screen 10
         // follows.
         if (splashFrame == 1) {
            getSlotFor(12);
            splashFrame = 0;
            nextScreen = 10;
         } else if (animFrame == 1 && screenPhase == 0) {
            setTitles(null, null);
            screenGraphics.setColor(-1);
            screenGraphics.fillRect(0, 0, 132, 176);
            drawSprite(66, 88, 720896 + splashFrame, screenGraphics, backGraphics);
            stepStartTime = System.currentTimeMillis();
         } else if (animFrame > 0 && System.currentTimeMillis() - stepStartTime >= 2000L) {
            ++splashFrame;
            animFrame = 0;
         }
      } else if (currentScreen == 2) {
         if (animFrame == 0 && screenPhase == 0) {
            screenReady = 1;
            followerX = 1056;
            followerY = 1248;
            bounceX = 66;
            bounceY = 0;
            screenStart = System.currentTimeMillis();
         }

         if (animFrame == 1 && screenPhase == 1) {
            setTitles(getText(1), null);
            if (playTitleMusic == 1) {
               loadSoundGroup(0);
               playSound(0, 0, soundOn, 1);
            }
         }

         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 132, 176);
         drawSprite(66, 78, 786432, screenGraphics, backGraphics);
         updateParticles();
         if (recordBytes[7] == 1) {
            updateBounce();
         }

         if ((inputKeys & 16) != 0) {
            setVolume(0, 0);
            playingSound = -1;
            nextScreen = 3;
            playTitleMusic = 1;
         }
      } else if (currentScreen == 10) {
         if (animFrame == 0 && screenPhase == 0) {
            markerBase = markerBases[6];
            screenFocus[currentScreen] = chosenLanguage;
            loadSpecialGroup();

            for (int item = 0; item < 5; ++item) {
               menuItems[item] = new StringBuffer().append(loadedStrings[0][item]);
            }

            if (previousScreen == 7) {
               setTitles(getText(3), getText(4));
            } else {
               setTitles(getText(3), null);
            }
         }

         // As used here, updateMenu returns -1 for back, and a value with bit 128 set while
         // nothing is chosen. Otherwise the low 7 bits hold the chosen index. -1 also has bit 128
         // set, so back never counts as a choice.
         int choice = updateMenu(screenGraphics, lookupTable(10), 0, 5, 2);
         // Back works only when opened from screen 7; on first start it is ignored.
         if (choice == -1 && previousScreen == 7) {
            nextScreen = 7;
         } else if ((choice & 128) == 0) {
            chosenLanguage = (byte) (choice & 127);
            setLanguage(chosenLanguage);
            if (previousScreen == 7) {
               nextScreen = 7;
            } else {
               nextScreen = 17;
            }

            saveRecords();
         }
      } else if (currentScreen == 17) {
         if (animFrame == 0 && screenPhase == 0) {
            markerBase = markerBases[7];
            setTitles(getText(3), null);
            // The cursor is seeded with soundOn + 1 and read back as focusIndex - 1, so it stays one
            // above soundOn. Screen 9 uses no offset.
            screenFocus[17] = soundOn + 1;
         }

         if ((updateMenu(screenGraphics, lookupTable(5), 0, lookupTable(5).length, 2) & 128) == 0) {
            soundOn = focusIndex - 1;
            nextScreen = 2;
            saveRecords();
         }
      } else if (currentScreen == 3) {
         if (animFrame == 0 && screenPhase == 0) {
            markerBase = markerBases[0];
            setTitles(getText(3), getText(4));
            stepStartTime = System.currentTimeMillis();
         }

         int choice = updateMenu(screenGraphics, lookupTable(0), 0, lookupTable(0).length, 2);
         if (choice == -1) {
            nextScreen = 2;
         } else if (choice == 0) {
            nextScreen = 11;
         } else if (choice == 1) {
            nextScreen = 5;
         } else if (choice == 2) {
            nextScreen = 7;
         } else if (choice == 3) {
            // confirmTable picks the table shown on screen 12: 3 from here, 4 from the slot list.
            confirmTable = 3;
            nextScreen = 12;
         }
      } else if (currentScreen == 11) {
         if (animFrame == 0 && screenPhase == 0) {
            markerBase = markerBases[4];
            setTitles(getText(3), getText(4));

            // Each save slot shows its three-letter name
            for (int slot = 0; slot < 3; ++slot) {
               menuItems[slot] = new StringBuffer();

               for (int letter = 0; letter < 3; ++letter) {
                  // Names take three bytes per slot from recordBytes[8], ending at 16, just before
                  // the first slot record.
                  menuItems[slot].append((char) recordBytes[8 + slot * 3 + letter]);
               }
            }
         }

         int choice = updateMenu(screenGraphics, lookupTable(10), 0, 3, 1);
         if (choice == -1) {
            nextScreen = 3;
         } else if (0 <= choice && choice < 3) {
            if (chosenSlot != choice) {
               chosenSlot = choice;
            }

            // Slot records are 36 bytes apart from recordBytes[17], so slot 1 starts at 53 and slot 2
            // at 89. A first int of -1 marks an empty slot, which goes straight to name entry.
            slotRecord[0] = readIntAt(recordBytes, 17 + chosenSlot * 36);
            if (slotRecord[0] != -1) {
               confirmTable = 4;
               nextScreen = 12;
            } else {
               nextScreen = 13;
            }
         }
      } else if (currentScreen == 12) {
         if (animFrame == 0 && screenPhase == 0) {
            if (previousScreen == 11) {
               markerBase = markerBases[5];
            } else {
               markerBase = markerBases[3];
            }

            setTitles(getText(3), getText(4));
            screenFocus[currentScreen] = 0;
         }

         int choice = updateMenu(screenGraphics, lookupTable(confirmTable), 0, lookupTable(confirmTable).length, 1);
         // This confirm screen serves two callers, told apart by the previous screen in previousScreen.
         if (previousScreen == 3) {
            if (choice == 1) {
               gameHost.state = 0;
            } else if (choice == 0 || choice == -1) {
               nextScreen = 3;
            }
         } else if (previousScreen == 11) {
            if (choice == -1) {
               nextScreen = 11;
            } else if (choice == 0) {
               loadData();
            } else if (choice == 1) {
               nextScreen = 13;
            }
         }
      } else if (currentScreen == 13) {
         if (animFrame == 0 && screenPhase == 0) {
            for (int letter = 0; letter < 3; ++letter) {
               slotName[letter] = (char) recordBytes[8 + 3 * chosenSlot + letter];
            }
         }

         int inputResult = updateTextInput(slotName, 3);
         if ((inputResult & 128) == 0) {
            menuItems[0] = inputText;
            buildItemImage(screenGraphics, 65566, 0, 78, 1, 122, 132);
            screenReady = 1;
         }

         drawItemAt(0);
         // The cursor box blinks, shown two frames out of four. inputCursor is the cursor index
         // and must stay below the length of inputText.
         if (screenPhase == 1 && (animFrame & 2) == 2) {
            font = Font.getFont(0, 0, 0);
            int stringWidth = font.stringWidth(inputText.toString());
            // The text is centred within itemSizes[0] from itemPositions[0]. The box starts after the width
            // of the characters before the cursor.
            int cursorX = font.stringWidth(inputText.toString().substring(0, inputCursor)) + ((itemSizes[0] - stringWidth >> 1) + itemPositions[0] - 1);
            screenGraphics.setColor(-1);
            screenGraphics.drawRect(cursorX, 78, font.stringWidth(inputText.toString().substring(inputCursor, inputCursor + 1)) + 2, itemSizes[1] - 2);
         }

         if (animFrame == 0) {
            setTitles(getText(3), getText(4));
         }

         // On 1 the name is written back and the record marked empty with -1, as the slot list
         // tests, before loadData. -1 returns to the slot list. inputText needs at least 3
         // characters.
         if (inputResult == 1) {
            for (int letter = 0; letter < 3; ++letter) {
               recordBytes[8 + 3 * chosenSlot + letter] = (byte) inputText.charAt(letter);
            }

            slotRecord[0] = -1;
            loadData();
         } else if (inputResult == -1) {
            nextScreen = 11;
         }
      } else if (currentScreen == 15) {
         if (animFrame == 0 && screenPhase == 0) {
            setTitles(getText(3), null);
            buildItemImage(screenGraphics, 131074, 0, 78, 1, 122, 132);
            revealedChars = 0;
            screenReady = 1;
            stepStartTime = System.currentTimeMillis();
         }

         screenGraphics.setClip(0, 0, 132, 157);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 132, 176);
         drawRevealText();
         drawScanline(itemPositions[0] - 6, itemPositions[1] - 12, itemImages[0].getWidth() + 12, itemImages[0].getHeight() + 24);
         drawSprite(itemPositions[0], itemPositions[1] - 8, 851990, screenGraphics, backGraphics);
         drawSprite(itemPositions[0] + itemImages[0].getWidth(), itemPositions[1] + itemImages[0].getHeight() + 8, 851991, screenGraphics, backGraphics);
         if ((inputKeys & 16) != 0) {
            // Setting currentScreen too makes it equal nextScreen, so no leaving animation starts.
            // paint then restarts the next screen itself.
            currentScreen = 3;
            nextScreen = 3;
         }
      } else if (currentScreen == 16) {
         if (animFrame == 0 && screenPhase == 0) {
            setTitles(getText(3), null);
            recordBytes[7] = 1;
            saveRecords();
         }

         // The setting is saved in the entry frame and the title follows at once.
         nextScreen = 2;
      } else if (currentScreen == 7) {
         if (animFrame == 0 && screenPhase == 0) {
            markerBase = markerBases[2];
            setTitles(getText(3), getText(4));
         }

         int choice = updateMenu(screenGraphics, lookupTable(2), 0, lookupTable(2).length, 2);
         if (choice == -1) {
            nextScreen = 3;
         } else if (choice == 0) {
            nextScreen = 10;
         } else if (choice == 1) {
            nextScreen = 9;
         } else if (choice == 2) {
            nextScreen = 4;
         }
      } else if (currentScreen == 5) {
         if (animFrame == 0 && screenPhase == 0) {
            markerBase = markerBases[1];
            setTitles(getText(3), getText(4));
         }

         int choice = updateMenu(screenGraphics, lookupTable(1), 0, lookupTable(1).length, 2);
         if (choice == -1) {
            nextScreen = 3;
         } else if ((choice & 128) == 0) {
            // infoTable is the table shown. Entries 0, 1, ... show tables 6, 7, ..., and screen 4 uses
            // table 8.
            infoTable = 6 + (choice & 127);
            nextScreen = 6;
         }
      } else if (currentScreen == 9) {
         if (animFrame == 0 && screenPhase == 0) {
            markerBase = markerBases[3];
            setTitles(getText(3), getText(4));
            screenFocus[9] = soundOn;
         }

         int choice = updateMenu(screenGraphics, lookupTable(9), 0, lookupTable(9).length, 2);
         if (choice == -1) {
            nextScreen = 7;
         } else if ((choice & 128) == 0) {
            soundOn = focusIndex;
            nextScreen = 7;
            saveRecords();
         }
      } else if (currentScreen == 6 || currentScreen == 4) {
         if (animFrame == 0 && screenPhase == 0) {
            if (currentScreen == 4) {
               infoTable = 8;
            }

            setTitles(null, getText(4));
         }

         // Both info pages close only on back, returning to the menu that opened them.
         if (updateMenu(screenGraphics, lookupTable(infoTable), 0, 1, 1) == -1) {
            if (currentScreen == 4) {
               nextScreen = 7;
            } else {
               nextScreen = 5;
            }
         }
      }

      if (screenPhase == 2) {
         // scrollY halves on each leaving frame and is zeroed at the switch.
         scrollY >>= 1;
         if (animFrame == 5) {
            scrollY = 0;
            screenReady = 0;
            previousScreen = currentScreen;
            currentScreen = nextScreen;
            animFrame = 0;
            screenPhase = 0;
            itemsBuilt = 0;
            slideInSide = 3;
         }
      }

      // The bottom bar is painted only on a screen's first two frames and stays until overdrawn.
      if ((screenFlags & 512) == 0 && (animFrame == 0 || animFrame == 1)) {
         if (hintText != null || title != null) {
            screenGraphics.setColor(-1);
            screenGraphics.setClip(0, 157, 132, 176);
            screenGraphics.fillRect(0, 157, 132, 19);
            screenGraphics.setColor(0);
            font = Font.getFont(0, 0, 8);
            screenGraphics.setFont(font);
         }

         if (hintText != null) {
            // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so hintText sits at the right edge and
            // title at the left.
            screenGraphics.drawString(hintText.toString(), 130, 159, 24);
         }

         if (title != null) {
            screenGraphics.drawString(title.toString(), 2, 159, 20);
         }
      }

      ++animFrame;
      // Screen 0 is play. The full screen is opened for drawing, menu images and slots are freed,
      // and 1024 marks the later return.
      if (currentScreen == 0) {
         screenFlags = 1024;
         screenGraphics.setClip(0, 0, 132, 176);
         setClip(0, 0, 132, 176);
         playingSound = -1;
         releaseImages();
         clearSlots();
      } else if (nextScreen != currentScreen) {
         screenFocus[currentScreen] = focusIndex;
         if (screenPhase != 2) {
            screenPhase = 2;
            animFrame = 0;
         }
      } else if (focusIndex != prevFocusIndex) {
         prevFocusIndex = focusIndex;
      }
   }

   public GameScreen(AppMidlet gameHost) {
      // false keeps the standard key event callbacks delivered next to the GameCanvas key state.
      super(false);
      this.gameHost = gameHost;
   }

   /**
    * Marks a resume as pending. framesOnScreen -1 becomes 0 once paint increments it, restarting
    * the current screen.
    */
   protected void hideNotify() {
      paused = true;
      loadProgress = 0;
      justResumed = true;
      framesOnScreen = -1;
   }

   protected void showNotify() {
      // Reuses hideNotify to set the resume flags, then lifts the pause.
      hideNotify();
      loadProgress = 0;
      framesOnScreen = -1;
      paused = false;
   }

   public void loadResources() {
      soundGroup = -1;
      // Sound table: header byte, sample data, per-sound info and MIME type names
      try {
         InputStream resourceAsStream = getClass().getResourceAsStream("SB");
         soundGroupCount = (byte) resourceAsStream.read();
         short dataLength = readShort(resourceAsStream);
         soundGroupTable = new byte[dataLength];
         readBytes(resourceAsStream, soundGroupTable, 0, dataLength);
         tableSoundCount = (byte) resourceAsStream.read();
         soundMimeIndex = new byte[tableSoundCount];
         readBytes(resourceAsStream, soundMimeIndex, 0, tableSoundCount);
         soundRanges = new short[tableSoundCount << 1];
         readShorts(resourceAsStream, soundRanges, 0, tableSoundCount << 1);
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
      initSounds(2, tableSoundCount);
      menuKeyTable = new int[35];
      textKeyTable = new int[35];
      InputStream stream = openResource("D0");
      // D0 layout: after 436 bytes come the 35 ints of menuKeyTable, then the 35 of textKeyTable.
      // That is 280 bytes, ending at 716, where the screen flag table read below starts.
      skipBytes(stream, 436);
      readInts(stream, menuKeyTable, 0, 35);
      readInts(stream, textKeyTable, 0, 35);
      closeStream(stream);
      keyTable = menuKeyTable;
      keyPressQueue = new int[16];
      keyReleaseQueue = new int[16];
      resetKeys();
      setClip(0, 0, 132, 176);
      slotCacheEntry = new byte[14];
      entryFrames = new short[14][];
      entryImages = new Image[14];
      int i = 0;
      while (i < 14) {
         slotCacheEntry[i++] = -1;
      }
      groupSlots = new byte[11];
      loadedLanguage = 0;
      int group = 0;
      while (group < 11) {
         groupSlots[group++] = -1;
      }
      menuItems = new StringBuffer[20];
      screenFocus = new int[18];
      itemPositions = new int[30];
      itemStartPositions = new int[30];
      itemDrawnPositions = new int[30];
      itemSizes = new int[30];
      itemImages = new Image[15];
      slotName = new char[3];
      slotRecord = new int[9];
      initRecords();
      titleParticles = new int[12];
      for (int particleEntry = 0; particleEntry < 12; particleEntry++) {
         titleParticles[particleEntry] = 0;
      }
      titleParticles[5] = 2;
      titleParticles[11] = 3;
      baseYs = new int[14];
      try {
         InputStream resourceAsStream = getClass().getResourceAsStream("D7");
         resourceAsStream.skip(5156L);
         for (int heightIndex = 0; heightIndex < 14; heightIndex++) {
            baseYs[heightIndex] = resourceAsStream.read();
         }
         resourceAsStream.close();
      } catch (IOException e) {}
      menuRandom = new Random();
      menuRandom.setSeed(System.currentTimeMillis());
      screenFlagTable = new int[18];
      markerBases = new int[8];
      InputStream screenTableStream = openResource("D0");
      // Offset 716 follows the two 35-int tables. Next come 18 flag words, one per screen id 0 to
      // 17, then the 8 marker sprite bases of markerBases.
      skipBytes(screenTableStream, 716);
      readInts(screenTableStream, screenFlagTable, 0, 18);
      readInts(screenTableStream, markerBases, 0, 8);
      closeStream(screenTableStream);
      random = new Random();
      InputStream areaTableStream = openResource("D7");
      // areaTable takes 40 ints from D7 offset 5633, five per area for areas 0 to 7.
      skipBytes(areaTableStream, 5633);
      areaTable = new int[40];
      readInts(areaTableStream, areaTable, 0, 40);
      closeStream(areaTableStream);
   }

   public void paint(Graphics graphics) {
      // Nothing is drawn while hidden. The Graphics passed in is used only within this call and
      // dropped at the end.
      if (graphics != null && !paused) {
         ++framesOnScreen;
         screenGraphics = graphics;
         backGraphics = graphics;
         screenGraphics.setClip(0, 0, 132, 176);
         // lastPaintedScreen is the screen seen last frame. On a change, the old screen becomes
         // previousScreen and framesOnScreen restarts at 0 so updateMenuScreens runs the entry code.
         if (lastPaintedScreen != currentScreen) {
            resetKeys();
            previousScreen = lastPaintedScreen;
            lastPaintedScreen = currentScreen;
            framesOnScreen = 0;
         }

         if (currentScreen == 0) {
            updateKeyState();
         } else {
            processKeyQueue();
         }

         // loadedParts bit 1 marks sounds loaded, bit 2 slots and bit 4 groups. One step runs per
         // frame until all three (7) are set.
         if (loadedParts != 7) {
            // Loading phase: sounds, then slots, then groups, with a progress bar
            if (framesOnScreen == 0) {
               screenGraphics.setColor(-1);
               screenGraphics.fillRect(0, 0, 132, 176);
            }

            frameTime = 0L;
            // One bar spans all three stages, which start at 0, soundsInGroup() and soundsInGroup() +
            // getSlotCount(). With 5, 14 and 11 items that is 0, 5 and 19 out of 30. Each stage
            // first lifts loadProgress to its start.
            int total = getSlotCount() + getGroupCount() + soundsInGroup();
            if ((loadedParts & 1) == 0) {
               if (loadNextSound()) {
                  loadProgress = soundsInGroup() - 1;
                  loadedParts |= 1;
               }
            } else if ((loadedParts & 2) == 0) {
               if (loadProgress < soundsInGroup()) {
                  loadProgress = soundsInGroup();
               }

               if (loadNextSlot()) {
                  loadProgress = getSlotCount() - 1;
                  loadProgress += soundsInGroup();
                  loadedParts |= 2;
               }
            } else if ((loadedParts & 4) == 0) {
               if (loadProgress < soundsInGroup() + getSlotCount()) {
                  loadProgress = soundsInGroup() + getSlotCount();
               }

               if (loadNextGroup()) {
                  loadedParts |= 4;
               }
            }

            // total - 1 plus the increment below shows a full bar. framesOnScreen -1 becomes 0 on
            // the next paint, so the first screen runs its entry code.
            if (loadedParts == 7) {
               loadProgress = total - 1;
               framesOnScreen = -1;
               frameTime = 250L;
            }

            ++loadProgress;
            drawProgressBar(0, 156, 132, 20, loadProgress, total, 0, 0, screenGraphics);
         } else {
            // After a resume the whole screen is repainted white and the current screen restarts
            // from frame 0.
            if (justResumed) {
               screenGraphics.setColor(-1);
               screenGraphics.fillRect(0, 0, 132, 176);
               resetKeys();
               framesOnScreen = 0;
            }

            if (currentScreen != 0) {
               updateMenuScreens();
            } else {
               keyTable = playKeyTable;
               if (areaLoadStep == 0) {
                  frameCounter = 0;
                  // areaTable holds five entries per area in 40 ints, so areaIndex is capped at 7. Area
                  // 7 reads entries 35 to 39.
                  if (areaIndex >= 8) {
                     areaIndex = 7;
                  }

                  scratchX = areaIndex * 5;
                  // areaTextGroup still holds the previous area's group here. It becomes 3 + areaIndex only
                  // at tick 2, before the new group loads.
                  releaseGroup(areaTextGroup);
                  // Entries areaIndex*5 and areaIndex*5+1 give the map file as "D" plus a number, and its
                  // argument. scratchX serves as the index here.
                  loadMap(new StringBuffer("D").append(areaTable[scratchX++]), areaTable[scratchX]);
                  areaLoadStep = 1;
               } else if (areaLoadStep == 1) {
                  scratchX = areaIndex * 5 + 2;
                  // Entries +2, +3 and +4 give two file numbers and an argument. loadMapTiles is
                  // called again each frame until it returns 100.
                  if (loadMapTiles(new StringBuffer("D").append(areaTable[scratchX++]), new StringBuffer("D").append(areaTable[scratchX++]), areaTable[scratchX])
                        == 100) {
                     areaLoadStep = 2;
                  }
               } else if (areaLoadStep == 2) {
                  scratchX = playerX - mapScrollX;
                  scratchY = playerY - mapScrollY;
                  cameraLeadX = 0;
                  cameraLeadY = 0;
                  setScroll(scratchX, scratchY);
                  areaLoadStep = 3;
                  areaTextGroup = 3 + areaIndex;
                  loadGroup(areaTextGroup);
                  loadGroup(2);
                  resetArea();
                  frameCounter = 0;
               } else if (areaLoadStep > 2) {
                  // Ticks 3 to 11 fetch slots 0 to 8, one per frame. At 12 loading ends and -1
                  // marks play. The bar below counts these 12 ticks.
                  getSlotFor(-3 + areaLoadStep);
                  ++areaLoadStep;
                  if (areaLoadStep == 12) {
                     areaLoadStep = -1;
                  }
               }

               if (justResumed) {
                  frameCounter = 0;
               }

               if (areaLoadStep == -1) {
                  if (pauseMenuOpen) {
                     drawPauseMenu();
                  } else if (mode != 1 && mode != 5 && mode != 3) {
                     // Key bit 128, or the first frame after a resume, opens the pause menu
                     // instead of running the frame.
                     if ((inputKeys & 128) == 0 && !justResumed) {
                        scratchX = playerX;
                        scratchY = playerY;
                        if (playerState == 1 || playerState == 2) {
                           // directionTable holds three entries per direction; only the first two, x
                           // then y, are added.
                           int directionEntry = direction * 3;
                           cameraLeadX += directionTable[directionEntry++];
                           cameraLeadY += directionTable[directionEntry];
                           // cameraLeadX and cameraLeadY act as a camera speed. It builds up only
                           // while playerState is 1 or 2 and otherwise keeps its value. Horizontal
                           // speed stays within -16 to 16.
                           if (cameraLeadX > 16) {
                              cameraLeadX = 16;
                           } else if (cameraLeadX < -16) {
                              cameraLeadX = -16;
                           }

                           // Vertical speed stays within -16 to 0, so the camera never gains
                           // downward speed here.
                           if (cameraLeadY > 0) {
                              cameraLeadY = 0;
                           } else if (cameraLeadY < -16) {
                              cameraLeadY = -16;
                           }
                        }

                        scratchX += cameraLeadX;
                        scratchY += cameraLeadY;
                        centerOn(scratchX, scratchY);
                        paintMapLayer();
                        updateState();
                        drawWorld();
                     } else {
                        projectileMask = 0;
                        pauseMenuOpen = true;
                        frameCounter = 0;
                     }
                  } else {
                     updateState();
                  }

                  ++frameCounter;
               } else {
                  screenGraphics.setColor(0);
                  screenGraphics.fillRect(0, 0, 132, 159);
                  drawProgressBar(0, 159, 132, 17, areaLoadStep, 12, 0, 5347365, screenGraphics);
               }

               // If this frame left play for a menu, the menu table is restored and scanlineBand
               // dropped.
               if (currentScreen != 0) {
                  keyTable = menuKeyTable;
                  scanlineBand = null;
               }

               frameTime = 66L;
            }

            // The resume flag lasts one frame only.
            justResumed = false;
         }

         screenGraphics = null;
         backGraphics = null;
         frameDone = true;
      }
   }
    public int curType;
    public int curVelX;
    public int curVelY;
    public int curHealth;
    public int curOwner;
    public int curTimer;
    public int curState;

    public void updateActors() {
        int lastBlocker = -1;
        // A point 66 right and 88 below the camera, used as the centre for culling distances.
        int centerX = mapScrollX + 66;
        int centerY = mapScrollY + 88;
        // Ten fixed slots; a type of 0 means the slot is empty and is skipped.
        for (int idx = 0; idx < 10; idx++) {
            if (enemyType[idx] != 0) {
                curType = enemyType[idx];
                curX = actorX[idx];
                curY = actorY[idx];
                curVelX = enemySpeedX[idx];
                curVelY = enemySpeedY[idx];
                curHealth = actorHP[idx];
                curOwner = actorOwners[idx];
                curTimer = actorTimer[idx];
                curState = enemyState[idx];

                // Actors that leave the area around the view are killed
                if (curType != 9 && curType != 3 && curState != 0) {
                    if (curType == 5) {
                        if (objX[curOwner] > mapScrollX + viewWidth || objY[curOwner] > mapScrollY + viewHeight
                                || objX[curOwner] + boxW[curOwner] < mapScrollX || objY[curOwner] + boxH[curOwner] < mapScrollY) {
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
                        objectFlags[owner] &= ~8;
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
                                if ((objectFlags[obj] & 1) != 0) {
                                    objectType[obj] = -1;
                                    if (roll < 30) {
                                        objectType[obj] = 6;
                                        objectSprite[obj] = 12;
                                    } else if (roll < 120 && (ownedWeapons & 4) != 0) {
                                        objectType[obj] = 0;
                                        objectSprite[obj] = 2;
                                    } else if (roll < 180 && (ownedWeapons & 2) != 0) {
                                        objectType[obj] = 0;
                                        objectSprite[obj] = 1;
                                    }
                                    if (objectType[obj] != -1) {
                                        objectFlags[obj] = 0;
                                        // The drop snaps to the 16-pixel grid: 37 becomes 32.
                                        objX[obj] = (short) (curX & ~0xf);
                                        objY[obj] = (short) (curY & ~0xf);
                                        objectParam[obj] = 60;
                                    } else {
                                        // Nothing dropped: the slot is again the hidden pickup of
                                        // type 0 that the map load reserved.
                                        objectType[obj] = 0;
                                    }
                                }
                            }
                        }
                    } else if (curState == 6) {
                        curTimer++;
                        if (curTimer == 3) {
                            chasersAlive--;
                            curState = 7;
                        }
                    }
                    // Every type-1 slot, and type-6 slots in state 2, become the blocker for the
                    // next chaser in slot order.
                    lastBlocker = idx;
                } else if (curType == 3) {
                    if (curState == 0) {
                        // Tick bits 0 and 2 pick one of the four view corners.
                        curX = mapScrollX + (frameCounter & 1) * viewWidth;
                        curY = mapScrollY + (frameCounter >> 2 & 1) * viewHeight;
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
                        addProjectile(curX, curY, -2, -2, 31);
                        addProjectile(curX, curY, -2, 2, 31);
                        addProjectile(curX, curY, 2, -2, 31);
                        addProjectile(curX, curY, 2, 2, 31);
                        curState = 1;
                    } else if (curState == 5) {
                        curState = 2;
                    } else if (curState == 6) {
                        flyersAlive--;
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
                            curVelX += playerStepX * speed << 4;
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
                            curVelY += playerStepY * speed << 4;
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
                                enemyState[spawned] = 2;
                                actorOwners[spawned] = -1;
                            }
                            curHealth++;
                        }
                    } else if (curState == 6) {
                        curState = 7;
                        flyersAlive--;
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
                            objectFlags[obj] = 0;
                            objectType[obj] = 27;
                            objX[obj] = (short) curX;
                            objY[obj] = (short) curY;
                            objectSprite[obj] = 44;
                            objectParam[obj] = 0;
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
                        curX = Math.abs(random.nextInt() % boxW[owner]);
                        if (curX > boxW[owner] >> 1) {
                            curVelX = -4;
                        }
                        curX += objX[owner];
                        curY = objY[owner] + boxH[owner];
                        curState = 2;
                        curHealth = 20;
                        curTimer = 24;
                        curVelY = 0;
                    } else if (curState == 2) {
                        curX += curVelX;
                        if (curX < objX[owner] && curVelX < 0) {
                            curVelX = 4;
                        }
                        if (curX > objX[owner] + boxW[owner] && curVelX > 0) {
                            curVelX = -4;
                        }
                        if (curTimer != 0) {
                            curTimer--;
                        } else if ((playerStepX != 0 || playerStepY != 0 || playerState == 2) && dx != 0 && (dx ^ curVelX) >> 31 == 0) {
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
                        if (curX > objX[owner] + boxW[owner] && curVelX > 0) {
                            curVelX = -8;
                        }
                        curX += curVelX;
                        if (overlaps(playerX, playerY, curX, curY - 6, 40, 27)) {
                            addDamage(30);
                        }
                    } else if (curState == 5) {
                        curX += curVelX;
                        // A hit goes on with the lunge while its countdown runs, else with the patrol.
                        curState = curVelY > 0 ? 3 : 2;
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
                        objectFlags[owner] &= ~8;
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
                                    && overlaps(curX + curVelX, curY + curVelY, actorX[lastBlocker], actorY[lastBlocker], 28, 28)) {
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
                            addProjectile(curX, curY, -2, 0, 31);
                            addProjectile(curX, curY, 2, 0, 31);
                            addProjectile(curX, curY, 0, -2, 31);
                            addProjectile(curX, curY, 0, 2, 31);
                        }
                    } else if (curState == 6) {
                        curTimer++;
                        if (curTimer == 2) {
                            curState = 7;
                            trucksAlive--;
                        }
                    }
                } else if (curType == 8) {
                    if (curState == 0) {
                        int owner = curOwner;
                        curHealth = 1;
                        if (findFreeSpot(40, 40, 127, 458752, 0, 8) == 1) {
                            curState = 1;
                        }
                        objectFlags[owner] &= ~8;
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
                        turretsAlive--;
                    }
                } else if (curType == 9) {
                    // Count the switches that have been triggered
                    int triggered = 0;
                    for (int j = 0; j < 4; j++) {
                        if ((objectFlags[j] & 1) != 0) {
                            triggered++;
                        }
                    }
                    // Bit 8 on object 3 latches this block so it runs only once. Other actors are
                    // set to state 7 directly; slots already processed this frame are removed on
                    // the next pass.
                    if (triggered == 4 && (objectFlags[3] & 8) == 0) {
                        objectParam[curOwner] = 5;
                        pageIndex = 3;
                        objectParam[3] = 0;
                        objectFlags[3] |= 8;
                        mode = 1;
                        frameCounter = 0;
                        projectileMask = 0;
                        for (int j = 0; j < 10; j++) {
                            if (enemyType[j] != 0 && enemyType[j] != 9) {
                                actorHP[j] = 0;
                                enemyState[j] = 7;
                            }
                        }
                        for (int j = 9; j < 13; j++) {
                            objectFlags[j] |= 2;
                        }
                    }
                    if (curState == 0) {
                        // Addition binds tighter than shift, so this is the centre of the owner
                        // object in 1/16-pixel units.
                        curX = objX[curOwner] + (boxW[curOwner] >> 1) << 4;
                        curY = objY[curOwner] + (boxH[curOwner] >> 1) << 4;
                        curState = 1;
                        curHealth = 100;
                        curTimer = 0;
                        objectParam[curOwner] = 0;
                        objectFlags[curOwner] |= 2;
                    } else if (curState == 1) {
                        curTimer++;
                        if (curTimer == 30) {
                            objectFlags[curOwner] &= ~0x80;
                            curState = 2;
                            curTimer = 0;
                            if (objectParam[curOwner] != 0 && triggered != 4) {
                                // objectParam[curOwner] counts retreats (1..4 here), which maps to
                                // objects 9..12, the same range flagged above.
                                objectFlags[objectParam[curOwner] + 8] &= ~2;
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
                                mode = 5;
                                curState = 7;
                                pageIndex = 1;
                                frameCounter = 0;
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
                            curVelX = objX[curOwner] + (boxW[curOwner] >> 1);
                            if (curVelX - playerX < 0) {
                                curVelX = objX[curOwner] + 54;
                            } else {
                                curVelX = objX[curOwner] - 54 + boxW[curOwner];
                            }
                            curVelX <<= 4;
                            curVelX -= curX;
                            curVelX /= 60;
                            curVelY = objY[curOwner] - 54 + boxH[curOwner];
                            curVelY <<= 4;
                            curVelY -= curY;
                            curVelY /= 60;
                            curState = 4;
                            // At most four retreats each fire a trigger from 260 upward and
                            // advance the counter.
                            if (objectParam[curOwner] != 4) {
                                processAction(260 + objectParam[curOwner]);
                                objectFlags[objectParam[curOwner]] &= ~2;
                                objectParam[curOwner]++;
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
                            targetX = objX[curOwner] + (boxW[curOwner] >> 1);
                            targetY = objY[curOwner] + (boxH[curOwner] >> 1);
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
                        objectFlags[curOwner] |= 0x80;
                    }
                    // The burst rate rises as health falls: every 30 ticks at health 100 and every
                    // 5 at health 0.
                    if (triggered == 4 && frameCounter % ((curHealth >> 2) + 5) == 0) {
                        objectFlags[5] = 0;
                        objectType[5] = 27;
                        objX[5] = (short) ((curX >> 4) + random.nextInt() % 27);
                        objY[5] = (short) ((curY >> 4) + random.nextInt() % 23);
                        objectSprite[5] = 44;
                        objectParam[5] = 0;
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
                        objectFlags[curOwner] &= ~8;
                    }
                    // Cooldowns are indexed by type but the base table by type - 1. The value is
                    // reset on every frame spent in state 6.
                    spawnDelay[curType] = baseSpawnDelay[curType - 1];
                }
                // Type 0 marks the slot free once it is written back.
                if (curState == 7) {
                    actorCount--;
                    curType = 0;
                }
                // Helpers and branches work on the cur* copies, so without this write-back every
                // change this frame is lost. The casts hold only while state, type and owner fit
                // in a byte, with owner -1 meaning no owner.
                enemyType[idx] = (byte) curType;
                actorX[idx] = curX;
                actorY[idx] = curY;
                enemySpeedX[idx] = curVelX;
                enemySpeedY[idx] = curVelY;
                actorHP[idx] = curHealth;
                actorOwners[idx] = (byte) curOwner;
                actorTimer[idx] = curTimer;
                enemyState[idx] = (byte) curState;
            }
        }
    }

}
