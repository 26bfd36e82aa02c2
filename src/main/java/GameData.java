/*
 * Runs one side-scrolling stage: the player, the enemy actors, the effect lists, the cut-scene
 * scripts and the quest progress. The onCommand steps load the stage in parts: animation tables,
 * then cleared entity lists, then player state, enemies, level and HUD images. After that,
 * update() moves enemies, effect motion, the player, the camera, exits and walker boxes, while
 * render() draws the world and also runs collisions, the active script and the effect animations.
 * Most state sits in static fields (scene, player, stage and the hazards, pickups, projectiles and
 * effects Vectors), so the static helpers addEffect, addEffectTo and addPickup can queue entries
 * from anywhere. Quest progress is held in taskStates and slotFlags, which the trigger methods and
 * the script pair read and change.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameData {
	/**
	 * Copied from GameScreen.instance in the constructor; used for the bag, item tests, the
	 * stageDone marks and the message boxes.
	 */
	static GameScreen dataStore;
	/**
	 * Built in the constructor with a 176 by 220 view, the same size the culling and overlay code
	 * here assumes.
	 */
	static TileMapView scene;
	/**
	 * The one player actor, built once in the constructor and reused across stages.
	 */
	static Actor player;
	/**
	 * Enemies of the current stage, rebuilt by loadEnemies and by some script starts. A null array
	 * means no enemies, and every loop here checks for that; only paintEnemies also checks each
	 * element for null.
	 */
	Actor []actors;
	/**
	 * Holds rows of x, y, type, flag, value, level only while actors are built; loadEnemies sets
	 * it back to null afterwards.
	 */
	short[][] enemyConfigs;

	/**
	 * Hazard entries are 9-int arrays made by addEffectTo; checkCollectibles damages the player on
	 * contact with any of them.
	 */
	static Vector hazards;
	/**
	 * Pickup entries are 6-int arrays from addPickup: x, y, type, item index, then two zeros.
	 */
	static Vector pickups;
	/**
	 * Projectile entries use the same 9-int layout as hazards but are tested against enemies in
	 * checkEffectHits.
	 */
	static Vector projectiles;

	/**
	 * Selects the enemy table, the level, the NPCs drawn, the exit rule and which scripts can
	 * start.
	 */
	static byte stage = 0;
	static byte subStage = 0;

	/**
	 * One shared generator behind randomPercent, random and randomRange.
	 */
	static Random random = new Random();

	/**
	 * Advanced once per render call; the HUD blink and some script sprite frames are taken from
	 * it.
	 */
	static int frameCount = 0;

	/**
	 * Set to 0 by commands 4 and 9.
	 */
	static int stageTimer;

	/**
	 * Set to the newest GameData in the constructor.
	 */
	static GameData instance;

	/**
	 * Cleared by command 4.
	 */
	boolean sceneReady = false;
	/**
	 * While above 0 the enemies are frozen; update() counts it down by one each tick.
	 */
	int waitTicks;
	byte tickLimit = 60;
	/**
	 * Stage that was left; written next to each changeScene(15) call.
	 */
	byte savedStage;
	/**
	 * Stage to go to after the scene change, or -1 when the exit names no fixed target.
	 */
	byte savedTarget;
	int counter = 0;
	byte mode;

	static short dynamicNumInfo = 0;

	int markerX;
	int markerY;

	/**
	 * Only rows 0 and 1 are read in paintHud: row 0 is the HUD frame clip and row 1 the blink
	 * overlay clip.
	 */
	byte[][] hudLayout = {
			{0, 0, 93, 32},
			{0, 32, 18, 20},
			{18, 24, 58, 4},
			{18, 28, 58, 4},
			{18, 32, 40, 1}
	};

	/**
	 * Recomputed on every HUD paint as 58 * health / healthCap, so the value set in command 9 only
	 * lasts until the next paint.
	 */
	int hpBarWidth = 100;
	int mpBarWidth = 100;
	int expBarWidth = 100;

	// stage
	public static final byte STAGE_0 = 0;
	public static final byte STAGE_1 = 1;
	public static final byte STAGE_2 = 2;
	public static final byte STAGE_3 = 3;
	public static final byte STAGE_5 = 5;

	/**
	 * These numbers are quest indices; TARGET_2, TARGET_5 and TARGET_14 are compared with
	 * currentTask in resetStageFlags.
	 */
	public static final byte TARGET_1 = 1;
	public static final byte TARGET_2 = 2;
	public static final byte TARGET_5 = 5;
	public static final byte TARGET_6 = 6;
	public static final byte TARGET_8 = 8;
	public static final byte TARGET_13 = 13;
	public static final byte TARGET_14 = 14;
	public static final byte TARGET_15 = 15;
	public static final byte TARGET_20 = 20;
	public static final byte TARGET_21 = 21;
	public static final byte TARGET_22 = 22;
	public static final byte TARGET_23 = 23;
	public static final byte TARGET_24 = 24;

	/**
	 * Shared list of 7-int effect slots that paintEffects draws and ages; created when the class
	 * loads and emptied by command 4.
	 */
	public static Vector effects = new Vector();

	static byte prepareStage = 0;

	// role body parts: x, y, w, h
	byte[][] roles = {{0, 0, 24, 31}, {24, 0, 23, 23}, {24, 23, 9, 10}, {33, 23, 16, 14}, {19, 33, 14, 8}, {0, 31, 16, 6}};

	/**
	 * Entity type numbers that updateEffects and advanceEffects switch on; walkers fire EFFECT_51.
	 */
	public static final byte EFFECT_50 = 50;
	public static final byte EFFECT_51 = 51;

	public static final byte ACTOR_3 = 3;
	public static final byte ACTOR_4 = 4;
	public static final byte ACTOR_5 = 5;
	public static final byte ACTOR_6 = 6;
	public static final byte ACTOR_7 = 7;
	public static final byte ACTOR_8 = 8;
	public static final byte ACTOR_9 = 9;
	public static final byte ACTOR_10 = 10;

	/**
	 * The tables below are filled by loadResources, some from resource files and some from
	 * literals.
	 */
	static byte[][] roleFrames;
	static byte[][] roleClips;
	static byte[][] misc002Rects;
	static short[][] enemyRects;
	static byte[][] enemy5Clips;
	static byte[][] enemy5Frames;
	static byte[][] enemy3Clips;
	static byte[][] enemy3Frames;
	static byte[][] dogClips;
	static byte[][] dogFrames;
	static byte[][] roleRects2;
	static byte[][] wolfRectsAlt2;
	static byte[][] wolfRectsAlt;
	static byte[][] wolfRectsAlt3;
	static short[][] enemy8Rects;
	static byte[][] birdClips;
	static byte[][] birdFrames;
	static byte[][] enemy8Clips;
	static byte[][] enemy8Frames;
	static byte[][] enemy2Clips;
	static byte[][] enemy2Frames;
	static byte[][] actorAnimations;
	static byte[][] roleIndents;
	static byte[][] enemyOffsets;
	static byte[][] roleAction;

	/**
	 * Slot of the script that updateStageScript picked; updateStageActions switches on it while
	 * scriptActive is true.
	 */
	int eventIndex;
	/**
	 * Clock of the running script. enterStage adds one, and updateStageActions adds one only while
	 * GameScreen.state is 7.
	 */
	int scriptTick;

	public static final byte SLOT_0 = 0;
	public static final byte SLOT_1 = 1;
	public static final byte SLOT_2 = 2;
	public static final byte SLOT_3 = 3;
	public static final byte SLOT_4 = 4;
	public static final byte SLOT_5 = 5;
	public static final byte SLOT_6 = 6;
	public static final byte SLOT_7 = 7;
	public static final byte SLOT_8 = 8;
	public static final byte SLOT_9 = 9;
	public static final byte SLOT_10 = 10;
	public static final byte SLOT_11 = 11;
	public static final byte SLOT_12 = 12;
	public static final byte SLOT_13 = 13;
	public static final byte SLOT_14 = 14;
	public static final byte SLOT_15 = 15;
	public static final byte SLOT_16 = 16;

	// npc positions: x, y, speed, unused
	short[][] npcPositions = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
		{129, 297, 0, 0}, {1320, 297, 0, 0}, {0, 0, 0, 0}, {218, 297, 0, 0}, {332, 273, 0, 0}, {528, 297, 0, 0},
		{416, 273, 0, 0}, {605, 297, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
	/**
	 * One flag per script slot (13 entries); 0 means the script is still pending. Slots 9 to 12
	 * start pending, and each script sets its slot back to 1 when it finishes.
	 */
	byte[] slotFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0};

	/**
	 * True while a script runs; it stops updateStageScript from picking another one and, on stage
	 * 0, hides the HUD.
	 */
	boolean scriptActive;

	String []messages = {
			"\u4efb\u52a1\uff1a\u5e2e\u52a9\u571f\u5730\u516c\u516c\u53bb\u5bb6\u732a\u6797\u627e\u624b\u673a\u3002",
			"\u4efb\u52a1\uff1a\u53bb\u72ee\u9a6e\u5cad\u6253\u542c\u5e08\u5085\u7684\u6d88\u606f",
			"\u4efb\u52a1\uff1a\u53bb\u767d\u8c61\u6d1e\u627e\u5e08\u5085",
			"\u4efb\u52a1\uff1a\u56de\u9e23\u4eba\u6751\u6253\u542c\u9752\u72ee\u6d1e\u5728\u54ea\u91cc",
			"\u4efb\u52a1\uff1a\u53bb\u767d\u8c61\u6d1e\u627e\u519c\u592b\u4e09\u6cc9",
			"\u4efb\u52a1\uff1a\u53bb\u9752\u72ee\u6d1e\u627e\u5e08\u5085",
			"\u4efb\u52a1\uff1a\u56de\u9e23\u4eba\u6751\u6253\u542c\u72ee\u9a6e\u57ce\u5728\u54ea\u91cc",
			"\u4efb\u52a1\uff1a\u53bb\u7167\u672c\u5c71\u627e\u51cf\u80a5\u836f",
			"\u4efb\u52a1\uff1a\u53bb\u72ee\u9a6e\u57ce\u6253\u542c\u6d88\u606f",
			"\u4efb\u52a1\uff1a\u53bb\u9f99\u5bab\u627e\u9f99\u738b",
			"\u4efb\u52a1\uff1a\u53bb\u72ee\u9a6e\u57ce\u6551\u516b\u6212\u548c\u6c99\u50e7",
			"\u4efb\u52a1\uff1a\u53bb\u627e\u5927\u9e4f",
			"\u4efb\u52a1\uff1a\u6253\u542c\u5b54\u96c0\u6d1e\u7684\u5730\u5740",
			"\u4efb\u52a1\uff1a\u53bb\u7167\u672c\u5c71\u6253\u91ce\u732a\u8089",
			"\u4efb\u52a1\uff1a\u53bb\u5b54\u96c0\u6d1e\u627e\u5e08\u5085"
	};

	/**
	 * Index of the first quest whose state is not 1, set by checkTriggers and completeQuest.
	 */
	int currentTask;

	// quest states: 1 = done, 0 = active, -1 = not started
	byte[]taskStates = {
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, -1
	};

	/**
	 * Two walker rows; initHitboxes fills them and command 4 sets the array to null, which makes
	 * updateWalkers and positionHitboxes return at once.
	 */
	int[][] hitboxes = new int[2][6];

	/**
	 * Set back to true by command 6 and when a walker has fired its eighth shot.
	 */
	boolean spawnEnabled = true;

	/**
	 * Both instance fields are set before the view and player are built, and each of those is
	 * given this same object.
	 */
	public GameData() {
		instance = this;
		// Copies GameScreen.instance as it is now, so GameScreen must exist first or dataStore
		// stays null.
		dataStore = GameScreen.instance;
		scene = new TileMapView( 176, 220, this );
		player = new Actor( this );
	}

	public void onIdle() {
	}

	/**
	 * Handles one step of the stage load; commands 2 and 4 to 9 each do separate work and any
	 * other number does nothing.
	 */
	public void onCommand( int cmd ) {
		switch ( cmd ) {
		case 2:
			System.out.println( "gameRank=" + stage );
			// Animation tables are built here and waitTicks is cleared, so enemies update from the
			// next tick.
			loadResources( );
			waitTicks = 0;
			break;
		case 4:
			// Resets stage state: new hazard, projectile and pickup Vectors replace the old ones,
			// effects are emptied and images released before two are reloaded.
			dataStore.loadItemData();
			stageTimer = 0;
			sceneReady = false;
			effects.removeAllElements();
			Painter.releaseImages();
			hazards = new Vector();
			projectiles = new Vector();
			pickups = new Vector();
			Painter.loadImage( 56 );
			Painter.loadImage( 57 );
			// With hitboxes null the walkers stop drawing and moving until initHitboxes runs.
			hitboxes = null;
			break;
		case 5:
			Painter.loadImage( 0 );
			Painter.loadImage( 41 );
			Painter.loadImage( 31 );
			Painter.loadImage( 32 );
			break;
		case 6:
			// The stage number is passed to the player as its state.
			player.setState( stage );
			spawnEnabled = true;
			break;
		case 7:
			// Enemies are built for the current stage, and any script is closed so
			// updateStageScript can pick the next one.
			loadEnemies( stage );
			scriptActive = false;
			player.busy = false;
			break;
		case 8:
			// inWater is cleared for every level and then set only for stage 13; update() skips
			// the camera shake while it is set.
			scene.loadLevel( stage );
			player.inWater = false;
			// Reopens a script slot when the current quest needs that stage's boss script again.
			resetStageFlags();
			if ( stage == 13 ) {
				player.inWater = true;
			}
			break;
		case 9:
			// resetFrame returns at once for every stage; the HP width and timer are reset and two
			// HUD images loaded.
			resetFrame();
			hpBarWidth = player.health;
			stageTimer = 0;
			Painter.loadImage( 55 );
			Painter.loadImage( 29 );
			break;
		default:
			break;
		}
	}

	/**
	 * Every action reaches the default branch and returns.
	 */
	public void onKeyAction( int keyAction ) {
		switch( keyAction ) {
		default:
			return;
		}
	}

	/**
	 * Sets one slot back to 0 when the stage and quest match, for example stage 6 with currentTask
	 * 2 reopens slot 3, and updateStageScript starts it once the camera locks.
	 */
	public void resetStageFlags( ) {
		switch ( stage ) {
		case 6:
			if ( currentTask == TARGET_2 ) {
				slotFlags[ 3 ] = 0;
			}
			break;
		case 8:
			if ( currentTask == TARGET_5 ) {
				slotFlags[ 4 ] = 0;
			}
			break;
		case 11:
			if ( currentTask == 9 ) {
				slotFlags[ 6 ] = 0;
			}
			break;
		case 17:
			if ( currentTask == TARGET_14 ) {
				slotFlags[ 9 ] = 0;
			}
			break;
		default:
			break;
		}
	}

	// each entry: x, y, type, flag, value, level
	public void loadEnemies( int stageIndex ) {
		// Both are cleared first, so a stage with no table (1, 9, 15 or any above 17) leaves
		// actors null and reaches the failure log below.
		actors = null;
		enemyConfigs = null;
		switch ( stageIndex ) {
		case 0:
			// Stage 0 has 13 enemies, all of type 4.
			enemyConfigs = new short[][] {
					{ 530, 215, 4, 0, 100, 2 }, { 540, 287, 4, 0, 200, 3 }, { 715, 263, 4, 0, 194, 3 },
					{ 897, 287, 4, 0, 176, 3 }, { 981, 287, 4, 0, 184, 3 }, { 1044, 287, 4, 0, 169, 3 },
					{ 1114, 287, 4, 0, 157, 3 }, { 1177, 287, 4, 0, 178, 4 }, { 512, 215, 4, 0, 147, 5 },
					{ 1044, 215, 4, 0, 197, 5 }, { 280, 287, 4, 0, 174, 2 }, { 310, 287, 4, 0, 150, 2 },
					{ 350, 287, 4, 0, 201, 2 }
			};
			break;
		case 2:
			enemyConfigs = new short[][] {
					{ 1347, 215, 2, 0, 174, 10 }, { 1410, 215, 2, 0, 146, 5 }, { 1466, 215, 2, 0, 137, 5 },
					{ 290, 263, 2, 0, 100, 10 }, { 310, 263, 2, 0, 100, 5 }, { 480, 287, 2, 0, 100, 5 },
					{ 510, 287, 2, 0, 176, 5 }, { 626, 215, 2, 0, 145, 6 }, { 650, 215, 2, 0, 174, 6 },
					{ 670, 215, 2, 0, 174, 6 }, { 700, 215, 2, 0, 123, 6 }, { 800, 215, 2, 0, 164, 6 },
					{ 830, 215, 2, 0, 147, 6 }, { 860, 215, 2, 0, 175, 6 }, { 880, 215, 2, 0, 150, 6 },
					{ 900, 215, 2, 0, 149, 5 }, { 1010, 287, 2, 0, 100, 8 }, { 1160, 287, 2, 0, 108, 6 },
					{ 1200, 287, 2, 0, 175, 5 }, { 1240, 287, 2, 0, 146, 5 }, { 1280, 287, 2, 0, 174, 5 },
					{ 1320, 287, 2, 0, 134, 5 }, { 1450, 287, 2, 0, 175, 6 }, { 1500, 287, 2, 0, 176, 6 },
					{ 1550, 287, 2, 0, 146, 5 }, { 1600, 287, 2, 0, 149, 5 }
			};
			break;
		case 3:
			enemyConfigs = new short[][] {
					{ 220, 215, 2, 0, 174, 10 }, { 250, 215, 4, 0, 184, 10 }, { 280, 215, 2, 0, 144, 10 },
					{ 300, 215, 4, 0, 164, 10 }, { 350, 215, 2, 0, 174, 10 }, { 370, 215, 2, 0, 174, 10 },
					{ 400, 215, 4, 0, 174, 10 }, { 450, 215, 2, 0, 174, 10 }, { 470, 215, 2, 0, 174, 10 },
					{ 500, 215, 4, 0, 174, 10 }, { 550, 215, 4, 0, 174, 10 }, { 580, 215, 2, 0, 174, 10 },
					{ 640, 287, 2, 0, 174, 10 }, { 580, 287, 4, 0, 174, 10 }, { 610, 287, 4, 0, 174, 10 },
					{ 816, 239, 2, 0, 174, 15 }
			};
			break;
		case 4:
			enemyConfigs = new short[][] {
					{ 206, 263, 2, 0, 174, 15 }, { 380, 287, 2, 0, 174, 15 }, { 400, 287, 4, 0, 174, 15 },
					{ 675, 215, 2, 0, 174, 15 }, { 900, 287, 4, 0, 174, 15 }, { 930, 287, 2, 0, 174, 15 },
					{ 950, 287, 2, 0, 174, 15 }, { 1000, 287, 4, 0, 174, 15 }, { 1020, 287, 2, 0, 174, 15 },
					{ 1070, 287, 4, 0, 174, 18 }, { 1100, 287, 4, 0, 174, 18 }, { 1060, 215, 2, 0, 174, 18 }
			};
			break;
		case 5:
			enemyConfigs = new short[][] {
					{ 283, 263, 5, 0, 174, 20 }, { 423, 287, 4, 0, 174, 20 }, { 322, 143, 5, 0, 174, 20 },
					{ 553, 143, 4, 0, 174, 20 }, { 840, 287, 5, 0, 174, 20 }, { 870, 287, 4, 0, 174, 20 },
					{ 900, 287, 5, 0, 174, 22 }, { 1568, 287, 5, 0, 174, 22 }, { 1580, 287, 4, 0, 174, 22 },
					{ 1840, 263, 5, 0, 174, 25 }, { 1870, 263, 5, 0, 174, 25 }
			};
			break;
		case 6:
			enemyConfigs = new short[][] {
					{ 122, 263, 4, 0, 174, 18 }, { 269, 287, 5, 0, 174, 18 }, { 300, 287, 5, 0, 174, 18 },
					{ 570, 287, 5, 0, 174, 18 }, { 600, 287, 4, 0, 174, 18 }, { 630, 287, 5, 0, 174, 20 },
					{ 650, 287, 5, 0, 174, 20 }, { 700, 287, 4, 0, 174, 20 }, { 730, 287, 4, 0, 174, 20 },
					{ 760, 287, 4, 0, 174, 20 }, { 654, 215, 5, 0, 174, 20 }, { 1095, 287, 4, 0, 174, 21 },
					{ 1372, 287, 5, 0, 174, 21 }
			};
			break;
		case 7:
			enemyConfigs = new short[][] {
					{ 150, 250, 3, 0, 87, 18 }, { 175, 260, 3, 0, 96, 18 }, { 300, 215, 4, 0, 87, 18 },
					{ 320, 215, 4, 0, 87, 18 }, { 330, 143, 5, 0, 87, 18 }, { 360, 143, 5, 0, 87, 18 },
					{ 540, 287, 4, 0, 87, 18 }, { 570, 287, 5, 0, 87, 18 }, { 600, 287, 5, 0, 87, 18 },
					{ 650, 287, 5, 0, 87, 18 }, { 671, 200, 3, 0, 87, 18 }, { 787, 150, 3, 0, 87, 18 },
					{ 955, 200, 3, 0, 87, 18 }, { 1020, 270, 3, 0, 87, 20 }, { 1050, 287, 5, 0, 87, 20 }
			};
			break;
		case 8:
			enemyConfigs = new short[][] {
					{ 136, 250, 3, 0, 87, 20 }, { 200, 220, 3, 0, 87, 20 }, { 487, 145, 3, 0, 87, 20 },
					{ 520, 150, 3, 0, 87, 20 }, { 800, 587, 4, 0, 87, 20 }, { 830, 565, 3, 0, 87, 20 },
					{ 980, 143, 4, 0, 87, 20 }, { 1000, 143, 4, 0, 87, 20 }, { 1154, 100, 3, 0, 87, 20 },
					{ 1180, 200, 3, 0, 87, 20 }, { 1162, 205, 3, 0, 87, 20 }, { 1315, 311, 4, 0, 87, 20 },
					{ 1100, 311, 4, 0, 87, 20 }, { 1150, 300, 4, 0, 87, 20 }, { 1200, 300, 4, 0, 87, 20 },
					{ 1250, 300, 4, 0, 87, 20 }
			};
			break;
		case 10:
			enemyConfigs = new short[][] {
					{ 258, 263, 4, 0, 100, 20 }, { 307, 263, 10, 0, 100, 20 }, { 350, 263, 4, 0, 100, 20 },
					{ 400, 263, 4, 0, 100, 20 }, { 450, 263, 4, 0, 100, 20 }, { 517, 263, 10, 0, 100, 20 },
					{ 550, 263, 4, 0, 100, 20 }, { 600, 263, 4, 0, 100, 20 }, { 630, 263, 10, 0, 100, 20 },
					{ 660, 263, 10, 0, 100, 20 }, { 335, 200, 12, 0, 100, 20 }, { 400, 170, 12, 0, 100, 20 },
					{ 530, 167, 10, 0, 100, 20 }, { 570, 167, 10, 0, 100, 20 }, { 680, 170, 12, 0, 100, 20 },
					{ 740, 200, 12, 0, 100, 20 }, { 900, 215, 4, 0, 100, 22 }, { 930, 215, 4, 0, 100, 22 },
					{ 960, 215, 4, 0, 100, 22 }, { 1000, 215, 10, 0, 100, 22 }, { 1050, 215, 4, 0, 100, 22 },
					{ 1070, 215, 4, 0, 100, 22 }, { 1100, 215, 10, 0, 100, 22 }, { 1050, 143, 10, 0, 100, 22 },
					{ 1081, 143, 10, 0, 100, 22 }, { 1330, 260, 12, 0, 100, 25 }
			};
			break;
		case 11:
			enemyConfigs = new short[][] {
					{ 115, 300, 12, 0, 87, 20 }, { 160, 250, 12, 0, 87, 20 }, { 255, 260, 12, 0, 87, 20 },
					{ 297, 300, 12, 0, 87, 20 }, { 353, 335, 10, 0, 87, 20 }, { 409, 335, 10, 0, 87, 20 },
					{ 520, 309, 12, 0, 87, 20 }, { 570, 287, 10, 0, 87, 20 }, { 600, 287, 4, 0, 87, 20 },
					{ 650, 287, 10, 0, 87, 20 }, { 680, 287, 4, 0, 87, 20 }, { 720, 287, 10, 0, 87, 20 },
					{ 750, 287, 4, 0, 87, 20 }, { 780, 287, 10, 0, 87, 20 }, { 900, 290, 12, 0, 87, 20 },
					{ 950, 290, 12, 0, 87, 20 }, { 1040, 263, 12, 0, 87, 20 }, { 1137, 239, 4, 0, 87, 25 },
					{ 1180, 239, 4, 0, 87, 25 }, { 1230, 239, 10, 0, 87, 25 }, { 1270, 239, 10, 0, 87, 25 },
					{ 1300, 239, 4, 0, 87, 25 }, { 1350, 239, 10, 0, 87, 25 }, { 1380, 239, 4, 0, 87, 25 },
					{ 1240, 143, 10, 0, 87, 30 }, { 1300, 143, 4, 0, 87, 30 }
			};
			break;
		case 12:
			enemyConfigs = new short[][] {
					{ 66, 287, 2, 0, 87, 30 }, { 330, 239, 2, 0, 87, 30 }, { 350, 239, 4, 0, 87, 30 },
					{ 380, 239, 2, 0, 87, 30 }, { 420, 239, 2, 0, 87, 30 }, { 450, 239, 4, 0, 87, 30 },
					{ 640, 287, 2, 0, 87, 30 }, { 700, 287, 4, 0, 87, 30 }, { 926, 263, 2, 0, 87, 35 },
					{ 950, 263, 4, 0, 87, 35 }, { 980, 263, 4, 0, 87, 35 }, { 1020, 263, 2, 0, 87, 35 },
					{ 1050, 263, 4, 0, 87, 35 }, { 1080, 263, 2, 0, 87, 35 }, { 1130, 263, 4, 0, 87, 35 }
			};
			break;
		case 13:
			// Stage 13 has one row with flag 1; script 8 builds the same row again when it starts.
			enemyConfigs = new short[][] {
					{ 126, 140, 8, 1, 100, 45 }
			};
			break;
		case 14:
			enemyConfigs = new short[][] {
					{ 180, 287, 2, 0, 87, 30 }, { 200, 287, 2, 0, 87, 30 }, { 250, 287, 2, 0, 87, 30 },
					{ 280, 287, 2, 0, 87, 30 }, { 300, 287, 2, 0, 87, 30 }, { 350, 287, 2, 0, 87, 30 },
					{ 273, 239, 11, 0, 87, 35 }, { 651, 263, 2, 0, 87, 30 }, { 680, 263, 2, 0, 87, 30 },
					{ 720, 263, 2, 0, 87, 30 }, { 750, 263, 2, 0, 87, 30 }, { 800, 263, 2, 0, 87, 30 },
					{ 840, 263, 2, 0, 87, 30 }, { 770, 215, 11, 0, 87, 35 }, { 1100, 263, 2, 0, 87, 30 },
					{ 1130, 263, 2, 0, 87, 30 }, { 1170, 263, 2, 0, 87, 30 }, { 1200, 263, 2, 0, 87, 30 },
					{ 1250, 263, 2, 0, 87, 30 }, { 1300, 263, 11, 0, 90, 30 }, { 1330, 263, 2, 0, 87, 30 },
					{ 1170, 215, 11, 0, 87, 30 }, { 1460, 239, 11, 0, 87, 30 }, { 1530, 239, 11, 0, 90, 30 }
			};
			break;
		case 16:
			enemyConfigs = new short[][] {
					{ 60, 265, 3, 0, 100, 35 }, { 140, 250, 3, 0, 100, 35 }, { 230, 265, 3, 0, 100, 35 },
					{ 290, 200, 3, 0, 100, 35 }, { 360, 170, 3, 0, 100, 35 }, { 430, 250, 3, 0, 100, 35 },
					{ 570, 265, 3, 0, 100, 35 }, { 663, 250, 3, 0, 100, 35 }, { 761, 237, 3, 0, 100, 30 },
					{ 831, 170, 3, 0, 100, 35 }, { 886, 143, 11, 0, 99, 40 }, { 1047, 263, 11, 0, 100, 40 },
					{ 1215, 287, 11, 0, 100, 40 }, { 1523, 263, 11, 0, 99, 40 }, { 1647, 191, 11, 0, 100, 40 },
					{ 1815, 250, 3, 0, 100, 30 }
			};
			break;
		case 17:
			enemyConfigs = new short[][] {
					{ 66, 265, 3, 0, 100, 35 }, { 170, 200, 3, 0, 100, 35 }, { 234, 150, 3, 0, 100, 35 },
					{ 340, 120, 3, 0, 100, 35 }, { 633, 263, 11, 0, 99, 35 }, { 770, 200, 3, 0, 100, 35 },
					{ 850, 170, 3, 0, 100, 35 }, { 1116, 287, 3, 0, 100, 35 }, { 1220, 239, 11, 0, 99, 35 },
					{ 1347, 239, 11, 0, 100, 35 }, { 1470, 263, 11, 0, 99, 35 }, { 1543, 263, 11, 0, 100, 35 },
					{ 1690, 220, 3, 0, 100, 35 }, { 1760, 250, 3, 0, 100, 35 }
			};
			break;
		default:
			break;
		}
		if ( enemyConfigs != null ) {
			// One actor per row, so the array length equals the table length.
			actors = new Actor[ enemyConfigs.length ];

			// random below needs at least one row. Every table above has one. A different
			// enemy carries the item each time the stage loads.
			for ( int i = 0; i < enemyConfigs.length; i++ ) {
				// Each actor is given this object and then set up from its own row.
				actors[ i ] = new Actor( this );
				actors[ i ].initFromData( enemyConfigs[ i ] );
			}
			// one random enemy carries the pending quest item
			actors[ random( enemyConfigs.length ) ].pendingEffect = findPendingQuest();
		} else {
			System.out.println( "Load Enemy Data Fail" );
		}
		// The table is dropped once the actors exist; only the actors keep the data.
		enemyConfigs = null;
	}

	/**
	 * Returns the quest item id for an open quest on this stage when the player does not hold it
	 * yet, or -1. On stage 14 quest 13 is tested after quest 7, so 55 wins when both quests are
	 * open.
	 */
	public int findPendingQuest( ) {
		int effect = -1;
		switch ( stage ) {
		case STAGE_2:
			if ( taskStates[ 0 ] == 0 && !dataStore.hasItem( 52 ) ) {
				effect = 52;
			}
			break;
		case 6:
			if ( taskStates[ 4 ] == 0 && !dataStore.hasItem( 53 ) ) {
				effect = 53;
			}
			break;
		case 14:
			if ( taskStates[ 7 ] == 0 && !dataStore.hasItem( 54 ) ) {
				effect = 54;
			}
			if ( taskStates[ 13 ] == 0 && !dataStore.hasItem( 55 ) ) {
				effect = 55;
			}
			break;
		default:
			break;
		}
		return effect;
	}

	/**
	 * Every element must be non-null here; only the array itself is checked for null.
	 */
	public void updateEnemies() {
		if ( actors != null ) {
			for ( int i = 0; i < actors.length; i++ ) {
				actors[ i ].update();
			}
		}
	}

	public void paintEnemies( Graphics g ) {
		if ( actors == null ) return;

		for ( int i = 0; i < actors.length; i++ ) {
			// Enemies in state 19 are not drawn, but they still update.
			if ( actors[ i ] != null && actors[ i ].state != 19 ) {
				actors[ i ].draw();
			}
		}
	}

	/**
	 * Draws the frame and also runs game logic: the script tick, the enemy and hazard collisions
	 * and the script start check all happen inside this call, so they run once per render.
	 */
	public void render( Graphics g, boolean updateLogic ) {
		// The HUD blink and the script sprite frames read this count.
		frameCount++;

		// After this shift, drawing uses world coordinates; the HUD is placed at camera + 2 so it
		// stays fixed on screen.
		g.translate( -TileMapView.cameraX, -TileMapView.cameraY );

		scene.render( g );

		// The player is drawn before the walkers, the NPCs and the enemies.
		player.draw();

		// Walkers are both drawn and advanced here, so their phases count render frames.
		updateWalkers( hitboxes );

		// npc
		if ( stage == 1 ) {
			// Stage 1 draws the six NPCs from rows 6 and 9 to 13, the same rows checkDestinations
			// tests.
			paintNpc( 6, npcPositions[ 6 ][ 0 ], npcPositions[ 6 ][ 1 ], (byte) 0, false );
			paintNpc( 10, npcPositions[ 10 ][ 0 ], npcPositions[ 10 ][ 1 ], (byte) 0, false );
			paintNpc( 13, npcPositions[ 13 ][ 0 ], npcPositions[ 13 ][ 1 ], (byte) 0, false );
			paintNpc( 12, npcPositions[ 12 ][ 0 ], npcPositions[ 12 ][ 1 ], (byte) 0, false );
			paintNpc( 11, npcPositions[ 11 ][ 0 ], npcPositions[ 11 ][ 1 ], (byte) 0, false );
			paintNpc( 9, npcPositions[ 9 ][ 0 ], npcPositions[ 9 ][ 1 ], (byte) 0, false );
		} else if ( stage == 4 ) {
			// Stage 4 has one NPC, row 7, which checkTriggers and checkDestinations also test.
			paintNpc( 7, npcPositions[ 7 ][ 0 ], npcPositions[ 7 ][ 1 ], (byte) 0, false );
		} else if ( stage == 17 ) {
			// Stage 17 draws NPC type 2 at a fixed spot with transform 1 instead of a row from
			// npcPositions.
			paintNpc( 2, 2120, 297, (byte) 1, false );
		}

		// The HUD is hidden only while a script runs on stage 0.
		if ( !scriptActive || stage != 0 ) {
			paintHud( g, TileMapView.cameraX + 2, TileMapView.cameraY + 2 );
		}

		paintEnemies( g );

		// Moving effects are drawn only in state 7, but they still move in update. In
		// other states they advance unseen.
		if ( GameScreen.state == 7 ) {
			updateEffects( hazards );
			updateEffects( projectiles );
		}

		// Pickups are drawn on every frame, whatever the game state.
		paintPickups( g );

		// Runs the active script one tick; it also draws that script's NPCs and overlays.
		updateStageActions();

		// Collisions run after the script step, and a new script can only start after this frame's
		// actions have run.
		updateWorld();

		// Effects are drawn last, so text boxes and numbers sit over the scene.
		paintEffects( g );
	}

	/**
	 * The exit test is the right edge minus 20 px: with mapSize[0] 80 and tileWidth 24 the player
	 * must pass x 1900. It only runs in state 7 while scrolling is free.
	 */
	public void checkStageExit( ) {
		if ( GameScreen.state == 7 && !scene.scrollLocked ) {
			switch ( stage ) {
			case 0:
				// Stages 0 to 2 leave through scene 15 with no fixed target.
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					GameScreen.changeScene( (byte) 15 );
					savedStage = stage;
					savedTarget = -1;
				}
				break;
			case 1:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					GameScreen.changeScene( (byte) 15 );
					savedStage = stage;
					savedTarget = -1;
				}
				break;
			case 2:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					GameScreen.changeScene( (byte) 15 );
					savedStage = stage;
					savedTarget = -1;
				}
				break;
			case 3:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					GameScreen.changeScene( (byte) 15 );
					savedStage = stage;
					savedTarget = 4;
				}
				break;
			case 4:
				// Stage 4 can only be left once quest 1 is done, and leaving marks stageDone[4].
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 && taskStates[ 1 ] == 1 ) {
					GameScreen.changeScene( (byte) 15 );
					savedStage = stage;
					savedTarget = -1;
					dataStore.stageDone[ 4 ] = 1;
				}
				break;
			case 5:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = 6;
				}
				break;
			case 6:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = -1;
				}
				break;
			case 7:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = 8;
				}
				break;
			case 8:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = -1;
				}
				break;
			case 9:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = -1;
				}
				break;
			case 10:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					// Stages 3, 5, 7, 10, 16 and 17 name the next stage as their target; stages 12
					// (when quest 11 is current) also do, and stage 13 has no exit case.
					savedTarget = 11;
					GameScreen.changeScene( (byte) 15 );
				}
				break;
			case 11:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = -1;
				}
				break;
			case 12:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );

					if ( currentTask == 11 ) {
						savedTarget = 13;
						// This break leaves the switch early, so savedTarget stays 13 and the -1
						// below is skipped.
						break;
					}
					savedTarget = -1;
				}
				break;
			case 14:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = -1;
				}
				break;
			case 15:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = -1;
				}
				break;
			case 16:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = 17;
				}
				break;
			case 17:
				if ( player.posX > TileMapView.mapSize[ 0 ] * TileMapView.tileWidth - 20 ) {
					savedStage = stage;
					GameScreen.changeScene( (byte) 15 );
					savedTarget = 18;
				}
				break;
			default:
				break;
			}
		}
	}

	public void clearStageUnused() {
	}

	public void update( ) {
		// Enemies move only once waitTicks has reached 0; with waitTicks 3 they are skipped for
		// three ticks and move on the fourth.
		if ( waitTicks < 1 ) {
			updateEnemies();
		}

		if ( waitTicks > 0 ) {
			waitTicks--;
		}

		// The motion pass runs on every tick, but the draw pass runs in render only in state 7.
		advanceEffects( hazards );
		advanceEffects( projectiles );

		scene.drawSlots( scene.enemySpawns );

		// player physics
		player.update();
		// The camera follows the position from this tick's player.update, so it never lags a
		// frame.
		scene.followCamera( player.posX, player.posY, player.facingRight );

		// Shake is not updated while the player is in water.
		if ( !player.inWater ) {
			scene.updateShake();
		}

		// The exit check uses the moved player, so crossing the edge is seen on the same tick.
		checkStageExit();

		// Walker 0 is kept 30 px left of the player and walker 1 is kept 20 px right, both 60 px
		// above.
		positionHitboxes( hitboxes );
	}

	/**
	 * Opens a dialog, not a level: the player gets state 9, GameScreen switches to state 10, and
	 * the dialog group is set to targetStage with part and line at 0.
	 */
	public void enterStage( int targetStage ) {
		player.requestState( (byte) 9 );
		player.buttonHeld = false;

		GameScreen.frameCounter = 0;

		// State 10 stops scriptTick from advancing in updateStageActions until GameScreen goes
		// back to state 7.
		GameScreen.state = 10;
		GameScreen.dialogGroup = (byte) targetStage;
		GameScreen.dialogPart = 0;
		GameScreen.dialogLine = 0;
		// Moving scriptTick past the value that called this stops a script's tick case from
		// opening the same dialog again while the clock is frozen.
		scriptTick ++;
	}

	/**
	 * Damages the player on contact with hazards; nothing is removed, so a hazard still touching
	 * the player is hit again on the next check.
	 */
	private void checkCollectibles() {
		for ( int i = hazards.size() - 1; i >= 0; i-- ) {
			int[] entity = (int[]) hazards.elementAt( i );

			// The player box is shifted 10 px down and its height grows by extraX and extraY.
			if ( Painter.intersects( player.posX, player.posY + 10, player.width, player.height - 2 + player.extraX + player.extraY, entity[0], entity[1], entity[6], entity[7] ) ) {

				// Damage depends on hazard type: 5 gives 150, 6 gives 250, 7 gives 300, 8 gives
				// 500, and any other type 200.
				switch ( entity[2] ) {
				case 5:
					if ( stage == 17 ) {
						// On stage 17 a type 5 hazard calls takeDamage twice, 300 first and then
						// the usual 150.
						player.takeDamage( 300, player.reach );
					}
					player.takeDamage( 150, player.reach );
					break;
				case 6:
					player.takeDamage( 250, player.reach );
					break;
				case 7:
					player.takeDamage( 300, player.reach );
					break;
				case 8:
					player.takeDamage( 500, player.reach );
					break;
				default:
					player.takeDamage( 200, player.reach );
					break;
				}
			}
		}
	}

	private void updateEnemyCollisions() {
		if ( actors != null ) {
			int len = actors.length;

			// Each live enemy takes one of three branches: contact damage, a hit from the enemy's
			// state 10, or a player hit when the player shows an attack frame.
			for ( int i = 0; i < len; i++ ) {

				// skip dead or inactive enemies
				if ( actors[ i ].health > 0 && actors[ i ].state != 35 && actors[ i ].state != 17 && actors[ i ].state != 19 && actors[ i ].state != 7 ) {

					// isPlayerTouching is true only for a mode 6 enemy in state 6 whose box
					// overlaps the player.
					if ( isPlayerTouching( actors[ i ] ) ) {
						player.takeDamage( actors[ i ].attack, player.defense );
					} else if ( !isInLowZone( actors[ i ] ) && !isInSpecialZone( actors[ i ] ) ) {
						// With no attack frame showing, an overlapping enemy in state 10 hurts the
						// player, except modes 1, 6 and 7.
						if ( canPlayerStomp( actors[ i ] ) ) {
							player.takeDamage( actors[ i ].attack, player.defense );
						}
					} else if ( actors[ i ].mode != 8 || actors[ i ].state == 21 ) {
						// player attack hits the enemy
						if ( player.state == 10 || player.state == 25 ) {
							// Player states 10 and 25 call fireWeapon(false), states 11 and 12
							// call fireWeapon(true), and state 41 calls takeHit; any other state
							// does nothing. A mode 8 enemy is only hit while in state 21.
							actors[ i ].fireWeapon( false );
							actors[ i ].flipped = true;
						} else if ( player.state == 12 || player.state == 11 ) {
							actors[ i ].fireWeapon( true );
							actors[ i ].flipped = true;
						} else if ( player.state == 41 ) {
							actors[ i ].takeHit( );
							actors[ i ].flipped = true;
						}
					}
				}
			}
		}
	}

	/**
	 * True when the widened boxes overlap and the enemy, not of mode 1, 6 or 7, is in state 10;
	 * updateEnemyCollisions then damages the player.
	 */
	public boolean canPlayerStomp( Actor enemy ) {
		// Both boxes grow by hitX plus hitY. A right-facing player with posX 100, width 20, hitX
		// 10 and hitY 5 spans 95 to 130; the enemy uses hitX and hitY the other way round.
		if ( !Painter.intersects( player.posX + ( player.facingRight ? -player.hitY : -player.hitX ), player.posY,
				player.width + player.hitX + player.hitY,
				player.height,
				enemy.posX + ( enemy.facingRight ? -enemy.hitX : -enemy.hitY ), enemy.posY,
				enemy.width + enemy.hitX + enemy.hitY,
				enemy.height ) ) {
			return false;
		}
		switch ( enemy.mode ) {
		case 1:
		case 6:
		case 7:
			return false;
		default:
			if ( enemy.state == 10 ) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Uses the same widened boxes as canPlayerStomp; only mode 6 in state 6 returns true.
	 */
	public boolean isPlayerTouching( Actor enemy ) {
		if ( !Painter.intersects( player.posX + ( player.facingRight ? -player.hitY : -player.hitX ), player.posY,
				player.width + player.hitX + player.hitY,
				player.height,
				enemy.posX + ( enemy.facingRight ? -enemy.hitX : -enemy.hitY ), enemy.posY,
				enemy.width + enemy.hitX + enemy.hitY,
				enemy.height ) ) {
			return false;
		}

		switch ( enemy.mode ) {
		case 6:
			if ( enemy.state == 6 ) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * True when the player shows one of frames 39 to 45 and the full widened boxes overlap.
	 */
	public boolean isInSpecialZone( Actor enemy ) {
		final byte[] attackFrames = {
				39, 40, 41, 42, 43, 44, 45
		};

		for ( int i = 0; i < attackFrames.length; i++ ) {
			if ( player.frame == attackFrames[ i ] && Painter.intersects(
					player.posX + ( player.facingRight ? -player.hitY : -player.hitX ),
					player.posY,
					player.width + player.hitX + player.hitY,
					player.height,
					enemy.posX + ( enemy.facingRight ? -enemy.hitX : -enemy.hitY ),
					enemy.posY,
					enemy.width + enemy.hitX + enemy.hitY,
					enemy.height ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the player shows one of frames 17 to 24, 31 or 32 and a strip hitY wide overlaps
	 * the enemy.
	 */
	public boolean isInLowZone( Actor enemy ) {
		final byte[] attackFrames = {
				17, 18, 19, 20, 21, 22, 23, 24, 31, 32
		};

		// With posX 100, width 20 and hitY 15, the strip spans 85 to 100 when facing right and 120
		// to 135 otherwise.
		for ( int i = 0; i < attackFrames.length; i++ ) {
			// only the area in front of the player counts
			if ( player.frame == attackFrames[ i ] && Painter.intersects(
					player.posX + ( player.facingRight ? -player.hitY : player.width ),
					player.posY,
					player.hitY,
					player.height,
					enemy.posX + ( enemy.facingRight ? -enemy.hitX : -enemy.hitY ),
					enemy.posY,
					enemy.width + enemy.hitX + enemy.hitY,
					enemy.height ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * No enemy is ever reported as blocked.
	 */
	public boolean isBlocked( Actor enemy ) {
		return false;
	}

	public void updateWorld( ) {
		// Projectiles are checked before contact and hazards, so all three use the positions from
		// the same tick.
		checkEffectHits();

		updateEnemyCollisions();

		checkCollectibles();

		// Called once per render, right after the hazard check.
		scene.drawGlow( scene.enemySpawns );

		// The script start check runs last, so a new script runs its first step in the next
		// render.
		updateStageScript( );
	}

	// projectiles hitting enemies
	public void checkEffectHits( ) {
		// Each live enemy is tested against every projectile, using the projectile's stored width
		// and height and the enemy's plain box without hitX or hitY.
		if ( actors != null ) {

			int length = actors.length;
			for ( int i = 0; i < length; i++ ) {

				if ( actors[ i ].health > 0 && actors[ i ].state != 35 && actors[ i ].state != 17 && actors[ i ].state != 19 && actors[ i ].state != 7 ) {

					// The projectile is not removed on a hit, so it can hit the same enemy again
					// on later checks.
					for ( int j = 0; j < projectiles.size(); j++ ) {
						int[] entity = (int[]) projectiles.elementAt( j );
						if ( Painter.intersects(
								entity[ 0 ],
								entity[ 1 ],
								entity[ 6 ],
								entity[ 7 ],
								actors[ i ].posX,
								actors[ i ].posY,
								actors[ i ].width,
								actors[ i ].height ) ) {
							actors[ i ].fireWeapon( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true after the first pickup that is collected; pickups are scanned from the end, so
	 * removing one does not skip another.
	 */
	public boolean tryCollectItem() {
		for ( int i = pickups.size() - 1; i >= 0; i-- ) {
			int[] pickup = (int[]) pickups.elementAt( i );
			// Pickups use a fixed 20 by 20 box, and the player height is cut by 2.
			if ( Painter.intersects( player.posX, player.posY, player.width, player.height - 2,
					pickup[0], pickup[1], 20, 20 ) ) {

				// The number of items now in the bag is passed to addItem as the slot to use.
				byte offset = GameScreen.countItems( dataStore.bagItems );

				// Type and item index are cast to byte here, so values above 127 wrap. An item that a
				// full bag cannot take stays on the map.
				if ( !dataStore.addItem( offset, dataStore.bagItems, (byte) pickup[2], (byte) pickup[3] ) ) {
					continue;
				}
				// A kind 20 effect shows the item name for 20 frames; the pickup type becomes slot
				// 5, which indexes itemNames, and the item index becomes slot 6, which indexes
				// itemColors.
				addEffect( 0, 0, (byte) 20, 0, pickup[2], pickup[3] );
				// Removal happens only after addItem accepts the item.
				pickups.removeElementAt( i );

				return true;
			}
		}
		return false;
	}

	private void paintHud( Graphics g, int x, int y ) {
		// The HUD frame is drawn first, and the bars and numbers go on top.
		Painter.drawClip( 55, x, y, hudLayout[0], 20, (byte) 0, 100 );

		// Three of the 16 entries are 1, so the overlay shows when frameCount mod 16 is 0, 7 or 9.
		final byte[] eyeBlink = { 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0 };
		if ( eyeBlink[ frameCount % eyeBlink.length ] == 1 ) {
			Painter.drawClip( 55, x + 1, y + 1, hudLayout[1], 20, (byte) 0, 101 );
		}

		// The HP bar scales to 58 px, so 150 of 300 health gives 29 px. A healthCap of 0 throws
		// ArithmeticException, and the same holds for energyMax and progressGoal below.
		hpBarWidth = 58 * player.health / player.healthCap;
		Painter.drawImagePart( 55, x + 21, y + 3, 18, 32, hpBarWidth, 4, 0x10 | 4, (byte) 0, 103 );

		mpBarWidth = 58 * player.energy / player.energyMax;
		Painter.drawImagePart( 55, x + 21, y + 9, 18, 36, mpBarWidth, 4, 0x10 | 4, (byte) 0, 103 );

		// The experience bar is at most 40 px wide and 1 px tall.
		expBarWidth = 40 * player.progress / player.progressGoal;
		Painter.drawImagePart( 55, x + 29, y + 20, 18, 40, expBarWidth, 1, 0x10 | 4, (byte) 0, 103 );

		// The attack icon sits 216 px below the HUD origin, and its source x is attackIndex * 20,
		// so index 2 reads from x 40.
		Painter.drawImagePart( 78, x + 4, y + 220 - 4, player.attackIndex * 20, 0, 20, 20, 36, (byte) 0, 103 );

		// level, padded with a leading zero below 10
		if ( player.level < 10 ) {
			// A level of 7 draws 0, then 7 six pixels to the right.
			GameScreen.drawNumber( (byte) 68, 0, x + 7, y + 22, 6, 20, 103 );
			GameScreen.drawNumber( (byte) 68, player.level, x + 7 + 6, y + 22, 6, 20, 103 );
		} else {
			GameScreen.drawNumber( (byte) 68, player.level, x + 7, y + 22, 6, 20, 103 );
		}
	}

	/**
	 * Every stage reaches the default branch and returns.
	 */
	public void resetFrame( ) {
		switch ( stage ) {
		default:
			return;
		}
	}

	/**
	 * Each pickup is drawn as the icon for its type at its x and y.
	 */
	public static void paintPickups( Graphics g ) {
		for ( int i = 0; i < pickups.size(); i++ ) {
			int[] pickup = (int[]) pickups.elementAt( i );
			GameScreen.drawNumberIcon( pickup[2], pickup[0], pickup[1], 19 );
		}
	}

	/**
	 * Entries 4 and 5 stay 0; only the first four entries are read in this class.
	 */
	public static void addPickup( int x, int y, int type, int itemIndex ) {
		int[] entity = new int[ 6 ];
		entity[ 0 ] = x;
		entity[ 1 ] = y;
		entity[ 2 ] = type;
		entity[ 3 ] = itemIndex;
		pickups.addElement( entity );
	}

	/**
	 * Each axis is the displacement divided by speed, rounded toward zero: from (0,0) to (40,-20)
	 * at speed 8 gives (5,-2). A speed of 0 throws.
	 */
	public static int[] computeStep( int startX, int startY, int destX, int destY, int speed ) {
		int[] velocity = new int[ 2 ];

		velocity[ 0 ] = ( destX - startX ) / speed;
		velocity[ 1 ] = ( destY - startY ) / speed;

		// When both parts round to 0 (the target is within speed - 1 px on both axes), a step of
		// (10,10) is used so the shot still moves.
		if ( velocity[ 0 ] == 0 && velocity[ 1 ] == 0 ) {
			velocity[ 0 ] = 10;
			velocity[ 1 ] = 10;
		}
		return velocity;
	}

	// effect slot: x, y, frame, kind, direction, item index, quantity
	public void paintEffects( Graphics g ) {
		// Each kind advances slot 2 once per paint and removes itself at its own frame count, so
		// lifetimes are counted in render frames. After a removal i is stepped back so the next
		// slot is not skipped.
		for ( int i = 0; i < effects.size(); i++ ) {
			int[] slot = (int[]) effects.elementAt( i );

			// Kinds 1 and 5 only fill these tables and go on to the shared draw at the end; each
			// other listed kind draws itself and continues. A new generic kind must fill all five
			// tables and eid.
			int eid = -1;
			byte[] animFrames = null;
			short[][] frameRegion = null;
			byte[] animOffsetY = null;
			byte[] animOffsetX = null;
			byte[] animOffsetXMirrored = null;

			// Kind 1 plays three frames of image 29, with separate x offsets for the normal and
			// mirrored cases.
			if ( slot[ 3 ] == 1 ) {
				frameRegion = new short[][]{
					{0, 2, 17, 16},
					{17, 0, 19, 18},
					{36, 0, 19, 18}
				};
				animFrames = new byte[]{ 0, 1, 2 };
				animOffsetX = new byte[]{ 0, -9, -12 };
				animOffsetXMirrored = new byte[]{ 0, 6, 10 };
				animOffsetY = new byte[]{ 0, -2, -6 };
				eid = 29;
			} else if ( slot[ 3 ] == 2 ) {
				short[][] rects = {
					{0, 0, 12, 32},
					{13, 0, 24, 32},
					{38, 0, 28, 32},
					{67, 0, 32, 32},
					{100, 0, 32, 32},
					{133, 0, 32, 32}
				};
				final byte[] bossAnim = { 0, 1, 2, 3, 4, 5 };

				// Kind 2 plays six frames of image 13, one per paint, and then is removed.
				Painter.drawRegion( 13, slot[ 0 ], slot[ 1 ], rects[ bossAnim[ slot[ 2 ] ] ], 33, (byte) 0, 100 );
				slot[ 2 ]++;
				if ( slot[ 2 ] == bossAnim.length ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 5 ) {
				frameRegion = new short[][]{
					{0, 0, 32, 32},
					{32, 0, 32, 32},
					{64, 0, 32, 32}
				};
				animFrames = new byte[]{ 0, 1, 2 };
				animOffsetX = new byte[]{ 0, 0, 0 };
				animOffsetXMirrored = new byte[]{ 0, 0, 0 };
				animOffsetY = new byte[]{ 0, 0, 0 };
				eid = 49;
			} else if ( slot[ 3 ] == 6 ) {
				short[][] rects = {
					{0, 0, 8, 7},
					{9, 0, 5, 7}
				};

				// Kind 6 rises slot 4 px per frame; with slot 4 at 3 from y 100 it reaches y -2
				// after 34 frames and is removed before the 40-frame limit.
				slot[ 1 ] -= slot[ 4 ];
				Painter.drawRegion( 70, slot[ 0 ], slot[ 1 ], rects[ slot[ 2 ] % 2 ], 33, (byte) 0, 8 );
				slot[ 2 ]++;

				if ( slot[ 2 ] == 40 || slot[ 1 ] < 0 ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 8 ) {
				// The 13 frames are drawn through paintAnimation; frame value 7 draws nothing, so
				// frames 7, 9 and 11 are blank and the sprite flickers near the end.
				final byte[] itemFly = { 0, 1, 2, 3, 4, 5, 4, 7, 4, 7, 4, 7, 4 };
				final byte[] offsetsY = { 0, -4, -3, 5, -2, -1, -2, 0, -2, 0, -2, 0, -2 };
				final byte[] offsetsX = { 0, -8, -11, -6, -9, -10, -9, 0, -9, 0, -9, 0, -9 };

				paintAnimation( slot[ 0 ] + offsetsX[ slot[ 2 ] ], slot[ 1 ] + offsetsY[ slot[ 2 ] ], itemFly[ slot[ 2 ] ], false );
				slot[ 2 ]++;

				if ( slot[ 2 ] == itemFly.length ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 13 ) {
				// Kind 13 shows the equip message with slots 5 and 6 for 10 frames.
				dataStore.drawEquipMessage( 0, 0, slot[ 5 ], slot[ 6 ] );
				slot[ 2 ]++;

				if ( slot[ 2 ] == 10 ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 14 ) {
				// The scale runs 800, 500, 300 and then 100 for six frames, nine frames in all.
				final byte[] scales = { 80, 50, 30, 10, 10, 10, 10, 10, 10 };
				Painter.drawScaled( (byte) 6, (byte) 25, slot[ 0 ], slot[ 1 ], scales[ slot[ 2 ] ] * 10, 3, (byte) 0, 100 );

				slot[ 2 ]++;
				if ( slot[ 2 ] == scales.length ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 15 ) {
				short[][] rects = {
						{0, 9, 28, 24},
						{29, 0, 32, 33},
						{62, 3, 36, 30},
						{99, 4, 36, 29}
				};

				final byte[] frameOrder = {0, 1, 2, 3};

				// Slot 4 picks the transform: 0 draws unmirrored and any other value draws
				// mirrored.
				Painter.drawRegion( 30, slot[ 0 ], slot[ 1 ], rects[ frameOrder[ slot[ 2 ] ] ],
						0x20 | 0x1, slot[ 4 ] == 0 ? (byte) 0 : (byte) 1, 50 );
				slot[ 2 ]++;
				if ( slot[ 2 ] == frameOrder.length ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 20 ) {
				// A bar 176 wide and 20 tall is drawn along the bottom of the view for 20 frames.
				dataStore.drawLabeledBox( TileMapView.cameraX, TileMapView.cameraY + 220 - 20, 176, 20, 200, false,
						"\u83b7\u5f97" + dataStore.itemNames[ slot[ 5 ] ][ 0 ], dataStore.itemColors[ slot[ 6 ] ] );
				slot[ 2 ]++;
				if ( slot[ 2 ] == 20 ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 21 ) {
				// Kind 21 draws the number in slot 6 and moves it up 6 px per frame for 4 frames.
				slot[ 1 ] -= 6;
				GameScreen.drawNumber( (byte) 69, slot[ 6 ], slot[ 0 ], slot[ 1 ], 15, 20, 30 );
				slot[ 2 ]++;

				if ( slot[ 2 ] == 4 ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 22 ) {
				short[][] rects = {
						{0, 0, 27, 26},
						{0, 26, 32, 64},
						{31, 0, 41, 102},
						{72, 0, 39, 95},
						{0, 101, 37, 80},
						{37, 102, 37, 53}
				};

				final byte[] frameOrder = {0, 1, 2, 3, 4, 5};
				final byte[] offsetsY = { 0, 0, 0, -4, -12, -32 };

				// Each frame is drawn twice, the second copy mirrored and 1 px to the left, and
				// both rise by the y offsets.
				Painter.drawRegion( 90, slot[ 0 ], slot[ 1 ] + offsetsY[ slot[ 2 ] ], rects[ frameOrder[ slot[ 2 ] ] ],
						40, (byte) 0, 19 );

				Painter.drawRegion( 90, slot[ 0 ] - 1, slot[ 1 ] + offsetsY[ slot[ 2 ] ], rects[ frameOrder[ slot[ 2 ] ] ],
						36, (byte) 1, 19 );

				slot[ 2 ]++;

				if ( slot[ 2 ] == frameOrder.length ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 23 ) {
				short[][] rects = {
						{0, 0, 30, 30},
						{31, 5, 20, 20},
						{52, 12, 7, 7}
				};

				// Three frames repeated three times give nine paints before the shot.
				final byte[] frameOrder = {0, 1, 2, 0, 1, 2, 0, 1, 2};

				Painter.drawRegion( 87, slot[ 0 ], slot[ 1 ], rects[ frameOrder[ slot[ 2 ] ] ], 3, (byte) 0, 21 );

				Painter.drawImagePart( 97, slot[ 0 ], slot[ 1 ], 0, 0, 8, 8, 3, (byte) 0, 20 );

				slot[ 2 ]++;

				if ( slot[ 2 ] == frameOrder.length ) {
					// fire a bullet toward the player's center
					int[] dir = computeStep( slot[ 0 ] - 4, slot[ 1 ] + 4,
							player.posX + player.width / 2,
							player.posY + player.height / 2,
							8 );

					// From a slot at (200,100) toward a player center at (100,150), the shot
					// starts at (196,104) with a step of (-12,5); advanceEffects moves type 4 from
					// its third tick for 20 ticks.
					addEffectTo( slot[ 0 ] - 4, slot[ 1 ] + 4, 4, true, dir[0], dir[1], 8, 8, 0, hazards );

					effects.removeElementAt( i );
					i--;
				}
				continue;
			} else if ( slot[ 3 ] == 24 ) {
				short[][] rects = {
						{20, 0, 35, 37},
						{56, 0, 42, 47}
				};

				// Kind 24 shows two frames; advanceEffects adds it when a type 5 hazard lands.
				Painter.drawRegion( 81, slot[ 0 ], slot[ 1 ], rects[ slot[ 2 ] ], 3, (byte) 0, 20 );
				slot[ 2 ]++;
				if ( slot[ 2 ] == 2 ) {
					effects.removeElementAt( i );
					i--;
				}
				continue;
			}

			// generic frame animation
			Painter.drawRegion( eid, slot[ 0 ] +
					( slot[ 4 ] == 0 ? animOffsetX[ slot[ 2 ] ] : animOffsetXMirrored[ slot[ 2 ] ] ),
					slot[ 1 ] + animOffsetY[ slot[ 2 ] ], frameRegion[ animFrames[ slot[ 2 ] ] ],
					0x20 | 0x4, slot[ 4 ] == 0 ? (byte) 0 : (byte) 1, 50 );

			// Generic kinds pick the offset table by slot[4]: 0 uses animOffsetX and unmirrored
			// drawing, any other value uses animOffsetXMirrored and mirrors.
			slot[ 2 ]++;

			// animFrames has three entries for both generic kinds, so they last three paints.
			if ( slot[ 2 ] == animFrames.length ) {
				effects.removeElementAt( i );
				i--;
			}
		}
	}

	/**
	 * Draws a figure made of body parts; each part is five bytes, so the loop steps by 5.
	 */
	private void paintAnimation( int x, int y, int animation, boolean flip ) {
		// each part: clip index, x offset, y offset, mirrored x offset, flip flag
		byte[] parts = null;

		// Case 7 draws nothing, and the item-fly effect uses that for its blank frames.
		switch ( animation ) {
		case 0:
			parts = new byte[] {
					2, 4, -26, 11, 0,
					0, 0, 0, 0, 0
			};
			break;
		case 1:
			parts = new byte[] {
					1, 8, -8, 3, 0,
					4, 12, -30, 8, 0,
					4, 0, -37, 20, 0,
					3, 13, -39, 5, 0,
					4, 20, -37, 0, 1,
					2, 4, -51, 21, 0,
					5, 12, 0, 6, 0
			};
			break;
		case 2:
			parts = new byte[] {
					5, 15, -1, 7, 0,
					4, 11, -10, 13, 0,
					4, 3, -17, 21, 0,
					4, 24, -17, 0, 0,
					3, 18, -19, 4, 0,
					2, 0, -28, 29, 0,
					4, 15, 0, 9, 1
			};
			break;
		case 3:
			parts = new byte[] {
					5, 10, -9, 13, 0,
					4, 14, 0, 11, 0,
					4, 9, -16, 16, 1,
					3, 15, -6, 8, 0,
					4, 25, -7, 0, 0,
					2, 0, -20, 30, 0,
					4, 1, -4, 24, 0
			};
			break;
		case 4:
			parts = new byte[] {
					5, 13, -2, 16, 0,
					4, 16, 0, 15, 0,
					4, 31, -4, 0, 1,
					3, 19, -8, 10, 0,
					4, 2, -7, 29, 0,
					4, 7, -15, 24, 1,
					2, 0, -9, 36, 0
			};
			break;
		case 5:
			parts = new byte[] {
					5, 14, -3, 19, 0,
					4, 19, 0, 16, 0,
					4, 35, -4, 0, 0,
					4, 2, -11, 33, 0,
					4, 10, -16, 25, 1,
					3, 23, -15, 10, 0,
					2, 0, -18, 40, 0
			};
			break;
		case 7:
			return;
		default:
			break;
		}

		for ( int i = 0; i < parts.length; i += 5 ) {
			// flip chooses the mirrored x offset in column 3. A part flag of 1 draws with
			// transform 0 and 0 draws with transform 1, and the layer is y + 18.
			Painter.drawClip( 23, x + parts[ i + ( flip ? 3 : 1 ) ], y + parts[ i + 2 ], roles[ parts[ i ] ],
					36, parts[ i + 4 ] == 1 ? (byte) 0 : (byte) 1, y + 18 );
		}
	}

	/**
	 * Effect slots always start at frame 0. The kind becomes slot[3], which paintEffects switches
	 * on.
	 */
	public static void addEffect( int x, int y, byte kind, int mirror, int itemIndex, int quantity ) {
		// Effects are shared and static, so other classes can queue a slot here for paintEffects
		// to draw.
		int[] entity = new int[ 7 ];

		entity[ 0 ] = x;
		entity[ 1 ] = y;
		entity[ 2 ] = 0;
		entity[ 3 ] = kind;
		entity[ 4 ] = mirror;
		entity[ 5 ] = itemIndex;
		entity[ 6 ] = quantity;
		effects.addElement( entity );
	}

	/**
	 * Which Vector the entry goes into decides its role: in hazards it hurts the player, in
	 * projectiles it hits enemies. Entries 6 and 7 are the collision size.
	 */
	public static void addEffectTo( int x, int y, int type, boolean flip,
			int speedX,
			int speedY,
			int width,
			int height,
			int frame,
			Vector vec ) {

		// Layout: x, y, type, direction, speedX, speedY, width, height, frame counter.
		int[] entity = new int[ 9 ];
		entity[ 0 ] = x;
		entity[ 1 ] = y;
		entity[ 2 ] = type;
		// The direction is stored as -1 or 1 so advanceEffects can multiply speedX by it for types
		// 9, 10 and 50.
		entity[ 3 ] = flip ? -1 : 1;
		entity[ 4 ] = speedX;
		entity[ 5 ] = speedY;
		entity[ 6 ] = width;
		entity[ 7 ] = height;
		entity[ 8 ] = frame;
		vec.addElement( entity );
	}

	public void updateEffects( Vector vec ) {
		// Draw pass; it walks backward so removing an entry keeps the remaining indices valid.
		for ( int i = vec.size() - 1; i >= 0; i-- ) {
			int[] slot = (int[]) vec.elementAt( i );

			// drop effects far outside the screen
			if (
					slot[ 0 ] > TileMapView.cameraX + 176 + 40 ||
					slot[ 0 ] < TileMapView.cameraX - 40 ||
					slot[ 1 ] > TileMapView.cameraY + 220 + 40 ||
					slot[ 1 ] < TileMapView.cameraY - 40 ) {
				// Entries more than 40 px outside the 176 by 220 view are dropped: with cameraX
				// 300, x must stay between 260 and 516.
				vec.removeElementAt( i );
				continue;
			}

			// Direction -1 becomes mirror 1; types 9 and 10 draw with transform 0 when mirror is
			// set and 1 otherwise.
			int mirror = slot[ 3 ] == -1 ? 1 : 0;

			switch ( slot[ 2 ] ) {
			case 4:
				Painter.drawImagePart( 97, slot[ 0 ], slot[ 1 ], 0, 0, 8, 8, 36, (byte) 0, 20 );
				continue;

			case 5:
				Painter.drawImagePart( 81, slot[ 0 ], slot[ 1 ], 0, 0, 19, 20, 36, (byte) 0, 21 );
				// Types 5, 7 and 51 also advance their frame counter here, so it moves in both
				// passes.
				slot[ 8 ] ++;
				continue;

			case 6: {
				short[][] rects = {
						{0, 0, 43, 28},
						{44, 0, 39, 28}
				};
				Painter.drawRegion( 28, slot[ 0 ], slot[ 1 ], rects[ slot[ 8 ] % 2 ], 36, (byte) 0, 20 );
				continue;
			}

			case 7: {
				short[][] rects = {
						{0, 0, 30, 7},
						{0, 7, 64, 32},
						{0, 40, 54, 37},
						{0, 77, 48, 29}
				};
				// The collision size is copied from the current frame's rect, so the hit box
				// follows the drawn shape.
				slot[ 6 ] = rects[ slot[ 8 ] ][ 2 ];
				slot[ 7 ] = rects[ slot[ 8 ] ][ 3 ];
				Painter.drawRegion( 15, slot[ 0 ], slot[ 1 ], rects[ slot[ 8 ] % 4 ], 36, (byte) 0, 21 );
				slot[ 8 ]++;
				continue;
			}

			case 8:
				Painter.drawImagePart( 37, slot[ 0 ], slot[ 1 ], 0, 0, 28, 11, 36, (byte) 0, 20 );
				continue;

			case 9:
				Painter.drawImage( 48, slot[ 0 ], slot[ 1 ], 36, mirror != 0 ? (byte) 0 : (byte) 1, 20 );
				continue;

			case 10: {
				short[][] rects = {
						{0, 0, 39, 42},
						{39, 10, 44, 32}
				};
				Painter.drawRegion( 18, slot[ 0 ], slot[ 1 ], rects[ slot[ 8 ] % 2 ], 36, mirror != 0 ? (byte) 0 : (byte) 1, 20 );
				continue;
			}

			case EFFECT_50: {
				short[][] rects = {
					{0, 0, 56, 57},
					{57, 0, 56, 57},
					{114, 0, 56, 57}
				};
				Painter.drawRegion( 41, slot[ 0 ], slot[ 1 ], rects[ slot[ 8 ] % 3 ], 36, (byte) 0, 21 );
				continue;
			}

			case EFFECT_51: {
				short[][] rects = {
						{0, 0, 11, 40},
						{18, 0, 8, 40},
						{0, 41, 34, 9}
				};

				// The falling piece alternates the first two rects; the third is the ground piece.
				Painter.drawRegion( 31, slot[ 0 ], slot[ 1 ], rects[ slot[ 8 ] % 2 ], 36, (byte) 0, 21 );

				slot[ 8 ]++;

				// landed: draw the ground piece and remove
				if ( slot[ 5 ] == 0 ) {
					Painter.drawRegion( 31, slot[ 0 ] - 15, slot[ 1 ] + 6, rects[ 2 ], 36, (byte) 0, 21 );

					// The hit check runs while the landed piece is still in the list, so it can
					// strike enemies one last time before removal.
					checkEffectHits();
					vec.removeElementAt( i );
				}
				continue;
			}

			default:
				continue;
			}
		}
	}

	/**
	 * Motion pass. It runs every update tick, whether or not the draw pass runs.
	 */
	public void advanceEffects( Vector vec ) {
		// Motion pass; it walks backward so removing an entry keeps the remaining indices valid.
		for ( int i = vec.size() - 1; i >= 0; i-- ) {
			int[] slot = (int[]) vec.elementAt( i );

			switch ( slot[ 2 ] ) {
			case 4:
				// Type 4 stays still while its counter is 0 or 1, then moves each tick and is
				// removed when the counter reaches 20.
				if ( slot[ 8 ] > 1 ) {
					slot[ 0 ] += slot[ 4 ];
					slot[ 1 ] += slot[ 5 ];
				}
				slot[ 8 ]++;
				if ( slot[ 8 ] == 20 ) {
					vec.removeElementAt( i );
				}
				break;

			case 5:
				// A zero vertical speed means the hazard has landed: a kind 24 effect is placed 5
				// px to the right and the hazard is removed.
				if ( slot[ 5 ] == 0 ) {
					addEffect( slot[ 0 ] + 5, slot[ 1 ], (byte) 24, 0, 0, 0 );
					vec.removeElementAt( i );
					break;
				}
				slot[ 1 ] += slot[ 5 ];

				// snap to the tile below when falling into ground
				if ( !scene.isPassableDown( slot[ 0 ], slot[ 1 ] + slot[ 5 ] ) && slot[ 1 ] > 200 ) {
					// The y is snapped to the tile row it would enter: with tileHeight 24 and y +
					// speed of 250, 250 / 24 * 24 - 1 + 10 gives 249. This only happens below y
					// 200.
					slot[ 1 ] = ( slot[ 1 ] + slot[ 5 ] ) / TileMapView.tileHeight * TileMapView.tileHeight - 1 + 10;
					slot[ 5 ] = 0;
				}
				break;

			case 6:
			case 8:
				// Types 6 and 8 start moving on their second tick and are removed when the counter
				// reaches 20.
				if ( slot[ 8 ] > 0 ) {
					slot[ 0 ] += slot[ 4 ];
					slot[ 1 ] += slot[ 5 ];
				}
				slot[ 8 ]++;
				if ( slot[ 8 ] == 20 ) {
					vec.removeElementAt( i );
				}
				break;

			case 7: {
				// The counter here advances only in the draw pass, so each tick moves by the step
				// for the current drawn frame; the entry is removed once four frames have passed.
				if ( slot[ 8 ] >= 4 ) {
					vec.removeElementAt( i );
					break;
				}
				final byte[] moveX = { 0, -34, -16, 0 };
				final byte[] moveY = { 0, 10, 7, 6 };

				slot[ 0 ] += moveX[ slot[ 8 ] ];
				slot[ 1 ] += moveY[ slot[ 8 ] ];
				break;
			}

			case 9:
			case 10:
				// Horizontal speed is multiplied by direction, so speedX 6 with direction -1 moves
				// 6 px left per tick, for 20 ticks.
				slot[ 0 ] += slot[ 4 ] * slot[ 3 ];
				slot[ 1 ] += slot[ 5 ];
				slot[ 8 ]++;
				if ( slot[ 8 ] == 20 ) {
					vec.removeElementAt( i );
				}
				break;

			case EFFECT_50: {
				// Type 50 stays still for 8 ticks, then moves 30 px per tick for 6 ticks, and is
				// removed after 14.
				final byte[] speeds = { 0, 0, 0, 0, 0, 0, 0, 0, 30, 30, 30, 30, 30, 30 };

				slot[ 4 ] = speeds[ slot[ 8 ] ];
				slot[ 0 ] += slot[ 4 ] * slot[ 3 ];
				slot[ 1 ] += slot[ 5 ];

				slot[ 8 ]++;

				if ( slot[ 8 ] == speeds.length ) {
					vec.removeElementAt( i );
				}
				break;
			}

			case EFFECT_51:
				// Unlike type 5, this snap has no y limit; once the speed is 0, updateEffects
				// draws the ground piece and removes the entry.
				slot[ 1 ] += slot[ 5 ];

				if ( !scene.isPassableDown( slot[ 0 ], slot[ 1 ] + slot[ 5 ] ) ) {
					slot[ 1 ] = ( slot[ 1 ] + slot[ 5 ] ) / TileMapView.tileHeight * TileMapView.tileHeight - 1 + 10;
					slot[ 5 ] = 0;
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Reads a big-endian short count, then four signed bytes per clip. The name is resolved
	 * relative to this class, which has no package, so the file is looked up at the resource root.
	 */
	public byte[][] loadClipTable( String path ) {
		DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( path ) );
		byte[][] clips = null;

		try {
			try {
				short count = dis.readShort();
				// The array exists before the rows are read, so a file cut short returns the rows
				// read so far with the rest left at 0.
				clips = new byte[ count ][ 4 ];

				for ( int i = 0; i < count; i++ ) {
					clips[ i ][ 0 ] = dis.readByte();
					clips[ i ][ 1 ] = dis.readByte();
					clips[ i ][ 2 ] = dis.readByte();
					clips[ i ][ 3 ] = dis.readByte();
				}

				dis.close();
				return clips;
			} catch ( IOException e ) {
				// A read error is printed and the partial table returned; any other exception,
				// including a missing resource, is dropped silently and gives null or a partial
				// table.
				e.printStackTrace();
			}
		} catch ( Exception e ) {
		}

		return clips;
	}

	/**
	 * Format: one signed byte frame count, then for each frame a byte clip count and five bytes
	 * per clip, then two reference bytes per frame.
	 */
	public byte[][] loadFrameTable( String path ) {
		DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( path ) );
		Object[] result = new Object[ 2 ];
		byte[][] clipRects = null;

		try {
			// A count above 127 reads as negative, the array size throws, and null is returned.
			byte count = dis.readByte();
			clipRects = new byte[ count ][];
			// each frame holds 5 bytes per clip
			for ( int i = 0; i < clipRects.length; i++ ) {
				// A frame with 3 clips takes 15 bytes.
				clipRects[ i ] = new byte[ dis.readByte() * 5 ];
				for ( int j = 0; j < clipRects[ i ].length; j++ ) {
					clipRects[ i ][ j ] = dis.readByte();
				}
			}
			result[ 0 ] = clipRects;

			// reference points
			byte[][] frameData = new byte[ count ][ 2 ];
			for ( int i = 0; i < frameData.length; i++ ) {
				frameData[ i ][ 0 ] = dis.readByte();
				frameData[ i ][ 1 ] = dis.readByte();
			}
			result[ 1 ] = frameData;

			dis.close();
			// Only the per-frame clip bytes are returned.
			return clipRects;
		} catch ( Exception e ) {
		}
		return clipRects;
	}

	/**
	 * Called by command 2; it fills the static animation tables from literals and loads the clip
	 * and frame files in pairs for each actor kind.
	 */
	public void loadResources() {
		roleAction = new byte[][] {
				{ 4, 0, 4, 0 },
				{ 4, 2, 0, 0 },
				{ 21, 2, 6, 0 },
				{ 20, 1, 13, 0 },
				{ 6, 17, 4, 0 },
				{ 10, 3, 9, 0 },
				{ 4, -7, 10, 0 },
				{ 11, 5, 9, 0 },
				{ 4, -3, 10, 0 }
			};

		enemyOffsets = new byte[][] {
				{ 4, 6, 9, 0 },
				{ 4, 5, 14, -1 },
				{ 4, 7, 8, 0 },
				{ 4, 8, 12, 0 },
				{ 4, 4, 7, 1 },
				{ 7, 13, 13, 0 },
				{ 4, 16, 10, -3 },
				{ 13, 9, 21, 0 },
				{ 7, -3, 24, -9 },
				{ 8, 12, 13, 0 }
			};

		actorAnimations = new byte[][] {
				{ 11, 11, 0, 0 },
				{ 10, 7, 0, 0 },
				{ 11, 7, 3, 0 },
				{ 12, 8, 0, 0 },
				{ 10, 14, 2, 0 },
				{ 10, 14, 2, 0 },
				{ -4, 13, 7, 0 },
				{ 30, 11, 7, 5 },
				{ 10, 11, -4, 4 }
			};

		enemyRects = new short[][] {
				{ 0, 0, 33, 39 },
				{ 33, 0, 36, 39 },
				{ 69, 0, 35, 39 },
				{ 104, 0, 33, 39 },
				{ 137, 1, 28, 16 }
			};

		enemy8Clips = loadClipTable( "enemy8clip.dat" );

		enemy8Frames = loadFrameTable( "enemy8frame.dat" );

		enemy2Clips = loadClipTable( "enemy2clip.dat" );

		enemy2Frames = loadFrameTable( "enemy2frame.dat" );

		enemy8Rects = new short[][] {
				{ 0, 0, 46, 67 },
				{ 46, 0, 47, 66 },
				{ 93, 1, 50, 66 },
				{ 0, 67, 45, 67 },
				{ 45, 66, 46, 53 },
				{ 92, 68, 46, 66 },
				{ 0, 135, 45, 67 },
				{ 45, 119, 46, 65 },
				{ 92, 135, 8, 9 },
				{ 103, 136, 6, 9 }
			};

		wolfRectsAlt = new byte[][] {
				{ 0, 0, 56, 51 },
				{ 56, 0, 56, 59 },
				{ 112, 0, 56, 52 },
				{ 0, 51, 52, 44 },
				{ 52, 59, 46, 46 },
				{ 98, 59, 66, 44 }
			};

		roleRects2 = new byte[][] {
				{ 0, 0, 39, 27 },
				{ 39, 0, 48, 24 },
				{ 87, 0, 30, 28 },
				{ 0, 27, 37, 47 },
				{ 39, 25, 37, 49 },
				{ 76, 28, 31, 40 }
			};

		roleClips = loadClipTable( "roleclip.dat" );

		roleFrames = loadFrameTable( "roleframe.dat" );

		roleIndents = loadClipTable( "roleindent.dat" );

		enemy3Clips = loadClipTable( "enemy3clip.dat" );

		enemy3Frames = loadFrameTable( "enemy3frame.dat" );

		dogClips = loadClipTable( "dogclip.dat" );

		dogFrames = loadFrameTable( "dogframe.dat" );

		enemy5Clips = loadClipTable( "enemy5clip.dat" );

		enemy5Frames = loadFrameTable( "enemy5frame.dat" );

		birdClips = loadClipTable( "birdclip.dat" );

		birdFrames = loadFrameTable( "birdframe.dat" );

		misc002Rects = new byte[][] {
				{ 0, 0, 46, 41 },
				{ 46, 0, 45, 41 },
				{ 91, 0, 41, 41 },
				{ 0, 41, 46, 41 },
				{ 47, 41, 47, 41 },
				{ 96, 41, 30, 30 },
				{ 95, 73, 30, 4 },
				{ 104, 81, 12, 1 }
			};
	}

	// starts the first pending cut-scene script
	public void updateStageScript() {
		// While a script runs, no other script is started.
		if ( scriptActive ) return;

		// The lowest-numbered slot still at 0 is the one offered, so a later script cannot start
		// until every earlier slot is set back to 1. If no slot is 0, eventIndex keeps its
		// previous value.
		for ( int i = 0; i < slotFlags.length; i++ ) {
			// The lowest slot still at 0 wins, so each script waits for all earlier ones to
			// finish.
			if ( slotFlags[ i ] == 0 ) {
				eventIndex = i;
				break;
			}
		}

		// Each case starts only on its own stage, and some also need the camera locked or, for 7,
		// quest 10. Otherwise eventIndex is chosen but scriptActive stays false, and the check
		// repeats next tick.
		switch ( eventIndex ) {
		// Script 0 runs only on stage 0: it places NPC rows 2 to 4, moves the player to (90,287)
		// and puts the player in state 9.
		case 0:
			if ( stage == STAGE_0 ) {
				npcPositions[ 4 ][ 0 ] = 10;
				npcPositions[ 4 ][ 1 ] = 297;
				npcPositions[ 3 ][ 0 ] = 50;
				npcPositions[ 3 ][ 1 ] = 297;

				player.posX = 90;
				player.posY = 287;

				player.requestState( (byte) 9 );

				npcPositions[ 2 ][ 0 ] = 120;
				npcPositions[ 2 ][ 1 ] = 297;

				eventIndex = 0;

				scriptActive = true;

				scriptTick = 0;
			}
			break;

		case 1:
			// Scripts 1 and 2 start on any stage. Script 1 starts at tick -10, so its -10 case
			// gives NPC 2 speed 6; when the tick reaches 0 it has walked 60 px.
			eventIndex = 1;

			scriptActive = true;

			scriptTick = -10;
			break;

		case 2:
			eventIndex = 2;

			scriptActive = true;

			scriptTick = 0;
			break;

		case 3:
			// Script 3 needs stage 6 with the camera locked; it then swaps the stage enemies for
			// one boss and one spawn point.
			if ( scene.scrollLocked && stage == 6 ) {
				player.buttonHeld = true;
				player.facingRight = false;

				eventIndex = 3;

				scriptActive = true;

				scriptTick = 0;

				// Images and actors are released before the boss is built, so the new actor array
				// replaces the old one.
				clearStage();

				// Unlike loadEnemies, no quest item is given to any actor here.
				enemyConfigs = new short[][] {
						{ 1730, 263, 6, 1, 100, 25 }
					};

				scene.enemySpawns = new short[][] {
						{ 1650, 200, 2, 0, 0, 0 }
					};

				if ( enemyConfigs != null ) {
					actors = new Actor[ enemyConfigs.length ];

					for ( int i = 0; i < enemyConfigs.length; i++ ) {
						actors[ i ] = new Actor( this );
						actors[ i ].initFromData( enemyConfigs[ i ] );
					}
				}
			}
			break;

		case 4:
			if ( scene.scrollLocked && stage == 8 ) {
				player.buttonHeld = true;
				player.facingRight = false;

				eventIndex = 4;

				scriptActive = true;

				scriptTick = 0;

				clearStage();

				enemyConfigs = new short[][] {
						{ 1800, 287, 7, 1, 100, 30 }
					};

				if ( enemyConfigs != null ) {
					actors = new Actor[ enemyConfigs.length ];

					for ( int i = 0; i < enemyConfigs.length; i++ ) {
						actors[ i ] = new Actor( this );
						actors[ i ].initFromData( enemyConfigs[ i ] );
					}
				}
			}
			break;

		case 5:
			if ( stage == 9 ) {
				player.facingRight = false;

				// The camera goes 20 px left of the first spawn, and its y is the bottom of the
				// map at 24 px per row: 15 rows give 360 - 220 = 140.
				int camX = scene.enemySpawns[ 0 ][ 0 ] - 20;

				TileMapView.setCamera( camX, TileMapView.mapSize[ 1 ] * 24 - 220 );

				npcPositions[ 3 ][ 0 ] = scene.enemySpawns[ 0 ][ 0 ];
				npcPositions[ 4 ][ 1 ] = (short) ( scene.enemySpawns[ 0 ][ 1 ] - 14 );
				npcPositions[ 4 ][ 0 ] = (short) ( scene.enemySpawns[ 0 ][ 0 ] + 17 );
				npcPositions[ 3 ][ 1 ] = (short) ( scene.enemySpawns[ 0 ][ 1 ] - 20 );

				scriptActive = true;

				scriptTick = 0;
			}
			break;

		case 6:
			if ( scene.scrollLocked && stage == 11 ) {
				player.buttonHeld = true;
				player.facingRight = false;

				scriptActive = true;

				scriptTick = 0;

				clearStage();

				enemyConfigs = new short[][] {
						{ 1812, 335, 9, 1, 100, 35 }
					};

				if ( enemyConfigs != null ) {
					actors = new Actor[ enemyConfigs.length ];

					for ( int i = 0; i < enemyConfigs.length; i++ ) {
						actors[ i ] = new Actor( this );
						actors[ i ].initFromData( enemyConfigs[ i ] );
					}
				}
			}
			break;

		case 7:
			// Script 7 needs stage 9 with quest 10 current, and it places NPC rows 3 and 4 against
			// the spawn point the same way as script 5.
			if ( stage == 9 && currentTask == 10 ) {
				player.facingRight = false;

				player.requestState( (byte) 21 );

				npcPositions[ 3 ][ 0 ] = scene.enemySpawns[ 0 ][ 0 ];
				npcPositions[ 4 ][ 1 ] = (short) ( scene.enemySpawns[ 0 ][ 1 ] - 14 );
				npcPositions[ 4 ][ 0 ] = (short) ( scene.enemySpawns[ 0 ][ 0 ] + 17 );
				npcPositions[ 3 ][ 1 ] = (short) ( scene.enemySpawns[ 0 ][ 1 ] - 20 );

				scriptActive = true;

				scriptTick = 0;
			}
			break;

		case 8:
			// Script 8 rebuilds the single stage 13 enemy without releasing images first.
			if ( stage == 13 ) {
				scriptActive = true;

				scriptTick = 0;

				enemyConfigs = new short[][] {
						{ 126, 140, 8, 1, 100, 45 }
					};

				actors = new Actor[ enemyConfigs.length ];

				for ( int i = 0; i < enemyConfigs.length; i++ ) {
					actors[ i ] = new Actor( this );
					actors[ i ].initFromData( enemyConfigs[ i ] );
				}
			}
			break;

		case 9:
			// Script 9 needs stage 17 with the camera locked and spawns one level 50 enemy.
			if ( scene.scrollLocked && stage == 17 ) {
				player.buttonHeld = true;
				player.requestState( (byte) 21 );
				player.facingRight = false;

				scriptActive = true;

				scriptTick = 0;

				enemyConfigs = new short[][] {
						{ 2070, 290, 1, 1, 100, 50 }
					};

				actors = new Actor[ enemyConfigs.length ];

				for ( int i = 0; i < enemyConfigs.length; i++ ) {
					actors[ i ] = new Actor( this );
					actors[ i ].initFromData( enemyConfigs[ i ] );
				}
			}
			break;

		default:
			break;
		}
	}

	// runs the active cut-scene script one tick
	public void updateStageActions() {
		if ( !scriptActive ) return;

		switch ( eventIndex ) {
		case 0:
			// Script 0: the camera is reset at tick 0, the dialog opens at tick 5, and NPC 2
			// starts walking at speed 5 at tick 25.
			switch ( scriptTick ) {
			case 0:
				TileMapView.cameraX = 0;
				break;
			case 5:
				enterStage( 0 );
				// The extra increment, on top of the one in enterStage, moves the clock to 7 so
				// this case cannot run twice.
				scriptTick ++;
				break;
			case 25:
				npcPositions[ 2 ][ 2 ] = 5;
				break;
			default:
				break;
			}

			// From x 120 at 5 px per tick, the overlay appears when x reaches 190 and the script
			// ends when x reaches 260.
			if ( npcPositions[ 2 ][ 0 ] > 186 && npcPositions[ 2 ][ 2 ] > 0 ) {
				Painter.drawMask( (byte) 1, TileMapView.cameraX, TileMapView.cameraY, 176, 220, true, 20, 0, 1000 );

				Painter.drawString( (byte) 4, "\u5510\u50e7\u8d70\u7740\u8d70\u7740", TileMapView.cameraX + 88, TileMapView.cameraY + 110 - 20, 17, 16777215, 1000 );
				Painter.drawString( (byte) 4, "\u7a81\u7136\u2026\u2026", TileMapView.cameraX + 88, TileMapView.cameraY + 110, 17, 16777215, 1000 );
				// The end of the script moves the camera to 550, parks NPC 2 at 530 and marks slot
				// 0 done.
				if ( npcPositions[ 2 ][ 0 ] > 256 ) {
					TileMapView.cameraX = 550;
					npcPositions[ 2 ][ 2 ] = 0;
					npcPositions[ 2 ][ 0 ] = 530;
					slotFlags[ eventIndex ] = 1;

					scriptActive = false;
				}
			}

			npcPositions[ 2 ][ 0 ] += npcPositions[ 2 ][ 2 ];

			paintNpc( 4, npcPositions[ 4 ][ 0 ], npcPositions[ 4 ][ 1 ], (byte) 0, false );

			paintNpc( 3, npcPositions[ 3 ][ 0 ], npcPositions[ 3 ][ 1 ], (byte) 0, false );

			// NPC 2 uses its walking frames only while its speed is not 0.
			paintNpc( 2, npcPositions[ 2 ][ 0 ], npcPositions[ 2 ][ 1 ], (byte) 0, npcPositions[ 2 ][ 2 ] != 0 );
			break;

		case 1:
			switch ( scriptTick ) {
			case -10:
				// NPC 2 walks from tick -10 and stops at tick 0; dialogs open at ticks 20 and 53,
				// and the script ends at 70.
				npcPositions[ 2 ][ 2 ] = 6;
				break;
			case 0:
				npcPositions[ 2 ][ 2 ] = 0;
				break;
			case 20:
				enterStage( 1 );
				break;
			case 25:
				// The kind 15 effect is mirrored whenever the value passed is not 0.
				addEffect( npcPositions[ 2 ][ 0 ] + 60, npcPositions[ 2 ][ 1 ] - 5, (byte) 15,
						!player.facingRight ? -1 : 1,
						0, 0 );
				break;
			case 53:
				enterStage( STAGE_2 );
				break;
			case 70:
				slotFlags[ eventIndex ] = 1;

				scriptActive = false;
				TileMapView.cameraX = 0;
				break;
			default:
				break;
			}

			// Before tick 25 image 59 is drawn at x 650, and image 53 blinks over the stopped NPC
			// on ticks 6 to 19 that are not multiples of 3.
			if ( scriptTick < 25 ) {
				Painter.drawImage( 59, 650, npcPositions[ 2 ][ 1 ], 36, (byte) 0, 20 );
				if ( scriptTick % 3 != 0 && scriptTick < 20 && scriptTick > 5 && npcPositions[ 2 ][ 2 ] == 0 ) {
					Painter.drawImage( 53, npcPositions[ 2 ][ 0 ] + 9, npcPositions[ 2 ][ 1 ] - 56, 36, (byte) 0, 20 );
				}
			} else if ( scriptTick > 30 ) {
				// After tick 30 NPC type 5 is drawn beside NPC 2, with image 47 blinking until
				// tick 50.
				paintNpc( 5, npcPositions[ 2 ][ 0 ] + 50, npcPositions[ 2 ][ 1 ] - 15, (byte) 0, false );

				if ( scriptTick % 3 != 0 && scriptTick < 50 ) {
					Painter.drawImage( 47, npcPositions[ 2 ][ 0 ] + 9, npcPositions[ 2 ][ 1 ] - 56, 36, (byte) 0, 20 );
				}
			}

			// The dark overlay and its text show on ticks 56 to 69.
			if ( scriptTick < 70 && scriptTick > 55 ) {
				Painter.drawMask( (byte) 1, TileMapView.cameraX, TileMapView.cameraY, 176, 220, true, 20, 0, 1000 );

				Painter.drawString( (byte) 4, "\u6b64\u65f6,\u53e6\u4e00\u8fb9\u5374\u2026\u2026", TileMapView.cameraX + 88, TileMapView.cameraY + 110 - 20, 17, 16777215, 1000 );
			}

			npcPositions[ 2 ][ 0 ] += npcPositions[ 2 ][ 2 ];

			paintNpc( 2, npcPositions[ 2 ][ 0 ], npcPositions[ 2 ][ 1 ], (byte) 0, npcPositions[ 2 ][ 2 ] != 0 );
			break;

		case 2:
			// Script 2 opens a dialog at tick 5, and at tick 10 it ends and changes scene with
			// target 0.
			switch ( scriptTick ) {
			case 0:
				TileMapView.cameraX = 0;
				break;
			case 5:
				enterStage( STAGE_3 );
				break;
			case 10:
				scriptActive = false;
				slotFlags[ eventIndex ] = 1;
				GameScreen.changeScene( (byte) 15 );

				savedStage = stage;
				savedTarget = 0;
				break;
			default:
				break;
			}

			paintNpc( 4, npcPositions[ 4 ][ 0 ], npcPositions[ 4 ][ 1 ], (byte) 0, false );

			paintNpc( 3, npcPositions[ 3 ][ 0 ], npcPositions[ 3 ][ 1 ], (byte) 0, false );
			break;

		// Scripts 3, 4, 6 and 9 force buttonHeld and facing left on every tick until the player's
		// x passes minScrollX + 150 (1751 when minScrollX is 1600), then they open a dialog and
		// end.
		case 3:
			player.buttonHeld = true;
			player.facingRight = false;

			if ( player.posX > scene.minScrollX + 150 ) {
				player.requestState( (byte) 9 );
				enterStage( 8 );
				slotFlags[ eventIndex ] = 1;
				scriptActive = false;
			}
			break;

		case 4:
			player.buttonHeld = true;
			player.facingRight = false;

			if ( player.posX > scene.minScrollX + 150 ) {
				player.requestState( (byte) 9 );
				enterStage( 19 );
				slotFlags[ eventIndex ] = 1;
				scriptActive = false;
			}
			break;

		// Script 5 opens dialog 24 at tick 10 and sets player state 21 at tick 41.
		case 5:
			switch ( scriptTick ) {
			case 10:
				enterStage( 24 );
				break;
			case 41:
				player.requestState( (byte) 21 );
				break;
			default:
				break;
			}

			// drop in from above
			if ( scriptTick > 14 && scriptTick < 20 ) {
				// The two halves fall 30 px per tick: at tick 15 they are 120 px above their rest,
				// and at tick 19 they reach it. The second half is mirrored 27 px to the right.
				Painter.drawImagePart( 99, scene.enemySpawns[ 0 ][ 0 ], scene.enemySpawns[ 0 ][ 1 ] - 41 - ( 19 - scriptTick ) * 30,
						0, 0, 27, 23, 36, (byte) 0, 19 );

				Painter.drawImagePart( 99, scene.enemySpawns[ 0 ][ 0 ] + 27, scene.enemySpawns[ 0 ][ 1 ] - 41 - ( 19 - scriptTick ) * 30,
						0, 0, 27, 23, 36, (byte) 1, 19 );
			}

			if ( scriptTick > 19 ) {
				Painter.drawImagePart( 99, scene.enemySpawns[ 0 ][ 0 ], scene.enemySpawns[ 0 ][ 1 ] - 41,
						0, 0, 27, 23, 36, (byte) 0, 19 );

				Painter.drawImagePart( 99, scene.enemySpawns[ 0 ][ 0 ] + 27, scene.enemySpawns[ 0 ][ 1 ] - 41,
						0, 0, 27, 23, 36, (byte) 1, 19 );
			}

			if ( scriptTick > 30 && scriptTick < 40 ) {
				Painter.drawMask( (byte) 1, TileMapView.cameraX - 50, TileMapView.cameraY, 226, 220,
						true, 20, 0, 1000 );

				Painter.drawString( (byte) 4, "\u6b64\u65f6",
						TileMapView.cameraX + 88, TileMapView.cameraY + 110 - 20,
						17, 16777215, 1000 );

				// The camera is held at x 0 while this overlay shows, on ticks 31 to 39.
				TileMapView.cameraX = 0;
			}

			// The script ends once the player passes the spawn x outside state 9.
			if ( player.posX > scene.enemySpawns[ 0 ][ 0 ] && player.state != 9 ) {
				slotFlags[ eventIndex ] = 1;
				scriptActive = false;

				player.requestState( (byte) 9 );

				enterStage( 25 );
			}

			paintNpc( 4, npcPositions[ 4 ][ 0 ], npcPositions[ 4 ][ 1 ], (byte) 0, false );

			paintNpc( 3, npcPositions[ 3 ][ 0 ], npcPositions[ 3 ][ 1 ], (byte) 0, false );

			// NPC type 16 is drawn above NPC row 3 until tick 40.
			if ( scriptTick < 40 ) {
				paintNpc( 16, npcPositions[ 3 ][ 0 ] + 40, npcPositions[ 3 ][ 1 ] - 50, (byte) 0, true );
			}
			break;

		case 6:
			player.buttonHeld = true;
			player.facingRight = false;

			if ( player.posX > scene.minScrollX + 150 ) {
				player.requestState( (byte) 9 );
				enterStage( 21 );
				slotFlags[ eventIndex ] = 1;
				scriptActive = false;
			}
			break;

		// Script 7 sets no slot flag and does not end itself here; passing the spawn opens dialog
		// 26 and resets the clock.
		case 7:
			Painter.drawImagePart( 99, scene.enemySpawns[ 0 ][ 0 ], scene.enemySpawns[ 0 ][ 1 ] - 41,
					0, 0, 27, 23, 36, (byte) 0, 19 );

			Painter.drawImagePart( 99, scene.enemySpawns[ 0 ][ 0 ] + 27, scene.enemySpawns[ 0 ][ 1 ] - 41,
					0, 0, 27, 23, 36, (byte) 1, 19 );

			if ( player.posX > scene.enemySpawns[ 0 ][ 0 ] && player.state != 9 ) {
				player.requestState( (byte) 9 );
				enterStage( 26 );

				// enterStage has just added one, so the reset must come after it to start the
				// clock from 0.
				scriptTick = 0;
			}

			// The overlay shows on ticks 5 to 19 while the player is in state 9, and the break
			// skips the sprites below for those ticks.
			if ( player.state == 9 && scriptTick >= 5 ) {
				if ( scriptTick < 20 ) {
					Painter.drawMask( (byte) 1, TileMapView.cameraX - 50, TileMapView.cameraY, 226, 220,
							true, 20, 0, 1000 );

					Painter.drawString( (byte) 4, "\u5b59\u609f\u7a7a\u4f7f\u7528\u4e86\u5b9a\u6d77\u795e\u94b3",
							TileMapView.cameraX + 88, TileMapView.cameraY + 110 - 20,
							17, 16777215, 1000 );
					break;
				}

				// At tick 40 dialog 28 opens, and the two NPC sprites take their frames from
				// frameCount.
				if ( scriptTick == 40 ) {
					enterStage( 28 );
				}

				Painter.drawImagePart( 77, npcPositions[ 4 ][ 0 ] + 10,
						player.posY + 10,
						frameCount / 2 % 2 == 0 ? 0 : 35, 0, 35, 50, 36, (byte) 0, 20 );

				Painter.drawImagePart( 2, npcPositions[ 3 ][ 0 ] - 30,
						player.posY + 10,
						frameCount / 2 % 2 == 0 ? 0 : 23, 0, 23, 35, 36, (byte) 0, 20 );

				paintNpc( 16, npcPositions[ 3 ][ 0 ] + 40, npcPositions[ 3 ][ 1 ] - 50, (byte) 0, true );
			}
			break;

		// Script 8 only opens dialog 29 at tick 10; it has no end step here.
		case 8:
			switch ( scriptTick ) {
			case 10:
				enterStage( 29 );
				break;
			default:
				break;
			}
			break;

		case 9:
			player.buttonHeld = true;
			player.facingRight = false;

			if ( player.posX > scene.minScrollX + 150 ) {
				player.requestState( (byte) 9 );
				enterStage( 31 );
				slotFlags[ eventIndex ] = 1;
				scriptActive = false;
			}
			break;

		default:
			break;
		}

		// The clock counts only in state 7, so every open dialog (state 10) pauses the script.
		if ( GameScreen.state == 7 ) {
			scriptTick ++;
		}
	}

	/**
	 * The first quest not yet done becomes current. If all are done, currentTask keeps its last
	 * value.
	 */
	public boolean checkTriggers() {
		for ( int i = 0; i < taskStates.length; i++ ) {
			if ( taskStates[ i ] != 1 ) {
				currentTask = i;
				break;
			}
		}

		// Only quests 0, 1, 3, 6 and 12 react to NPC contact here; the method returns true when a
		// dialog was opened.
		switch ( currentTask ) {
		case 0:
			if ( Painter.intersects( player.posX, player.posY, player.width, player.height,
					npcPositions[ 6 ][ 0 ], npcPositions[ 6 ][ 1 ], 30, 32 ) && stage == STAGE_1 ) {

				// The first contact starts quest 0 and opens dialog 4; later contacts while it is
				// active open dialog 6.
				if ( taskStates[ currentTask ] == -1 ) {
					enterStage( 4 );
					taskStates[ currentTask ] = 0;
				} else if ( taskStates[ currentTask ] == 0 ) {
					enterStage( 6 );
				}

				return true;
			}
			break;

		case 1:
			// The player box is stretched forward by hitX when facing right and by hitY otherwise,
			// against a 25 by 35 NPC box.
			if ( stage == 4 && Painter.intersects( player.posX - ( player.facingRight ? player.hitX : player.hitY ), player.posY,
					player.width + ( player.facingRight ? player.hitX : player.hitY ),
					player.height,
					npcPositions[ 7 ][ 0 ], npcPositions[ 7 ][ 1 ], 25, 35 ) ) {

				// The first talk completes quest 1 and opens dialog 7; later talks open dialog 16.
				if ( taskStates[ 1 ] == 0 ) {
					taskStates[ 1 ] = 1;
					enterStage( 7 );
					return true;
				}
				enterStage( 16 );
				return true;
			}
			break;

		case 3:
			if ( Painter.intersects( player.posX, player.posY, player.width, player.height,
					npcPositions[ 13 ][ 0 ], npcPositions[ 13 ][ 1 ], 30, 32 ) && stage == STAGE_1 && taskStates[ currentTask ] == 0 ) {
				// Finishing quest 3 at NPC row 13 also activates quest 4.
				taskStates[ currentTask ] = 1;
				taskStates[ 4 ] = 0;
				enterStage( 17 );
				return true;
			}
			break;

		case 6:
			if ( Painter.intersects( player.posX, player.posY, player.width, player.height,
					npcPositions[ 10 ][ 0 ], npcPositions[ 10 ][ 1 ], 30, 32 ) && stage == STAGE_1 && taskStates[ currentTask ] == 0 ) {
				taskStates[ currentTask ] = 1;
				// Completing quests 6 and 12 activates the next index. taskStates needs at least
				// index 13.
				taskStates[ currentTask + 1 ] = 0;
				enterStage( 23 );
				return true;
			}
			break;

		case 12:
			if ( Painter.intersects( player.posX, player.posY, player.width, player.height,
					npcPositions[ 12 ][ 0 ], npcPositions[ 12 ][ 1 ], 30, 32 ) && stage == STAGE_1 && taskStates[ currentTask ] == 0 ) {
				taskStates[ currentTask ] = 1;
				taskStates[ currentTask + 1 ] = 0;
				enterStage( 33 );
				return true;
			}
			break;

		default:
			break;
		}
		return false;
	}

	// hand a quest item to the matching npc
	public boolean checkQuestTriggers() {
		// Items are only handed over while the current quest is active.
		if ( taskStates[ currentTask ] != 0 ) {
			return false;
		}

		switch ( currentTask ) {
		case 0:
			// A bag row matches when column 0 is 1 and column 1 is the quest item id.
			for ( int i = 0; i < dataStore.bagItems.length; i++ ) {
				if ( dataStore.bagItems[ i ][ 0 ] == 1 && dataStore.bagItems[ i ][ 1 ] == 52 && stage == STAGE_1
						&& Painter.intersects( player.posX, player.posY, player.width, player.height,
								npcPositions[ 6 ][ 0 ], npcPositions[ 6 ][ 1 ], 30, 32 ) ) {
					// Quest 0 looks the item up with indexOfItem; the other quests remove the
					// matched row i.
					int index = dataStore.indexOfItem( 52 );
					GameScreen.removeItem( index, dataStore.bagItems );
					return true;
				}
			}
			break;
		case 4:
			for ( int i = 0; i < dataStore.bagItems.length; i++ ) {
				if ( dataStore.bagItems[ i ][ 0 ] == 1 && dataStore.bagItems[ i ][ 1 ] == 53 && stage == STAGE_1
						&& Painter.intersects( player.posX, player.posY, player.width, player.height,
								npcPositions[ 13 ][ 0 ], npcPositions[ 13 ][ 1 ], 30, 32 ) ) {
					GameScreen.removeItem( i, dataStore.bagItems );
					return true;
				}
			}
			break;
		case 7:
			for ( int i = 0; i < dataStore.bagItems.length; i++ ) {
				if ( dataStore.bagItems[ i ][ 0 ] == 1 && dataStore.bagItems[ i ][ 1 ] == 54 && stage == STAGE_1
						&& Painter.intersects( player.posX, player.posY, player.width, player.height,
								npcPositions[ 10 ][ 0 ], npcPositions[ 10 ][ 1 ], 30, 32 ) ) {
					GameScreen.removeItem( i, dataStore.bagItems );
					return true;
				}
			}
			break;
		case 13:
			for ( int i = 0; i < dataStore.bagItems.length; i++ ) {
				if ( dataStore.bagItems[ i ][ 0 ] == 1 && dataStore.bagItems[ i ][ 1 ] == 55 && stage == STAGE_1
						&& Painter.intersects( player.posX, player.posY, player.width, player.height,
								npcPositions[ 12 ][ 0 ], npcPositions[ 12 ][ 1 ], 30, 32 ) ) {
					GameScreen.removeItem( i, dataStore.bagItems );
					return true;
				}
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Opens the closing dialog for the quest that was handed in and marks one stageDone entry;
	 * quest 0 also activates quest 1.
	 */
	public void onTriggerFired( ) {
		switch ( currentTask ) {
		case 0:
			enterStage( STAGE_5 );
			dataStore.stageDone[ 3 ] = 1;
			taskStates[ 1 ] = 0;
			break;
		case 4:
			enterStage( 18 );
			dataStore.stageDone[ 5 ] = 1;
			break;
		case 7:
			enterStage( 27 );
			dataStore.stageDone[ 9 ] = 1;
			break;
		case 13:
			enterStage( 34 );
			dataStore.stageDone[ 7 ] = 1;
			break;
		default:
			break;
		}
		// The current quest is marked done in every case; currentTask moves on the next time
		// checkTriggers or completeQuest scans.
		taskStates[ currentTask ] = 1;
	}

	public boolean checkDestinations() {
		if ( stage == STAGE_1 ) {
			// Rows 6 to 13 are tested in order, and the first overlap returns true.
			for ( int i = 6; i <= 13; i++ ) {
				if ( Painter.intersects( player.posX - ( player.facingRight ? player.hitX : player.hitY ), player.posY,
						player.width + ( player.facingRight ? player.hitX : player.hitY ),
						player.height,
						npcPositions[ i ][ 0 ], npcPositions[ i ][ 1 ], 25, 35 ) ) {

					// Each NPC row opens its own dialog; rows 7 and 8 return true with no dialog.
					switch ( i ) {
					case 6:
						enterStage( 10 );
						break;
					case 9:
						enterStage( 12 );
						break;
					case 10:
						enterStage( 11 );
						break;
					case 11:
						enterStage( 13 );
						break;
					case 12:
						enterStage( 14 );
						break;
					case 13:
						enterStage( 15 );
						break;
					default:
						break;
					}
					return true;
				}
			}
		}

		// Stage 4 has the same quest 1 rule as checkTriggers case 1, but here it applies whatever
		// currentTask is.
		if ( stage == 4 && Painter.intersects( player.posX - ( player.facingRight ? player.hitX : player.hitY ), player.posY,
				player.width + ( player.facingRight ? player.hitX : player.hitY ),
				player.height,
				npcPositions[ 7 ][ 0 ], npcPositions[ 7 ][ 1 ], 25, 35 ) ) {

			if ( taskStates[ 1 ] == 0 ) {
				taskStates[ 1 ] = 1;
				enterStage( 7 );
				return true;
			}
			enterStage( 16 );
			return true;
		}

		return false;
	}

	public void paintNpc( int type, int x, int y, byte transform, boolean flag ) {
		// The frame number is divided by 2, so the two-frame NPCs change picture every second
		// tick: tick 6 gives 3, an odd value, and type 2 reads from x 69.
		int ticks = GameScreen.tickCount;

		int[][] clipRects = new int[][] {
				{ 0, 5, 30, 38 },
				{ 30, 6, 33, 38 },
				{ 63, 6, 26, 38 },
				{ 89, 5, 23, 39 },
				{ 112, 0, 24, 44 },
				{ 136, 12, 30, 32 }
		};

		switch ( type ) {
		case 2:
			// The walking form ignores x and y and always draws at row 2 of npcPositions, with a
			// 3-frame cycle.
			if ( flag ) {
				// The walking form uses three frames: tick 6 gives 3 mod 3 = 0, so it reads from x
				// 0.
				Painter.drawImagePart( 83, npcPositions[ 2 ][ 0 ], npcPositions[ 2 ][ 1 ],
						ticks / 2 % 3 * 23, 0, 23, 59, 36, transform, 18 );
				break;
			}
			Painter.drawImagePart( 83, x, y, ticks / 2 % 2 == 0 ? 23 : 69, 0, 23, 59, 36, transform, 18 );
			break;

		case 3:
			Painter.drawImagePart( 2, x, y, ticks / 2 % 2 == 0 ? 0 : 23, 0, 23, 35, 36, transform, 18 );
			break;

		case 4:
			Painter.drawImagePart( 77, x, y, ticks / 2 % 2 == 0 ? 0 : 35, 0, 35, 50, 36, transform, 18 );
			break;

		case 5: {
			// Type 5 cycles four frames on every tick, with a small x and y jitter taken from the
			// same index.
			byte[] frameOrder = { 1, 0, 1, 2 };
			byte[] offsetsY = { 0, 1, 0, -2 };

			Painter.drawClip( 33, x + ( new byte[] { 0, 1, 0, 2 } )[ ticks % 4 ], y + offsetsY[ ticks % 4 ],
					misc002Rects[ frameOrder[ ticks % 4 ] ],
					36, transform, 18 );
			break;
		}

		case 6:
			// Types 6 and 9 to 13 each draw one fixed rect from image 67.
			Painter.drawArea( 67, x, y, clipRects[ 5 ], 36, transform, 18 );
			break;

		case 7:
			Painter.drawImage( 93, x, y, 36, transform, 18 );
			break;

		case 9:
			Painter.drawArea( 67, x, y, clipRects[ 2 ], 36, transform, 18 );
			break;

		case 10:
			Painter.drawArea( 67, x, y, clipRects[ 3 ], 36, transform, 18 );
			break;

		case 11:
			Painter.drawArea( 67, x, y, clipRects[ 4 ], 36, transform, 18 );
			break;

		case 12:
			Painter.drawArea( 67, x, y, clipRects[ 1 ], 36, transform, 18 );
			break;

		case 13:
			Painter.drawArea( 67, x, y, clipRects[ 0 ], 36, transform, 18 );
			break;

		case 16:
			// Type 16 draws bird frame 0, flipped when the transform is 1, and then image 21 over
			// it.
			Painter.drawSprite( (byte) 14, x, y, transform == 1, birdClips, birdFrames[ 0 ], 20 );

			Painter.drawImage( 21, x + 2, y + 5, 36, transform, 18 );
			break;

		default:
			break;
		}
	}

	public static boolean randomPercent( int percent ) {
		// The percent is clamped to 1 through 99, so 0 still passes 1% of the time and 100 passes
		// 99%.
		if ( percent > 99 ) {
			percent = 99;
		}
		if ( percent < 1 ) {
			percent = 1;
		}
		// The unsigned shift clears the sign bit, so the remainder is between 0 and 99.
		return ( random.nextInt() >>> 1 ) % 100 < percent;
	}

	/**
	 * Returns a value from 0 to count - 1; a count of 0 throws ArithmeticException.
	 */
	public int random( int count ) {
		return ( random.nextInt() >>> 1 ) % count;
	}

	public int randomRange( int min, int max ) {
		// Returns 1 unless both limits are above 1. If max is not above min it returns max;
		// otherwise min to max - 1, so (3,7) gives 3 to 6.
		if ( min > 1 && max > 1 ) {
			if ( max <= min ) {
				return max;
			}
			return ( random.nextInt() >>> 1 ) % ( max - min ) + min;
		}
		return 1;
	}

	/**
	 * Only entries 0 and 1 of each walker are moved; the phase, frame, shot count and facing are
	 * left as they are.
	 */
	public void positionHitboxes( int[][] walkers ) {
		if ( walkers == null ) {
			return;
		}
		walkers[ 0 ][ 0 ] = player.posX - 30;
		walkers[ 0 ][ 1 ] = player.posY - 60;
		walkers[ 1 ][ 0 ] = player.posX + 20;
		walkers[ 1 ][ 1 ] = player.posY - 60;
	}

	/**
	 * Both walkers start in phase 1 with no shots fired; walker 0 faces 1 and walker 1 faces 0.
	 */
	public void initHitboxes() {
		hitboxes = new int[][] { { 0, 0, 1, 0, 0, 1 }, { 0, 0, 1, 0, 0, 0 } };
	}

	// walker: x, y, phase, frame, shots fired, facing
	public void updateWalkers( int[][] walkers ) {
		// Phase 1 shows 5 idle frames and phase 2 shows 4 firing frames, so each shot takes 9
		// render frames and eight shots take 72.
		if ( walkers == null ) {
			return;
		}
		byte[][] rects = { { 0, 0, 39, 39 }, { 39, 0, 38, 39 }, { 77, 0, 37, 39 } };
		for ( int i = 0; i < walkers.length; i++ ) {
			int[] walker = walkers[ i ];
			switch ( walker[ 2 ] ) {
			case 1:
				Painter.drawClip( 32, walker[ 0 ], walker[ 1 ], rects[ 0 ], 36, walker[ 5 ] == 0 ? (byte) 0 : (byte) 1, 19 );
				Painter.drawImagePart( 19, walker[ 0 ] + ( walker[ 5 ] == 0 ? -11 : -3 ), walker[ 1 ] + 13, 0, 0, 53, 25, 36,
						walker[ 5 ] == 0 ? (byte) 0 : (byte) 1, 18 );
				// After five frames in phase 1 the walker moves to phase 2 with its frame count
				// reset.
				walker[ 3 ]++;
				if ( walker[ 3 ] == 5 ) {
					walker[ 2 ] = 2;
					walker[ 3 ] = 0;
				}
				break;
			case 2: {
				byte[] frames = { 1, 2, 2, 2 };
				Painter.drawClip( 32, walker[ 0 ] + ( walker[ 5 ] == 1 ? ( frames[ walker[ 3 ] ] == 1 ? -1 : 0 ) : 2 ), walker[ 1 ],
						rects[ frames[ walker[ 3 ] ] ], 36, walker[ 5 ] == 0 ? (byte) 0 : (byte) 1, 19 );
				Painter.drawImagePart( 19, walker[ 0 ] + ( walker[ 5 ] == 0 ? -11 : -3 ), walker[ 1 ] + 13, 0, 0, 53, 25, 36,
						walker[ 5 ] == 0 ? (byte) 0 : (byte) 1, 18 );
				walker[ 3 ]++;
				if ( walker[ 3 ] == frames.length ) {
					// The shot is a 40 by 40 type 51 projectile falling 20 px per tick, placed 5
					// px left of the walker when it faces 1 and 35 px right otherwise.
					addEffectTo( walker[ 0 ] + ( walker[ 5 ] == 1 ? -5 : 35 ), walker[ 1 ] + 40, 51, true, 0, 20, 40, 40, 0, projectiles );
					walker[ 2 ] = 1;
					walker[ 4 ]++;
					// After eight shots phase 0 stops both drawing and firing, and spawnEnabled
					// becomes true again.
					if ( walker[ 4 ] == 8 ) {
						walker[ 2 ] = 0;
						spawnEnabled = true;
					}
					walker[ 3 ] = 0;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Releases six images and drops the enemy array; the script starts that call this build a new
	 * array right after.
	 */
	public void clearStage() {
		Painter.releaseImage( 33 );
		Painter.releaseImage( 34 );
		Painter.releaseImage( 35 );
		Painter.releaseImage( 36 );
		Painter.releaseImage( 38 );
		Painter.releaseImage( 39 );
		actors = null;
	}

	/**
	 * Marks the quest done, then moves currentTask to the first quest not done; if all are done it
	 * keeps its old value. An index outside taskStates throws.
	 */
	public void completeQuest( int index ) {
		taskStates[ index ] = 1;
		for ( int i = 0; i < taskStates.length; i++ ) {
			if ( taskStates[ i ] != 1 ) {
				currentTask = i;
				break;
			}
		}
	}
}
