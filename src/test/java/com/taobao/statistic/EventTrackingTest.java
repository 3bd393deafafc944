/*
 * Checks the event lines written for custom events, control actions, user properties and timings.
 * It covers how a page name is resolved from a name, a class or the current page, and how empty or
 * null values print as "-" or "Empty".
 */
package com.taobao.statistic;

import org.junit.Test;

public class EventTrackingTest extends TrackingHarness {

	@Test
	public void customEventsResolveTheirPageAndFillEmptyValues() throws Exception {
		start();
		// switchPage records "Cart" as the page for CartActivity, and enterPage then makes Home
		// the current page.
		TBS.switchPage("com.shop.CartActivity", "Cart");
		TBS.enterPage("com.shop.MainActivity", "Home");
		events();
		// "Page_" is prefixed to the name, and both null and "" print as "-".
		TBS.trackEvent("Search", 19001, "q", null, "");
		// A name that already starts with "Page_" is kept, and the extra argument is appended as
		// the args field.
		TBS.trackEvent("Page_Deal", 19002, null, null, null, "a=1");
		// The class name resolves to its recorded page, Cart, and the values print as 1, 2 and
		// true.
		TBS.trackEvent("com.shop.CartActivity", 19003, 1, 2L, true);
		// With no page given, the current page Home is used.
		TBS.trackEvent(19004, null, null, null);
		assertEvents(events(), "Page_Search 19001 q - -", "Page_Deal 19002 - - - a=1", "Page_Cart 19003 1 2 true",
				"Page_Home 19004 - - -");
	}

	@Test
	public void controlActionsNameTheirControl() throws Exception {
		start();
		TBS.enterPage("MainActivity", "Home");
		events();
		// Start, end and result give 2101, 2103 and 2102. The control is named
		// Page_<page>_<action>-<control>.
		TBS.trackActionStart("Home", "Pay", "Submit");
		TBS.trackActionEnd("Home", "Pay", "Submit");
		TBS.trackActionResult("Home", "Pay", "Submit", 7);
		// An empty control name writes no event, so six lines are expected, not seven.
		TBS.trackActionStart("Home", "Pay", "");
		TBS.trackActionStartNamed("Nav", "Menu");
		TBS.trackActionEndNamed("Nav", "Menu");
		TBS.trackActionResult("Nav", "Menu", 3);
		assertEvents(events(), "Page_Home 2101 Page_Home_Pay-Submit - -", "Page_Home 2103 Page_Home_Pay-Submit - -",
				"Page_Home 2102 Page_Home_Pay-Submit - 7", "Page_Home 2101 Page_Home_Nav-Menu - -",
				"Page_Home 2103 Page_Home_Nav-Menu - -", "Page_Home 2102 Page_Home_Nav-Menu - 3");

		// After a system back, the next page's 2001 names Button_SystemBack as the control that
		// led there, with Home as the previous page.
		TBS.onSystemBack();
		TBS.leavePage("MainActivity");
		TBS.enterPage("CartActivity", "Cart");
		assertEvents(events(), "Page_Home 2002 \\d+ 0 -", "Page_Cart 2003 \\d+ \\d+ -",
				"Page_Cart 2001 Page_Home Button_SystemBack 2");
	}

	@Test
	public void userAndPropertyEvents() throws Exception {
		start();
		events();
		TBS.trackUserId("u1");
		TBS.trackUserId("");
		TBS.trackSessionId("s1");
		TBS.trackUserNick("nick");
		TBS.trackUserProperty("city", "New York");
		TBS.trackUserProperty("age", "");
		TBS.trackUrlAccess("home", "http://shop.test/a?b=c");
		TBS.trackUrlAccess("none", "");
		TBS.trackSwitch("on");
		TBS.trackContinue("Home", "load", 100, 2048, true);
		TBS.trackTiming("Home", "load", 100, 2048, "1", "2", false);
		assertEvents(events(), "Page_UserTrack 4002 u1 - -", "Page_UserTrack 4003 s1 - -",
				"Page_UserTrack 4004 nick - -", "Page_UserTrack 4005 city New\\+York -",
				"Page_UserTrack 4005 age Empty -", "Page_UserTrack 5001 home http%3A%2F%2Fshop.test%2Fa%3Fb%3Dc -",
				"Page_UserTrack 1006 on - -", "Page_UserTrack 4008 load 100 2048 continue=true,category=Home",
				"Page_UserTrack 4008 load 100 2048 start=1,finish=2,continue=false,category=Home");
	}
}
