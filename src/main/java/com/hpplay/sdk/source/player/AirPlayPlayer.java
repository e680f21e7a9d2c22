package com.hpplay.sdk.source.player;

public class AirPlayPlayer extends BasePlayer {
    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void seekTo(int msec) {
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public void addVolume() {
    }

    @Override
    public void subVolume() {
    }
}
