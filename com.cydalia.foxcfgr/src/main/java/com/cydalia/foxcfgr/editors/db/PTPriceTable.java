/*
 * Holds a named price table with a currency, a unit, an id, its price lists and an integer list,
 * and maps it to and from JSON with Jackson's streaming API. writeJson emits nested objects keyed
 * id, name, currency, unit and priceLists. Each list has from, pph and priceDefs, each definition
 * has pph and timeList, each week entry has wd and dt, and each range has f and t. The two
 * fromJson variants walk the same key layout token by token and rebuild the object graph with
 * setters. The string form owns its parser and turns failures into null, while the parser form
 * leaves position, closing and exceptions to the caller.
 */
package com.cydalia.foxcfgr.editors.db;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PTPriceTable {
	private int id;
	private String name;
	private String currency;
	private String unitDB;
	/**
	 * Starts empty so addPriceList works on a table made by the name constructor; the other
	 * constructor stores whatever list it is given, including null.
	 */
	private List<PTPriceList> priceLists = new LinkedList<>();
	/**
	 * Filled by fromJson from an "eids" integer array; stays null when that key is absent.
	 */
	private List<Integer> eids;

	/**
	 * Parameter order differs from the other constructor: here currency comes before unit.
	 */
	public PTPriceTable(List<PTPriceList> priceLists, String currency, String unit) {
		this.priceLists = priceLists;
		this.currency = currency;
		this.unitDB = unit;
	}

	/**
	 * Leaves id at 0 and priceLists as the empty list.
	 */
	public PTPriceTable(String name, String unit, String currency) {
		this.name = name;
		this.unitDB = unit;
		this.currency = currency;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addPriceList(PTPriceList priceList) {
		priceLists.add(priceList);
	}

	public void removePriceList(PTPriceList priceList) {
		priceLists.remove(priceList);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<PTPriceList> getPriceLists() {
		return priceLists;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getUnitDB() {
		return unitDB;
	}

	public void setUnitDB(String unitDB) {
		this.unitDB = unitDB;
	}

	public List<Integer> getEids() {
		return eids;
	}

	public void setEids(List<Integer> eids) {
		this.eids = eids;
	}

	/**
	 * Writes exactly one object and neither flushes nor closes the generator, so the caller can
	 * embed it in a larger document. A null list at any level omits its key, while an empty list
	 * is written as []. With includeId false, the id key is left out.
	 */
	public void writeJson(JsonGenerator jg, boolean includeId) throws JsonGenerationException, IOException {
		jg.writeStartObject();
		
		if (includeId) {
			jg.writeNumberField("id", id);
		}
		jg.writeStringField("name", name);
		jg.writeStringField("currency", currency); 		
		jg.writeStringField("unit", unitDB); 
		
		if (priceLists != null) {
			jg.writeArrayFieldStart("priceLists");
			for (PTPriceList priceList : priceLists) {
				jg.writeStartObject();
				// For each list only from and the default price are written; weekdays go out as
				// the bitmask value wd, and in-day ranges as seconds-of-day pairs f and t.
				jg.writeNumberField("from", priceList.getFrom());
				jg.writeNumberField("pph", priceList.getCurrencyPerSIUnitHour());
				
				if (priceList.getPriceDefs() != null) {
					jg.writeArrayFieldStart("priceDefs");
					for (PTPriceDef pd : priceList.getPriceDefs()) {
						jg.writeStartObject();
						jg.writeNumberField("pph", pd.getCurrencyPerSIUnitHour());
						if (pd.getTimeList() != null) {
							jg.writeArrayFieldStart("timeList");
							for (PTInWeekTimeDef wd : pd.getTimeList()) {
								jg.writeStartObject();
								jg.writeNumberField("wd", wd.getWeekdays());
								if (wd.getInDayTimes() != null) {
									jg.writeArrayFieldStart("dt");
									for (PTInDayTimeRange dt : wd.getInDayTimes()) {
										jg.writeStartObject();
										jg.writeNumberField("f", dt.getFrom());
										jg.writeNumberField("t", dt.getTo());
										jg.writeEndObject();
									}
									jg.writeEndArray();
								}
								jg.writeEndObject();
							}
							jg.writeEndArray();
						}
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}

				jg.writeEndObject();
			}
			jg.writeEndArray();
		}
		
		
		jg.writeEndObject();
	}

	/**
	 * Returns null for null or empty input, for malformed JSON (silently) and for other I/O errors
	 * (after printing the stack trace). Otherwise it returns a table whose missing string fields
	 * and eids are null, whose priceLists may be empty, and whose id stays 0 when the "id" key is
	 * missing or negative.
	 */
	public static PTPriceTable fromJson(String json) {
		if (json != null && !json.isEmpty()) {
			List<PTPriceList> priceLists = new LinkedList<>();
			String currency = null;
			String unitDB = null;
			String name = null;
			int id = -1;
			List<Integer> eids = null;
			
			try {
				JsonFactory f = new JsonFactory();
				JsonParser jp = f.createParser(json);
				// Each field loop below first advances onto a FIELD_NAME and reads its name, then
				// advances once more onto the value. For an array, that value token is
				// START_ARRAY, and an inner while consumes the elements up to END_ARRAY.
				jp.nextToken(); // will return JsonToken.START_OBJECT
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					// Let's move to value
					jp.nextToken();

					if ("id".equals(field)) {
						id = jp.getValueAsInt();
					} else if ("name".equals(field)) {
						name = jp.getValueAsString();
					} else if ("currency".equals(field)) {
						currency = jp.getValueAsString();
					} else if ("unit".equals(field)) {
						unitDB = jp.getValueAsString();
					} else if ("eids".equals(field)) {
						eids = new LinkedList<>();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							eids.add(jp.getValueAsInt());
						}
					} else if ("priceLists".equals(field)) {
						// Each pass of this loop lands on an element's START_OBJECT, and the
						// nested loop then reads that object's fields until its END_OBJECT; the
						// same two-level pattern repeats for priceDefs, timeList and dt.
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							PTPriceList pl = new PTPriceList();
							priceLists.add(pl);
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String fieldPl = jp.getCurrentName();
								jp.nextToken(); // move to value, or
												// START_OBJECT/START_ARRAY

								if ("from".equals(fieldPl)) {
									// Read as a long to hold epoch milliseconds. Definitions
									// parsed below keep from and to at 0 unless setTo is later
									// called on the list.
									pl.setFrom(jp.getValueAsLong());
								} else if ("pph".equals(fieldPl)) {
									pl.setCurrencyPerSIUnitHour(jp.getValueAsDouble());
								} else if ("priceDefs".equals(fieldPl)) {
									List<PTPriceDef> priceDefs = new LinkedList<>();
									pl.setPriceDefs(priceDefs);

									while (jp.nextToken() != JsonToken.END_ARRAY) {
										PTPriceDef pd = new PTPriceDef();
										priceDefs.add(pd);
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											String fieldPd = jp.getCurrentName();
											jp.nextToken(); // move to value, or
															// START_OBJECT/START_ARRAY

											if ("pph".equals(fieldPd)) {
												pd.setCurrencyPerSIUnitHour(jp.getValueAsDouble());
											} else if ("timeList".equals(fieldPd)) {
												List<PTInWeekTimeDef> timeList = new LinkedList<>();
												pd.setTimeList(timeList);

												while (jp.nextToken() != JsonToken.END_ARRAY) {
													PTInWeekTimeDef wd = new PTInWeekTimeDef();
													timeList.add(wd);
													while (jp.nextToken() != JsonToken.END_OBJECT) {
														String fieldWd = jp.getCurrentName();
														jp.nextToken(); // move
																		// to
																		// value,
																		// or
																		// START_OBJECT/START_ARRAY

														if ("wd".equals(fieldWd)) {
															wd.setWeekdays(jp.getValueAsInt());
														} else if ("dt".equals(fieldWd)) {
															List<PTInDayTimeRange> inDayTimes = new LinkedList<>();
															wd.setInDayTimes(inDayTimes);

															while (jp.nextToken() != JsonToken.END_ARRAY) {
																PTInDayTimeRange dt = new PTInDayTimeRange();
																inDayTimes.add(dt);
																while (jp.nextToken() != JsonToken.END_OBJECT) {
																	String fieldDt = jp.getCurrentName();
																	jp.nextToken(); // move
																					// to
																					// value,
																					// or
																					// START_OBJECT/START_ARRAY

																	if ("f".equals(fieldDt)) {
																		dt.setFrom(jp.getValueAsInt());
																	} else if ("t".equals(fieldDt)) {
																		dt.setTo(jp.getValueAsInt());
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Reached once the top-level END_OBJECT has been consumed; the PTPriceTable is
				// built only after that.
				jp.close(); // ensure resources get cleaned up timely and
							// properly

				PTPriceTable pt = new PTPriceTable(priceLists, currency, unitDB);
				pt.setEids(eids);
				pt.setName(name);
				// The -1 start value marks a missing id, so setId runs only for a non-negative
				// value.
				if (id >= 0)  {
					pt.setId(id);
				}
				return pt;
			} catch (JsonParseException e) {
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}

	/**
	 * Expects the parser to sit on the table's START_OBJECT, since the first nextToken must land
	 * on a field name. On return it sits on the matching END_OBJECT, so the caller can keep
	 * reading an enclosing structure. Parse and I/O exceptions propagate, and the parser is not
	 * closed.
	 */
	public static PTPriceTable fromJson(JsonParser jp) throws JsonParseException, IOException {
		List<PTPriceList> priceLists = new LinkedList<>();
		String currency = null;
		String unitDB = null;
		String name = null;
		int id = -1;
		List<Integer> eids = null;
		// Same token walk and key handling as the string variant, without its null-input check.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String field = jp.getCurrentName();
			// Let's move to value
			jp.nextToken();

			if ("id".equals(field)) {
				id = jp.getValueAsInt();
			} else if ("name".equals(field)) {
				name = jp.getValueAsString();
			} else if ("currency".equals(field)) {
				currency = jp.getValueAsString();
			} else if ("unit".equals(field)) {
				unitDB = jp.getValueAsString();
			} else if ("eids".equals(field)) {
				eids = new LinkedList<>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					eids.add(jp.getValueAsInt());
				}
			} else if ("priceLists".equals(field)) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					PTPriceList pl = new PTPriceList();
					priceLists.add(pl);
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String fieldPl = jp.getCurrentName();
						jp.nextToken(); // move to value, or
										// START_OBJECT/START_ARRAY

						if ("from".equals(fieldPl)) {
							pl.setFrom(jp.getValueAsLong());
						} else if ("pph".equals(fieldPl)) {
							pl.setCurrencyPerSIUnitHour(jp.getValueAsDouble());
						} else if ("priceDefs".equals(fieldPl)) {
							List<PTPriceDef> priceDefs = new LinkedList<>();
							pl.setPriceDefs(priceDefs);

							while (jp.nextToken() != JsonToken.END_ARRAY) {
								PTPriceDef pd = new PTPriceDef();
								priceDefs.add(pd);
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									String fieldPd = jp.getCurrentName();
									jp.nextToken(); // move to value, or
													// START_OBJECT/START_ARRAY

									if ("pph".equals(fieldPd)) {
										pd.setCurrencyPerSIUnitHour(jp.getValueAsDouble());
									} else if ("timeList".equals(fieldPd)) {
										List<PTInWeekTimeDef> timeList = new LinkedList<>();
										pd.setTimeList(timeList);

										while (jp.nextToken() != JsonToken.END_ARRAY) {
											PTInWeekTimeDef wd = new PTInWeekTimeDef();
											timeList.add(wd);
											while (jp.nextToken() != JsonToken.END_OBJECT) {
												String fieldWd = jp.getCurrentName();
												jp.nextToken(); // move
																// to
																// value,
																// or
																// START_OBJECT/START_ARRAY

												if ("wd".equals(fieldWd)) {
													wd.setWeekdays(jp.getValueAsInt());
												} else if ("dt".equals(fieldWd)) {
													List<PTInDayTimeRange> inDayTimes = new LinkedList<>();
													wd.setInDayTimes(inDayTimes);

													while (jp.nextToken() != JsonToken.END_ARRAY) {
														PTInDayTimeRange dt = new PTInDayTimeRange();
														inDayTimes.add(dt);
														while (jp.nextToken() != JsonToken.END_OBJECT) {
															String fieldDt = jp.getCurrentName();
															jp.nextToken(); // move
																			// to
																			// value,
																			// or
																			// START_OBJECT/START_ARRAY

															if ("f".equals(fieldDt)) {
																dt.setFrom(jp.getValueAsInt());
															} else if ("t".equals(fieldDt)) {
																dt.setTo(jp.getValueAsInt());
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Missing keys leave currency, unit, name and eids null and priceLists empty.
		PTPriceTable pt = new PTPriceTable(priceLists, currency, unitDB);
		pt.setEids(eids);
		pt.setName(name);
		if (id >= 0) {
			pt.setId(id);
		}

		return pt;
	}
}
