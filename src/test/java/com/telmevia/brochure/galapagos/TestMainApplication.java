package com.telmevia.brochure.galapagos;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telmevia.brochure.galapagos.library.operation.FolioArchive;
import com.telmevia.brochure.galapagos.library.operation.FolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioUpdate;
import com.telmevia.brochure.galapagos.library.operation.SectionDownload;
import com.telmevia.brochure.galapagos.library.operation.SectionUpdate;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.OtherFolioPart;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.model.Subscription;
import com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper;

/**
 * The host's part for the tests (robolectric.properties names it): Robolectric creates the
 * application anew for each test in the same process, where a device starts a new process. So the
 * process-wide database state of the previous test (ORMLite's helper, the open-helper count, the
 * models' DAOs) is forgotten before the real MainApplication starts.
 */
public class TestMainApplication extends MainApplication {

	@Override
	public void onCreate() {
		try {
			// The reset must come before super.onCreate, which opens the database again. Otherwise
			// it would reuse the previous test's helper, count and DAOs.
			OpenHelperManager.setHelper(null);
			Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
			count.setAccessible(true);
			((AtomicInteger) count.get(null)).set(0);
			for (Class<?> model : new Class<?>[] { Folio.class, Article.class, Section.class, OtherFolioPart.class,
					Subscription.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class, SectionDownload.class,
					SectionUpdate.class }) {
				// Each listed model must declare a static _dao field. A renamed field fails every
				// test at startup with IllegalStateException.
				Field dao = model.getDeclaredField("_dao");
				dao.setAccessible(true);
				dao.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
