/*
 * Picks a default line color for a new chart series from a fixed palette of 14 colors, choosing
 * the one that existing data points use least.
 */
package com.cydalia.foxcfgr.editors.charts;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChartUtils {
	
	public static String getAutoLineColor(List<SelectedDataPoint> dataPoints) {
		
		List<String> colors = new LinkedList<String>();
		colors.add("#FF0000"); 
		colors.add("#71c837"); 
		colors.add("#0055d4");
		colors.add("#FF6600");
		colors.add("#FFcc00");
		colors.add("#217821");
		colors.add("#800000");
		colors.add("#00aad4");
		colors.add("#7137c8");
		colors.add("#905a2c");
		colors.add("#00aa88");
		colors.add("#212178");
		colors.add("#786721");
		colors.add("#cc00ff");
		
		// With no data points, the first palette color is returned.
		if(dataPoints == null || dataPoints.size() <= 0) {
			return colors.get(0);
		} else { 
			
			// Counts uses per palette color; colors not in the palette are ignored. Example: if
			// red, green and blue are each used once and the rest not at all, orange (count 0)
			// wins.
			Map<String, Integer> colorNumbers = new HashMap<String, Integer>();
			
			for(String color : colors) {
				int number = 0;
				for(SelectedDataPoint dataPoint : dataPoints) {
					if(dataPoint.getColor().equals(color)) {
						number++;
					}
				}
				colorNumbers.put(color, number);
			}
			
			// pick the least used color, the first one on ties
			String finalColor = colors.get(0);
			int number = colorNumbers.get(finalColor);
			for(String color : colors) {
				if(colorNumbers.get(color) < number) {
					finalColor = color;
					number = colorNumbers.get(color);
				}
			}
			
			return finalColor;
			
		}
		
	}

}
