/*
 * Tests RightsManager, reached through getInstance, against a Fixture of one company with an admin
 * and a user. The assertions cover permission checks, the limiting of rights, the creation,
 * deletion and update of users, companies and backup users, the changing of single rights, and the
 * output of main. They encode one rule: a check grants a right only when both the user's own
 * rights and the company admin's rights hold it, and a change needs the matching right in the
 * acting user. Every test builds a new Fixture, but rm is one shared instance, so any state it
 * keeps carries across tests.
 */
package com.cydalia.rights.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RightsManagerTest {

	private final RightsManager rm = RightsManager.getInstance();

	@Test
	void checksGrantOnlyWhatBothUserAndAdminHave() {
		Fixture f = new Fixture();
		// a right of the user's own that the company admin holds too
		assertTrue(rm.canViewUsers(f.user));
		assertFalse(rm.canDeleteUsers(f.user));
		// the user holds ccl, but the admin lacks it, so it is not granted
		assertTrue(f.userRights.canCreateLicenses());
		assertFalse(rm.canCreateLicenses(f.user));
		// The overload that takes rights and a user separately must refuse in the same way.
		assertFalse(rm.canCreateLicenses(f.userRights, f.admin));
		// no company or no rights: nothing is granted
		assertFalse(rm.canViewUsers(new User()));
		// With its rights removed, the user fails the check; they are put back at once because the
		// later assertions reuse f.user.
		f.user.setUserRights(null);
		assertFalse(rm.canViewUsers(f.user));
		f.user.setUserRights(f.userRights);

		// downloads: exclusions apply, non-free ones need valid payment info
		assertTrue(rm.canDownloadFreeBundle(f.company, f.user, "b1"));
		// "b1" passes but "blocked" is refused, so the fixture's download rights must exclude that
		// bundle id.
		assertFalse(rm.canDownloadFreeBundle(f.company, f.user, "blocked"));
		assertFalse(rm.canDownloadNonfreeBundle(f.company, f.user, "b1"));
		f.userRights.setPaymentInfo(new PaymentInfo());
		// An empty PaymentInfo object is not enough for a non-free download.
		assertFalse(rm.canDownloadNonfreeBundle(f.company, f.user, "b1"));
		assertTrue(rm.canDownloadFreeScadaObjects(f.user));
		// Taking the right from the admin's download rights removes it from the user, although the
		// user's own rights are untouched.
		f.adminRights.getDownloadRights().setCanDownloadFreeScadaObjects(false);
		assertFalse(rm.canDownloadFreeScadaObjects(f.user));
		// developer and web rights: the admin has none, so none are granted
		assertFalse(rm.canUploadFreeBundle(f.user));
		assertFalse(rm.canWriteToForum(f.user));

		assertTrue(RightsManager.isAdminRights(f.adminRights, f.company));
		assertFalse(RightsManager.isAdminRights(f.userRights, f.company));
		// The user's rights are expected to be the company's default rights.
		assertTrue(RightsManager.isDefaultRights(f.userRights, f.company));
		assertTrue(rm.canDeleteUserRights(f.admin));
		assertFalse(rm.canDeleteUserRights(f.user));

		// limitRightsToMyRights drops what the limiting user lacks and keeps the rest
		UserRights ur = new UserRights();
		ur.setCanViewUsers(true);
		ur.setCanCreateLicenses(true);
		ur.setCanDeleteCompanies(true);
		ur.setValidFrom(5);
		f.userRights.setValidFrom(100);
		// Expected result: ccl stays although the admin lacks it, delete-companies is dropped,
		// validFrom 5 becomes the limiting user's 100, and compare with the user's rights then
		// holds.
		rm.limitRightsToMyRights(f.user, ur);
		assertTrue(ur.canViewUsers());
		assertTrue(ur.canCreateLicenses());
		assertFalse(ur.canDeleteCompanies());
		assertEquals(100, ur.getValidFrom());
		assertTrue(ur.compare(f.userRights));
	}

	@Test
	void changesNeedTheMatchingRight() {
		Fixture f = new Fixture();
		// Created by the admin, the new user gets the very default rights object of the company
		// (assertSame) and joins the company's user list.
		User u = rm.createUser(f.company, f.admin, "Max", "Muster", "max@company.example", "max", "pw");
		assertEquals("max", u.getLoginName());
		assertSame(f.userRights, u.getUserRights());
		assertTrue(f.company.getUsers().contains(u));
		// A plain user cannot create users, and the result is null rather than an exception.
		assertNull(rm.createUser(f.company, f.user, "A", "B", "a@b", "ab", "pw"));
		f.company.getCompanyRights().setDefaultRightsWebUser(f.userRights);
		// With no creating user and default rights for web users set, the new user's state is
		// expected to be 2.
		assertEquals(2, rm.createUser(f.company, null, "W", "U", "w@u", "wu", "pw").getState());

		// A user may delete himself but not another user; the admin may delete either.
		assertTrue(rm.deleteUser(f.company, f.user, f.user));
		assertFalse(rm.deleteUser(f.company, f.user, u));
		assertTrue(rm.deleteUser(f.company, f.admin, u));
		assertFalse(f.company.getUsers().contains(u));

		// With true, false passed as the last two arguments, the new company must allow user
		// creation via web by email confirmation and must appear as the only sub-company.
		Company sub = rm.createCompany(f.company, f.admin, "Sub", "a1", null, "1000", "Town", "AT", "ATU1", "sub.", true, false);
		assertEquals(Arrays.asList(sub), f.company.getCompanies());
		assertTrue(sub.getCompanyRights().isAllowCreateUserViaWebByEmailConfirmation());
		assertNull(rm.createCompany(f.company, f.user, "X", null, null, null, null, null, null, null, false, false));
		assertTrue(rm.updateCompanyName(f.admin, sub, "Sub2"));
		assertEquals("Sub2", sub.getCompanyName());
		assertFalse(rm.updateCompanyName(f.user, sub, "Sub3"));
		assertFalse(rm.updateCompanyTaxId(f.user, f.company, "T"));
		sub.getAdminUser().setUserRights(f.adminRights);
		assertTrue(rm.isAdminUser(f.admin));
		assertFalse(rm.isAdminUser(f.user));

		assertTrue(rm.updateUserFirstName(f.user, f.user, "Self"));
		assertTrue(rm.updateUserEmail(f.admin, f.user, "new@company.example"));
		assertFalse(rm.updateUserLoginPwd(f.user, f.admin, "x"));
		assertEquals("new@company.example", f.user.getEmail());

		// The backup user keeps the given list of core serials, and a plain user gets null
		// instead.
		BackupUser bu = rm.createBackupUser(f.company, f.admin, "bk", "pw", Arrays.asList("S1"), 1);
		assertEquals(Arrays.asList("S1"), bu.getCoreSerials());
		assertNull(rm.createBackupUser(f.company, f.user, "bk", "pw", null, 1));

		// the admin may grant what he has, never what he lacks, and never change his own rights
		assertTrue(rm.changeRightCanCreateUsers(f.admin, f.userRights, true));
		assertTrue(f.userRights.canCreateUsers());
		// ccl is refused although the target rights hold it, because the admin lacks it. The next
		// line refuses a change to the admin's own rights.
		assertFalse(rm.changeRightCanCreateLicenses(f.admin, f.userRights, true));
		assertFalse(rm.changeRightCanDeleteUsers(f.admin, f.adminRights, false));
		assertFalse(rm.changeRightCanEditUsers(f.user, f.adminRights, true));
		UserRights fresh = new UserRights();
		// A rights object with id 3 and no download rights yet; after the grant, getDownloadRights
		// returns rights carrying the flag.
		fresh.setId(3);
		assertTrue(rm.changeDlRightCanDownloadFreeBundles(f.admin, fresh, true));
		assertTrue(fresh.getDownloadRights().canDownloadFreeBundles());
		UpdateRightsReq r = new UpdateRightsReq();
		// The id list travels in the request under "dl.ic" and ends up as the include company ids.
		r.setRightIntList("dl.ic", Arrays.asList(10, 11));
		assertTrue(rm.changeDlRightIncludeCompanies(f.admin, fresh, r));
		assertEquals(Arrays.asList(10, 11), fresh.getDownloadRights().getIncludeCompanyIds());
		assertFalse(rm.changeDevRightCanUploadFreeBundles(f.admin, fresh, true));
		// An unknown right key is refused.
		assertFalse(rm.hasRightToChangeRight("unknown", f.admin, fresh));
	}

	@Test
	void mainPrintsTheCreatedUser() {
		// main prints to System.out, so the stream is swapped for a buffer and restored in
		// finally, even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			RightsManager.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String s = out.toString();
		// The captured output is the failure message.
		assertTrue(s.contains("login=jane") && s.contains("Jane Doe") && s.contains("Example Company"), s);
	}
}
