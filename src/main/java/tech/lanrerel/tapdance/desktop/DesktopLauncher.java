/*
 * Builds the game with the desktop services and default tuning, then runs it in a fixed 600x1000
 * window.
 */
package tech.lanrerel.tapdance.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

import tech.lanrerel.tapdance.GameConfig;
import tech.lanrerel.tapdance.TapDanceGame;

/**
 * Starts the game in a portrait desktop window, with stand-ins for the phone's platform services
 * and touch screen.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        DesktopServices services = new DesktopServices();
        TapDanceGame game = new TapDanceGame(services, new GameConfig());
        // Set after construction because the game takes the services first; purchaseNoAds() needs
        // this reference to reach the game.
        services.game = game;

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Tap Dance");
        config.setWindowedMode(600, 1000);
        config.setResizable(false);
        // The anonymous subclass swaps in TouchScreenInput, so a mouse can give the two fingers
        // that play needs.
        new Lwjgl3Application(game, config) {
            @Override
            public Lwjgl3Input createInput(Lwjgl3Window window) {
                return new TouchScreenInput(window);
            }
        };
    }
}
