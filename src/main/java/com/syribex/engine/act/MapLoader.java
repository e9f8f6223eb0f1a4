/*
 * Loads a packed resource archive into one byte array and parses map, tile, object, sprite and
 * animation records out of it. loadResource reads an index of names with offsets and sizes, then
 * copies the file into data. seekResource finds a name and moves the shared cursor readPos, and
 * the record loaders step readPos through little-endian fields, filling static fields of MapView
 * and SpriteManager or returning packed arrays. loadResource must come first, loadMap before
 * loadTiles and loadSpriteInfo, and loadSpriteInfo before the readNextSprite calls.
 */
package com.syribex.engine.act;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 地图数据读取类
 * 
 */
public class MapLoader {
	/*****************************************************************************
	 *  变量定义
	 ******************************************************************************/
	private static String[] resourceNames;//资源名称
	/**
	 * Positions are counted from the first byte of the archive file, index included, because
	 * loadResource copies the file from its start.
	 */
	private static int[] resourceOffsets;//资源偏移
	private static int[] resourceSizes;//资源大小
	private static byte[] data;
	private static String tileImageName;//地图贴图文件名称
	/**
	 * Taken from the map record by loadMap and then used by loadTiles as the name of the tile
	 * record to seek.
	 */
	private static String mapName;//地图名称
	private static String spriteImageName;//地图精灵图文件名称
	private static byte mapVersion = 0;
	//资源相关
	private static int dataLength;
	private static Object owner = new Object();//data loader
	private static InputStream resourceStream;//file handler
	/**
	 * Shared cursor into data: seekResource sets it to a record's start, and each record loader
	 * moves it past every field it reads.
	 */
	private static int readPos = 0;//读取文件资源指针
	private static int readLength = 0;//待读取资源的大小
	

	/**
	 * Must run before any other loader. Sizes data as the end of the last index entry, e.g. last
	 * offset 500 and size 100 give 600 bytes, so that entry must end furthest into the file.
	 */
	public static void loadResource(String p_ResFilePartName){
		try{
			readIndex("/" + p_ResFilePartName);
			dataLength = resourceOffsets[resourceNames.length - 1] + resourceSizes[resourceNames.length - 1];
			resourceStream = owner.getClass().getResourceAsStream("/" + p_ResFilePartName);
			data = new byte[dataLength];
			new DataInputStream(resourceStream).readFully(data, 0, dataLength);
			resourceStream.close();
			resourceStream = null;
		}catch(Exception e){
			System.out.println("res init err: "+e.toString());
		}
	}
	
	/**
	 * 加载地图文件
	 * 
	 * */
	protected static void loadMap(String p_res){
		// Map record: two skipped bytes, version, 20-byte map name, 20-byte sprite record name,
		// layer, row and column counts, start row and column, all tile layers, then the collision
		// grid.
		byte[] arrByte1 = new byte[20];//str地图区域名 
		int i = 0;
		int j = 0;
		int k = 0;
		try{
			if(seekResource(p_res)){
				readPos+=2;
				mapVersion = data[readPos]; //地图版本
				readPos++;
				// read map name
				System.arraycopy(data, readPos, arrByte1, 0, 20);
				mapName = bytesToString(arrByte1);
				readPos+=20;
				//read map image name
				System.arraycopy(data, readPos, arrByte1, 0, 20);
				spriteImageName = bytesToString(arrByte1);
				readPos+=20;
				
				i = data[readPos];//地图层
				readPos++;
				// Little-endian 16-bit read: bytes 0x2C then 0x01 give 0x012C, 300; masking the
				// low byte stops its sign from spreading into the high bits.
				j = (short)(data[readPos+1] << 8 | data[readPos] & 0xff);//地图行
				readPos+=2;
				k = (short)(data[readPos+1] << 8 | data[readPos] & 0xff);//地图列
				readPos+=2;
				
				MapView.startRow = data[readPos];
				readPos++;
				MapView.startCol = data[readPos];
				readPos++;
				
				MapView.mapLayers = new byte[i][j][k];
				MapView.collision = new byte[j][k];
				// Tiles are stored layer by layer, row by row, one byte each: 2 layers of 10 by 15
				// take 300 bytes, followed at once by 150 collision bytes.
				for(int m=0; m<MapView.mapLayers.length; m++){
					for(int n=0; n<MapView.mapLayers[0].length; n++){
						for(int i1 =0; i1<MapView.mapLayers[0][0].length; i1++){
							MapView.mapLayers[m][n][i1] = data[readPos];
							readPos++;
						}
					}
				}
				for(int x=0; x<MapView.mapLayers[0].length; x++){
					for(int y=0; y<MapView.mapLayers[0][0].length; y++){
						MapView.collision[x][y] = data[readPos];
						readPos++;
					}
				}
			}
			arrByte1 = null;
			System.gc();
		}catch(Exception e){
				System.out.println("Load map err: "+e.toString()+" MapName:"+p_res);
		}
	}
	
	/**
	 * Needs loadMap first, since the tile record is found under mapName.
	 */
	protected static void loadTiles(){
		byte[] arrByte = new byte[20];
		try{
			if(seekResource(mapName)){
				System.arraycopy(data, readPos, arrByte, 0, 20);
				tileImageName = bytesToString(arrByte);// 读取图片索引文件名
				// Swaps the last four characters for .png, e.g. abc.xyz becomes abc.png, which
				// loadImage then seeks in the archive.
				tileImageName = tileImageName.substring(0, tileImageName.length() - 4) +".png";
				readPos+=20;
		
				int n = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
				readPos+=2;
				// Filled from index 1, leaving index 0 unused, which matches MapView.drawTiles
				// skipping tile 0 as empty.
				MapView.tileOffsetX = new short[n+1];
				MapView.tileOffsetY = new short[n+1];
				for(int j = 1; j < n + 1; j++){
					// Each entry takes 9 bytes: one skipped byte, the tile's x and y in the sheet,
					// then four skipped bytes.
					readPos++;
					MapView.tileOffsetX[j] = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
					readPos+=2;
					MapView.tileOffsetY[j] = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
					readPos+=2;
					readPos += 4;
				}
			}
			arrByte = null;
		}catch(Exception e){
			System.out.println("Load Tile Err:" + e.toString());
		}
	}
	
	protected static Image getTileImage(){
		return loadImage(tileImageName);
	}
	
	//读取地图对象列表
	protected final static void loadObjects(String p_oblFile){
		// Object record: a count byte, then 27 bytes per object (type, action, width, height,
		// 20-byte sprite name, parameter byte), each passed to SpriteManager.setObject.
		byte[] arrByte = new byte[20];			
		try{
			if(seekResource(p_oblFile)){
				byte obstacleCount = data[readPos];
				readPos++;
				SpriteManager.allocateObjects(obstacleCount);
				for(int i=0; i<obstacleCount; i++){
					short type = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
					readPos+=2;
					short action = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
					readPos+=2;
					byte loadWidth = data[readPos];
					readPos++;
					byte loadHeight = data[readPos];
					readPos++;
					System.arraycopy(data, readPos, arrByte, 0, 20);
					String retSpriteName = bytesToString(arrByte);//精灵文件名
					readPos+=20;
					byte loadCountDelta = data[readPos];//用做参数
					readPos++;
					SpriteManager.setObject(i, type, (byte)action, loadWidth, loadHeight, loadCountDelta, retSpriteName);
				}
			}
		}catch(Exception e){
			System.out.println("load LoadOblFile error"+e.toString());
		}
	}
	
	/**
	 * Needs loadMap first, since the record is found under spriteImageName. Returns three
	 * little-endian counts and leaves readPos on the first 44-byte sprite record; a missing record
	 * leaves all six bytes zero.
	 */
	protected final static byte[] loadSpriteInfo(){
		byte[] arrData =new byte[6];
		try{
			if(seekResource(spriteImageName)){
				//得到Type0,1,2精灵总数
				readPos += 2;//total length
				System.arraycopy(data, readPos, arrData, 0, 6);
				readPos += 6;
			}
		}catch(Exception e){
			System.out.println("LoadSpriteInMap error"+e.toString());
		}
		return arrData;
	}
	/**
	 * 读取下一个精灵
	 * @return byte[] data array
	 */
	protected final static byte[] readNextSprite(){
		// Copies the 44 bytes at readPos without seeking, so it continues from loadSpriteInfo or
		// the previous call; any seek in between moves the cursor.
		byte[] arrByte = new byte[44];
		try{
			System.arraycopy(data, readPos, arrByte, 0, 44);
			readPos+=44;
		}catch(Exception e){
			System.out.println("Get_NextSprite error"+e.toString());
		}
		return arrByte;
	}
	

	public static Image loadImage(String p_imageName){
		Image image = null;
		if(seekResource(p_imageName)){
			image = Image.createImage(data, readPos, readLength);
		}
		return image;
	}
/*****************************************************************************
 * Functions for loading the data file
 ******************************************************************************/
	protected static short[] loadModules(String filename)
	{
		// Module record: a 20-byte name, a count, then four shorts per module returned flat; 3
		// modules give 12 shorts.
		int j = 0; 
		short[] result = null;
		try{
			if(seekResource(filename)){
				readPos+=20;
				j = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
				readPos+=2;
				result = new short[j * 4];
				for (int l = 0; l < j * 4; l++){
					result[l] = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
					readPos+=2;
				}
			}
		}catch(Exception e){
			System.out.println("LoadModule Err: "+e.toString()+filename);
		}
		return result;
	}
	
	/**
	 * Two passes over the frame record: the first only measures, the second builds a table of
	 * frames followed by their 6-byte pieces.
	 */
	protected static byte[] loadFrames(String filename){
		byte[] result = null;
		try{
			if(seekResource(filename)){
				readPos+=20;
				short j1 = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
				readPos+=2;
				// Size is 2 count bytes plus 3 per frame plus 6 per piece; frames of 1 and 2
				// pieces give 2+6+6+12 = 26, with pieces starting at 8 and 14.
				short i = (short)(2 + 3 * j1);
				for(int j = 0; j < j1; j++){
					short k = data[readPos];
					readPos++;
					i += 6 * k;
					readPos+=6 * k;
				}
				seekResource(filename);
				result = new byte[i];
				readPos+=20;
				short j2 = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
				result[0] = data[readPos];
				result[1] = data[readPos+1];
				readPos+=2;
				short k2 = (short)(2 + 3 * j2);
				for(int l2 = 0; l2 < j2; l2++){
					short i1 = data[readPos];
					readPos++;
					// Each frame entry holds its pieces' start in result as two little-endian
					// bytes, followed by its piece count.
					result[2 + 3 * l2] = (byte)((k2 << 8) >> 8 & 0xff);
					result[3 + 3 * l2] = (byte)((k2 >> 8) & 0xff);
					result[4 + 3 * l2] = (byte)i1;
					System.arraycopy(data, readPos, result, k2, 6 * i1);
					readPos += 6 * i1;
					k2 += 6 * i1;
				}
			}
		}catch(Exception e){
			System.out.println("LoadFrames Err: "+e.toString()+filename);
		}
		return result;
	}
	
	protected static byte[] loadActions(String filename)
	{
		// Rebuilt in two passes: a 2-byte count, an 8-byte entry per action, then 12 bytes per
		// frame, where the source spends a 20-byte name and 5 bytes per action and 22 bytes per
		// frame.
		byte[] result = null;
		try{
			if(seekResource(filename)){
				readPos+=20;
				short j = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
				readPos+=2;
				// One action of 3 frames gives 2+8+36 = 46 bytes, with its frames starting at 10.
				short i = (short)(2 + 8 * j);
				for (int j1 = 0; j1 < j; j1++) {
					readPos+=20;
					short k1 = data[readPos];
					readPos++;
					i += 12 * k1;
					readPos+=22 * k1 + 5;
				}
				seekResource(filename);
				result = new byte[i];
				readPos+=20;
				short k = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
				result[0] = data[readPos];
				result[1] = data[readPos+1];
				readPos+=2;
				short l2 = (short)(2 + 8 * k);
				for(int l1 = 0; l1 < k; l1++){
					readPos+=20;
					short j2 = data[readPos];
					readPos++;
					// Action entry: start of its frames in result, five bytes copied as they are,
					// then the frame count.
					result[2 + 8 * l1] = (byte)((l2 << 8) >> 8 & 0xff);
					result[3 + 8 * l1] = (byte)((l2 >> 8) & 0xff);
					System.arraycopy(data, readPos, result, 4 + 8 * l1, 5);
					readPos+=5;
					result[9 + 8 * l1] = (byte)j2;
					for (int j1 = 0; j1 < j2; j1++) {
						// Of each 22-byte source frame, the first two bytes are copied, then only
						// the low byte of each following 16-bit field.
						result[l2 + 12 * j1]=data[readPos];
						readPos++;
						result[l2 + 12 * j1 + 1]=data[readPos];
						readPos++;
						result[l2 + 12 * j1 + 2]=data[readPos];
						readPos+=2;
						result[l2 + 12 * j1 + 3]=data[readPos];
						readPos+=2;
						result[l2 + 12 * j1 + 4]=data[readPos];
						readPos+=2;
						result[l2 + 12 * j1 + 5]=data[readPos];
						readPos+=2;
						result[l2 + 12 * j1 + 6]=data[readPos];
						readPos+=2;
						result[l2 + 12 * j1 + 7]=data[readPos];
						readPos+=2;	
						result[l2 + 12 * j1 + 8]=data[readPos];
						readPos+=2;
						result[l2 + 12 * j1 + 9]=data[readPos];
						readPos+=2;
						result[l2 + 12 * j1 + 10]=data[readPos];
						readPos+=2;
						result[l2 + 12 * j1 + 11]=data[readPos];
						readPos+=2;
					}
					l2 += 12 * j2;
				}
			}
		}catch(Exception e){
			System.out.println("LoadAction Err: "+e.toString()+filename);
		}
		return result;
	}
	
	/**
	 * Reads a 20-byte name, row and column counts, then that many 16-bit values; a missing name
	 * leaves the current table in place.
	 */
	public final static void loadSpriteExtProperties(String filename){
		int row = 0, col = 0;
		if(seekResource(filename)){
			try{
				readPos+=20;
				row = (short)(data[readPos+1]<<8 | data[readPos]&0xff); //bytes to short
				readPos+=2;
				col = (short)(data[readPos+1]<<8 | data[readPos]&0xff); //bytes to short
				readPos+=2;
				SpriteManager.extProperties=null;
				SpriteManager.extProperties = new short[row][col];
				for(int i=0; i<row; i++){
					for(int j=0; j<col; j++){
						SpriteManager.extProperties[i][j] = (short)(data[readPos+1]<<8 | data[readPos]&0xff);
						readPos+=2;
					}
				}
			}catch(Exception e){
				System.out.println("LoadSpriteExtentionProperties: "+e.toString());
			}
		}
	}
	
/*****************************************************************************
 *  private methods
 ******************************************************************************/

	private final static boolean seekResource(String resourceName){
		// Linear search, first match wins. On a miss readPos and readLength keep their old values,
		// so callers check the result before reading.
		boolean result = false;
		for(int i=0; i<resourceNames.length; i++){
			if(resourceNames[i].equals(resourceName)){
				readPos = resourceOffsets[i];
				readLength = resourceSizes[i];
				result = true;
				break;
			}
		}
		if(!result)
			System.out.println("Get File Error: "+resourceName+" Not Found.");
		return result;
	}
	
	private final static void readIndex(String s){
		try {
			// Index layout: one count byte, then 28 bytes per entry: a 20-byte name, a 4-byte
			// offset and a 4-byte size.
			java.io.InputStream inputstream = new Object().getClass().getResourceAsStream(s);
			byte byte0 = (byte)inputstream.read();
			resourceNames = new String[byte0];
			resourceOffsets = new int[byte0];
			resourceSizes = new int[byte0];
			for(int i = 0; i < byte0; i++){
				resourceNames[i] = readFixedString(inputstream, (byte)20);//资源名称
				resourceOffsets[i] = readInt(inputstream);//资源偏移量
				resourceSizes[i] = readInt(inputstream);//资源大小 
			}
			inputstream.close();
			inputstream = null;
			System.gc();
		}catch (Exception exception) {
			System.out.println("LoadResFile: "+exception.toString()+s);
		}
	}
	
	private static String readFixedString(InputStream inputstream, byte byte0) throws IOException {
		byte abyte0[] = new byte[byte0];
		StringBuffer stringbuffer = new StringBuffer();
		new DataInputStream(inputstream).readFully(abyte0);
		for (int i = 0; i < byte0; i++) {
			// Each byte becomes one char; trim then drops padding of spaces or zero bytes at
			// either end.
			stringbuffer.append((char)abyte0[i]);
			
		}
		return stringbuffer.toString().trim();
	}
	
	private static int readInt(InputStream inputstream) throws IOException {
		byte abyte0[] = new byte[4];
		new DataInputStream(inputstream).readFully(abyte0);                                      
		return	(abyte0[3] & 0xff) << 24 |
				(abyte0[2] & 0xff) << 16 |
				(abyte0[1] & 0xff) << 8  |
				abyte0[0] & 0xff;
	}
	
	private static String bytesToString(byte[] bBuffer){
		StringBuffer stringbuf = new StringBuffer();
		for(int i=0; i<bBuffer.length; i++){//去掉索引文件名后的空格
			stringbuf.append((char)bBuffer[i]);
		}
		return stringbuf.toString().trim();
	}
	
	/**
	 * Drops the archive and its index, so loadResource must run again before any loader.
	 */
	public static void release(){
		resourceNames = null;
		resourceOffsets = null;
		resourceSizes = null;
		tileImageName = null;
		mapName = null;
		spriteImageName = null;
		data = null;
		try{
			System.gc();
			Thread.yield();
			Thread.sleep(500);
		}catch(Exception e){
			System.out.println("FreeRes Err: "+e.toString());
		}
		
	}
}
