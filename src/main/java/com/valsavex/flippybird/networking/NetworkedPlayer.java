/*
 * Holds one race participant's identity, score, velocity, world position and the sprite and
 * animation used to draw it, all set from outside through the accessors. Ordering is by score
 * alone, so sorting players puts the lowest score first.
 */
package com.valsavex.flippybird.networking;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;

/**
 * One participant of a multiplayer race, local or remote. Players sort by score, lowest first.
 */
public class NetworkedPlayer implements Comparable<NetworkedPlayer> {

    private String participantId;
    private String name;
    /**
     * The sprite and animation are null until set; a new player has neither.
     */
    private Sprite birdSprite;
    private Animation birdAnim;
    private boolean connected;
    private int score;
    private float velocity;
    private float worldX;
    private float worldY;
    // Where the bird last died, in world coordinates
    private Vector2 diePosition;
    // Where the bird last scored, in world coordinates; null until the first score
    private Vector2 lastScorePos;

    /**
     * Only the id and name are given here; score, velocity and world coordinates start at 0, and
     * both positions start at null.
     */
    public NetworkedPlayer(String participantId, String name) {
        this.participantId = participantId;
        this.name = name;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getName() {
        return name;
    }

    public Sprite getBirdSprite() {
        return birdSprite;
    }

    public void setBirdSprite(Sprite birdSprite) {
        this.birdSprite = birdSprite;
    }

    public Animation getBirdAnim() {
        return birdAnim;
    }

    public void setBirdAnim(Animation birdAnim) {
        this.birdAnim = birdAnim;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public float getVelocity() {
        return velocity;
    }

    public void setVelocity(float velocity) {
        this.velocity = velocity;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float worldX) {
        this.worldX = worldX;
    }

    public void setWorldY(float worldY) {
        this.worldY = worldY;
    }

    public Vector2 getDiePosition() {
        return diePosition;
    }

    public void setDiePosition(Vector2 diePosition) {
        this.diePosition = diePosition;
    }

    public Vector2 getLastScorePos() {
        return lastScorePos;
    }

    public void setLastScorePos(Vector2 lastScorePos) {
        this.lastScorePos = lastScorePos;
    }

    @Override
    public int compareTo(NetworkedPlayer other) {
        // Integer.compare cannot overflow the way subtracting the scores could, and equal scores
        // compare as 0. With scores 1 and 4, the player with 1 sorts first.
        return Integer.compare(score, other.score);
    }
}
