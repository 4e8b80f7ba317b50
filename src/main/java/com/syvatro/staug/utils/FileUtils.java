package com.syvatro.staug.utils;

import android.net.Uri;
import android.os.StatFs;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils
{
    /**
     * Tried in this order when a path is missing: decomposed form first, then composed form.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS =
            { Normalizer.Form.NFD, Normalizer.Form.NFC };

    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public FileUtils(ExternalIntentHandler externalIntentHandler)
    {
        _externalIntentHandler = externalIntentHandler;
    }

    /**
     * Deletes topFile and, depth first, everything beneath it. Returns false if any deletion
     * failed. A null topFile throws NullPointerException.
     */
    public boolean recursiveDelete(final File topFile, final FileFilter optionalFileFilter)
    {
        if (topFile == null) {
            throw new NullPointerException();
        }
        /*
         * Remove any files that are children of this file. This allows for
         * directories to be deleted as well.
         */
        boolean result = true;
        if (topFile.isDirectory())
        {
            final File[] children = topFile.listFiles();
            // listFiles returns null on an I/O error or when the directory cannot be read; that
            // directory is then treated as empty.
            if (children != null)
            {
                for (final File deleteThis : children)
                {
                    if (!recursiveDelete(deleteThis, optionalFileFilter))
                    {
                        result = false;
                    }
                }
            }
        }

        // A file is deleted only if every child was deleted and the filter, when given, accepts
        // it. A filtered-out child therefore keeps its parent directory, and the result is true
        // with nothing removed.
        return (result && (optionalFileFilter == null || optionalFileFilter.accept(topFile)) ?
                topFile.delete() : result);
    }

    public File createTempFile(String prefix, String suffix, File storagePath) throws IOException
    {
        return File.createTempFile(prefix, suffix, storagePath);
    }

    public File createFile(String filePath)
    {
        return new File(filePath);
    }

    public File createFile(File parent, String filePath)
    {
        return new File(parent, filePath);
    }

    public File appendPathToFile(File parent, String path)
    {
        // Joins the paths by hand with the separator, so a path that starts with a separator gives
        // a doubled one.
        return createFile(parent.getAbsolutePath() + File.separatorChar + path);
    }

    public StatFs createStatFs(String path)
    {
        return new StatFs(path);
    }

    public boolean pathExists(String path)
    {
        return (new File(path).exists());
    }

    /**
     * Returns the path unchanged if it exists. Otherwise it returns the first NFD or NFC form that
     * exists on disk, or the original path if neither does.
     */
    public String normalizeUnicodeInFilePath(String filePathString)
    {
        if (!pathExists(filePathString))
        {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS)
            {
                if (!Normalizer.isNormalized(filePathString, form))
                {
                    String oldPath = filePathString;
                    filePathString = Normalizer.normalize(filePathString, form);
                    if (pathExists(filePathString))
                    {
                        break;
                    }
                    else
                    {
                        // Restores the input so the next form is applied to the original string,
                        // not to an already-normalized one.
                        filePathString = oldPath;
                    }
                }
            }
        }
        return filePathString;
    }

    /**
     * Maps a link that starts with "HTMLResources" into this issue's local HTMLResources folder
     * and opens that file externally. Returns true only if the file exists and some activity
     * handled it.
     */
    public boolean handleAbsoluteHtmlResourcesLink(String noBrandUrlInArticle,
                                                   File issueStorageLocation)
    {
        boolean returnValue = false;
        if (noBrandUrlInArticle.startsWith("HTMLResources"))
        {
            // this is an absolute link inside the HTMLResources folder. It is mapped
            // relative to the folder structure, that is, to the HTMLResources
            // folder of this issue

            // first we map the filename portion to this device's intended location
            Uri intendedLocation = Uri.parse(noBrandUrlInArticle.replaceFirst(
                    "HTMLResources",
                    "file://" + appendPathToFile(
                            issueStorageLocation,
                            "HTMLResources").getAbsolutePath()));

            File f = UriUtils.fileFromUri(intendedLocation);
            if (f.exists())
            {
                if (_externalIntentHandler.handleFileUri(intendedLocation))
                {
                    // this was an absolute link to an HTMLResources file, that our device can
                    // handle. Return true
                    returnValue = true;
                }
                else
                {
                    // this is a link to an HTMLResources file that we cannot handle on
                    // our device
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW,
                            "link to an HTMLResources file that cannot be handled: %s",
                            intendedLocation);
                }
            }
            else
            {
                // this is an absolute link to an HTMLResources file that does not exist on our device
                DpsLog.w(DpsLogCategory.FOLIO_VIEW,
                        "link to an HTMLResources file that does not exist: %s",
                        intendedLocation);
            }
        }
        else
        {
            // this is an absolute href that does not point to HTMLResources. We do not handle these
            DpsLog.w(DpsLogCategory.FOLIO_VIEW,
                    "not an HTMLResources link: %s", noBrandUrlInArticle);
        }
        return returnValue;
    }
}
