/*
 * The tests spy on this class to check which service the game asked for, and set paid so that
 * purchaseNoAds() calls the game's removeAds(), after which no_ads is stored and replays show no
 * ad.
 */
package tech.lanrerel.tapdance.desktop;

import com.badlogic.gdx.Gdx;

import tech.lanrerel.tapdance.AndroidInterface;
import tech.lanrerel.tapdance.TapDanceGame;

/**
 * Stand-in for the phone's platform services (sign-in, leaderboards, achievements, ads, the
 * no-ads purchase, rating and sharing), which are not rebuilt on the desktop. Each call is only
 * logged. Billing answers unpaid: purchaseNoAds() completes the purchase only when paid is set,
 * and only a test sets it.
 */
public class DesktopServices implements AndroidInterface {

    private static final String TAG = "DesktopServices";

    /** Set by the launcher, so that a paid purchase can reach the game. */
    public TapDanceGame game;
    /** Whether the billing service would report the no-ads purchase as paid. */
    public boolean paid;

    @Override
    public void signIn() {
        Gdx.app.log(TAG, "signIn");
    }

    @Override
    public void submitScore(int score) {
        Gdx.app.log(TAG, "submitScore " + score);
    }

    @Override
    public void purchaseNoAds() {
        if(paid) {
            Gdx.app.log(TAG, "purchaseNoAds: paid");
            game.removeAds();
        } else {
            Gdx.app.log(TAG, "purchaseNoAds: nothing was paid");
        }
    }

    @Override
    public void showLeaderboard() {
        Gdx.app.log(TAG, "showLeaderboard");
    }

    @Override
    public void showAchievements() {
        Gdx.app.log(TAG, "showAchievements");
    }

    @Override
    public void showAd() {
        Gdx.app.log(TAG, "showAd");
    }

    @Override
    public void rateGame() {
        Gdx.app.log(TAG, "rateGame");
    }

    @Override
    public void shareToFB() {
        Gdx.app.log(TAG, "shareToFB");
    }

    @Override
    public void shareToTwitter(int score) {
        Gdx.app.log(TAG, "shareToTwitter " + score);
    }

    @Override
    public void unlockAchievementScore100() {
        Gdx.app.log(TAG, "unlockAchievementScore100");
    }

    @Override
    public void unlockAchievementScore150() {
        Gdx.app.log(TAG, "unlockAchievementScore150");
    }

    @Override
    public void unlockAchievementScore200() {
        Gdx.app.log(TAG, "unlockAchievementScore200");
    }

    @Override
    public void unlockAchievementScore300() {
        Gdx.app.log(TAG, "unlockAchievementScore300");
    }

    @Override
    public void unlockAchievementScore500() {
        Gdx.app.log(TAG, "unlockAchievementScore500");
    }

    @Override
    public void unlockAchievementTotScore1000() {
        Gdx.app.log(TAG, "unlockAchievementTotScore1000");
    }

    @Override
    public void unlockAchievementTotScore2500() {
        Gdx.app.log(TAG, "unlockAchievementTotScore2500");
    }

    @Override
    public void unlockAchievementTotScore5000() {
        Gdx.app.log(TAG, "unlockAchievementTotScore5000");
    }

    @Override
    public void unlockAchievementTotScore7500() {
        Gdx.app.log(TAG, "unlockAchievementTotScore7500");
    }

    @Override
    public void unlockAchievementTotScore10000() {
        Gdx.app.log(TAG, "unlockAchievementTotScore10000");
    }
}
