/*
 * Sizing rules for tiles: title height grows with font scale, poster height is 1.2 times tile
 * width clamped to 72–144, and grids use four columns below width 600, otherwise six.
 */
package zenretec.net;

final class PosterLayout {
    static final int LIVE_POSTER_HEIGHT = 68;
    static final int TITLE_HEIGHT = 36;
    static final int HOME_MOVIE_HEIGHT = 102;
    static final int HOME_LIVE_HEIGHT = 54;

    static int titleHeight(float scaledDensity) {
        // For example, scaledDensity 1.5 gives ceil(54 + 4) = 58.
        return Math.max(TITLE_HEIGHT,
                (int) Math.ceil(TITLE_HEIGHT * Math.max(1, scaledDensity) + 4));
    }

    static int posterHeight(int tileWidth) {
        return Math.max(72, Math.min(144, Math.round(tileWidth * 1.2f)));
    }

    static int gridColumns(int width) {
        return width < 600 ? 4 : 6;
    }
}
