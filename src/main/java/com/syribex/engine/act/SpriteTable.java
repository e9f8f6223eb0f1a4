/*
 * Stores a fixed pool of animated sprites as parallel arrays indexed by slot, with a free flag for
 * each slot. allocate must run before any other call. addSprite fills slots in order from
 * nextSlot, while spawn searches onward for a free slot and wraps to the start once. setAnimation
 * loads an animation header and the first cell from SpriteFrames. animate then advances one tick
 * per call, steps or wraps frames, and refreshes the hit boxes and the velocity that move applies.
 * A set visible flag mirrors the horizontal box offsets and velocity, and is passed to drawSprite.
 */
package com.syribex.engine.act;

import javax.microedition.lcdui.Graphics;

public class SpriteTable {
    // 动画播放控制
    private byte[] frameLimit;
    /**
     * Per-frame velocity from the cell data. animate copies it into velX and velY, negating X when
     * visible is set.
     */
    private byte[] velXBase;
    private byte[] velYBase;
    /**
     * Tick counter within the current frame, restarted at 1.
     */
    private byte[] frameIndex;
    /**
     * wrapFrame rewinds to loopStart when wrapAround is set, and switches to animation loopTarget
     * when pingPong is set.
     */
    private byte[] loopStart;
    private byte[] loopTarget;
    // 屏幕可见判定范围
    private byte[] halfWidth;
    private byte[] halfHeight;
    // 对象属性
    private byte[] kind;
    private byte[] layer;
    private byte[] extra;
    /**
     * The attack and body boxes are offsets and sizes relative to worldX and worldY. getAttackX
     * and getBodyX mirror the X offsets when visible is set.
     */
    private byte[] attackX;
    private byte[] attackY;
    private byte[] attackWidth;
    private byte[] attackHeight;
    private byte[] bodyX;
    private byte[] bodyY;
    private byte[] bodyWidth;
    private byte[] bodyHeight;
    /**
     * Image cell to draw, taken from the current frame's cell data.
     */
    private byte[] frameId;
    private byte[] velX;
    private byte[] velY;
    private byte[] animType;
    private byte[] spriteId;
    /**
     * Number of frames in the current animation; when frame reaches it, wrapFrame rewinds or
     * switches the animation.
     */
    private short[] frameCount;
    private short[] frame;
    private short[] offsetX;
    private short[] offsetY;
    private short[] offsetZ;
    /**
     * A 16-bit value built from the first two header bytes and passed to SpriteFrames.hitData to
     * find the cell data.
     */
    private short[] frameWord;
    private short[] typeId;
    /**
     * Scratch arrays replaced by each SpriteFrames lookup. They are shared by all slots and read
     * only right after they load.
     */
    private byte[] frameInfo;
    private byte[] cellInfo;
    // 对象位置
    private int nextSlot;
    private int spawnCount;
    private int[] worldX;
    private int[] worldY;
    // 帧数据 - 精灵帧数据
    protected short[][] frameData;
    // 状态标志
    private boolean[] visible;
    private boolean[] pingPong;
    private boolean[] wrapAround;
    private boolean[] onScreen;
    /**
     * Slots available to spawn; allocate sets every one true.
     */
    private boolean[] free;
    private boolean pooled;
    
    /**
     * Stores the flag in pooled; the per-slot arrays are not created until allocate runs.
     */
    public SpriteTable(final boolean flag) {
        this.frameInfo = new byte[6];
        this.cellInfo = new byte[12];
        this.pooled = flag;
        this.spawnCount = 0;
    }
    
    public SpriteTable() {
        this.frameInfo = new byte[6];
        this.cellInfo = new byte[12];
        this.pooled = false;
        this.spawnCount = 0;
    }
    
    /**
     * Replaces each per-slot array with a fresh one of the given size, resets nextSlot and marks
     * every slot free; capacity then returns size.
     */
    public final void allocate(final int size) {
        this.frameLimit = new byte[size];
        this.velXBase = new byte[size];
        this.velYBase = new byte[size];
        this.frameIndex = new byte[size];
        this.loopStart = new byte[size];
        this.loopTarget = new byte[size];
        this.attackHeight = new byte[size];
        this.attackY = new byte[size];
        this.attackWidth = new byte[size];
        this.bodyY = new byte[size];
        this.bodyX = new byte[size];
        this.bodyWidth = new byte[size];
        this.bodyHeight = new byte[size];
        this.attackX = new byte[size];
        this.frameId = new byte[size];
        this.velX = new byte[size];
        this.velY = new byte[size];
        this.animType = new byte[size];
        this.halfWidth = new byte[size];
        this.halfHeight = new byte[size];
        this.kind = new byte[size];
        this.spriteId = new byte[size];
        this.layer = new byte[size];
        this.extra = new byte[size];
        this.frameCount = new short[size];
        this.frame = new short[size];
        this.offsetX = new short[size];
        this.offsetY = new short[size];
        this.offsetZ = new short[size];
        this.frameWord = new short[size];
        this.typeId = new short[size];
        this.frameData = new short[size][];
        this.worldX = new int[size];
        this.worldY = new int[size];
        this.visible = new boolean[size];
        this.pingPong = new boolean[size];
        this.wrapAround = new boolean[size];
        this.onScreen = new boolean[size];
        this.free = new boolean[size];
        this.nextSlot = 0;
        for (int i = 0; i < this.typeId.length; ++i) {
            this.free[i] = true;
        }
    }
    
    /**
     * Writes slot nextSlot without checking the free flag, so an index past capacity throws
     * ArrayIndexOutOfBoundsException. It marks the slot used and visible and starts animation anim
     * at frame 0. Unlike spawn, it does not set onScreen.
     */
    protected final void addSprite(final byte sprite, final int x, final int y, final short type, final byte kindValue, final short offsetXValue, final short offsetYValue, final short offsetZValue, final byte halfWidthValue, final byte halfHeightValue, final byte anim, final short[] frames, final byte layerValue, final byte extraValue) {
        this.worldX[this.nextSlot] = x;
        this.worldY[this.nextSlot] = y;
        this.kind[this.nextSlot] = kindValue;
        this.offsetX[this.nextSlot] = offsetXValue;
        this.offsetY[this.nextSlot] = offsetYValue;
        this.offsetZ[this.nextSlot] = offsetZValue;
        this.halfWidth[this.nextSlot] = halfWidthValue;
        this.halfHeight[this.nextSlot] = halfHeightValue;
        this.spriteId[this.nextSlot] = sprite;
        this.typeId[this.nextSlot] = type;
        this.free[this.nextSlot] = false;
        this.visible[this.nextSlot] = true;
        this.frameData[this.nextSlot] = frames;
        this.layer[this.nextSlot] = layerValue;
        this.extra[this.nextSlot] = extraValue;
        this.setAnimation(this.nextSlot, anim, 0);
        ++this.nextSlot;
    }
    
    public final void setPosition(final int index, final int x, final int y) {
        this.worldX[index] = x;
        this.worldY[index] = y;
    }
    
    public final void setVisible(final int index, final boolean value) {
        this.visible[index] = value;
    }
    
    public final void setOnScreen(final int index, final boolean value) {
        this.onScreen[index] = value;
    }
    
    public final void setFree(final int index, final boolean value) {
        this.free[index] = value;
    }
    
    /**
     * When visible is set, the box is reflected about the origin: the result is -attackX minus the
     * width read as unsigned. For example, attackX 4 and width 10 give -14, so the span 4..14
     * becomes -14..-4. The byte cast wraps any result outside -128..127.
     */
    public final byte getAttackX(final int index) {
        int unsignedOffset = 0;
        if (this.visible[index]) {
            if (this.attackWidth[index] < 0) {
                unsignedOffset = this.attackWidth[index] + 256;
            } else {
                unsignedOffset = this.attackWidth[index];
            }
            return (byte)(-this.attackX[index] - unsignedOffset);
        }
        return this.attackX[index];
    }
    
    public final byte getAttackY(final int index) {
        return this.attackY[index];
    }
    
    public final byte getAttackWidth(final int index) {
        return this.attackWidth[index];
    }
    
    public final byte getAttackHeight(final int index) {
        return this.attackHeight[index];
    }
    
    /**
     * Reflects the body box the same way. A centred box such as bodyX -5 with width 10 maps to 5 -
     * 10 = -5, which leaves it unchanged.
     */
    public final byte getBodyX(final int index) {
        int unsignedOffset = 0;
        if (this.visible[index]) {
            if (this.bodyWidth[index] < 0) {
                unsignedOffset = this.bodyWidth[index] + 256;
            } else {
                unsignedOffset = this.bodyWidth[index];
            }
            return (byte)(-this.bodyX[index] - unsignedOffset);
        }
        return this.bodyX[index];
    }
    
    public final byte getBodyY(final int index) {
        return this.bodyY[index];
    }
    
    public final byte getBodyWidth(final int index) {
        return this.bodyWidth[index];
    }
    
    public final byte getBodyHeight(final int index) {
        return this.bodyHeight[index];
    }
    
    public final int getAnimType(final int index) {
        return this.animType[index];
    }
    
    public final int getFrameId(final int index) {
        return this.frameId[index];
    }
    
    public final int getWorldX(final int index) {
        return this.worldX[index];
    }
    
    public final int getWorldY(final int index) {
        return this.worldY[index];
    }
    
    public final int getVelX(final int index) {
        return this.velX[index];
    }
    
    public final int getVelY(final int index) {
        return this.velY[index];
    }
    
    public final boolean isVisible(final int index) {
        return this.visible[index];
    }
    
    public final byte getKind(final int index) {
        return this.kind[index];
    }
    
    public final short getTypeId(final int index) {
        return this.typeId[index];
    }
    
    public final boolean isFree(final int index) {
        return this.free[index];
    }
    
    public final byte getLayer(final int index) {
        return this.layer[index];
    }
    
    public final byte getExtra(final int index) {
        return this.extra[index];
    }
    
    /**
     * Uses typeId's length as the pool size, since allocate creates every array at the same size.
     */
    public final int capacity() {
        return this.typeId.length;
    }
    
    /**
     * Applies the velocity set by the last animate call, one step per call.
     */
    public final void move(final int index) {
        this.worldX[index] += this.velX[index];
        this.worldY[index] += this.velY[index];
    }
    
    /**
     * The header must load first, because loadHitData needs the frameWord that loadFrameInfo
     * computes.
     */
    public final void setAnimation(final int index, final int anim, final int startFrame) {
        this.frame[index] = (short)startFrame;
        this.animType[index] = (byte)anim;
        this.loadFrameInfo(index);
        this.loadHitData(index);
    }
    
    /**
     * Reads the header like this: bytes 0 and 1 form frameWord, byte 2 is the wrap flag, byte 3 is
     * loopStart, byte 4 is loopTarget, byte 5 is the pingPong flag and byte 7 is frameCount. Byte
     * 1 is the high byte and byte 0 is read unsigned as the low byte, so 2 and -1 give 0x02FF,
     * which is 767.
     */
    private final void loadFrameInfo(final int index) {
        this.frameInfo = SpriteFrames.frameInfo(this.spriteId[index], this.animType[index]);
        this.frameWord[index] = (short)(this.frameInfo[1] << 8 | (this.frameInfo[0] & 0xFF));
        this.wrapAround[index] = (this.frameInfo[2] != 0);
        this.loopStart[index] = this.frameInfo[3];
        this.loopTarget[index] = this.frameInfo[4];
        this.pingPong[index] = (this.frameInfo[5] != 0);
        this.frameCount[index] = (short)this.frameInfo[7];
        this.frameIndex[index] = 1;
    }
    
    /**
     * Copies the 12-byte cell record for the current frame: cell id, tick limit, base X and Y
     * velocity, then the attack box and the body box.
     */
    private final void loadHitData(final int index) {
        this.cellInfo = SpriteFrames.hitData(this.spriteId[index], this.frame[index], this.frameWord[index]);
        this.frameId[index] = this.cellInfo[0];
        this.frameLimit[index] = this.cellInfo[1];
        this.velXBase[index] = this.cellInfo[2];
        this.velYBase[index] = this.cellInfo[3];
        this.attackX[index] = this.cellInfo[4];
        this.attackY[index] = this.cellInfo[5];
        this.attackWidth[index] = this.cellInfo[6];
        this.attackHeight[index] = this.cellInfo[7];
        this.bodyX[index] = this.cellInfo[8];
        this.bodyY[index] = this.cellInfo[9];
        this.bodyWidth[index] = this.cellInfo[10];
        this.bodyHeight[index] = this.cellInfo[11];
    }
    
    /**
     * With frameLimit 3, a frame shows for three calls: the counter goes 1, 2, 3, and the third
     * call advances the frame and resets the counter to 1. A limit of 0 or 1 advances on every
     * call. Hit data reloads only when the frame advances, and after wrapping, so it matches the
     * frame actually shown.
     */
    public final void animate(final int index) {
        if (this.frameIndex[index] >= this.frameLimit[index]) {
            ++this.frame[index];
            this.frameIndex[index] = 1;
            this.wrapFrame(index);
            this.loadHitData(index);
        }
        else {
            ++this.frameIndex[index];
            this.wrapFrame(index);
        }
        // Velocity is recomputed every tick from the current frame's base values, with X negated
        // when visible is set.
        this.velX[index] = (this.visible[index] ? ((byte)(-this.velXBase[index])) : this.velXBase[index]);
        this.velY[index] = this.velYBase[index];
    }
    
    /**
     * Acts only once frame has reached frameCount. Without pingPong, wrapAround rewinds to
     * loopStart; otherwise the frame steps back one, so with 4 frames a frame of 4 becomes 3 and
     * the last frame is held. The tick counter then restarts. With pingPong, the slot switches
     * through setAnimation to animation loopTarget from its first frame.
     */
    private final void wrapFrame(final int index) {
        if (this.pingPong[index]) {
            if (this.frame[index] >= this.frameCount[index]) {
                this.frame[index] = (short)(this.wrapAround[index] ? this.loopStart[index] : (this.frame[index] - 1));
                this.setAnimation(index, this.loopTarget[index], 0);
            }
            return;
        }
        if (this.frame[index] >= this.frameCount[index]) {
            this.frame[index] = (short)(this.wrapAround[index] ? this.loopStart[index] : (this.frame[index] - 1));
            this.frameIndex[index] = 1;
        }
    }
    
    /**
     * Empty per-slot hook that a subclass may override.
     */
    public void update(final int index) {
    }
    
    public final void draw(final Graphics graphics, final int index) {
        SpriteFrames.drawSprite(graphics, this.worldX[index], this.worldY[index], this.spriteId[index], this.frameId[index], this.visible[index]);
    }
    
    /**
     * Both branches apply the same test: the slot's half-extent box, in map-relative coordinates
     * from MapView, against the view rectangle that starts at the map cursor. A shared edge counts
     * as off screen. With cursor X 0 and width 240, relative X 250 with half width 10 reaches 240
     * and is off screen, while 249 reaches 239 and is on screen.
     */
    public final void updateOnScreen(final int index) {
        final short relativeX = MapView.relativeX(this.worldX[index]);
        final short relativeY = MapView.relativeY((long) this.worldY[index]);
        if (this.onScreen[index]) {
            if (relativeX + this.halfWidth[index] <= MapView.getMapCursorX() || relativeY + this.halfHeight[index] <= MapView.getMapCursorY() || relativeX - this.halfWidth[index] >= MapView.getMapCursorX() + MapView.getMapWidth() || relativeY - this.halfHeight[index] >= MapView.getMapCursorY() + MapView.getMapHeight()) {
                this.onScreen[index] = false;
            }
        }
        else if (relativeX + this.halfWidth[index] > MapView.getMapCursorX() && relativeY + this.halfHeight[index] > MapView.getMapCursorY() && relativeX - this.halfWidth[index] < MapView.getMapCursorX() + MapView.getMapWidth() && relativeY - this.halfHeight[index] < MapView.getMapCursorY() + MapView.getMapHeight()) {
            this.onScreen[index] = true;
        }
        else {
            this.onScreen[index] = false;
        }
    }
    
    /**
     * Takes the first free slot at or after nextSlot and fills it from SpriteFrames.spawnInfo:
     * half extents, sprite id and starting animation. It marks the slot on screen, gives it a
     * fresh frame-data array and moves nextSlot past it. If no slot is free, the search restarts
     * once from 0. A second miss, or any exception, drops the spawn and at most prints a console
     * message.
     */
    public final void spawn(final int x, final int y, final short spriteTypeId, byte kindValue, final byte offsetXValue, final boolean visibleValue, final byte offsetYValue, final byte offsetZValue, final byte layerValue, byte extraValue) {
        try {
            boolean found = false;
            int slot = 0;
            for (int i = this.nextSlot; i < this.typeId.length; ++i) {
                if (this.free[i]) {
                    found = true;
                    slot = i;
                    break;
                }
            }
            if (found) {
                final byte[] spawnInfo = SpriteFrames.spawnInfo(spriteTypeId, kindValue);
                this.nextSlot = (short)slot;
                this.worldX[slot] = x;
                this.worldY[slot] = y;
                this.kind[slot] = kindValue;
                this.offsetX[slot] = offsetXValue;
                this.offsetY[slot] = offsetYValue;
                this.offsetZ[slot] = offsetZValue;
                this.halfWidth[slot] = spawnInfo[0];
                this.halfHeight[slot] = spawnInfo[1];
                this.spriteId[slot] = spawnInfo[2];
                this.typeId[slot] = spriteTypeId;
                this.free[slot] = false;
                this.visible[slot] = visibleValue;
                this.onScreen[slot] = true;
                this.layer[slot] = layerValue;
                this.extra[slot] = extraValue;
                this.setAnimation(slot, spawnInfo[3], 0);
                final short[] frames = SpriteFrames.newFrameData();
                this.frameData[slot] = frames;
                ++this.nextSlot;
            }
            else if (this.nextSlot > 0) {
                // 没有空位时从头重新查找
                this.nextSlot = 0;
                this.spawn(x, y, spriteTypeId, kindValue, offsetXValue, visibleValue, offsetYValue, offsetZValue, layerValue, extraValue);
            }
        }
        catch (Exception ex) {
            System.out.println("ActiveSprite Err: " + ex.toString() + " ,SpriteTypeId: " + spriteTypeId);
        }
    }
    
    /**
     * Nulls the per-slot arrays except frameData and resets the counters, then requests garbage
     * collection and pauses the calling thread for 500 ms. allocate must run again before any
     * other method is used. Exceptions, including an interrupt during the pause, are ignored.
     */
    public final void clear() {
        try {
            this.frameLimit = null;
            this.velXBase = null;
            this.velYBase = null;
            this.frameIndex = null;
            this.loopStart = null;
            this.loopTarget = null;
            this.halfWidth = null;
            this.halfHeight = null;
            this.kind = null;
            this.layer = null;
            this.extra = null;
            this.attackX = null;
            this.attackY = null;
            this.attackWidth = null;
            this.attackHeight = null;
            this.bodyX = null;
            this.bodyY = null;
            this.bodyWidth = null;
            this.bodyHeight = null;
            this.frameId = null;
            this.velX = null;
            this.velY = null;
            this.animType = null;
            this.spriteId = null;
            this.frameCount = null;
            this.frame = null;
            this.offsetX = null;
            this.offsetY = null;
            this.offsetZ = null;
            this.frameWord = null;
            this.typeId = null;
            this.nextSlot = 0;
            this.spawnCount = 0;
            this.worldX = null;
            this.worldY = null;
            this.visible = null;
            this.pingPong = null;
            this.wrapAround = null;
            this.onScreen = null;
            this.free = null;
            System.gc();
            Thread.sleep(500L);
        }
        catch (Exception ex) {}
    }
}
