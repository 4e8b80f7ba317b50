/*
 * Groups the content, thumbnail and scrubber renditions for one asset in a stack; all three start
 * null.
 */
package com.syvatro.staug.foliomodel.parser;

/* package */class ContentStackAsset
{
    public AssetRendition content;
    public AssetRendition thumbnail;
    public AssetRendition scrubber;
}
