// Stand-in for the backup server: controller backups of the backup accounts kept by the store stand-in.
package com.cydalia.stubs.servers;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers "/?[sessionId=..&]<command>" as the configurator's backup client sends it: login (user,
 * pwd, coreSerial, coreId), list[&inclAllCoreIds][&inclAllCoreSerials], get=id, delete=id,id.
 * "upload" (POST, zip body; coreName, coreHost, coreStartTs, verConf, verConns) stores a backup
 * of the logged-in controller, for a controller that backs itself up.
 */
final class BackupServer extends StoreHandler {

	private static final class Session {
		StoreData.Account account;
		String coreSerial, coreId;
	}

	private final Map<String, Session> sessions = new HashMap<>();

	BackupServer(StoreData d) {
		super(d);
	}

	@Override
	void route(Http h) throws IOException {
		if (h.has("login")) {
			login(h);
			return;
		}
		Session s = sessions.get(h.get("sessionId"));
		if (s == null || !d.backupAccounts.contains(s.account)) {
			h.error(401, "not logged in");
		} else if (h.has("list")) {
			list(h, s);
		} else if (h.has("get")) {
			StoreData.Backup b = backup(s, h.getInt("get", -1));
			if (b == null) {
				h.error(404, "no such backup");
			} else {
				h.send(200, "application/zip", b.zip);
			}
		} else if (h.has("delete")) {
			delete(h, s);
		} else if (h.has("upload")) {
			upload(h, s);
		} else {
			h.error(400, "unknown request");
		}
	}

	/**
	 * The account must know the controller's serial; an unknown serial is added while the account
	 * has room (numControllers, 0 = no limit).
	 */
	private void login(Http h) throws IOException {
		StoreData.Account a = StoreData.find(d.backupAccounts, h.get("user") == null ? "" : h.get("user"));
		String serial = h.get("coreSerial");
		if (a == null || !a.password.equals(h.get("pwd"))) {
			h.error(403, "Wrong user name or password");
			return;
		}
		if (serial == null || serial.isBlank() || "null".equals(serial)) {
			h.error(403, "The controller has no serial number");
			return;
		}
		if (!a.coreSerials.contains(serial)) {
			if (a.numControllers > 0 && a.coreSerials.size() >= a.numControllers) {
				h.error(403, "The account allows no further controller");
				return;
			}
			a.coreSerials.add(serial);
		}
		Session s = new Session();
		s.account = a;
		s.coreSerial = serial;
		s.coreId = h.get("coreId");
		String sid = StoreData.newSessionId();
		sessions.put(sid, s);
		h.json(200, Http.obj("sessionId", sid, "timestamp", System.currentTimeMillis(), "name", a.login));
	}

	private StoreData.Backup backup(Session s, int id) {
		for (StoreData.Backup b : d.backups) {
			if (b.id == id && b.accountId == s.account.id) {
				return b;
			}
		}
		return null;
	}

	private void list(Http h, Session s) throws IOException {
		boolean allSerials = h.has("inclAllCoreSerials");
		boolean allCoreIds = h.has("inclAllCoreIds");
		List<StoreData.Backup> found = new ArrayList<>();
		for (StoreData.Backup b : d.backups) {
			if (b.accountId == s.account.id && (allSerials || b.coreSerial.equals(s.coreSerial))
					&& (allCoreIds || s.coreId == null || s.coreId.equals(b.coreId))) {
				found.add(b);
			}
		}
		found.sort(Comparator.comparingLong((StoreData.Backup b) -> b.createdTs).reversed());
		h.json(200, Http.write(jg -> {
			jg.writeStartArray();
			for (StoreData.Backup b : found) {
				jg.writeStartObject();
				jg.writeNumberField("id", b.id);
				jg.writeStringField("coreName", b.coreName);
				jg.writeStringField("coreId", b.coreId);
				jg.writeStringField("coreSerial", b.coreSerial);
				jg.writeStringField("coreHost", b.coreHost);
				jg.writeNumberField("createdTs", b.createdTs);
				jg.writeNumberField("updateTs", b.updateTs);
				jg.writeNumberField("coreStartTs", b.coreStartTs);
				jg.writeNumberField("verConf", b.verConf);
				jg.writeNumberField("verConns", b.verConns);
				jg.writeNumberField("size", b.zip.length);
				jg.writeEndObject();
			}
			jg.writeEndArray();
		}));
	}

	private void delete(Http h, Session s) throws IOException {
		List<String> missing = new ArrayList<>();
		for (String id : h.get("delete").split(",")) {
			StoreData.Backup b;
			try {
				b = backup(s, Integer.parseInt(id.trim()));
			} catch (NumberFormatException e) {
				b = null;
			}
			if (b == null) {
				missing.add(id);
			} else {
				d.backups.remove(b);
			}
		}
		if (missing.isEmpty()) {
			h.ok("backups deleted");
		} else {
			h.error(404, "no such backup: " + String.join(",", missing));
		}
	}

	private void upload(Http h, Session s) throws IOException {
		if (h.body.length == 0) {
			h.error(400, "empty backup");
			return;
		}
		String coreId = h.get("coreId") != null ? h.get("coreId") : s.coreId;
		long verConf = h.getInt("verConf", 0);
		long verConns = h.getInt("verConns", 0);
		long now = System.currentTimeMillis();
		StoreData.Backup b = null;
		for (StoreData.Backup x : d.backups) {
			if (x.accountId == s.account.id && x.coreSerial.equals(s.coreSerial) && String.valueOf(x.coreId).equals(coreId)
					&& x.verConf == verConf && x.verConns == verConns) {
				b = x;
			}
		}
		if (b == null) {
			b = new StoreData.Backup();
			b.id = d.nextId();
			b.accountId = s.account.id;
			b.coreSerial = s.coreSerial;
			b.coreId = coreId;
			b.createdTs = now;
			b.verConf = verConf;
			b.verConns = verConns;
			d.backups.add(b);
		} else {
			b.updateTs = now;
		}
		b.coreName = h.get("coreName");
		b.coreHost = h.get("coreHost");
		try {
			b.coreStartTs = Long.parseLong(h.get("coreStartTs"));
		} catch (RuntimeException e) {
			b.coreStartTs = now;
		}
		b.zip = h.body;
		h.ok("backup stored", b.id);
	}
}
