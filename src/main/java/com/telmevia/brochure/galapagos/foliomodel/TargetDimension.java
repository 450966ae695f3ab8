/*
 * Holds an immutable, serializable pair of dimensions in which the wide value is never below the
 * narrow one, and converts it to and from text such as "1024x768". fromString swaps the two parsed
 * numbers if needed before the constructor checks them, and it turns null or empty input into 0x0.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable {

    private static final long serialVersionUID = 1L;
    private static Pattern _dimensionParsePattern = null;

    public final int wideDimension;
    public final int narrowDimension;

    public TargetDimension(int wideDimension, int narrowDimension) {
        // Equal values pass, so (0, 0) and (500, 500) are valid, while (768, 1024) throws.
        if (wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension) {
            throw new IllegalArgumentException("Invalid target dimensions");
        }
        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }

    @Override
    public boolean equals(Object obj) {
        boolean val = false;
        if (obj instanceof TargetDimension) {
            final TargetDimension other = (TargetDimension) obj;
            val = other == this || (wideDimension == other.wideDimension && narrowDimension == other.narrowDimension);
        }
        return val;
    }

    @Override
    public int hashCode() {
        // Example: 1024x768 hashes to 1024 * 37 + 768 = 38656.
        return ( wideDimension * 37 ) + narrowDimension;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%dx%d", wideDimension, narrowDimension);
    }

    public static TargetDimension fromString(String param) {

        if (_dimensionParsePattern == null) { // lazy regex compile
            _dimensionParsePattern = Pattern.compile("x");
        }

        TargetDimension val;

        if (param == null || param.isEmpty()) {
            val = new TargetDimension(0, 0);
        } else {
            // Splits on a lowercase x only, and trailing empty parts are dropped. So "1024x768x"
            // still gives two parts, while "1024X768" gives one and throws.
            String[] nums = _dimensionParsePattern.split(param);

            if (nums.length != 2) {
                throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
            }

            // Blank or non-numeric parts throw NumberFormatException, which is a subclass of
            // IllegalArgumentException.
            int num1 = Integer.parseInt(nums[0]);
            int num2 = Integer.parseInt(nums[1]);

            // "768x1024" becomes wide 1024, narrow 768. "-5x3" is swapped to (3, -5), and the
            // constructor then rejects it.
            if (num1 < num2) {
                int tempNum = num1;
                num1 = num2;
                num2 = tempNum;
            }

            val = new TargetDimension(num1, num2);
        }

        return val;

    }

}
