/*
 * Checks the start and end status messages. The message id is padded with leading zeros or cut to
 * three characters, started and terminated use the codes 100I and 901I, and a blank application
 * name keeps the name set earlier.
 */
package com.ralnoro.svcs.webapp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StatusMessageHandlerTest {

	@Test
	void padsAndCutsTheMessageId() {
		StatusMessageHandler handler = new StatusMessageHandler();
		handler.setApplicationName("Reports");
		handler.setApplicationMessageId("7");
		assertEquals("SAH007100I Reports application started.", handler.initMessage());
		handler.setApplicationMessageId("42");
		handler.setApplicationName(" ");
		assertEquals("SAH042901I Reports application terminated.", handler.termMessage());
		handler.setApplicationMessageId("ABCD");
		assertEquals("SAHABC100I Reports application started.", handler.initMessage());
	}
}
