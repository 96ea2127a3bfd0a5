/*
 * Runs one timed multiplayer round of a side-scrolling bird game over a peer messaging layer that
 * ActionResolver reaches. The host makes batches of obstacles and sends them with its clock time.
 * Each client queues the batches and uses the first batch's time, plus a few time-sync round
 * trips, to join the host's countdown. During play, update moves the local bird, turns queued
 * obstacles into sprites, scores, detects death and broadcasts position at a fixed rate, while
 * received updates place the remote birds. When the run time is over, clients send a final
 * position to the host, which sorts everyone and broadcasts the results. initializeNetworkGame
 * must run before update, render or handleNetworkMessage, since it creates the player map and
 * obstacle lists.
 */
package com.valsavex.flippybird.networking;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.valsavex.flippybird.ActionResolver;
import com.valsavex.flippybird.GameScreen;
import com.valsavex.flippybird.Obstacle;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The NetworkReceiver callbacks (createRoom, cancelWait, purchaseSuccessful, handleNetworkMessage)
 * are how the networking layer drives this manager.
 */
public class NetworkedGameManager implements NetworkReceiver {

  public static final String TAG = "NetworkManager";
  /**
   * Seconds the dead bird spends gliding back to its respawn point; render also shows it counting
   * down.
   */
  private final Float DIE_DELAY = 1.5f;
  /**
   * The first obstacle is placed 2 spawn spacings in, at 2 * SPAWN_RATE * DEFAULT_WIDTH world
   * units.
   */
  private final Integer OBSTACLE_SPAWN_START = 2;
  /**
   * Obstacles per rule-update batch; each takes 8 bytes, so one message is 1 + 8 + 50 * 8 = 409
   * bytes.
   */
  private final Integer NUM_OBSTACLES_PER_SYNC = 50;
  /**
   * Seconds of countdown, measured from the host's first rule batch, before play starts.
   */
  private final Integer COUNTDOWN_START = 10;
  private final Integer COUNTDOWN_SEND_THRESHOLD = 500;
  /**
   * Measured in default screen widths: a new batch goes out when the last queued obstacle is
   * within 5 widths of a player.
   */
  private final Integer RULE_SYNC_THRESHOLD = 5;
  /**
   * Target cap height, before scaleFactor, of the name drawn above each bird.
   */
  private final Integer NAME_FONT_SIZE = 20;
  private final Integer NAME_LOWER_PADDING = 10;
  private final Integer UPDATE_FREQUENCY = 50; // 50 messages per second to send update to
  /**
   * Seconds of play (including time spent respawning) before the round ends.
   */
  private final Integer GAME_RUN_TIME = 60;
  /**
   * Seconds the host waits after the end before sending results, which gives clients' final
   * reliable updates time to arrive.
   */
  private final Integer RESULTS_WAIT_TIME = 5;
  private final Integer MAX_PLAYERS = 4;
  private final Integer MIN_PLAYERS = 2;
  /**
   * A queued obstacle becomes a sprite once its world X is within 2 default widths ahead of the
   * local player's world X.
   */
  private final Integer OBSTACLE_INSTANTIATION_THRESHOLD = 2;
  /**
   * A client runs at most 10 time-sync round trips and averages their offsets.
   */
  private final Integer TIME_SYNC_NUM_MESSAGES = 10;
  /**
   * The interstitial ad is loaded once 10 or fewer seconds of play remain.
   */
  private final Integer INTERSTITIAL_THRESHOLD = 10;
  /**
   * A client that gets no results from the host within 15 seconds of the end shows its own locally
   * sorted scores.
   */
  private final Integer RESULTS_TIMEOUT = 15;
  /**
   * Remote players only, keyed by participant id; the local player is kept apart in localPlayer.
   */
  private HashMap<String, NetworkedPlayer> networkedPlayerMap;
  private String roomId;
  private String hostParticipantId;
  private Boolean isHost;
  /**
   * unofficialSorted holds the local player at index 0 plus every remote player and is re-sorted
   * locally; sortedResults is the final list from the host, or that local list after a timeout.
   * Both are drawn from the last index down.
   */
  private NetworkedPlayer sortedResults[], unofficialSorted[];
  private MultiplayerState currentMultiplayerState;
  private GameScreen screen;
  private ActionResolver actionResolver;
  private long lastBroadcast = 0;
  private int score;
  /**
   * Seconds between position broadcasts, set to 1 / UPDATE_FREQUENCY.
   */
  private float updateTime;
  private float timeSinceUpdate;
  private float worldXDeltaCoefficient;
  private float worldYDeltaCoefficient;
  private float animTime;
  private float timeSinceDead;
  private float worldXDelta;
  private float sinceCountDownDecrement;
  /**
   * Seconds elapsed since the countdown began; clients seed it from the host's clock offset, then
   * add frame deltas.
   */
  private double currentCountDown;
  /**
   * Host clock time in milliseconds carried by the first rule batch a client receives.
   */
  private long countdownStartTimestamp;
  /**
   * Running average of the host clock minus the local clock, in milliseconds.
   */
  private double hostTimeOffset;
  private float timeOffsetSum;
  private int timeOffsetInstances;
  /**
   * Local send time of the latest time-sync request, used when the reply arrives to measure the
   * round trip; each new request overwrites it.
   */
  private long localSyncBase;
  private float totalGameTime;
  private float timeSinceEnd;
  /**
   * respawnDefined marks that the slope and speeds of the current respawn glide are fixed; it is
   * cleared when play resumes.
   */
  private boolean respawnDefined, sentResults, interstitialLoaded;
  /**
   * Set once per death: the slope of the glide line in screen units, horizontal speed in pixels
   * per second, and rotation speed in degrees per second.
   */
  private float respawnLineSlope, respawnSpeed, respawnAngleSpeed;
  private int ruleSyncThreshold;
  /**
   * Created once and kept across later games.
   */
  private BitmapFont font;
  public NetworkedPlayer localPlayer;
  /**
   * Obstacles waiting to be spawned, in world units and ordered by world X. The host appends the
   * ones it generates, clients append received ones, and spawning removes from the front.
   */
  public LinkedList<NetworkObstacle> networkObstacleList;
  /**
   * Obstacles spawned as sprites on screen, in spawn order, so index 0 is the leftmost.
   */
  public LinkedList<Obstacle> gameObstacleList;

  /**
   * Only stores references; all per-game state is set in initializeNetworkGame.
   */
  public NetworkedGameManager(GameScreen screen, ActionResolver actionResolver) {
    super();
    score = 0;
    this.screen = screen;
    this.actionResolver = actionResolver;
  }

  /**
   * Resets every per-game field and places the local bird at a quarter of the screen width and
   * half its height, with world position 0,0.
   */
  public void initializeNetworkGame(String hostParticipantId, NetworkedPlayer localPlayer, String roomId, List<NetworkedPlayer> networkPlayers) {
    worldXDeltaCoefficient = screen.DEFAULT_WIDTH / screen.gameWidth;
    worldYDeltaCoefficient = screen.DEFAULT_HEIGHT / screen.gameHeight;
    networkObstacleList = new LinkedList<NetworkObstacle>();
    gameObstacleList = new LinkedList<Obstacle>();
    this.roomId = roomId;
    isHost = localPlayer.getParticipantId().equals(hostParticipantId);
    this.hostParticipantId = hostParticipantId;
    this.localPlayer = localPlayer;
    localPlayer.setBirdSprite(screen.currentBirdSprite);
    localPlayer.setBirdAnim(screen.birdFlyAnimation);
    localPlayer.getBirdSprite().setPosition(screen.gameWidth / 4.f, screen.gameHeight / 2.f);
    localPlayer.setScore(0);
    localPlayer.setVelocity(0);
    localPlayer.setWorldX(0);
    localPlayer.setWorldY(0);
    networkedPlayerMap = new HashMap<String, NetworkedPlayer>();
    // Remote players take sprites and animations from index 1 upward, so birdSprites and
    // birdFlyAnimations need one more entry than there are remote players.
    int index = 1;
    for (NetworkedPlayer p : networkPlayers) {
      // Each remote bird gets its own Sprite copy, so its position and rotation do not move the
      // shared one.
      p.setBirdSprite(new Sprite(screen.birdSprites[index]));
      p.setBirdAnim(screen.birdFlyAnimations[index]);
      p.setConnected(true);
      p.setScore(0);
      p.setVelocity(0);
      networkedPlayerMap.put(p.getParticipantId(), p);
      index++;
    }
    // Clients wait in GAME_SYNC for the first rule batch. The host sends that batch right away,
    // which also fills its own queue and stamps the countdown start, and then counts up from zero.
    currentMultiplayerState = MultiplayerState.GAME_SYNC;
    if (isHost) {
      sendRuleSync();
      currentMultiplayerState = MultiplayerState.GAME_COUNTDOWN;
      currentCountDown = 0.;
    }
    timeSinceUpdate = 0;
    updateTime = 1.f / UPDATE_FREQUENCY;
    if (font == null) {
      font = new BitmapFont();
    }
    // One slot per remote player plus one for the local player, which goes at index 0.
    unofficialSorted = new NetworkedPlayer[networkedPlayerMap.size() + 1];
    unofficialSorted[0] = localPlayer;
    index = 1;
    for (NetworkedPlayer p : networkedPlayerMap.values()) {
      unofficialSorted[index] = p;
      index++;
    }
    totalGameTime = 0.f;
    timeOffsetInstances = 0;
    timeOffsetSum = 0.f;
    respawnDefined = false;
    interstitialLoaded = false;
    actionResolver.hideBanner();
  }

  /**
   * Steps one frame according to the multiplayer state. delta is frame time in seconds; xDelta is
   * the horizontal scroll in screen pixels that obstacles and background are shifted by.
   */
  public void update(float delta, float xDelta) {
    animTime += delta;
    // Forward speed is SPEED (350) world units per second, independent of screen size.
    worldXDelta = GameScreen.SPEED * delta;
    if (currentMultiplayerState == MultiplayerState.GAME_SYNC) {
      // waiting for the host's rule sync
    } else if (currentMultiplayerState == MultiplayerState.GAME_COUNTDOWN) {
      updateCountDown(delta);
    } else if (currentMultiplayerState == MultiplayerState.GAME_PLAY) {
      if (isHost) {
        // Sends another batch of obstacles once the last queued one is within 5 screen widths of
        // the host or any remote player. The host spawns from this same queue, so neither it nor
        // the clients run out of course.
        if (networkObstacleList.peekLast().worldX - localPlayer.getWorldX() <= screen.DEFAULT_WIDTH * RULE_SYNC_THRESHOLD) {
          sendRuleSync();
        }
        for (NetworkedPlayer p : networkedPlayerMap.values()) {
          if (networkObstacleList.peekLast().worldX - p.getWorldX() <= screen.DEFAULT_WIDTH * RULE_SYNC_THRESHOLD) {
            sendRuleSync();
          }
        }
      }
      // bird animation
      localPlayer.getBirdSprite().setRegion(localPlayer.getBirdAnim().getKeyFrame(animTime));
      for (NetworkedPlayer p : networkedPlayerMap.values()) {
        p.getBirdSprite().setRegion(p.getBirdAnim().getKeyFrame(animTime));
      }
      updateObstacles(xDelta);
      screen.levelManager.translateBackground(xDelta);
      // apply gravity
      localPlayer.setVelocity(localPlayer.getVelocity() - GameScreen.GRAVITY * screen.gravityModFactor * delta);
      for (NetworkedPlayer p : networkedPlayerMap.values()) {
        p.setVelocity(p.getVelocity() - screen.gravityModFactor * GameScreen.GRAVITY * delta);
      }
      // The local sprite keeps its screen X; only world X grows, and the scene scrolls past the
      // bird instead.
      localPlayer.setWorldX(localPlayer.getWorldX() + worldXDelta);
      localPlayer.getBirdSprite().setPosition(localPlayer.getBirdSprite().getX(), localPlayer.getBirdSprite().getY() + localPlayer.getVelocity() * delta);
      for (NetworkedPlayer p : networkedPlayerMap.values()) {
        p.getBirdSprite().setPosition(p.getBirdSprite().getX(), p.getBirdSprite().getY() + p.getVelocity() * delta);
      }
      // Tilt is the square root of (900 / FLAP) * |velocity|, with the velocity's sign: at
      // |velocity| = FLAP it is sqrt(900) = 30 degrees, then clamped between -90 and
      // BIRD_MAX_ANGLE.
      int mul = localPlayer.getVelocity() > 0 ? 1 : -1;
      float dvy = localPlayer.getVelocity() > 0 ? localPlayer.getVelocity() : -localPlayer.getVelocity();
      float angle = (float) Math.sqrt((900.f / GameScreen.FLAP) * dvy) * mul;
      if (angle < -90f) {
        angle = -90f;
      } else if (angle > screen.BIRD_MAX_ANGLE) {
        angle = screen.BIRD_MAX_ANGLE;
      }
      localPlayer.getBirdSprite().setRotation(angle);
      // The timer is reset to zero, not reduced by updateTime, so leftover time is dropped: at 60
      // fps (delta about 0.0167) it reaches 0.02 every second frame, about 30 sends per second.
      timeSinceUpdate += delta;
      if (timeSinceUpdate >= updateTime) {
        sendPositionUpdate(false);
        timeSinceUpdate = 0.f;
      }
      // The collision circle is centred on the bird sprite before the obstacle, floor and bounds
      // tests.
      screen.birdCollisionCircle.setPosition(localPlayer.getBirdSprite().getX() + localPlayer.getBirdSprite().getWidth() / 2.f, localPlayer.getBirdSprite().getY() + localPlayer.getBirdSprite().getHeight() / 2.f);
      // Check for collisions
      for (Obstacle ob : gameObstacleList) {
        Rectangle bottomObRect = ob.bottomSprite.getBoundingRectangle();
        Rectangle topObRect = ob.topSprite.getBoundingRectangle();
        if (Intersector.overlaps(screen.birdCollisionCircle, bottomObRect) || Intersector.overlaps(screen.birdCollisionCircle, topObRect)) {
          die();
        }
        // Each obstacle keeps its own coin animation time.
        ob.stateTime += delta;
        ob.coinSprite.setRegion(screen.coinAnim.getKeyFrame(ob.stateTime));
      }
      if (Intersector.overlaps(screen.birdCollisionCircle, screen.floorRect)) {
        // death!
        die();
      }
      // Leaving the top or bottom of the screen also counts as a death.
      if (localPlayer.getBirdSprite().getY() > screen.gameHeight || localPlayer.getBirdSprite().getY() < 0) {
        die();
      }
      // Round time runs only in play and dead states, so the countdown does not use up the 60
      // seconds.
      updateGameTime(delta);
    } else if (currentMultiplayerState == MultiplayerState.GAME_DEAD) {
      // The round clock keeps running while the bird glides back after a death.
      updateGameTime(delta);
      updateRespawn(delta);
    } else if (currentMultiplayerState == MultiplayerState.GAME_END) {
      // The host sends results once, RESULTS_WAIT_TIME seconds after the end; sentResults keeps it
      // from resending on later frames.
      timeSinceEnd += delta;
      if (timeSinceEnd >= RESULTS_WAIT_TIME) {
        if (isHost) {
          if (!sentResults) {
            sendFinalResults();
            currentMultiplayerState = MultiplayerState.GAME_RESULTS;
          }
        }
      }
      // Re-sorted every frame, so the fallback list is current if the host never answers.
      Arrays.sort(unofficialSorted);
      // A host GameResults message moves the client to GAME_RESULTS, and this branch then stops
      // running; so the fallback applies only when no results arrived within 15 seconds.
      if (timeSinceEnd >= RESULTS_TIMEOUT) {
        if (!isHost) {
          sortedResults = unofficialSorted;
          currentMultiplayerState = MultiplayerState.GAME_RESULTS;
          // host timed out
          actionResolver.toast("Host timed out.");
        }
      }
    }
  }

  /**
   * Draws names and birds, then obstacles, then the overlay for the current state.
   */
  public void render(SpriteBatch batch) {
    // Dividing by getCapHeight gives the right scale only while the font is at scale 1, which is
    // why every draw helper here resets scale to 1 when done.
    screen.pixel_font.setScale(NAME_FONT_SIZE * screen.scaleFactor / screen.pixel_font.getCapHeight());
    BitmapFont.TextBounds bounds = screen.pixel_font.getBounds(localPlayer.getName());
    // Centres the name over the bird, its baseline one text height plus padding above the sprite's
    // top.
    screen.pixel_font.draw(batch, localPlayer.getName(), localPlayer.getBirdSprite().getX() + localPlayer.getBirdSprite().getWidth() / 2.f - bounds.width / 2.f, localPlayer.getBirdSprite().getY() + localPlayer.getBirdSprite().getHeight() + bounds.height + NAME_LOWER_PADDING * screen.scaleFactor);
    localPlayer.getBirdSprite().draw(batch);
    for (NetworkedPlayer p : networkedPlayerMap.values()) {
      bounds = screen.pixel_font.getBounds(p.getName());
      screen.pixel_font.draw(batch, p.getName(), p.getBirdSprite().getX() + p.getBirdSprite().getWidth() / 2.f - bounds.width / 2.f, p.getBirdSprite().getY() + p.getBirdSprite().getHeight() + bounds.height + NAME_LOWER_PADDING * screen.scaleFactor);
      p.getBirdSprite().draw(batch);
    }
    screen.pixel_font.setScale(1f);
    // Obstacles are drawn after the birds, so they cover them; a coin disappears once its obstacle
    // is scored.
    for (Obstacle ob : gameObstacleList) {
      ob.bottomSprite.draw(batch);
      ob.topSprite.draw(batch);
      if (!ob.scored) {
        ob.coinSprite.draw(batch);
      }
    }
    if (currentMultiplayerState == MultiplayerState.GAME_PLAY) {
      // The int cast truncates: with 0.3 seconds gone it shows 59, not 60.
      drawGameTimer((int) (GAME_RUN_TIME - totalGameTime), batch);
    } else if (currentMultiplayerState == MultiplayerState.GAME_COUNTDOWN) {
      // With 3.4 seconds elapsed this shows 10 - 3.4 = 6.6, truncated to 6.
      drawCountdown("Get Ready!", (int) (COUNTDOWN_START - currentCountDown), batch);
    } else if (currentMultiplayerState == MultiplayerState.GAME_SYNC) {
      screen.boxy_font.setScale(48f * screen.scaleFactor / screen.boxy_font.getCapHeight());
      BitmapFont.TextBounds sBound = screen.boxy_font.getBounds("Syncing..");
      screen.boxy_font.draw(batch, "Syncing..", screen.gameWidth / 2.f - sBound.width / 2.f, screen.gameOverSprite.getY());
      screen.boxy_font.setScale(1f);
    } else if (currentMultiplayerState == MultiplayerState.GAME_DEAD) {
      // Uses the float overload, so 0.3 seconds into a death it shows "1.2".
      drawCountdown("Respawn", DIE_DELAY - timeSinceDead, batch);
      drawGameTimer((int) (GAME_RUN_TIME - totalGameTime), batch);
    } else if (currentMultiplayerState == MultiplayerState.GAME_END) {
      drawResults(batch, true);
    } else if (currentMultiplayerState == MultiplayerState.GAME_RESULTS) {
      drawResults(batch, false);
    }
  }

  /**
   * Stores the death point in world units, so the glide back can be remapped to the screen each
   * frame as world X changes.
   */
  public void die() {
    currentMultiplayerState = MultiplayerState.GAME_DEAD;
    timeSinceDead = 0.f;
    screen.dieSound.play();
    // set respawn point
    localPlayer.setDiePosition(translateScreenToWorld(localPlayer.getBirdSprite().getX(), localPlayer.getBirdSprite().getY()));
  }

  /**
   * While dead, glides the bird back in a straight line over DIE_DELAY seconds, to the start when
   * nothing has been scored yet, otherwise to the last scored coin. World X, background and
   * obstacles are rewound by the same amount, and the tilt is unwound linearly. When the time is
   * up it gives a half-strength flap and play resumes.
   */
  public void updateRespawn(float delta) {
    timeSinceDead += delta;
    if (timeSinceDead >= DIE_DELAY) {
      // Half a flap gives the bird some upward speed as play resumes.
      localPlayer.setVelocity(GameScreen.FLAP * screen.flapModFactor / 2);
      respawnDefined = false;
      currentMultiplayerState = MultiplayerState.GAME_PLAY;
    } else {
      if (localPlayer.getLastScorePos() == null) {
        // respawn at beginning
        Vector2 deadPosition = translateWorldToScreen(localPlayer.getDiePosition().x, localPlayer.getDiePosition().y);
        Vector2 startPosition = translateWorldToScreen((screen.gameWidth / 4.f) * screen.widthScaleFactor,
            (screen.gameHeight / 2.f) * screen.scaleFactor);
        if (!respawnDefined) {
          // Fixed on the first dead frame only: deadPosition is recomputed every frame from the
          // changing world X, so the line and speeds must not follow it. For example, dying 300
          // pixels right of the target gives 300 / 1.5 = 200 pixels per second, and a -90 degree
          // tilt unwinds at -60 degrees per second.
          respawnLineSlope = (deadPosition.y - startPosition.y) / (deadPosition.x - startPosition.x);
          respawnSpeed = (deadPosition.x - startPosition.x) / DIE_DELAY;
          respawnAngleSpeed = localPlayer.getBirdSprite().getRotation() / DIE_DELAY;
          respawnDefined = true;
        }
        // The sprite's X is never set; nextX only sets how far world X, background and obstacles
        // rewind this frame.
        float nextX = localPlayer.getBirdSprite().getX() - (respawnSpeed * delta);
        // Y is read off the line through the death point, so the bird follows it while the world
        // slides back.
        float nextY = (respawnLineSlope * (nextX - deadPosition.x)) + deadPosition.y;
        // The difference is negative, and updateObstacles shifts by its negation, so obstacles and
        // background move right as if rewinding.
        screen.levelManager.translateBackground(nextX - localPlayer.getBirdSprite().getX());
        updateObstacles((nextX - localPlayer.getBirdSprite().getX()));
        // Sets world X so the bird's fixed screen X (a quarter of the width) maps to nextX, which
        // rewinds the local world by (nextX - spriteX) / widthScaleFactor.
        localPlayer.setWorldX(translateScreenToWorld(nextX - screen.gameWidth / 4.f, 0).x);
        localPlayer.getBirdSprite().setY(nextY);
        localPlayer.getBirdSprite().setRotation(localPlayer.getBirdSprite().getRotation() - (respawnAngleSpeed * delta));
      } else { // respawn at last score position (after 1st score)
        Vector2 deadPosition = translateWorldToScreen(localPlayer.getDiePosition().x, localPlayer.getDiePosition().y);
        Vector2 lastScorePosition =
            translateWorldToScreen(localPlayer.getLastScorePos().x, localPlayer.getLastScorePos().y);
        if (!respawnDefined) {
          respawnLineSlope = (deadPosition.y - lastScorePosition.y) / (deadPosition.x - lastScorePosition.x);
          respawnSpeed = (deadPosition.x - lastScorePosition.x) / DIE_DELAY;
          respawnAngleSpeed = localPlayer.getBirdSprite().getRotation() / DIE_DELAY;
          respawnDefined = true;
        }
        float nextX = localPlayer.getBirdSprite().getX() - (respawnSpeed * delta);
        float nextY = (respawnLineSlope * (nextX - deadPosition.x)) + deadPosition.y;
        screen.levelManager.translateBackground(nextX - localPlayer.getBirdSprite().getX());
        updateObstacles((nextX - localPlayer.getBirdSprite().getX()));
        localPlayer.getBirdSprite().setY(nextY);
        localPlayer.setWorldX(translateScreenToWorld(nextX - screen.gameWidth / 4.f, 0).x);
        localPlayer.getBirdSprite().setRotation(localPlayer.getBirdSprite().getRotation() - (respawnAngleSpeed * delta));
      }
    }
  }

  /**
   * Jumps the bird 10 scaled pixels past the right edge of the leftmost spawned obstacle, shifts
   * world, background and obstacles by the same amount, and resumes play with half a flap. With no
   * obstacles spawned it only places the bird midway between floor and top.
   */
  public void respawn() {
    if (gameObstacleList.size() > 0) {
      Obstacle firstObstacle = gameObstacleList.get(0);
      float prevX = localPlayer.getBirdSprite().getX();
      float nextX = firstObstacle.bottomSprite.getX() + firstObstacle.bottomSprite.getWidth() + 10 * screen.widthScaleFactor;
      Gdx.app.debug(TAG, "Previous world X:" + localPlayer.getWorldX());
      localPlayer.setWorldX(translateScreenToWorld(nextX - screen.gameWidth / 4.f, 0).x);
      Gdx.app.debug(TAG, "Subsequent world X:" + localPlayer.getWorldX());
      screen.levelManager.translateBackground(nextX - prevX);
      updateObstacles((nextX - prevX));
      currentMultiplayerState = MultiplayerState.GAME_PLAY;
      localPlayer.setVelocity(GameScreen.FLAP * screen.flapModFactor / 2);
      localPlayer.getBirdSprite().setRotation(0f);
      localPlayer.getBirdSprite().setY(screen.gameHeight / 2.f);
    } else {
      localPlayer.getBirdSprite().setY((screen.gameHeight - screen.levelManager.getFloorSprite().getHeight()) / 2.f);
      currentMultiplayerState = MultiplayerState.GAME_PLAY;
      localPlayer.setVelocity(GameScreen.FLAP * screen.flapModFactor / 2);
      localPlayer.getBirdSprite().setRotation(0f);
    }
  }

  /**
   * isWaiting true shows only a waiting message; false lists sortedResults as name and score rows.
   * The home button is placed below the panel in both cases.
   */
  public void drawResults(SpriteBatch batch, Boolean isWaiting) {
    screen.gameOverBgSprite.draw(batch);
    screen.gameOverSprite.draw(batch);
    screen.homeBtnSprite.setPosition((screen.gameWidth / 2) - (screen.homeBtnSprite.getWidth() / 2.f),
        screen.gameOverBgSprite.getY() - 10 * screen.scaleFactor - screen.homeBtnSprite.getHeight());
    screen.homeBtnSprite.draw(batch);
    if (!isWaiting) {
      screen.boxy_font.setScale(36f * screen.scaleFactor / screen.boxy_font.getCapHeight());
      BitmapFont.TextBounds bounds = screen.boxy_font.getBounds("Results");
      screen.boxy_font.draw(batch, "Results", screen.gameOverBgSprite.getX() + 30 * screen.scaleFactor,
          screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() - 30 * screen.scaleFactor);
      BitmapFont.TextBounds scoreHeaderBounds = screen.boxy_font.getBounds("Score");
      screen.boxy_font.draw(batch, "Score", screen.gameOverBgSprite.getX()
          + screen.gameOverBgSprite.getWidth() - scoreHeaderBounds.width - 30 * screen.scaleFactor,
          screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() - 30 * screen.scaleFactor);
      float resultNameFontSize = 28f * screen.scaleFactor;
      screen.pixel_font.setScale(resultNameFontSize / screen.pixel_font.getCapHeight());
      // The first row sits under the "Results" header; each later row is one cap height plus 20
      // scaled pixels lower.
      float currentY = (screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight()) - bounds.height - 45 * screen.scaleFactor;
      float nameX = screen.gameOverBgSprite.getX() + 30 * screen.scaleFactor;
      float nameDeltaY = screen.pixel_font.getCapHeight() + 20 * screen.scaleFactor;
      float scoreRightX = screen.gameOverBgSprite.getX() + screen.gameOverBgSprite.getWidth() - 30 * screen.scaleFactor;
      // Rows are drawn from the last index down, so the array's final element is listed first.
      for (int i = sortedResults.length - 1; i >= 0; i--) {
        screen.pixel_font.draw(batch, sortedResults[i].getName(), nameX, currentY);
        // Scores are right-aligned to the panel's right margin and drawn in green, and the colour
        // is set back to white after each one.
        BitmapFont.TextBounds scoreBounds = screen.pixel_font.getBounds(String.valueOf(sortedResults[i].getScore()));
        screen.pixel_font.setColor(0.007843f, 0.9f, 0.02745f, 1f);
        screen.pixel_font.draw(batch, String.valueOf(sortedResults[i].getScore()), scoreRightX - scoreBounds.width, currentY);
        screen.pixel_font.setColor(Color.WHITE);
        currentY -= nameDeltaY;
      }
      screen.pixel_font.setScale(1f);
      screen.boxy_font.setScale(1f);
    } else {
      screen.boxy_font.setScale(28f * screen.scaleFactor / screen.boxy_font.getCapHeight());
      BitmapFont.TextBounds bounds = screen.boxy_font.getBounds("Waiting for Results..");
      screen.boxy_font.draw(batch, "Waiting for Results..", screen.gameWidth / 2.f - bounds.width / 2.f,
          screen.gameOverBgSprite.getY() + screen.gameOverBgSprite.getHeight() / 2.f + bounds.height / 2.f);
      screen.boxy_font.setScale(1f);
    }
  }

  /**
   * Draws the "Time" label at the top centre, with the seconds remaining in larger digits below
   * it.
   */
  public void drawGameTimer(int timeLeft, SpriteBatch batch) {
    screen.boxy_font.setScale(48f * screen.scaleFactor / screen.boxy_font.getCapHeight());
    BitmapFont.TextBounds bounds = screen.boxy_font.getBounds("Time");
    screen.boxy_font.draw(batch, "Time", screen.gameWidth / 2.f - bounds.width / 2.f,
        screen.gameHeight - 30 * screen.scaleFactor);
    screen.boxy_font.setScale(1f);
    screen.pixel_font.setScale(54f * screen.scaleFactor / screen.pixel_font.getCapHeight());
    BitmapFont.TextBounds timeLeftBounds = screen.pixel_font.getBounds(String.valueOf(timeLeft));
    screen.pixel_font.draw(batch, String.valueOf(timeLeft), screen.gameWidth / 2.f - timeLeftBounds.width / 2.f,
        screen.gameHeight - bounds.height - 45f * screen.scaleFactor);
    screen.pixel_font.setScale(1f);
  }

  /**
   * Live scoreboard in the top-left corner: each name with its score beside it, from the last
   * index of the re-sorted array down.
   */
  public void drawGameScores(SpriteBatch batch) {
    Arrays.sort(unofficialSorted);
    float resultNameFontSize = 24f * screen.scaleFactor;
    screen.pixel_font.setScale(resultNameFontSize / screen.pixel_font.getCapHeight());
    float currentY = (screen.gameHeight) - screen.scaleFactor * 30;
    float nameX = 30 * screen.scaleFactor;
    float nameDeltaY = resultNameFontSize + screen.scaleFactor * 15;
    for (int i = unofficialSorted.length - 1; i >= 0; i--) {
      BitmapFont.TextBounds nameBounds = screen.pixel_font.getBounds(unofficialSorted[i].getName());
      screen.pixel_font.draw(batch, unofficialSorted[i].getName(), nameX, currentY);
      screen.pixel_font.setColor(0.007843f, 0.9f, 0.02745f, 1f);
      screen.pixel_font.draw(batch, String.valueOf(unofficialSorted[i].getScore()), nameBounds.width + nameX + screen.scaleFactor * 15, currentY);
      screen.pixel_font.setColor(Color.WHITE);
      currentY -= nameDeltaY;
    }
    screen.pixel_font.setScale(1f);
  }

  /**
   * Whole-number variant, used for the start countdown.
   */
  public void drawCountdown(String text, int num, SpriteBatch batch) {
    screen.boxy_font.setScale(64f * screen.scaleFactor / screen.boxy_font.getCapHeight());
    BitmapFont.TextBounds bounds = screen.boxy_font.getBounds(text);
    screen.boxy_font.draw(batch, text, screen.gameWidth / 2.f - bounds.width / 2.f,
        screen.gameOverSprite.getY());
    screen.boxy_font.setScale(1f);
    screen.pixel_font.setScale(72f * screen.scaleFactor / screen.pixel_font.getCapHeight());
    BitmapFont.TextBounds numberBounds = screen.pixel_font.getBounds(String.valueOf(num));
    screen.pixel_font.draw(batch, String.valueOf(num), screen.gameWidth / 2.f - numberBounds.width / 2.f,
        screen.gameOverSprite.getY() - bounds.height - 15 * screen.scaleFactor);
    screen.pixel_font.setScale(1f);
  }

  /**
   * One-decimal variant, used for the respawn timer.
   */
  public void drawCountdown(String text, float num, SpriteBatch batch) {
    screen.boxy_font.setScale(64f * screen.scaleFactor / screen.boxy_font.getCapHeight());
    BitmapFont.TextBounds bounds = screen.boxy_font.getBounds(text);
    screen.boxy_font.draw(batch, text, screen.gameWidth / 2.f - bounds.width / 2.f,
        screen.gameOverSprite.getY());
    screen.boxy_font.setScale(1f);
    screen.pixel_font.setScale(72f * screen.scaleFactor / screen.pixel_font.getCapHeight());
    BitmapFont.TextBounds numberBounds = screen.pixel_font.getBounds(String.format("%.1f", num));
    screen.pixel_font.draw(batch, String.format("%.1f", num), screen.gameWidth / 2.f - numberBounds.width / 2.f,
        screen.gameOverSprite.getY() - bounds.height - 15 * screen.scaleFactor);
    screen.pixel_font.setScale(1f);
  }

  /**
   * Adds frame time to the round clock. The ad loads once, on the first frame with 10 or fewer
   * seconds left, since interstitialLoaded is not cleared until the next game.
   */
  public void updateGameTime(float delta) {
    totalGameTime += delta;
    if (GAME_RUN_TIME - totalGameTime <= INTERSTITIAL_THRESHOLD && !interstitialLoaded) {
      actionResolver.loadInterstitialAd();
      interstitialLoaded = true;
    }
    // At the end the client's final position goes reliably to the host; the host sends nothing
    // here, since sendPositionUpdate skips it when isFinal is true.
    if (totalGameTime >= GAME_RUN_TIME) {
      currentMultiplayerState = MultiplayerState.GAME_END;
      sendPositionUpdate(true);
      timeSinceEnd = 0.f;
      sentResults = false;
      if (!isHost) {
        sendPositionUpdate(true);
      }
      // The local score is added to the saved coin total, and flush writes it out.
      Integer curCoins = screen.prefs.getInteger("coins", 0);
      screen.prefs.putInteger("coins", curCoins + localPlayer.getScore());
      screen.prefs.flush();
    }
  }

  /**
   * Shifts every spawned obstacle left by xDelta screen pixels, drops those far off the left edge,
   * scores the one the bird is inside, and spawns at most one queued obstacle per call.
   */
  public void updateObstacles(double xDelta) {
    // Read before shifting; the bird's left edge is the point tested against each obstacle's span.
    float birdX = localPlayer.getBirdSprite().getX();
    for (int i = 0; i < gameObstacleList.size(); i++) {
      Obstacle ob = gameObstacleList.get(i);
      ob.bottomSprite.translateX((float) -xDelta);
      ob.topSprite.translateX((float) -xDelta);
      ob.coinSprite.translateX((float) -xDelta);
      // Removed once past the left edge by more than a scaled default width; i-- keeps the next
      // element from being skipped after the list closes up.
      if (ob.bottomSprite.getX() < -(ob.bottomSprite.getWidth() + screen.DEFAULT_WIDTH * screen.scaleFactor)) {
        gameObstacleList.remove(i);
        i--;
      }
      // Scores when the bird's left edge lies within the obstacle's horizontal span; the scored
      // flag limits it to once per obstacle.
      if (birdX >= ob.bottomSprite.getX() && birdX <= ob.bottomSprite.getX() + ob.bottomSprite.getWidth()) {
        if (!ob.scored) {
          screen.scoreSound.play();
          ob.scored = true;
          localPlayer.setScore(localPlayer.getScore() + 1);
          // Saved so that, on respawn, the bird's centre lands on the coin's centre, in world
          // units.
          localPlayer.setLastScorePos(translateScreenToWorld(ob.coinSprite.getX() + ob.coinSprite.getWidth() / 2.f - localPlayer.getBirdSprite().getWidth() / 2.f,
              ob.coinSprite.getY() + ob.coinSprite.getHeight() / 2.f - localPlayer.getBirdSprite().getHeight() / 2.f));
        }
      }
    }
    NetworkObstacle nextToSpawn = networkObstacleList.peekFirst();
    if (nextToSpawn != null) {
      if (nextToSpawn.worldX <= localPlayer.getWorldX() + OBSTACLE_INSTANTIATION_THRESHOLD * screen.DEFAULT_WIDTH) {
        networkObstacleList.remove();
        Obstacle ob = new Obstacle();
        // Maps the queued world X to the screen relative to the local player, truncated to whole
        // pixels.
        float xPos = (int) translateWorldToScreen(nextToSpawn.worldX, 0).x;
        float obAreaHeight = screen.gameHeight - screen.levelManager.getFloorSprite().getHeight();
        float botHeight = nextToSpawn.height * screen.scaleFactor;
        float randOpen = nextToSpawn.openingHeight * screen.scaleFactor;
        float obstacleScale = 2.f * screen.scaleFactor;
        TextureRegion botRegion = new TextureRegion(screen.levelManager.getObstacleTexture());
        // Region heights are in texture pixels, so the sprite sizes below come out as wanted: with
        // scaleFactor 1, a 200-unit bottom needs a 100-pixel region, scaled by 2 to 200.
        botRegion.setRegion(0, 0, screen.levelManager.getObstacleTexture().getWidth(),
            (int) (botHeight / obstacleScale));
        TextureRegion topRegion = new TextureRegion(screen.levelManager.getObstacleTexture());
        // The top part is as tall as the play area minus the bottom part, so, placed above the
        // opening, it reaches at least the top of the screen.
        topRegion.setRegion(0, 0, screen.levelManager.getObstacleTexture().getWidth(),
            (int) ((obAreaHeight - botHeight) / obstacleScale));
        Sprite botSprite = new Sprite(botRegion);
        Sprite topSprite = new Sprite(topRegion);
        botSprite.setSize(botSprite.getWidth() * screen.scaleFactor * 2, botSprite.getHeight() * obstacleScale);
        topSprite.setSize(topSprite.getWidth() * screen.scaleFactor * 2, topSprite.getHeight() * obstacleScale);
        // Rotating 180 degrees about its centre turns the top sprite upside down in place, so its
        // end faces the gap.
        topSprite.setOrigin(topSprite.getWidth() / 2.f, topSprite.getHeight() / 2.f);
        topSprite.setRotation(180f);
        botSprite.setPosition(xPos, screen.levelManager.getFloorSprite().getHeight());
        topSprite.setPosition(xPos, botSprite.getHeight() + screen.levelManager.getFloorSprite().getHeight() +
            randOpen);
        ob.topSprite = topSprite;
        ob.bottomSprite = botSprite;
        Sprite coinSprite = new Sprite(screen.coinAnim.getKeyFrame(ob.stateTime));
        coinSprite.setSize(coinSprite.getWidth() * screen.scaleFactor * 4, coinSprite.getHeight() * screen.scaleFactor * 4);
        // Centres the coin across the obstacle's width and midway between the bottom part's top
        // and the top part's base.
        coinSprite.setPosition(botSprite.getX() + (botSprite.getWidth() / 2.f) - (coinSprite.getWidth() / 2.f), ((botSprite.getY() + botSprite.getHeight()) + topSprite.getY()) / 2.f - coinSprite.getHeight() / 2.f);
        ob.coinSprite = coinSprite;
        gameObstacleList.add(ob);
      }
    } else {
      Gdx.app.debug(TAG, "No Obstacles in network spawn list.. wtfffff");
    }
  }

  /**
   * A flap sets velocity rather than adding to it, so the result is the same however fast the bird
   * was falling. In the end and results states, a tap on the home button leaves the room.
   */
  public void handleTouchInput(int screenX, int actualY) {
    if (currentMultiplayerState == MultiplayerState.GAME_PLAY) {
      localPlayer.setVelocity(GameScreen.FLAP * screen.flapModFactor);
      screen.flapSound.play();
    } else if (currentMultiplayerState == MultiplayerState.GAME_RESULTS
        || currentMultiplayerState == MultiplayerState.GAME_END) {
      if (screen.homeBtnSprite.getBoundingRectangle().contains(screenX, actualY)) {
        screen.resetGame(GameScreen.GameState.GAME_START);
        actionResolver.leaveRoom();
      }
    }
  }

  @Override
  public void handleNetworkMessage(String senderParticipantId, byte[] messageBuffer) {
    Gdx.app.debug(TAG, "Received Message");
    // Null for unknown senders; only the position branch needs it, and it checks for null there.
    NetworkedPlayer sendingPlayer = networkedPlayerMap.get(senderParticipantId);
    ByteBuffer buf = ByteBuffer.wrap(messageBuffer);
    if (!buf.hasRemaining()) {
      return;
    }
    byte messageType = buf.get();
    if (messageType == MessageTypes.PositionUpdate.getByte()) {
      // The 16 payload bytes are short score, float world X, short world Y, float velocity and
      // float angle, matching the 17-byte buffer in sendPositionUpdate.
      if (sendingPlayer == null || buf.remaining() < 16) {
        Gdx.app.debug(TAG, "Ignoring position update from unknown participant or with invalid size");
        return;
      }
      int pScore = buf.getShort();
      float pWorldX = buf.getFloat();
      int pWorldY = buf.getShort();
      float pVelocity = buf.getFloat();
      float pAngle = buf.getFloat();
      // Position updates are sent unreliably and may arrive out of order, so ones with a smaller
      // world X than the last accepted one are dropped.
      if (pWorldX < sendingPlayer.getWorldX()) {
        // this might be a stray message
        return;
      }
      // The sender's world X includes its sprite's screen X, so a remote bird at the same progress
      // lands at the same screen X as the local bird.
      Vector2 nPos = translateWorldToScreen(pWorldX, pWorldY);
      sendingPlayer.setScore(pScore);
      sendingPlayer.setWorldX(pWorldX);
      sendingPlayer.setWorldY(pWorldY);
      sendingPlayer.setVelocity(pVelocity);
      sendingPlayer.getBirdSprite().setRotation(pAngle);
      sendingPlayer.getBirdSprite().setPosition(nPos.x, nPos.y);
    } else if (messageType == MessageTypes.TimeSync.getByte()) {
      // The host replies with its own clock time; a client turns the reply into an offset
      // estimate.
      if (isHost) {
        sendTimeSync(senderParticipantId);
      } else {
        if (buf.remaining() < 8) {
          return;
        }
        Long tStamp = buf.getLong();
        Long now = System.currentTimeMillis();
        // One-way delay is taken as half the round trip. Sent at 1000 and answered at 1100 with
        // host time 5060: trip 50, offset 5060 - 1050 = 4010 ms.
        Double tripTime = (now - localSyncBase) / 2.;
        Double offsetMs = tStamp - (localSyncBase + tripTime);
        timeOffsetInstances++;
        timeOffsetSum += offsetMs;
        hostTimeOffset = timeOffsetSum / timeOffsetInstances;
        currentMultiplayerState = MultiplayerState.GAME_COUNTDOWN;
        // Converts the host's start time to the local clock: with start 5000 and offset 4010 it is
        // 990 local, so at 1100 the countdown is 0.11 seconds in. Each reply refines this.
        currentCountDown = (now - (countdownStartTimestamp - hostTimeOffset)) / 1000.;
        if (timeOffsetInstances < TIME_SYNC_NUM_MESSAGES) {
          sendTimeSync(hostParticipantId);
        }
      }
    } else if (messageType == MessageTypes.RuleUpdate.getByte()) {
      if (senderParticipantId.equals(hostParticipantId)) {
        // 8 bytes of timestamp plus 8 per obstacle, matching sendRuleSync's layout after the type
        // byte.
        if (buf.remaining() < 8 + NUM_OBSTACLES_PER_SYNC * 8) {
          Gdx.app.debug(TAG, "received rule update with invalid size");
          return;
        }
        long timestamp = buf.getLong();
        // Only the first batch starts time sync; later batches' timestamps are read past and
        // ignored.
        if (currentMultiplayerState == MultiplayerState.GAME_SYNC) {
          countdownStartTimestamp = timestamp;
          sendTimeSync(hostParticipantId);
        }
        for (int i = 0; i < NUM_OBSTACLES_PER_SYNC; i++) {
          NetworkObstacle nObstacle = new NetworkObstacle();
          // Each obstacle is an int world X, then short height and short opening height, in
          // unscaled units.
          nObstacle.worldX = buf.getInt();
          nObstacle.height = buf.getShort();
          nObstacle.openingHeight = buf.getShort();
          networkObstacleList.add(nObstacle);
        }
      } else {
        Gdx.app.debug(TAG, "received rule update from non-host");
      }
    } else if (messageType == MessageTypes.GameResults.getByte()) {
      if (senderParticipantId.equals(hostParticipantId)) {
        // received results from host
        NetworkedPlayer[] results = new NetworkedPlayer[networkedPlayerMap.size() + 1];
        // attempt to de-serialize the packet
        for (int k = 0; k < networkedPlayerMap.size() + 1; k++) {
          // Each entry is an int score, an int character count and that many 2-byte chars; entries
          // come in the host's sorted order, one per player including this one.
          if (buf.remaining() < 8) {
            Gdx.app.debug(TAG, "Received truncated results");
            return;
          }
          int pScore = buf.getInt();
          int pIdSize = buf.getInt();
          // Each char takes 2 bytes, so a count over remaining / 2 cannot fit in the packet.
          if (pIdSize < 0 || pIdSize > buf.remaining() / 2) {
            Gdx.app.debug(TAG, "Received results with invalid participant id size");
            return;
          }
          StringBuilder pIdBuilder = new StringBuilder();
          for (int i = 0; i < pIdSize; i++) {
            pIdBuilder.append(buf.getChar());
          }
          String pId = pIdBuilder.toString();
          if (!pId.equals(localPlayer.getParticipantId())) {
            NetworkedPlayer resultPlayer = networkedPlayerMap.get(pId);
            if (resultPlayer == null) {
              Gdx.app.debug(TAG, "Received results for unknown participant");
              return;
            }
            resultPlayer.setScore(pScore);
            results[k] = resultPlayer;
          } else {
            // The host's value replaces the local score, so every device shows the same final
            // results.
            localPlayer.setScore(pScore);
            results[k] = localPlayer;
          }
        }
        sortedResults = results;
        currentMultiplayerState = MultiplayerState.GAME_RESULTS;
      } else {
        Gdx.app.debug(TAG, "Received results from non-host participant");
      }
    }
  }

  /**
   * x = (world X - local world X) * widthScaleFactor; y = world Y * scaleFactor. For example,
   * world 1200 with local world X 1000 and widthScaleFactor 2 gives screen X 400.
   * translateScreenToWorld is the exact inverse.
   */
  public Vector2 translateWorldToScreen(float oWorldX, float oWorldY) {
    return new Vector2((oWorldX - localPlayer.getWorldX()) * screen.widthScaleFactor, screen.scaleFactor *
        oWorldY);
  }

  public Vector2 translateScreenToWorld(float oScreenX, float oScreenY) {
    return new Vector2((oScreenX / screen.widthScaleFactor + localPlayer.getWorldX()), (oScreenY / screen.scaleFactor));
  }

  /**
   * Host only: sorts all players, itself included, and sends the list reliably to each remote
   * player. The buffer is 1 type byte, 8 per player and 2 per id char: two players with 10-char
   * ids need 1 + 16 + 40 = 57 bytes.
   */
  public void sendFinalResults() {
    sentResults = true;
    int bufferSize = (networkedPlayerMap.size() + 1) * 8 + 1;
    sortedResults = new NetworkedPlayer[networkedPlayerMap.size() + 1];
    sortedResults[0] = localPlayer;
    bufferSize += localPlayer.getParticipantId().toCharArray().length * 2;
    int index = 1;
    for (NetworkedPlayer p : networkedPlayerMap.values()) {
      bufferSize += p.getParticipantId().toCharArray().length * 2;
      sortedResults[index] = p;
      index++;
    }
    // Sorting before writing means clients get the list already in order and store it without
    // re-sorting.
    Arrays.sort(sortedResults);
    ByteBuffer buf = ByteBuffer.allocate(bufferSize);
    buf.put(MessageTypes.GameResults.getByte());
    for (NetworkedPlayer p : sortedResults) {
      buf.putInt(p.getScore());
      buf.putInt(p.getParticipantId().toCharArray().length);
      for (char c : p.getParticipantId().toCharArray()) {
        buf.putChar(c);
      }
    }
    for (NetworkedPlayer p : networkedPlayerMap.values()) {
      actionResolver.sendReliableMessage(buf.array(), p.getParticipantId(), roomId);
    }
  }

  /**
   * Packs score, world X and Y, velocity and tilt into 17 bytes. A final update goes reliably to
   * the host, and only from clients; regular ones go unreliably to every remote player.
   */
  public void sendPositionUpdate(boolean isFinal) {
    Gdx.app.debug(TAG, "Sending Position Update");
    ByteBuffer buf = ByteBuffer.allocate(17);
    Vector2 playerPos = translateScreenToWorld(localPlayer.getBirdSprite().getX(),
        localPlayer.getBirdSprite().getY());
    buf.put(MessageTypes.PositionUpdate.getByte());
    buf.putShort((short) localPlayer.getScore());
    // World X is truncated to a whole number before being written as a float, and Y is truncated
    // into a short.
    buf.putFloat((int) playerPos.x);
    buf.putShort((short) ((int) playerPos.y));
    buf.putFloat(localPlayer.getVelocity());
    buf.putFloat(localPlayer.getBirdSprite().getRotation());
    byte[] messageBuffer = buf.array();
    if (isFinal) {
      if (!isHost) {
        actionResolver.sendReliableMessage(messageBuffer, hostParticipantId, roomId);
      }
    } else {
      for (NetworkedPlayer p : networkedPlayerMap.values()) {
        actionResolver.sendUnreliableMessage(messageBuffer, p.getParticipantId(), roomId);
      }
    }
  }

  /**
   * Generates 50 obstacles, each chained from the queue's current last one, appends them to the
   * host's own queue, and sends them reliably to every remote player with the current clock time.
   */
  public void sendRuleSync() {
    ByteBuffer buf = ByteBuffer.allocate(NUM_OBSTACLES_PER_SYNC * 8 + 9);
    buf.put(MessageTypes.RuleUpdate.getByte());
    buf.putLong(System.currentTimeMillis());
    for (int i = 0; i < NUM_OBSTACLES_PER_SYNC; i++) {
      NetworkObstacle currentObstacle = generateNextObstacle(networkObstacleList.peekLast());
      networkObstacleList.add(currentObstacle);
      buf.putInt(currentObstacle.worldX);
      buf.putShort((short) currentObstacle.height);
      buf.putShort((short) currentObstacle.openingHeight);
    }
    byte[] messageBuffer = buf.array();
    for (NetworkedPlayer p : networkedPlayerMap.values()) {
      actionResolver.sendReliableMessage(messageBuffer, p.getParticipantId(), roomId);
    }
  }

  /**
   * Sends a 9-byte message holding the local clock time, and records that time for the round-trip
   * calculation when the reply arrives.
   */
  public void sendTimeSync(String participantId) {
    ByteBuffer buf = ByteBuffer.allocate(9);
    buf.put(MessageTypes.TimeSync.getByte());
    localSyncBase = System.currentTimeMillis();
    buf.putLong(localSyncBase);
    actionResolver.sendReliableMessage(buf.array(), participantId, roomId);
  }

  /**
   * Play starts once the elapsed countdown reaches COUNTDOWN_START.
   */
  public void updateCountDown(float delta) {
    currentCountDown += delta;
    if (currentCountDown >= COUNTDOWN_START) {
      currentMultiplayerState = MultiplayerState.GAME_PLAY;
    }
  }

  /**
   * Obstacles sit SPAWN_RATE * DEFAULT_WIDTH apart in world X, the first at twice that spacing.
   * Heights are in unscaled units.
   */
  public NetworkObstacle generateNextObstacle(NetworkObstacle lastObstacle) {
    NetworkObstacle nObstacle = new NetworkObstacle();
    if (lastObstacle == null) {
      nObstacle.worldX = (int) (OBSTACLE_SPAWN_START * GameScreen
          .SPAWN_RATE * screen.DEFAULT_WIDTH);
    } else {
      nObstacle.worldX = (int) (lastObstacle.worldX + GameScreen
          .SPAWN_RATE * screen.DEFAULT_WIDTH);
    }
    // Gives an opening offset spread evenly over plus or minus OPEN_VARIATION * OPENING around
    // OPENING.
    float randOpenMod = (float) (2 * (Math.random() * GameScreen.OPENING) * screen.OPEN_VARIATION -
        screen.OPEN_VARIATION * GameScreen.OPENING);
    float randOpen = GameScreen.OPENING + randOpenMod;
    // The bottom height may be at most 90% of what remains after the unscaled floor and the
    // opening; the minimum is 10% of that.
    float maxHeight = (screen.DEFAULT_HEIGHT - ((screen.levelManager.getFloorSprite().getHeight() /
        screen.scaleFactor)) - randOpen) * 0.9f;
    float minHeight = 0.1f * maxHeight;
    double botHeight;
    // Math.random() * maxHeight stays below maxHeight, so only the lower bound rejects; the result
    // is spread evenly over [minHeight, maxHeight), for example [50, 500) when maxHeight is 500.
    do {
      botHeight = Math.random() * maxHeight;
    } while (botHeight > maxHeight || botHeight < minHeight);
    nObstacle.height = (int) botHeight;
    nObstacle.openingHeight = (int) randOpen;
    return nObstacle;
  }

  @Override
  public void createRoom(String hostParticipantId, NetworkedPlayer localPlayer, String roomId, List<NetworkedPlayer> networkPlayers) {
    screen.currentState = GameScreen.GameState.GAME_MULTIPLAYER_ROOM;
    initializeNetworkGame(hostParticipantId, localPlayer, roomId, networkPlayers);
  }

  @Override
  public void cancelWait() {
    screen.currentState = GameScreen.GameState.GAME_START;
  }

  @Override
  public void purchaseSuccessful(PURCHASE_PRODUCT product) {
    if (product == PURCHASE_PRODUCT.Coins_1000 || product == PURCHASE_PRODUCT.Coins_5000
        || product == PURCHASE_PRODUCT.Coins_10000 || product == PURCHASE_PRODUCT.Coins_50000) {
      Preferences prefs = screen.prefs;
      Integer curCoins = prefs.getInteger("coins", 0);
      prefs.putInteger("coins", curCoins + product.getValue());
      prefs.flush();
    }
  }


  /**
   * Each type is a single ASCII byte written as the first byte of every message.
   */
  public enum MessageTypes {

    RuleUpdate((byte) 'r'), PositionUpdate((byte) 'p'), TimeSync((byte) 's'),
    GameResults((byte) 'f');
    private byte id;

    MessageTypes(byte identifier) {
      id = identifier;
    }

    public byte getByte() {
      return id;
    }
  }

  /**
   * SYNC waits for the host, COUNTDOWN counts to the start, PLAY and DEAD run the round clock, END
   * waits for results and RESULTS shows them.
   */
  public enum MultiplayerState {

    GAME_SYNC, GAME_COUNTDOWN, GAME_PLAY, GAME_END, GAME_DEAD, GAME_RESULTS
  }
}
