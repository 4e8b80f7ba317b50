/*
 * An immutable, serializable pair of sizes, ordered so the wide value is at least the narrow one.
 * It has value equality, a "WxN" string form, and a parser that accepts the two numbers in either
 * order.
 */
package com.syvatro.staug.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable
{
    private static final long serialVersionUID = 1L;
    public final int wideDimension;
    public final int narrowDimension;

    public TargetDimension(int wideDimension, int narrowDimension)
    {
        // Rejects negatives and any wide value below the narrow one, but equal values such as
        // 768x768 are allowed.
        if (wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension)
        {
            throw new IllegalArgumentException("Invalid target dimensions");
        }

        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }

    @Override
    public boolean equals(Object o)
    {
        // Any object that is not a TargetDimension, including null, is unequal; otherwise both
        // fields must match.
        boolean areEqual = true;
        if (o instanceof TargetDimension)
        {
            TargetDimension other = (TargetDimension)o;
            if (other == this)
            {
                return true;
            }

            if (this.wideDimension != other.wideDimension || this.narrowDimension != other.narrowDimension)
            {
                areEqual = false;
            }
        }
        else
        {
            areEqual = false;
        }
        return areEqual;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: 1024x768 hashes to 1024*37+768 = 38656.
        return (wideDimension * 37 + narrowDimension);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        // Writes the wide value first, so fromString(toString()) equals the original value, 0x0
        // included.
        return String.format("%dx%d", this.wideDimension, this.narrowDimension);
    }

    private static Pattern _dimensionParsePattern = null;

    public static TargetDimension fromString(String s)
    {
        if (_dimensionParsePattern == null)
        {
            _dimensionParsePattern = Pattern.compile("x");
        }

        TargetDimension d;
        // Null or empty input gives 0x0, which the constructor accepts.
        if (s == null || s.isEmpty())
        {
            d = new TargetDimension(0, 0);
        }
        else
        {
            // Splitting "768x1024" gives ["768","1024"], while "768" or "768x1024x1" fails the
            // length check and non-numeric parts make parseInt throw NumberFormatException.
            String[] dimensionStrings = _dimensionParsePattern.split(s);
            if (dimensionStrings.length != 2)
            {
                throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
            }
            int val1 = Integer.parseInt(dimensionStrings[0]);
            int val2 = Integer.parseInt(dimensionStrings[1]);

            int lowDimension;
            int highDimension;
            // Orders the values so that "768x1024" and "1024x768" both give wide 1024 and narrow
            // 768, while "-5x3" still reaches the constructor and throws.
            if (val1 < val2)
            {
                lowDimension = val1;
                highDimension = val2;
            }
            else
            {
                lowDimension = val2;
                highDimension = val1;
            }

            d = new TargetDimension(highDimension, lowDimension);
        }
        return d;
    }
}
