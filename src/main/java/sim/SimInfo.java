package sim;

/** One SIM slot: status 0 = absent. */
public final class SimInfo {
    public int status;
    public String number;

    @Override
    public String toString() { return "SimInfo{" + status + "," + number + "}"; }
}
