/*
 * Plays rounds on a running game with key presses, checking scores, screens and card texts by
 * reflection; each test starts its own game through menuAndNoHelp, and the inherited @After stops
 * it. One test plays three turns with three players and then the ranking and the end screens. The
 * other hides the canvas behind another Displayable during the countdown and then shows it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Jobs 8 and 10: a whole game, and hiding the canvas mid-countdown.
 * Each test runs cMIDlet in MicroEmulator as a user plays it; help prompts are switched off
 * where the job is not about them, so they do not take the keys.
 */
public class RoundJobsTest extends Emulator {

	@Test
	public void aWholeGameOfThreeScoresEveryTurnRanksBreaksTiesAndNamesTheLoserInTheTask() throws Exception {
		menuAndNoHelp();
		// The players are one tap each on keys 2, 3 and 4; the second turn takes dare with right
		// soft, the others truth.
		Emulator.players(new String[] { "2" }, new String[] { "3" }, new String[] { "4" });
		Emulator.go(Emulator.RIGHT_SOFT, Emulator.SELECT);
		for (int turn = 0; turn < 3; turn++) {
			assertEquals(14, Emulator.screen());
			Emulator.go(Emulator.LEFT_SOFT);
			Emulator.idle();
			assertEquals("the spin ends on truth or dare", 16, Emulator.screen());
			int player = (Integer) Emulator.get("currentPlayer");
			assertEquals(true, Emulator.element("playerActive", player));
			Emulator.go(turn == 1 ? Emulator.RIGHT_SOFT : Emulator.LEFT_SOFT);
			assertEquals(CARD, Emulator.screen());
			int index = (Integer) Emulator.get("lookupIndex");
			// The card shows entry lookupIndex of file 6, and the one byte of the next entry is
			// the time limit.
			assertEquals(Emulator.text((byte[]) Emulator.call("getResourceBytes", 6, index)), shown(2255));
			assertEquals(((byte[]) Emulator.call("getResourceBytes", 6, index + 1))[0], ((Integer) Emulator.get("timeLimit")).byteValue());
			// With 24 entries there are 12 pairs; index / 2 < 24 / 4 = 6 holds only for the first
			// six pairs, the truths.
			assertEquals("the first half are truths", turn != 1, index / 2 < (Integer) Emulator.call("resourceCount", 6) / 4);
			Emulator.go(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
			assertEquals(COUNTDOWN, Emulator.screen());
			assertTrue("the countdown runs", (Integer) Emulator.get(Emulator.widget(250), "blinkTimer") != -1);
			Emulator.go(Emulator.LEFT_SOFT);
			assertEquals(BONUS, Emulator.screen());
			// Each turn's player starts at 0 and reaches 100, so the three turns go to three
			// different players. RIGHT and left soft add 20 for the second of five bonuses plus 25
			// for the unused swap, giving 145 each, hence the ties.
			assertEquals(100, Emulator.element("playerScores", player));
			Emulator.go(Emulator.RIGHT, Emulator.LEFT_SOFT);
			assertEquals("bonus 2 of 5 and the unused swap", 100 + 20 + 25, Emulator.element("playerScores", player));
			assertEquals(268435458, focusId());
			Emulator.go(Emulator.RIGHT_SOFT);
		}
		assertEquals(RANKING, Emulator.screen());
		Emulator.go(Emulator.LEFT_SOFT);
		assertEquals("a tie for first", 19, Emulator.screen());
		Emulator.go(Emulator.LEFT_SOFT);
		Emulator.idle();
		assertEquals("a tie for last", 20, Emulator.screen());
		Emulator.go(Emulator.LEFT_SOFT);
		Emulator.idle();
		assertEquals(WINNER_TASK, Emulator.screen());
		// targetPlayer names the loser, whose name and a space begin the task text on both
		// WINNER_TASK and screen 23.
		String loser = new String((byte[]) Emulator.element("playerNames", (Integer) Emulator.get("targetPlayer")));
		assertTrue(shown(2255).startsWith(loser + " "));
		Emulator.go(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
		assertEquals(23, Emulator.screen());
		assertTrue(shown(2255).startsWith(loser + " "));
		Emulator.go(Emulator.LEFT_SOFT);
		assertEquals(MENU, Emulator.screen());
	}

	@Test
	public void hidingMidCountdownKeepsTimersAndShowingBringsTheResumePrompt() throws Exception {
		menuAndNoHelp();
		Emulator.players(new String[] { "2" }, new String[] { "3" });
		// Two players; further left softs start the first turn and pass the card on to the
		// countdown, whose gauge is widget 250.
		Emulator.go(Emulator.RIGHT_SOFT, Emulator.SELECT, Emulator.LEFT_SOFT);
		Emulator.idle();
		Emulator.go(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
		assertEquals(COUNTDOWN, Emulator.screen());
		Object gauge = Emulator.widget(250);
		// Setting a Form as current hides the canvas; after 500 ms to settle, the gauge position
		// must stay the same for the next 1.5 s.
		Emulator.access.getDisplayAccess().setCurrent(new Form("call"));
		Thread.sleep(500);
		int before = (Integer) Emulator.get(gauge, "position");
		Thread.sleep(1500);
		assertEquals("no time passes while hidden", before, Emulator.get(gauge, "position"));
		Emulator.access.getDisplayAccess().setCurrent((javax.microedition.lcdui.Displayable) Emulator.get("activeCanvas"));
		Emulator.idle();
		// Showing the canvas again brings prompt 268435461 with text 118 and the gauge where it
		// stopped; right soft closes the prompt and the position grows within a second.
		assertEquals(268435461, focusId());
		assertEquals(text(118), label(268435461));
		assertEquals(before, Emulator.get(gauge, "position"));
		Emulator.go(Emulator.RIGHT_SOFT);
		Thread.sleep(1000);
		assertTrue("the countdown goes on", (Integer) Emulator.get(gauge, "position") > before);
	}
}
