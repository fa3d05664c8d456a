/*
 * Round-trip tests for the JSON reading and writing of users, companies, rights, install packages,
 * user details and login status. Each test writes a Fixture object through a Jackson generator
 * into a string, reads it back through a parser, and compares the fields. The json and parser
 * helpers carry every round trip: json runs a Writing callback against a fresh generator and
 * returns the text, and parser hands the read methods a parser already placed on the first token.
 * Each test builds its own new Fixture and changes only that one.
 */
package com.cydalia.rights.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

class JsonHelperTest {

	/**
	 * A single factory shared by the helpers, used only to make generators and parsers.
	 */
	private static final JsonFactory JF = new JsonFactory();

	/**
	 * A callback that writes one value, so that a JsonHelper writer can be passed as a lambda that
	 * throws IOException, which a plain Consumer would not allow.
	 */
	private interface Writing {
		void write(JsonGenerator jg) throws IOException;
	}

	private static String json(Writing w) throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jg = JF.createGenerator(sw);
		w.write(jg);
		// Closing the generator flushes its buffered output into the StringWriter; without it,
		// toString could return less than was written.
		jg.close();
		return sw.toString();
	}

	private static JsonParser parser(String json) throws IOException {
		JsonParser jp = JF.createParser(json);
		// Moves onto the first token of the value (START_OBJECT for an object) before the read
		// methods receive the parser.
		jp.nextToken();
		return jp;
	}

	@Test
	void usersCompaniesAndRightsRoundTrip() throws IOException {
		Fixture f = new Fixture();
		f.user.setEmail("jane@company.example");
		f.user.setState(1);
		// The email and state set above must come back, along with what the fixture already holds:
		// login "user", first name "Jane" and rights id 2.
		User u = JsonHelper.readUserFromJson(parser(json(jg -> JsonHelper.writeUserAsJson(jg, f.user))));
		assertEquals("user", u.getLoginName());
		assertEquals("Jane", u.getFirstname());
		assertEquals("jane@company.example", u.getEmail());
		assertEquals(1, u.getState());
		assertEquals(2, u.getUserRightsId());

		f.company.setPlace("Town");
		f.company.getCompanyRights().setBundleIdPrefix("ex.");
		// With both flags true, the company read back must carry its admin user and the company
		// rights with the prefix set above.
		Company c = JsonHelper.readCompanyFromJson(parser(json(jg -> JsonHelper.writeCompanyAsJson(jg, f.company, true, true))));
		assertEquals(10, c.getId());
		assertEquals("Town", c.getPlace());
		assertEquals("admin", c.getAdminUser().getLoginName());
		assertEquals("ex.", c.getCompanyRights().getBundleIdPrefix());

		// flat rights, as StoreLoginData reads them; and the full form with id, name and "r"
		f.userRights.setDownloadRights(null);
		// Together with the null download rights above, a set developer flag checks the flat form
		// both where nested rights are absent and where they are present.
		f.userRights.getDeveloperRights().setCanDeleteFreeScadaObject(true);
		UserRights flat = new UserRights();
		JsonHelper.readUserRightsFromJson(parser(json(jg -> JsonHelper.writeUserRightsAsJson(jg, f.userRights, false))), flat);
		// Both directions are asserted, so the check does not depend on compare being symmetric.
		assertTrue(flat.compare(f.userRights) && f.userRights.compare(flat));
		assertTrue(flat.getDeveloperRights().canDeleteFreeScadaObject());
		UserRights full = new UserRights();
		// The full form (last argument true) goes through readFullUserRightsFromJson, which must
		// also return the id 1 and the name "admin".
		JsonHelper.readFullUserRightsFromJson(parser(json(jg -> JsonHelper.writeUserRightsAsJson(jg, f.adminRights, true))), full);
		assertEquals(1, full.getId());
		assertEquals("admin", full.getName());
		assertTrue(full.compare(f.adminRights) && f.adminRights.compare(full));

		BundleInstPackage bip = new BundleInstPackage();
		// The JSON holds neither a company id nor a user id. The test expects company 10, the id
		// of the passed user's company in the fixture, and user 0 for this package, which is
		// marked isGroup 1.
		JsonHelper.readBundleInstPkgsFromJson(parser("{\"id\":4,\"name\":\"p\",\"isGroup\":1,\"bundleIds\":[\"a\",\"b\"]}"), bip, f.user);
		assertEquals(10, bip.getCompanyId());
		assertEquals(0, bip.getUserId());
		assertEquals(Arrays.asList("a", "b"), bip.getBundleIds());

		StringWriter sw = new StringWriter();
		// Both users are listed, but only the user in the second list gets an imageurl, which is
		// "getuserimage=" followed by the id.
		JsonHelper.writeForumUsers(new PrintWriter(sw), Arrays.asList(f.admin, f.user), Arrays.asList(f.user));
		assertEquals("[{\"id\":1,\"name\":\"admin\"},{\"id\":2,\"name\":\"user\",\"imageurl\":\"getuserimage=2\"}]", sw.toString());
	}

	@Test
	void userDetailsAndLoginStatusRoundTrip() {
		Fixture f = new Fixture();
		// Maps company id 12 to a name; after the round trip, getCompanyName(12) must return it.
		Map<Integer, String> names = Collections.singletonMap(12, "Other");
		StringWriter sw = new StringWriter();
		JsonHelper.writeUserDetailsAsJson(f.admin, null, names, null, sw);
		// The same text is parsed twice, once by the UserDetails string constructor and once
		// through readDetails, so both entry points must agree.
		for (UserDetails ud : new UserDetails[] { new UserDetails(sw.toString()), readDetails(sw.toString()) }) {
			assertEquals("admin", ud.getUser().getLoginName());
			assertEquals("Example Company", ud.getCompany().getCompanyName());
			assertEquals(2, ud.getCompany().getUsers().size());
			assertEquals(1, ud.getCompany().getAdminUser().getId());
			assertTrue(ud.getUserRights(1).compare(f.adminRights) && f.adminRights.compare(ud.getUserRights(1)));
			assertTrue(ud.getUserRights(2).canCreateLicenses());
			// assertSame, not equals: the rights with id 2 read for the user must be the very
			// object the company keeps as its default rights.
			assertSame(ud.getUserRights(2), ud.getCompany().getCompanyRights().getDefaultRights());
			assertEquals("Other", ud.getCompanyName(12));
		}

		LoginData ld = new LoginData("sid-1");
		ld.setUser(f.admin);
		sw = new StringWriter();
		ld.writeLoginDataJson(sw, false, null, names, null);
		LoginStatus ls = JsonHelper.createLoginStatusFromJson(sw.toString());
		// The written JSON is the failure message, so a wrong status shows what was produced.
		assertEquals(0, ls.getStatus(), sw.toString());
		assertEquals("sid-1", ls.getLoginData().getSessionId());
		assertEquals(1, ls.getLoginData().getId());
		assertEquals("admin", ls.getLoginData().getUserDetails().getUser().getLoginName());

		// Status 5 is expected for empty text, for an error object (whose text becomes the
		// message) and for JSON cut off before its closing brace.
		assertEquals(5, JsonHelper.createLoginStatusFromJson("").getStatus());
		ls = JsonHelper.createLoginStatusFromJson("{\"error\":\"wrong password\"}");
		assertEquals(5, ls.getStatus());
		assertEquals("wrong password", ls.getMessage());
		assertEquals(5, JsonHelper.createLoginStatusFromJson("{\"sessionId\":\"sid-1\",\"id\":1").getStatus());
	}

	@Test
	void companyDefaultRightsLeaveTheAdmin() throws IOException {
		Fixture f = new Fixture();
		// The company names its admin user and its two default rights only by id. After setUsers,
		// the getters must return objects carrying ids 1, 2 and 3.
		Company c = JsonHelper.readCompanyFromJson(parser("{\"id\":10,\"adminUserId\":1,\"defRightsId\":2,\"defRightsWebId\":3}"));
		c.setUsers(Arrays.asList(f.admin, f.user));
		assertEquals(1, c.getAdminUser().getId());
		assertEquals(2, c.getCompanyRights().getDefaultRights().getId());
		assertEquals(3, c.getCompanyRights().getDefaultRightsWebUser().getId());
	}

	@Test
	void brokenReplyIsNotOk() {
		// The text says "ok" but lacks its closing brace; such truncated input must not count as
		// ok.
		assertFalse(ResponseStatus.fromJson("{\"status\":\"ok\",\"msg\":\"saved\"").isOk());
	}

	@Test
	void brokenRightsUpdateIsRefused() {
		// Truncated JSON must make the constructor throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new UpdateRightsReq("{\"name\":\"user\",\"update\":{\"cvu\":\"1\""));
	}

	/**
	 * Turns an IOException into a test failure, so this helper can sit in the array initializer of
	 * a test method that declares no throws.
	 */
	private static UserDetails readDetails(String json) {
		UserDetails ud = new UserDetails();
		try {
			JsonHelper.readUserDetails(parser(json), ud);
		} catch (IOException e) {
			fail(e);
		}
		return ud;
	}
}
