/*
 * Runs the in-game store as an overlay drawn on the shared GameScreen, in two views picked by
 * currentState. The default view lets the player spend saved coins on two birds and two
 * environments, and the purchase view hands coin packs to actionResolver. Coin balance, ownership
 * flags and the chosen bird live in the screen's Preferences under "coins", "level_underwater",
 * "level_snow", "bird_fish", "bird_baby" and "saved_bird". Choosing a bird or level writes
 * straight into GameScreen state (currentBirdAnim, currentBirdSprite, birdCollisionCircle,
 * levelManager). The screen's atlas, sprites and prefs must therefore exist before construction.
 */
package com.valsavex.flippybird;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.valsavex.flippybird.networking.NetworkReceiver;

/**
 * Each frame the owner calls render, and each touch is forwarded to handleTouch with coordinates
 * in the same space the sprites are positioned in.
 */
public class StoreManager {

    // Sprites
    private Sprite bird_babyButton, bird_fishButton, buyCoinsButton, coin_1000Button, coin_5000Button, coin_10000Button,
                   coin_50000Button, level_snowButton, level_underwaterButton, resetButton;

    // Environments
    public enum ENVIRONMENTS { Default, Snow, Underwater, Castle }

    // Utilities
    public enum UTILITIES { LIFE1, LIFE10, LIFE100 }

    // Bird Animations
    private Animation babyAnim, fishAnim;

    // Pointers
    private GameScreen screen;

    // Reference to ActionResolver (to manage purchases)
    private ActionResolver actionResolver;

    // Preferences
    private Preferences prefs;

    // Current Store State
    public enum STORE_STATE { DEFAULT, PURCHASE };
    /**
     * Only the buy-coins button sets PURCHASE, and only the reset button sets it back to DEFAULT.
     * Leaving through home keeps the view, so re-entering the store shows whichever view was last
     * open.
     */
    private STORE_STATE currentState;

    /**
     * actionResolver is assigned before loadSprites because loadSprites may restore a saved bird,
     * which toasts through it. currentState is set last and is not read during loading.
     */
    public StoreManager(GameScreen screen, ActionResolver actionResolver) {
        this.screen = screen;
        this.actionResolver = actionResolver;
        this.prefs = screen.prefs;
        loadSprites();
        currentState = STORE_STATE.DEFAULT;
    }

    /**
     * Builds every button sprite and both alternate bird animations, then re-applies the saved
     * bird. Bird and environment buttons are doubled relative to scaleFactor and laid out as two
     * rows inside gameOverBgSprite. In each row, the left button's right edge sits 60*scaleFactor
     * left of centre and the right button's left edge sits 60*scaleFactor right of it, so the gap
     * is 120 units at scaleFactor 1.
     */
    public void loadSprites() {

        level_underwaterButton = new Sprite(screen.textureAtlas.findRegion("store_icon_underwater"));
        level_underwaterButton.setSize(level_underwaterButton.getWidth() * screen.scaleFactor * 2.0f,
                level_underwaterButton.getHeight() * screen.scaleFactor * 2.0f);
        level_underwaterButton.setPosition(screen.gameWidth / 2 - 60.0f * screen.scaleFactor -
                        level_underwaterButton.getWidth(),
                screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() / 2 - screen.scaleFactor * 75.0f -
                        level_underwaterButton.getHeight());

        level_snowButton = new Sprite(screen.textureAtlas.findRegion("store_icon_snow"));
        level_snowButton.setSize(level_snowButton.getWidth() * screen.scaleFactor * 2.0f,
                level_snowButton.getHeight() * screen.scaleFactor * 2.0f);
        level_snowButton.setPosition(screen.gameWidth / 2 + 60.0f * screen.scaleFactor,
                screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() / 2 - screen.scaleFactor * 75.0f -
                        level_snowButton.getHeight());

        bird_babyButton = new Sprite(screen.textureAtlas.findRegion("store_icon_bird_baby"));
        bird_babyButton.setSize(bird_babyButton.getWidth() * screen.scaleFactor * 2.0f,
                bird_babyButton.getHeight() * screen.scaleFactor * 2.0f);
        bird_babyButton.setPosition(screen.gameWidth / 2 - 60.0f * screen.scaleFactor - bird_babyButton.getWidth(),
                screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() - screen.scaleFactor * 75.0f -
                        bird_babyButton.getHeight());

        bird_fishButton = new Sprite(screen.textureAtlas.findRegion("store_icon_bird_fish"));
        bird_fishButton.setSize(bird_fishButton.getWidth() * screen.scaleFactor * 2.0f,
                bird_fishButton.getHeight() * screen.scaleFactor * 2.0f);
        bird_fishButton.setPosition(screen.gameWidth / 2 + 60.0f * screen.scaleFactor,
                screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() - screen.scaleFactor * 75.0f -
                        bird_fishButton.getHeight());

        buyCoinsButton = new Sprite(screen.textureAtlas.findRegion("buy_button"));
        buyCoinsButton.setSize(buyCoinsButton.getWidth(), buyCoinsButton.getHeight());
        // The left edge is 30*scaleFactor right of centre and the top is 10*scaleFactor below the
        // background. This mirrors the home button that render places 30*scaleFactor left of
        // centre at the same height.
        buyCoinsButton.setPosition(screen.gameWidth / 2.0f + 30.0f * screen.scaleFactor,
                screen.gameOverBgSprite.getY() - 10.0f * screen.scaleFactor - buyCoinsButton.getHeight());

        coin_1000Button = new Sprite(screen.textureAtlas.findRegion("coin_1000_button"));
        coin_1000Button.setSize(coin_1000Button.getWidth() * screen.scaleFactor,
                coin_1000Button.getHeight() * screen.scaleFactor);
        // The four coin packs form a 2x2 grid around the screen centre, with a 60*scaleFactor
        // horizontal gap. The top row's bottom edge is at centre+64*scaleFactor and the bottom
        // row's top edge is at centre-64*scaleFactor, a 128-unit vertical gap at scaleFactor 1.
        coin_1000Button.setPosition(screen.gameWidth / 2.0f - coin_1000Button.getWidth() -
                        30.0f * screen.scaleFactor,
                screen.gameHeight / 2.0f + 64.0f * screen.scaleFactor);

        coin_5000Button = new Sprite(screen.textureAtlas.findRegion("coin_5000_button"));
        coin_5000Button.setSize(coin_5000Button.getWidth() * screen.scaleFactor,
                coin_5000Button.getHeight() * screen.scaleFactor);
        coin_5000Button.setPosition(screen.gameWidth / 2.0f + 30.0f * screen.scaleFactor,
                screen.gameHeight / 2.0f + 64.0f * screen.scaleFactor);

        coin_10000Button = new Sprite(screen.textureAtlas.findRegion("coin_10000_button"));
        coin_10000Button.setSize(coin_10000Button.getWidth() * screen.scaleFactor,
                coin_10000Button.getHeight() * screen.scaleFactor);
        coin_10000Button.setPosition(screen.gameWidth / 2.0f - coin_10000Button.getWidth() -
                        30.0f * screen.scaleFactor,
                screen.gameHeight / 2.0f - coin_10000Button.getHeight() - 64.0f * screen.scaleFactor);

        coin_50000Button = new Sprite(screen.textureAtlas.findRegion("coin_50000_button"));
        coin_50000Button.setSize(coin_50000Button.getWidth() * screen.scaleFactor,
                coin_50000Button.getHeight() * screen.scaleFactor);
        coin_50000Button.setPosition(screen.gameWidth / 2.0f + 30.0f * screen.scaleFactor,
                screen.gameHeight / 2.0f - coin_50000Button.getHeight() - 64.0f * screen.scaleFactor);

        resetButton = new Sprite(screen.textureAtlas.findRegion("reset_button"));
        resetButton.setSize(resetButton.getWidth() * screen.scaleFactor,
                resetButton.getHeight() * screen.scaleFactor);
        // Reads buyCoinsButton's Y, so buyCoinsButton must be positioned first. Reset is centred
        // horizontally with its top 15*scaleFactor below the buy button's bottom.
        resetButton.setPosition(screen.gameWidth / 2.0f - resetButton.getWidth() / 2.0f,
                buyCoinsButton.getY() - resetButton.getHeight() - 15.0f * screen.scaleFactor);

        // Animations
        TextureRegion temp = screen.textureAtlas.findRegion("clownfish_spritesheet");
        // The frame time is given in milliseconds and converted to seconds. The clownfish sheet is
        // cut into 4 equal columns of full height, and row 0 gives the 4 frames; a 256-pixel-wide
        // region gives 64-pixel frames.
        fishAnim = new Animation(screen.BIRD_ANIM_FRAME_TIME / 1000.0f, temp.split((int)(temp.getRegionWidth() / 4.0f),
                temp.getRegionHeight())[0]);
        fishAnim.setPlayMode(Animation.PlayMode.LOOP);

        temp = screen.textureAtlas.findRegion("baby_chirpy");
        // The baby sheet is treated as a 3x5 grid, and only its first row of 3 frames becomes the
        // animation.
        babyAnim = new Animation(screen.BIRD_ANIM_FRAME_TIME / 1000.0f, temp.split((int)(temp.getRegionWidth() / 3.0f),
                (int)(temp.getRegionHeight() / 5.0f))[0]);
        babyAnim.setPlayMode(Animation.PlayMode.LOOP);

        // Only "fish" and "baby" restore a bird. "default" (the fallback) and "none" (written by
        // resetLevelBird) leave the screen's current bird untouched. A restore also shows the
        // change toast and flushes prefs again.
        String lastBird = prefs.getString("saved_bird", "default");
        if (lastBird.equals("fish")) {
            setBirdFish();
        } else if (lastBird.equals("baby")) {
            setBirdBaby();
        }
    }

    /**
     * The home button belongs to the screen, so it is repositioned under the background on every
     * frame before drawing. Both shared fonts are scaled for drawing and set back to scale 1
     * afterwards, leaving them unscaled for other code.
     */
    public void render(SpriteBatch batch) {

        // Set home button position
        screen.homeBtnSprite.setPosition(screen.gameWidth / 2 - screen.homeBtnSprite.getWidth() - 30.0f * screen.scaleFactor,
                screen.gameOverBgSprite.getY() - 10.0f * screen.scaleFactor - screen.homeBtnSprite.getHeight());

        // Draw game over background
        screen.gameOverBgSprite.draw(batch);

        // Setup fonts
        screen.pixel_font.setScale(96.0f * screen.scaleFactor / screen.pixel_font.getCapHeight());
        screen.boxy_font.setScale(36.0f * screen.scaleFactor / screen.boxy_font.getCapHeight());
        // The title is placed from gameOverSprite's Y, not from the background sprite the buttons
        // use. Its width is read right away because getBounds reuses one bounds object inside the
        // font.
        BitmapFont.TextBounds bounds = screen.pixel_font.getBounds("Store");
        screen.pixel_font.draw(batch, "Store",
                screen.gameWidth / 2.0f - bounds.width / 2.0f, screen.gameOverSprite.getY() + bounds.height + 30.0f * screen.scaleFactor);
        // Scale factors give a cap height of about 96*scaleFactor for the title and 36*scaleFactor
        // for the labels. For example, a cap height of 12 at scaleFactor 1 gives a title scale of
        // 8.
        screen.pixel_font.setScale(1.0f);

        // Draw buttons along with their text
        if (currentState == STORE_STATE.DEFAULT) {
            bounds = screen.boxy_font.getBounds("Birds");
            screen.boxy_font.draw(batch, "Birds", screen.gameOverBgSprite.getX() + 30.0f * screen.scaleFactor,
                    screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() - 30.0f * screen.scaleFactor);
            bird_babyButton.draw(batch);
            bird_fishButton.draw(batch);
            // Each price is centred on its button's horizontal middle and drawn at the button's
            // bottom-edge Y. The coin amounts shown match the thresholds checked in handleTouch:
            // fish 10,000, baby 20,000, underwater 1,000, snow 2,000.
            bounds = screen.boxy_font.getBounds("20,000");
            screen.boxy_font.draw(batch, "20,000", bird_babyButton.getX() + bird_babyButton.getWidth() / 2.0f -
                    bounds.width / 2.0f, bird_babyButton.getY());
            bounds = screen.boxy_font.getBounds("10,000");
            screen.boxy_font.draw(batch, "10,000", bird_fishButton.getX() + bird_fishButton.getWidth() / 2.0f -
                    bounds.width / 2.0f, bird_fishButton.getY());
            bounds = screen.boxy_font.getBounds("Environments");
            screen.boxy_font.draw(batch, "Environments", screen.gameOverBgSprite.getX() + 30.0f * screen.scaleFactor,
                    screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() / 2 - 30.0f * screen.scaleFactor);
            level_snowButton.draw(batch);
            level_underwaterButton.draw(batch);
            bounds = screen.boxy_font.getBounds("1,000");
            screen.boxy_font.draw(batch, "1,000", level_underwaterButton.getX() + level_underwaterButton.getWidth() / 2.0f -
                    bounds.width / 2.0f, level_underwaterButton.getY());
            bounds = screen.boxy_font.getBounds("2,000");
            screen.boxy_font.draw(batch, "2,000", level_snowButton.getX() + level_snowButton.getWidth() / 2.0f -
                    bounds.width / 2.0f, level_snowButton.getY());
        } else {
            // These money prices are fixed display strings. Nothing in this class links them to
            // the product enum passed to beginPurchase in handleTouch.
            bounds = screen.boxy_font.getBounds("$1.99");
            coin_1000Button.draw(batch);
            screen.boxy_font.draw(batch, "$1.99", coin_1000Button.getX() + coin_1000Button.getWidth() / 2.0f -
                    bounds.width / 2.0f, coin_1000Button.getY() - 10.0f * screen.scaleFactor);
            bounds = screen.boxy_font.getBounds("$3.49");
            coin_5000Button.draw(batch);
            screen.boxy_font.draw(batch, "$3.49", coin_5000Button.getX() + coin_5000Button.getWidth() / 2.0f -
                    bounds.width / 2.0f, coin_5000Button.getY() - 10.0f * screen.scaleFactor);
            bounds = screen.boxy_font.getBounds("$4.99");
            coin_10000Button.draw(batch);
            screen.boxy_font.draw(batch, "$4.99", coin_10000Button.getX() + coin_10000Button.getWidth() / 2.0f -
                    bounds.width / 2.0f, coin_10000Button.getY() - 10.0f * screen.scaleFactor);
            bounds = screen.boxy_font.getBounds("$12.99");
            coin_50000Button.draw(batch);
            screen.boxy_font.draw(batch, "$12.99", coin_50000Button.getX() + coin_50000Button.getWidth() / 2.0f -
                    bounds.width / 2.0f, coin_50000Button.getY() - 10.0f * screen.scaleFactor);
        }
        screen.boxy_font.setScale(1.0f);

        // Drawn after the background and the state's content so these three buttons appear on top
        // in both views.
        screen.homeBtnSprite.draw(batch);
        buyCoinsButton.draw(batch);
        resetButton.draw(batch);
    }

    /**
     * Each touch is checked in two passes: first the current view's item buttons, then the home,
     * buy and reset buttons. Within each if/else chain, only the first button whose rectangle
     * contains the point acts.
     */
    public void handleTouch(float screenX, float actualY) {

        // Check for store purchases/buttons separately
        if (currentState == STORE_STATE.DEFAULT) {

            // Check if the user can buy any levels or birds and take appropriate action
            int currentCoins = prefs.getInteger("coins");
            // Every item follows the same rule. An owned item is just applied again. An unowned
            // item needs at least its price: then the price is deducted, the item applied and
            // marked owned. Otherwise only a toast is shown. The balance is read once, with 0 when
            // the key is missing.
            if (level_underwaterButton.getBoundingRectangle().contains(screenX, actualY)) {
                boolean purchased = prefs.getBoolean("level_underwater", false);
                if (!purchased) {
                    if (currentCoins >= 1000) {
                        currentCoins -= 1000;
                        screen.levelManager.changeLevel(LevelManager.LEVEL.UNDERWATER);
                        prefs.putBoolean("level_underwater", true);
                        if (actionResolver != null) {
                            actionResolver.toast("Purchase Successful. Press " +
                                    "Reset change back to default level.");
                        }
                    } else {
                        if (actionResolver != null) {
                            actionResolver.toast("You need at least 1,000 coins to buy that.");
                        }
                    }
                } else {
                    screen.levelManager.changeLevel(LevelManager.LEVEL.UNDERWATER);
                }
            } else if (level_snowButton.getBoundingRectangle().contains(screenX, actualY)) {
                boolean purchased = prefs.getBoolean("level_snow", false);
                if (!purchased) {
                    if (currentCoins >= 2000) {
                        currentCoins -= 2000;
                        screen.levelManager.changeLevel(LevelManager.LEVEL.SNOW);
                        prefs.putBoolean("level_snow", true);
                        if (actionResolver != null) {
                            actionResolver.toast("Purchase Successful. Press " +
                                    "Reset change back to default level.");
                        }
                    } else {
                        if (actionResolver != null) {
                            actionResolver.toast("You need at least 2,000 coins to buy that.");
                        }
                    }
                } else {
                    screen.levelManager.changeLevel(LevelManager.LEVEL.SNOW);
                }
            } else if (bird_fishButton.getBoundingRectangle().contains(screenX, actualY)) {
                boolean purchased = prefs.getBoolean("bird_fish", false);
                if (!purchased) {
                    if (currentCoins >= 10000) {
                        currentCoins -= 10000;
                        setBirdFish();
                        prefs.putBoolean("bird_fish", true);
                        if (actionResolver != null) {
                            actionResolver.toast("Purchase Successful. Press " +
                                    "Reset change back to default bird.");
                        }
                    } else {
                        if (actionResolver != null) {
                            actionResolver.toast("You need at least 10,000 coins to buy that.");
                        }
                    }
                } else {
                    setBirdFish();
                }
            } else if (bird_babyButton.getBoundingRectangle().contains(screenX, actualY)) {
                boolean purchased = prefs.getBoolean("bird_baby", false);
                if (!purchased) {
                    if (currentCoins >= 20000) {
                        currentCoins -= 20000;
                        setBirdBaby();
                        prefs.putBoolean("bird_baby", true);
                        if (actionResolver != null) {
                            actionResolver.toast("Purchase Successful. Press " +
                                    "Reset change back to default bird.");
                        }
                    } else {
                        if (actionResolver != null) {
                            actionResolver.toast("You need at least 20,000 coins to buy that.");
                        }
                    }
                } else {
                    setBirdBaby();
                }
            }
            // Runs on every default-view touch, even one that hits no item, in which case the
            // unchanged balance is written back. Flushing here also persists any ownership flag
            // set above.
            prefs.putInteger("coins", currentCoins);
            prefs.flush();
        } else {
            // Coin-pack taps leave the stored balance untouched here and only start a purchase for
            // the matching product. With no actionResolver the tap does nothing.
            if (coin_1000Button.getBoundingRectangle().contains(screenX, actualY)) {
                if (actionResolver != null) {
                    actionResolver.beginPurchase(NetworkReceiver.PURCHASE_PRODUCT.Coins_1000);
                }
            } else if (coin_5000Button.getBoundingRectangle().contains(screenX, actualY)) {
                if (actionResolver != null) {
                    actionResolver.beginPurchase(NetworkReceiver.PURCHASE_PRODUCT.Coins_5000);
                }
            } else if (coin_10000Button.getBoundingRectangle().contains(screenX, actualY)) {
                if (actionResolver != null) {
                    actionResolver.beginPurchase(NetworkReceiver.PURCHASE_PRODUCT.Coins_10000);
                }
            } else if (coin_50000Button.getBoundingRectangle().contains(screenX, actualY)) {
                if (actionResolver != null) {
                    actionResolver.beginPurchase(NetworkReceiver.PURCHASE_PRODUCT.Coins_50000);
                }
            }
        }

        // Check for generic buttons
        if (screen.homeBtnSprite.getBoundingRectangle().contains(screenX, actualY)) {
            // Changes only the screen's state, so the store's own view is kept for the next visit.
            screen.currentState = GameScreen.GameState.GAME_START;
        } else if (buyCoinsButton.getBoundingRectangle().contains(screenX, actualY)) {
            currentState = STORE_STATE.PURCHASE;
        } else if (resetButton.getBoundingRectangle().contains(screenX, actualY)) {
            // Restores the default level and bird but keeps every ownership flag. It is also the
            // way back from the purchase view to the item view.
            resetLevelBird();
            currentState = STORE_STATE.DEFAULT;
        }
    }

    /**
     * The bird sprite is sized to the first frame of the screen's own fly animation times
     * scaleFactor. The collision radius is half the new height. Writing "none" stops loadSprites
     * from restoring a bird later. The sprite origin is not set here, unlike in the two setters.
     */
    public void resetLevelBird() {
        screen.levelManager.changeLevel(LevelManager.LEVEL.DEFAULT);
        screen.currentBirdAnim = screen.birdFlyAnimation;
        screen.currentBirdSprite.setSize(screen.birdFlyAnimation.getKeyFrame(0).getRegionWidth() * screen.scaleFactor,
                screen.birdFlyAnimation.getKeyFrame(0).getRegionHeight() * screen.scaleFactor);
        screen.birdCollisionCircle.setRadius(screen.currentBirdSprite.getHeight() / 2.0f);
        prefs.putString("saved_bird", "none");
        prefs.flush();
    }

    /**
     * The fish is drawn 1.8 times larger than its frames. For a 32x24 frame at scaleFactor 1, the
     * sprite becomes 57.6x43.2 and the collision radius 21.6. The origin is centred so rotation
     * and scaling pivot on the middle. The choice is saved as "fish" and flushed.
     */
    public void setBirdFish() {
        screen.currentBirdAnim = fishAnim;
        screen.currentBirdSprite.setSize(fishAnim.getKeyFrame(0).getRegionWidth() * screen.scaleFactor * 1.8f,
                fishAnim.getKeyFrame(0).getRegionHeight() * screen.scaleFactor * 1.8f);
        screen.birdCollisionCircle.setRadius(screen.currentBirdSprite.getHeight() / 2.0f);
        screen.currentBirdSprite.setOrigin(screen.currentBirdSprite.getWidth() / 2.0f,
                screen.currentBirdSprite.getHeight() / 2.0f);
        if (actionResolver != null) {
            actionResolver.toast("Changed to Flippy Fish.");
        }
        prefs.putString("saved_bird", "fish");
        prefs.flush();
    }

    /**
     * Same steps as setBirdFish without the 1.8 enlargement, so the sprite matches one babyAnim
     * frame times scaleFactor. It saves "baby".
     */
    public void setBirdBaby() {
        screen.currentBirdAnim = babyAnim;
        screen.currentBirdSprite.setSize(babyAnim.getKeyFrame(0).getRegionWidth() * screen.scaleFactor,
                babyAnim.getKeyFrame(0).getRegionHeight() * screen.scaleFactor);
        screen.birdCollisionCircle.setRadius(screen.currentBirdSprite.getHeight() / 2.0f);
        screen.currentBirdSprite.setOrigin(screen.currentBirdSprite.getWidth() / 2.0f,
                screen.currentBirdSprite.getHeight() / 2.0f);
        if (actionResolver != null) {
            actionResolver.toast("Changed to Baby Flippy.");
        }
        prefs.putString("saved_bird", "baby");
        prefs.flush();
    }

}
