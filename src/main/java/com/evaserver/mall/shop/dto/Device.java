/*
 * Describes a device on sale as strings: a short name, a description and the sale price. It also
 * holds one nested Feature. The price stays text, so callers must parse it before doing
 * arithmetic. The Feature is null until it is set.
 */
package com.evaserver.mall.shop.dto;

import java.io.Serializable;

public class Device implements Serializable
{
	private String device_short_name;
	private String device_desc;
	private String sale_price;
	private Feature feature;

	public String getDevice_short_name()
	{
		return device_short_name;
	}

	public void setDevice_short_name(String device_short_name)
	{
		this.device_short_name = device_short_name;
	}

	public String getDevice_desc()
	{
		return device_desc;
	}

	public void setDevice_desc(String device_desc)
	{
		this.device_desc = device_desc;
	}

	public String getSale_price()
	{
		return sale_price;
	}

	public void setSale_price(String sale_price)
	{
		this.sale_price = sale_price;
	}

	public Feature getFeature()
	{
		return feature;
	}

	public void setFeature(Feature feature)
	{
		this.feature = feature;
	}
}
