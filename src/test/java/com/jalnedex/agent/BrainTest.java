/*
 * Exercises the question library through Brain's static calls and Teacher's fallback, checking
 * titles, answer prefixes and suggestion text. Brain remembers the last answered title between
 * calls, so every test starts from a reset, and the follow-up test relies on two asks made in a
 * row.
 */
package com.jalnedex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Questions through the library: Brain.ask, its fallbacks, the starters, and the rules they rest on. */
public class BrainTest {

    /**
     * Brain keeps the previous topic statically, so without this reset one test's last title would
     * change how the next test's first question is answered.
     */
    @Before public void fresh() { Brain.reset(); }

    @Test public void libraryAnswersFallsBackAndResolvesStarters() {
        String a = Brain.ask("下午放学去高中门口能卖吗");
        assertEquals("放学去高中门口卖卡行不行", Brain.lastTitle());
        assertTrue(a.startsWith("结论：不行"));

        // A question the library has no entry for gives null from ask, while suggest and
        // Teacher.answer still return guiding text for it.
        assertNull(Brain.ask("今天天气晴朗适合钓鱼"));
        assertTrue(Brain.suggest("今天天气晴朗适合钓鱼").contains("可以这么说"));
        assertTrue(Teacher.answer("今天天气晴朗适合钓鱼").contains("我教你判断"));

        // An input that matches nothing still yields six starters, and each starter must resolve
        // back to an answer through its title.
        List<String> starters = Brain.suggestHits("zzz", 6);
        assertEquals(6, starters.size());
        for (String s : starters) assertNotNull(s, Brain.answerByTitle(s));
    }

    @Test public void twoQuestionsAreAnsweredBothInOrder() {
        String a = Brain.ask("客户说别家更便宜怎么回？招代理去哪里找呢");
        // The divider separates the two answers; the first part must hold the first question's
        // answer, which proves they come in the order asked.
        int cut = a.indexOf("——— 你问的第二件事 ———");
        assertTrue(cut > 0);
        assertTrue(a.substring(0, cut).contains("别家的套餐截图"));
        assertTrue(a.substring(cut).contains("老客户"));
        // The combined answer is not a topic to follow up on.
        assertNull(Brain.lastTitle());
    }

    @Test public void followUpGetsLeadInOnlyForANewTopic() {
        Brain.ask("客户说太贵了怎么回");
        String next = Brain.ask("那别家更便宜呢");
        assertTrue(next, next.startsWith("接着你上一个问题（客户说太贵了怎么回）说："));
        // After the reset there is no previous topic, so the same follow-up gets a plain answer
        // with no lead-in.
        Brain.reset();
        assertTrue(Brain.ask("那别家更便宜呢").startsWith("结论："));
    }

    @Test public void teacherPicksRowWithMostKeywordsEarlierOnTies() {
        // Each input should land on a different row of Teacher's table, and a null input still
        // gets the general step list.
        assertTrue(Teacher.answer("密码冻结了").contains("去哪确认：平台客服、后台登录页"));
        assertTrue(Teacher.answer("客户卡住了").contains("去哪确认：后台政策页"));
        assertTrue(Teacher.answer(null).contains("① 先分清他问的是"));
    }
}
