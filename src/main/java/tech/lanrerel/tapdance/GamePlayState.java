/*
 * Every field round-trips through libGDX Json, so each field type must be one that Json can write
 * and read back.
 */
package tech.lanrerel.tapdance;

import com.badlogic.gdx.math.Circle;

/**
 * Snapshot of a round that pause() writes to prefs as JSON and resume() reads back.
 */
public class GamePlayState {
    public GameState gameState;
    public Circle[] spotLights;
    /**
     * Index into spotLights of the spotlight that is not lit.
     */
    public int backstageSpotLight;
    public float spotlightDutyCycle;
    public float minimumSpotlightDutyCycle;
    public int score;
    public int game_score;
    public long start_total_score;
    public int games_played;
    public boolean new_high_score;
    public long lastSwitchTime;
}
