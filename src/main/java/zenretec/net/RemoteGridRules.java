/*
 * Maps a remote-control arrow press to the next tile in a row-major grid, or to a signal that
 * focus leaves it.
 */
package zenretec.net;

final class RemoteGridRules {
    static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;

    /**
     * Returns -1 when focus should leave the grid to the left, -2 when focus should
     * leave above the first row, otherwise the target tile index. DOWN moves to the
     * next row, clamped to the last tile, and stays put on the last row.
     */
    static int target(int current, int count, int columns, int direction) {
        // Empty grids, non-positive column counts and out-of-range indexes return current
        // unchanged.
        if (count <= 0 || columns <= 0 || current < 0 || current >= count) return current;
        if (direction == LEFT) return current % columns == 0 ? -1 : current - 1;
        if (direction == RIGHT) return current % columns < columns - 1 && current + 1 < count
                ? current + 1 : current;
        if (direction == UP) return current < columns ? -2 : current - columns;
        if (direction == DOWN) {
            int row = current / columns;
            // With 10 tiles in 4 columns, 5 moves down to 9, 6 clamps from 10 to 9, and 9 stays
            // because no row follows.
            return (row + 1) * columns < count ? Math.min(current + columns, count - 1) : current;
        }
        return current;
    }
}
