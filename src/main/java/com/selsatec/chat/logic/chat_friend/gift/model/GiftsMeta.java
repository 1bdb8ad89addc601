package com.selsatec.chat.logic.chat_friend.gift.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/** The gifts that can be given, by ident. */
public class GiftsMeta implements Serializable
{
	private final LinkedHashMap<String, Gift> gifts = new LinkedHashMap<>();

	public Gift getGift(String ident)
	{
		return gifts.get(ident);
	}

	public ArrayList<Gift> getGifts()
	{
		return new ArrayList<>(gifts.values());
	}
}
