/*
 * Classifies a PCM buffer by comparing per-frame energy with a threshold that adapts across calls
 * through the static maxValue, minValue, m and lmbd. Each result therefore depends on every
 * earlier call, and all callers share that state.
 */
package audio;

public abstract class VoiceActivityDetector {
    public static final short[] QUANTIZATION_STEPS = new short[]{255, 511, 1023, 2047, 4095, 8191, 16383, 32767};
    /**
     * On the first frame ever measured, maxValue is seeded with that frame's energy and minValue
     * with 100.
     */
    public static boolean firstTimeCal = true;
    public static double maxValue;
    public static double minValue;
    /**
     * Weight of minValue in the threshold; after each frame it is recomputed as (max - min) / max,
     * and the new value applies to the next frame.
     */
    public static double m = 0.95;
    /**
     * Factor applied to minValue after each frame. It resets to 1.0001 when a new minimum is seen
     * and otherwise is multiplied by 1.0001, so the floor creeps upward at a compounding rate.
     */
    public static double lmbd = 1.0001;

    public VoiceActivityDetector() {
    }

    // Returns true when no 80-sample frame rises above the adaptive energy threshold.
    public static boolean detectSpeech(short[] audio, int length) {
        boolean result = false;
        int startIdx = 0;

        while (true) {
            boolean belowThreshold = true;
            // An empty buffer, or one that ends without any frame crossing the threshold, returns
            // true.
            if (startIdx >= length) {
                result = true;
                return result;
            }

            int N = Math.min(startIdx + 80, length);
            // each frame's energy is its mean square over its own samples (80, fewer in a short last frame)
            float scale = 1.0F / (N - startIdx);
            double sum = 0.0D;

            for (; startIdx < N; ++startIdx) {
                short sample = audio[startIdx];
                // Each squared sample is scaled and truncated to a whole number before it is
                // summed; sample 100 with 80 samples adds 10000 / 80 = 125.
                sum += (double) ((long) ((long) (sample * sample) * scale));
            }

            // Energy is the root mean square, truncated to a long.
            long energy = (long) Math.pow(sum, 0.5D);
            if (firstTimeCal) {
                maxValue = energy;
                minValue = 100.0D;
                firstTimeCal = false;
            }

            double frameEnergy = energy;
            if (frameEnergy > maxValue) {
                maxValue = frameEnergy;
            }

            if (frameEnergy < minValue) {
                // A silent frame resets the floor to 100 instead of 0.
                if ((int) energy == 0) {
                    minValue = 100.0D;
                } else {
                    minValue = frameEnergy;
                }

                lmbd = 1.0001D;
            } else {
                lmbd *= 1.0001D;
            }

            double rate = m;
            double y = maxValue;
            double y2 = minValue;
            m = (y - y2) / y;
            // The threshold is m·min + (1 − m)·max, using the previous m. With m 0.95, min 100 and
            // max 1000 it is 145, so energy 200 crosses it and the method returns false. The next
            // m is then (1000 − 100) / 1000 = 0.9.
            if (energy > (long) (rate * y2 + (1.0D - rate) * y)) {
                belowThreshold = false;
            }

            // The floor grows after the comparison, so the raised value applies from the next
            // frame on.
            minValue = y2 * lmbd;
            if (!belowThreshold) {
                break;
            }

            startIdx = N;
        }

        return result;
    }
}
