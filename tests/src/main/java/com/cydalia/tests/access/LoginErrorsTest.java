/*
 * Each test starts from the login screen and logs in again afterwards. It types bad credentials or
 * a dead port, waits for the error dialog and closes it. It then checks the status text, that no
 * login data remains and, for a wrong password, that the login perspective is still shown.
 */
package com.cydalia.tests.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.tests.Fox;

/** The login screen reports what went wrong and stays; the controller keeps no session for a refused login. */
class LoginErrorsTest {

	@BeforeEach
	void loggedOut() {
		// Logging out first makes the login screen visible for typing.
		Use.logout();
	}

	@AfterEach
	void loginAgain() {
		// Relogging leaves later tests in the logged-in state they expect.
		Use.relogin();
	}

	@Test
	void wrongPasswordShowsLoginFailed() {
		Use.typeLogin("127.0.0.1", "admin", "wrong", Fox.port());
		assertNotNull(Fox.dialog("Authentication failed", 10000), "no login-failed message");
		Fox.shot("login-failed");
		Use.confirm("Authentication failed", 1000);
		assertEquals("Login failed", Use.trim("com.cydalia.foxcfgr.loginstatus"));
		assertNull(Fox.ui(() -> Fox.fox().getLoginData()));
		assertEquals("com.cydalia.foxcfgr.perspective.login", Use.perspective());
	}

	@Test
	void closedPortShowsConnectionFailed() throws Exception {
		int closed;
		// Binding to port 0 takes a free port, and closing the socket leaves nothing listening
		// there, so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Use.typeLogin("127.0.0.1", "admin", "1234", closed);
		assertNotNull(Fox.dialog("Connection failed", 10000), "no connection-failed message");
		Use.confirm("Connection failed", 1000);
		String status = Use.trim("com.cydalia.foxcfgr.loginstatus");
		assertTrue(status.startsWith("Connection failed"), status);
		assertNull(Fox.ui(() -> Fox.fox().getLoginData()));
	}
}
