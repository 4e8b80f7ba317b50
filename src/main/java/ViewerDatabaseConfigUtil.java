/*
 * Generates the OrmLite table configuration file for the app's persisted model and
 * download-operation classes, so the database tables for them can be set up from that file instead
 * of by reading annotations at runtime. It is run as a standalone program.
 */
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioUpdate;
import com.syvatro.staug.library.operation.SectionDownload;
import com.syvatro.staug.library.operation.SectionUpdate;
import com.syvatro.staug.library.preview.FolioPreviewRecord;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.OtherFolioPart;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.model.Subscription;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Every class whose table configuration goes into the generated file; a persisted class left
     * out of this array gets no entry.
     */
    private static final Class<?>[] CLASSES = new Class[]{
            FolioPreviewRecord.class, Folio.class, Article.class,
            Section.class, OtherFolioPart.class,
            SectionDownload.class, FolioDownload.class,
            FolioUpdate.class, FolioArchive.class,
            SectionUpdate.class, Subscription.class
    };

    public static void main(String[] args) throws Exception {
        // OrmLiteConfigUtil writes one configuration block for each class in CLASSES into the
        // named file.
        writeConfigFile("ormlite_config.txt", CLASSES);
    }

}
