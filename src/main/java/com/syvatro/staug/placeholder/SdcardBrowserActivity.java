package com.syvatro.staug.placeholder;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.FolioOpenController;
import com.syvatro.staug.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Debug screen of the library menu: lists the folio folders (folders of article folders, each
 * holding a Folio.xml, as FolioXmlReader.readFolio reads them) at the top of external storage
 * and of the app's own external files folder, and opens the one tapped.
 */
public class SdcardBrowserActivity extends DpsActivity {
	private static final String FOLIO_MANIFEST = "Folio.xml";

	@Inject FolioOpenController _folioOpenController;

	public SdcardBrowserActivity() {
		super();
		// Injecting in the constructor fills _folioOpenController and the base class's fields
		// before onCreate runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Final so the click listener can index into it; the adapter shows the same list, so a
		// clicked position maps straight to its folder.
		final List<File> folioDirs = findFolioDirectories();
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, folioDirs));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens from this activity, which is the current one while its list is shown.
				_folioOpenController.openFolio(folioDirs.get(position));
			}
		});
		setContentView(listView);
	}

	private List<File> findFolioDirectories() {
		List<File> folioDirs = new ArrayList<File>();
		// getExternalFilesDir gives null when external storage is not available; such a root is
		// skipped.
		for (File root : new File[] { Environment.getExternalStorageDirectory(), getExternalFilesDir(null) }) {
			// listFiles gives null for a missing or unreadable folder.
			File[] children = root == null ? null : root.listFiles();
			if (children != null) {
				for (File child : children) {
					if (isFolioFolder(child)) {
						folioDirs.add(child);
					}
				}
			}
		}
		// Files sort by path, so the folders of both roots end up in one list in path order.
		Collections.sort(folioDirs);
		DpsLog.i(DpsLogCategory.LIBRARY_VIEW, "Found %d folio folders on external storage.", folioDirs.size());
		return folioDirs;
	}

	/**
	 * A folder counts when at least one direct child holds a Folio.xml file; a plain file, or an
	 * empty or unreadable folder, gives false.
	 */
	private static boolean isFolioFolder(File dir) {
		File[] articleDirs = dir.listFiles();
		for (File articleDir : (articleDirs == null) ? new File[0] : articleDirs) {
			if (new File(articleDir, FOLIO_MANIFEST).isFile()) {
				return true;
			}
		}
		return false;
	}
}
