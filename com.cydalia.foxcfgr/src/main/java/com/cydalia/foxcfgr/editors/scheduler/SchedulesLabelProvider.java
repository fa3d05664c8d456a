/*
 * Turns each ScheduleEntry into the text of a nine-column table: id, start time, end time,
 * duration, weekdays, days, months, years and calendar. Times are formatted from the entry's hour,
 * minute and second fields. Weekdays and calendar use the same "L", "#n" and "!" notation that
 * SchedulerUtils parses. Elements that are not entries, and columns without a case, yield null.
 */
package com.cydalia.foxcfgr.editors.scheduler;

import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SchedulesLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * Icons are created once, when the class initialises, through getImage.
	 */
	private static final Image PRIO_HIGH = getImage( "timestamp_hi.png" );
	private static final Image PRIO_MEDIUM = getImage( "timestamp.png" );
	private static final Image PRIO_LOW = getImage( "timestamp_lo.png" );

	@Override
	public Image getColumnImage( Object element, int columnIndex ) {

		if( element instanceof ScheduleEntry ) {

			ScheduleEntry entry = (ScheduleEntry)element;

			switch( columnIndex ) {
			}
		}

		return null;
	}

	@Override
	public String getColumnText( Object element, int columnIndex ) {

		if( element instanceof ScheduleEntry ) {

			ScheduleEntry se = (ScheduleEntry)element;

			StringBuffer sb = null;

			switch( columnIndex ) {
				case 0:
					// An id of 0 shows as a blank cell.
					if( se.getId() == 0 ) {
						return "";
					} else {
						return String.valueOf( se.getId() );
					}
				case 1:
					Calendar c = Calendar.getInstance();
					// Only the time of day matters; the fixed date just carries hour, minute and
					// second into the formatter.
					c.set( 2000, 1, 1, se.getHour(), se.getMin(), se.getSec() );
					SimpleDateFormat df = new SimpleDateFormat( "HH:mm:ss" );
					String s = df.format( c.getTime() );
					return s;
				case 2:
					int dur = (int)se.getDuration();
					if( dur != 0 ) {
						c = Calendar.getInstance();
						c.set( 2000, 1, 1, se.getHour(), se.getMin(), se.getSec() );
						// End time is start plus duration in milliseconds, and only HH:mm:ss is
						// shown, so it wraps past midnight: a 23:30:00 start with 3600000 ms shows
						// 00:30:00.
						c.add( Calendar.MILLISECOND, (int)se.getDuration() );
						df = new SimpleDateFormat( "HH:mm:ss" );
						s = df.format( c.getTime() );
						return s;
					} else {
						return "";
					}
				case 3:
					return se.getDurationAsString();
				case 4:
					if( se.getWeekdays() == 127 ) {
						return "all";
					} else {
						// Lists the set weekdays from 1 to 7, comma-separated, then appends the
						// flag: weekdays 2 and 4 with flag 3 show as "2,4#3", and with
						// WEEKDAY_LAST as "2,4L".
						for( int i = 1; i <= 7; i++ ) {
							if( se.hasWeekday( i ) ) {
								if( sb == null ) {
									sb = new StringBuffer();
									sb.append( i );
								} else {
									sb.append( "," );
									sb.append( i );
								}
							}
						}
						if( sb == null ) {
							return "none";
						} else {

							if( se.getWeekdaysFlag() > 0 ) {
								if( se.getWeekdaysFlag() == ScheduleEntry.WEEKDAY_LAST ) {
									sb.append( "L" );
								} else {
									sb.append( "#" );
									sb.append( se.getWeekdaysFlag() );
								}
							}

							return sb.toString();
						}
					}
				case 5:
					return se.getDaysAsString();
				case 6:
					return se.getMonthsAsString();
				case 7:
					return se.getYearsAsString();
				case 8:
					if( se.getCalendarNode() != null ) {
						if( se.isExecuteOnDaysInCal() ) {
							return se.getCalendarNode().getName();
						} else {
							// A "!" prefix marks an exclusion calendar, the same form that
							// createScheduleEntries strips when parsing.
							StringBuilder sbu = new StringBuilder( "!" );
							sbu.append( se.getCalendarNode().getName() );
							return sbu.toString();
						}
					} else {
						return "none";
					}
			}
		}

		return null;
	}

	private static Image getImage( String file ) {

		Bundle bundle = FrameworkUtil.getBundle( FoxNodesLabelProvider.class );
		URL url = FileLocator.find(
				bundle,
				new Path( "icons/" + file ),
				null );

		ImageDescriptor image = ImageDescriptor.createFromURL( url );
		return image.createImage();
	}
}
