/*
 * The game calls these on the platform object it was built with; the desktop launcher and the
 * tests pass DesktopServices. Per the tests, a score is submitted only when a round ends with a
 * new high score, and each achievement unlocks once.
 */
package tech.lanrerel.tapdance;

/**
 * Platform services the game reaches: sign-in, leaderboards, achievements, ads, the no-ads
 * purchase, rating and sharing. The launcher of each platform hands the game an implementation.
 */
public interface AndroidInterface {
    void signIn();

    void submitScore(int score);

    void purchaseNoAds();

    void showLeaderboard();

    void showAchievements();

    void showAd();

    void rateGame();

    void shareToFB();

    /**
     * Receives the score the game-over screen shows.
     */
    void shareToTwitter(int score);

    void unlockAchievementScore100();

    void unlockAchievementScore150();

    void unlockAchievementScore200();

    void unlockAchievementScore300();

    void unlockAchievementScore500();

    void unlockAchievementTotScore1000();

    void unlockAchievementTotScore2500();

    void unlockAchievementTotScore5000();

    void unlockAchievementTotScore7500();

    void unlockAchievementTotScore10000();
}
