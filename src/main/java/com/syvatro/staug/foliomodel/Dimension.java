package com.syvatro.staug.foliomodel;

/**
 * Immutable width and height in pixels; equality and hash use both values. NULL (0x0) stands for
 * an unknown size.
 */
public class Dimension
{
    /**
     * A size of 0x0 built anywhere equals NULL, because equality compares only the two values.
     */
    public static final Dimension NULL = new Dimension(0, 0);

    public final int width;
    public final int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * This is true only for 0x0. A size such as 0x5 is not null.
     */
    public boolean isNull()
    {
        return width == 0 && height == 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Dimension)
        {
            Dimension other = (Dimension) o;
            return this.width == other.width && this.height == other.height;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // For example, 1024x768 hashes to 1024*37+768 = 38656, and NULL hashes to 0.
        return width * 37 + height;
    }
}
