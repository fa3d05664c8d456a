/*
 * Holds the list of weekly profiles plus the one currently selected, and converts the list to and
 * from a JSON array with the Jackson streaming parser and generator. parseConfig replaces the list
 * with the profiles read from a string, and createJson writes the list back in the same field
 * layout, so output of one can be read by the other. Selection is by index and is not changed by
 * parsing or removal.
 */
package com.cydalia.foxcfgr.editors.weeklysched;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class WeeklySchedProfileContainer {

	private List<WeeklySchedProfile> profiles = new LinkedList<WeeklySchedProfile>();

	/** Currently selected weekly profile */
	private WeeklySchedProfile currentSelected;

	public List<WeeklySchedProfile> getProfiles() {
		return profiles;
	}

	// smallest positive id not used by any profile
	public int getNextFreeId() {

		if (profiles == null || profiles.size() == 0)
			return 1;

		// Starts at 0 so the first pass tests 1, and each pass scans all profiles. With ids 1, 2
		// and 4, the passes test 1, 2 and 3 and return 3.
		int nextFreeId = 0;
		boolean alreadyExist = true;

		while (alreadyExist) {
			alreadyExist = false;
			nextFreeId++;
			for (WeeklySchedProfile profile : profiles) {
				if (nextFreeId == profile.getId()) {
					alreadyExist = true;
					break;
				}
			}
		}
		return nextFreeId;
	}

	public void addProfile(WeeklySchedProfile newWeeklyProfile) {

		if (profiles == null)
			profiles = new LinkedList<WeeklySchedProfile>();
		profiles.add(newWeeklyProfile);
	}

	/**
	 * An index outside the list throws IndexOutOfBoundsException from List.remove.
	 */
	public void removeProfile(int index) {

		if (profiles != null)
			profiles.remove(index);
	}

	public WeeklySchedProfile getCurrentSelected() {
		return currentSelected;
	}

	/**
	 * -1 clears the selection; any other index must be valid in profiles, or List.get throws.
	 */
	public void select(int selectedProfIndex) {

		if (selectedProfIndex == -1)
			currentSelected = null;
		else
			currentSelected = profiles.get(selectedProfIndex);
	}

	public void parseConfig(String value) {
		// The list is replaced first, so earlier profiles are dropped even for null or empty
		// input. On a parse error the list keeps whatever was read before it.
		profiles = new LinkedList<WeeklySchedProfile>();

		if (value == null || value.isEmpty())
			return;

		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(value);

			// start array
			jp.nextToken();

			while (jp.nextToken() != JsonToken.END_ARRAY) {

				WeeklySchedProfile p = new WeeklySchedProfile();

				// Each pass stands on a field name, and the nextToken below moves to its value. A
				// field with an unknown name and a plain value is therefore skipped.
				while (jp.nextToken() != JsonToken.END_OBJECT) {

					String field = jp.getCurrentName();
					jp.nextToken();

					if ("name".equals(field)) {

						p.setName(jp.getValueAsString());
					} else if ("id".equals(field)) {
						// a profile is only kept once its id has been read
						int id = jp.getValueAsInt();
						p.setId(id);
						profiles.add(p);
					} else if ("cal".equals(field)) {
						String cal = jp.getValueAsString();
						// A leading "!" marks the calendar as inverted and is stripped, so "!abc"
						// gives calendar "abc" with inverted set.
						if (cal != null && cal.startsWith("!")) {
							p.setInverted(true);
							p.setCalendar(cal.substring(1));
						} else {
							p.setCalendar(cal);
						}
					} else if ("calmode".equals(field)) {
						p.setCalMode(jp.getValueAsInt());
					} else if ("schedules".equals(field)) {
						// The token before this loop is the array start; each nextToken here
						// returns a point's START_OBJECT, whose fields the inner loop reads until
						// END_OBJECT.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							SchedPoint sp = new SchedPoint();
							p.getSchedPoints().add(sp);

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String field2 = jp.getCurrentName();
								jp.nextToken();

								if ("id".equals(field2)) {
									sp.setId(jp.getValueAsInt());
								} else if ("d".equals(field2)) {
									sp.setDay(jp.getValueAsInt());
								} else if ("h".equals(field2)) {
									sp.setHour(jp.getValueAsInt());
								} else if ("m".equals(field2)) {
									sp.setMin(jp.getValueAsInt());
								} else if ("mode".equals(field2)) {
									sp.setMode(jp.getValueAsInt());
								}
							}

						}
					}

				}

			}
			jp.close(); // ensure resources get cleaned up timely and properly
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return;

	}

	public String createJson() {

		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);

			// With no profiles nothing is written, and the result is an empty string that
			// parseConfig reads back as an empty list.
			if (profiles != null && !profiles.isEmpty()) {
				jg.writeStartArray();
				for (WeeklySchedProfile p : profiles) {
					jg.writeStartObject();

					jg.writeNumberField("id", p.getId());

					if (p.getName() != null)
						jg.writeStringField("name", p.getName());

					// The inverted flag is written only as a "!" prefix on the calendar, so a
					// profile with inverted set but no calendar reads back with inverted false.
					if (p.getCalendar() != null) {
						String calendar;

						if (p.isInverted()) {
							calendar = "!" + p.getCalendar();
						} else {
							calendar = p.getCalendar();
						}

						jg.writeStringField("cal", calendar);
					}

					// Mode 0 is omitted, which parseConfig restores as its default of 0.
					if (p.getCalMode() > 0)
						jg.writeNumberField("calmode", p.getCalMode());

					if (p.getSchedPoints().size() > 0) {
						jg.writeFieldName("schedules");
						jg.writeStartArray();

						for (SchedPoint objData : p.getSchedPoints()) {
							jg.writeStartObject();
							jg.writeNumberField("id", objData.getId());
							jg.writeNumberField("d", objData.getDay());
							jg.writeNumberField("h", objData.getHour());
							jg.writeNumberField("m", objData.getMin());
							jg.writeNumberField("mode", objData.getMode());
							jg.writeEndObject();
						}
						jg.writeEndArray();
					}

					jg.writeEndObject();
				}
				jg.writeEndArray();
			}

			jg.close();

			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

}
