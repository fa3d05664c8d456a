/*
 * Drives the group editor against the controller: three dropped ids become two members, saved as
 * "grp" connections out of and into the group, then a member is renamed, shown in the tree and
 * removed with a key press. After the first save the editor is reopened. Every later step uses the
 * reopened instance and its viewer v2, and the first viewer is not used again.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The group editor: members by drop saved as "grp" connections both ways, removed again; rename and jump of a member. */
class GroupEditorTest {

	@Test
	void dropsRemovesRenamesAndJumps() {
		Fox.login();
		FoxNode grp = Fox.node("fox.grp.light");
		FoxNode light = Fox.node("fox.light");
		FoxNode dim = Fox.node("fox.dimlight");
		Object ed = Ed.open(grp);
		TableViewer v = Ed.get(ed, "viewer");
		// The light's id appears twice, yet the check after saving expects two connections each
		// way, so the repeat must not add a second member.
		Ed.drop(v.getTable(), light.getId() + ";" + dim.getId() + ";" + light.getId());
		Ed.save(ed);
		Fox.expect("members connected", () -> grp.getOutConns("grp").size() == 2 && grp.getInConns("grp").size() == 2);
		Object again = Ed.reopen(ed, grp);
		Fox.shot("group-editor");
		TableViewer v2 = Ed.get(again, "viewer");
		List<?> members = Ed.get(again, "groupNodes");
		assertEquals(2, Fox.ui(() -> members.size()));
		Fox.ui(() -> v2.setSelection(new StructuredSelection(dim)));
		String oldName = dim.getName();
		Ed.rename(again, "Dimmer in group");
		Fox.expect("member renamed", () -> "Dimmer in group".equals(dim.getName()));
		Ed.call(again, "jump");
		Fox.expect("member shown in the tree", () -> ((IStructuredSelection) Fox.tree(false).getSelection()).getFirstElement() == dim);
		Fox.ui(() -> Fox.fox().sendRenameNode(dim.getId(), oldName, dim.getDesc()));
		Fox.ui(() -> v2.setSelection(new StructuredSelection(dim)));
		Ed.key(v2.getTable(), 127);
		Ed.save(again);
		Fox.expect("member removed", () -> grp.getOutConns("grp").size() == 1 && grp.getInConns("grp").size() == 1
				&& light.getId().equals(grp.getOutConns("grp").get(0).getTargetId()));
		Ed.close(again);
	}
}
