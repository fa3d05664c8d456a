package com.cydalia.tests.access;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.cydalia.tests.Fox;

/** Logging in from the login screen loads the controller's configuration into the standard perspective. */
class LoginTest {

	@Test
	void loginLoadsTheConfiguration() {
		Fox.login();
		assertFalse(Fox.ui(() -> Fox.fox().getFoxConf().getConfig().isEmpty()));
		assertNotNull(Fox.node("fox.controller"));
		assertTrue(Fox.ui(() -> Fox.tree(false).getTree().getItemCount() > 0), "object tree is empty");
	}

	/** A password holding a comma, slash, question mark, hash and percent sign logs in as it is typed. */
	@Test
	void passwordWithUrlCharactersLogsIn() {
		Use.logout();
		Use.typeLogin("127.0.0.1", "service", "s,1/2?3#4%5", Fox.port());
		Use.confirm("licen", 20000);
		Fox.expect("not logged in with the password as typed", Fox::loggedIn);
		Use.logout();
		Use.relogin();
	}
}
