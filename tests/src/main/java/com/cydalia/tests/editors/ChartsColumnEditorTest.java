package com.cydalia.tests.editors;

import org.junit.jupiter.api.Test;

/** The column chart: its DB logger removed and chosen again (the stand-in holds it and answers readconf). */
class ChartsColumnEditorTest {

	@Test
	void dbLoggerIsChosenAgain() {
		Ed.chartLogger("fox.charts.column");
	}
}
