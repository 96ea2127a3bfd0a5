/*
 * Declares callbacks for room creation, cancelled waits, successful coin purchases and incoming
 * raw player messages, which implementations handle as each event arrives.
 */
package com.valsavex.flippybird.networking;

import java.util.List;

public interface NetworkReceiver {
    public enum PURCHASE_PRODUCT {
        Coins_1000(1000),
        Coins_5000(5000),
        Coins_10000(10000),
        Coins_50000(50000);

        /**
         * Coin amount each constant carries, e.g. Coins_5000 holds 5000.
         */
        private int value;

        public int getValue() {
            return value;
        }

        PURCHASE_PRODUCT(int value) {
            this.value = value;
        }
    }

    void createRoom(String hostParticipantId, NetworkedPlayer localPlayer, String roomId, List<NetworkedPlayer> networkPlayers);

    void cancelWait();

    void purchaseSuccessful(PURCHASE_PRODUCT product);

    void handleNetworkMessage(String playerId, byte[] message);
}
