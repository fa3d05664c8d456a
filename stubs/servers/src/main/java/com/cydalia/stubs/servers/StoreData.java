// Stand-in for the store, licence and backup servers: the in-memory state, seeded from store-seed.json.
package com.cydalia.stubs.servers;

import com.cydalia.rights.model.BundleInstPackage;
import com.cydalia.rights.model.Company;
import com.cydalia.rights.model.DownloadRights;
import com.cydalia.rights.model.JsonHelper;
import com.cydalia.rights.model.User;
import com.cydalia.rights.model.UserRights;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Everything the three servers share. Callers synchronize on the instance.
 */
final class StoreData {

	static final long DAY = 24L * 3600 * 1000;

	static final class Bundle {
		int id;
		String symbolicName, name, vendor, version;
		int repos;
		/** 0 = free; anything else is a paid bundle, which this store never hands out. */
		int license;
		int companyId;
		long lastModified;
		String changes;
		Map<String, String> desc = new HashMap<>();
		byte[] jar;
	}

	static final class Scada {
		int id;
		String symbolicName, name, version, vendor, desc, type;
		int companyId;
		long fileDate;
		byte[] zip;
		byte[] preview;
	}

	/** Backup, Alexa and Fitbit accounts have the same record. */
	static final class Account {
		int id;
		String login, password, description;
		int numControllers;
		List<String> coreSerials = new ArrayList<>();
		long creationTs;
		int creatorId, companyId;
		boolean active;
	}

	static final class Backup {
		int id;
		int accountId;
		String coreSerial, coreId, coreName, coreHost;
		long createdTs, updateTs, coreStartTs, verConf, verConns;
		byte[] zip;
	}

	final Map<Integer, Company> companies = new LinkedHashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final List<Bundle> bundles = new ArrayList<>();
	final List<BundleInstPackage> instPkgs = new ArrayList<>();
	final List<Scada> scada = new ArrayList<>();
	final List<Account> backupAccounts = new ArrayList<>();
	final List<Account> alexaAccounts = new ArrayList<>();
	final List<Account> fitbitAccounts = new ArrayList<>();
	final List<Backup> backups = new ArrayList<>();
	final Map<String, User> storeSessions = new HashMap<>();

	private int nextId = 1000;

	int nextId() {
		return nextId++;
	}

	static String newSessionId() {
		return UUID.randomUUID().toString();
	}

	static StoreData load(InputStream in) throws IOException {
		StoreData d = new StoreData();
		ObjectMapper om = new ObjectMapper();
		JsonNode root = om.readTree(in);
		long now = System.currentTimeMillis();
		for (JsonNode c : root.path("companies")) {
			Company co = new Company();
			co.setId(c.path("id").asInt());
			co.setCompanyName(c.path("name").asText());
			d.companies.put(co.getId(), co);
		}
		for (JsonNode u : root.path("users")) {
			JsonParser jp = om.treeAsTokens(u.path("user"));
			jp.nextToken();
			User user = JsonHelper.readUserFromJson(jp);
			user.setLoginPwd(u.path("pwd").asText());
			user.setCompany(d.companies.get(u.path("companyId").asInt()));
			UserRights ur = new UserRights();
			jp = om.treeAsTokens(u.path("rights"));
			jp.nextToken();
			JsonHelper.readUserRightsFromJson(jp, ur);
			if (ur.getDownloadRights() == null) {
				ur.setDownloadRights(new DownloadRights());
			}
			user.setUserRights(ur);
			d.users.put(user.getLoginName(), user);
		}
		for (JsonNode b : root.path("bundles")) {
			Bundle bu = new Bundle();
			bu.id = b.path("id").asInt();
			bu.symbolicName = b.path("symbolicName").asText();
			bu.name = b.path("name").asText();
			bu.vendor = b.path("vendor").asText();
			bu.version = b.path("version").asText();
			bu.repos = b.path("repos").asInt(3);
			bu.license = b.path("license").asInt();
			bu.companyId = b.path("companyId").asInt();
			bu.lastModified = now - b.path("ageDays").asLong() * DAY;
			bu.changes = b.path("changes").asText("");
			for (Iterator<Map.Entry<String, JsonNode>> it = b.path("desc").fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				bu.desc.put(e.getKey(), e.getValue().asText());
			}
			bu.jar = makeJar(bu.symbolicName, bu.version, bu.name, bu.vendor);
			d.bundles.add(bu);
		}
		for (JsonNode p : root.path("instPkgs")) {
			BundleInstPackage bip = new BundleInstPackage();
			bip.setId(p.path("id").asInt());
			bip.setName(p.path("name").asText());
			bip.setCompanyId(p.path("companyId").asInt());
			bip.setUserId(p.path("userId").asInt());
			List<String> ids = new ArrayList<>();
			p.path("bundleIds").forEach(n -> ids.add(n.asText()));
			bip.setBundleIds(ids);
			d.instPkgs.add(bip);
		}
		for (JsonNode s : root.path("scada")) {
			Scada so = new Scada();
			so.id = s.path("id").asInt();
			so.symbolicName = s.path("symbolicName").asText();
			so.name = s.path("name").asText();
			so.version = s.path("version").asText();
			so.vendor = s.path("vendor").asText();
			so.desc = s.path("desc").asText();
			so.type = s.path("type").asText();
			so.companyId = s.path("companyId").asInt();
			so.fileDate = now - s.path("ageDays").asLong() * DAY;
			so.preview = blankPng();
			so.zip = makeScadaZip(so);
			d.scada.add(so);
		}
		readAccounts(root.path("backupAccounts"), d.backupAccounts, now);
		readAccounts(root.path("alexaAccounts"), d.alexaAccounts, now);
		readAccounts(root.path("fitbitAccounts"), d.fitbitAccounts, now);
		for (JsonNode b : root.path("backups")) {
			Account acc = find(d.backupAccounts, b.path("account").asText());
			if (acc == null) {
				continue;
			}
			Backup bk = new Backup();
			bk.id = d.nextId();
			bk.accountId = acc.id;
			bk.coreSerial = b.path("coreSerial").asText();
			bk.coreId = b.path("coreId").asText();
			bk.coreName = b.path("coreName").asText(null);
			bk.coreHost = b.path("coreHost").asText(null);
			bk.createdTs = now - b.path("ageDays").asLong() * DAY;
			bk.coreStartTs = bk.createdTs - DAY;
			bk.verConf = b.path("verConf").asLong();
			bk.verConns = b.path("verConns").asLong();
			Map<String, byte[]> files = new LinkedHashMap<>();
			for (Iterator<Map.Entry<String, JsonNode>> it = b.path("files").fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				files.put(e.getKey(), e.getValue().asText().getBytes(StandardCharsets.UTF_8));
			}
			bk.zip = zip(files);
			d.backups.add(bk);
		}
		return d;
	}

	private static void readAccounts(JsonNode list, List<Account> into, long now) {
		for (JsonNode a : list) {
			Account acc = new Account();
			acc.id = a.path("id").asInt();
			acc.login = a.path("login").asText();
			acc.password = a.path("password").asText();
			acc.description = a.path("description").asText(null);
			acc.numControllers = a.path("numControllers").asInt();
			a.path("coreSerials").forEach(n -> acc.coreSerials.add(n.asText()));
			acc.companyId = a.path("companyId").asInt();
			acc.creatorId = a.path("creatorId").asInt();
			acc.active = a.path("active").asBoolean();
			acc.creationTs = now - a.path("ageDays").asLong() * DAY;
			into.add(acc);
		}
	}

	static Account find(List<Account> list, String login) {
		for (Account a : list) {
			if (a.login.equalsIgnoreCase(login)) {
				return a;
			}
		}
		return null;
	}

	static Account find(List<Account> list, int id) {
		for (Account a : list) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	Bundle bundle(int id) {
		for (Bundle b : bundles) {
			if (b.id == id) {
				return b;
			}
		}
		return null;
	}

	Scada scada(int id) {
		for (Scada s : scada) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	static byte[] makeJar(String symbolicName, String version, String name, String vendor) throws IOException {
		Manifest mf = new Manifest();
		Attributes at = mf.getMainAttributes();
		at.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		at.putValue("Bundle-ManifestVersion", "2");
		at.putValue("Bundle-SymbolicName", symbolicName);
		at.putValue("Bundle-Version", version);
		at.putValue("Bundle-Name", name);
		at.putValue("Bundle-Vendor", vendor);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new JarOutputStream(bos, mf).close();
		return bos.toByteArray();
	}

	/** A SCADA object file: scadaobject.json (the listed fields) and preview.png. */
	static byte[] makeScadaZip(Scada so) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("scadaobject.json", Http.obj("name", so.name, "symbolicName", so.symbolicName, "version", so.version,
				"vendor", so.vendor, "desc", so.desc, "type", so.type).getBytes(StandardCharsets.UTF_8));
		files.put("preview.png", so.preview);
		return zip(files);
	}

	static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				zos.putNextEntry(new ZipEntry(e.getKey()));
				zos.write(e.getValue());
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	static byte[] blankPng() throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}
}
