/*
 * The splash gives way to the home screen after two seconds.
 */
package tech.lanrerel.tapdance;

/**
 * The four states that TapDanceGame.render() switches on.
 */
public enum GameState {
    SplashScreen,
    HomeScreen,
    Playing,
    GameOver
}
