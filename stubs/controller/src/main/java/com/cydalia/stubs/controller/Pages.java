// Stand-in for the home-automation controller: the plain browser pages (SCADA view, chart page, report preview).
package com.cydalia.stubs.controller;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Pages {
	private Pages() {
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Api.Reply html(String title, String content) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + content + "</body></html>";
		return new Api.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static Api.Reply index(Model model) {
		return html("Controller stand-in " + model.main.serial, "<p><a href=\"scada\">SCADA</a></p>");
	}

	/** The objects of the main core with their current outputs. */
	static Api.Reply scada(Model model) {
		StringBuilder sb = new StringBuilder("<table border=\"1\"><tr><th>Object</th><th>Type</th><th>Outputs</th></tr>");
		synchronized (model) {
			for (Node n : model.main.all()) {
				sb.append("<tr><td>").append(esc(n.name)).append("</td><td>").append(esc(n.descId)).append("</td><td>")
						.append(esc(n.outVals.toString())).append("</td></tr>");
			}
		}
		return html("SCADA - " + model.main.name, sb.append("</table>").toString());
	}

	/** charts?id=<nodeId>[&edit=true]: the chart object and the values recorded so far. */
	static Api.Reply charts(Model model, String query) {
		String id = null;
		boolean edit = false;
		if (query != null) {
			for (String kv : query.split("&")) {
				if (kv.startsWith("id=")) {
					id = Params.decode(kv.substring(3));
				} else if (kv.equals("edit=true")) {
					edit = true;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		synchronized (model) {
			Node n = id == null ? null : model.main.node(id);
			if (n == null) {
				return html("Chart", "<p>Unknown chart object " + esc(id) + "</p>");
			}
			sb.append("<p>").append(edit ? "Edit mode. " : "").append("Type ").append(esc(n.descId)).append("</p><ul>");
			for (Integer eid : model.series.keySet()) {
				String[] info = model.seriesInfo.get(eid);
				List<Object[]> pts = model.series.get(eid);
				Object last = pts.isEmpty() ? "" : pts.get(pts.size() - 1)[1];
				sb.append("<li>").append(esc(info[1])).append(' ').append(esc(info[2])).append(' ').append(esc(info[3]))
						.append(": ").append(pts.size()).append(" values, last ").append(esc(String.valueOf(last))).append("</li>");
			}
			sb.append("</ul>");
			return html(n.name, sb.toString());
		}
	}

	/** A one-page PDF naming the report object(s). */
	static byte[] pdf(Model model) {
		String text;
		synchronized (model) {
			text = "Report preview - " + model.main.name + " - " + new java.util.Date();
		}
		text = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String stream = "BT /F1 14 Tf 50 780 Td (" + text + ") Tj ET";
		String[] objs = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offs = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offs[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offs) {
			sb.append(String.format("%010d 00000 n \n", o));
		}
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		byte[] b = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}
}
