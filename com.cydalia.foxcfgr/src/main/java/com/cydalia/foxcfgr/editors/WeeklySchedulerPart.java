/*
 * Builds an e4 editor part for weekly schedules. The part node's "config" property is parsed into
 * a profile container and edited through three things: a profile selector, a grid of seven day
 * rows by 25 hour columns, and a calendar group. The container is written back as JSON when the
 * part is saved. Each grid cell tracks the mouse to set the shared hovered cell and quarter,
 * rebuilds its context menu of add, remove and edit actions, and paints the selected profile's
 * switch points with lines coloured by the mode in effect. The add actions read the shared quarter
 * when they run, so the time they insert is the one last hovered. Changes to profiles or points go
 * through updateSchedulerData and mark the part dirty.
 */
package com.cydalia.foxcfgr.editors;

import com.ibm.icu.text.SimpleDateFormat;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.weeklysched.AddAndEditProfileDialog;
import com.cydalia.foxcfgr.editors.weeklysched.EditPointDlg;
import com.cydalia.foxcfgr.editors.weeklysched.SchedPoint;
import com.cydalia.foxcfgr.editors.weeklysched.WeeklySchedProfile;
import com.cydalia.foxcfgr.editors.weeklysched.WeeklySchedProfileContainer;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.MyAction;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class WeeklySchedulerPart extends AbstractEditor {
	private WeeklySchedProfileContainer profileContainer;
	/**
	 * Grid cells without their header row and column, indexed [grid row - 1][grid column - 1]; row
	 * 0 is Monday and column 0 is the 0h column.
	 */
	private Composite[][] statisticComposites;
	private Composite statisticContainer;
	/**
	 * Which quarter (1 to 4, left to right) of the hovered cell the mouse was last over; shared by
	 * the move listener, the painter and the add actions.
	 */
	private int currentQuarter = 1;
	/**
	 * Cell under the mouse, or null once it leaves; only this cell paints the hover highlight.
	 */
	private Composite currentEntered = null;

	/**
	 * Maps each index of the calendar combo to the calendar node shown there, so a selection index
	 * can be turned into a node id.
	 */
	private Map<Integer, FoxNode> calMap = new HashMap<Integer, FoxNode>();

	private Group groupCal;

	private Button btnUseCalendar;
	private Combo comboCalendar;
	private Combo switchToCalendar;
	private Button btnOnCalendarDays;
	private Button btnOnNonCalDays;

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {

	}

	/**
	 * Reads and parses the stored config, then builds the profile row, the hour grid, the mode
	 * legend and the calendar group, and finally paints the grid for the selected profile.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		profileContainer = new WeeklySchedProfileContainer();
		// A missing "config" property is passed on as null rather than as a string.
		Object configObject = getPartNode().getPropertyValues().get("config");
		profileContainer.parseConfig(configObject == null ? null : configObject.toString());

		// A profile always exists after this, so the first one is selected below and the calendar
		// section further down can read the selected profile.
		if ((profileContainer.getProfiles() == null) || (profileContainer.getProfiles().size() == 0)) {
			// REMARK: create default profile
			WeeklySchedProfile defaultProfile = new WeeklySchedProfile();
			defaultProfile.setId(1);
			defaultProfile.setName("Default");
			profileContainer.addProfile(defaultProfile);
		}

		parent.setLayout(new GridLayout(2, false));

		Composite profileComposite = new Composite(parent, SWT.NONE);
		profileComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		profileComposite.setLayout(new GridLayout(5, false));

		Label profileLabel = new Label(profileComposite, SWT.NONE);
		profileLabel.setText(Loc.get("profile") + " : ");
		profileLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		final Combo profileCombo = new Combo(profileComposite, SWT.READ_ONLY);
		GridData profileComboGD = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		profileComboGD.widthHint = 100;
		profileCombo.setLayoutData(profileComboGD);

		if ((profileContainer.getProfiles() == null) || (profileContainer.getProfiles().size() == 0)) {
			profileCombo.setEnabled(false);
		} else {
			for (WeeklySchedProfile profile : profileContainer.getProfiles()) {
				profileCombo.add(profile.getName());
			}

			// The combo item at index i always names profile i of the container, so both
			// selections are set to the same index here and in every listener.
			profileCombo.select(0);
			profileContainer.select(0);
		}
		profileCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps the container's selection on the chosen combo index, then repaints the
				// grid and calendar group for that profile.
				profileContainer.select(profileCombo.getSelectionIndex());
				updateSchedulerData();
			}
		});

		final ImageButton deleteProfileButton = new ImageButton(profileComposite, "Delete", Loc.get("delete_profile"));

		if ((profileContainer.getProfiles() == null) || (profileContainer.getProfiles().size() == 0)) {
			deleteProfileButton.setEnabled(false);
		}

		final ImageButton editProfileNameButton = new ImageButton(profileComposite, "Edit", Loc.get("edit_profile_name"));

		if ((profileContainer.getProfiles() == null) || (profileContainer.getProfiles().size() == 0)) {
			editProfileNameButton.setEnabled(false);
		}
		editProfileNameButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				List<String> availableNames = new LinkedList<String>();
				if ((profileContainer.getProfiles() != null) && (profileContainer.getProfiles().size() > 0)) {
					for (WeeklySchedProfile profile : profileContainer.getProfiles()) {
						availableNames.add(profile.getName());
					}
				}
				// The dialog gets all current names plus the name being edited.
				AddAndEditProfileDialog dialog = new AddAndEditProfileDialog(editProfileNameButton.getShell(), availableNames, profileContainer
						.getCurrentSelected().getName());
				if (dialog.open() == Dialog.OK) {
					// The profile is renamed in place; the combo item at the same index is
					// replaced, and it is selected again because removing the item clears the
					// combo selection.
					profileContainer.getCurrentSelected().setName(dialog.getNameText());
					int currentIndex = profileCombo.getSelectionIndex();
					profileCombo.remove(currentIndex);
					profileCombo.add(dialog.getNameText(), currentIndex);
					profileCombo.select(currentIndex);
					dirty.setDirty(true);
				}
				super.mouseDown(e);
			}
		});
		deleteProfileButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Returns true only when the user confirms; anything else leaves the profiles
				// untouched.
				boolean agreed = MessageDialog.open(MessageDialog.QUESTION, deleteProfileButton.getShell(), Loc.get("delete_profile"), Loc
						.get("delete_profile_text"), SWT.NONE);
				if (!agreed) {
					return;
				}

				// The container entry is removed by the combo index before the combo item goes, so
				// both lists stay aligned.
				profileContainer.removeProfile(profileCombo.getSelectionIndex());
				profileCombo.remove(profileCombo.getSelectionIndex());
				// With the last profile gone, the selection becomes -1 and the controls that need
				// a profile are disabled; otherwise the first profile is selected.
				if (profileCombo.getItemCount() == 0) {
					profileContainer.select(-1);
					deleteProfileButton.setEnabled(false);
					editProfileNameButton.setEnabled(false);
					profileCombo.setEnabled(false);
				} else {
					profileContainer.select(0);
					profileCombo.select(0);
				}
				updateSchedulerData();
				dirty.setDirty(true);
				super.mouseDown(e);
			}
		});
		final ImageButton addProfileButton = new ImageButton(profileComposite, "cmd_Add", Loc.get("add_profile"));
		addProfileButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				List<String> availableNames = new LinkedList<String>();
				if ((profileContainer.getProfiles() != null) && (profileContainer.getProfiles().size() > 0)) {
					for (WeeklySchedProfile profile : profileContainer.getProfiles()) {
						availableNames.add(profile.getName());
					}
				}
				// A null current name opens the dialog for a new profile.
				AddAndEditProfileDialog dialog = new AddAndEditProfileDialog(addProfileButton.getShell(), availableNames, null);
				if (dialog.open() == Dialog.OK) {
					WeeklySchedProfile profile = new WeeklySchedProfile();
					profile.setName(dialog.getNameText());
					// The new profile is appended to both the container and the combo, so both
					// select the last index, and the controls disabled after deleting every
					// profile are enabled again.
					profile.setId(profileContainer.getNextFreeId());
					profileContainer.addProfile(profile);
					profileCombo.add(profile.getName());
					profileCombo.select(profileCombo.getItemCount() - 1);
					profileCombo.setEnabled(true);
					deleteProfileButton.setEnabled(true);
					editProfileNameButton.setEnabled(true);
					profileContainer.select(profileCombo.getItemCount() - 1);
					updateSchedulerData();
					dirty.setDirty(true);
				}
				super.mouseDown(e);
			}
		});

		statisticContainer = new Composite(parent, SWT.NONE);
		// 26 equal columns: one day-label column plus hour columns 0h to 24h.
		GridLayout gridLayout = new GridLayout(26, true);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 1;
		statisticContainer.setLayout(gridLayout);
		statisticContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		// With one pixel of vertical spacing, this grey background shows as lines between the
		// rows.
		statisticContainer.setBackground(new Color(Display.getCurrent(), 200, 200, 200));

		statisticComposites = new Composite[8][25];

		// Row 0 holds the hour headers, column 0 the day names, and the rest are schedule cells.
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 26; x++) {

				final Composite field = new Composite(statisticContainer, SWT.NONE);

				if ((y > 0) && (x > 0)) {
					statisticComposites[y - 1][x - 1] = field;
				}

				GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
				// Height 32 matches the hour line and the marker positions the painter draws.
				gridData.heightHint = 32;

				field.setLayoutData(gridData);
				if (y == 0) {
					field.setBackground(new Color(Display.getCurrent(), 150, 150, 150));

					if (x > 0) {
						field.setLayout(new GridLayout(1, false));
						Label label = new Label(field, SWT.NONE);
						// Columns 1 to 25 are labelled 0h to 24h.
						label.setText((x - 1) + "h");
						label.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
					}
				} else if (x == 0) {
					field.setBackground(new Color(Display.getCurrent(), 180, 180, 180));
					field.setLayout(new GridLayout(1, false));
					Label label = new Label(field, SWT.NONE);

					String labelText = "";
					// REMARK: numbering begins with Monday, FW uses Sunday==1,
					// Monday==2 etc.
					switch (y) {
					case 1:
						labelText = "MO";
						break;
					case 2:
						labelText = "TU";
						break;
					case 3:
						labelText = "WE";
						break;
					case 4:
						labelText = "TH";
						break;
					case 5:
						labelText = "FR";
						break;
					case 6:
						labelText = "SA";
						break;
					case 7:
						labelText = "SU";
						break;
					}
					label.setText(labelText);
					label.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
				} else {
					field.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
					// Converts the Monday-first grid row to the day number the points use: row 1
					// (MO) gives 2, row 6 (SA) gives 7 and row 7 (SU) gives 1.
					final int finalDay = (y == 7) ? 1 : (y + 1);
					// The cell's hour is its column minus one, 0 to 24.
					final int finalHour = x - 1;

					field.addMouseTrackListener(new MouseTrackListener() {

						@Override
						public void mouseHover(MouseEvent e) {
						}

						@Override
						public void mouseExit(MouseEvent e) {
							currentEntered = null;
							field.redraw();
						}

						@Override
						public void mouseEnter(MouseEvent e) {
							currentEntered = field;
							field.redraw();
						}
					});

					// Grid coordinates kept for the selectability checks and the search for the
					// point in effect.
					final int finalY = y;
					final int finalX = x;

					field.addMouseMoveListener(new MouseMoveListener() {

						@Override
						public void mouseMove(MouseEvent e) {
							int fullWidth = field.getBounds().width;
							// Splits the cell into four equal quarters; for a width of 40, e.x =
							// 25 lies past 20 and so falls in quarter 3.
							int quarter = (fullWidth / 4);

							int newCurrentQuarter = 1;

							if (e.x > (quarter * 3)) {
								newCurrentQuarter = 4;
							} else if (e.x > (quarter * 2)) {
								newCurrentQuarter = 3;
							} else if (e.x > quarter) {
								newCurrentQuarter = 2;
							} else {
								newCurrentQuarter = 1;
							}

							// The cell is repainted only when the quarter changes, which moves the
							// gray highlight.
							if (newCurrentQuarter != currentQuarter) {
								currentQuarter = newCurrentQuarter;
								field.redraw();
							}

							// The menu set by the previous move is disposed before it is replaced.
							if (field.getMenu() != null) {
								field.getMenu().dispose();
							}

							// REMARK: only offer the menu if the hovered quarter
							// lies inside the selectable range.
							if ((isPointSelectAbleBottom(finalX) || (currentQuarter == 3) || (currentQuarter == 4))
									&& (isPointSelectAbleTop(finalX) || (currentQuarter == 1) || (currentQuarter == 2))) {
								// Reached unless the mouse is over the left half of the 0h column
								// or the right half of the 24h column; in 0h only quarters 3 and 4
								// get a menu, in 24h only quarters 1 and 2.
								UIUtils.createMenu(field, new Action[] { getAddComfortAction(finalDay, finalHour),
										getAddStandbyAction(finalDay, finalHour), getAddNightAction(finalDay, finalHour),
										getAddFrostAction(finalDay, finalHour), getRemoveAction(finalDay, finalHour),
										getEditAction(finalDay, finalHour), });
							} else {
								field.setMenu(null);
							}
						}
					});

					field.addPaintListener(new PaintListener() {

						@Override
						public void paintControl(PaintEvent e) {
							int width = field.getBounds().width;

							// The point shown in this cell, if any, covers from the previous
							// hour's :30 to this hour's :29.
							SchedPoint pointOnThisPos = getPointOnField(finalDay, finalHour);

							if (field.equals(currentEntered)) {
								int fullWidth = field.getBounds().width;
								int fullHeight = field.getBounds().height;
								int quarter = (fullWidth / 4);

								// The hovered cell gets a light grey background, and an empty cell
								// also gets its hovered quarter filled grey where a point may be
								// added, or white where it may not.
								drawBackground(e, 230, fullWidth, fullHeight);

								if (pointOnThisPos == null) {
									e.gc.setBackground(ColorConstants.gray);
									if (currentQuarter == 1) {
										if (isPointSelectAbleBottom(finalX)) {
											e.gc.fillRectangle(0, 0, quarter, fullHeight);
										} else {
											drawBackground(e, 255, fullWidth, fullHeight);
										}

									} else if (currentQuarter == 2) {
										if (isPointSelectAbleBottom(finalX)) {
											// The middle quarters take up any width left over; for
											// width 41 the quarters span 0 to 10, 10 to 21, 20 to
											// 31 and 31 to 41.
											e.gc.fillRectangle(quarter, 0, (fullWidth - (fullWidth / 2)) - quarter, fullHeight);
										} else {
											drawBackground(e, 255, fullWidth, fullHeight);
										}

									} else if (currentQuarter == 3) {
										if (isPointSelectAbleTop(finalX)) {
											e.gc.fillRectangle(fullWidth / 2, 0, (fullWidth - quarter) - (fullWidth / 2), fullHeight);
										} else {
											drawBackground(e, 255, fullWidth, fullHeight);
										}

									} else if (isPointSelectAbleTop(finalX)) {
										e.gc.fillRectangle(fullWidth - quarter, 0, quarter, fullHeight);
									} else {
										drawBackground(e, 255, fullWidth, fullHeight);
									}
								}
							}
							// A light line marks the full hour at the cell's centre; the colour is
							// created and disposed on each paint.
							Color hourLineColor = new Color(Display.getCurrent(), 240, 240, 240);
							e.gc.setForeground(hourLineColor);
							e.gc.drawLine(width / 2, 0, width / 2, 32);
							hourLineColor.dispose();

							if (profileContainer.getCurrentSelected() != null) {
								List<SchedPoint> schedPoints = profileContainer.getCurrentSelected().getSchedPoints();

								if ((schedPoints != null) && (schedPoints.size() > 0)) {

									// The line entering the cell takes the colour of the point in
									// effect before this cell, searched in week order.
									SchedPoint lastPoint = getLastPoint(finalX, finalY);
									Color currentColor = getSchedPointColor(lastPoint);

									e.gc.setAntialias(SWT.ON);
									e.gc.setBackground(currentColor);

									if (pointOnThisPos != null) {
										Color newColor = getSchedPointColor(pointOnThisPos);

										// A point exactly on the hour is a circle centred on the
										// hour line. The line before it keeps the old colour and
										// the line after it takes the new one, each drawn only
										// where that half of the cell is selectable.
										if (pointOnThisPos.getMin() == 0) {

											if (isPointSelectAbleBottom(finalX)) {
												e.gc.fillRectangle(0, 14, width / 2, 4);
											}

											e.gc.setBackground(newColor);
											e.gc.fillOval((width / 2) - 8, 8, 16, 16);

											if (isPointSelectAbleTop(finalX)) {
												e.gc.fillRectangle(width / 2, 14, (width / 2) + 1, 4);
											}
										} else {

											int quarterWidth = (width / 4);
											// Other points are drawn as a square in their quarter.
											// The line before the square keeps the previous colour
											// and the line after it uses the point's colour.
											if (getQuartetIndex(pointOnThisPos.getMin()) == 1) {
												e.gc.setBackground(newColor);
												e.gc.fillRectangle(0, 8, quarterWidth, 16);

												if (isPointSelectAbleTop(finalX)) {
													e.gc.fillRectangle(quarterWidth, 14, width - quarterWidth, 4);
												} else {
													e.gc.fillRectangle(quarterWidth, 14, (width - (width / 2)) - quarterWidth, 4);
												}

											} else if (getQuartetIndex(pointOnThisPos.getMin()) == 2) {
												e.gc.fillRectangle(0, 14, quarterWidth, 4);

												e.gc.setBackground(newColor);
												e.gc.fillRectangle(quarterWidth, 8, (width - quarterWidth) - (width / 2), 16);

												if (isPointSelectAbleTop(finalX)) {
													e.gc.fillRectangle(width / 2, 14, width - (width / 2), 4);
												}

											} else if (getQuartetIndex(pointOnThisPos.getMin()) == 3) {

												if (isPointSelectAbleBottom(finalX)) {
													e.gc.fillRectangle(0, 14, width / 2, 4);
												}

												e.gc.setBackground(newColor);
												e.gc.fillRectangle(width / 2, 8, quarterWidth, 16);
												// This line starts at three quarters of the width,
												// and the width given runs past the cell's right
												// edge.
												e.gc.fillRectangle(quarterWidth * 3, 14, width / 2, 4);

											} else if (getQuartetIndex(pointOnThisPos.getMin()) == 4) {

												if (isPointSelectAbleBottom(finalX)) {
													e.gc.fillRectangle(0, 14, width - quarterWidth, 4);
												} else {
													e.gc.fillRectangle(width / 2, 14, width - quarterWidth, 4);
												}

												e.gc.setBackground(newColor);
												e.gc.fillRectangle(width - quarterWidth, 8, quarterWidth, 16);
											}
										}
									} else {
										// Without a point the line crosses the whole cell in the
										// previous point's colour; the 0h column draws only its
										// right half and the 24h column only its left half.
										if (isPointSelectAbleBottom(finalX) && isPointSelectAbleTop(finalX)) {
											e.gc.fillRectangle(0, 14, width, 4);
										} else if (finalX == 1) {
											e.gc.fillRectangle(width - (width / 2), 14, width / 2, 4);
										} else if (finalX == 25) {
											e.gc.fillRectangle(0, 14, width / 2, 4);
										}
									}
								}
							}
						}

						private void drawBackground(PaintEvent e, int grayColor, int fullWidth, int fullHeight) {
							e.gc.setBackground(new Color(Display.getCurrent(), grayColor, grayColor, grayColor));

							e.gc.fillRectangle(0, 0, fullWidth, fullHeight);
						}

						// Maps a minute to the quarter where it is drawn: 30 to 44 gives 1, 45 to
						// 59 gives 2, 1 to 14 gives 3 and 15 to 29 gives 4. Minute 0 gives 0 and
						// is drawn as the circle instead.
						private int getQuartetIndex(int min) {

							if ((min > 14) && (min < 30)) {
								return 4;
							}

							if ((min > 0) && (min < 15)) {
								return 3;
							}

							if ((min < 60) && (min > 44)) {
								return 2;
							}

							if ((min < 45) && (min > 29)) {
								return 1;
							}

							return 0;
						}
					});
					field.redraw();
				}
			}

		}

		// REMARK: create info container
		Composite infoContainer = new Composite(parent, SWT.NONE);
		infoContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		infoContainer.setLayout(new GridLayout(2, false));

		addInfoField(infoContainer, Loc.get("comfort"), ColorConstants.green);
		addInfoField(infoContainer, Loc.get("standby"), ColorConstants.red);
		addInfoField(infoContainer, Loc.get("night"), ColorConstants.blue);
		addInfoField(infoContainer, Loc.get("frost_heat_protection"), ColorConstants.black);

		Composite calendarContainer = new Composite(parent, SWT.NONE);
		calendarContainer.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, true));
		calendarContainer.setLayout(new GridLayout(1, false));

		btnUseCalendar = new Button(calendarContainer, SWT.CHECK);
		btnUseCalendar.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		groupCal = new Group(calendarContainer, SWT.NONE);
		groupCal.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		groupCal.setLayout(new GridLayout(2, false));
		groupCal.setText(Loc.get("choose_a_calendar"));
		String calendar = profileContainer.getCurrentSelected().getCalendar();
		int calMode = profileContainer.getCurrentSelected().getCalMode();
		boolean useCalendar = profileContainer.getCurrentSelected().isUseCalendar();
		btnUseCalendar.setSelection(useCalendar);
		btnUseCalendar.setText(Loc.get("use_calendar"));

		comboCalendar = new Combo(groupCal, SWT.READ_ONLY);
		comboCalendar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo c = (Combo) e.getSource();
				FoxNode selCalNode = calMap.get(c.getSelectionIndex());
				WeeklySchedProfile p = profileContainer.getCurrentSelected();
				if (p != null) {
					p.setCalendar(selCalNode.getId());
				}
				dirty.setDirty(true);
			}
		});
		comboCalendar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		List<FoxNode> nodes = foxService.getFoxNodesWithDescId("fox.calendar");
		comboCalendar.removeAll();
		if (nodes != null) {
			int index = 0;
			calMap.clear();
			for (FoxNode fn : nodes) {
				comboCalendar.add(fn.getName());
				calMap.put(index++, fn);
			}
			if (comboCalendar.getItemCount() > 0) {
				if (calendar != null) {
					int selCalIndex = -1;
					int i = 0;
					for (FoxNode calendarNode : nodes) {
						if (calendarNode.getId().equals(calendar)) {
							selCalIndex = i;
							break;
						}
						i++;
					}

					if (selCalIndex > -1) {
						comboCalendar.select(selCalIndex);
					} else {
						calendar = nodes.get(0).getId();
						comboCalendar.select(0);
					}

				} else {
					calendar = nodes.get(0).getId();
					comboCalendar.select(0);
				}
			} else {
				// TODO: disable container
				btnUseCalendar.setEnabled(false);
			}
		}

		Label switchToLabel = new Label(groupCal, SWT.NONE);
		switchToLabel.setText(Loc.get("switch_to") + " ");
		switchToLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		switchToCalendar = new Combo(groupCal, SWT.READ_ONLY);
		switchToCalendar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo c = (Combo) e.getSource();
				WeeklySchedProfile p = profileContainer.getCurrentSelected();
				if (p != null) {
					p.setCalMode(c.getSelectionIndex() + 1);
				}
				dirty.setDirty(true);
			}
		});
		switchToCalendar.add(Loc.get("Comfort"));
		switchToCalendar.add(Loc.get("Standby"));
		switchToCalendar.add(Loc.get("night"));
		switchToCalendar.add(Loc.get("off") + " (" + Loc.get("frost_heat_protection") + ")");
		if (calMode > 0) {
			switchToCalendar.select(calMode - 1);
		} else {
			calMode = 4;
			switchToCalendar.select(3);
		}
		switchToCalendar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		btnOnCalendarDays = new Button(groupCal, SWT.RADIO);
		btnOnCalendarDays.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.getSource();
				if (b.getSelection()) {
					WeeklySchedProfile p = profileContainer.getCurrentSelected();
					if (p != null) {
						p.setInverted(false);
					}
					dirty.setDirty(true);
				}
			}
		});
		btnOnCalendarDays.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		btnOnCalendarDays.setText("on calendar days"); // TODO: lang

		btnOnNonCalDays = new Button(groupCal, SWT.RADIO);
		btnOnNonCalDays.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.getSource();
				if (b.getSelection()) {
					WeeklySchedProfile p = profileContainer.getCurrentSelected();
					if (p != null) {
						p.setInverted(true);
					}
					dirty.setDirty(true);
				}
			}
		});
		btnOnNonCalDays.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		btnOnNonCalDays.setSelection(true);
		btnOnNonCalDays.setText("on non-calendar days"); // TODO: lang

		btnUseCalendar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.getSource();

				if (b.getSelection()) {
					FoxNode selCalNode = calMap.get(0);
					WeeklySchedProfile p = profileContainer.getCurrentSelected();
					if (p != null) {
						p.setCalendar(selCalNode.getId());
						p.setInverted(false);
						p.setCalMode(1);
					}

					updateCalendarContainer(true);

				} else {
					WeeklySchedProfile p = profileContainer.getCurrentSelected();
					if (p != null) {
						p.setCalendar(null);
						p.setCalMode(-1);
					}

					updateCalendarContainer(false);
				}

				dirty.setDirty(true);
			}
		});

		updateSchedulerData();
	}

	/**
	 * False only for column 1 (0h), whose left half, before midnight, is not part of the grid.
	 */
	private boolean isPointSelectAbleBottom(int x) {
		if (x > 1) {
			return true;
		}
		return false;
	}

	/**
	 * False only for column 25 (24h), whose right half, past midnight, is not part of the grid.
	 */
	private boolean isPointSelectAbleTop(int x) {
		if (x < 25) {
			return true;
		}
		return false;
	}

	/**
	 * Shows or hides the calendar group. When shown, it copies the selected profile's calendar
	 * settings into the check box, the mode combo, the calendar combo and the radio buttons.
	 */
	private void updateCalendarContainer(boolean visible) {

		groupCal.setVisible(visible);
		if (profileContainer.getCurrentSelected() != null) {
			if (!visible) {
				// REMARK: deactivate calendar
				btnUseCalendar.setSelection(false);
			} else {
				// REMARK: activate and update calendar node
				btnUseCalendar.setSelection(true);

				// A mode of 0 or less shows the last entry, frost protection.
				int calMode = profileContainer.getCurrentSelected().getCalMode();
				if (calMode > 0) {
					switchToCalendar.select(calMode - 1);
				} else {
					calMode = 4;
					switchToCalendar.select(3);
				}

				String calendar = profileContainer.getCurrentSelected().getCalendar();

				// The indexes found in this fresh list are applied to the combo filled at
				// creation, so the service must return the nodes in the same order.
				List<FoxNode> nodes = foxService.getFoxNodesWithDescId("fox.calendar");

				if (nodes != null) {
					if (comboCalendar.getItemCount() > 0) {
						if (calendar != null) {
							int selCalIndex = -1;
							int i = 0;
							for (FoxNode calendarNode : nodes) {
								if (calendarNode.getId().equals(calendar)) {
									selCalIndex = i;
									break;
								}
								i++;
							}

							if (selCalIndex > -1) {
								comboCalendar.select(selCalIndex);
							} else {
								calendar = nodes.get(0).getId();
								comboCalendar.select(0);
							}

						} else {
							calendar = nodes.get(0).getId();
							comboCalendar.select(0);
						}
					} else {
						// TODO: disable container
						btnUseCalendar.setEnabled(false);
					}
				}

				boolean inverted = profileContainer.getCurrentSelected().isInverted();

				// Both radio buttons are set explicitly because setSelection on one does not clear
				// the other.
				if (inverted) {
					btnOnCalendarDays.setSelection(false);
					btnOnNonCalDays.setSelection(true);
				} else {
					btnOnCalendarDays.setSelection(true);
					btnOnNonCalDays.setSelection(false);
				}
			}

		}
	}

	/**
	 * Returns the point in effect before grid cell (x, y): the latest point strictly earlier in
	 * Monday-first week order, or the week's last point when none is earlier. With points at Mon
	 * 06:00 (1,7) and Mon 22:00 (1,23), cell (1,11) gets 06:00 and cell (1,4) wraps to 22:00.
	 */
	private SchedPoint getLastPoint(int x, int y) {

		List<SchedOnPoint> allSchedPointsWithPointInfo = getAllSchedPointsWithPointInfo();

		if (allSchedPointsWithPointInfo == null) {
			return null;
		} else if (allSchedPointsWithPointInfo.size() == 1) {
			return allSchedPointsWithPointInfo.get(0).schedPoint;
		}

		SchedOnPoint lastSop = null;

		for (SchedOnPoint sop : allSchedPointsWithPointInfo) {

			boolean correctSchedOnPoint = false;

			// Earlier means an earlier row, or the same row and a smaller column; a point in this
			// very cell does not count.
			if (sop.y < y) {
				correctSchedOnPoint = true;
			} else if (sop.y == y) {
				if (sop.x < x) {
					correctSchedOnPoint = true;
				}
			}

			if (correctSchedOnPoint) {
				if (lastSop == null) {
					lastSop = sop;
				} else if (sop.y > lastSop.y) {
					lastSop = sop;
				} else if (sop.y == lastSop.y) {
					if (sop.x > lastSop.x) {
						lastSop = sop;
					}
				}

			}
		}

		if (lastSop == null) {
			// REMARK: no earlier point, wrap around to the last point of the week
			for (SchedOnPoint sop : allSchedPointsWithPointInfo) {
				if (lastSop == null) {
					lastSop = sop;
				} else if (sop.y > lastSop.y) {
					lastSop = sop;
				} else if (sop.y == lastSop.y) {
					if (sop.x > lastSop.x) {
						lastSop = sop;
					}
				}
			}
		}

		// The painter calls this only when the profile has at least one point, so the wrap-around
		// loop always finds one.
		return lastSop.schedPoint;
	}

	/**
	 * A switch point paired with the grid row and column it is shown in.
	 */
	private class SchedOnPoint {
		SchedPoint schedPoint;
		int y;
		int x;
	}

	/**
	 * Converts each point of the selected profile to its grid cell. Tuesday 08:10 maps to (2, 9),
	 * and Sunday 23:45 maps to (7, 25), the 24h column. Minutes from 30 up move a point to the
	 * next hour's column.
	 */
	private List<SchedOnPoint> getAllSchedPointsWithPointInfo() {

		List<SchedOnPoint> allSchedPointsWithPointInfo = new LinkedList<SchedOnPoint>();
		List<SchedPoint> allSchedPoints = profileContainer.getCurrentSelected().getSchedPoints();

		if (allSchedPoints == null) {
			return null;
		}

		for (SchedPoint schedPoint : allSchedPoints) {
			int y = 0;
			int x = 0;

			if (schedPoint.getDay() == 1) {
				y = 7;
			} else {
				y = (schedPoint.getDay() - 1);
			}

			if (schedPoint.getMin() > 29) {
				x = (schedPoint.getHour() + 2);
			} else {
				x = (schedPoint.getHour() + 1);
			}

			SchedOnPoint sop = new SchedOnPoint();
			sop.schedPoint = schedPoint;
			sop.y = y;
			sop.x = x;

			allSchedPointsWithPointInfo.add(sop);
		}

		return allSchedPointsWithPointInfo;
	}

	/**
	 * Mode colours match the legend: 1 green, 2 red, 3 blue, 4 black; any other mode is yellow.
	 */
	private Color getSchedPointColor(SchedPoint point) {
		Color color = ColorConstants.yellow;

		switch (point.getMode()) {
		case 1:
			color = ColorConstants.green;
			break;
		case 2:
			color = ColorConstants.red;
			break;
		case 3:
			color = ColorConstants.blue;
			break;
		case 4:
			color = ColorConstants.black;
			break;
		}

		return color;
	}

	/**
	 * Adds one legend row: a 16x16 circle painted in the mode colour next to a label in the same
	 * colour.
	 */
	private void addInfoField(Composite parent, String modeName, final Color color) {
		Composite iconComposite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gridData.heightHint = 16;
		gridData.widthHint = 16;
		iconComposite.setLayoutData(gridData);
		iconComposite.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				e.gc.setBackground(color);
				e.gc.setAntialias(SWT.ON);
				e.gc.fillOval(0, 0, 16, 16);
			}
		});

		Label label = new Label(parent, SWT.NONE);
		label.setText(modeName);
		label.setForeground(color);
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false));
	}

	/**
	 * Enables the grid and shows the calendar group only when profiles exist. It then repaints
	 * every cell and sets its tooltip to the time of the point it holds.
	 */
	private void updateSchedulerData() {
		if ((profileContainer.getProfiles() == null) || (profileContainer.getProfiles().size() == 0)) {
			statisticContainer.setEnabled(false);
			updateCalendarContainer(false);
		} else {
			statisticContainer.setEnabled(true);

			updateCalendarContainer(profileContainer.getCurrentSelected().isUseCalendar());
		}

		if (statisticComposites != null) {
			for (int x = 0; x < 25; x++) {
				for (int y = 0; y < 7; y++) {
					statisticComposites[y][x].redraw();

					// Array row 0 is Monday (day 2) and row 6 is Sunday (day 1), the same mapping
					// used when the cells were made.
					final int finalDay = (y == 6) ? 1 : (y + 2);
					final int finalHour = x;

					SchedPoint point = getPointOnField(finalDay, finalHour);

					if (point != null) {
						statisticComposites[y][x].setToolTipText(getTimeText(point.getHour(), point.getMin()));
					} else {
						statisticComposites[y][x].setToolTipText(null);
					}
				}
			}
		}
	}

	/**
	 * Shown only on a cell that holds a point; running it removes that point from the selected
	 * profile.
	 */
	private Action getRemoveAction(final int day, final int hour) {
		Action removeAction = new MyAction() {

			@Override
			public boolean isVisible() {
				if (getPointOnField(day, hour) != null) {
					return true;
				}
				return false;
			}

			@Override
			public void run() {
				super.run();
				SchedPoint schedPointToRemove = getPointOnField(day, hour);
				if (schedPointToRemove != null) {
					profileContainer.getCurrentSelected().getSchedPoints().remove(schedPointToRemove);
					updateSchedulerData();
					dirty.setDirty(true);
				}
			}
		};
		removeAction.setText(Loc.get("remove"));
		removeAction.setImageDescriptor(ImageCreator.createIconDesc("Delete.png"));

		return removeAction;
	}

	private Action getEditAction(final int day, final int hour) {
		Action editAction = new MyAction() {
			@Override
			public boolean isVisible() {
				if (getPointOnField(day, hour) != null) {
					return true;
				}
				return false;
			}

			@Override
			public void run() {
				super.run();
				SchedPoint editPoint = getPointOnField(day, hour);
				if (editPoint != null) {
					int oldMinute = editPoint.getMin();
					EditPointDlg dlg = new EditPointDlg(Display.getCurrent().getActiveShell(), editPoint);
					if (dlg.open() == Dialog.OK) {
						// The dialog is expected to change the point object itself; only a changed
						// minute repaints the grid and marks the part dirty.
						if (oldMinute != editPoint.getMin()) {
							updateSchedulerData();
							dirty.setDirty(true);
						}
					}
				}
			}
		};
		editAction.setText(Loc.get("edit"));
		editAction.setImageDescriptor(ImageCreator.createIconDesc("Edit.png"));

		return editAction;
	}

	/**
	 * Finds the point in the given day's hour cell by comparing day, hour and minute. The cell for
	 * hour h holds points from (h-1):30 to h:29, so 04:45 belongs to cell 5. The first match is
	 * returned.
	 */
	private SchedPoint getPointOnField(final int day, final int hour) {
		if (profileContainer.getCurrentSelected() != null) {
			List<SchedPoint> schedPoints = profileContainer.getCurrentSelected().getSchedPoints();
			if ((schedPoints != null) && (schedPoints.size() > 0)) {
				for (SchedPoint point : schedPoints) {
					if (point.getDay() == day) {

						if (((point.getHour() == hour) && (point.getMin() < 30))
								|| (((point.getHour() + 1) == hour) && (point.getMin() > 29))) {
							return point;
						}
					}
				}
			}
		}
		return null;
	}

	private Action getAddComfortAction(final int day, final int hour) {
		Action addAction = new MyAction() {

			@Override
			public boolean isVisible() {
				// The label is refreshed each time the menu asks for visibility, so it shows the
				// time for the current quarter, e.g. "(04:45)". The action is offered only on an
				// empty cell, which keeps at most one point per cell.
				setText(Loc.get("add_comfort") + " (" + getTimeText(getCurrentHour(hour), getCurrentMin()) + ")");
				if (getPointOnField(day, hour) == null) {
					return true;
				}
				return false;
			}

			@Override
			public void run() {
				super.run();
				// Mode 1 is comfort; the standby, night and frost actions below pass 2, 3 and 4.
				addPoint(day, hour, 1);
			}
		};
		addAction.setText(Loc.get("add_comfort"));
		addAction.setImageDescriptor(ImageDescriptor.createFromImage(getAddImage(ColorConstants.green)));

		return addAction;
	}

	private Action getAddStandbyAction(final int day, final int hour) {
		Action addAction = new MyAction() {

			@Override
			public boolean isVisible() {
				setText(Loc.get("add_standby") + " (" + getTimeText(getCurrentHour(hour), getCurrentMin()) + ")");
				if (getPointOnField(day, hour) == null) {
					return true;
				}
				return false;
			}

			@Override
			public void run() {
				super.run();
				addPoint(day, hour, 2);
			}
		};
		addAction.setText(Loc.get("add_standby"));
		addAction.setImageDescriptor(ImageDescriptor.createFromImage(getAddImage(ColorConstants.red)));

		return addAction;
	}

	private Action getAddNightAction(final int day, final int hour) {
		Action addAction = new MyAction() {

			@Override
			public boolean isVisible() {
				setText(Loc.get("add_night") + " (" + getTimeText(getCurrentHour(hour), getCurrentMin()) + ")");
				if (getPointOnField(day, hour) == null) {
					return true;
				}
				return false;
			}

			@Override
			public void run() {
				super.run();
				addPoint(day, hour, 3);
			}
		};
		addAction.setText(Loc.get("add_night"));
		addAction.setImageDescriptor(ImageDescriptor.createFromImage(getAddImage(ColorConstants.blue)));

		return addAction;
	}

	private Action getAddFrostAction(final int day, final int hour) {
		Action addAction = new MyAction() {

			@Override
			public boolean isVisible() {
				setText(Loc.get("add_frost_heat_protection") + " (" + getTimeText(getCurrentHour(hour), getCurrentMin()) + ")");
				if (getPointOnField(day, hour) == null) {
					return true;
				}
				return false;
			}

			@Override
			public void run() {
				super.run();
				addPoint(day, hour, 4);
			}
		};
		addAction.setText(Loc.get("add_frost_heat_protection"));
		addAction.setImageDescriptor(ImageDescriptor.createFromImage(getAddImage(ColorConstants.black)));

		return addAction;
	}

	/**
	 * Only the left half of the 0h column goes back a day: Monday (2) gives Sunday (1), and Sunday
	 * (1) wraps to Saturday (7).
	 */
	private int getCurrentDay(int day, int hour) {
		if ((currentQuarter == 1) || (currentQuarter == 2)) {
			if (hour == 0) {
				if (day == 1) {
					return 7;
				} else {
					return day - 1;
				}
			}
		}

		return day;
	}

	/**
	 * The left half of a cell belongs to the previous hour; for hour 0 that is 23.
	 */
	private int getCurrentHour(int hour) {
		if ((currentQuarter == 1) || (currentQuarter == 2)) {
			if (hour == 0) {
				return 23;
			} else {
				return hour - 1;
			}
		}

		return hour;
	}

	/**
	 * Quarters 1 and 2 give :30 and :45 of the previous hour, and quarters 3 and 4 give :00 and
	 * :15 of this hour.
	 */
	private int getCurrentMin() {

		if (currentQuarter == 1) {
			return 30;
		}
		if (currentQuarter == 2) {
			return 45;
		}
		if (currentQuarter == 3) {
			return 0;
		}
		if (currentQuarter == 4) {
			return 15;
		}

		return 0;
	}

	/**
	 * The add actions' icons by colour. Each is drawn once and kept while the program runs.
	 */
	private static Map<Color, Image> addImages = new HashMap<Color, Image>();

	/**
	 * Draws a 16x16 filled circle in the mode colour, matching the legend, as the add actions'
	 * menu icon. Later calls for the same colour return the same image.
	 */
	static Image getAddImage(Color color) {
		Image image = addImages.get(color);
		if (image != null) {
			return image;
		}
		image = new Image(Display.getCurrent(), 16, 16);

		GC gc = new GC(image);

		gc.setAntialias(SWT.ON);
		gc.setBackground(color);

		gc.fillOval(0, 0, 16, 16);

		// The GC must be disposed before the image is handed out as an icon.
		gc.dispose();

		addImages.put(color, image);
		return image;
	}

	private String getTimeText(int hour, int min) {
		// Formats the time as two-digit hours and minutes, so (4, 45) gives "04:45"; the calendar
		// only carries the hour and minute into the format.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);

		return sdf.format(c.getTime());
	}

	private void addPoint(int day, int hour, int mode) {
		// Takes day, hour and minute from the last hovered quarter. On Wednesday (day 4) in cell
		// 7h, quarter 1 adds 06:30 and quarter 3 adds 07:00.
		SchedPoint point = new SchedPoint(getCurrentDay(day, hour), getCurrentHour(hour), getCurrentMin(), mode);
		profileContainer.getCurrentSelected().getSchedPoints().add(point);
		updateSchedulerData();
		dirty.setDirty(true);
	}

	@Persist
	public void save(MDirtyable dirty) {
		// Serialises all profiles and stores the JSON in the same "config" property that
		// createControls parses, then clears the dirty flag.
		String generatedJson = profileContainer.createJson();
		foxService.sendUpdateProperty("config", generatedJson, getPartNode().getId());
		dirty.setDirty(false);
	}
}
