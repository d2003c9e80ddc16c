/*
 * Seeds nine rivals and one fight result through direct server requests, then registers a hero.
 * The hero pages through the opponents, fights the first one and reads the rankings. After the
 * fight, the hero's and rival0's win and loss figures on the server are compared, so whichever
 * side won, the two records must mirror each other.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArenaPkIT {

    @Test
    public void opponentsPageRankingsListAndAFightIsCounted() throws Exception {
        Arena.start();
        // The rivals get levels 1 to 9, so rival8 is the level-9 rival read as opponentStats[0][1]
        // on page two.
        for (int i = 0; i < 9; i++) {
            Arena.request("regist.asp?userName=rival" + i + "&passWord=x&LV=" + (i + 1) + "&EXP=0");
        }
        // This seeded result is what puts rival8 at the top of the rankings later, with 5 in
        // opponentStats[0][6].
        Arena.request("pkBillboard_8.asp?abc=1&pkresult=1009,5,1");
        HeroArenaScreen title = Arena.toMenu("擂主", "pw");

        Arena.icon(2);
        Phone.waitFor("the opponents", () -> title.state == 11 && Phone.game.transitionPhase == 0);
        // Nine rivals at eight rows a page give two pages, and the second page holds one row.
        assertEquals(2, title.totalPages);
        assertEquals(8, title.rowCount);
        assertEquals("rival0", SaveData.opponentNames[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(2, title.currentPage);
        assertEquals(1, title.rowCount);
        assertEquals("rival8", SaveData.opponentNames[0]);
        assertEquals(9, SaveData.opponentStats[0][1]);
        Phone.press(Phone.LEFT);
        assertEquals(1, title.currentPage);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the PK battle", () -> Phone.game.screenId == 8 && Phone.game.screenParam == 7 && Phone.game.battleScreen != null);
        BattleScreen battle = Phone.game.battleScreen;
        // The cap of 400 presses ends the loop even if the battle never reaches mode 8 or 9; the
        // next loop then presses on until the battle screen is left.
        for (int i = 0; i < 400 && battle.mode != 8 && battle.mode != 9; i++) {
            Phone.press(Phone.FIRE);
        }
        while (Phone.game.screenId == 8) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the opponents again", () -> title.state == 11 && Phone.game.transitionPhase == 0);
        // After a single fight exactly one of heroStats[3] and heroStats[4] is 1, so won is 0 or 1
        // and the server checks below use 1 - won for the other side.
        int won = SaveData.heroStats[3];
        assertEquals(1, won + SaveData.heroStats[4]);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the arena menu", () -> title.state == 10);
        Arena.icon(3);
        Phone.waitFor("the rankings", () -> title.state == 14 && Phone.game.transitionPhase == 0);
        assertEquals(8, title.rowCount);
        assertEquals("rival8", SaveData.opponentNames[0]);
        assertEquals(5, SaveData.opponentStats[0][6]);
        assertEquals(0, SaveData.heroStats[3] + SaveData.heroStats[4]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, title.rankPage);
        // The login answer is split on '|'; fields 8 and 9 hold the player's counts, and rival0's
        // must be the reverse of the hero's.
        String[] rival0 = SmsPaymentCanvas.splitString(Arena.request("login.asp?userName=rival0&passWord=x"), "|");
        assertEquals("" + (1 - won), rival0[8]);
        assertEquals("" + won, rival0[9]);
        // The name goes through UrlCodec with '%' turned into ',', the same form the game's
        // requests use.
        String[] me = SmsPaymentCanvas.splitString(Arena.request("login.asp?userName=" + UrlCodec.encode("擂主").replace('%', ',') + "&passWord=pw"), "|");
        assertEquals("" + won, me[8]);
        assertEquals("" + (1 - won), me[9]);
    }
}
