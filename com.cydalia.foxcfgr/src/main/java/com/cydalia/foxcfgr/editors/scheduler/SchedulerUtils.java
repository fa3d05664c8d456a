/*
 * Converts schedules between a JSON array of objects with id, cron, dur and cal fields and lists
 * of ScheduleEntry. createSchedulerList parses the JSON text into raw ScheduleData records.
 * createScheduleEntries turns those records into entries by splitting each cron string into
 * second, minute, hour, day-of-month, month, weekday and optional year fields, and it resolves the
 * calendar reference through FoxService. createJson writes entries back using each entry's own
 * cron expression. All methods are static and share no state.
 */
package com.cydalia.foxcfgr.editors.scheduler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class SchedulerUtils {

	/**
	 * Builds one entry per record whose cron string splits into six or seven fields. Records with
	 * a null cron or any other field count are dropped, even when they carry an id or a calendar.
	 * A null list yields an empty list, never null.
	 */
	public static List<ScheduleEntry> createScheduleEntries( List<ScheduleData> data,
			FoxService foxService ) {
		List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();

		if( data != null ) {

			for( ScheduleData sd : data ) {

				ScheduleEntry se = new ScheduleEntry();
				// Starts from an empty weekday set so that addWeekday below adds only the weekdays
				// named in the cron field.
				se.setWeekdays( 0 );

				se.setId( sd.getId() );
				se.setDuration( sd.getDuration() );

				if( sd.getCal() != null ) {
					String cal = sd.getCal();
					// A leading "!" marks an exclusion calendar: "!42" looks up node 42 and sets
					// execute-on-days-in-calendar to false. If no node has that id, the calendar
					// stays unset.
					boolean excl = cal.startsWith( "!" );
					if( excl ) {
						cal = cal.substring( 1 );
					}
					FoxNode calNode = foxService.getFoxNodeById( cal );
					if( calNode != null ) {
						se.setCalendarNode( calNode );
						se.setExecuteOnDaysInCal( !excl );
					}
				}

				if( sd.getCron() != null ) {

					// Fields must be separated by single spaces, because two spaces in a row
					// produce an empty field and change the count checked below.
					String[] cr = sd.getCron().split( " " );

					if( cr.length == 6 || cr.length == 7 ) {

						// Fields that are not numbers, such as "*", fall back to 0 through the
						// swallowed NumberFormatException, so "* * *" sets second, minute and hour
						// to 0.
						int val = 0;
						try {
							val = Integer.parseInt( cr[0] );
						} catch( NumberFormatException e ) {}
						se.setSec( val );

						val = 0;
						try {
							val = Integer.parseInt( cr[1] );
						} catch( NumberFormatException e ) {}
						se.setMin( val );

						val = 0;
						try {
							val = Integer.parseInt( cr[2] );
						} catch( NumberFormatException e ) {}
						se.setHour( val );

						String dof = cr[3];
						// Day-of-month takes comma-separated days and from-to ranges: "1,5-7" adds
						// days 1, 5, 6 and 7. Tokens that fail to parse, "?" included, leave the
						// value at 0 and are skipped. A range is expanded only when it starts
						// above 0, ends at or below 31 and is not reversed.
						if( !"*".equals( dof ) ) {

							String[] comma = dof.split( "," );

							if( comma.length > 0 ) {

								for( int i = 0; i < comma.length; i++ ) {

									String[] line = comma[i].split( "-" );

									if( line.length == 1 ) {

										val = 0;
										try {
											val = Integer.parseInt( line[0] );
										} catch( NumberFormatException e ) {}
										if( val > 0 ) {
											se.addDay( val );
										}
									} else if( line.length == 2 ) {

										int valFrom = 0;
										int valTo = 0;

										try {
											valFrom = Integer.parseInt( line[0] );
										} catch( NumberFormatException e ) {}
										try {
											valTo = Integer.parseInt( line[1] );
										} catch( NumberFormatException e ) {}

										if( valFrom > 0 && valTo <= 31 && valFrom <= valTo ) {

											int j = valFrom;
											while( j <= valTo ) {
												se.addDay( j );
												j++;
											}
										}
									}
								}
							}
						}

						String m = cr[4];
						// Months use the same comma and range scheme with 12 as the upper bound,
						// and both "*" and "?" leave the month set empty.
						if( !"*".equals( m ) && !"?".equals( m ) ) {

							String[] comma = m.split( "," );

							if( comma.length > 0 ) {

								for( int i = 0; i < comma.length; i++ ) {

									String[] line = comma[i].split( "-" );

									if( line.length == 1 ) {

										val = 0;
										try {
											val = Integer.parseInt( line[0] );
										} catch( NumberFormatException e ) {}
										if( val > 0 ) {
											se.addMonth( val );
										}
									} else if( line.length == 2 ) {

										int valFrom = 0;
										int valTo = 0;

										try {
											valFrom = Integer.parseInt( line[0] );
										} catch( NumberFormatException e ) {}
										try {
											valTo = Integer.parseInt( line[1] );
										} catch( NumberFormatException e ) {}

										if( valFrom > 0 && valTo <= 12 && valFrom <= valTo ) {

											int j = valFrom;
											while( j <= valTo ) {
												se.addMonth( j );
												j++;
											}
										}
									}
								}
							}
						}

						String wd = cr[5];
						// Both wildcards select every weekday; 127 is the value the label provider
						// shows as "all".
						if( "*".equals( wd ) ) {
							se.setWeekdays( 127 );
						} else if( "?".equals( wd ) ) {
							se.setWeekdays( 127 );
						} else {

							String[] comma = wd.split( "," );

							if( comma.length > 0 ) {

								for( int i = 0; i < comma.length; i++ ) {

									String[] line = comma[i].split( "-" );

									if( line.length == 1 ) {

										val = 0;

										if( line[0].contains( "L" ) ) {

											// "L" suffix: last occurrence of the weekday in the month
											se.setWeekdaysFlag( ScheduleEntry.WEEKDAY_LAST );

											// Drops the last character, so "5L" yields 5; a token
											// such as "L5" leaves "L", which fails to parse and
											// adds no weekday, although the flag is already set.
											String s = line[0].substring(
													0,
													line[0].length() - 1 );
											try {
												val = Integer.parseInt( s );
											} catch( NumberFormatException e ) {}

										} else if( line[0].contains( "#" ) ) {

											// "d#n": n-th occurrence of weekday d in the month
											String[] sp = line[0].split( "#" );

											int flag = 0;
											try {
												flag = Integer.parseInt( sp[1] );
											} catch( NumberFormatException e ) {}
											// In "2#3" this sets flag 3 and then adds weekday 2;
											// with several flagged tokens the flag is set once per
											// token, in order.
											se.setWeekdaysFlag( flag );

											try {
												val = Integer.parseInt( sp[0] );
											} catch( NumberFormatException e ) {}
										} else {
											try {
												val = Integer.parseInt( line[0] );
											} catch( NumberFormatException e ) {}
										}

										if( val > 0 ) {
											se.addWeekday( val );
										}
									} else if( line.length == 2 ) {

										int valFrom = 0;
										int valTo = 0;

										try {
											valFrom = Integer.parseInt( line[0] );
										} catch( NumberFormatException e ) {}
										try {
											valTo = Integer.parseInt( line[1] );
										} catch( NumberFormatException e ) {}

										if( valFrom > 0 && valTo <= 12 && valFrom <= valTo ) {

											int j = valFrom;
											while( j <= valTo ) {
												se.addWeekday( j );
												j++;
											}
										}
									}
								}
							}
						}

						// The optional seventh field lists years: single years must be above 1970,
						// and ranges must also end no later than 2099 before they are expanded
						// inclusively.
						if( cr.length == 7 ) {

							String y = cr[6];
							if( !"*".equals( y ) ) {

								String[] comma = y.split( "," );

								if( comma.length > 0 ) {

									for( int i = 0; i < comma.length; i++ ) {

										String[] line = comma[i].split( "-" );

										if( line.length == 1 ) {

											val = 0;
											try {
												val = Integer.parseInt( line[0] );
											} catch( NumberFormatException e ) {}
											if( val > 1970 ) {
												se.addYear( val );
											}
										} else if( line.length == 2 ) {

											int valFrom = 0;
											int valTo = 0;

											try {
												valFrom = Integer.parseInt( line[0] );
											} catch( NumberFormatException e ) {}
											try {
												valTo = Integer.parseInt( line[1] );
											} catch( NumberFormatException e ) {}

											if( valFrom > 1970 && valTo <= 2099 && valFrom <= valTo ) {

												int j = valFrom;
												while( j <= valTo ) {
													se.addYear( j );
													j++;
												}
											}
										}
									}
								}
							}
						}

						entries.add( se );
					}
				}
			}

			return entries;
		}

		return entries;
	}

	/**
	 * Returns null for null or empty input and for malformed JSON, otherwise the records in
	 * document order. It expects a top-level array of flat objects. Each record joins the list
	 * when its "id" field is read, so an object without an id is dropped. Fields that come after
	 * the id still reach the record because the list holds a reference to it.
	 */
	public static List<ScheduleData> createSchedulerList( String data ) {

		if( data != null && !data.isEmpty() ) {

			List<ScheduleData> scheduleData = new ArrayList<ScheduleData>();

			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser( data );

				jp.nextToken(); // skip the opening array token

				while( jp.nextToken() != JsonToken.END_ARRAY ) {

					ScheduleData objData = new ScheduleData();

					while( jp.nextToken() != JsonToken.END_OBJECT ) {

						String field = jp.getCurrentName();
						// Moves from the field name to its value token so that the typed getters
						// below read the value.
						jp.nextToken();

						if( "id".equals( field ) ) {

							objData.setId( jp.getValueAsInt() );
							scheduleData.add( objData );

						} else if( "cron".equals( field ) ) {

							objData.setCron( jp.getValueAsString() );

						} else if( "dur".equals( field ) ) {

							objData.setDuration( jp.getValueAsLong() );

						} else if( "cal".equals( field ) ) {

							objData.setCal( jp.getValueAsString() );
						}
					}
				}

				jp.close();

				return scheduleData;

			} catch( JsonParseException e ) {
				e.printStackTrace();
				return null;
			} catch( IOException e ) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	/**
	 * An empty list writes nothing, so the result is an empty string rather than "[]". dur is left
	 * out when it is zero and cal when the entry has no calendar string. Returns null only if the
	 * generator throws.
	 */
	public static String createJson( List<ScheduleEntry> schedules ) {

		JsonFactory jFactory = new JsonFactory();
		try {

			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator( sw );

			if( schedules.size() > 0 ) {

				jg.writeStartArray();

				for( ScheduleEntry objData : schedules ) {

					jg.writeStartObject();
					jg.writeNumberField( "id", objData.getId() );
					jg.writeStringField( "cron", objData.toCronExpression() );
					if( objData.getDuration() != 0 ) {
						jg.writeNumberField( "dur", objData.getDuration() );
					}
					if( objData.getCalendarString() != null ) {
						jg.writeStringField( "cal", objData.getCalendarString() );
					}
					jg.writeEndObject();
				}

				jg.writeEndArray();
			}

			jg.close();

			return sw.toString();

		} catch( IOException e ) {
			e.printStackTrace();
		}

		return null;
	}
}
