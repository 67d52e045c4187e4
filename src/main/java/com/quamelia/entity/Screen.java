/*
 * Turns a parsed plist page into its name, two image names and a list of elements built from each
 * entry's string values. Site settings live in one static dictionary that reading a home page
 * replaces, so the static getters answer from the most recently read home page.
 */
package com.quamelia.entity;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

/** A page of the site, read from its plist; home.plist also carries the site settings (the static getters). */
public class Screen {
	/**
	 * Starts empty, so before any home page is read the getters return null instead of failing.
	 */
	private static NSDictionary siteSettings = new NSDictionary();

	private final String name;
	private final String image2;
	private final String image3;
	private final List<ScreenElement> screenElements = new ArrayList<ScreenElement>();

	public Screen(NSDictionary page, boolean home) {
		if (home) {
			siteSettings = page;
		}
		name = text(page, "name");
		image2 = text(page, "image2");
		image3 = text(page, "image3");
		// A page without "elements" gives an empty list; each entry must be a dictionary.
		NSObject[] elements = page.containsKey("elements") ? ((NSArray) page.get("elements")).getArray() : new NSObject[0];
		for (NSObject element : elements) {
			NSDictionary dictionary = (NSDictionary) element;
			screenElements.add(new ScreenElement(text(dictionary, "name"), text(dictionary, "type"), text(dictionary, "typeExtra")));
		}
	}

	private static String text(NSDictionary dictionary, String key) {
		NSObject value = dictionary.get(key);
		return value == null ? null : value.toString();
	}

	public String getName() {
		return name;
	}

	public String getImage2() {
		return image2;
	}

	public String getImage3() {
		return image3;
	}

	public List<ScreenElement> getScreenElements() {
		return screenElements;
	}

	public static String getLoginPage() {
		return text(siteSettings, "loginpage");
	}

	public static String getAppType() {
		return text(siteSettings, "apptype");
	}

	public static String getLoginUrl() {
		return text(siteSettings, "loginurl");
	}

	public static String getIncorrectText() {
		String incorrectText = text(siteSettings, "incorrecttext");
		// Unlike the other getters, a missing value becomes an empty string.
		return incorrectText == null ? "" : incorrectText;
	}
}
