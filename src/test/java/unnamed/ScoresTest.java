/*
 * Drives the Live Scores service against a Portal. The test joins the Premier League matches,
 * expands a match to show its goal, and follows goals and an end status pushed through the portal.
 * It then reopens Match Details and closes the scores tab. Each step acts through Phone, then
 * checks the current page, the shown messages, or the lines the portal's live channel received: "2
 * sportwatch 1" when joining and "0 sportwatch 1" when leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortenor.mobile.TortenorMIDlet;

import org.junit.Test;

import standin.Portal;

public class ScoresTest {

    /**
     * Scans the current page's items for the Match with this id. It fails with a description of
     * the page instead of returning null, so a missing match reads clearly in the report.
     */
    private static Match match(int id) {
        FormScreen p = MainCanvas.currentPage;
        for (int i = 0; i < p.size(); i++) {
            if (p.getItem(i) instanceof Match && ((Match) p.getItem(i)).matchId == id) {
                return (Match) p.getItem(i);
            }
        }
        throw new AssertionError("no match " + id + " on " + Phone.describe(p));
    }

    @Test
    public void joinExpandFollowGoalsAndResultsRejoinAndClose() throws Exception {
        Portal portal = Phone.standIn(true);

        Phone.select("Live Scores");
        Phone.page("Live Scores");
        Phone.select("Premier League");
        // The league page is expected to hold exactly two items once the matches arrive, match 101
        // among them.
        Phone.waitUntil("the matches", () -> MainCanvas.currentPage.size() == 2);
        assertTrue(Phone.wasShown("LIVE"));
        assertTrue(portal.live.received.contains("2 sportwatch 1"));
        Match rovers = match(101);
        assertEquals("1-0", rovers.score);
        assertTrue(rovers.isRunning());

        Phone.focus(rovers);
        Phone.key(Phone.FIRE);
        // FIRE on the focused match moves it to index 1, which holds a Result for the 1-0 goal.
        assertEquals(1, rovers.currentIndex);
        assertTrue("the goal shows", rovers.getItem(1) instanceof Result);

        assertEquals(200, Phone.operate(portal, "score?match=101&goal=home&minute=30'&player=Jones"));
        // The home goal at 30' brings the event count to 2 and the score from 1-0 to 2-0.
        Phone.waitUntil("the goal", () -> rovers.getEventCount() == 2 && "2-0".equals(rovers.score));
        assertTrue("the match is animated", rovers.changed);

        Phone.key('*');
        Phone.page("Match Details");
        Phone.item("Rovers 2-0 United");

        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        // This goal comes while the phone is on Home, so it is checked as a ticker message, not on
        // the match page.
        assertEquals(200, Phone.operate(portal, "score?match=101&goal=away&minute=40'&player=Brown"));
        Phone.waitUntil("the ticker", () -> Phone.messages.contains("Rovers 2-1 United: Brown 40'"));
        Phone.key(Phone.RIGHT);
        Phone.waitUntil("the scores again", () -> "@join_l_1".equals(MainCanvas.currentPage.title));
        // The rejoin carries last=3, with three goals so far: 1-0, then 30', then 40'.
        Phone.waitUntil("the rejoin after the last event", () -> portal.live.received.contains("2 sportwatch 1 last=3"));
        // opened again after a goal, Match Details shows the new score
        Phone.focus(match(101));
        Phone.key('*');
        Phone.page("Match Details");
        Phone.item("Rovers 2-1 United");

        Phone.command(TortenorMIDlet.homeCommand);
        Phone.page("Home");
        // The status update is also sent from Home, so the outcome is checked as the message
        // "Result: Rovers 2-1 United".
        assertEquals(200, Phone.operate(portal, "score?match=101&status=15"));
        Phone.waitUntil("the result", () -> Phone.messages.contains("Result: Rovers 2-1 United"));

        Phone.select("Live Scores");
        Phone.select("Premier League");
        Phone.waitUntil("the scores", () -> "@join_l_1".equals(MainCanvas.currentPage.title));
        Phone.command(TortenorMIDlet.closeScoreCommand);
        Phone.waitUntil("the leave", () -> portal.live.received.contains("0 sportwatch 1"));
        // Id -5 is the Live Scores tab, by the order TabsTest checks. After the close, no
        // conversation with that id is left.
        assertNull(ConversationRegistry.find(-5));
    }
}
