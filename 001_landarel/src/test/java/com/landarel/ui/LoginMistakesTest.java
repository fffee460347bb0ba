/*
 * Checks that the login window refuses bad input and the title stays on the login screen. Since
 * logsIn returns false, setup stops at the login pane and every case retries from that same
 * window.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.User;
import com.landarel.db.account.UserType;

import java.util.Date;

import org.junit.jupiter.api.Test;

class LoginMistakesTest extends LoggedInTest {

	@Override
	protected boolean logsIn() {
		return false;
	}

	/**
	 * Waits up to the shared 60-second limit for a Text showing exactly this message.
	 */
	private void refused(String email, String password, String message) {
		login(email, password);
		waitUntil(() -> shows(message));
		assertEquals("four.o | Login", stage.getTitle());
	}

	@Test
	void loginRefusesWhatTheCodeChecks() throws Exception {
		refused("", "training", "Please fill out the fields.");
		refused("t@t.example", "", "Please fill out the fields.");
		refused("t.example", "training", "Please enter a valid e-mail address.");
		refused("t@t.example", "wrong", "Invalid credentials.");
		// This user has correct credentials, so the refusal comes from the permission-1 type
		// alone.
		UserType student = ctx().db.select(UserType.class).equals("permission", 1).first();
		ctx().db.saveOrUpdate(new User(student, new Date(), "Stu", "Dent", "stu@mail.example", "5555550100", "secret"));
		refused("stu@mail.example", "secret", "Insufficient permissions.");
	}
}
