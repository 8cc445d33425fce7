/*
 * Two static arrays of attribute resource ids, shared as constants.
 */
package app.call.proximity;

public abstract class ThemeAttrIds {
    public static final int[] themeAttrs = {2130968621, 2130968629, 2130968701, 2130968938, 2130969005, 2130969171, 2130969833};
    public static final int[] layoutAttrs = {2130969755, 2130969773};
}
