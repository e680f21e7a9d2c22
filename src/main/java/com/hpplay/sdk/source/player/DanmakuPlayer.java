package com.hpplay.sdk.source.player;

public class DanmakuPlayer extends AirPlayPlayer {
}
