/*
 * Keeps two bounded buffers of live events, outgoing and incoming, and exposes one of them as the
 * bindable "events" property. flagShowInEvents chooses which buffer is shown; isStopped only holds
 * back change notifications, since events keep being buffered and logged. Every change event
 * passes null as the old value, so listeners refresh even when the list instance has not changed.
 * Between startWritingToFile and stopWritingToFile, each added event is also written as one text
 * line built with getValueString.
 */
package com.cydalia.foxcfgr.liveevents;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumeration;
import com.cydalia.access.FoxEventDesc;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxValueDesc;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.preferences.MyPreferenceStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FoxEvents extends AbstractModelObject {

	private List<FoxEvent> outputEvents = new ArrayList<FoxEvent>();
	private List<FoxEvent> inputEvents = new ArrayList<FoxEvent>();

	/**
	 * Buffer capacity for each list, read from the "live_events_buffer" preference; updateMaxSize
	 * can change it later.
	 */
	private int MAXSIZE = MyPreferenceStore.getDefault()
			.getInt("live_events_buffer");

	private boolean showHidden = false;
	private boolean isStopped = false;
	private boolean flagShowInEvents = false;

	private FileOutputStream fileOutputStream = null;

	private FoxService foxService;

	public FoxEvents(FoxService foxService) {
		this.foxService = foxService;
	}

	/**
	 * Each call adds one event, so removing a single oldest entry is enough to keep the size at or
	 * below MAXSIZE; for example, with MAXSIZE 3 a fourth event pushes out the first.
	 */
	public void addEvent(FoxEvent foxEvent) {
		outputEvents.add(foxEvent);
		if (outputEvents.size() > MAXSIZE) {
			outputEvents.remove(0);
		}

		// Notifies only when the output buffer is the one shown, but the file line is written in
		// every case.
		if (!isStopped && !flagShowInEvents) {
			firePropertyChange("events", null, outputEvents);
		}
		writeToFile(foxEvent, false);
	}

	public void addInputEvent(FoxEvent foxEvent) {
		inputEvents.add(foxEvent);

		if (inputEvents.size() > MAXSIZE) {
			inputEvents.remove(0);
		}

		if (!isStopped && flagShowInEvents) {
			firePropertyChange("events", null, inputEvents);
		}

		writeToFile(foxEvent, true);
	}

	public List<FoxEvent> getEvents() {
		if (!flagShowInEvents) {
			return outputEvents;
		} else {
			return inputEvents;
		}
	}

	public void setEvents(List<FoxEvent> outputEvents) {
		if (outputEvents == null) {
			this.outputEvents = new ArrayList<FoxEvent>();
		} else {
			this.outputEvents = outputEvents;
		}
		if (!isStopped && !flagShowInEvents) {
			firePropertyChange("events", null, this.outputEvents);
		}
	}

	public void setInputEvents(List<FoxEvent> inputEvents) {
		if (inputEvents == null) {
			this.inputEvents = new ArrayList<FoxEvent>();
		} else {
			this.inputEvents = inputEvents;
		}
		if (!isStopped && flagShowInEvents) {
			firePropertyChange("events", null, this.inputEvents);
		}
	}

	public boolean isShowHidden() {
		return showHidden;
	}

	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}

	public boolean isStopped() {
		return isStopped;
	}

	/**
	 * Resuming fires for the visible buffer so the view picks up events that arrived while
	 * stopped.
	 */
	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;

		if (!isStopped) {
			if (!flagShowInEvents) {
				firePropertyChange("events", null, outputEvents);
			} else {
				firePropertyChange("events", null, inputEvents);
			}
		}
	}

	/**
	 * Replaces only the buffer that is currently shown with a new empty list; the other buffer
	 * keeps its events.
	 */
	public void clearEvents() {
		if (!flagShowInEvents) {
			outputEvents = new ArrayList<FoxEvent>();
			firePropertyChange("events", null, outputEvents);
		} else {
			inputEvents = new ArrayList<FoxEvent>();
			firePropertyChange("events", null, inputEvents);
		}
	}

	/**
	 * Switching fires the newly chosen buffer so bound viewers swap their content.
	 */
	public void setShowInEvents(boolean selected) {
		flagShowInEvents = selected;
		if (selected) {
			firePropertyChange("events", null, inputEvents);
		} else {
			firePropertyChange("events", null, outputEvents);
		}
	}

	public boolean isFlagInEvents() {
		return flagShowInEvents;
	}

	/**
	 * FileOutputStream(File) truncates an existing file. If opening fails, the stream stays null
	 * and logging is silently skipped.
	 */
	public void startWritingToFile(File fileToWrite) {
		if (fileToWrite != null) {
			try {
				fileOutputStream = new FileOutputStream(fileToWrite);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	public void stopWritingToFile() {
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fileOutputStream = null;
		}
	}

	/**
	 * Builds a line such as "OUT> 12:03:04.567: Boiler, event = Start [k1], values = true". The
	 * descriptor comes from getOutDesc or getInDesc depending on the direction; without a
	 * descriptor the raw key is used.
	 */
	private void writeToFile(FoxEvent event, boolean isInEvent) {
		if (fileOutputStream != null) {
			StringBuffer sb = new StringBuffer();
			if (isInEvent) {
				sb.append("IN < ");
			} else {
				sb.append("OUT> ");
			}
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
			Date date = new Date(event.getTimestamp());
			sb.append(sdf.format(date));

			sb.append(": ");

			String name = (event.getNode() != null) ? event.getNode().getName()
					: "not yet loaded";
			sb.append(name);
			sb.append(", event = ");

			FoxEventDesc ed;
			if (!isInEvent) {
				ed = foxService.getOutDesc(event.getNode(), event.getKey());
			} else {
				ed = foxService.getInDesc(event.getNode(), event.getKey());
			}

			String eventName;
			if (ed != null) {
				eventName = ed.getName() + " [" + event.getKey() + "]";
			} else {
				eventName = event.getKey();
			}

			sb.append(eventName);
			sb.append(", values = ");

			String eventValues = getValueString(event, ed, foxService);
			sb.append(eventValues);

			sb.append("\n");

			try {
				// getBytes() uses the platform default charset.
				fileOutputStream.write(sb.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The main value is stored under key "#" and the other keys are sub-values listed in brackets.
	 * For example, {"#":"1","t":"21"} with "#" a tristate and "t" unit "C" gives "true [t=21C]". A
	 * value is printed only when its key has a descriptor; otherwise only "key=" appears for
	 * sub-values.
	 */
	public static String getValueString(FoxEvent e, FoxEventDesc ed,
			FoxService foxService) {
		StringBuffer sb = new StringBuffer();

		if (e.getValues() != null) {
			Object val = e.getValues().get("#");

			FoxValueDesc vd = getValueDesc(ed, "#");
			if (vd != null) {

				// 5 = enumeration value
				if (vd.getType() == Common.TYPE_ENUMERATION) {
					FoxNodeDesc nd = foxService.getFoxNodeDescById(e.getNode()
							.getDescId());
					// An enumeration value is shown as entry name plus raw value, such as
					// "Auto(2)". If no enumeration matches, nothing is appended.
					FoxEnumeration fe = nd.getEnumByData(vd.getData());
					if (fe != null) {
						String enumEntryName = fe.getEntryName(val.toString());
						if (enumEntryName != null)
							sb.append(enumEntryName);
						sb.append("(");
						sb.append(val);
						sb.append(")");
					}
				// 9 = three-state boolean value
				} else if (vd.getType() == Common.TYPE_TRISTATE) {
					if ("0".equals(val.toString())) {
						sb.append("false");
					}
					if ("1".equals(val.toString())) {
						sb.append("true");
					}
					if ("2".equals(val.toString())) {
						sb.append("undefinded");
					}
				} else {
					sb.append(val);
				}

				if (vd.getUnit() != null) {
					sb.append(vd.getUnit());
				}
			}
			boolean hasSubs = false;
			for (String key : e.getValues().keySet()) {
				if ("#".equals(key)) {
					continue;
				}

				if (!hasSubs) {
					hasSubs = true;
					sb.append(" [");
				} else {
					sb.append(", ");
				}

				sb.append(key);
				sb.append("=");
				val = e.getValues().get(key);
				vd = getValueDesc(ed, key);
				if (vd != null) {
					if (vd.getType() == Common.TYPE_ENUMERATION) {
						FoxNodeDesc nd = foxService
								.getFoxNodeDescById(e.getNode().getDescId());
						FoxEnumeration fe = nd.getEnumByData(vd.getData());
						if (fe != null) {
							String enumEntryName = fe.getEntryName(val
									.toString());
							if (enumEntryName != null)
								sb.append(enumEntryName);
							sb.append("(");
							sb.append(val);
							sb.append(")");
						}
					} else if (vd.getType() == Common.TYPE_TRISTATE) {
						if ("0".equals(val.toString())) {
							sb.append("false");
						}
						if ("1".equals(val.toString())) {
							sb.append("true");
						}
						if ("2".equals(val.toString())) {
							sb.append("undefinded");
						}
					} else {
						sb.append(val);
					}

					if (vd.getUnit() != null) {
						sb.append(vd.getUnit());
					}
				}
			}
			if (hasSubs) {
				sb.append("]");
			}
		}
		return sb.toString();
	}

	/**
	 * Linear search over the event descriptor's value descriptors; returns null when there is no
	 * descriptor or no matching key.
	 */
	private static FoxValueDesc getValueDesc(FoxEventDesc ed, String key) {
		if (ed != null && ed.getValueDescs() != null) {
			for (FoxValueDesc vd : ed.getValueDescs()) {
				if (vd.getKey().equals(key)) {
					return vd;
				}
			}
		}
		return null;
	}

	/**
	 * Non-positive sizes only update MAXSIZE and leave the buffers alone. Oldest entries are
	 * dropped, and a change fires only for the buffer currently shown.
	 */
	public void updateMaxSize(final int maxSize) {
		MAXSIZE = maxSize;
		if (MAXSIZE > 0) {
			if (outputEvents.size() > MAXSIZE) {
				while (outputEvents.size() > MAXSIZE) {
					outputEvents.remove(0);
				}
				if (!flagShowInEvents) {
					firePropertyChange("events", null, outputEvents);
				}
			}
			if (inputEvents.size() > MAXSIZE) {
				while (inputEvents.size() > MAXSIZE) {
					inputEvents.remove(0);
				}
				if (flagShowInEvents) {
					firePropertyChange("events", null, inputEvents);
				}
			}
		}
	}

}
