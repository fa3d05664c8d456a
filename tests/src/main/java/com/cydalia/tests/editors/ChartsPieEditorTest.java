package com.cydalia.tests.editors;

import org.junit.jupiter.api.Test;

/** The pie chart: its DB logger removed and chosen again (the stand-in holds it and answers readconf). */
class ChartsPieEditorTest {

	@Test
	void dbLoggerIsChosenAgain() {
		Ed.chartLogger("fox.charts.pie");
	}
}
