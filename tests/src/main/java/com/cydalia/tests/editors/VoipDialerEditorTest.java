package com.cydalia.tests.editors;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.VoipDialerEditorPart;

/** A phone book row added and saved is the node's phonebook property, seen again on reopening; deleting it saves it away. */
class VoipDialerEditorTest {

	@Test
	void addAndDeletePhoneBookRow() {
		AvEditors.addAndDeleteRow("fox.voipdialer", VoipDialerEditorPart.class, "Add", "Delete", "phonebook", "<name>");
	}
}
