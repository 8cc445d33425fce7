/*
 * Holds one color in a perceptual appearance space: hue in degrees, chroma, lightness, a
 * brightness derived from lightness, and two opponent coordinates. fromRgb runs a packed color
 * through channel linearization, XYZ and cone responses using ColorMatrices and the default
 * ViewingConditions. fromJch fills the same fields directly from lightness, chroma and hue. toRgb
 * runs the inverse path for a given ViewingConditions and hands the XYZ result to
 * ColorConverter.xyzToRgb. transform reads the same six fields as the offsets, scales and angles
 * of a 2-D frame.
 */
package privodex;

import android.graphics.Color;

import colorconversion.ColorConverter;

public final class CamColor
{

    /**
     * Both factories store 1.7·J/(1+0.007·J) of lightness J here; J=50 gives 85/1.35 ≈ 62.96.
     */
    public float brightness;
    public float hue;
    public float chroma;
    /**
     * greenRed and blueYellow are the cosine and sine of the hue angle times a log-compressed
     * colorfulness.
     */
    public float blueYellow;
    public float greenRed;
    public float lightness;

    /**
     * Argument order differs from the field order above; callers must pass hue, chroma, lightness,
     * brightness, greenRed, blueYellow.
     */
    public CamColor(float hue, float chroma, float lightness, float brightness, float greenRed, float blueYellow) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.brightness = brightness;
        this.greenRed = greenRed;
        this.blueYellow = blueYellow;
    }

    /**
     * Only the red, green and blue channels are read, so alpha has no effect on the result.
     */
    public static CamColor fromRgb(int rgb) {
        ViewingConditions vc = ViewingConditions.DEFAULT;
        int red = Color.red(rgb);

        int green = Color.green(rgb);
        int blue = Color.blue(rgb);
        float linearRed = ColorMatrices.linearize(red);
        float linearGreen = ColorMatrices.linearize(green);
        float linearBlue = ColorMatrices.linearize(blue);
        // Each row of rgbToXyz, dotted with the linear channels, gives one of X, Y and Z;
        // xyzToCone is applied the same way below.
        float[] xyzMatrix = ColorMatrices.rgbToXyz[0];
        float xyzComponentX = (linearRed * xyzMatrix[0]) + (linearGreen * xyzMatrix[1]) + (linearBlue * xyzMatrix[2]);

        float[] xyzComponentYMatrix = ColorMatrices.rgbToXyz[1];
        float xyzComponentY = (linearRed * xyzComponentYMatrix[0]) + (linearGreen * xyzComponentYMatrix[1]) + (linearBlue * xyzComponentYMatrix[2]);


        float[] xyzComponentZMatrix = ColorMatrices.rgbToXyz[2];
        float xyzComponentZ = (linearRed * xyzComponentZMatrix[0]) + (linearGreen * xyzComponentZMatrix[1]) + (linearBlue * xyzComponentZMatrix[2]);


        float[] xyzToConeXComponentMatrix = ColorMatrices.xyzToCone[0];
        float xyzToCone_rComponentX = (xyzComponentX * xyzToConeXComponentMatrix[0]) + (xyzComponentY * xyzToConeXComponentMatrix[1]) + (xyzComponentZ * xyzToConeXComponentMatrix[2]);

        float[] xyzToConeYComponentMatrix = ColorMatrices.xyzToCone[1];
        float xyzToCone_gComponentY = (xyzComponentX * xyzToConeYComponentMatrix[0]) + (xyzComponentY * xyzToConeYComponentMatrix[1]) + (xyzComponentZ * xyzToConeYComponentMatrix[2]);

        float[] xyzToConeZComponentMatrix = ColorMatrices.xyzToCone[2];
        float xyzToCone_bComponentZ = (xyzComponentX * xyzToConeZComponentMatrix[0]) + (xyzComponentY * xyzToConeZComponentMatrix[1]) + (xyzComponentZ * xyzToConeZComponentMatrix[2]);

        // Each cone response is scaled by its rgbD factor from the viewing conditions.
        float d2 = vc.rgbD[0] * xyzToCone_rComponentX;
        float d3 = vc.rgbD[1] * xyzToCone_gComponentY;
        float d4 = vc.rgbD[2] * xyzToCone_bComponentZ;
        float fl = vc.fl;

        // Adaptation uses (fl·|d|/100)^0.42, then 400·a/(a+27.13) with the sign put back, so
        // negative responses never reach pow; fl·|d|/100 = 1 gives 400/28.13 ≈ 14.22.
        float apRed = (float) Math.pow((fl * Math.abs(d2)) / 100.0, 0.42);
        float apGreen = (float) Math.pow((fl * Math.abs(d3)) / 100.0, 0.42);
        float apBlue = (float) Math.pow((fl * Math.abs(d4)) / 100.0, 0.42);


        float rectifiedRed = Math.signum(d2) * 400.0f * apRed / (apRed + 27.13f);
        float rectifiedGreen = Math.signum(d3) * 400.0f * apGreen / (apGreen + 27.13f);
        float rectifiedBlue = Math.signum(d4) * 400.0f * apBlue / (apBlue + 27.13f);

        // Opponent coordinates from the three responses: redGreen (11R−12G+B)/11 and yellowBlue
        // (R+G−2B)/9.
        float redGreen = (float) (rectifiedGreen * -12.0 + rectifiedRed * 11.0 + rectifiedBlue) / 11.0f;
        float yellowBlue = (float) (rectifiedRed + rectifiedGreen - rectifiedBlue * 2.0) / 9.0f;
        float scaledGreen = rectifiedGreen * 20.0f;
        // lightnessComponent (20R+20G+21B)/20 is the chroma denominator; achromaticComponent
        // (40R+20G+B)/20 drives lightness.
        float lightnessComponent = (21.0f * rectifiedBlue + (rectifiedRed * 20.0f + scaledGreen)) / 20.0f;
        float achromaticComponent = (rectifiedRed * 40.0f + scaledGreen + rectifiedBlue) / 20.0f;

        // atan2 returns −180 to 180 degrees; negative hues are wrapped, e.g. −30 becomes 330.
        float hueInDegrees = (float) Math.atan2(yellowBlue, redGreen) * 180.0f / 3.1415927f;
        if (hueInDegrees < 0.0f) {
            hueInDegrees += 360.0f;
        } else if (hueInDegrees >= 360.0f) {
            hueInDegrees -= 360.0f;
        }

        float rotatedHuePrime = 3.1415927f * hueInDegrees / 180.0f;
        float ac = achromaticComponent * vc.nbb;
        float aw = vc.aw;
        float c = vc.c;
        // Lightness J = 100·(A·nbb/aw)^(c·z), with A the achromatic component.
        float lightness = (float) Math.pow(ac / aw, vc.z * c) * 100.0f;
        Math.sqrt(lightness / 100.0f);
        float awPlusFour = aw + 4.0f;

        // Hues below 20.14 are shifted up by 360, e.g. 10 becomes 370, before the cosine term.
        float huePrime = hueInDegrees < 20.14 ? 360.0f + hueInDegrees : hueInDegrees;
        // The hue factor (cos(h'+2)+3.8)/4 is scaled by nc, ncb and the length of (redGreen,
        // yellowBlue), then divided by lightnessComponent+0.305.
        float chromaComponent = (float) (Math.cos(huePrime * 3.141592653589793 / 180.0 + 2.0) + 3.8)
                * 0.25f * 3846.1538f * vc.nc * vc.ncb * (float) Math.sqrt(yellowBlue * yellowBlue + redGreen * redGreen) / (lightnessComponent + 0.305f);


        // Chroma scale (1.64−0.29^n)^0.73 times the hue-corrected term raised to 0.9; toRgb
        // inverts this with exponent 1/0.9.
        float chromaAdjusted = (float) Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73) * (float) Math.pow(chromaComponent, 0.9);

        // Chroma scales with sqrt(J/100); colorfulness then scales chroma by flRoot.
        float chroma = chromaAdjusted * (float) Math.sqrt(lightness / 100.0);
        float colorfulness = vc.flRoot * chroma;
        Math.sqrt(chromaAdjusted * c / awPlusFour);

        // Colorfulness is compressed as ln(1+0.0228·M)·43.85965 before being split into its cosine
        // and sine coordinates.
        float mstar = (float) Math.log(colorfulness * 0.0228f + 1.0f) * 43.85965f;
        float greenRed = mstar * (float) Math.cos(rotatedHuePrime);
        float blueYellow = mstar * (float) Math.sin(rotatedHuePrime);

        return new CamColor(hueInDegrees, chroma, lightness, 1.7f * lightness / (0.007f * lightness + 1.0f), greenRed, blueYellow);
    }

    /**
     * Stores j, c and h as given, with no range check; only the brightness and opponent fields are
     * computed, using h in degrees.
     */
    public static CamColor fromJch(float j, float c, float h) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        final double quaternary = j / 100.0;
        Math.sqrt(quaternary);
        final float awPlusFour = viewingConditions.aw + 4.0F;
        final float colorfulness = viewingConditions.flRoot * c;
        Math.sqrt(c / (float) Math.sqrt(quaternary) * viewingConditions.c / awPlusFour);
        final float M = (float) Math.log(colorfulness * 0.0228 + 1.0) * 43.85965F;
        // Hue is turned into radians for the opponent coordinates.
        final double m = 3.1415927F * h / 180.0F;
        final float s = M * (float) Math.cos(m);
        final float u = M * (float) Math.sin(m);
        return new CamColor(h, c, j, 1.7F * j / (1.0F + (0.007F * j)), s, u);
    }

    // Maps the normalized point (fx, fy) into the frame described by this instance and writes it back into system.
    public void transform(float fx, float fy, int alpha, int beta, float[] system) {
        // fx and fy map from 0..1 to −1..1, so 0.75 becomes 0.5; system[0] and system[1] are the
        // origin. hue and chroma scale x and y, lightness and brightness offset them, and
        // blueYellow and greenRed are read as degrees.
        float xa = system[0];
        float ya = system[1];
        float xb = (fx - 0.5f) * 2.0f;
        float yb = (fy - 0.5f) * 2.0f;
        float ca2 = hue;
        float cb2 = chroma;
        float x = lightness;
        float by = brightness;
        float x2 = ca2 * xb + (xa + x);
        float y2 = cb2 * yb + (ya + by);
        float alphaRad = (float) Math.toRadians(blueYellow);
        float betaRad = (float) Math.toRadians(greenRed);
        double sa = Math.sin(alphaRad);
        double ca = Math.cos(alphaRad);
        double scaledY = beta * yb;

        // (alpha·xb, beta·yb) is rotated by the blueYellow angle plus 90 degrees and scaled by the
        // greenRed radians; fx=fy=0.5 leaves the origin moved only by lightness and brightness.
        system[0] = (float) (sa * (-alpha * xb) - ca * scaledY) * betaRad + x2;
        system[1] = betaRad * (float) (ca * (alpha * xb) - sa * scaledY) + y2;
    }

    /**
     * Inverts fromRgb under the given viewing conditions; chroma 0 or lightness 0 gives t=0, which
     * avoids dividing by sqrt(0).
     */
    public int toRgb(ViewingConditions vc) {
        final float t = (chroma != 0.0f && lightness != 0.0f) ?
                chroma / ((float) Math.sqrt(lightness / 100.0)) : 0.0f;

        final float alpha = (float) Math.pow(t / Math.pow(1.64 -
                Math.pow(0.29, vc.n), 0.73), 1.1111111111111112);
        final double hueRadians = hue * (float) Math.PI / 180f;
        final float et = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25f;
        // Recovers the achromatic signal from lightness, A = aw·(J/100)^(1/(c·z)), undoing the
        // lightness power in fromRgb.
        final float ac = vc.aw * (float) Math.pow(lightness / 100.0, 1.0 / vc.c / vc.z);
        final float p1 = et * 3846.1538f * vc.nc * vc.ncb;
        final float p2 = ac / vc.nbb;
        final float hSin = (float) Math.sin(hueRadians);
        final float hCos = (float) Math.cos(hueRadians);
        // gamma is the opponent magnitude that, with the hue's sine and cosine, gives a and b
        // consistent with p1 and p2.
        final float gamma = 23 * (p2 + 0.305f) * alpha / (23 * p1 + 11 * alpha * hCos + 108 * alpha * hSin);
        final float a = gamma * hCos;
        final float b = gamma * hSin;
        // Fixed linear mix from the achromatic signal and the opponent pair back to three adapted
        // responses.
        float r = (460 * p2 + 451 * a + 288 * b) / 1403;
        float g = (460 * p2 - 891 * a - 261 * b) / 1403;
        float l = (460 * p2 - 220 * a - 6300 * b) / 1403;
        final float rSign = Math.signum(r);
        final float gSign = Math.signum(g);
        final float lSign = Math.signum(l);
        final float scale = 100f / vc.fl;

        // Undoes the compression: (100/fl)·(27.13|x|/(400−|x|))^(1/0.42), with the sign restored;
        // the forward example 14.22 gives about 100/fl. max(0, …) turns magnitudes of 400 or more
        // into 0.
        r = rSign * scale * (float) Math.pow((float) Math.max(0.0, (27.13 * Math.abs(r)) / (400.0 - Math.abs(r))), 2.380952380952381);
        g = gSign * scale * (float) Math.pow((float) Math.max(0.0, (27.13 * Math.abs(g)) / (400.0 - Math.abs(g))), 2.380952380952381);
        l = lSign * scale * (float) Math.pow((float) Math.max(0.0, (27.13 * Math.abs(l)) / (400.0 - Math.abs(l))), 2.380952380952381);

        // Dividing by rgbD undoes the per-channel adaptation applied in fromRgb.
        r = r / vc.rgbD[0];
        g = g / vc.rgbD[1];
        l = l / vc.rgbD[2];

        float x = r * ColorMatrices.coneToXyz[0][0] + g * ColorMatrices.coneToXyz[0][1]
                + l * ColorMatrices.coneToXyz[0][2];
        float y = r * ColorMatrices.coneToXyz[1][0] + g * ColorMatrices.coneToXyz[1][1]
                + l * ColorMatrices.coneToXyz[1][2];
        float z = r * ColorMatrices.coneToXyz[2][0] + g * ColorMatrices.coneToXyz[2][1]
                + l * ColorMatrices.coneToXyz[2][2];
        return ColorConverter.xyzToRgb(x, y, z);
    }

    /**
     * Leaves every field at 0.0f.
     */
    public CamColor() {}
}
