package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.employee.WorkSession;

import org.junit.jupiter.api.Test;

class LoginTest extends LoggedInTest {

	@Test
	void trainingLoginOpensTheDashboardAndAWorkSession() throws Exception {
		assertEquals("four.o | Home [Training Mode]", stage.getTitle());
		for (String module : new String[] { "Time Card", "Cash Register", "Users", "Beta Module", "Admissions", "Vouchers",
				"Advertising", "Schedule", "Reports", "Payments", "Database", "Settings" }) {
			assertTrue(lookup(n -> n instanceof javafx.scene.control.Button && module.equals(((javafx.scene.control.Button) n).getText())).tryQuery().isPresent(), module);
		}
		assertTrue(ctx().db.utility.clockedIn(ctx().user()));
		assertEquals(1, ctx().db.select(WorkSession.class).equals("user", ctx().user()).find().size());
	}
}
