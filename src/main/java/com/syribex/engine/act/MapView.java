/*
 * Draws a scrolling tile map through an off-screen buffer that wraps around in both directions, so
 * a one-tile move redraws only one row or column. The constructor sets tile and buffer sizes and
 * must run first; loadMap then has MapLoader fill mapLayers, collision and the tile offsets and
 * places the view. updateScroll moves the pixel offset by the deltas within the map, and paint
 * turns it into a tile position, redraws new strips and blits the buffer in up to four pieces. All
 * state is static.
 */
package com.syribex.engine.act;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {
	
	/*****************************************************************************
	 * 			private varaibles
	 *  缓地图偏移索引相关(行列或者像素)
	 ******************************************************************************/
	private static int offsetX;// buffer的偏移量
	/**
	 * With offsetX, the map pixel at the screen's top-left corner; updateScroll keeps both within
	 * the map.
	 */
	private static int offsetY;//
	/**
	 * Added to offsetX by every updateScroll call until set again, so a nonzero delta keeps
	 * scrolling.
	 */
	private static int scrollDeltaX = 0;// scrollDeltaX  新授予值
	private static int scrollDeltaY = 0;// scrollDeltaY  新授予值
	/**
	 * Must be a power of two: paint takes the position inside a tile with a bit mask.
	 */
	private static int tileSize;//one table(picture)'height
	//Screen buffer refresh index
	private static int lastRow;//previous Tiles Buffer Row
	/**
	 * With lastRow, the tile position the buffer was last drawn for; paint compares the view tile
	 * with it to decide on a redraw.
	 */
	private static int lastCol;//previous Tiles Buffer Col
	private static int rowCount;//tile map rows
	private static int colCount;//tile map cols
	private static int viewCol;//viewPort 所显示的第一个tile的index
	private static int viewRow;//viewPort 所显示的第一个tile的index
	private static int pixelOffsetX;//相对像素偏移(一个tile之内)
	private static int pixelOffsetY;//
	//temp variables for loops
	private static int layerCount;
	private static short tileIndex;
	// Screen Buffer
	private static Image tileSheet;//载入的tile图片(背景buffer使用)
	/**
	 * Wraparound buffer: map tile (r, c) is drawn in cell (r % bufferTileRows, c %
	 * bufferTileCols), so cells reused by a scroll are overwritten in place.
	 */
	private static Image mapBuffer;//空tile范围的图片(背景buffer使用)
	private static Graphics bufferGraphics;//背景buffer图片graphics

	protected static byte[][][] mapLayers;//图片索引文件，背景buffer使用
	protected static byte[][] collision;
	/** <descrition>tile in tile sheet OffsetX</descrition>*/
	protected static short[] tileOffsetX;
	/** <descrition>tile in tile sheet OffsetY</descrition>*/
	protected static short[] tileOffsetY;
	protected static int startRow;//viewPort start-up Row 设定显示的起始行(背景buffer使用)
	protected static int startCol;//viewPort start-up Col 设定显示的起始列 (背景buffer使用)
	/*****************************************************************************
	 * 			private varaibles
	 *  缓冲区相关(图片宽高、像素、tiles)
	 ******************************************************************************/
	//各个宽高在构造函数中都已经赋值
	private static short screenWidth; //BackgroundImageWidth
	private static short screenHeight; //
	private static short bufferWidth; //BufferImageWidth
	private static short bufferHeight; // BufferImageHeight
	private static byte bufferTileRows; //BufferTileRows
	private static byte bufferTileCols; // BufferTileCols
	
	/*****************************************************************************
	 * 			private varaibles
	 *  缓冲区在当前地图中当前位置信息(地图宽高、当前cursorX,cursorY)
	 ******************************************************************************/
	private static int mapCursorX;
	private static int mapCursorY;
	private static int mapWidth;
	private static int mapHeight;
	/*****************************************************************************
	 * 			contructor
	 *  构造函数
	 ******************************************************************************/
	public MapView(int newWidth, int newHeight, int newTileSize){
		scrollDeltaY = 0;
		scrollDeltaX = 0;
		offsetY = 0;
		offsetX = 0;
		screenHeight = (short) newHeight;
		screenWidth = (short) newWidth;
		tileSize = newTileSize;
		// Cells cover the screen plus a partly shown tile at each side: height 208 with tile 16
		// gives 13+1 = 14 rows, height 200 gives 12+2 = 14.
		bufferTileRows =  newHeight%newTileSize == 0 ? (byte)(newHeight/newTileSize+1) : (byte)(newHeight/newTileSize+2);
		bufferTileCols =  newWidth%newTileSize == 0 ? (byte)(newWidth/newTileSize+1) : (byte)(newWidth/newTileSize+2);
		bufferWidth = (short)(bufferTileCols * tileSize);
		bufferHeight = (short)(bufferTileRows * tileSize);
		mapBuffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = mapBuffer.getGraphics();
		mapCursorX=0;
		mapCursorY=0;
		mapWidth = newWidth;
		mapHeight = newHeight;
	}
	
	public final static int getMapCursorX(){
		return mapCursorX;
	}
	
	public final static int getMapCursorY(){
		return mapCursorY;
	}
	
	public final static int getMapWidth(){
		return mapWidth;
	}
	
	public final static int getMapHeight(){
		return mapHeight;
	}

	/**
	 * <descrition>Set Map view point position from its left corner in pixel</descrition>
	 * @param p_x unit: pixel
	 * @param p_y 
	 */
	public final static void setPixelPosition(int p_x, int p_y){
		// Storing the tile under the new position in lastRow and lastCol makes the next paint see
		// no change; the whole buffer is redrawn here.
		offsetX = p_x;
		offsetY = p_y;
		lastRow = offsetY / tileSize;
		lastCol = offsetX / tileSize;
		
		drawTiles(lastRow, lastCol, 0, bufferTileRows, 0, bufferTileCols);
	}
	
	/**
	 * <descrition>Set Map view point position from its left corner by its tile index</descrition>
	 * @param p_row tile row
	 * @param p_col tile col
	 */
	public final static void setTilePosition(short p_row, short p_col){
		lastRow = p_row;
		lastCol = p_col;
		offsetX = colToPixel(p_col);
		offsetY = rowToPixel(p_row);
		
		drawTiles(lastRow, lastCol, 0, bufferTileRows, 0, bufferTileCols);
	}
	
	//载入地图信息
	public final static void loadMap(String p_mapFile){
		// Must run after the constructor and MapLoader.loadResource. The start row and column are
		// reset, then overwritten from the map record.
		startRow = 0;
		startCol = 0;
		MapLoader.loadMap(p_mapFile);
		MapLoader.loadTiles();
		tileSheet = MapLoader.getTileImage();
		System.gc();
		//mapLayers[layer][row][col]
		layerCount = mapLayers.length;
		rowCount = mapLayers[0].length;//row
		colCount = mapLayers[0][0].length;//col
		// 将起始行列限制在地图范围内
		int aP_col = startCol - 2 < 0 ? 2 : startCol;
		int bP_col = startCol + bufferTileCols - 2 > mapLayers[0][0].length ? mapLayers[0][0].length-bufferTileCols+3 : aP_col;
		int aP_row =  startRow - bufferTileRows+2 < 0 ? bufferTileRows - 2 : startRow;
		int bP_row = startRow + bufferTileRows - 2 > mapLayers[0].length ? mapLayers[0].length-1 : aP_row;
		setTilePosition((short)(bP_row-(bufferTileRows-2)),(short)(bP_col-2));
	}
	
	/**
	 * Needs loadMap first, since the sprite record is named in the map record. Allocates each
	 * table from the three counts, then reads that many 44-byte records in order and sends each to
	 * the table its type byte selects.
	 */
	public final static void loadEntities(String p_searchName ,SpriteTable p_st0, SpriteTable p_st1, SpriteTable p_st2){
		byte[] gotT0B = null;
		short[] arrGotModule = null;
		MapLoader.loadObjects(p_searchName);// level info file 中精灵索引及位置
		byte[] result = MapLoader.loadSpriteInfo();//精灵种类及数量
		short t0number = (short) (result[1] << 8 |result[0]&0xff);
		short t1number = (short) (result[3] << 8 |result[2]&0xff);
		short t2number = (short) (result[5] << 8 |result[4]&0xff);
		p_st0.allocate(t0number);
		p_st1.allocate(t1number);
		p_st2.allocate(t2number);
		for(int j= 0; j<(t0number + t1number + t2number); j++){
			byte[] data= MapLoader.readNextSprite();//得到全部类别精灵不定数量的数组
			// Record fields, little-endian: x at 0, y at 2, type at 4, worldX at 5, worldY at 7,
			// width at 9, height at 11, sprite id at 33, single bytes at 42 and 43.
			short retX = (short)(data[1] << 8 | data[0]&0xff);
			short retY = (short)(data[3] << 8 | data[2]&0xff);
			byte retSpriteType = data[4];
			short retWorldX = (short)(data[6] << 8 | data[5]&0xff);
			short retWorldY = (short)(data[8] << 8 | data[7]&0xff);
			short retWidth = (short)(data[10] << 8 | data[9]&0xff);
			short retHeight = (short)(data[12] << 8 | data[11]&0xff);
			short retSpriteId = (short) (data[34] << 8 | data[33]&0xff);
			byte retBLeft = data[42];
			byte retBTop = data[43];
			// The full 16-bit worldX goes to getSpriteInfo, while addSprite below receives it
			// narrowed to a byte.
			gotT0B = SpriteManager.getSpriteInfo(retSpriteId, retWorldX);
			arrGotModule = SpriteManager.getModules();
			// Records whose type is not 0, 1 or 2 are read and dropped.
			switch(retSpriteType){
			case 0:
				p_st0.addSprite(
						gotT0B[2],//type
						retX, retY, retSpriteId,
						(byte)retWorldX, retWorldY, retWidth, retHeight,
						gotT0B[0], //rows
						gotT0B[1], //cols
						gotT0B[3], //actions
						arrGotModule,//modules
						retBLeft, retBTop
						);
				break;
				
			case 1:
				p_st1.addSprite(
						gotT0B[2],//type
						retX, retY, retSpriteId,
						(byte)retWorldX, retWorldY, retWidth, retHeight,
						gotT0B[0], //rows
						gotT0B[1], //cols
						gotT0B[3], //actions
						arrGotModule,//modules
						retBLeft, retBTop
						);
				break;
				
			case 2:
				p_st2.addSprite(
						gotT0B[2],//type
						retX, retY, retSpriteId,
						(byte)retWorldX, retWorldY, retWidth, retHeight,
						gotT0B[0], //rows
						gotT0B[1], //cols
						gotT0B[3], //actions
						arrGotModule,//modules
						retBLeft, retBTop
						);
				break;
			}
		}
	}
	
	/**
	 * update all view point buffer data
	 */
	public final static void updateScroll(){
		// Clamps to 0..colCount*tileSize-screenWidth: 60 columns of 16 pixels and a 240-pixel
		// screen allow 0..720.
		if(scrollDeltaX!=0){
			offsetX = (offsetX + scrollDeltaX > 0) ? (offsetX + scrollDeltaX) : 0;
			offsetX = offsetX + screenWidth > colCount * tileSize ? colCount * tileSize - screenWidth : offsetX;
		}
		
		if(scrollDeltaY!=0){
			offsetY = (offsetY + scrollDeltaY > 0) ? (offsetY + scrollDeltaY) : 0;
			offsetY = offsetY + screenHeight > rowCount * tileSize ? rowCount * tileSize - screenHeight: offsetY;
		}
		
	}
	
	/**
	 * 绘制地图
	 */
	public final static void paint(Graphics g){
		try{
			viewCol = pixelToCol(offsetX);
			viewRow = pixelToRow(offsetY);
			//viewRow,viewCol 当前最左上角(绘图起始绘点)tile的图片索引信息
			viewRow = viewRow<0?0:viewRow;
			viewCol = viewCol<0?0:viewCol;
			//偏移量在一个tile以内则直接执行buffer刷新，如果偏移量超过一个tile则执行buffer行列刷新
			pixelOffsetX = offsetX & tileSize - 1 ;
			pixelOffsetY = offsetY & tileSize - 1 ;
			if(	viewRow != lastRow ||
				viewCol != lastCol){
				updateBuffer(viewRow, viewCol, pixelOffsetX, pixelOffsetY);
			}			
			//--- 左上角将mapBuffer和左上角严格对齐
			// 按缓冲区的环绕位置分1~4块绘制
			g.drawImage(mapBuffer, -pixelOffsetX -(viewCol % bufferTileCols)*tileSize,-pixelOffsetY-(viewRow % bufferTileRows)*tileSize, Graphics.LEFT | Graphics.TOP);
			if(viewCol % bufferTileCols != 0)
				g.drawImage(mapBuffer, -(pixelOffsetX-(bufferWidth-viewCol % bufferTileCols*tileSize)),-pixelOffsetY-(viewRow % bufferTileRows)*tileSize, Graphics.LEFT | Graphics.TOP);
			if(viewRow % bufferTileRows != 0)
				g.drawImage(mapBuffer,-pixelOffsetX-(viewCol % bufferTileCols)*tileSize,-(pixelOffsetY-(bufferHeight-viewRow % bufferTileRows*tileSize)), Graphics.LEFT | Graphics.TOP);
			if(viewRow % bufferTileRows != 0 && viewCol % bufferTileCols != 0)
				g.drawImage(mapBuffer, -(pixelOffsetX-(bufferWidth-viewCol % bufferTileCols*tileSize)),-(pixelOffsetY-(bufferHeight-viewRow % bufferTileRows*tileSize)), Graphics.LEFT | Graphics.TOP);
		}catch(Exception e){
			System.out.println("PaintMap Error: "+e.toString());
		}
	}
	
	/**
	 * Only a step of exactly one row or column redraws a strip; any other change just records the
	 * new position. Rows go first, and the column strip then spans all buffer rows, so a diagonal
	 * step also fills the corner.
	 */
	private final static void updateBuffer(int viewRow2, int viewCol2,int pixelOffsetX, int pixelOffsetY ){
		// Step 1: determine if buffer refresh(行刷新)
		switch((viewRow2 - lastRow)){// lastRow -- previous tile row index
		// Draws map row viewRow2+bufferTileRows-1, the new bottom row, into the cell the old top
		// row used.
		case 1: // drawing 下一排 buffer -> [bufferTileRows][0,1,2...]
			drawTiles(viewRow2, viewCol2, (bufferTileRows-1), bufferTileRows, 0, bufferTileCols);
			break;
		// Draws the new top row into the cell the old bottom row used.
		case -1: // drawing 上一排 buffer->[0][0,1,2,...]
			drawTiles(viewRow2, viewCol2, 0, 1, 0, bufferTileCols); 
			break;
		}
		// lastRow = viewRow (the 1st pixel)
		lastRow = viewRow2; 
		// Step 2: determine if buffer refresh(列刷新)
		switch((viewCol2-lastCol)){// lastCol -- previous tile col index
		case 1: // drawing 右一列
			drawTiles(viewRow2, viewCol2, 0, bufferTileRows, (bufferTileCols-1), bufferTileCols);
			break;
		case -1: // drawing 左一列
			drawTiles(viewRow2, viewCol2, 0, bufferTileRows, 0, 1);// buffer -> [0-bufferTileRows][0]
			break;
		}
		// lastCol = viewCol (the 1st pixel)
		lastCol = viewCol2; 
	}
	
	private final static void drawTiles(int p_row, int p_col, int p_startRow, int p_endRow, int p_startCol, int p_endCol){
		try{
			// p_row and p_col are the map tile at the buffer's top-left; the other bounds pick
			// which buffer rows and columns to redraw. Layers are drawn in order, so later ones
			// cover earlier ones.
			for(int lyr=0; lyr<layerCount; lyr++)
			for (int row=p_startRow; row<p_endRow; row++)//row Buffer tiles
				for (int col=p_startCol; col<p_endCol; col++) {//col Buffer tiles
					// Cells past the map edge, and cells whose tile is 0, are left as they are.
					if(p_row+row>=rowCount || p_col+col>=colCount)//判断绘点是否超过总的地图索引,否：不绘制
						continue;
					tileIndex = (short)mapLayers[lyr][p_row+row][p_col+col];//获取当前中的索引左x上y的第一个tile索引值
					if(tileIndex==0)//tile==0 means no image
						continue;
					// Turns the signed byte into 0..255: -1 plus 256 gives 255.
					tileIndex = tileIndex<0?(short)(tileIndex + 129 + 127):tileIndex;
					// Clips to one cell and draws the whole sheet shifted by the tile's sheet
					// offset, so only that tile shows.
					bufferGraphics.setClip((p_col+col)%bufferTileCols*tileSize, (p_row+row)%bufferTileRows*tileSize, tileSize, tileSize);
					bufferGraphics.drawImage(tileSheet,
							(p_col+col)%bufferTileCols*tileSize+tileOffsetX[tileIndex]*-1, //buf copy by col
							(p_row+row)%bufferTileRows*tileSize+tileOffsetY[tileIndex]*-1, //buf copy by row
							Graphics.LEFT | Graphics.TOP);
				}
		}catch (Exception e) {
			System.out.println("BufferMap Error: "+e.toString());
		}
	}
	
	/**
	 * 
	 * @param p_x
	 */
	public final static void setScrollDeltaX(int p_x){
		scrollDeltaX=p_x;
	}
	
	/**
	 * 
	 * @param p_y
	 */
	public final static void setScrollDeltaY(int p_y){
		scrollDeltaY=p_y;
	}

	public static final int getOffsetX() {
		return offsetX;
	}

	public static final int getOffsetY() {
		return offsetY;
	}
	
	public final static int rowToPixel(short p_row){
		return p_row * tileSize;
	}
	public final static int colToPixel(short p_col){
		return p_col * tileSize;
	}
	public final static int pixelToRow(long p_pixelY){
		return (int)(p_pixelY/tileSize);
	}
	public final static int pixelToCol(long p_pixelX){
		return (int)(p_pixelX/tileSize);
	}
	//场景中的相对坐标
	public static final short relativeX(long p_x){
		return (short)(p_x-offsetX);
	}
	public static final short relativeY(long p_y){
		return (short)(p_y-offsetY);
	}
	//get collision data info by XY point
	public final static byte getCollision(int p_x, int p_y){
		// Looks up by pixel: (40, 70) with tile 16 reads collision[4][2].
		return collision[p_y/tileSize][p_x/tileSize];
	}

	public static final void releaseResources() {
		// Clears the buffer as well, so the constructor and loadMap must run again before
		// painting.
		tileSheet = null;
		mapBuffer = null;
		bufferGraphics = null;
		mapLayers = null;
		collision = null;
		tileOffsetX = null;
		tileOffsetY = null;
		collision = null;
		tileOffsetX = null;
		tileOffsetY = null;
		try{
			System.gc();
			Thread.yield();
			Thread.sleep(500);
		}catch(Exception e){}
	}
}
