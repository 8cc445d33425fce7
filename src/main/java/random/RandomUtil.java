package random;

import com.elvalio.itelmobiledialer.util.RandomSource;

public final class RandomUtil {
    /** base plus a random step below range. */
    public static int randomPort(int range, int base) { return base + RandomSource.nextRandom() % Math.max(range, 1); }
}
