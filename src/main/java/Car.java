/**
 * The player's place on the track: its track point, lap and section.
 */
final class Car
{
    int lap;
    int trackPoint;
    int section;

    /**
     * Moves step points along the track. The track's last point repeats its first, so passing it
     * starts the next lap at point 0, and going back from point 0 returns to the lap before.
     */
    void advance(int step)
    {
        trackPoint += step;
        // With 97 points, reaching 96 wraps to 0, and going back from 0 lands on 95. The excess of
        // a longer step is dropped.
        if (trackPoint >= TrackRenderer.pointCount - 1) {
            trackPoint = 0;
            lap++;
        } else if (trackPoint < 0) {
            trackPoint = TrackRenderer.pointCount - 2;
            lap--;
        }
    }
}
