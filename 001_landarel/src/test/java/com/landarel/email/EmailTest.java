/*
 * Checks the e-mail pipeline: EmailBuilder validates addresses, BasicBatchService splits the
 * recipients into groups of a fixed size, and BatchEmailService passes each group to
 * SendGridService. The sending test points the sendgrid.url system property at a local server
 * started by SendGridStandIn and then reads back the requests it received. The property is cleared
 * afterwards so it cannot leak into other tests.
 */
package com.landarel.email;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.email.impl.BasicEmailBody;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import sendgrid.SendGridStandIn;

class EmailTest {

	/**
	 * Common starting point for each test: a valid sender, a subject and an HTML body, with no
	 * recipients yet.
	 */
	private static EmailBuilder hello() {
		return new EmailBuilder().setFrom("store@mail.example").setSubject("Hello").setBody(new BasicEmailBody("<p>News</p>"));
	}

	@Test
	void batchSendsThroughSendGridToTheStandIn() throws Exception {
		// Port 0 lets the system pick a free port, and url() gives the address to send to.
		SendGridStandIn standIn = SendGridStandIn.start(0);
		System.setProperty("sendgrid.url", standIn.url());
		try {
			Email email = hello().addRecipient("Ann", "ann@mail.example").addRecipient("Bob", "bob@mail.example")
					.addRecipient("Cy", "cy@mail.example").build();
			assertTrue(new BatchEmailService(new BasicBatchService(2), new SendGridService("key")).send(email));

			List<SendGridStandIn.Request> requests = standIn.requests();
			// Three recipients in batches of two make two requests, one with two names and one
			// with a single name.
			assertEquals(2, requests.size());
			JSONObject first = new JSONObject(requests.get(0).first("x-smtpapi"));
			JSONObject second = new JSONObject(requests.get(1).first("x-smtpapi"));
			assertEquals("[\"ann@mail.example\",\"bob@mail.example\"]", first.getJSONArray("to").toString());
			// The %user% substitution list follows the order of the to list, so each recipient's
			// own name fills the greeting that the service puts at the start of the html.
			assertEquals("[\"Ann\",\"Bob\"]", first.getJSONObject("sub").getJSONArray("%user%").toString());
			assertEquals("[\"Cy\"]", second.getJSONObject("sub").getJSONArray("%user%").toString());
			assertTrue(requests.get(0).first("html").startsWith("<div><p>Dear %user%"));
			assertEquals("Bearer key", requests.get(0).authorization);

			// with the server gone the send fails instead of passing
			standIn.stop();
			// Sending again after stop checks that a failed connection comes back as false rather
			// than as an exception.
			assertFalse(new SendGridService("key").send(email));
		} finally {
			standIn.stop();
			System.clearProperty("sendgrid.url");
		}
	}

	@Test
	void badAddressesAreRefused() {
		EmailValidator validator = new BasicEmailValidator();
		assertTrue(validator.valid("ann@mail.example"));
		assertFalse(validator.valid("ann.mail.example"));
		assertFalse(validator.valid("ann@localhost"));
		assertThrows(IllegalArgumentException.class, () -> new EmailBuilder().setFrom("store"));
		// a recipient with a bad address is left out; with none left the e-mail is not built
		EmailBuilder builder = hello().addRecipient("Ann", "ann").addRecipient("Bob", "bob@mail.example");
		// Only the second recipient remains: an address without @ is dropped quietly, with no
		// exception.
		assertArrayEquals(new String[] {"bob@mail.example"}, builder.build().getTo());
		// clearRecipients returns the builder, so the chain re-adds only an invalid address, and
		// build throws because no recipient is left.
		assertThrows(IllegalStateException.class, () -> builder.clearRecipients().addRecipient("Ann", "ann").build());
	}

	@Test
	void recipientsAreSplitIntoBatches() {
		EmailBuilder builder = hello();
		for (int i = 1; i <= 5; i++)
			builder.addRecipient("N" + i, "n" + i + "@mail.example");
		Email[] batches = new BasicBatchService(2).batch(builder.build());
		// Five recipients in groups of two make batches of 2, 2 and 1, so the third batch holds
		// only the fifth name.
		assertEquals(3, batches.length);
		assertArrayEquals(new String[] {"N5"}, batches[2].getName());
		assertArrayEquals(new String[] {"n3@mail.example", "n4@mail.example"}, batches[1].getTo());
		assertEquals(1, new BasicBatchService(5).batch(builder.build()).length);
		assertEquals(5, new BasicBatchService(1).batch(builder.build()).length);
		// The default batch size is not fixed here; summing recipientSize over all batches only
		// shows that no recipient is lost or repeated.
		assertEquals(5, Arrays.stream(new BasicBatchService().batch(builder.build())).mapToInt(Email::recipientSize).sum());
		assertThrows(IllegalArgumentException.class, () -> new BasicBatchService(0));
		// Sizes 0 and 1001 are refused at construction, while the sizes 1, 2 and 5 used above are
		// accepted.
		assertThrows(IllegalArgumentException.class, () -> new BasicBatchService(1001));
	}
}
