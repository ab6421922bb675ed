package app.launcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long frameStartTime;
    public long lastFrameTime;
    public boolean paused = false;
    public StringBuffer textBuffer = null;
    public int loopIndex = 0;
    public Graphics g2;
    public Graphics g1;
    public byte MODE = 0;
    public byte phase;
    public byte[] rotationMap;
    public Player musicPlayer;
    public ByteArrayInputStream[] waveData;
    public int keyReadIndex;
    public int keyWriteIndex;
    public int keyQueueCount;
    public int keyState;
    public int[] keyPressQueue;
    public int[] keyReleaseQueue;
    public int keyCurrent;
    public int keyPrevious;
    public int keyTriggered;
    public int key_code;
    public int key_action;
    public int key_press;
    public int[] keyRepeat;
    public Random rand;
    public int scroll_bg_px;
    public int scroll_bg_py;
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
    public byte[] attrBytes;
    public int viewX;
    public int viewY;
    public TiledLayer mappingLayer;
    public Image miniMapImage;
    public StringBuffer mpick1 = null;
    public StringBuffer mpick2 = null;
    public int mapin = 100;
    public int subState = 0;
    public int gameCleared = 0;
    public int frameCounter = 0;
    public int[] saveSlot;
    public int[] stageParams;
    public int stageResult;
    public int startPoint;
    public int targetIndex;
    public byte[] stageFlags;
    public int[] ammo;
    public byte[] itemTable;
    public int weaponIndex;
    public int weaponMask;
    public int stateTimer;
    public int lockedTarget;
    public int playerX;
    public int playerY;
    public int spawnTimer;
    public byte playerState;
    public byte playerDirection;
    public byte playerAnim;
    public byte playerFrame;
    public byte playerAction;
    public int health;
    public int[] statusValues;
    public byte sinkDepth;
    public byte blinkFlags;
    public byte currentStage;
    public byte currentArea;
    public int[] playerAnimFrames;
    public int[] scoreTable;
    public int eventCount = 0;
    public int timeCount;
    public int[] effectX;
    public int[] effectY;
    public byte[] effectType;
    public byte objectCount;
    public short[] objectX;
    public short[] objectY;
    public short[] objectOffsetX;
    public short[] objectOffsetY;
    public byte[] objectType;
    public byte[] objectFlags;
    public byte[] objectSprite;
    public byte[] objectTimer;
    public short[] objectTargetX;
    public short[] objectTargetY;
    public int selectedObject;
    public int grabbedObject;
    public byte[] enemyPatterns;
    public byte[] objectState;
    public byte jumpState;
    public byte fallState;
    public byte moveSpeed;
    public byte dashState;
    public byte attackState;
    public byte hitState;
    public byte[] enemyType;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemySpeedX;
    public int[] enemySpeedY;
    public int[] enemyTimer;
    public byte[] enemyState;
    public int[] enemySink;
    public byte[] enemyHealth;
    public int[] bulletData;
    public int[] stock;
    public int[] shotData;
    public int[] enemySprite;
    public byte[] defaultStock;
    public int killCount;
    public int[] eventData;
    public int menuIndex;
    public int saveSlotIndex;
    public byte scene = 1;
    public byte nextScene = 1;
    public byte[] saveBuffer;

    // Takes the next queued key event and updates the held / newly pressed key bits.
    public void cursorProcess() {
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
        keyCurrent = keyState;
        // keyTriggered holds only the bits that are set now but were not set on the previous call.
        keyTriggered = (keyCurrent ^ keyPrevious) & keyCurrent;
        keyPrevious = keyCurrent;
    }

    public void cursorInit() {
        loopIndex = 0;
        while (loopIndex < 16) {
            keyReleaseQueue[loopIndex] = 0;
            keyPressQueue[loopIndex] = 0;
            loopIndex++;
        }
        key_press = 0;
        key_action = 0;
        key_code = 0;
        keyTriggered = 0;
        keyPrevious = 0;
        keyCurrent = 0;
        keyState = 0;
        keyQueueCount = 0;
        keyWriteIndex = 0;
        // The read index starts one slot behind the write index (15 wraps to 0), so the first
        // processed slot is empty.
        keyReadIndex = 15;
    }

    public void mapSet() {
        layerColumns = 9;
        // There is one column more than the 132-pixel view can show at once (9 tiles), so the
        // incoming column can be written without overwriting a visible one.
        layerColumns++;
        layerWidth = layerColumns * 16;
        viewX = 0;
        layerRows = 12;
        layerHeight = layerRows * 16;
        viewY = 0;
        mappingLayer = new TiledLayer(layerColumns, layerRows, miniMapImage, 16, 16);
    }

    public void clean_screen_base() {
        mpick1 = null;
        mpick2 = null;
        mappingLayer = null;
        System.gc();
    }

    public void base_scr_initialize(StringBuffer image4_t, int im_num3_t) {
        InputStream stream = openResource(image4_t.toString());
        skipBytes(stream, im_num3_t);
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
        scroll_bg_px = 0;
        scroll_bg_py = 0;
    }

    // Loads the map in steps; returns 0, 20 or 40 while loading and 100 when done.
    public int map_scr_load(StringBuffer im_url3_t, StringBuffer lv_url3_t, int t_tb_i) {
        // The cached names are the caller's StringBuffer objects themselves, so editing those
        // buffers later changes what counts as already loaded.
        if (mpick1 != null && mpick2 != null && im_url3_t.toString().compareTo(mpick1.toString()) == 0
                && lv_url3_t.toString().compareTo(mpick2.toString()) == 0) {
            return 100;
        }
        if (mapin == 100) {
            clean_screen_base();
            // If an old image is still held, this call only drops it and returns 0. The image is
            // loaded on the next call so the two are never in memory together.
            if (miniMapImage != null) {
                miniMapImage = null;
                System.gc();
                return 0;
            }
            miniMapImage = loadImage(im_url3_t.toString());
            mapin = 20;
            return 20;
        }
        if (mapin == 20) {
            InputStream stream = openResource(lv_url3_t.toString());
            skipBytes(stream, t_tb_i);
            byte data_item = readByte(stream);
            // Each tile-data entry is one map block of 4 x 4 tile ids, 16 bytes long.
            tileData = new byte[data_item * 4 * 4];
            for (int counter = 0; counter < data_item; counter++) {
                readBytes(stream, tileData, counter * 4 * 4, 16);
            }
            // The count byte is read unsigned plus one, giving 1 to 256 attribute bytes.
            int attrCount = toUnsigned(readByte(stream)) + 1;
            attrBytes = new byte[attrCount];
            readBytes(stream, attrBytes, 0, attrCount);
            closeStream(stream);
            mapin = 40;
            return 40;
        }
        // Recording the names last means an interrupted load is not mistaken for a finished one.
        mpick1 = im_url3_t;
        mpick2 = lv_url3_t;
        mapSet();
        mapin = 100;
        return 100;
    }

    public void pageJump(int xx4_t, int yy4_t) {
        // 66 and 88 are half of the 132 x 176 view, so the given point ends up centred.
        xx4_t -= 66;
        yy4_t -= 88;
        // The upper limit is applied before the lower one, so a map smaller than the view pins the
        // scroll at 0.
        if (xx4_t > mapPixelWidth - 132) {
            xx4_t = mapPixelWidth - 132;
        }
        if (yy4_t > mapPixelHeight - 176) {
            yy4_t = mapPixelHeight - 176;
        }
        if (xx4_t < 0) {
            xx4_t = 0;
        }
        if (yy4_t < 0) {
            yy4_t = 0;
        }
        scroll_bg_px = xx4_t;
        scroll_bg_py = yy4_t;
        scr_update();
    }

    public void zensokujun(int fxx4_t, int fyy4_t) {
        scrollTo(fxx4_t - 66, fyy4_t - 88);
    }

    // Scrolls toward the given position by at most 16 pixels per axis and redraws the uncovered edges.
    public void scrollTo(int fxx4_t, int fyy4_t) {
        if (fxx4_t < 0) {
            fxx4_t = 0;
        }
        if (fyy4_t < 0) {
            fyy4_t = 0;
        }
        if (fxx4_t > mapPixelWidth - 132) {
            fxx4_t = mapPixelWidth - 132;
        }
        if (fyy4_t > mapPixelHeight - 176) {
            fyy4_t = mapPixelHeight - 176;
        }
        int xxx4_t;
        if (scroll_bg_px <= fxx4_t) {
            // Moving more than 16 pixels (one tile) per call is held back because only one new
            // column and one new row are written per call; a bigger step would leave stale cells
            // in the wrapping layer. For example, at scroll_bg_px 100 with a target of 150, the
            // view moves to 116 and the column at 248 is written.
            if (scroll_bg_px + 16 < fxx4_t) {
                fxx4_t = scroll_bg_px + 16;
            }
            // The column to refresh is the leading edge: the right edge (x + 132) when moving
            // right or staying put, and the left edge when moving left.
            xxx4_t = fxx4_t + 132;
        } else {
            if (scroll_bg_px - 16 > fxx4_t) {
                fxx4_t = scroll_bg_px - 16;
            }
            xxx4_t = fxx4_t;
        }
        scroll_bg_px = fxx4_t;
        int yyy4_t;
        if (scroll_bg_py <= fyy4_t) {
            if (scroll_bg_py + 16 < fyy4_t) {
                fyy4_t = scroll_bg_py + 16;
            }
            yyy4_t = fyy4_t + 176;
        } else {
            if (scroll_bg_py - 16 > fyy4_t) {
                fyy4_t = scroll_bg_py - 16;
            }
            yyy4_t = fyy4_t;
        }
        scroll_bg_py = fyy4_t;
        data_bg_ryWrite(xxx4_t, scroll_bg_py);
        data_bg_cyWrite(scroll_bg_px, yyy4_t, -1);
    }

    // Copies one map block from (x_copy_from, y_copy_from) to (x_copy_to, y_copy_to) and redraws it.
    public void scr_copy(int x_copy_from, int y_copy_from, int x_copy_to, int y_copy_to) {
        // Blocks are stored row-major, mapBlocksX per row. The copied block is redrawn as 4 rows
        // of 4 tiles at its 64-pixel block origin.
        int s_po_num = y_copy_from * mapBlocksX + x_copy_from;
        int d_pn = x_copy_to + y_copy_to * mapBlocksX;
        blockMap[d_pn] = blockMap[s_po_num];
        int px = x_copy_to << 6;
        int py = y_copy_to << 6;
        for (int x4_t = 3; x4_t >= 0; x4_t--) {
            data_bg_cyWrite(px, py + (x4_t << 4), 4);
        }
    }

    public void scr_update() {
        for (int y4_t = 0; y4_t < layerRows; y4_t++) {
            data_bg_cyWrite(scroll_bg_px, scroll_bg_py + (y4_t << 4), -1);
        }
    }

    // Writes one column of tiles starting at the given map pixel position.
    public void data_bg_ryWrite(int rx, int ry4_t) {
        if (rx < 0) {
            rx = -rx;
        }
        if (ry4_t < 0) {
            ry4_t = -ry4_t;
        }
        if (rx >= mapPixelWidth) {
            rx = mapPixelWidth - 1;
        }
        int ss_pn_rx = rx >> 4;
        // Map tile coordinates map onto layer cells by modulo, matching the wrap used in
        // setScreenTile.
        int mw_cp_rx = ss_pn_rx % layerColumns;
        int ss_pn_ry = ry4_t >> 4;
        int mw_cp_ry = ss_pn_ry % layerRows;
        int sub_x = ss_pn_rx & 3;
        int sub_y = ss_pn_ry & 3;
        int mining_pn = (ss_pn_rx >> 2) + (ss_pn_ry >> 2) * mapBlocksX;
        // The tile id index is block id * 16 + sub_x + sub_y * 4, because each block holds 4 x 4
        // tile ids row by row.
        int data_totalpn = (blockMap[mining_pn] << 4) + sub_x + (sub_y << 2);
        // This is the number of tile rows left below ry4_t inside the map, capped at layerRows, so
        // the walk never leaves blockMap.
        int range = (mapPixelHeight - 1 - ry4_t) >> 4;
        if (range >= layerRows) {
            range = layerRows;
        }
        for (int count = 0; count < range; count++) {
            setTile(mw_cp_rx, mw_cp_ry, tileData[data_totalpn]);
            mw_cp_ry++;
            if (mw_cp_ry == layerRows) {
                mw_cp_ry = 0;
            }
            // After the fourth row of a block, the walk steps one block row down; otherwise it
            // moves 4 entries ahead to the next row of the same block.
            if (++sub_y == 4) {
                mining_pn += mapBlocksX;
                sub_y = 0;
                data_totalpn = (blockMap[mining_pn] << 4) + sub_x + (sub_y << 2);
            } else {
                data_totalpn += 4;
            }
        }
    }

    // Writes one row of tiles starting at the given map pixel position; -1 fills up to the layer width.
    public void data_bg_cyWrite(int rx, int ry4_t, int out_range2) {
        if (rx < 0) {
            rx = -rx;
        }
        if (ry4_t < 0) {
            ry4_t = -ry4_t;
        }
        if (ry4_t >= mapPixelHeight) {
            ry4_t = mapPixelHeight - 1;
        }
        int ss_pn_rx = rx >> 4;
        int mw_cp_rx = ss_pn_rx % layerColumns;
        int ss_pn_ry = ry4_t >> 4;
        int mw_cp_ry = ss_pn_ry % layerRows;
        int sub_x = ss_pn_rx & 3;
        // Unlike data_bg_ryWrite, sub_y is kept pre-multiplied by 4 here, so it is added directly
        // to the index.
        int sub_y = (ss_pn_ry & 3) << 2;
        int mining_pn = (ss_pn_rx >> 2) + (ss_pn_ry >> 2) * mapBlocksX;
        int data_totalpn = (blockMap[mining_pn] << 4) + sub_x + sub_y;
        int d_in_range;
        if (out_range2 == -1) {
            d_in_range = (mapPixelWidth - 1 - rx) >> 4;
            if (d_in_range >= layerColumns) {
                d_in_range = layerColumns;
            }
        } else {
            // An explicit count is used as given, without clamping to the layer or the map;
            // scr_copy passes 4.
            d_in_range = out_range2;
        }
        for (int count = 0; count < d_in_range; count++) {
            setTile(mw_cp_rx, mw_cp_ry, tileData[data_totalpn]);
            mw_cp_rx++;
            if (mw_cp_rx == layerColumns) {
                mw_cp_rx = 0;
            }
            // After the fourth column of a block, the walk moves to the next block to the right;
            // otherwise it moves to the next tile id.
            if (++sub_x == 4) {
                mining_pn++;
                sub_x = 0;
                data_totalpn = (blockMap[mining_pn] << 4) + sub_x + sub_y;
            } else {
                data_totalpn++;
            }
        }
    }

    public void setTile(int col, int row, int n) {
        // Tile ids are stored as signed bytes, so they are brought back to 0..255. TiledLayer
        // cells are 1-based (0 means empty), hence the + 1.
        if (n < 0) {
            n += 256;
        }
        mappingLayer.setCell(col, row, n + 1);
    }

    // Paints the wrapping tile layer, repeating it where the view crosses the layer edge.
    public void setScreenTile() {
        g2.setClip(viewX, viewY, 132, 176);
        // The tile layer is a wrapping buffer, so the view's origin inside it is the scroll
        // position modulo the layer size. With layerWidth 160 and scroll_bg_px 100, the offset is
        // 100, and since 160 - 100 < 132 a second copy is painted 160 pixels to the right.
        int move_point_x = scroll_bg_px % layerWidth;
        int move_point_y = scroll_bg_py % layerHeight;
        ((Layer) mappingLayer).setPosition(viewX - move_point_x, viewY - move_point_y);
        mappingLayer.paint(g2);
        if (layerWidth - move_point_x < 132) {
            ((Layer) mappingLayer).setPosition(viewX - move_point_x + layerWidth, viewY - move_point_y);
            mappingLayer.paint(g2);
        }
        // Up to four copies are painted: the base copy, the right copy, the bottom copy and the
        // bottom-right corner copy.
        if (layerHeight - move_point_y < 176) {
            ((Layer) mappingLayer).setPosition(viewX - move_point_x, viewY - move_point_y + layerHeight);
            mappingLayer.paint(g2);
            if (layerWidth - move_point_x < 132) {
                ((Layer) mappingLayer).setPosition(viewX - move_point_x + layerWidth, viewY - move_point_y + layerHeight);
                mappingLayer.paint(g2);
            }
        }
    }

    public void end_initialize() {
        effectX = new int[8];
        effectY = new int[8];
        effectType = new byte[8];
        enemyType = new byte[10];
        enemyX = new int[10];
        enemyY = new int[10];
        enemySpeedX = new int[10];
        enemySpeedY = new int[10];
        enemyState = new byte[10];
        enemyTimer = new int[10];
        enemySink = new int[10];
        enemyHealth = new byte[10];
        bulletData = new int[22];
        shotData = new int[5];
        stock = new int[11];
        enemySprite = new int[10];
        eventData = new int[80];
        InputStream stream_state = openResource("D7");
        // The tables are read back to back from this offset, so their order and sizes here must
        // match the resource layout.
        skipBytes(stream_state, 5170);
        stageParams = new int[35];
        readInts(stream_state, stageParams, 0, 35);
        stageFlags = new byte[44];
        readBytes(stream_state, stageFlags, 0, 44);
        itemTable = new byte[9];
        readBytes(stream_state, itemTable, 0, 9);
        scoreTable = new int[27];
        readInts(stream_state, scoreTable, 0, 27);
        playerAnimFrames = new int[10];
        readInts(stream_state, playerAnimFrames, 0, 10);
        enemyPatterns = new byte[112];
        readBytes(stream_state, enemyPatterns, 0, 112);
        defaultStock = new byte[10];
        readBytes(stream_state, defaultStock, 0, 10);
        closeStream(stream_state);
        subState = 0;
        statusValues = new int[5];
        ammo = new int[3];
        // A first save entry of -1 marks an empty slot; a new game then starts with defaults and
        // is saved straight away.
        if (saveSlot[0] != -1) {
            for (int x4_t = 0; x4_t < 9; x4_t++) {
                // Each save slot is 9 ints (36 bytes) starting at byte 17; slot 2 starts at 17 +
                // 72 = 89. The field order must match saveData.
                saveSlot[x4_t] = readIntAt(saveBuffer, 17 + saveSlotIndex * 36 + (x4_t << 2));
            }
            gameCleared = saveSlot[0];
            startPoint = saveSlot[1];
            health = saveSlot[2];
            currentStage = (byte) saveSlot[3];
            currentArea = (byte) saveSlot[4];
            ammo[0] = saveSlot[5];
            ammo[1] = saveSlot[6];
            ammo[2] = saveSlot[7];
            weaponMask = saveSlot[8];
            // pick the highest owned weapon that still has ammo, falling back to 0
            weaponIndex = 2;
            while (((weaponMask & 1 << weaponIndex) == 0 || ammo[weaponIndex] == 0) && weaponIndex != 0) {
                weaponIndex--;
            }
        } else {
            gameCleared = 0;
            startPoint = 0;
            health = 32;
            currentStage = 0;
            currentArea = 0;
            ammo[0] = 0;
            ammo[1] = 0;
            ammo[2] = 0;
            weaponMask = 1;
            saveData();
        }
        nextScene = 0;
    }

    public void DateInit() {
        releaseResources();
        statusValues = null;
        ammo = null;
        effectX = null;
        effectY = null;
        effectType = null;
        enemyType = null;
        enemyX = null;
        enemyY = null;
        enemySpeedX = null;
        enemySpeedY = null;
        enemyState = null;
        enemyTimer = null;
        enemySink = null;
        enemyHealth = null;
        bulletData = null;
        shotData = null;
        stock = null;
        enemySprite = null;
        eventData = null;
        stageParams = null;
        stageFlags = null;
        itemTable = null;
        scoreTable = null;
        playerAnimFrames = null;
        enemyPatterns = null;
        defaultStock = null;
        subState = 0;
        System.gc();
        // A stageResult of 5 takes precedence over health when choosing the next scene.
        if (stageResult == 5) {
            nextScene = 16;
        } else if (health > 0) {
            nextScene = 3;
        } else {
            nextScene = 15;
        }
        scene = nextScene;
    }

    public void saveData() {
        saveSlot[0] = gameCleared;
        saveSlot[1] = startPoint;
        saveSlot[2] = health;
        saveSlot[3] = currentStage;
        saveSlot[4] = currentArea;
        saveSlot[5] = ammo[0];
        saveSlot[6] = ammo[1];
        saveSlot[7] = ammo[2];
        saveSlot[8] = weaponMask;
        for (int x4_t = 0; x4_t < 9; x4_t++) {
            writeInt(saveSlot[x4_t], saveBuffer, 17 + saveSlotIndex * 36 + (x4_t << 2));
        }
        saveRecords();
    }

    public void loadData() {
        timeCount = 0;
        eventCount = 0;
        jumpState = 0;
        fallState = 0;
        moveSpeed = 1;
        dashState = 0;
        attackState = 0;
        hitState = 0;
        stageResult = 0;
        selectedObject = -1;
        grabbedObject = -1;
        targetIndex = -1;
        lockedTarget = -1;
        killCount = 0;
        sinkDepth = 0;
        blinkFlags = 0;
        for (int index = 0; index < 10; index++) {
            enemyType[index] = 0;
        }
        // stock[0] is not reset from the defaults; only entries 1 to 10 are taken from
        // defaultStock.
        for (int index = 1; index < 11; index++) {
            stock[index] = defaultStock[index - 1];
        }
        if (gameCleared != 0) {
            health = 127;
        }
        playerAction = 0;
        playerState = 4;
        // Saving here persists the reset stage state right away.
        saveData();
    }

    // Reads the start points and the object table of a level; two extra object slots are reserved at the end.
    public void initStage(InputStream in4_s_t) {
        byte entryCount = readByte(in4_s_t);
        for (byte index = 0; index < entryCount; index++) {
            // Only the start point selected by startPoint is read; every other 6-byte entry is
            // skipped. Its coordinates are snapped down to a multiple of 16.
            if (index == startPoint) {
                playerX = readShort(in4_s_t) & ~0xf;
                playerY = readShort(in4_s_t) & ~0xf;
                playerDirection = (byte) readShort(in4_s_t);
            } else {
                skipBytes(in4_s_t, 6);
            }
        }
        objectCount = readByte(in4_s_t);
        objectCount += 2;
        objectX = new short[objectCount];
        objectY = new short[objectCount];
        objectOffsetX = new short[objectCount];
        objectOffsetY = new short[objectCount];
        objectType = new byte[objectCount];
        objectFlags = new byte[objectCount];
        objectSprite = new byte[objectCount];
        objectTimer = new byte[objectCount];
        objectTargetX = new short[objectCount];
        objectTargetY = new short[objectCount];
        objectState = new byte[objectCount];
        // Each object record is 16 bytes in this exact field order. The two reserved slots at the
        // end are never read from the stream.
        for (byte index = 0; index < objectCount - 2; index++) {
            objectType[index] = readByte(in4_s_t);
            objectFlags[index] = readByte(in4_s_t);
            objectSprite[index] = readByte(in4_s_t);
            objectX[index] = readShort(in4_s_t);
            objectY[index] = readShort(in4_s_t);
            objectOffsetX[index] = readShort(in4_s_t);
            objectOffsetY[index] = readShort(in4_s_t);
            objectTimer[index] = readByte(in4_s_t);
            objectTargetX[index] = readShort(in4_s_t);
            objectTargetY[index] = readShort(in4_s_t);
        }
        // The reserved slots get flag 1, timer 0 and target -1; their type and position stay at
        // the array default of 0.
        for (byte index = 2; index > 0; index--) {
            objectFlags[objectCount - index] = 1;
            objectTimer[objectCount - index] = 0;
            objectTargetX[objectCount - index] = -1;
            objectTargetY[objectCount - index] = -1;
        }
    }

    public void monsterPaint(int idx4_t) {
        // The last object slot blinks: it is skipped on even frames while its timer is below 20.
        if (idx4_t == objectCount - 1 && objectTimer[idx4_t] < 20 && (frameCounter & 1) == 0) {
            return;
        }
        int imgnoy4_t = objectSprite[idx4_t] + 131072;
        int px4_t = objectX[idx4_t] - scroll_bg_px;
        int py4_t = objectY[idx4_t] - scroll_bg_py;
        // Flag 0x20 shifts the drawing position by the object's offset. Flag 0x10 clips the frame
        // size by that offset, and flag 0x40 additionally passes the negated offset as the clip
        // origin.
        if ((objectFlags[idx4_t] & 0x20) != 0) {
            px4_t += objectOffsetX[idx4_t];
            py4_t += objectOffsetY[idx4_t];
        }
        if ((objectFlags[idx4_t] & 0x10) != 0) {
            int t_cy3 = 0;
            int t_cx3 = 0;
            if ((objectFlags[idx4_t] & 0x40) != 0) {
                t_cx3 = -objectOffsetX[idx4_t];
                t_cy3 = -objectOffsetY[idx4_t];
            }
            drawSpriteClipped(px4_t, py4_t, imgnoy4_t, g2, g1, t_cx3, t_cy3,
                    getFrameWidth(imgnoy4_t) - objectOffsetX[idx4_t], getFrameHeight(imgnoy4_t) - objectOffsetY[idx4_t]);
        } else {
            drawSprite(px4_t, py4_t, imgnoy4_t, g2, g1);
        }
    }

    public void master_Paint() {
        // Bit 0 of blinkFlags hides the player for the whole frame.
        if ((blinkFlags & 1) != 0) {
            return;
        }
        boolean f_at = false;
        if (playerAction == 2) {
            // Attacking with no ammo for the current weapon forces frame 0, so the weapon is drawn
            // only on frame 1 with ammo.
            if (ammo[weaponIndex] == 0) {
                playerFrame = 0;
            } else if (playerFrame == 1) {
                f_at = true;
            }
        }
        // Each direction has 9 frames, and only the even entries of playerAnimFrames are used.
        // With a base of 20, frame 1 and direction 2, the result is 39.
        int imgno_mc = playerAnimFrames[playerAnim << 1] + playerFrame + playerDirection * 9;
        // the weapon is drawn behind the player for most directions and in front for directions 6 to 8
        if (f_at && playerDirection != 7 && playerDirection != 6 && playerDirection != 8) {
            drawSprite(playerX - scroll_bg_px, playerY - scroll_bg_py + sinkDepth, 65544 + weaponIndex * 9 + playerDirection, g2, g1);
            f_at = false;
        }
        // The body is moved down and cut at the bottom by sinkDepth so it appears sunk in place.
        drawSpriteClipped(playerX - scroll_bg_px, playerY - scroll_bg_py + sinkDepth, imgno_mc, g2, g1, 0, 0,
                getFrameWidth(imgno_mc), getFrameHeight(imgno_mc) - sinkDepth);
        if (f_at) {
            drawSprite(playerX - scroll_bg_px, playerY - scroll_bg_py + sinkDepth, 65544 + weaponIndex * 9 + playerDirection, g2, g1);
        }
    }

    // A negative index (-no - 1) draws the enemy's second layer instead of its body.
    public void enemyPaint(int no) {
        boolean inv = false;
        if (no < 0) {
            // Index -1 maps to enemy 0 and -2 maps to enemy 1.
            no = -no - 1;
            inv = true;
        }
        // State 0 marks an unused enemy slot.
        if (enemyState[no] == 0) {
            return;
        }
        int x3_t = enemyX[no] - scroll_bg_px;
        int y3_t = enemyY[no] - scroll_bg_py;
        if (enemyType[no] == 1) {
            if (inv) {
                if (enemyState[no] != 1) {
                    drawSprite(x3_t, y3_t, 0, g2, g1);
                }
            } else {
                int imgno_t = 524288;
                if (enemySpeedY[no] < 0) {
                    imgno_t = 524308;
                }
                if (enemySpeedX[no] < 0) {
                    imgno_t += 10;
                }
                if (enemyState[no] == 1) {
                    imgno_t += 7;
                    if (enemySink[no] > 0) {
                        drawSpriteClipped(x3_t, y3_t + enemySink[no], imgno_t, g2, g1, 0, 0,
                                getFrameWidth(imgno_t), getFrameHeight(imgno_t) - enemySink[no]);
                    } else {
                        // A zero or negative sink picks an earlier frame; a sink of -16 subtracts
                        // 2 from the frame number.
                        drawSprite(x3_t, y3_t, imgno_t - (enemySink[no] >> 3), g2, g1);
                    }
                } else {
                    if (enemyState[no] == 2) {
                        // This cycles through 3 frames, changing every second frame.
                        imgno_t += (frameCounter >> 1) % 3;
                    } else if (enemyState[no] == 3) {
                        imgno_t += 4;
                        imgno_t += enemySink[no] >> 2;
                    } else if (enemyState[no] == 5) {
                        // In state 5, even frames show the flash frame (+3).
                        if ((frameCounter & 1) == 0) {
                            imgno_t += 3;
                        } else {
                            imgno_t += (frameCounter >> 1) % 3;
                        }
                    } else if (enemyState[no] == 6) {
                        imgno_t += 6;
                    }
                    // enemySprite keeps the last frame drawn for this enemy.
                    enemySprite[no] = imgno_t;
                    drawSprite(x3_t, y3_t, imgno_t, g2, g1);
                }
            }
        } else if (enemyType[no] == 3) {
            if (enemyState[no] == 5 && (frameCounter & 1) == 0) {
                drawSprite(x3_t, y3_t, 196611, g2, g1);
            } else {
                drawSprite(x3_t, y3_t, 196608, g2, g1);
                drawSprite(x3_t, y3_t, 196609 + (frameCounter >> 1 & 1), g2, g1);
            }
            enemySprite[no] = 196611;
        } else if (enemyType[no] == 7) {
            // position is kept in 1/16 pixel units
            int fx = (enemyX[no] >> 4) - scroll_bg_px;
            int fy = (enemyY[no] >> 4) - scroll_bg_py;
            int imgno_t = 262148 + enemySink[no];
            if (inv) {
                drawSprite(fx, fy, imgno_t + 1, g2, g1);
            } else {
                drawSprite(fx, fy - 64, imgno_t, g2, g1);
            }
        } else if (enemyType[no] == 10) {
            int imgno_t = 262152;
            if (inv) {
                drawSprite(x3_t, y3_t, imgno_t + 1, g2, g1);
            } else {
                drawSprite(x3_t, y3_t - enemyTimer[no], imgno_t, g2, g1);
            }
        } else if (enemyType[no] == 5) {
            int imgno_t = 327680;
            if (enemySpeedX[no] < 0) {
                imgno_t += 3;
            }
            drawSpriteClipped(x3_t, y3_t + enemySink[no], imgno_t, g2, g1, 0, 0,
                    getFrameWidth(imgno_t), getFrameHeight(imgno_t) - enemySink[no]);
            int overlay = -1;
            if (enemyState[no] == 5) {
                overlay = 327682;
                if ((frameCounter & 1) == 0) {
                    overlay = 327681;
                }
            } else if (enemyState[no] == 3) {
                overlay = 327681;
            }
            if (overlay != -1) {
                if (enemySpeedX[no] < 0) {
                    overlay += 3;
                }
                drawSprite(x3_t, y3_t + enemySink[no], overlay, g2, g1);
                enemySprite[no] = overlay;
            }
        } else if (enemyType[no] == 6) {
            int imgno_t = 393216;
            if (enemyState[no] == 5 && (frameCounter & 1) == 0) {
                imgno_t = 393217;
            } else if (enemyState[no] == 6) {
                imgno_t = 393218;
            }
            drawSpriteClipped(x3_t, y3_t + enemySink[no], imgno_t, g2, g1, 0, 0,
                    getFrameWidth(imgno_t), getFrameHeight(imgno_t) - enemySink[no]);
            enemySprite[no] = 393216;
        } else if (enemyType[no] == 9) {
            // position is kept in 1/16 pixel units
            int fx = (enemyX[no] >> 4) - scroll_bg_px;
            int fy = (enemyY[no] >> 4) - scroll_bg_py;
            if (enemyState[no] == 6) {
                int paint3_y2 = enemySink[no];
                // The sink is capped at the 47-pixel frame height so the clipped height never goes
                // negative.
                if (paint3_y2 > 47) {
                    paint3_y2 = 47;
                }
                drawSpriteClipped(fx, fy + paint3_y2, 589824, g2, g1, 0, 0, 54, 47 - paint3_y2);
            } else {
                drawSprite(fx, fy, 589824, g2, g1);
                if (enemyState[no] == 5) {
                    drawSprite(fx, fy, 589825 + (rand.nextInt() & 3), g2, g1);
                }
            }
            enemySprite[no] = 589824;
        } else if (enemyType[no] == 8 && inv) {
            int imgno_t = 458752;
            if (enemyTimer[no] < 10) {
                imgno_t++;
            }
            drawSprite(x3_t, y3_t, imgno_t, g2, g1);
        }
    }
}
