package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The sequence editor: a dropped object's command (SelectCmdDlg), a pause (TimeDlg), step, up, delete; saved as connections and "data", read again the same (an empty last step too); the reset time shown again on reopening. */
class SequenceEditorTest {

	@Test
	void editsStepsAndSavesThem() {
		Fox.login();
		FoxNode seq = Fox.node("fox.sequence");
		FoxNode light = Fox.node("fox.light");
		Object ed = Ed.open(seq);
		TableViewer v = Ed.get(ed, "viewer");
		List<?> rows = Ed.get(ed, "seqObjects");
		// the seeded "0,500;0" names a command at the start of each step, which its connections hold
		assertEquals("SeqNodeObject SeqPauseObject SeqStepObject SeqNodeObject", Fox.ui(() -> describe(rows)));
		Fox.ui(() -> v.setSelection(StructuredSelection.EMPTY));
		Fox.async(() -> Ed.drop(v.getTable(), light.getId()));
		Shell cmd = Fox.dialog(null, 5000);
		assertNotNull(cmd, "no command dialog");
		FoxCmdEntry picked = (FoxCmdEntry) Ed.pick(cmd, o -> o instanceof FoxCmdEntry);
		Fox.shot("sequence-selectcmd");
		Fox.press(cmd, "OK");
		Fox.async(() -> Ed.invoke(ed, "pause"));
		Shell time = Fox.dialog(null, 5000);
		assertNotNull(time, "no pause dialog");
		Fox.press(time, "OK");
		Fox.waitFor(() -> Fox.dialog(null, 1) == null, 2000);
		Ed.call(ed, "step");
		Fox.ui(() -> v.setSelection(new StructuredSelection(rows.get(rows.size() - 1))));
		Ed.call(ed, "delete");
		Fox.ui(() -> v.setSelection(new StructuredSelection(rows.get(rows.size() - 1))));
		Ed.call(ed, "up");
		// an empty last step
		Fox.ui(() -> v.setSelection(StructuredSelection.EMPTY));
		Ed.call(ed, "step");
		String before = Fox.ui(() -> describe(rows));
		Text reset = Ed.get(ed, "textResetTime");
		Fox.ui(() -> reset.setText("60"));
		Fox.expect("reset time not sent", () -> "60".equals(Ed.prop(seq, "resettime")));
		Ed.save(ed);
		Fox.expect("connections saved", () -> conns(seq) == 3);
		Fox.expect("data saved", () -> "0,500;0,1000;".equals(Ed.prop(seq, "data")));
		FoxConnection c = Fox.ui(() -> Fox.first(seq.getOutConns(), o -> "2_1000".equals(o.getSourceOutKey())));
		assertEquals(light.getId(), c.getTargetId());
		assertEquals(picked.getKey(), c.getTargetInKey());
		Object again = Ed.reopen(ed, seq);
		Fox.shot("sequence-editor");
		List<?> rows2 = Ed.get(again, "seqObjects");
		assertEquals(before, Fox.ui(() -> describe(rows2)));
		// the field shows the reset time the node holds
		Text reset2 = Ed.get(again, "textResetTime");
		assertEquals("60", Fox.ui(() -> reset2.getText()));
		Ed.close(again);
	}

	private static int conns(FoxNode n) {
		return n.getOutConns() == null ? 0 : n.getOutConns().size();
	}

	private static String describe(List<?> rows) {
		StringBuilder sb = new StringBuilder();
		for (Object o : rows) {
			sb.append(o.getClass().getSimpleName()).append(' ');
		}
		return sb.toString().trim();
	}
}
