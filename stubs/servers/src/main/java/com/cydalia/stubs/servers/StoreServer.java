// Stand-in for the store server (bundles, install packages, SCADA objects, backup/Alexa/Fitbit accounts) and the licence server.
package com.cydalia.stubs.servers;

import com.cydalia.rights.model.BundleInstPackage;
import com.cydalia.rights.model.DeveloperRights;
import com.cydalia.rights.model.DownloadRights;
import com.cydalia.rights.model.JsonHelper;
import com.cydalia.rights.model.User;
import com.cydalia.rights.model.UserRights;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Answers "/store/?[sessionId=..&]<command>&..." as the configurator's store client sends it.
 * The store is "unpaid": a bundle with a licence (not free) is never handed out. The licence
 * commands (getLicense, createLicense, updateLicense) are always refused.
 */
final class StoreServer extends StoreHandler {

	private static final ObjectMapper OM = new ObjectMapper();


	StoreServer(StoreData d) {
		super(d);
	}

	@Override
	void route(Http h) throws IOException {
		if (h.has("getLicense") || h.has("createLicense") || h.has("updateLicense")) {
			// licence server: no licence is ever issued, read or changed here
			h.error(403, "The licence server issues no licences.");
			return;
		}
		if (h.has("login")) {
			login(h);
			return;
		}
		User u = d.storeSessions.get(h.get("sessionId"));
		if (u == null) {
			h.error(401, "not logged in");
			return;
		}
		if (h.has("listbundles")) {
			listBundles(h, u);
		} else if (h.has("downloadbundle")) {
			downloadBundle(h, u);
		} else if (h.has("uploadbundle")) {
			uploadBundle(h, u);
		} else if (h.has("deletebundles")) {
			deleteBundles(h, u);
		} else if (h.has("changerepos")) {
			changeRepos(h, u);
		} else if (h.has("listinstpkgs")) {
			listInstPkgs(h, u);
		} else if (h.has("deleteinstpkgs")) {
			deleteInstPkgs(h, u);
		} else if (h.has("addinstpkg")) {
			addInstPkg(h, u);
		} else if (h.has("listscada")) {
			listScada(h);
		} else if (h.has("uploadscada")) {
			uploadScada(h, u);
		} else if (h.has("deletescada")) {
			deleteScada(h, u);
		} else if (h.has("downloadscada")) {
			downloadScada(h, u);
		} else if (!accounts(h, u, "Backup", d.backupAccounts)
				&& !accounts(h, u, "Alexa", d.alexaAccounts)
				&& !accounts(h, u, "Fitbit", d.fitbitAccounts)) {
			h.error(400, "unknown request");
		}
	}

	private void login(Http h) throws IOException {
		User u = d.users.get(h.get("user"));
		if (u == null || !u.getLoginPwd().equals(h.get("pwd"))) {
			h.error(403, "Wrong user name or password");
			return;
		}
		String sid = StoreData.newSessionId();
		d.storeSessions.put(sid, u);
		h.json(200, Http.write(jg -> {
			jg.writeStartObject();
			jg.writeStringField("sessionId", sid);
			jg.writeNumberField("timestamp", System.currentTimeMillis());
			jg.writeStringField("name", u.getFirstname());
			jg.writeStringField("surname", u.getSurname());
			jg.writeStringField("company", u.getCompany() != null ? u.getCompany().getCompanyName() : null);
			jg.writeFieldName("rights");
			JsonHelper.writeUserRightsAsJson(jg, u.getUserRights(), false);
			jg.writeEndObject();
		}));
	}

	private static int companyId(User u) {
		return u.getCompany() != null ? u.getCompany().getId() : 0;
	}

	private static DownloadRights dl(User u) {
		UserRights ur = u.getUserRights();
		return ur.getDownloadRights() != null ? ur.getDownloadRights() : new DownloadRights();
	}

	private static DeveloperRights dev(User u) {
		DeveloperRights dr = u.getUserRights().getDeveloperRights();
		return dr != null ? dr : new DeveloperRights();
	}

	private static List<Integer> ids(String list) {
		List<Integer> ids = new ArrayList<>();
		if (list != null) {
			for (String s : list.split("[,;]")) {
				try {
					ids.add(Integer.parseInt(s.trim()));
				} catch (NumberFormatException e) {
					// skipped
				}
			}
		}
		return ids;
	}

	// ---- bundles

	private void listBundles(Http h, User u) throws IOException {
		Set<Integer> repos = h.get("repos") != null ? new HashSet<>(ids(h.get("repos"))) : null;
		DownloadRights dr = dl(u);
		h.json(200, Http.write(jg -> {
			jg.writeStartArray();
			for (StoreData.Bundle b : d.bundles) {
				if ((repos != null && !repos.contains(b.repos)) || !dr.isBundleAccessible(b.companyId, b.symbolicName)) {
					continue;
				}
				jg.writeStartObject();
				jg.writeNumberField("id", b.id);
				jg.writeStringField("name", b.name);
				jg.writeStringField("symbolicName", b.symbolicName);
				jg.writeStringField("version", b.version);
				jg.writeStringField("vendor", b.vendor);
				jg.writeNumberField("lastModified", b.lastModified);
				jg.writeNumberField("fileSize", b.jar.length);
				jg.writeNumberField("fileDate", b.lastModified);
				jg.writeNumberField("repos", b.repos);
				jg.writeEndObject();
			}
			jg.writeEndArray();
		}));
	}

	private void downloadBundle(Http h, User u) throws IOException {
		StoreData.Bundle b = d.bundle(h.getInt("downloadbundle", -1));
		if (b == null || !dl(u).isBundleAccessible(b.companyId, b.symbolicName)) {
			h.error(404, "no such bundle");
		} else if (b.license != 0) {
			h.error(402, "Bundle " + b.symbolicName + " is not paid for.");
		} else if (!dl(u).canDownloadFreeBundles()) {
			h.error(403, "no right to download bundles");
		} else {
			h.send(200, "application/java-archive", b.jar);
		}
	}

	private void uploadBundle(Http h, User u) throws IOException {
		int license = h.getInt("license", 0);
		boolean allowed = license == 0 ? dev(u).canUploadFreeBundle() : dev(u).canUploadNonfreeBundle();
		if (!allowed) {
			h.error(403, "no right to upload this bundle");
			return;
		}
		Manifest mf;
		try (JarInputStream jis = new JarInputStream(new ByteArrayInputStream(h.body))) {
			mf = jis.getManifest();
		} catch (IOException e) {
			mf = null;
		}
		String sn = mf != null ? mf.getMainAttributes().getValue("Bundle-SymbolicName") : null;
		if (sn == null) {
			h.error(400, "not an OSGi bundle: " + h.get("uploadbundle"));
			return;
		}
		Attributes at = mf.getMainAttributes();
		String version = at.getValue("Bundle-Version") != null ? at.getValue("Bundle-Version").trim() : "0.0.0";
		StoreData.Bundle b = null;
		for (StoreData.Bundle x : d.bundles) {
			if (x.symbolicName.equals(sn.split(";")[0].trim()) && x.version.equals(version)) {
				b = x;
			}
		}
		if (b != null && b.companyId != companyId(u)) {
			h.error(403, "this version belongs to another company");
			return;
		}
		if (b == null) {
			b = new StoreData.Bundle();
			b.id = d.nextId();
			b.symbolicName = sn.split(";")[0].trim();
			b.version = version;
			b.companyId = companyId(u);
			b.changes = "";
			d.bundles.add(b);
		}
		b.name = at.getValue("Bundle-Name") != null ? at.getValue("Bundle-Name") : b.symbolicName;
		b.vendor = at.getValue("Bundle-Vendor") != null ? at.getValue("Bundle-Vendor")
				: (u.getCompany() != null ? u.getCompany().getCompanyName() : "");
		int repos = h.getInt("repos", 3);
		b.repos = repos >= 1 && repos <= 3 ? repos : 3;
		b.license = license;
		b.lastModified = System.currentTimeMillis();
		b.jar = h.body;
		h.ok("bundle uploaded", b.id);
	}

	private boolean mayChange(User u, StoreData.Bundle b, boolean delete) {
		DeveloperRights dr = dev(u);
		boolean right = b.license == 0 ? (delete ? dr.canDeleteFreeBundle() : dr.canEditFreeBundle())
				: (delete ? dr.canDeleteNonfreeBundle() : dr.canEditNonfreeBundle());
		return right && b.companyId == companyId(u);
	}

	private void deleteBundles(Http h, User u) throws IOException {
		List<String> refused = new ArrayList<>();
		int deleted = 0;
		for (int id : ids(h.get("deletebundles"))) {
			StoreData.Bundle b = d.bundle(id);
			if (b != null && mayChange(u, b, true)) {
				d.bundles.remove(b);
				deleted++;
			} else {
				refused.add(String.valueOf(id));
			}
		}
		if (refused.isEmpty()) {
			h.ok(deleted + " bundle(s) deleted");
		} else {
			h.error(403, "not deleted: " + String.join(",", refused));
		}
	}

	private void changeRepos(Http h, User u) throws IOException {
		int repos = h.getInt("changerepos", 0);
		if (repos < 1 || repos > 3) {
			h.error(400, "unknown repository " + h.get("changerepos"));
			return;
		}
		List<String> refused = new ArrayList<>();
		for (int id : ids(h.get("ids"))) {
			StoreData.Bundle b = d.bundle(id);
			if (b != null && mayChange(u, b, false)) {
				b.repos = repos;
			} else {
				refused.add(String.valueOf(id));
			}
		}
		if (refused.isEmpty()) {
			h.ok("repository changed");
		} else {
			h.error(403, "not changed: " + String.join(",", refused));
		}
	}

	// ---- install packages (personal: userId set; group: companyId set)

	private boolean visible(User u, BundleInstPackage p) {
		if (p.getCompanyId() > 0) {
			return p.getCompanyId() == companyId(u) && dl(u).canViewBundleInstallPkgs();
		}
		return p.getUserId() == u.getId();
	}

	private static String pkgJson(BundleInstPackage p) {
		return Http.write(jg -> writePkg(jg, p));
	}

	private static void writePkg(JsonGenerator jg, BundleInstPackage p) throws IOException {
		jg.writeStartObject();
		jg.writeNumberField("id", p.getId());
		jg.writeStringField("name", p.getName());
		jg.writeNumberField("isGroup", p.getCompanyId() > 0 ? 1 : 0);
		jg.writeArrayFieldStart("bundleIds");
		if (p.getBundleIds() != null) {
			for (String s : p.getBundleIds()) {
				jg.writeString(s);
			}
		}
		jg.writeEndArray();
		jg.writeEndObject();
	}

	private void listInstPkgs(Http h, User u) throws IOException {
		h.json(200, Http.write(jg -> {
			jg.writeStartArray();
			for (BundleInstPackage p : d.instPkgs) {
				if (visible(u, p)) {
					writePkg(jg, p);
				}
			}
			jg.writeEndArray();
		}));
	}

	private void addInstPkg(Http h, User u) throws IOException {
		BundleInstPackage in = new BundleInstPackage();
		try (JsonParser jp = Http.JSON.createParser(h.body)) {
			jp.nextToken();
			JsonHelper.readBundleInstPkgsFromJson(jp, in, u);
		} catch (IOException | RuntimeException e) {
			h.error(400, "invalid install package");
			return;
		}
		if (in.getCompanyId() == 0) {
			in.setUserId(u.getId());
		}
		if (in.getCompanyId() > 0 && !dl(u).canCreateBundleInstallPkgs()) {
			h.error(403, "no right to save shared install packages");
			return;
		}
		BundleInstPackage p = null;
		for (BundleInstPackage x : d.instPkgs) {
			if (in.getId() > 0 && x.getId() == in.getId()) {
				p = x;
			}
		}
		if (p == null) {
			p = new BundleInstPackage();
			p.setId(d.nextId());
			d.instPkgs.add(p);
		} else if (!visible(u, p)) {
			h.error(403, "not your install package");
			return;
		}
		if (in.getName() != null || p.getName() == null) {
			p.setName(in.getName() != null ? in.getName() : "package " + p.getId());
		}
		p.setCompanyId(in.getCompanyId());
		p.setUserId(in.getUserId());
		p.setBundleIds(in.getBundleIds() != null ? in.getBundleIds() : new ArrayList<>());
		h.json(200, pkgJson(p));
	}

	private void deleteInstPkgs(Http h, User u) throws IOException {
		List<Integer> deleted = new ArrayList<>();
		for (int id : ids(h.get("deleteinstpkgs"))) {
			for (Iterator<BundleInstPackage> it = d.instPkgs.iterator(); it.hasNext();) {
				BundleInstPackage p = it.next();
				if (p.getId() == id && visible(u, p) && (p.getCompanyId() == 0 || dl(u).canDeleteBundleInstallPkgs())) {
					it.remove();
					deleted.add(id);
				}
			}
		}
		h.json(200, Http.write(jg -> {
			jg.writeStartArray();
			for (int id : deleted) {
				jg.writeStartObject();
				jg.writeNumberField("id", id);
				jg.writeEndObject();
			}
			jg.writeEndArray();
		}));
	}

	// ---- SCADA objects

	private void listScada(Http h) throws IOException {
		h.json(200, Http.write(jg -> {
			jg.writeStartArray();
			for (StoreData.Scada s : d.scada) {
				jg.writeStartObject();
				jg.writeNumberField("id", s.id);
				jg.writeStringField("name", s.name);
				jg.writeStringField("symbolicName", s.symbolicName);
				jg.writeStringField("version", s.version);
				jg.writeStringField("vendor", s.vendor);
				jg.writeStringField("desc", s.desc);
				jg.writeNumberField("fileSize", s.zip.length);
				jg.writeNumberField("fileDate", s.fileDate);
				jg.writeStringField("type", s.type);
				jg.writeEndObject();
			}
			jg.writeEndArray();
		}));
	}

	/** The file must hold scadaobject.json (name, symbolicName, version, vendor, desc, type); preview.png is optional. */
	private void uploadScada(Http h, User u) throws IOException {
		if (!dev(u).canUploadFreeScadaObject()) {
			h.error(403, "no right to upload SCADA objects");
			return;
		}
		Map<String, byte[]> files = new LinkedHashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(h.body))) {
			for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
				files.put(e.getName(), zis.readAllBytes());
			}
		}
		JsonNode meta;
		try {
			meta = files.containsKey("scadaobject.json") ? OM.readTree(files.get("scadaobject.json")) : null;
		} catch (IOException e) {
			meta = null;
		}
		if (meta == null || meta.path("symbolicName").asText("").isEmpty()) {
			h.error(400, "not a SCADA object file (scadaobject.json with symbolicName missing)");
			return;
		}
		String sn = meta.path("symbolicName").asText();
		String version = meta.path("version").asText("1.0.0");
		for (StoreData.Scada x : d.scada) {
			if (x.symbolicName.equals(sn) && x.version.equals(version)) {
				h.error(409, sn + " " + version + " is already in the store");
				return;
			}
		}
		StoreData.Scada s = new StoreData.Scada();
		s.id = d.nextId();
		s.symbolicName = sn;
		s.version = version;
		s.name = meta.path("name").asText(sn);
		s.vendor = meta.path("vendor").asText(u.getCompany() != null ? u.getCompany().getCompanyName() : "");
		s.desc = meta.path("desc").asText("");
		s.type = meta.path("type").asText("widget");
		s.companyId = companyId(u);
		s.fileDate = System.currentTimeMillis();
		s.preview = files.containsKey("preview.png") ? files.get("preview.png") : StoreData.blankPng();
		s.zip = h.body;
		d.scada.add(s);
		h.ok("SCADA object uploaded", s.id);
	}

	private void deleteScada(Http h, User u) throws IOException {
		StoreData.Scada s = d.scada(h.getInt("id", -1));
		if (s == null) {
			h.error(404, "no such SCADA object");
		} else if (!dev(u).canDeleteFreeScadaObject() || s.companyId != companyId(u)) {
			h.error(403, "no right to delete this SCADA object");
		} else {
			d.scada.remove(s);
			h.ok("SCADA object deleted", s.id);
		}
	}

	private void downloadScada(Http h, User u) throws IOException {
		StoreData.Scada s = d.scada(h.getInt("id", -1));
		if (s == null) {
			h.error(404, "no such SCADA object");
		} else if ("preview".equals(h.get("file"))) {
			h.send(200, "image/png", s.preview);
		} else if (!dl(u).canDownloadFreeScadaObjects()) {
			h.error(403, "no right to download SCADA objects");
		} else {
			h.send(200, "application/zip", s.zip);
		}
	}

	// ---- backup, Alexa and Fitbit accounts (same commands, kind in the name)

	private boolean accounts(Http h, User u, String kind, List<StoreData.Account> list) throws IOException {
		boolean backup = kind.equals("Backup");
		UserRights ur = u.getUserRights();
		if (h.has("is" + kind + "UserAvailable")) {
			String name = h.get("loginname");
			h.json(200, Http.obj("available", name != null && !name.isBlank() && StoreData.find(list, name) == null));
		} else if (h.has("list" + kind + "Accounts")) {
			if (backup && !ur.canViewBackupUsers()) {
				h.error(403, "no right to view backup accounts");
				return true;
			}
			h.json(200, Http.write(jg -> {
				jg.writeStartArray();
				for (StoreData.Account a : list) {
					if (a.companyId != companyId(u)) {
						continue;
					}
					jg.writeStartObject();
					jg.writeNumberField("id", a.id);
					jg.writeStringField("login", a.login);
					jg.writeStringField("password", a.password);
					if (backup) {
						jg.writeStringField("description", a.description);
						jg.writeNumberField("numControllers", a.numControllers);
						jg.writeArrayFieldStart("coreSerials");
						for (String s : a.coreSerials) {
							jg.writeString(s);
						}
						jg.writeEndArray();
					} else {
						jg.writeStringField("desc", a.description);
						jg.writeNumberField("active", a.active ? 1 : 0);
					}
					jg.writeNumberField("creationTs", a.creationTs);
					jg.writeEndObject();
				}
				jg.writeEndArray();
			}));
		} else if (h.has("create" + kind + "Account")) {
			if (backup && !ur.canCreateBackupUsers()) {
				h.error(403, "no right to create backup accounts");
				return true;
			}
			JsonNode in = body(h);
			String login = in == null ? "" : in.path("login").asText("");
			if (login.isBlank() || in.path("password").asText("").isEmpty()) {
				h.error(400, "login and password are needed");
			} else if (StoreData.find(list, login) != null) {
				h.error(409, "login name " + login + " is taken");
			} else {
				StoreData.Account a = new StoreData.Account();
				a.id = d.nextId();
				a.login = login;
				a.companyId = companyId(u);
				a.creatorId = u.getId();
				a.creationTs = System.currentTimeMillis();
				fill(a, in);
				list.add(a);
				h.ok("account created", a.id);
			}
		} else if (h.has("update" + kind + "Account")) {
			if (backup && !ur.canEditBackupUsers()) {
				h.error(403, "no right to edit backup accounts");
				return true;
			}
			JsonNode in = body(h);
			StoreData.Account a = in == null ? null : StoreData.find(list, in.path("id").asInt(-1));
			String login = in == null ? "" : in.path("login").asText("");
			StoreData.Account other = StoreData.find(list, login);
			if (a == null || a.companyId != companyId(u)) {
				h.error(404, "no such account");
			} else if (login.isBlank() || (other != null && other != a)) {
				h.error(409, "login name " + login + " is empty or taken");
			} else {
				a.login = login;
				fill(a, in);
				h.ok("account updated", a.id);
			}
		} else if (h.has("delete" + kind + "Account")) {
			if (backup && !ur.canDeleteBackupUsers()) {
				h.error(403, "no right to delete backup accounts");
				return true;
			}
			StoreData.Account a = StoreData.find(list, h.getInt("id", -1));
			if (a == null || a.companyId != companyId(u)) {
				h.error(404, "no such account");
			} else {
				list.remove(a);
				if (backup) {
					d.backups.removeIf(b -> b.accountId == a.id);
				}
				h.ok("account deleted", a.id);
			}
		} else {
			return false;
		}
		return true;
	}

	/** The account JSON as the client's toJson writes it; absent description/numControllers mean empty/0. */
	private static void fill(StoreData.Account a, JsonNode in) {
		if (in.hasNonNull("password") && !in.path("password").asText().isEmpty()) {
			a.password = in.path("password").asText();
		}
		a.description = in.hasNonNull("description") ? in.path("description").asText()
				: (in.hasNonNull("desc") ? in.path("desc").asText() : null);
		a.numControllers = in.path("numControllers").asInt(0);
		if (in.has("coreSerials")) {
			a.coreSerials = new ArrayList<>();
			for (JsonNode s : in.path("coreSerials")) {
				if (!s.asText().isBlank() && !a.coreSerials.contains(s.asText())) {
					a.coreSerials.add(s.asText());
				}
			}
		}
	}

	private static JsonNode body(Http h) {
		try {
			JsonNode n = OM.readTree(new String(h.body, StandardCharsets.UTF_8));
			return n != null && n.isObject() ? n : null;
		} catch (IOException e) {
			return null;
		}
	}
}
