/*
 * Keeps the catalogue of gifts by ident, in the order of the last list passed to setGifts.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The gifts that can be given, by ident. */
public class GiftsMeta implements Serializable
{
	private final LinkedHashMap<String, Gift> gifts = new LinkedHashMap<>();

	public void setGifts(List<Gift> list)
	{
		// Replaces the whole catalogue. With a repeated ident the later gift wins but keeps the
		// first one's position.
		gifts.clear();
		for(Gift g : list)
			gifts.put(g.getIdent(), g);
	}

	public Gift getGift(String ident)
	{
		return gifts.get(ident);
	}

	public ArrayList<Gift> getGifts()
	{
		// Returns a fresh list, so callers can change it without touching the map.
		return new ArrayList<>(gifts.values());
	}
}
