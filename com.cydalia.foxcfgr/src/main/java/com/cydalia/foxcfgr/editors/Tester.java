/*
 * Splits a sample key string into tokens with a regular expression, printing every match with its
 * groups and then the collected tokens. Quoted values keep their inner commas and colons, and a
 * leading colon adds a "#" placeholder first.
 */
package com.cydalia.foxcfgr.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tester {
	public static void main(String[] args) {
		String subKey = ":5,sub1:\"ein,Text\",sub2:25.5,sub3:\"test3: text\"";
		subKey.split(",");
		List splittedList = new ArrayList <String> ();
		
		for (String s: subKey.split("\",")) {
			if (!s.trim().startsWith("\"")) {
				for (String sub: s.split(",")) {
					splittedList.add(sub);
				}
			}
			else {
				splittedList.add(s.replace("\"", ""));
			}
		}
		
		
		
		
		// a quoted value or a plain token, optionally followed by a comma
		Pattern p = Pattern.compile("(\"(.*?)\"|([^,\":]+)),?");
		Matcher mat = p.matcher(subKey);
		List result = new ArrayList();
		// A leading colon means the first value has no name, so "#" stands in for it.
		if (subKey.startsWith(":")) {
			result.add("#");
		}
		
		// find skips characters the pattern cannot start on, such as the colons between names and
		// values.
		while (mat.find()) {
			System.out.println("start:"+mat.start()+", end:"+mat.end()+"groups:"+mat.groupCount());
			for (int i =0 ; i <= mat.groupCount();i++) {
				System.out.println("group"+i+": "+mat.group(i));
			}

			// Group 2 is a quoted value without its quotes and group 3 a plain token, and only one
			// is non-null per match. For this input the result is #, 5, sub1, ein,Text, sub2,
			// 25.5, sub3, test3: text.
			result.add(mat.group(2) == null ? mat.group(3) : mat.group(2));
		}
		
		String[] array = (String[]) result.toArray(new String[result.size()]);

		System.out.println("\nRESULT:");
		for (String r: array) {
			System.out.println(r);
		}
		
	}
}
