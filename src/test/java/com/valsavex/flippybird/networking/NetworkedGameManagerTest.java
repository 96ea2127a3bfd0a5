/*
 * Pairs two NetworkedGameManagers, each from its own headless GameScreen with a mocked
 * ActionResolver whose sends are captured instead of sent. Joining the room in setup queues the
 * host's opening messages. deliver() routes each queued message to the manager named as receiver,
 * with the sender's id as the peer. Tests read private state by reflection and check course sync,
 * the clock-based countdown, position and result exchange, and course generation ahead of the
 * host. They also check that malformed or wrongly sourced messages change nothing.
 */
package com.valsavex.flippybird.networking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import com.valsavex.flippybird.ActionResolver;
import com.valsavex.flippybird.GameScreen;
import com.valsavex.flippybird.HeadlessGame;
import com.valsavex.flippybird.MyGdxGame;
import com.valsavex.flippybird.networking.NetworkedGameManager.MultiplayerState;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;

import org.junit.Before;
import org.junit.Test;
import org.mockito.stubbing.Answer;

/** Two race managers whose sent bytes are handed to each other, as the room does. */
public class NetworkedGameManagerTest {

	/**
	 * Messages are held as {sender id, receiver id, bytes}, first in, first out, so deliver keeps
	 * them in the order they were sent.
	 */
	private final Deque<Object[]> inFlight = new ArrayDeque<Object[]>();
	private NetworkedGameManager host, client;
	// Each side's view of the other
	private NetworkedPlayer clientAtHost, hostAtClient;

	private NetworkedGameManager manager(final String localId) {
		ActionResolver resolver = mock(ActionResolver.class);
		Answer<Void> send = inv -> {
			inFlight.add(new Object[] {localId, inv.getArgument(1), inv.getArgument(0)});
			return null;
		};
		doAnswer(send).when(resolver).sendReliableMessage(any(byte[].class), anyString(), anyString());
		doAnswer(send).when(resolver).sendUnreliableMessage(any(byte[].class), anyString(), anyString());
		GameScreen screen = HeadlessGame.start(new MyGdxGame(resolver));
		return screen.multiplayerManager;
	}

	/** Hands every message sent so far to its receiver, and returns the last one. */
	private byte[] deliver() {
		byte[] last = null;
		// Replies sent while a message is handled join the queue and are delivered in the same
		// call, so a whole exchange such as sync finishes here.
		while (!inFlight.isEmpty()) {
			Object[] m = inFlight.poll();
			last = (byte[]) m[2];
			(m[1].equals("host") ? host : client).handleNetworkMessage((String) m[0], last);
		}
		return last;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = NetworkedGameManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int[] course(NetworkedGameManager m) {
		int[] c = new int[m.networkObstacleList.size() * 3];
		int i = 0;
		for (NetworkObstacle o : m.networkObstacleList) {
			c[i++] = o.worldX;
			c[i++] = o.height;
			c[i++] = o.openingHeight;
		}
		return c;
	}

	@Before
	public void joinTheRoom() {
		HeadlessGame.clearPrefs();
		host = manager("host");
		client = manager("client");
		clientAtHost = new NetworkedPlayer("client", "Bob");
		hostAtClient = new NetworkedPlayer("host", "Alice");
		// Both sides name "host" as host. Each sees the other only through the NetworkedPlayer
		// kept in the test's fields, so updates can be checked there.
		host.createRoom("host", new NetworkedPlayer("host", "Alice"), "room", Collections.singletonList(clientAtHost));
		client.createRoom("host", new NetworkedPlayer("client", "Bob"), "room", Collections.singletonList(hostAtClient));
	}

	@Test
	public void raceRunsTheHostsCourseAndEndsWithTheHostsResults() throws Exception {
		// Before any delivery the client waits in GAME_SYNC. Afterwards it holds the host's 50
		// obstacles in the same order and is counting down.
		assertEquals(MultiplayerState.GAME_SYNC, field(client, "currentMultiplayerState"));
		deliver();
		assertEquals(50, client.networkObstacleList.size());
		assertArrayEquals(course(host), course(client));
		assertEquals(MultiplayerState.GAME_COUNTDOWN, field(client, "currentMultiplayerState"));

		// Both count down from 10, then play and send their positions
		for (int i = 0; i < 20; i++) {
			// 20 rounds of 0.5 s cover the 10 s countdown.
			host.update(0.5f, 0f);
			client.update(0.5f, 0f);
		}
		assertEquals(MultiplayerState.GAME_PLAY, field(host, "currentMultiplayerState"));
		client.localPlayer.setScore(3);
		// The client's position message carries score 3, and the host places the client's sprite
		// at the screen X of its world X, within 0.5.
		client.update(0.02f, 5f);
		deliver();
		assertEquals(3, clientAtHost.getScore());
		assertTrue(clientAtHost.getWorldX() > 0);
		assertEquals(host.translateWorldToScreen(clientAtHost.getWorldX(), 0).x, clientAtHost.getBirdSprite().getX(), 0.5f);

		// The end: the client's final score goes to the host, the host's results to the client
		host.localPlayer.setScore(1);
		client.localPlayer.setScore(4);
		// Both clocks pass 60 s. The first delivery takes the client's final score of 4 to the
		// host; after a 5 s host update, the second delivery carries the results back.
		client.updateGameTime(60f);
		host.updateGameTime(60f);
		deliver();
		host.update(5f, 0f);
		deliver();
		assertEquals(MultiplayerState.GAME_RESULTS, field(client, "currentMultiplayerState"));
		NetworkedPlayer[] atHost = (NetworkedPlayer[]) field(host, "sortedResults");
		NetworkedPlayer[] atClient = (NetworkedPlayer[]) field(client, "sortedResults");
		// Both sides sort results lowest score first: host with 1, then client with 4.
		assertEquals("host", atHost[0].getParticipantId());
		assertEquals("client", atHost[1].getParticipantId());
		assertEquals(4, atHost[1].getScore());
		assertEquals("host", atClient[0].getParticipantId());
		assertEquals(1, atClient[0].getScore());
		assertEquals("client", atClient[1].getParticipantId());
	}

	@Test
	public void countdownFollowsTheHostsClock() throws Exception {
		// The host's clock runs 100 s ahead of the client's
		long ahead = 100000;
		// The first queued message holds the rules. Its long at byte offset 1, after the one-byte
		// type, is raised by 100000 ms before the client sees it.
		byte[] rules = (byte[]) inFlight.poll()[2];
		ByteBuffer.wrap(rules).putLong(1, ByteBuffer.wrap(rules).getLong(1) + ahead);
		client.handleNetworkMessage("host", rules);
		byte[] ping = (byte[]) inFlight.poll()[2];
		// The reply is 9 bytes: the ping's type byte, then its timestamp plus the same 100000 ms.
		byte[] reply = ByteBuffer.allocate(9).put(ping[0]).putLong(ByteBuffer.wrap(ping).getLong(1) + ahead).array();
		client.handleNetworkMessage("host", reply);
		assertEquals(MultiplayerState.GAME_COUNTDOWN, field(client, "currentMultiplayerState"));
		// After the shifted reply, the client is counting down with a value within 1 of zero.
		assertEquals(0, (Double) field(client, "currentCountDown"), 1);
	}

	@Test
	public void hostFarAheadOfTheOthersKeepsGettingCourse() throws Exception {
		deliver();
		for (int i = 0; i < 20; i++) {
			host.update(0.5f, 0f);
		}
		assertEquals(MultiplayerState.GAME_PLAY, field(host, "currentMultiplayerState"));
		// Only the host moves, to world X 30000, far past the client.
		host.localPlayer.setWorldX(30000);
		for (int i = 0; i < 60; i++) {
			// Each frame resets velocity and sets Y to mid-screen, which keeps the bird alive.
			host.localPlayer.setVelocity(0);
			host.localPlayer.getBirdSprite().setY(HeadlessGame.HEIGHT / 2f);
			host.update(0.001f, 0f);
		}
		// Obstacles are still generated beyond the host's own position.
		assertTrue(host.networkObstacleList.peekLast().worldX > host.localPlayer.getWorldX());
	}

	@Test
	public void shortTruncatedAndUnknownMessagesAreIgnored() throws Exception {
		byte[] rules = deliver();
		int queued = client.networkObstacleList.size();

		client.handleNetworkMessage("host", new byte[0]);
		// An empty message and the rules less their last byte leave the obstacle queue as it was.
		client.handleNetworkMessage("host", Arrays.copyOf(rules, rules.length - 1));
		assertEquals(queued, client.networkObstacleList.size());

		client.sendPositionUpdate(false);
		byte[] position = (byte[]) inFlight.poll()[2];
		// A position cut to 16 bytes and one from an unknown sender both leave the client's world
		// X at 0; only the whole message from the client moves it.
		host.handleNetworkMessage("client", Arrays.copyOf(position, 16));
		host.handleNetworkMessage("stranger", position);
		assertEquals(0f, clientAtHost.getWorldX(), 0f);
		host.handleNetworkMessage("client", position);
		assertTrue(clientAtHost.getWorldX() > 0);

		// Results: truncated, naming a stranger
		host.sendFinalResults();
		byte[] results = (byte[]) inFlight.poll()[2];
		// Results less their last 2 bytes, and results with the last byte changed to 'x', both
		// leave sortedResults null.
		client.handleNetworkMessage("host", Arrays.copyOf(results, results.length - 2));
		byte[] stranger = results.clone();
		stranger[stranger.length - 1] = 'x';
		client.handleNetworkMessage("host", stranger);
		assertNull(field(client, "sortedResults"));
	}

	@Test
	public void onlyTheHostSetsRulesAndResults() throws Exception {
		byte[] rules = deliver();
		int queued = client.networkObstacleList.size();
		// Rules sent by the client, not the host, are ignored.
		client.handleNetworkMessage("client", rules);
		assertEquals(queued, client.networkObstacleList.size());

		host.sendFinalResults();
		byte[] results = (byte[]) inFlight.poll()[2];
		host.handleNetworkMessage("client", results);
		// Results sent by the client are ignored, whether they reach the host or the client
		// itself.
		client.handleNetworkMessage("client", results);
		assertNull(field(client, "sortedResults"));
	}
}
