/*
 * Lists asset formats by their text keyword; HTML uses the keyword "web". fromString ignores case,
 * so "PDF" and "Web" both resolve.
 */
package com.syvatro.staug.foliomodel.parser;

enum AssetType {
    RASTER("raster"),
    PDF("pdf"),
    HTML("web");

    private String _name;

    private AssetType(String name)
    {
        this._name = name;
    }

    @Override
    public String toString()
    {
        return this._name;
    }

    /**
     * A null text throws NullPointerException from equalsIgnoreCase. Unknown text throws
     * IllegalArgumentException.
     */
    static AssetType fromString(String text)
    {
        for (AssetType type : AssetType.values())
        {
            if (text.equalsIgnoreCase(type.toString()))
            {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown asset type");
    }
}
