package com.telmevia.brochure.galapagos.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Dates as the parsers read them while the parts of a folio are downloaded side by side: each
 * part's Folio.xml is read on its own thread.
 */
public class BaseXmlParserTest {

	@Test
	public void datesReadOnSeveralThreadsAtOnceAreReadRight() throws Exception {
		// 1420070400000 ms is 2015-01-01T00:00:00Z. Both strings below name that same instant,
		// since 01:00 at +01:00 equals midnight UTC.
		Date expected = new Date(1420070400000L);
		// Four threads each parse 2000 dates, switching between the two forms on every call.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try {
			List<Future<Integer>> wrong = new ArrayList<Future<Integer>>();
			for (int t = 0; t < 4; t++) {
				wrong.add(threads.submit(new Callable<Integer>() {
					@Override
					public Integer call() {
						int count = 0;
						for (int i = 0; i < 2000; i++) {
							try {
								if (!expected.equals(BaseXmlParser.parseDateString(i % 2 == 0 ? "2015-01-01T00:00:00Z" : "2015-01-01T01:00:00+01:00"))) {
									count++;
								}
							} catch (Exception e) {
								// A parse that throws counts as a wrong read, so the task still
								// returns its count.
								count++;
							}
						}
						return count;
					}
				}));
			}
			for (Future<Integer> future : wrong) {
				// get() also rethrows anything the task itself failed with.
				assertEquals(0, future.get().intValue());
			}
		} finally {
			threads.shutdown();
		}
	}
}
