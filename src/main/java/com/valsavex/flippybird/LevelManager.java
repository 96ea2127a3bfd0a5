/*
 * Picks, persists and draws the scrolling backdrop of the current level. The LEVEL enum holds each
 * level's asset paths and lazily loaded textures. LevelManager reads the saved level name from
 * Preferences and wraps the level's textures in sprites for the sky, the floor and up to three
 * parallax layers. It scrolls them at different rates by shifting texture U coordinates and draws
 * them back to front. Because enum constants are shared singletons, their loaded textures outlive
 * any one manager until dispose releases them.
 */
package com.valsavex.flippybird;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class LevelManager {
	/**
	 * The name string is what gets saved to and matched against preferences; every texture field
	 * stays null until loadTextures runs.
	 */
	public static enum LEVEL {
		
		/**
		 * A null layer path means the level has no such parallax layer, so DEFAULT and SNOW show
		 * only layer 2.
		 */
		DEFAULT("default", "data/ground.png", "data/obstacle.png", "data/sky.png", null, "data/city_2.png", null),
		SNOW("snow", "data/snow_ground.png", "data/obstacle_snow.png", "data/snow_sky.png", null, "data/snow_city.png", null),
		UNDERWATER("underwater", "data/underwater_ground.png", "data/underwater_obstacle.png", "data/snow_sky.png", "data/underwater_layer1.png", "data/underwater_layer2.png", "data/underwater_layer3.png");
		
		private String name;
		private Texture floorTexture;
		private Texture obstacleTexture;
		private Texture skyTexture;
		private Texture layer1Texture;
		private Texture layer2Texture;
		private Texture layer3Texture;

		private String floorTextureFName;
		private String obstacleTextureFName;
		private String skyTextureFName;
		private String layer1TextureFName;
		private String layer2TextureFName;
		private String layer3TextureFName;
		
		private boolean isLoaded;
		
		private LEVEL(String name, String floorTextureFName, String obstacleTextureFName, String skyTextureFName, String layer1TextureFName, String layer2TextureFName, String layer3TextureFName) {
			this.name = name;
			this.floorTextureFName = floorTextureFName;
			this.obstacleTextureFName = obstacleTextureFName;
			this.skyTextureFName = skyTextureFName;
			this.layer1TextureFName = layer1TextureFName;
			this.layer2TextureFName = layer2TextureFName;
			this.layer3TextureFName = layer3TextureFName;
		}
		public boolean isLoaded() {
			return isLoaded;
		}
		
		/**
		 * Floor and layer textures repeat horizontally but clamp vertically, so only U scrolling
		 * wraps; the sky repeats both ways.
		 */
		public void loadTextures() {
			isLoaded = true;
			
			floorTexture = new Texture(Gdx.files.internal(floorTextureFName));
			floorTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
	        
			obstacleTexture = new Texture(Gdx.files.internal(obstacleTextureFName));
			
			skyTexture = new Texture(Gdx.files.internal(skyTextureFName));
			skyTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
			
			// Optional parallax layers
			if (layer1TextureFName != null) {
				layer1Texture = new Texture(Gdx.files.internal(layer1TextureFName));
				layer1Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
			}
			
			if (layer2TextureFName != null) {
				layer2Texture = new Texture(Gdx.files.internal(layer2TextureFName));
				layer2Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
			}
			
			if (layer3TextureFName != null) {
				layer3Texture = new Texture(Gdx.files.internal(layer3TextureFName));
				layer3Texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
			}
		}
		
		public Texture getFloorTexture() {
			return floorTexture;
		}
		
		public Texture getObstacleTexture() {
			return obstacleTexture;
		}
		
		public Texture getSkyTexture() {
			return skyTexture;
		}
		
		public Texture getLayer1Texture() {
			return layer1Texture;
		}
		
		public Texture getLayer2Texture() {
			return layer2Texture;
		}
		
		public Texture getLayer3Texture() {
			return layer3Texture;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Floor, obstacle and sky textures are disposed unconditionally, so this must follow
		 * loadTextures; clearing isLoaded makes the next setSprites reload.
		 */
		public void dispose() {
			floorTexture.dispose();
			obstacleTexture.dispose();
			skyTexture.dispose();
			if (layer1Texture != null) {
				layer1Texture.dispose();
			}
			if (layer2Texture != null) {
				layer2Texture.dispose();
			}
			if (layer3Texture != null) {
				layer3Texture.dispose();
			}
			
			isLoaded = false;
		}
	}
	
	private LEVEL currentLevel;
	private Preferences prefs;
	
	/**
	 * Supplies gameWidth, gameHeight, scaleFactor and DEFAULT_WIDTH for sizing sprites.
	 */
	private GameScreen screen;
	
	private Sprite floorSprite;
	private Sprite layer1Sprite;
	private Sprite layer2Sprite;
	private Sprite layer3Sprite;
	private Sprite skySprite;
	
	/**
	 * init reads Gdx.app preferences, so construct this only once libGDX is running.
	 */
	public LevelManager(GameScreen screen) {
		this.screen = screen;
		init();
	}
	
	/**
	 * The stored value is compared with toString, the lowercase name field, so a missing or
	 * unknown name falls back to DEFAULT.
	 */
	public void init() {
		prefs = Gdx.app.getPreferences("levelprefs");
    	
		String levelName = prefs.getString("level name", LEVEL.DEFAULT.toString()); 
    	
    	if (levelName.equals(LEVEL.DEFAULT.toString())) {
    		currentLevel = LEVEL.DEFAULT;
    	} else if (levelName.equals(LEVEL.SNOW.toString())) {
    		currentLevel = LEVEL.SNOW;
    	}  else if (levelName.equals(LEVEL.UNDERWATER.toString())) {
    		currentLevel = LEVEL.UNDERWATER;
    	} else {
    		currentLevel = LEVEL.DEFAULT;
    	}
    	
    	setSprites();
	}
	
	/**
	 * The previous level's textures stay loaded; only dispose frees them.
	 */
	public void changeLevel(LEVEL level) {
		currentLevel = level;
		setSprites();
		
    	prefs.putString("level name", currentLevel.toString());
    	prefs.flush();
	}
	
	public void setSprites() {
		// Textures must exist before the sprites below wrap them. A level loaded before keeps its
		// own until dispose.
		if (!currentLevel.isLoaded()) {
			currentLevel.loadTextures();
		}
		
		floorSprite = new Sprite(currentLevel.getFloorTexture());
		
        // Height is the texture height times scaleFactor times 3, and width spans the whole game
        // width.
        floorSprite.setSize(screen.gameWidth, screen.scaleFactor * floorSprite.getHeight() * 3);
        floorSprite.setU(0);
        // U2 sets how many texture widths fit across the sprite: for example, DEFAULT_WIDTH 480
        // over a 240-pixel texture gives 2, so the repeating texture tiles twice.
        floorSprite.setU2(((float)screen.DEFAULT_WIDTH / (float)floorSprite.getTexture().getWidth()));
        floorSprite.setPosition(0, 0);
        
        skySprite = new Sprite(currentLevel.getSkyTexture());
        skySprite.setSize(screen.gameWidth, screen.gameHeight);
        skySprite.setPosition(0, 0);
        
        if (currentLevel.getLayer1Texture() != null) {
			layer1Sprite = new Sprite(currentLevel.getLayer1Texture());
			
			layer1Sprite.setSize(screen.gameWidth, layer1Sprite.getHeight() * screen.scaleFactor);
			layer1Sprite.setU(0);
			layer1Sprite.setU2(((float)(screen.DEFAULT_WIDTH) / (float)currentLevel.getLayer1Texture().getWidth()));
			// Layers 1 and 2 start at the top edge of the floor.
			layer1Sprite.setPosition(0, floorSprite.getHeight());
		} else {
			layer1Sprite = null;
		}
        
        if (currentLevel.getLayer2Texture() != null) {
        	layer2Sprite = new Sprite(currentLevel.getLayer2Texture());
        	
			layer2Sprite.setSize(screen.gameWidth, layer2Sprite.getHeight() * screen.scaleFactor);
			layer2Sprite.setU(0);
			layer2Sprite.setU2(((float)(screen.DEFAULT_WIDTH) / (float)currentLevel.getLayer2Texture().getWidth()));
			layer2Sprite.setPosition(0, floorSprite.getHeight());
        } else {
        	layer2Sprite = null;
        }
        
        if (currentLevel.getLayer3Texture() != null) {
        	layer3Sprite = new Sprite(currentLevel.getLayer3Texture());

			layer3Sprite.setSize(screen.gameWidth, layer3Sprite.getHeight() * screen.scaleFactor);
			layer3Sprite.setU(0);
			layer3Sprite.setU2(((float)(screen.DEFAULT_WIDTH) / (float)currentLevel.getLayer3Texture().getWidth()));
			// Layer 3 sits at y 0, but render draws it before the floor, so the floor covers its
			// lower part.
			layer3Sprite.setPosition(0, 0);
        } else {
        	layer3Sprite = null;
        }
	}
	
	/**
	 * Each sprite's U moves by a share of translate divided by its texture width, halving per
	 * layer for parallax: floor 0.5, layer 1 0.25, layer 2 0.125, layer 3 0.0625. For example,
	 * translate 100 on a 200-pixel floor gives dx 0.25, so U 0.9 becomes 1.15 % 1 = 0.15. Repeat
	 * wrap makes that jump seamless, and setting U2 to U plus the fixed span keeps the visible
	 * width constant. For a negative translate, Java's % keeps the sign, so U stays within (-1,
	 * 0].
	 */
	public void translateBackground(float translate) {
		float dx = (0.5f * translate / floorSprite.getTexture().getWidth());
		float u = (floorSprite.getU() + dx) % 1f;
	
		floorSprite.setU(u);
		floorSprite.setU2(u + ((float)screen.DEFAULT_WIDTH / (float)floorSprite.getTexture().getWidth()));
	
		if (layer1Sprite != null) {
			float dx1 = (0.25f * translate / layer1Sprite.getTexture().getWidth());
			float u1 = (layer1Sprite.getU() + dx1) % 1f;
		
			layer1Sprite.setU(u1);
			layer1Sprite.setU2(u1 + ((float)(screen.DEFAULT_WIDTH) / (float)currentLevel.getLayer1Texture().getWidth()));
		}
		
		if (layer2Sprite != null) {
			float dx2 = (0.125f * translate / layer2Sprite.getTexture().getWidth());
			float u2 = (layer2Sprite.getU() + dx2) % 1f;
		
			layer2Sprite.setU(u2);
			layer2Sprite.setU2(u2 + ((float)(screen.DEFAULT_WIDTH) / (float)currentLevel.getLayer2Texture().getWidth()));
		}
		
		if (layer3Sprite != null) {
			float dx3 = (0.0625f * translate / layer3Sprite.getTexture().getWidth());
			float u3 = (layer3Sprite.getU() + dx3) % 1f;
		
			layer3Sprite.setU(u3);
			layer3Sprite.setU2(u3 + ((float)(screen.DEFAULT_WIDTH) / (float)currentLevel.getLayer3Texture().getWidth()));
		}
	}
	
	/**
	 * Later draws cover earlier ones: sky, then layer 3, floor, layer 2 and layer 1 in front.
	 * libGDX requires this to run between batch.begin and batch.end.
	 */
	public void render(SpriteBatch batch) {
		skySprite.draw(batch);
		
		if (layer3Sprite != null) {
			layer3Sprite.draw(batch);
		}
		
		floorSprite.draw(batch);
		
		if (layer2Sprite != null) {
			layer2Sprite.draw(batch);
		}
		
		if (layer1Sprite != null) {
			layer1Sprite.draw(batch);
		}
	}
	
	/**
	 * Every level that has loaded textures is freed, not just the current one. Sprites still point
	 * at the disposed textures until setSprites runs again.
	 */
	public void dispose() {
		if (LEVEL.DEFAULT.isLoaded()) {
			LEVEL.DEFAULT.dispose();
		}
		
		if (LEVEL.SNOW.isLoaded()) {
			LEVEL.SNOW.dispose();
		}
		
		if (LEVEL.UNDERWATER.isLoaded()) {
			LEVEL.UNDERWATER.dispose();
		}
	}
	
	/**
	 * Returns the raw texture; callers build obstacle sprites from it, and it changes with
	 * changeLevel.
	 */
	public Texture getObstacleTexture() {
		return currentLevel.getObstacleTexture();
	}
	
	public Sprite getFloorSprite() {
		return floorSprite;
	}
}
