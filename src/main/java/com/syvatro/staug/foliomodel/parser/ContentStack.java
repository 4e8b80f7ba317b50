/*
 * Package-private descriptor for a content stack. It extends FolioDescriptor with public mutable
 * fields for update time, identifiers, layout options, article metadata, and per-orientation lists
 * of assets and overlays.
 */
package com.syvatro.staug.foliomodel.parser;

import android.net.Uri;

import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/* package */class ContentStack extends FolioDescriptor {
	private static final long serialVersionUID = 1L;
	
	public Date 	   		  lastUpdated;
    public String  	   		  contentId;
    public String  	   		  subFolio;
    /**
     * Defaults to SupportedOrientations.NONE, and layout defaults to vertical.
     */
    public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
    public LayoutType layout               = LayoutType.VERTICAL;
    public boolean alwaysDisplayOverlays = true;
    public boolean enableZooming = false;
    public Uri toc;

    /**
     * Text metadata defaults to empty strings and the collections start empty, so these fields are
     * not null unless reassigned. toc, lastUpdated, contentId and subFolio start null.
     */
    public String title = "";
    public String description = "";
    public String author = "";
    public String kicker = "";
    public ArrayList<String> tags = new ArrayList<String>();
    public ArrayList<String> intents = new ArrayList<String>();
    public boolean hasPhoto = false;
    public boolean hasVideo = false;
    public boolean hasAudio = false;
    public boolean hasSlideshow = false;
    public boolean isAdvertisement = false;
    public boolean hideFromToc = false;
    public HashMap<String, String> otherMetadata = new HashMap<String, String>();
    public String section = "";

    public boolean isTrustedContent = false;

    /**
     * Unlike the metadata collections, the asset and overlay lists start null, so code reading
     * them must check for null before iterating.
     */
    public List<ContentStackAsset> portraitAssets;
    public List<ContentStackAsset> landscapeAssets;

    public List<Overlay> portraitOverlays;
    public List<Overlay> landscapeOverlays;
}
