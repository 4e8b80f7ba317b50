/*
 * Static helpers for converting between Android Uri, java.net.URI and File, resolving relative
 * paths against a base Uri, classifying URIs by scheme, and joining path strings with exactly one
 * slash between them.
 */
package com.syvatro.staug.utils;

import android.net.Uri;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {
  public static final Uri stringToAndroidUri(String uriString) {
    return Uri.parse(uriString);
  }

  public static final URI stringToJavaUri(String uriString) throws URISyntaxException {
    Uri androidUri = stringToAndroidUri(uriString);
    String scheme = androidUri.getScheme();
    String fragment = androidUri.getFragment();
    // Rebuilds from decoded components because java.net.URI's multi-argument constructors quote
    // illegal characters themselves; an opaque URI such as mailto:x keeps only its scheme-specific
    // part and fragment.
    if (androidUri.isOpaque())
      return new URI(scheme, androidUri.getSchemeSpecificPart(), fragment);
    else
      return new URI(scheme, androidUri.getAuthority(), androidUri.getPath(), androidUri.getQuery(), fragment);
  }

  public static final Uri resolveUri(Uri baseUri, String pathUri) {
    Uri pathAndroidUri = stringToAndroidUri(pathUri);
    if (!pathAndroidUri.isAbsolute()) {
      Uri.Builder bSearch = baseUri.buildUpon();
      bSearch.appendEncodedPath(pathAndroidUri.getEncodedPath());

      String embeddedFragment = pathAndroidUri.getEncodedFragment();
      if (embeddedFragment != null)
        bSearch.encodedFragment(embeddedFragment);

      String embeddedQuery = pathAndroidUri.getEncodedQuery();
      if (embeddedQuery != null)
        bSearch.encodedQuery(embeddedQuery);

      pathAndroidUri = bSearch.build();
    }
    return pathAndroidUri;
  }

  public static File fileFromUri(Uri fileUri) {
    if (fileUri == null) {
      throw new NullPointerException("URI must not be null.");
    }
    if (fileUri.isRelative() || !isFileUri(fileUri)) {
      throw new IllegalArgumentException("The URI must be an absolute file URI.");
    }
    File file = new File(fileUri.getPath());
    return file;
  }

  public static boolean isFileUri(Uri fileUri) {
    // Calls equalsIgnoreCase on the scheme, so a Uri without a scheme throws NullPointerException.
    return (fileUri.getScheme().equalsIgnoreCase("file"));
  }

  public static boolean isHttpUri(Uri fileUri) {
    return (fileUri.getScheme().equalsIgnoreCase("http") || fileUri.getScheme().equalsIgnoreCase("https"));
  }

  public static boolean isResolvableUri(Uri resourceUri, NetworkUtils networkUtils) {
    // A file Uri resolves only when the file exists; http and https also need
    // networkUtils.isOnline(); any other scheme counts as resolvable.
    return (isFileUri(resourceUri) && fileFromUri(resourceUri).exists() ||
            !isFileUri(resourceUri) && (!isHttpUri(resourceUri) || networkUtils.isOnline()));
  }

  public static boolean isUriValid(String uriString) {
    if (!Strings.isNullOrEmpty(uriString)) {
      Uri uri = stringToAndroidUri(uriString);
      // Only a non-empty string whose parse yields a scheme counts, so path/x is invalid while x:y
      // is valid.
      return (uri != null) && (uri.getScheme() != null);
    } else {
      return false;
    }
  }

  public static boolean isFileUriValid(String uriString) {
    if (!Strings.isNullOrEmpty(uriString)) {
      try {
        // Any exception from fileFromUri, such as for a relative or non-file Uri, is turned into
        // false.
        File file = fileFromUri(stringToAndroidUri(uriString));
        return (file != null);
      } catch (Exception e) {
        return false;
      }
    } else {
      return false;
    }
  }

  public static String combinePathParts(String firstString, String secondString) {
    // Keeps exactly one slash at the join: a/ + b and a + /b concatenate as is, a/ + /b drops one
    // slash, and a + b gets one added, all giving a/b.
    if (firstString.endsWith("/") && !secondString.startsWith("/") ||
        !firstString.endsWith("/") && secondString.startsWith("/"))
      return firstString + secondString;
    else if (firstString.endsWith("/") && secondString.startsWith("/"))
      return firstString + secondString.substring(1);
    else
      return firstString + "/" + secondString;
  }

}
