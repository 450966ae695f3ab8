/*
 * Builds an ORMLite table configuration file when run as a standalone program, by handing a fixed
 * array of persisted model and operation classes to the library's config writer. Only the classes
 * in the array get configuration entries, so a new persisted class must be added there and the
 * program rerun.
 */
import com.telmevia.brochure.galapagos.library.operation.FolioArchive;
import com.telmevia.brochure.galapagos.library.operation.FolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioUpdate;
import com.telmevia.brochure.galapagos.library.operation.SectionDownload;
import com.telmevia.brochure.galapagos.library.operation.SectionUpdate;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewRecord;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.OtherFolioPart;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.model.Subscription;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Each class listed here gets an entry in the generated file; order follows the array.
     */
    private static final Class<?>[] CLASSES = new Class[] {
            FolioPreviewRecord.class,
            Folio.class,
            Article.class,
            Section.class,
            OtherFolioPart.class,
            SectionDownload.class,
            FolioDownload.class,
            FolioUpdate.class,
            FolioArchive.class,
            SectionUpdate.class,
            Subscription.class
    };

    /**
     * Meant to be run outside the app; it does nothing at runtime in the viewer itself.
     */
    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}
