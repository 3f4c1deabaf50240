/*
 * Checks that a Token matches the request ids bound to it and that tokens are equal only by their
 * unique id.
 */
package net.robotmedia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TokenTest
{
	@Test
	public void boundRequestIdsMatchAndEqualityIsByUniqueId()
	{
		Token token = new Token(null);
		token.bindRequestId(7L);

		assertTrue(token.matchRequestId(7L));
		assertFalse(token.matchRequestId(8L));
		// Binding a request id leaves getRequestId at -1.
		assertEquals(-1, token.getRequestId());
		assertNotEquals(token, new Token(null));
		// Ids rise by one per Token: if this one has n, the token at the line above has n+1 and
		// this new one n+2.
		assertEquals(token.getUniqueId() + 1, new Token(null).getUniqueId() - 1);
	}
}
