/*
 * Tests a named public board: owners post, renew and remove entries, a listener hears each event
 * in order, and expired entries are swept into the archive. It also checks how actor identity is
 * resolved from an action context. The nested Agent and Service classes give the resolver the
 * shape it reads, a service whose listener list holds an agent exposing a session thing.
 */
package telbedor.lang.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class PublicBoardTest {

	/** A chat listener with a session, as a ChatAgent is. */
	public static class Agent {
		Thing session;
		public Thing getSessionThing() { return session; }
	}

	/** A chat service with its listeners. */
	public static class Service {
		List<Object> listenerList = new ArrayList<>();
	}

	static Thing thing(String name) {
		Thing thing = new Thing();
		thing.set("name", name);
		return thing;
	}

	static ActionContext context(String name, Object value) {
		ActionContext actionContext = new ActionContext();
		actionContext.put(name, value);
		return actionContext;
	}

	@Test
	public void ownersPostRenewRemoveAndSweep() throws Exception {
		Service service = new Service();
		Agent agent = new Agent();
		agent.session = thing("aliceSession");
		service.listenerList.add(agent);
		// The actor comes from the session thing of the agent in the service's listener list, here
		// "aliceSession". A context holding only boardActor resolves to that value.
		String alice = BoardActorResolver.require(context("chatService", service));
		String bob = BoardActorResolver.require(context("boardActor", "bob"));

		PublicBoard board = PublicBoards.get("market");
		List<String> events = new ArrayList<>();
		board.addListener(new BoardListener() {
			public void onPost(PublicBoard b, BoardEntry e) { events.add("post " + e.getOwner()); }
			public void onRenew(PublicBoard b, BoardEntry e) { events.add("renew " + e.getOwner()); }
			public void onRemove(PublicBoard b, BoardEntry e) { events.add("remove " + e.getOwner()); }
			public void onExpire(PublicBoard b, BoardEntry e) { events.add("expire " + e.getOwner()); }
		});
		board.post(alice, alice, "apples", "sale", 0);
		BoardEntry bobs = board.post(bob, bob, "help wanted", null, 60000);
		// The call mixing bob with alice is refused with SecurityException, while remove(bob, bob)
		// later succeeds.
		assertThrows(SecurityException.class, () -> board.remove(bob, alice));
		assertEquals(1, board.readByTag("sale").size());
		// Only one entry carries the "sale" tag, and readSince(1) gives only the second post.
		assertEquals(List.of(bobs), board.readSince(1));

		// Renewing alice's entry with 1 and sleeping 5 ms makes it the single entry sweepAll
		// expires. It then shows up in the archive and fires onExpire.
		BoardEntry alices = board.renew(alice, alice, 1);
		Thread.sleep(5);
		assertEquals(1, PublicBoards.sweepAll());
		assertEquals(List.of(alices), board.archive());
		assertTrue(board.remove(bob, bob));
		assertEquals(0, board.size());
		// Events arrive in call order, and an expired entry reports expire rather than remove.
		assertEquals(List.of("post aliceSession", "post bob", "renew aliceSession", "expire aliceSession", "remove bob"), events);
	}

	@Test
	public void identityComesFromSessionBeforeInjection() {
		Service service = new Service();
		ActionContext actionContext = context("chatService", service);
		actionContext.put("boardActor", "tester");
		// With no agent in the listener list, the injected boardActor is used.
		assertEquals("tester", BoardActorResolver.resolve(actionContext));
		Agent agent = new Agent();
		agent.session = thing("session");
		service.listenerList.add(new Object());
		service.listenerList.add(agent);
		// Once an agent with a session is listed, its session name wins over boardActor, and the
		// plain Object listed before it is passed over.
		assertEquals("session", BoardActorResolver.resolve(actionContext));
		assertNull(BoardActorResolver.resolve(new ActionContext()));
		// An empty injected actor counts as no actor, so require throws. Posting with empty actor
		// and owner is rejected with IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> BoardActorResolver.require(context("boardActor", "")));
		assertThrows(IllegalArgumentException.class, () -> PublicBoards.getDefault().post("", "", "x", null, 0));
	}
}
