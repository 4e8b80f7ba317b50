package com.syvatro.staug.foliomodel;

public class PanoramaOverlay extends Overlay
{
    public float upLimit = 0;
    public float downLimit = 0;
    public float leftLimit = 0;
    public float rightLimit = 0;
    public float rotX = 0;
    public float rotY = 0;
    /**
     * The default of 55 lies between the default 0 and 100 limits.
     */
    public float initialFieldOfView = 55;
    public float minFieldOfView = 0;
    public float maxFieldOfView = 100;
    public boolean useRectilinearFieldOfView = false;
    /**
     * Both arrays always have six slots, which start null.
     */
    public Asset[] portraitAssets = new Asset[6];  // ordering is front, right, back, left, up, down
    public Asset[] landscapeAssets = new Asset[6]; // ordering is front, right, back, left, up, down

    public PanoramaOverlay(String id)
    {
        super(id);
    }
}
