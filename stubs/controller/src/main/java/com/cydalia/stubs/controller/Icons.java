// Stand-in for the home-automation controller: the 16x16 object icons as a zip (blank placeholder images).
package com.cydalia.stubs.controller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;

final class Icons {
	private static byte[] blank;

	private Icons() {
	}

	private static synchronized byte[] blank() throws IOException {
		if (blank == null) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			blank = bos.toByteArray();
		}
		return blank;
	}

	/**
	 * request: "16x16/*" (all), "16x16/&zip" with "descId_version,..." in the body, or
	 * "16x16/descId_version,...&zip". Entry names are 16x16/<descId>_<version>.png.
	 */
	static byte[] zip(Model model, String request, byte[] body) throws IOException {
		String ids = request.contains("/") ? request.substring(request.indexOf('/') + 1) : request;
		if (ids.endsWith("&zip")) {
			ids = ids.substring(0, ids.length() - 4);
		}
		if (ids.isEmpty() && body.length > 0) {
			ids = new String(body, StandardCharsets.UTF_8);
		}
		Set<String> wanted = new HashSet<>();
		boolean all = ids.isEmpty() || ids.equals("*");
		for (String s : Params.decode(ids).split(",")) {
			wanted.add(s.trim());
		}
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for (JsonNode d : model.data.path("descs")) {
			String name = d.path("id").asText() + "_" + d.path("version").asText("1.0.0");
			if (all || wanted.contains(name) || wanted.contains(d.path("id").asText())) {
				entries.put("16x16/" + name + ".png", blank());
			}
		}
		return Api.zip(entries);
	}
}
