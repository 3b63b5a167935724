/*
 * Runs a two-finger tap game on libGDX in which the player keeps fingers inside two of three
 * circular spotlights while the spotlights move and speed up. render() drives a state machine that
 * goes from the splash screen to the home screen, then to play and game over, reading touches by
 * polling Gdx.input; touchUp() handles button taps on the home and game-over screens. Score, high
 * score, cumulative score and achievement flags are kept in one Preferences store, and platform
 * actions such as sign-in, ads, leaderboards and sharing go through the AndroidInterface held by
 * the game. pause() saves the play state as JSON and releases assets, and resume() reloads the
 * assets and restores that state. The assets are built in loadVariables(), so create() or resume()
 * must run before anything is drawn.
 */
package tech.lanrerel.tapdance;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Acts as both the application listener and its own input processor: create() registers this
 * instance with Gdx.input, so touchUp() receives button taps while render() polls the live touch
 * positions.
 */
public class TapDanceGame extends ApplicationAdapter implements InputProcessor {

    /**
     * Log tag for the tuning values printed in create() and for the ad attempt in touchUp().
     */
    private static final String TAG = "TapDanceGame";
    // Asset related variables
    private SpriteBatch batch;

    /**
     * Each texture below is created in loadVariables() and released in disposeAssets(), so each
     * one is rebuilt every time the app resumes.
     */
    private Texture bkc_img;
    private Texture title_img;
    private Texture music_enabled_img;
    private Texture music_disabled_img;
    private Texture no_ads_img;
    private Texture leaderboard_img;
    private Texture acheivements_img;
    private Texture replay_img;
    private Texture rate_img;
    private Texture fb_img;
    private Texture twitter_img;

    /**
     * One texture per spotlight index, in the order red, green and blue; index i here draws
     * spotLights[i].
     */
    private Texture[] spotlight_texs = new Texture[3];
    /**
     * Each sprite takes a 256x256 region of its texture and is resized to the spotlight diameter
     * on every draw.
     */
    private Sprite[] spotlight_sprites = new Sprite[3];

    /**
     * Looping background track; its volume, not play or stop, switches it on and off, at 0.5 on
     * menus, 0.8 during play and 0 when disabled.
     */
    private Music music;
    private BitmapFont font;

    // SharedPreferences Helpers
    private Preferences prefs;

    /**
     * Name of the Preferences store that holds every key below, including the JSON play-state
     * snapshot.
     */
    private final String PREFS_NAME = "tapdance";

    /**
     * Sum of the final scores of all finished games; it is written at game over and read as the
     * baseline for the cumulative achievements.
     */
    private final String KEY_CUMULATIVE_SCORE = "cumulative_score";
    private final String KEY_MUSIC_ENABLED = "music_enabled";
    private final String KEY_HIGH_SCORE = "high_score";
    private final String KEY_GAMES_PLAYED = "games_played";
    private final String KEY_NO_ADS = "no_ads";
    private final String KEY_SCORE_100 = "score_100";
    private final String KEY_SCORE_150 = "score_150";
    private final String KEY_SCORE_200 = "score_200";
    private final String KEY_SCORE_300 = "score_300";
    private final String KEY_SCORE_500 = "score_500";
    private final String KEY_TOTAL_SCORE_1000 = "total_score_1000";
    private final String KEY_TOTAL_SCORE_2500 = "total_score_2500";
    private final String KEY_TOTAL_SCORE_5000 = "total_score_5000";
    private final String KEY_TOTAL_SCORE_7500 = "total_score_7500";
    private final String KEY_TOTAL_SCORE_10000 = "total_score_10000";
    /**
     * Holds the JSON form of a GamePlayState written by pause() and read by resume().
     */
    private final String KEY_GAMEPLAY_STATE = "game_play_state";


    // Constants
    private float SPOTLIGHT_RADIUS = 128;
    /**
     * Radius of the translucent circle drawn under each finger; create() sets it to 0.8 times the
     * spotlight radius.
     */
    private float TOUCH_CIRCLE_RADIUS = 100;
    /**
     * Minimum distance between centres when a spotlight is moved; create() sets it to 2.12 radii,
     * which is more than a diameter, so a new spotlight never overlaps the one that stays on
     * stage.
     */
    private float MULTITOUCH_THRESH = 320;
    /**
     * Chance, per tap on replay, that an ad is requested, unless the no-ads flag is set.
     */
    private final float AD_PROBABILITY = 0.2f;

    //Game variables
    private int score;
    /**
     * Final score shown on the game-over screen; unlike score, resetGame() leaves it alone, so it
     * still holds the result while the game-over screen keeps calling resetGame().
     */
    private int game_score;
    /**
     * Cumulative score as stored when the game was reset; the cumulative achievements add the
     * running game_score to it, so the game in progress is not counted twice before it is saved at
     * game over.
     */
    private long start_total_score;
    /**
     * Set once the running game beats the stored high score; it picks the game-over banner and
     * decides whether the score is submitted.
     */
    private boolean new_high_score;
    /**
     * Games finished, loaded in resetGame() and saved incremented at each game over.
     */
    private int games_played;

    /**
     * Three spotlight circles in screen coordinates with the origin at the bottom left; two are on
     * stage and the one at backstageSpotLight is hidden.
     */
    private Circle[] spotLights = new Circle[3];
    /**
     * Index, from 0 to 2, of the hidden spotlight; during play the index after it, (b+1)%3, fades
     * out and the one after that, (b+2)%3, stays on stage.
     */
    private int backstageSpotLight;
    /**
     * Time in milliseconds of the last spotlight switch or state change; it is compared with
     * TimeUtils.millis() for the splash delay, the fade and the switch period.
     */
    private long lastSwitchTime;

    /**
     * Tuning values copied from GameConfig in the constructor; the duty-cycle values are in the
     * same milliseconds as the elapsed time they are compared with.
     */
    private final float INITIAL_SPOTLIGHT_DUTY_CYCLE;
    private final float INITIAL_MINIMUM_SPOTLIGHT_DUTY_CYCLE;
    private final float ABSOLUTE_MINIMUM_SPOTLIGHT_DUTY_CYCLE;
    private final float MINIMUM_SPOTLIGHT_DUTY_CYCLE_DROP;
    /**
     * Fraction of the gap above the minimum that stays after each switch; with 1000 ms, a minimum
     * of 500 and 0.9, the next period is 500 + 0.9 * 500 = 950 ms.
     */
    private final float SPOTLIGHT_DUTY_CYCLE_DECAY_RATE;
    /**
     * Current time between spotlight switches; it shrinks geometrically towards
     * minimumSpotlightDutyCycle.
     */
    private float spotlightDutyCycle;
    /**
     * Floor that the period converges to; every 50 points it drops by
     * MINIMUM_SPOTLIGHT_DUTY_CYCLE_DROP, but it does not go below
     * ABSOLUTE_MINIMUM_SPOTLIGHT_DUTY_CYCLE.
     */
    private float minimumSpotlightDutyCycle;

    /**
     * Consecutive frames without a valid touch; any valid frame resets it to 0.
     */
    private int multitouchFrameSkips;
    /**
     * Frames in a row without a valid touch that end the game, which lets a finger slip briefly
     * without losing.
     */
    private final int MULTITOUCH_FRAMES = 10;

    /**
     * Current screen; render() and touchUp() both branch on it.
     */
    private GameState gameState;

    /**
     * Tap areas in bottom-left screen coordinates, tested against touch points in touchUp() after
     * the Y axis is flipped.
     */
    private Rectangle musicRectangle;
    private Rectangle noAdsRectangle;
    private Rectangle replayRectangle;
    private Rectangle rateRectangle;
    private Rectangle fbRectangle;
    private Rectangle leaderboardsRectangle;
    private Rectangle acheivementsRectangle;
    private Rectangle twitterRectangle;

    // Others
    private ShapeRenderer shapeRenderer;
    /**
     * Bridge to platform services; it is called from create(), render(), touchUp() and
     * checkForAcheivements().
     */
    public AndroidInterface androidInterface;

    /**
     * Only stores the interface and the tuning values; nothing touching Gdx runs here, because
     * graphics and files are set up later in create().
     */
    public TapDanceGame(AndroidInterface androidInterface, GameConfig gameConfig) {
        super();
        this.androidInterface = androidInterface;
        this.INITIAL_SPOTLIGHT_DUTY_CYCLE = gameConfig.initial_spotlight_duty_cycle;
        this.INITIAL_MINIMUM_SPOTLIGHT_DUTY_CYCLE = gameConfig.initial_minimum_spotlight_duty_cycle;
        this.ABSOLUTE_MINIMUM_SPOTLIGHT_DUTY_CYCLE = gameConfig.absolute_minimum_spotlight_duty_cycle;
        this.MINIMUM_SPOTLIGHT_DUTY_CYCLE_DROP = gameConfig.minimum_spotlight_duty_cycle_drop;
        this.SPOTLIGHT_DUTY_CYCLE_DECAY_RATE = gameConfig.spotlight_duty_cycle_decay_rate;
    }

    /**
     * Builds the rendering objects, textures, tap rectangles, preferences and music, and is called
     * from create() and resume(); after pause() has released the textures and music, this builds
     * them again.
     */
    private void loadVariables() {
        // init other stuff
        if(batch != null) {
            // Made again on resume, so the ones from before are released first
            shapeRenderer.dispose();
            font.dispose();
            batch.dispose();
        }
        // The shape renderer, font and batch are rebuilt here too, which is why the block above
        // releases the old ones when the batch already exists.
        shapeRenderer = new ShapeRenderer();
        font = new BitmapFont(Gdx.files.internal("fonts/pursia.fnt"), false);
        batch = new SpriteBatch();
        bkc_img = new Texture("a_game_by_bkc.png");
        title_img = new Texture("title.png");

        // Home-screen icons sit in one row of four along the bottom edge with 25 px gaps.
        float homeScreenIconPadding = 25;
        float numIconsPerRow = 4;
        // Icon cell size is a quarter of the width after five gaps, with 100 px as the lower
        // bound; for example a 1080 px width gives (1080 - 125) / 4 = 238.75.
        float homeScreenIconSize = Math.max(100, (Gdx.graphics.getWidth() - 5*homeScreenIconPadding)/numIconsPerRow);
        music_enabled_img = new Texture("ic_volume_up_white_24dp.png");
        music_disabled_img = new Texture("ic_volume_off_white_24dp.png");
        // The four icons are centred on the screen by texture width and shifted by -3/2, -1/2,
        // +1/2 and +3/2 cells of size plus padding, so the music icon is leftmost and the
        // achievements icon rightmost.
        musicRectangle = new Rectangle((Gdx.graphics.getWidth() - music_enabled_img.getWidth())/2f - (homeScreenIconSize + homeScreenIconPadding) * (numIconsPerRow - 1)/2,
                homeScreenIconPadding, homeScreenIconSize, homeScreenIconSize);
        no_ads_img = new Texture("no_ads.png");
        noAdsRectangle = new Rectangle((Gdx.graphics.getWidth() - no_ads_img.getWidth())/2f - (homeScreenIconSize + homeScreenIconPadding) * (numIconsPerRow - 3)/2,
                homeScreenIconPadding, homeScreenIconSize, homeScreenIconSize);
        leaderboard_img = new Texture("games_leaderboards_white.png");
        leaderboardsRectangle = new Rectangle((Gdx.graphics.getWidth() - leaderboard_img.getWidth())/2f + (homeScreenIconSize + homeScreenIconPadding) * (numIconsPerRow - 3)/2,
                homeScreenIconPadding, homeScreenIconSize, homeScreenIconSize);

        acheivements_img = new Texture("games_achievements_white.png");
        acheivementsRectangle = new Rectangle((Gdx.graphics.getWidth() - acheivements_img.getWidth())/2f + (homeScreenIconSize + homeScreenIconPadding) * (numIconsPerRow - 1)/2,
                homeScreenIconPadding, homeScreenIconSize, homeScreenIconSize);

        // The spotlight colours are tied to index 0, 1 and 2, so each spotlight keeps its colour
        // as it moves.
        spotlight_texs[0] = new Texture("spotlight_red.png");
        spotlight_sprites[0] = new Sprite(spotlight_texs[0], 0, 0, 256, 256);
        spotlight_texs[1] = new Texture("spotlight_green.png");
        spotlight_sprites[1] = new Sprite(spotlight_texs[1], 0, 0, 256, 256);
        spotlight_texs[2] = new Texture("spotlight_blue.png");
        spotlight_sprites[2] = new Sprite(spotlight_texs[2], 0, 0, 256, 256);

        replay_img = new Texture("replay.png");
        // The replay button is centred on the screen at its texture size.
        replayRectangle = new Rectangle((Gdx.graphics.getWidth() - replay_img.getWidth())/2f,
                (Gdx.graphics.getHeight() - replay_img.getHeight())/2f, replay_img.getWidth(), replay_img.getHeight());
        rate_img = new Texture("ic_star_rate_white_18dp.png");
        // The rate button is a fixed 150 px square centred at the bottom; the two share buttons
        // sit 200 px to its right and left.
        rateRectangle = new Rectangle((Gdx.graphics.getWidth() - 150)/2f, 10, 150, 150);
        fb_img = new Texture("fb_f_logo__white_100.png");
        fbRectangle = new Rectangle((Gdx.graphics.getWidth() - fb_img.getWidth())/2f + 200, 10, 100, 100);
        twitter_img = new Texture("twitter_logo_white_100.png");
        twitterRectangle = new Rectangle((Gdx.graphics.getWidth() - twitter_img.getWidth())/2f - 200, 10, 100, 100);

        // Load prefs
        prefs = Gdx.app.getPreferences(PREFS_NAME);

        // Load music
        music = Gdx.audio.newMusic(Gdx.files.internal("data/150413_World_Of_Reggaeton---free_download.mp3"));
        // Looping is set here, but playback is started by create() and resume() after this
        // returns.
        music.setLooping(true);

    }

    /**
     * Releases GPU and audio resources. The font, the batch and the shape renderer are not
     * included.
     * loadVariables() releases those before making them again, and dispose() at the end.
     */
    private void disposeAssets() {
        // Music is released here as well, so it has to be recreated by loadVariables() before
        // play() or setVolume() is called again.
        music.dispose();
        bkc_img.dispose();
        title_img.dispose();
        music_enabled_img.dispose();
        music_disabled_img.dispose();
        no_ads_img.dispose();
        leaderboard_img.dispose();
        acheivements_img.dispose();
        replay_img.dispose();
        rate_img.dispose();
        fb_img.dispose();
        twitter_img.dispose();
        // Loops over the whole array, so all three spotlight textures must exist, which
        // loadVariables() guarantees.
        for(int i=0; i < spotlight_texs.length; i++) {
            spotlight_texs[i].dispose();
        }
    }

    /**
     * Sets up the whole game once: sizes come from the screen width, then assets load, music
     * starts, play state resets and the splash timer starts.
     */
    @Override
    public void create() {
        // Spotlight radius is 16% of the screen width clamped to 100 to 180 px; for example 720 px
        // gives 115.2, 1080 px gives 172.8 and 1440 px gives 230.4, which is cut to 180.
        SPOTLIGHT_RADIUS = Math.max(100, Math.min(Gdx.graphics.getWidth() * 0.16f, 180));
        TOUCH_CIRCLE_RADIUS = 0.8f * SPOTLIGHT_RADIUS;
        // Minimum distance between a newly placed spotlight and the one still on stage
        MULTITOUCH_THRESH = 2.12f * SPOTLIGHT_RADIUS;

        //Load variables
        loadVariables();
        // Play music if enabled
        music.setVolume(prefs.getBoolean(KEY_MUSIC_ENABLED, true) ? 0.5f : 0f);
        music.play();

        // Initialize variables regarding game play
        resetGame();
        // Starts the two-second splash timer that render() checks.
        lastSwitchTime = TimeUtils.millis();
        // Set after resetGame() so that play always begins from the splash screen.
        gameState = GameState.SplashScreen;

        // Registers this instance so touchUp() receives taps; the other input callbacks return
        // false and do nothing.
        Gdx.input.setInputProcessor(this);

        // Sign-in is requested once per launch and not again on resume.
        androidInterface.signIn();

        Gdx.app.log(TAG, "initial_spotlight_duty_cycle = " + INITIAL_SPOTLIGHT_DUTY_CYCLE);
        Gdx.app.log(TAG, "initial_minimum_spotlight_duty_cycle = " + INITIAL_MINIMUM_SPOTLIGHT_DUTY_CYCLE);
        Gdx.app.log(TAG, "absolute_minimum_spotlight_duty_cycle = " + ABSOLUTE_MINIMUM_SPOTLIGHT_DUTY_CYCLE);
        Gdx.app.log(TAG, "minimum_spotlight_duty_cycle_drop = " + MINIMUM_SPOTLIGHT_DUTY_CYCLE_DROP);
        Gdx.app.log(TAG, "spotlight_duty_cycle_decay_rate = " + SPOTLIGHT_DUTY_CYCLE_DECAY_RATE);
    }

    /**
     * Puts the spotlights back in their start layout, restores the duty cycle and zeroes the
     * score, and reloads the cumulative score and game count from preferences; game_score and
     * new_high_score are left untouched.
     */
    public void resetGame() {
        spotLights[0] = getInitialSpotLight1();
        spotLights[1] = getInitialSpotLight2();
        spotLights[2] = getRandomSpotLight();
        backstageSpotLight = 2;
        spotlightDutyCycle = INITIAL_SPOTLIGHT_DUTY_CYCLE;
        minimumSpotlightDutyCycle = INITIAL_MINIMUM_SPOTLIGHT_DUTY_CYCLE;
        score = 0;
        // Taking the baseline here means that, after a game over has saved its score, the next
        // game's cumulative checks start from the new total.
        start_total_score = prefs.getLong(KEY_CUMULATIVE_SCORE, 0L);
        games_played = prefs.getInteger(KEY_GAMES_PLAYED, 0);
        multitouchFrameSkips = 0;
    }

    /**
     * Draws both visible spotlights at full opacity; -1 matches no index, so nothing is dimmed.
     */
    private void drawSpotLights() {
        drawSpotLights(-1, 1);
    }

    /**
     * Draws every spotlight except the backstage one, with the one at dim_idx given alpha dim_amt.
     */
    private void drawSpotLights(int dim_idx, float dim_amt) {
        for(int i =0; i < 3; i++) {
            if(i != backstageSpotLight) {
                batch.begin();
                // The sprite colour is set on every draw because a sprite keeps the alpha it was
                // last given.
                float alpha = (i == dim_idx) ? dim_amt : 1;
                spotlight_sprites[i].setColor(1, 1, 1, alpha);
                // Size follows SPOTLIGHT_RADIUS rather than each circle's own radius; both are the
                // same, since every circle is built with that radius.
                spotlight_sprites[i].setSize(SPOTLIGHT_RADIUS * 2, SPOTLIGHT_RADIUS * 2);
                // A sprite is placed by its bottom-left corner, so the circle centre is offset by
                // the radius.
                spotlight_sprites[i].setPosition(spotLights[i].x - spotLights[i].radius,
                        spotLights[i].y - spotLights[i].radius);
                spotlight_sprites[i].draw(batch);
                batch.end();
            }
        }
    }

    /**
     * Draws the visible spotlights as plain filled circles with a faint tint per index, as an
     * alternative to the sprite drawing with the same dimming parameters.
     */
    private void drawSpotLightsAsShapes(int dim_idx, float dim_amt) {
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        for(int i = 0; i < 3; i++) {
            // The colour is set before the backstage check, so the hidden index still changes the
            // colour but draws nothing.
            if(i == 0) shapeRenderer.setColor(1f, 0.912f, 0.912f, (i == dim_idx) ? dim_amt : 1);
            if(i == 1) shapeRenderer.setColor(0.912f, 1f, 0.912f, (i == dim_idx) ? dim_amt : 1);
            if(i == 2) shapeRenderer.setColor(0.912f, 0.912f, 1f, (i == dim_idx) ? dim_amt : 1);
            // The circle is skipped for the hidden spotlight.
            if(i != backstageSpotLight) {
                shapeRenderer.circle(spotLights[i].x, spotLights[i].y, spotLights[i].radius);
            }
        }
        shapeRenderer.end();
    }

    /**
     * Shows a translucent disc with a dark outline under each of the first two touch pointers;
     * higher pointers are ignored, just as they are in the game logic.
     */
    private void drawTouchCircles() {
        // Fill the circles
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // All fills are drawn before any outline so an outline is not covered by the other
        // finger's fill.
        for(int i=0; i < 2; i++) {
            if(Gdx.input.isTouched(i)) {
                shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(0.912f, 0.912f, 0.912f, 0.15f);
                // Input Y is measured from the top while drawing uses the bottom, so Y is flipped
                // with the screen height.
                shapeRenderer.circle(Gdx.input.getX(i), Gdx.graphics.getHeight() - Gdx.input.getY(i), TOUCH_CIRCLE_RADIUS);
                shapeRenderer.end();
            }
        }
        // Draw the outlines
        for(int i=0; i<2; i++) {
            // The outline pass needs no blending because its alpha is 1.
            if(Gdx.input.isTouched(i)) {
                shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
                shapeRenderer.setColor(0.082f, 0.082f, 0.082f, 1f);
                shapeRenderer.circle(Gdx.input.getX(i), Gdx.graphics.getHeight() - Gdx.input.getY(i), TOUCH_CIRCLE_RADIUS);
                shapeRenderer.end();
            }
        }
        // Blending is switched off again after the fills, so later shape drawing is opaque unless
        // it enables blending itself.
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /**
     * Draws the centred logo and the music credit lines, each line centred from its measured
     * GlyphLayout width.
     */
    public void drawSplashScreenStuff() {
        batch.begin();
        batch.draw(bkc_img, (Gdx.graphics.getWidth()- bkc_img.getWidth())/2f, (Gdx.graphics.getHeight() - bkc_img.getHeight())/2f);

        // The font scale is shared state, so each text block sets its own scale before measuring
        // and drawing.
        font.getData().setScale(0.66f);
        final GlyphLayout music_heading = new GlyphLayout();
        music_heading.setText(font, "MUSIC");
        font.draw(batch, music_heading, (Gdx.graphics.getWidth() - music_heading.width)/2, Gdx.graphics.getHeight() * 0.33f);

        font.getData().setScale(0.8f);
        final GlyphLayout music_credits_line1 = new GlyphLayout();
        music_credits_line1.setText(font, "“World Of Reggaeton”");
        font.draw(batch, music_credits_line1, (Gdx.graphics.getWidth() - music_credits_line1.width)/2, Gdx.graphics.getHeight() * 0.33f - 48f);
        font.getData().setScale(0.66f);
        final GlyphLayout music_credits_line2 = new GlyphLayout();
        music_credits_line2.setText(font, "by Jay Man www.ourmusicbox.com");
        font.draw(batch, music_credits_line2, (Gdx.graphics.getWidth() - music_credits_line2.width)/2, Gdx.graphics.getHeight() * 0.33f - 96f);
        batch.end();
    }

    /**
     * Draws the title, the four icons, the start hint and the high and cumulative scores, reading
     * the scores straight from preferences every frame.
     */
    private void drawHomeScreenStuff() {
        // Read before the batch begins so the value is ready for the score line.
        long high_score = prefs.getLong(KEY_HIGH_SCORE, 0L);
        batch.begin();

        // Title
        batch.draw(title_img, (Gdx.graphics.getWidth()-title_img.getWidth())/2f, 0.75f * Gdx.graphics.getHeight());

        // Buttons - Music, No Ads, Leaderboard, Acheivements
        batch.draw((prefs.getBoolean(KEY_MUSIC_ENABLED, true))?music_enabled_img:music_disabled_img, musicRectangle.x, musicRectangle.y);
        batch.draw(no_ads_img, noAdsRectangle.x, noAdsRectangle.y);
        batch.draw(leaderboard_img, leaderboardsRectangle.x, leaderboardsRectangle.y);
        batch.draw(acheivements_img, acheivementsRectangle.x, acheivementsRectangle.y);

        font.getData().setScale(0.5f);
        final GlyphLayout instructions = new GlyphLayout();
        instructions.setText(font, "Hold both dots with two fingers to start!");
        font.draw(batch , instructions, (Gdx.graphics.getWidth() - instructions.width)/2, 0.66f * Gdx.graphics.getHeight());
        // This scale is left in place for the high-score line that follows.
        font.getData().setScale(0.75f);

        // Scores
        final GlyphLayout high_scr = new GlyphLayout();
        high_scr.setText(font, "High Score: " + high_score);
        font.draw(batch, high_scr, (Gdx.graphics.getWidth() - high_scr.width)/2, 0.60f * Gdx.graphics.getHeight() - 10);
        font.getData().setScale(0.7f);
        final GlyphLayout tot_scr = new GlyphLayout();
        tot_scr.setText(font, "Total Score: " + prefs.getLong(KEY_CUMULATIVE_SCORE, 0L));
        font.draw(batch, tot_scr, (Gdx.graphics.getWidth() - tot_scr.width)/2, 0.56f * Gdx.graphics.getHeight() - 10);

        batch.end();

    }

    /**
     * Draws the running score centred near the top at 1.5x scale; render() passes the live score
     * field.
     */
    private void drawGameplayStuff(int score) {
        batch.begin();
        font.getData().setScale(1.5f);
        final GlyphLayout glyphLayout = new GlyphLayout();
        glyphLayout.setText(font, ""+score);
        font.draw(batch, glyphLayout, (Gdx.graphics.getWidth() - glyphLayout.width)/2, Gdx.graphics.getHeight() - 30);
        batch.end();
    }

    /**
     * Unlocks each score achievement once: a per-game threshold compares game_score, while a
     * cumulative one compares start_total_score + game_score, and a flag in preferences blocks any
     * repeat call.
     */
    private void checkForAcheivements(int game_score) {
        // For example, game_score 160 passes the 100 and 150 checks; only those whose flags are
        // still false call the interface and store true.
        if(game_score >= 100) {
            boolean already_achieved = prefs.getBoolean(KEY_SCORE_100, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementScore100();
                prefs.putBoolean(KEY_SCORE_100, true);
                prefs.flush();
            }
        }
        if(game_score >= 150) {
            boolean already_achieved = prefs.getBoolean(KEY_SCORE_150, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementScore150();
                prefs.putBoolean(KEY_SCORE_150, true);
                prefs.flush();
            }
        }
        if(game_score >= 200) {
            boolean already_achieved = prefs.getBoolean(KEY_SCORE_200, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementScore200();
                prefs.putBoolean(KEY_SCORE_200, true);
                prefs.flush();
            }
        }
        if(game_score >= 300) {
            boolean already_achieved = prefs.getBoolean(KEY_SCORE_300, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementScore300();
                prefs.putBoolean(KEY_SCORE_300, true);
                prefs.flush();
            }
        }
        if(game_score >= 500) {
            boolean already_achieved = prefs.getBoolean(KEY_SCORE_500, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementScore500();
                prefs.putBoolean(KEY_SCORE_500, true);
                prefs.flush();
            }
        }
        // For example, a baseline of 950 and a game score of 60 give 1010, which unlocks the 1000
        // total before the game has ended.
        if(start_total_score + game_score >= 1000) {
            boolean already_achieved = prefs.getBoolean(KEY_TOTAL_SCORE_1000, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementTotScore1000();
                prefs.putBoolean(KEY_TOTAL_SCORE_1000, true);
                prefs.flush();
            }
        }
        if(start_total_score + game_score >= 2500) {
            boolean already_achieved = prefs.getBoolean(KEY_TOTAL_SCORE_2500, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementTotScore2500();
                prefs.putBoolean(KEY_TOTAL_SCORE_2500, true);
                prefs.flush();
            }
        }
        if(start_total_score + game_score >= 5000) {
            boolean already_achieved = prefs.getBoolean(KEY_TOTAL_SCORE_5000, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementTotScore5000();
                prefs.putBoolean(KEY_TOTAL_SCORE_5000, true);
                prefs.flush();
            }
        }
        if(start_total_score + game_score >= 7500) {
            boolean already_achieved = prefs.getBoolean(KEY_TOTAL_SCORE_7500, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementTotScore7500();
                prefs.putBoolean(KEY_TOTAL_SCORE_7500, true);
                prefs.flush();
            }
        }
        if(start_total_score + game_score >= 10000) {
            boolean already_achieved = prefs.getBoolean(KEY_TOTAL_SCORE_10000, false);
            if(!already_achieved) {
                androidInterface.unlockAchievementTotScore10000();
                prefs.putBoolean(KEY_TOTAL_SCORE_10000, true);
                prefs.flush();
            }
        }

    }

    /**
     * Draws the replay, rate and share buttons and the result banner; it reads game_score and
     * new_high_score, which resetGame() leaves unchanged.
     */
    public void drawGameOverStuff() {
        batch.begin();
        batch.draw(replay_img, replayRectangle.x, replayRectangle.y);
        batch.draw(rate_img, rateRectangle.x, rateRectangle.y, 150, 150);
        batch.draw(fb_img, fbRectangle.x, fbRectangle.y);
        batch.draw(twitter_img, twitterRectangle.x, twitterRectangle.y);

        final GlyphLayout glyphLayout = new GlyphLayout();
        String item;
        // The banner text depends on new_high_score, which is set during play when the stored high
        // score is beaten.
        item = ((new_high_score)?"New High Score: ": "You Scored ") + game_score + "!";
        glyphLayout.setText(font, item);
        // The layout is measured with the scale in effect before this line, and the text is then
        // drawn at the scale set here.
        font.getData().setScale((new_high_score)?1f:0.75f);
        font.draw(batch, glyphLayout, (Gdx.graphics.getWidth() - glyphLayout.width)/2,
                Gdx.graphics.getHeight() * 0.75f);
        batch.end();
    }

    /**
     * Runs once per frame: it clears the screen, then draws and advances the current state; state
     * changes take effect on the next frame.
     */
    @Override
    public void render() {
        Gdx.gl.glClearColor(0.1875f, 0.1875f, 0.1875f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // Standard alpha blending is used by the translucent touch circles and by the faded
        // spotlight.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        long currentTime = TimeUtils.millis();

        // A new state set here is drawn from the next frame on.
        switch (gameState) {
            case SplashScreen:
                drawSplashScreenStuff();
                // Moves on after more than 2000 ms since create() set lastSwitchTime.
                if(currentTime - lastSwitchTime>2000) {
                    gameState = GameState.HomeScreen;
                }
                break;
            // Home screen: spotlights 0 and 1 are on stage, since resetGame() puts the backstage
            // index at 2, and the player must press them to begin.
            case HomeScreen:
                drawSpotLights();
                drawTouchCircles();
                drawHomeScreenStuff();
                // Play starts only when pointers 0 and 1 are both down and lie in spotlights 0 and
                // 1 in either order, so either finger may take either dot.
                if(Gdx.input.isTouched(0) && Gdx.input.isTouched(1) &&
                        ((insideSpotLight(0, Gdx.input.getX(0), Gdx.graphics.getHeight() - Gdx.input.getY(0)) &&
                                insideSpotLight(1, Gdx.input.getX(1), Gdx.graphics.getHeight() - Gdx.input.getY(1))) ||
                         (insideSpotLight(1, Gdx.input.getX(0), Gdx.graphics.getHeight() - Gdx.input.getY(0)) &&
                                insideSpotLight(0, Gdx.input.getX(1), Gdx.graphics.getHeight() - Gdx.input.getY(1))))) {

                    lastSwitchTime = currentTime;
                    gameState = GameState.Playing;
                    // game_score is set to 1 on entry while score stays 0 from resetGame(); the
                    // next switch overwrites game_score with score.
                    game_score = 1;
                    new_high_score = false;
                    // Music is louder during play and goes back to 0.5 at game over.
                    music.setVolume(prefs.getBoolean(KEY_MUSIC_ENABLED, true)?0.8f:0);
                }
                break;
            case Playing:

                // With backstage b, spotlight (b+1)%3 fades out during this cycle and (b+2)%3
                // stays on stage; for b = 2 these are 0 and 1.
                int retiringSpotLight = (backstageSpotLight + 1)%3;
                int spectatorSpotLight = (backstageSpotLight + 2)%3;
                // The fading spotlight stays fully opaque for the first half of the cycle, then
                // its alpha falls from 1 to 0 as (cycle - elapsed) / half; for example, at 750 ms
                // into a 1000 ms cycle the alpha is 250 / 500 = 0.5.
                float half_cycle = spotlightDutyCycle/2;

                // Draw the spotlights
                drawSpotLights(retiringSpotLight, (((currentTime - lastSwitchTime) > half_cycle)?
                        (Math.max(0, (spotlightDutyCycle - (currentTime - lastSwitchTime))/half_cycle)) : 1));
                drawTouchCircles();
                drawGameplayStuff(score);

                // Check whether every touching finger is inside a visible spotlight
                if((Gdx.input.isTouched(0) || Gdx.input.isTouched(1)) &&
                        !(Gdx.input.isTouched(0) && !insideSpotLight(Gdx.input.getX(0), Gdx.graphics.getHeight() - Gdx.input.getY(0))
                            || Gdx.input.isTouched(1) && !insideSpotLight(Gdx.input.getX(1), Gdx.graphics.getHeight() - Gdx.input.getY(1)))
                          ) {
                    // A frame is valid when at least one of the first two pointers is down and
                    // every down pointer is inside a visible spotlight, with either spotlight
                    // counting for either finger.
                    multitouchFrameSkips = 0;
                } else {
                    // Lifting every finger also counts as a missed frame.
                    multitouchFrameSkips += 1;
                    // Game over after MULTITOUCH_FRAMES consecutive frames without a valid touch
                    if(multitouchFrameSkips >=  MULTITOUCH_FRAMES) {
                        // Game-over bookkeeping runs when the counter reaches the limit.
                        gameState = GameState.GameOver;

                        // A score is submitted only if it beat the stored high score at some point
                        // during the game.
                        if(new_high_score) {
                            androidInterface.submitScore(game_score);
                        }

                        music.setVolume(prefs.getBoolean(KEY_MUSIC_ENABLED, true)?0.5f:0);

                        // Write score to prefs
                        long cumulative_score = prefs.getLong(KEY_CUMULATIVE_SCORE, 0L);
                        // The finished score is added to the stored total and the game count is
                        // saved; these values feed the next resetGame() baseline.
                        cumulative_score += game_score;
                        games_played += 1;
                        prefs.putLong(KEY_CUMULATIVE_SCORE, cumulative_score);
                        prefs.putInteger(KEY_GAMES_PLAYED, games_played);
                        prefs.flush();
                    }
                }

                // Update backstage spotlight position if needed
                if((currentTime - lastSwitchTime) > spotlightDutyCycle) {
                    // Each cycle, once spotlightDutyCycle milliseconds have passed, the hidden
                    // spotlight is moved and becomes visible while the fading one goes backstage.
                    lastSwitchTime = currentTime;
                    // The new centre lies at least one radius from every screen edge, as
                    // getRandomSpotLight() picks it.
                    spotLights[backstageSpotLight] = getRandomSpotLight();
                    // Positions are redrawn until the new spotlight is at least MULTITOUCH_THRESH
                    // from the spotlight that stays, so the two on stage are apart.
                    while(distance(spotLights[backstageSpotLight], spotLights[spectatorSpotLight])<MULTITOUCH_THRESH) {
                        spotLights[backstageSpotLight] = getRandomSpotLight();
                    }
                    // The fading spotlight becomes the hidden one; for b = 2 the backstage index
                    // becomes 0, and 1 and the moved 2 are on stage.
                    backstageSpotLight = retiringSpotLight;

                    // Decay spotlight duty cycle
                    spotlightDutyCycle = minimumSpotlightDutyCycle +
                            SPOTLIGHT_DUTY_CYCLE_DECAY_RATE * (spotlightDutyCycle - minimumSpotlightDutyCycle);
                    // One point is scored per successful switch, counted at the switch rather than
                    // per frame.
                    score++;

                    // Decrease Minimum Duty Cycle every fifty points
                    if(score % 50 == 0) {
                        // For example, a floor of 500 and a drop of 50 give a floor of 450 at
                        // score 50, and the floor goes no lower than the absolute minimum.
                        minimumSpotlightDutyCycle = Math.max(ABSOLUTE_MINIMUM_SPOTLIGHT_DUTY_CYCLE,
                                minimumSpotlightDutyCycle - MINIMUM_SPOTLIGHT_DUTY_CYCLE_DROP);
                    }

                    // game_score follows the running score so that it is still available after
                    // resetGame() clears score.
                    game_score = score;

                    long high_score = prefs.getLong(KEY_HIGH_SCORE, 0L);
                    // The high score is written as soon as it is beaten, so it is kept even if the
                    // app closes before game over.
                    if(game_score > high_score) {
                        new_high_score = true;
                        prefs.putLong(KEY_HIGH_SCORE, game_score);
                        prefs.flush();
                    }

                    // Achievements are checked on each point, so they unlock during play.
                    checkForAcheivements(game_score);

                }
                break;
            case GameOver:
                // resetGame() runs on every frame of this state, so the spotlights and the score
                // are ready for the home screen, and the baseline reloads the total saved at game
                // over.
                resetGame();
                drawGameOverStuff();
                break;
        }

    }

    /**
     * Saves a snapshot of the play state to preferences as JSON, then releases the textures and
     * music; the batch, font and shape renderer stay until loadVariables() or dispose() releases
     * them.
     */
    @Override
    public void pause() {
        super.pause();
        // GamePlayState collects the fields that resume() reads back.
        GamePlayState gamePlayState = new GamePlayState();

        gamePlayState.gameState = gameState;
        // Copies of the circles are stored so that the saved snapshot is separate from the live
        // array.
        gamePlayState.spotLights = new Circle[spotLights.length];
        for(int i=0; i < spotLights.length; i++) {
            gamePlayState.spotLights[i] = new Circle(spotLights[i]);
        }
        gamePlayState.backstageSpotLight = backstageSpotLight;
        gamePlayState.spotlightDutyCycle = spotlightDutyCycle;
        gamePlayState.minimumSpotlightDutyCycle = minimumSpotlightDutyCycle;
        gamePlayState.score = score;
        gamePlayState.game_score = game_score;
        gamePlayState.start_total_score = start_total_score;
        gamePlayState.games_played = games_played;
        gamePlayState.new_high_score = new_high_score;
        gamePlayState.lastSwitchTime = lastSwitchTime;

        // The serialised snapshot replaces any earlier one under the same key and is flushed
        // before the assets are released.
        Json json = new Json();
        prefs.putString(KEY_GAMEPLAY_STATE, json.toJson(gamePlayState));
        prefs.flush();
        // After this, the textures and music are invalid until resume() calls loadVariables().
        disposeAssets();
    }

    /**
     * Rebuilds all assets, restarts the music at menu volume, and either restores the saved play
     * state or returns to the home screen.
     */
    @Override
    public void resume() {
        super.resume();
        // loadVariables() also releases and rebuilds the batch, font and shape renderer that
        // pause() left alive.
        loadVariables();
        music.play();
        // Play music if enabled
        music.setVolume(prefs.getBoolean(KEY_MUSIC_ENABLED, true) ? 0.5f : 0f);

        // When a snapshot exists, every saved field is restored; otherwise the game starts fresh
        // at the home screen.
        if(prefs.contains(KEY_GAMEPLAY_STATE)) {
            Json json = new Json();
            GamePlayState gamePlayState = json.fromJson(GamePlayState.class, prefs.getString(KEY_GAMEPLAY_STATE));

            gameState = gamePlayState.gameState;
            // The restored array takes the saved length, and each circle is copied out of the
            // parsed snapshot.
            spotLights = new Circle[gamePlayState.spotLights.length];
            for (int i = 0; i < gamePlayState.spotLights.length; i++) {
                spotLights[i] = new Circle(gamePlayState.spotLights[i]);
            }
            backstageSpotLight = gamePlayState.backstageSpotLight;
            spotlightDutyCycle = gamePlayState.spotlightDutyCycle;
            minimumSpotlightDutyCycle = gamePlayState.minimumSpotlightDutyCycle;
            score = gamePlayState.score;
            game_score = gamePlayState.game_score;
            start_total_score = gamePlayState.start_total_score;
            games_played = gamePlayState.games_played;
            new_high_score = gamePlayState.new_high_score;
            // The saved switch time is not used; restarting the clock from now gives the current
            // spotlight cycle its full length, instead of ending at once because of time spent
            // paused.
            lastSwitchTime = TimeUtils.millis();
        } else {
            // Initialize variables regarding game play
            gameState = GameState.HomeScreen;
            resetGame();
        }
    }

    /**
     * Releases everything: the textures and music through disposeAssets(), then the three objects
     * that disposeAssets() leaves out.
     */
    @Override
    public void dispose() {
        super.dispose();
        disposeAssets();
        shapeRenderer.dispose();
        font.dispose();
        batch.dispose();
    }

    /**
     * Distance between the two circle centres, used to keep a moved spotlight apart from the one
     * on stage.
     */
    private float distance(Circle a, Circle b) {
        return distance(a, b.x, b.y);
    }

    private float distance(Circle a, float x, float y) {
        return distance(a.x, a.y, x, y);
    }

    /**
     * Euclidean distance, the square root of dx squared plus dy squared; for example (0,0) to
     * (3,4) gives 5.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float delta_x = x1 - x2;
        float delta_y = y1 - y2;
        return (float)Math.pow((Math.pow(delta_x, 2.0) + Math.pow(delta_y, 2.0)), 0.5);
    }

    /**
     * True if the point lies in any on-stage spotlight, meaning either of the two that are not
     * backstage.
     */
    private boolean insideSpotLight(float x, float y) {
        boolean inside = false;
        for(int i=0; i < 3; i++ ) {
            if(i != backstageSpotLight) {
                // The non-short-circuit OR checks both visible spotlights; the result is the same
                // as with ||.
                inside = inside | insideSpotLight(i, x, y);
            }
        }
        return inside;
    }

    /**
     * Tests a single spotlight by index whether or not it is backstage; the caller chooses the
     * index.
     */
    private boolean insideSpotLight(int idx, float x, float y) {
        return spotLights[idx].contains(x, y);
    }

    /**
     * First start spotlight, centred at one third of the width and one third of the height.
     */
    private Circle getInitialSpotLight1() {
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        float x = w/3;
        float y = h/3;
        return new Circle(x, y, SPOTLIGHT_RADIUS);
    }

    /**
     * Second start spotlight, at two thirds of the width and the same height as the first, which
     * leaves room for two fingers side by side.
     */
    private Circle getInitialSpotLight2() {
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        float x = 2*w/3;
        float y = h/3;
        return new Circle(x, y, SPOTLIGHT_RADIUS);
    }

    /**
     * Picks a centre uniformly within [r, w - r] by [r, h - r], so the whole circle stays on
     * screen.
     */
    private Circle getRandomSpotLight() {
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        float r = SPOTLIGHT_RADIUS;
        // For example, with w = 1080 and r = 172.8, x falls between 172.8 and 907.2.
        float x = r + (float)Math.random() * (w - 2*r);
        float y = r + (float)Math.random() * (h - 2*r);
        return new Circle(x, y, SPOTLIGHT_RADIUS);
    }

    /**
     * Sets the no-ads flag that touchUp() checks before requesting an ad on replay.
     */
    public void removeAds() {
        prefs.putBoolean(KEY_NO_ADS, true);
    }

    /**
     * Key events are not used; returning false leaves them for any other handler.
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * Press events are not used; buttons act on release in touchUp(), and gameplay polls Gdx.input
     * directly.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Handles button taps on release, with the hit test chosen by the current state; it returns
     * false whatever is hit.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Flips Y to the bottom-left origin used by the rectangles, which were built in drawing
        // coordinates.
        screenY = Gdx.graphics.getHeight() - screenY;
        switch (gameState) {
            case HomeScreen:
                // Toggles the music flag, saves it and sets the volume to match at once; the
                // rectangles are tested separately, so overlapping areas could each fire.
                if(musicRectangle.contains(screenX, screenY)) {
                    boolean music_enabled = prefs.getBoolean(KEY_MUSIC_ENABLED, true);
                    if(music_enabled) {
                        prefs.putBoolean(KEY_MUSIC_ENABLED, false);
                        prefs.flush();
                        music.setVolume(0f);
                    } else {
                        prefs.putBoolean(KEY_MUSIC_ENABLED, true);
                        prefs.flush();
                        music.setVolume(0.5f);
                    }
                }
                if(noAdsRectangle.contains(screenX, screenY)) {
                    androidInterface.purchaseNoAds();
                }
                if(leaderboardsRectangle.contains(screenX, screenY)) {
                    androidInterface.showLeaderboard();
                }
                if(acheivementsRectangle.contains(screenX, screenY)) {
                    androidInterface.showAchievements();
                }
                break;
            case GameOver:
                if(replayRectangle.contains(screenX, screenY)) {
                    // Roughly one replay in five asks for an ad, unless no-ads has been set.
                    if(Math.random() < AD_PROBABILITY && !prefs.getBoolean(KEY_NO_ADS, false)) {
                        Gdx.app.log(TAG, "Trying to show ad..");
                        androidInterface.showAd();
                    }
                    // Initialize variables regarding game play
                    resetGame();
                    // Returns to the home screen with fresh state, and restarts the timer so the
                    // time before the next game starts from the tap.
                    lastSwitchTime = TimeUtils.millis();
                    gameState = GameState.HomeScreen;
                }
                if(rateRectangle.contains(screenX, screenY)) {
                    androidInterface.rateGame();
                }
                if(fbRectangle.contains(screenX, screenY)) {
                    androidInterface.shareToFB();
                }
                if(twitterRectangle.contains(screenX, screenY)) {
                    androidInterface.shareToTwitter(game_score);
                }
                break;
        }
        return false;
    }

    /**
     * Drag, mouse and scroll events are not used; gameplay reads the finger positions by polling
     * in render().
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

}
