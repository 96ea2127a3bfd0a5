/*
 * Stand-in for the real-time multiplayer room service, a game server that can't be had here. It
 * joins two game processes on one machine over a socket: create listens and waits for one player
 * (that process is the host), join connects, quick match joins where someone waits, else creates.
 * Where to meet is the system property "flippybird.room" (host:port), by default localhost:47800.
 * On connecting, both sides exchange a participant id and a player name; then each message is a
 * frame of its length followed by its bytes.
 */
package com.valsavex.flippybird.desktop;

import com.badlogic.gdx.Gdx;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public class RoomStandIn {

	/** What the room tells its player; called on the room's own thread. */
	public interface Listener {
		void joined(String hostId, String peerId, String peerName);

		void noRoom(String reason);

		void message(String peerId, byte[] bytes);
	}

	// Unique to this process
	public final String localId = UUID.randomUUID().toString().substring(0, 8);
	private final String localName;
	private final Listener listener;
	private ServerSocket server;
	private Socket socket;
	private DataOutputStream out;

	public RoomStandIn(String localName, Listener listener) {
		this.localName = localName;
		this.listener = listener;
	}

	private static InetSocketAddress address() {
		String[] where = System.getProperty("flippybird.room", "localhost:47800").split(":");
		return new InetSocketAddress(where[0], Integer.parseInt(where[1]));
	}

	public void create() {
		start(false, true);
	}

	public void join() {
		start(true, false);
	}

	public void quickMatch() {
		start(true, true);
	}

	private void start(final boolean tryJoin, final boolean tryCreate) {
		new Thread("room") {
			@Override
			public void run() {
				try {
					if (tryJoin) {
						try {
							Socket s = new Socket();
							s.connect(address(), 2000);
							connected(s, false);
							return;
						} catch (IOException e) {
							if (!tryCreate) {
								throw e;
							}
						}
					}
					ServerSocket ss = new ServerSocket();
					ss.bind(address());
					synchronized (RoomStandIn.this) {
						server = ss;
					}
					Gdx.app.log("Room", "waiting for a player on " + address());
					Socket s = ss.accept();
					ss.close();
					connected(s, true);
				} catch (IOException e) {
					leave();
					listener.noRoom(e.getMessage());
				}
			}
		}.start();
	}

	private void connected(Socket s, boolean isHost) throws IOException {
		s.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(s.getInputStream());
		synchronized (this) {
			socket = s;
			out = new DataOutputStream(s.getOutputStream());
			out.writeUTF(localId);
			out.writeUTF(localName);
			out.flush();
		}
		String peerId = in.readUTF();
		String peerName = in.readUTF();
		Gdx.app.log("Room", "joined by " + peerName);
		listener.joined(isHost ? localId : peerId, peerId, peerName);
		try {
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				listener.message(peerId, frame);
			}
		} catch (IOException e) {
			Gdx.app.log("Room", "left the room");
		}
	}

	public synchronized void send(byte[] bytes) {
		if (out == null) {
			return;
		}
		try {
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			Gdx.app.log("Room", "send failed: " + e.getMessage());
		}
	}

	public synchronized void leave() {
		try {
			if (server != null) {
				server.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Gdx.app.log("Room", "close failed: " + e.getMessage());
		}
		server = null;
		socket = null;
		out = null;
	}
}
