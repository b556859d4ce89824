/*
 * Moves a value a time-proportional share of the way toward a target at each step. It remembers
 * when the last step ran in one static field that all callers share, so a new motion needs reset()
 * first.
 */
package unnamed;

/**
 * Time-based smoothing of a value moving toward a target.
 */
public class Interpolator {

    /** Time of the previous step, 0 when there is none. */
    private static long lastStep;

    /**
     * Forgets the previous step, so the next one counts as the first.
     */
    public static void reset() {
        lastStep = 0;
    }

    /**
     * Moves the value toward the target by the time since the previous step,
     * counted as 1/fps of a second when there is none or it is older than
     * that, so a move that starts after a pause does not jump.
     *
     * @param value current value
     * @param target value to reach
     * @param speed share of the remaining distance covered per second
     * @param fps frame rate the step is counted at at the most
     * @return the next value, never past the target
     */
    public static float interpolate(float value, float target, float speed, int fps) {
        long now = System.currentTimeMillis();
        float seconds = 1f / fps;
        // Example: speed 5, fps 50 and 10 ms since the last step give a step of 0.05. A first
        // step, or a gap of 20 ms or more, counts as 0.02 s and gives a step of 0.1.
        if (lastStep != 0 && now - lastStep < 1000 / fps) {
            seconds = (now - lastStep) / 1000f;
        }
        lastStep = now;
        float step = speed * seconds;
        if (step > 1) {
            step = 1;
        }
        return value + (target - value) * step;
    }
}
