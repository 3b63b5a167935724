/*
 * Each test starts from cleared preferences and a fresh spied DesktopServices, builds the game as
 * the launcher does, and moves it through splash, home, play and game over with taps, scripted
 * fingers, real sleeps and direct render() calls. Rounds are mostly entered by storing a
 * GamePlayState and resuming, and checked by pausing and reading the stored state back. The tests
 * therefore see the game only through preferences, music volume and platform calls: volume 0.8
 * marks play, and 0.5 marks the menus.
 */
package tech.lanrerel.tapdance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.IntBuffer;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Json;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;

import tech.lanrerel.tapdance.desktop.DesktopServices;

/**
 * Drives the game in libGDX's headless backend with a mocked GL, a 600x1000 screen like the
 * launcher's window, and a scripted two-finger input. Coordinates passed to the helpers are
 * bottom-up, as the game draws.
 */
class TapDanceGameTest {

    private static final int WIDTH = 600;
    private static final int HEIGHT = 1000;
    // Button centres for this screen size and the placeholder images
    private static final float[] MUSIC = {84, 84};
    private static final float[] NO_ADS = {228, 84};
    private static final float[] LEADERBOARD = {372, 84};
    private static final float[] ACHIEVEMENTS = {516, 84};
    private static final float[] REPLAY = {300, 500};
    private static final float[] RATE = {300, 85};
    private static final float[] FB = {500, 60};
    private static final float[] TWITTER = {100, 60};
    // The two starting spotlights
    private static final float[] SPOT_0 = {200, HEIGHT / 3f};
    private static final float[] SPOT_1 = {400, HEIGHT / 3f};

    /**
     * A spy, so the real stub runs (the paid purchase included) while its calls can still be
     * verified.
     */
    private DesktopServices platform;
    private Music music;
    private Input input;
    private Preferences prefs;

    @BeforeAll
    static void startBackend() {
        // Creating the application sets Gdx.app, which setUp() needs for preferences; the game is
        // not its listener and runs only through the calls the tests make.
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = -1;
        new HeadlessApplication(new ApplicationAdapter() {}, config);
    }

    @BeforeEach
    void setUp() {
        // SpriteBatch and ShapeRenderer compile shaders when they are created; the mock hands out
        // id 1 and reports every compile and link as successful, so creation succeeds without a
        // GPU.
        GL20 gl = mock(GL20.class);
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        Answer<Void> compiled = invocation -> {
            int pname = invocation.getArgument(1);
            if(pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS) {
                // Writes 1 into the first slot of the buffer the caller reads the status from;
                // other queries leave the buffer untouched.
                invocation.<IntBuffer>getArgument(2).put(0, 1);
            }
            return null;
        };
        doAnswer(compiled).when(gl).glGetShaderiv(anyInt(), anyInt(), any());
        doAnswer(compiled).when(gl).glGetProgramiv(anyInt(), anyInt(), any());
        Gdx.gl = gl;
        Gdx.gl20 = gl;
        // Only width and height are stubbed; other Graphics calls return Mockito defaults such as
        // 0.
        Gdx.graphics = mock(Graphics.class);
        when(Gdx.graphics.getWidth()).thenReturn(WIDTH);
        when(Gdx.graphics.getHeight()).thenReturn(HEIGHT);
        input = mock(Input.class);
        Gdx.input = input;
        music = mock(Music.class);
        Gdx.audio = mock(Audio.class);
        // Every track the game loads is this one mock, so its volume and play calls can be
        // verified.
        when(Gdx.audio.newMusic(any())).thenReturn(music);

        prefs = Gdx.app.getPreferences("tapdance");
        // Cleared and flushed so that no music flag, score or stored round carries over between
        // tests.
        prefs.clear();
        prefs.flush();
        platform = spy(new DesktopServices());
    }

    /** Builds and creates the game as the desktop launcher does. */
    private TapDanceGame startGame(GameConfig config) {
        TapDanceGame game = new TapDanceGame(platform, config);
        // Set as the launcher sets it, so a paid purchase reaches removeAds().
        platform.game = game;
        game.create();
        return game;
    }

    /** A started game brought back with nothing stored, which shows the home screen. */
    private TapDanceGame home(GameConfig config) {
        TapDanceGame game = startGame(config);
        game.resume();
        return game;
    }

    private static GameConfig shortCycles() {
        // Cycles of tens of milliseconds let a spotlight switch happen within a short sleep.
        GameConfig config = new GameConfig();
        config.initial_spotlight_duty_cycle = 40;
        config.initial_minimum_spotlight_duty_cycle = 20;
        config.absolute_minimum_spotlight_duty_cycle = 10;
        config.minimum_spotlight_duty_cycle_drop = 5;
        config.spotlight_duty_cycle_decay_rate = 0.5f;
        return config;
    }

    /** A round in the given state, on the starting spotlights with the third one backstage. */
    private static GamePlayState round(GameState gameState, int score) {
        GamePlayState state = new GamePlayState();
        state.gameState = gameState;
        // Each circle has radius 100; the third sits at (300, 800), where the last test puts a
        // finger to touch something unlit.
        state.spotLights = new Circle[] {new Circle(SPOT_0[0], SPOT_0[1], 100), new Circle(SPOT_1[0], SPOT_1[1], 100),
                new Circle(300, 800, 100)};
        state.backstageSpotLight = 2;
        // A 3000 ms cycle keeps the spotlights from switching during a test unless the test sets a
        // shorter one.
        state.spotlightDutyCycle = 3000;
        state.minimumSpotlightDutyCycle = 1500;
        state.score = score;
        state.game_score = score;
        return state;
    }

    /** Stores the round as pause() does and resumes the game into it. */
    private void resume(TapDanceGame game, GamePlayState state) {
        // Written under the key pause() uses, so resume() loads it as its own snapshot.
        prefs.putString("game_play_state", new Json().toJson(state));
        prefs.flush();
        game.resume();
    }

    /** Pauses the game and reads back the round it stored. */
    private GamePlayState pause(TapDanceGame game) {
        game.pause();
        return new Json().fromJson(GamePlayState.class, prefs.getString("game_play_state"));
    }

    private void touch(int pointer, float[] at) {
        when(input.isTouched(pointer)).thenReturn(true);
        when(input.getX(pointer)).thenReturn((int) at[0]);
        // Input y runs top-down, so a centre at y 84 is reported as 916.
        when(input.getY(pointer)).thenReturn(HEIGHT - (int) at[1]);
    }

    private void lift(int pointer) {
        when(input.isTouched(pointer)).thenReturn(false);
    }

    private void tap(TapDanceGame game, float[] at) {
        // Always pointer 0 and button 0; the game acts on the release.
        game.touchUp((int) at[0], HEIGHT - (int) at[1], 0, 0);
    }

    private void render(TapDanceGame game, int frames) {
        for(int i = 0; i < frames; i++) {
            game.render();
        }
    }

    private void switchSpotlights(TapDanceGame game, long cycle) throws InterruptedException {
        // The extra 20 ms leaves a margin, so the single render() that follows lands after the
        // switch time.
        Thread.sleep(cycle + 20);
        game.render();
    }

    @Test
    void startShowsTheSplashAndThenTheHomeScreen() throws InterruptedException {
        TapDanceGame game = startGame(new GameConfig());
        // create() signs in and starts the music at menu volume.
        verify(platform).signIn();
        verify(music).setVolume(0.5f);
        verify(music).play();

        game.render();
        tap(game, MUSIC);
        assertFalse(prefs.contains("music_enabled"), "the splash takes no buttons");

        // This is past the two-second splash, so the render() below moves the game to the home
        // screen.
        Thread.sleep(2100);
        game.render();
        tap(game, MUSIC);
        assertTrue(prefs.contains("music_enabled"), "the home screen follows after 2 s");
    }

    @Test
    void musicButtonFlipsTheStoredFlagAndTheVolume() {
        TapDanceGame game = home(new GameConfig());
        // create() also set 0.5, so without this the verify for the second tap would see two
        // calls.
        clearInvocations(music);

        tap(game, MUSIC);
        // The default is the opposite of the expected value, so a missing key fails the check.
        assertFalse(prefs.getBoolean("music_enabled", true));
        verify(music).setVolume(0f);

        tap(game, MUSIC);
        assertTrue(prefs.getBoolean("music_enabled", false));
        verify(music).setVolume(0.5f);

        // The next start keeps the setting
        tap(game, MUSIC);
        // Cleared so that only the new game's create() is checked for the stored off setting.
        clearInvocations(music);
        startGame(new GameConfig());
        verify(music).setVolume(0f);
    }

    @Test
    void twoFingersOnTheStartingSpotlightsPlayARound() throws InterruptedException {
        // Short cycles let one switch happen within a 60 ms sleep.
        TapDanceGame game = home(shortCycles());

        // Both fingers on one spotlight do not start play
        touch(0, SPOT_0);
        touch(1, SPOT_0);
        // Volume 0.8 is taken as the sign that play started.
        game.render();
        verify(music, never()).setVolume(0.8f);

        // Either pairing starts it
        touch(0, SPOT_1);
        // Finger 0 is now on SPOT_1 and finger 1 still on SPOT_0, the reverse of the pairing the
        // other tests use.
        game.render();
        verify(music).setVolume(0.8f);

        switchSpotlights(game, 40);
        // A score of 1 beats the stored high score of 0 and is saved at once.
        assertEquals(1, prefs.getLong("high_score", 0));
        GamePlayState state = pause(game);
        assertEquals(GameState.Playing, state.gameState);
        assertEquals(1, state.score);
        // Cycle 40 moves halfway toward the floor of 20 at rate 0.5, which gives 30.
        assertEquals(30, state.spotlightDutyCycle, 0.001f);
        // The retiring spotlight goes backstage
        assertEquals(0, state.backstageSpotLight);
    }

    @Test
    void aNewSpotlightKeepsClearOfTheOneThatStays() throws InterruptedException {
        TapDanceGame game = startGame(new GameConfig());
        touch(0, SPOT_0);
        touch(1, SPOT_1);
        GamePlayState state = round(GameState.Playing, 0);
        state.spotlightDutyCycle = 20;
        // New positions are random, so twenty switches, each from the same resumed round, sample
        // them.
        for(int i = 0; i < 20; i++) {
            resume(game, state);
            switchSpotlights(game, 20);
            Circle[] spots = pause(game).spotLights;
            // After the switch, index 2 holds the new spotlight and index 1 the one that stayed;
            // their centres must be at least 2.12 radii, that is 212, apart.
            assertTrue(Vector2.dst(spots[2].x, spots[2].y, spots[1].x, spots[1].y) >= 2.12f * 100);
        }
    }

    @Test
    void noFingerForTenFramesEndsTheRound() {
        TapDanceGame game = startGame(new GameConfig());
        prefs.putLong("cumulative_score", 40);
        // No finger is scripted, so the mocked isTouched() answers false from the first frame.
        GamePlayState state = round(GameState.Playing, 7);
        state.games_played = 2;
        resume(game, state);
        clearInvocations(music);

        // Nine frames without a finger leave the round running; the tenth ends it.
        render(game, 9);
        assertFalse(prefs.contains("games_played"));
        game.render();
        // The stored total of 40 plus this round's 7.
        assertEquals(47, prefs.getLong("cumulative_score", 0));
        // The stored round had 2 games played, and the end adds one.
        assertEquals(3, prefs.getInteger("games_played", 0));
        verify(music).setVolume(0.5f);
        verify(platform, never()).submitScore(anyInt());

        // The same round flagged as a new high score: its end submits 7.
        state.new_high_score = true;
        resume(game, state);
        render(game, 10);
        verify(platform).submitScore(7);
    }

    @Test
    void achievementsUnlockOnceWhenCrossed() throws InterruptedException {
        TapDanceGame game = startGame(new GameConfig());
        touch(0, SPOT_0);
        touch(1, SPOT_1);
        // Score 99, so one switch reaches 100, while the total 800 + 100 stays under 1000.
        GamePlayState state = round(GameState.Playing, 99);
        state.start_total_score = 800;
        // With cycle and floor both 20, the cycle stays 20 after each switch, so every 40 ms sleep
        // brings one more switch.
        state.spotlightDutyCycle = 20;
        state.minimumSpotlightDutyCycle = 20;

        resume(game, state);
        switchSpotlights(game, 20);
        verify(platform).unlockAchievementScore100();
        verify(platform, never()).unlockAchievementTotScore1000();
        // This stored flag is what keeps a later round from unlocking the achievement again.
        assertTrue(prefs.getBoolean("score_100", false));

        // A later round crossing both again unlocks only the total
        state.start_total_score = 995;
        resume(game, state);
        switchSpotlights(game, 20);
        // A second switch takes the score to 101, still short of 150.
        switchSpotlights(game, 20);
        // verify counts every call since setUp(), so a single call in all shows the score
        // achievement was not unlocked again, while 995 + 100 passing 1000 unlocks the total.
        verify(platform).unlockAchievementScore100();
        verify(platform).unlockAchievementTotScore1000();
        verify(platform, never()).unlockAchievementScore150();
    }

    @Test
    void gameOverButtonsReplayRateAndShare() {
        TapDanceGame game = startGame(new GameConfig());
        // Game over with score 12, the value the Twitter share must carry.
        resume(game, round(GameState.GameOver, 12));
        game.render();

        tap(game, RATE);
        verify(platform).rateGame();
        tap(game, FB);
        verify(platform).shareToFB();
        tap(game, TWITTER);
        verify(platform).shareToTwitter(12);

        tap(game, REPLAY);
        GamePlayState state = pause(game);
        assertEquals(GameState.HomeScreen, state.gameState);
        assertEquals(0, state.score);
        // Replay puts the third spotlight backstage again, as in a new round.
        assertEquals(2, state.backstageSpotLight);

        // About one replay in five shows an ad
        for(int i = 0; i < 100; i++) {
            resume(game, round(GameState.GameOver, 12));
            tap(game, REPLAY);
        }
        verify(platform, atLeastOnce()).showAd();
    }

    @Test
    void homeButtonsReachThePlatformAndAPaidPurchaseRemovesAds() {
        TapDanceGame game = home(new GameConfig());
        tap(game, LEADERBOARD);
        verify(platform).showLeaderboard();
        tap(game, ACHIEVEMENTS);
        verify(platform).showAchievements();

        tap(game, NO_ADS);
        verify(platform).purchaseNoAds();
        // Unpaid, the stub completes nothing, so no flag is stored.
        assertFalse(prefs.contains("no_ads"));

        // Once paid, the stub calls removeAds() on the game, which stores no_ads.
        platform.paid = true;
        tap(game, NO_ADS);
        assertTrue(prefs.getBoolean("no_ads", false));
        // With no_ads stored, none of a hundred replays shows an ad.
        for(int i = 0; i < 100; i++) {
            resume(game, round(GameState.GameOver, 12));
            tap(game, REPLAY);
        }
        verify(platform, never()).showAd();
    }

    @Test
    void pauseAndResumeKeepTheRound() throws InterruptedException {
        // Native buffer bytes before the game exists, for the final check after dispose().
        long nativeBytes = BufferUtils.getAllocatedBytesUnsafe();
        TapDanceGame game = home(shortCycles());
        touch(0, SPOT_0);
        touch(1, SPOT_1);
        game.render();
        switchSpotlights(game, 40);
        GamePlayState paused = pause(game);
        long pausedBytes = BufferUtils.getAllocatedBytesUnsafe();

        game.resume();
        // The batch and the shape renderer made again at resume replace the old ones
        assertEquals(pausedBytes, BufferUtils.getAllocatedBytesUnsafe());
        GamePlayState resumed = pause(game);
        assertEquals(GameState.Playing, resumed.gameState);
        assertEquals(1, resumed.score);
        assertEquals(paused.backstageSpotLight, resumed.backstageSpotLight);
        for(int i = 0; i < 3; i++) {
            // Circle equality compares centre and radius, so the positions came back exactly.
            assertEquals(paused.spotLights[i], resumed.spotLights[i]);
        }

        // With nothing stored, resume() shows the home screen
        prefs.clear();
        game.resume();
        // The music button answers on the home screen, so the stored flag shows where resume()
        // went.
        tap(game, MUSIC);
        assertTrue(prefs.contains("music_enabled"));

        // Closing pauses and then disposes, which releases them all
        game.pause();
        game.dispose();
        // Back to the count from before startGame(), so no native buffer is left.
        assertEquals(nativeBytes, BufferUtils.getAllocatedBytesUnsafe());
    }

    @Test
    void minimumCycleDropsEveryFiftyPointsDownToTheAbsoluteMinimum() throws InterruptedException {
        GameConfig config = new GameConfig();
        // An absolute minimum of 25 and a drop of 10 every fifty points.
        config.absolute_minimum_spotlight_duty_cycle = 25;
        config.minimum_spotlight_duty_cycle_drop = 10;
        TapDanceGame game = startGame(config);
        // Score 49 with cycle and floor both 40, so the first switch reaches 50 and the decay
        // leaves the cycle at 40.
        GamePlayState state = round(GameState.Playing, 49);
        state.spotlightDutyCycle = 40;
        state.minimumSpotlightDutyCycle = 40;

        resume(game, state);
        switchSpotlights(game, 40);
        // At 50 the floor drops to 40 - 10 = 30.
        assertEquals(30, pause(game).minimumSpotlightDutyCycle, 0.001f);
        game.resume();
        // Score 51 is not a new multiple of fifty, so the floor stays 30.
        switchSpotlights(game, 40);
        assertEquals(30, pause(game).minimumSpotlightDutyCycle, 0.001f);

        state.score = 99;
        state.minimumSpotlightDutyCycle = 30;
        resume(game, state);
        switchSpotlights(game, 40);
        // At 100 the drop would give 20, which is below the absolute minimum, so the floor becomes
        // 25.
        assertEquals(25, pause(game).minimumSpotlightDutyCycle, 0.001f);
    }

    @Test
    void aFingerOutsideTheLitSpotlightsEndsTheRound() {
        TapDanceGame game = startGame(new GameConfig());
        // Playing on the 3000 ms cycle from round(), so no switch happens in the frames below.
        resume(game, round(GameState.Playing, 3));

        // One finger held on a lit spotlight keeps the round going
        touch(0, SPOT_0);
        // Twenty frames, twice the ten that end a round with no finger down.
        render(game, 20);
        assertFalse(prefs.contains("games_played"));

        // The backstage spotlight is not lit
        touch(1, new float[] {300, 800});
        // Ten frames with this finger down end the round, counting the first game played.
        render(game, 10);
        assertEquals(1, prefs.getInteger("games_played", 0));
    }
}
