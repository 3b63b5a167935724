/*
 * DesktopLauncher passes these defaults; the tests pass smaller values so that a cycle runs out
 * within a short sleep.
 */
package tech.lanrerel.tapdance;

/**
 * Tuning values for the spotlight duty cycle, copied by the TapDanceGame constructor. The
 * durations are in milliseconds. At each switch the cycle decays toward its floor by the decay
 * rate, and every fifty points the floor drops by the given step, never below the absolute
 * minimum.
 */
public class GameConfig {
    public float initial_spotlight_duty_cycle = 3000;
    public float initial_minimum_spotlight_duty_cycle = 1500;
    public float absolute_minimum_spotlight_duty_cycle = 700;
    public float minimum_spotlight_duty_cycle_drop = 200;
    /**
     * A cycle of 40 with a floor of 20 and a rate of 0.5 becomes 30 at a switch.
     */
    public float spotlight_duty_cycle_decay_rate = 0.9f;
}
