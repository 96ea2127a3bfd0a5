/*
 * Stand-in for the Play Games sign-in, leaderboard and achievement service, which the desktop
 * can't reach. The local player signs in under a name from the system property
 * "flippybird.player" (by default the user's name); the best score and the unlocked achievement
 * ids are kept in memory and printed when the leaderboard or achievements are opened.
 */
package com.valsavex.flippybird.desktop;

import com.badlogic.gdx.Gdx;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlayGamesStandIn {
	private String playerName;
	private int bestScore;
	private final Set<String> achievements = new LinkedHashSet<String>();

	public void signIn() {
		playerName = playerName();
		Gdx.app.log("PlayGames", "signed in as " + playerName);
	}

	/** The local player's name, whether signed in or not. */
	public static String playerName() {
		return System.getProperty("flippybird.player", System.getProperty("user.name"));
	}

	public boolean isSignedIn() {
		return playerName != null;
	}

	public void submitScore(int score) {
		bestScore = Math.max(bestScore, score);
		Gdx.app.log("PlayGames", "score " + score + " submitted");
	}

	public void unlockAchievement(String id) {
		if (achievements.add(id)) {
			Gdx.app.log("PlayGames", "achievement " + id + " unlocked");
		}
	}

	public void showLeaderboard() {
		Gdx.app.log("PlayGames", "leaderboard: " + playerName + " " + bestScore);
	}

	public void showAchievements() {
		Gdx.app.log("PlayGames", "achievements: " + achievements);
	}
}
