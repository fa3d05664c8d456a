package com.cydalia.tests.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cydalia.tests.Fox;

/** Logging out, losing the server and an expired session all end on the login screen with their message. */
class LogoutTest {

	@AfterEach
	void loginAgain() {
		Use.relogin();
	}

	@Test
	void logoutReturnsToTheLoginScreen() {
		Use.relogin();
		Use.logout();
		assertEquals("com.cydalia.foxcfgr.perspective.login", Use.perspective());
		assertEquals("Logged out", Use.trim("com.cydalia.foxcfgr.loginstatus"));
		assertEquals("", Use.trim("com.cydalia.foxcfgr.servertime"));
		Fox.shot("logged-out");
	}

	@Test
	void lostServerReturnsToTheLoginScreen() throws Exception {
		Use.logout();
		try (Use.Line line = new Use.Line(Fox.port())) {
			Use.login(line.port());
			line.close();
			assertNotNull(Fox.dialog("Server disconnected", 30000), "no server-disconnected message");
			Fox.shot("server-disconnected");
			Use.confirm("Server disconnected", 1000);
		}
		assertNull(Fox.ui(() -> Fox.fox().getLoginData()));
		assertEquals("com.cydalia.foxcfgr.perspective.login", Use.perspective());
	}

	@Test
	void expiredSessionReturnsToTheLoginScreen() {
		Use.relogin();
		// the controller has forgotten the session (as after a long sleep of this machine): its next reply says so
		Fox.ui(() -> Fox.fox().getLoginData().setSessionId("forgotten"));
		Fox.ui(() -> Fox.fox().getLoginData().getHttpClientTools().sendToolCmd("setvisib/ids=4,visib=127"));
		assertNotNull(Fox.dialog("Session expired", 10000), "no session-expired message");
		Use.confirm("Session expired", 1000);
		assertTrue(Fox.waitFor(() -> Fox.fox().getLoginData() == null, 5000));
		assertEquals("com.cydalia.foxcfgr.perspective.login", Use.perspective());
		// the expired session's poll is stopped too: no later "server disconnected" ends the next session
		assertNull(Fox.dialog("Server disconnected", 4000));
	}
}
