/*
 * Holds a tile map loaded from a resource file, plus a camera, and draws one level: the visible
 * tiles, background layers, animated obstacles and pickups. loadLevel resets the per-level arrays,
 * then reads the grid and tile attribute table through loadMap, then places the camera from the
 * player's position. After that, render draws tiles, background, objects and pickups in that order
 * on each call. The camera position, view size, tile size and map size are static fields, shared
 * by every instance and by the static drawing helpers. Tile queries turn pixel coordinates into a
 * column-major index into tileData and test attribute bits from tileAttrs.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
	final static int baseIndex = 0;
	static int viewWidth;
	static int viewHeight;
	static byte tileWidth, tileHeight;
	/**
	 * Index 0 is the column count and index 1 the row count, both read as unsigned bytes. tileData
	 * is stored column by column, so cell (col,row) is at col * mapSize[1] + row.
	 */
	static int[] mapSize = new int[2];
	/**
	 * One attribute word per tile image, indexed by the low six bits of a tile byte; the
	 * is.../hasFlag3 queries test single flags in it through Painter.hasFlag.
	 */
	short[] tileAttrs;
	String[] tileNames;
	static int cameraX, cameraY;
	int offY;
	short lastTileX;
	short lastTileY;
	short boosterX;
	byte boosterMode;
	/**
	 * One byte per cell, -1 meaning no tile; the low six bits select the image and attribute
	 * entry, and bits 6-7 give the kind that drawTiles uses as a draw transform.
	 */
	byte[] tileData;
	byte mapId;
	/**
	 * Rows of {x, y, kind, transform}, read by drawPickups.
	 */
	short[][] boosters;
	GameData game;
	/**
	 * Rows of six shorts {x, y, kind, state, frame counter, extra}; drawObjects mutates state and
	 * counter in place on each call, and kind 4 counts the extra value down.
	 */
	short[][] enemySpawns;
	public static final byte KIND_EMPTY = 0;
	public static final byte KIND_WALL = 1;
	public static final byte KIND_SPRING = 2;
	public static final byte KIND_SPIKE = 3;
	public static final byte KIND_PIT = 4;
	public static final byte KIND_GOAL = 5;
	int tickCount =0; 
	int tickFrameCounter = 0;
	byte cursorFrameIndex = 0;
	static int bgScroll = 0;  // 背景滚动偏移量
	/**
	 * While positive, updateShake moves cameraY by 2 each frame and decrements it.
	 */
	static byte shakeFrames = 0;
	int bubbleX = 176;
	int pivotX = 45;
	int pivotY;
	/**
	 * Used by followCamera both as the dead-zone width and as the per-call scroll step.
	 */
	public static final byte CAMERA_EDGE = 10;
	boolean scrollLocked;       // 是否锁定滚动
	boolean scrollLockedFlag;   // 内部标志，用于锁定一次
	int minScrollX;             // 最小滚动X值
	int pendingOffsetX, pendingOffsetY, hitY; // checkBlocked's carry offset and landing y, read by Actor.moveBy
	boolean active = true;
	/**
	 * Parallel arrays of maxSpawns entries, allocated by initSpawns and advanced by updateSpawns;
	 * updateSpawns must not run before initSpawns.
	 */
	public static int[][] spawnPosition;
	public static int[][] spawnVelocity;
	public static byte maxSpawns = 4;
	int[] spawnKind;
	int[] spawnSize;
	
   /**
    * Drops the per-level arrays. loadLevel calls this before assigning new ones, so any level
    * without its own case keeps them null, which drawObjects and drawPickups treat as nothing to
    * draw.
    */
   public void clearMap() {

        enemySpawns = null;
        tileData = null;
        boosters = null;
        System.gc();
    }
	public TileMapView(int w, int h,GameData game) {
		viewWidth = w;
		viewHeight = h;
		setCamera(0, 0);
		this.game = game;
	}

	public static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;

	}

	public void loadLevel(int level) {
		// The order matters. Level arrays are set after clearMap or they would be dropped. loadMap
		// must run before Painter.loadImages, which reads tileNames, and before the camera clamp,
		// which needs mapSize and tileWidth.
		mapId = (byte) level;
		clearMap();
		scrollLocked = false;
		scrollLockedFlag = false;
		switch (mapId) {
		
		case 1:
			boosters = new short[][] { { 176, 291, KIND_SPRING, 0 },
					{ 350, 268, KIND_SPRING, 0 }, { 570, 291, KIND_SPRING, 0 } };
			break;
		case 9:
			enemySpawns = new short[][] { { 200, 290, KIND_SPIKE, 0, 0, 0 } };
			break;
		case 13:
			initSpawns();
			break;

		}

		loadMap("map" + mapId + ".dat");
		Painter.loadImages(tileNames,1);
		cameraX = game.player.posX - pivotX;
		cameraX = Math.max(cameraX, 0);
		// Keeps the view inside the map; with 100 columns of 24 px and a 176 px view, cameraX ends
		// in 0..2224.
		cameraX = Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
		// Uses the literals 24 and 220, not tileHeight and viewHeight; 15 rows give 360 - 220 =
		// 140.
		cameraY = mapSize[1] * 24 - 220;
		if(game.stage==13)
			cameraY=0;
	}

	// 绘制障碍物（岩石、连锁陷阱、动态障碍等）
	public void drawObjects(short[][] objs) {
		// Each row runs a small state machine: [3] is the state, [4] a frame counter, and every
		// call draws one frame and advances the counter. For kind 0, state 0 lasts 30 calls, state
		// 1 lasts 4 and state 2 lasts 5, then it wraps back to 0.
		if (objs == null) {
			return;
		}
		short[][] rockFallRegion = null;
		int objectHeight = 0;
		int objectWidth = 0;

		Object guiderFrames = null;
		Object monsterWalkRegion = null;
		Object monsterAnimFrames = null;
		for (int j = 0; j < objs.length; j++) {

			switch (objs[j][2]) {
			case 0:
				rockFallRegion = new short[][] { { 0, 0, 23, 34 },
						{ 24, 15, 23, 18 }, { 23, 8, 7, 7 }, { 31, 7, 6, 8 },
						{ 38, 7, 6, 8 } };
				switch (objs[j][3]) {
				case 0: // 0-29
					Painter.drawRegion(84, objs[j][0],
							objs[j][1], rockFallRegion[1], 36, (byte) 0, 19);
					if (++objs[j][4] == 30) {
						objs[j][4] = 0;
						objs[j][3] = 1;
					}
					break;
				case 1: // 0-3
					objectWidth = 23;
					objectHeight = 34;
					byte[] rockOffsetsX = { 0, -3, 2, -1, 11, 14, 10, 14, 20,
							18, 23, 17 };
					byte[] rockOffsetsY = { -21, -17, -14, -8, -13, -12, -9,
							-5, -17, -16, -8, -5 };
					Painter.drawRegion(84, objs[j][0],
							objs[j][1], rockFallRegion[0], 36, (byte) 0, 19);
					for (int k = 0; k < 3; k++) {
						// Debris piece k uses offset index k*4 + counter, with counter 0..3; k=2
						// at counter 3 reads index 11, giving offset (17,-5).
						Painter.drawRegion(84, objs[j][0]
								+ rockOffsetsX[k * 4 + objs[j][4]], objs[j][1]
								+ rockOffsetsY[k * 4 + objs[j][4]],
								rockFallRegion[k + 2], 36, (byte) 0, 19);
					}
					if (++objs[j][4] == 4) {
						objs[j][4] = 0;
						objs[j][3] = 2;
					}
					break;
				case 2:
					objectWidth = 23;
					objectHeight = 34;
					Painter.drawRegion(84, objs[j][0],
							objs[j][1], rockFallRegion[0], 36, (byte) 0, 19);
					if (++objs[j][4] == 5) {
						objs[j][4] = 0;
						objs[j][3] = 0;
					}
					break;
				}

				break;
			case 1:
				byte[] chainAnimFrames;
				rockFallRegion = new short[][] { { 0, 0, 7, 13 },
						{ 0, 13, 7, 10 }, { 0, 23, 7, 3 } };
				switch (objs[j][3]) { // animationState
				case 0:
					// State 0 waits 40 calls, drawing only the base piece below, before the chain
					// starts.
					if (++objs[j][4] == 40) {
						objs[j][4] = 0;
						objs[j][3] = 1;
					}
					break;
				case 1:
					chainAnimFrames = new byte[] { 1, 2, 3, 4, 4, 4, 4, 4, 4, 4,
							4, 3, 2, 1 };
					objectWidth = 7;
					// chainAnimFrames gives 1 to 4 segments spaced 10 px apart over 14 calls, so
					// the hit height grows to 4*10+16 = 56.
					objectHeight = chainAnimFrames[objs[j][4]] * 10 + 16;
					for (int k = 0; k < chainAnimFrames[objs[j][4]]; k++) {
						Painter.drawRegion(85, objs[j][0],
								objs[j][1] - 3 - k * 10, rockFallRegion[1], 36,
								(byte) 0, 19);
					}
					Painter.drawRegion(85, objs[j][0],
							objs[j][1] - 3 - chainAnimFrames[objs[j][4]] * 10,
							rockFallRegion[0], 36, (byte) 0, 19);

					if (++objs[j][4] == chainAnimFrames.length) {
						objs[j][4] = 0;
						objs[j][3] = 0;
					}
					break;
				case 2:
					Painter.drawRegion(85, objs[j][0],
							objs[j][1] - 3, rockFallRegion[1], 36, (byte) 0, 19);
					Painter.drawRegion(85, objs[j][0],
							objs[j][1] - 13, rockFallRegion[1], 36, (byte) 0, 19);
					Painter.drawRegion(85, objs[j][0],
							objs[j][1] - 23, rockFallRegion[0], 36, (byte) 0, 19);
					if (++objs[j][4] == 10) {
						objs[j][4] = 0;
						objs[j][3] = 0;
					}
					break;
				}
				Painter.drawRegion(85, objs[j][0], objs[j][1],
						rockFallRegion[2], 36, (byte) 0, 19);
				break;
			case 2:
			
				// Every 40 calls, effect 23 is spawned above the object, but only in
				// GameScreen.state 7 while the first actor's health is positive.
				if (++objs[j][4] == 40) {
					objs[j][4] = 0;
					if (GameScreen.state==7&&game.actors[0].health > 0) {						
						game.addEffect(
								objs[j][0] + 23, 
								objs[j][1] - 23 - 20,  
								(byte) 23, 0, 0, 0);
					}
				}				
				Painter.drawImage(86, objs[j][0],
						objs[j][1], 36, (byte) 0, 19);

				break;
			case 3:
				rockFallRegion = new short[][] { { 0, 0, 27, 23 },
						{ 0, 24, 27, 41 }, { 28, 0, 8, 16 } };
				// The right half is the left region mirrored with transform 1 and shifted 27 px;
				// the top pair is hidden while a script runs.
				Painter.drawRegion(99, objs[j][0] - 8,
						objs[j][1] - 8, rockFallRegion[2], 36, (byte) 0, 19);
				if(!game.scriptActive) {					
					Painter.drawRegion(99, objs[j][0],
							objs[j][1] - 41, rockFallRegion[0], 36, (byte) 0, 19);
					Painter.drawRegion(99, objs[j][0] + 27 ,
							objs[j][1] - 41,  rockFallRegion[0], 36, (byte) 1, 19);
				}
				Painter.drawRegion(99, objs[j][0],
						objs[j][1], rockFallRegion[1], 36, (byte) 0, 19);
				Painter.drawRegion(99, objs[j][0] + 27,
						objs[j][1],  rockFallRegion[1], 36, (byte) 1, 19);
				break;
			case 4:
				switch (objs[j][3]) {
				case 0:
					rockFallRegion = new short[][] { { 0, 0, 33, 39 },
							{ 33, 0, 36, 39 }, { 69, 0, 35, 39 },
							{ 104, 0, 33, 39 }, { 137, 1, 28, 16 } };
					byte[] findRegionIndices = new byte[] { 0 , 1 , 2};
					// The counter keeps growing, and % 3 cycles through regions 0, 1, 2.
					int monsterWalkRegionIndex = objs[j][4] % 3;
					Painter.drawRegion(42, objs[j][0],
							objs[j][1],
							rockFallRegion[monsterWalkRegionIndex],
							36, (byte) 0, 20);
					objs[j][4]++;
					break;

				case 1:
					byte[] monsterAttackRegionIndices = new byte[] { 3, 0 };
					Painter.drawRegion(
							42,
							objs[j][0],
							objs[j][1],
							rockFallRegion[objs[j][4] % 2],
							36, (byte) 0, 20);
					objs[j][4]++;
					if (++objs[j][4] == monsterAttackRegionIndices.length) {
						objs[j][5]--;
						if (objs[j][5] <= 0) { // monsterLife
							objs[j][3] = 2; // monsterState
						} else
							objs[j][3] = 0;
					}
					break;
				case 2:
					byte[] monsterCalculatedAttackRegionIndices = new byte[] {
							-20, -30, 40, 40, 40, 40, 40, 40 };
					// The y position itself is moved by the table entry each call, and after 8
					// calls the state becomes 3, which no case draws.
					objs[j][1] += monsterCalculatedAttackRegionIndices[objs[j][4] % 6];
					Painter.drawRegion(42, objs[j][0],
							objs[j][1], rockFallRegion[4], 36,
							(byte) 0, 20);
					if (++objs[j][4] == monsterCalculatedAttackRegionIndices.length) {
						objs[j][3] = 3;
					}
					break;
				}

				break;
			}
			// Only kinds 0 and 1 can hurt the player. It checks the state in column 3 of the same
			// enemySpawns row and uses the width and height set by this iteration's animation step
			// against the upper half of the player.
			if (enemySpawns[j][3] > 0&&objs[j][2] < 2) {
				if (Painter.intersects(game.player.posX, game.player.posY, game.player.width,
						game.player.height / 2, enemySpawns[j][0], enemySpawns[j][1], objectWidth, objectHeight)) {
					game.player.takeDamage(50, 20);
				}
			}
		}
	}

	public void drawSlots(short[][] objs) {
		if (objs == null) {
			return;
		}
	}

	public void drawGlow(short[][] objs) {
	}

	public boolean checkHit(short[][] regions) {
		if (regions == null)
			return false;
		// The first region whose 60x17 box touches the player's top 10 px wins: its y minus 14
		// goes to offY and its index to cursorFrameIndex; later rows are not tested.
		for (int i = 0; i < regions.length; i++) {
			if (Painter.intersects(game.player.posX, game.player.posY, game.player.width,
					10, regions[i][0], regions[i][1], 60, 17))
			{
				offY = regions[i][1] - 14;
				cursorFrameIndex = (byte) i;
				System.out.println(offY);
				return true;
			}				
		}
		return false;
	}

	// 背景层滚动渲染函数（适用于距离较远的背景，无限滚动）
	public static void drawScrollingLayer(int id, int y, int speed, int depth) {
		// 获取图片数据
		javax.microedition.lcdui.Image img = Painter.getImage(id);
		// bgScroll is static, so every layer drawn here shares one offset.
		int imgW = img.getWidth();
		int imgH = img.getHeight();

		// 更新滚动偏移量（控制速度）
		bgScroll -= speed;

		// 重置偏移量实现无限循环
		if (bgScroll <= -imgW) {
			// Keeps the offset in (-imgW, 0]; with imgW 100 and speed 10, ten calls reach -100,
			// which wraps to 0.
			bgScroll += imgW;
		}

		// 绘制5次实现无缝连接
		for (int i = 0; i < 5; i++) {

			// Five copies starting from cameraX + bgScroll cover five image widths from the
			// camera's left edge.
			Painter.drawImage(id, bgScroll + i * imgW + cameraX, y, 36, (byte) 0, depth);

		}
	}

	public void drawTiles() {
		// This is the tileData index of the top-left visible cell. With cameraX 50, cameraY 30, 24
		// px tiles and 15 rows, it is column 2, row 1, so index 2*15+1 = 31.
		int startX = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
		// Two extra columns and rows cover partly visible tiles at both edges.
		int viewTilesX = viewWidth / tileWidth + 2;
		int viewTilesY = viewHeight / tileHeight + 2;
		for (int i = 0; i < viewTilesX; i++) {
			int startY = startX + i * mapSize[1];
			for (int j = startY; j < startY + viewTilesY; j++) {
				if (j < tileData.length && j >= 0 && tileData[j] != -1) {
					// 低6位为图块索引，高2位为绘制变换
					int type = tileIndex(tileData[j]);
					// Turns the flat index back into pixel coordinates; the image id is 100 plus
					// the tile's low six bits.
					int x = j / mapSize[1] * tileWidth;
					int y = j % mapSize[1] * tileHeight;
					int transform = 0;
					switch (tileType(tileData[j])) {
					case KIND_EMPTY:

						transform = 0;
						break;
					case KIND_WALL:
						transform = 1;

						break;
					case KIND_SPRING:
						transform = 2;
						break;
					case KIND_SPIKE:
						transform = 3;
						break;
					case 4:

						break;
					case KIND_GOAL:

						break;
					}

					Painter.drawImagePart(100 + type, x, y, 0,
							0, tileWidth,
							tileHeight, 20, (byte) transform, 10);
				}

			}
		}
	}

	public void render(Graphics graphics) {
		// Tiles are skipped until a map has loaded.
		if (tileData != null) {
			drawTiles();
		}
		drawBackground(graphics);

		drawObjects(enemySpawns);
		drawPickups(boosters);
	}

	// 绘制背景（支持多背景层、远处景物和装饰）
	public void drawBackground(Graphics graphics) {
		graphics.setColor(0);
		// Clears one 176x220 area at the camera with colour 0 before the layers are drawn.
		graphics.fillRect(cameraX, cameraY, 176, 220);
		
		// The animated marker sits 40 px left of and 72 px above the map's bottom-right corner,
		// using 24 px cells.
		if (!scrollLocked&&!game.scriptActive&&GameScreen.state==7)
			drawCursorFrame(mapSize[0] * 24 - 40,
					mapSize[1] * 24 - 72);
		
		switch (mapId) {
		case 4:
		case 1:
		case 0:
		case 9:
		case 14:
			drawRepeating(3, cameraY, 10, 5, true);
			break;
		case 15:
		case 3:
		case 2:
			drawRepeating(5,  
					cameraY, 15, 5, true);
			drawRepeating(4,  
				cameraY+220-50, 10, 5, true);
			break;
		case 16:
		case 7:
		case 5:
			drawRepeating(6,  
					0, 10, 4, true);
			drawRepeating(6, 
					220, 10, 4, true);
			break;
		case 8:
		case 6:
		case 17:
			if (game.currentTask==14&&game.stage==17) {
				lockScroll();
			}else	if(game.currentTask==5&&game.stage==8 ) {
				lockScroll();
			}else if (game.currentTask==2&&game.stage==6 ) {
				lockScroll();
			}
			drawRepeating(7,  
					0, 10, 4, true);
			drawRepeating(7, 
					220, 10, 4, true);
			break;
		// With no break, level 11 runs the level 10 drawing after possibly locking scroll.
		case 11:
			if (game.currentTask==9 )
				lockScroll();
		case 10:
			Painter.drawImage(9, cameraX,
					cameraY, 20, (byte) 0, 5);
			// Every 100 ticks in state 7, ten type 6 effects spawn at random x across the view,
			// near the map's bottom edge.
			if(GameScreen.state==7&&GameScreen.tickCount %100==0)
				for(int i = 0; i < 10;i++)
					game.addEffect(cameraX + game.randomRange(10, 156),
					mapSize[1] * 24 + game.randomRange(0, 20), (byte) 6, game
					.randomRange(6, 12), 0, 0);
			break;	
		case 12:
			Painter.drawImage(8, cameraX,
					cameraY, 20, (byte) 0, 5);
			break;
		case 13:
			// Level 13 moves and draws its spawns here, so it relies on loadLevel(13) having
			// called initSpawns.
			drawScrollingLayer(10, 220, 10, 10);
			updateSpawns();
			Painter.drawImage(74, cameraX + 88,
					cameraY+110-30 , 3, (byte) 0, 10);
			Painter.drawImage(44, cameraX + 176-10,
					cameraY +110-10 , 10, (byte) 0, 10);
			Painter.drawImage(43, cameraX + 10,
					cameraY +110-10 , 6, (byte) 0, 10);
			break;
		
		
		
		}
	}

	public void initEntities() {
		// Builds game.actors, one per enemyConfigs row, for the stages listed; stage 6 also
		// replaces enemySpawns. If enemyConfigs is null after the switch, actors is left
		// untouched.
		game.clearStage();
		switch (game.stage)
		{
		case 17:
			game.enemyConfigs = new short[][] { { 2070, 290, KIND_WALL, 1, 100, 50 } };
			break;
		case 11:
			game.enemyConfigs = new short[][] { { 1812, 335, 9, 1, 100, 35 } };
			break;
		case 8:
			game.enemyConfigs = new short[][] { { 1800, 287, 7, 1, 100, 30 } };
			break;
		case 6:
			game.enemyConfigs = new short[][] { { 1730, 263, 6, 1, 100, 25 } };
			enemySpawns = new short[][] { { 1650, 200, 2, 0, 0, 0} };
			System.out.println("aaa");
			break;	
		default:
			break;
		}
		if (game.enemyConfigs != null) {
			int count = game.enemyConfigs.length;
			game.actors = new Actor[count];
			for (int i = 0; i < count; i++) {
				game.actors[i] = new Actor(game);
				game.actors[i].initFromData(game.enemyConfigs[i]);
			}
		}
	}

	public void drawIndicator(int x, int y) {
		int[][] rects = { { 1, 25, 27, 13 }, { 1, 11, 27, 13 },
				{ 0, 0, 10, 9 }, { 11, 0, 16, 10 } };
		byte[] frameOrder = { 2, 2, 3, 3, 1, 1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1 };

		// Only the first 8 of the 24 entries are shown, so the indicator is visible for 8 ticks in
		// every 24. Since 24 is a multiple of 8, tick % 8 matches the position in that visible
		// run: at tick 29 it draws frame 1 at offset (3,-12).
		if (frameOrder[GameScreen.tickCount % frameOrder.length] == -1)
			return;
		byte[] offsetsX = { 0, 3, 1, 3, 1, 3, 7, 10 };
		byte[] offsetsY = { 0, -3, -5, -6, -10, -12, -14, -18 };
		Painter.drawFrame(79, x + offsetsX[GameScreen.tickCount % 8],
				y + offsetsY[GameScreen.tickCount % 8], rects[frameOrder[GameScreen.tickCount % frameOrder.length]], 36,
				(byte) 0, 15);
	}

	public void drawPickups(short[][] boosters) {
		if (boosters == null) {
			return;
		}

		// The kind picks the image and column 3 is passed as the transform; a spring also draws
		// side images at -25 and +64 and an indicator above.
		for (int j = 0; j < boosters.length; j++) {
			switch (boosters[j][2]) {
			case KIND_EMPTY:
				Painter.drawImage(88, boosters[j][0],
						boosters[j][1], 36, (byte) boosters[j][3], 15);
				break;
			case KIND_WALL:
				Painter.drawImage(96, boosters[j][0],
						boosters[j][1], 36, (byte) boosters[j][3], 15);
				break;
			case KIND_SPRING:
				Painter.drawImage(51, boosters[j][0],
						boosters[j][1], 36, (byte) boosters[j][3], 15);
				Painter.drawImage(94, boosters[j][0] - 25,
						boosters[j][1], 36, (byte) boosters[j][3], 15);
				Painter.drawImage(94, boosters[j][0] + 64,
						boosters[j][1], 36, (byte) boosters[j][3], 15);
				drawIndicator(boosters[j][0] + 53, boosters[j][1] - 65);

				break;
			}
		}
	}

	public void updateShake() {
		// 更新震动效果
		if (shakeFrames > 0) {
			// Frame parity picks +2 or -2, so cameraY jitters around its place while shakeFrames
			// counts down.
			shakeFrames--;
			int shakeY = 0;

			if (game.frameCount % 2 == 0) {
				shakeY = cameraY + 2;
			} else {
				shakeY = cameraY - 2;
			}
			cameraY = shakeY;
		}
		// The clamp runs even without shake. Max then min means a map shorter than the view gives
		// a negative result, such as 200 - 220 = -20.
		cameraY = Math.max(cameraY, 0);
		cameraY = Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
	}

	public void drawScroller(byte id, int y, int offset) {
		// Every 200 frames, from frame 20 on, the image is moved back to the view's right edge;
		// each call then adds offset, so a negative offset slides it left.
		if (game.frameCount % 200 == 0 && game.frameCount >= 20)
		{

			bubbleX = 176 + cameraX;

		}
		bubbleX += offset;
		Painter.drawImage(id, bubbleX, y, 36, (byte) 0,
				25);
	}

	public boolean checkBlocked(int x, int y) {
		if (enemySpawns == null)
			return false;
		return false;
	}

	public void resetCameraY() {
		// Same formula as in loadLevel, which puts the view 220 px above the map bottom.
		cameraY = mapSize[1] * 24 - 220;

		System.out.println("setOffY="+cameraY);
	}

	public void followTarget(Actor actor, int targetX, int targetY,boolean mirror) {
			pivotX = 45;
			pivotY = 150;
		// Puts the target pivotX px from the left edge, or, if mirrored, pivotX px from the right
		// edge. Target 500 mirrored in a 176 px view gives 500 - 131 = 369. Only X is clamped to
		// the map.
		if (mirror) {
			cameraX = (targetX - (viewWidth - pivotX));
		} else
			cameraX = (targetX - pivotX);
		cameraX = Math.max(cameraX, 0);
		cameraX = Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
		cameraY = targetY - pivotY;

	}

	public void lockScroll() {
		// One-shot: once cameraX passes the map width minus 300, minScrollX is fixed there and
		// followCamera no longer scrolls left of it. For 100 columns that is 2100. The flag keeps
		// it from rearming until loadLevel clears both fields.
		if (!scrollLockedFlag && cameraX > (mapSize[0] * 24 - 300)) {
			scrollLocked = true;
			scrollLockedFlag = true;
			minScrollX = (mapSize[0] * 24 - 300);
		}
	}

	public void followCamera(int targetScreenX, int targetScreenY, boolean mirror) {
		
		// In water the camera is sent to the origin and no following happens.
		if (game.player.inWater) {
			pivotX = 45;
			pivotY = 120;
			setCamera(0, 0);
			return;
		}
		pivotX = 45;
		pivotY = 160;
		// 事件进行中仅在特定关卡或状态下继续跟随
		if (game.scriptActive
				&& !(game.stage == 6 || game.stage == 8 || game.player.state == 21)) {
			return;
		}
		// Within CAMERA_EDGE px of the pivot the camera snaps to the target; farther away it moves
		// 10 px per call. Target 300 with cameraX 200 and pivot 45 is off by 55, so cameraX
		// becomes 210.
		if (mirror) {
			if (Math.abs(targetScreenX - (cameraX + viewWidth - pivotX)) <= CAMERA_EDGE) {
				// 在边缘范围内，相机紧跟
				cameraX = (targetScreenX - (viewWidth - pivotX));
			} else {
				if (targetScreenX - cameraX < viewWidth - pivotX) {
					cameraX -= CAMERA_EDGE;
				}
				if (targetScreenX - cameraX > viewWidth - pivotX) {
					cameraX += CAMERA_EDGE;
				}
			}
		} else {
			// 检查目标在屏幕中的X位置
			if (Math.abs(targetScreenX - (cameraX + pivotX)) <= CAMERA_EDGE) {
				// 在边缘范围内，相机紧跟
				cameraX = (targetScreenX - pivotX);
			} else {
				// 超出边缘，相机逐渐移动（缓动效果）
				if (targetScreenX - cameraX > pivotX) {
					cameraX += CAMERA_EDGE;
				}
				if (targetScreenX - cameraX < pivotX) {
					cameraX -= CAMERA_EDGE;
				}
			}
		}
		// While scroll is locked, the left limit is minScrollX instead of 0.
		cameraX = scrollLocked ? Math.max(cameraX, minScrollX)
				: Math.max(cameraX, 0);

		cameraX = Math.min(cameraX, mapSize[0] * tileWidth
				- viewWidth);
		// Vertical following uses the same snap-or-step rule, but only for stages above 4;
		// otherwise cameraY is only clamped.
		if(game.stage>4) {
		if (Math.abs(targetScreenY - cameraY - pivotY) > CAMERA_EDGE) {

			if (targetScreenY - cameraY - pivotY >= CAMERA_EDGE) {
				cameraY += CAMERA_EDGE;
			} else
				cameraY -= CAMERA_EDGE;
		} else {
			cameraY = targetScreenY - pivotY;
		}
		}
		cameraY = Math.max(cameraY, 0);
		cameraY = Math.min(cameraY, mapSize[1] * tileHeight
				- viewHeight);
	}

	public boolean isStartTile(int x, int y) {
		if (tileData != null) {
			if (tileAt(x, y) != -1) {
				// True for tiles with attribute flag 12 and kind 0; isAltStartTile below tests the
				// same flag with kind 1.
				if (Painter.hasFlag(
						tileAttrs[tileIndex(tileAt(x, y))], (byte) 12)
						&& tileType(tileAt(x, y)) == KIND_EMPTY)
					return true;
				else
					return false;
			}
		}
		return false;

	}

	public boolean isAltStartTile(int x, int y) {
		if (tileData != null) {
			if (tileAt(x, y) != -1) {
				if (Painter.hasFlag(
						tileAttrs[tileIndex(tileAt(x, y))], (byte) 12)
						&& tileType(tileAt(x, y)) == KIND_WALL)
					return true;
				else
					return false;
			}
		}
		return false;

	}

	public final boolean isMarked(int x, int y) {
		if (tileData == null)
			return false;
		byte tile = tileAt(x, y);
		if (tile == -1)
			return false;
		// True when the tile's attribute has flag 11; empty cells and a missing map give false.
		if (Painter.hasFlag(
				tileAttrs[tileIndex(tile)],
				(byte) 11))

			return true;

		return false;

	}

	public boolean isPassableUp(int x, int y) {

		// Empty or off-map cells count as passable; otherwise flag 13 decides.
		if ((tileAt(x, y) == -1 || Painter.hasFlag(
				tileAttrs[tileIndex(tileAt(x, y))], (byte) 13)))
			return true;
		else
			return false;

	}
	public final boolean isSpecialTile(int x, int y) {
		if (tileAt(x, y) == -1)
			return false;
		if (Painter.hasFlag(
				tileAttrs[tileIndex(tileAt(x, y))], (byte) 2)) {
			// Besides flag 2, the x position inside its 24 px column matters: kind 0 needs the
			// right half (x=37 gives 13 > 12) and kind 1 the left half. Exactly 12 matches
			// neither.
			if ((x - x / 24 * 24 > 12 && tileType(tileAt(x, y)) == KIND_EMPTY))
				return true;
			else if ((x - x / 24 * 24 < 12 && tileType(tileAt(x, y)) == KIND_WALL))
				return true;
		}
		return false;
	}

	public final boolean isPassableDown(int x, int y) {
		// With no map loaded everything is passable; otherwise empty cells or flag 14.
		if (tileData == null)
			return true;
		if ((tileAt(x, y) == -1 || Painter.hasFlag(
				tileAttrs[tileIndex(tileAt(x, y))], (byte) 14)))
			return true;
		else
			return false;
	}

	public final boolean hasFlag3(int x, int y) {
		if (tileData == null)
			return false;
		if (tileAt(x, y) == -1)
			return false;
		// Tests attribute flag 3 of the tile under the point.
		if (Painter.hasFlag(
				tileAttrs[tileIndex(tileAt(x, y))], (byte) 3))
			return true;
		else
			return false;
	}

	public boolean isPassableSideways(int x, int y) {
		if (tileData == null)
			return true;
		// Same rule as isPassableDown, but with flag 15.
		if ((tileAt(x, y) == -1 || Painter.hasFlag(
				tileAttrs[tileIndex(tileAt(x, y))], (byte) 15)))
			return true;
		else
			return false;
	}

	public byte tileAt(int x, int y) {
		int x1 = x / tileWidth;
		int y1 = y / tileHeight;
		// Negative x and y are checked directly, because integer division truncates toward zero
		// and x = -5 would give column 0. Off-map points return -1, the same as an empty cell.
		if (x < 0 || x1 >= mapSize[0] || y < 0 || y1 >= mapSize[1])
			return -1;
		int offset = x1 * mapSize[1] + y1;
		return tileData[offset];
	}

	public static int tileType(int attr) {
		// Bits 6-7 of the tile byte; for 0x85 (-123) the shifted value is -2, and -2 & 3 = 2.
		return (attr >> 6) & 0x03;
	}

	public static int tileFlag(int attr) {
		// Shifting left by one and then right by seven leaves bit 6 of the byte, so 0x40 gives 1.
		return (attr << 1) >> 7 & 1;
	}

	public static int tileIndex(int attr) {
		// Low six bits, so 0x85 gives image 5.
		return attr & 0x3F;
	}

	static int toUnsigned(byte attr) {
		int result = attr;
		// Maps -128..-1 to 128..255, so map dimensions can reach 255.
		if (attr < 0)
			result = attr + 256;
		return result;

	}

	public static void drawRepeating(int id, int y, int speed, int depth, boolean unmirrored) {
		Image image = Painter.getImage(id);
		int imgW = image.getWidth();
		// Two extra copies cover the partial images at both edges.
		int tip = viewWidth / imgW + 2;
		// Parallax offset: speed 10 gives cameraX*100/800, so the layer moves at one eighth of the
		// camera speed.
		int offsetX =  (speed * cameraX * 10/ 800);

		// Steps the start forward in image widths until it lies within one width left of the
		// camera. With cameraX 800, offset 100 and imgW 176, it stops at 628.
		while (cameraX - offsetX >= imgW) {
			offsetX += imgW;

		}

		for (int i = 0; i < tip; i++) {
			Painter.drawImage(id, offsetX + i * imgW, y, 20,
					unmirrored ? (byte) 0 : (byte) 1, depth);
		}

	}

	public void drawCursorFrame(int x, int y) {
		int[][] rects = { { 0, 0, 19, 21 }, { 19, 0, 26, 21 },
				{ 1, 21, 32, 17 } };
		byte[] frameOrder = { 0, 0, 1, 1, 2, 2, 1, 1 };
		byte[] offsetsX = { 0, 0, -4, -4, -7, -7, -4, -4, };
		byte[] offsetsY = { 0, 0, 0, 0, -3, -3, 0, 0, };
		// An 8-tick cycle shows frames 0, 1, 2, 1, each held for two ticks with its own offsets.
		Painter.drawFrame(0, x + offsetsX[GameScreen.tickCount % 8],
				y + offsetsY[GameScreen.tickCount % 8], rects[frameOrder[GameScreen.tickCount % 8]], 36,
				(byte) 0, 15);
	}

	public void loadMap(String fileName) {
		// The arrays are cleared first. On IOException the trace is printed and reading stops
		// there, leaving whatever this call has assigned so far.
		tileData = null;
		tileAttrs = null;
		DataInputStream dis = new DataInputStream(
				getClass().getResourceAsStream(fileName));
		try {
			// The layout is: columns, rows, tile width and tile height as bytes; then columns*rows
			// tile bytes, column-major; then a short count and, per entry, a length-prefixed name
			// and a short attribute word.
			mapSize[0] = toUnsigned(dis.readByte());
			mapSize[1] = toUnsigned(dis.readByte());
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			tileData = new byte[mapSize[0] * mapSize[1]];
			dis.readFully(tileData);
			short size = dis.readShort();
			tileNames = new String[size];
			tileAttrs = new short[size];
			for (int i = 0; i < size; i++) {
				byte[] x = new byte[dis.readByte()];
				dis.readFully(x);
				// Name bytes are decoded with the platform default charset.
				tileNames[i] = new String(x);
				tileAttrs[i] = dis.readShort();
			}
			dis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void initSpawns() {
		// Allocates maxSpawns entries, each with a start x of 176 plus game.random(176), a random
		// y, and a leftward speed of 10 to 30.
		spawnPosition = new int[maxSpawns][2];
		spawnVelocity = new int[maxSpawns][2];
		spawnSize= new int[maxSpawns];
		spawnKind = new int[maxSpawns];

		for (int i = 0; i < maxSpawns; i++) {
			spawnPosition[i][0] = 176 + game.random(176);
			spawnPosition[i][1] = game.random(220);

			spawnVelocity[i][0] = game.randomRange(10, 30);
			spawnVelocity[i][1] = 0;

			spawnKind[i] = game.random(2);
		
			// The value 15 or 50 is passed as the last argument of Painter.drawImage in
			// updateSpawns.
			spawnSize[i] = game.random(2) == 0 ? 15:50;
			
		}
	}

	public void updateSpawns() {
		for (int i = 0; i < maxSpawns; i++) {

			// Each call moves every spawn left by its speed and draws it.
			spawnPosition[i][0] -= spawnVelocity[i][0];

			Painter.drawImage((spawnKind[i] == 0 ? 21 : 20),
					spawnPosition[i][0], spawnPosition[i][1], 20, (byte) 0,
					spawnSize[i]);

			// Once a spawn is 200 px left of the camera it is rerolled with a new random kind,
			// size and y, and a speed of 20 to 50; the new x is not offset by cameraX.
			if (spawnPosition[i][0] < cameraX - 200) {
				spawnPosition[i][0] = 176 + game.random(176);
				spawnVelocity[i][0] = game.randomRange(20, 50);							
				spawnKind[i] = game.random(2);							
				spawnSize[i] = game.random(2) == 0 ? 15:50;				
				spawnPosition[i][1] = game.random(220);
				
			}
		}
	}

}
