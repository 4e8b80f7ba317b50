package com.syvatro.staug.model.vo;

/**
 * All the fields we need to represent an installation of a single Section
 */
public class SectionInstallationDescriptor extends SectionDescriptor
{
    /**
     * Same installation fields as the article and folio variants. Null means not recorded.
     */
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
