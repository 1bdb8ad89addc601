/*
 * Counts the received gifts per ident. setCounts loads a full snapshot and marks it loaded,
 * receivedNewGift then adds single gifts to it, and getCount reads the counts.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The gifts the local user has received: a count per gift ident. */
public class GiftInPackageMeta implements Serializable
{
	private boolean hasLoaded;
	private final HashMap<String, Integer> counts = new HashMap<>();

	public boolean isHasLoaded()
	{
		return hasLoaded;
	}

	public void setCounts(Map<String, Integer> received)
	{
		counts.clear();
		counts.putAll(received);
		// Only set here, so isHasLoaded stays false until a snapshot arrives; an empty snapshot
		// sets it as well.
		hasLoaded = true;
	}

	public void receivedNewGift(Gift gift)
	{
		// A null gift is ignored. merge starts an unseen ident at 1 and adds 1 to a known one, so
		// 2 becomes 3.
		if(gift != null)
			counts.merge(gift.getIdent(), 1, Integer::sum);
	}

	public int getCount(String ident)
	{
		Integer c = counts.get(ident);
		// Unknown idents read as 0.
		return c == null ? 0 : c;
	}
}
