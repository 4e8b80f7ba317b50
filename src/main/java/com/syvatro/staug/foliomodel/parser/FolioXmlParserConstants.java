package com.syvatro.staug.foliomodel.parser;

import com.syvatro.staug.utils.Version;

/**
 * Final, so no subclass can add to these constants.
 */
final class FolioXmlParserConstants {

	/**
	 * The default target viewer version.
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);

}
