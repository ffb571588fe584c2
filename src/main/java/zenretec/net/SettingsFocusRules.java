/*
 * Maps the focused settings slot and a direction to the next slot through the fixed table; for
 * example target(1, DOWN) returns targets[1][3], which is 3. Out-of-range input returns focus
 * unchanged.
 */
package zenretec.net;

// Keep settings focus logic independent from Android so it stays predictable.
final class SettingsFocusRules {
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;
    private static final int[][] targets = {
            {-1, 0, 0, 1}, {-1, 2, 0, 3}, {1, 2, 0, 4}, {-1, 4, 1, 5},
            {3, 4, 2, 8}, {-1, 6, 3, 5}, {5, 7, 3, 6}, {6, 8, 4, 7}, {7, 8, 4, 8}
    };

    static int target(int focus, int direction) {
        if (focus < 0 || focus >= targets.length || direction < LEFT || direction > DOWN) return focus;
        return targets[focus][direction];
    }
}
