/*
 * Checks UserInfoDao against an empty test database. Stored keys are listed in insertion order and
 * can be deleted one at a time. Each lock name has its own counter, users and numbers, and
 * clearing one lock leaves another lock's rows unchanged.
 */
package com.garveza.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserInfoDaoTest {

	/**
	 * The shared DAO instance is obtained from the Robolectric application for each test instance.
	 */
	private final UserInfoDao db = UserInfoDao.getInstance(RuntimeEnvironment.getApplication());

	@Test
	public void keysAreListedOldestFirstAndDeletedOneByOne() {
		// Inserted as B, A, C and deleted A: the expected B, C shows that insertion order is kept,
		// not sorted.
		db.add("B");
		db.add("A");
		db.add("C");
		db.delete("A");
		assertEquals(Arrays.asList("B", "C"), db.query());
	}

	@Test
	public void oneLocksUsersAndNumbersDoNotTouchAnothers() {
		// A lock with no stored counter already reports 1.
		assertEquals(1, db.getgeshuByUserBle("AAAAAAAAAA"));
		db.addId(1, "AAAAAAAAAA");
		// After addId(1) and updateId(..., 3) the counter reads 3, while lock B keeps its own 1.
		db.updateId("AAAAAAAAAA", 3);
		db.addId(1, "BBBBBBBBBB");
		// User number 001 exists under both locks; later checks show deletion for one lock leaves
		// the other's 001.
		db.adds("001,甲,13800138000", "AAAAAAAAAA");
		db.adds("002,乙,13900139000", "AAAAAAAAAA");
		db.adds("001,丙,13700137000", "BBBBBBBBBB");
		db.addss("0", "AAAAAAAAAA");
		db.addss("0", "BBBBBBBBBB");

		assertEquals(3, db.getgeshuByUserBle("AAAAAAAAAA"));
		assertEquals(1, db.getgeshuByUserBle("BBBBBBBBBB"));
		// Lock names come back in the order they were first stored.
		assertEquals(Arrays.asList("AAAAAAAAAA", "BBBBBBBBBB"), db.queryble());

		// The two calls together clear both the user list and the number list for A; neither of
		// B's lists changes.
		db.deleteAll("AAAAAAAAAA");
		db.deleteAlls("AAAAAAAAAA");
		assertEquals(Collections.emptyList(), db.getUserNumberByBle("AAAAAAAAAA"));
		assertEquals(Collections.emptyList(), db.getNumberByBle("AAAAAAAAAA"));
		assertEquals(Arrays.asList("001,丙,13700137000"), db.getUserNumberByBle("BBBBBBBBBB"));
		assertEquals(Arrays.asList("0"), db.getNumberByBle("BBBBBBBBBB"));
	}
}
