package com.syvatro.staug.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * All the fields we need to represent an installation of a single Folio
 */
public class FolioInstallationDescriptor extends FolioDescriptor
{
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
    /**
     * These lists start empty and sit alongside the inherited articleDescriptors and
     * sectionDescriptors. Nothing here keeps the two sets in step.
     */
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
}
