package tw.edu.belmelin.vo;

/**
 * A place as the radar shows it: its direction in degrees from north and its distance, both
 * worked out from the current fix.
 */
public class Poi {
    private double tempAngle;
    private double tempDistance;

    public Poi(double tempAngle, double tempDistance) {
        this.tempAngle = tempAngle;
        this.tempDistance = tempDistance;
    }

    public double getTempAngle() {
        return tempAngle;
    }

    public double getTempDistance() {
        return tempDistance;
    }
}
