package com.syvatro.staug.model.vo;

/**
 * All the fields we need to represent an installation of a single article
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor
{
    /**
     * Installation state layered on the article fields. Null means not recorded, not false.
     */
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
