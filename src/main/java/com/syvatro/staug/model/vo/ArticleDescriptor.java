/*
 * Serializable, mutable metadata record for one article, with every field public and null until
 * assigned (index too, since an unset Integer field is null). Many values come in portrait and
 * landscape pairs: page counts, tile lists, layout policies, smooth-scrolling flags and
 * thumbnails. Code reading any field has to allow for null. Java serialization of an instance
 * fails with NotSerializableException if any non-null field holds an object that is not
 * Serializable, including list elements such as Tile.
 */
package com.syvatro.staug.model.vo;

import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Bean storing the properties of a single Article.
 *
 * Note: all member vars are not final and are public.
 */
@SuppressWarnings("NullableProblems")
public class ArticleDescriptor
        implements Serializable
{
    public String id = null;
    public String serverId = null;
    public Integer serverVersion = null;
    public Long downloadSize = null;
    public Long uncompressedSize = null;
    public String md5 = null;
    public String section = null;
    /**
     * Values parsed with DownloadPriority.fromString come back as null both for missing text and
     * for text that matches no label.
     */
    public DownloadPriority downloadPriority = null;
    public Integer portraitPages = null;
    public Integer landscapePages = null;
    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;
    public LayoutType portraitLayoutPolicy = null;
    public SupportedOrientations orientations = null;
    public Boolean isPortraitSmoothscrolling = null;
    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;
    public String title = null;
    public String description = null;
    public String author = null;
    public String kicker = null;
    public Boolean hasPhoto = null;
    public Boolean hasVideo = null;
    public Boolean hasAudio = null;
    public Boolean hasSlideshow = null;
    public Boolean isAdvertisement = null;
    public Boolean hideFromToc = null;
    public TargetDimension targetDimensions = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;
    public Date lastUpdated = null;
    public Boolean alwaysDisplayOverlays = null;
    public Boolean enableZooming = null;
    /**
     * The fields are declared as concrete ArrayList and HashMap, both of which are Serializable.
     */
    public ArrayList<String> tags = null;
    public ArrayList<String> intents = null;
    public HashMap<String, String> otherMetadata = null;
    public File root = null;
    public Integer index;   // position of the article within the parent folio's list of article descriptors.
    public Boolean isTrustedContent = null;
}
