/*
 * Serializable, mutable metadata record for one folio, with all fields public. Most object fields
 * start as null, downloadSize included, because it has no initializer. The article and section
 * descriptor lists start as empty ArrayLists, so callers can add to them without a null check.
 * Serializing an instance requires every non-null field and list element to be Serializable.
 */
package com.syvatro.staug.model.vo;

import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.model.DistributionState;
import com.syvatro.staug.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bean storing the properties of a single Folio.
 *
 * Note: all member vars are not final and are public.
 */
@SuppressWarnings("NullableProblems")
public class FolioDescriptor
        implements Serializable
{
    /**
     * This is a primitive boolean, unlike the Boolean fields, so it is never null and defaults to
     * false.
     */
    public boolean updateOnly = false;
    public String id = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding = null;
    public TargetDimension targetDimensions = null;
    public Date date = null;
    public Date lastUpdated = null;
    public File root = null;
    /**
     * ArticleDescriptor.index is documented as the article's position in this list, so reordering
     * or inserting entries here leaves those indexes out of date unless they are renumbered.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
    public String magazineTitle = null;
    public String folioNumber = null;
    public String description = null;
    public String storeDescription = null;
    public String issueTitle = null;
    public String subpath = null;
    public String filter = null;
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Boolean hasSections = null;
    public DistributionState distributionState = null;
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;
    public String issueId = null;
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;
    public String subscriberType = null;
    public Long downloadSize;

}
