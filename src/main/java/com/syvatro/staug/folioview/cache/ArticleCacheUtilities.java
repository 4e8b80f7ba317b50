package com.syvatro.staug.folioview.cache;

import android.graphics.Rect;
import android.net.Uri;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HtmlAsset;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.foliomodel.parser.FolioReaderException;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.UriUtils;
import com.syvatro.staug.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions for caching article data.
 */
@Singleton
public class ArticleCacheUtilities {
    // Current cache file version id
    private static final int CURRENT_CACHE_VERSION = 1;

    @Inject FileUtils _fileUtils;
    @Inject StreamFactory _streamFactory;

    @Inject
    public ArticleCacheUtilities() {}

    /**
     * Create and cache a file containing computed data for the article.
     *
     * @param manifestFile Folio.xml file from which we shall parse data.
     *
     * @param downloadsDirectory The base directory to use to convert any
     *        relative paths in the folio tile asset URIs to absolute URIs.
     *
     * @param retainAssetData Passed on to the folio reader.
     */
    public void postProcessManifestFile(File manifestFile, File downloadsDirectory, boolean retainAssetData) {
        // The cache goes into META-INF beside the manifest. readCachedArticleData looks in
        // META-INF under the directory it is given, so that directory must be the manifest's
        // parent for the cache to be found.
        File metaInfDir = _fileUtils.appendPathToFile(manifestFile.getParentFile(), "META-INF");
        File cachedManifestFile = _fileUtils.appendPathToFile(metaInfDir, "ArticleData.json");
        boolean succeeded = false;

        try {
            // Ensure the directory exists..
            metaInfDir.mkdirs();

            // Delete any existing file
            if (cachedManifestFile.exists()) {
                // Removing the old file first means a failed rewrite cannot leave earlier,
                // possibly outdated, data behind.
                cachedManifestFile.delete();
            }

            // Read away..
            cacheArticleData(manifestFile, cachedManifestFile, _streamFactory, downloadsDirectory, retainAssetData);
            // Set only after the whole file was written, so the finally block keeps the file only
            // on full success.
            succeeded = true;

        } catch (IOException e) {
            // Failures are logged, not thrown, so the caller cannot tell whether caching worked;
            // later reads simply find no file and return null. Runtime exceptions, such as the
            // IllegalArgumentException from buildJsonForAsset, are not caught here. The finally
            // block still deletes the partial file before they propagate.
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } catch (FolioReaderException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } finally {
            // Don't leave a partial cache file behind on failure
            if (!succeeded && cachedManifestFile.exists()) {
                cachedManifestFile.delete();
            }
        }
    }

    /**
     * Identify whether we have cached article data and read it if so.
     *
     * @param expandedArticleDirectory The local expanded directory within
     *        which we shall look for ArticleData.json under META-INF.
     *
     * @return A populated ArticleDescriptor if we read the cached file
     *         successfully, or null if we were unable to read the file
     *         or no cached data was available.
     */
    public ArticleDescriptor readCachedArticleData(File expandedArticleDirectory) {
        File metaInfDir = _fileUtils.appendPathToFile(expandedArticleDirectory, "META-INF");
        File cachedManifestFile = _fileUtils.appendPathToFile(metaInfDir, "ArticleData.json");

        // If the cache file exists we go ahead and read it..
        if (cachedManifestFile.exists()) {
            return readCachedDescriptor(cachedManifestFile);

        } else {
            // No cache file, return null
            return null;
        }
    }

    /**
     * Reads out a cached article descriptor stored in a file in
     * JSON format.
     */
    private ArticleDescriptor readCachedDescriptor(File cacheFile) {
        InputStream fis = null;

        try {
            // Read the data from the file and generate a JSON object
            long len = cacheFile.length();
            // Keeps the cast to int below lossless. A file of Integer.MAX_VALUE bytes or more
            // falls through and null is returned.
            if (len < Integer.MAX_VALUE) {
                fis = _streamFactory.createFileInputStream(cacheFile);
                byte[] buf = new byte[(int) len];
                // The whole file must arrive in this one read. A shorter count is treated as a
                // failure and yields null.
                if (fis.read(buf) != len) {
                    throw new IOException("Failed to read entire file");
                }

                // Now process the data in the buffer to create the JSON object
                // that we will extract all the data from.
                String s = new String(buf, "UTF-8");
                JSONObject jsonArticleDescriptor = new JSONObject(s);

                // If we don't have the right version number in the cache file
                // then we bail ourselves out.
                int version = jsonArticleDescriptor.optInt("cacheVersion"); // optInt for cache entries which don't have a version
                // A missing version reads as 0 and never matches. Any mismatch returns null, just
                // like a missing file.
                if (version == CURRENT_CACHE_VERSION) {
                    // At this point we commence table filling, standard
                    // get() calls are there to validate the contents of the
                    // cached file.
                    ArticleDescriptor descriptor = new ArticleDescriptor();
                    // id, wide and narrow are required. If one is absent, getString/getInt throws,
                    // the catch below logs it and null is returned.
                    descriptor.id = jsonArticleDescriptor.getString("id");
                    descriptor.targetDimensions = new TargetDimension(
                            jsonArticleDescriptor.getInt("wide"),
                            jsonArticleDescriptor.getInt("narrow"));

                    // Absent keys give enableZooming false and alwaysDisplayOverlays true.
                    descriptor.enableZooming = jsonArticleDescriptor.optBoolean("enableZooming");
                    descriptor.alwaysDisplayOverlays =
                            jsonArticleDescriptor.optBoolean("alwaysDisplayOverlays", true);

                    // A missing layout leaves that orientation's descriptor fields at their
                    // defaults. The writer omits a layout whose tile list was null or empty, so an
                    // empty list reads back as unset.
                    JSONObject jsonPortraitLayout = jsonArticleDescriptor.optJSONObject("portraitLayout");
                    if (jsonPortraitLayout != null) {
                        descriptor.isPortraitSmoothscrolling = jsonPortraitLayout.optBoolean("smoothscrolling");

                        String layoutPolicy = jsonPortraitLayout.optString("layoutPolicy");
                        if (layoutPolicy != null) {
                            descriptor.portraitLayoutPolicy = LayoutType.fromString(layoutPolicy);
                        }

                        descriptor.portraitTiles = parseJsonTiles(jsonPortraitLayout.getJSONArray("tiles"));
                    }

                    JSONObject jsonLandscapeLayout = jsonArticleDescriptor.optJSONObject("landscapeLayout");
                    if (jsonLandscapeLayout != null) {
                        descriptor.isLandscapeSmoothscrolling = jsonLandscapeLayout.optBoolean("smoothscrolling");

                        String layoutPolicy = jsonLandscapeLayout.optString("layoutPolicy");
                        if (layoutPolicy != null) {
                            descriptor.landscapeLayoutPolicy = LayoutType.fromString(layoutPolicy);
                        }

                        descriptor.landscapeTiles = parseJsonTiles(jsonLandscapeLayout.getJSONArray("tiles"));
                    }

                    return descriptor;
                }
            }

        } catch (Exception e) { // Generously catching but not handling e.g. OOM,
                                // but we want to keep parser catches down to a sane
                                // number as otherwise we will invariably miss errors.
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);

        } finally {
            // Close errors on the input are ignored because the result is already decided.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e2) {
                    // Don't really care..
                }
            }
        }

        return null;
    }

    /**
     * Given a File for a folio.xml entry, will parse the manifest and
     * create a cached file for it with the computed information in it.
     *
     * @param xmlManifestFile Standard folio.xml file
     * @param cachedManifestFile The file we should write the JSON to
     * @param streamFactory Generates the input stream we'll use to open
     *        the XML file.
     * @param manifestBaseUri Base URI we use to resolve any relative
     *        paths in the manifest.
     * @param retainAssetDataInDescriptor Passed on to the folio reader.
     */
    private static void cacheArticleData(File xmlManifestFile, File cachedManifestFile,
                                         StreamFactory streamFactory, File manifestBaseUri,
                                         boolean retainAssetDataInDescriptor)
                throws FolioReaderException, JSONException, IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            // We need to parse the file using the FolioXmlReader, this gives us the
            // structure we can then morph into JSON and write out.
            is = streamFactory.createFileInputStream(xmlManifestFile);
            FolioXmlReader xmlReader = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
            ArticleDescriptor descriptor = xmlReader.readArticleFolioXml(is, manifestBaseUri, retainAssetDataInDescriptor);

            // Now we need to build an equivalent JSON object that we can
            // parse back into an ArticleDescriptor later.
            JSONObject json = new JSONObject();
            // These keys must match the ones read in readCachedDescriptor. Bump
            // CURRENT_CACHE_VERSION whenever a key or its meaning changes, otherwise older files
            // would be read under the new rules.
            json.put("cacheVersion", CURRENT_CACHE_VERSION);
            json.put("id", descriptor.id);
            json.put("wide", descriptor.targetDimensions.wideDimension);
            json.put("narrow", descriptor.targetDimensions.narrowDimension);
            json.putOpt("enableZooming", descriptor.enableZooming);
            json.putOpt("alwaysDisplayOverlays", descriptor.alwaysDisplayOverlays);

            // Layouts with no tiles are left out entirely, so they read back as absent rather than
            // as empty lists.
            if ((descriptor.portraitTiles != null) && !descriptor.portraitTiles.isEmpty()) {
                json.put("portraitLayout", buildJsonForLayout(
                        descriptor.portraitTiles,
                        descriptor.portraitLayoutPolicy,
                        descriptor.isPortraitSmoothscrolling));
            }

            if ((descriptor.landscapeTiles != null) && !descriptor.landscapeTiles.isEmpty()) {
                json.put("landscapeLayout", buildJsonForLayout(
                        descriptor.landscapeTiles,
                        descriptor.landscapeLayoutPolicy,
                        descriptor.isLandscapeSmoothscrolling));
            }

            // Everything added to JSON, so now dump it to the file.
            byte[] buf = json.toString().getBytes("UTF-8");
            os = streamFactory.createFileOutputStream(cachedManifestFile, false);
            os.write(buf);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Don't care
                }
            }

            if (os != null) {
                // Unlike the input stream, a failure to close the output propagates. A file that
                // may not be fully written then makes postProcessManifestFile delete it.
                os.close();
            }
        }
    }

    /**
     * Create a JSON representation of the layout items we need to cache.
     */
    private static JSONObject buildJsonForLayout(List<Tile> tiles,
                                               LayoutType layoutPolicy, boolean isSmoothscrolling) throws JSONException {
        JSONObject json = new JSONObject();
        // The stored string must be accepted by LayoutType.fromString on read. A null policy
        // throws here.
        json.put("layoutPolicy", layoutPolicy.toString());
        json.put("smoothscrolling", isSmoothscrolling);

        JSONArray jsonTiles = new JSONArray();
        for (Tile tile : tiles) {
            JSONObject jsonTile = new JSONObject();
            // Bounds are stored as origin plus size and rebuilt into right/bottom by
            // parseJsonBounds.
            jsonTile.put("x", tile.bounds.left);
            jsonTile.put("y", tile.bounds.top);
            jsonTile.put("width", tile.bounds.width());
            jsonTile.put("height", tile.bounds.height());

            // putOpt skips missing (null) assets.
            jsonTile.putOpt("content", buildJsonForAsset(tile.content));
            jsonTile.putOpt("browse", buildJsonForAsset(tile.browseThumbnail));
            // Tile indexes are not stored. On read each tile takes its position in this array, so
            // the order must be kept.
            jsonTiles.put(jsonTile);
        }
        json.put("tiles", jsonTiles);
        return json;
    }

    /**
     * Create a JSON representation of the asset information (uri and size)
     * we need to cache.
     */
    private static JSONObject buildJsonForAsset(Asset asset) throws JSONException {
        JSONObject json = null;
        if (asset != null) {
            json = new JSONObject();
            json.put("uri", asset.uri.toString());
            // Format tags must match the ones parseJsonAsset accepts. Any other Asset subtype
            // throws an IllegalArgumentException, which aborts caching of the whole article.
            if (asset instanceof PdfAsset) {
                json.put("format", "pdf");
                json.put("page", ((PdfAsset) asset).pageIndex);

            } else if (asset instanceof RasterAsset) {
                json.put("format", "raster");

            } else if (asset instanceof HtmlAsset) {
                json.put("format", "html");

            } else {
                throw new IllegalArgumentException("Unsupported format for cached article data");
            }

            // A null size is omitted and reads back as a 0 x 0 Dimension rather than null.
            if (asset.size != null) {
                json.put("width", asset.size.width);
                json.put("height", asset.size.height);
            }
        }

        return json;
    }

    /**
     * Parses a JSON representation of the asset information such as would
     * have been created by {@link #buildJsonForAsset}
     * @param jsonObj Any null input produces a null output.
     * @return If jsonObj was null, we return null, otherwise an Asset generated
     * from the contents of the JSON object.
     */
    private static Asset parseJsonAsset(JSONObject jsonObj) throws JSONException {
        Asset asset = null;

        if (jsonObj != null) {
            Uri uri = UriUtils.stringToAndroidUri(jsonObj.getString("uri"));
            String format = jsonObj.getString("format");
            Dimension size = new Dimension(jsonObj.optInt("width"), jsonObj.optInt("height"));

            if (format.equals("pdf")) {
                // A missing page defaults to index 0.
                asset = new PdfAsset(uri, jsonObj.optInt("page"), size);
            } else if (format.equals("raster")) {
                asset = new RasterAsset(uri, size);
            } else if (format.equals("html")) {
                asset = new HtmlAsset(uri, size);
            } else {
                throw new IllegalArgumentException("Unsupported format in cached article data");
            }
        }

        return asset;
    }

    /**
     * Parses a JSON representation of a set of tiles previously output
     * by calling buildJsonForLayout.
     * @param jsonArray If null then a null list is returned, otherwise
     * a list created from the contents of the jsonArray.
     */
    private static List<Tile> parseJsonTiles(JSONArray jsonArray)
                throws JSONException {
        List<Tile> tiles = null;

        if (jsonArray != null) {
            tiles = new ArrayList<>();
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonTile = jsonArray.getJSONObject(i);
                // The fifth Tile argument is not part of the cache and always comes back null.
                tiles.add(new Tile(
                        i,
                        parseJsonAsset(jsonTile.optJSONObject("content")),
                        parseJsonBounds(jsonTile),
                        parseJsonAsset(jsonTile.optJSONObject("browse")),
                        null));
            }
        }

        return tiles;
    }

    /**
     * Parses the x, y, width, height components of a tile from JSON object.
     */
    private static Rect parseJsonBounds(JSONObject jsonTile) {
        // A new Rect is all zeros, so missing keys default to 0. Example: x 10, y 20, width 100,
        // height 50 gives left 10, top 20, right 110, bottom 70.
        Rect bounds = new Rect();
        bounds.left = jsonTile.optInt("x", bounds.left);
        bounds.top = jsonTile.optInt("y", bounds.top);
        bounds.right = bounds.left + jsonTile.optInt("width", bounds.width());
        bounds.bottom = bounds.top + jsonTile.optInt("height", bounds.height());
        return bounds;
    }
}
