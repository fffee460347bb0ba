/*
 * Checks that LiveConfiguration seeds a MariaDB database on localhost for the
 * StoreConfig.NORTHGATE store: the store row, and an administrator whose password is stored as a
 * hash. hbm2ddl create rebuilds the schema first, so the test starts from empty tables whatever an
 * earlier run left behind.
 */
package com.landarel.io;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.TestDatabases;
import com.landarel.db.account.User;
import com.landarel.db.location.Store;
import com.landarel.util.PasswordHashing;
import com.landarel.util.StoreConfig;

import org.junit.jupiter.api.Test;

/**
 * Seeds a live store's MariaDB database (the test database northgate_test that .ci/run creates).
 */
class LiveConfigurationTest {

	@Test
	void seededAdministratorLogsInByHash() {
		PreloadedConfiguration configuration = TestDatabases.configuration(StoreConfig.NORTHGATE.configuration());
		configuration.setProperty("hibernate.connection.url", "jdbc:mariadb://localhost:3306/northgate_test?createDatabaseIfNotExist=true");
		configuration.setProperty("hibernate.hbm2ddl.auto", "create");
		try (LandarelDatabase db = new LandarelDatabase(configuration)) {
			LiveConfiguration.load(db);
			assertNotNull(db.select(Store.class).equals("nickname", StoreConfig.NORTHGATE.store()).first());
			User admin = db.select(User.class).equals("email", "alex.sample@mail.example").first();
			assertNotNull(admin);
			assertEquals(6, admin.getType().getPermission());
			// The hash check is case-sensitive: the same text in lower case must fail against the
			// stored hash.
			assertTrue(PasswordHashing.checkHash("CHANGE_ME", admin.getPassword()));
			assertFalse(PasswordHashing.checkHash("change_me", admin.getPassword()));
		}
	}
}
