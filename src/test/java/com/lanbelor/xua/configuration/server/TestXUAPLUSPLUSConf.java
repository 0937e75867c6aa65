/*
 * Checks the XUA++ flags and the role and purpose-of-use documents that XUAPLUSPLUSConf loads from
 * the shipped conf/, and that a role document which is not well-formed makes the load throw
 * IllegalStateException. Each test first clears the folder property and forgets the singleton.
 */
package com.lanbelor.xua.configuration.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.xua.configuration.ConfigurationCopy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

/**
 * The XUA++ settings as the identity provider reads them.
 */
public class TestXUAPLUSPLUSConf {

	@Before
	public void freshStartOnShippedConfiguration() throws Exception {
		System.clearProperty(ConfigurationManager.FOLDER_PROPERTY);
		ConfigurationCopy.forget(XUAPLUSPLUSConf.class);
	}

	@Test
	public void flagsAndDocumentsFromShippedConfiguration() {
		XUAPLUSPLUSConf c = XUAPLUSPLUSConf.getInstance();
		// There are eleven flags, in the order of the getters below. For example, the third is
		// isXspaorgid and is false.
		assertArrayEquals(new boolean[] {true, true, false, true, true, false, false, false, true, true, false},
				new boolean[] {c.isXspaSubject(), c.isXspaorganization(), c.isXspaorgid(), c.isXspapou(), c.isXsparole(),
						c.isSubjectrole(), c.isNpi(), c.isAuthzconsent(), c.isPatid(), c.isXuapou(),
						c.getOldPurposeOfUseNHIN2011()});
		assertEquals("roles", c.getRoleElement().getTagName());
		// The shipped roles document holds two role elements.
		assertEquals(2, c.getRoleElement().getElementsByTagName("role").getLength());
		assertEquals("purposesOfUse", c.getPurposeOfUseElement().getTagName());
		assertEquals("TREATMENT", c.getPurposeOfUseString());
	}

	@Test
	public void roleDocumentThatIsNotWellFormedFailsTheLoad() throws Exception {
		File conf = ConfigurationCopy.use();
		Path file = new File(conf, "XUA_PLUS_PLUS.xml").toPath();
		String text = new String(Files.readAllBytes(file), "UTF-8");
		// The role element holds Base64 text, so the unclosed fragment is encoded before it is put
		// in.
		String broken = Base64.getEncoder().encodeToString("<roles><role>".getBytes("UTF-8"));
		// Replaces the element's content up to the next '<'; $1 keeps the opening
		// key="snomed_role"> text.
		Files.write(file, text.replaceAll("(key=\"snomed_role\">)[^<]*", "$1" + broken).getBytes("UTF-8"));
		try {
			XUAPLUSPLUSConf.getInstance();
			fail("loaded a role document that is not well-formed");
		} catch (IllegalStateException expected) {
		}
	}
}
