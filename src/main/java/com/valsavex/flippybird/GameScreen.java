package com.valsavex.flippybird;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.valsavex.flippybird.networking.NetworkObstacle;
import com.valsavex.flippybird.networking.NetworkedGameManager;

import java.util.ArrayList;

/**
 * Single-screen game: update() advances the state machine, render() draws the current state, and
 * touchDown() acts on taps. init() registers this screen as the input processor.
 */
public class GameScreen implements Screen, InputProcessor{
	//Game States
	public enum GameState{
		/**
		 * update(), render() and touchDown() all branch on these values. GAME_MULTIPLAYER_ROOM
		 * hands update, drawing and input to multiplayerManager, and GAME_STORE hands drawing and
		 * input to storeManager.
		 */
		GAME_START, GAME_OVER, GAME_PLAY, GAME_STORE, GAME_TAP_TO_START, 
		GAME_MULTIPLAYER_UI, GAME_MULTIPLAYER_ROOM, GAME_WAITING
	}
	
	//Game Constants
	public static final float SPEED = 350f;					//Screen Scroll speed
	public static final Integer FLAP = 650+85;				//Flap velocity
	public static final Integer GRAVITY = 1700;				//Gravity
	public static final Double SPAWN_RATE = 1 / 1.3;			//Obstacle Spawn Rate
	public static final Integer OPENING = 270;				//Obstacle Opening height
	public static final Integer DEFAULT_FONT_SIZE = 20;		//Default Font size
	public final String ANDROID_RATE_URL = "http://play.google.com/store/apps/details?id=APP_PACKAGE_ID";
	public final String IPHONE_RATE_URL = "https://itunes.apple.com/us/app/APP_NAME/idAPP_STORE_ID";
	
	//Medal Scores
	public final Integer MEDAL_BRONZE = 1;
	public final Integer MEDAL_SILVER = 10;
	public final Integer MEDAL_GOLD = 50;
	
	//Bird Angle Factor, maximum angle above horizontal bird can be at
	public final Integer BIRD_MAX_ANGLE = 25;
	
	//Number of bird types captured in renderer
	public final Integer NUM_BIRD_TYPES = 5; 

	//Default Texture Size, From which all scaling is done
	public final Integer DEFAULT_HEIGHT = 960;
	public final Integer DEFAULT_WIDTH = 640;
	
	//Animation Frame Times
	public final Integer BIRD_ANIM_FRAME_TIME = 100;
	public final Integer NUM_BIRD_FRAMES = 3;
	
	//Obstacle Opening Variation
	public final float OPEN_VARIATION = 0.08f;
	
	//Scale Factor
	public float scaleFactor = 2; 
	public float widthScaleFactor = 2; 
	
	//Interstitial Display Constants
	public Integer gameCount = 0;
	public final Integer INTERSTITIAL_THRESHOLD_MAX = 8;
	public final Integer INTERSTITIAL_THRESHOLD_MIN = 3;
	public Integer nextInterstitialThreshold;
	
	//Current Game State
	public GameState currentState;
	
	//Fonts
	public BitmapFont boxy_font;
	public BitmapFont pixel_font;
	
	//Textures
	public TextureRegion[] startBtnRegions;
	public Sprite startBtnSprite;
	public TextButton startButton;
	public TextureRegion[] statsBtnRegions;
	public Sprite statsBtnSprite;
	public TextureRegion[] rateBtnRegions;
	public Sprite rateBtnSprite;
	public TextureRegion leaderBtnRegion;
	public Sprite leaderBtnSprite;
	public TextureRegion trophyBtnRegion;
	public Sprite trophyBtnSprite;
	public TextureRegion[][] medalTextureRegions;
	public Sprite multiplayerBtnSprite;
	public Sprite joinBtnSprite;
	public Sprite createBtnSprite;
	public Sprite quickBtnSprite;
	public Sprite homeBtnSprite;
	private Sprite storeBtnSprite;
	public Sprite shareBtnSprite;
	
	public Sprite coinTotalSprite;
	public Animation coinAnim;
	
	public TextureRegion[] greenNumberRegions;
	public TextureRegion[] whiteNumberRegions;
	public TextureRegion[] orangeNumberRegions;
	
	public Sprite logoSprite;
	public Sprite gameOverBgSprite;
	public Sprite gameOverSprite;
	public Sprite bragLeftSprite;
	public Sprite bragRightSprite;
	
	public Sprite[] birdSprites;
	public Sprite birdSprite;
	public Sprite currentBirdSprite;
	public float birdAngle;

	//Constant which will handle the velocity-to-angle conversion
	public float angleConstant;
	public Circle birdCollisionCircle;
	public Rectangle floorRect;
	public float floorX;
	
	//Bird Animations
	public Animation[] birdFlyAnimations;
	public Animation birdFlyAnimation;
	
	public Animation handAnim;
	public TextureRegion[] handTapRegions;
	
	public TextureRegion tapRightRegion;
	public TextureRegion tapLeftRegion;
	
	//Bird X Position and Y Position
	public Double birdX,birdY;
	
	//Y velocity (x is constant with game world scrolling)
	public Double birdYVelocity;
	
	//Array of Obstacle instances
	public ArrayList<Obstacle> obstacleList;
	
	public Animation currentBirdAnim;
	
	//Textures
	public SpriteBatch batch;
	public TextureAtlas textureAtlas;
	//Preferences for high score saving
	public Preferences prefs;
	
	public Sound bgMusic;
	public Sound flapSound;
	public Sound scoreSound;
	public Sound dieSound;

	//Level Manager
	public LevelManager levelManager;
	
	//Store Manager
	public StoreManager storeManager;
	
	//Multiplayer Manager
	public NetworkedGameManager multiplayerManager;
	
	//Time State, which is passed to the animations
	public float stateTime = 0f;

	//Time since last spawn
	public double sinceLastSpawn = 0;
	
	public float timeSinceLastFlap = 1.0f;
	
	//Mod Factor for game elements
	public float openingModFactor;
	public float flapModFactor;
	public float speedModFactor;
	public float gravityModFactor;
	
	//Is power up used to stay alive
	public boolean isUsingExtraLife = false;
	
	//Is player pressing for flap
	public boolean isFlapping = false;
	
	//Score
	public Integer score = 0;
	public boolean isBestScore;
	
	//Vertical offset between logo and bird
	public float logoBirdDelta;
	
	//Variable Device Dimensions
	public Integer gameHeight;
	public Integer gameWidth;
	
	//My Game Reference
	public MyGdxGame game;
	
	/**
	 * Parameters are height first, then width. init() needs both, and game.actionResolver, before
	 * it runs.
	 */
	public GameScreen(int height, int width, MyGdxGame game){
		this.gameHeight = height;
		this.gameWidth = width;
		this.game = game;

		init();
		
		this.multiplayerManager = new NetworkedGameManager(this,game.actionResolver);
	}
	
	/**
	 * This constructor leaves the assets null. init() must run, through resize(), before render()
	 * or any touch is handled.
	 */
	public GameScreen(MyGdxGame game){
		this.game = game;
		this.multiplayerManager = new NetworkedGameManager(this,game.actionResolver);
	}
	
	/** Initializes all class variables in GameScreen. */
	public void init(){
		obstacleList = new ArrayList<Obstacle>();
		// All layout is relative to a 640x960 design. A 1080x1920 screen gives scaleFactor 2 and
		// widthScaleFactor 1.6875.
		scaleFactor = (float)gameHeight / DEFAULT_HEIGHT;
		// 3600 / 735 ≈ 4.9.
		angleConstant = 3600f / FLAP;
		widthScaleFactor = (float)gameWidth / (float)DEFAULT_WIDTH;
		this.batch = new SpriteBatch();
		currentState = GameState.GAME_START;
		
		openingModFactor = scaleFactor;
		this.flapModFactor =  scaleFactor;
		this.speedModFactor = widthScaleFactor;
		this.gravityModFactor = scaleFactor;
		this.birdYVelocity = FLAP.doubleValue();
		
		// The atlas must load before the fonts, because the fonts take their glyph pages from its
		// regions.
		textureAtlas = new TextureAtlas(Gdx.files.internal("data/images_packed.pack"));
		boxy_font = new BitmapFont(Gdx.files.internal("data/boxy_font.fnt"),textureAtlas.findRegion("boxy_font"),false);
		pixel_font = new BitmapFont(Gdx.files.internal("data/pixel_font.fnt"),textureAtlas.findRegion("pixel_font"));

		//======Creating Animations and Sprites=======// 
		
		//Bird
		TextureRegion birdRegion = textureAtlas.findRegion("flippy_new");
		// The sheet holds NUM_BIRD_TYPES rows of NUM_BIRD_FRAMES columns. Each row is one bird
		// type and becomes one animation.
		TextureRegion[][] birdAnimRegions = 
			birdRegion.split(birdRegion.getRegionWidth() / NUM_BIRD_FRAMES, birdRegion.getRegionHeight() / NUM_BIRD_TYPES);
		birdFlyAnimations = new Animation[birdAnimRegions.length];
		birdSprites = new Sprite[birdAnimRegions.length];

		//Creating ANimation using animation arrays captured above from animation sheet
		for(int i =0;i<birdFlyAnimations.length;i++){
			// 100 ms per frame, so the three-frame flap loop lasts 0.3 s.
			birdFlyAnimations[i] = new Animation(BIRD_ANIM_FRAME_TIME/1000f,birdAnimRegions[i]);
			birdFlyAnimations[i].setPlayMode(Animation.PlayMode.LOOP);

			//Creating the Sprite from the Default 0th Indexed Animation
			birdSprites[i] = new Sprite(birdFlyAnimations[i].getKeyFrame(stateTime));
			birdSprites[i].setSize(scaleFactor*birdSprites[i].getWidth(), scaleFactor*birdSprites[i].getHeight());
			birdSprites[i].setOrigin(birdSprites[i].getWidth()/2,birdSprites[i].getHeight()/2);
			birdSprites[i].setX(gameWidth/2f - birdSprites[i].getWidth()/2);
		}
		// This is a separate Animation and Sprite built from row 0. currentBirdSprite starts as
		// this sprite, not as birdSprites[0].
		birdFlyAnimation = new Animation(BIRD_ANIM_FRAME_TIME/1000f,birdAnimRegions[0]);
		birdFlyAnimation.setPlayMode(Animation.PlayMode.LOOP);

		//Creating the Sprite from the Default 0th Indexed Animation
		birdSprite = new Sprite(birdFlyAnimation.getKeyFrame(stateTime));
		birdSprite.setSize(scaleFactor*birdSprite.getWidth(), scaleFactor*birdSprite.getHeight());
		birdSprite.setOrigin(birdSprite.getWidth()/2,birdSprite.getHeight()/2);
		birdSprite.setX(gameWidth/2f - birdSprite.getWidth()/2);

		currentBirdSprite = birdSprite;

		birdCollisionCircle = new Circle();
		// The hit circle uses half the sprite height as its radius and is centred on the sprite
		// each frame in update().
		birdCollisionCircle.setRadius(birdSprite.getHeight()/2f);

		//Logo
		TextureRegion logoRegion = textureAtlas.findRegion("logo");
		logoSprite = new Sprite(logoRegion);
		logoSprite.setSize(2f*logoSprite.getWidth()*scaleFactor, 2f*logoSprite.getHeight()*scaleFactor);
		//Position depending on height
		logoSprite.setPosition(gameWidth/2 - logoSprite.getWidth()/2, (gameHeight*7)/8 - logoSprite.getHeight() - 30);
		// update() keeps the logo at bird Y + logoBirdDelta, so the logo bobs with the bird on the
		// menu.
		logoBirdDelta = logoSprite.getY() - gameHeight/2f;

		//Game Over Text
		TextureRegion gameOverRegion = textureAtlas.findRegion("gameover_straight");
		gameOverSprite = new Sprite(gameOverRegion);
		gameOverSprite.setSize(2f*gameOverSprite.getWidth()*scaleFactor, 2f*gameOverSprite.getHeight()*scaleFactor);
		//Position is dependent on half of game Width less text's half to center
		//Position is dependent on top of screen
		gameOverSprite.setPosition(gameWidth/2 - gameOverSprite.getWidth()/2, gameHeight - gameOverSprite.getHeight() - 30f*scaleFactor);
		
		//Game Over box UI
		TextureRegion gameOverBgTemp = textureAtlas.findRegion("uibg");
		gameOverBgSprite = new Sprite(gameOverBgTemp);
		//Decide height and width by factors
		gameOverBgSprite.setSize(gameWidth-(0.1f*gameWidth),gameHeight/3f);
		gameOverBgSprite.setPosition(gameWidth/2 - gameOverBgSprite.getWidth()/2, gameOverSprite.getY() - gameOverBgSprite.getHeight() + 30f*scaleFactor);

		//Get Font Textures
		TextureRegion greenNumberTemp = textureAtlas.findRegion("number_font_green");
		// Each number sheet is one row of ten equal cells. getNumberIndex maps characters to these
		// cells.
		TextureRegion orangeNumberTemp = textureAtlas.findRegion("number_font_orange");
		TextureRegion whiteNumberTemp = textureAtlas.findRegion("number_font_white");
		//Row 0 holds the digits
		greenNumberRegions = greenNumberTemp.split(greenNumberTemp.getRegionWidth()/10, greenNumberTemp.getRegionHeight())[0];
		orangeNumberRegions = orangeNumberTemp.split(orangeNumberTemp.getRegionWidth()/10, orangeNumberTemp.getRegionHeight())[0];
		whiteNumberRegions = whiteNumberTemp.split(whiteNumberTemp.getRegionWidth()/10, whiteNumberTemp.getRegionHeight())[0];

		//Start Button
		TextureRegion startBtnTemp = textureAtlas.findRegion("startbtn");
		// Button sheets are two equal cells side by side, and the sprite starts on cell 0.
		startBtnRegions = startBtnTemp.split(startBtnTemp.getRegionWidth()/2, startBtnTemp.getRegionHeight())[0];
		startBtnSprite = new Sprite(startBtnRegions[0]);
		startBtnSprite.setSize(startBtnSprite.getWidth()*scaleFactor, startBtnSprite.getHeight()*scaleFactor);

		//Stats Button
		TextureRegion statsBtnTemp = textureAtlas.findRegion("statsbtn");
		statsBtnRegions = statsBtnTemp.split(statsBtnTemp.getRegionWidth()/2, statsBtnTemp.getRegionHeight())[0];
		statsBtnSprite = new Sprite(statsBtnRegions[0]);
		statsBtnSprite.setSize(statsBtnSprite.getWidth()*scaleFactor, statsBtnSprite.getHeight()*scaleFactor);

		//Rate Button
		TextureRegion rateBtnTemp = textureAtlas.findRegion("ratebtn");
		rateBtnRegions = rateBtnTemp.split(rateBtnTemp.getRegionWidth()/2, rateBtnTemp.getRegionHeight())[0];
		rateBtnSprite = new Sprite(rateBtnRegions[0]);
		rateBtnSprite.setSize(rateBtnSprite.getWidth()*scaleFactor, rateBtnSprite.getHeight()*scaleFactor);

		//Common Buttons, independent of GameState
		leaderBtnRegion = textureAtlas.findRegion("leader_button");
		trophyBtnRegion = textureAtlas.findRegion("trophy_button");
		leaderBtnSprite = new Sprite(leaderBtnRegion);
		leaderBtnSprite.setSize(leaderBtnSprite.getWidth()*scaleFactor, leaderBtnSprite.getHeight()*scaleFactor);
		trophyBtnSprite = new Sprite(trophyBtnRegion);
		trophyBtnSprite.setSize(trophyBtnSprite.getWidth()*scaleFactor, trophyBtnSprite.getHeight()*scaleFactor);

		//Multiplayer Button
		multiplayerBtnSprite = new Sprite(textureAtlas.findRegion("multiplayer_button"));
		multiplayerBtnSprite.setSize(multiplayerBtnSprite.getWidth()*scaleFactor, multiplayerBtnSprite.getHeight()*scaleFactor);

		//Join Button
		joinBtnSprite = new Sprite(textureAtlas.findRegion("join_button"));
		joinBtnSprite.setSize(joinBtnSprite.getWidth()*scaleFactor, joinBtnSprite.getHeight()*scaleFactor);

		//Create Button
		createBtnSprite = new Sprite(textureAtlas.findRegion("create_button"));
		createBtnSprite.setSize(createBtnSprite.getWidth()*scaleFactor, createBtnSprite.getHeight()*scaleFactor);

		//Quick Button
		quickBtnSprite = new Sprite(textureAtlas.findRegion("quick_button"));
		quickBtnSprite.setSize(quickBtnSprite.getWidth()*scaleFactor, quickBtnSprite.getHeight()*scaleFactor);

		//Home Button
		homeBtnSprite = new Sprite(textureAtlas.findRegion("home_button"));
		homeBtnSprite.setSize(homeBtnSprite.getWidth()*scaleFactor, homeBtnSprite.getHeight()*scaleFactor);

		//Store Button
		storeBtnSprite =  new Sprite(textureAtlas.findRegion("store_button"));
		storeBtnSprite.setSize(storeBtnSprite.getWidth()*scaleFactor, storeBtnSprite.getHeight()*scaleFactor);
		
		//Share Button
		shareBtnSprite = new Sprite(textureAtlas.findRegion("sharebtn"));
		shareBtnSprite.setSize(shareBtnSprite.getWidth()*scaleFactor, shareBtnSprite.getHeight()*scaleFactor);
		
		//Brag Sprites
		bragLeftSprite = new Sprite(textureAtlas.findRegion("bragLeft"));
		bragLeftSprite.setSize(bragLeftSprite.getWidth()*scaleFactor, bragLeftSprite.getHeight()*scaleFactor);
		bragRightSprite = new Sprite(textureAtlas.findRegion("bragRight"));
		bragRightSprite.setSize(bragRightSprite.getWidth()*scaleFactor, bragRightSprite.getHeight()*scaleFactor);
		
		//Multiplayer UI Placement
		quickBtnSprite.setPosition(gameWidth/2f - quickBtnSprite.getWidth()/2f, gameHeight/2f);
		createBtnSprite.setPosition(quickBtnSprite.getX(), quickBtnSprite.getY() - createBtnSprite.getHeight() - 30*scaleFactor);
		joinBtnSprite.setPosition(quickBtnSprite.getX(), createBtnSprite.getY() - createBtnSprite.getHeight() - 30*scaleFactor);
		
		//Medals
		TextureRegion medalsTemp = textureAtlas.findRegion("medals");
		// The medal sheet is a 5x2 grid. render() uses [1][0] for gold, [1][3] for silver and
		// [0][3] for bronze.
		medalTextureRegions = medalsTemp.split(medalsTemp.getRegionWidth()/5, medalsTemp.getRegionHeight()/2);
		TextureRegion coinTemp = textureAtlas.findRegion("goldCoin");
		// Ten frames at 0.1 s each give a one-second coin spin.
		coinAnim = new Animation(0.1f,coinTemp.split(coinTemp.getRegionWidth()/10, coinTemp.getRegionHeight())[0]);
		coinAnim.setPlayMode(Animation.PlayMode.LOOP);
		
		// The total icon is a fixed frame, cell 4, drawn 4x scaled in the top-right corner.
		coinTotalSprite = new Sprite(coinTemp.split(coinTemp.getRegionWidth()/10, coinTemp.getRegionHeight())[0][4]);
		coinTotalSprite.setSize(coinTotalSprite.getWidth()*scaleFactor*4, coinTotalSprite.getHeight()*scaleFactor*4);
		coinTotalSprite.setPosition(gameWidth - coinTotalSprite.getWidth(), gameHeight - coinTotalSprite.getHeight());
		//Tap Left and Right
		tapRightRegion = textureAtlas.findRegion("tapRight");
		tapLeftRegion = textureAtlas.findRegion("tapLeft");
		//Hand
		handTapRegions = new TextureRegion[]{textureAtlas.findRegion("tap"),textureAtlas.findRegion("tapTick")};
		// Hand frame 0 is "tap" and frame 1 is "tapTick", each shown for 0.35 s.
		handAnim = new Animation(0.35f,handTapRegions);
		handAnim.setPlayMode(Animation.PlayMode.LOOP);
		
		currentBirdAnim = birdFlyAnimation;
		
		//Shared preferences for saving continuous data
		prefs = Gdx.app.getPreferences("prefs");

		flapSound = Gdx.audio.newSound(Gdx.files.internal("data/flap.wav"));
		scoreSound = Gdx.audio.newSound(Gdx.files.internal("data/score.wav"));
		dieSound = Gdx.audio.newSound(Gdx.files.internal("data/hurt.wav"));

		levelManager = new LevelManager (this);
		storeManager = new StoreManager(this,game.actionResolver);
		floorRect = levelManager.getFloorSprite().getBoundingRectangle();
		
		gameCount = 0;
		// The first interstitial comes after 3 games.
		nextInterstitialThreshold = INTERSTITIAL_THRESHOLD_MIN;
		
		//Set Gdx input Processor
		Gdx.input.setInputProcessor(this);

	}

	/** Marks the player as flapping. */
	public void beginFlap(){
		isFlapping = true;
	}
	
	/** Called when GAME_PLAY is taking place and a new obstacle is to be created. */
	public void generateObstacle(){
		
		//Obstacle's fractional opening 270 (minus a random number up to OPEN_VARIATION * opening to give soome variation)
		float randOpen = 0f;
		//Bottom Height is between 0.1 and 0.9 of the total height minus the opening
		double botHeight = 0;
		//Total Height = screenHeight - floor sprite height
		float obAreaHeight = gameHeight - levelManager.getFloorSprite().getHeight();
		
		//X Position of new object begins from right edge of the screen
		int xPos = 0;
		
		// Opening = 270 * scaleFactor, shifted by a uniform amount in ±8% of that. At scaleFactor
		// 1 this is 270 ± 21.6, so between 248.4 and 291.6 px. In any state other than GAME_PLAY
		// or GAME_MULTIPLAYER_ROOM, xPos, botHeight and randOpen all stay 0.
		if(currentState == GameState.GAME_PLAY){
		
			//random variation in opening height
			float randOpenMod = (float) (Math.random() * (OPENING*openingModFactor) * OPEN_VARIATION * 2 - OPEN_VARIATION * (OPENING*openingModFactor));
			//Calculate the opening
			randOpen = OPENING*openingModFactor + randOpenMod;

			//Generating top and bottom sizes using randomness and opening size
			float maxHeight = (gameHeight-levelManager.getFloorSprite().getHeight()-randOpen) * 0.9f;
			// The bottom pillar is drawn from 10% to 90% of the space left after the floor and the
			// opening. Math.random() is below 1, so only the lower bound can reject a draw, and
			// each draw passes 90% of the time. Example: 500 px free gives max 450 and min 45.
			float minHeight = maxHeight * 0.1f;
			//Randomly generating the bottom height
			do{
				//If height is out of bounds, regenerate
				botHeight = Math.random() * maxHeight;
			}while(botHeight > maxHeight || botHeight < minHeight);
			xPos = gameWidth;
		}
		else if(currentState == GameState.GAME_MULTIPLAYER_ROOM){
			// Each call takes exactly one obstacle off the network list. Network heights and
			// openings are multiplied by scaleFactor, so they are in 960-high units.
			NetworkObstacle nObstacle = multiplayerManager.networkObstacleList.remove();
			xPos = (int)multiplayerManager.translateWorldToScreen(nObstacle.worldX, 0).x;
			botHeight = nObstacle.height * scaleFactor;
			randOpen = nObstacle.openingHeight * scaleFactor;
		}
		
		//Creating the TopHeight using these two calculated factors
		
		//Local Variable to adjust results of scaling
		 float obstacleScale = 2*scaleFactor;

		//Get the basic obstacle Textures (pillar)
		Texture obstacleTexture = levelManager.getObstacleTexture();

		//Create the obstacle TextureRegions from this basic texture obstacle (pillar)
		//We create two obstacle, one facing up, other facing down
		TextureRegion botRegion = new TextureRegion(obstacleTexture);
		// Texture pixels are drawn at 2 * scaleFactor. Region heights are the wanted screen
		// heights divided by that factor, so after setSize the sprites come out at the intended
		// height, less the int truncation. Example: scaleFactor 1 and botHeight 301 gives a region
		// of 150, drawn as 300 px.
		botRegion.setRegion(0, 0, obstacleTexture.getWidth(), (int)(botHeight/(obstacleScale)));
		TextureRegion topRegion = new TextureRegion(obstacleTexture);
		// The top pillar takes the whole play area minus the bottom pillar, which ignores the
		// opening. Its far end therefore lies randOpen above the top of the screen and is never
		// seen.
		topRegion.setRegion(0, 0, obstacleTexture.getWidth(), (int)((obAreaHeight-botHeight)/(obstacleScale)));

		//Create the obstacle sprites using the above regions
		Sprite botSprite = new Sprite(botRegion);
		Sprite topSprite = new Sprite(topRegion);
		
		// Scaling to the new region size by factor set by region
		botSprite.setSize(botSprite.getWidth()*scaleFactor*(2), botSprite.getHeight()*(obstacleScale));
		topSprite.setSize(topSprite.getWidth()*scaleFactor*(2), topSprite.getHeight()*(obstacleScale));

		//Flipping the top region
		topSprite.setOrigin(topSprite.getWidth()/2f, topSprite.getHeight()/2f);
		// Rotating 180° about the centre flips the pillar cap downward. It keeps the same bounding
		// rectangle, which is what the collision test uses.
		topSprite.setRotation(180f);

		//Bottom obstacle sits on the floor, top obstacle starts above the opening
		botSprite.setPosition(xPos, levelManager.getFloorSprite().getHeight());
		topSprite.setPosition(xPos, botSprite.getHeight()+levelManager.getFloorSprite().getHeight() + randOpen);

		// Creating obstacle with hitboxes
		Obstacle ob = new Obstacle();
		ob.topSprite = topSprite;
		ob.bottomSprite = botSprite;

		//Create coin Sprites
		Sprite coinSprite = new Sprite(coinAnim.getKeyFrame(ob.stateTime));
		coinSprite.setSize(coinSprite.getWidth()*scaleFactor*4, coinSprite.getHeight()*scaleFactor*4);
		// The coin is centred across the pillar width and vertically in the gap between the two
		// pillars.
		coinSprite.setPosition(botSprite.getX() + botSprite.getWidth()/2f - coinSprite.getWidth()/2f,
				((botSprite.getY()+botSprite.getHeight()) + (topSprite.getY()))/2f - coinSprite.getHeight()/2f);
		ob.coinSprite = coinSprite;
		
		//Add the obstacle to the list
		obstacleList.add(ob);
	}

	/** Called every frame to update Obstacles appropriately 
	 * */
	public void updateObstacles(double xDelta){

		//Loop through the obstacles to move them and remove them once they leave the screen
		float birdX = currentBirdSprite.getX();

		for(int i=0;i<obstacleList.size();i++){

			Obstacle ob = obstacleList.get(i);

			//Move obstacle
			ob.bottomSprite.translateX((float) -xDelta);
			ob.topSprite.translateX((float) -xDelta);
			ob.coinSprite.translateX((float) -xDelta);
			
			//If any obstacle crosses the left side of the screen, remove it, it's of no further use
			if(ob.bottomSprite.getX() < -ob.bottomSprite.getWidth()){
				// Removal is only once the pillar is fully past the left edge. i-- revisits the
				// element that shifted into this slot.
				obstacleList.remove(i);
				i--;
			}

			//If bird X is between current obstacle's position, increase current score
			if( (birdX >= ob.bottomSprite.getX() && birdX <= ob.bottomSprite.getX()+ob.bottomSprite.getWidth()) && !ob.scored){
				// The scored flag gives one point per obstacle. The test uses the bird sprite's
				// left edge.
				scoreSound.play();
				ob.scored = true;
				score++;
				if(currentState == GameState.GAME_MULTIPLAYER_ROOM){
					multiplayerManager.localPlayer.setScore(multiplayerManager.localPlayer.getScore()+1);
				}
			}
		}

		//Generate Obstacle if width has already crossed spawn range
		if(sinceLastSpawn > SPAWN_RATE * gameWidth){
			sinceLastSpawn = 0;
			generateObstacle();
		}else{
			sinceLastSpawn += xDelta;
		}
	}

	/** Called when the game ends.*/
	public void gameOver(){
		currentState = GameState.GAME_OVER;
		dieSound.play();
		//Load the best value
		Integer bestScore = prefs.getInteger("best", 0);
		Integer coins = prefs.getInteger("coins", 0);
		// The stored coin total includes this game's score. The coins local still holds the total
		// from before that, and the achievement checks below use it.
		prefs.putInteger("coins", score+coins);
		//If this was the best value, save it
		if(score >= bestScore){
			prefs.putInteger("best", score);
			isBestScore = true;
		}else{
			isBestScore = false;
		}
		//Save the Data to file
		prefs.flush();

		// With no actionResolver, or when not signed in, nothing is submitted. The local save
		// above has already been flushed.
		if(game.actionResolver != null && game.actionResolver.getSignedInGPGS()){
			game.actionResolver.submitScoreGPGS(score);

			//Achievements
			if(coins >=10000){ //$10,000
				game.actionResolver.unlockAchievementGPGS("CgkIn_P-5OMEEAIQBw");
			}else if (coins >= 1000){ //$1000
				game.actionResolver.unlockAchievementGPGS("CgkIn_P-5OMEEAIQBg");
			}else if (coins >= 100){
				game.actionResolver.unlockAchievementGPGS("CgkIn_P-5OMEEAIQBQ");
			}
			
			// These checks are independent, so a score of 50 or more unlocks both the 50 and the
			// 10 entries.
			if(score >= 50){
				game.actionResolver.unlockAchievementGPGS("CgkIn_P-5OMEEAIQBA");
			}
			if(score >= 10){
				game.actionResolver.unlockAchievementGPGS("CgkIn_P-5OMEEAIQAw");
			}else if (score >= 1){
				game.actionResolver.unlockAchievementGPGS("CgkIn_P-5OMEEAIQAg");
			}
		}
		
		//Interstitial Ad Trigger
		gameCount++;
		// The next threshold is (int)(random * 5) + 3, which is always 3 to 7 inclusive. The cast
		// truncates, so INTERSTITIAL_THRESHOLD_MAX itself is never drawn. gameCount restarts at 0
		// each time an ad is shown.
		if(gameCount >= nextInterstitialThreshold){
			//Reset threshold
			nextInterstitialThreshold = ((int)(Math.random()*(INTERSTITIAL_THRESHOLD_MAX - INTERSTITIAL_THRESHOLD_MIN)) + INTERSTITIAL_THRESHOLD_MIN);
			//Show interstitial
			if(game.actionResolver != null){
				game.actionResolver.showInterstitialAd();
			}
			//Reset gameCount
			gameCount = 0;
		}else if(gameCount == nextInterstitialThreshold - 1){
			//Load an Ad to show at game over
			if(game.actionResolver != null){
				// The ad is loaded one game ahead of the game that shows it. With a threshold of
				// 3, it loads after game 2 and shows after game 3.
				game.actionResolver.loadInterstitialAd();
			}
		}
		
	}
	
	/** Draws the total number of coins obtained by player.*/
	public void drawCoinTotal(SpriteBatch batch){

		// Glyph size is 32 * 2 * scaleFactor, truncated: 64 px at scaleFactor 1, 72 px at 1.125.
		Integer scaledSize = (int) ( 32 * scaleFactor * 2);
		Integer coinTotal = prefs.getInteger("coins", 0);
		String coins = String.valueOf(coinTotal);
		
		coinTotalSprite.draw(batch);
		float y = coinTotalSprite.getY() + coinTotalSprite.getHeight()/2f - scaledSize/2;
		float x = coinTotalSprite.getX() - scaledSize;
		
		// Digits are drawn from last to first, moving left from the coin icon, so the number is
		// right-aligned against it.
		for(int i = coins.length()-1;i>=0;i--){
			//Convert the current digit to color font.
			int numIndex = getNumberIndex(coins.charAt(i));
			//Get the TextureRegion from this index and draw it
			batch.draw(whiteNumberRegions[numIndex], x , y, scaledSize, scaledSize);
			x -= scaledSize;
		}
	}
	
	/**
	 * The digit sheets start with 1 and end with 0: '1' → 0, '9' → 8, '0' → 9. Any other
	 * character, such as a minus sign, keeps index 0.
	 */
	public Integer getNumberIndex(Character c){
		
		Integer index = 0;
		
		switch(c){
		case '0' :
			index = 9;
			break;
		case '1':
			index = 0;
			break;
		case '2':
			index = 1;
			break;
		case '3':
			index = 2;
			break;
		case '4':
			index = 3;
			break;
		case '5':
			index = 4;
			break;
		case '6':
			index = 5;
			break;
		case '7':
			index = 6;
			break;
		case '8':
			index = 7;
			break;
		case '9':
			index = 8;
			break;
		}
		return index;
	}
	
	/** Draws the score recieved by the player in the last game and best score ever recieved, at
	 * screen coordinates specified.
	 * 
	 */
	public void drawGameOverScore(float thisScoreX, float thisScoreY,float bestScoreX, float bestScoreY, 
			SpriteBatch batch){
		
		Integer scaledSize = (int) ( 32 * scaleFactor * 2);
		
		// Each score row is drawn one glyph height plus 30 * scaleFactor below the Y it was given.
		float thisScoreRowY = thisScoreY -  (scaledSize + (30f*scaleFactor));
		float bestScoreRowY = bestScoreY -  (scaledSize + (30f*scaleFactor));
		Integer bestScore = prefs.getInteger("best", 0);
		//Convert score to string
		String s = String.valueOf(score);
		Integer index;
		for(Character c : s.toCharArray()){
			//Convert the current digit to color font.
			index = getNumberIndex(c);
			//Get the TextureRegion from this index
			//Draw it
			batch.draw(whiteNumberRegions[index], thisScoreX , thisScoreRowY, 32*scaleFactor*2, 32*scaleFactor*2);
			thisScoreX += scaledSize;
		}
		
		s = String.valueOf(bestScore);
		for(Character c : s.toCharArray()){
			//Convert the current digit to color font.
			index = getNumberIndex(c);
			//Get the TextureRegion from this index
			//Draw it
			batch.draw(whiteNumberRegions[index], bestScoreX , bestScoreRowY, 32*scaleFactor*2, 32*scaleFactor*2);
			bestScoreX += scaledSize;
		}
	}
	
	/** Draws the score received by the current player on the screen. */
	public void drawScore(SpriteBatch batch){
		Integer scaledSize = (int) ( 32 * scaleFactor * 2);
		Integer scoreY = gameHeight - 10 - scaledSize;
		Integer currentX = 10;
		//Convert score to string
		String s = String.valueOf(score);
		Integer index;
		boolean orange = true;
		for(Character c : s.toCharArray()){
			//Convert the current digit to color font.
			index = getNumberIndex(c);
			//Get the TextureRegion from this index
			//Draw it
			if(orange){
				batch.draw(orangeNumberRegions[index], currentX , scoreY, 
						2f*(32*scaleFactor), 2f*(32*scaleFactor));
			}
			else{
				batch.draw(greenNumberRegions[index], currentX , scoreY, 
						2f*(32*scaleFactor), 2f*(32*scaleFactor));
			}
			currentX += scaledSize;
		}
	}
	
	/** Called every frame to update the current game state. Transitions to Game_Over are called here too.
	 */
	public void update(float delta){
		
		//Increase Anim time for current frame
		stateTime += delta;

		if(currentState == GameState.GAME_PLAY){
			//Sign of the y velocity
			int mul;

			// Gravity and flap velocity are both multiplied by scaleFactor, so the peak of a flap
			// scales with screen height. Peak = v² / (2g) = (735s)² / (2 * 1700s) ≈ 159 * s px, so
			// about 159 px on a 960-high screen and about 318 px on a 1920-high screen.
			birdYVelocity -= GRAVITY*gravityModFactor*delta;
			
			//Determine wheather going up or down
			if(birdYVelocity>0){
				mul = 1;
			}else{
				mul = -1;
			}

			//Absolutize the y velocity
			float absVelocity = (float) ((birdYVelocity>0) ? + birdYVelocity : -birdYVelocity);

			// Tilt grows with the square root of speed and carries its sign: sqrt(|v| * 900 /
			// 735). At v = 735 (a full flap at scaleFactor 1) this gives sqrt(900) = 30, clamped
			// below to BIRD_MAX_ANGLE (25). At v = -735 it gives -30. The -90 floor is reached at
			// |v| = 8100 * 735 / 900 = 6615.
			birdAngle = ((float) Math.sqrt((absVelocity) * (900f/FLAP)) * mul);

			if(birdAngle < -90f){
				birdAngle = -90f;
			}
			else if (birdAngle > BIRD_MAX_ANGLE){
				birdAngle = BIRD_MAX_ANGLE;
			}

			currentBirdSprite.setRotation(birdAngle);

			
			//Based on game speed, calculate change in x over a short time delta
			//This is the amount obstacles will be shifted by and also the backgrounds
			double xDelta = SPEED * speedModFactor*delta;

			//Base on y velocity and time delta, calculate change in y
			double yDelta = birdYVelocity * delta ;
			
			currentBirdSprite.setRegion(currentBirdAnim.getKeyFrame(stateTime));

			currentBirdSprite.setY((float) (currentBirdSprite.getY() + yDelta));
			
			//Constrain Bird within top vertical bounds
			if(currentBirdSprite.getY() >= gameHeight - (currentBirdSprite.getHeight()/2f)){
				// The bird can climb until half of its height is above the screen top, and no
				// further.
				currentBirdSprite.setY(gameHeight - (currentBirdSprite.getHeight()/2f));
			}
			
			//Update Obstacle positions first, then background positions
			updateObstacles(xDelta);
			levelManager.translateBackground((float) xDelta);

			//Bring bird towards a quarter of the screen width
			if(currentBirdSprite.getX() > gameWidth/4f - currentBirdSprite.getWidth()/2f){
				// The bird drifts left at 90% of scroll speed until it reaches a quarter of the
				// width, then snaps to that spot. From the centre at a width of 640, it covers 160
				// px in about 0.5 s.
				currentBirdSprite.setX((float) (currentBirdSprite.getX() - 0.9f*xDelta));
			}else if (currentBirdSprite.getX() < gameWidth/4f - currentBirdSprite.getWidth()/2f){
				currentBirdSprite.setX(gameWidth/4f - currentBirdSprite.getWidth()/2f);
			}

			//Update bird hitbox
			birdCollisionCircle.setPosition(currentBirdSprite.getX() + currentBirdSprite.getWidth()/2f, currentBirdSprite.getY() + currentBirdSprite.getHeight()/2f);
			
			//The floor ends the run whether or not any obstacle is live
			if(Intersector.overlaps(birdCollisionCircle, floorRect)){
				gameOver();
				return;
			}
			
			//Update object hitboxes
			for(Obstacle ob : obstacleList){
				
				Rectangle bottomObRect = ob.bottomSprite.getBoundingRectangle();
				Rectangle topObRect = ob.topSprite.getBoundingRectangle();
				
				//Collisions
				if( Intersector.overlaps(birdCollisionCircle, bottomObRect) || Intersector.overlaps(birdCollisionCircle, topObRect)){
					gameOver();
					// Returning right after gameOver() means the rest of the frame does not run in
					// GAME_OVER and cannot call gameOver() a second time.
					return;
				}
				
				ob.stateTime += delta;
				ob.coinSprite.setRegion(coinAnim.getKeyFrame(ob.stateTime));
				
			}

			//Check boundary conditions
			if(currentBirdSprite.getY() > gameHeight || currentBirdSprite.getY() < 0){
				gameOver();
			}
		}else if(currentState == GameState.GAME_MULTIPLAYER_ROOM){
			double xDelta = SPEED * speedModFactor*delta;
			multiplayerManager.update(delta,(float)xDelta);
		}
		else if(currentState == GameState.GAME_START){
			// Below, currentTimeMillis() / 200 is a long division. The cosine argument therefore
			// steps by one radian every 200 ms, and the bird jumps between heights within ±8 px of
			// the middle.
			double xDelta = SPEED * speedModFactor*delta;
			//Moving the bird up and down sinusoidally
			currentBirdSprite.setY((float) ((gameHeight/2) + 8.0*Math.cos(System.currentTimeMillis()/200)));
			//Logo is moved along
			logoSprite.setY(currentBirdSprite.getY() + logoBirdDelta);
			currentBirdSprite.setRegion(currentBirdAnim.getKeyFrame(stateTime));
			levelManager.translateBackground((float) xDelta);
		}
		else if(currentState == GameState.GAME_WAITING){
			double xDelta = SPEED * speedModFactor*delta;
			currentBirdSprite.setY((float) ((gameHeight/2) + 8.0*Math.cos(System.currentTimeMillis()/200)));
			currentBirdSprite.setRegion(currentBirdAnim.getKeyFrame(stateTime));
			levelManager.translateBackground((float) xDelta);
		}
		else if(currentState == GameState.GAME_OVER){
		}
		else if(currentState == GameState.GAME_TAP_TO_START){
			double xDelta = SPEED * speedModFactor*delta;
			logoSprite.setY(currentBirdSprite.getY() + logoBirdDelta);
			currentBirdSprite.setRegion(currentBirdAnim.getKeyFrame(stateTime));
			levelManager.translateBackground((float) xDelta);
		}
	}

	/** Renders the Game Scene using SpriteBatch.draw() 
	 */
	@Override
	public void render(float delta) {

		//Update the state
		update(delta);

		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		batch.begin();
	
		//Render the appropriate content based on currentState
		levelManager.render(batch);
		// The background is drawn first so every state draws over it.
		if(currentState == GameState.GAME_PLAY){
			
			
			//Draw the bird sprite
			currentBirdSprite.draw(batch);
			
			//Draw Obstacles
			for(Obstacle ob : obstacleList){
				// In GAME_PLAY the bird is drawn before the pillars, so the pillars cover it.
				ob.bottomSprite.draw(batch);
				ob.topSprite.draw(batch);
				// A coin disappears once its obstacle has been scored.
				if(!ob.scored){
					ob.coinSprite.draw(batch);
				}
			}

			//Draws score
			drawScore(batch);
			
			
		}
		else if(currentState == GameState.GAME_MULTIPLAYER_ROOM){
			multiplayerManager.render(batch);
		}
		else if(currentState == GameState.GAME_START){
			//Draw the bird sprite
			currentBirdSprite.draw(batch);
			logoSprite.draw(batch);
			drawVariableButtons(batch);
			drawCoinTotal(batch);
			
		}
		else if(currentState == GameState.GAME_OVER){
			//Draw Obstacles
			for(Obstacle ob : obstacleList){
				ob.bottomSprite.draw(batch);
				ob.topSprite.draw(batch);
				if(!ob.scored){
					ob.coinSprite.draw(batch);
				}
			}
			
			//Draw everything
			currentBirdSprite.draw(batch);
			gameOverBgSprite.draw(batch);
			gameOverSprite.draw(batch);
			drawCoinTotal(batch);
			
			
			//Draw Game Over panel text using BitmapFont
			
			float uiFontHeight = 48*scaleFactor;
			
			// The font is scaled so that its cap height is 48 * scaleFactor. It is set back to 1
			// afterwards because the font is shared by all states.
			boxy_font.setScale(uiFontHeight/boxy_font.getCapHeight());

			TextBounds scoreBounds = boxy_font.getBounds("Score");
			boxy_font.draw(batch, "Score", gameOverBgSprite.getX() + 15f*scaleFactor, gameOverBgSprite.getY() +
					gameOverBgSprite.getHeight() -  15f*scaleFactor);
			
			TextBounds bestBounds = boxy_font.getBounds("Best");
			boxy_font.draw(batch, "Best", gameOverBgSprite.getX() + 15f*scaleFactor, 
					gameOverBgSprite.getY() + gameOverBgSprite.getHeight()/2f);
			
			TextBounds medalBounds = boxy_font.getBounds("Medal");
			boxy_font.draw(batch, "Medal", gameOverBgSprite.getX() + gameOverBgSprite.getWidth()-medalBounds.width - 30f*scaleFactor,
					gameOverBgSprite.getY() + gameOverBgSprite.getHeight() - 15f*scaleFactor);
			
			
			drawVariableButtons(batch);
			
			//X for Score is where Score ends ( plus padding)
			float scoreX = gameOverBgSprite.getX() + 45f*scaleFactor;
			//Y for score is same place scoreBounds.height fits below the Score bounds
			float scoreY = gameOverBgSprite.getY() + gameOverBgSprite.getHeight() - scoreBounds.height - 15;
			
			//For best we have offset by same amount, X is height of Score + padding
			//For best we offset above the Best Bounds, a gap of bestBounds.height
			float bestScoreX = gameOverBgSprite.getX() + 45f*scaleFactor;
			float bestScoreY = gameOverBgSprite.getY() + gameOverBgSprite.getHeight()/2f - bestBounds.height;
			
			//Draw scores at their respective positions
			drawGameOverScore(scoreX, scoreY, bestScoreX, bestScoreY, batch);
			
			//Reset font scale
			boxy_font.setScale(1f);
			
			//Pick medal graphic
			TextureRegion medal = null;
			// A score of 0 gets no medal.
			if(score>= MEDAL_GOLD){
				medal = medalTextureRegions[1][0];
			}
			else if(score>= MEDAL_SILVER){
				medal = medalTextureRegions[1][3];
			}else if(score >= MEDAL_BRONZE){
				medal = medalTextureRegions[0][3];
			}
			
			//X and Y position is padded from top right corner
			//First term means - align to right edge of game over background, second - padding and half
			//of the height of the Medal text
			//Third term means - Medal width multiplied by the factor, removed from the right edge
			if(medal != null){
			// The medal is drawn at 3x its region size, inset from the top-right of the panel
			// below the "Medal" label.
			batch.draw(medal,gameOverBgSprite.getX() + gameOverBgSprite.getWidth()-
					medal.getRegionWidth()*scaleFactor*(3f/2f) - medalBounds.width/2f - 30f*scaleFactor,
					gameOverBgSprite.getY() + gameOverBgSprite.getHeight() - 
							medal.getRegionHeight()*scaleFactor*(3f) - medalBounds.height - 30f*scaleFactor,
					medal.getRegionWidth()*scaleFactor*(3f), medal.getRegionHeight()*scaleFactor*(3f));
			}
			
		}else if(currentState == GameState.GAME_STORE){
			drawCoinTotal(batch);
			storeManager.render(batch);
		}else if(currentState == GameState.GAME_WAITING){
			currentBirdSprite.draw(batch);
			float textScale = 36f*scaleFactor;
			boxy_font.setScale(textScale/boxy_font.getCapHeight());
			TextBounds bounds = boxy_font.getBounds("Setting up your game..");
			float gameStatusX = gameWidth/2f - bounds.width/2f;
			float gameStatusY = gameHeight/4f + bounds.height/2f;
			boxy_font.draw(batch, "Setting up your game..", gameStatusX, gameStatusY);
			boxy_font.setScale(1f);
		}else if(currentState == GameState.GAME_TAP_TO_START){
			currentBirdSprite.draw(batch);
			
			//Draw tap left and right
			batch.draw(tapRightRegion, currentBirdSprite.getX() - tapLeftRegion.getRegionWidth()*scaleFactor- 10f*scaleFactor, 
					currentBirdSprite.getY()+currentBirdSprite.getHeight()/2f - tapLeftRegion.getRegionHeight()*scaleFactor/2f,
					tapLeftRegion.getRegionWidth()*scaleFactor, tapLeftRegion.getRegionHeight()*scaleFactor);
			batch.draw(tapLeftRegion, currentBirdSprite.getX()+currentBirdSprite.getWidth() + 10f*scaleFactor, 
					currentBirdSprite.getY()+currentBirdSprite.getHeight()/2f - tapLeftRegion.getRegionHeight()*scaleFactor/2f,
					tapRightRegion.getRegionWidth()*scaleFactor, tapRightRegion.getRegionHeight()*scaleFactor);
		
			batch.draw(handAnim.getKeyFrame(stateTime),currentBirdSprite.getX() + currentBirdSprite.getWidth()/2f - 
					handTapRegions[0].getRegionWidth()*scaleFactor/2f, 
					currentBirdSprite.getY()-handTapRegions[0].getRegionHeight()*scaleFactor - 100f*scaleFactor,
					handTapRegions[0].getRegionWidth()*scaleFactor, handTapRegions[0].getRegionHeight()*scaleFactor);
			
			boxy_font.setScale(64*scaleFactor/boxy_font.getCapHeight());
			TextBounds bounds = boxy_font.getBounds("Get Ready");
			boxy_font.draw(batch, "Get Ready", logoSprite.getX() + logoSprite.getWidth()/2f - bounds.width/2f, currentBirdSprite.getY() + 
					currentBirdSprite.getHeight() + 200f*scaleFactor);
			boxy_font.setScale(1f);
		}
		else if(currentState == GameState.GAME_MULTIPLAYER_UI){
			joinBtnSprite.draw(batch);
			quickBtnSprite.draw(batch);
			createBtnSprite.draw(batch);
			homeBtnSprite.setPosition(joinBtnSprite.getX(), joinBtnSprite.getY() - homeBtnSprite.getHeight() - 30*scaleFactor);

			homeBtnSprite.draw(batch);
		}
		
		batch.end();
	}

	@Override
	public void resize(int width, int height) {
		// init() rebuilds every asset, manager and batch and returns to GAME_START, after the ones
		// an earlier init made are disposed. A resize during play therefore drops back to the menu.
		// multiplayerManager is not recreated and survives the resize.
		gameHeight= height;
		gameWidth = width;
		if(batch != null){
			dispose();
		}
		init();
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		//Free up all memory eaten by Textures, SpriteEatches and txt files
		batch.dispose();
		// The level manager frees its own textures. The atlas backs the fonts and every UI sprite.
		levelManager.dispose();
		textureAtlas.dispose();
		flapSound.dispose();
		scoreSound.dispose();
		dieSound.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {

		//Invert Y cood
		int actualY = gameHeight-screenY;
		
		
		// Touch Y is measured from the top. actualY flips it to the bottom-up coordinates the
		// sprites use.
		if(currentState == GameState.GAME_PLAY){
			//Reset velocity back to flap value
			birdYVelocity = (double) FLAP * flapModFactor;
			// A flap sets the velocity outright rather than adding to it, so rapid taps do not
			// stack.
			flapSound.play();
			timeSinceLastFlap = 1f;
		}
		else if(currentState == GameState.GAME_START){
			if(startBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				currentState = GameState.GAME_TAP_TO_START;
			}else if(!prefs.getBoolean("rated", false) && rateBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				// Once rated, the rate button is not drawn, so its old place does not answer
				rateBtnPressed();
			}else if(multiplayerBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				if(game.actionResolver!=null&&game.actionResolver.supportsRealTimeMultiplayer()){
					currentState = GameState.GAME_MULTIPLAYER_UI;
				}
			}else if (storeBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				currentState = GameState.GAME_STORE;
			}
		}else if(currentState == GameState.GAME_OVER){
			if(startBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				// Restart goes straight to GAME_PLAY unless an extra life is in use, in which case
				// resetGame goes to GAME_TAP_TO_START.
				resetGame(GameState.GAME_PLAY);
			}else if(!prefs.getBoolean("rated", false) && rateBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				rateBtnPressed();
			}else if(homeBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				resetGame(GameState.GAME_START);
			}
			if(game.actionResolver != null){
				if(trophyBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
					if(game.actionResolver.getSignedInGPGS()){
						game.actionResolver.getAchievementsGPGS();
					}
					else{
						game.actionResolver.loginGPGS();
					}
				}else if(leaderBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
					if(game.actionResolver.getSignedInGPGS()){
						game.actionResolver.getLeaderboardGPGS();
					}
					else{
						game.actionResolver.loginGPGS();
					}
				}
				
				 if(shareBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
					if(Gdx.files.isExternalStorageAvailable()){
						// Sharing is offered only when external storage exists, matching the
						// condition under which the share button is drawn.
						game.actionResolver.shareScreenshot(ScreenshotFactory.saveScreenshot(game.actionResolver));
					}
				}
			}
		}else if(currentState == GameState.GAME_TAP_TO_START){
			// Any tap here starts play with an immediate flap.
			birdYVelocity = (double) (FLAP * flapModFactor);
			currentState = GameState.GAME_PLAY;
		}else if(currentState == GameState.GAME_MULTIPLAYER_UI){
			if(quickBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				// The state changes to GAME_WAITING before the room request is made.
				currentState = GameState.GAME_WAITING;
				game.actionResolver.startQuickMatchGPGS();
			}else if(createBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				currentState = GameState.GAME_WAITING;
				game.actionResolver.createRoomGPGS();
			}else if(joinBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				currentState = GameState.GAME_WAITING;
				game.actionResolver.getInvitationsGPGS();
			}else if(homeBtnSprite.getBoundingRectangle().contains(screenX, actualY)){
				currentState = GameState.GAME_START;
			}
		}else if (currentState == GameState.GAME_MULTIPLAYER_ROOM){
			multiplayerManager.handleTouchInput(screenX, actualY);
		}else if(currentState == GameState.GAME_STORE){
			storeManager.handleTouch(screenX, actualY);
			
		}
		// Touches are never reported as consumed.
		return false;
	}
	
	/** Resets the game after a Game Over, depending on the state of player's powerup usage
	 * @param targetState - Target State to reach ater operation is complete. 
	 */
	public void resetGame (GameState targetState){
		//Either revive the bird with an extra life or reset everything
		if(isUsingExtraLife){
			//Use an extra life
			isUsingExtraLife = false;
			//Get the first obstacle
			Obstacle firstObstacle = obstacleList.get(0);
			//Calculate the current position of the bird and xPosition
			float prevX = currentBirdSprite.getX();
			// Adding the skipped distance to sinceLastSpawn makes the next obstacle spawn as if
			// the bird had flown that far.
			float nextX = firstObstacle.bottomSprite.getX() + firstObstacle.bottomSprite.getWidth() + 10;
			
			//we fake having traveled between these two to speed things up ahead of obstacle
			sinceLastSpawn += nextX - prevX;
			
			// Extra-life revive. The bird is placed 10 px past the right edge of the oldest
			// obstacle, so obstacleList must not be empty here. Score and obstacles are kept, and
			// targetState is ignored in this branch.
			currentBirdSprite.setPosition(nextX,gameHeight/2f + currentBirdSprite.getHeight()/2f);
			currentState = GameState.GAME_TAP_TO_START;
			birdYVelocity = 0.0;
			currentBirdSprite.setRotation(0f);
		}
		else{
			currentBirdSprite.setX(gameWidth/2f - currentBirdSprite.getWidth()/2);
			currentBirdSprite.setY(gameHeight/2f);
			birdYVelocity = (double) (FLAP * flapModFactor);
			// sinceLastSpawn is not reset, so the first spawn of the new run continues from where
			// the last run left off.
			obstacleList.clear();
			score = 0;
			currentBirdSprite.setRotation(0f);
			//Set the target state
			currentState = targetState;
			
			if(game.actionResolver != null){
				game.actionResolver.showBanner();
			}
		}
	}
	
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}

	/** Draws a button, whose properties depend on the current GameState.
	 * @param batch - SpriteBatch for current rendering
	 */
	public void drawVariableButtons(SpriteBatch batch){
		
			// Only Android and iOS get the rate, share and brag buttons. Other platforms get
			// start/home plus trophy and leaderboard.
			if(Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS){
				
				// Once "rated" is stored, the rate button is never drawn again. On the menu the
				// start button is centred; on game over the home button takes the rate button's
				// place.
				boolean hasRated = prefs.getBoolean("rated", false);
				
					
					//If the state is Main Menu
					if(currentState == GameState.GAME_START && !hasRated){
						// Button positions are set here every frame. touchDown hit-tests these
						// same sprites, so a button's tap area is wherever it was last drawn.
						startBtnSprite.setPosition(gameWidth/2 - startBtnSprite.getWidth() - 10f, 
								levelManager.getFloorSprite().getHeight() + 60f*scaleFactor);
						rateBtnSprite.setPosition(gameWidth/2 + 10, levelManager.getFloorSprite().getHeight() + 60f*scaleFactor);
						
						startBtnSprite.draw(batch);
						rateBtnSprite.draw(batch);
						
						//Put Multiplayer below this
						multiplayerBtnSprite.setPosition(gameWidth/2f - multiplayerBtnSprite.getWidth()/2f, 
								startBtnSprite.getY() - multiplayerBtnSprite.getHeight() - 15f*scaleFactor);
						if(game.actionResolver!=null &&game.actionResolver.supportsRealTimeMultiplayer()){
							multiplayerBtnSprite.draw(batch);
						}
						
						storeBtnSprite.setPosition(gameWidth/2f - storeBtnSprite.getWidth()/2f, 
								multiplayerBtnSprite.getY() - storeBtnSprite.getHeight() - 15f*scaleFactor);
						storeBtnSprite.draw(batch);
						
						
					}else if(currentState == GameState.GAME_START && hasRated){
						startBtnSprite.setPosition(gameWidth/2 - startBtnSprite.getWidth()/2f, levelManager.getFloorSprite().getHeight() + 60f*scaleFactor);
						startBtnSprite.draw(batch);
						
						//Put Multiplayer below this
						multiplayerBtnSprite.setPosition(gameWidth/2 - multiplayerBtnSprite.getWidth()/2, 
								startBtnSprite.getY() - multiplayerBtnSprite.getHeight() - 15f*scaleFactor);
						if(game.actionResolver!=null && game.actionResolver.supportsRealTimeMultiplayer()){
							multiplayerBtnSprite.draw(batch);
						}
						
						//Draw Store Button below this
						storeBtnSprite.setPosition(gameWidth/2f - storeBtnSprite.getWidth()/2f,
								multiplayerBtnSprite.getY() - storeBtnSprite.getHeight() - 15f*scaleFactor);
						storeBtnSprite.draw(batch);
						
					}
					else if(currentState == GameState.GAME_OVER && !hasRated){
						//If the state is Game Over
						startBtnSprite.setPosition(gameWidth/2 - startBtnSprite.getWidth() - 10f, gameOverBgSprite.getY() - 10f - startBtnSprite.getHeight());
						rateBtnSprite.setPosition(gameWidth/2 + 10, gameOverBgSprite.getY() - 10f - rateBtnSprite.getHeight());

						startBtnSprite.draw(batch);
						rateBtnSprite.draw(batch);

						if(game.actionResolver != null){
							
							trophyBtnSprite.setPosition(gameWidth/2f-trophyBtnSprite.getWidth() - scaleFactor*(30f), 
									startBtnSprite.getY() - trophyBtnSprite.getHeight() - scaleFactor*(30f));
							leaderBtnSprite.setPosition(gameWidth/2f+(scaleFactor*30f), 
									startBtnSprite.getY() - leaderBtnSprite.getHeight() - scaleFactor*(30f));
							
							trophyBtnSprite.draw(batch);
							leaderBtnSprite.draw(batch);

							if(Gdx.files.isExternalStorageAvailable()){
								shareBtnSprite.setPosition(gameWidth/2f - shareBtnSprite.getWidth()/2f, 
										leaderBtnSprite.getY() - scaleFactor*(30f) - shareBtnSprite.getHeight() );
								shareBtnSprite.draw(batch);
								
								if(isBestScore && score >= 5){
									bragLeftSprite.setPosition(shareBtnSprite.getX() - bragLeftSprite.getWidth() - scaleFactor*5f, 
											shareBtnSprite.getY() + shareBtnSprite.getHeight()/2f - bragLeftSprite.getHeight()/2f);
									bragRightSprite.setPosition(shareBtnSprite.getX() + shareBtnSprite.getWidth() + scaleFactor*5f, 
											shareBtnSprite.getY() + shareBtnSprite.getHeight()/2f - bragLeftSprite.getHeight()/2f);
	
									// The hand animation alternates every 0.35 s and frame 1 is
									// "tapTick". The brag sprites therefore blink in step with the
									// hand.
									if(handAnim.getKeyFrameIndex(stateTime) == 1){
										//Draw bragLeft and bragRight if the tickFrame is set
										bragRightSprite.draw(batch);
										bragLeftSprite.draw(batch);
									}
								}
							}
						}
					}
					else if(currentState == GameState.GAME_OVER && hasRated){
						startBtnSprite.setPosition(gameWidth/2 - startBtnSprite.getWidth() - 10f, gameOverBgSprite.getY() - 10f - startBtnSprite.getHeight());
						homeBtnSprite.setPosition(gameWidth/2 + 10, gameOverBgSprite.getY() - 10f - rateBtnSprite.getHeight());

						homeBtnSprite.draw(batch);
						startBtnSprite.draw(batch);

						if(game.actionResolver != null){
							
							trophyBtnSprite.setPosition(gameWidth/2f-trophyBtnSprite.getWidth() - scaleFactor*(30f), 
									startBtnSprite.getY() - trophyBtnSprite.getHeight() - scaleFactor*(30f));
							leaderBtnSprite.setPosition(gameWidth/2f+(scaleFactor*30f), 
									startBtnSprite.getY() - leaderBtnSprite.getHeight() - scaleFactor*(30f));
							
							trophyBtnSprite.draw(batch);
							leaderBtnSprite.draw(batch);

							if(Gdx.files.isExternalStorageAvailable()){
								shareBtnSprite.setPosition(gameWidth/2f - shareBtnSprite.getWidth()/2f, 
										leaderBtnSprite.getY() - scaleFactor*(30f) - shareBtnSprite.getHeight() );
								shareBtnSprite.draw(batch);
								
								if(isBestScore && score >= 5){
									bragLeftSprite.setPosition(shareBtnSprite.getX() - bragLeftSprite.getWidth() - scaleFactor*5f, 
											shareBtnSprite.getY() + shareBtnSprite.getHeight()/2f - bragLeftSprite.getHeight()/2f);
									bragRightSprite.setPosition(shareBtnSprite.getX() + shareBtnSprite.getWidth() + scaleFactor*5f, 
											shareBtnSprite.getY() + shareBtnSprite.getHeight()/2f - bragLeftSprite.getHeight()/2f);
	
									if(handAnim.getKeyFrameIndex(stateTime) == 1){
										//Draw bragLeft and bragRight if the tickFrame is set
										bragRightSprite.draw(batch);
										bragLeftSprite.draw(batch);
									}
								}
							}
						}
					}	
					
			}
			else{
				if(currentState == GameState.GAME_START){
					startBtnSprite.setPosition(gameWidth/2 - startBtnSprite.getWidth()/2f, levelManager.getFloorSprite().getHeight() + 40f*scaleFactor);
					startBtnSprite.draw(batch);
				}
				else if(currentState == GameState.GAME_OVER){
					startBtnSprite.setPosition(gameWidth/2 - startBtnSprite.getWidth() - 10f, gameOverBgSprite.getY() - 10f - startBtnSprite.getHeight());
					homeBtnSprite.setPosition(gameWidth/2 + 10, gameOverBgSprite.getY() - 10f - rateBtnSprite.getHeight());

					homeBtnSprite.draw(batch);
					startBtnSprite.draw(batch);

					if(game.actionResolver != null){
						
						trophyBtnSprite.setPosition(gameWidth/2f-trophyBtnSprite.getWidth() - scaleFactor*(30f), 
								startBtnSprite.getY() - trophyBtnSprite.getHeight() - scaleFactor*(30f));
						leaderBtnSprite.setPosition(gameWidth/2f+(scaleFactor*30f), 
								startBtnSprite.getY() - leaderBtnSprite.getHeight() - scaleFactor*(30f));
						
						trophyBtnSprite.draw(batch);
						leaderBtnSprite.draw(batch);

					}
				}
			}
	}
	
	/** Called when rate button is pressed or tap to rate pressed, opens ITunes connect or Google Play
	 * Store depending on platform.
	 */
	public void rateBtnPressed(){
		// "rated" is saved and flushed before the store page opens. On platforms other than
		// Android and iOS, only the flag is set.
		prefs.putBoolean("rated", true);
		prefs.flush();
		
		switch(Gdx.app.getType()){
		case Android:
			Gdx.net.openURI(ANDROID_RATE_URL);
			break;
		case iOS:
			Gdx.net.openURI(IPHONE_RATE_URL);
			break;
		default:
			break;
		}
	}
}
