package com.jalnedex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The on-device AI client against a local chat server, and Guard on what it says. */
@RunWith(RobolectricTestRunner.class)
public class AiTest {

    @Test public void streamsThenAnswersFromCacheThenFailsOnError() throws Exception {
        Ai.clearCache();
        Ai.tier = "4b";
        String reply = "先拿他的账单算一年。\n「你报个数，我帮你算」";
        HttpServer s = Hosts.chat(200, reply);
        Hosts.Answer first = new Hosts.Answer();
        Ai.askStream("客户嫌贵", "问：客户说太贵了怎么回", null, first);
        s.stop(0);
        assertEquals(reply, first.done);
        assertTrue(first.texts.size() >= 1 && reply.startsWith(first.texts.get(0)));

        Hosts.Answer again = new Hosts.Answer();
        Ai.askStream("客户嫌贵", "问：客户说太贵了怎么回", null, again);
        assertEquals(reply, again.done);

        s = Hosts.chat(500, "");
        Hosts.Answer broken = new Hosts.Answer();
        Ai.askStream("客户嫌贵", "问：客户说太贵了怎么回", null, broken, true);
        s.stop(0);
        assertTrue(broken.failed);
        assertNull(broken.done);
    }

    @Test public void guardDropsUnverifiedNumbersKeepsTheUsersAndNotes() {
        String out = Guard.safe("新套餐月租39元。你现在129元一个月。「办完返现50元」先别急。", "我现在一个月129元");
        assertFalse(out.contains("39元"));
        assertFalse(out.contains("返现"));
        assertTrue(out.contains("你现在129元一个月。"));
        assertFalse(out.contains("退费只有一条路"));

        String refund = Guard.safe("不想要了可以退，走官方渠道。", "能退吗");
        assertTrue(refund.endsWith("赠费不退）"));
        assertTrue(Guard.note("套餐以后台为准").endsWith("发之前跟后台公示对一遍。"));
        assertEquals("先问清楚卡在哪一步", Guard.note("先问清楚卡在哪一步"));
        String list = "1. 先问清卡在哪一步。\n2. 再拿账单给他算一年。";
        assertEquals(list, Guard.safe(list, "客户嫌贵"));
    }
}
