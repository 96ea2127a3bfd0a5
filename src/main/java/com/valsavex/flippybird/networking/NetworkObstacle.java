package com.valsavex.flippybird.networking;

/** Ez az osztály az akadály tulajdonságait határozza meg*/
public class NetworkObstacle {
    public int openingHeight;
    public int height;
    public int worldX;
}
