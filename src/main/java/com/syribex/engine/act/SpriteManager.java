package com.syribex.engine.act;

/**
 * 精灵注册表: the level's object list. Object i is sprite i; its type id,
 * start action and visible half size are what a sprite of that type spawns with.
 */
public class SpriteManager {
	public static short[][] extProperties;//扩展属性
	private static short[] objectTypes;
	private static byte[] objectActions;
	private static byte[] objectHalfWidths;
	private static byte[] objectHalfHeights;
	private static byte[] objectParams;
	private static String[] objectNames;
	private static int lastSprite = 0;//最近查找的精灵

	protected static void allocateObjects(int p_count){
		objectTypes = new short[p_count];
		objectActions = new byte[p_count];
		objectHalfWidths = new byte[p_count];
		objectHalfHeights = new byte[p_count];
		objectParams = new byte[p_count];
		objectNames = new String[p_count];
	}

	protected static void setObject(int p_index, short p_type, byte p_action, byte p_halfWidth, byte p_halfHeight, byte p_param, String p_name){
		objectTypes[p_index] = p_type;
		objectActions[p_index] = p_action;
		objectHalfWidths[p_index] = p_halfWidth;
		objectHalfHeights[p_index] = p_halfHeight;
		objectParams[p_index] = p_param;
		objectNames[p_index] = p_name;
	}

	/**
	 * Reads the object list and loads every sprite it names (modules, frames, actions, image).
	 * Call it after MapLoader.loadResource and before MapView.loadEntities.
	 */
	public static void loadSprites(String p_objectList){
		MapLoader.loadObjects(p_objectList);
		SpriteFrames.load(objectNames);
	}

	/**
	 * @return {halfWidth, halfHeight, sprite index, start action} of the sprite of this type,
	 * the entry whose parameter equals p_kind where the list has one
	 */
	public static byte[] getSpriteInfo(int p_type, int p_kind){
		int found = -1;
		for(int i=0; i<objectTypes.length; i++){
			if(objectTypes[i] == p_type && (found < 0 || objectParams[i] == p_kind)){
				found = i;
			}
		}
		if(found < 0){
			System.out.println("Sprite type not found: " + p_type);
			found = 0;
		}
		lastSprite = found;
		return new byte[]{objectHalfWidths[found], objectHalfHeights[found], (byte)found, objectActions[found]};
	}

	/** @return the modules of the sprite last looked up */
	public static short[] getModules(){
		return SpriteFrames.modules[lastSprite];
	}
}
