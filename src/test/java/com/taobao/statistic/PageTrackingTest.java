/*
 * Checks the events written as pages are entered, left, switched and timed. Each entry writes 2003
 * and then 2001, naming the previous page and the last control used on it. A leave writes 2002,
 * duration reports write 2004, and tab switches (4006) name the previous tab or page.
 */
package com.taobao.statistic;

import org.junit.Test;

public class PageTrackingTest extends TrackingHarness {

	@Test
	public void enteringAnotherPageLeavesTheFirst() throws Exception {
		start();
		events();
		// Args set before a page is entered show up on that page's 2001 line as "k=v".
		TBS.setPageArgs("CartActivity", "k=v");
		TBS.enterPage("MainActivity", "Home");
		TBS.trackActionStartNamed("Pay", "Go");
		Thread.sleep(5);
		TBS.enterPage("CartActivity", "Cart");
		Thread.sleep(5);
		TBS.leavePage("CartActivity");
		// The first enterPage releases the held 1009. Entering Cart while Home is open writes
		// Home's 2002 before Cart's 2003.
		assertEvents(events(), "Page_UsertrackInitPage 1009 - - -", "Page_Home 2003 \\d+ - -",
				"Page_Home 2001 - - 1", "Page_Home 2101 Page_Home_Pay-Go - -", "Page_Home 2002 \\d+ 0 -",
				"Page_Cart 2003 \\d+ \\d+ -", "Page_Cart 2001 Page_Home Page_Home_Pay-Go 2 k=v",
				"Page_Cart 2002 \\d+ 0 -");
	}

	@Test
	public void switchedPagesDurationsAndChanges() throws Exception {
		start();
		TBS.enterPage("MainActivity", "Home");
		events();
		Thread.sleep(5);
		TBS.switchPage("DetailActivity", "Detail");
		TBS.enterPageByClass("DetailActivity");
		TBS.trackPageSwitch("Tab2");
		Thread.sleep(5);
		TBS.reportPageDuration("DetailActivity");
		// A page that was never entered writes nothing.
		TBS.reportPageDuration("UnknownActivity");
		// The second switch names the previous tab, Tab2, rather than the page.
		TBS.trackPageSwitch("Tab3");
		TBS.leavePage("DetailActivity");
		// Page changes go to Page_UserTrack as 1007, and an empty name gives 1008.
		TBS.trackPageChange("Promo");
		TBS.trackPageChange("");
		assertEvents(events(), "Page_Home 2002 \\d+ 0 -", "Page_Detail 2003 \\d+ \\d+ -",
				"Page_Detail 2001 Page_Home - 2", "Page_Detail 4006 Tab2 Page_Home -",
				"Page_Detail 2004 \\d+ - -", "Page_Detail 4006 Tab3 Tab2 -", "Page_Detail 2002 \\d+ 0 -",
				"Page_UserTrack 1007 Promo - -", "Page_UserTrack 1008 - - -");
	}
}
