package com.syribex.engine.act;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 精灵数据: per sprite index its modules (x, y, w, h), frames, actions and image,
 * as MapLoader reads them from the files NAME.mod, NAME.frm, NAME.act and NAME.png.
 */
public class SpriteFrames {
	protected static short[][] modules;
	private static byte[][] frames;
	private static byte[][] actions;
	private static Image[] images;

	protected static void load(String[] p_names){
		modules = new short[p_names.length][];
		frames = new byte[p_names.length][];
		actions = new byte[p_names.length][];
		images = new Image[p_names.length];
		for(int i=0; i<p_names.length; i++){
			modules[i] = MapLoader.loadModules(p_names[i] + ".mod");
			frames[i] = MapLoader.loadFrames(p_names[i] + ".frm");
			actions[i] = MapLoader.loadActions(p_names[i] + ".act");
			images[i] = MapLoader.loadImage(p_names[i] + ".png");
		}
	}

	public static byte[] spawnInfo(int p_type, int p_kind){
		return SpriteManager.getSpriteInfo(p_type, p_kind);
	}

	public static short[] newFrameData(){
		return SpriteManager.getModules();
	}

	/** @return the 8 bytes of an action: step offset, loop, loop start, next action, chain, unused, step count */
	public static byte[] frameInfo(int p_sprite, int p_action){
		byte[] result = new byte[8];
		System.arraycopy(actions[p_sprite], 2 + 8 * p_action, result, 0, 8);
		return result;
	}

	/** @return the 12 bytes of a step: frame id, ticks, velX, velY, box A and box B (x, y, w, h) */
	public static byte[] hitData(int p_sprite, int p_step, int p_offset){
		byte[] result = new byte[12];
		System.arraycopy(actions[p_sprite], p_offset + 12 * p_step, result, 0, 12);
		return result;
	}

	/** Draws frame p_frameId at map coordinates; each of its modules is placed relative to the sprite origin */
	public static void drawSprite(Graphics g, int p_x, int p_y, int p_sprite, int p_frameId, boolean p_mirrored){
		byte[] frame = frames[p_sprite];
		short[] module = modules[p_sprite];
		int pos = (frame[3 + 3 * p_frameId] << 8) | (frame[2 + 3 * p_frameId] & 0xff);
		int x = MapView.relativeX(p_x);
		int y = MapView.relativeY(p_y);
		for(int i=0; i<frame[4 + 3 * p_frameId]; i++, pos+=6){
			int m = 4 * (frame[pos] & 0xff);
			int offsetX = (short)(frame[pos+3] << 8 | frame[pos+2] & 0xff);
			int offsetY = (short)(frame[pos+5] << 8 | frame[pos+4] & 0xff);
			g.drawRegion(images[p_sprite], module[m], module[m+1], module[m+2], module[m+3],
					p_mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
					p_mirrored ? x - offsetX - module[m+2] : x + offsetX, y + offsetY,
					Graphics.LEFT | Graphics.TOP);
		}
	}
}
