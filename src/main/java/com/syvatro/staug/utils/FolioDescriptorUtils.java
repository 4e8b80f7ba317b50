package com.syvatro.staug.utils;

import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils()
    {
    }

    /**
     * <p>
     * Evaluates a {@link FolioDescriptor} and returns the supported orientations supported by its articles.
     * </p>
     * 
     * <p>
     * The supported orientations will be determined as the lowest common orientations of each article.
     * </p>
     * 
     * @param folioDescriptor
     *            the Folio to evaluate
     * 
     * @return the supported orientations for the Folio represented by a FolioDescriptor. Returns null if
     *         FolioDescriptor contains 0 articles.
     */
    public SupportedOrientations evaluateSupportedOrientations(final FolioDescriptor folioDescriptor)
    {
        SupportedOrientations result = null;
        // An empty article list yields null; each article with null orientations is skipped.
        if (!folioDescriptor.articleDescriptors.isEmpty())
        {
            // Seeded from the first article, which may itself be null; that article is also
            // visited again in the loop.
            result = folioDescriptor.articleDescriptors.get(0).orientations;
            for (final ArticleDescriptor article : folioDescriptor.articleDescriptors)
            {
                if (article.orientations != null)
                {
                    result = SupportedOrientations.lowestCommonSupportedOrientation(result, article.orientations);
                    // NONE cannot be narrowed any further, so the loop stops early.
                    if (result == SupportedOrientations.NONE)
                    {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    public boolean isViewable(final FolioDescriptor folioDescriptor)
    {
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        // Folios not present in the library model count as not viewable.
        return (folio == null) ? false : folio.isViewable();
    }

    /**
     * @return true if the Folio represented by the FolioDescriptor is a Stage Folio.
     */
    public boolean isStage(final FolioDescriptor folioDescriptor)
    {
        // A Stage folio is one with a non-empty subpath.
        return (!Strings.isNullOrEmpty(folioDescriptor.subpath));
    }
}
